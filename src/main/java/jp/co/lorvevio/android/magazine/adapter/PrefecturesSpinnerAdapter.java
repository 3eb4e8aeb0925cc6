package jp.co.lorvevio.android.magazine.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.lorvevio.android.magazine.MagOrderSettings;
import jp.co.lorvevio.android.magazine.R;

/**
 * 都道府県選択スピナーをカスタマイズするための<br>
 * ArrayAdapter。<br>
 * <br>
 *
 */
public class PrefecturesSpinnerAdapter extends ArrayAdapter<MagOrderSettings.Prefectures> {
    /**
     * リスト。
     */
    private List<MagOrderSettings.Prefectures> mList;
    /**
     * レイアウトインフレータ。
     */
    private LayoutInflater mInflater;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param resource リソースID
     * @param list リスト
     */
    public PrefecturesSpinnerAdapter(final Context context, final int resource,
            final List<MagOrderSettings.Prefectures> list) {
        super(context, resource, list);
        // The list is kept so that getItem reads the same list object given to the constructor.
        this.mList = list;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * スピナーの表示。
     *
     * リストコンテンツ表示前の定義。
     * "spinner_label_item.xml"をインフレート、スピナーに表示するラベルを設定する。
     *
     * @param position 表示位置
     * @param convertView ビュー
     * @param parent ViewGroup
     * @return ビュー
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The closed spinner uses spinner_label_item and the dropdown uses spinner_list_item. Both
        // layouts must contain a TextView with id android.R.id.text1, or setText below throws.
        return getListItemView(position, R.layout.spinner_label_item, parent);
    }

    /**
     * スピナーの選択リスト表示。
     *
     * リストコンテンツ表示時の定義。
     * "spinner_list_item.xml"をインフレート、選択リストに表示するラベルを設定する。
     *
     * @param position 表示位置。
     * @param convertView
     * @param parent
     * @return　ビュー
     */
    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        return getListItemView(position, R.layout.spinner_list_item, parent);
    }

    /**
     * リストコンテンツビュー表示。
     *
     * リストにテキストを設定する処理。
     *
     * @param position 表示位置。
     * @param resource リソースID
     * @param parent 親ビュー
     *
     * @return ビュー
     */
    private View getListItemView(final int position, final int resource, final ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, for both the closed
        // spinner and the dropdown.
        @SuppressLint("InflateParams")
        View view = this.mInflater.inflate(resource, null);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setText(getItem(position).getPrefName());
        return view;
    }

    /**
     * 該当アイテム取得。
     * @param position 位置
     * @return アイテム
     */
    @Override
    public MagOrderSettings.Prefectures getItem(final int position) {
        // An out-of-range position throws IndexOutOfBoundsException.
        return mList.get(position);
    }
}
