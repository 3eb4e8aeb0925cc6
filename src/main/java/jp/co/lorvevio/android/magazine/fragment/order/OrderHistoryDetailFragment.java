/*
 * Shows the details of one past order: trade data, shipping and tracking, orderer and receiver
 * addresses, charges, ordered products and options. The order arrives as a serialized OrderInfo in
 * the arguments or the saved state. onActivityCreated restores it, reads the colour mode of the
 * first product through PrintProductDao, and then makeLayout fills each section of the inflated
 * layout in turn. AppException failures go to the host activity, which onAttach requires to
 * implement OrderHistoryDetailListener. The user can open a carrier tracking page in a browser,
 * and while the order is in RECEIPT status can send a cancel request by e-mail after confirming a
 * dialog.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.NumberFormat;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.AndroidAppsUtils;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagOrderSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.OrderAccount;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;
import jp.co.lorvevio.android.magazine.vo.OrderOption;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;

/**
 * Every section looks up its widgets through getView(), so nothing can be filled before
 * onCreateView has returned the inflated order_detail layout.
 */
public class OrderHistoryDetailFragment extends Fragment {

    // ********************************************************************
    // public定数
    // ********************************************************************
    public static final String ARG_ORDER_INFO = "arg_order_info";

    // ********************************************************************
    // 外部インターフェースの定義
    // ********************************************************************
    /**
     * OrderHistoryDetailFragmentを利用するActivityは本interfaceを必ず実装すること。
     */
    public interface OrderHistoryDetailListener {

        /**
         * Receives a message resource, the exception and whether the host should finish; every
         * call in this fragment passes true.
         */
        void onDetailException(int errMessageId, final BaseAppException e, final boolean isFinish);
    }

    // ********************************************************************
    // private定数
    // ********************************************************************
    private static final Logger LOGGER = Logger.getLogger(OrderHistoryDetailFragment.class, false);

    // ********************************************************************
    // private変数
    // ********************************************************************
    private PrintProductData.ColorMode mColorMode;
    /**
     * The order being shown. onActivityCreated restores it, and onSaveInstanceState writes it back
     * when it is non-null.
     */
    private OrderInfo mInfo;
    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    private OrderHistoryDetailListener mListener;
    /**
     * Static, so all instances share it; it is decoded again on each onActivityCreated and passed
     * to the async cover loader as the image shown until loading finishes.
     */
    private static Bitmap sPlaceHolder;
    /**
     * Default decode options, shared across instances and handed to FilePathBitmapWorkerTask with
     * every cover request.
     */
    private static BitmapFactory.Options sOptions;

