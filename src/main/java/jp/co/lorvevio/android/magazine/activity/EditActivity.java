/*
 * Edits one magazine page, or both halves of a spread. onCreate reads ids and the spread flag from
 * the intent or saved state, loads the template and wires EditView and EditMenuView callbacks;
 * after the menu's layout, afterCalcMenuView fits the template to 90% of the space left by the
 * menu, loads the magazine, draws the template and starts a task that adds picture and text
 * sprites on the UI thread. Callbacks open picker screens by request code, and onActivityResult
 * writes results into mCurrentPage (both pages on a spread) and rebuilds sprites. Finish copies
 * sprite state back, saves, awards points and returns the magazine id.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.lorvevio.android.lib.asunaro.app.ActivityStatus;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CounterAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.image.edit.filter.Filter;
import jp.co.lorvevio.android.lib.image.edit.filter.Mono;
import jp.co.lorvevio.android.lib.image.edit.filter.Sepia;
import jp.co.lorvevio.android.lib.image.edit.filter.Whitening;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.GivenPoints;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.sprite.PictureSprite;
import jp.co.lorvevio.android.magazine.sprite.TextSprite;
import jp.co.lorvevio.android.magazine.task.SaveMagazineInfoTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.AutofillUtil;
import jp.co.lorvevio.android.magazine.util.CountUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.util.SpreadUtil;
import jp.co.lorvevio.android.magazine.view.EditMenuView;
import jp.co.lorvevio.android.magazine.view.EditView;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.MagazineText;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;
import jp.co.lorvevio.android.magazine.vo.Spine;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 *
 * 編集画面クラス。
 *
 */
public class EditActivity extends FirebaseActivity implements EditMenuView.OnMenuClickListener, EditMenuView.OnListSubMenuClickListener, EditMenuView.OnPictureSubMenuClickListener, EditView.OnActivePictureListener, EditView.OnClickAlertPictureListener, EditView.OnActiveTextListener, EditView.OnAppExceptionListener, View.OnClickListener, EditMenuView.OnSwapSubMenuClickListener, EditView.OnSwapPictureListener, EditView.OnBleedListener {

    /**
     * ロガー。
     */
    private static final Logger LOGGER = Logger.getLogger(EditActivity.class, false);

    /**
     * トラッカー。
     */
    private static final Tracker TRACKER;

    /**
     * 編集画面呼び出し用インテントに設定する、マガジンID。
     */
    private static final String EXTRA_KEY_MAGAZINE_ID = "extra_key_magazine_id";

    /**
     * 編集画面呼び出し用インテントに設定する、指定されたページのページ番号。
     */
    private static final String EXTRA_KEY_PAGE_INDEX = "extra_key_first_page_index";

    /**
     * 結果インテントに設定する、表題。
     */
    private static final String EXTRA_KEY_SPINE = "extra_key_spine";

    /**
     * 編集画面呼び出し用インテントに設定する、編集する値。
     */
    private static final String EXTRA_KEY_TEXT = "extra_key_text";

    /**
     * 編集画面呼び出し用インテントに設定する、編集する文字のインデックス。
     */
    private static final String EXTRA_KEY_TEXT_INDEX = "extra_key_text_index";

    /**
     * 編集画面呼び出し用インテントに設定する、CLT IDのデフォルト値。
     */
    private static final int EXTRA_CLT_ID_DEFAULT = 0;

    /**
     * IDテキスト編集画面呼び出し時のリクエストコード。
     */
    private static final int REQUEST_EDIT_TEXT = 0;

    /**
     * 特集を編集モード呼び出し時のリクエストコード。
     */
    private static final int REQUEST_EDIT_MATERIAL = 1;

    /**
     * マルチアルバム編集モード呼び出し時のリクエストコード。
     */
    private static final int REQUEST_EDIT_MY_MULTIPLE_ALBUM = 2;

    /**
     * 色選択画面を呼び出し時のリクエストコード。
     */
    private static final int REQUEST_COLOR_PICKER = 4;

    /**
     * サブメニューID：フィルター
     */
    private static final int SUBMENU_ID_FILTER = 1;

    /**
     * 背面色のインテントキー。
     */
    private static final String EXTRA_KEY_COLOR = "extra_key_color";

    /**
     * 選択画像リストのインテントキー。
     */
    private static final String EXTRA_KEY_PICTURES = "extra_key_pictures";

    /**
     * 選択画像のインデックスのインテントキー。
     */
    private static final String EXTRA_KEY_PICTURE_INDEX = "extra_key_picture_index";

    /**
     * 編集画面呼び出し用インテントに設定する、コンテンツID。
     */
    private static final String EXTRA_KEY_CONTENT_ID = "extra_key_content_id";
    /**
     * Value onCreate uses for mContentId when the launching intent has no content id extra; it
     * equals 0 and is passed unchanged to the album, material and text screens.
     */
    private static final int EXTRA_CONTENT_ID_DEFAULT = 0x00;

    /**
     * カレントページの画像Index状態値。
     */
    private static final String STATE_PICTURE_INDEX = "state_picture_index";

    /**
     * 編集画面呼び出し用インテントに設定する、CLT ID。
     */
    private static final String EXTRA_KEY_CLT_ID = "extra_key_clt_id";

    /**
     * フィルターリスト。
     */
    public static final List<Filter> FILTER_LIST;

    static {
        // The static block runs once per class load, so TRACKER and FILTER_LIST are shared by
        // every instance of this screen; the application instance is fetched first so that the
        // default tracker can be obtained from it.
        AsunaroApplication.getInstance(); // インスタンスを起動時に初期化しておく
        TRACKER = AsunaroApplication.getDefaultTracker();
        // Position 0 is null and stands for the unfiltered original. Filter ids stored on pictures
        // are indexes into this list, menu positions from showFilterView map to the same indexes,
        // and indexOf(null) yields 0 for an unfiltered sprite. Arrays.asList gives a fixed-size
        // list, and the order must stay stable because stored filter ids refer to positions; e.g.
        // id 2 means the Mono instance.
        FILTER_LIST = Arrays.asList(null, new Whitening(), new Mono(), new Sepia());
    }

    /**
     * 通常モード呼び出し。
     */
    public static final String ACTION_M_NORMAL = "action_m_normal";

    /**
     * マイアルバム呼び出し。
     */
    public static final String ACTION_M_MYALBUM = "action_m_myalbum";

    /**
     * 登録済み素材呼び出し。
     */
    public static final String ACTION_M_MATERIAL = "action_m_material";

    /**
     * デフォルトギャラリー呼び出し
     */
    public static final String ACTION_M_OTHER_GALLERY = "action_m_other_gallery";

    /**
     * インスタンス化
     *
     * @param context
     *            コンテキスト
     * @param magazineId
     *            マガジンID
     * @param currentPageIndex
     *            前画面で選択されたカレントページ
     * @param cltID
     *            CLT ID
     * @param contentId
     *            コンテンツID
     * @param setSpread
     *            見開きで編集を開始する場合true
     * @return 編集画面呼び出し用インテント
     */
    public static Intent createIntent(Context context, String magazineId, int currentPageIndex, int cltID, int contentId, boolean setSpread) {
        // The spread flag is written under a literal key that onCreate and onSaveInstanceState
        // also use, so the three places must keep the same string; the other extras use the class
        // constants.
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra(EXTRA_KEY_MAGAZINE_ID, magazineId);
        intent.putExtra(EXTRA_KEY_PAGE_INDEX, currentPageIndex);
        intent.putExtra(EXTRA_KEY_CLT_ID, cltID);
        intent.putExtra(EXTRA_KEY_CONTENT_ID, contentId);
        intent.putExtra("extra_key_set_spread", setSpread);
        return intent;
    }

    /**
     * 結果を受け取るインテント (背面色)
     *
     * @param color
     *            背面色
     * @return 結果を受け取るインテント
     */
    public static Intent createResultIntent(int color) {
        // Counterpart of onResultColorPicker, which reads the color back under EXTRA_KEY_COLOR and
        // falls back to 0 when it is missing.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_KEY_COLOR, color);
        return intent;
    }

    /**
     * 結果を受け取るインテント (テキスト+表題)
     *
     * @param text
     *            テキスト
     * @param textIndex
     *            テキストインデックス
     * @param spine
     *            表題
     * @return 結果を受け取るインテント
     */
    public static Intent createResultIntent(MagazineText text, int textIndex, Spine spine) {
        // Read back by onResultEditText: the text replaces the page's text at textIndex, and spine
        // may be null, in which case the magazine's spine is left as it is.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_KEY_TEXT, text);
        intent.putExtra(EXTRA_KEY_TEXT_INDEX, textIndex);
        intent.putExtra(EXTRA_KEY_SPINE, spine);
        return intent;
    }

    /**
     * 結果を受け取るインテント(画像)。
     *
     * @param pictures
     *            編集後画像リスト
     * @return 結果を受け取るインテント
     */
    public static Intent createResultIntent(ArrayList<SelectedPicture> pictures, int pictureIndex, String action) {
        // The action chooses the route in onResultGallery and onResultMaterial: ACTION_M_NORMAL
        // applies the pictures to the page, ACTION_M_MATERIAL and ACTION_M_MYALBUM reopen the
        // other picker with the list and pictureIndex so the selection carries over.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_KEY_PICTURES, pictures);
        intent.putExtra(EXTRA_KEY_PICTURE_INDEX, pictureIndex);
        intent.setAction(action);
        return intent;
    }

    /**
     * マガジンID。
     */
    private String mMagazineId;

    /**
     * CLT ID
     */
    private int mCltId;

    /**
     * コンテンツID
     */
    private int mContentId;

    /**
     * 現在編集対象の画像インデックス。
     */
    private int mPictureIndex;

    /**
     * プログレスダイアログ。
     */
    private ProgressDialog mProgressDialog;

    /**
     * テンプレートデータ。
     */
    private TemplateData mTemplateData;

    /**
     * マガジン情報。
     */
    private Magazine mMagazine;

    /**
     * 現在表示しているページ情報。
     */
    private MagazinePage mCurrentPage;

    /**
     * スケーリング比率（テンプレートが編集画面の表示可能領域の9割に収まる比率）。
     */
    private float mDeviceScale;

    /**
     * オートフィルのユーティリティ。
     */
    private AutofillUtil mAutofillUtil;

    /**
     * 見開きで編集するかどうか。
     */
    private boolean mIsSpread;

    /**
     * 断ちパターン。
     */
    private MagSettings.BleedPattern mBleedPattern;

    /**
     * 編集メニューのHeight、初期値は0をセットする。
     */
    private int mMenuHeight = 0;

