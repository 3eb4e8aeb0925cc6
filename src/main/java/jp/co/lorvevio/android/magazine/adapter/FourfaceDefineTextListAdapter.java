/*
 * Builds an editable form with one row per defined text. Each row shows a label, a description and
 * an input hint in Japanese or English according to the device setting, and writes what the user
 * types back into the item's input text. Every position is its own view type, so a recycled view
 * only comes back for the position it was made for. The position text stored at inflate time is
 * copied into the edit box's tag and compared with the position before a TextWatcher is attached.
 * Count and item lookups read mList directly.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.vo.DefineText;

/**
 * フォースフェイスブックの定義テキスト一覧アダプタ
 */
public class FourfaceDefineTextListAdapter extends ArrayAdapter<DefineText> {

    /** リスト */
    private List<DefineText> mList = null;

    /** インフレータ */
    private LayoutInflater mInflater = null;

    /**
     * コンストラクタ
     *
     * @param context          コンテキスト
     * @param textViewResourceId リソースID
     * @param objects          定義テキストリスト
     */
    public FourfaceDefineTextListAdapter(Context context, int textViewResourceId, List<DefineText> objects) {

        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = objects;
    }

    /**
     * ViewHolder
     *
     */
    private static class ViewHolder {

        public RelativeLayout container = null;
        public TextView textPosition = null;
        public TextView label = null;
        public TextView description = null;
        public EditText box = null;
        public TextView completion = null;
    }

    @Override
    public final boolean isEnabled(int position) {

        // Every row is reported disabled to the list, so interaction happens only inside the row's
        // own views, such as the edit box.
        return false;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        final FourfaceDefineTextListAdapter self = this;

        if (convertView == null) {
            // Viewの生成
            convertView = mInflater.inflate(R.layout.fourfacebook_text_item, new FrameLayout(getContext()));

            holder.textPosition = (TextView) convertView.findViewById(R.id.ff_text_position);
            // This text is written only when the row is inflated. Because each position has its
            // own view type, it keeps matching the position on later binds.
            holder.textPosition.setText(String.valueOf(position));

            holder.label = (TextView) convertView.findViewById(R.id.ff_text_label);
            holder.description = (TextView) convertView.findViewById(R.id.ff_text_description);
            holder.box = (EditText) convertView.findViewById(R.id.ff_text_box);

            convertView.setTag(holder);
        } else {
            // ViewHolderに保持したViewを使う
            holder = (ViewHolder) convertView.getTag();
        }

        // Copies the stored position text into the box's tag, where it is parsed back to an int
        // for the check before the watcher is added.
        holder.box.setTag(holder.textPosition.getText());
        DefineText resource = mList.get(position);

        // ラベル
        if (DeviceUtils.isJapaneseSetting()) {

            // DeviceUtils.isJapaneseSetting chooses between the Ja and En getters for the label,
            // the description and the hint together.
            holder.label.setText(resource.getLabelJa());

            // 説明
            holder.description.setText(resource.getDescriptionJa());

            // テキストエリア
            holder.box.setHint(resource.getPlaceholderJa());

        } else {

            holder.label.setText(resource.getLabelEn());

            // 説明
            holder.description.setText(resource.getDescriptionEn());

            // テキストエリア
            holder.box.setHint(resource.getPlaceholderEn());
        }

        // 入力文字列
        String inputText = resource.getInputText();
        // Stored text is put into the box only when it is non-empty and is not a single half-width
        // or full-width space. Otherwise the box keeps whatever it already shows.
        if (!CommonUtils.isEmpty(inputText)) {
            if (!inputText.equals(" ") && !inputText.equals("　")) {
                holder.box.setText(inputText);
            }
        }

        // 日本語・英語の説明文が両方とも未設定の場合に、説明文を非表示にする
        if (resource.getDescriptionJa().equals("") && resource.getDescriptionEn().equals("")) {
            // The description is hidden when both language versions are empty strings; 8 is
            // View.GONE. Both getters must return non-null values, because equals is called on
            // them, and nothing here sets the description visible again.
            holder.description.setVisibility(8);
        }

        // 文字入力リスナの設定
        if (position == Integer.parseInt(holder.box.getTag().toString())) {
            // A new watcher is added on every bind that passes this check. Each watcher copies the
            // box's full current text into this position's item on every change.
            final ViewHolder finalHolder = holder;
            finalHolder.box.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mList.get(position).setInputText(finalHolder.box.getText().toString());
                }
            });
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs at least one view type even when the list is empty. Otherwise there is
        // one type per item, so 5 items give 5 types and no row view is shared between positions.
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own type, which keeps a recycled view tied to the position it was
        // built for.
        return position;
    }

    @Override
    public DefineText getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getCount() {
        // The count comes from mList itself, so it stays in step with getItem and getView.
        return mList.size();
    }

}
