/*
 * Lets the user edit one magazine text item (its string, size, colour, font and bold/italic style)
 * and returns the edited MagazineText to EditActivity as an activity result. On start, when online
 * and a stored sync flag is set, it syncs font info through FontDao. It then deletes stale
 * thumbnails and font files and starts a thumbnail job and a font job one after the other without
 * waiting. Only when both jobs have reported back does show() load the font lists and build the
 * layout. The chosen font lives in mFont, whose style mirrors the isBold/isItalic flags, and
 * makeLayout() rebuilds every control from mFont and mText after each font switch or reset.
 * finishInput() copies the state back into mText, stores history and default font ids, and
 * finishes with RESULT_OK.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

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
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.FontDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.download.DownloadFontTask;
import jp.co.lorvevio.android.magazine.task.download.DownloadThumbnailsTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ThumbnailCache;
import jp.co.lorvevio.android.magazine.vo.Font;
import jp.co.lorvevio.android.magazine.vo.MagazineText;
import jp.co.lorvevio.android.magazine.vo.Spine;

/**
 * Editor screen; it extends FirebaseActivity, whose errFire is called from handleError for every
 * reported failure.
 */
public class EditTextActivity extends FirebaseActivity {
    /**
     * Private key, so the print-spine flag can only be supplied through createIntent, unlike the
     * public keys below.
     */
    private static final String EXTRA_KEY_PRINT_SPINE = "extra_key_print_spine";
    public static final String EXTRA_KEY_TEXT = "extra_key_text";
    public static final String EXTRA_KEY_SPINE = "extra_key_spine";
    public static final String EXTRA_KEY_INDEX = "extra_key_index";
    public static final String EXTRA_KEY_CLT_ID = "extra_key_clt_id";
    public static final String EXTRA_KEY_CONTENT_ID = "extra_key_content_id";

    /**
     * Request code checked in onActivityResult to route the colour picker's reply to
     * onResultColorPicker.
     */
    private static final int REQUEST_COLOR_PICKER = 0;
    /**
     * Analytics tracker fetched once from the application when the class loads; used for exception
     * reports and the finish event.
     */
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

    private int mCltId;
    private int mContentId;
    private int mIndex;
    /**
     * Fonts per language group as read from FontDao; getData must fill all three before any
     * getFontById lookup, because that method searches only these lists.
     */
    private List<Font> mJPNList;
    private List<Font> mENList;
    private List<Font> mELSEList;
    /**
     * Rows for the font picker built by getListFonts; indexes match ListView positions, which
     * onItemClick uses to fetch the tapped font.
     */
    private List<Font> mListFonts;
    /**
     * Fallback font returned by getFontById for unknown ids and used whenever a chosen font has no
     * file on the device.
     */
    private Font mSystemFont;
    private Font mHistoryFont;
    private Font mDefaultFont;
    /**
     * Font id that finishInput saves as the default; it starts as the system font id and then
     * follows the checkbox.
     */
    private int mDefaultId = Font.SYSTEM_FONT_ID;
    /**
     * Currently selected font; its FontStyle carries the bold/italic choice until finishInput
     * writes it into mText.
     */
    private Font mFont;
    /**
     * isBold and isItalic mirror the two style buttons; setFontStyle combines them into mFont's
     * style.
     */
    private boolean isBold;
    private boolean isItalic;
    /**
     * Set while the picker is open, so the checkbox uncheck caused by switching fonts does not
     * reset the saved default to the system font.
     */
    private boolean isSelecting = false;
    private ProgressDialog mProgress;
    private MagazineText mText;
    private boolean mPrintSpine;
    private Spine mSpine;

    /**
     * Status of the thumbnail and font re-download jobs; checkReDLStatus waits until neither is
     * RUNNING before building the screen.
     */
    private MagSettings.ApiStatus mThumbnailStatus = MagSettings.ApiStatus.UN_EXECUTE;
    private MagSettings.ApiStatus mFontStatus = MagSettings.ApiStatus.UN_EXECUTE;

    /**
     * Exceptions captured by the two jobs; checkReDLStatus shows them once both jobs are done and
     * then clears them.
     */
    private BaseAppException mThumbnailException;
    private BaseAppException mFontException;

    private static final Logger LOGGER = Logger.getLogger(EditTextActivity.class, false);