    /**
     * 最初に表示するページのインデックス。ページを表示する前に状態を保存する時に使う。
     */
    private int mFirstPageIndex;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit); // View変更
        // The storage check comes first; on failure an alert is shown with the finish flag set and
        // onCreate returns before any field is loaded, so the layout listener that loads the page
        // is never registered.
        if (!DeviceUtils.isExternalStorageWriteable()) {
            AppUtil.showAlertDialog(EditActivity.this, getString(R.string.S0121), new AppException(ErrorCode.E010403),
                    true);
            return;
        }
        int currentPageIndex;
        // A null bundle means a fresh launch: values come from the intent and mPictureIndex starts
        // at -1, meaning no frame selected. On recreation the bundle written by
        // onSaveInstanceState is read with the same keys, and the saved picture index is restored.
        if (CommonUtils.isNull(savedInstanceState)) {
            mMagazineId = getIntent().getStringExtra(EXTRA_KEY_MAGAZINE_ID);
            mCltId = getIntent().getIntExtra(EXTRA_KEY_CLT_ID, EXTRA_CLT_ID_DEFAULT);
            mContentId = getIntent().getIntExtra(EXTRA_KEY_CONTENT_ID, EXTRA_CONTENT_ID_DEFAULT);
            // Page 0 is used when the caller gave no page index.
            currentPageIndex = getIntent().getIntExtra(EXTRA_KEY_PAGE_INDEX, 0);
            mPictureIndex = -1;
            mIsSpread = getIntent().getBooleanExtra("extra_key_set_spread", false);
        } else {
            mMagazineId = savedInstanceState.getString(EXTRA_KEY_MAGAZINE_ID);
            mCltId = savedInstanceState.getInt(EXTRA_KEY_CLT_ID);
            mContentId = savedInstanceState.getInt(EXTRA_KEY_CONTENT_ID);
            currentPageIndex = savedInstanceState.getInt(EXTRA_KEY_PAGE_INDEX, 0);
            mPictureIndex = savedInstanceState.getInt(STATE_PICTURE_INDEX);
            mIsSpread = savedInstanceState.getBoolean("extra_key_set_spread");
        }
        // Kept so that onSaveInstanceState can still store the requested page if the activity is
        // destroyed before afterCalcMenuView has set mCurrentPage.
        mFirstPageIndex = currentPageIndex;
        try {
            // getTemplateData throws AppException when no template row exists for the magazine;
            // either failure shows a finishing error and stops setup here.
            mTemplateData = getTemplateData(mMagazineId);
        } catch (IllegalMagazineException | AppException exceptione) {
            handleError(R.string.ErrMsg, exceptione, true);
            return;
        }
        // Built once per screen from the template; createTextSprite asks it whether each text on
        // the page may be edited.
        mAutofillUtil = new AutofillUtil(this.getApplicationContext(), mTemplateData);

        // 見開きで編集を開始する場合
        if (mIsSpread) {
            // Both branches simply pass mIsSpread on, so EditView and EditMenuView know the spread
            // mode before any page content is drawn.
            switchIsSpread(true);
        } else {
            switchIsSpread(false);
        }

        // Listeners are registered before the page content task runs, so picture, text, swap,
        // bleed and exception callbacks from EditView reach this activity.
        setEditView();

        // メニューの高さが確定してからページを表示する。
        setEditMenuView(currentPageIndex);
    }

    /**
     * Registers this activity for each EditView callback it handles: exceptions, picture
     * activation, alert clicks, text activation, swaps and bleed notices.
     */
    private void setEditView() {
        // テンプレートイメージとマガジンイメージを描画する
        EditView editView = (EditView) findViewById(R.id.edit_view);
        editView.setOnAppExceptionListener(this);
        editView.setOnActivePictureListener(this);
        editView.setOnClickAlertPictureListener(this);
        editView.setOnActiveTextListener(this);
        editView.setOnSwapPictureListener(this);
        editView.setOnBleedListener(this);
    }

    /**
     * Wires the menu callbacks, shows the usual menu, and defers page loading until the menu has
     * been measured.
     */
    private void setEditMenuView(int currentPageIndex) {
        final EditMenuView editMenuView = (EditMenuView) findViewById(R.id.edit_menu_view);
        editMenuView.setOnMenuClickListener(this);
        editMenuView.setOnListSubMenuClickListener(this);
        editMenuView.setOnPictureSubMenuClickListener(this);
        editMenuView.setOnSwapCloseClickListener(this);
        // MENU表示
        editMenuView.changeMenu(EditMenuView.MenuMode.USUAL);
        // Copied into a final local so the anonymous layout listener can read it.
        final int index = currentPageIndex;
        // The page cannot be scaled before layout, because calcEditViewSize subtracts the menu
        // height from the screen height; onGlobalLayout is the first point where getHeight returns
        // the measured value.
        editMenuView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                // mMenuHeightを算出する。
                EditActivity.this.mMenuHeight = editMenuView.getHeight();
                LOGGER.d("mMenuHeight：", EditActivity.this.mMenuHeight);

                // Any failure while loading the magazine or template ends the screen through
                // handleError with the finish flag set.
                try {
                    // MenuHeight算出後処理
                    afterCalcMenuView(index);
                } catch (AppException | IllegalMagazineException | IllegalTemplateException e) {
                    handleError(R.string.ErrMsg, e, true);
                }

                // レイアウト完了後、リスナを削除。
                if (CommonUtils.isNull(editMenuView.getViewTreeObserver())) {
                    return;
                }
                // Removing the listener makes the load run once; onGlobalLayout fires on every
                // layout pass, so without this each later menu change would reload the magazine
                // and redraw the page.
                editMenuView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void afterCalcMenuView(int currentPageIndex)
            throws AppException, IllegalMagazineException, IllegalTemplateException {
        // 表示可能領域を算出
        int[] screenSize = calcEditViewSize();

        // スケールを算出
        int[] templateSize = getTemplateSize();

        // Example: an area of 1080x1600 left after the menu and a 2000x2800 template give scaleW =
        // 972/2000 = 0.486 and scaleH = 1440/2800 ≈ 0.514; the smaller, 0.486, is kept so the
        // template fits within 90% of both width and height.
        float scaleW = (float) (screenSize[0] * 0.9) / templateSize[0];
        float scaleH = (float) (screenSize[1] * 0.9) / templateSize[1];
        mDeviceScale = (scaleW < scaleH) ? scaleW : scaleH;

        // マガジン情報
        mMagazine = getMagazine(mMagazineId);
        // getMagazine above must run after mDeviceScale is set, because it passes that scale to
        // the magazine loader; the bleed pattern is then derived from the template spec.
        mBleedPattern = getBleedPattern();
        // This page object is the one that every later handler reads and changes; spread handlers
        // reach the partner page through mMagazine instead.
        mCurrentPage = mMagazine.getPage(currentPageIndex);

        // A page without picture frames has nothing for the bulk-change menu to fill, so that menu
        // item is disabled and tinted grey.
        if (mCurrentPage.getPictureCount() <= 0) {
            EditMenuView menu = (EditMenuView) findViewById(R.id.edit_menu_view);
            ImageView menuItem = (ImageView) menu.findViewById(R.id.edit_menu_usual_bulk);
            menuItem.setEnabled(false);
            menuItem.setColorFilter(R.color.app_back_color_gray_1);
        }
        // The template image is drawn on the UI thread first; an IllegalTemplateException deletes
        // the directory of this template id before the finishing error, and the content task is
        // not started.
        try {
            preShowPage();
        } catch (IllegalTemplateException ite) {
            AppUtil.deleteTemplateDir(getApplicationContext(), mMagazine.getTemplateId());
            handleError(R.string.ErrMsg, ite, true);
            return;
        }
        // The progress dialog stays up while ShowPageContentTask builds sprites off the UI thread;
        // both listener callbacks dismiss it.
        showProgress(getString(R.string.S0838));
        new ShowPageContentTask(new ShowPageListener() {
            @Override
            public void onSuccess() {
                dismissProgress();
                // The guide overlay is shown only when ActivityStatus reports the first display of
                // this screen; the attention dialog check follows on every successful load.
                if (ActivityStatus.isFirstDisplay(EditActivity.this)) {
                    showGuide(true);
                }
                // 表示状況をカウント
                showAttentionDialog();
            }

            @Override
            public void onFailed(BaseAppException ex, boolean isFatalError) {
                // isFatalError is true for text failures and false for picture failures, so a
                // broken picture leaves the editor open while a broken text closes it.
                dismissProgress();
                handleError(R.string.ErrMsg, ex, isFatalError);
            }
        }).execute();
    }

    /**
     * テンプレートのデータを取得する。
     *
     * @param magazineId
     *            マガジンID
     * @return テンプレートのデータ
     * @throws IllegalMagazineException
     *             マガジン定義が不正な場合
     * @throws AppException
     *             アプリでエラーが発生した場合
     */
    private TemplateData getTemplateData(String magazineId) throws IllegalMagazineException, AppException {
        // Resolves the template id from the magazine id, then reads the template row; a null row
        // is turned into AppException E010428.
        String templateId = new MagazineInfo().getTemplateId(getApplicationContext(), magazineId);
        TemplateDao access = TemplateDao.getWritable(getApplicationContext());
        TemplateData data = access.getTemplateDataById(templateId);
        if (CommonUtils.isNull(data)) {
            throw new AppException(ErrorCode.E010428);
        }
        return data;
    }

    /**
     * マガジン情報を取得する。
     *
     * @param magazineId
     *            マガジンID
     * @return マガジン情報
     * @throws IllegalMagazineException
     *             マガジン定義が不正な場合
     * @throws AppException
     *             アプリでエラーが発生した場合
     */
    private Magazine getMagazine(String magazineId) throws IllegalMagazineException, IllegalTemplateException, AppException {
        // The magazine is loaded with mDeviceScale, so that value must already be computed;
        // clear() reloads with the same scale after saving a spread.
        return new MagazineInfo().getMagazineInfo(getApplicationContext(), magazineId, mDeviceScale);
    }

    /**
     * 断ちパターンを取得する。
     *
     * @return 断ちパターン
     */
    private MagSettings.BleedPattern getBleedPattern() {
        // The pattern is looked up from the template spec string held in mTemplateData.
        return MagSettings.BleedPattern.getBleedPattern(mTemplateData.getTemplateSpec());
    }

    /**
     * テンプレートサイズを取得する。
     *
     * @return テンプレートのサイズ
     */
    private int[] getTemplateSize() throws AppException {
        // Reads the size of the template's image named "0"; the returned Rect's right and bottom
        // are used as width and height, and afterCalcMenuView divides the screen area by them.
        Uri uri = AppUtil.getSaveTemplateFilePath(getApplicationContext(), mTemplateData.getTemplateId(), "0");
        String path = ImageUtil.getPathFromUri(uri, super.getContentResolver());
        Rect rect = ImageUtil.getUnobfuscatedBitmapSize(new File(path), EditActivity.this.getApplicationContext());
        return new int[] { rect.right, rect.bottom };
    }

    /**
     * 編集画面の表示可能領域のサイズを算出する。
     *
     * @return 編集画面の表示可能領域
     */
    private int[] calcEditViewSize() {

        // スクリーン全体のサイズを算出
        int[] dispSize = DeviceUtils.getDispSize(getApplicationContext());
        // Starts from the full display size; only the height is reduced, by the measured menu
        // height, so while mMenuHeight is still 0 the full height would be used.
        int width = dispSize[0];
        int height = dispSize[1];

        // 編集画面の表示可能領域のサイズを算出
        height -= mMenuHeight;

        return new int[] { width, height };
    }

    /**
     * 編集時の注意を促すアラートダイアログを表示する。
     */
    private void showAttentionDialog() {
        // The stored count is raised on every successful page load, so the info dialog appears
        // only while the stored count is still 0, i.e. on the first load.
        int showCount = CountUtil.getShowEditCount(getApplicationContext());
        if (showCount == 0) {
            // 未表示なら表示
            AppUtil.createInfoDialog(EditActivity.this, getString(R.string.S0824)).show();
        }
        CountUtil.saveShowEditCount(getApplicationContext(), ++showCount);
    }

    /**
     * Repeats the storage check each time the screen becomes visible again; unlike onCreate, it
     * does not stop any further work.
     */
    @Override
    protected final void onStart() {
        super.onStart();
        if (!DeviceUtils.isExternalStorageWriteable()) {
            AppUtil.showAlertDialog(EditActivity.this, getString(R.string.S0121), new AppException(ErrorCode.E010403),
                    true);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // The keys match the intent extras, so onCreate reads both sources the same way. The page
        // index is taken from the page being shown, or the one first requested while none is shown.
        outState.putSerializable(EXTRA_KEY_MAGAZINE_ID, mMagazineId);
        outState.putSerializable(EXTRA_KEY_CLT_ID, mCltId);
        outState.putSerializable(EXTRA_KEY_CONTENT_ID, mContentId);
        outState.putSerializable(EXTRA_KEY_PAGE_INDEX,
                CommonUtils.isNull(mCurrentPage) ? mFirstPageIndex : mCurrentPage.getPageIndex());
        // mPictureIndex is restored as-is, so a picker result arriving after recreation still
        // knows which frame was tapped; setImagesFromAlbums uses it to force that frame's update.
        outState.putSerializable(STATE_PICTURE_INDEX, mPictureIndex);
        outState.putBoolean("extra_key_set_spread", mIsSpread);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a canceled picker leaves the page and mPictureIndex
        // untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // A failure while applying edited text ends the screen; the other result handlers
            // report their own errors.
            case REQUEST_EDIT_TEXT:
                try {
                    onResultEditText(data);
                } catch (AppException exception) {
                    handleError(R.string.ErrMsg, exception, true);
                }
                break;
            case REQUEST_EDIT_MATERIAL:
                onResultMaterial(data);
                break;
            case REQUEST_EDIT_MY_MULTIPLE_ALBUM:
                onResultGallery(data);
                break;
            case REQUEST_COLOR_PICKER:
                onResultColorPicker(data);
                break;
            default:
                // noop
        }
    }

    /**
     * カラーピッカーから戻って来た時の処理。
     *
     * @param data
     *            カラーピッカーから渡されたインテント
     */
    private void onResultColorPicker(Intent data) {
        // A missing result intent leaves the background color unchanged.
        if (CommonUtils.isNull(data)) {
            return;
        }

        // Falls back to 0 when the picker returned no color extra.
        int backColor = data.getIntExtra(EXTRA_KEY_COLOR, 0);

        // On a spread, the left and right pages found by SpreadUtil both get the color, so both
        // halves of the spread carry the same background; a single page only changes itself.
        if (!mCurrentPage.getIsSpreadPage()) {
            mCurrentPage.setBackColor(backColor);
        } else {
            // 左側のページを算出する。
            int leftPageIndex = SpreadUtil.getLeftPage(mCurrentPage.getPageIndex(), mTemplateData);
            // 右側のページを算出する。
            int rightPageIndex = SpreadUtil.getRightPage(mCurrentPage.getPageIndex(), mTemplateData);

            MagazinePage currentPage = mMagazine.getPage(leftPageIndex);
            MagazinePage subsequentPage = mMagazine.getPage(rightPageIndex);

            currentPage.setBackColor(backColor);
            subsequentPage.setBackColor(backColor);
        }
        ((EditView) findViewById(R.id.edit_view)).setColor(mCurrentPage.getBackColor());
    }

    /**
     * テキストエディットから戻ってきた時の処理。
     *
     * @param data
     *            テキスト編集からのインテント
     * @throws AppException
     *             アプリが発生した場合
     */
    private void onResultEditText(Intent data) throws AppException {
        // A missing result intent leaves text and spine unchanged; the text index defaults to 0.
        if (CommonUtils.isNull(data)) {
            return;
        }

        // テキスト
        MagazineText text = (MagazineText) data.getSerializableExtra(EXTRA_KEY_TEXT);
        // テキストインデックス
        int textIndex = data.getIntExtra(EXTRA_KEY_TEXT_INDEX, 0);
        // Builds the new sprite from the returned text, stores the text on the page at the same
        // index, and then replaces the sprite at that index in EditView.
        TextSprite textSprite = createTextSprite(textIndex, text);
        mCurrentPage.setText(text, textIndex);

        // スパイン
        Spine spine = (Spine) data.getSerializableExtra(EXTRA_KEY_SPINE);
        // Only the content is copied into the magazine's existing spine object; a missing spine
        // extra leaves it as it is.
        if (!CommonUtils.isNull(spine)) {
            mMagazine.getSpine().setContent(spine.getContent());
        }

        ((EditView) findViewById(R.id.edit_view)).updateText(textIndex, textSprite);

    }

    /**
     * ギャラリーから戻ってきた時の処理。
     *
     */
    private void onResultGallery(Intent data) {
        // Results without data or action are ignored. ACTION_M_NORMAL applies the chosen pictures;
        // ACTION_M_MATERIAL means the user moved from the album to the material picker, which is
        // then opened with the pictures chosen so far.
        if (CommonUtils.isNull(data) || CommonUtils.isNull(data.getAction())) {
            return;
        }
        switch (data.getAction()) {
            case ACTION_M_NORMAL:
                fromGalleryToEdit(data);
                break;
            case ACTION_M_MATERIAL:
                fromMyGalleryToMaterial(data);
                break;
            default:
                // noop
        }
    }

    /**
     * マテリアルから戻ってきた時の処理。
     *
     * @param data
     *            マテリアルからのインテント
     */
    private void onResultMaterial(Intent data) {
        // Mirror of onResultGallery: ACTION_M_NORMAL applies the pictures, ACTION_M_MYALBUM
        // reopens the album picker with the material screen's selection.
        if (CommonUtils.isNull(data) || CommonUtils.isNull(data.getAction())) {
            return;
        }
        switch (data.getAction()) {
            case ACTION_M_NORMAL:
                fromGalleryToEdit(data);
                break;
            case ACTION_M_MYALBUM:
                fromMaterialToMyGallery(data);
                break;
            default:
                // noop
        }
    }

    /**
     * 素材からマイギャラリーを起動する。
     *
     * @param data
     *            素材からのインテント
     */
    private void fromMaterialToMyGallery(Intent data) {
        // Reopens the album picker with the list and index returned by the material screen;
        // startGallery also resets mPictureIndex to that index.
        @SuppressWarnings("unchecked")
        ArrayList<SelectedPicture> returnedPicture = (ArrayList<SelectedPicture>) data
                .getSerializableExtra(EXTRA_KEY_PICTURES);
        // 特集モードからのリターン取得
        int index = data.getIntExtra(EXTRA_KEY_PICTURE_INDEX, 0);
        startGallery(index, returnedPicture);
    }

    /**
     * ギャラリーから編集モードに戻す。
     *
     * @param data
     *            ギャラリーからのインテント
     */
    private void fromGalleryToEdit(Intent data) {
        // The returned list is matched to the page's frames by position in setImagesFromAlbums.
        @SuppressWarnings("unchecked")
        ArrayList<SelectedPicture> returnedPictures = (ArrayList<SelectedPicture>) data
                .getSerializableExtra(EXTRA_KEY_PICTURES);
        setImagesFromAlbums(data, returnedPictures);
    }

    /**
     * マイギャラリーから素材を起動する。
     *
     * @param data
     *            マイギャラリーからのインテント
     */
    private void fromMyGalleryToMaterial(Intent data) {
        // Opens the material picker with the album's list and index; the result comes back under
        // REQUEST_EDIT_MATERIAL.
        @SuppressWarnings("unchecked")
        ArrayList<SelectedPicture> returnedPicture = (ArrayList<SelectedPicture>) data
                .getSerializableExtra(EXTRA_KEY_PICTURES);
        // マイマルチアルバムモードからのリターン取得
        int index = data.getIntExtra(EXTRA_KEY_PICTURE_INDEX, 0);
        execEditMaterialActivity(index, returnedPicture);
    }

    /**
     * アルバムで選択された画像をページに反映する。
     *
     * @param intent
     *            マルチアルバムからのインテント
     * @param list
     *            画像リスト
     */
    private void setImagesFromAlbums(Intent intent, ArrayList<SelectedPicture> list) {
        // isCause records whether any chosen picture failed the size check; it is evaluated only
        // after every frame has been processed.
        boolean isCause = false;
        // Snapshot of the page's pictures by index; the i-th selected entry is matched with the
        // i-th frame, so the returned list must not be longer than the page's picture count.
        ArrayList<MagazinePicture> beforePictureList = new ArrayList<>();
        for (int i = 0; i < mCurrentPage.getPictureCount(); i++) {
            beforePictureList.add(mCurrentPage.getPicture(i));
        }
        for (int i = 0; i < list.size(); i++) {
            SelectedPicture selectedPicture = list.get(i);
            MagazinePicture currentPicture = beforePictureList.get(i);
            // どちらもnullの場合はスキップ
            if (CommonUtils.isNull(selectedPicture) && CommonUtils.isNull(currentPicture)) {
                continue;
            }
            // 選択画像のサイズが不正な場合はフラグを立て、それ以外は画像を更新する
            if (CommonUtils.isNull(selectedPicture) || isValidSizePicture(selectedPicture)) {
                try {
                    // 前の画像から変更が無い場合は、スキップ
                    if (!isEqualPic(currentPicture, selectedPicture) || i == mPictureIndex) {
                        updatePicture(i, selectedPicture);
                    }
                } catch (AppException exception) {
                    // An update failure shows a finishing error wrapped as E010424, but the loop
                    // still continues with the next frame.
                    handleError(R.string.C0001, new AppException(ErrorCode.E010424, exception), true);
                }
            } else {
                isCause = true;
            }
        }
        // フラグが立っている場合はエラーダイアログを表示する
        if (isCause) {
            // ギャラリーアプリから未知のインテントを受信した場合は、
            // IntentのExtraの配列の内容をレポートに記録する。
            if (!CommonUtils.isNull(intent)) {
                // When an intent is present its data and extras are also reported; the else branch
                // covers a null intent with a different error code.
                handleReceivedUnknownIntentError(R.string.PhotoErrMsg, intent, new AppException(
                        ErrorCode.E010423), false);
            } else {
                handleError(R.string.PhotoErrMsg, new AppException(ErrorCode.E010426), false);
            }
            // On a size error the menu mode and mPictureIndex are left as they were, while valid
            // frames have already been updated.
            return;
        }
        ((EditMenuView) findViewById(R.id.edit_menu_view)).changeMenu(EditMenuView.MenuMode.USUAL);
        // -1 marks that no frame is selected, as in onInactivePicture and clear.
        mPictureIndex = -1;
    }

    /**
     * 指定の画像が同じかをチェックする。
     *
     * @param current
     *            前の画像
     * @param request
     *            編集後画像
     * @return true:同じ/false:違う
     */
    private boolean isEqualPic(MagazinePicture current, SelectedPicture request) {
        // True only when both sides are empty, or both hold ID-mode pictures with the same media
        // id. A MATERIAL current or requested picture counts as changed, so materials are
        // re-applied. Example: current ID 42 and request ID 42 give true; current ID 42 and a
        // MATERIAL request give false; a filled frame and a null request give false.
        boolean result = false;
        if (!current.hasPicture()) {
            if (CommonUtils.isNull(request) || !request.hasPicture()) {
                result = true;
            }
        } else {
            if (!CommonUtils.isNull(request) && request.hasPicture()) {
                if (current.getMode() == MagazinePicture.Mode.MATERIAL) {
                    result = false;
                } else if (current.getMode() == MagazinePicture.Mode.ID) {
                    if (request.getMode() == SelectedPicture.Mode.MATERIAL) {
                        result = false;
                    } else {
                        result = (current.getResId() == request.getId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * 画像のサイズが有効かをチェックする。
     *
     * @param pic
     *            対象画像
     * @return true:正常/false:異常
     */
    private boolean isValidSizePicture(SelectedPicture pic) {
        // ID pictures are checked through the media id, materials through the path of their saved
        // original; any other mode counts as invalid, which setImagesFromAlbums treats as a size
        // error.
        if (pic.getMode() == SelectedPicture.Mode.ID) {
            return ImageUtil.isValidSizePicture(this.getApplicationContext(), pic.getId());
        } else if (pic.getMode() == SelectedPicture.Mode.MATERIAL) {
            String path = AppUtil.getSaveMaterialOriginalFilePath(this.getApplicationContext(), pic.getMaterialId())
                    .getPath();
            return ImageUtil.isValidSizePicture(path);
        }
        return false;
    }

    @Override
    public final void onActiveText(int textIndex) {

        // A text is the spine title only when the template defines a creation navi with a title,
        // the magazine prints a spine, and getTitleIndex() holds this page's index at [0] and this
        // text index at [1]. Example: title index {0, 2} matches text 2 on page 0 only.
        boolean isTitle = false;

        // TemplateDataから表題の位置を取得し、textIndexとcurrentPageIndexとの比較を行う。
        boolean hasCreateNavi = mTemplateData.hasCreateNavi();
        TemplateData.CreateNavi createNaviData = mTemplateData.getCreateNaviData();
        if (hasCreateNavi && mMagazine.hasAndPrintSpine()) {
            isTitle = (createNaviData.hasTitle())
                    && createNaviData.getTitleIndex()[0] == mCurrentPage.getPageIndex()
                    && createNaviData.getTitleIndex()[1] == textIndex;
        } else {
            isTitle = false;
        }
        // IDテキスト編集画面を呼び出し
        startActivityForResult(EditTextActivity.createIntent(getApplicationContext(), mCurrentPage.getText(textIndex), mMagazine.getSpine(), isTitle,
                textIndex, mCltId, mContentId), REQUEST_EDIT_TEXT);
        // Disables the transition animation; the text screen's result returns under
        // REQUEST_EDIT_TEXT to onResultEditText.
        overridePendingTransition(0, 0);
        ((EditMenuView) findViewById(R.id.edit_menu_view)).switchListSubmenuVisibility(false);

        // トラッキング
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG, Action.CHANGE_TEXT, "テンプレートID：" + mTemplateData.getTemplateId() + "_ページ：" + mCurrentPage.getPageIndex()));
    }

    @Override
    public final void onActivePicture(int pictureIndex) {
        // Tapping a filled frame enters picture edit mode and records the frame in mPictureIndex;
        // tapping an empty frame opens the album picker for that frame directly.
        if (mCurrentPage.getPicture(pictureIndex).hasPicture()) {
            final EditMenuView edit = (EditMenuView) findViewById(R.id.edit_menu_view);
            // Swapping needs at least two frames on the page; with fewer, the swap button is
            // disabled and tinted grey before the menu switches.
            if (!isAvailableSwap()) {
                ImageView redo = (ImageView) edit.findViewById(R.id.edit_menu_picture_swap);
                redo.setEnabled(false);
                redo.setColorFilter(R.color.app_back_color_gray_1);
            }
            edit.changeMenu(EditMenuView.MenuMode.PICTURE_EDIT);
            mPictureIndex = pictureIndex;
        } else {
            startGallery(pictureIndex, null);
        }
    }

    /**
     * 画像アラートをクリックされた時の処理。
     *
     * @param enlarge
     *            拡大判定（trueの場合、拡大）
     * @param maxWidth
     *            幅の最大値
     * @param maxHeight
     *            高さの最大値
     * @param scale
     *            現在の調整倍率
     */
    @Override
    public final void onClickAlertPicture(boolean enlarge, int maxWidth, int maxHeight, float scale) {
        // enlarge picks one pair of strings and shrink the other; together with the scale at two
        // decimals, the maximum width and height and a help URL resource they fill the S0833
        // format, which is rendered as HTML with LinkMovementMethod so its link can be tapped.
        String operator = getString(enlarge ? R.string.S0834 : R.string.S0835);
        String operation = getString(enlarge ? R.string.S0836 : R.string.S0837);
        // ダイアログに表示するViewを作成
        TextView message = (TextView) getLayoutInflater().inflate(R.layout.dialog_message_view, null);
        // 画像アラートダイアログを表示
        String contents = getString(R.string.S0833, operator, String.format("%.2f", scale), String.valueOf(maxWidth),
                String.valueOf(maxHeight), operation, getString(R.string.magsinc_jp_help_tips_url));
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setText(Html.fromHtml(contents));
        new MaterialDialog.Builder(this).title(R.string.InfoDialogTitle).customView(message, false)
                .positiveText(R.string.alert_dialog_button).show();
    }

    @Override
    public final void onMenuClick(EditMenuView.EditMenu menu) {
        switch (menu) {
            case Bulk:
                // 一括変更
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG, Action.CHANGE_MULTIPLE_PIC, "テンプレートID：" + mTemplateData.getTemplateId() + "_ページ：" + mCurrentPage.getPageIndex()));
                // Index -1 means no single frame: the album picker is opened for the whole page.
                startGallery(-1, null);
                break;
            case Filter:
                showFilterView();
                break;
            case ChangePic:
                // 画像変更
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG, Action.CHANGE_PIC, "テンプレートID：" + mTemplateData.getTemplateId() + "_ページ：" + mCurrentPage.getPageIndex()));
                // Uses the frame recorded when the user tapped a filled picture in
                // onActivePicture.
                startGallery(mPictureIndex, null);
                break;
            case Swap:
                EditMenuView menuView = (EditMenuView) findViewById(R.id.edit_menu_view);
                // Menu and EditView enter swap mode together; onSwapCloseClick and onBackPressed
                // switch both back.
                menuView.changeMenu(EditMenuView.MenuMode.SWAP);
                switchSwapMode(true);
                break;
            case Cancel:
                showConfirmFinishDialog();
                break;
            case Guide:
                switchGuide();
                break;
            case ChangeBack:
                startColorPickActivity();
                break;
            case Finish:
                // Finish saves and closes the screen; Cancel asks for confirmation before closing
                // without saving.
                magSave();
                break;
            default:
                // noop
        }
    }

    /**
     * ギャラリー画面を起動。
     *
     * @param pictureIndex
     *            ギャラリーに選択されていく画像インデックス
     * @param list
     *            ギャラリーに選択したい画像リスト
     */
    private void startGallery(int pictureIndex, ArrayList<SelectedPicture> list) {
        // mPictureIndex is set before launching so the returned list can be matched to the tapped
        // frame; the result arrives under REQUEST_EDIT_MY_MULTIPLE_ALBUM.
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG,
                Action.MOVE_EDIT_TO_MULTIPLE_MYALBUM, "-"));
        mPictureIndex = pictureIndex;
        Intent intent = EditAlbumActivity.createIntent(getApplicationContext(), mCurrentPage,
                pictureIndex, list, mCltId, mContentId);
        startActivityForResult(intent, REQUEST_EDIT_MY_MULTIPLE_ALBUM);
    }

    /**
     * 編集モード特集を起動。
     *
     * @param pictureIndex
     *            特集に選択されていく画像インデックス
     * @param list
     *            特集に選択したい画像リスト
     */
    private void execEditMaterialActivity(int pictureIndex, ArrayList<SelectedPicture> list) {
        // Same pattern as startGallery, but the result arrives under REQUEST_EDIT_MATERIAL and is
        // routed by onResultMaterial.
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG, Action.MOVE_EDIT_TO_MATERIAL, "-"));
        mPictureIndex = pictureIndex;
        Intent intent = EditMaterialActivity.createIntent(getApplicationContext(), mCltId, mContentId,
                mCurrentPage, mPictureIndex, list);
        startActivityForResult(intent, REQUEST_EDIT_MATERIAL);
    }

    @Override
    public final void onListSubMenuClick(int subMenuId, int position, View clickedView) {
        String label = null;
        switch (subMenuId) {
            case SUBMENU_ID_FILTER:
                // position indexes FILTER_LIST directly, matching the thumbnail order built in
                // showFilterView where 0 is the original. The analytics label is the filter's
                // simple class name, or Original for position 0.
                Filter clickedFilter = FILTER_LIST.get(position);
                label = "Original";
                if (!CommonUtils.isNull(clickedFilter)) {
                    label = clickedFilter.getClass().getSimpleName();
                }
                // トラッキング
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG, Action.FILTER, label));
                // ファイヤベース
                fire(Category.CATEGORY_EDIT_MAG, Action.FILTER, getString(R.string.f_filter_type), label);

                try {
                    // An AppException while applying the filter ends the screen.
                    setFilter(position);
                } catch (AppException exception) {
                    handleError(R.string.ErrMsg, exception, true);
                }
                break;
            default:
                // n/a
        }
    }

    @Override
    public final void onPictureSubMenuClick(EditMenuView.PictureSubMenu pictureSubMenu) {
        EditView editView = (EditView) findViewById(R.id.edit_view);
        switch (pictureSubMenu) {
            case Rotate_left:
                // Rotation steps are ±0.5 and scale steps multiply by 0.99 or 1.01, so about 70
                // Expand presses double the size (1.01^70 ≈ 2.01).
                editView.buttonRotate(-0.5F);
                break;
            case Rotate_right:
                editView.buttonRotate(0.5F);
                break;
            case Shrink:
                editView.onButtonScale(0.99F);
                break;
            case Expand:
                editView.onButtonScale(1.01F);
                break;
            case Define:
                editView.defineEditPicture();
                break;
            case Clear:
                // Clear asks first and uses the sprite index EditView reports as current, not
                // mPictureIndex.
                showConfirmClearDialog(editView.getCurrentPictureSpriteIndex());
                break;
            case Spread:
                // 見開きメニューが選択された場合はメッセージを表示する。
                AppUtil.showToast(this, getString(R.string.S0839)).show();
                break;
            default:
                // n/a
        }
    }

    /**
     * Called by EditView when a picture loses selection; the menu returns to usual mode and -1
     * marks no selected frame.
     */
    @Override
    public final void onInactivePicture() {
        ((EditMenuView) findViewById(R.id.edit_menu_view)).changeMenu(EditMenuView.MenuMode.USUAL);
        mPictureIndex = -1;
    }

    @Override
    public final void onBackPressed() {
        // Back closes the innermost open layer first: the guide overlay, then swap mode (back to
        // picture edit), then an open list submenu; only when none is open does it ask to leave
        // the screen.
        EditView editView = (EditView) findViewById(R.id.edit_view);
        EditMenuView editMenuView = (EditMenuView) findViewById(R.id.edit_menu_view);
        if (findViewById(R.id.edit_screen_guide).getVisibility() == View.VISIBLE) {
            findViewById(R.id.edit_screen_guide).setVisibility(View.GONE);
        } else if (editView.isSwapMode()) {
            editMenuView.changeMenu(EditMenuView.MenuMode.PICTURE_EDIT);
            switchSwapMode(false);
        } else if (editMenuView.getSubMenuVisibility() == View.VISIBLE) {
            editMenuView.switchListSubmenuVisibility(false);
        } else {
            showConfirmFinishDialog();
        }
    }

    @Override
    public final void onAppException(BaseAppException ex) {
        // テンプレートが不正な場合はテンプレートのディレクトリを削除する。
        if (ex instanceof IllegalTemplateException) {
            // Template errors delete the template's directory before the finishing error; all
            // other errors use a different dialog title and also finish.
            AppUtil.deleteTemplateDir(getApplicationContext(), mTemplateData.getTemplateId());
            handleError(R.string.ErrMsg, ex, true);
        } else {
            handleError(R.string.C0001, ex, true);
        }
    }

    @Override
    public final void onClick(View view) {
        // The guide overlay gets this activity as its click listener in showGuide; a tap on it
        // hides the guide.
        int id = view.getId();
        switch (id) {
            case R.id.edit_screen_guide:
                showGuide(false);
                // トラッキング
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_GUIDE, Action.HIDE_GUIDE, "閉じるボタン"));
                break;
            default:
                // noop
        }
    }

    /**
     * マガジンを保存する。
     */
    private void magSave() {
        // Sprite positions, scales and filters are copied into the page model first, because the
        // save task writes mMagazine, not the view state.
        saveCurrentPictureInfo();
        doSave();
    }

    /**
     * 保存回数をトラッキングする。
     */
    private void trackSaveEvent() {
        // A magazine without an id is not tracked.
        if (CommonUtils.isNull(mMagazine) || CommonUtils.isEmpty(mMagazine.getId())) {
            return;
        }
        String magazineId = mMagazine.getId();

        // 保存回数をカウントアップ
        int count = CountUtil.getSaveCount(getApplicationContext(), magazineId);
        // Example: a stored count of 2 sends an overwrite event with value 3 and stores 3; a
        // stored count of 0 sends a first-save event whose value is the number of entries in the
        // magazine directory, then stores 1.
        long value = count + 1;
        if (count > 0) {
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG, Action.SAVE_MAG_OVERWRITE,
                    "テンプレートID：" + mTemplateData.getTemplateId(), value));
        } else {
            final File magazineRoot = new File(AppUtil.getSaveMagazineDirPath(this.getApplicationContext()).getPath());
            final File[] files = magazineRoot.listFiles();
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG, Action.SAVE_MAG_FIRST,
                    "テンプレートID：" + mTemplateData.getTemplateId(), Long.valueOf(files.length)));
        }
        CountUtil.saveSaveCount(getApplicationContext(), magazineId, (int) value);
    }

    /**
     * 保存する。
     */
    private void doSave() {
        // A new magazine gets the current epoch milliseconds as its id and, when it has no label,
        // today's date in the default date format.
        if (CommonUtils.isNull(mMagazine.getId())) {
            mMagazine.setId(String.valueOf(System.currentTimeMillis()));
        }
        if (CommonUtils.isEmpty(mMagazine.getLabel())) {
            mMagazine.setLabel(DateFormat.getDateInstance().format(new Date()));
        }
        ((EditView) findViewById(R.id.edit_view)).clear();
        ((EditMenuView) findViewById(R.id.edit_menu_view)).switchListSubmenuVisibility(false);
        // showProgress creates the dialog only once, so if the page load already created it with a
        // message, that message is shown again here.
        showProgress(null);

        // A single page is saved by its index; a spread saves every page number SpreadUtil lists
        // for the current index. Both success paths replace mMagazine with the saved copy, award
        // points, track, return the magazine id and page index to the caller and finish; failures
        // keep the screen open.
        if (!mCurrentPage.getIsSpreadPage()) {
            new SaveMagazineInfoTask(getApplicationContext(), mCurrentPage.getPageIndex(), new EventListener<Magazine>() {
                @Override
                public void onSuccess(Magazine magazine) {
                    dismissProgress();
                    mMagazine = magazine;
                    // 保存ポイントを付与する。
                    giveSavePoint();
                    // Must follow giveSavePoint: that method awards points only while the save
                    // count is still 0, and this call raises the count.
                    trackSaveEvent();
                    setResult(RESULT_OK, BrowseMagazineActivity.createResultIntent(getApplicationContext(),
                            mMagazine.getId(), mCurrentPage.getPageIndex()));
                    EditActivity.this.finish();
                }

                @Override
                public void onFailed(BaseAppException ex) {
                    dismissProgress();
                    handleError(R.string.ErrMsg, ex, false);
                }
            }).execute(mMagazine);
        } else {
            List<Integer> pageNumList = SpreadUtil.getSpreadPageNum(mCurrentPage.getPageIndex(), mTemplateData);
            new SaveMagazineInfoTask(getApplicationContext(), pageNumList, new EventListener<Magazine>() {
                @Override
                public void onSuccess(Magazine magazine) {
                    dismissProgress();
                    mMagazine = magazine;
                    // 保存ポイントを付与する。
                    giveSavePoint();
                    trackSaveEvent();
                    setResult(RESULT_OK, BrowseMagazineActivity.createResultIntent(getApplicationContext(),
                            mMagazine.getId(), mCurrentPage.getPageIndex()));
                    EditActivity.this.finish();
                }

                @Override
                public void onFailed(BaseAppException ex) {
                    dismissProgress();
                    handleError(R.string.ErrMsg, ex, false);
                }
            }).execute(mMagazine);
        }
    }

    /**
     * 編集中の画像情報をページ情報に反映する。
     */
    private void saveCurrentPictureInfo() {
        EditView editView = (EditView) findViewById(R.id.edit_view);
        ArrayList<PictureSprite> pictureSpriteList = editView.getPictureSprites();
        // 見開きページの場合
        MagazinePicture leftMagazinePicture = null;
        MagazinePicture rightMagazinePicture = null;
        // On a spread, frame 0 of the left and right pages receives the values, so each sprite's
        // values land on those two pictures while the loop still runs over all frames of
        // mCurrentPage.
        if (mCurrentPage.getIsSpreadPage()) {
            // 左側のページを算出する。
            int beforeIndex = SpreadUtil.getLeftPage(mCurrentPage.getPageIndex(), mTemplateData);
            // 右側のページを算出する。
            int afterIndex = SpreadUtil.getRightPage(mCurrentPage.getPageIndex(), mTemplateData);
            leftMagazinePicture = mMagazine.getPage(beforeIndex).getPicture(0);
            rightMagazinePicture = mMagazine.getPage(afterIndex).getPicture(0);
        }
        for (int index = 0; index < mCurrentPage.getPictureCount(); index++) {
            MagazinePicture pictureInfo = mCurrentPage.getPicture(index);
            // Sprites are matched to frames by index, so EditView's sprite list must be in page
            // order, as showPictures adds them.
            PictureSprite pictureSprite = pictureSpriteList.get(index);
            // ページ情報の値を、編集状態の最新値で上書きする。
            if (!CommonUtils.isNull(pictureSprite.getX())) {
                // 見開きの場合は同じ値を設定する。
                if (!mCurrentPage.getIsSpreadPage()) {
                    pictureInfo.updateX(pictureSprite.getX());
                } else {
                    // Spread pictures get both the normal coordinate and the B5 variant, with the
                    // same sprite value on each side; the Y branch below follows the same pattern.
                    leftMagazinePicture.updateX(pictureSprite.getX());
                    rightMagazinePicture.updateX(pictureSprite.getX());
                    leftMagazinePicture.updateForB5X(pictureSprite.getX());
                    rightMagazinePicture.updateForB5X(pictureSprite.getX());
                }
            }
            if (!CommonUtils.isNull(pictureSprite.getY())) {
                // 見開きの場合は同じ値を設定する。
                if (!mCurrentPage.getIsSpreadPage()) {
                    pictureInfo.updateY(pictureSprite.getY());
                } else {
                    leftMagazinePicture.updateY(pictureSprite.getY());
                    rightMagazinePicture.updateY(pictureSprite.getY());
                    leftMagazinePicture.updateForB5Y(pictureSprite.getY());
                    rightMagazinePicture.updateForB5Y(pictureSprite.getY());
                }
            }
            if (!CommonUtils.isNull(pictureSprite.getScale())) {
                // 見開きの場合は同じ値を設定する。
                if (!mCurrentPage.getIsSpreadPage()) {
                    // The sprite scale is passed first and mDeviceScale second; the spread branch
                    // repeats the same order for both sides.
                    pictureInfo.updateScale(pictureSprite.getScale());
                    pictureInfo.updateScale(mDeviceScale);
                } else {
                    leftMagazinePicture.updateScale(pictureSprite.getScale());
                    leftMagazinePicture.updateScale(mDeviceScale);
                    rightMagazinePicture.updateScale(pictureSprite.getScale());
                    rightMagazinePicture.updateScale(mDeviceScale);
                }
            }
            if (!CommonUtils.isNull(pictureSprite.getDegree())) {
                // Rotation is written only to the page's own picture, also on spreads.
                pictureInfo.updateDegree(pictureSprite.getDegree());
            }
            // A missing filter stores null rather than 0 as the filter id; createPictureSprite
            // treats both as no filter since FILTER_LIST.get(0) is null.
            if (CommonUtils.isNull(pictureSprite.getFilter())) {
                // 見開きの場合は同じ値を設定する。
                if (!mCurrentPage.getIsSpreadPage()) {
                    pictureInfo.setFilterId(null);
                } else {
                    leftMagazinePicture.setFilterId(null);
                    rightMagazinePicture.setFilterId(null);
                }
            } else {
                // 見開きの場合は同じ値を設定する。
                if (!mCurrentPage.getIsSpreadPage()) {
                    // Stored as the filter's index in FILTER_LIST, the same number the filter menu
                    // uses.
                    pictureInfo.setFilterId(FILTER_LIST.indexOf(pictureSprite.getFilter()));
                } else {
                    leftMagazinePicture.setFilterId(FILTER_LIST.indexOf(pictureSprite.getFilter()));
                    rightMagazinePicture.setFilterId(FILTER_LIST.indexOf(pictureSprite.getFilter()));
                }
            }
        }
    }

    /**
     * フィルタをカレント画像に設定する。
     *
     * @param position
     *            選択されたフィルタのメニュー位置
     */
    private void setFilter(int position) throws AppException {
        // Out-of-range positions and the case of no selected sprite are ignored. Filters are
        // compared by reference, which matches because sprites hold the shared instances from
        // FILTER_LIST; choosing the filter already applied does nothing.
        if (FILTER_LIST.size() <= position) {
            return;
        }
        EditView editView = (EditView) findViewById(R.id.edit_view);
        PictureSprite currentPictureSprite = editView.getCurrentPictureSprite();

        if (CommonUtils.isNull(currentPictureSprite)) {
            return;
        }
        if (FILTER_LIST.get(position) != currentPictureSprite.getFilter()) {
            // フィルタを設定する。
            Filter filter = FILTER_LIST.get(position);
            editView.setFilter(filter);
        }
    }

    /**
     * ガイドの表示を切り替える。
     */
    private void switchGuide() {
        // Toggles the overlay and records whether it was shown or hidden from the action bar.
        if (findViewById(R.id.edit_screen_guide).getVisibility() == View.VISIBLE) {
            showGuide(false);
            // トラッキング
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_GUIDE, Action.HIDE_GUIDE, "アクションバー"));
        } else {
            showGuide(true);
            // トラッキング
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_GUIDE, Action.SHOW_GUIDE, "アクションバー"));
        }
    }

    /**
     * カラーピッカーアクティビティを起動する。
     */
    private void startColorPickActivity() {
        // The picker receives the page's current and recommended colors; its result returns under
        // REQUEST_COLOR_PICKER to onResultColorPicker.
        Intent intent = ColorPickerActivity.createIntent(getApplicationContext(), mCurrentPage.getBackColor(),
                mCurrentPage.getRecommendedColor());
        startActivityForResult(intent, REQUEST_COLOR_PICKER);
        overridePendingTransition(0, 0);
    }

    /**
     * ガイドを表示する。
     *
     * @param isShow
     *            true:表示あり/false:非表示
     */
    private void showGuide(boolean isShow) {
        // The click listener is set on every call so a tap on the overlay reaches onClick, which
        // hides it.
        View guide = findViewById(R.id.edit_screen_guide);
        guide.setOnClickListener(this);
        if (isShow) {
            guide.setVisibility(View.VISIBLE);
        } else {
            guide.setVisibility(View.GONE);
        }
    }

    /**
     * 画像を編集状態に更新する。
     *
     * @param pictureIndex
     *            更新対象の画像のインデックス
     * @param selectedPicture
     *            選択画像
     */
    private void updatePicture(int pictureIndex, SelectedPicture selectedPicture) throws AppException {
        MagazinePicture magPicture = mCurrentPage.getPicture(pictureIndex);
        // Single page: a null selection empties the frame, a material stores its id, and a media
        // picture stores its id, modified date and EXIF rotation; the frame's sprite is then
        // rebuilt from the updated model.
        if (!mCurrentPage.getIsSpreadPage()) {
            if (CommonUtils.isNull(selectedPicture)) {
                magPicture.unsetPicture();
            } else {
                if (selectedPicture.getMode() == SelectedPicture.Mode.MATERIAL) {
                    magPicture.setMaterialId(selectedPicture.getMaterialId(), true);
                } else {
                    magPicture.setResId(selectedPicture.getId(), selectedPicture.getModifiedDate(),
                            ImageUtil.getExifDegree(this.getApplicationContext(), selectedPicture.getId()), true);
                }
            }
            PictureSprite newSprite = createPictureSprite(magPicture);
            EditView editView = (EditView) findViewById(R.id.edit_view);
            editView.updateImage(pictureIndex, newSprite);
        } else {
            // 見開きページの場合は、左右ページの両方に同じ画像を設定する。

            // 左側のpageIndexを算出する
            int leftPageIndex = SpreadUtil.getLeftPage(mCurrentPage.getPageIndex(), mTemplateData);
            // 右側のpageIndexを算出する
            int rightPageIndex = SpreadUtil.getRightPage(mCurrentPage.getPageIndex(), mTemplateData);
            // 左側の画像を取得する。
            MagazinePicture leftMagazinePicture = mMagazine.getPage(leftPageIndex).getPicture(pictureIndex);
            // 右側の画像を取得する。
            MagazinePicture rightMagazinePicture = mMagazine.getPage(rightPageIndex).getPicture(pictureIndex);
            // On a spread the same picture goes to frame pictureIndex on both the left and right
            // page, and setSpreadPicture then adjusts the pair for the current page index and
            // bleed pattern; a null selection empties both without that step.
            if (CommonUtils.isNull(selectedPicture)) {
                leftMagazinePicture.unsetPicture();
                rightMagazinePicture.unsetPicture();
            } else {
                if (selectedPicture.getMode() == SelectedPicture.Mode.MATERIAL) {
                    leftMagazinePicture.setMaterialId(selectedPicture.getMaterialId(), false);
                    rightMagazinePicture.setMaterialId(selectedPicture.getMaterialId(), false);
                    ImageUtil.setSpreadPicture(this.getApplicationContext(), mMagazine, mTemplateData,
                            leftMagazinePicture, rightMagazinePicture, mCurrentPage.getPageIndex(), mBleedPattern);
                } else {
                    leftMagazinePicture.setResId(selectedPicture.getId(), selectedPicture.getModifiedDate(),
                            ImageUtil.getExifDegree(this.getApplicationContext(), selectedPicture.getId()), true);
                    rightMagazinePicture.setResId(selectedPicture.getId(), selectedPicture.getModifiedDate(),
                            ImageUtil.getExifDegree(this.getApplicationContext(), selectedPicture.getId()), true);
                    ImageUtil.setSpreadPicture(this.getApplicationContext(), mMagazine, mTemplateData,
                            leftMagazinePicture, rightMagazinePicture, mCurrentPage.getPageIndex(), mBleedPattern);
                }
            }
            // A result of 0 means the shown page is the left half, so its picture rebuilds the
            // sprite; any other value uses the right half.
            if (SpreadUtil.getCurrentPageLoR(mCurrentPage.getPageIndex(), mTemplateData) == 0) {
                PictureSprite newSprite = createPictureSprite(leftMagazinePicture);
                EditView editView = (EditView) findViewById(R.id.edit_view);
                editView.updateImage(pictureIndex, newSprite);
            } else {
                PictureSprite newSprite = createPictureSprite(rightMagazinePicture);
                EditView editView = (EditView) findViewById(R.id.edit_view);
                editView.updateImage(pictureIndex, newSprite);
            }
        }
    }

    /**
     * 画像消去ダイアログを表示する。
     *
     * @param pictureIndex
     *            画像のインデックス
     */
    private void showConfirmClearDialog(final int pictureIndex) {
        // OK clears the frame, and a failure finishes with E010413 wrapping the cause; Cancel only
        // tracks and dismisses.
        new MaterialDialog.Builder(this).title(R.string.InfoDialogTitle).content(R.string.S0820)
                .positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                try {
                    clear(pictureIndex);
                } catch (AppException exception) {
                    handleError(R.string.C0001, new AppException(ErrorCode.E010413, exception), true);
                }
            }
        }).negativeText(R.string.Cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // トラッキング
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG, Action.BACK_TO_TOP, "キャンセル"));
                dialog.dismiss();
            }
        }).show();

    }

    /**
     * 指定位置の画像データをクリアする。
     *
     * @param pictureIndex
     *            画像インデックス
     */
    private void clear(int pictureIndex) throws AppException {
        // A negative index, such as when EditView reports no current sprite, does nothing.
        if (pictureIndex < 0) {
            return;
        }
        MagazinePicture magPicture = mCurrentPage.getPicture(pictureIndex);
        if (!mCurrentPage.getIsSpreadPage()) {
            magPicture.initChangedInformation();
        } else {
            // 左側のpageIndexを算出する
            int leftPageIndex = SpreadUtil.getLeftPage(mCurrentPage.getPageIndex(), mTemplateData);
            // 右側のpageIndexを算出する
            int rightPageIndex = SpreadUtil.getRightPage(mCurrentPage.getPageIndex(), mTemplateData);
            // 左側の画像を取得する。
            MagazinePicture leftMagazinePicture = mMagazine.getPage(leftPageIndex).getPicture(0);
            // 右側の画像を取得する。
            MagazinePicture rightMagazinePicture = mMagazine.getPage(rightPageIndex).getPicture(0);
            // 左右ページの見開き画像をセットしなおす。
            ImageUtil.setSpreadPicture(this.getApplicationContext(), mMagazine, mTemplateData, leftMagazinePicture,
                    rightMagazinePicture, mCurrentPage.getPageIndex(), mBleedPattern);
            // 左右のページを見開きページに設定する。
            mMagazine.getPage(leftPageIndex).setIsSpreadPage(true);
            mMagazine.getPage(rightPageIndex).setIsSpreadPage(true);
            // After both pages are marked as a spread pair, each is written with
            // saveMagazinePageInformation and the magazine is reloaded at mDeviceScale;
            // mCurrentPage and magPicture are re-read from the reloaded copy so the new sprite
            // reflects the saved state. A failure is only printed, and the earlier objects stay in
            // use.
            MagazineInfo magazineInfo = new MagazineInfo();
            try {
                // 左側を保存する。
                magazineInfo.saveMagazinePageInformation(this, mMagazine, leftPageIndex);
                // 右側を保存する。
                magazineInfo.saveMagazinePageInformation(this, mMagazine, rightPageIndex);
                // 保存後に更新する。
                mMagazine = magazineInfo.getMagazineInfo(this, mMagazine.getId(), mDeviceScale);
                mCurrentPage = mMagazine.getPage(mCurrentPage.getPageIndex());
                magPicture = mCurrentPage.getPicture(pictureIndex);
            } catch (IllegalMagazineException | IllegalTemplateException | AppException e) {
                e.printStackTrace();
            }
        }
        // EditView gets the rebuilt sprite; then the menu returns to usual mode and the selection
        // is cleared.
        PictureSprite newSprite = createPictureSprite(magPicture);
        EditView editView = (EditView) findViewById(R.id.edit_view);
        editView.updateImage(pictureIndex, newSprite);

        ((EditMenuView) findViewById(R.id.edit_menu_view)).changeMenu(EditMenuView.MenuMode.USUAL);
        mPictureIndex = -1;
    }

    /**
     * 画像を交換する。
     *
     * @param fromPictureIndex
     *            交換元画像位置
     * @param targetPictureIndex
     *            交換先画像位置
     */
    private void swapPicture(int fromPictureIndex, int targetPictureIndex) throws AppException {
        EditView editView = (EditView) findViewById(R.id.edit_view);

        // 元画像と先画像を取得
        MagazinePicture fromPictureInfo = mCurrentPage.getPicture(fromPictureIndex);
        MagazinePicture targetPictureInfo = mCurrentPage.getPicture(targetPictureIndex);

        // Filters come from the live sprites when present, so filters changed since loading move
        // with their pictures; a null sprite falls back to the stored filter id.
        PictureSprite fromPictureSprite = editView.getPictureSprites().get(fromPictureIndex);
        PictureSprite targetPictureSprite = editView.getPictureSprites().get(targetPictureIndex);

        // フィルタを取得
        Integer fromFilterId = ((!CommonUtils.isNull(fromPictureSprite)) ? FILTER_LIST.indexOf(fromPictureSprite
                .getFilter()) : fromPictureInfo.getFilterId());
        Integer targetFilterId = ((!CommonUtils.isNull(targetPictureSprite)) ? FILTER_LIST
                .indexOf(targetPictureSprite.getFilter())
                : targetPictureInfo.getFilterId());

        // 画像情報を保存
        MagazinePicture.Mode fromMode = fromPictureInfo.getMode();
        MagazinePicture.Mode targetMode = targetPictureInfo.getMode();

        // Each side's media id and photo date, or material id, is captured before either picture
        // is overwritten; reading them after the first set call would return the already swapped
        // value.
        Long fromPictureId = null;
        Long fromPicturePhotoDate = null;
        Integer fromMaterialId = null;
        Long targetPictureId = null;
        Long targetPicturePhotoDate = null;
        Integer targetMaterialId = null;

        if (fromMode == MagazinePicture.Mode.ID) {
            fromPictureId = fromPictureInfo.getResId();
            fromPicturePhotoDate = fromPictureInfo.getPhotoDate();
        } else {
            fromMaterialId = fromPictureInfo.getMaterialId();
        }
        if (targetMode == MagazinePicture.Mode.ID) {
            targetPictureId = targetPictureInfo.getResId();
            targetPicturePhotoDate = targetPictureInfo.getPhotoDate();
        } else {
            targetMaterialId = targetPictureInfo.getMaterialId();
        }

        // 画像情報を交換

        if (fromMode == MagazinePicture.Mode.ID) {
            // EXIF rotation is read again for the moved media picture.
            targetPictureInfo.setResId(fromPictureId, fromPicturePhotoDate,
                    ImageUtil.getExifDegree(this.getApplicationContext(), fromPictureId), true);
        } else {
            targetPictureInfo.setMaterialId(fromMaterialId, true);
        }
        if (targetMode == MagazinePicture.Mode.ID) {
            fromPictureInfo.setResId(targetPictureId, targetPicturePhotoDate,
                    ImageUtil.getExifDegree(this.getApplicationContext(), targetPictureId), true);
        } else {
            fromPictureInfo.setMaterialId(targetMaterialId, true);
        }
        // Filters are swapped crosswise as well, so each filter stays with its picture.
        fromPictureInfo.setFilterId(targetFilterId);
        targetPictureInfo.setFilterId(fromFilterId);

        PictureSprite newSprite1 = createPictureSprite(fromPictureInfo);
        PictureSprite newSprite2 = createPictureSprite(targetPictureInfo);

        // Both frames are redrawn from the updated models.
        editView.updateImage(fromPictureIndex, newSprite1);
        editView.updateImage(targetPictureIndex, newSprite2);
    }

    /**
     * フィルタ選択肢を表示する。
     */
    private void showFilterView() {
        // Thumbnail 0 is a fixed drawable for the original image; each further filter uses a
        // drawable named edit_filter_ plus its lowercased class name, e.g. Mono gives
        // edit_filter_mono. The order matches FILTER_LIST so a clicked position maps back to the
        // same filter.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<ViewGroup> thumbnailViews = new ArrayList<>();

        // オリジナルを作成
        ViewGroup original = (ViewGroup) inflater.inflate(R.layout.edit_thumbnail_filter, new FrameLayout(this.getApplicationContext()));
        ImageView thumbnail = (ImageView) original.findViewById(R.id.thumb);
        thumbnail.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.edit_filter));
        thumbnailViews.add(original);

        // フィルタ分ループ
        for (int i = 1; i < FILTER_LIST.size(); i++) {
            Filter filter = FILTER_LIST.get(i);
            ViewGroup menu = (ViewGroup) inflater.inflate(R.layout.edit_thumbnail_filter, new FrameLayout(this.getApplicationContext()));
            ImageView image = (ImageView) menu.findViewById(R.id.thumb);

            String filterName = filter.getClass().getSimpleName();
            int resourceId = getResources().getIdentifier("edit_filter_" + filterName.toLowerCase(Locale.getDefault()),
                    "drawable", getPackageName());
            image.setImageBitmap(BitmapFactory.decodeResource(getResources(), resourceId));
            thumbnailViews.add(menu);
        }

        // ViewGroupの配列に変換
        ViewGroup[] thumbnailViewsArray = thumbnailViews.toArray(new ViewGroup[0]);
        ((EditMenuView) findViewById(R.id.edit_menu_view)).showListSubMenu(SUBMENU_ID_FILTER, thumbnailViewsArray);
    }

    /**
     * ページ表示前準備を行う。
     *
     * @throws IllegalTemplateException
     *             テンプレートが不正な場合
     */
    private void preShowPage() throws IllegalTemplateException {
        // EditView is cleared and given the page's background before the template image is drawn.
        EditView editView = (EditView) findViewById(R.id.edit_view);
        editView.clear();
        editView.setColor(mCurrentPage.getBackColor());

        // テンプレートイメージを表示
        Bitmap tmp = null;
        try {
            // A failed decode becomes IllegalTemplateException E010404, which afterCalcMenuView
            // handles by deleting the template directory.
            tmp = ImageUtil.getUnobfuscatedBitmap(new File(mCurrentPage.getTemplateImagePath()),
                    this.getApplicationContext(), null);
        } catch (AppException ae) {
            throw new IllegalTemplateException(ErrorCode.E010404);
        }
        // The template is scaled by mDeviceScale; e.g. a 2000x2800 image at 0.486 becomes about
        // 972x1360. The source bitmap is recycled afterwards, so only the scaled copy is kept.
        Matrix matrix = new Matrix();
        matrix.postScale(mDeviceScale, mDeviceScale);
        Bitmap bitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true);

        ImageUtil.recycleBitmap(tmp);
        // EditView also receives the device scale, the magazine's reduce ratio and the bleed
        // pattern.
        editView.setTemplateImage(bitmap, mDeviceScale, mMagazine.getReduceRatio(), mBleedPattern);
    }

    /**
     * 画像を表示する。
     *
     * @throws AppException
     *             アプリが発生した場合
     */
    private void showPictures() throws AppException {
        final EditView editView = (EditView) findViewById(R.id.edit_view);
        // Only the last failure is kept; the loop continues so every frame gets a sprite, and the
        // failure is thrown once the loop ends.
        AppException ex = null;
        for (int index = 0; index < mCurrentPage.getPictureCount(); index++) {
            MagazinePicture magPicture = mCurrentPage.getPicture(index);
            PictureSprite sprite;
            try {
                sprite = createPictureSprite(magPicture);
            } catch (AppException e) {
                // A frame that cannot be built is emptied and replaced with a blank sprite at its
                // default position and rotation, so the page still shows every frame.
                ex = e;
                magPicture.unsetPicture();
                sprite = new PictureSprite(0, 0, null, magPicture.getRect(), new Matrix(), new Paint(),
                        magPicture.getCuttingImgPath(), null, 1.0f, magPicture.getDefaultDegree(), magPicture.getDefaultX(),
                        magPicture.getDefaultY());
            }
            final PictureSprite addedSprite = sprite;
            // The sprite lists are drawn on the UI thread, so the sprite is added there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editView.addImage(addedSprite);
                }
            });
        }
        if (!CommonUtils.isNull(ex)) {
            throw ex;
        }
    }

    /**
     * テキストを表示する。
     *
     * @throws AppException
     *             アプリが発生した場合
     */
    private void showTexts() throws AppException {
        // Runs on the task's background thread; an exception from createTextSprite stops the loop,
        // so later texts are not added, and onPostExecute treats it as fatal.
        final EditView editView = (EditView) findViewById(R.id.edit_view);
        for (int index = 0; index < mCurrentPage.getTextCount(); index++) {
            MagazineText magText = mCurrentPage.getText(index);
            final TextSprite sprite = createTextSprite(index, magText);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editView.addText(sprite);
                }
            });
        }
    }

    /**
     * 総縮小率を取得する。
     *
     * @return 縮小率
     */
    private float getReduceRatio() {
        // Example: a magazine ratio of 0.5 and a device scale of 0.486 give 0.243, the factor that
        // decoded picture dimensions are multiplied by.
        return mMagazine.getReduceRatio() * mDeviceScale;
    }

    /**
     * 画像を表示する描画情報を作成する。
     *
     * @param magPicture
     *            画像
     * @return 描画情報
     * @throws AppException
     *             アプリが発生した場合
     */
    private PictureSprite createPictureSprite(MagazinePicture magPicture) throws AppException {
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        // The filter id indexes FILTER_LIST; null and 0 both give no filter.
        Filter filter = CommonUtils
                .isNull(magPicture.getFilterId()) ? null : FILTER_LIST.get(magPicture.getFilterId());

        int[] width = {0, 0};
        if (magPicture.hasPicture()) {
            if (magPicture.getMode() == MagazinePicture.Mode.ID) {
                // The sprite size is the decoded bounds times getReduceRatio(), looked up by media
                // id or by material id.
                width = getDecodeBitmapSize(magPicture.getResId(), getReduceRatio());
            } else {
                width = getDecodeBitmapSize(magPicture.getMaterialId(), getReduceRatio());
            }
            // 回転拡縮のマトリックスを作成し、XY座標を指定のXY座標に移動する
            int bitmapWidth = width[0];
            int bitmapHeight = width[1];
            float degree = magPicture.getDegreeWithExif();

            // Integer division: a width of 301 gives a pivot of 150.
            float moveFromX = bitmapWidth / 2;
            float moveFromY = bitmapHeight / 2;

            // Rotation and scale both use the bitmap center as pivot; the translation then moves
            // that center to the picture's X/Y. Example: a 400x300 bitmap at X=500, Y=600 is
            // shifted by (300, 450).
            matrix.preRotate(degree, moveFromX, moveFromY);

            // A missing scale is computed from bitmap size, frame rect and EXIF rotation and
            // stored on the picture, so later calls reuse it.
            if (CommonUtils.isNull(magPicture.getScale())) {
                // scaleがnullの場合は計算しておく。
                float scale = ImageUtil.calculateDefaultScale(bitmapWidth, bitmapHeight, magPicture.getRect(),
                        magPicture.getExifDegree());
                magPicture.setScale(scale);
            }
            matrix.preScale(magPicture.getScale(), magPicture.getScale(), moveFromX, moveFromY);
            matrix.postTranslate(magPicture.getX() - moveFromX, magPicture.getY() - moveFromY);
        }
        // Empty frames keep an identity matrix and zero size, and use scale 1 unless a scale is
        // stored.
        float scale = (!CommonUtils.isNull(magPicture.getScale())) ? magPicture.getScale() : 1;
        PictureSprite pictureSprite;
        // The id argument is the media id in ID mode and the material id otherwise, also for empty
        // frames.
        if (magPicture.getMode() == MagazinePicture.Mode.ID) {
            pictureSprite = new PictureSprite(width[0], width[1], magPicture.getResId(), magPicture.getRect(),
                    matrix, paint, magPicture.getCuttingImgPath(), filter, scale, magPicture.getDefaultDegree(), magPicture.getDefaultX(),
                    magPicture.getDefaultY());
        } else {
            pictureSprite = new PictureSprite(width[0], width[1], magPicture.getMaterialId(), magPicture.getRect(),
                    matrix, paint, magPicture.getCuttingImgPath(), filter, scale, magPicture.getDefaultDegree(), magPicture.getDefaultX(),
                    magPicture.getDefaultY());
        }

        return pictureSprite;
    }

    /**
     * テキストを表示する描画情報を作成する。
     *
     * @param text
     *            テキスト
     * @return 描画情報
     */
    private TextSprite createTextSprite(int textIndex, MagazineText text) throws AppException {
        // The text bitmap size uses only the magazine's reduce ratio, while picture sizes also
        // include mDeviceScale; editability comes from AutofillUtil for this page and text index.
        Paint bitmapPaint = newTextBitmapPaint();
        Paint framePaint = newFramePaint();

        // テキストビットマップの大きさを計算
        int[] bitmapSize = ImageUtil.getTextBitmapSize(getApplicationContext(), text, mMagazine.getReduceRatio());
        // テキストビットマップの座標値を計算
        float[] startPointOfText = ImageUtil.getStartPointOfTextBitmap(text, bitmapSize[0]);
        // ペンアイコンの座標値を計算
        float[] startPointOfIcon = getStartPointOfTextIcon(text);

        Matrix textBitmapMatrix = newTextBitmapMatrix(text, startPointOfText);
        Matrix textIconMatrix = newTextIconMatrix(text, startPointOfIcon);

        boolean isEditable = mAutofillUtil.isEditableText(mMagazine, mCurrentPage.getPageIndex(), textIndex);

        return new TextSprite(bitmapSize[0], bitmapSize[1], text, textBitmapMatrix, textIconMatrix, bitmapPaint,
                framePaint, isEditable);
    }

    /**
     * 枠線用の Paint を作成する。
     *
     * @return 枠線用の Paint
     */
    private Paint newFramePaint() {
        // Outline paint for the text frame: stroke only, with square caps and width from a
        // dimension resource.
        Paint framePaint = new Paint();
        framePaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.m_color_mags_500));
        framePaint.setStrokeWidth(getResources().getDimension(R.dimen.text_frame_stroke_width));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeCap(Paint.Cap.SQUARE);

        return framePaint;
    }

    /**
     * テキストビットマップ描画用の Paint を作成する。
     *
     * @return テキストビットマップ描画用の Paint
     */
    private Paint newTextBitmapPaint() {
        // Anti-aliasing and bitmap filtering smooth the text bitmap when it is drawn scaled or
        // rotated.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        return paint;
    }

    /**
     * テキストビットマップ描画用の Matrix を作成する。
     *
     * @param text
     *            テキスト
     * @param startPointOfText
     *            テキストビットマップの座標値 (x, y)
     * @return テキストビットマップ描画用の Matrix
     */
    private Matrix newTextBitmapMatrix(MagazineText text, float[] startPointOfText) {
        // On an identity matrix, rotating first and translating second turns the bitmap about its
        // own origin and then places that origin at the start point.
        Matrix matrix = new Matrix();
        matrix.preRotate(text.getRotate());
        matrix.postTranslate(startPointOfText[0], startPointOfText[1]);

        return matrix;
    }

    /**
     * ペンアイコン描画用の Matrix を作成する。
     *
     * @param text
     *            テキスト
     * @param startPointOfIcon
     *            ペンアイコンの座標値 (x, y)
     * @return ペンアイコン描画用の Matrix
     */
    private Matrix newTextIconMatrix(MagazineText text, float[] startPointOfIcon) {
        // Same construction as the text bitmap matrix, so the pen icon turns by the same angle as
        // its text.
        Matrix matrix = new Matrix();
        matrix.preRotate(text.getRotate());
        matrix.postTranslate(startPointOfIcon[0], startPointOfIcon[1]);

        return matrix;
    }

    /**
     * ペンアイコンの座標値を取得する。
     *
     * @param text
     *            テキスト
     * @return ペンアイコンの座標値 (x, y)
     */
    private float[] getStartPointOfTextIcon(MagazineText text) {
        // Places the pen icon above the text rect's top-right corner, shifted left by three
        // quarters of the icon width and up by its full height, then rotates that point about the
        // rect's top-left by the text angle. Example: 0°, left 100, top 50, right 300 and a 40x40
        // icon give (270, 10).
        RectF rect = text.getRect();
        float left = rect.left;
        float top = rect.top;
        float right = rect.right;

        double cx = left;
        double cy = top;

        // 矩形の回転角を取得
        double degree = text.getRotate();
        double radian = Math.toRadians(degree);

        // sin, cos を取得
        double sin = Math.sin(radian);
        double cos = Math.cos(radian);

        // ペンアイコンのサイズを取得
        // 単位変換用にBitmapFactory.Optionsを設定
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.edit_pen_icon, options);
        // Only bounds are decoded; the bounds are multiplied by the ratio of target to resource
        // density set by the decoder, e.g. 48 × (480/160) = 144.
        float scale = options.inTargetDensity / (float) options.inDensity;
        float logicalImageWidth = options.outWidth * scale;
        float logicalImageHeight = options.outHeight * scale;

        // 右上座標を基準に、ペンアイコンの座標値をずらす
        double x = 0.75 * logicalImageWidth;
        float y = -logicalImageHeight;

        double px = right - x;
        float py = top + y;

        // 矩形の回転座標値計算
        float rx = (float) ((px - cx) * cos - (py - cy) * sin + cx);
        float ry = (float) ((px - cx) * sin + (py - cy) * cos + cy);

        return new float[] { rx, ry };
    }

    /**
     * エラー時の処理を行う。
     *
     * @param title
     *            ダイアログのタイトル
     * @param aex
     *            発生したエラー
     * @param isFinish
     *            マガ編集画面以外に戻る場合true
     */
    private void handleError(int title, BaseAppException aex, boolean isFinish) {
        // Shows the dialog with isFinish passed to AppUtil.showAlertDialog, then reports the
        // exception to Analytics and Firebase.
        AppUtil.showAlertDialog(EditActivity.this, getString(title), aex, isFinish);
        TRACKER.send(Report.exception(aex));
        errFire(aex);
    }

    /**
     * ギャラリーアプリから未知のインテントを受信した時のエラー処理を行う。
     *
     * @param title
     *            ダイアログのタイトル
     * @param intent
     *            インテント
     * @param ex
     *            発生したエラー
     * @param isFinish
     *            マガ編集画面以外に戻る場合true
     */
    private void handleReceivedUnknownIntentError(int title, Intent intent, BaseAppException ex, boolean isFinish) {
        // The normal error path runs first; the intent's contents are reported afterwards.
        handleError(title, ex, isFinish);
        reportIntentDetails(intent, ex);
    }

    /**
     * ギャラリーアプリから未知のインテントを受信した時の詳細をレポートする。
     *
     * @param intent
     *            インテント
     * @param ex
     *            発生したエラー
     */
    private void reportIntentDetails(final Intent intent, BaseAppException ex) {
        // Builds one report line with the error code, the intent, its data and every extra as
        // key=value; when extras are null the text null is appended. Any Throwable while building
        // is reported in place of the details, so reporting never propagates an exception.
        try {
            StringBuilder buf = new StringBuilder();
            buf.append("ギャラリーアプリから未知のインテントを受信 ");
            buf.append("[").append(ex.getErrorCode()).append("]");
            buf.append("{ ");
            buf.append("intent={ ").append(intent).append(" }");
            if (!CommonUtils.isNull(intent)) {
                // インテントのデータ
                buf.append(", intent.data={ ").append(intent.getData()).append(" }");

                // インテントの追加データ
                StringBuilder tmp = null;
                Bundle extras = intent.getExtras();
                if (!CommonUtils.isNull(extras)) {
                    tmp = new StringBuilder();
                    String deli = "";
                    tmp.append("{ ");
                    for (String key : extras.keySet()) {
                        tmp.append(deli).append(key).append("=").append(extras.get(key));
                        deli = ", ";
                    }
                    tmp.append(" }");
                }
                buf.append(", intent.extras={ ");
                buf.append(tmp);
                buf.append(" }");
            }
            buf.append(" }");
            TRACKER.send(Report.error(buf.toString()));
            errFire(ex.getMessage() + "：ギャラリーのインテントが未知");
        } catch (Throwable th) {
            TRACKER.send(Report.exception(th));
            errFire(th);
        }
    }

    /**
     * 指定されたIDの画像のサイズを取得する。
     *
     * @param id
     *            画像ID
     * @param scale
     *            スケール比率
     * @return 画像のサイズ
     */
    private int[] getDecodeBitmapSize(long id, float scale) throws AppException {
        // Looks up the image file path of the media id in MediaStore's DATA column. No cursor or
        // no row means the selected image is missing: the cursor contents are reported, an event
        // is fired, and E010405 is thrown.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        String[] columns = {MediaStore.Images.Media.DATA};
        Cursor thumbCursor = getContentResolver().query(uri, columns, null, null, null);
        try {
            if (CommonUtils.isNull(thumbCursor) || !thumbCursor.moveToFirst()) {
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG,
                        Action.MISSING_SELECTED_IMAGE, reportCursorData(thumbCursor)));
                fire(Category.CATEGORY_EDIT_MAG, Action.MISSING_SELECTED_IMAGE);
                throw new AppException(ErrorCode.E010405);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only bounds are decoded; an unreadable file leaves outWidth at -1, so the scaled
            // width is negative and E010401 follows. Tiny sizes also fail: 3 px × 0.243 truncates
            // to 0.
            BitmapFactory.decodeFile(thumbCursor.getString(0), options);

            int outWidth = options.outWidth;
            int outHeight = options.outHeight;

            int width = (int) (outWidth * scale);
            int height = (int) (outHeight * scale);
            if (width <= 0 || height <= 0) {
                throw new AppException(ErrorCode.E010401);
            }

            return new int[]{width, height};
        } finally {
            if (!CommonUtils.isNull(thumbCursor)) {
                thumbCursor.close();
            }
        }
    }

    /**
     * 指定された特集のサイズを取得する。
     *
     * @param materialId
     *            特集のID
     * @param scale
     *            スケール比率
     * @return 特集のサイズ
     * @throws AppException
     *             アプリの例外発生時
     */
    private int[] getDecodeBitmapSize(int materialId, float scale) throws AppException {
        // Same bounds check as the media version, read from the material's saved original file,
        // with E010402 on a zero or negative result.
        String path = AppUtil.getSaveMaterialOriginalFilePath(this.getApplicationContext(), materialId).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int outWidth = options.outWidth;
        int outHeight = options.outHeight;

        int width = (int) (outWidth * scale);
        int height = (int) (outHeight * scale);
        if (width <= 0 || height <= 0) {
            throw new AppException(ErrorCode.E010402);
        }

        return new int[]{width, height};
    }

    /**
     * カーソルデータを解析してレポートに出力する為の文字列を構築する。
     *
     * @param cursor
     *            カーソルデータ
     * @return カーソルデータのレポート
     */
    private String reportCursorData(Cursor cursor) {
        // Lists each column and its value in the cursor's current row; a null cursor, an
        // unpositioned cursor or any other exception yields "-".
        try {
            List<String> columnNames = Arrays.asList(cursor.getColumnNames());
            StringBuilder message = new StringBuilder();
            message.append("MediaStoreから取得したCursorデータが想定外 ");
            message.append("cursor ={");
            for (String columnName : columnNames) {
                message.append("{");
                message.append("column=").append(columnName).append(", ");
                message.append("data=").append(cursor.getString(cursor.getColumnIndexOrThrow(columnName)));
                message.append("}");
                message.append(", ");
            }
            message.append("} ");
            return message.toString();
        } catch (Throwable th) {
            // n/a 例外は発生させない
        }
        return "-";
    }

    /**
     * 編集画面終了確認ダイアログを表示する。
     */
    private void showConfirmFinishDialog() {
        // OK finishes without saving and without setting a result; Cancel only tracks and
        // dismisses.
        new MaterialDialog.Builder(this).title(R.string.InfoDialogTitle).content(R.string.S0810)
                .positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                EditActivity.this.finish();
            }
        }).negativeText(R.string.Cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // トラッキング
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG, Action.BACK_TO_TOP, "キャンセル"));
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * インジケータを表示する。
     *
     * @param message
     *            メッセージ
     */
    private void showProgress(String message) {
        // The dialog is created once and reused; its message is set only at creation, so later
        // calls with another message show the first one.
        if (CommonUtils.isNull(mProgressDialog)) {
            mProgressDialog = AppUtil.createProgressDialog(this, CommonUtils.isEmpty(message) ? null : message);
        }
        mProgressDialog.show();
    }

    /**
     * インジケータを消す。
     */
    private void dismissProgress() {
        // Safe to call when no dialog exists or it is already hidden; both callers use it on
        // success and failure.
        if (!CommonUtils.isNull(mProgressDialog) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 見開き表示を切り替える。
     *
     * @param isSpread
     *            見開きの場合true
     */
    private void switchIsSpread(boolean isSpread) {
        // Pushes the same flag to both views so drawing and menu layout agree on spread mode.
        EditView editView = (EditView) findViewById(R.id.edit_view);
        EditMenuView editMenuView = (EditMenuView) findViewById(R.id.edit_menu_view);
        editView.setSpread(isSpread);
        editMenuView.setSpread(isSpread);
    }

    /**
     * スワップモードの切り替え処理を実行する。
     */
    private void switchSwapMode(boolean isEnable) {
        ((EditView) findViewById(R.id.edit_view)).setSwapMode(isEnable);
    }

    /**
     *
     * 画像入れ替えが可能かを判定する。
     *
     * @return true […可能]
     */
    private boolean isAvailableSwap() {
        // A swap needs a source and a target frame, so at least two pictures are required.
        return (mCurrentPage.getPictureCount() >= 2);
    }

    /**
     * 保存ポイントを付与する。
     */
    private void giveSavePoint() {
        // 既に保存されていればポイント付与不要なので何もしない。
        if (CountUtil.getSaveCount(this.getApplicationContext(), mMagazine.getId()) != 0) {
            // A magazine whose save count is not 0 has been saved before and gets no points;
            // trackSaveEvent raises the count afterwards.
            return;
        }
        // 今日の付与数が既定値以上の場合は何もしない。
        if (getCount(getString(R.string.count_create_mag)) >= getResources().getInteger(R.integer.point_new_magazine)) {
            // The daily limit comes from an integer resource; e.g. with a limit of 3 and 3 already
            // counted today this returns, otherwise points are given, a toast shows, today's
            // counter is incremented and the event is tracked.
            return;
        }

        // 付与する
        AppUtil.givePoint(getApplicationContext(), GivenPoints.CREATE_MAG);

        // 付与のお知らせを表示する。
        AppUtil.showPointToast(this, GivenPoints.CREATE_MAG.getPoint()).show();

        // カウントする
        count(getString(R.string.count_create_mag));

        // トラッキング
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MAG, Action.GET_POINT, "雑誌新規作成"));
    }

    /**
     * 本日のカウントを取得する。
     *
     */
    private long getCount(String actionId) {
        // Reads today's counter for the action id; the accessor is closed in finally even when the
        // read throws.
        CounterAccessor access = CounterAccessor.getWritable(this.getApplicationContext());
        try {
            return access.getDailyCounter(actionId, new Date());
        } finally {
            access.close();
        }
    }

    /**
     * 本日をカウントする。
     */
    private void count(String actionId) {
        // Increments today's counter for the action id; giveSavePoint compares this count with the
        // daily limit.
        CounterAccessor access = CounterAccessor.getWritable(this.getApplicationContext());
        access.incrementDailyCounter(actionId, new Date());
    }

    /**
     * スワップのクローズクリックされた時の処理。
     */
    @Override
    public final void onSwapCloseClick() {
        // Leaves swap mode in both the menu and EditView, returning to picture edit.
        final EditMenuView edit = (EditMenuView) findViewById(R.id.edit_menu_view);
        edit.changeMenu(EditMenuView.MenuMode.PICTURE_EDIT);
        switchSwapMode(false);
    }

    /**
     * スワップが実行された時の処理。
     */
    @Override
    public final void onExecuteSwap(int fromIndex, int toIndex) {
        // A failed swap finishes with E010420 wrapping the cause; in either case the menu returns
        // to usual mode.
        final EditMenuView edit = (EditMenuView) findViewById(R.id.edit_menu_view);
        try {
            swapPicture(fromIndex, toIndex);
        } catch (AppException e) {
            handleError(R.string.C0001, new AppException(ErrorCode.E010420, e), true);
        }
        edit.changeMenu(EditMenuView.MenuMode.USUAL);
    }

    /**
     * スワップがキャンセルされた時の処理。
     */
    @Override
    public final void onCancelSwap() {
        // Only the menu returns to picture edit; EditView's swap mode is not changed here.
        final EditMenuView edit = (EditMenuView) findViewById(R.id.edit_menu_view);
        edit.changeMenu(EditMenuView.MenuMode.PICTURE_EDIT);
    }

    /**
     * 断ちメッセージが表示された時の処理
     */
    @Override
    public final void onBleed() {
        // Shown whenever EditView reports a bleed notice.
        AppUtil.createInfoDialog(this, getString(R.string.S0828)).show();
    }

    /**
     *
     * 表示完了処理のリスナ。
     *
     */
    private interface ShowPageListener {

        /**
         * 成功時に実行する。
         */
        public void onSuccess();

        /**
         * 例外発生時に実行する。
         */
        public void onFailed(BaseAppException ex, boolean isFatalError);

    }

    /**
     * 指定されたページを表示する非同期タスク。
     *
     */
    private class ShowPageContentTask extends AsyncTask<Void, Void, Void> {

        /**
         *
         * 表示完了リスナ。
         *
         */
        private ShowPageListener mListener;

        /**
         * 画像例外。
         */
        private BaseAppException mPicException = null;

        /**
         * テキスト例外。
         */
        private BaseAppException mTextException = null;

        /**
         * コンストラクタ。
         *
         * @param listener
         *            終了リスナ
         */
        private ShowPageContentTask(ShowPageListener listener) {
            mListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Picture and text sprites are built on the background thread and added through
            // runOnUiThread; failures are stored instead of thrown, so texts are still tried after
            // a picture error.
            try {
                showPictures();
            } catch (AppException ea) {
                mPicException = ea;
            }
            try {
                showTexts();
            } catch (AppException et) {
                mTextException = et;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Text errors are reported as fatal and take priority over picture errors, which leave
            // the editor open; onPostExecute runs on the UI thread, where the listener dismisses
            // the progress dialog.
            if (!CommonUtils.isNull(mTextException)) {
                mListener.onFailed(mTextException, true);
            } else if (!CommonUtils.isNull(mPicException)) {
                mListener.onFailed(mPicException, false);
            } else {
                mListener.onSuccess();
            }
        }
    }

}
