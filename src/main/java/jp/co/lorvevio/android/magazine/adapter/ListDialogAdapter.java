/*
 * Builds the rows of a dialog list from DialogListItem values. getView reads the item at the given
 * position and sets its label. It then uses the item's mode to decide whether the icon and
 * sub-text views show and how the text is aligned. A mode matched by none of the branches falls
 * back to a plain left-aligned label with no icon or sub-text.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.vo.DialogListItem;

/**
 * ダイアログ汎用リストアダプタクラス。<br>
 * <br>
 *
 */
public class ListDialogAdapter extends ArrayAdapter<DialogListItem> {
    /**
     * インフレータ。
     */
    private final LayoutInflater mInflater;

    /**
     * ダイアログ汎用リストアダプタ。
     * @param context コンテキスト
     * @param resource リソースID
     * @param itemList アイテムリスト
     */
    public ListDialogAdapter(final Context context, final int resource,
            final List<DialogListItem> itemList) {
        super(context, resource, itemList);

        // The inflater is taken once from the context's system service and reused by every getView
        // call.
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * アイテムビューを取得します。
     * @param position リストのポジション
     * @param convertView ビュー
     * @param parent コンテナのViewGroup
     * @return アイテムビュー
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // Each call inflates a new row with no parent view, so convertView is not consulted and
        // the root's own layout attributes are dropped. The lint warning for the null root is
        // suppressed for that reason.
        @SuppressLint("InflateParams")
        View view = mInflater.inflate(R.layout.dialog_list_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.dialog_list_item_icon);
        TextView label = (TextView) view.findViewById(R.id.dialog_list_item_label);
        TextView sub = (TextView) view.findViewById(R.id.dialog_list_item_sub);

        DialogListItem item = getItem(position);
        label.setText(item.getLabel());

        // Only the two icon modes set a bitmap, and only the two sub-text modes set sub-text.
        // Every branch sets the visibility of both the icon and the sub-text view, so what a row
        // shows depends only on its item's mode.
        if (item.getMode() == DialogListItem.DialogListMode.LEFT_WITH_ICON) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageBitmap(item.getIcon());
            label.setGravity(Gravity.LEFT);
            sub.setVisibility(View.GONE);
        } else if (item.getMode() == DialogListItem.DialogListMode.LEFT_WITH_SUBTEXT) {
            icon.setVisibility(View.GONE);
            label.setGravity(Gravity.LEFT);
            sub.setVisibility(View.VISIBLE);
            sub.setGravity(Gravity.LEFT);
            sub.setText(item.getSubText());
        } else if (item.getMode() == DialogListItem.DialogListMode.LEFT_WITH_ICON_AND_SUBTEXT) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageBitmap(item.getIcon());
            label.setGravity(Gravity.LEFT);
            sub.setVisibility(View.VISIBLE);
            sub.setGravity(Gravity.LEFT);
            sub.setText(item.getSubText());
        } else if (item.getMode() == DialogListItem.DialogListMode.CENTER) {
            icon.setVisibility(View.GONE);
            label.setGravity(Gravity.CENTER);
            sub.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.GONE);
            label.setGravity(Gravity.LEFT);
            sub.setVisibility(View.GONE);
        }

        return view;
    }
}