    /**
     * Packs all arguments as extras; the text and spine are read back in getIntentData with
     * getSerializableExtra, and the index is handed back unchanged in the result intent.
     */
    public static Intent createIntent(Context context, MagazineText magazineText, Spine spine, boolean printSpine, int index, int cltId, int contentId) {
        final Intent intent = new Intent(context, EditTextActivity.class);
        intent.putExtra(EXTRA_KEY_TEXT, magazineText);
        intent.putExtra(EXTRA_KEY_SPINE, spine);
        intent.putExtra(EXTRA_KEY_PRINT_SPINE, printSpine);
        intent.putExtra(EXTRA_KEY_INDEX, index);
        intent.putExtra(EXTRA_KEY_CLT_ID, cltId);
        intent.putExtra(EXTRA_KEY_CONTENT_ID, contentId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws, so this
        // order must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_text_input);
        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

        // Intent data is read first because sync, show and every later step use mCltId, mContentId
        // and mText.
        getIntentData();

        // A sync runs only when the device is online and the stored font sync flag is set;
        // otherwise the editor is built straight from fonts already in the local database.
        if (NetworkUtils.isConnected(getApplicationContext()) && AppUtil.getFontSyncFlag(getApplicationContext())) {
            sync();
        } else {
            try {
                show();
            } catch (AppException e) {
                // abort is true here, unlike on the sync error paths, because show itself failed
                // and no usable layout exists.
                handleError(R.string.ErrMsg, e, true);
            }
        }
    }

    /**
     * Missing int or boolean extras fall back to 0 or false; a text must be supplied, since
     * getData reads mText without a null check.
     */
    private void getIntentData() {
        mText = (MagazineText) getIntent().getSerializableExtra(EXTRA_KEY_TEXT);
        mSpine = (Spine) getIntent().getSerializableExtra(EXTRA_KEY_SPINE);
        mPrintSpine = getIntent().getBooleanExtra(EXTRA_KEY_PRINT_SPINE, false);
        mIndex = getIntent().getIntExtra(EXTRA_KEY_INDEX, 0);
        mCltId = getIntent().getIntExtra(EXTRA_KEY_CLT_ID, 0);
        mContentId = getIntent().getIntExtra(EXTRA_KEY_CONTENT_ID, 0);
    }

    /**
     * Shows the progress dialog, then asks FontDao to sync font info for mCltId and mContentId.
     * Every failure callback reports a non-fatal error and falls back to show(), so the editor
     * still opens with locally stored fonts. Only success moves on to reDownloadFiles, whose jobs
     * call show() later through checkReDLStatus.
     */
    private void sync() {
        showProgress();
        final FontDao dao = FontDao.getWritable(getApplicationContext());
        dao.syncFontInfo(mCltId, mContentId, new NetworkEventListener<Void>() {
            @Override
            public void onSuccessful(Void value) {
                LOGGER.d("フォント情報同期", "onSuccessful");
                try {
                    reDownloadFiles();
                } catch (AppException e) {
                    // If preparing the re-download fails, the error is reported as non-fatal and
                    // the screen is built from what is already stored.
                    handleError(R.string.ErrMsg, e, false);
                    try {
                        EditTextActivity.this.show();
                    } catch (AppException e1) {
                        handleError(R.string.ErrMsg, e1, true);
                    }
                }
            }

            @Override
            public void onFailed() {
                LOGGER.d("フォント情報同期", "onFailed");
                // A failure without an exception gets code E014703 and the network-library error
                // below gets E014704, so reports keep the two kinds apart.
                handleError(R.string.ErrMsg, new AppException(ErrorCode.E014703), false);
                try {
                    EditTextActivity.this.show();
                } catch (AppException e) {
                    handleError(R.string.ErrMsg, e, true);
                }
            }

            @Override
            public void onFailed(BaseAppException e) {
                LOGGER.d("フォント情報同期", "onFailed(e)");
                handleError(R.string.ErrMsg, e, false);
                try {
                    EditTextActivity.this.show();
                } catch (AppException e1) {
                    handleError(R.string.ErrMsg, e1, true);
                }
            }

            @Override
            public void onVolleyError() {
                LOGGER.d("フォント情報同期", "onVolleyError");
                handleError(R.string.ErrMsg, new AppException(ErrorCode.E014704), false);
                try {
                    EditTextActivity.this.show();
                } catch (AppException e) {
                    handleError(R.string.ErrMsg, e, true);
                }
            }
        });
    }

    /**
     * The order matters: thumbnails of fonts flagged for re-download are deleted first so that
     * getThumbnailDLList, which lists every font whose thumbnail file is missing, picks them up
     * again. Example: fonts A, B and C, with A flagged and C never thumbnailed. A's file is
     * deleted, so the map holds the URLs of A and C.
     */
    private void reDownloadFiles() throws AppException {
        final List<Font> fonts = FontDao.getWritable(getApplicationContext()).getRequiredReDownloadList();

        deleteThumbnails(fonts);

        final LinkedHashMap<String, String> downloadList = getThumbnailDLList();
        // Both statuses are set to RUNNING before either job starts. syncThumbnail can finish at
        // once on an empty map, and checkReDLStatus would otherwise see mFontStatus still
        // UN_EXECUTE, reset both and build the screen before the fonts are done.
        mThumbnailStatus = MagSettings.ApiStatus.RUNNING;
        mFontStatus = MagSettings.ApiStatus.RUNNING;

        syncThumbnail(downloadList);
        reDLFonts(fonts);
    }

    private void deleteThumbnails(List<Font> fonts) {
        for (Font font : fonts) {
            deleteThumbnail(font.getFontId());
        }
    }

    /**
     * Deletes the thumbnail file and removes the ThumbnailCache entry keyed by the same path, so
     * the cache keeps no entry for a deleted file.
     */
    private void deleteThumbnail(int fontId) {
        final File file = new File(getThumbnailPath(fontId));
        if (file.exists()) {
            file.delete();
        }
        ThumbnailCache.defaultThumbnailCache(getApplicationContext()).remove(getThumbnailPath(fontId));
    }

    /**
     * Maps thumbnail URL to local target path for each font of this content that has no thumbnail
     * file, and a null DAO result gives an empty map. Fonts sharing one URL collapse into a single
     * entry that keeps its first position and the last path put.
     */
    private LinkedHashMap<String, String> getThumbnailDLList() throws AppException {
        final List<Font> fonts = FontDao.getWritable(getApplicationContext()).getFonts(mCltId, mContentId);
        final LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (CommonUtils.isNull(fonts)) {
            return result;
        }

        for (Font font : fonts) {
            if (!checkExistThumbnail(font.getFontId())) {
                result.put(font.getThumbnailUrl(), getThumbnailPath(font.getFontId()));
            }
        }
        return result;
    }

    private boolean checkExistThumbnail(int fontId) {
        final File file = new File(getThumbnailPath(fontId));
        return file.exists();
    }

    /**
     * An empty request counts as success at once and no task is started. Otherwise
     * DownloadThumbnailsTask gets the URL-to-path map, and each callback records the outcome
     * before calling checkReDLStatus.
     */
    private void syncThumbnail(LinkedHashMap<String, String> request) {
        if (request.isEmpty()) {
            mThumbnailStatus = MagSettings.ApiStatus.RESULT_SUCCESS;
            checkReDLStatus();
            return;
        }

        final DownloadThumbnailsTask task = new DownloadThumbnailsTask(request, new EventListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                LOGGER.d("フォント情報サムネイル取得", "onSuccess");
                mThumbnailStatus = MagSettings.ApiStatus.RESULT_SUCCESS;
                checkReDLStatus();
            }

            @Override
            public void onFailed(BaseAppException e) {
                LOGGER.d("フォント情報サムネイル取得", "onFailed(e)");
                mThumbnailStatus = MagSettings.ApiStatus.RESULT_ERROR;
                mThumbnailException = e;
                checkReDLStatus();
            }
        });

