/*
 * Drives the order-upload screen: it shows the magazine cover, product labels, price and a
 * quantity box, and uploads the magazine as a new cart entry. Creation reads the magazine and
 * product from the arguments, lays out the screen, and runs a background picture check that may
 * reveal a missing-photo warning. Pressing upload checks the network and quantity, builds a Cart,
 * and reruns the picture check. It then gates on the warning checkbox and spine text width before
 * starting the order task and the preview-image task side by side. A non-null mTask marks an
 * upload in progress, which back handling and view teardown depend on. Every outcome is reported
 * to the host, which must implement OnOrderUploadListener.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.CartDao;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.task.MagazineOrderTask;
import jp.co.lorvevio.android.magazine.task.PictureExistsCheckTask;
import jp.co.lorvevio.android.magazine.task.SynthesisOrderMagazineSnapTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.Cart;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 注文アップロードフラグメントクラスです。
 *
 */
public class OrderUploadFragment extends Fragment
        implements MagazineOrderTask.MagazineOrderStateListener, View.OnClickListener {

    /**
     * ロガー
     */
    private static final Logger LOGGER = Logger.getLogger(OrderUploadFragment.class, false);

    /**
     * アクティビティー or 親フラグメントからデータ取得のキー
     */
    public static final String ARG_MAGAZINE_INFO = "arg_magazine_info";

    /**
     * アクティビティー or 親フラグメントからデータ取得のキー
     */
    public static final String ARG_PRODUCT_DATA = "arg_product_data";

    /**
     * Magazine taken from the arguments; each PictureExistsCheckTask run replaces it with the
     * instance the task returns.
     */
    private Magazine mMagazine;
    
    /**
     * Product taken from the arguments; its ID, labels and price fill both the screen and the
     * Cart.
     */
    private PrintProductData mProductData;

    /**
     * 表紙Bitmap
     */
    private Bitmap mCover;

    /**
     * 進捗数
     */
    private int mProgressCount;

    /**
     * Host activity, set in onAttach and cleared in onDetach; every result, error and tracking
     * event goes through it, so it is only usable between those two calls.
     */
    private OnOrderUploadListener mListener;

    /**
     * Millisecond time at which the order task was started; 0 means no upload has been started
     * yet, which onSuccess checks before reporting speed.
     */
    private long mStart = 0;

    /**
     * Millisecond time at which onSuccess ran; the difference from mStart is the reported upload
     * duration.
     */
    private long mEnd = 0;

    /** アップロードキャッシュ */
    private Cart mCart;

    /**
     * バックタスク
     */
    private MagazineOrderTask mTask;

    /**
     * Cancel confirmation kept so onSuccess and onException can close it if the upload ends while
     * it is still open.
     */
    private MaterialDialog mCancelDialog;

    /**
     * Page numbers reported missing by the picture check started at creation; forwarded to the
     * host by the continue-anyway button.
     */
    private List<Integer> lackPhotos;

    /**
     * インスタンスを生成する
     */
    public static OrderUploadFragment newInstance(Magazine magazine, PrintProductData productData) {
        // Both values go into a Bundle so they survive fragment recreation; getData reads them
        // back with the same keys.
        OrderUploadFragment fragment = new OrderUploadFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_MAGAZINE_INFO, magazine);
        args.putSerializable(ARG_PRODUCT_DATA, productData);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Inflates without attaching to the container, leaving attachment to the fragment manager.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.order_upload, container, false);

        // 日本ロケールの場合のみプロモーションを表示する
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            // 注文画面TOPのプロモーション画像の表示/非表示制御
            LinearLayout layout = (LinearLayout) inflate
                    .findViewById(R.id.order_upload_footer_top_promotion_container);
            // Shown only when the default locale equals Locale.JAPAN in both language and country
            // (ja_JP); the price check in layoutBeforeUpload compares the country alone.
            layout.setVisibility(View.VISIBLE);

            // 注文画面TOPのプロモーション画像押下でリンクを開く
            LinearLayout button = (LinearLayout) inflate
                    .findViewById(R.id.order_upload_footer_top_promotion_image_button_link);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The URL comes from AppSettings; resolveActivity tests whether any activity
                    // can take the view intent, and if none does the else branch builds a new
                    // ACTION_VIEW intent for the same URL and starts it.
                    intent.setData(Uri.parse(
                            AppSettings.getString(getContext(), R.string.magsinc_jp_order_top_promotion_url)
                    ));
                    // 対象となるアプリケーションがインストールされているか確認する
                    if ( getActivity().getPackageManager()
                            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null ) {
                        // アプリケーションを起動する
                        startActivity(intent);
                    } else {
                        // ブラウザで指定されたURLを開く
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                AppSettings.getString(getContext(), R.string.magsinc_jp_order_top_promotion_url)
                                ));
                        startActivity(intent);
                    }
                }
            });

        }
        return inflate;
    }

    /**
     * Runs after the view exists, so the layout methods below can use getView().
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A failure here reports with isFinish true and returns early, because the layout needs
        // mMagazine, mProductData and mCover.
        try {
            getData();
        } catch (AppException e) {
            mListener.onUploadException(R.string.ErrMsg, e, true);
            return;
        }

        // Starts asynchronously; layoutBeforeUpload runs right away, so any missing-photo warning
        // appears later, when the check completes.
        checkMissingPhotoWarning();

        layoutBeforeUpload();
    }

    /**
     * Reads both argument objects and decodes a reduced cover image.
     */
    private void getData() throws AppException {
        this.mMagazine = (Magazine) getArguments().getSerializable(ARG_MAGAZINE_INFO);
        this.mProductData = (PrintProductData) getArguments().getSerializable(ARG_PRODUCT_DATA);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Sampling by 4 keeps one pixel in 16, and RGB_565 uses 2 bytes per pixel; a 2000x2800
        // cover decodes as 500x700.
        opts.inSampleSize = 4;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        this.mCover = mMagazine.getCoverPageBitmap(getActivity(), opts);
    }

    /**
     * Handles the upload button, the cart icon and the continue-despite-missing-photos button, all
     * registered with this fragment as listener.
     */
    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {
            case R.id.order_upload_upload_button:
                // ボタン押下ログ
                mListener.onOrderUploadTracking(Category.CATEGORY_ORDER_UPLOAD, Action.ORDER_UPLOAD, "-");

                // ボタン押下ログ
                mListener.onOrderUploadFire(Category.CATEGORY_ORDER_UPLOAD, Action.ORDER_UPLOAD);

                // Offline presses stop here with isFinish false, so the screen stays open and no
                // Cart is built.
                if (!NetworkUtils.isConnected(getContext())) {
                    mListener.onUploadException(R.string.NetworkErr, new AppException(ErrorCode.E101101), false);
                } else {
                    // getInputQuantity returns 0 for an empty, non-numeric or zero entry, so all
                    // three are refused with the S3039 dialog.
                    if ( getInputQuantity() == 0 ) {
                        // 注文部数が0の場合、アップロードボタンが機能しないように
                        AppUtil.createInfoDialog(getActivity(), getString(R.string.S3039)).show();
                        // アップロードさせない
                        return;
                    }

                    // A new Cart is built on each press; its preview ID is the current time in
                    // milliseconds as text, and it also names the directory the preview task
                    // writes into, so mCart must exist before print() starts that task.
                    mCart = new Cart();
                    mCart.setPreviewId(String.valueOf(System.currentTimeMillis()));
                    mCart.setQty(getInputQuantity());
                    mCart.setPrintProductId(mProductData.getPrintProductId());
                    mCart.setPrintProductLabel(mProductData.getPrintTypeLabel());
                    mCart.setPrice(mProductData.getPrice());
                    // Marked as original with an empty royalty ID and zero royalty.
                    mCart.setIsOriginal(true);
                    mCart.setRoyaltyId("");
                    mCart.setRoyalty(0L);

                    // print() rechecks the pictures instead of relying on the check done at
                    // creation.
                    print();
                }
                break;
            case R.id.order_upload_cart_icon:
                mListener.onClickCart();
                break;
            // Continue-anyway button: passes the magazine ID and the page list from the check at
            // creation to the host.
            case R.id.order_upload_missing_photo_warning_check_button:
                // 写真が欠落していても次に進むボタン
                mListener.onLossPicture(mMagazine.getId(), lackPhotos);

                mListener.onOrderUploadTracking(Category.CATEGORY_ORDER_UPLOAD, Action.CONTINUE_BINDING, "写真欠落");
                break;
        }
    }

    /**
     * Shows a progress dialog and reruns the picture check; on completion it gates first on the
     * missing-photo checkbox, then on spine width, and only if both pass starts the upload and the
     * preview tasks.
     */
    private void print() {
        final ProgressDialog progressDialog = AppUtil.createProgressDialog(getActivity(), null);

        progressDialog.show();
        PictureExistsCheckTask check = new PictureExistsCheckTask(getContext(), new PictureExistsCheckTask.PictureExistsCheckTaskListener() {
            @Override
            public void onCompleted(Magazine magazine, List<Integer> lackPhotos) {
                if ( progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }

                // The lackPhotos argument is not used here; gating relies on the warning container
                // that the check at creation made visible.
                mMagazine = magazine;

                // With the warning shown and the box unticked, the upload is blocked; with it
                // ticked, the container is hidden so later presses skip this gate.
                if ( getView().findViewById(R.id.order_upload_missing_photo_warning_container)
                        .getVisibility() == View.VISIBLE ) {
                    if ( !((CheckBox)getView().findViewById(R.id.order_upload_missing_photo_warning_check_box))
                            .isChecked() ) {
                        // 続けるチェックがOFFの場合は写真不足ダイアログを出す
                        showMissingPhotoDialog();
                        // アップロードさせない
                        return;
                    } else {
                        // 写真が足りないかどうかわかった後に続けるチェックがONになった場合は
                        // 写真不足のアラートを表示しない
                        getView().findViewById(R.id.order_upload_missing_photo_warning_container)
                                .setVisibility(View.GONE);
                    }
                }

                try {
                    // The width test runs only when the magazine has a spine and prints it; when
                    // the text overflows, the confirmation dialog's buttons start the upload
                    // themselves, so this path returns.
                    if (mMagazine.hasAndPrintSpine() &&
                            mMagazine.getSpine().isSpineOver(getContext(), mMagazine)) {
                        confirmSpineTextOver();
                        return;
                    }
                } catch (AppException e) {
                    mListener.onUploadException(R.string.ErrMsg, e, false);
                    return;
                }

                // Layout is switched first so the progress counter is reset before the first
                // onProgressing call; the order and preview tasks then run together, and a preview
                // setup error is reported with isFinish false without stopping the order task.
                layoutUploading();
                startMagazineOrderTask();
                try {
                    startGetPreviewSnapTask();
                } catch (AppException e) {
                    mListener.onUploadException(R.string.ErrMsg, e, false);
                }
            }

            @Override
            public void onFailed(BaseAppException e) {
                // A failed picture check closes the screen (isFinish true).
                if ( progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }

                mListener.onUploadException(R.string.ErrMsg, e, true);
            }
        });
        check.execute(new Magazine[]{ this.mMagazine });
    }

    /**
     * Runs once from onActivityCreated: stores the missing page list and, if it is non-empty,
     * shows the warning container with the page numbers; a failure closes the screen.
     */
    private void checkMissingPhotoWarning() {
        final ProgressDialog progressDialog = AppUtil.createProgressDialog(getActivity(), null);

        progressDialog.show();
        PictureExistsCheckTask check = new PictureExistsCheckTask(getContext(), new PictureExistsCheckTask.PictureExistsCheckTaskListener() {
            @Override
            public void onCompleted(Magazine magazine, List<Integer> lackPhotos) {
                if ( progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }

                mMagazine = magazine;

                // Qualified with OrderUploadFragment.this because the callback parameter has the
                // same name as the field.
                OrderUploadFragment.this.lackPhotos = lackPhotos;

                // 写真が足りない時だけチェックボックスを表示
                if ( !lackPhotos.isEmpty() ) {
                    // 写真が足りない場合はメッセージ表示領域を表示
                    getView().findViewById(R.id.order_upload_missing_photo_warning_container)
                            .setVisibility(View.VISIBLE);

                    TextView label = (TextView) getView().findViewById(R.id.order_upload_missing_photo_warning_page_missing);
                    // A list of 3, 7 and 12 appears as "3,7,12" inside the S30202 message.
                    label.setText(getString(R.string.S30202, getLackPageNo(lackPhotos)));
                }
            }

            @Override
            public void onFailed(BaseAppException e) {
                if ( progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }

                mListener.onUploadException(R.string.ErrMsg, e, true);
            }
        });
        check.execute(new Magazine[]{ this.mMagazine });
    }

    /**
     * Informational only; OK does nothing, leaving the user on the screen to tick the checkbox.
     */
    private void showMissingPhotoDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.InfoDialogTitle)
                .setMessage(R.string.S30207)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 何もしない
                    }
                })
                .show();
    }

    /**
     * Appends each number followed by a comma, then drops the last character: 2 and 5 give "2,5,"
     * and then "2,5". An empty list would call substring(0, -1) and throw, so the only caller
     * checks isEmpty first.
     */
    private String getLackPageNo(List<Integer> pageNumbers) {
        StringBuilder builder = new StringBuilder();
        for (int pageNo : pageNumbers) {
            builder.append(pageNo);
            builder.append(",");
        }
        return builder.substring(0, builder.length() - 1);
    }

    /**
     * タイトル文字幅チェックダイアログ表示
     */
    private void confirmSpineTextOver() {

        // Three choices: the positive button uploads with the spine unchanged, the negative button
        // turns spine printing off, saves and uploads, and the neutral button hands control to the
        // host through onSpineOver without uploading.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.InfoDialogTitle)
            .setMessage(getString(R.string.S30197))
            .setPositiveButton(
                    getString(R.string.S30198),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // ボタン押下ログ
                            mListener.onOrderUploadTracking(Category.CATEGORY_ORDER_UPLOAD, Action.CONTINUE_BINDING, "-");
                            layoutUploading();
                            startMagazineOrderTask();
                            // サムネイル作成
                            try {
                                startGetPreviewSnapTask();
                            } catch (AppException e) {
                                mListener.onUploadException(R.string.ErrMsg, e, false);
                            }
                        }
                    })
            .setNegativeButton(
                    getString(R.string.S30199),
                    // 背表紙を印刷せずに続ける
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The spine setting is changed on mMagazine and saved before the task
                            // starts; a save failure is reported with isFinish false, but the
                            // upload still goes ahead.
                            mMagazine.getSpineSettings().setSpinePrint(false);
                            try {
                                new MagazineInfo().saveMagazineAllInformation(
                                        getContext(), mMagazine);
                            } catch (IllegalMagazineException e) {
                                mListener.onUploadException(R.string.ErrMsg, e, false);
                            }
                            mListener.onOrderUploadTracking(Category.CATEGORY_ORDER_UPLOAD, Action.CONTINUE_BINDING, "-");
                            layoutUploading();
                            startMagazineOrderTask();
                            // サムネイル作成
                            try {
                                startGetPreviewSnapTask();
                            } catch (AppException e) {
                                mListener.onUploadException(R.string.ErrMsg, e, false);
                            }
                        }
                    })
            .setNeutralButton(
                    getString(R.string.S30200),
                    // 戻る
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            mListener.onSpineOver();
                        }
                    })
                .create();
        // AlertDialog only returns its buttons from getButton once it has been shown, so the
        // layout params are applied after show().
        dialog.show();

        // ボタンを全て均等割り・中央寄せする
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 on each of the three buttons splits the dialog width equally among them.
        buttonLayoutParams.weight = 1;
        buttonLayoutParams.gravity = Gravity.CENTER;
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setLayoutParams(buttonLayoutParams);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setLayoutParams(buttonLayoutParams);
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setLayoutParams(buttonLayoutParams);
    }

    /**
     * Scales pages so the displayed page dimension is 40% of the display width. A rotated template
     * uses the second element of the page size, and other templates use the first. AppException
     * from the template or size lookup propagates to the caller.
     */
    private void startGetPreviewSnapTask() throws AppException {

        TemplateData.Rotation rotation = TemplateDao.getWritable(getContext()).
                getTemplateDataById(this.mMagazine.getTemplateId()).getRotation();
        final int rotate = rotation.getDegree();

        int[] originalPageSize = this.mMagazine.getPageBitmapSize(getContext());
        // Example: a 1080-pixel-wide display gives 432; with an unrotated page 2160 pixels wide
        // the scale is 432 / 2160 = 0.2.
        int viewablePageSize = (int) (AppUtil.getDisplayWidth(getActivity()) * 0.4);
        float scale;
        if (rotation == TemplateData.Rotation.ROTATED) {
            scale = viewablePageSize / (float) originalPageSize[1];
        } else {
            scale = viewablePageSize / (float) originalPageSize[0];
        }

        // The task gets the template rotation in degrees and the scale, and delivers one bitmap
        // per page.
        SynthesisOrderMagazineSnapTask task = new SynthesisOrderMagazineSnapTask(getContext(), rotate, scale, new EventListener<List<Bitmap>>() {
            @Override
            public void onSuccess(List<Bitmap> result) {
                try {
                    // Pages are saved as JPEG under the cart's preview directory, named by index
                    // ("0", "1", ...), and each bitmap is recycled right after saving to free
                    // memory.
                    Uri cartPreviewPath = OrderUtil.getCartPreviewDirPath(getContext(), mCart.getPreviewId());
                    for (int i = 0; i < result.size(); i++) {
                        Bitmap page = result.get(i);
                        ImageUtil.saveObfuscatedData(page, new File(cartPreviewPath.getPath(), String.valueOf(i)), Bitmap.CompressFormat.JPEG);
                        ImageUtil.recycleBitmap(page);
                    }
                } catch (AppException e) {
                    mListener.onUploadException(R.string.ErrMsg, e, false);
                }
            }

            @Override
            public void onFailed(BaseAppException e) {
                mListener.onUploadException(R.string.ErrMsg, e, false);
            }
        });
        task.execute(new Magazine[]{this.mMagazine});
    }

    /**
     * Hides the keyboard opened by the quantity box before the progress view appears.
     */
    private void startMagazineOrderTask() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        this.mTask = new MagazineOrderTask(getContext(), this);
        // Started on THREAD_POOL_EXECUTOR instead of with execute(), so it does not queue behind
        // tasks started with execute(), such as the preview task started right after it.
        this.mTask.executeOnExecutor(MagazineOrderTask.THREAD_POOL_EXECUTOR, new Magazine[]{this.mMagazine});
        this.mStart = System.currentTimeMillis();
    }

    /**
     * Yes cancels the running task and restores the pre-upload layout; No only closes the dialog
     * and the upload continues.
     */
    private void showConfirmUploadCancelDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.InfoDialogTitle)
                .content(R.string.S3060)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // ボタン押下ログ
                        mListener.onOrderUploadTracking(Category.CATEGORY_ORDER_UPLOAD, Action.ORDER_UPLOAD_CANCEL, "-");

                        // mTask is cleared after cancelling so backPressed stops asking and
                        // onDestroyView skips a second cancel.
                        mTask.cancel(true);
                        mTask = null;
                        layoutBeforeUpload();
                    }
                })
                .negativeText(R.string.No)
                .build();
        this.mCancelDialog = dialog;
        dialog.show();
    }

    @Override
    public final void onProgressing() {
        // One increment per progress callback, shown against the total set in layoutUploading.
        ++this.mProgressCount;
        ((TextView) getView().findViewById(R.id.order_upload_uploading_progress_txt)).setText(String.valueOf(this.mProgressCount));
    }

    @Override
    public final void onSuccess(final String printBookId, final Date modDate, final Date expireDate) {
        // Closes an open cancel confirmation so it cannot be answered after the upload has ended;
        // mTask is cleared for the same reason.
        if ( !CommonUtils.isNull(this.mCancelDialog) ) {
            this.mCancelDialog.dismiss();
            this.mCancelDialog = null;
        }
        this.mTask = null;
        this.mEnd = System.currentTimeMillis();

        // Elapsed milliseconds, reported only when a start time was recorded and the difference is
        // positive.
        long time = this.mEnd - this.mStart;
        if ( this.mStart != 0 && time > 0 ) {
            // アップロード完了した時の経過時点をログ登録
            mListener.onOrderUploadSpeedTracking(
                    Category.CATEGORY_SPEED_ORDER_UPLOAD,
                    Action.SPEED_COMPLETE_ORDER_UPLOAD,
                    "-",
                    time);
        }

        // カート情報を設定
        this.mCart.setPrintBookId(printBookId);
        // Both the upload date and the modified date take the server's modDate; the completed Cart
        // goes to the host before the layout switches to the finished state.
        this.mCart.setUploadDate(modDate);
        this.mCart.setModifiedDate(modDate);
        this.mCart.setExpireDate(expireDate);
        mListener.onUploadFinish(this.mCart);

        layoutAfterUpload();
    }

    /**
     * Used at creation and after a cancel: hides the progress and completion views, shows the
     * upload button and footer, fills the product details and registers click listeners.
     */
    private void layoutBeforeUpload() {
        // 初期化
        getView().findViewById(R.id.order_upload_uploading_container).setVisibility(View.GONE);
        getView().findViewById(R.id.order_upload_upload_button).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.order_upload_footer_container).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.order_upload_upload_complete_txt).setVisibility(View.GONE);
        getView().findViewById(R.id.order_upload_complete_more_button).setVisibility(View.GONE);
        getView().findViewById(R.id.order_upload_missing_photo_warning_check_button);

        // Refreshes the cart badge from the database.
        setCartButton();
        // 写真・商品表示部
        ((ImageView) getView().findViewById(R.id.order_upload_img)).setImageBitmap(this.mCover);
        ((TextView) getView().findViewById(R.id.order_upload_label)).setText(this.mMagazine.getLabel());
        ((TextView) getView().findViewById(R.id.order_upload_quality)).setText(this.mProductData.getPrintTypeLabel());
        ((TextView) getView().findViewById(R.id.order_upload_type)).setText(getTypeLabel());
        // 日本限定
        if ( Locale.JAPAN.getCountry().equals(Locale.getDefault().getCountry())) {
            // 税込もしくは、税抜表示
            int price = AppUtil.getTaxInclPrice(getContext(), this.mProductData.getPrice());
            ((TextView) getView().findViewById(R.id.order_upload_price)).setText(
                    getString(R.string.S3066,
                            NumberFormat.getInstance().format(price),
                            NumberFormat.getInstance().format(this.mProductData.getPrice())));
        } else {
            ((TextView) getView().findViewById(R.id.order_upload_price)).setText(
                    getString(R.string.S3065,
                            NumberFormat.getInstance().format(this.mProductData.getPrice())));

        }


        // The continue-anyway listener is set here, but the button is only reachable once its
        // warning container has been shown.
        getView().findViewById(R.id.order_upload_upload_button).setOnClickListener(this);
        getView().findViewById(R.id.order_upload_missing_photo_warning_check_button).setOnClickListener(this);
    }

    /**
     * Colour mode label from resources, a full-width space, then the print size label.
     */
    private String getTypeLabel() {
        return getString(this.mProductData.getColorMode().getColorModeLabel()) + "　" + this.mProductData.getPrintSizeLabel();
    }

    /**
     * A gray badge with no number when nothing is orderable, otherwise a red badge with the count;
     * called before and after upload and from updateCartCount.
     */
    private void setCartButton() {
        View cartButton = getView().findViewById(R.id.order_upload_cart_icon);
        cartButton.setOnClickListener(this);
        cartButton.setVisibility(View.VISIBLE);

        TextView countView = (TextView) getView().findViewById(R.id.order_upload_cart_count);

        long count = getOrderableCount();
        if (count == 0) {
            cartButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.background_circle_gray_6));
            countView.setVisibility(View.GONE);
        } else {
            cartButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.background_circle_red));
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.valueOf(count));
        }
    }

    /**
     * Queries CartDao on every call; nothing is cached.
     */
    private long getOrderableCount() {
        return CartDao.getWritable(getContext()).getOrderableCount();
    }

    /**
     * Hides the promotion, upload button, footer, cart icon and completion views, and shows the
     * gray-backed progress area.
     */
    private void layoutUploading() {
        getView().findViewById(R.id.order_upload_footer_top_promotion_container).setVisibility(View.GONE);
        // 処理中は非表示
        getView().findViewById(R.id.order_upload_upload_button).setVisibility(View.GONE);

        // 処理中は背景色をつける
        LinearLayout uploading_container = (LinearLayout) getView().findViewById(R.id.order_upload_uploading_container);
        uploading_container.setVisibility(View.VISIBLE);
        uploading_container.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.background_gray_1));
        getView().findViewById(R.id.order_upload_uploading_progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.order_upload_complete_next_button).setVisibility(View.GONE);

        getView().findViewById(R.id.order_upload_footer_container).setVisibility(View.GONE);

        getView().findViewById(R.id.order_upload_upload_complete_txt).setVisibility(View.GONE);
        getView().findViewById(R.id.order_upload_complete_more_button).setVisibility(View.GONE);

        getView().findViewById(R.id.order_upload_cart_icon).setVisibility(View.GONE);

        // Total shown as page count times 2 plus 3; 10 pages show 23.
        int count = this.mMagazine.getPageNum() * 2 + 3;
        TextView uploadingTxt = (TextView) getView().findViewById(R.id.order_upload_uploading_txt);
        uploadingTxt.setText(R.string.S3057);
        uploadingTxt.setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.order_upload_uploading_total_txt)).setText(String.valueOf(count));
        ((TextView) getView().findViewById(R.id.order_upload_uploading_progress_txt)).setText("0");

        // Reset so a retried upload counts from 0 again.
        this.mProgressCount = 0;
    }

    /**
     * Shows the completion text, restores the background colour and replaces the progress area
     * with the next and more-upload buttons.
     */
    private void layoutAfterUpload() {
        // 完了時は非表示
        getView().findViewById(R.id.order_upload_footer_top_promotion_container).setVisibility(View.GONE);

        TextView completeText = (TextView) getView().findViewById(R.id.order_upload_upload_complete_txt);
        completeText.setText(R.string.S3059);
        completeText.setVisibility(View.VISIBLE);

        // 終了後は背景色を戻す
        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.order_upload_uploading_container);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_back_color));
        getView().findViewById(R.id.order_upload_footer_container).setVisibility(View.GONE);
        getView().findViewById(R.id.order_upload_upload_button).setVisibility(View.GONE);

        getView().findViewById(R.id.order_upload_uploading_txt).setVisibility(View.GONE);
        // Runs after onUploadFinish, so the badge reflects the cart as it is once the host has
        // handled the new Cart.
        setCartButton();
        TextView totalTxt = (TextView) getView().findViewById(R.id.order_upload_uploading_total_txt);
        ((TextView) getView().findViewById(R.id.order_upload_uploading_progress_txt)).setText(totalTxt.getText().toString());
        getView().findViewById(R.id.order_upload_uploading_progress_container).setVisibility(View.GONE);
        getView().findViewById(R.id.order_upload_complete_next_button).setVisibility(View.VISIBLE);
        // Logs the tracking event, then asks the host to move on to order input.
        getView().findViewById(R.id.order_upload_complete_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // ボタン押下ログ
                mListener.onOrderUploadTracking(Category.CATEGORY_ORDER_UPLOAD, Action.MOVE_TO_ORDER_INPUT, "-");

                mListener.onNext();
            }
        });
        getView().findViewById(R.id.order_upload_complete_more_button).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.order_upload_complete_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mListener.onMoreUpload();
            }
        });
    }
    
    /**
     * Returns 0 when the box is absent, empty or not an integer, and the parsed value otherwise;
     * "12" gives 12, while "abc" or a value beyond int range gives 0.
     */
    protected final int getInputQuantity() {
    	EditText editText = (EditText) this.getView().findViewById(R.id.order_upload_footer_settings_qty_box);
        if (CommonUtils.isNull(editText)) {
        	return 0;
        }
    	
    	Editable editable = editText.getText();
		if (editable.toString().equals("")) {
			return 0;
		}

    	int inputNum = 0;
    	try {
            inputNum = Integer.valueOf(editable.toString());
        } catch (NumberFormatException e) {
            // 数値として解釈できない場合は0とする
        }
        return inputNum;
    }
    
    /**
     * Lets the host refresh the badge after the cart changes elsewhere.
     */
    public final void updateCartCount() {
    	setCartButton();
    }

    /**
     * Order-task failure: cleans up the same way as onSuccess, then closes the screen (isFinish
     * true).
     */
    @Override
    public final void onException(final BaseAppException e) {
        if ( !CommonUtils.isNull(this.mCancelDialog) ) {
            this.mCancelDialog.dismiss();
            this.mCancelDialog = null;
        }
        this.mTask = null;
        mListener.onUploadException(R.string.ErrMsg, e, true);
    }

    /**
     * Returns false and asks for confirmation while an upload is running; true lets the host
     * handle back normally.
     */
    public final boolean backPressed() {
        if ( !CommonUtils.isNull(this.mTask) ) {
            showConfirmUploadCancelDialog();
            return false;
        }
        return true;
    }

    /**
     * Cancels a running upload with the view, since the task's callbacks read getView().
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if ( !CommonUtils.isNull(this.mTask) ) {
            this.mTask.cancel(true);
            this.mTask = null;
        }
    }

    /**
     * The host must implement OnOrderUploadListener, otherwise attaching throws
     * ClassCastException.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof OnOrderUploadListener) {
            mListener = (OnOrderUploadListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnOrderUploadListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * 注文アップロードフラグメントリスナーインターフェースです。
     */
    public interface OnOrderUploadListener {

        /**
         * アップロード完了
         */
        void onUploadFinish(Cart cart);

        /**
         * 注文入力画面へ遷移
         */
        void onNext();

        /**
         * Called from the more-upload button shown after completion.
         */
        void onMoreUpload();

        /**
         * Called when the spine dialog's neutral (back) button is chosen; no upload is started.
         */
        void onSpineOver();

        /**
         * Called when the cart badge is tapped.
         */
        void onClickCart();

        /**
         * isFinish is true for failures at creation, of either picture check and of the order
         * task; network, spine, save and preview errors pass false.
         */
        void onUploadException(int messageId, BaseAppException e, boolean isFinish);

        /**
         * Called once per upload press, alongside the tracking call.
         */
        void onOrderUploadFire(Category category, Action action);

        /**
         * Event log with category, action and a label, "-" when there is no detail.
         */
        void onOrderUploadTracking(Category category, Action action, String label);

        /**
         * Receives the upload duration in milliseconds, from order task start to success.
         */
        void onOrderUploadSpeedTracking(Category category, Action action, String label, long time);

        /**
         * Receives the magazine ID and the missing page numbers from the check done at creation.
         */
        void onLossPicture(String magazineId, List<Integer> lackPhoto);
    }
}
