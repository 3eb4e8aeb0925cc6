/*
 * Shows one card per print product, each with its size label, price and size image, and passes the
 * tapped product to the host activity. newInstance stores the product list and a royalty in the
 * arguments, and onActivityCreated reads them before building the layout. The host must implement
 * OrderSizeListener, which onAttach checks and keeps until onDetach clears it. A null or empty
 * list goes to onNoPrintProductData with the finish flag set instead of building any cards, and a
 * single product also shows an alert naming its label.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;

/**
 * プリントのサイズを選択するフラグメント
 *
 */
public class OrderSelectSizeFragment extends Fragment {

    // フラグメントに渡す引数
    private static final String ARG_PRINT_PRODUCTS = "arg_print_products";

    // リスナー
    private OrderSizeListener mListener;

    /*
     * インターフェース
     */

    /**
     * プリントのサイズを選択するフラグメントのリスナー
     *
     */
    public interface OrderSizeListener {

        /**
         * プリント商品データが無い場合
         *
         * @param alertId ダイアログのID
         * @param e BaseAppException 例外
         * @param finishFlg 終了フラグ
         */
        void onNoPrintProductData(int alertId, final BaseAppException e, boolean finishFlg);

        /**
         * サイズが選択された場合
         *
         * @param printProduct 選択されたプリント商品データ
         */
        void onSelectedSize(final PrintProductData printProduct);

        /**
         * 冊子を自作したい場合
         */
        void onSelectedToHp();
    }

    // 引数
    private ArrayList<PrintProductData> mList;
    /**
     * Added to every product price before it is shown, in both the tax-included and plain figures;
     * the one-argument newInstance sets it to 0.
     */
    private int mRoyalty;
    private  static final String ARG_ROYALTY = "arg_royalty";

    public OrderSelectSizeFragment() {
        // do nothing
    }

    /**
     * インスタンスを生成する
     *
     * @param printProducts プリントの商品データ
     * @return フラグメント
     */
    public static OrderSelectSizeFragment newInstance(ArrayList<PrintProductData> printProducts) {
        OrderSelectSizeFragment fragment = new OrderSelectSizeFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRINT_PRODUCTS, printProducts);
        // Storing 0 explicitly keeps both factories giving onActivityCreated the same pair of
        // argument keys.
        args.putInt(ARG_ROYALTY, 0);
        fragment.setArguments(args);
        return fragment;
    }
    public static OrderSelectSizeFragment newInstance(ArrayList<PrintProductData> printProducts, int royalty) {
        OrderSelectSizeFragment fragment = new OrderSelectSizeFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRINT_PRODUCTS, printProducts);
        args.putInt(ARG_ROYALTY, royalty);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_select_size, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list travels through the Bundle as a Serializable, so it is cast back here
        // unchecked.
        mList = (ArrayList<PrintProductData>) getArguments().getSerializable(ARG_PRINT_PRODUCTS);
        mRoyalty = getArguments().getInt(ARG_ROYALTY);
        // makeLayout calls getView(), which is available here because onCreateView has already
        // returned the inflated layout.
        makeLayout();
    }

    /**
     * レイアウトを作成する
     */
    private void makeLayout() {
        // プリントするサイズ情報が不正な場合の処理
        if (CommonUtils.isNull(mList) || mList.isEmpty()) {
            // Returning here leaves the card container empty and the two buttons without click
            // handlers.
            mListener.onNoPrintProductData(R.string.ErrMsg, new AppException(ErrorCode.E100701), true);
            return;
        }

        // サイズリストのレイアウトを作成する
        makeSizeLayout();

        // 冊子を自作する
        getView().findViewById(R.id.order_select_size_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSelectedToHp();
            }
        });

        // サイズ比較
        getView().findViewById(R.id.order_select_size_compare).setOnClickListener(new View.OnClickListener() {
            // This link goes to the same onSelectedToHp callback as the button above.
            @Override
            public void onClick(View v) {
                mListener.onSelectedToHp();
            }
        });
    }

    /**
     * サイズリストのレイアウトを作成する
     */
    private void makeSizeLayout() {
        // Each card is inflated with the container as parent but not attached, so that its layout
        // params apply; addView attaches it later.
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (final PrintProductData data : mList) {
            // リストに追加するレイアウトを作成する
            LinearLayout container =
                    (LinearLayout) getView().findViewById(R.id.order_select_size_card_container);

            LinearLayout listItem = (LinearLayout) inflater
                    .inflate(R.layout.order_select_list_item, container, false);

            // サイズのラベルを設定する
            TextView sizeLabel = (TextView) listItem.findViewById(R.id.order_select_list_item_label);
            sizeLabel.setText(data.getPrintSizeLabel());

            // 商品価格を設定する
            TextView price = (TextView) listItem.findViewById(R.id.order_select_list_item_price);
            price.setVisibility(View.VISIBLE);

            // 日本国内の場合は税込み価格を表示する
            if (Locale.JAPAN.getCountry().equals(Locale.getDefault().getCountry())) {
                // For example, price 1000 and royalty 200 send 1200 to getTaxInclPrice; S3066 then
                // receives the tax-included value first and 1200 second, both grouped by
                // NumberFormat in the default locale, such as "1,200".
                int taxInclPrice = AppUtil.getTaxInclPrice(getContext(), data.getPrice() + mRoyalty);
                price.setText(getString(R.string.S3066,
                        NumberFormat.getInstance().format(taxInclPrice),
                        NumberFormat.getInstance().format(data.getPrice() + mRoyalty)));
            } else {
                price.setText(getString(R.string.S3065,
                        NumberFormat.getInstance().format(data.getPrice() + mRoyalty)));
            }

            // サイズ画像を設定する
            ImageView image = (ImageView) listItem.findViewById(R.id.order_select_list_item_icon);
            // getSizeImage must return a drawable resource ID, since it is passed straight to
            // getDrawable.
            image.setImageDrawable(getResources().getDrawable(data.getPrintSize().getSizeImage()));

            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // data is final in each loop pass, so each card reports its own product and
                    // not the last one in the list.
                    mListener.onSelectedSize(data);
                }
            });

            container.addView(listItem);
        }

        // アラート
        TextView alird = (TextView) getView().findViewById(R.id.order_select_size_alert);
        // With exactly one product, the alert names that product's size; with two or more it is
        // hidden and takes no space.
        if (mList.size() == 1) {
            alird.setVisibility(View.VISIBLE);
            alird.setText(getString(R.string.S30187, mList.get(0).getPrintSizeLabel()));
        } else {
            alird.setVisibility(View.GONE);
        }
    }

    /*
     * フラグメントのライフサイクル関連
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing at attach time means that mListener is set whenever the layout and click
        // handlers use it between attach and detach.
        if (context instanceof OrderSizeListener) {
            mListener = (OrderSizeListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OrderSizeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the reference to the activity, so the listener is only held between onAttach and
        // onDetach.
        mListener = null;
    }
}