    // ********************************************************************
    // Fragmentのpublicメソッド
    // ********************************************************************
    /**
     * インスタンスを生成する。
     *
     * @return fragment
     */
    public static OrderHistoryDetailFragment newInstance(OrderInfo orderInfo) {
        OrderHistoryDetailFragment fragment = new OrderHistoryDetailFragment();
        Bundle args = new Bundle();
        // Uses the same key that onSaveInstanceState writes, so onActivityCreated can read either
        // source with one lookup.
        args.putSerializable(ARG_ORDER_INFO, orderInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_detail, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a restart the saved state takes precedence over the original arguments.
        if(!CommonUtils.isNull(savedInstanceState)) {
            mInfo = (OrderInfo) savedInstanceState.getSerializable(ARG_ORDER_INFO);
        } else {
            mInfo = (OrderInfo) getArguments().getSerializable(ARG_ORDER_INFO);
        }
        // Must be ready before makeLayout, because getCover passes it on for each product row.
        sPlaceHolder = BitmapFactory.decodeResource(getResources(), R.drawable.preparation_cover);
        sOptions = new BitmapFactory.Options();
        try {
            // Only the first ordered product is consulted, and get(0) expects the product list to
            // have at least one entry; a null lookup result leaves mColorMode unchanged.
            PrintProductData firstProductData = getPrintProductData(mInfo.getOrderProducts().get(0).getPrintProductId());
            if(!CommonUtils.isNull(firstProductData)) {
                mColorMode = firstProductData.getColorMode();
            }
        } catch (AppException e) {
            // The error is reported with isFinish true, but execution continues into makeLayout
            // below.
            mListener.onDetailException(R.string.ErrMsg, e, true);
        }
        try {
            // Runs even when the colour-mode lookup above failed, and any AppException it raises
            // goes to the host in the same way.
            makeLayout();
        } catch (AppException e) {
            mListener.onDetailException(R.string.ErrMsg, e, true);
        }
    }

    // ********************************************************************
    // レイアウト作成処理
    // ********************************************************************
    private void makeLayout() throws AppException {
        // A missing order yields E100801, which reaches the host through the catch in
        // onActivityCreated.
        if(CommonUtils.isNull(mInfo)) { throw new AppException(ErrorCode.E100801); }
        // Sections are filled top-down. An AppException from a database lookup in setOrderSummary
        // stops setOptionSummary from running.
        setTradeInfo();
        setShippingInfo();
        setBillingAddress();
        setShippingAddress();
        setBillingInformation();
        setOrderSummary();
        setOptionSummary();
    }

    private void setTradeInfo() {
        TextView targetViewOrderDate = (TextView) getView().findViewById(R.id.order_detail_ordered_date);
        // Formats the ordered date with the pattern taken from the
        // order_history_browse_date_format resource.
        targetViewOrderDate.setText(
            AsunaroDateUtis.getLocalFormattedDateString(mInfo.getOrderedDate(),
            getActivity().getString(R.string.order_history_browse_date_format)));
        TextView targetViewTradeId = (TextView) getView().findViewById(R.id.order_detail_trade_id);
        targetViewTradeId.setText(mInfo.getTradeId());
        MagOrderSettings.OrderStatus orderStatus = mInfo.getOrderStatus();
        TextView targetViewStatus = (TextView) getView().findViewById(R.id.order_detail_status);
        // Each status enum value supplies its own label resource.
        targetViewStatus.setText(getString(orderStatus.getLabelId()));
        //受付時のみキャンセル可
        TextView targetViewCancel = (TextView) getView().findViewById(R.id.order_detail_cancel);
        // Only RECEIPT shows the cancel link and gets a click handler; every other status hides it
        // with GONE, which also frees its space in the layout.
        if(orderStatus == MagOrderSettings.OrderStatus.RECEIPT) {
            targetViewCancel.setVisibility(View.VISIBLE);
            targetViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickCancelRequest();
                }
            });
        } else {
            targetViewCancel.setVisibility(View.GONE);
        }
    }

    private void setShippingInfo() {
        TextView targetViewShippingName = (TextView) getView().findViewById(R.id.order_detail_ship_name);
        Button targetViewShip = (Button) getView().findViewById(R.id.order_detail_ship_button);

        targetViewShippingName.setText(mInfo.getShippingName());

        // True when a tracking number is present. It controls both the text shown and whether the
        // tracking button appears.
        boolean trackingNullFlag = !CommonUtils.isEmpty(mInfo.getTrackingNumber());
        MagOrderSettings.ShippingCompany shippingCompany = mInfo.getShippingCompany();

        TextView targetViewTrackingNo = (TextView) getView().findViewById(R.id.order_detail_ship_no);
        // The tracking number, or "-" when there is none, is inserted into the S30169 template.
        targetViewTrackingNo.setText(getString(R.string.S30169, trackingNullFlag ? mInfo.getTrackingNumber() : "-"));

        // The button appears only when there is a tracking number and the carrier is not ELSE. For
        // example, an empty number with any carrier hides it.
        if(trackingNullFlag  && shippingCompany != MagOrderSettings.ShippingCompany.ELSE) {
            targetViewShip.setVisibility(View.VISIBLE);
            targetViewShip.setText(getString(R.string.S30167, getString(shippingCompany.getLabelId())));
            String trackingUrl;
            // For NIHON_YUBIN, every "■" in the formatted tracking URL is replaced with "&" before
            // use.
            if (shippingCompany == MagOrderSettings.ShippingCompany.NIHON_YUBIN) {
                trackingUrl = getString(shippingCompany.getTrackingUrlId(), mInfo.getTrackingNumber()).replaceAll("■", "&");
            } else {
                trackingUrl = getString(shippingCompany.getTrackingUrlId(), mInfo.getTrackingNumber());
            }
            // trackingUrl is assigned exactly once on each branch, so the anonymous listener can
            // capture it.
            targetViewShip.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        browseHp(trackingUrl);
                    }
                }
            );
        } else {
            // Hidden with GONE, so no click handler is set.
            targetViewShip.setVisibility(View.GONE);
        }
    }

    private void setBillingAddress() {
        // The orderer's address is shown as the billing address.
        OrderAddress ordererAddress = mInfo.getOrdererAddress();

        TextView targetViewName = (TextView) getView().findViewById(R.id.order_detail_orderer_name);
        TextView targetViewZip = (TextView) getView().findViewById(R.id.order_detail_orderer_zip);
        TextView targetViewAddress = (TextView) getView().findViewById(R.id.order_detail_orderer_address);
        TextView targetViewPhone = (TextView) getView().findViewById(R.id.order_detail_orderer_phone);
        TextView targetViewEmail = (TextView) getView().findViewById(R.id.order_detail_orderer_email);

        // The flag comes from the receiver's country even here. With flag 0, the name and zip are
        // wrapped in the S2902 and S2904 templates and the zip is hyphenated; otherwise both are
        // shown raw.
        if(getDomesticFlag() == 0) {
            targetViewName.setText(getString(R.string.S2902, ordererAddress.getName()));
            targetViewZip.setText(getString(R.string.S2904, getFormattedZip(ordererAddress.getZip())));
        } else {
            targetViewName.setText(ordererAddress.getName());
            targetViewZip.setText(ordererAddress.getZip());
        }
        // Part order depends on the same domestic flag; see getFormattedAddress.
        targetViewAddress.setText(
            getFormattedAddress(
                ordererAddress
            )
        );
        // Only the first phone field is shown.
        targetViewPhone.setText(ordererAddress.getPhone0());
        targetViewEmail.setText(ordererAddress.getEmail());
    }

    private void setShippingAddress() {
        // Same formatting as the billing address, but without an e-mail row.
        OrderAddress receiverAddress = mInfo.getReceiverAddress();

        TextView targetViewName = (TextView) getView().findViewById(R.id.order_detail_address_name);
        TextView targetViewZip = (TextView) getView().findViewById(R.id.order_detail_address_zip);
        TextView targetViewAddress = (TextView) getView().findViewById(R.id.order_detail_address_address);
        TextView targetViewPhone = (TextView) getView().findViewById(R.id.order_detail_address_phone);

        if(getDomesticFlag() == 0) {
            targetViewName.setText(getString(R.string.S2902, receiverAddress.getName()));
            targetViewZip.setText(getString(R.string.S2904, getFormattedZip(receiverAddress.getZip())));
        } else {
            targetViewName.setText(receiverAddress.getName());
            targetViewZip.setText(receiverAddress.getZip());
        }
        targetViewAddress.setText(
                getFormattedAddress(
                        receiverAddress
                )
        );
        targetViewPhone.setText(receiverAddress.getPhone0());
    }

    private void setBillingInformation() {
        TextView targetViewPayMethod = (TextView) getView().findViewById(R.id.history_detail_pay_method);
        // The payment type enum supplies the label, which is inserted into the S30161 template.
        targetViewPayMethod.setText(getString(R.string.S30161, getString(mInfo.getPayType().getLabelId())));

        OrderAccount orderAccount = mInfo.getOrderAccount();

        TextView targetViewItemTotal = (TextView) getView().findViewById(R.id.history_detail_order_contents_item_total);
        TextView targetViewPostage = (TextView) getView().findViewById(R.id.history_detail_order_contents_shipping_charge);
        TextView targetViewOptCharge = (TextView) getView().findViewById(R.id.history_detail_order_contents_option_charge);
        TextView targetViewCoupon = (TextView) getView().findViewById(R.id.history_detail_order_contents_coupon_discount);
        TextView targetViewBulk = (TextView) getView().findViewById(R.id.history_detail_order_contents_bulk_discount);
        View targetViewBulkContainer = getView().findViewById(R.id.history_detail_order_contents_bulk_container);
        TextView targetViewTotal = (TextView) getView().findViewById(R.id.history_detail_order_contents_total);

        targetViewItemTotal.setText(getFormattedPrice(orderAccount.getPrintProductTotal()));
        targetViewPostage.setText(getFormattedPrice(orderAccount.getPostage()));
        // A zero option total shows "-" instead of a formatted zero price.
        if(orderAccount.getOptProductTotal() == 0) {
            targetViewOptCharge.setText("-");
        } else {
            targetViewOptCharge.setText(getFormattedPrice(orderAccount.getOptProductTotal()));
        }
        if(orderAccount.getCouponDiscount() == 0) {
            targetViewCoupon.setText("-");
        } else {
            targetViewCoupon.setText(getFormattedPrice(orderAccount.getCouponDiscount()));
        }
        // Unlike the option and coupon rows, a zero bulk discount hides its whole row instead of
        // showing "-".
        if(orderAccount.getBulkDiscount() == 0) {
            targetViewBulkContainer.setVisibility(View.GONE);
        } else {
            targetViewBulkContainer.setVisibility(View.VISIBLE);
            targetViewBulk.setText(getFormattedPrice(orderAccount.getBulkDiscount()));
        }
        // The total is taken from the account as stored, not recomputed from the rows above.
        targetViewTotal.setText(getFormattedPrice(orderAccount.getTotal()));
    }

    private void setOrderSummary() throws AppException {
        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.history_detail_order_contents_container);
        List<OrderProduct> orderProductList = mInfo.getOrderProducts();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Adds one row per ordered product, in list order.
        for(OrderProduct product : orderProductList) {
            linearLayout.addView(getOrderInfoView(inflater, linearLayout, product));
        }
    }

    private void setOptionSummary() throws AppException {
        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.history_detail_option_container);
        List<OrderOption> orderProductList = mInfo.getOrderOptions();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null or empty option list yields a single "no option" row instead of nothing.
        if(!CommonUtils.isNull(orderProductList) && !orderProductList.isEmpty()) {
            for(OrderOption option : orderProductList) {
                linearLayout.addView(getOptionView(inflater, linearLayout, option));
            }
        } else {
            linearLayout.addView(getNoOptionView(inflater, linearLayout));
        }
    }

    private LinearLayout getOrderInfoView(LayoutInflater inflater, ViewGroup container, OrderProduct product) throws AppException {
        // Inflated with attachToRoot false so that setOrderSummary can add it itself.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.order_confirm_order_parts_jpn, container, false);
        ImageView targetViewImage = (ImageView) linearLayout.findViewById(R.id.order_parts_img);
        TextView targetViewId = (TextView) linearLayout.findViewById(R.id.order_parts_print_id);
        TextView targetViewName = (TextView) linearLayout.findViewById(R.id.order_parts_label);
        TextView targetViewQty = (TextView) linearLayout.findViewById(R.id.order_parts_qty);
        TextView targetViewType = (TextView) linearLayout.findViewById(R.id.order_parts_print_type);
        TextView targetViewPrice = (TextView) linearLayout.findViewById(R.id.order_detail_price);
        TextView targetViewTotal = (TextView) linearLayout.findViewById(R.id.order_detail_total);

        // The print book id is used as the cover file name and loaded asynchronously; an empty id
        // skips loading.
        getCover(targetViewImage, product.getPrintBookId());
        targetViewId.setText(product.getDisplayPrintBookId());
        targetViewName.setText(product.getLabel());
        targetViewQty.setText(String.valueOf(product.getQty()));
        targetViewPrice.setText(getFormattedPrice(product.getRoyalPrice()));
        // Line total = unit price × quantity, for example 1200 × 3 = 3600, then passed through
        // getFormattedPrice.
        targetViewTotal.setText(getFormattedPrice(product.getRoyalPrice() * product.getQty()));

        // Each row does its own catalogue lookup; when no data is found the type shows "-".
        PrintProductData printProductData = getPrintProductData(product.getPrintProductId());
        if(CommonUtils.isNull(printProductData)) {
            targetViewType.setText("-");
        } else {
            // Two lines: the print type label, then the colour mode and size from
            // getPrintTypeLabel.
            targetViewType.setText(printProductData.getPrintTypeLabel() + "\n" + getPrintTypeLabel(printProductData));
        }
        return linearLayout;
    }

    private LinearLayout getOptionView(LayoutInflater inflater, ViewGroup container, OrderOption option) throws AppException {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.order_confirm_option_parts_jpn, container, false);
        TextView targetViewName = (TextView) linearLayout.findViewById(R.id.option_parts_name);
        TextView targetViewPrice = (TextView) linearLayout.findViewById(R.id.option_parts_price);
        // Shows the option's line total, price × quantity.
        targetViewPrice.setText(getFormattedPrice(option.getPrice() * option.getQty()));

        // Option rows share their layout with the empty-state row, so the no-data label must be
        // hidden here.
        linearLayout.findViewById(R.id.option_parts_nodata).setVisibility(View.GONE);

        // The option's display name comes from local product data by id, with "-" when nothing is
        // found.
        OrderOption orderOption = getOrderProductData(option.getProductId());
        targetViewName.setText(!CommonUtils.isNull(orderOption) ? orderOption.getName() : "-");
        return linearLayout;
    }

    private LinearLayout getNoOptionView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.order_confirm_option_parts_jpn, container, false);

        // Reuses the option row layout and shows only the no-data label.
        linearLayout.findViewById(R.id.option_parts_nodata).setVisibility(View.VISIBLE);
        linearLayout.findViewById(R.id.option_parts_container).setVisibility(View.GONE);
        return linearLayout;
    }

    // ********************************************************************
    // お問い合わせ発行処理
    // ********************************************************************
    private void onClickCancelRequest() {
        showCancelDialog();
    }

    /**
     * 指定URLをブラウザで開く。
     */
    private void browseHp(String url) {
        // The BROWSABLE category limits resolution to activities that accept links.
        // FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private String getPrintTypeLabel(PrintProductData productData) {
        String modeLabel = getString(productData.getColorMode().getColorModeLabel()) + "　";
        return modeLabel + productData.getPrintSizeLabel();
    }

    private void showCancelDialog() {
        // Only the positive button sends mail; the negative button just dismisses the dialog.
        new MaterialDialog.Builder(getActivity())
            .title(R.string.InfoDialogTitle)
            .content(R.string.S30171)
            .positiveText(R.string.OK)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    sendMail();
                }
            })
            .negativeText(R.string.Cancel)
            .show();
    }

    private void sendMail() {
        String oraganizationName = AndroidAppsUtils.getAppName(getContext());
        String appVersion = AndroidAppsUtils.getAppVersion(getContext());
        // Subject = app name + "[ver." + version + "]" + the S30172 text; for example, version
        // 1.2.0 gives "Name[ver.1.2.0]…".
        String mailTitle = oraganizationName + "[ver." + appVersion + "]" + getString(R.string.S30172);

        // The body template receives the trade id, orderer e-mail, OS release, device brand and
        // model, and the invitation id.
        String mailBody = getString(R.string.S30173, mInfo.getTradeId(), mInfo.getOrdererAddress().getEmail(), Build.VERSION.RELEASE, Build.BRAND, Build.MODEL, getInvitationId());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // EXTRA_EMAIL takes an array of recipients; the single address is read from the
        // mail_address setting.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {AppSettings.getString(getContext(), R.string.mail_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
        intent.putExtra(Intent.EXTRA_TEXT, mailBody);
        startActivity(intent);
    }

    private String getInvitationId() {
        // The accessor is closed on every path below before the method returns.
        UserAccessor userAccessor = UserAccessor.getWritable(getContext());

        // ローカルに未登録の場合はアカウントなしとして処理する
        if (!userAccessor.hasAccount()) {
            userAccessor.close();
            // With no local account the invitation id placeholder in the mail body is filled with
            // an empty string.
            return "";
        }

        User user;
        try {
            // The finally block closes the accessor even if getUser throws.
            user = userAccessor.getUser();
        } finally {
            userAccessor.close();
        }
        // Reads the invitation id from the User object already loaded, after the accessor is
        // closed.
        return user.getAccount().getInvitationId();
    }

    // ********************************************************************
    // その他ヘルパーメソッド
    // ********************************************************************
    private PrintProductData getPrintProductData(String printProductId) throws AppException {
        // A DAO is obtained on each call. Callers treat a null result as "no catalogue data for
        // this id".
        PrintProductDao printProductDao = PrintProductDao.getWritable(getContext());
        return printProductDao.getProductDataById(printProductId);
    }

    private OrderOption getOrderProductData(String productId) throws AppException {
        PrintProductDao printProductDao = PrintProductDao.getWritable(getContext());
        // Looks up the option's catalogue entry by id; callers treat null as "not found".
        return printProductDao.getOrderOptionById(productId);
    }

    private String getFormattedAddress(OrderAddress orderAddress) {
        String formatted;
        // Domestic example: "A1 A2 A3", with A3 omitted when empty. Non-domestic example: "A3 A2
        // A1 Country", where the A3 prefix is added only when present.
        if(getDomesticFlag() == 0) {
            formatted = orderAddress.getAddress1() + " " + orderAddress.getAddress2();
            if(!CommonUtils.isEmpty(orderAddress.getAddress3())) {
                formatted += " " + orderAddress.getAddress3();
            }
        } else {
            formatted = orderAddress.getAddress2() + " " + orderAddress.getAddress1() + " " + orderAddress.getOrderCountry().getCountryName();
            if(!CommonUtils.isEmpty(orderAddress.getAddress3())) {
                formatted = orderAddress.getAddress3() + " " + formatted;
            }
        }
        return formatted;
    }

    private String getFormattedZip(String zipCode) {
        StringBuilder sb = new StringBuilder();
        sb.append(zipCode);
        // Places the hyphen after the third character, for example "1234567" becomes "123-4567";
        // the input needs at least three characters.
        sb.insert(3, "-");
        return new String(sb);
    }

    private int getDomesticFlag() {
        // Both address sections use the receiver's country, so the billing address format follows
        // the destination.
        return mInfo.getReceiverCountry().getDomesticFlag();
    }

    private void getCover(ImageView imageView, String coverImageName) {
        // An empty name leaves the image view with its layout default.
        if(CommonUtils.isEmpty(coverImageName)) { return; }
        StringBuilder sb = new StringBuilder();
        // Builds the path as the history cover directory + "/" + the file name.
        sb.append(OrderUtil.getSaveHistoryCoverDirPath(getContext()).getPath());
        sb.append("/");
        sb.append(coverImageName);
        String path = sb.toString();
        FilePathBitmapWorkerTask.loadBitmapAsync(getContext(), path, imageView, sPlaceHolder, sOptions);
    }

    private String getFormattedPrice(long price) {
        // Grouping follows the default locale, for example 12345 becomes "12,345" in an English
        // locale, and the result is inserted into the S3065 template.
        NumberFormat nf = NumberFormat.getInstance();
        return getString(
                R.string.S3065,
                nf.format(price));
    }
    // ********************************************************************
    // Fragmentライフサイクル処理
    // ********************************************************************
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // A null mInfo writes no key, so a restore finds null and makeLayout reports E100801.
        if(!CommonUtils.isNull(mInfo)) {
            outState.putSerializable(ARG_ORDER_INFO, mInfo);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check fails fast at attach time, because later code calls mListener without a type
        // check.
        if (context instanceof OrderHistoryDetailListener) {
            mListener = (OrderHistoryDetailListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OrderHistoryDetailListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it has left.
        mListener = null;
    }
}
