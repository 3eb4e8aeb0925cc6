/*
 * Builds the rows of a settings information list in which each SettingsContent is either a section
 * heading (Label) or a selectable entry (Content). getView puts a heading's text in the title view
 * and an entry's text in the label view. It switches between two divider lines and hides both for
 * anchor entries. isEnabled lets the list accept taps only on Content rows.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.vo.SettingsContent;

/**
 * アプリ情報リストアダプタクラス。<br>
 * <br>
 *
 */
public class SettingsListAdapter extends ArrayAdapter<SettingsContent> {
    /**
     * レイアウトインフレータ。
     */
    private LayoutInflater mInflater;

    /**
     * アプリ情報リストアダプタ。
     *
     * 表示アイテムは、"settings_list_item.xml"。
     *
     * @param context コンテキスト
     * @param resource リソースID
     * @param info アプリ設定情報リスト
     */
    public SettingsListAdapter(final Context context, final int resource,
            final List<SettingsContent> info) {

        super(context, resource, info);

        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * アプリ情報画面表示。
     *
     * アプリ情報にそった表示をおこなう。
     *
     * @param position 表示位置。
     * @param convertView
     * @param parent
     * @return　ビュー
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        // Inflating with a non-null root attaches the layout to that new FrameLayout and returns
        // the FrameLayout itself, so the row is this wrapper. A fresh row is built on every call,
        // and convertView is not used.
        View view = this.mInflater.inflate(R.layout.settings_list_item, new FrameLayout(this.getContext()));

        holder.title = (TextView) view.findViewById(R.id.settings_list_item_title);
        holder.tv = (TextView) view.findViewById(R.id.settings_list_item_label);
        holder.divider1 = view.findViewById(R.id.settings_list_item_line_1);
        holder.divider2 = view.findViewById(R.id.settings_list_item_line_2);

        SettingsContent content = this.getItem(position);
        holder.tv.setText(content.getLabel());

        // A heading row hides the label view and shows its text in the title view instead, with
        // only the lower divider visible.
        if (content.getPattern() == SettingsContent.Pattern.Label) {
            holder.tv.setVisibility(View.GONE);

            holder.title.setText(content.getLabel());
            holder.title.setVisibility(View.VISIBLE);

            // 罫線の表示・非表示
            holder.divider1.setVisibility(View.GONE);
            holder.divider2.setVisibility(View.VISIBLE);

        } else if (content.getPattern() == SettingsContent.Pattern.Content) {
            // Style 0 clears any bold or italic styling, and a null typeface means the default
            // face.
            holder.tv.setTypeface(null, 0);
            holder.title.setVisibility(View.GONE);

            // 罫線の表示・非表示
            holder.divider1.setVisibility(View.VISIBLE);
            holder.divider2.setVisibility(View.GONE);
        }

        // The anchor check runs after the pattern branch, so it overrides either divider choice. A
        // pattern matching neither branch keeps the layout's own visibilities and changes only the
        // label text.
        if (content.isAnchor()) {
            // リンクありの項目の下は線を非表示にする
            holder.divider1.setVisibility(View.GONE);
            holder.divider2.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * ビューホルダインナークラス。
     */
    public static class ViewHolder {
        /**
         * リストアイテムタイトルテキストビュー。
         */
        public TextView title = null;

        /**
         * リストアイテムテキストビュー。
         */
        public TextView tv = null;

        /**
         * 横罫線。
         */
        public View divider1 = null;

        /**
         * 横罫線。
         */
        public View divider2 = null;
    }

    /**
     * クリックイベントに対する処理。<br>
     * 
     * @param position 表示位置
     * @return 対象アイテムの編集可否
     */
    @Override
    public final boolean isEnabled(final int position) {
        // Settingsコンテンツはコンテンツ項目のみ可能
        return this.getItem(position).getPattern() == SettingsContent.Pattern.Content;
    }
}
