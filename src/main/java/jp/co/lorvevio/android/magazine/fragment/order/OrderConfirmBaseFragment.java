/*
 * Base for order confirmation screens. Subclasses hold the order in mInfo and a price calculator
 * in mCalc, build the address views and click handling through makeLayout, and use the helpers
 * here to fill product rows, option rows and totals. getOrderInfoView combines three sources: a
 * cover decoded from the cart preview directory, labels looked up in the print product database,
 * and per-item prices from mCalc. setAccountData copies mCalc's totals into the order account
 * after range checks, and results go to the host through OrderConfirmListener. mInfo and mCalc
 * must be set before makeLayout, getOrderInfoView or setAccountData run.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.text.NumberFormat;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.CalcOrderPrice;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;
import jp.co.lorvevio.android.magazine.vo.OrderOption;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;

/**
 * 注文確認画面のベースFragment.
 *
 */
public abstract class OrderConfirmBaseFragment extends Fragment {

    public static final String ARG_ORDER_INFO = "arg_order_info";
    public static final String ARG_TARIFF = "arg_tariff";
    public static final String ARG_BULK = "arg_bulk";

    private static final Logger LOGGER = Logger.getLogger(OrderConfirmBaseFragment.class, false);
    
    /**
     * Set in onAttach and null after onDetach, so any call that can happen after detachment must
     * check it first.
     */
    protected OrderConfirmListener mListener;

    protected OrderInfo mInfo;
    protected CalcOrderPrice mCalc;

    /*
     * レイアウトを作成する.
     */
    protected final void makeLayout() {
        // 注文、配送情報レイアウト作成
        makeAddressesLayout();
        // クリックバインド追加
        setClickListener();
    }
    
    /*
     * 注文、配送情報レイアウトを作成する.
     */
    private void makeAddressesLayout() {
        // 注文情報レイアウト作成
        makeOrderAddressLayout(mInfo.getOrderAddresses().get(0));

        // 配送情報レイアウト作成（単一配送先の場合はそのまま）
        OrderAddress recvAddr;
        // The first address always goes to makeOrderAddressLayout. A second entry, when present,
        // is used for delivery; with only one entry, the same address fills both layouts. Entries
        // past index 1 are not read, and the list must hold at least one address.
        if (mInfo.getOrderAddresses().size() == 1) {
            recvAddr = mInfo.getOrderAddresses().get(0);
        } else {
            recvAddr = mInfo.getOrderAddresses().get(1);
        }
        makeReceiveAddressLayout(recvAddr);
    }
    
    /**
     * Subclasses fill their own views. makeLayout calls these in a fixed order: order address,
     * then receive address, then setClickListener.
     */
    protected abstract void makeOrderAddressLayout(final OrderAddress addr);
    protected abstract void makeReceiveAddressLayout(final OrderAddress addr);
    
    protected abstract void setClickListener();
    
    /**
     * Looks up the product by id through PrintProductDao. A null result is handled by
     * getOrderInfoView, which falls back to the label stored on the order product.
     */
    private PrintProductData getPrintProductData(final String iPrintProductId) throws AppException {
        return PrintProductDao.getWritable(getContext()).getProductDataById(iPrintProductId);

    }
    
    private String getPrintTypeLabel(final PrintProductData iPrintProductData) {
        String str = getString(iPrintProductData.getColorMode().getColorModeLabel()) + "　";
        return str + iPrintProductData.getPrintSizeLabel();
    }

    /*
     * 注文パーツレイアウトを作成する.
     */
    protected final LinearLayout getOrderInfoView(final LinearLayout view, final ViewGroup parent,
                                                  final OrderProduct info) throws AppException {

        ImageView imageView = (ImageView) view.findViewById(R.id.order_parts_img);
        TextView printIdTextView = (TextView) view.findViewById(R.id.order_parts_print_id);
        TextView labelTextView = (TextView) view.findViewById(R.id.order_parts_label);
        TextView qtyTextView = (TextView) view.findViewById(R.id.order_parts_qty);
        TextView printTypeTextView = (TextView) view.findViewById(R.id.order_parts_print_type);
        TextView priceTextView = (TextView) view.findViewById(R.id.order_detail_price);
        TextView totalTextView = (TextView) view.findViewById(R.id.order_detail_total);

        Bitmap bitmap = null;
        // A failed cover load is only printed, and the row still builds. The resulting null bitmap
        // leads to a grey background instead of an image.
        try {
            bitmap = getCoverBitmap(info.getCartPreviewId());
        } catch (AppException e) {
            e.printStackTrace();
        }

        // カバー画像の設定
        if (!CommonUtils.isNull(bitmap)) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setBackgroundColor(
                    ContextCompat.getColor(getContext(), R.color.app_back_color_gray_1));
        }

