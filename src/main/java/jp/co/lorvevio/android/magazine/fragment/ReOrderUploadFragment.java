/*
 * Shows the final reorder screen for a previously printed book: its cover, label, print quality,
 * type and price, plus a quantity box and an order button. onActivityCreated reads the reorder
 * info and a royalty flag from the arguments. It looks up the royalty price only when the flag is
 * set and the order carries royalty data, and builds the layout afterwards because the shown price
 * includes that royalty. Lookup failures go to the host listener with a request to finish. A
 * non-zero quantity is written into the reorder info and handed to the host as the order.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

import jp.co.lorvevio.android.lib.asunaro.http.volley.ImageLoaderFactory;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;
import jp.co.lorvevio.android.magazine.vo.Royalty;

public class ReOrderUploadFragment extends Fragment {
    private static final Logger LOGGER = Logger.getLogger(ReOrderUploadFragment.class, false);

    private static final String ARG_RE_ORDER_INFO = "arg_re_order_info";
    /**
     * Bundle key for the flag that decides whether the royalty price is added to the product
     * price.
     */
    private static final String ARG_RE_ORDER_IS_ROYAL = "arg_re_order_is_royal";

    private ReOrderUploadFragmentListener mListener;
    private ReOrderInfo mInfo;
    /**
     * Royalty price added to the product price. It stays 0 unless the royalty flag is set and the
     * order has royalty data.
     */
    private long mRoyal = 0;
    private boolean mIsRoyal;

    // for image cover.
    private ImageLoader mImageLoader;
    /**
     * Bitmap placeholder shown while a cover stored on the device loads.
     */
    private Bitmap mPlaceHolder;

    public ReOrderUploadFragment() {
    }

    public static ReOrderUploadFragment newInstance(final ReOrderInfo info, boolean isRoyal) {
        ReOrderUploadFragment fragment = new ReOrderUploadFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RE_ORDER_INFO, info);
        args.putBoolean(ARG_RE_ORDER_IS_ROYAL, isRoyal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.re_order_upload, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run first, because the royalty lookup and setLayout both read mInfo and the image
        // resources it prepares.
        getData();

        try {
            // Both conditions must hold. With the flag off, or with no royalty data, the price
            // shown is the product price alone.
            if (mIsRoyal) {
                if (mInfo.hasRoyaltyData()) {
                    Royalty royalty = getRoyalty(mInfo.getRoyaltyId());
                    mRoyal = royalty.getPrice();
                }
            }
        } catch (AppException e) {
            mListener.onReOrderUploadException(R.string.ErrMsg, e, true);
            return;
        }

        // Product lookup errors in setLayout are reported the same way, asking the host to finish.
        try {
            setLayout();
        } catch (AppException e) {
            mListener.onReOrderUploadException(R.string.ErrMsg, e, true);
        }
    }

    /**
     * Besides reading the arguments, prepares the Volley image loader and the placeholder bitmap
     * that getCover uses.
     */
    private void getData() {
        Bundle args = getArguments();
        mInfo = (ReOrderInfo) args.getSerializable(ARG_RE_ORDER_INFO);
        mIsRoyal = args.getBoolean(ARG_RE_ORDER_IS_ROYAL);

        // logic resources.
        mImageLoader = ImageLoaderFactory.defaultImageLoader(getContext());

        //view resources.
        mPlaceHolder = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.preparation_cover);
    }

    /**
     * Looks up the royalty with the given id.
     *
     * @param royaltyId royalty id.
     * @return the royalty; an AppException is thrown when none is found.
     */
    private Royalty getRoyalty(String royaltyId) throws AppException {
        Royalty royalty = PrintProductDao.getWritable(getActivity().getApplicationContext())
                .getRoyaltyById(royaltyId);

        if (CommonUtils.isNull(royalty)) {
            throw new AppException(ErrorCode.E100202);
        }

        return royalty;
    }

    /**
     * Throws AppException when the product lookup in getPrintProductData fails; the order button
     * listener is already set by then.
     */
    private void setLayout() throws AppException {

        getCover((ImageView) getView().findViewById(R.id.re_order_upload_img),
                mInfo.getCoverUrl(),
                mInfo.getPrintBookId());

        TextView label = getView().findViewById(R.id.re_order_upload_label);
        label.setText(mInfo.getLabel());

        View orderBtn = getView().findViewById(R.id.re_order_upload_upload_button);
        orderBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                onClickOrderButton();
            }
        });

        PrintProductData pod = getPrintProductData();

        TextView quality = getView().findViewById(R.id.re_order_upload_quality);
        quality.setText(pod.getPrintTypeLabel());

        TextView type = getView().findViewById(R.id.re_order_upload_type);
        // The type line joins the color mode label and the print size with a full-width space.
        type.setText(getTypeLabel(pod));

        // In a Japan locale, S3066 shows the tax-included amount from AppUtil together with the
        // base amount; elsewhere, S3065 shows only the base. For example, base 1000 plus royalty
        // 200 is formatted as "1,200".
        if (Locale.JAPAN.getCountry().equals(Locale.getDefault().getCountry())) {
            int taxIncPrice = AppUtil.getTaxInclPrice(
                    getContext(),
                    (int) (pod.getPrice() + mRoyal));

            TextView price = getView().findViewById(R.id.re_order_upload_price);
            price.setText(getString(R.string.S3066,
                    NumberFormat.getInstance().format(taxIncPrice),
                    NumberFormat.getInstance().format(pod.getPrice() + mRoyal)
            ));
        } else {
            TextView price = getView().findViewById(R.id.re_order_upload_price);
            price.setText(getString(R.string.S3065,
                    NumberFormat.getInstance().format(pod.getPrice() + mRoyal)
            ));
        }
    }

    /**
     * Uses the cover saved in the history cover directory, with the print book id as file name,
     * and loads it in the background when the file exists. Otherwise it downloads coverUrl, and
     * leaves the view unchanged when no URL is given.
     */
    private void getCover(ImageView imageView, final String coverUrl, String printBookId) {

        String coverPath = OrderUtil.getSaveHistoryCoverDirPath(getContext()).getPath()
                + "/"
                + printBookId;

        if (checkFile(coverPath)) {
            FilePathBitmapWorkerTask.loadBitmapAsync(
                    getContext(),
                    coverPath,
                    imageView,
                    mPlaceHolder,
                    null
            );

        } else {
            if (CommonUtils.isEmpty(coverUrl)) {
                return;
            }

            // The preparation cover is used both while the image loads and when loading fails.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                    imageView,
                    R.drawable.preparation_cover,
                    R.drawable.preparation_cover);

            // If the view has not been measured yet and reports 0, Volley decodes the image
            // without a size limit.
            mImageLoader.get(coverUrl, listener, imageView.getWidth(), imageView.getHeight());
        }
    }

    /**
     * 画像ファイルが正しい値かどうかを確認する
     *
     * @param imagePath 画像ファイルパス
     *
     * @return true : OK , false : 不正な値
     */
    private boolean checkFile (String imagePath) {
        //null or blank check
        if ( CommonUtils.isEmpty(imagePath) ) {
            return false;
        }

        //ファイルの存在チェック
        File file = new File(imagePath);
        // isFile rejects a directory with the same name.
        return ( file.exists() && file.isFile() );
    }

    private PrintProductData getPrintProductData() throws AppException {

        PrintProductDao dao = PrintProductDao.getWritable(getContext());
        PrintProductData pod = dao.getProductDataById(mInfo.getPrintProductId());
        return pod;
    }

    private String getTypeLabel(PrintProductData pod) {

        StringBuilder sb = new StringBuilder();
        sb.append(getString(pod.getColorMode().getColorModeLabel()))
                .append("　")
                .append(pod.getPrintSizeLabel());
        return sb.toString();
    }

    /**
     * Returns 0 when the box is missing, empty or not an integer. For example, "12" gives 12,
     * while "abc" or "" give 0; the caller treats 0 as no quantity entered.
     */
    protected final int getInputQuantity() {
        EditText qtyBox = getView().findViewById(R.id.re_order_upload_footer_settings_qty_box);

        if (CommonUtils.isNull(qtyBox)) {
            return 0;
        }

        Editable editable = qtyBox.getText();
        if (editable.toString().equals("")) {
            return 0;
        }
        int value;
        try {
            value = Integer.valueOf(editable.toString());
        } catch (NumberFormatException e) {
            value = 0;
        }

        return value;
    }

    private void onClickOrderButton() {
        // A zero quantity shows the S4190 info dialog and sends nothing to the host.
        if (getInputQuantity() == 0) {
            AppUtil.createInfoDialog(
                    getActivity(),
                    getString(R.string.S4190)
            ).show();
            return;
        }

        // The quantity is written into the shared reorder info before the host receives it.
        mInfo.setQty(getInputQuantity());
        mListener.onSelectedToOrder(mInfo);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; any other context fails at once with
        // ClassCastException.
        if (context instanceof ReOrderUploadFragmentListener) {
            mListener = (ReOrderUploadFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement ReOrderUploadFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * onSelectedToOrder receives the reorder info with the quantity set. onReOrderUploadException
     * reports lookup errors with a flag telling the host whether to finish.
     */
    public interface ReOrderUploadFragmentListener {

        void onSelectedToOrder(
                @NonNull ReOrderInfo info);

        void onReOrderUploadException(int stringResId,
                                      BaseAppException exception, boolean shoudFinishActivity);

    }
}
