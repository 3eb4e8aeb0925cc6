/*
 * Runs a multi-step print-order flow in one fragment container. On create it reads the template
 * and magazine from the intent, checks the network and syncs print product data through
 * PrintProductDao; on success it shows the print-type screen. Each selection callback stores the
 * list it receives and swaps in the next fragment, so the order is print type, quality, size,
 * upload, and back() walks the same chain in reverse. A swap requested after state is saved is
 * parked in the pending fields and replayed by onResume. Every failure goes through handleError,
 * which shows a dialog and reports to analytics.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.CartDao;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.fragment.order.OrderSelectPrintTypeFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderSelectQualityFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderSelectSizeFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderUploadFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.lib.TemplateNotFoundException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.Cart;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * Implements the four fragment listener interfaces so each step reports its result here, and the
 * activity decides which fragment comes next.
 */
public class OrderUploadActivity extends FirebaseAppCompatActivity implements
        OrderUploadFragment.OnOrderUploadListener, OrderSelectSizeFragment.OrderSizeListener, OrderSelectQualityFragment.OrderQualityListener, OrderSelectPrintTypeFragment.OrderPrintTypeListener {
    /**
     * ログクラス
     */
    private static final Logger LOGGER = Logger.getLogger(OrderUploadActivity.class, false);

    /**
     * Analyticsデータ送信オブジェクト
     */
    private static final Tracker TRACKER;

    static {
        // TRACKER is static, so it is fetched once at class load and shared by every instance;
        // getInstance is called first and its return value is discarded.
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /**
     * Extraキー(テンプレート定義)
     */
    public static final String EXTRA_KEY_TEMPLATE_DATA = "extra_key_template_data";
    /**
     * Extraキー(雑誌情報)
     */
    public static final String EXTRA_KEY_MAGAZINE_INFO = "extra_key_magazine_info";

    /**
     * フラグメント切り替: サイズ選択
     */
    private static final String FRAGMENT_TAG_SIZE = "tag_size";

    /**
     * フラグメント切り替: アップロード
     */
    private static final String FRAGMENT_TAG_UPLOAD = "tag_upload";

    /**
     * フラグメント切り替: 印刷商品選択
     */
    private static final String FRAGMENT_TAG_PRINT_TYPE = "tag_print_type";

    /**
     * フラグメント切り替: 画像質選択
     */
    private static final String FRAGMENT_TAG_QUALITY = "tag_quality";

    /**
     * カート画面リクエストコード
     */
    public static final int REQUEST_CART = 0;

    /**
     * 雑誌情報
     */
    private Magazine mMagazine;

    /**
     * テンプレート定義
     */
    private TemplateData mTemplateData;

    /**
     * Set by onSelectedPrintType and passed to the quality fragment; back() from the size screen
     * rebuilds the quality screen from this same stored list.
     */
    private ArrayList<PrintProductData> mPrintTypeSelectedList;
    /**
     * Filled from the template's product list only after the sync succeeds, and fed to the
     * print-type fragment; it is null until then.
     */
    private ArrayList<PrintProductData> mAllList;
    /**
     * Set by onSelectedQuality and passed to the size fragment, so the size screen must not be
     * built before a quality is chosen.
     */
    private ArrayList<PrintProductData> mColorModeSelectedList;

    /**
     * A non-null value means a swap was deferred because state was saved; onResume replays it
     * together with the tag and title below, and only the latest deferred swap is kept.
     */
    private Fragment mPendingFragment;
    private String mPendingFragmentTag;
    private int mPendingTitleResource;

    /**
     * Both objects go in as serializable extras, and getData casts them back with
     * getSerializableExtra under the same keys.
     */
    public static Intent createIntent(final Context _context,
                                      final TemplateData _prokectTemplate,
                                      final Magazine _magazine) {
        Intent retValue = null;
        retValue = new Intent(_context, OrderUploadActivity.class);
        retValue.putExtra(EXTRA_KEY_TEMPLATE_DATA, _prokectTemplate);
        retValue.putExtra(EXTRA_KEY_MAGAZINE_INFO, _magazine);
        return retValue;
    }

    @Override
    protected final void onCreate(final Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        // This layout supplies the match_fragment_fragment container that every step replaces.
        setContentView(R.layout.match_fragment);
        setActionBarTitle(getString(R.string.S3091));
        // Must run before the sync, because the success callback reads mTemplateData to build the
        // first screen.
        getData();

        syncPrintProductData();
    }

    private void getData() {
        mTemplateData = (TemplateData) getIntent().getSerializableExtra(EXTRA_KEY_TEMPLATE_DATA);
        mMagazine = (Magazine) getIntent().getSerializableExtra(EXTRA_KEY_MAGAZINE_INFO);
    }

    /**
     * 印刷商品データを同期
     */
    private void syncPrintProductData() {
        // When offline, the sync is skipped and the dialog is shown with finish set to true, so
        // tapping Yes closes the activity.
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            showNetWorkErrDialog(true);
            return;
        }

        final PrintProductDao thisDao = PrintProductDao.getWritable(getApplicationContext());
        thisDao.syncProductsData(new NetworkEventListener<Void>() {
            @Override
            public void onSuccessful(Void data) {

                LOGGER.d("sync products success");
                // The list shown comes from the template, not from the sync result; the sync only
                // has to succeed before the first screen appears.
                mAllList = (ArrayList<PrintProductData>) mTemplateData.getPrintProductList();

                replaceFragment(getOrderSelectPrintTypeFragment(), FRAGMENT_TAG_PRINT_TYPE, R.string.S30184);

            }

            @Override
            public void onFailed() {
                LOGGER.d("sync products failed");
                // All three failure callbacks close the activity; they differ only in the error
                // passed on, E013009 for a plain failure and E013010 for a Volley error.
                handleError(R.string.ErrMsg, new AppException(ErrorCode.E013009), true);
            }

            @Override
            public void onFailed(BaseAppException _appException) {
                LOGGER.d("sync products failed");
                handleError(R.string.ErrMsg, _appException, true);

            }

            @Override
            public void onVolleyError() {
                LOGGER.d("sync products failed");
                handleError(R.string.ErrMsg, new AppException(ErrorCode.E013010), true);
            }
        });
    }

    /**
     * 画面を切り替えを行う
     */
    private void replaceFragment(final Fragment fragment,
                                 final String _fragmentTag,
                                 final int _titleResource) {
        // The title is set even when the swap is deferred, so for a moment the title can show the
        // next step while the old fragment is still visible.
        setActionBarTitle(getString(_titleResource));
        // Committing a transaction after the state is saved throws IllegalStateException, so the
        // swap is stored and replayed in onResume instead.
        if (getSupportFragmentManager().isStateSaved()) {
            // Shown once the activity resumes.
            mPendingFragment = fragment;
            mPendingFragmentTag = _fragmentTag;
            mPendingTitleResource = _titleResource;
            return;
        }
        // replace drops whatever fragment is in the container and nothing is added to the back
        // stack, which is why back navigation is handled by back().
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.match_fragment_fragment, fragment, _fragmentTag)
                .commit();
    }


    private void setActionBarTitle(final String _title) {
        final ActionBar thisActionBar = getSupportActionBar();
        // The action bar can be absent, so the title is only set when one exists.
        if (!CommonUtils.isNull(thisActionBar)) {
            thisActionBar.setTitle(_title);
        }
    }

    /*
    Get fragment
     */
    private OrderUploadFragment getOrderUploadFragment(PrintProductData data) {
        // These factories read the current fields at call time, so each must run only after the
        // step that sets its list; otherwise they pass null.
        return OrderUploadFragment.newInstance(mMagazine, data);
    }

    private OrderSelectSizeFragment getOrderSizeSelectFragment() {
        return OrderSelectSizeFragment.newInstance(mColorModeSelectedList);
    }

    private OrderSelectQualityFragment getOrderQualitySelectFragment() {
        return OrderSelectQualityFragment.newInstance(mPrintTypeSelectedList);
    }

    private OrderSelectPrintTypeFragment getOrderSelectPrintTypeFragment() {
        return OrderSelectPrintTypeFragment.newInstance(mTemplateData.getProductType(), mAllList);
    }

    /**
     * ネットワークエラーダイアログの表示
     */
    private void showNetWorkErrDialog(final boolean _isFinish) {
        // One-button dialog; with _isFinish false it only dismisses and the activity stays open.
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.NetworkErr)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (_isFinish) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * 紛失写真選択画面へと遷移する。
     */
    private void execBrowseMagazine(final String magazineId,
                                    final List<Integer> lossPages) {
        // Loads the magazine with scale 1.0f, opens the browse screen in "loss_img" mode with the
        // given page list, then finishes; a negative request code means no result comes back here.
        Magazine magazine;
        try {
            magazine = new MagazineInfo().
                    getMagazineInfo(getApplicationContext(), magazineId, 1.0f);

            startActivityForResult(BrowseMagazineActivity.createIntent(
                    getApplicationContext(),
                    magazine,
                    "loss_img",
                    lossPages), -1);
            finish();
        } catch (IllegalMagazineException e) {
            // A template that cannot be found gets the template message; the other exception types
            // all use S30109, and every case closes the activity.
            handleError(
                    R.string.S30109,
                    e,
                    true);
        } catch (TemplateNotFoundException e) {
            handleError(
                    R.string.TemplateErrMsg,
                    e,
                    true);
        } catch (IllegalTemplateException e) {
            handleError(
                    R.string.S30109,
                    e,
                    true);
        } catch (AppException e) {
            handleError(
                    R.string.S30109,
                    e,
                    true);
        }
    }

    /**
     * HPを表示する
     */
    private void browseHp(String _url) {
        // Opens the URL in an external browsable app; FLAG_ACTIVITY_NEW_TASK starts it in its own
        // task.
        Intent thisIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
        thisIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        thisIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(thisIntent);
    }


    /**
     * エラーの場合の処理を行う
     */
    private void handleError(int _errMessageResId,
                             BaseAppException _e,
                             boolean _isFinishClose) {
        // Shows the message with the exception first, then reports it twice: once as an analytics
        // exception and once as a KPI event through errFire.
        AppUtil.showAlertDialog(this,
                getString(_errMessageResId),
                _e,
                _isFinishClose);

        //エラースクリーン計測用
        TRACKER.send(Report.exception(_e));
        //KPIイベント計測用
        errFire(_e);
    }

    /**
     * Maps the visible fragment to the previous step, e.g. on the size screen back rebuilds the
     * quality screen from mPrintTypeSelectedList. On the upload screen the fragment can veto the
     * move by returning false from backPressed. The print-type screen and an empty container both
     * finish the activity.
     */
    private void back() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderUploadFragment) {
            if (!((OrderUploadFragment) manager.findFragmentById(R.id.match_fragment_fragment)).backPressed())
                return;
            replaceFragment(getOrderSizeSelectFragment(), FRAGMENT_TAG_SIZE, R.string.S30181);
        } else if (manager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderSelectSizeFragment) {
            replaceFragment(getOrderQualitySelectFragment(), FRAGMENT_TAG_QUALITY, R.string.S30189);
        } else if (manager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderSelectQualityFragment) {
            replaceFragment(getOrderSelectPrintTypeFragment(), FRAGMENT_TAG_PRINT_TYPE, R.string.S30184);
        } else if (manager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderSelectPrintTypeFragment) {
            finish();
        } else {
            finish();
        }
    }

    /*
    Override listen
     */

    @Override
    public final void onUploadFinish(Cart _cart) {
        // The uploaded cart entry is tagged with the magazine label, template id and magazine id
        // before being stored; an insert failure closes the activity.
        _cart.setLabel(mMagazine.getLabel());
        _cart.setTemplateId(mTemplateData.getTemplateId());
        _cart.setMagazineId(mMagazine.getId());

        final CartDao thisCartDao = CartDao.getWritable(getApplicationContext());
        try {
            thisCartDao.insert(_cart);
        } catch (AppException e) {
            handleError(
                    R.string.ErrMsg,
                    e,
                    true);
        }
    }

    /**
     * 紛失写真が存在した場合の処理を行う。
     */
    @Override
    public final void onLossPicture(final String _magazineId,
                                    final List<Integer> _lossPages) {
        // Each page number is lowered by one before browsing, so pages [3, 7] become [2, 6].
        List<Integer> thisShiftLossPages = new ArrayList<>();
        for (Integer thisPageNum : _lossPages) {
            thisShiftLossPages.add(thisPageNum - 1);
        }
        execBrowseMagazine(_magazineId, thisShiftLossPages);
    }

    @Override
    public final void onSpineOver() {
        // Opens the preview in EDIT mode with the flag true and 0, then closes this flow.
        startActivity(PrintPreviewActivity.createIntent(
                getApplicationContext(),
                mMagazine,
                SelectMagazineActivity.SelectFor.EDIT,
                true,
                0));
        finish();
    }

    /**
     * エラーの場合の処理を行う
     */
    @Override
    public final void onUploadException(int _messageRedId,
                                        BaseAppException _e,
                                        boolean _isFinishClose) {
        handleError(_messageRedId, _e, _isFinishClose);
    }

    @Override
    public final void onMoreUpload() {
        // Restarts magazine selection in ORDER mode for another upload and closes this flow.
        startActivity(SelectMagazineActivity.
                createIntent(
                        getApplicationContext(),
                        SelectMagazineActivity.SelectFor.ORDER));
        finish();
    }

    @Override
    public final void onNext() {
        // Unlike onClickCart, this closes the flow, so no result returns here.
        startActivity(CartActivity.createIntent(getApplicationContext()));
        finish();
    }

    @Override
    public final void onClickCart() {
        // Keeps this activity open under the cart; REQUEST_CART lets onActivityResult refresh the
        // cart count on return.
        startActivityForResult(CartActivity.createIntent(getApplicationContext()), REQUEST_CART);
    }

    @Override
    public final void onSelectedSize(PrintProductData data) {
        // Last step: the chosen size's product data goes to the upload screen together with the
        // magazine.
        replaceFragment(getOrderUploadFragment(data), FRAGMENT_TAG_UPLOAD, R.string.S3091);
    }

    @Override
    public final void onSelectedToHp() {
        browseHp(getString(R.string.magsinc_jp_printbook_url));
    }

    @Override
    public final void onNoPrintProductData(int _messageRedId,
                                           BaseAppException _e,
                                           boolean _isFinishClose) {
        // Same handling as an upload error: message, close flag and exception are passed straight
        // to handleError.
        handleError(_messageRedId, _e, _isFinishClose);
    }

    @Override
    public void onSelectedQuality(ArrayList<PrintProductData> list) {
        // Stored before the swap because getOrderSizeSelectFragment reads this field.
        mColorModeSelectedList = list;
        replaceFragment(getOrderSizeSelectFragment(), FRAGMENT_TAG_SIZE, R.string.S30181);
    }

    @Override
    public void onSelectedToQualityHp() {
        browseHp(getString(R.string.magsinc_jp_printbook_url));
    }

    @Override
    public void onSelectedPrintType(ArrayList<PrintProductData> list) {
        // Stored before the swap because getOrderQualitySelectFragment reads this field.
        mPrintTypeSelectedList = list;
        replaceFragment(getOrderQualitySelectFragment(), FRAGMENT_TAG_QUALITY, R.string.S30189);
    }

    @Override
    public void onPrintTypeNoData(int messageId, BaseAppException _appException, boolean _isFinish) {

        // A print-type screen with no data reports through the shared error path; the fragment
        // decides whether to close.
        handleError(messageId, _appException, _isFinish);
    }
    /*
    Tracker
    */

    @Override
    public void onOrderUploadTracking(Category _category, Action _action, String _label) {
        // イベントの送出
        TRACKER.send(AnalyticsReport.event(_category, _action, _label));
    }

    /**
     * Forwards the upload timing measured by the fragment as an analytics speed report.
     */
    @Override
    public void onOrderUploadSpeedTracking(Category _category, Action _action, String _label, long _speed) {
        // 速度計測の送出
        TRACKER.send(AnalyticsReport.speed(_category, _action, _label, _speed));
    }

    @Override
    public void onOrderUploadFire(Category _category, Action _action) {
        // Passes the fragment's event to the inherited fire method.
        fire(_category, _action);
    }

    /*
    Others
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result from the cart screen refreshes the count, but only if the upload screen is
        // the one showing; the result code is not checked.
        if (requestCode == REQUEST_CART) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderUploadFragment) {
                ((OrderUploadFragment)
                        fragmentManager.findFragmentById(R.id.match_fragment_fragment)).updateCartCount();
            }
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // The field is cleared before replaying, so the swap runs only once; if state is saved
        // again, replaceFragment parks it anew.
        if (mPendingFragment != null) {
            final Fragment thisFragment = mPendingFragment;
            mPendingFragment = null;
            replaceFragment(thisFragment, mPendingFragmentTag, mPendingTitleResource);
        }
    }

    /**
     * 戻るボタン押下時処理。
     */
    @Override
    public final void onBackPressed() {
        // super is never called, so the default back handling does not run and back() alone
        // decides the step or finish.
        back();
    }
}
