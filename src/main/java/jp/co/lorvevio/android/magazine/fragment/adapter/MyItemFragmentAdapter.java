/*
 * Lists the user's own templates in one of three item layouts, picked by the MyItemFragmentType
 * given at construction. getView recycles item views through a ViewHolder stored in the view tag,
 * starts an asynchronous cover load, and shows a "New" badge when the template's release id equals
 * the latest release id. It also sets a price or free label through getLabelString and, for the
 * OTHERS type only, shows calendar year and no-holiday markers. Taps and long presses report the
 * item at that position to OnClickMyItemListener, which must be set before the user can touch the
 * list.
 */
package jp.co.lorvevio.android.magazine.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class MyItemFragmentAdapter extends ArrayAdapter<TemplateData>
{
    /**
     * コンテキスト.
     */
    private Context mContext;

    /**
     * 最新のリリースID.
     */
    private int mLastReleaseId;

    /**
     * リスナ.
     */
    private OnClickMyItemListener mListener;

    /**
     * リスト.
     */
    private List<TemplateData> mList;

    /**
     * インフレータ.
     */
    private LayoutInflater mInflater;

    /**
     * BitmpaFactoryオプション.
     */
    private BitmapFactory.Options mOption;

    /**
     * プレースホルダー.
     */
    private static Bitmap sPlaceHolder;

    /**
     * 自分のアイテムの種類.
     */
    private MagSettings.MyItemFragmentType mMyItemType;

    /**
     * コンストラクタ.
     * @param   context     {@link Context}
     * @param   resId
     * @param   list        {@link List} 表示アイテム一覧.
     * @param   lastReleaseId 最新のリリースID.
     * @param   myItemType  自分のアイテムの種類.
     */
    public MyItemFragmentAdapter(Context context, int resId, List<TemplateData> list,
                                              int lastReleaseId,
                                              MagSettings.MyItemFragmentType myItemType)
    {
        super(context, resId, list);
        mContext = context;
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;
        // Kept only to compare against each template's release id when deciding the New badge.
        mLastReleaseId = lastReleaseId;
        mOption = new BitmapFactory.Options();
        mOption.inPreferredConfig = Bitmap.Config.RGB_565;
        // Static, so each construction decodes the gray square again and replaces the bitmap that
        // all instances use as the placeholder shown until a cover loads.
        sPlaceHolder = BitmapFactory
                .decodeResource(mContext.getResources(),
                        R.drawable.square_img_gray, null);

        // Fixed for the adapter's lifetime, so every recycled view was inflated from the same
        // layout that this type selects.
        mMyItemType = myItemType;
        return;
    }

    /**
     * 自分ののテンプレートのViewHolder.
     *
     */
    public static class ViewHolder
    {
        /**
         * マガジンテンプレート.
         */
        public ImageView template = null;

        /**
         * New表示.
         */
        public ImageView newIcon = null;

        /**
         * 価格や無料などのラベル.
         */
        public TextView label = null;
    }

    @Override
    public final View getView(final int position, View view, ViewGroup parent)
    {
        // ViewHolder
        ViewHolder holder = new ViewHolder();

        // 新規作成
        if (view == null)
        {
            // Each type inflates its own layout; the holder gathers the same three roles from
            // whichever ids that layout uses.
            switch (mMyItemType)
            {
                case FOURFACE:
                    view = mInflater.inflate(R.layout.select_templates_item_3,
                                             new FrameLayout(mContext));

                    holder.template = (ImageView)view.findViewById(R.id.fourface_select_template_item_image);
                    holder.newIcon = (ImageView)view.findViewById(R.id.fourface_select_template_item_new);
                    holder.label = (TextView)view.findViewById(R.id.fourface_select_template_item_label);

                    break;

                // MUG uses a different layout but the same fourface ids as FOURFACE, so the
                // binding below treats both alike.
                case MUG:
                    view = mInflater.inflate(R.layout.select_templates_item_4,
                                             new FrameLayout(mContext));

                    holder.template = (ImageView)view.findViewById(R.id.fourface_select_template_item_image);
                    holder.newIcon = (ImageView)view.findViewById(R.id.fourface_select_template_item_new);
                    holder.label = (TextView)view.findViewById(R.id.fourface_select_template_item_label);

                    break;

                // Only this layout is read for the calendar and no-holiday views further down, and
                // only when the type is OTHERS.
                case OTHERS:
                    view = mInflater.inflate(R.layout.select_templates_item_2,
                                             new FrameLayout(mContext));

                    holder.template = (ImageView)view.findViewById(R.id.select_templates_item_image);
                    holder.newIcon = (ImageView)view.findViewById(R.id.select_templates_item_new);
                    holder.label = (TextView)view.findViewById(R.id.select_templates_item_label);
                    break;
            }
            // The tag keeps the holder so recycled views skip these lookups.
            view.setTag(holder);
        }
        else
        {
            holder = ((ViewHolder)view.getTag());
        }

        TemplateData data = getItem(position);
        
        // 画像
        FilePathBitmapWorkerTask.loadBitmapAsync(
                getContext(),
                AppUtil.getSaveCoverFilePath(getContext(), data.getCoverFile()).getPath(),
                holder.template,
                sPlaceHolder,
                mOption);

        // New表示制御
        if (mLastReleaseId == data.getReleaseId())
        {
            // For example, with mLastReleaseId 12, a template whose release id is 12 shows the
            // badge and one whose release id is 11 does not.
            holder.newIcon.setVisibility(ImageView.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the badge's space, so items line up whether or not
            // they are new.
            holder.newIcon.setVisibility(ImageView.INVISIBLE);
        }

        // ラベル表示制御
        String string = getLabelString(data);
        if (!CommonUtils.isEmpty(string))
        {
            holder.label.setVisibility(TextView.VISIBLE);
            holder.label.setText(string);
        }
        else
        {
            // Unlike the category rows, a hidden label keeps its space here.
            holder.label.setVisibility(TextView.INVISIBLE);
        }

        // カレンダー等の表示制御
        if (mMyItemType.equals(MagSettings.MyItemFragmentType.OTHERS))
        {
            // Both calendar views are reset to GONE before the check so a recycled view that last
            // held a calendar template does not keep showing the year.
            boolean isEventCalender = data.checkCalendar();
            View oldCalenderView =
                    view.findViewById(R.id.select_templates_item_oldCalender);
            TextView oldCalenderYearView =
                    (TextView)view.findViewById(R.id.select_templates_item_calenderYear);

            // 一応初期化
            oldCalenderView.setVisibility(View.GONE);
            oldCalenderYearView.setVisibility(View.GONE);

            if (isEventCalender)
            {
                // 年
                String year = data.getCalenderYear();
                // The year string from the template is placed into the S3365 format before the
                // view is shown.
                oldCalenderYearView
                        .setText(getContext().getString(R.string.S3365,
                                                        year));
                oldCalenderYearView.setVisibility(View.VISIBLE);

                // 表示
                oldCalenderView.setVisibility(View.VISIBLE);
            }

            boolean isNoHolidayCalender = data.checkNoHoliday();
            View noHolidayCalenderView =
                    view.findViewById(R.id.select_templates_item_noHolidayCalender);

            // 一応初期化
            noHolidayCalenderView.setVisibility(View.GONE);

            // Reset above for the same reason: a recycled view must not keep the marker from a
            // previous template.
            if (isNoHolidayCalender)
            {
                // 表示
                noHolidayCalenderView.setVisibility(View.VISIBLE);
            }
        }

        // The listener keeps the position and reads mList only when clicked, so it reports
        // whatever item sits at that position at click time.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onClickMyItem(mList.get(position));
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Returning true consumes the long press, so onClickMyItem is not also called for
                // the same touch.
                mListener.onLongClickMyItem(mList.get(position));
                return true;
            }
        });

        return view;
    }

    /**
     * ラベル文字列を取得する.
     *
     * @param data {@link TemplateData}
     * @return ラベル文字列(表示しない場合は空文字)
     */
    private String getLabelString(TemplateData data)
    {
        // Same order as in the category list: saved template gives "", then billing 1, the free
        // flag, price and point both 0, point 0 with the price, and otherwise the point amount;
        // for example, price 0 and point 100 on an unsaved, non-free template gives S3331 with
        // "100".
        String string;
        if (checkTemplateExist(data.getTemplateId()))
        {
            // テンプレートが存在する場合はラベルは表示しない
            string = "";
        }
        else if (data.getBilling() == 1)
        {
            // 月額課金
            string = mContext.getString(R.string.S3328);
        }
        else if (data.isFree())
        {
            // 無料
            string = mContext.getString(R.string.S3329);
        }
        else if ((data.getPrice() == 0) && (data.getPoint() == 0))
        {
            // 無料
            string = mContext.getString(R.string.S3329);
        }
        else if (data.getPoint() == 0)
        {
            // 有料(円)
            string = mContext.getString(R.string.S3330,
                                        String.valueOf(data.getPrice()));
        }
        else
        {
            // 有料(ポイント)
            string = mContext.getString(R.string.S3331,
                                        String.valueOf(data.getPoint()));
        }

        return string;
    }

    /**
     * テンプレートが保存済みか判定する.
     *
     * @param templateId テンプレートID
     * @return 保存済みの場合true
     */
    private boolean checkTemplateExist(String templateId)
    {
        // テンプレートディレクトリ
        Uri templateDirectory = AppUtil.getSaveTemplateDirPath(getContext());

        // The template id is appended as one encoded path segment, and getPath gives back the
        // decoded path that File expects.
        Uri templateUri = Uri.withAppendedPath(templateDirectory, templateId);
        File file = new File(templateUri.getPath());

        return file.exists();
    }
    
    /**
     * リスナセット.
     *
     * @param listener
     */
    public final void setOnClickMyItemListener(OnClickMyItemListener listener)
    {
        // The listener is only read inside click handlers, so it can be set after the adapter is
        // attached but must be set before the first tap.
        mListener = listener;
        return;
    }

    public interface OnClickMyItemListener
    {
        /**
         * テンプレート(マイテンプレート一覧)が選択されたときのリスナ.
         *
         * @param data {@link TemplateData}
         */
        public void onClickMyItem(TemplateData data);

        /**
         * テンプレート(マイテンプレート一覧)が長押しされたときのリスナ.
         *
         * @param data {@link TemplateData}
         */
        public void onLongClickMyItem(TemplateData data);
    }
}
