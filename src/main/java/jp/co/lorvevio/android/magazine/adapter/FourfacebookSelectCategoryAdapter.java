/*
 * Lists template categories by name and reports a tapped row's position to the listener given to
 * the constructor. A fresh row is inflated on every getView call, with no view recycling. Rows are
 * reported disabled to the list, so clicks reach the listener only through each row view's own
 * click listener.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.vo.TemplateCategory;

/**
 * テンプレートカテゴリー選択アダプタ
 */
public class FourfacebookSelectCategoryAdapter extends ArrayAdapter<TemplateCategory> {

    /**
     * リスナ
     */
    public interface FourfacebookSelectCategoryAdapterListener {

        /**
         * クリックリスナ
         *
         * @param position クリックされた位置
         */
        void onClickItem(int position);
    }

    /** リスナ */
    private FourfacebookSelectCategoryAdapterListener mListener = null;

    /** インフレータ */
    private LayoutInflater mInflater = null;

    /** リスト */
    private List<TemplateCategory> mList = null;

    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param viewResourceId リソースID
     * @param objects  コンテンツリスト
     * @param listener リスナ
     */
    public FourfacebookSelectCategoryAdapter(Context context, int viewResourceId, List<TemplateCategory> objects, FourfacebookSelectCategoryAdapterListener listener) {

        super(context, viewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = objects;
        mListener = listener;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        // Viewの生成
        convertView = mInflater.inflate(R.layout.fourface_select_category_item, null);

        // カテゴリ名を表示
        TextView name = (TextView) convertView.findViewById(R.id.fourface_select_list_item_label);
        // position must be a valid index into the list passed to the constructor.
        name.setText(mList.get(position).getName());

        // クリックイベント
        convertView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // mListener is called without a null check, so the constructor must receive a
                // listener.
                mListener.onClickItem(position);
            }
        });

        return convertView;
    }

    @Override
    public final boolean isEnabled(int position) {

        // Every row is reported disabled, so the ListView's own item click and selection are not
        // used.
        return false;
    }
}
