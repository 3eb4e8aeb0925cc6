/*
 * Lets the user pick a print type from a list of print products passed in the arguments, then
 * hands the host every product of that type. onActivityCreated reads the product type and the list
 * from the Bundle and builds the layout. A missing or empty list is reported through
 * onPrintTypeNoData, and nothing else is drawn. Otherwise a product link is shown, the list is
 * reduced to one representative per print type for the ListView, and a tapped row is expanded back
 * to all products of its type. The host must implement OrderPrintTypeListener; it is set in
 * onAttach and cleared in onDetach.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;

/**
 * 印刷タイプ選択画面
 * {@link OrderPrintTypeListener} を実装したActivityを使用します。
 */
public class OrderSelectPrintTypeFragment extends Fragment {

    /**
     * 商品種別
     */
    private static final String ARG_PRINT_PRODUCT_TYPE = "arg_print_product_type";

    /**
     * 印刷データのリスト
     */
    private static final String ARG_PRINT_PRODUCTS = "arg_print_products";

    /**
     * 商品種別
     */
    private int mProductType;

    /**
     * 印刷データのリスト
     */
    private ArrayList<PrintProductData> mList;

    /**
     * Host activity from onAttach, nulled in onDetach; makeLayout and the row tap handler call it.
     */
    private OrderPrintTypeListener mListener;


    /**
     * Adapter over the representative list; each row shows only the print type label of its item.
     */
    private class OrderSelectPrintTypeAdapter extends ArrayAdapter<PrintProductData> {

        private Context mContext;
        private LayoutInflater mInflater;

        /**
         * The list the adapter was built with; getView reads labels from it by position.
         */
        List<PrintProductData> mSelectList;

        public OrderSelectPrintTypeAdapter(final Context context, final int resource, final List<PrintProductData> selectList) {
            super(context, resource, selectList);
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSelectList = selectList;
        }

        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            // Inflates a new row layout on each call, with no parent.
            final View row = mInflater.inflate(R.layout.order_select_list_item, null);
            final TextView label = (TextView) row.findViewById(R.id.order_select_list_item_label);
            label.setText(mSelectList.get(position).getPrintTypeLabel());
            return row;
        }
    }

    public interface OrderPrintTypeListener {

        /**
         * 印刷タイプを選択
         * @param list 同じ印刷タイプのリスト
         */
        void onSelectedPrintType(ArrayList<PrintProductData> list);

        /**
         * 印刷タイプなし時
         * @param msgId エラーメッセージ
         * @param e エラー
         * @param isFinish true:終了する / false:終了しない
         */
        void onPrintTypeNoData(int msgId, BaseAppException e, boolean isFinish);
    }

    public OrderSelectPrintTypeFragment() {
    }

    /**
     * インスタンスを生成する
     * @param productType 商品種別
     * @param products 印刷データのリスト
     * @return Fragment
     */
    public static OrderSelectPrintTypeFragment newInstance(final int productType, final ArrayList<PrintProductData> products) {
        OrderSelectPrintTypeFragment fragment = new OrderSelectPrintTypeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PRINT_PRODUCT_TYPE, productType);
        // The products are serialized into the arguments and cast back to an ArrayList in
        // onActivityCreated.
        args.putSerializable(ARG_PRINT_PRODUCTS, products);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_select_print_type, container, false);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getInt gives 0 if the key is absent; link() turns this int into a ProductType.
        mProductType = getArguments().getInt(ARG_PRINT_PRODUCT_TYPE);
        mList = (ArrayList<PrintProductData>) getArguments().getSerializable(ARG_PRINT_PRODUCTS);
        makeLayout();
    }

    /**
     * レイアウト作成
     */
    private void makeLayout() {

        // A null or empty list makes the host show ErrMsg with E101401 and finish; the link, alert
        // and list are left unset.
        if (CommonUtils.isNull(mList) || mList.isEmpty()) {
            mListener.onPrintTypeNoData(R.string.ErrMsg, new AppException(ErrorCode.E101401), true);
            return;
        }

        link();

        // Keeps one entry per distinct print type in first-seen order; for example, print types
        // [1,2,1,3] give the 1st, 2nd and 4th products.
        final ArrayList<PrintProductData> selectList = getPrintTypePatternList();
        TextView alertView = (TextView) getView().findViewById(R.id.order_select_print_type_alert);
        // When there is only one print type, the alert names it through S30187; the list still
        // shows that single row.
        if (selectList.size() == 1) {
            alertView.setVisibility(View.VISIBLE);
            String alert = getString(R.string.S30187, selectList.get(0).getPrintTypeLabel());
            alertView.setText(alert);
        } else {
            alertView.setVisibility(View.GONE);
        }

        // The resource id 0 is never used for inflation, because getView inflates its own row
        // layout.
        OrderSelectPrintTypeAdapter adapter = new OrderSelectPrintTypeAdapter(getContext(), 0, selectList);

        ListView listView = (ListView) getView().findViewById(R.id.order_select_print_type_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // position indexes selectList, the same list that backs the adapter, so the tapped
                // row maps to its representative.
                finishSelectPrintType(selectList.get(position));
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * 商品リンク設定
     */
    private void link() {
        // getProductUrl yields a string resource id; getString resolves it and inserts it into
        // S30186, and the result is parsed as HTML.
        MagSettings.ProductType product = MagSettings.ProductType.getProductType(mProductType);
        TextView linkView = (TextView) getView().findViewById(R.id.order_select_print_type_link);
        final String text = getString(R.string.S30186, getString(product.getProductUrl()));
        // LinkMovementMethod makes the links in the HTML text respond to taps.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        linkView.setText(Html.fromHtml(text));
    }

    /**
     * 印刷タイプ毎の商品リストを取得する
     * @return リスト
     */
    private ArrayList<PrintProductData> getPrintTypePatternList() {
        // typeList records the print types already seen; contains uses equals, so the boxed values
        // are compared by value.
        ArrayList<Integer> typeList = new ArrayList<>();
        ArrayList<PrintProductData> list = new ArrayList<>();
        for (final PrintProductData data : mList) {
            if (!typeList.contains(data.getPrintTypeData())) {
                typeList.add(data.getPrintTypeData());
                list.add(data);
            }
        }
        return list;
    }

    /**
     * 印刷タイプを選択した場合の処理
     * @param data 選択した印刷タイプのデータ
     */
    private void finishSelectPrintType(final PrintProductData data) {
        // Collects every product in mList whose print type equals the tapped one, in mList order.
        // Continuing the example, tapping type 1 sends the 1st and 3rd products.
        int type = data.getPrintTypeData();
        ArrayList<PrintProductData> selectList = new ArrayList<>();
        for (final PrintProductData printData : mList) {
            if (type == printData.getPrintTypeData()) {
                selectList.add(printData);
            }
        }

        mListener.onSelectedPrintType(selectList);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Fails at attach time if the host cannot receive onSelectedPrintType or
        // onPrintTypeNoData.
        if (context instanceof OrderPrintTypeListener) {
            mListener = (OrderPrintTypeListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OrderPrintTypeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