        printIdTextView.setText(info.getDisplayPrintBookId());
        labelTextView.setText(info.getLabel());
        qtyTextView.setText(String.valueOf(info.getQty()));

        // print product data.
        PrintProductData printProductData = getPrintProductData(info.getPrintProductId());
        if (CommonUtils.isNull(printProductData)) {
            // DBに見つからない場合
            printTypeTextView.setText(info.getPrintProductLabel());
        } else {
            // When the product is found in the database, the text spans two lines: the print type
            // label, then the color mode and size joined by getPrintTypeLabel.
            printTypeTextView.setText(
                    printProductData.getPrintTypeLabel() + "\n" + getPrintTypeLabel(printProductData));
        }

        // 単価.
        int orderProductPrice = mCalc.getCharge(info);
        // A negative charge from mCalc is shown as "-" instead of an amount. The subtotal below
        // follows the same rule.
        if (orderProductPrice < 0) {
            priceTextView.setText("-");
        } else {
            priceTextView.setText(getFormattedPrice(orderProductPrice, true));
        }

        // 小計.
        int orderProductTotal = mCalc.getMagTotal(info);
        if (orderProductTotal < 0) {
            totalTextView.setText("-");
        } else {
            totalTextView.setText(getFormattedPrice(orderProductTotal, true));
        }