        // The thumbnail directory path is passed as the task parameter, separately from the
        // per-file paths in the map.
        task.execute(AppUtil.getFontThumbnailDirPath(getApplicationContext()).getPath());
    }

    /**
     * Only fonts whose files are already on the device are re-downloaded; fonts never downloaded
     * stay that way and are fetched on demand from the picker. Their files are deleted before the
     * task starts, and the list handed to the task may be empty.
     */
    private void reDLFonts(List<Font> fonts) {
        final List<Font> dlList = new ArrayList<>();
        for (Font font : fonts) {
            if (font.hasFontFile(getApplicationContext())) {
                dlList.add(font);
            }
        }

        deleteFonts(dlList);

        final DownloadFontTask task = new DownloadFontTask(getApplicationContext(), new EventListener<List<Font>>() {
            @Override
            public void onSuccess(List<Font> fonts) {
                LOGGER.d("フォント情報フォントDL", "onSuccess");
                final FontDao dao = FontDao.getWritable(getApplicationContext());
                try {
                    // The downloaded fonts are recorded through saveReDownloadedList; a failure
                    // there counts as a font-job error, just as a failed download does.
                    dao.saveReDownloadedList(fonts);
                } catch (AppException e) {
                    mFontStatus = MagSettings.ApiStatus.RESULT_ERROR;
                    mFontException = e;
                    checkReDLStatus();
                    return;
                }
                mFontStatus = MagSettings.ApiStatus.RESULT_SUCCESS;
                checkReDLStatus();
            }

            @Override
            public void onFailed(BaseAppException e) {
                LOGGER.d("フォント情報フォントDL", "onFailed(e)");
                mFontStatus = MagSettings.ApiStatus.RESULT_ERROR;
                mFontException = e;
                checkReDLStatus();
            }
        });

        task.execute(dlList);
    }

    private void deleteFonts(List<Font> fonts) {
        for (Font font : fonts) {
            deleteFont(font);
        }
    }

    /**
     * Deletes the file at the font's thumbnail path. For non-system fonts it also deletes the
     * regular file and each bold, italic or bold-italic file the font declares, all looked up with
     * getFileStreamPath in the app's private files directory.
     */
    private void deleteFont(Font font) {
        final File file = new File(getThumbnailPath(font.getFontId()));
        if (file.exists()) {
            file.delete();
        }

        if (font.isSystemFont()) {
            return;
        }

        File fontFile = getFileStreamPath(font.getRegularFileName());
        if (fontFile.exists()) {
            fontFile.delete();
        }

        if (font.hasBold()) {
            fontFile = getFileStreamPath(font.getBoldFileName());
            if (fontFile.exists()) {
                fontFile.delete();
            }
        }

        if (font.hasItalic()) {
            fontFile = getFileStreamPath(font.getItalicFileName());
            if (fontFile.exists()) {
                fontFile.delete();
            }
        }

        if (font.hasBoldItalic()) {
            fontFile = getFileStreamPath(font.getBoldItalicFileName());
            if (fontFile.exists()) {
                fontFile.delete();
            }
        }
    }

    /**
     * Called from every job callback and decides from the pair of statuses. Any UN_EXECUTE resets
     * both and shows the screen, while any RUNNING means the other job is still going, so it
     * returns. Once both have finished, errors are displayed and cleared but the sync flag is left
     * set, so a later online launch syncs again. Only when both succeeded are the statuses reset
     * and the flag cleared. Every path except RUNNING ends in show().
     */
    private void checkReDLStatus() {
        if (mThumbnailStatus == MagSettings.ApiStatus.UN_EXECUTE || mFontStatus == MagSettings.ApiStatus.UN_EXECUTE) {
            mThumbnailStatus = MagSettings.ApiStatus.UN_EXECUTE;
            mFontStatus = MagSettings.ApiStatus.UN_EXECUTE;
        } else if (mThumbnailStatus == MagSettings.ApiStatus.RUNNING || mFontStatus == MagSettings.ApiStatus.RUNNING) {
            return;
        } else {
            if (mThumbnailStatus == MagSettings.ApiStatus.RESULT_ERROR || mFontStatus == MagSettings.ApiStatus.RESULT_ERROR) {
                // Either exception may be null when only the other job failed, so each is checked
                // and shown on its own.
                if (!CommonUtils.isNull(mThumbnailException)) {
                    handleError(R.string.ErrMsg, mThumbnailException, false);
                }

                if (!CommonUtils.isNull(mFontException)) {
                    handleError(R.string.ErrMsg, mFontException, false);
                }

                mThumbnailException = null;
                mFontException = null;
            } else {
                LOGGER.d("フォント情報", "チェック完了");
                mThumbnailStatus = MagSettings.ApiStatus.UN_EXECUTE;
                mFontStatus = MagSettings.ApiStatus.UN_EXECUTE;
                AppUtil.saveFontSyncFlag(getApplicationContext(), false);
            }
        }

        try {
            show();
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
        }
    }

    /**
     * Dismisses progress, then loads fonts, then builds views; makeLayout relies on mFont and
     * mListFonts, which getData sets.
     */
    private void show() throws AppException {
        dismissProgress();
        getData();
        makeLayout();
    }

    /**
     * The three lists load first because getFontById searches them, and mSystemFont is set before
     * the history and default lookups because it is their fallback. Example: the text holds the
     * system id and the default is downloaded font 12, so mFont becomes font 12; if font 12's file
     * is missing, it becomes the system font. The text's saved style is then set on that font.
     */
    private void getData() throws AppException {
        mJPNList = getJPNFonts();
        mENList = getENFonts();
        mELSEList = getELSEFonts();

        mSystemFont = Font.getSystemFont();
        mHistoryFont = getHistoryFont();
        mDefaultFont = getDefaultFont();
        // An unknown saved default id resolves to mSystemFont, so mDefaultId becomes the system
        // font's id.
        mDefaultId = mDefaultFont.getFontId();

        mFont = getNowFont();
        if (mFont.getFontId() == Font.SYSTEM_FONT_ID) {
            mFont = mDefaultFont;
        }
        if (!mFont.hasFontFile(getApplicationContext())) {
            mFont = mSystemFont;
        }
        // mFont is the same instance held in the language lists, so setting its style also changes
        // that list entry.
        mFont.setFontStyle(mText.getStyle());

        mListFonts = getListFonts();
    }

    /**
     * A null or empty DAO result becomes a new empty list, so getFontById and getListFonts can
     * iterate without null checks.
     */
    private List<Font> getJPNFonts() throws AppException {
        final List<Font> fonts = FontDao.getWritable(getApplicationContext()).getJPNFonts(mCltId, mContentId);
        if (!CommonUtils.isNull(fonts) && !fonts.isEmpty()) {
            return fonts;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Same null and empty handling as getJPNFonts, for the English group.
     */
    private List<Font> getENFonts() throws AppException {
        final List<Font> fonts = FontDao.getWritable(getApplicationContext()).getENFonts(mCltId, mContentId);
        if (!CommonUtils.isNull(fonts) && !fonts.isEmpty()) {
            return fonts;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Same null and empty handling as getJPNFonts, for the remaining languages.
     */
    private List<Font> getELSEFonts() throws AppException {
        final List<Font> fonts = FontDao.getWritable(getApplicationContext()).getELSELangFonts(mCltId, mContentId);
        if (!CommonUtils.isNull(fonts) && !fonts.isEmpty()) {
            return fonts;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Resolves the text's stored font id; an id found in none of the three lists yields the system
     * font.
     */
    private Font getNowFont() {
        final int fontId = mText.getFontId();
        return getFontById(fontId);
    }

    /**
     * Looks up the font id that finishInput last saved as history for this cltId and contentId.
     */
    private Font getHistoryFont() {
        final int fontId = AppUtil.getFontHistory(getApplicationContext(), mCltId, mContentId);
        return getFontById(fontId);
    }

    /**
     * Looks up the default font id that finishInput saved from the checkbox for this cltId and
     * contentId.
     */
    private Font getDefaultFont() {
        final int fontId = AppUtil.getFontDefault(getApplicationContext(), mCltId, mContentId);
        return getFontById(fontId);
    }

    /**
     * Builds the picker rows in this order: the system font, then the history font if it is not
     * the system font and its file exists. Then come a JAPANESE label with its fonts and an
     * ENGLISH label with its fonts. An ELSE label and its fonts follow only when that list is
     * non-empty. Example: 2 JPN, 1 EN, no ELSE and a downloaded history font give 7 rows: system,
     * history, JAPANESE, j1, j2, ENGLISH, e1. The history row is the same object that also appears
     * in its language section.
     */
    private List<Font> getListFonts() {
        final List<Font> list = new ArrayList<>();
        //システムフォント, 履歴0番目のフォント
        list.add(mSystemFont);
        if ((mHistoryFont.getFontId() != Font.SYSTEM_FONT_ID) && mHistoryFont.hasFontFile(getApplicationContext())) {
            list.add(mHistoryFont);
        }
        //JPN
        final Font jpnLabel = new Font();
        // Label rows are plain Font objects flagged with setIsLabel; onItemClick ignores them and
        // the adapter draws them as grey headers.
        jpnLabel.setIsLabel(true);
        jpnLabel.setFontName("JAPANESE");
        list.add(jpnLabel);
        list.addAll(mJPNList);
        //EN
        final Font enLabel = new Font();
        enLabel.setIsLabel(true);
        enLabel.setFontName("ENGLISH");
        list.add(enLabel);
        list.addAll(mENList);
        //ELSE
        if (!mELSEList.isEmpty()) {
            final Font elseLabel = new Font();
            elseLabel.setIsLabel(true);
            elseLabel.setFontName("ELSE");
            list.add(elseLabel);
            list.addAll(mELSEList);
        }

        return list;
    }

    /**
     * Searches in order for the system id, then the JPN, EN and ELSE lists, and the first match
     * wins. Ids not found return mSystemFont rather than null.
     */
    private Font getFontById(int fontId) {
        if (fontId == Font.SYSTEM_FONT_ID) {
            return mSystemFont;
        }

        for (Font font : mJPNList) {
            if (fontId == font.getFontId()) {
                return font;
            }
        }

        for (Font font : mENList) {
            if (fontId == font.getFontId()) {
                return font;
            }
        }

        for (Font font : mELSEList) {
            if (fontId == font.getFontId()) {
                return font;
            }
        }

        return mSystemFont;
    }

    /**
     * Rebuilds every control from mFont and mText and is called again after a font switch and
     * after reset, so each setter reinstalls its listeners and state. setDefaultEditText runs
     * last, after setTextStyleLayout, which may rewrite mText's style.
     */
    private void makeLayout() {
        setOnClick();
        setFontSizeLayout();
        setCheckBox();
        setFontLabelLayout();
        setTextStyleLayout();
        setDefaultEditText();
    }

    private void setOnClick() {
        findViewById(R.id.edit_text_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                startColorPickActivity();
            }
        });

        findViewById(R.id.edit_text_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                showConfirmResetDialog();
            }
        });

        // OK commits through finishInput; the NG button below finishes without setResult, so the
        // caller receives RESULT_CANCELED.
        findViewById(R.id.OKbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishInput();
            }
        });

        findViewById(R.id.NGbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Minus lowers the size by one only while it is above 25, so 25 is the smallest size reachable
     * here; for example 26 becomes 25 and further taps do nothing. Plus raises it by one, and both
     * refresh the size label.
     */
    private void setFontSizeLayout() {
        findViewById(R.id.edit_text_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (25 < mText.getRealSize()) {
                    mText.setSize(mText.getRealSize() - 1);
                    setFontSizeLabel();
                }
            }
        });

        findViewById(R.id.edit_text_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                mText.setSize(mText.getRealSize() + 1);
                setFontSizeLabel();
            }
        });

        setFontSizeLabel();
    }

    private void setFontSizeLabel() {
        final TextView fontSizeLabel = (TextView) findViewById(R.id.edit_text_size);
        fontSizeLabel.setText(String.valueOf(mText.getRealSize()));
    }

    /**
     * Chooses the button behaviour from the font's style files. The system font, or a font with
     * bold, italic and bold-italic files, gets two independent toggles. A font lacking both bold
     * and italic disables both buttons, and lacking just one disables that button. Having bold and
     * italic but no bold-italic makes the two mutually exclusive.
     */
    private void setTextStyleLayout() {
        if (mFont.isSystemFont()) {
            setTextStyleSystemFont();
        } else if (!mFont.hasBold() && !mFont.hasItalic()) {
            setTextStyleNoBoldAndItalic();
        } else if (!mFont.hasBold() && mFont.hasItalic()) {
            setTextStyleNoBold();
        } else if (mFont.hasBold() && !mFont.hasItalic()) {
            setTextStyleNoItalic();
        } else if (!mFont.hasBoldItalic()) {
            setTextStyleNoBoldItalic();
        } else {
            setTextStyleSystemFont();
        }
    }

    /**
     * Sets both flags and icons from mFont's style, then each click flips one flag, recomputes
     * mFont's style and refreshes the edit box; for example BOLD followed by an italic tap gives
     * BOLD_ITALIC.
     */
    private void setTextStyleSystemFont() {
        final ImageView bold = (ImageView) findViewById(R.id.edit_text_bold);
        final ImageView italic = (ImageView) findViewById(R.id.edit_text_italic);

        final MagazineText.FontStyle style = mFont.getFontStyle();
        if (style == MagazineText.FontStyle.BOLD) {
            //太字
            isBold = true;
            isItalic = false;
            bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_on));
            italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_off));
        } else if (style == MagazineText.FontStyle.ITALIC) {
            //斜体
            isBold = false;
            isItalic = true;
            bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_off));
            italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_on));
        } else if (style == MagazineText.FontStyle.BOLD_ITALIC) {
            //太字 + 斜体
            isBold = true;
            isItalic = true;
            bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_on));
            italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_on));
        } else {
            //通常
            isBold = false;
            isItalic = false;
            bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_off));
            italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_off));
        }

        bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (isBold) {
                    //通常へ変更
                    bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_off));
                    isBold = false;
                } else {
                    //太字へ変更
                    bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_on));
                    isBold = true;
                }
                setFontStyle();
                setEditText();
            }
        });

        italic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (isItalic) {
                    //通常へ変更
                    italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_off));
                    isItalic = false;
                } else {
                    //斜体へ変更
                    italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_on));
                    isItalic = true;
                }
                setFontStyle();
                setEditText();
            }
        });
    }

    /**
     * Both buttons get the ng icons, lose their listeners and stop being clickable, and both flags
     * are cleared.
     */
    private void setTextStyleNoBoldAndItalic() {
        final ImageView bold = (ImageView) findViewById(R.id.edit_text_bold);
        final ImageView italic = (ImageView) findViewById(R.id.edit_text_italic);

        isBold = false;
        isItalic = false;

        bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_ng));
        italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_ng));

        bold.setOnClickListener(null);
        italic.setOnClickListener(null);

        bold.setClickable(false);
        italic.setClickable(false);
    }

    /**
     * Bold is disabled, and mText's stored style is reduced to what the font supports: BOLD
     * becomes NORMAL, BOLD_ITALIC becomes ITALIC, and ITALIC stays. Italic then toggles freely.
     */
    private void setTextStyleNoBold() {
        final ImageView bold = (ImageView) findViewById(R.id.edit_text_bold);
        final ImageView italic = (ImageView) findViewById(R.id.edit_text_italic);

        isBold = false;

        bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_ng));
        bold.setOnClickListener(null);
        bold.setClickable(false);

        final MagazineText.FontStyle style = mFont.getFontStyle();
        if (style == MagazineText.FontStyle.BOLD) {
            //通常へ変更
            mText.setStyle(MagazineText.FontStyle.NORMAL);
            isItalic = false;
            italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_off));
        } else if (style == MagazineText.FontStyle.ITALIC) {
            //斜体 変更なし
            isItalic = true;
            italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_on));
        } else if (style == MagazineText.FontStyle.BOLD_ITALIC) {
            //太字 + 斜体→斜体変換
            mText.setStyle(MagazineText.FontStyle.ITALIC);
            isItalic = true;
            italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_on));
        } else {
            //通常
            isItalic = false;
            italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_off));
        }

        italic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (isItalic) {
                    //通常へ変更
                    italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_off));
                    isItalic = false;
                } else {
                    //斜体へ変更
                    italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_on));
                    isItalic = true;
                }
                setFontStyle();
                setEditText();
            }
        });
    }

    /**
     * Mirror of setTextStyleNoBold with italic disabled: ITALIC becomes NORMAL, BOLD_ITALIC
     * becomes BOLD, and bold toggles freely.
     */
    private void setTextStyleNoItalic() {
        final ImageView bold = (ImageView) findViewById(R.id.edit_text_bold);
        final ImageView italic = (ImageView) findViewById(R.id.edit_text_italic);

        isItalic = false;

        italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_ng));
        italic.setOnClickListener(null);
        italic.setClickable(false);

        final MagazineText.FontStyle style = mFont.getFontStyle();
        if (style == MagazineText.FontStyle.BOLD) {
            //太字 : 変更なし
            isBold = true;
            bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_on));
        } else if (style == MagazineText.FontStyle.ITALIC) {
            //斜体→通常
            mText.setStyle(MagazineText.FontStyle.NORMAL);
            isBold = false;
            bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_off));
        } else if (style == MagazineText.FontStyle.BOLD_ITALIC) {
            //太字 + 斜体→太字変換
            mText.setStyle(MagazineText.FontStyle.BOLD);
            isBold = true;
            bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_on));
        } else {
            isBold = false;
            bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_off));
        }

        bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (isBold) {
                    //通常へ変更
                    bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_off));
                    isBold = false;
                } else {
                    //太字へ変更
                    bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_on));
                    isBold = true;
                }
                setFontStyle();
                setEditText();
            }
        });
    }

    /**
     * Bold and italic are mutually exclusive here: BOLD_ITALIC is displayed as bold only, and
     * switching one on switches the other off in both flag and icon. Example: with italic on, a
     * bold tap leaves bold on, italic off and style BOLD.
     */
    private void setTextStyleNoBoldItalic() {
        final ImageView bold = (ImageView) findViewById(R.id.edit_text_bold);
        final ImageView italic = (ImageView) findViewById(R.id.edit_text_italic);

        final MagazineText.FontStyle style = mFont.getFontStyle();
        if (style == MagazineText.FontStyle.BOLD || style == MagazineText.FontStyle.BOLD_ITALIC) {
            //変更なし
            isBold = true;
            isItalic = false;
            bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_on));
            italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_off));
        } else if (style == MagazineText.FontStyle.ITALIC) {
            //変更なし
            isBold = false;
            isItalic = true;
            bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_off));
            italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_on));
        } else {
            isBold = false;
            isItalic = false;
            bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_off));
            italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_off));
        }

        bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (isBold) {
                    //通常へ変更
                    bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_off));
                    isBold = false;
                } else {
                    //太字へ変更
                    bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_on));
                    italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_off));
                    isBold = true;
                    isItalic = false;
                }
                setFontStyle();
                setEditText();
            }
        });

        italic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (isItalic) {
                    //通常へ変更
                    italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_off));
                    isItalic = false;
                } else {
                    //斜体へ変更
                    italic.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_italic_on));
                    bold.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_bold_off));
                    isItalic = true;
                    isBold = false;
                }
                setFontStyle();
                setEditText();
            }
        });
    }

    /**
     * テキストボックス設定
     */
    private void setDefaultEditText() {
        final EditText editText = (EditText) findViewById(R.id.edit_text_box);

        final String text = mText.getText();
        // A single half-width or full-width space is the blank placeholder that
        // getTextFromEditText stores for empty input, so it is not put into the box and the user
        // starts from an empty field.
        if (!CommonUtils.isEmpty(text) && !text.equals(" ") && !text.equals("　")) {
            editText.setText(text);
        }
        setEditText();
    }

    /**
     * フォントサイズ以外のテキスト周りの状態設定
     */
    private void setEditText() {
        final EditText editText = (EditText) findViewById(R.id.edit_text_box);

        //テキストセット
        final String text = editText.getText().toString();
        // Setting the box's own text again lets setSelection move the cursor to the end; blank
        // placeholders are skipped as in setDefaultEditText.
        if (!CommonUtils.isEmpty(text) && !text.equals(" ") && !text.equals("　")) {
            editText.setText(text);
            editText.setSelection(text.length());
        }

        //色
        final int color = mText.getColor();
        editText.setTextColor(color);

        // calculateLuminance returns 0 to 1. Below 0.5 the box uses edittext_background, and
        // otherwise edittext_background_dark. Example: black text (luminance 0) takes the first,
        // and white text (1.0) takes the dark one.
        double luminance = ColorUtils.calculateLuminance(color);
        if (0 <= luminance && luminance < 0.5) {
            editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_background));
        } else {
            editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_background_dark));
        }

        //スタイル・font
        if (mFont.isSystemFont()) {
            final MagazineText.FontStyle style = mFont.getFontStyle();
            int type = Typeface.NORMAL;
            if (style == MagazineText.FontStyle.BOLD) {
                type = Typeface.BOLD;
            } else if (style == MagazineText.FontStyle.ITALIC) {
                type = Typeface.ITALIC;
            } else if (style == MagazineText.FontStyle.BOLD_ITALIC) {
                type = Typeface.BOLD_ITALIC;
            }
            final Typeface typeFace = Typeface.create(Typeface.DEFAULT, type);
            editText.setTypeface(typeFace);
        } else {
            final Typeface font = mFont.getTypeFace(getApplicationContext());
            editText.setTypeface(font);
        }
    }

    /**
     * The box starts checked when the current font is the saved default. Checking records the
     * current font as default, and unchecking resets the default to the system id unless the
     * uncheck came from a font switch. setChecked runs while the listener from the previous
     * makeLayout is still attached, so a switch fires it with isSelecting true, and the flag is
     * then cleared.
     */
    private void setCheckBox() {
        final CheckBox checkBox = (CheckBox) findViewById(R.id.edit_text_font_check);
        checkBox.setChecked(mFont.getFontId() == mDefaultId);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mDefaultId = mFont.getFontId();
                }

                if (!isChecked && !isSelecting) {
                    mDefaultId = Font.SYSTEM_FONT_ID;
                }

                isSelecting = false;
            }
        });
    }

    /**
     * Tapping the font label first saves the typed text into mText, because choosing a font
     * re-runs makeLayout and setDefaultEditText reloads the box from mText.
     */
    private void setFontLabelLayout() {
        findViewById(R.id.edit_text_font_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                mText.setText(getTextFromEditText());
                setFontListView();
            }
        });

        final TextView labelText = (TextView) findViewById(R.id.edit_text_font_label);
        final ImageView labelImg = (ImageView) findViewById(R.id.edit_text_font_img);

        // The label shows the font's thumbnail image when one exists for a non-system font, and
        // the font name otherwise.
        if (mFont.isSystemFont() || !hasThumbnail(mFont.getFontId())) {
            labelImg.setVisibility(View.GONE);
            labelText.setVisibility(View.VISIBLE);
            labelText.setText(mFont.getFontName());
        } else {
            labelText.setVisibility(View.GONE);
            labelImg.setVisibility(View.VISIBLE);
            labelImg.setImageBitmap(BitmapFactory.decodeFile(getThumbnailPath(mFont.getFontId())));
        }
    }

    /**
     * Turns the flags into a FontStyle: both give BOLD_ITALIC, bold alone BOLD, italic alone
     * ITALIC, and neither NORMAL.
     */
    private void setFontStyle() {
        if (isBold) {
            if (isItalic) {
                mFont.setFontStyle(MagazineText.FontStyle.BOLD_ITALIC);
            } else {
                mFont.setFontStyle(MagazineText.FontStyle.BOLD);
            }
        } else if (isItalic) {
            mFont.setFontStyle(MagazineText.FontStyle.ITALIC);
        } else {
            mFont.setFontStyle(MagazineText.FontStyle.NORMAL);
        }
    }

    private boolean hasThumbnail(int fontId) {
        final File file = new File(getThumbnailPath(fontId));
        return file.exists();
    }

    /**
     * Thumbnail path from AppUtil, keyed by the font id as a string; the download map, deletion,
     * existence checks and bitmap decoding all share it.
     */
    private String getThumbnailPath(int fontId) {
        return AppUtil.getFontThumbnailFilePath(getApplicationContext(), String.valueOf(fontId)).getPath();
    }

    /**
     * Opens the picker overlay, marks isSelecting and attaches a new adapter over mListFonts each
     * time it opens.
     */
    private void setFontListView() {
        isSelecting = true;
        final View container = findViewById(R.id.edit_text_font_list_container);
        container.setVisibility(View.VISIBLE);

        final ListView listView = (ListView) findViewById(R.id.edit_text_font_list);
        final EditTextFontAdapter adapter = new EditTextFontAdapter(
                getApplicationContext(),
                0,
                mListFonts
        );

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final Font font = mListFonts.get(position);
                if (font.isLabel()) {
                    return;
                }

                // A non-system font without a file must be downloaded first. Offline, the network
                // dialog is shown and the screen stays open; online, the user is asked to confirm
                // the download.
                if (!font.isSystemFont() && !font.hasFontFile(getApplicationContext())) {
                    if (!NetworkUtils.isConnected(getApplicationContext())) {
                        EditTextActivity.this.showNetWorkErrDialog(false);
                    } else {
                        showConfirmDLDialog(font);
                    }
                } else {
                    // Keeps the current style across the switch, except that BOLD_ITALIC becomes
                    // BOLD when the new font has no bold-italic file. Other styles pass unchanged
                    // to the new font before makeLayout rebuilds the controls.
                    MagazineText.FontStyle style = mFont.getFontStyle();

                    mFont = font;

                    if (style == MagazineText.FontStyle.BOLD_ITALIC && !mFont.hasBoldItalic()) {
                        style = MagazineText.FontStyle.BOLD;
                    }

                    mFont.setFontStyle(style);
                    container.setVisibility(View.GONE);
                    EditTextActivity.this.makeLayout();
                }
            }
        });
    }

    /**
     * Asks before downloading; OK starts execDownloadFontTask for that font, and Cancel leaves
     * everything as it was.
     */
    private void showConfirmDLDialog(final Font font) {
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(getString(R.string.S4702, font.getFontName()))
                .positiveText(R.string.OK)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        execDownloadFontTask(font);
                    }
                })
                .negativeText(R.string.Cancel)
                .show();
    }

    /**
     * Downloads one font behind its own progress dialog. An empty result reports E014701 and
     * leaves the screen unchanged. A save failure reports E014702 but the font is still selected.
     * On success the list closes and the font is switched with the same BOLD_ITALIC rule as the
     * picker.
     */
    private void execDownloadFontTask(final Font font) {
        final ProgressDialog progress = AppUtil.createProgressDialog(EditTextActivity.this, getString(R.string.ProgressDialogMessage));
        progress.show();

        final List<Font> list = new ArrayList<>();
        list.add(font);

        new DownloadFontTask(getApplicationContext(), new EventListener<List<Font>>() {
            @Override
            public void onSuccess(List<Font> fonts) {
                progress.dismiss();

                if (fonts.isEmpty()) {
                    EditTextActivity.this.handleError(R.string.ErrMsg, new AppException(ErrorCode.E014701), false);
                    return;
                }

                final FontDao dao = FontDao.getWritable(getApplicationContext());
                try {
                    dao.saveReDownloadedList(fonts);
                } catch (AppException ignore) {
                    EditTextActivity.this.handleError(R.string.ErrMsg, new AppException(ErrorCode.E014702), false);
                }

                EditTextActivity.this.findViewById(R.id.edit_text_font_list_container).setVisibility(View.GONE);

                MagazineText.FontStyle style = mFont.getFontStyle();

                mFont = font;
                if (style == MagazineText.FontStyle.BOLD_ITALIC && !mFont.hasBoldItalic()) {
                    style = MagazineText.FontStyle.BOLD;
                }

                mFont.setFontStyle(style);
                EditTextActivity.this.makeLayout();
            }

            @Override
            public void onFailed(BaseAppException e) {
                progress.dismiss();
                EditTextActivity.this.handleError(R.string.ErrMsg, e, false);
            }
        }).execute(list);
    }

    /**
     * Returns the box text, or a full-width space as a blank placeholder when nothing is left
     * after removing newlines. Example: "\n\n" becomes "" and yields the placeholder, while "a\n"
     * is returned as is, newline included.
     */
    private String getTextFromEditText() {
        final EditText editText = (EditText) findViewById(R.id.edit_text_box);
        final String text = editText.getText().toString();
        if (CommonUtils.isEmpty(text.replaceAll("\n", ""))) {
            return "　";
        } else {
            return text;
        }
    }

    /**
     * Passes the current and default colours to ColorPickerActivity; the reply comes back in
     * onActivityResult under REQUEST_COLOR_PICKER.
     */
    private void startColorPickActivity() {
        final int color = mText.getColor();
        final int defaultColor = mText.getDefaultColor();
        final Intent intent = ColorPickerActivity.createIntent(
                getApplicationContext(),
                color,
                defaultColor
        );
        startActivityForResult(intent, REQUEST_COLOR_PICKER);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, leaving the colour unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_COLOR_PICKER :
                onResultColorPicker(data);
                break;

            default :
                break;
        }
    }

    private void onResultColorPicker(Intent data) {
        if (CommonUtils.isNull(data)) {
            return;
        }

        // The colour comes from the extra "extra_key_color", or 0 if it is absent; setEditText
        // then recolours the text and picks the matching background.
        final int color = data.getIntExtra("extra_key_color", 0);
        mText.setColor(color);
        setEditText();
    }

    private void showConfirmResetDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S4703)
                .positiveText(R.string.OK)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        reset();
                    }
                })
                .negativeText(R.string.Cancel)
                .show();
    }

    /**
     * Resets mText, then resolves its font again, falling back to the system font when the file is
     * missing. Unlike getData, a system font id stays the system font instead of mapping to the
     * default. The text's style is then set on the font and the layout rebuilt.
     */
    private void reset() {
        mText.reset();

        mFont = getFontById(mText.getFontId());
        if (!mFont.hasFontFile(getApplicationContext())) {
            mFont = mSystemFont;
        }
        mFont.setFontStyle(mText.getStyle());

        makeLayout();
    }

    /**
     * Commits in this order: text, style and font id from mFont into mText, then the spine content
     * when printing the spine and a spine was given. Next it saves history and default ids per
     * cltId and contentId for the next open and sends an analytics event with the font name. Last
     * comes the result intent carrying mText, mIndex and mSpine.
     */
    private void finishInput() {
        mText.setText(getTextFromEditText());
        mText.setStyle(mFont.getFontStyle());
        mText.setFontId(mFont.getFontId());

        if (mPrintSpine && !CommonUtils.isNull(mSpine)) {
            // The spine gets the same text as the item, blank placeholder included.
            mSpine.setContent(getTextFromEditText());
        }

        AppUtil.saveFontHistory(getApplicationContext(), mText.getFontId(), mCltId, mContentId);
        AppUtil.saveFontDefault(getApplicationContext(), mDefaultId, mCltId, mContentId);

        TRACKER.send(AnalyticsReport.event(
                Category.CATEGORY_EDITTEXT,
                Action.FINISH_EDITTEXT,
                mFont.getFontName()
        ));

        final Intent intent = EditActivity.createResultIntent(mText, mIndex, mSpine);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Moves focus to the root view first so the edit box no longer holds it, then hides the soft
     * keyboard using the focused view's window token.
     */
    private void hideKeyboard() {
        findViewById(R.id.edit_text_input_root).requestFocus();
        final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Adapter for picker rows; it inflates edit_text_list_item and caches the child views in a
     * ViewHolder tag, so recycled rows skip the findViewById calls.
     */
    private class EditTextFontAdapter extends ArrayAdapter<Font> {
        private LayoutInflater mInflater;

        private EditTextFontAdapter(Context context, int resourceId, List<Font> fonts) {
            super(context, resourceId, fonts);
            mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                // Inflating with a non-null root attaches the layout to a new FrameLayout and
                // returns that FrameLayout, so convertView is the wrapper and the child lookups
                // search inside it.
                convertView = mInflater.inflate(
                        R.layout.edit_text_list_item,
                        new FrameLayout(getApplicationContext())
                );

                holder = new ViewHolder();
                holder.root = convertView.findViewById(R.id.edit_text_list_item_root);
                holder.name = (TextView) convertView.findViewById(R.id.edit_text_list_item_name);
                holder.thumb = (ImageView) convertView.findViewById(R.id.edit_text_list_item_thumbnail);
                holder.icon = (ImageView) convertView.findViewById(R.id.edit_text_list_item_icon);
                holder.label = (TextView) convertView.findViewById(R.id.edit_text_list_item_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Font font = getItem(position);
            if (CommonUtils.isNull(font)) {
                return convertView;
            }

            // Label rows show only the label text on a grey background and return early. Other
            // rows restore the normal background and hide the label, because a recycled view may
            // have been a label.
            if (font.isLabel()) {
                holder.name.setVisibility(View.GONE);
                holder.thumb.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.label.setVisibility(View.VISIBLE);
                holder.root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.app_back_color_gray_0));
                holder.label.setText(font.getFontName());
                return convertView;
            } else {
                holder.root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.app_back_color));
                holder.label.setVisibility(View.GONE);
            }

            // Shows the thumbnail bitmap when its file exists, and the font name otherwise.
            if (EditTextActivity.this.hasThumbnail(font.getFontId())) {
                holder.name.setVisibility(View.GONE);
                holder.thumb.setVisibility(View.VISIBLE);
                holder.thumb.setImageBitmap(BitmapFactory.decodeFile(getThumbnailPath(font.getFontId())));
            } else {
                holder.name.setVisibility(View.VISIBLE);
                holder.thumb.setVisibility(View.GONE);
                holder.name.setText(font.getFontName());
            }

            // The icon is visible only when the font's file is missing, marking fonts that must be
            // downloaded before use.
            if (font.hasFontFile(getApplicationContext())) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Holds one row's child views, filled once when the row is inflated and reused through the
     * view tag.
     */
    private static class ViewHolder {
        public View root = null;
        public TextView name = null;
        public ImageView thumb = null;
        public ImageView icon = null;
        public TextView label = null;
    }

    /**
     * Does nothing while a dialog is already showing, so repeated calls don't stack dialogs;
     * otherwise it creates and shows one without a message.
     */
    private void showProgress() {
        if (!CommonUtils.isNull(mProgress) && mProgress.isShowing()) {
            return;
        }

        mProgress = AppUtil.createProgressDialog(EditTextActivity.this, null);
        mProgress.show();
    }

    /**
     * Does nothing when no dialog was created or it is already hidden, so show() can call it on
     * paths that never showed progress.
     */
    private void dismissProgress() {
        if (!CommonUtils.isNull(mProgress) && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    /**
     * The positive button closes the activity only when isFinish is true; the picker passes false,
     * so the editor stays open.
     */
    private void showNetWorkErrDialog(final boolean isFinish) {
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.NetworkErr)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (isFinish) {
                            EditTextActivity.this.finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Every error shows an alert with the given message, sends an exception report to analytics
     * and calls errFire; abort is passed on to showAlertDialog.
     */
    private void handleError(int resId, BaseAppException e, boolean abort) {
        AppUtil.showAlertDialog(this, getString(resId), e, abort);
        TRACKER.send(Report.exception(e));
        errFire(e);
    }

    /**
     * Back first closes the picker overlay and clears isSelecting; only when the overlay is hidden
     * does it leave the screen normally.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.edit_text_font_list_container).getVisibility() == View.VISIBLE) {
            isSelecting = false;
            findViewById(R.id.edit_text_font_list_container).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Turns off the transition animation for every way the screen closes: OK, NG, back and
     * aborting errors.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
