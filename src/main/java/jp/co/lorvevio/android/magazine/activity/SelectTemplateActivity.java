/*
 * Shows the template selection screen: after checking storage and the account, it runs a chain of
 * asynchronous syncs and then builds up to four tabs of templates from the local DB. Each sync
 * step checks the network first, starts the next step from its success callback and reports
 * failures through handleError or handleErrorToTop, so the order is templates, pending updates,
 * categories, missing covers, billing data, then makeLayout. Launched with the QR action, it
 * instead fetches one business template from the server and opens the billing screen, whose result
 * re-enters the chain through onActivityResult. The product type list, the loaded lists and the
 * current tab index are fields shared by all these steps. Fragment swaps are deferred through
 * mCommitable and mPendingFragment, which the lifecycle methods toggle.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.ActivityStatus;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.fragment.CategoryDetailFragment;
import jp.co.lorvevio.android.magazine.fragment.CategoryFragment;
import jp.co.lorvevio.android.magazine.fragment.LayoutProcessSelectFragment;
import jp.co.lorvevio.android.magazine.fragment.MyItemFragment;
import jp.co.lorvevio.android.magazine.fragment.NewsFragment;
import jp.co.lorvevio.android.magazine.fragment.RecommendFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.ClientContent;
import jp.co.lorvevio.android.magazine.vo.TemplateCategory;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * テンプレートを選択する画面
 * 
 */
