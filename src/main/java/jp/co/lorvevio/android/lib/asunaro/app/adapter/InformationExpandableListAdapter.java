/*
 * Builds an expandable list of notices in which each notice is one group row (date, title,
 * importance marker) with exactly one child row holding its message as HTML. newInstance reads
 * every notice through InformationAccessor and hands the list to the constructor. The adapter
 * keeps that same list object, so changes made through getInformationList show up on the next
 * redraw. Both row builders keep their subviews in a SparseArray stored as the row's tag. They
 * pick text and background colors from the notice's read flag on every bind, so a recycled row
 * never keeps the colors of the notice it showed before.
 */
package jp.co.lorvevio.android.lib.asunaro.app.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.InformationAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Information;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * お知らせの拡張リストアダプタクラス。
 */
public class InformationExpandableListAdapter extends BaseExpandableListAdapter {
    /** コンテキスト */
    private final Context mContext;
    /** レイアウトインフレータ */
    private final LayoutInflater mInflater;

    /** 既読：テキスト色（リソースID） */
    private static final int READED_TEXT_COLOR_RESID = R.color.asunaro_gray_0;
    /** 既読：背景色（リソースID） */
    private static final int READED_BACKGROUND_COLOR_RESID = R.color.asunaro_gray_4;
    /** 未読：テキスト色（リソースID） */
    private static final int UNREAD_TEXT_COLOR_RESID = R.color.asunaro_gray_0;
    /** 未読：背景色（リソースID） */
    private static final int UNREAD_BACKGROUND_COLOR_RESID = R.color.asunaro_white;

    /** お知らせリスト */
    private final List<Information> mInformationList;

    /**
     * インスタンスを作成する。
     * 
     * @param context コンテキスト
     * @return インスタンス
     */
    public static InformationExpandableListAdapter newInstance(Context context) {

        /* お知らせアクセサ */
        InformationAccessor accessor = InformationAccessor.getWritable(context);

        // Declared outside the try so the list is still in scope after the finally block has
        // closed the accessor.
        List<Information> informationList;
        try {
            informationList = accessor.get();
        } finally {
            // Runs whether get() returns or throws, so the accessor is released before any
            // exception leaves newInstance.
            accessor.close();
        }

        return new InformationExpandableListAdapter(context, informationList);
    }

    /**
     * コンストラクタ。
     * 
     * @param context コンテキスト
     * @param informationList お知らせリスト
     */
    public InformationExpandableListAdapter(Context context, List<Information> informationList) {

        mContext = context;
        // The inflater is looked up once here and reused for every row that getGroupView and
        // getChildView inflate.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept by reference and not copied, so the caller and getInformationList share
        // one list with the adapter.
        mInformationList = informationList;

    }

    /**
     * お知らせリストを取得する。
     * 
     * @return お知らせリスト
     */
    public List<Information> getInformationList() {

        // This returns the adapter's own list, so edits made through it change what the adapter
        // shows once the view redraws.
        return mInformationList;
    }

    /**
     * Stable ids only hold if each notice's informationId is unique within the list, because
     * getGroupId returns that id.
     */
    @Override
    public boolean hasStableIds() {

        return true;
    }

    @Override
    public int getGroupCount() {

        // An empty list gives zero groups, so the list shows no rows.
        return mInformationList.size();
    }

