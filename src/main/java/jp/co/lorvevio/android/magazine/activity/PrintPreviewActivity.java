/*
 * Shows a print preview of a magazine as a list of composed page images, and lets the user go on
 * to order it, go back to editing, or open the magazine viewer. onCreate restores the magazine,
 * mode flags and page index from the Intent or the saved Bundle. It then shows a progress dialog
 * and runs SynthesisOrderMagazineSnapTask to build the page bitmaps into mPages. On success,
 * CheckAlertTask computes per-spread alerts into mAlerts off the UI thread, then dismisses the
 * dialog and calls showList, which reads both fields. The order button resolves the template
 * locally or by a network sync before starting OrderUploadActivity, whose result this activity
 * forwards to its caller before finishing.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.ActivityStatus;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.PreviewListAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.lib.TemplateNotFoundException;
import jp.co.lorvevio.android.magazine.task.SynthesisOrderMagazineSnapTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.Spine;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * プリントプレビュー画面のアクティビティ。
 */
public class PrintPreviewActivity extends FirebaseAppCompatActivity implements
        PreviewListAdapter.PreviewListAdapterListener {
    /** IntentのExtra用 雑誌オブジェクト */
    public static final String EXTRA_KEY_MAGAZINE = "extra_key_magazine";
    /** IntentのExtra用 自動割り付けのモード */
    public static final String EXTRA_KEY_SELECT_FOR = "extra_key_select_for";
    /** IntentのExtra用 読み取り専用かどうか */
    public static final String EXTRA_KEY_READ_ONLY = "extra_key_read_only";
    /** IntentのExtra用 ページのインデックス */
    public static final String EXTRA_KEY_PAGE_INDEX = "extra_key_page_index";

    /** ログ用インスタンス */
    private static final Logger LOGGER = Logger.getLogger(PrintPreviewActivity.class, false);
    /** トラッキング用インスタンス */
    private static final Tracker TRACKER;

    static {
        // The tracker is read once when the class loads and is shared by every instance and inner
        // class for analytics events and exception reports.
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /** 雑誌オブジェクト */
    private Magazine mMagazine = null;
    /** 自動割り付けモード */
    private SelectMagazineActivity.SelectFor mSelectFor;
    /** 読み取りモードかどうか */
    private boolean mIsReadOnly;
    /** ページのインデックス */
    private int mPageIndex;
    /** プリント画像一覧 */
    private List<Bitmap> mPages;
    /** プログレスダイアログ */
    private ProgressDialog mProgress;
    /** リストアイテムのアラート有無 */
    private List<PreviewListAdapter.PreviewAlert> mAlerts;

    /**
     * プリントプレビュー画面の呼び出しIntentを生成する。
     *
     * @param context コンテキスト
     * @param magazine 対象の雑誌オブジェクト
     * @param selectFor 自動割り付け時のモード
     * @param isRead 閲覧モードかどうか
     *
     * @return インテント
     *
     */
    public static Intent createIntent(Context context, Magazine magazine,
                        SelectMagazineActivity.SelectFor selectFor, boolean isRead) {
        // Delegates with page index 0, so the list opens at the first row, since getScrollPosition
        // maps index 0 to row 0.
        return createIntent(context, magazine, selectFor, isRead, 0);
    }

    /**
     * プリントプレビュー画面の呼び出しIntentを生成する。
     *
     * @param context コンテキスト
     * @param magazine 雑誌オブジェクト
     * @param selectFor 自動割り付け時のモード
     * @param isRead 閲覧モードかどうか
     * @param pageIndex インデックス
     *
     * @return インテント
     *
     */
    public static Intent createIntent(Context context, Magazine magazine,
                        SelectMagazineActivity.SelectFor selectFor, boolean isRead, int pageIndex) {
        // The magazine and the mode are stored as Serializable extras; onCreate reads them back
        // under the same keys, and onSaveInstanceState reuses those keys for the Bundle.
        final Intent intent = new Intent(context, PrintPreviewActivity.class);
        intent.putExtra(EXTRA_KEY_MAGAZINE, magazine);
        intent.putExtra(EXTRA_KEY_SELECT_FOR, selectFor);
        intent.putExtra(EXTRA_KEY_READ_ONLY, isRead);
        intent.putExtra(EXTRA_KEY_PAGE_INDEX, pageIndex);
        return intent;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below; the spine button, guide and expand
        // views all live in it.
        setContentView(R.layout.print_preview);

        // 拡大表示コンテナの表示がされないようにする
        findViewById(R.id.print_preview_expand_container).setVisibility(View.GONE);

        // 変数の初期化
        if (CommonUtils.isNull(savedInstanceState)) {
            // A fresh launch reads from the Intent; a recreated activity reads the same keys from
            // the Bundle written in onSaveInstanceState, so edits to one path must be mirrored in
            // the other.
            mMagazine = (Magazine) getIntent().getSerializableExtra(EXTRA_KEY_MAGAZINE);
            mSelectFor = (SelectMagazineActivity.SelectFor)
                    getIntent().getSerializableExtra(EXTRA_KEY_SELECT_FOR);
            // Without the extra, the screen defaults to read-only, which hides the order footers
            // in showList and only shows the guide on first display.
            mIsReadOnly = getIntent().getBooleanExtra(EXTRA_KEY_READ_ONLY, true);
            mPageIndex = getIntent().getIntExtra(EXTRA_KEY_PAGE_INDEX, 0);
        } else {
            // The Bundle values come from onSaveInstanceState; getBoolean and getInt fall back to
            // false and 0 if the keys are absent.
            mMagazine = (Magazine) savedInstanceState.getSerializable(EXTRA_KEY_MAGAZINE);
            mSelectFor = (SelectMagazineActivity.SelectFor)
                    savedInstanceState.getSerializable(EXTRA_KEY_SELECT_FOR);
            mIsReadOnly = savedInstanceState.getBoolean(EXTRA_KEY_READ_ONLY);
            mPageIndex = savedInstanceState.getInt(EXTRA_KEY_PAGE_INDEX);
        }

        final LinearLayout spineButton =
                (LinearLayout) findViewById(R.id.print_preview_spine_button);
        final ImageView spineIcon = (ImageView) findViewById(R.id.print_preview_spine_alert_icon);

        // Both views start hidden; showSpineButton makes the button visible only when the spine
        // bitmap can be built, and the icon only when the spine is over its limit.
        spineButton.setVisibility(View.GONE);
        spineIcon.setVisibility(View.GONE);
        // 背表紙有のときのみ
        if (mMagazine.hasAndPrintSpine()) {
            showSpineButton(spineButton, spineIcon);
        }

        // Template lookup uses the magazine's own template id; a missing template raises E010609,
        // which is shown with the finish flag set.
        try {
            final TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
            final TemplateData template = dao.getTemplateDataById(mMagazine.getTemplateId());
            if (CommonUtils.isNull(template)) {
                throw new AppException(ErrorCode.E010609);
            }

            final float width;
            final int height;
            final TemplateData.Rotation rotation = template.getRotation();

            // The bitmap size is read from the magazine; which entry is used as the height depends
            // on the template's rotation below.
            int[] size = mMagazine.getPageBitmapSize(getApplicationContext());
            // 画面幅の45%を基準に縮尺を求める
            final int displayWidth = (int) (AppUtil.getDisplayWidth(this) * 0.45);

            // For a rotated template, index 1 of the size array is the divisor; otherwise index 0
            // is used. The target width is the same in both branches.
            if (rotation == TemplateData.Rotation.ROTATED) {
                width = displayWidth;
                height = size[1];
            } else {
                width = displayWidth;
                height = size[0];
            }
            // Example: a 1080 px wide display gives displayWidth 486; with a divisor of 2000 the
            // scale is 486 / 2000 = 0.243, which the synthesis task receives along with the
            // rotation's degree.
            final float scale = (float) width / height;
            // ActionBar設定
            actionbar();
            // guide
            guide();
            // プログレスダイアログ表示
            mProgress = AppUtil.createProgressDialog(this, null);
            // The dialog stays up through synthesis and alert checking; it is dismissed in
            // onFailed here or in CheckAlertTask.onPostExecute.
            mProgress.show();

            // 合成
            new SynthesisOrderMagazineSnapTask(getApplicationContext(),
                    rotation.getDegree(), scale, new EventListener<List<Bitmap>>() {
                @Override
                public void onSuccess(final List<Bitmap> resultList) {
                    // mPages must be set before CheckAlertTask runs, because its onPostExecute
                    // calls showList, which hands mPages to the adapter.
                    mPages = resultList;
                    // アラートチェック
                    new CheckAlertTask().execute(0);
                }

                @Override
                public void onFailed(final BaseAppException e) {
                    // On a synthesis failure, no alert check runs and the list is never shown; the
                    // error is shown with the finish flag set.
                    mProgress.dismiss();
                    handleError(R.string.ErrMsg, e, true);
                }
            } ).execute(mMagazine);


        } catch (AppException e) {
            // Any AppException raised before the task starts, such as a missing template, ends up
            // here; the progress dialog has not been created yet in that case.
            handleError(R.string.ErrMsg, e, true);
        }
    }

    /**
     * アクションバーの設定。
     *
     */
    private void actionbar() {
        // Called from onCreate after the layout is set. The title is replaced only when the
        // magazine label is non-empty; otherwise the default title stays.
        final ActionBar actionBar = getSupportActionBar();

        // 戻るボタン
        actionBar.setDisplayHomeAsUpEnabled(true);

        // タイトル
        if (!CommonUtils.isEmpty(mMagazine.getLabel())) {
            actionBar.setTitle(mMagazine.getLabel());
        }
    }

    /**
     * ガイドバー表示用の処理。
     *
     */
    private void guide() {
        // ガイド表示領域
        final LinearLayout guideView =
                (LinearLayout) findViewById(R.id.print_preview_guide_container);

        // Tapping anywhere on the guide hides it directly rather than through showGuide.
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                guideView.setVisibility(View.GONE);
            }
        });

        // The guide opens automatically on the first display, and always when the screen is not
        // read-only.
        if (ActivityStatus.isFirstDisplay(this) || !mIsReadOnly) {
            showGuide(true);
        }
    }

    /**
     * ガイドバーの表示と非表示を切り替える。
     *
     */
    private void switchGuide() {
        final LinearLayout guideView = (LinearLayout)
                findViewById(R.id.print_preview_guide_container);

        // ガイドバーの表示、非表示を制御する
        if (guideView.getVisibility() == View.VISIBLE) {
            showGuide(false);
            // Each toggle sends an event with the same fixed label, with Action telling whether
            // the guide was hidden or shown.
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_PRINT_PREVIEW,
                        Action.HIDE_GUIDE,
                        "\u30a2\u30af\u30b7\u30e7\u30f3\u30d0\u30fc"));
        } else {
            showGuide(true);
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_PRINT_PREVIEW,
                        Action.SHOW_GUIDE,
                        "\u30a2\u30af\u30b7\u30e7\u30f3\u30d0\u30fc"));
        }
    }

    /**
     * ガイドバーの表示と非表示を切り替える。
     *
     * @param isShow trueの場合表示、falseの場合非表示。
     */
    private void showGuide(final boolean isShow) {
        // The guide view is looked up again on every call, so this works from any handler without
        // keeping a reference.
        final LinearLayout guideView = (LinearLayout)
                findViewById(R.id.print_preview_guide_container);

        if (isShow) {
            guideView.setVisibility(View.VISIBLE);
        } else {
            guideView.setVisibility(View.GONE);
        }
    }

    /**
     * テンプレートから綴じ方向を取得する。
     *
     * @return int 対象の綴じ方向
     *
     * @throws IllegalMagazineException アプリ内取り扱いの雑誌オブジェクトが不正。
     * @throws AppException アプリ内にて取り扱っているデータ不整合発生のため処理続行できない。
     * @throws TemplateNotFoundException テンプレート見つからず。
     */
    private int getBinding()
            throws IllegalMagazineException, AppException, TemplateNotFoundException {
        // The template id is looked up through MagazineInfo by magazine id, not taken from
        // mMagazine.getTemplateId() as getTemplateData does.
        final MagazineInfo magInfo = new MagazineInfo();
        final String templateId = magInfo.getTemplateId(getApplicationContext(), mMagazine.getId());

        final TemplateDao dao = TemplateDao.getWritable(getApplicationContext());

        // A missing template raises TemplateNotFoundException with E010601; callers in checkAlert
        // and showList pass that up as a failure.
        final TemplateData info = dao.getTemplateDataById(templateId);
        if (CommonUtils.isNull(info)) {
            throw new TemplateNotFoundException(ErrorCode.E010601);
        }
        return info.getBinding();
    }

    /**
     * 閾値を超えたページを算出し、結果を返す。
     *
     * @return アラートページ
     *
     * @throws AppException アプリ内にて取り扱っているデータ不整合発生のため処理続行できない。
     * @throws IllegalMagazineException アプリ内取り扱いの雑誌オブジェクトが不正。
     * @throws IllegalTemplateException アプリ内取り扱いのテンプレートが不正。
     */
    private List<PreviewListAdapter.PreviewAlert> checkAlert()
            throws AppException, IllegalMagazineException, IllegalTemplateException {
        // 綴じ方向の取得
        final int binding = getBinding();
        // Per-page flags are built first in page order, then regrouped into list rows: a single
        // first page, two-page spreads, and a single last page.
        final List<PreviewListAdapter.PreviewAlert> preview = new ArrayList<>();
        final List<MagazinePage> pages = mMagazine.getAllPage();
        final float reduceRatio = mMagazine.getReduceRatio();
        final List<Boolean> alerts = new ArrayList<>();
        final List<Boolean> veryAlerts = new ArrayList<>();

        // Indexes in alerts and veryAlerts match indexes in getAllPage, which the pairing below
        // depends on.
        for (int idx = 0; idx < pages.size(); idx++) {
            final MagazinePage page = pages.get(idx);
            final MagazinePicture[] pictures = page.getPictures();
            boolean alert = false;
            boolean veryAlert = false;
            for (MagazinePicture picture : pictures) {
                final RectF rect = picture.getRect();
                // The picture rectangle's area is divided by reduceRatio squared. Example: a 600
                // by 500 rect with ratio 1 gives 300000, above the 263128 threshold, so its scale
                // is checked; at ratio 2 it gives 75000 and the picture is skipped. A null scale
                // is also skipped.
                final float area =
                        ((rect.right - rect.left) * (rect.bottom - rect.top))
                                / (reduceRatio * reduceRatio);
                // 面積チェック
                if (area <= 263128 || CommonUtils.isNull(picture.getScale())) {
                    continue;
                }
                // Example: scale 3.0 sets alert only; scale 5.0 sets both alert and veryAlert. Any
                // one qualifying picture flags the whole page.
                if (2.5f <= picture.getScale()) {
                    alert = true;
                }
                if (5f <= picture.getScale()) {
                    veryAlert = true;
                }
            }

            // One entry per page is added, even for pages without pictures, so both lists stay the
            // same length as pages.
            alerts.add(alert);
            veryAlerts.add(veryAlert);
        }

        // 綴じ方向に応じて見開きの左右を決める
        preview.add(new PreviewListAdapter.PreviewAlert(0, 0,
                false, alerts.get(0), false, veryAlerts.get(0)));
        // alerts.get(0) above needs at least one page; size is the page count used to place the
        // middle spreads and the last single page.
        final int size = alerts.size();
        // Example with 6 pages: row 0 is page 0, the loop runs for i = 1 and i = 3 making spreads
        // (1,2) and (3,4), then row 3 is page 5. This matches getScrollPosition, where page index
        // 3 maps to row 2.
        for (int i = 1; i < size - 2; ) {
            final int left;
            final int right;
            // Binding 0 puts the lower page index on the left; any other value puts it on the
            // right.
            if (binding == 0) {
                left = i;
                right = i + 1;
            } else {
                right = i;
                left = i + 1;
            }

            // Arguments are passed as right index, left index, then right and left alert flags,
            // then right and left strong-alert flags, in the same order as the single-page rows.
            preview.add(new PreviewListAdapter.PreviewAlert(right, left,
                    alerts.get(right), alerts.get(left),
                    veryAlerts.get(right), veryAlerts.get(left)));
            i += 2;
        }
        // The last page gets its own row with the same argument shape as page 0, so its flags sit
        // in the second slot of each pair.
        preview.add(new PreviewListAdapter.PreviewAlert(size - 1, size - 1,
                false, alerts.get(size - 1), false, veryAlerts.get(size - 1)));
        return preview;
    }

    /**
     * 注文動作。
     *
     * @throws AppException アプリ内にて取り扱っているデータ不整合発生のため処理続行できない。
     */
    private void bookbinding() throws AppException {
        // テンプレート取得
        final TemplateData template = getTemplateData();
        // A locally stored template leads straight to ordering; otherwise the template is fetched
        // first and ordering starts from the sync callback.
        if (!CommonUtils.isNull(template)) {
            // テンプレートがあれば注文画面へ
            execOrderActivity(template);
        } else {
            // テンプレートの新規取得
            syncTemplateById(mMagazine.getTemplateId());
        }
    }

    /**
     * テンプレートデータを取得。
     *
     * @return アプリが持つテンプレートデータ。
     * @throws AppException アプリ内にて取り扱っているデータ不整合発生のため処理続行できない。
     */
    private TemplateData getTemplateData() throws AppException {
        // Uses the id held on the magazine; showList calls this up to three times, each a DAO
        // lookup.
        String templateId = mMagazine.getTemplateId();
        final TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        return dao.getTemplateDataById(templateId);
    }

    /**
     * テンプレートの新規取得を行う。
     *
     * @param templateId テンプレートID
     */
    private void syncTemplateById(final String templateId) {
        // Without a connection, E010704 is shown and nothing else happens; the screen stays open
        // because the finish flag is false.
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            handleError(R.string.NetworkErr, new AppException(ErrorCode.E010704), false);
            return;
        }

        // This dialog is local to one sync; every callback path below dismisses it.
        final ProgressDialog progress =
                AppUtil.createProgressDialog(this, getString(R.string.S0244));
        progress.show();

        final TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        // The callback handles four outcomes: success with a template, a failure carrying an
        // exception, a failure without one, and a Volley error, each with its own error code.
        dao.syncTemplateDataById(templateId, new NetworkEventListener<TemplateData>() {
            @Override
            public void onSuccessful(final TemplateData template) {
                // A successful response with no template is still treated as an error (E010603).
                if (CommonUtils.isNull(template)) {
                    progress.dismiss();
                    handleError(R.string.ErrMsg, new AppException(ErrorCode.E010603), false);
                    return;
                }
                // The fetched template is stored before ordering; if storing fails (E010608),
                // ordering is not started.
                final TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
                try {
                    dao.storeTemplateData(template);
                } catch (final AppException e) {
                    progress.dismiss();
                    handleError(R.string.ErrMsg,
                            new AppException(ErrorCode.E010608), false);
                    return;
                }
                // The dialog is dismissed before OrderUploadActivity starts, so it is not left
                // over this screen.
                progress.dismiss();

                execOrderActivity(template);
            }

            @Override
            public void onFailed(final BaseAppException e) {
                // The server's own exception is shown unchanged here; the other two failure paths
                // wrap fixed codes E010606 and E010607.
                LOGGER.d("sync template failed");
                handleError(R.string.ErrMsg, e, false);
                progress.dismiss();
            }

            @Override
            public void onFailed() {
                LOGGER.d("sync template failed");
                handleError(R.string.ErrMsg,
                        new AppException(ErrorCode.E010606), false);
                progress.dismiss();
            }

            @Override
            public void onVolleyError() {
                LOGGER.d("sync template failed");
                handleError(R.string.ErrMsg,
                        new AppException(ErrorCode.E010607), false);
                progress.dismiss();
            }
        });
    }

    /**
     * 雑誌閲覧画面の呼び出し。
     *
     * @param idx ページ
     */
    private void execBrowseMagazineActivity(final int idx) {
        // Tracker
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_PRINT_PREVIEW,
                        Action.MOVE_TO_BROWSE_MAG,
                        "\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8ID\uff1a" + mMagazine.getTemplateId()));

        // The magazine and the requested page go to the viewer with a fixed origin string; this
        // screen finishes right away, so the viewer does not return here.
        startActivity(BrowseMagazineActivity.createIntent(getApplicationContext(),
                mMagazine, idx, "select_order"));
        // Finishing removes this preview from the back stack once the viewer is on screen.
        finish();
    }

    /**
     * 注文動作のOrderUploadActivityの呼び出し。
     *
     * @param template テンプレートデータ
     */
    private void execOrderActivity(final TemplateData template) {
        // subactivityを呼び出す
        startActivityForResult(OrderUploadActivity.createIntent(getApplicationContext(),
                template, mMagazine), 0);


        // The event is sent after the order screen is started, and uses the template's own id
        // rather than the magazine's.
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_PRINT_PREVIEW,
                        Action.PRINT_MAG,
                        "\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8ID\uff1a" + template.getTemplateId()));
    }

    /**
     * エラー発生時のメッセージ表示。
     *
     * @param resourceId メッセージの文字列リソースのID
     * @param e エラー発生時の例外
     * @param nextFinish 処理を終了するかどうか(trueの場合、終了する。falseの場合終了しない)
     */
    private void handleError(final int resourceId, final BaseAppException e,
                             final boolean nextFinish) {
        // The finish flag is handed to the dialog helper; the exception is also reported to the
        // tracker and passed to errFire.
        AppUtil.showAlertDialog(this, getString(resourceId), e, nextFinish);
        TRACKER.send(Report.exception(e));
        errFire(e);
    }

    /**
     * リストの描画処理
     *
     * @throws IllegalMagazineException アプリ内取り扱いの雑誌オブジェクトが不正。
     * @throws AppException アプリ内にて取り扱っているデータ不整合発生のため処理続行できない。
     * @throws TemplateNotFoundException テンプレート見つからず。
     */
    private void showList()
            throws IllegalMagazineException, AppException, TemplateNotFoundException {
        // Must run after mPages and mAlerts are set; CheckAlertTask.onPostExecute is its only
        // caller.
        final ListView list = (ListView) findViewById(R.id.print_preview_listview_list);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Read-only previews get no footers: no bookbinding button and no button leading to the
        // viewer.
        if (!mIsReadOnly) {
            final View footer = inflater.inflate(R.layout.footer_parts_textview,
                    new FrameLayout(this));

            // 製本ボタンのフッター
            final Button bookbindingBtn = footer.findViewById(R.id.footer_parts_txt);
            bookbindingBtn.setText(R.string.S3606);
            bookbindingBtn.setTextColor(
                    ContextCompat.getColor(getApplicationContext(), R.color.app_text_color_white));
            bookbindingBtn.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.button_background_0));
            bookbindingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    try {
                        bookbinding();
                    } catch (AppException e) {
                        handleError(R.string.ErrMsg, e, true);
                    }
                }
            });
            list.addFooterView(footer);

            // The second footer, leading to the magazine viewer at page 0, is added only when the
            // screen was opened for ordering.
            if (mSelectFor == SelectMagazineActivity.SelectFor.ORDER) {
                final View orderFooter = inflater.inflate(R.layout.footer_parts_textview,
                        new FrameLayout(this));

                // 雑誌閲覧画面へのフッター
                final Button orderBtn = orderFooter.findViewById(R.id.footer_parts_txt);
                orderBtn.setText(R.string.S3607);
                orderBtn.setTextColor(
                        ContextCompat.getColor(
                                getApplicationContext(), R.color.app_text_color_white));
                orderBtn.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.button_background_2));
                orderBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        execBrowseMagazineActivity(0);
                    }
                });

                list.addFooterView(orderFooter);
            }
        }

        // The four-argument constructor with false is used when the template's product type
        // belongs to the four-face photobook, display panel or mug groups; all other products use
        // the three-argument form.
        final PreviewListAdapter adapter;

        // 四面フォトブック、ディスプレイパネル、マグの場合はアダプタの設定を変える
        if (MagSettings.ProductType.FOURFACE_PHOTOBOOK.getProductIds()
                .contains(getTemplateData().getProductType())
                || MagSettings.ProductType.DISPLAY_PANEL.getProductIds()
                .contains(getTemplateData().getProductType())
                || MagSettings.ProductType.MUG.getProductIds()
                .contains(getTemplateData().getProductType())) {
            adapter = new PreviewListAdapter(getApplicationContext(), 0, mPages, false);
        } else {
            adapter = new PreviewListAdapter(getApplicationContext(), 0, mPages);
        }

        // getBinding does its own template lookup, separate from getTemplateData above, and can
        // throw TemplateNotFoundException to the caller.
        adapter.setBinding(getBinding());
        adapter.setAlerts(mAlerts);

        adapter.setPreviewListAdapterListener(this);
        list.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // The row is derived from mPageIndex so the list opens at the row that holds the requested
        // page.
        list.setSelection(getScrollPosition());
    }

    /**
     * リストのスクロール位置を取得する。
     *
     * @return スクロール位置
     */
    private int getScrollPosition() {
        // Rows hold page 0 alone, then pairs, so page n sits in row ceil(n / 2). Example: pages 1
        // and 2 give row 1, pages 3 and 4 give row 2.
        return (int) Math.ceil(mPageIndex / 2f);
    }

    @Override
    public final void onClickPreviewItem(final int pos) {
        ListView list = (ListView) findViewById(R.id.print_preview_listview_list);
        // The item at pos is cast to Bitmap and shown in the zoomable view; the expand container
        // stays visible until onBackPressed hides it.
        Bitmap bitmap = (Bitmap) list.getAdapter().getItem(pos);
        findViewById(R.id.print_preview_expand_container).setVisibility(View.VISIBLE);
        ((PhotoView) findViewById(R.id.print_preview_expand_img)).setImageBitmap(bitmap);
    }

    @Override
    public final void onClickAlert(final int pageNo) {
        // Tracker
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_PRINT_PREVIEW,
                Action.CLICK_ALERT,
                "\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8ID\uff1a" + mMagazine.getTemplateId()));

        // ダイアログで通知
        final TextView messageView =
                (TextView) getLayoutInflater().inflate(R.layout.dialog_message_view, null);
        // The help link is formatted into the message string, then rendered as HTML with
        // LinkMovementMethod so the link can be tapped inside the dialog.
        final String footerLink = getString(R.string.magsinc_jp_help_tips_url);
        final String alertText = getString(R.string.S3608, footerLink);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(Html.fromHtml(alertText));

        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .customView(messageView, false)
                .positiveText(R.string.S3612)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_PRINT_PREVIEW,
                                Action.CLICK_ALERT_CHECK_PAGE,
                                "\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8ID\uff1a"
                                        + mMagazine.getTemplateId()));
                        // In ORDER mode, the check button opens the viewer at the flagged page;
                        // otherwise the page number goes back to the caller.
                        if (mSelectFor == SelectMagazineActivity.SelectFor.ORDER) {
                            execBrowseMagazineActivity(pageNo);
                        } else {
                            // The caller gets RESULT_OK with the action "click_alert" and the page
                            // number under "extra_key_page_no".
                            final Intent intent = new Intent();
                            intent.setAction("click_alert");
                            intent.putExtra("extra_key_page_no", pageNo);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                })
                .negativeText(R.string.alert_dialog_button)
                .show();
    }

    /**
     * 背表紙ボタンにアイコンをつけ、タップでアラートを表示するようにする
     * @param spineButton 背表紙ボタン
     * @param spineIcon アイコンの場所
     */
    private void showSpineButton(final LinearLayout spineButton, final ImageView spineIcon) {
        //背表紙が作成できない場合は表示しない
        final Bitmap rotateSpineBitmap;
        // Called from onCreate only when the magazine has and prints a spine; the spine bitmap is
        // built once here and kept by the click listener.
        final Spine spine = mMagazine.getSpine();
        try {
            // The spine bitmap is rotated 90 degrees using the spine's width and height; any
            // failure shows an error with the finish flag set and leaves the button hidden.
            rotateSpineBitmap = ImageUtil.makeRotateBitmap(
                    ImageUtil.makeSpineBitmap(this, spine,
                            mMagazine.getId()), 90, spine.getWidth(), spine.getHeight());
        } catch (AppException | IllegalTemplateException | IllegalMagazineException e) {
            handleError(R.string.ErrMsg, e, true);
            return;
        }

        // The button turns visible only after the bitmap is ready, so tapping it always has an
        // image to show in the expand view.
        spineButton.setVisibility(View.VISIBLE);
        spineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                findViewById(R.id.print_preview_expand_container).setVisibility(View.VISIBLE);
                ((PhotoView) findViewById(R.id.print_preview_expand_img))
                        .setImageBitmap(rotateSpineBitmap);
            }
        });

        try {
            // The alert icon appears only when the spine is over its limit; tapping it opens
            // showSpineOverDialog.
            if (spine.isSpineOver(this, mMagazine)) {
                // アイコン位置
                spineIcon.setVisibility(View.VISIBLE);
                spineIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        showSpineOverDialog();
                    }
                });
            }
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
            return;
        }
    }

    /**
     * 背表紙ボタン押下時のアラートを表示する
     */
    protected final void showSpineOverDialog() {
        // An information dialog with a single OK button and no callback.
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S3618)
                .positiveText(R.string.OK)
                .show();
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.print_preview, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Every item returns true, including unknown ids handled by the default branch.
        switch (item.getItemId()) {
            case android.R.id.home:
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_PRINT_PREVIEW,
                        Action.BACK_TO_TOP,
                        "\u30a2\u30af\u30b7\u30e7\u30f3\u30d0\u30fc"));
                finish();
                break;
            case R.id.action_preview_guide:
                switchGuide();
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either way this screen finishes after the order screen returns; only RESULT_OK forwards
        // the returned data to this activity's caller.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // These four values are the ones onCreate reads back when savedInstanceState is non-null;
        // mPages and mAlerts are not saved and are rebuilt there.
        outState.putSerializable(EXTRA_KEY_MAGAZINE, mMagazine);
        outState.putSerializable(EXTRA_KEY_SELECT_FOR, mSelectFor);
        outState.putBoolean(EXTRA_KEY_READ_ONLY, mIsReadOnly);
        outState.putInt(EXTRA_KEY_PAGE_INDEX, mPageIndex);
    }

    @Override
    public final void onBackPressed() {
        // Back first closes the guide, then the expanded image, and only finishes when neither is
        // showing.
        if (findViewById(R.id.print_preview_guide_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.print_preview_guide_container).setVisibility(View.GONE);
        } else if (findViewById(R.id.print_preview_expand_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.print_preview_expand_container).setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * アラートチェック用の非同期タスク。
     */
    private class CheckAlertTask
            extends AsyncTask<Integer, Void, List<PreviewListAdapter.PreviewAlert>> {

        /** 例外 */
        private BaseAppException mException;

        @Override
        protected List<PreviewListAdapter.PreviewAlert> doInBackground(Integer... params) {
            // Runs on a background thread; checkAlert performs DAO lookups and page calculations,
            // so it stays off the UI thread.
            try {
                return checkAlert();
            } catch (AppException | IllegalMagazineException | IllegalTemplateException e) {
                // The exception is kept for onPostExecute, which runs on the UI thread where
                // dialogs can be shown.
                mException = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(final List<PreviewListAdapter.PreviewAlert> result) {
            super.onPostExecute(result);

            // プログレスダイアログが表示されていたら消す
            if (!CommonUtils.isNull(mProgress)) {
                // This closes the dialog opened in onCreate, whether or not the check succeeded.
                mProgress.dismiss();
            }

            // A stored exception means the result is null; the error is shown with the finish flag
            // set and the list is not built.
            if (!CommonUtils.isNull(mException)) {
                // エラー表示
                handleError(R.string.S3602, mException, true);
                return;
            }

            // mAlerts must be set before showList, which hands it to the adapter.
            mAlerts = result;
            try {
                showList();
            } catch (IllegalMagazineException | AppException | IllegalTemplateException e) {

                // エラー表示
                handleError(R.string.ErrMsg, e, true);
            }
        }
    }
}
