/*
 * Lists the shipping methods that can be used for an order, each with its postage, and reports the
 * one the user taps to the host activity. The shipping list from the arguments is first cut down
 * to methods whose thickness limit covers the total thickness of the ordered products. For
 * non-domestic orders whose coupon has a zero free-shipping flag, it is further cut to the
 * shipping types the coupon allows. Postage is computed per method with CalcOrderPrice. The host
 * activity must implement OrderDeliverListener, which receives the selection, the tap on the info
 * button and load failures.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.vo.Shipping;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Tariff;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.CalcOrderPrice;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.OrderCouponInfo;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;

/**
 * Fragment for selecting a shipping method
 */
public class OrderDeliverSelectFragment extends Fragment {
    private static final String ARG_TARIFFS = "arg_tariffs";
    private static final String ARG_ORDER_PRODUCTS = "arg_order_products";
    private static final String ARG_COUPON_INFO = "arg_coupon_info";
    private static final String ARG_SHIPPINGS = "arg_shippings";
    private static final String ARG_IS_DOMESTIC = "arg_is_domestic";

    private List<Tariff> mTariffs;
    private List<OrderProduct> mProducts;
    private OrderCouponInfo mCoupon;
    /**
     * Null when the arguments hold no shipping list or an empty one; makeLayout then adds no rows.
     */
    private List<Shipping> mShippings;
    private boolean mIsDomestic;

    private OrderDeliverListener mListener;

    /**
     * Instantiates a new instance of this fragment.
     */
    public static OrderDeliverSelectFragment newInstance(ArrayList<Tariff> tariffs,
                                                         ArrayList<OrderProduct> products,
                                                         OrderCouponInfo coupon,
                                                         ArrayList<Shipping> shippings,
                                                         boolean isDomestic) {
        OrderDeliverSelectFragment fragment = new OrderDeliverSelectFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_TARIFFS, tariffs);
        args.putSerializable(ARG_ORDER_PRODUCTS, products);
        args.putSerializable(ARG_COUPON_INFO, coupon);
        args.putSerializable(ARG_SHIPPINGS, shippings);
        args.putBoolean(ARG_IS_DOMESTIC, isDomestic);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_deliver, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            getData();
        } catch (AppException e) {
            mListener.onFailedDeliverSelect(e);
            return;
        }

        makeLayout();
    }

    private void getData() throws AppException {
        mTariffs = (ArrayList<Tariff>) getArguments().getSerializable(ARG_TARIFFS);
        mProducts = (ArrayList<OrderProduct>) getArguments().getSerializable(ARG_ORDER_PRODUCTS);
        mCoupon = (OrderCouponInfo) getArguments().getSerializable(ARG_COUPON_INFO);
        // Defaults to domestic when the flag is missing from the arguments.
        mIsDomestic = getArguments().getBoolean(ARG_IS_DOMESTIC, true);

        mShippings = getShippings();
    }

    /**
     * The thickness total is the sum of thickness times quantity over the products. Products with
     * no stored product data count as zero. For example, a thickness of 0.5 and a quantity of 4
     * give 2.0, so a method with a limit of 1.5 is removed, while a limit of exactly 2.0 stays.
     * Iterator.remove is used so that entries can be dropped while iterating.
     */
    private List<Shipping> getShippings() throws AppException {
        List<Shipping> list = (ArrayList<Shipping>) getArguments().getSerializable(ARG_SHIPPINGS);
        if (CommonUtils.isNull(list) || list.isEmpty()) {
            return null;
        }

        PrintProductDao dao = PrintProductDao.getWritable(getContext());
        double volume = 0;
        PrintProductData data;

        for (OrderProduct p : mProducts) {
            data = dao.getProductDataById(p.getPrintProductId());
            if (CommonUtils.isNull(data)) {
                continue;
            }

            volume += data.getThickness() * p.getQty();
        }

        Iterator<Shipping> iterator = list.iterator();
        while (iterator.hasNext()) {
            Shipping s = iterator.next();

            if (s.getThicknessLimit() < volume) {
                iterator.remove();
            }
        }

        // The check short-circuits on domestic orders, so the coupon is only read for non-domestic
        // ones, and those need a non-null coupon.
        if (mIsDomestic || mCoupon.getShippingFreeFlag() != 0) {
            // No filtering by the coupon's shipping types
            return list;
        }

        // Keeps only the methods whose shipping type appears in the coupon's list; an empty list
        // removes them all.
        ArrayList<Integer> types = mCoupon.getShippingTypes();
        iterator = list.iterator();

        while (iterator.hasNext()) {
            Shipping s = iterator.next();
            if (!types.contains(s.getShippingType())) {
                iterator.remove();
            }
        }

        return list;
    }

    /**
     * The info button is wired before the null check, so it works even when there are no methods
     * to show.
     */
    private void makeLayout() {
        View button = getView().findViewById(R.id.order_deliver_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickedAboutDeliver();
            }
        });

        LinearLayout parent;
        LinearLayout layout;
        TextView label;
        TextView price;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (CommonUtils.isNull(mShippings)) {
            return;
        }

        for (final Shipping shipping : mShippings) {
            parent = getView().findViewById(R.id.order_deliver_card_container);
            layout = (LinearLayout) inflater.inflate(R.layout.order_select_list_item, parent, false);

            label = layout.findViewById(R.id.order_select_list_item_label);
            label.setText(shipping.getDisplayShippingName());

            price = layout.findViewById(R.id.order_select_list_item_price);
            price.setVisibility(View.VISIBLE);

            price.setText(getPostage(shipping));

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onSelectedDeliver(mIsDomestic, shipping);
                }
            });

            parent.addView(layout);
        }
    }

    /**
     * Uses a calculator with no options and a bulk rate of 0.0, so the shown postage reflects only
     * the products, the coupon and this method. Domestic rows show both the tax-included and the
     * raw amounts; other rows show the raw amount only. NumberFormat adds grouping for the default
     * locale, so 1200 becomes "1,200" in locales that use commas.
     */
    private String getPostage(Shipping shipping) {
        CalcOrderPrice calc = new CalcOrderPrice(
                mTariffs, mProducts, new ArrayList<>(), mCoupon,
                shipping, 0.0f);

        int price = calc.getDiscountedPostage(false);
        if (mIsDomestic) {
            int taxIncluded = AppUtil.getTaxInclPrice(getContext(), price);
            return getString(R.string.S3066,
                    NumberFormat.getInstance().format(taxIncluded),
                    NumberFormat.getInstance().format(price));
        }

        return getString(R.string.S3136, NumberFormat.getInstance().format(price));
    }

    /**
     * Fails fast with ClassCastException if the host does not implement the listener.
     * onActivityCreated relies on mListener being set here, which happens earlier in the fragment
     * lifecycle.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof OrderDeliverListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement OrderDeliverListener");
        }
        mListener = (OrderDeliverListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callbacks the host activity must provide. Each runs on the main thread from a click or from
     * onActivityCreated.
     */
    public interface OrderDeliverListener {
        void onSelectedDeliver(boolean isDomestic, Shipping shipping);
        void onClickedAboutDeliver();
        void onFailedDeliverSelect(BaseAppException e);
    }
}
