/*
 * Offers a choice between normal and high quality printing by splitting the product list by color
 * mode: CMYK items form the normal group and RGB items the high group. onActivityCreated reads the
 * list and the royalty from the arguments. makeLayout then shows both cards, hides any card whose
 * group is empty along with an alert naming the remaining quality, and fills each visible card
 * with a price text built by getPrices. A card tap passes its whole group to onSelectedQuality.
 * The explanation and compare buttons both call onSelectedToQualityHp. The host must implement
 * OrderQualityListener.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 画質選択画面
 * {@link OrderQualityListener} を実装したActivityを使用します。
 */
public class OrderSelectQualityFragment extends Fragment {

    /**
     * テンプレートデータ
     */
    private static final String ARG_TEMPLATE_DATA = "arg_template_data";

    /**
     * 印刷データのリスト
     */
    private static final String ARG_PRINT_PRODUCTS = "arg_print_products";

    /**
     * ロイヤリティ設定
     */
    private static final String ARG_ROYALTY = "arg_royalty";

    /**
     * テンプレートデータ
     */
    private TemplateData mData;

    /**
     * 印刷データのリスト
     */
    private ArrayList<PrintProductData> mList;

    /**
     * ロイヤリティ設定
     */
    private int mRoyalty;

    /**
     * Host activity from onAttach, nulled in onDetach; all click handlers below call it.
     */
    private OrderQualityListener mListener;


    public interface OrderQualityListener {

        /**
         * 画質選択時
         * @param list 選択した画質を持つデータリスト
         */
        void onSelectedQuality(ArrayList<PrintProductData> list);

        /**
         * 画質説明への遷移通知
         */
        void onSelectedToQualityHp();
    }

    public OrderSelectQualityFragment() {
    }

