/*
 * Shows a magazine's pages in a swipeable pager with a page counter and seek bar, and sends the
 * user from there to editing, template page replacement, spread setup, auto layout, four-face
 * creation, sharing, saving, deletion, ordering and ebook billing. onCreate reads the magazine and
 * template from the intent or from saved state, makes sure the template's page configuration
 * exists (syncing it first when it does not), and then init either shows the pager directly or
 * first rebuilds browse images with CreateBrowseImageTask. Results from the screens started with
 * startActivityForResult come back through onActivityResult. There the magazine is reloaded or
 * replaced, autofill runs, the data is saved, and the affected pages' browse images are rebuilt
 * before the pager is created again. With binding 0 the pager order is the reverse of the page
 * order, so every page-based action gets its page through getCurrentPageIndex, while sample
 * magazines skip data loading and hide or block most actions.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.Builder;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CounterAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.GivenPoints;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.MagSettings.ProductType;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.BrowseMagazinePagerAdapter;
import jp.co.lorvevio.android.magazine.adapter.ListDialogAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.ClientContentDao;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.dao.TemplatePageConfDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.provider.BrowseMagazineProvider;
import jp.co.lorvevio.android.magazine.task.CreateBrowseImageTask;
import jp.co.lorvevio.android.magazine.task.PictureExistsCheckTask;
import jp.co.lorvevio.android.magazine.task.SavePageImageFileWithWaterMarkTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.AutofillUtil;
import jp.co.lorvevio.android.magazine.util.CountUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.util.SpreadUtil;
import jp.co.lorvevio.android.magazine.vo.AlbumFragmentDataSingleton;
import jp.co.lorvevio.android.magazine.vo.ClientContent;
import jp.co.lorvevio.android.magazine.vo.DialogListItem;
import jp.co.lorvevio.android.magazine.vo.FourfacebookConf;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePageConf;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class BrowseMagazineActivity extends FirebaseAppCompatActivity implements ViewPager.OnPageChangeListener,
        BrowseMagazinePagerAdapter.OnAppExceptionListener, BrowseMagazinePagerAdapter.OnDoubleClickListener,
        BrowseMagazineProvider.OnClickMenuListener, SeekBar.OnSeekBarChangeListener {

    private static final Logger LOGGER = Logger.getLogger(BrowseMagazineActivity.class, false);

    /**
     * Shared by every instance and fetched once, when the class loads, from the application
     * singleton's default tracker. Every analytics event and exception report in this activity
     * goes through it.
     */
    private static final Tracker TRACKER;
    static {
        // Runs in the static initializer, so AsunaroApplication.getInstance() must already return
        // the application before this class is first touched.
        final AsunaroApplication mApp = AsunaroApplication.getInstance();
        TRACKER = mApp.getDefaultTracker();
    }

    // Extra
    public static final String EXTRA_KEY_MAGAZINE = "extra_key_magazine";
    /**
     * Carried by createResultIntent and read back by fromEdit, which loads the magazine from the
     * database by this id instead of taking a serialized copy.
     */
    public static final String EXTRA_KEY_MAGAZINE_ID = "extra_key_magazine_id";
    /**
     * Used in both directions. It is the start page when this screen is launched, and it is the
     * edited or alerted page in results from the edit and order screens.
     */
    public static final String EXTRA_KEY_PAGENO = "extra_key_page_no";
    /**
     * Written only to the saved-instance Bundle so that getData can restore the TemplateData
     * without querying TemplateDao again.
     */
    public static final String EXTRA_KEY_TEMPLATE = "extra_key_template";
    /**
     * Read by getData with a default of true. The list-taking createIntent overloads pass true and
     * the plain page overload passes false.
     */
    public static final String EXTRA_KEY_CREATE_BROWSE_IMAGES = "extra_key_create_browse_images";
    public static final String EXTRA_KEY_SET_SPREAD = "extra_key_set_spread";
    /**
     * This key and the next one are used only for saved state, so the campaign ids survive
     * re-creation without being read again from the template.
     */
    public static final String EXTRA_KEY_CLT_ID = "extra_key_clt_id";
    public static final String EXTRA_KEY_CONTENT_ID = "extra_key_content_id";
    /**
     * Holds the indices of pages whose browse images must be rebuilt. Launch intents and order
     * results both use it, and fromOrder relies on it being present and non-empty.
     */
    public static final String EXTRA_KEY_LACK = "extra_key_lack";

    /**
     * The request codes below pick the branch in onActivityResult. Code 0 is not declared here but
     * is handled there as the return from sharing.
     */
    private static final int REQUEST_REPLACE = 1;

    private static final int REQUEST_EDIT = 2;

    private static final int REQUEST_ORDER = 3;

    private static final int REQUEST_AUTO_LAYOUT = 4;//L選択へ

    /**
     * REQUEST_ALBUM and REQUEST_IMAGES_MATERIAL can hand off to each other, so a spread picture
     * pick can move back and forth between the album and material screens before
     * updateSpreadPicture runs.
     */
    private static final int REQUEST_ALBUM = 5;
    private static final int REQUEST_IMAGES_MATERIAL = 6;
    private static final int REQUEST_FOURFACE_CRATE = 7;
    /** Action */
    public static final String ACTION_FROM_SELECT_TEMP = "select_temp";
    /**
     * Read back in onBackPressed to pick which SelectMagazineActivity mode to return to once an
     * edit has come back with page 0.
     */
    public static final String ACTION_FROM_SELECT_MAG = "select_mag";
    public static final String ACTION_FROM_SELECT_ORDER = "select_order";
    /**
     * Set by the order screen when its result asks for pages to be rebuilt, which sends
     * onActivityResult to fromOrder.
     */
    public static final String ACTION_LOSS_IMG = "loss_img";
    /**
     * The order result with this action only recreates the pager at the page the result carries,
     * with no data change.
     */
    public static final String ACTION_CLICK_ALERT = "click_alert";

    /** Magazine */
    private Magazine mMagazine;

    /** TemplateData */
    private TemplateData mTemplateData;

    /** PageConf */
    private List<MagazinePageConf> mPageConf;

    /** SpreadPageConf */
    private List<MagazinePageConf> mSpreadPage;

    /** FourfacebookConf */
    private FourfacebookConf mFourfacebookConf;

    /**
     * Kept so that onAppException can tell whether the save-confirmation dialog is already
     * showing, which keeps repeated pager errors from stacking copies of it.
     */
    private MaterialDialog mConfirmSaveMagazineDialog;

    /** ブラウズ画像を作成するか */
    private boolean mIsCreateBrowseImage;

    /** クライアントID */
    private int mCltId;

    /** コンテンツID */
    private int mContentId;

    /** 選択された写真 */
    private ArrayList<SelectedPicture> mPics;

    /** 戻る時に選択画面へ遷移するか */
    private boolean mExecSelect = false;

    /**
     * Starts at page 0 and requests browse-image creation, limited to indexList when that list is
     * non-empty.
     */
    public static Intent createIntent(Context context, Magazine magazine, String action, List<Integer> indexList) {
        return createIntent(context, magazine, 0, action, indexList);
    }
    public static Intent createIntent(Context context, Magazine magazine, int page, String action, List<Integer> indexList) {
        return createIntent(context, magazine, page, action, indexList, true, false);
    }
    /**
     * Passes no page list and disables browse-image creation, so init shows the pager at once.
     */
    public static Intent createIntent(Context context, Magazine magazine, int page, String action) {

        return createIntent(context, magazine, page, action, null, false, false);
    }
    /**
     * The action is required because onBackPressed and the result handling branch on it. setSpread
     * is written to the extras but is not read back anywhere in this class.
     */
    private static Intent createIntent(Context context, Magazine magazine, int page, String action, List<Integer> indexList,
            boolean createBrowseImages, boolean setSpread) {

        if (CommonUtils.isEmpty(action)) {
            throw new IllegalArgumentException("extra action must not be null");
        }
        final Intent intent = new Intent(context, BrowseMagazineActivity.class);
        intent.putExtra(EXTRA_KEY_MAGAZINE, magazine);
        intent.putExtra(EXTRA_KEY_PAGENO, page);
        if (!CommonUtils.isNull(indexList)) {
            // The cast requires indexList to be an actual ArrayList, because the extra is stored
            // as a Serializable list and init casts it back the same way.
            intent.putExtra(EXTRA_KEY_LACK, (ArrayList<Integer>)indexList);
        }
        intent.putExtra(EXTRA_KEY_CREATE_BROWSE_IMAGES, createBrowseImages);
        if (!CommonUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        intent.putExtra(EXTRA_KEY_SET_SPREAD, setSpread);
        return intent;
    }
    /**
     * Builds the result shape that fromEdit reads: a non-empty magazine id plus the page number.
     */
    public static Intent createResultIntent(Context context, String magazineId, int pageno) {

        if (CommonUtils.isEmpty(magazineId)) {
            throw new IllegalArgumentException("extra extra_key_magazine_id must not be null");
        }
        final Intent intent = new Intent(context, BrowseMagazineActivity.class);
        intent.putExtra(EXTRA_KEY_MAGAZINE_ID, magazineId);
        intent.putExtra(EXTRA_KEY_PAGENO, pageno);
        return intent;
    }

    /**
     * Order matters here. The storage check and getData must succeed before setLayout and init
     * touch mMagazine and mTemplateData, and each failure path returns early after its dialog.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse_magazine);

        // Browse images and saved pages are written to external storage, so the screen stops here
        // and the alert's last argument is true, unlike the false used by the menu actions.
        if (!DeviceUtils.isExternalStorageWriteable()) {
            AppUtil.showAlertDialog(this, getString(R.string.S0121), new AppException(ErrorCode.E010702), true);
            return;
        }

        // 引数、Serialize
        try {
            // Fills mMagazine, mTemplateData, mIsCreateBrowseImage and the campaign ids, either
            // from the launch intent or from the Bundle on re-creation.
            getData(savedInstanceState);
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
            return;
        }

        // Runs before the page configuration is loaded, because it only needs mMagazine for the
        // title and sets the bind button.
        setLayout();

        // PageConf
        if (isSample()) {
            // A sample magazine has no template page configuration, so these stay null and
            // browse-image creation is forced off before init.
            mPageConf = null;
            mSpreadPage = null;
            mFourfacebookConf = null;
            mIsCreateBrowseImage = false;
            init();
        } else {
            final String templateId = mMagazine.getTemplateId();
            final TemplatePageConfDao mTemplatePageConfDao = new TemplatePageConfDao(getApplicationContext());
            // The page configuration is loaded asynchronously only when it is not yet stored for
            // this template. Otherwise afterSyncPageConf runs synchronously right away.
            if (!mTemplatePageConfDao.hasPageConf(templateId)) {
                syncPageConfFile(templateId);
            } else {
                afterSyncPageConf(templateId);
            }
        }
    }

    /**
     * Blocks the screen with a progress dialog while TemplatePageConfDao fetches the
     * configuration, and both callbacks continue into afterSyncPageConf.
     */
    private void syncPageConfFile(final String templateId) {
        final ProgressDialog progress = AppUtil.createProgressDialog(this, getString(R.string.ProgressDialogMessage));
        progress.show();
        TemplatePageConfDao mTemplatePageConfDao = new TemplatePageConfDao(getApplicationContext());
        mTemplatePageConfDao.syncPageConfFile(templateId, new EventListener<Void>() {
            @Override
            public void onSuccess(final Void param) {
                LOGGER.d("success get pageconf:", templateId);
                progress.dismiss();
                afterSyncPageConf(templateId);
            }

            @Override
            public void onFailed(final BaseAppException e) {
                LOGGER.d("failed get pageconf:", templateId);
                TRACKER.send(Report.exception(e));
                errFire(e);
                progress.dismiss();
                // Even after a failed sync the screen goes on with whatever configuration is
                // stored. A configuration that is still unusable ends in the
                // IllegalTemplateException path of afterSyncPageConf.
                afterSyncPageConf(templateId);
            }
        });
    }

    /**
     * Loads the page configuration, the spread pages and the four-face settings that the buttons
     * and page conversions read later. A template error here deletes the template directory and
     * closes the screen.
     */
    private void afterSyncPageConf(final String templateId) {
        try {
            final TemplatePageConfDao mTemplatePageConfDao = new TemplatePageConfDao(getApplicationContext());
            mPageConf = mTemplatePageConfDao.getPageConf(templateId, false);
            mSpreadPage = mTemplatePageConfDao.getSpreadPage(templateId, false);
            mFourfacebookConf = mTemplatePageConfDao.getFourfacebookConf(templateId, false);
            init();
        } catch (IllegalTemplateException e) {
            handleTemplateError(e);
        }
    }

    /**
     * Decides the start position and whether browse images are rebuilt before the pager is shown.
     */
    private void init() {
        final int pageno;
        // With binding 0 the start position is the configuration size, which lies past the last
        // pager position, so ViewPager clamps it to its last item. The intent's page extra is not
        // used in that case.
        if (mTemplateData.getBinding() == 0) {
            pageno = mPageConf.size();
        } else {
            pageno = getIntent().getIntExtra(EXTRA_KEY_PAGENO, 0);
        }
        // When no rebuild was asked for, the pager appears immediately, and the completion toast
        // is shown for non-sample magazines all the same.
        if (!mIsCreateBrowseImage) {
            final int mPosition = pageno;
            createViewPager(mPosition);
            if (!isSample()) {
                showToast(R.string.S0223); // 「ブラウズ画像作成を完了しました。」
            }
        } else {
            // With no listed pages, or an empty list, every page is rebuilt. Otherwise only the
            // listed indices are rebuilt.
            List<Integer> lackIds = (ArrayList<Integer>)getIntent().getSerializableExtra(EXTRA_KEY_LACK);
            if (CommonUtils.isNull(lackIds) || lackIds.isEmpty()) {
                final int mPosition = pageno;
                createAllBrowseImage(new CreateAllBrowseImageListener() {
                    @Override
                    public void onSuccess() {
                        // The flag is cleared before the pager is created, so a saved state taken
                        // afterwards does not make the rebuild run again on re-creation.
                        mIsCreateBrowseImage = false;
                        if (!isSample()) {
                            showToast(R.string.S0223);// 「ブラウズ画像作成を完了しました。」
                        }
                        createViewPager(mPosition);
                    }
                });
            } else {
                // For binding 0 page index 0 is passed, and createSomeBrowseImages converts it to
                // pager position size minus 1. For example, with 10 configured pages that is
                // position 9.
                createSomeBrowseImages(lackIds, mTemplateData.getBinding() == 0 ? 0 : pageno);
            }
        }
    }

    /**
     * intentから値を取得する。
     *
     * @param savedInstanceState
     */
    private void getData(final Bundle savedInstanceState) throws AppException {

        // A null Bundle means a fresh launch, so earlier album selection data is discarded and the
        // font and material sync flags are set. A restored instance skips both steps.
        if (CommonUtils.isNull(savedInstanceState)) {
            AlbumFragmentDataSingleton.deleteInstance();
            AppUtil.saveFontSyncFlag(getApplicationContext(), true);
            AppUtil.saveMaterialSyncFlag(getApplicationContext(), true);

            // The magazine must already be set here because isSample checks its runtime type to
            // choose the branch below.
            this.mMagazine = (Magazine) getIntent().getSerializableExtra(EXTRA_KEY_MAGAZINE);
            if (isSample()) {
                // サンプル用TemplateData
                getSampleData();
            } else {
                mTemplateData = getTemplateData();
                // Defaults to true, so an intent built without the flag still rebuilds browse
                // images.
                mIsCreateBrowseImage = getIntent().getBooleanExtra(EXTRA_KEY_CREATE_BROWSE_IMAGES, true);
                mCltId = mTemplateData.getCltId();
                mContentId = mTemplateData.getContentId();
            }
        } else {
            // Restores the values written by onSaveInstanceState. mPageConf is not saved, and
            // onCreate loads it again through afterSyncPageConf.
            this.mMagazine = (Magazine)savedInstanceState.getSerializable(EXTRA_KEY_MAGAZINE);
            if (isSample()) {
                getSampleData();
            } else {
                mTemplateData = (TemplateData)savedInstanceState.get(EXTRA_KEY_TEMPLATE);
                mIsCreateBrowseImage = savedInstanceState.getBoolean(EXTRA_KEY_CREATE_BROWSE_IMAGES);
                mCltId = savedInstanceState.getInt(EXTRA_KEY_CLT_ID,0);
                mContentId = savedInstanceState.getInt(EXTRA_KEY_CONTENT_ID,0);
            }
        }
    }

    /**
     * Sample magazines get an empty TemplateData with binding 1, so page indices equal pager
     * positions and no page configuration is needed. Zero campaign ids make isCampaign false.
     */
    private void getSampleData() {
        mTemplateData = new TemplateData();
        mTemplateData.setBinding(1);
        mIsCreateBrowseImage = false;
        mCltId = 0;
        mContentId = 0;
    }
    /**
     * レイアウトを取得する。
     */
    private void setLayout() {

        //Toolbar
        final ActionBar actionBar = getSupportActionBar();
        // Assumes the theme supplies an action bar, since getSupportActionBar is used without a
        // null check.
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (!CommonUtils.isNull(mMagazine) && !CommonUtils.isEmpty(mMagazine.getLabel())) {
            actionBar.setTitle(mMagazine.getLabel());
        }

        // 製本するボタン
        findViewById(R.id.browse_magazine_bind_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bind button only shows an info dialog for samples. For real magazines it
                // opens the print preview in bind mode.
                if (isSample()) {
                    AppUtil.createInfoDialog(BrowseMagazineActivity.this, getString(R.string.S0210)).show();
                } else {
                    execPrintPreviewActivity(true);
                }
            }
        });
    }

    /**
     * ボタンをセットする
     */
    private void setPageButton() {
        // Called after every page change and on each pager rebuild, because edit, replace, spread
        // and four-face visibility depend on the current page or product type.
        setEditButton();
        setReplacePageButton();
        setSpreadPageButton();
        setFourfaceSettingButton();
    }

    /**
     * 編集ボタンをセットする
     */
    private void setEditButton() {
        // Layouts without the edit container are skipped. The view is looked up again for each
        // call, so the container must keep the same id.
        if(findViewById(R.id.browse_magazine_edit_container)==null)return;
        if (isSample()) {
            findViewById(R.id.browse_magazine_edit_container).setVisibility(View.GONE);
        } else if (!isEditable(getCurrentPageIndex())) {
            // Hidden when the current page fails isEditable, so the click handler further down is
            // only attached when editing is possible.
            findViewById(R.id.browse_magazine_edit_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.browse_magazine_edit_container).setVisibility(View.VISIBLE);
            findViewById(R.id.browse_magazine_edit_container).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    execEditActivity();
                }
            });
        }
    }

    /**
     * Set Replace Page Button
     */
    private void setReplacePageButton() {
        // Returns without touching visibility for samples, so the replace container keeps its
        // layout default in that case.
        if(findViewById(R.id.browse_magazine_replace_container)==null)return;
        if (isSample()) {
            return;
        }
        // Shown only when the page configuration has an entry at this index with an option set.
        if (!hasPageConfOption(getCurrentPageIndex())) {
            findViewById(R.id.browse_magazine_replace_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.browse_magazine_replace_container).setVisibility(View.VISIBLE);
            findViewById(R.id.browse_magazine_replace_container).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    execReplaceTemplatePageActivity();
                }
            });
        }
    }

    /**
     * 見開きボタンを設定する。
     */
    private void setSpreadPageButton() {
        if (isSample()) {
            return;
        }
        // Uses the logical page index, not the pager position, so the odd or even test below
        // follows page numbers even when binding 0 reverses the pager.
        final int mPageIndex = getCurrentPageIndex();
        final View spreadPageView = findViewById(R.id.browse_magazine_spread_page_container);
        final View spreadUndoPageView = findViewById(R.id.browse_magazine_spread_undo_page_container);
        // Returns only when both views are missing. Below, both are dereferenced together.
        if(spreadPageView == null && spreadUndoPageView == null) return;
        // SpreadUtil decides whether this page may become part of a spread. Only odd indices show
        // a button, with set and unset shown one at a time depending on the page's current spread
        // flag.
        if (SpreadUtil.checkSpreadPage(mMagazine, mTemplateData, mPageIndex, mSpreadPage)) {
            // 奇数ページのとき
            if (mPageIndex % 2 != 0) {
                // 見開きページ判定
                boolean mIsSpread = mMagazine.getPage(mPageIndex).getIsSpreadPage();
                // 見開きボタンのセット
                spreadPageView.setVisibility(mIsSpread ? View.GONE : View.VISIBLE);
                // Exactly one of the two buttons is visible: spread-undo for a page already in a
                // spread, and spread otherwise.
                spreadUndoPageView.setVisibility(mIsSpread ? View.VISIBLE : View.GONE);
                spreadPageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmSpreadDialog();
                    }
                });
                // 見開き解除ボタンのセット
                spreadUndoPageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmUnsetSpreadDialog();
                    }
                });
            } else {
                // Even indices, for example 4, hide both buttons even when the page qualifies, so
                // the spread is offered from the odd page of a pair only.
                spreadPageView.setVisibility(View.GONE);
                spreadUndoPageView.setVisibility(View.GONE);
            }
        } else {
            spreadPageView.setVisibility(View.GONE);
            spreadUndoPageView.setVisibility(View.GONE);
        }
    }

    /**
     * タイルボタンを設定する。
     */
    private void setAutoLayoutButton() {
        // The auto-layout entry is shown only for the SIZE2L product type and hidden for samples.
        // It is set once per pager rebuild, not on each page change.
        final View mPicturesContainer = findViewById(R.id.browse_magazine_pictures_container);
        if (isSample()) {
            mPicturesContainer.setVisibility(View.GONE);
            return;
        }
        // 商品種別がL判以外のとき
        if (ProductType.getProductType(mTemplateData.getProductType()) != ProductType.SIZE2L) {
            mPicturesContainer.setVisibility(View.GONE);
            return;
        }
        mPicturesContainer.setVisibility(View.VISIBLE);
        mPicturesContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The current page index is read when the button is clicked, so AutoLayoutActivity
                // opens on the page showing at that moment.
                startActivityForResult(
                        AutoLayoutActivity.createIntent(getApplicationContext(), mMagazine, mCltId, mContentId,
                                getCurrentPageIndex()), REQUEST_AUTO_LAYOUT);
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BROWSE_MAG, Action.MOVE_TO_AUTO_LAYOUT,
                        "テンプレートID：" + mMagazine.getTemplateId()));
                fire(Category.CATEGORY_BROWSE_MAG, Action.MOVE_TO_AUTO_LAYOUT, getString(R.string.f_template_id), mMagazine.getTemplateId());
            }
        });
    }
    /**
     * フォーフェイスボタンを設定する。
     */
    private void setFourfaceSettingButton() {
        // Shown only for the FOURFACE_PHOTOBOOK product. The click passes the current picture
        // selection mPics, which may still be null if no spread pick has run.
        final View mFaceSettingContainer = findViewById(R.id.browse_magazine_fourface_container);
        if(mFaceSettingContainer == null) return;
        if (isSample()) {
            mFaceSettingContainer.setVisibility(View.GONE);
            return;
        }
        // 商品種別がフォーフェイスフォトブック以外のとき
        if (ProductType.getProductType(mTemplateData.getProductType()) != ProductType.FOURFACE_PHOTOBOOK) {
            mFaceSettingContainer.setVisibility(View.GONE);
            return;
        }
        mFaceSettingContainer.setVisibility(View.VISIBLE);
        mFaceSettingContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivityForResult(
                        FourfacebookCreateActivity.createIntent(getApplicationContext(), mMagazine, mTemplateData,mPics), REQUEST_FOURFACE_CRATE);
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BROWSE_MAG, Action.MOVE_TO_FOURFACE_CRATE,
                        "テンプレートID：" + mMagazine.getTemplateId()));
                fire(Category.CATEGORY_BROWSE_MAG, Action.MOVE_TO_FOURFACE_CRATE, getString(R.string.f_template_id), mMagazine.getTemplateId());
            }
        });
    }

    /**
     * Create Browse Image
     */
    private void createBrowseImage(final int pageIndex) {
        // Rebuilds a single page and keeps the pager on that page after the rebuild.
        createSomeBrowseImages(Arrays.asList(pageIndex), pageIndex);
    }

    /**
     * Create Browse Image
     */
    private void createSomeBrowseImages(List<Integer> indexList, final int currentItemNo) {
        // Shared path for every partial rebuild. The progress dialog stays up until the task
        // reports back, and success recreates the pager at currentItemNo.
        final ProgressDialog progressDialog = AppUtil.createProgressDialog(BrowseMagazineActivity.this, getString(R.string.S0228));
        progressDialog.show();
        // The task receives mMagazine when it executes, so any changes to the magazine must be
        // made before this call for them to appear in the rebuilt images.
        final CreateBrowseImageTask task = new CreateBrowseImageTask(getApplicationContext(), indexList,
                EditActivity.FILTER_LIST, new EventListener<Void>() {
                    @Override
                    public void onSuccess(final Void param) {

                        progressDialog.dismiss();

                        if (mTemplateData.getBinding() == 0) {
                            // currentItemNo is a page index, and for binding 0 it is turned into a
                            // pager position. With 10 configured pages, page 3 becomes position 10
                            // minus 3 minus 1, which is 6.
                            createViewPager(BrowseMagazineActivity.this.mPageConf.size() - currentItemNo - 1);
                        } else {
                            createViewPager(currentItemNo);
                        }
                    }

                    @Override
                    public void onFailed(final BaseAppException e) {
                        progressDialog.dismiss();
                        // テンプレート関連のエラー
                        if (e instanceof IllegalTemplateException) {
                            handleTemplateError(e);
                        } else {
                            handleError(R.string.ErrMsg, e, true);
                        }
                    }
                });
        task.execute(mMagazine);
    }
    /**
     * Create Browse Image
     */
    private void createAllBrowseImage(final CreateAllBrowseImageListener listener) {

        // Same as createSomeBrowseImages, but without an index list, so every page is regenerated,
        // and the next step is left to the caller's listener instead of always recreating the
        // pager.
        final ProgressDialog progressDialog = AppUtil.createProgressDialog(BrowseMagazineActivity.this, getString(R.string.S0228));
        progressDialog.show();

        // Template errors delete the template directory through handleTemplateError. Any other
        // failure shows the generic error and finishes the activity.
        final CreateBrowseImageTask task = new CreateBrowseImageTask(getApplicationContext(),
                EditActivity.FILTER_LIST, new EventListener<Void>() {
                    @Override
                    public void onSuccess(final Void param) {
                        progressDialog.dismiss();
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailed(final BaseAppException e) {
                        progressDialog.dismiss();
                        // テンプレート関連のエラー
                        if (e instanceof IllegalTemplateException) {
                            handleTemplateError(e);
                        } else {
                            handleError(R.string.ErrMsg, e, true);
                        }
                    }
                });
        task.execute(mMagazine);
    }
    /**
     * A one-method callback so that each caller of createAllBrowseImage can choose what follows a
     * successful full rebuild.
     */
    private interface CreateAllBrowseImageListener {
        /** Success */
        void onSuccess();
    }
    /**
     * サンプルか？
     *
     * @return
     */
    private boolean isSample() {

        // Sample mode is decided only by the runtime subclass of the magazine, not by a flag, so
        // replacing mMagazine with another type changes every sample check.
        return this.mMagazine instanceof Magazine.SampleMagazine;
    }

    /**
     * 編集可能か
     * @param pageNo 対象ページ
     * @return 編集可の場合true
     */
    private boolean isEditable(int pageNo){
        // ページ総数以上の場合
        if (mMagazine.getPageNum() <= pageNo) return false;
        // フォーフェイス編集不可の場合
        if (mMagazine.getPage(pageNo).getFourfacebookEditFlag()) return false;
        // フォーフェイス編集可且つフォーフェイスページだった場合
        if (!mMagazine.getPage(pageNo).getFourfacebookEditFlag() && mMagazine.getPage(pageNo).getFourfacebookType() == 1) return false;
        // 写真を持つ場合、編集可
        if (mMagazine.getPage(pageNo).hasPicture()) return true;
        // 文字を持たない場合、編集不可
        if (!mMagazine.getPage(pageNo).hasText()) return false;
        // Reached only when every earlier check passed: the index is in range, the four-face edit
        // flag is false, the four-face type is not 1, the page has no picture, and the page has
        // text. AutofillUtil then decides whether that text is editable.
        AutofillUtil autofillUtil = new AutofillUtil(getApplicationContext(),mTemplateData);
        return autofillUtil.hasEditableText(mMagazine, pageNo);
    }

    /**
     * hasPageConfOption
     */
    private boolean hasPageConfOption(int pageNo) {

        // False when the configuration is missing, which is the case for samples, or when pageNo
        // lies beyond it. For example, pageNo 12 with 12 entries is false without calling get.
        return !CommonUtils.isNull(mPageConf) && mPageConf.size() > pageNo && mPageConf.get(pageNo).hasOption();
    }
    /**
     * Toast表示
     * @param message
     */
    private void showToast(int message) {
        // AppUtil.showToast returns the Toast, and it is shown explicitly here.
        final Toast toast = AppUtil.showToast(BrowseMagazineActivity.this, getString(message));
        toast.show();
    }

    /**
     * show Error Confirm Save Magazine Dialog
     *
     * @param e
     */
    private MaterialDialog createConfirmSaveMagazineDialog(BaseAppException e) {

        // Built with cancelable(false), so the user must choose. OK rebuilds every browse image
        // and reopens at position 0, and Cancel tears down the pager and finishes.
        return new Builder(BrowseMagazineActivity.this)
                .icon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                .title(getString(R.string.ErrorDialogTitle, e.getMessage()))
                .content(R.string.S0203)
                .positiveText(R.string.OK)
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Recovery from a page that failed to render in the pager: all browse
                        // images are regenerated instead of only the failing one.
                        createAllBrowseImage(new CreateAllBrowseImageListener() {
                            @Override
                            public void onSuccess() {
                                if (!isSample()) {
                                    showToast(R.string.S0223);// 「ブラウズ画像作成を完了しました。」
                                }
                                createViewPager(0);
                            }
                        });
                    }
                })
                .negativeText(R.string.Cancel)
                .onNegative(new SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finishThisActivity();
                    }
                })
                .cancelable(false)
                .build();
    }

    /**
     * show Create Browse Images Confirm Dialog
     *
     * @param isOrder
     */
    private void showConfirmOldCalenderDialog(final boolean isOrder) {

        // The calendar year fills the message text. Yes continues to the order confirmation, and
        // No ends the flow.
        final String year = mTemplateData.getCalenderYear();
        // For a non-order flow the calendar warning is skipped and the create confirmation is
        // shown directly.
        if (isOrder) {
            new Builder(BrowseMagazineActivity.this)
                    .title(R.string.InfoDialogTitle)
                    .content(R.string.S0253, year)
                    .positiveText(R.string.Yes)
                    .onPositive(new SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            showConfirmCreateBrowseImageDialog(true);
                        }
                    })
                    .negativeText(R.string.No).show();
        } else {
            showConfirmCreateBrowseImageDialog(true);
        }
    }

    /**
     * show Create Browse Images Confirm Dialog
     *
     * @param isOrder
     */
    private void showConfirmNoHolidayDialog(final boolean isOrder) {

        // Works like the old-calendar check, but its message has no year argument.
        if (isOrder) {
            new Builder(BrowseMagazineActivity.this)
                    .title(R.string.InfoDialogTitle)
                    .content(R.string.S0254)
                    .positiveText(R.string.Yes)
                    .onPositive(new SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            showConfirmCreateBrowseImageDialog(true);
                        }
                    })
                    .negativeText(R.string.No).show();
        } else {
            showConfirmCreateBrowseImageDialog(true);
        }
    }

    /**
     * show Create Browse Images Confirm Dialog
     *
     * @param isOrder
     */
    private void showConfirmCreateBrowseImageDialog(final boolean isOrder) {

        // isOrder only chooses the message, and then carries through to checkExistsPicture, where
        // it decides between print preview and ebook billing.
        new Builder(BrowseMagazineActivity.this)
                .title(R.string.InfoDialogTitle)
                .content(isOrder ? R.string.S0247 : R.string.S0248)
                .positiveText(R.string.Yes)
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        checkExistsPicture(isOrder);
                    }
                })
                .negativeText(R.string.No).show();
    }

    /**
     * 全ページ画像更新
     *
     * @param isOrder
     */
    private void checkExistsPicture(final boolean isOrder) {

        // Runs the full pre-order pipeline: picture existence check, autofill, save, full
        // browse-image rebuild, then the next screen.
        final ProgressDialog progress = AppUtil.createProgressDialog(BrowseMagazineActivity.this,
                getString(R.string.ProgressDialogMessage));
        progress.show();

        final PictureExistsCheckTask task = new PictureExistsCheckTask(getApplicationContext(),
                new PictureExistsCheckTask.PictureExistsCheckTaskListener() {

                    @Override
                    public void onCompleted(Magazine magazine, List<Integer> lackIds) {
                        progress.dismiss();
                        // Takes the magazine the check task returns, and the deep copy below is
                        // made from it so autofill can compare against an unchanged copy.
                        mMagazine = magazine;
                            Magazine oldMagazine;
                            try {
                                oldMagazine = (Magazine) AppUtil.deepcopy(mMagazine);
                                // A null change list lets autofill consider the whole magazine.
                                // Its returned list is ignored here because every page is rebuilt
                                // afterwards anyway.
                                doAutoFill(null, oldMagazine);
                                saveMagData();
                            } catch (AppException | IllegalMagazineException e) {
                                handleError(R.string.ErrMsg, e, true);
                                return ;
                            }
                        // Runs only if the save succeeded, because the catch above returns after
                        // showing the error.
                        createAllBrowseImage(new CreateAllBrowseImageListener() {
                            @Override
                            public void onSuccess() {
                                try {
                                    // The pager is reset to position 0 before the next screen
                                    // opens, so a return to this screen starts from the first
                                    // pager item.
                                    createViewPager(0);

                                    // 注文画面へ遷移
                                    if (isOrder) {
                                        execPrintPreviewActivity(false);
                                    } else {
                                        execBillingEbookActivity();
                                    }
                                } catch (AppException e) {
                                    handleError(R.string.ErrMsg, e, true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(BaseAppException e) {
                        progress.dismiss();
                        handleError(R.string.ErrMsg, e, true);
                    }
                });
        task.execute(mMagazine);
    }
    /**
     * 見開き写真選択実行
     */
    private void onClickSpreadImgSelect() {
        // 解析用イベント送信
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SET_SPREAD, Action.MOVE_TO_MULTIPLE_ALBUM,
                "テンプレートID：" + mTemplateData.getTemplateId()));
        // マルチ写真選択画面へ遷移
        mPics = new ArrayList<>();
        // mPics is replaced with a new empty list just before the album opens, so a spread pick
        // always starts from an empty selection.
        startActivityForResult(
                AlbumActivity.createIntent(getApplicationContext(), 1, mPics,
                        mTemplateData.getCltId(), mTemplateData.getContentId(), true), REQUEST_ALBUM);
    }
    /**
     * 見開き写真設定
     */
    private void updateSpreadPicture() throws AppException {
        // 表示されていたページ番号
        final int pageNo = getCurrentPageIndex();
        // Gets the page indices that make up the spread holding the current page. These pages are
        // rebuilt whether or not a picture was chosen.
        List<Integer> mPageList = SpreadUtil.getSpreadPageNum(pageNo,mTemplateData);
        MagSettings.BleedPattern bleedPattern = getBleedPattern();
        // An empty selection leaves the magazine unchanged but still rebuilds the spread pages and
        // recreates the pager.
        if(mPics.size() != 0){
            ImageUtil.updateSpreadPicture(this,mMagazine,mTemplateData,mPics,pageNo,bleedPattern);
        }

        createSomeBrowseImages(mPageList,pageNo);
    }

    /**
     * 見開き写真削除
     */
    private void deleteSpreadPic() {
        // Works out the spread pages before the picture is deleted, because those are the indices
        // that get rebuilt.
        final int pageNo = getCurrentPageIndex();
        List<Integer> mPageList = SpreadUtil.getSpreadPageNum(pageNo,mTemplateData);
        ImageUtil.deleteSpreadPic(this,mMagazine,mTemplateData,pageNo);
        // The selection is cleared only if one exists. A null mPics stays null.
        if(mPics != null){
            mPics = new ArrayList<>();
        }
        createSomeBrowseImages(mPageList,pageNo);
    }

    /**
     * 見開き確認ダイアログの作製実行
     */
    private void showConfirmSpreadDialog() {
        // Binding 1 anchors the message on the spread's left page and binding 0 on its right page.
        // For example, anchor index 4 produces page numbers 5 and 6 in the message.
        final int mOverview = mTemplateData.getBinding() == 1 ? SpreadUtil.getLeftPage(getCurrentPageIndex(), mTemplateData) : SpreadUtil.getRightPage(getCurrentPageIndex(), mTemplateData);
        // Confirming only opens the album. The spread is built later in updateSpreadPicture, when
        // the picture result comes back.
        new Builder(BrowseMagazineActivity.this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S0255,mOverview + 1,mOverview + 2)
                .positiveText(R.string.OK)
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onClickSpreadImgSelect();
                    }
                })
                .negativeText(R.string.Cancel).show();
    }


    /**
     * 「見開きを解除しますか?」ダイアログ
     */
    private void showConfirmUnsetSpreadDialog() {
        // The page numbers are worked out the same way as in showConfirmSpreadDialog, so both
        // dialogs name the same pair of pages.
        final int mOverview = mTemplateData.getBinding() == 1 ? SpreadUtil.getLeftPage(getCurrentPageIndex(), mTemplateData) : SpreadUtil.getRightPage(getCurrentPageIndex(), mTemplateData);

        new Builder(BrowseMagazineActivity.this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S0256,mOverview + 1,mOverview + 2)
                .positiveText(R.string.OK)
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteSpreadPic();
                    }
                })
                .negativeText(R.string.Cancel).show();
    }

    /**
     * show Confirm Save Dialog
     */
    private void showConfirmSaveDialog() {
        // The page index is read when OK is pressed, not when the dialog is created, so it is the
        // page on screen at that moment.
        new Builder(BrowseMagazineActivity.this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S0221)
                .positiveText(R.string.OK)
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        final int pageNo = getCurrentPageIndex();
                        // The third argument is true unless the magazine belongs to a campaign, as
                        // with saveMagazineForShare in share.
                        final SavePageImageFileWithWaterMarkTask task = new SavePageImageFileWithWaterMarkTask(getApplicationContext(), pageNo,
                                !isCampaign(), new EventListener<Void>() {
                                    @Override
                                    public void onSuccess(final Void param) {

                                        // The per-page save count increases only after the image
                                        // was written successfully.
                                        tracSaveCount(pageNo);
                                        Toast.makeText(getApplicationContext(), R.string.S0242, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailed(final BaseAppException e) {

                                        // A failed save shows an error but leaves the screen open.
                                        handleError(R.string.ErrMsg, e, false);
                                    }
                                });
                        task.execute(mMagazine);
                    }
                })
                .negativeText(R.string.Cancel).show();
    }

    /**
     * delete Dialog
     */
    private void showConfirmDeleteDialog() {
        // Deleting removes the stored magazine by id, returns to the magazine list in edit mode
        // with CLEAR_TOP, and finishes this activity.
        new Builder(BrowseMagazineActivity.this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S0119)
                .positiveText(R.string.OK)
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        MagazineInfo magazineInfo = new MagazineInfo();
                        magazineInfo.deleteMagazine(getApplicationContext(), mMagazine.getId());
                        execSelectMagazineActivity(true);
                        finish();
                    }
                })
                .negativeText(R.string.Cancel).show();
    }

    /**
     * shareConfirmDialog
     */
    private void showConfirmShareDialog() {
        // Errors in share are shown without finishing, so a failed share leaves the user on the
        // same page.
        new Builder(BrowseMagazineActivity.this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S0216)
                .positiveText(R.string.OK)
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            share();
                        } catch (AppException e) {
                            handleError(R.string.ErrMsg, e, false);
                        }
                    }
                })
                .negativeText(R.string.Cancel).show();
    }
    /**
     * 現在ページを共有
     *
     * @throws AppException
     */
    private void share() throws AppException {

        // Renders the current page at reduced colour depth, writes it out for sharing, hands the
        // file to the share flow with a hashtag, and then frees the bitmap.
        final int pageIndex = getCurrentPageIndex();
        final Context context = getApplicationContext();
        final Bitmap bitmap = getPageBitmap(pageIndex);

        //SNS共有用のbitmapの取得
        final MagazineInfo magazineInfo = new MagazineInfo();
        // The last argument depends on campaign state in the same way as the save-page task.
        final File file = magazineInfo.saveMagazineForShare(context, bitmap, !isCampaign());

        String hushtag;
        final ClientContentDao clientContentDao = ClientContentDao.getWritable(getApplicationContext());
        // The client content is looked up by the template's ids. If none exists, the app's default
        // hashtag string is used.
        final ClientContent clientContent = clientContentDao.getClientContentById(mTemplateData.getCltId(), mTemplateData.getContentId());
        if (!CommonUtils.isNull(clientContent)) {
            hushtag = clientContent.getSnsPromotionText();
        } else {
            hushtag = getResources().getString(R.string.ShareHashTag);
        }

        AppUtil.share(BrowseMagazineActivity.this, file,hushtag);

        // The bitmap is recycled once AppUtil.share returns, since only the written file is needed
        // after that.
        ImageUtil.recycleBitmap(bitmap);

        //シェアカウント＋１
        trackShareCount(pageIndex);
    }

    /**
     * Magazine
     *
     * @param magazineId
     * @return
     * @throws IllegalMagazineException
     * @throws AppException
     */
    private Magazine getMagazine(final String magazineId) throws IllegalMagazineException, IllegalTemplateException,
            AppException {

        // The 1f argument is passed through unchanged. fromEdit uses this to reload the saved
        // state after editing.
        final MagazineInfo magazineInfo = new MagazineInfo();
        return magazineInfo.getMagazineInfo(getApplicationContext(), magazineId, 1f);
    }
    /**
     * has Pageconf Master
     *
     * @param templateId
     * @return
     * @throws AppException
     */
    private boolean hasPageconfMaster(final String templateId) throws AppException {

        // Checks the template's page configuration master through TemplateDao. No path in this
        // class calls it.
        final TemplateDao templateDao = TemplateDao.getWritable(getApplicationContext());
        return templateDao.hasPageconfMaster(templateId);
    }

    /**
     * row image size
     *
     * @param pageNo
     * @return
     * @throws AppException
     */
    private Bitmap getPageBitmap(final int pageNo) throws AppException {

        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the memory
        // for the page bitmap built for sharing.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return mMagazine.getPageBitmap(getApplicationContext(), pageNo, options);
    }

    /**
     * delete Template Dir
     */
    private void deleteTemplateDir() {

        // Removes this magazine's template directory. handleTemplateError calls it before closing
        // the screen on template errors.
        AppUtil.deleteTemplateDir(getApplicationContext(), mMagazine.getTemplateId());
    }

    /**
     * set PagerAdapter
     */
    private void createViewPager(final int position) {

        // A new adapter is built on every call, so the pager always shows the current mMagazine
        // and mTemplateData after any change.
        final BrowseMagazinePagerAdapter pageAdapter = new BrowseMagazinePagerAdapter(this);
        pageAdapter.setOnAppExceptionListener(this);
        pageAdapter.setOnDoubleClickListener(this);
        pageAdapter.setValueObject(mMagazine);
        pageAdapter.setTemplateData(mTemplateData);
        final ViewPager mViewPager = (ViewPager) findViewById(R.id.magazine_pager);
        mViewPager.setAdapter(pageAdapter);
        // The listener is added on every rebuild, so onPageSelected runs for the setCurrentItem
        // call below whenever the position changes.
        mViewPager.addOnPageChangeListener(this);
        final TextView pageCount = (TextView) findViewById(R.id.browse_magazine_bind_page_count);
        // This text is set from the pager's current item before the position below is applied.
        // onPageSelected refreshes it once the item changes.
        pageCount.setText(getString(R.string.S0202, String.valueOf(getCurrentPageIndex() + 1),
                String.valueOf(mMagazine.getPageNum())));
        // ページ指定
        mViewPager.setCurrentItem(position);

        // 製本形式
        if (ProductType.PHOTOBOOK.getProductIds().contains(mTemplateData.getProductType())
                || ProductType.SIZE2L.getProductIds().contains(mTemplateData.getProductType())) {
            // The binding label is shown only for PHOTOBOOK and SIZE2L product ids, with one
            // string for binding 0 and another for any other value.
            final TextView bindingType = (TextView) findViewById(R.id.browse_magazine_bind_binding_type);
            bindingType.setVisibility(View.VISIBLE);
            if (mTemplateData.getBinding() == 0) {
                bindingType.setText(R.string.S0260);
            } else {
                bindingType.setText(R.string.S0261);
            }
        }

        // seekBar
        createSeekBar(mMagazine.getPageNum() - 1, position);

        // ボタン
        setPageButton();
        // Only the auto-layout button is set here and not in onPageSelected, because it depends on
        // product type and not on the page.
        setAutoLayoutButton();
    }

    /**
     * @return
     */
    private int getCurrentPageIndex() {

        // Converts a pager position to a page index. With binding 0 and 10 configured pages,
        // position 0 is page 9 and position 9 is page 0. Any other binding uses the position as
        // is.
        return mTemplateData.getBinding() == 0 ? mPageConf.size()
                - ((ViewPager) findViewById(R.id.magazine_pager)).getCurrentItem() - 1 : ((ViewPager) findViewById(R.id.magazine_pager))
                .getCurrentItem();
    }

    /**
     * @param pageNo
     */
    private void setPagerPosition(final int pageNo) {

        ((ViewPager) findViewById(R.id.magazine_pager)).setCurrentItem(pageNo);
    }

    /**
     * create SeekBar
     */
    private void createSeekBar(final int maxPageNo, final int position) {
        // Max is the last pager position, pageNum minus 1, so each seek step is one pager item, in
        // pager order and not page order.
        final SeekBar seekBar = (SeekBar) findViewById(R.id.browse_magazine_page_seek);
        // The progress is set before the max, so a position above the bar's previous max is
        // clamped by SeekBar at the time it is set.
        seekBar.setProgress(position);
        seekBar.setMax(maxPageNo);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * @param position
     */
    private void setSeekPosition(final int position) {

        final SeekBar seekBar = (SeekBar) findViewById(R.id.browse_magazine_page_seek);
        // Skips the update when the bar already shows the position, so a change that began at the
        // seek bar does not set the bar again.
        if (seekBar.getProgress() != position) {
            seekBar.setProgress(position);
        }
    }

    /**
     * go Edit Activity
     */
    private void execEditActivity() {

        // Checks again at click time because a double click on the pager can reach here even on
        // pages where the edit button is hidden.
        final int pageNo = getCurrentPageIndex();
        if (isEditable(pageNo)) {
            execEditActivity(pageNo);
            tracEdit(pageNo);
        } else {

            // Four-face products get their own message. Every other product gets the general
            // not-editable message.
            if(ProductType.FOURFACE_PHOTOBOOK.getProductIds().contains(mTemplateData.getProductType())) {
                AppUtil.createInfoDialog(BrowseMagazineActivity.this, getString(R.string.S0259)).show();
            } else {
                AppUtil.createInfoDialog(BrowseMagazineActivity.this, getString(R.string.S0233)).show();
            }
        }

    }

    /**
     * @param pageNo
     */
    private void execEditActivity(final int pageNo) {

        // Passes the page's spread flag and the campaign ids so the editor can open in the right
        // mode. The result comes back to fromEdit.
        startActivityForResult(
                EditActivity.createIntent(BrowseMagazineActivity.this, mMagazine.getId(), pageNo, mCltId, mContentId,mMagazine.getPage(pageNo).getIsSpreadPage()),
                REQUEST_EDIT);
    }

    /**
     * go Replace Template Page Activity
     */
    private void execReplaceTemplatePageActivity() {

        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BROWSE_MAG, Action.MOVE_TO_REPLACE_TEMPLATE,
                "テンプレートID：" + mMagazine.getTemplateId()));
        fire(Category.CATEGORY_BROWSE_MAG, Action.MOVE_TO_REPLACE_TEMPLATE, getString(R.string.f_template_id), mMagazine.getTemplateId());
        // Opened for the current page in MAGDATA mode, and the result is handled by
        // fromReplaceLayout.
        startActivityForResult(
                ReplaceTemplatePagesActivity.createIntent(getApplicationContext(), mMagazine, getCurrentPageIndex(),
                        ReplaceTemplatePagesActivity.ForEdit.MAGDATA), REQUEST_REPLACE);
    }

    /**
     * go Select Magazine Activity
     */
    private void execSelectMagazineActivity(boolean forEdit) {
        // Uses CLEAR_TOP so a SelectMagazineActivity already in the stack is brought back instead
        // of another copy being added. The boolean picks the EDIT or ORDER mode extra.
        Intent intent = new Intent(getApplicationContext(), SelectMagazineActivity.class);
        if(forEdit){
            intent.putExtra("extra_key_select_for", SelectMagazineActivity.SelectFor.EDIT);
        }else {
            intent.putExtra("extra_key_select_for", SelectMagazineActivity.SelectFor.ORDER);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * go Ebook-Select Confirm Activity
     */
    private void execBillingEbookActivity() throws AppException {

        // The client content is null for non-campaign magazines. The result shares REQUEST_ORDER
        // with the print preview.
        final Intent intent = BillingEbookActivity.createIntent(getApplicationContext(), mMagazine, getClientContent());
        startActivityForResult(intent, REQUEST_ORDER);

        tracBillingEbook();
    }

    /**
     * 完成プレビュー画面へ遷移
     */
    private void execPrintPreviewActivity(boolean isBind) {
        // Opened in EDIT mode on the current page. isBind is true from the bind button and false
        // after the pre-order pipeline.
        final Intent intent = PrintPreviewActivity.createIntent(getApplicationContext(), mMagazine, SelectMagazineActivity.SelectFor.EDIT, isBind,
                getCurrentPageIndex());
        startActivityForResult(intent, REQUEST_ORDER);

        tracPreview();
    }
    /**
     * キャンペーン識別子を元にClientContentを取得する。
     *
     * @return
     */
    private ClientContent getClientContent() throws AppException {

        // Non-campaign magazines have no client content, so null is returned without querying the
        // database.
        if (!isCampaign()) {
            return null;
        }

        final ClientContentDao clientContentDao = ClientContentDao.getWritable(getApplicationContext());
        return clientContentDao.getClientContentById(mCltId, mContentId);
    }

    /**
     * キャンペーン中か
     *
     * @return
     */
    private boolean isCampaign() {

        // A magazine counts as a campaign when either id is non-zero. For example, client 5 with
        // content 0 is a campaign, and 0 with 0 is not.
        return !(mCltId == 0 && mContentId == 0);
    }

    /**
     * 置き換え後のページ変更処理
     */
    private void fromReplaceLayout(Intent data) throws AppException, IllegalMagazineException {

            // An empty or missing change list means nothing was replaced, so no data is saved and
            // no pages are rebuilt.
            ArrayList<Integer> changedIndexList = data.getIntegerArrayListExtra("extra_key_changed_index_list");
            if (!CommonUtils.isNull(changedIndexList) && !changedIndexList.isEmpty()) {

                //Magazineの差し替え
                Magazine oldMagazine = (Magazine) AppUtil.deepcopy(mMagazine);
                // A deep copy of the current magazine is kept before the replaced one is taken
                // from the result, so autofill and the spread checks can compare old and new
                // pages.
                mMagazine = (Magazine) data.getSerializableExtra(EXTRA_KEY_MAGAZINE);
                List<Integer> lackIds = doAutoFill(changedIndexList,oldMagazine);
                // Pages that autofill reports are added to the change list without duplicates. For
                // example, changed [5] with autofill result [3, 5] becomes [3, 5] after the sort.
                for (int i : lackIds) {
                    if (!changedIndexList.contains(i)) {
                        changedIndexList.add(i);
                    }
                }
                // After sorting, the first entry is the lowest index, and the spread checks below
                // read the old magazine at that page.
                Collections.sort(changedIndexList);
                // 取得データが前ページと異なる見開かれ状態の場合
                boolean spreadmode = data.getBooleanExtra("extra_key_changed_to_spread", false);
                // Both flags need the result's spread-change extra. They then split on whether the
                // old first page was marked as a spread.
                boolean spreadToSingle = spreadmode && oldMagazine.getPage(changedIndexList.get(0)).getIsSpreadPage() ? true : false;
                boolean singleToSpread = spreadmode && !oldMagazine.getPage(changedIndexList.get(0)).getIsSpreadPage() ? true : false;
                // True only when the old first page has at least one picture slot and its first
                // slot holds a picture.
                boolean hasPicture = oldMagazine.getPage(changedIndexList.get(0)).getPictureCount() > 0 ? oldMagazine.getPage(changedIndexList.get(0)).getPicture(0).hasPicture() : false ;
                // A former spread with a picture rebuilds the spread from both pages' pictures. A
                // former spread without a picture, or a page that was not a spread before, clears
                // the spread picture and asks for a new one.
                if (hasPicture && spreadToSingle) {
                    spreadToSpread(changedIndexList);
                } else if (!hasPicture && spreadToSingle || singleToSpread) {
                    singleToSpread(changedIndexList);
                }
                // The data is saved before the rebuild, because the rebuild task works on
                // mMagazine in its saved form.
                saveMagData();
                // The pager comes back on the lowest changed page once the rebuild is done.
                this.createSomeBrowseImages(changedIndexList, changedIndexList.get(0));
            }
    }

    /**
     * 見開きページから見開きページへ変更された場合
     * @param changedIndexList
     */
    private void spreadToSpread(List<Integer> changedIndexList) throws AppException {

        // Needs at least two indices in changedIndexList, because the second entry is also marked
        // as a spread below.
        int mLeftIndex = SpreadUtil.getLeftPage(changedIndexList.get(0), mTemplateData);
        int mRightIndex = SpreadUtil.getRightPage(changedIndexList.get(0), mTemplateData);
        MagazinePicture mLeftPicture = mMagazine.getPage(mLeftIndex).getPicture(0);
        MagazinePicture mRightPicture = mMagazine.getPage(mRightIndex).getPicture(0);
        MagSettings.BleedPattern bleedPattern=getBleedPattern();
        // Combines the first pictures of the left and right pages into one spread picture anchored
        // at the first changed page, using the template's bleed pattern.
        ImageUtil.setSpreadPicture(this,mMagazine,mTemplateData,mLeftPicture,mRightPicture,changedIndexList.get(0),bleedPattern);
        mMagazine.getPage(changedIndexList.get(0)).setIsSpreadPage(true);
        mMagazine.getPage(changedIndexList.get(1)).setIsSpreadPage(true);
        // ページ情報をDBに書き出す
        MagazineInfo magazineInfo = new MagazineInfo();
        // Only the left and right pages are written, and the magazine is then reloaded from
        // storage so mMagazine matches what was saved.
        try {
            magazineInfo.saveMagazinePageInformation(this,mMagazine,mLeftIndex);
            magazineInfo.saveMagazinePageInformation(this,mMagazine,mRightIndex);
            mMagazine = magazineInfo.getMagazineInfo(this,mMagazine.getId(),1f);
        } catch (IllegalMagazineException | IllegalTemplateException | AppException e) {
            // Failures here are only printed, and the caller goes on to save and rebuild with the
            // in-memory magazine.
            e.printStackTrace();
        }
    }

    /**
     * 単ページから見開きページへ変更された場合
     * @param changedIndexList
     */
    private void singleToSpread(List<Integer> changedIndexList) {

        // Removes the spread picture first, so both pages of the pair start without one, then
        // marks both pages as a spread.
        ImageUtil.deleteSpreadPic(this,mMagazine,mTemplateData,changedIndexList.get(0));
        List<Integer> indexList = SpreadUtil.getSpreadPageNum(changedIndexList.get(0),mTemplateData);
		mMagazine.getPage(indexList.get(0)).setIsSpreadPage(true);
		mMagazine.getPage(indexList.get(1)).setIsSpreadPage(true);
        // Opens the spread confirmation for the current pager page, and confirming starts the
        // album pick for the new spread picture.
        showConfirmSpreadDialog();
    }

    /**
     * 編集後のページ変更処理
     */
    private void fromEdit(final Intent data) throws IllegalMagazineException, IllegalTemplateException, AppException {

        final String magId = data.getStringExtra(EXTRA_KEY_MAGAZINE_ID);
        final int pagenum = data.getIntExtra(EXTRA_KEY_PAGENO, 0);
        // An edit result for page 0 sets mExecSelect, which changes where onBackPressed goes next.
        if(pagenum == 0){
            mExecSelect = true;
        }
        // 編集画面から帰って来たので、是が非でもデータベースから読む。
        mMagazine = getMagazine(magId);
        // The deep copy of the freshly loaded magazine is what autofill compares against. The
        // returned list holds the pages whose images must be rebuilt besides the edited one.
        List<Integer> lackIds = doAutoFill(null,(Magazine) AppUtil.deepcopy(mMagazine));
        if (lackIds.isEmpty()) {
            // With nothing else to rebuild, a plain page rebuilds only itself, while a spread page
            // rebuilds every page of its spread.
            if(!mMagazine.getPage(pagenum).getIsSpreadPage()) {
                createBrowseImage(pagenum);
            }else {
                // A spread whose first picture has neither a resource id nor a material id has its
                // spread picture deleted. The rebuild starts only after that.
                boolean resIdEmpty = CommonUtils.isNull(mMagazine.getPage(pagenum).getPicture(0).getResId());
                boolean materialIdEmpty = CommonUtils.isNull(mMagazine.getPage(pagenum).getPicture(0).getMaterialId());
                if (resIdEmpty && materialIdEmpty) {
                    ImageUtil.deleteSpreadPic(this, mMagazine, mTemplateData, pagenum);
                }
                // Runs after the optional delete above, so the rebuilt spread pages reflect a
                // removed spread picture.
                createSomeBrowseImages(SpreadUtil.getSpreadPageNum(pagenum,mTemplateData), pagenum);
            }
        } else {
            // Autofill changed other pages, so the magazine is saved before those pages and the
            // edited page are rebuilt together.
            saveMagData();
            // The edited page is added only if missing, and the list is sorted. For example, [7,
            // 2] with page 4 becomes [2, 4, 7].
            if (!lackIds.contains(pagenum)) {
                lackIds.add(pagenum);
                Collections.sort(lackIds);
            }
            // The pager then returns to the edited page, not to the lowest rebuilt one.
            createSomeBrowseImages(lackIds, pagenum);
        }
    }

    /**
     * 注文画面からタイル切り替え処理
     */
    private void fromOrder(final Intent data) throws AppException, IllegalMagazineException {
        // インテントから読む。
        mMagazine = (Magazine)data.getSerializableExtra(EXTRA_KEY_MAGAZINE);
        // The order screen's page list is merged in place with autofill's list and must hold at
        // least one entry, since its first element picks the pager position.
        List<Integer> mChangedIndexList = (ArrayList<Integer>) data.getSerializableExtra(EXTRA_KEY_LACK);
        // The comparison copy is taken from the magazine in the intent, so autofill only sees
        // changes it makes itself.
        List<Integer> mLackIds = doAutoFill(null, (Magazine) AppUtil.deepcopy(mMagazine));
        saveMagData();
        // Autofill's pages are merged without duplicates and the list is sorted, so the pager
        // lands on the lowest page that changed.
        if (!mLackIds.isEmpty()) {
            for (int i : mLackIds) {
                if (!mChangedIndexList.contains(i)) {
                    mChangedIndexList.add(i);
                }
            }
            Collections.sort(mChangedIndexList);
        }
        createSomeBrowseImages(mChangedIndexList, mChangedIndexList.get(0));
    }

    /**
     * オートフィルを起動
     */
    private List<Integer> doAutoFill (List<Integer> changeIndex,Magazine oldMagazine) throws AppException {

        // Returns the page indices autofill changed or found lacking. Callers either rebuild them
        // or, after a full rebuild, ignore them. A null change list means no limit to particular
        // pages.
        AutofillUtil autofillUtil = new AutofillUtil(getApplicationContext(),mTemplateData);
        return autofillUtil.doAutoFill(changeIndex, mMagazine, oldMagazine);
    }
    /**
     * mag.data保存
     */
    private void saveMagData() throws IllegalMagazineException {
        // マガジンデータを保存する
        final MagazineInfo magazineInfo = new MagazineInfo();
        // Writes the whole in-memory magazine, so every change made to mMagazine before this call
        // is stored.
        magazineInfo.saveMagazineAllInformation(getApplicationContext(), mMagazine);
    }

    /**
     * TemplateData
     *
     * @return
     * @throws AppException
     */
    private TemplateData getTemplateData() throws AppException {

        // Looks up the template by the magazine's template id and turns a missing row into
        // AppException E010711, which onCreate reports before finishing.
        final TemplateDao templateDao = TemplateDao.getWritable(getApplicationContext());
        final TemplateData templateData = templateDao.getTemplateDataById(mMagazine.getTemplateId());
        if (CommonUtils.isNull(templateData)) {
            throw new AppException(ErrorCode.E010711);
        }

        return templateData;
    }
    /**
     * シェアのポイントを付与する
     */
    private void giveSharePoint() {

        // Points are given only while today's share counter is below the configured integer. For
        // example, with a limit of 3 and 3 shares today, nothing is given.
        if (getCount(getResources().getString(R.string.count_sns)) >= getResources().getInteger(R.integer.point_page_share)) {
            return;
        }
        // The counter is increased only after the points and the toast, so a failure while giving
        // points leaves the daily count unchanged.
        AppUtil.givePoint(getApplicationContext(), GivenPoints.SHARE);
        AppUtil.showPointToast(BrowseMagazineActivity.this, GivenPoints.SHARE.getPoint()).show();
        count(getResources().getString(R.string.count_sns));
    }
    /**
     * get Count
     *
     * @param name
     * @return
     */
    private long getCount(final String name) {

        // Opens a writable accessor for a single read and closes it in finally, even if the read
        // throws.
        final CounterAccessor counterAccessor = CounterAccessor.getWritable(getApplicationContext());

        try {
            // Reads the counter for the current date, so the daily limit resets when the date
            // changes.
            return counterAccessor.getDailyCounter(name, new Date());
        } finally {
            counterAccessor.close();
        }
    }

    /**
     * set Count
     *
     * @param name
     */
    private void count(final String name) {

        // Matches getCount: it opens, increases today's counter and always closes the accessor.
        final CounterAccessor counterAccessor = CounterAccessor.getWritable(getApplicationContext());
        try {
            counterAccessor.incrementDailyCounter(name, new Date());
        } finally {
            counterAccessor.close();
        }
    }
    /**
     * ListDialog
     */
    private final class ListDialog implements AdapterView.OnItemClickListener {
        /**
         * Set in show and dismissed in onItemClick, so show must run before any item can be
         * tapped.
         */
        private MaterialDialog mDialog;

        /**
         * ダイアログを表示する
         */
        private void show() {
            // The custom view is built before the dialog, and its ListView sends taps back to this
            // class.
            mDialog = new Builder(BrowseMagazineActivity.this)
                    .customView(getView(), false)
                    .build();
            mDialog.show();
        }

        /**
         * @return
         */
        @SuppressLint("InflateParams")
        private View getView() {

            // Inflating with a non-null root attaches the layout to that FrameLayout and returns
            // the root, so the list is found inside the returned view.
            final View convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.match_listview, new FrameLayout(getApplicationContext()));
            final ListView itemList = (ListView) convertView.findViewById(R.id.match_listview_list);
            // The item order matters because dispatchDialogMenu maps position 0 to the order flow
            // and position 1 to the ebook flow.
            final ListDialogAdapter adapter = new ListDialogAdapter(getApplicationContext(), R.layout.dialog_list_item,
                    getList());
            itemList.setAdapter(adapter);
            itemList.setOnItemClickListener(this);

            return convertView;
        }


        private ArrayList<DialogListItem> getList() {
            final ArrayList<DialogListItem> list = new ArrayList<>();

            // The icon bitmaps are decoded from resources each time the dialog opens.
            list.add(new DialogListItem(BitmapFactory.decodeResource(getResources(), R.drawable.photobook_icon), getString(R.string.S0238), null,
                    DialogListItem.DialogListMode.LEFT_WITH_ICON));
            list.add(new DialogListItem(BitmapFactory.decodeResource(getResources(), R.drawable.pdf_icon), getString(R.string.S0239), null,
                    DialogListItem.DialogListMode.LEFT_WITH_ICON));
            return list;
        }

        /**
         * @param parent
         * @param view
         * @param position
         * @param id
         */
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            // The menu action runs before the dialog closes. Any dialog it opens is separate from
            // this one.
            dispatchDialogMenu(position);

            //タップ後は閉じる
            mDialog.dismiss();
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();

        // Checks again whenever the activity becomes visible, since storage can become unavailable
        // while the activity is in the background. Failing finishes the screen, like onCreate.
        if (!DeviceUtils.isExternalStorageWriteable()) {
            AppUtil.showAlertDialog(this, getString(R.string.S0121), new AppException(ErrorCode.E010702), true);
            return;
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        // The saved values are those getData reads on re-creation. Page configuration, pager
        // position and mPics are not saved here.
        super.onSaveInstanceState(outState);

        // 引数、Serialize
        outState.putSerializable(EXTRA_KEY_MAGAZINE, mMagazine);
        outState.putSerializable(EXTRA_KEY_TEMPLATE, mTemplateData);
        outState.putInt(EXTRA_KEY_CLT_ID, mCltId);
        outState.putInt(EXTRA_KEY_CONTENT_ID, mContentId);
        // Saved so that a re-created activity does not rebuild browse images again after init has
        // cleared the flag.
        outState.putBoolean(EXTRA_KEY_CREATE_BROWSE_IMAGES, mIsCreateBrowseImage);
    }

    /**
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The EDIT, REPLACE, ORDER and ALBUM branches act only on RESULT_OK. The material branch
        // checks only that data is present, and request code 0 is handled without any result
        // check.
        switch (requestCode) {
            case REQUEST_REPLACE:// テンプレート置き換え

                // Replacement errors show the generic message and finish the screen.
                if (resultCode == RESULT_OK) {
                    try {
                        // ブラウズ画像から再生成
                        this.fromReplaceLayout(data);
                    } catch (AppException | IllegalMagazineException e) {
                        handleError(R.string.ErrMsg, e, true);
                    }
                }
                break;
            case REQUEST_EDIT:// 編集
                if (resultCode == RESULT_OK) {
                    try {
                        this.fromEdit(data);
                    } catch (IllegalMagazineException | IllegalTemplateException | AppException e) {
                        handleError(R.string.ErrMsg, e, true);
                    }
                }
                break;
            case REQUEST_ORDER://　注文
                // An OK order result with an empty or unknown action changes nothing.
                if (resultCode == RESULT_OK) {
                    if (!CommonUtils.isEmpty(data.getAction()) && data.getAction().equals(ACTION_LOSS_IMG)) {
                        try {
                            this.fromOrder(data);
                        } catch (AppException | IllegalMagazineException e) {
                            handleError(R.string.ErrMsg, e, true);
                        }
                    } else if (!CommonUtils.isEmpty(data.getAction()) && data.getAction().equals(ACTION_CLICK_ALERT)){
                        // Recreates the pager at the position the order screen returned, without
                        // reloading data.
                        this.createViewPager(data.getIntExtra(EXTRA_KEY_PAGENO, 0));
                    }
                }
                break;
            case REQUEST_ALBUM:
                //アルバム選択
                if (RESULT_OK == resultCode) {
                    // action_key_change means the user switched from album to material picking, so
                    // mPics goes to MaterialActivity unchanged and no spread is built yet.
                    if(!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_key_change")){
                        //素材選択
                        startActivityForResult(MaterialActivity.createIntent(getApplicationContext(), 1, mPics, mTemplateData.getCltId(), mTemplateData.getContentId()), REQUEST_IMAGES_MATERIAL);
                    } else {
                        // The album's selection replaces mPics, and the spread is built from it.
                        // Errors here do not finish the screen.
                        mPics = (ArrayList<SelectedPicture>) data.getSerializableExtra("extra_key_return_pics");
                        try {
                            updateSpreadPicture();
                        } catch (AppException e) {
                            handleError(R.string.ErrMsg, e, false);
                        }
                    }
                }
                break;
            case REQUEST_IMAGES_MATERIAL:
                //素材選択
                if (CommonUtils.isNull(data)) {
                    break;
                }
                // The material screen's selection replaces mPics before the branch, so a switch
                // back to the album keeps it.
                mPics = (ArrayList<SelectedPicture>) data.getSerializableExtra("extra_key_return_pics");
                if(!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_key_change")){
                    //アルバム選択
                    startActivityForResult(AlbumActivity.createIntent(getApplicationContext(),1,mPics,mTemplateData.getCltId(),mTemplateData.getContentId(),true),REQUEST_ALBUM);
                } else {
                    try {
                        updateSpreadPicture();
                    } catch (AppException e) {
                        handleError(R.string.ErrMsg, e, false);
                    }
                }
                break;
            // Request code 0 is treated as a return from sharing, whatever the result code is, and
            // may give share points.
            case 0: // シェア

                // 共有アクティビティから戻って来たときに呼ばれる
                this.giveSharePoint();
                break;
            default:
                break;
        }
    }


    /**
     * ページスクロール時
     *
     * @param position
     */
    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    /**
     * ページ選択時
     *
     * @param position
     */
    @Override
    public final void onPageSelected(final int position) {

        // The counter uses the converted page index, while the seek bar below gets the raw pager
        // position, because the bar follows pager order.
        final int pageNo = getCurrentPageIndex();
        final TextView pageCount = (TextView) findViewById(R.id.browse_magazine_bind_page_count);
        pageCount.setText(getString(R.string.S0202, String.valueOf(pageNo + 1), String.valueOf(mMagazine.getPageNum())));
        // Keeps the seek bar in step with swipes. The equality check in setSeekPosition stops the
        // bar and pager from updating each other again.
        setSeekPosition(position);
        // ボタン
        setPageButton();
    }

    /**
     * @param state
     */
    @Override
    public final void onPageScrollStateChanged(final int state) {

    }

    /**
     * BaseAppException
     */
    @Override
    public final void onAppException(final BaseAppException e) {
        // Only AppException and IllegalMagazineException are handled. Other BaseAppException types
        // from the adapter are dropped.
        if (e instanceof AppException) {
            // Errors that arrive while the dialog is showing are ignored, so several failing pages
            // produce only one prompt.
            if (!CommonUtils.isNull(mConfirmSaveMagazineDialog) && mConfirmSaveMagazineDialog.isShowing()) {
                // 再度ダイアログを表示しない
                return;
            }
            mConfirmSaveMagazineDialog = createConfirmSaveMagazineDialog(e);
            mConfirmSaveMagazineDialog.show();
        } else if (e instanceof IllegalMagazineException) {
            // A magazine error shows its own message and finishes the screen.
            handleError(R.string.S0207, e, true);
        }
    }

    /**
     * A double click on the pager is a shortcut for the edit button and goes through the same
     * editable check.
     */
    @Override
    public final void onDoubleClick() {

        if (isSample()) {
            AppUtil.createInfoDialog(BrowseMagazineActivity.this, getString(R.string.S0210)).show();
        } else {
            execEditActivity();
        }
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Every progress change moves the pager, whether it came from the user or from
        // setSeekPosition. In the second case the pager is already at that item.
        setPagerPosition(progress);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // NOOP
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // NOOP
    }

    /**
     * option menu
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {

        // The bookbinding submenu item gets a BrowseMagazineProvider that reports delete, share
        // and save choices back through onClickMenu.
        getMenuInflater().inflate(R.menu.browse_magazine, menu);
        final MenuItem bookbinding = (MenuItem)menu.findItem(R.id.action_bookbinding_submenu);
        final BrowseMagazineProvider provider = new BrowseMagazineProvider(getApplicationContext());
        provider.setClickMenuListener(this);
        MenuItemCompat.setActionProvider(bookbinding, provider);

        return true;
    }

    /**
     * option menu
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The up arrow returns to home through AppUtil.backToHome instead of finishing this
        // activity, and it logs the event first.
        if (itemId == android.R.id.home) {
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BROWSE_MAG, Action.BACK_TO_TOP, "アクションバー"));
            AppUtil.backToHome(BrowseMagazineActivity.this);
        } else if (itemId == R.id.action_bookbinding_magazine) {
            if (isSample()) {
                AppUtil.createInfoDialog(BrowseMagazineActivity.this, getString(R.string.S0210)).show();
            } else {
                // Opens the two-item order and ebook chooser handled by dispatchDialogMenu.
                new ListDialog().show();
            }
        }
        return true;
    }

    /**
     * Each provider action is blocked for samples and then needs writable storage. Unlike
     * onCreate, the alert here does not finish the screen.
     */
    @Override
    public final void onClickMenu(int menuId) {
        switch (menuId) {
            case R.id.browse_magazine_provider_delete:
                if (isSample()) {
                    AppUtil.createInfoDialog(BrowseMagazineActivity.this, getString(R.string.S0210)).show();
                } else {
                    if (!DeviceUtils.isExternalStorageWriteable()) {
                        AppUtil.showAlertDialog(this, getString(R.string.S0121), new AppException(ErrorCode.E010702), false);
                        return;
                    }
                    showConfirmDeleteDialog();
                }
                break;
            case R.id.browse_magazine_provider_share_page:
                if (isSample()) {
                    AppUtil.createInfoDialog(BrowseMagazineActivity.this, getString(R.string.S0210)).show();
                } else {
                    if (!DeviceUtils.isExternalStorageWriteable()) {
                        AppUtil.showAlertDialog(this, getString(R.string.S0121), new AppException(ErrorCode.E010702), false);
                        return;
                    }
                    showConfirmShareDialog();
                }
                break;
            case R.id.browse_magazine_provider_collage_img:
                if (isSample()) {
                    AppUtil.createInfoDialog(BrowseMagazineActivity.this, getString(R.string.S0210)).show();
                } else {
                    if (!DeviceUtils.isExternalStorageWriteable()) {
                        AppUtil.showAlertDialog(this, getString(R.string.S0121), new AppException(ErrorCode.E010702), false);
                        return;
                    }
                    showConfirmSaveDialog();
                }
                break;
        }
    }

    /**
     * on Back Pressed
     */
    @Override
    public final void onBackPressed() {
        // Screens launched from template selection always go back to the magazine list in edit
        // mode.
        if (!CommonUtils.isNull(getIntent().getAction()) && getIntent().getAction().equals(ACTION_FROM_SELECT_TEMP)) {
            execSelectMagazineActivity(true);
        } else if (mExecSelect){
            // When an edit came back with page 0, the launch action decides whether to go back to
            // the list in edit mode, to the list in order mode, or simply to finish.
            if (!CommonUtils.isNull(getIntent().getAction()) && getIntent().getAction().equals(ACTION_FROM_SELECT_MAG)) {
                execSelectMagazineActivity(true);
            } else if (!CommonUtils.isNull(getIntent().getAction()) && getIntent().getAction().equals(ACTION_FROM_SELECT_ORDER)){
                execSelectMagazineActivity(false);
            }else{
                finishThisActivity();
            }
        }else{
            finishThisActivity();
        }
    }

    /**
     * Finishes after the pager's items are destroyed and its adapter is detached, so the page
     * views are released along with the activity.
     */
    private void finishThisActivity() {

        final ViewPager viewPager = (ViewPager) this.findViewById(R.id.magazine_pager);
        final BrowseMagazinePagerAdapter pageAdapter = (BrowseMagazinePagerAdapter) viewPager.getAdapter();
        if (!CommonUtils.isNull(pageAdapter)) {
            // Asks the adapter to remove every item it created. The adapter is set to null next,
            // so the pager holds no reference to it.
            pageAdapter.destroyAllItem(viewPager);
            viewPager.setAdapter(null);
        }

        finish();
    }
    // ---------------------------------
    // Handling Error
    // ---------------------------------

    /**
     * handle AppException
     *
     * @param messageId
     * @param t
     * @param finishAfter
     */
    private void handleError(final int messageId, final BaseAppException t, final boolean finishAfter) {
        // Every handled error is shown, sent to the tracker as an exception and passed to errFire.
        // finishAfter decides whether the dialog closes the screen.
        AppUtil.showAlertDialog(BrowseMagazineActivity.this, getString(messageId), t, finishAfter);
        TRACKER.send(Report.exception(t));
        errFire(t);
    }

    /**
     * handle TemplateException
     *
     * @param t
     */
    private void handleTemplateError(final BaseAppException t) {

        // The template directory is removed before the error dialog is shown, and the activity
        // always finishes in this case.
        deleteTemplateDir();
        handleError(R.string.TemplateErrMsg, t, true);
    }

    /**
     * 塗り足しパターン取得
     *
     * @return
     */
    private MagSettings.BleedPattern getBleedPattern() {
        // Derived from the template spec and used whenever a spread picture is placed or rebuilt.
        return MagSettings.BleedPattern.getBleedPattern(mTemplateData.getTemplateSpec());
    }

    // ダイアログメニュー選択時の処理
    private void dispatchDialogMenu(final int position) {
        // Positions match the order of ListDialog.getList. A position outside 0 and 1 does
        // nothing.
        switch (position) {
            case 0: // 製本
                //古暦
                boolean isOldCalender = mTemplateData.checkCalendar();
                //祝日なし
                boolean hasNoHoliday = mTemplateData.checkNoHoliday();
                // The old-calendar check takes priority. A template that fails both checks shows
                // only the old-calendar prompt, and both prompts lead to the same order
                // confirmation.
                if (isOldCalender) {
                    showConfirmOldCalenderDialog(true);
                } else if (hasNoHoliday) {
                    showConfirmNoHolidayDialog(true);
                } else {
                    showConfirmCreateBrowseImageDialog(true);
                }
                break;
            case 1: // 電子書籍
                showConfirmCreateBrowseImageDialog(false);
                break;
        }
    }

    /**
     * SNSシェア後、シェア回数のトラッキングする
     *
     */
    private void trackShareCount(final int pageNo) {
        // Reads the stored per-page share count, increases it by one, saves it and sends it as the
        // event value. For example, a stored 2 is saved and reported as 3.
        try {
            int shareCount = CountUtil.getShareCount(getApplicationContext(), mMagazine.getId(), pageNo);
            shareCount++;
            CountUtil.saveShareCount(getApplicationContext(), shareCount, mMagazine.getId(), pageNo);

            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BROWSE_MAG, Action.SHARE_MAG,

                    "テンプレートID：" + mMagazine.getTemplateId() + "_ページ：" + pageNo, Long.valueOf(shareCount)));

        } catch (Throwable e) {
            // Any failure during counting, including a runtime error, is only reported, so the
            // share itself is never undone by a tracking error.
            TRACKER.send(Report.exception(e));
            errFire(e);
        }
    }
    /**
     * ページ保存回数をトラッキングする
     *
     */
    private void tracSaveCount(final int pageno){
        // Works like trackShareCount but with the page save counter. It runs only after the page
        // image was saved successfully.
        try {
            int saveCount = CountUtil.getPageSaveCount(getApplicationContext(), mMagazine.getId(), pageno);
            saveCount ++;
            CountUtil.savePageSaveCount(getApplicationContext(), saveCount, mMagazine.getId(), pageno);
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BROWSE_MAG, Action.SAVE_MAG_PAGE,
                    "テンプレートID：" + mMagazine.getTemplateId() + "_ページ：" + pageno, Long.valueOf(saveCount)));
        }catch (Throwable e) {
            TRACKER.send(Report.exception(e));
            errFire(e);
        }
    }

    /**
     * ダウンロード（ebook）ボタン押下をトラッキングする
     *
     */
    private void tracBillingEbook(){
        // Sent after the billing screen has been started, using the same template id label as the
        // other navigation events.
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BROWSE_MAG, Action.MOVE_TO_BILLING_EBOOK, "テンプレートID：" + mMagazine.getTemplateId()));
        fire(Category.CATEGORY_BROWSE_MAG, Action.MOVE_TO_BILLING_EBOOK, getString(R.string.f_template_id), mMagazine.getTemplateId());
    }

    /**
     *  ページ編集押下をトラッキングする
     *
     */
    private void tracEdit(final int pageNo) {
        // Sends the template id and the logical page index, not the pager position. Unlike the
        // other navigation events, it is not passed to fire.
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BROWSE_MAG, Action.MOVE_TO_EDIT,
                "テンプレートID：" + mMagazine.getTemplateId() + "_ページ：" + pageNo));
    }

    /**
     * 「完成プレビューへ」押下をトラッキングする
     *
     */
    private void tracPreview(){

        // Sent after the print preview has been started, whether it was reached by the bind button
        // or by the order pipeline.
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BROWSE_MAG, Action.MOVE_TO_PRINT_PREVIEW,
                "テンプレートID：" + mMagazine.getTemplateId()));
    }
}
