/*
 * Shows the order confirmation screen for Japanese orders and passes the confirmed order back to
 * its listener. On activity creation it reads the order, the tariffs and the bulk discount rate
 * from the arguments and builds a price calculator from them. It then fills the product, shipping,
 * option, payment and price sections and wires the policy links and the mail link. The next button
 * checks the network, then makes the user tick two agreement boxes and, for a paid order not using
 * NPATOBARAI, confirm a dialog before finishing. It implements hooks declared by
 * OrderConfirmBaseFragment and fills the fields that base class shares (mInfo, mCalc, mListener).
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.vo.Tariff;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.CalcOrderPrice;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagOrderSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.EmailBodyGeneratorOderConfirm;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;
import jp.co.lorvevio.android.magazine.vo.OrderOption;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;

public class OrderConfirmJpnFragment extends OrderConfirmBaseFragment {

    private static final Logger LOGGER = Logger.getLogger(OrderConfirmJpnFragment.class, false);

    /**
     * Packs the order, the tariff list and the bulk discount rate into the arguments under the
     * keys that getData reads back. The float is stored with putSerializable as a boxed Float, and
     * getData reads the same key with getFloat.
     */
    public static OrderConfirmJpnFragment newInstance(OrderInfo orderInfo, ArrayList<Tariff> tariffs,
                                                      float bulkDiscountPercentage) {
        OrderConfirmJpnFragment fragment = new OrderConfirmJpnFragment();

        Bundle args = new Bundle();
        args.putSerializable("arg_order_info", orderInfo);
        args.putSerializable("arg_tariff", tariffs);
        args.putSerializable("arg_bulk", bulkDiscountPercentage);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_confirm_jpn, container, false);
    }

    /**
     * getData must succeed before anything is built, because every later step reads mInfo and
     * mCalc. If it fails, the error goes to the listener and no layout is made. The section
     * builders run after makeLayout and link. A failure in any of them stops the remaining ones
     * but leaves the sections already filled in place.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            getData();
        } catch (AppException e) {
            mListener.onConfirmException(R.string.ErrMsg, e, true);
            return;
        }

        makeLayout();
        link();

        try {
            setOrderInfoView();
            setShippingView();
            setOptionView();
            setPayMethodView();
            makePriceLayout();

        } catch (AppException e) {
            mListener.onConfirmException(R.string.ErrMsg, e, true);
        }
    }

    /**
     * Each link text is a format string filled with a URL resource, then parsed by Html.fromHtml.
     * LinkMovementMethod makes the anchors in it respond to taps. The send-mail text is only
     * styled with HTML; taps on it are handled by a click listener that calls sendMail.
     */
    private void link() {
        TextView txtAgree = getView().findViewById(R.id.order_confirm_jpn_agree);
        String linkStrAgree = getString(R.string.S3036, getString(R.string.agreement_url));
        txtAgree.setMovementMethod(LinkMovementMethod.getInstance());
        txtAgree.setText(Html.fromHtml(linkStrAgree));

        TextView txtPrivacy = getView().findViewById(R.id.order_confirm_jpn_privacy);
        String linkStrPrivacy = getString(R.string.S3038, getString(R.string.privacy_url));
        txtPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        txtPrivacy.setText(Html.fromHtml(linkStrPrivacy));

        TextView txtScta = getView().findViewById(R.id.order_confirm_jpn_scta);
        String linkStrScta = getString(R.string.S3037, getString(R.string.commerce_url));
        txtScta.setMovementMethod(LinkMovementMethod.getInstance());
        txtScta.setText(Html.fromHtml(linkStrScta));

        TextView txtBulkLink = getView().findViewById(R.id.order_confirm_jpn_order_contents_bulk_link);
        String linkTxtBulkLink = getString(R.string.S3074, getString(R.string.magsinc_jp_order_bulk_url));
        txtBulkLink.setMovementMethod(LinkMovementMethod.getInstance());
        txtBulkLink.setText(Html.fromHtml(linkTxtBulkLink));

        TextView txtSendMail = getView().findViewById(R.id.order_confirm_jpn_send_mail);
        txtSendMail.setText(Html.fromHtml(getString(R.string.S30212)));
        txtSendMail.setOnClickListener(v -> sendMail());

        TextView txtLinkDetail = getView().findViewById(R.id.order_confirm_jpn_detail);
        String linkStrDetail = getString(R.string.S30219, getString(R.string.magsinc_jp_order_background_color_url));
        txtLinkDetail.setMovementMethod(LinkMovementMethod.getInstance());
        txtLinkDetail.setText(Html.fromHtml(linkStrDetail));
    }

    /**
     * A null or empty tariff list raises E101503, so mCalc is only created when there are tariffs
     * to price against. The shipping method passed to the calculator is the one stored on the
     * order account.
     */
    private void getData() throws AppException {
        mInfo = (OrderInfo) getArguments().getSerializable("arg_order_info");

        ArrayList<Tariff> tariffList = (ArrayList<Tariff>) getArguments().getSerializable("arg_tariff");
        if (CommonUtils.isNull(tariffList) || tariffList.isEmpty()) {
            throw new AppException(ErrorCode.E101503);
        }

        mCalc = new CalcOrderPrice(
                tariffList, mInfo.getOrderProducts(), mInfo.getOrderOptions(), mInfo.getCouponInfo(),
                mInfo.getOrderAccount().getShipping(), getArguments().getFloat("arg_bulk"));
    }

    /**
     * Adds one inflated row per ordered product, in list order, each filled by the base class's
     * getOrderInfoView.
     */
    private void setOrderInfoView() throws AppException {
        LinearLayout parent =
                (LinearLayout) getView().findViewById(R.id.order_confirm_jpn_order_contents_container);
        List<OrderProduct> productList = mInfo.getOrderProducts();

        LinearLayout layout;
        LayoutInflater inflater = getActivity().getLayoutInflater();

        for (OrderProduct product : productList) {
            layout = (LinearLayout) inflater.inflate(R.layout.order_confirm_order_parts_jpn, parent, false);
            layout = getOrderInfoView(layout, parent, product);
            parent.addView(layout);
        }
    }

    private void setShippingView() {
        TextView shippingNameTextView = getView().findViewById(R.id.order_confirm_jpn_shipping_label);
        shippingNameTextView.setText(mInfo.getOrderAccount().getShipping().getDisplayShippingName());
    }

    /**
     * When the order has no options, a single row filled by getNoOptionView is shown, so the
     * section is never left empty.
     */
    private void setOptionView() {
        LinearLayout parent =
                (LinearLayout) getView().findViewById(R.id.order_confirm_jpn_option_container);
        List<OrderOption> optionList = mInfo.getOrderOptions();

        LinearLayout layout;
        LayoutInflater inflater = getActivity().getLayoutInflater();

        if (CommonUtils.isNull(optionList) || optionList.isEmpty()) {
            layout = (LinearLayout) inflater.inflate(R.layout.order_confirm_option_parts_jpn, parent, false);
            layout = getNoOptionView(layout, parent);
            parent.addView(layout);

        } else {
            for (OrderOption option : optionList) {
                layout = (LinearLayout) inflater.inflate(R.layout.order_confirm_option_parts_jpn, parent, false);
                layout = getOptionView(layout, parent, option);
                parent.addView(layout);
            }
        }
    }

    private void setPayMethodView() {
        TextView payMethod =
                getView().findViewById(R.id.order_confirm_pay_method);
        // The payment type supplies a string resource id for its label, which is resolved and then
        // placed into the S30161 template.
        payMethod.setText(getString(R.string.S30161, getString(mInfo.getPayType().getLabelId())));
    }

    /**
     * Runs the checks in a fixed order: user agreement first, then continue-ordering, then the
     * payment check, and each failed check returns after showing its dialog. For example, a total
     * of 0 skips the confirm dialog for any payment type. A total of 1500 with a payment type
     * other than NPATOBARAI shows that dialog, and finishOrderConfirm then runs only from its Yes
     * button.
     */
    private void branch() {
        final CheckBox userAgreement =
                getView().findViewById(R.id.order_confirm_jpn_check_user_agreement);
        final CheckBox continueOrdering =
                getView().findViewById(R.id.order_confirm_jpn_check_continue_ordering);

        if (!userAgreement.isChecked()) {
            showAcceptUserAgreementDialog();
            return;

        }

        if (!continueOrdering.isChecked()) {
            showContinueOrderingDialog();
            return;
        }

        if (0 < mCalc.getTotal() && mInfo.getPayType() != MagOrderSettings.PayType.NPATOBARAI) {
            showConfirmMoveToWebDialog();
            return;
        }

        try {
            finishOrderConfirm();
        } catch (AppException e) {
            mListener.onConfirmException(R.string.ErrMsg, e, true);
        }
    }

    /**
     * Puts a hyphen after the third character, so "1234567" becomes "123-4567". The zip needs at
     * least three characters, because StringBuilder.insert throws for an offset past the end.
     */
    private String getFormattedZip(String zip) {
        StringBuilder formattedZip = new StringBuilder();
        formattedZip.append(zip);
        formattedZip.insert(3, "-");
        return new String(formattedZip);
    }

    /**
     * Joins the three stored phone parts with hyphens, so "03", "1234" and "5678" give
     * "03-1234-5678".
     */
    private String getPhoneNumber(OrderAddress address) {
        return address.getPhone0() + "-" + address.getPhone1() + "-" + address.getPhone2();
    }

    /**
     * Reads every amount from mCalc before touching any view, so an invalid amount raises E101501
     * before any price field is filled. The coupon discount must be zero or negative to pass; the
     * bulk discount and option amounts are not checked.
     */
    private void makePriceLayout() throws AppException {
        int productTotal = mCalc.getProductTotal();

        int shipping = mCalc.getDiscountedPostage(true);

        int couponDiscount = mCalc.getProductDiscountPrice();
        int bulkDiscountPrice = mCalc.getBulkDiscountPrice();
        int optionPrice = mCalc.getOptionTotal();
        int total = mCalc.getTotal();

        // 金額が負の値（クーポン割引は正の値）の場合はエラーとして処理する
        if (0 <= productTotal && 0 <= shipping && 0 >= couponDiscount && 0 <= total) {
            TextView txtProduct =
                    getView().findViewById(R.id.order_confirm_jpn_order_contents_item_total);
            txtProduct.setText(getFormattedPrice(productTotal, true));

            TextView txtShipping =
                    getView().findViewById(R.id.order_confirm_jpn_order_contents_shipping_charge);
            txtShipping.setText(getFormattedPrice(shipping, true));

            TextView txtOption;

            // An amount of zero is shown as "-" rather than a formatted zero price.
            if (0 == optionPrice) {
                txtOption =
                        getView().findViewById(R.id.order_confirm_jpn_order_contents_option_charge);
                txtOption.setText("-");
            } else {
                txtOption =
                        getView().findViewById(R.id.order_confirm_jpn_order_contents_option_charge);
                txtOption.setText(getFormattedPrice(optionPrice, true));
            }

            TextView txtCouponDiscount;

            if (0 == couponDiscount) {
                txtCouponDiscount =
                        getView().findViewById(R.id.order_confirm_jpn_order_contents_coupon_discount);
                txtCouponDiscount.setText("-");

            } else {
                txtCouponDiscount =
                        getView().findViewById(R.id.order_confirm_jpn_order_contents_coupon_discount);
                txtCouponDiscount.setText(getFormattedPrice(couponDiscount, true));
            }

            // Both bulk-discount containers are hidden together when there is no bulk discount,
            // and both are shown again otherwise.
            if (0 == bulkDiscountPrice) {
                getView().findViewById(R.id.order_confirm_jpn_order_contents_bulk_container_0).setVisibility(View.GONE);
                getView().findViewById(R.id.order_confirm_jpn_order_contents_bulk_container_1).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.order_confirm_jpn_order_contents_bulk_container_0).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.order_confirm_jpn_order_contents_bulk_container_1).setVisibility(View.VISIBLE);
                TextView txtBulkDiscount =
                        getView().findViewById(R.id.order_confirm_jpn_order_contents_bulk_discount);
                txtBulkDiscount.setText(getFormattedPrice(bulkDiscountPrice, true));
            }

            TextView txtTotal =
                    getView().findViewById(R.id.order_confirm_jpn_order_contents_total);
            txtTotal.setText(getFormattedPrice(total, true));

        } else {
            throw new AppException(ErrorCode.E101501);
        }
    }

    /**
     * Only Yes continues the order. No just closes the dialog and leaves the user on the
     * confirmation screen.
     */
    private void showConfirmMoveToWebDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.InfoDialogTitle)
                .content(R.string.S3087)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            finishOrderConfirm();

                        } catch (AppException e) {
                            mListener.onConfirmException(R.string.ErrMsg, e, true);
                        }
                    }
                }).negativeText(R.string.No).show();
    }

    /**
     * Fills the orderer block. The four address parts are joined with no separator, and only the
     * orderer block shows the email address.
     */
    @Override
    protected void makeOrderAddressLayout(OrderAddress address) {
        TextView txtName =
                getView().findViewById(R.id.order_confirm_jpn_orderer_name);
        txtName.setText(getString(R.string.S3030, address.getName()));

        TextView txtZip =
                getView().findViewById(R.id.order_confirm_jpn_orderer_zip);
        txtZip.setText(getString(R.string.S3031, getFormattedZip(address.getZip())));

        TextView txtAddress =
                getView().findViewById(R.id.order_confirm_jpn_orderer_address);
        txtAddress.setText(address.getAddress1() + address.getAddress2()
                + address.getAddress3() + address.getAddress4());

        TextView txtPhone =
                getView().findViewById(R.id.order_confirm_jpn_orderer_phone);
        txtPhone.setText(getPhoneNumber(address));

        TextView txtEmail =
                getView().findViewById(R.id.order_confirm_jpn_orderer_email);
        txtEmail.setText(address.getEmail());
    }

    /**
     * Same layout as the orderer block but without the email row.
     */
    @Override
    protected void makeReceiveAddressLayout(OrderAddress address) {
        TextView txtName =
                getView().findViewById(R.id.order_confirm_jpn_receiver_name);
        txtName.setText(getString(R.string.S3030, address.getName()));

        TextView txtZip =
                getView().findViewById(R.id.order_confirm_jpn_receiver_zip);
        txtZip.setText(getString(R.string.S3031, getFormattedZip(address.getZip())));

        TextView txtAddress =
                getView().findViewById(R.id.order_confirm_jpn_receiver_address);
        txtAddress.setText(address.getAddress1() + address.getAddress2()
                + address.getAddress3() + address.getAddress4());

        TextView txtPhone =
                getView().findViewById(R.id.order_confirm_jpn_receiver_phone);
        txtPhone.setText(getPhoneNumber(address));
    }

    @Override
    protected void setClickListener() {
        // The network check runs before branch, so none of the agreement or payment checks happen
        // while offline.
        final View nextButton = getView().findViewById(R.id.order_confirm_jpn_next_button_02);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isConnected(getActivity().getApplicationContext())) {
                    showNetWorkErrDialog();
                    return;
                }

                branch();
            }
        });
    }

    /**
     * Copies the newsletter checkbox state onto the orderer address and calls the base class's
     * setAccountData before handing mInfo to the listener. These steps must happen first, so the
     * listener receives the order with them applied.
     */
    @Override
    protected void finishOrderConfirm() throws AppException {
        CheckBox melmagaFlag =
                getView().findViewById(R.id.order_confirm_jpn_check_receiving_email_newsletters);

        mInfo.getOrdererAddress().setMelmagaReceiveFlag(melmagaFlag.isChecked());
        setAccountData();

        mListener.onConfirmFinish(mInfo);
    }

    /**
     * Builds a plain-text ACTION_SEND intent whose body is generated from the order and the price
     * calculator. The user picks the mail app. A failure while generating the body is reported to
     * the listener, and then no intent is sent.
     */
    private void sendMail() {
        try {
            EmailBodyGeneratorOderConfirm creator = new EmailBodyGeneratorOderConfirm();
            String subject = getString(R.string.S30213);
            String body = creator.createBodyEmail(mInfo, mCalc, getActivity());
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(intent);
        } catch (AppException e) {
            mListener.onConfirmException(R.string.ErrMsg, e, true);
        }
    }
}