    /**
     * Every notice expands into exactly one child row, which holds its message text.
     */
    @Override
    public int getChildrenCount(int groupPosition) {

        // 子要素の数
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {

        // The position comes from the ExpandableListView and must lie in the range 0 to size - 1.
        return mInformationList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // 子要素はグループと同じお知らせデータを返す
        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {

        // The informationId is used directly as the group id, which ties the stable-id promise to
        // that value.
        return ((Information) getGroup(groupPosition)).getInformationId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Each group has a single child, so the constant 0 is still unique within its group.
        return 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final Information information = (Information) getGroup(groupPosition);

        // View保持
        SparseArray<View> holder = new SparseArray<View>();

        // convertView is either null or a row this adapter built earlier, so the cast to
        // LinearLayout holds.
        LinearLayout linearLayout = (LinearLayout) convertView;

        if (CommonUtils.isNull(linearLayout)) {
            // レイアウト作成
            linearLayout = (LinearLayout) mInflater.inflate(R.layout.information_group, null);

            // Viewを保持
            holder.append(R.id.information_date, linearLayout.findViewById(R.id.information_date));
            holder.append(R.id.information_title, linearLayout.findViewById(R.id.information_title));
            holder.append(R.id.information_important, linearLayout.findViewById(R.id.information_important));
            // Storing the holder as the tag lets a recycled row reach its subviews without calling
            // findViewById again.
            linearLayout.setTag(holder);
        } else {
            // 保持しておいたViewを取得
            holder = getViewHolder(linearLayout);
        }

        // お知らせ日付
        TextView dateView = (TextView) holder.get(R.id.information_date);
        // The notice date is shown as, for example, 2020/04/01; the pattern is fixed and does not
        // depend on the locale.
        String formattedDate = AsunaroDateUtis.getLocalFormattedDateString(information.getInformationDate(), "yyyy/MM/dd");
        dateView.setText(formattedDate);

        // お知らせタイトル
        TextView titleView = (TextView) holder.get(R.id.information_title);
        titleView.setText(information.getTitle());

        // 重要度
        View importantView = (View) holder.get(R.id.information_important);
        // GONE removes the marker from the layout rather than just hiding it, so a non-important
        // title takes up the freed space.
        importantView.setVisibility(information.isImportant() ? View.VISIBLE : View.GONE);

        // Both branches set every color, so a recycled row always loses the previous notice's
        // state. Read and unread text share one color resource; only the background tells them
        // apart.
        if (information.isReaded()) {
            // 既読
            dateView.setTextColor(getReadedTextColor());
            titleView.setTextColor(getReadedTextColor());
            linearLayout.setBackgroundColor(getReadedBackgroundColor());
        } else {
            // 未読
            dateView.setTextColor(getUnreadTextColor());
            titleView.setTextColor(getUnreadTextColor());
            linearLayout.setBackgroundColor(getUnreadBackgroundColor());
        }

        return linearLayout;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        final Information information = (Information) getGroup(groupPosition);

        // View保持
        SparseArray<View> holder = new SparseArray<View>();

        LinearLayout linearLayout = (LinearLayout) convertView;

        // A null convertView means a new row must be inflated; otherwise the holder saved in its
        // tag is reused.
        if (CommonUtils.isNull(linearLayout)) {
            // レイアウト作成
            linearLayout = (LinearLayout) mInflater.inflate(R.layout.information_child, null);

            // Viewを保持
            holder.append(R.id.information_message, linearLayout.findViewById(R.id.information_message));
            linearLayout.setTag(holder);
        } else {
            // 保持しておいたViewを取得
            holder = getViewHolder(linearLayout);
        }

        // 改行を<br/>に変更
        String val = information.getInformation().replaceAll("\n", "<br/>");

        // お知らせメッセージ
        TextView messageView = (TextView) holder.get(R.id.information_message);
        // LinkMovementMethod makes links inside the HTML message tappable; without it the spans
        // would draw as links but not respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml treats raw newlines as ordinary whitespace, so the replacement above is
        // what keeps line breaks. For example, "A\nB" becomes "A<br/>B" and shows as two lines.
        messageView.setText(Html.fromHtml(val));

        if (information.isReaded()) {
            // 既読
            messageView.setTextColor(getReadedTextColor());
            linearLayout.setBackgroundColor(getReadedBackgroundColor());
        } else {
            // 未読
            messageView.setTextColor(getUnreadTextColor());
            linearLayout.setBackgroundColor(getUnreadBackgroundColor());
        }

        return linearLayout;
    }

    /**
     * View保持を取得する。
     * 
     * @param view View
     * @return View保持
     */
    @SuppressWarnings("unchecked")
    private SparseArray<View> getViewHolder(View view) {

        // This cast holds only for rows built by this adapter, because they are the ones that
        // store a SparseArray as their tag.
        return (SparseArray<View>) view.getTag();
    }

    /**
     * 既読：テキスト色を取得する。
     * 
     * @return 既読：テキスト色
     */
    private int getReadedTextColor() {

        // Colors are read from the resources on each bind rather than cached, so they follow the
        // current configuration.
        return mContext.getResources().getColor(READED_TEXT_COLOR_RESID);
    }

    /**
     * 既読：背景色を取得する。
     * 
     * @return 既読：背景色
     */
    private int getReadedBackgroundColor() {

        // Read notices get this background, unlike the unread background color.
        return mContext.getResources().getColor(READED_BACKGROUND_COLOR_RESID);
    }

    /**
     * 未読：テキスト色を取得する。
     * 
     * @return 未読：テキスト色
     */
    private int getUnreadTextColor() {

        // Unread text uses the same color resource as read text.
        return mContext.getResources().getColor(UNREAD_TEXT_COLOR_RESID);
    }

    /**
     * 未読：背景色を取得する。
     * 
     * @return 未読：背景色
     */
    private int getUnreadBackgroundColor() {

        // Unread notices get this background, unlike the read background color.
        return mContext.getResources().getColor(UNREAD_BACKGROUND_COLOR_RESID);
    }
}