        return view;
    }

    /*
     * オプションパーツレイアウトを作成する.
     */
    protected final LinearLayout getOptionView(final LinearLayout view, final ViewGroup parent,
                                               final OrderOption info) {
        TextView nameTextView = (TextView) view.findViewById(R.id.option_parts_name);
        TextView priceTextView = (TextView) view.findViewById(R.id.option_parts_price);

        nameTextView.setText(info.getName());
        // The line price is unit price times quantity, always formatted as tax included; for
        // example, 300 and 2 give 600.
        priceTextView.setText(getFormattedPrice(info.getPrice() * info.getQty(), true));
        // データが無いビューを非表示
        view.findViewById(R.id.option_parts_nodata).setVisibility(View.GONE);

        return view;
    }

    /*
     * データ無しオプションパーツレイアウトを作成する.
     */
    protected final LinearLayout getNoOptionView(final LinearLayout view, final ViewGroup parent) {
        // Shows only the no-data marker and hides the option container. This is the reverse of
        // getOptionView, which hides the marker.
        view.findViewById(R.id.option_parts_nodata).setVisibility(View.VISIBLE);
        view.findViewById(R.id.option_parts_container).setVisibility(View.GONE);

        return view;
    }

    /*
     * 価格をフォーマットする.
     */
    protected final String getFormattedPrice(final long price, final boolean isTaxIncluded) {
        // NumberFormat.getInstance uses the default locale, so 12345 becomes "12,345" in locales
        // that group by thousands. The number is then placed into one of two string resources,
        // chosen by isTaxIncluded.
        return getString(isTaxIncluded ? R.string.S3065 : R.string.S3136,
                NumberFormat.getInstance().format(price));
    }

    /*
     * ユーザーに同意を要求するダイアログを表示する.
     */
    protected final void showAcceptUserAgreementDialog() {

        // An informational dialog with a single OK button and no callback, so dismissing it
        // triggers nothing further.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.InfoDialogTitle)
                .content(R.string.S30193)
                .positiveText(R.string.OK)
                .show();

    }

    /*
     * ユーザーに注文の継続を要求するダイアログを表示する.
     */
    protected final void showContinueOrderingDialog() {

        // Same single-button form as the agreement dialog; only the message resource differs.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.InfoDialogTitle)
                .content(R.string.S30221)
                .positiveText(R.string.OK)
                .show();

    }

    /*
     * ネットワーク未接続の際のダイアログを表示する.
     */
    protected final void showNetWorkErrDialog() {
        AppUtil.createInfoDialog(getActivity(), getString(R.string.NetworkErr)).show();
    }

    /*
     * 注文内容のカバー画像のBitmap を取得する
     */
    protected final Bitmap getCoverBitmap(final String cartPreviewId) throws AppException {
        // The cover is the file named "0" inside the cart preview directory for this id.
        Uri coverUri = Uri.withAppendedPath(
                OrderUtil.getCartPreviewDirPath(getActivity().getApplicationContext(), cartPreviewId),
                String.valueOf(0));

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes at half width and half height. A 1200×1600 image therefore
        // comes out at 600×800, using a quarter of the pixel memory.
        options.inSampleSize = 2;
        return ImageUtil.getUnobfuscatedBitmap(new File(coverUri.getPath()),
                        getActivity().getApplicationContext(),
                        options);
    }


    /*
     * OrderAccountデータをセットする.
     */
    protected final void setAccountData() throws AppException {
        // All eight values are read from mCalc before anything is written. A failed check
        // therefore leaves the order account untouched.
        int printQtyTotal = mCalc.getProductQtyTotal();
        int printProductTotal = mCalc.getProductTotal();
        int optQtyTotal = mCalc.getOptionQtyTotal();
        int optProductTotal = mCalc.getOptionTotal();
        int postage = mCalc.getDiscountedPostage(true);
        int couponDiscount = mCalc.getProductDiscountPrice();
        int bulkDiscount = mCalc.getBulkDiscountPrice();
        int total = mCalc.getTotal();

        // Counts, totals and postage must be zero or more, and the coupon discount zero or less. A
        // coupon discount of -500 passes, while +500 raises E101004.
        if ( printQtyTotal < 0 || printProductTotal < 0 || optQtyTotal < 0 || optProductTotal < 0 ||
                postage < 0 || couponDiscount > 0 || total < 0) {
            throw new AppException(ErrorCode.E101004);
        }

        mInfo.getOrderAccount().setPrintQtyTotal(printQtyTotal);
        mInfo.getOrderAccount().setPrintProductTotal(printProductTotal);
        mInfo.getOrderAccount().setOptQtyTotal(optQtyTotal);
        mInfo.getOrderAccount().setOptProductTotal(optProductTotal);
        mInfo.getOrderAccount().setPostage(postage);
        mInfo.getOrderAccount().setCouponDiscount(couponDiscount);
        // The coupon code comes from the order's coupon info rather than from mCalc, so that
        // object must be present on mInfo.
        mInfo.getOrderAccount().setCouponCode(mInfo.getCouponInfo().getCouponCode());
        mInfo.getOrderAccount().setBulkDiscount(bulkDiscount);
        mInfo.getOrderAccount().setTotal(total);
    }

    /**
     * 注文確定・例外発生を上位に通知するリスナー。.
     */
    public interface OrderConfirmListener {

        void onConfirmException(final int serverCondition,
                                final BaseAppException iException,
                                final boolean isChecked);

        void onConfirmFinish(final OrderInfo info);
        void onClickShippingInformation();
        void onOrderConfirmTracking(final Category iCategory, final Action iAction,
                                    final String iLabel);

    }

    @Override
    public void onAttach(final Context iContext) {
        super.onAttach(iContext);
        // The host context must implement OrderConfirmListener. Any other context fails at attach
        // time with a ClassCastException naming it.
        if (iContext instanceof OrderConfirmListener) {
            mListener = (OrderConfirmListener) iContext;
        } else {
            throw new ClassCastException(iContext.toString()
                    + " must implement OrderConfirmListener");
        }

    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to the host once it is detached.
        mListener = null;
    }

    /**
     * 注文確定後処理.
     *
     * @throws AppException
     */
    protected abstract void finishOrderConfirm() throws AppException;
}
