/*
 * Lets the user pick a magazine either to edit or to order, with the mode taken from the SelectFor
 * extra and kept across recreation. The fragment hands the choice back through the listener
 * methods, which look up the template in the database. If its files are missing or it is flagged
 * for re-download, a re-download dialog is shown and the flow continues in afterSyncTemplate or
 * refusedSyncTemplate. Otherwise edit mode opens BrowseMagazineActivity, while order mode runs a
 * chain of confirm dialogs, a picture check, autofill, a save and browse-image creation before
 * opening the print preview. mSelected and mReDLFor carry the choice from the selection handlers
 * into those later callbacks.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.fragment.SelectMagazineFragment;
import jp.co.lorvevio.android.magazine.fragment.SelectOrderMagazineFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.task.CreateBrowseImageTask;
import jp.co.lorvevio.android.magazine.task.PictureExistsCheckTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.AutofillUtil;
import jp.co.lorvevio.android.magazine.vo.BrowseMagazineInfo;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * マガジン選択画面.
 */
public class SelectMagazineActivity
        extends SyncTemplateBaseActivity
        implements SelectMagazineFragment.SelectMagazineFragmentListener,
        SelectOrderMagazineFragment.SelectOrderMagazineFragmentListener {

    public static final String EXTRA_KEY_LACK = "extra_key_lack";
    public static final String EXTRA_KEY_MAGAZINE = "extra_key_magazine";
    /**
     * Key for the SelectFor mode, used both in the launching Intent and in the saved instance
     * state.
     */
    public static final String EXTRA_KEY_SELECT_FOR = "extra_key_select_for";
    private static final String FRAGMENT_TAG_ORDER = "tag_order";
    private static final String FRAGMENT_TAG_EDIT = "tag_edit";

    /**
     * Why the re-download dialog was shown: UPDATE when the template is flagged for re-download,
     * NOFILE when its files are not found; refusedSyncTemplate uses this to decide whether to
     * continue.
     */
    private enum ReDLFor {
        UPDATE, NOFILE
    }

    /**
     * EDIT shows SelectMagazineFragment and opens the browse screen on selection; ORDER shows
     * SelectOrderMagazineFragment and leads to browse-image creation and the print preview.
     */
    public enum SelectFor {
        EDIT, ORDER
    }

    private static final Logger LOGGER = Logger.getLogger(SelectMagazineActivity.class, false);

    /**
     * Mode restored by getData; showFragment, startBrowseMagazineActivity and the sync callbacks
     * all branch on it.
     */
    private SelectFor mSelectFor;
    /**
     * Set by both selection handlers before any re-download dialog, because afterSyncTemplate and
     * refusedSyncTemplate read it. The edit handler returns before setting it for sample
     * magazines.
     */
    private BrowseMagazineInfo mSelected;
    /**
     * Stays null until a re-download dialog has been shown, and is not reset afterwards.
     */
    private ReDLFor mReDLFor;

    /**
     * The enum goes in as a Serializable extra, and getData casts it back to SelectFor.
     */
    public static Intent createIntent(Context context, SelectFor selectFor) {
        Intent intent = new Intent(context, SelectMagazineActivity.class);
        intent.putExtra(EXTRA_KEY_SELECT_FOR, selectFor);
        return intent;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When external storage is not writeable, the return below leaves this layout without a
        // fragment and never sets mSelectFor.
        setContentView(R.layout.match_fragment);
        // 外部ストレージに書き込めない場合
        if (!DeviceUtils.isExternalStorageWriteable()) {
            // 保存デバイスがないエラー
            AppUtil.showAlertDialog(this, getString(R.string.S0121),
                    new AppException(ErrorCode.E010101), true);
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before showFragment, because the switch there reads mSelectFor; a missing extra
        // leaves it null, and switching on a null enum throws NullPointerException.
        getData(savedInstanceState);
        showFragment();
    }

    /**
     * 前画面からの引数取得
     *
     * @param savedInstanceState 復元
     */
    private void getData(Bundle savedInstanceState) {
        // On a fresh start the mode comes from the Intent; after recreation it comes from the
        // value stored by onSaveInstanceState.
        if (CommonUtils.isNull(savedInstanceState)) {
            mSelectFor = (SelectFor) getIntent().getSerializableExtra(EXTRA_KEY_SELECT_FOR);
        } else {
            mSelectFor = (SelectFor) savedInstanceState.getSerializable(EXTRA_KEY_SELECT_FOR);
        }
    }

    /**
     * Fragmentを置き換えて表示する.
     * @param fragment Fragment
     * @param tag Fragmentにつけるタグ
     */
    private void replaceFragment(Fragment fragment, String tag) {
        // replace() swaps out whatever fragment the container holds, so a recreated activity shows
        // a new fragment instance in place of the restored one.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.match_fragment_fragment, fragment, tag).commit();
    }

    /**
     * 選択されているFragmentを表示する.
     */
    private void showFragment() {
        // EDIT and ORDER are the only enum values, so the default branch is reached by neither.
        switch (mSelectFor) {
            case EDIT:
                replaceFragment(getSelectMagazineFragment(), FRAGMENT_TAG_EDIT);
                break;
            case ORDER:
                replaceFragment(getSelectOrderMagazineFragment(), FRAGMENT_TAG_ORDER);
                break;
            default:
                break;
        }
    }

    /**
     * マガジン(編集)選択Fragmentのインスタンスを返す.
     */
    private SelectMagazineFragment getSelectMagazineFragment() {
        return SelectMagazineFragment.newInstance();
    }

    /**
     * マガジン(注文)選択Fragmentのインスタンスを返す.
     */
    private SelectOrderMagazineFragment getSelectOrderMagazineFragment() {
        return SelectOrderMagazineFragment.newInstance();
    }

    /**
     * oldカレンダーが選択された時の確認ダイアログ
     *
     * @param vo    {@link BrowseMagazineInfo}
     * @param calenderYear カレンダーの年
     */
    private void showConfirmOldCalenderDialog(final BrowseMagazineInfo vo, String calenderYear) {
        // Yes moves on to the browse-image confirm dialog, and No only closes the dialog. The
        // calendar year is formatted into the S0253 message.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.InfoDialogTitle))
                .content(getString(R.string.S0253,calenderYear))
                .positiveText(R.string.Yes).onPositive(
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                showConfirmCreateBrowseImageDialog(vo);
                            }
                        })
                .negativeText(R.string.No).show();
    }

    /**
     * NoHolidayが選択された時の確認ダイアログ
     *
     * @param vo    {@link BrowseMagazineInfo}
     */
    private void showConfirmNoHolidayDialog(final BrowseMagazineInfo vo) {
        // Same flow as the old-calendar dialog: Yes leads to the browse-image confirm dialog, with
        // the fixed S0254 message.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.InfoDialogTitle)).content(getString(R.string.S0254))
                .positiveText(R.string.Yes).onPositive(
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                showConfirmCreateBrowseImageDialog(vo);
                            }
                        })
                .negativeText(R.string.No).show();
    }

    /**
     * オートフィル・閲覧画像作成してもいいか確認するダイアログを表示.
     *
     * @param vo    {@link BrowseMagazineInfo}
     */
    private void showConfirmCreateBrowseImageDialog(final BrowseMagazineInfo vo) {
        // 閲覧画像作成ダイアログ
        MaterialDialog dialog = new MaterialDialog.Builder(this)
            .title(getString(R.string.InfoDialogTitle))
            .content(getString(R.string.S0247))
            .positiveText(R.string.Yes).onPositive(
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The progress shown here is dismissed on every failure path below and in
                        // the task callbacks, and on success only in CreateBrowseImageTask's
                        // onSuccess.
                        showProgress();
                        try {
                            onClickConfirmCreateBrowseImageDialog(vo);
                        } catch (IllegalMagazineException | IllegalTemplateException | AppException e) {
                            dismissProgress();
                            handleError(R.string.ErrMsg, e, true);
                        }
                    }
                })
            .negativeText(R.string.No).show();
    }

    /**
     *　作成済みの画像の確認をする.
     *
     *
     * @param vo {@link BrowseMagazineInfo}
     * @throws IllegalMagazineException マガジンが不正
     * @throws IllegalTemplateException テンプレートが不正
     * @throws AppException アプリケーション例外
     */
    private void onClickConfirmCreateBrowseImageDialog(BrowseMagazineInfo vo)
            throws IllegalMagazineException, IllegalTemplateException, AppException {

        // Loaded on the calling thread before the task starts, so a load failure throws to the Yes
        // handler instead of reaching onFailed.
        final Magazine magazine = getMagazine(vo.getId());
        PictureExistsCheckTask task = new PictureExistsCheckTask(getApplicationContext(),
                new PictureExistsCheckTask.PictureExistsCheckTaskListener() {

                    @Override
                    public void onCompleted(Magazine mag, List<Integer> notFound) {

                        // Runs when the picture check finishes and carries on with the magazine
                        // the task hands back.
                        try {
                            // オートフィル & マガジンデータを保存して閲覧画像を作成
                            doAutofillAndSaveMagData(mag);
                        } catch (AppException | IllegalMagazineException e) {
                            dismissProgress();
                            handleError(R.string.ErrMsg, e, true);
                        }
                    }

                    @Override
                    public void onFailed(BaseAppException e) {
                        dismissProgress();
                        handleError(R.string.ErrMsg, e, true);
                    }
                });
        // Starts the asynchronous picture check; this method returns right away and the rest of
        // the chain runs from the callbacks.
        task.execute(magazine);
    }

    /**
     * オートフィルを行い、マガジンデータを保存して閲覧画像を作成する.
     *
     * @param magazine マガジン
     * @throws AppException アプリケーション例外
     * @throws IllegalMagazineException マガジンが不正
     */
    private void doAutofillAndSaveMagData(Magazine magazine)
            throws AppException, IllegalMagazineException {

        // Autofill runs before the save so the stored data includes the filled values, and the
        // browse image is then built from the same updated object.
        doAutoFill(magazine);

        new MagazineInfo().saveMagazineAllInformation(getApplicationContext(), magazine);
        createBrowseImage(magazine);
    }

    /**
     * オートフィル処理を行い、マガジンの情報を更新する.
     *
     * @param magazine {@link Magazine}
     * @throws AppException アプリケーション例外
     */
    private void doAutoFill(Magazine magazine) throws AppException {

        // Same DAO lookup by template id that the selection handlers use.
        TemplateData templateData = getTemplateData(magazine.getTemplateId());

         // オートフィル
        AutofillUtil util = new AutofillUtil(getApplicationContext(), templateData);
        // The magazine and a deep copy of it are passed separately, with null as the first
        // argument.
        util.doAutoFill(null, magazine, AppUtil.deepcopy(magazine));
    }

    /**
     * マガジンIDをもとに{@link Magazine}を取得する.
     * @param magazineId マガジンID
     * @return {@link Magazine}
     * @throws IllegalMagazineException マガジンが不正
     * @throws IllegalTemplateException テンプレートが不正
     * @throws AppException アプリケーション例外
     */
    private Magazine getMagazine(String magazineId)
            throws IllegalMagazineException, IllegalTemplateException, AppException {

        MagazineInfo magazineInfo = new MagazineInfo();
        return magazineInfo.getMagazineInfo(getApplicationContext(), magazineId, 1F);
    }

    /**
     * サンプルマガジンを取得する.
     *
     * @return マガジン
     */
    private Magazine getSampleMagazine() {
        // Sample magazines come from this static source, not the database, so the edit handler
        // skips the template checks for them.
        return Magazine.getSampleMagazine();
    }

    /**
     * 閲覧画像作成
     */
    private void createBrowseImage(final Magazine magazine) {

        // 閲覧画像作成
        CreateBrowseImageTask task = new CreateBrowseImageTask(getApplicationContext(),
                EditActivity.FILTER_LIST, new EventListener<Void>() {
                    // Request code 0 sends the return from the print preview to onActivityResult,
                    // which refreshes the cart count.
                    @Override
                    public void onSuccess(Void result) {

                        dismissProgress();
                        // プリントプレビュー画面へ遷移
                        startActivityForResult(PrintPreviewActivity.createIntent(
                            getApplicationContext(), magazine,
                            SelectFor.ORDER, false), 0);
                    }

                    @Override
                    public void onFailed(BaseAppException e) {
                        dismissProgress();
                        // A template error uses its own message and also deletes that template's
                        // directory, so its files are gone from storage after the error is
                        // reported.
                        if (e instanceof IllegalTemplateException) {
                            handleError(R.string.TemplateErrMsg, e, true);

                            // テンプレートの削除
                            String templateId = magazine.getTemplateId();
                            AppUtil.deleteTemplateDir(getApplicationContext(), templateId);

                        } else {
                            handleError(R.string.ErrMsg, e, true);
                        }
                    }
                });
        task.execute(magazine);
    }

    /**
     * ブラウザでHPを開く.
     *
     * @param url URL
     */
    private void browseHp(String url) {
        // CATEGORY_BROWSABLE limits handlers to ones that accept browsable links;
        // FLAG_ACTIVITY_NEW_TASK opens the browser in its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * テンプレートデータをDBから取得する.
     *
     * @param templateId テンプレートID
     * @return テンプレートデータ
     * @throws AppException アプリケーション例外
     */
    private TemplateData getTemplateData(String templateId) throws AppException {
        // テンプレートデータインスタンスを取得
        TemplateDao tmDao = TemplateDao.getWritable(getApplicationContext());

        return tmDao.getTemplateDataById(templateId);
    }

    /**
     * 閲覧モードでマガジン編集開始.
     *
     * @param vo {@link BrowseMagazineInfo}
     * @throws IllegalMagazineException マガジンが不正
     * @throws IllegalTemplateException テンプレートが不正
     * @throws AppException アプリケーション例外
     */
    private void startBrowseMagazineActivity(BrowseMagazineInfo vo)
            throws IllegalMagazineException, IllegalTemplateException, AppException {

        Magazine magazine;
        // Label passed to the browse screen to record whether it was opened from order or edit
        // selection.
        String view = (mSelectFor == SelectFor.ORDER) ? "select_order" : "select_mag";
        // サンプルの場合
        if (vo.isSample()) {
            // サンプルマガジンを取得
            magazine = getSampleMagazine();
        } else {
            // 選択されたマガジンを取得
            magazine = getMagazine(vo.getId());
        }
        // 閲覧モードのマガジンで編集開始
        startActivityForResult(BrowseMagazineActivity.createIntent(
                getApplicationContext(), magazine, 0, view), 0);
    }

    /**
     * プログレスダイアログを表示.
     */
    private void showProgress() {
        // Uses the S0228 message for every progress dialog shown from this screen.
        showProgress(getString(R.string.S0228));
    }

    // **************** SelectMagazineFragmentListener ****************

    @Override
    public final void onSelectedMagazine(BrowseMagazineInfo vo) {
        // Example: a template whose files exist and that is not flagged opens the browse screen
        // directly; missing files show the dialog with the S3364 message (NOFILE); a flagged
        // template shows it with no message (UPDATE).
        try {
            // サンプルの場合
            if (vo.isSample()) {
                // Samples skip the template lookup and leave mSelected unchanged.
                startBrowseMagazineActivity(vo);
                return;
            }
            mSelected = vo;
            TemplateData data;
            try {
                data = getTemplateData(mSelected.getTemplateId());
            } catch (AppException e) {
                handleError(R.string.ErrMsg, e, true);
                return;
            }
            // A null lookup result means no template row; the error uses E010108 and passes true
            // as the finish flag.
            if (CommonUtils.isNull(data)) {
                handleError(R.string.ErrMsg, new AppException(ErrorCode.E010108), true);
                return;
            }
            // 差し替え判定
            if (!checkTemplateExist(mSelected.getTemplateId())) {
                mReDLFor = ReDLFor.NOFILE;
                showConfirmReDownloadDialog(data, getString(R.string.S3364));
                return;
            }
            if (data.isRequiredReDownload()) {
                mReDLFor = ReDLFor.UPDATE;
                showConfirmReDownloadDialog(data, null);
            } else {
                startBrowseMagazineActivity(mSelected);
            }
        } catch (IllegalTemplateException | IllegalMagazineException | AppException e) {
            // Catches load failures from startBrowseMagazineActivity in both the sample and direct
            // paths.
            handleError(R.string.ErrMsg, e, true);
        }
    }

    @Override
    public final void onSelectMagazineError(int messageResId,
            BaseAppException e, boolean finish) {
        handleError(messageResId, e, finish);
    }

    @Override
    public void onSelectMagazineTracking(Category event, Action action, String label) {
        TRACKER.send(AnalyticsReport.event(event, action, label));
    }

    // **************** SelectOrderMagazineFragment.SelectOrderMagazineFragmentListener ****************

    @Override
    public final void onSelectedOrderMagazine(BrowseMagazineInfo vo) {
        // Unlike the edit handler there is no sample branch, so every order selection goes through
        // the template checks.
        mSelected = vo;
        TemplateData data;
        try {
            data = getTemplateData(mSelected.getTemplateId());
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
            return;
        }
        if (CommonUtils.isNull(data)) {
            // Same check as the edit handler, but with E010109 so the two paths can be told apart.
            handleError(R.string.ErrMsg, new AppException(ErrorCode.E010109), true);
            return;
        }
        // 差し替え判定
        if (!checkTemplateExist(mSelected.getTemplateId())) {
            mReDLFor = ReDLFor.NOFILE;
            showConfirmReDownloadDialog(data, getString(R.string.S3364));
            return;
        }
        if (data.isRequiredReDownload()) {
            mReDLFor = ReDLFor.UPDATE;
            showConfirmReDownloadDialog(data, null);
        } else {
            // At most one warning is shown: an old calendar takes precedence over no holidays, and
            // either warning leads back to the same browse-image confirm dialog on Yes.
            boolean isOldCalender = data.checkCalendar();
            boolean isNoHoliday = data.checkNoHoliday();
            if (isOldCalender) {
                String calenderYear = data.getCalenderYear();
                showConfirmOldCalenderDialog(vo, calenderYear);
            } else if (isNoHoliday) {
                showConfirmNoHolidayDialog(vo);
            } else {
                showConfirmCreateBrowseImageDialog(vo);
            }
        }
    }

    @Override
    public final void onClickCart() {
        Intent intent = CartActivity.createIntent(getApplicationContext());
        // Request code 0, so returning from the cart refreshes the order fragment's cart count.
        startActivityForResult(intent, 0);
    }

    @Override
    public final void onClickAboutPrint() {
        // The print information page address comes from a string resource and opens in an external
        // browser.
        String url = getString(R.string.magsinc_jp_printbook_url);
        browseHp(url);
    }

    @Override
    public final void onSelectOrderMagazineError(int messageResId,
                                                 BaseAppException e, boolean finish) {
        handleError(messageResId, e, finish);
    }

    @Override
    public void onSelectOrderMagazineTracking(Category event, Action action, String label) {
        TRACKER.send(AnalyticsReport.event(event, action, label));
    }
    // **************** /SelectOrderMagazineFragment.SelectOrderMagazineFragmentListener ****************

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity this screen starts uses request code 0, so all of their returns are
        // handled here.
        if (requestCode == 0) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // 選択モードがオーダーの場合
            if (fragmentManager.findFragmentById(
                    R.id.match_fragment_fragment) instanceof SelectOrderMagazineFragment) {
                SelectOrderMagazineFragment orderMagFragment = (SelectOrderMagazineFragment)
                        fragmentManager.findFragmentById(R.id.match_fragment_fragment);
                orderMagFragment.updateCartCount();
            }
            // 結果がOKの場合
            if (resultCode == Activity.RESULT_OK) {
                lackPage(data);
            }
        }
    }

    private void lackPage(Intent data) {
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so getData can restore the mode after recreation instead of reading the Intent
        // again.
        outState.putSerializable(EXTRA_KEY_SELECT_FOR, mSelectFor);
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    public final void onBackPressed() {
        // The normal back handling runs first, then AppUtil.backToHome is called.
        super.onBackPressed();
        AppUtil.backToHome(this);
    }

    @Override
    protected void afterSyncTemplate(TemplateData template) {
        // Reaching this without a selection reports E010110 and passes false as the finish flag.
        if (CommonUtils.isNull(mSelected)) {
            handleError(R.string.ErrMsg, new AppException(ErrorCode.E010110), false);
            return;
        }
        // After a sync, the flow resumes exactly where the selection handlers would have gone
        // without a re-download: the dialog chain for orders, the browse screen for editing.
        if (mSelectFor == SelectFor.ORDER) {
            boolean isOldCalender = template.checkCalendar();
            boolean isNoHoliday = template.checkNoHoliday();
            if (isOldCalender) {
                String calenderYear = template.getCalenderYear();
                showConfirmOldCalenderDialog(mSelected, calenderYear);
            } else if (isNoHoliday) {
                showConfirmNoHolidayDialog(mSelected);
            } else {
                showConfirmCreateBrowseImageDialog(mSelected);
            }
        } else {
            try {
                startBrowseMagazineActivity(mSelected);
            } catch (IllegalMagazineException | IllegalTemplateException
                    | AppException e) {
                handleError(R.string.ErrMsg, e, true);
            }
        }
    }

    /**
     * Handles a declined re-download, using mReDLFor to decide whether the flow may go on.
     */
    @Override
    protected void refusedSyncTemplate(TemplateData template) {
        if (CommonUtils.isNull(mSelected)) {
            // Same guard as afterSyncTemplate, with its own code E010111.
            handleError(R.string.ErrMsg, new AppException(ErrorCode.E010111), false);
            return;
        }
        // The flow continues only when the dialog was for an update; declining a download for
        // missing files, or having no recorded reason, stops here without an error.
        if (CommonUtils.isNull(mReDLFor) || (mReDLFor == ReDLFor.NOFILE)) {
            return;
        }
        // Continues with the template passed in, using the same branching as afterSyncTemplate.
        if (mSelectFor == SelectFor.ORDER) {
            boolean isOldCalender = template.checkCalendar();
            boolean isNoHoliday = template.checkNoHoliday();
            if (isOldCalender) {
                String calenderYear = template.getCalenderYear();
                showConfirmOldCalenderDialog(mSelected, calenderYear);
            } else if (isNoHoliday) {
                showConfirmNoHolidayDialog(mSelected);
            } else {
                showConfirmCreateBrowseImageDialog(mSelected);
            }
        } else {
            try {
                startBrowseMagazineActivity(mSelected);
            } catch (IllegalTemplateException | IllegalMagazineException
                    | AppException e) {
                handleError(R.string.ErrMsg, e, true);
            }
        }
    }
}