    /**
     * インスタンスを生成する
     * @param list 印刷商品リスト
     * @return Fragment
     */
    public static OrderSelectQualityFragment newInstance(final ArrayList<PrintProductData> list) {
        // This overload stores a royalty of 0, so getPrices adds nothing to the prices.
        OrderSelectQualityFragment fragment = new OrderSelectQualityFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRINT_PRODUCTS, list);
        args.putInt(ARG_ROYALTY, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * インスタンスを生成する
     * @param list 印刷商品リスト
     * @param royalty ロイヤリティ
     * @return Fragment
     */
    public static OrderSelectQualityFragment newInstance(final ArrayList<PrintProductData> list, final int royalty) {
        OrderSelectQualityFragment fragment = new OrderSelectQualityFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRINT_PRODUCTS, list);
        // The royalty is added to both ends of each displayed price range.
        args.putInt(ARG_ROYALTY, royalty);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_select_quality, container, false);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mData = (TemplateData) getArguments().getSerializable(ARG_TEMPLATE_DATA);
        mList = (ArrayList<PrintProductData>) getArguments().getSerializable(ARG_PRINT_PRODUCTS);
        // getInt returns 0 when the key is absent, which leaves the prices unchanged.
        mRoyalty = getArguments().getInt(ARG_ROYALTY);
        makeLayout();
    }

    /**
     * レイアウト作成
     */
    private void makeLayout() {
        // Both groups are final so the click handlers below can capture them; each tap sends the
        // full group, not a single product.
        final ArrayList<PrintProductData> normals = getCMYKList();
        final ArrayList<PrintProductData> hqs = getRGBList();

        final View n = getView().findViewById(R.id.order_select_quality_normal_card);
        final View h = getView().findViewById(R.id.order_select_quality_high_card);
        final TextView alertView = (TextView) getView().findViewById(R.id.order_select_quality_alert);

        // Both cards start visible and the alert hidden; the emptiness checks below then hide a
        // card and show the alert as needed.
        n.setVisibility(View.VISIBLE);
        h.setVisibility(View.VISIBLE);
        alertView.setVisibility(View.GONE);

        n.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mListener.onSelectedQuality(normals);
            }
        });

        h.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mListener.onSelectedQuality(hqs);
            }
        });

        // With no RGB items, the high card is hidden and the alert names normal quality. If both
        // groups are empty, the later check overwrites this text with high quality and both cards
        // end up hidden.
        if (hqs.isEmpty()) {
            h.setVisibility(View.GONE);
            alertView.setVisibility(View.VISIBLE);
            final String quality = getString(R.string.quality_normal);
            String alert = getString(R.string.S30187, quality);
            alertView.setText(alert);
        } else {
            // Price text is filled only for a group that has items, so getPrices is never called
            // from here with an empty list.
            final View hp = getView().findViewById(R.id.order_select_quality_high_price);
            TextView print = (TextView) hp;
            print.setText(getPrices(hqs));
        }

        if (normals.isEmpty()) {
            n.setVisibility(View.GONE);
            alertView.setVisibility(View.VISIBLE);
            final String quality = getString(R.string.quality_high);
            String alert = getString(R.string.S30187, quality);
            alertView.setText(alert);
        } else {
            final View np = getView().findViewById(R.id.order_select_quality_normal_price);
            TextView print = (TextView) np;
            print.setText(getPrices(normals));
        }

        // The explanation button and the compare button below lead to the same callback.
        getView().findViewById(R.id.order_select_quality_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mListener.onSelectedToQualityHp();
            }
        });

        // 画質比較ボタン
        getView().findViewById(R.id.order_select_quality_compare).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mListener.onSelectedToQualityHp();
            }
        });
    }

    /**
     * CMYKデータを取得する
     * @return リスト
     */
    private ArrayList<PrintProductData> getCMYKList() {
        // Items whose color mode is neither CMYK nor RGB fall into neither group and never appear
        // on screen.
        ArrayList<PrintProductData> list = new ArrayList<>();
        for (final PrintProductData data : mList) {
            if (data.getColorMode() == PrintProductData.ColorMode.CMYK) {
                list.add(data);
            }
        }
        return list;
    }

    /**
     * RGBデータを取得する
     * @return リスト
     */
    private ArrayList<PrintProductData> getRGBList() {
        ArrayList<PrintProductData> list = new ArrayList<>();
        for (final PrintProductData data : mList) {
            if (data.getColorMode() == PrintProductData.ColorMode.RGB) {
                list.add(data);
            }
        }
        return list;
    }

    /**
     * 画質ごとに、表示する料金の文字列を取得する
     * @param list 画質ごとのデータリスト
     * @return 表示する料金の文字列
     */
    private String getPrices(final ArrayList<PrintProductData> list) {
        // min starts at Integer.MAX_VALUE and max at 0, so the first item sets min. For example,
        // prices 1000 and 1500 with a royalty of 200 become 1200 and 1700.
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (final PrintProductData data : list) {
            if (data.getPrice() < min) {
                min = data.getPrice();
            }
            if (max < data.getPrice()) {
                max = data.getPrice();
            }
        }
        min = min + mRoyalty;
        max = max + mRoyalty;

        // Compares the default locale's country with Japan's; only then are tax-included prices
        // computed and shown next to the base prices.
        if (Locale.JAPAN.getCountry().equals(Locale.getDefault().getCountry())) {
            final int taxIncMin = AppUtil.getTaxInclPrice(getContext(), min);
            final int taxIncMax = AppUtil.getTaxInclPrice(getContext(), max);

            // The decision uses the pre-tax values: equal min and max (one price, or several
            // identical prices) use the single-price string S30194, and otherwise the range string
            // S30195 is used.
            if (max == min) {
                return getString(
                        R.string.S30194,
                        NumberFormat.getInstance().format(taxIncMin),
                        NumberFormat.getInstance().format(min));

            } else {
                return getString(
                        R.string.S30195,
                        NumberFormat.getInstance().format(taxIncMin),
                        NumberFormat.getInstance().format(min),
                        NumberFormat.getInstance().format(taxIncMax),
                        NumberFormat.getInstance().format(max));
            }
        } else {
            // Outside Japan only the royalty-adjusted prices are shown, with no tax step, using
            // S30188 for one price and S30185 for a range.
            if (max == min) {
                return getString(R.string.S30188, NumberFormat.getInstance().format(min));
            } else {
                return getString(
                        R.string.S30185,
                        NumberFormat.getInstance().format(min),
                        NumberFormat.getInstance().format(max));
            }
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Fails at attach time if the host does not implement OrderQualityListener.
        if (context instanceof OrderQualityListener) {
            mListener = (OrderQualityListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OrderQualityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