public class SelectTemplateActivity extends SelectTemplateBaseActivity implements
        MyItemFragment.MyItemFragmentListener, NewsFragment.NewsFragmentListener,
        CategoryFragment.CategoryFragmentListener, RecommendFragment.RecommendFragmentListener,
        CategoryDetailFragment.CategoryDetailFragmentListener,
        LayoutProcessSelectFragment.LayoutProcessSelectFragmentListener {

    // Tracker
    private static final Tracker TRACKER;

    static {
        // The returned instance is discarded; the call is made first so the application singleton
        // has been requested before the static tracker getter is read.
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /** log */
    private static final Logger LOGGER = Logger.getLogger(SelectTemplateActivity.class, false);
    /** intent キー テンプレートカテゴリID */
    public static final String EXTRA_KEY_CATEGORY_ID = "extra_key_category_id";
    /** intent キー 商品タイプ */
    public static final String EXTRA_KEY_PRODUCT_TYPE = "extra_key_product_type";
    /** アクション 業務テンプレートQR呼び出し用 */
    public static final String ACTION_QR_TEMPLATE = "action_qr_download";
    /** intent キー 業務テンプレートデータ */
    public final static String EXTRA_KEY_BIZ_TEMPLATE_DATA = "extra_key_biz_template_data";
    /** intent キー 業務テンプレートID */
    public final static String EXTRA_KEY_BIZ_TEMPLATE_ID = "extra_key_biz_template_id";
    /** 自社テンプレート選択としてActivityを起動した場合の呼び出しを区別するためのキー */
    public final static int REQUEST_USUAL_TEMPLATE = 0;
    /** 業務テンプレートQR読み取りとしてActivityを起動した場合の呼び出しを区別するためのキー */
    public final static int REQUEST_BIZ_TEMPLATE = 1;

    /** タブID マイアイテム */
    private static final int TAB_MYITEM = 0;
    /** タブID NEW */
    private static final int TAB_ALL = 1;
    /** タブID カテゴリ */
    private static final int TAB_CATEGORY = 2;
    /** タブID おすすめ */
    private static final int TAB_RECOMMEND = 3;

    /** ユーザが選択した商品タイプ */
    private List<Integer> mProductTypes = MagSettings.ProductType.PHOTOBOOK.getProductIds();
    /** まとめて取得したテンプレート データ */
    private List<TemplateData> mAllTemplate;
    /** マイアイテム */
    private List<TemplateData> mMyItem;
    /** カテゴリ */
    private List<TemplateCategory> mCategory;
    /** おすすめ */
    private List<TemplateCategory> mRecommend;
    /** 最新リリースソースID */
    private int mLastReleaseId;
    /** 現在のタブID */
    private int mCurrentFragmentIndex = TAB_CATEGORY;
    /** ダイアログ フラグメント */
    private DialogFragment mDialogFragment;
    /** FragmentTransacion実行（アタッチ）可能フラグ */
    private boolean mCommitable = true;
    /** 実行できなかった置き換え待ちのフラグメント */
    private Fragment mPendingFragment;
    /** ハンドラ */
    private Handler mHandler;
    /** 同期開始時間 */
    private long mStart = 0;
    /** 同期終了時間 */
    private long mEnd = 0;
    /** テンプレート同期 初回か否かのフラグ */
    private boolean mFirstSyncFlagForTracking = false;

    /** レイアウト方法選択のダイアログ */
    private DialogFragment mLayoutProcessSelectFragment;
    
    /**
     * Activityを生成するIntentを作成する。
     * 
     * @param productType 商品タイプ
     * @return Intent
     */
    public static Intent createIntent(Context context, String productType) {
        // No action is set, so onCreate takes the normal selection path. The product type travels
        // as one string, which onCreate turns into a list with AppUtil.convertStringToList,
        // falling back to the photobook IDs when that list is empty.
        Intent intent = new Intent(context, SelectTemplateActivity.class);
        intent.putExtra(EXTRA_KEY_PRODUCT_TYPE, productType);
        return intent;
    }

    /**
     * Activityを生成するIntentを作成する。
     * 
     * @param productType 商品タイプ
     * @param categoryId 表示させるカテゴリID
     * @return Intent
     */
    public static Intent createIntent(Context context, String productType, int categoryId) {
        // getNewsFragment reads this category ID back with a default of -1. Any other value makes
        // the NEW tab show only that category's templates, if the category is found.
        Intent intent = new Intent(context, SelectTemplateActivity.class);
        intent.putExtra(EXTRA_KEY_PRODUCT_TYPE, productType);
        intent.putExtra(EXTRA_KEY_CATEGORY_ID, categoryId);
        return intent;
    }

    /**
     * Activityを生成するIntentを作成する。
     * 
     * @param template 業務テンプレートデータ（QR読み取り）
     * @param productType 商品タイプ
     * @return Intent
     */
    public static Intent createIntent(Context context, TemplateData template, String productType) {
        // The template is stored under the same key that backFromDLBizTemplate reads from a result
        // intent. No action is set, so onCreate treats this launch as a normal selection.
        Intent intent = new Intent(context, SelectTemplateActivity.class);
        intent.putExtra(EXTRA_KEY_BIZ_TEMPLATE_DATA, template);
        intent.putExtra(EXTRA_KEY_PRODUCT_TYPE, productType);
        return intent;
    }

    /**
     * Activityを生成するIntentを作成する。<br>
     * テンプレートIDを渡して起動する場合に使用
     * 
     * @param templateId テンプレートID
     * @return Intent
     */
    public static Intent createIntentWithTemplateId(Context context, String templateId) {
        // Setting ACTION_QR_TEMPLATE sends onCreate down the business template path and makes
        // onBackPressed return to home instead of the previous screen. No product type extra is
        // set here; the types come from the template itself.
        Intent intent = new Intent(context, SelectTemplateActivity.class);
        intent.putExtra(EXTRA_KEY_BIZ_TEMPLATE_ID, templateId);
        intent.setAction(ACTION_QR_TEMPLATE);
        return intent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The checks below run after setContentView because their error handling and the later tab
        // setup need the layout's views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_templates);

        // mHandler must exist before any sync callback reaches replaceFragment, which posts to it.
        mCommitable = true;
        mHandler = new Handler();
        // Client and content IDs of 0 are used in every DAO query, synced flag and auto layout
        // launch in this activity.
        mClientContent = new ClientContent(0, 0);

        // Both checks return early, so no sync is started when storage is unavailable or no
        // account is set.
        if (!DeviceUtils.isExternalStorageWriteable()) {
            // 外部ストレージが読めない場合は終了
            handleError(R.string.S3301, new AppException(ErrorCode.E013302), true);
            return;
        }

        if (!hasAccount()) {
            // アカウント未設定のときの処理
            showNoAccountDialog();
            return;
        }

        Intent intent = getIntent();

        // The emptiness check comes first, so equals is only called on a non-empty action string.
        if (!CommonUtils.isEmpty(getIntent().getAction())
                && getIntent().getAction().equals(ACTION_QR_TEMPLATE)) {
            // 業務用テンプレートQR 呼び出し用

            // 商品情報を同期する
            syncPrintProductData();

            // The product sync started above runs with its own callbacks and does not gate this
            // path; its failures call handleError with false as the last argument, unlike the
            // template chain, which passes true.
            LOGGER.d("Biz template");
            String templateId = getIntent().getStringExtra(EXTRA_KEY_BIZ_TEMPLATE_ID);
            LOGGER.d("Biz template id:", templateId);

            // A DB failure here ends the path with an error; a missing row only leaves the
            // template null.
            TemplateData template = null;
            try {
                // 対象テンプレートデータをDBから取得
                template = getTemplateDataById(templateId);
            } catch (AppException e) {
                handleError(R.string.ErrMsg, e, true);
                return;
            }

            // テンプレートがない場合はサーバーから同期取得
            if (!existTemplate(templateId) || CommonUtils.isNull(template)) {
                // The template counts as present only when its folder exists and its DB row was
                // found. Otherwise it is fetched from the server and the user goes to billing;
                // when both exist it is already downloaded, so only the normal full sync runs,
                // limited to the template's own product type.
                syncBizTemplateData(templateId);
            } else {
                // 商品タイプを設定
                mProductTypes = Arrays.asList(template.getProductType());

                // 通常通りテンプレートを同期
                syncAllTemplateData(false);
            }

        } else {
            // テンプレート選択用

            if (!CommonUtils.isNull(intent)) {
                // 商品タイプを設定
                mProductTypes = AppUtil.convertStringToList(getIntent().getStringExtra(
                        EXTRA_KEY_PRODUCT_TYPE));
                // An empty conversion result, for example from a missing extra, is replaced by the
                // photobook IDs so later DB queries always have a type filter.
                if (mProductTypes.size() == 0) {
                    // 商品タイプがない場合はフォト
                    mProductTypes = MagSettings.ProductType.PHOTOBOOK.getProductIds();
                }
            }

            // These tests use equals, so the list must match a product's ID list exactly;
            // onCreateOptionsMenu and onActivityResult use containsAll for four-face and display
            // panel instead.
            if (MagSettings.ProductType.FOURFACE_PHOTOBOOK.getProductIds().equals(mProductTypes)
                    || MagSettings.ProductType.DISPLAY_PANEL.getProductIds().equals(mProductTypes)
                    || MagSettings.ProductType.MUG.getProductIds().equals(mProductTypes)) {
                // フォーフェイス、マグカップ、立体パネルはタブなし
                mCurrentFragmentIndex = TAB_ALL;

                // With the tab bar hidden, TAB_ALL makes setTabPosition later select the NEW tab,
                // which then shows every template for the product type.
                findViewById(R.id.tab_layout).setVisibility(View.GONE);
            }

            // 通常通りテンプレートを同期
            syncAllTemplateData(false);
        }
    }

    /**
     * 業務用テンプレートから戻ってきた時に呼び出されるメソッド
     * 
     * @param data
     * @throws AppException
     */
    private void backFromDLBizTemplate(Intent data) throws AppException {

        // A null result intent skips the insert entirely and falls back to the category tab before
        // the full sync.
        if (!CommonUtils.isNull(data)) {
            // The returned template is the one serialized under EXTRA_KEY_BIZ_TEMPLATE_DATA by the
            // billing screen's result.
            TemplateData template = (TemplateData) data
                    .getSerializableExtra(EXTRA_KEY_BIZ_TEMPLATE_DATA);

            // 商品タイプを設定
            mProductTypes = AppUtil.convertStringToList(data
                    .getStringExtra(EXTRA_KEY_PRODUCT_TYPE));
            // Same empty-list fallback as in onCreate, so the later DB filters never get an empty
            // type list.
            if (mProductTypes.size() == 0) {
                // 商品タイプがない場合はフォト
                mProductTypes = MagSettings.ProductType.PHOTOBOOK.getProductIds();
            }

            // リリースIDが0の場合、最新を取得する
            if (template.getReleaseId() == 0) {
                // A release ID of 0 is replaced by the newest release ID in the DB before the
                // template is stored.
                template.setReleaseId(getLastReleaseIdFromDB());
            }

            // 業務用テンプレートは挿入します
            insertTemplateData(template);

            // マイアイテムタブを選択状態に
            mCurrentFragmentIndex = TAB_MYITEM;
        } else {
            // データがない場合はカテゴリを表示させておく
            mCurrentFragmentIndex = TAB_CATEGORY;
        }

        // テンプレートの全体同期
        syncAllTemplateData(true);
    }

    /**
     * 業務用テンプレートの挿入
     * 
     * @param template
     * @throws AppException
     */
    private void insertTemplateData(TemplateData template) throws AppException {
        // 対象テンプレートをDBへ挿入
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        // Writes the business template row so the following full sync and getMyItemsFromDB can see
        // it.
        dao.storeTemplateData(template);
    }

    /**
     * テンプレートファイルが存在するか否かを返す
     * 
     * @param templateId
     * @return
     */
    private boolean existTemplate(String templateId) {
        // The template folder path is the save directory with the template ID appended; for ID T1
        // it is the save directory followed by /T1.
        Uri dirPath = AppUtil.getSaveTemplateDirPath(getApplicationContext());

        Uri baseDir;
        baseDir = Uri.withAppendedPath(dirPath, templateId);
        // Only the path component of the Uri is used to build the File.
        File f = new File(baseDir.getPath());

        // Returns true only when that path exists on disk, whatever the DB holds.
        if (!f.exists()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * すべてのテンプレートを更新
     * 
     * @param dlOmakeTemplateFlag ネットワーク未接続時にエラーダイアログを表示するかのフラグ
     */
    private void syncAllTemplateData(boolean dlOmakeTemplateFlag) {
        // ネットワークチェック
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            // Offline, handleNetworkError decides between going to the top screen and building the
            // layout from cached DB data; the flag controls only whether an error dialog is shown
            // as well.
            handleNetworkError(dlOmakeTemplateFlag);
            return;
        }

        // すべてのテンプレートを更新
        LOGGER.d("sync all template");
        // mStart is the start of the timing that syncBillingData reports when the whole chain
        // finishes.
        mStart = System.currentTimeMillis();

        // 初回同期時のトラッキング用フラグ 同期するのに時間が必要なためここで取得
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        try {
            // The first-sync flag becomes the label of the speed report sent in syncBillingData,
            // so it is read before this sync changes the DB.
            mFirstSyncFlagForTracking = dao.isFirstTemplateSync(mClientContent.getClientId(),
                    mClientContent.getContentId());
        } catch (AppException e) {
            // 解析
            TRACKER.send(Report.exception(e));
            // A failure here is only reported to analytics; the sync still continues with the flag
            // treated as not first.
            errFire(e);

            mFirstSyncFlagForTracking = false;
        }

        // This progress dialog stays up through the whole chain and is dismissed in
        // syncBillingData's success callback.
        showProgress(getString(R.string.S3342));
        // Calls the listener-taking overload with the same name; only its success moves on to
        // syncing templates that still need updating.
        syncAllTemplateData(new EventListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                syncUpdateTemplateData();
            }

            @Override
            public void onFailed(BaseAppException e) {
                handleError(R.string.ErrMsg, e, true);
                return;
            }
        });
    }

    /**
     * 業務用テンプレートを更新
     * 
     * @param templateId 業務用テンプレートID
     */
    private void syncBizTemplateData(String templateId) {
        // 業務用テンプレートを更新
        LOGGER.d("sync biz template "+templateId);

        // Offline, the error dialog is always requested here, since there is no local copy of this
        // template to fall back on.
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            handleNetworkError(true);
            return;
        }

        // 当該のテンプレートデータを削除
        deletePageConf(templateId);

        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());

        // The template's page configuration was deleted just before, so the server copy replaces
        // it. The four callbacks cover success, an error with an exception, a plain failure and a
        // Volley error, each mapped to its own error code.
        dao.syncTemplateDataById(templateId, new NetworkEventListener<TemplateData>() {

            @Override
            public void onSuccessful(TemplateData result) {
                // A non-null result sets the product types from the template and opens billing
                // with REQUEST_BIZ_TEMPLATE; onActivityResult then hands the result to
                // backFromDLBizTemplate.
                if (!CommonUtils.isNull(result)) {
                    // 商品タイプを設定
                    mProductTypes = Arrays.asList(result.getProductType());

                    // 購入確認画面に飛ぶ
                    startBillingActivity(result, "action_biz_template",
                            REQUEST_BIZ_TEMPLATE);
                } else {
                    // テンプレートデータが取得できない場合
                    AppException e = new AppException(ErrorCode.E013320);
                    // Every failure on this path goes to the top screen, because no template list
                    // has been built yet for the user to stay on.
                    handleErrorToTop(R.string.ErrMsg, e);
                    return;
                }
            }

            @Override
            public void onFailed(BaseAppException e) {
                handleErrorToTop(R.string.ErrMsg, e);
                return;
            }

            @Override
            public void onFailed() {
                AppException e = new AppException(ErrorCode.E013305);
                handleErrorToTop(R.string.ErrMsg, e);
                return;
            }

            @Override
            public void onVolleyError() {
                AppException e = new AppException(ErrorCode.E013314);
                handleErrorToTop(R.string.ErrMsg, e);
                return;
            }
        });
    }

    /**
     * テンプレートを更新
     */
    private void syncUpdateTemplateData() {
        // ネットワークチェック
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            // Network is checked again because each step of the chain runs later, in a callback.
            handleNetworkError(true);
            return;
        }

        // 未同期のデータを同期
        syncNeedUpdateTemplateData(new EventListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                try {
                    // カテゴリを同期
                    syncCategory();
                } catch (AppException e) {
                    handleError(R.string.ErrMsg, e, true);
                    return;
                }
            }

            @Override
            public void onFailed(BaseAppException e) {
                handleError(R.string.ErrMsg, e, true);
                return;
            }
        });
    }

    /**
     * カテゴリ情報を更新
     * 
     * @throws AppException
     */
    private void syncCategory() throws AppException {
        // カテゴリ情報を同期
        LOGGER.d("sync category");
        // Offline, handleNetworkError with true shows the dialog and, when synced data exists,
        // builds the layout from the DB.
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            handleNetworkError(true);
            return;
        }

        // カテゴリを同期
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        // On success the chain continues to the cover check. Plain failures use handleError, while
        // a Volley error goes to the top screen.
        dao.syncCategoryData(new NetworkEventListener<Void>() {
            @Override
            public void onSuccessful(Void result) {
                // 成功
                LOGGER.d("sync category success");
                List<TemplateData> allTemplate;
                try {
                    // 不足しているカバー画像を確認するため全テンプレートを取得
                    allTemplate = getAllTemplatesFromDB(null, false);
                } catch (AppException e) {
                    AppException ne = new AppException(ErrorCode.E013312);
                    handleError(R.string.ErrMsg, ne, true);
                    return;
                }
                // When the cover check fails, the error is shown as for the other steps here.
                checkLackedTemplateCover(allTemplate, new EventListener<List<String>>() {
                    @Override
                    public void onSuccess(List<String> list) {
                        syncTemplateCovers(list);
                    }

                    @Override
                    public void onFailed(BaseAppException e) {
                        handleError(R.string.ErrMsg, e, true);
                    }
                });
            }

            @Override
            public void onFailed(BaseAppException e) {
                // 失敗
                LOGGER.d("sync category failed");
                
                // Category failures end the chain here, so the layout is not built.
                handleError(R.string.ErrMsg, e, true);
            }

            @Override
            public void onFailed() {
                // 失敗
                AppException e = new AppException(ErrorCode.E013306);
                handleError(R.string.ErrMsg, e, true);
            }

            @Override
            public void onVolleyError() {
                // 失敗
                AppException e = new AppException(ErrorCode.E013315);
                // A Volley error during the category sync leaves the screen for the top screen.
                handleErrorToTop(R.string.ErrMsg, e);
            }
        });
    }

    /**
     * 商品データを更新
     */
    private void syncPrintProductData() {
        // ネットワーク接続していない場合は何もしない
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            // Offline, the product sync is silently skipped, unlike the template steps, which all
            // report a network error.
            return;
        }

        PrintProductDao dao = PrintProductDao.getWritable(getApplicationContext());
        // Success needs no action, as nothing on this screen waits for the product data.
        dao.syncProductsData(new NetworkEventListener<Void>() {
            @Override
            public void onSuccessful(Void result) {
            }

            @Override
            public void onFailed() {
                // 失敗
                LOGGER.d("sync products failed");
                AppException e = new AppException(ErrorCode.E013318);
                handleError(R.string.ErrMsg, e, false);
            }

            @Override
            public void onFailed(BaseAppException e) {
                // 失敗
                LOGGER.d("sync products failed");
                handleError(R.string.ErrMsg, e, false);
            }

            @Override
            public void onVolleyError() {
                // 失敗
                LOGGER.d("sync products failed");
                AppException e = new AppException(ErrorCode.E013319);
                handleError(R.string.ErrMsg, e, false);
            }
        });
    }

    /**
     * テンプレートのカバー画像を同期
     */
    private void syncTemplateCovers(List<String> templateIds) {
        // Network is checked again before the covers are downloaded.
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            handleNetworkError(true);
            return;
        }

        // On failure an error is shown but billing data is still synced, so the screen still opens
        // without the synced flag being saved.
        syncTemplateCovers(templateIds, new EventListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // This saved flag is what hasAllData and handleNetworkError later check; it is set
                // only when the cover download succeeds.
                AppUtil.saveTemplateSyncedFlag(getApplicationContext(),
                        mClientContent.getClientId(), mClientContent.getContentId(), true);
                // 購入済商品を更新
                syncBillingData(false);
            }

            @Override
            public void onFailed(BaseAppException e) {
                handleError(R.string.ErrMsg, e, false);
                // 続行して問題ないので購入済商品を更新
                syncBillingData(false);
            }
        });
    }

    /**
     * 購入済商品を更新
     *
     * @param googleFlag true: 購入処理
     */
    private void syncBillingData(final boolean googleFlag) {
        // googleFlag true comes from the manual sync dialog; false comes from the normal chain and
        // from returning from billing.
        LOGGER.d("sync billing data");
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            handleNetworkError(true);
            return;
        }

        // 購入処理の場合にダイアログを表示
        if (googleFlag) {
            // The normal chain already shows progress from syncAllTemplateData, so a dialog is
            // only shown for the manual purchase sync.
            showProgress(null);
        }
        
        syncBillingData(new EventListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The purchase path continues to syncPurchaseInfo, which runs the full template
                // sync again; only the normal path builds the layout here.
                if (googleFlag) {
                    // 購入処理の場合は購入情報を同期
                    syncPurchaseInfo();
                } else {
                    // 計測
                    // ネットワーク接続時間
                    mEnd = System.currentTimeMillis();
                    // Elapsed time of the full sync; for mStart 1000 and mEnd 4500 the report gets
                    // 3500 ms.
                    long time = mEnd - mStart;
                    // No report is sent when mStart is 0, for example when this runs after billing
                    // through onActivityResult without a new full sync. A zero or negative elapsed
                    // time is skipped as well.
                    if (mStart != 0 && time > 0) {
                        // The label is one fixed string when this was the first template sync and
                        // "-" otherwise.
                        TRACKER.send(jp.co.lorvevio.android.magazine.analytics.AnalyticsReport.speed(Category.CATEGORY_SPEED_SELECT_TEMPLATE,
                                Action.SPEED_SYNC_TEMPLATE,
                                mFirstSyncFlagForTracking ? "\u521d\u56de" : "-",
                                time));
                    }
                    // Both times are reset so a later call that did not start a full sync sends no
                    // stale timing.
                    mStart = 0;
                    mEnd = 0;

                    dismissProgress();

                    // The layout is built with the tab chosen in onCreate, onActivityResult or
                    // backFromDLBizTemplate.
                    makeLayout(mCurrentFragmentIndex);
                }
            }

            @Override
            public void onFailed(BaseAppException e) {
                handleError(R.string.ErrMsg, e, true);
                return;
            }
        });
    }

    /**
     * 購入情報を同期し、その後テンプレートを同期する
     */
    private void syncPurchaseInfo() {
        LOGGER.d("sync purchase info");
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            handleNetworkError(true);
            return;
        }

        // Success closes this step's progress and runs the full template sync with error dialogs
        // on; that sync shows its own progress and ends by building the layout.
        syncPurchaseInfo(new EventListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                dismissProgress();
                // テンプレートデータを同期する
                syncAllTemplateData(true);
            }

            @Override
            public void onFailed(BaseAppException e) {
                dismissProgress();
                handleError(R.string.ErrMsg, e, true);
                return;
            }
        });

    }

    /**
     * レイアウト生成
     * 
     * @param position ポジション
     */
    private void makeLayout(final int position) {
        // ガイド表示
        setGuide();

        // 初回表示
        if (ActivityStatus.isFirstDisplay(this, 0)) {
            // The guide is shown automatically only when ActivityStatus reports a first display.
            showGuide(true);
        }

        // テンプレートデータ取得
        new GetDBTemplateDataTask(new EventListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Missing data, including a saved synced flag of false, sends the user to the top
                // screen instead of showing empty tabs.
                if (!hasAllData()) {
                    // 同期ができていない場合は取得できない
                    AppException e = new AppException(ErrorCode.E013316);
                    handleErrorToTop(R.string.ErrMsg, e);
                    return;
                }

                // createTab only sets up the toolbar and listener; selecting the tab in
                // setTabPosition is what triggers tabSelected and the fragment swap.
                createTab();

                setTabPosition(position);
            }

            @Override
            public void onFailed(BaseAppException e) {
                handleError(R.string.ErrMsg, e, true);
                return;
            }
        }).execute();
    }

    /**
     * DBからテンプレートデータを取得
     * {@link SelectTemplateBaseActivity#getTemplateDataFromDB()}のオーバライドメソッド
     */
    @Override
    protected void getTemplateDataFromDB() throws AppException {

        // Every list is filtered by mProductTypes, while the release ID is read per client and
        // content. All five fields must be non-null, and the release ID non-zero, for hasAllData
        // to pass.
        mAllTemplate = getAllValidTemplatesFromDB(mProductTypes);
        mMyItem = getMyItemsFromDB();
        mCategory = getCategoryFromDB();
        mRecommend = getRecommendFromDB();
        mLastReleaseId = getLastReleaseIdFromDB();
    }

    /**
     * カテゴリ一覧を内部DBから取得
     * 
     * @return カテゴリリスト
     * @throws AppException
     */
    private List<TemplateCategory> getCategoryFromDB() throws AppException {
        // Returns categories for the current product types.
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        return dao.getAllCategory(mProductTypes, false);
    }

    /**
     * おすすめ一覧を内部DBから取得
     * 
     * @return おすすめリスト
     * @throws AppException
     */
    private List<TemplateCategory> getRecommendFromDB() throws AppException {
        // Returns recommendation groups for the current product types.
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        return dao.getAllRecommend(mProductTypes);
    }

    /**
     * マイアイテム生成
     *
     * @return マイアイテムテンプレートデータリスト
     * @throws AppException
     */
    private List<TemplateData> getMyItemsFromDB() throws AppException {
        // Reads every template for the current types, then keeps a subset for the My Item tab.
        List<TemplateData> allTemplate = getAllTemplatesFromDB(mProductTypes, false);
        List<TemplateData> myItem = new ArrayList<>();
        for (TemplateData data : allTemplate) {
            // For example, of three templates with billing 1, billing 0 downloaded, and billing 0
            // not downloaded, the first two are kept.
            if (data.getBilling() == 1) {
                // 課金フラグが1のテンプレートはマイアイテムに追加
                myItem.add(data);
            } else {
                // それ以外はダウンロードされている場合にマイアイテムに格納
                if (checkTemplateExist(data.getTemplateId())) {
                    myItem.add(data);
                }
            }
        }
        return myItem;
    }

    /**
     * 最新リリースソースIDを取得
     * 
     * @return リリースソースID
     * @throws AppException
     */
    private int getLastReleaseIdFromDB() throws AppException {
        // The newest release ID for the client and content; hasAllData treats 0 as not synced.
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        int releaseId = dao.getNewestReleaseId(mClientContent.getClientId(), mClientContent.getContentId());
        return releaseId;
    }

    /**
     * 同期が行われたか確認します
     * 
     * @return 同期の有無 true:同期あり
     */
    private boolean hasAllData() {
        // Checks run in order and stop at the first missing piece, logging which one it was.
        if (!AppUtil.getTemplateSyncedFlag(getApplicationContext(),
                mClientContent.getClientId(), mClientContent.getContentId())) {
            // 同期ができていない場合は戻す
            LOGGER.d("not synced at this version");
            return false;
        }
        if (CommonUtils.isNull(mAllTemplate)) {
            LOGGER.d("no mAllTemplate data");
            return false;
        }
        if (CommonUtils.isNull(mMyItem)) {
            LOGGER.d("no mMyItem data");
            return false;
        }
        if (CommonUtils.isNull(mCategory)) {
            LOGGER.d("no mCategory data");
            return false;
        }
        if (CommonUtils.isNull(mRecommend)) {
            LOGGER.d("no mRecommend data");
            return false;
        }
        // A release ID of 0 counts as missing, so a DB without any release fails the check and
        // makeLayout leaves for the top screen.
        if (mLastReleaseId == 0) {
            LOGGER.d("no mLastReleaseId data");
            return false;
        }

        return true;
    }

    /**
     * タブ生成
     */
    private void createTab() {
        // ActionBar生成
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // setSupportActionBar has just been given the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        TabLayout mTabLayout = findViewById(R.id.tab_layout);
        // makeLayout can run several times (after deletion, on network errors, after billing), so
        // old listeners are cleared first; otherwise one selection would swap the fragment once
        // per listener.
        mTabLayout.clearOnTabSelectedListeners();

        // タブが選択された時のリスナー
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // The tab position is used directly as the tab ID, which relies on the tabs being
                // laid out in the TAB_ constants' order.
                tabSelected(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // 選択前だった時
            }

            // Reselecting also rebuilds the fragment, so when makeLayout selects the tab that is
            // already selected, the fragment still gets the freshly loaded lists.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // すでに選択中
                tabSelected(tab.getPosition());
            }
        });
    }

    /**
     * タブの選択処理
     * 
     * @param position 現在選択された場所
     */
    private void tabSelected(int position) {
        // Only positions 0 to 3 are stored; any other position leaves the current index as it is
        // and hits the default case.
        if (position >= TAB_MYITEM && position <= TAB_RECOMMEND) {
            mCurrentFragmentIndex = position;
        }

        switch (position) {
            case TAB_MYITEM:
                // Each tab choice is reported twice, to the Analytics tracker and through fire,
                // then the fragment for that tab is built from the current fields.
                TRACKER.send(jp.co.lorvevio.android.magazine.analytics.AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.SELECT_TAB_MYITEM,
                        "-"));
                fire(jp.co.lorvevio.android.magazine.analytics.Category.CATEGORY_SELECT_TEMPLATE, jp.co.lorvevio.android.magazine.analytics.Action.SELECT_TAB_MYITEM);
                replaceFragment(getMyItemFragment());
                break;
            case TAB_ALL:
                TRACKER.send(jp.co.lorvevio.android.magazine.analytics.AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.SELECT_TAB_NEW,
                        "-"));
                fire(jp.co.lorvevio.android.magazine.analytics.Category.CATEGORY_SELECT_TEMPLATE, jp.co.lorvevio.android.magazine.analytics.Action.SELECT_TAB_NEW);
                replaceFragment(getNewsFragment());
                break;
            case TAB_CATEGORY:
                TRACKER.send(jp.co.lorvevio.android.magazine.analytics.AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.SELECT_TAB_CATEGORY,
                        "-"));
                fire(jp.co.lorvevio.android.magazine.analytics.Category.CATEGORY_SELECT_TEMPLATE, jp.co.lorvevio.android.magazine.analytics.Action.SELECT_TAB_CATEGORY);
                replaceFragment(getCategoryFragment());
                break;
            case TAB_RECOMMEND:
                TRACKER.send(jp.co.lorvevio.android.magazine.analytics.AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.SELECT_TAB_RECOMMEND,
                        "-"));
                fire(jp.co.lorvevio.android.magazine.analytics.Category.CATEGORY_SELECT_TEMPLATE, jp.co.lorvevio.android.magazine.analytics.Action.SELECT_TAB_RECOMMEND);
                replaceFragment(getRecommendFragment());
                break;
            default:
                break;
        }
    }

    /**
     * タブ選択
     * 
     * @param position 現在地
     */
    private void setTabPosition(int position) {
        ((TabLayout)findViewById(R.id.tab_layout)).getTabAt(position).select();
    }

    /**
     * ハンドラ経由でフラグメントを置き換えるメソッド
     * 
     * @param fragments 置き換えるフラグメント
     */
    private void replaceFragment(final Fragment fragments) {
        // The transaction is posted rather than run at once, so the checks below are made when it
        // actually runs. A replace committed after onSaveInstanceState throws
        // IllegalStateException, so while mCommitable is false the fragment is kept and replaced
        // again in onResume.
        mHandler.post(new Runnable() {
            // The run happens later on the main thread, so the state checks below reflect the
            // moment of the commit, not of the request.
            public void run() {
                // 破棄中なら処理を行わない
                if (isFinishing()) {
                    // A finishing activity skips the swap and does not keep it pending.
                    return;
                }

                if (!mCommitable) {
                    // 処理を行わない
                    mPendingFragment = fragments;
                    return;
                }

                // The pending fragment is cleared before committing, so onResume does not replay a
                // swap that has already happened.
                mPendingFragment = null;
                // Every tab uses the same container, so each replace removes the previous tab's
                // fragment.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.select_templates_fr_0, fragments).commit();
            }
        });
    }

    /**
     * マイアイテムフラグメントを作成
     * 
     * @return マイアイテムフラグメント
     */
    private Fragment getMyItemFragment() {
        // The cast holds because getMyItemsFromDB builds an ArrayList.
        Fragment f = MyItemFragment.newInstance((ArrayList<TemplateData>)mMyItem);
        return f;
    }

    /**
     * NEWフラグメントを作成
     * 
     * @return NEWフラグメント
     */
    private Fragment getNewsFragment() {
        // -1 is the default when the launching intent carried no category ID.
        final int categoryId = getIntent().getIntExtra(EXTRA_KEY_CATEGORY_ID, -1);
        TemplateCategory selectedCategory = null;
        List<TemplateData> allTemplates = mAllTemplate;
        MagSettings.MyItemFragmentType type = MagSettings.MyItemFragmentType.OTHERS;

        // With a matching category, the tab shows only that category's templates and uses the
        // FOURFACE type; without a match it shows all valid templates with the OTHERS type.
        if (categoryId != -1) {
            // カテゴリIDが設定されているときはそのカテゴリを探してDataを置き換える
            for (TemplateCategory category : mCategory) {
                if (category.getId() == categoryId) {
                    selectedCategory = category;
                    break;
                }
            }

            if (!CommonUtils.isNull(selectedCategory)) {
                allTemplates = selectedCategory.getTemplates();
                type = MagSettings.MyItemFragmentType.FOURFACE;
            }
        }

        // The product type then overrides the choice: types within the display panel IDs give
        // FOURFACE and types within the mug IDs give MUG, even when a category was found.
        if (MagSettings.ProductType.DISPLAY_PANEL.getProductIds().containsAll(mProductTypes)) {
            type = MagSettings.MyItemFragmentType.FOURFACE;
        } else if (MagSettings.ProductType.MUG.getProductIds().containsAll(mProductTypes)) {
            type = MagSettings.MyItemFragmentType.MUG;
        }

        // The newest release ID is passed along with the list and the chosen type.
        Fragment f = NewsFragment.newInstance((ArrayList<TemplateData>)allTemplates, mLastReleaseId, type);

        return f;
    }

    /**
     * カテゴリフラグメントを作成
     * 
     * @return カテゴリフラグメント
     */
    private Fragment getCategoryFragment() {
        // The category list is passed as loaded by getCategoryFromDB.
        Fragment f = CategoryFragment.newInstance((ArrayList<TemplateCategory>)mCategory);
        return f;
    }

    /**
     * おすすめフラグメントを作成
     * 
     * @return おすすめフラグメント
     */
    private Fragment getRecommendFragment() {
        // Arguments are set in a Bundle by hand rather than through a factory method, under the
        // key shown.
        Fragment f = new RecommendFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("arg_recommend_data", (ArrayList<TemplateCategory>)mRecommend);
        f.setArguments(bundle);
        return f;
    }

    /**
     * MyItemフラグメントでテンプレートをクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.MyItemFragment.MyItemFragmentListener}
     * の実装
     * 
     * @param data テンプレートデータ
     */
    @Override
    public final void onClickMyItemTemplate(TemplateData data) {
        // Clicks from every tab and from the detail dialog go through onClickTemplate, so the
        // download, re-download and edit rules are the same everywhere.
        onClickTemplate(data);
    }

    /**
     * MyItemフラグメントでテンプレートをロングクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.MyItemFragment.MyItemFragmentListener}
     * の実装
     * 
     * @param data テンプレートデータ
     */
    @Override
    public final void onLongClickMyItemTemplate(TemplateData data) {
        // Long clicks from every tab go to the same list dialog from the base class.
        onLongClickTemplate(data);
    }

    /**
     * Newsフラグメントでテンプレートをクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.NewsFragment.NewsFragmentListener}
     * の実装
     * 
     * @param data テンプレートデータ
     */
    @Override
    public final void onClickNewsTemplate(TemplateData data) {
        onClickTemplate(data);
    }

    /**
     * Newsフラグメントでテンプレートをロングクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.NewsFragment.NewsFragmentListener}
     * の実装
     * 
     * @param data テンプレートデータ
     */
    @Override
    public final void onLongClickNewsTemplate(TemplateData data) {
        onLongClickTemplate(data);
    }

    /**
     * カテゴリフラグメントでカテゴリのラベルをクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.CategoryFragment.CategoryFragmentListener}
     * の実装
     * 
     * @param templates テンプレートデータのリスト
     */
    @Override
    public final void onClickCategoryLabel(List<TemplateData> templates) {
        // Category and recommendation labels both open the same detail dialog with the label's
        // templates.
        showCategoryDetail(templates);
    }

    /**
     * カテゴリフラグメントでテンプレートをクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.CategoryFragment.CategoryFragmentListener}
     * の実装
     * 
     * @param data テンプレートデータ
     */
    @Override
    public final void onClickCategoryTemplate(TemplateData data) {
        onClickTemplate(data);
    }

    /**
     * カテゴリフラグメントでテンプレートをロングクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.CategoryFragment.CategoryFragmentListener}
     * の実装
     * 
     * @param data テンプレートデータ
     */
    @Override
    public final void onLongClickCategoryTemplate(TemplateData data) {
        onLongClickTemplate(data);
    }

    /**
     * おすすめフラグメントでカテゴリのラベルをクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.RecommendFragment.RecommendFragmentListener}
     * の実装
     * 
     * @param templates テンプレートデータのリスト
     */
    @Override
    public final void onClickRecommendLabel(List<TemplateData> templates) {
        // Uses the same dialog as the category tab, so mDialogFragment holds whichever was opened
        // last.
        showCategoryDetail(templates);
    }

    /**
     * おすすめフラグメントでテンプレートをクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.RecommendFragment.RecommendFragmentListener}
     * の実装
     * 
     * @param data テンプレートデータ
     */
    @Override
    public final void onClickRecommendTemplate(TemplateData data) {
        onClickTemplate(data);
    }

    /**
     * おすすめフラグメントでテンプレートをロングクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.RecommendFragment.RecommendFragmentListener}
     * の実装
     * 
     * @param data テンプレートデータ
     */
    @Override
    public final void onLongClickRecommendTemplate(TemplateData data) {
        onLongClickTemplate(data);
    }

    /**
     * カテゴリ詳細フラグメントでテンプレートをクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.CategoryDetailFragment.CategoryDetailFragmentListener}
     * の実装
     * 
     * @param data テンプレートデータ
     */
    @Override
    public final void onClickCategoryDetailTemplate(TemplateData data) {
        // The detail dialog is closed first so it is not left open above the billing or editing
        // screen.
        if (!CommonUtils.isNull(mDialogFragment)) {
            mDialogFragment.dismiss();
        }
        onClickTemplate(data);
    }

    /**
     * カテゴリ詳細フラグメントでテンプレートをロングクリックしたときのリスナー
     * {@link jp.co.lorvevio.android.magazine.fragment.CategoryDetailFragment.CategoryDetailFragmentListener}
     * の実装
     * 
     * @param data テンプレートデータ
     */
    @Override
    public final void onLongClickCategoryDetailTemplate(TemplateData data) {
        // Long clicks keep the detail dialog open beneath the list dialog; templateDeleted closes
        // it if a deletion follows.
        onLongClickTemplate(data);
    }

    /**
     * テンプレートをクリックしたときの処理
     * 
     * @param data テンプレートデータ
     */
    private void onClickTemplate(TemplateData data) {
        // 未ダウンロードのテンプレートは、購入画面に移動してダウンロード
        if (!checkTemplateExist(data.getTemplateId())) {
            // Templates whose folder does not exist go to billing, which downloads them; the
            // result comes back as REQUEST_USUAL_TEMPLATE.
            TRACKER.send(jp.co.lorvevio.android.magazine.analytics.AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.MOVE_TO_BILLING_TEMPLATE,
                    "\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8ID\uff1a" + data.getTemplateId()));
            fire(jp.co.lorvevio.android.magazine.analytics.Category.CATEGORY_SELECT_TEMPLATE, jp.co.lorvevio.android.magazine.analytics.Action.MOVE_TO_BILLING_TEMPLATE, getString(R.string
                            .f_template_id),
                    data.getTemplateId());

            startBillingActivity(data, "action_usual_template",
                    REQUEST_USUAL_TEMPLATE);
            return;
        }

        // A downloaded template that needs a new download asks first; afterSyncTemplate and
        // refusedSyncTemplate below both continue into startBrowseTemplate.
        if (data.isRequiredReDownload()) {
            // 再ダウンロードが必要な場合は確認ダイアログを表示
            showConfirmReDownloadDialog(data, null);
            return;
        }

        // 編集開始画面へ
        startBrowseTemplate(data);
    }

    /**
     * テンプレートをロングクリックしたときの処理
     * 
     * @param data テンプレートデータ
     */
    private void onLongClickTemplate(TemplateData data) {
        // The dialog comes from the base class and gets the long-clicked template.
        new SelectTemplateBaseActivity.ListDialog(data).show();
    }

    /**
     * 購入画面を起動
     * 
     * @param templateData テンプレートデータ
     * @param action 起動要因
     * @param requestCode リクエストコード
     */
    private void startBillingActivity(TemplateData templateData, String action, int requestCode) {
        // Builds the preview URL from the server root and preview path, then the template ID; for
        // ID T1 the result is that base followed by /T1?locale= and the device locale string.
        Uri uri = Uri.parse(ServerUriFactory.getString(getString(R.string.root_uri_key), getString(R.string.template_preview)));
        uri = Uri.withAppendedPath(uri, templateData.getTemplateId());

        StringBuilder sb = new StringBuilder(uri.toString());
        sb.append("?").append("locale=").append(AsunaroUtils.getLocaleString(getApplicationContext()));

        // The action string tells the billing screen whether this is a normal or a business
        // template purchase.
        Intent intent = BillingTemplateActivity.createIntent(getApplicationContext(), action,
                sb.toString(), templateData);
        // The request code decides which branch of onActivityResult handles the return.
        startActivityForResult(intent, requestCode);
    }

    /**
     * カテゴリ詳細ダイアログを表示
     * 
     * @param templates テンプレートデータリスト
     */
    private void showCategoryDetail(List<TemplateData> templates) {
        // Kept in a field so a template click or a deletion can close it later.
        mDialogFragment = new CategoryDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("arg_category_template_data", (ArrayList<TemplateData>)templates);
        mDialogFragment.setArguments(bundle);
        mDialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * テンプレートが削除されたときに呼ばれるメソッド
     * {@link jp.co.lorvevio.android.magazine.activity.SelectTemplateBaseActivity#templateDeleted()}
     * のオーバライドメソッド
     */
    @Override
    protected void templateDeleted() {

        // A deletion may come from inside the detail dialog, which is closed because its list
        // still holds the deleted template.
        if (!CommonUtils.isNull(mDialogFragment)) {
            mDialogFragment.dismiss();
        }

        // The layout is rebuilt from the DB only; no network sync runs after a deletion.
        Toast.makeText(getApplicationContext(), R.string.S3315, Toast.LENGTH_SHORT).show();

        // 選択中のタブで再描画
        makeLayout(mCurrentFragmentIndex);
    }

    /**
     * 同期処理を実行させる問い合わせダイアログを表示する
     */
    private void showConfirmSyncDialog() {
        // Only the positive button starts the sync, which runs billing, purchase info and then the
        // full template sync; Cancel does nothing.
        new MaterialDialog.Builder(this).title(R.string.InfoDialogTitle).content(R.string.S3334)
                .positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // 購入済商品を同期
                syncBillingData(true);
            }
        }).negativeText(R.string.Cancel).show();
    }

    /**
     * ネットワークエラーハンドリング
     * 
     * @param dlOmakeTemplateFlag エラーダイアログを表示するかのフラグ
     */
    private void handleNetworkError(boolean dlOmakeTemplateFlag) {
        // Used for every network error here, whether the user goes to the top screen or stays.
        AppException ae = new AppException(ErrorCode.E013301);

        try {

            // 同期済みでない場合はホームに戻す
            boolean templateSyncedFlag = AppUtil.getTemplateSyncedFlag(getApplicationContext(),
                    mClientContent.getClientId(), mClientContent.getContentId());
            TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
            boolean isFirstSync = dao.isFirstTemplateSync(mClientContent.getClientId(),
                    mClientContent.getContentId());
            // For example, offline on a later visit with the synced flag true and a DAO answer of
            // not first, the layout is built from cached DB data; offline before any completed
            // sync, the user goes to the top screen.
            if (!templateSyncedFlag || isFirstSync) {
                handleErrorToTop(R.string.NetworkErr, ae);
                return;
            }

            // The dialog is only an extra notice; the layout below is built either way.
            if (dlOmakeTemplateFlag) {
                // フラグが立っている場合だけエラーダイアログを出す
                handleError(R.string.NetworkErr, ae, false);
            }
            // Rebuilds the tabs from what the DB already holds, with the current tab index.
            makeLayout(mCurrentFragmentIndex);
        } catch (AppException e) {
            // ネットワークが無い＋DBの情報に不備のためホームに戻す
            handleErrorToTop(R.string.NetworkErr, ae);
            // 解析
            TRACKER.send(Report.exception(e));
            errFire(e);
        }
    }

    /**
     * 操作ガイドの浮き出し表示を切り替え、切り替え後の状態に変更する。
     */
    private void switchGuide() {

        // Toggles on the container's current visibility and reports which way it switched.
        if (findViewById(R.id.select_templates_guide_container).getVisibility() == View.VISIBLE) {
            showGuide(false);
            TRACKER.send(jp.co.lorvevio.android.magazine.analytics.AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.HIDE_GUIDE,
                    "\u30a2\u30af\u30b7\u30e7\u30f3\u30d0\u30fc"));
        } else {
            showGuide(true);
            TRACKER.send(jp.co.lorvevio.android.magazine.analytics.AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.SHOW_GUIDE,
                    "\u30a2\u30af\u30b7\u30e7\u30f3\u30d0\u30fc"));
        }
    }

    /**
     * 操作ガイドの浮き出しをする
     * 
     * @param isShow true:表示する false:表示しない
     */
    private void showGuide(boolean isShow) {

        // The container must be in the layout, as every guide method looks it up by ID without a
        // null check.
        View guideImage = findViewById(R.id.select_templates_guide_container);

        if (isShow) {

            guideImage.setVisibility(View.VISIBLE);

            /* 戻るキーを受け取れるようにフォーカスを移す。 */
            guideImage.setFocusableInTouchMode(true);
            // Focus lets the key listener from setGuide see the back key while the guide is shown.
            guideImage.requestFocus();

        } else {
            guideImage.setVisibility(View.GONE);
        }

    }

    /**
     * ガイドを表示させるViewのイベントをセットする。
     */
    private void setGuide() {

        final View guideImage = findViewById(R.id.select_templates_guide_container);

        // A tap anywhere on the guide hides it.
        guideImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGuide(false);
            }
        });

        guideImage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back pressed while the guide is visible hides it and consumes the key. In every
                // other case false is returned, so the back key reaches onBackPressed.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (guideImage.getVisibility() == View.VISIBLE) {
                        guideImage.setVisibility(View.GONE);
                        return true;
                    }
                }
                return false;
            }
        });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_templates, menu);
        // The guide menu item is hidden for four-face, display panel and mug types; the first two
        // use containsAll, the mug test uses equals.
        if (MagSettings.ProductType.FOURFACE_PHOTOBOOK.getProductIds().containsAll(mProductTypes)
                || MagSettings.ProductType.DISPLAY_PANEL.getProductIds().containsAll(mProductTypes)
                || MagSettings.ProductType.MUG.getProductIds().equals(mProductTypes)) {
            menu.findItem(R.id.action_template_guide).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so the selection is treated as handled even for items not listed
        // here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            TRACKER.send(jp.co.lorvevio.android.magazine.analytics.AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.BACK_TO_TOP,
                    "\u30a2\u30af\u30b7\u30e7\u30f3\u30d0\u30fc"));
            // The loaded lists are dropped before leaving, so nothing reads them after the jump
            // home.
            mAllTemplate = null;
            mMyItem = null;
            mCategory = null;
            mRecommend = null;
            AppUtil.backToHome(this);
        } else if (id == R.id.action_purchased_sync) {
            // 同期
            if (!NetworkUtils.isConnected(getApplicationContext())) {
                // The manual sync never starts offline; only an error dialog is shown.
                AppException e = new AppException(ErrorCode.E013301);
                handleError(R.string.NetworkErr, e, false);
            } else {
                showConfirmSyncDialog();
            }
        } else if (id == R.id.action_template_guide) {
            switchGuide();
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arrive only from the billing screen started by startBillingActivity, told apart
        // by request code.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_USUAL_TEMPLATE:
                // A cancelled or failed purchase leaves the screen as it is.
                if (resultCode != RESULT_OK)
                    return;

                // The tab bar may be hidden for these types, so the NEW tab is chosen for them and
                // My Item for all others, where the new template appears.
                if (MagSettings.ProductType.FOURFACE_PHOTOBOOK.getProductIds().containsAll(mProductTypes)
                        || MagSettings.ProductType.DISPLAY_PANEL.getProductIds().containsAll(mProductTypes)
                        || MagSettings.ProductType.MUG.getProductIds().equals(mProductTypes)) {
                    mCurrentFragmentIndex = TAB_ALL;
                } else {
                    // マイアイテムタブを選択状態に
                    mCurrentFragmentIndex = TAB_MYITEM;
                }
                // The tab is selected right away, and syncBillingData then rebuilds the layout
                // with the same index. mStart is 0 at this point, so no speed report is sent.
                setTabPosition(mCurrentFragmentIndex);

                syncBillingData(false);
                break;
            // The result code is not checked on this path; a null intent still leads to a full
            // sync showing the category tab.
            case REQUEST_BIZ_TEMPLATE:
                try {
                    backFromDLBizTemplate(data);
                } catch (AppException e) {
                    handleError(R.string.ErrMsg, e, true);
                }
                break;
            default:
                // Do Nothing
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // From here until onResume or onRestart, replaceFragment keeps swaps pending instead of
        // committing.
        mCommitable = false;

        // 空の場合はキーを入れておく
        if (outState.isEmpty()) {
            // Makes sure the saved bundle is never empty.
            outState.putBoolean("save_key", true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onStart() {
        super.onStart();
        // Runs on every start, including returns from other screens, so losing storage later also
        // ends with an error.
        if (!DeviceUtils.isExternalStorageWriteable()) {
            // 外部ストレージが読めない場合は終了
            handleError(R.string.S3301, new AppException(ErrorCode.E013302), true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onResume() {
        super.onResume();
        // Commits are allowed again, and a swap held back while paused is posted now; it runs
        // after onResume returns.
        mCommitable = true;
        if (!CommonUtils.isNull(mPendingFragment)) {
            replaceFragment(mPendingFragment);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onPause() {
        super.onPause();
        // A swap requested after this point is stored in mPendingFragment instead of being
        // committed.
        mCommitable = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onRestart() {
        super.onRestart();
        // Re-enables commits before onStart and onResume run again.
        mCommitable = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onBackPressed() {
        // QRから起動した場合はホームへ戻す
        if (!CommonUtils.isEmpty(getIntent().getAction())
                && getIntent().getAction().equals(ACTION_QR_TEMPLATE)) {
            // A QR launch goes straight to the home screen instead of the previous screen.
            AppUtil.backToHome(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * テンプレート編集を始める
     * @param template 選ばれたテンプレート
     */
    private void startBrowseTemplate(TemplateData template) {
        // For the SIZE2L product type the user first picks a layout method in a dialog; every
        // other type opens the editor directly.
        if (MagSettings.ProductType.getProductType(mProductTypes) == MagSettings.ProductType.SIZE2L) {
            showSelectLayoutProcessDialog(template);
        } else {
            startNormalBrowseTemplate(template);
        }
    }

    /**
     * 通常のテンプレート編集
     * @param template
     */
    private void startNormalBrowseTemplate(TemplateData template) {
        // Reports the move with the template ID, then opens the editor for that template.
        TRACKER.send(jp.co.lorvevio.android.magazine.analytics.AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.MOVE_TO_BROWSE_MAG,
                "\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8ID\uff1a" + template.getTemplateId()));
        startActivity(BrowseTemplateActivity.createIntent(getApplicationContext(), template));
    }

    /**
     * レイアウト方法選択ダイアログの表示
     * @param template 選択されたテンプレート
     */
    private void showSelectLayoutProcessDialog(TemplateData template) {
        // Kept in a field so onAutoLayoutSelected can close it.
        mLayoutProcessSelectFragment = LayoutProcessSelectFragment.newInstance(template);
        mLayoutProcessSelectFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * オートレイアウトの開始
     */
    private void startAutoLayout(TemplateData template) {
        // Auto layout gets the template ID and the client and content IDs, not the whole template.
        // The analytics event is sent after the screen is started.
        startActivity(AutoLayoutActivity.createIntent(getApplicationContext(), template.getTemplateId(),
                mClientContent.getClientId(), mClientContent.getContentId()));

        TRACKER.send(jp.co.lorvevio.android.magazine.analytics.AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.MOVE_TO_AUTO_LAYOUT,
                "\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8ID\uff1a" + template.getTemplateId()));
    }

    //----------------------------- コールバック -------------------------------//

    @Override
    public void onAutoLayoutSelected(TemplateData templateData) {
        // レイアウト方法選択ダイアログを閉じる
        if (!CommonUtils.isNull(mLayoutProcessSelectFragment)) {
            // The dialog is closed and the field cleared before the auto layout screen starts, so
            // a later call finds no dialog to close.
            mLayoutProcessSelectFragment.dismiss();
        }
        mLayoutProcessSelectFragment = null;
        // ｵｰﾄﾚｲｱｳﾄ開始
        startAutoLayout(templateData);
    }

    /**
     * Called after a confirmed re-download; editing starts with the template passed in.
     */
    @Override
    protected void afterSyncTemplate(TemplateData template) {
        startBrowseTemplate(template);
    }

    /**
     * When the re-download is declined, editing still starts, with the existing copy of the
     * template.
     */
    @Override
    protected void refusedSyncTemplate(TemplateData template) {
        startBrowseTemplate(template);
    }
}
