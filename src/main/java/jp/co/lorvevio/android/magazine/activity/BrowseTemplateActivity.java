/*
 * Drives a template preview screen and, from it, the choice of how to start a new book. On
 * creation it reads the template from the intent or saved state, optionally syncs the template's
 * page configuration, and loads that configuration. It then builds the action bar and buttons,
 * creates an empty magazine from the template in the background, and decodes one preview image per
 * page into a list adapter. Create buttons first sync and check fonts when online, then open the
 * simple, customise or four-face screen. Returning from the page-replacement screen re-decodes the
 * images and refreshes only the changed rows.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.MagSettings.ProductType;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.BrowseSingleTemplateAdapter;
import jp.co.lorvevio.android.magazine.adapter.BrowseSingleTemplateAdapter.BrowseSingleTemplateAdapterListener;
import jp.co.lorvevio.android.magazine.adapter.BrowseSpreadTemplateAdapter;
import jp.co.lorvevio.android.magazine.adapter.BrowseSpreadTemplateAdapter.BrowseSpreadTemplateAdapterListener;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.TemplatePageConfDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.task.CreateEmptyMagazineTask;
import jp.co.lorvevio.android.magazine.task.SaveMagazineInfoTask;
import jp.co.lorvevio.android.magazine.task.worker.UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.Font;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePageConf;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * Shared state flows in one direction: mTemplateData is set first, then mPageConf, then mMagazine,
 * then mImageList, each by a later asynchronous step, so code that reads a field runs after the
 * step that fills it.
 */
public class BrowseTemplateActivity extends BrowseTemplateBaseActivity {
    private static final Logger LOGGER = Logger.getLogger(BrowseTemplateActivity.class, false);
    /**
     * トラッカー
     */
    private static final Tracker TRACKER;

    static {
        // The tracker is fetched once, when the class is loaded, from the application singleton,
        // and is shared by every instance of this screen.
        TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
    }

    /**
     * インテント：テンプレート
     */
    public static final String EXTRA_KEY_TEMPLATE = "extra_key_template";
    /**
     * 本作成入口：かんたん作成
     */
    private static final int SIMPLE_CREATE = 0;
    /**
     * 本作成入口：カスタマイズ
     */
    private static final int ADVANCED_CREATE = 1;
    /**
     * 本作成入口：4面フォトブックかんたん作成画面
     */
    private static final int FOURFACE_CREATE = 2;
    /**
     * Request code passed to startActivityForResult for the page-replacement screen;
     * onActivityResult matches it to route the result to fromReplace.
     */
    private static final int REQUEST_REPLACE = 0;
    /**
     * インテントデータ：テンプレート
     */
    private TemplateData mTemplateData = null;
    /**
     * マガジン情報
     */
    private Magazine mMagazine = null;
    /**
     * イメージリスト
     */
    private List<UnobfuscatedBitmap> mImageList;
    /**
     * ページ構成リスト
     */
    private List<MagazinePageConf> mPageConf;

    /**
     * テンプレート閲覧画面のインテントを生成します。
     *
     * @param context コンテキスト
     * @param data テンプレート
     * @return インテント
     */
    public static Intent createIntent(final Context context, final TemplateData data) {
        // The template is stored as a Serializable extra under EXTRA_KEY_TEMPLATE, the same key
        // that getData and onSaveInstanceState use.
        final Intent intent = new Intent(context, BrowseTemplateActivity.class);
        intent.putExtra(EXTRA_KEY_TEMPLATE, data);
        return intent;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウト指定
        setContentView(R.layout.browse_template);

        // Without writable external storage the screen shows an error and stops here, so none of
        // the fields are loaded and no buttons are wired.
        if (!DeviceUtils.isExternalStorageWriteable()) {
            AppUtil.showAlertDialog(this, getString(R.string.S0121), new AppException(ErrorCode.E010201), true);
            return;
        }

        // The template must come from either saved state or the intent; the steps below
        // dereference it without a null check.
        getData(savedInstanceState);
        // When the base class says no page-configuration download is needed, the screen goes
        // straight to loading the local configuration.
        if (!shouldDLPageConf(mTemplateData)) {
            afterSyncPageConf(mTemplateData.getTemplateId());
        } else {
            // The progress indicator stays up until the sync callback returns, whichever way it
            // ends.
            showProgress();
            syncPageConfFile(mTemplateData.getTemplateId(), new EventListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    dismissProgress();
                    afterSyncPageConf(mTemplateData.getTemplateId());
                }

                @Override
                public void onFailed(BaseAppException exception) {
                    // A failed sync is reported and surfaced, but loading still continues with
                    // afterSyncPageConf so the screen can open from whatever configuration the DAO
                    // can read.
                    dismissProgress();
                    TRACKER.send(Report.exception(exception));
                    errFire(exception);
                    afterSyncPageConf(mTemplateData.getTemplateId());
                }
            });
        }
    }

    private void getData(final Bundle savedInstanceState) {
        // Saved state takes priority over the intent, so after recreation the template comes from
        // the Bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mTemplateData = (TemplateData) savedInstanceState.getSerializable(EXTRA_KEY_TEMPLATE);
        } else {
            mTemplateData = (TemplateData) getIntent().getSerializableExtra(EXTRA_KEY_TEMPLATE);
        }
    }

    private void init() {
        // Order matters only loosely here: the action bar and buttons are set synchronously, while
        // setPage starts the asynchronous chain that fills mMagazine and mImageList.
        setActionBar();
        setButton();
        setPage();
    }

    private void afterSyncPageConf(final String templateId) {
        try {
            // The second argument is passed as false; the result becomes the page list handed to
            // whichever list adapter setListLayout creates.
            mPageConf = new TemplatePageConfDao(getApplicationContext()).getPageConf(templateId, false);
            init();
        } catch (IllegalTemplateException exception) {
            // An invalid template deletes its local directory before showing the template error,
            // so a later attempt starts from a fresh download.
            handleTemplateError(exception);
        }
    }

    private void setActionBar() {
        // アクションバーの有効化
        final ActionBar actionBar = getSupportActionBar();

        // An empty or missing template title leaves the action bar title as an empty string rather
        // than null.
        String title = "";
        if (!CommonUtils.isEmpty(mTemplateData.getTitle())) {
            title = mTemplateData.getTitle();
        }
        // The action bar may be absent depending on the theme, so the up button and title are set
        // only when one exists.
        if (!CommonUtils.isNull(actionBar)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
    }

    private void setPage() {
        final String templateId = mTemplateData.getTemplateId();

        // The progress shown here is not dismissed on success; decodeTemplatePicture dismisses it
        // once the images are ready, so one indicator covers both background steps.
        showProgress();
        final CreateEmptyMagazineTask task = new CreateEmptyMagazineTask(getApplicationContext(), new EventListener<Magazine>() {
            @Override
            public void onSuccess(Magazine result) {
                // The empty magazine built from the template ID is stored before decoding, because
                // createBitmap reads its pages.
                mMagazine = result;
                decodeTemplatePicture();
            }

            @Override
            public void onFailed(BaseAppException exception) {
                dismissProgress();
                handleError(R.string.ErrMsg, exception, true);
            }
        });
        task.execute(templateId);
    }

    private void decodeTemplatePicture() {
        final DecodeTemplatePictureTask task = new DecodeTemplatePictureTask(new EventListener<List<UnobfuscatedBitmap>>() {
            @Override
            public void onSuccess(List<UnobfuscatedBitmap> result) {
                // The decoded list replaces mImageList entirely; setListLayout then builds the
                // adapter and can fail in getColumnSize, which is shown as an error.
                dismissProgress();
                mImageList = result;
                try {
                    setListLayout();
                } catch (AppException exception) {
                    handleError(R.string.ErrMsg, exception, true);
                }
            }

            @Override
            public void onFailed(BaseAppException exception) {
                // The decode task's onPostExecute only ever calls onSuccess, so this branch just
                // clears the indicator.
                dismissProgress();
            }
        });

        task.execute();
    }

    private void setButton() {
        // The main button's label and click behaviour both depend on which product family contains
        // the template's product type; calendar is checked before four-face and display panel, and
        // any other type falls through to the default label.
        final Button makeMagazine = (Button) findViewById(R.id.browse_template_button);

        // 商品種別に応じてボタンの文言を変更
        if (ProductType.CALENDAR.getProductIds().contains(mTemplateData.getProductType())) {
            makeMagazine.setText(R.string.S0404);
        } else if (ProductType.FOURFACE_PHOTOBOOK.getProductIds().contains(mTemplateData.getProductType())) {
            makeMagazine.setText(R.string.S0410);
        } else if (ProductType.DISPLAY_PANEL.getProductIds().contains(mTemplateData.getProductType())) {
            makeMagazine.setText(R.string.S0412);
        } else {
            makeMagazine.setText(R.string.S0403);
        }

        makeMagazine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Four-face photobooks skip the choice overlay and go directly to the font check
                // with FOURFACE_CREATE.
                if (ProductType.FOURFACE_PHOTOBOOK.getProductIds().contains(mTemplateData.getProductType())) {
                    // アナリティクス:送信!
                    TRACKER.send(AnalyticsReport.event(
                            Category.CATEGORY_BROWSE_TEMPLATE,
                            Action.MOVE_TO_FOURFACE_CREATE,
                            "テンプレートID：" + mMagazine.getTemplateId()));
                    findViewById(R.id.browse_template_select_view).setVisibility(View.GONE);
                    checkFont(FOURFACE_CREATE);
                } else if (ProductType.CALENDAR.getProductIds().contains(mTemplateData.getProductType())) {
                    // For calendars the overlay is hidden first and then shown only after the year
                    // or holiday check passes, either immediately or through a dialog's Yes
                    // button.
                    findViewById(R.id.browse_template_select_view).setVisibility(View.GONE);
                    final boolean isCalender = mTemplateData.checkCalendar();
                    final boolean isNoHoliday = mTemplateData.checkNoHoliday();
                    // The old-calendar check takes priority; the no-holiday dialog appears only
                    // when the calendar check is false.
                    if (isCalender) {
                        showConfirmOldCalenderDialog();
                    } else if (isNoHoliday) {
                        showConfirmNoHolidayDialog();
                    } else {
                        findViewById(R.id.browse_template_select_view).setVisibility(View.VISIBLE);
                    }
                } else {
                    // Every other product type toggles the choice overlay, so pressing the main
                    // button a second time closes it.
                    if (findViewById(R.id.browse_template_select_view).getVisibility() == View.GONE) {
                        findViewById(R.id.browse_template_select_view).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.browse_template_select_view).setVisibility(View.GONE);
                    }
                }
            }
        });

        // Tapping the overlay itself hides it, letting the user dismiss the choice by touching
        // outside its buttons.
        findViewById(R.id.browse_template_select_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                findViewById(R.id.browse_template_select_view).setVisibility(View.GONE);
            }
        });

        // 空の本から作成するボタン
        findViewById(R.id.browse_template_button_container).setVisibility(View.VISIBLE);
        findViewById(R.id.browse_template_one_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // アナリティクス:送信!
                TRACKER.send(AnalyticsReport.event(
                        Category.CATEGORY_BROWSE_TEMPLATE,
                        Action.CREATE_EMPTY_BOOK,
                        "テンプレートID：" + mMagazine.getTemplateId()));
                findViewById(R.id.browse_template_select_view).setVisibility(View.GONE);
                //とりあえず空のマガジンを生成する
                checkFont(ADVANCED_CREATE);
            }
        });

        // A template with zero pictures cannot drive the simple-create flow, so its button is
        // disabled and greyed out and never receives a click listener.
        if (mTemplateData.getPictureCount() == 0) {
            // フォトがない場合は、テンプレート作成ボタンを無効化する。
            final Button makeMagazineAll = (Button) findViewById(R.id.browse_template_all_button);
            makeMagazineAll.setEnabled(false);
            makeMagazineAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_2_off));
            makeMagazineAll.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_back_color_gray_4));
        } else {
            // テンプレート作成ボタンを有効化する。
            findViewById(R.id.browse_template_all_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // アナリティクス:送信!
                    TRACKER.send(AnalyticsReport.event(
                            Category.CATEGORY_BROWSE_TEMPLATE,
                            Action.MOVE_TO_SIMPLE_CREATE,
                            "テンプレートID：" + mMagazine.getTemplateId()));
                    findViewById(R.id.browse_template_select_view).setVisibility(View.GONE);
                    // The simple-create path runs the same font check as the other entry points,
                    // only with SIMPLE_CREATE as the destination.
                    checkFont(SIMPLE_CREATE);
                }
            });
        }

        // ヘルプボタン
        findViewById(R.id.browse_template_q_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // アナリティクス:送信!
                TRACKER.send(AnalyticsReport.event(
                        Category.CATEGORY_BROWSE_TEMPLATE,
                        Action.SHOW_HELP, "-"));
                showGuideDialog();
            }
        });
    }

    private void checkFont(final int createType) {
        // Offline, font syncing and checking are skipped and the chosen create screen opens at
        // once.
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            execNewCreateActivity(createType);
            return;
        }

        showProgress();
        // Font data for the template's client and content IDs is synced before looking for missing
        // fonts; the progress shown here is dismissed only inside the later steps.
        syncFontData(mTemplateData.getCltId(), mTemplateData.getContentId(), new EventListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                checkMissingFont(createType);
            }

            @Override
            public void onFailed(BaseAppException exception) {
                dismissProgress();
                TRACKER.send(Report.exception(exception));
                errFire(exception);
                execNewCreateActivity(createType);
            }
        });
    }

    private void checkMissingFont(final int createType) {
        showProgress();
        checkMissingFont(mTemplateData.getTemplateId(), new EventListener<List<Font>>() {
            @Override
            public void onSuccess(List<Font> result) {
                dismissProgress();
                // Only a null result counts as no missing fonts; any list that comes back goes to
                // the confirmation dialog.
                if (CommonUtils.isNull(result)) {
                    execNewCreateActivity(createType);
                } else {
                    showConfirmDownloadFontDialog(result, createType);
                }
            }

            @Override
            public void onFailed(BaseAppException exception) {
                dismissProgress();
                TRACKER.send(Report.exception(exception));
                errFire(exception);
                execNewCreateActivity(createType);
            }
        });
    }

    /**
     * Lists the missing fonts one per line and asks whether to download them; Yes downloads, No
     * shows the notice that lets the user continue without them.
     */
    private void showConfirmDownloadFontDialog(final List<Font> targets, final int createType) {
        String message = "";
        for (Font font : targets) {
            // Each font adds a bullet line, so fonts named A and B give "・A\n・B\n", which is
            // substituted into the S0408 message.
            message += "・" + font.getFontName() + "\n";
        }
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(getString(R.string.S0408, message))
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        downloadFont(targets, createType);
                    }
                })
                .negativeText(R.string.No)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showFailedDownloadFontDialog(createType);
                    }
                })
                .show();
    }

    /**
     * Shared by the declined-download and failed-download paths; OK continues to the chosen
     * screen, while Cancel has no callback and simply closes the dialog, leaving the user on this
     * screen.
     */
    private void showFailedDownloadFontDialog(final int createType) {
        int message = R.string.S0409;
        // Four-face photobooks get their own wording; every other product uses S0409.
        if (ProductType.FOURFACE_PHOTOBOOK.getProductIds().contains(mTemplateData.getProductType())) {
            message = R.string.S0411;
        }
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(message)
                .positiveText(R.string.OK)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        execNewCreateActivity(createType);
                    }
                })
                .negativeText(R.string.Cancel)
                .cancelable(false)
                .show();
    }

    private void downloadFont(final List<Font> fonts, final int createType) {
        showProgress();
        // A download failure routes to the same notice as declining, so the user can still open
        // the screen without the fonts.
        downloadFontData(fonts, new EventListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                dismissProgress();
                execNewCreateActivity(createType);
            }

            @Override
            public void onFailed(BaseAppException exception) {
                dismissProgress();
                showFailedDownloadFontDialog(createType);
            }
        });
    }

    private void showConfirmOldCalenderDialog() {
        final String year = mTemplateData.getCalenderYear();
        // The calendar year from the template is substituted into the S0251 message; Yes reveals
        // the choice overlay.
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S0251, year)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        findViewById(R.id.browse_template_select_view).setVisibility(View.VISIBLE);
                    }
                })
                .negativeText(R.string.No)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // At this point the overlay is hidden, so onBackPressed falls through to
                        // the default back behaviour and leaves the screen.
                        onBackPressed();
                    }
                })
                .show();
    }

    private void showConfirmNoHolidayDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S0252)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                        // Same flow as the old-calendar dialog: Yes reveals the creation choices
                        // and No backs out of the screen.
                        findViewById(R.id.browse_template_select_view).setVisibility(View.VISIBLE);
                    }
                })
                .negativeText(R.string.No)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                        onBackPressed();
                    }
                })
                .show();
    }

    /**
     * 作成タイプに応じた作成画面を呼び出す
     *
     * @param createType 作成タイプ
     */
    private void execNewCreateActivity(final int createType) {
        // A createType other than the three constants matches no branch, and nothing happens.
        if (createType == SIMPLE_CREATE) {
            // かんたん作成
            execSimpleCreateActivity();
        } else if (createType == ADVANCED_CREATE) {
            // カスタマイズ
            execBrowseMagazine();
        } else if (createType == FOURFACE_CREATE) {
            // 4面フォトブックかんたん作成
            execFourfaceSimpleCreateActivity();
        }
    }

    private void showGuideDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.S0407)
                .positiveText(R.string.OK)
                .show();
    }

    /**
     * ページ差し替え画面に遷移する。
     *
     * @param pageIndex 選択ページ
     */
    private void execReplaceTemplatePagesActivity(final int pageIndex) {
        // アナリティクス:送信!
        TRACKER.send(AnalyticsReport.event(
                Category.CATEGORY_BROWSE_TEMPLATE,
                Action.MOVE_TO_REPLACE_TEMPLATE,
                "テンプレートID：" + mMagazine.getTemplateId()));

        // GA用カスタムディメンション
        fire(Category.CATEGORY_BROWSE_TEMPLATE, Action.MOVE_TO_REPLACE_TEMPLATE, getString(R.string.f_template_id), mMagazine.getTemplateId());
        // ページ差し替え画面へ遷移
        final Intent intent = ReplaceTemplatePagesActivity.createIntent(getApplicationContext(), mMagazine, pageIndex, ReplaceTemplatePagesActivity.ForEdit.TEMPLATE);
        // Started for result so that pages changed on the replacement screen come back through
        // onActivityResult and fromReplace.
        startActivityForResult(intent, REQUEST_REPLACE);
    }

    private void execSimpleCreateActivity() {
        // 簡単作成画面へ遷移
        startActivity(SimpleCreateActivity.createIntent(getApplicationContext(), mMagazine, mTemplateData));
    }

    private void execFourfaceSimpleCreateActivity() {
        // 4面フォトブックかんたん作成画面へ遷移
        LOGGER.d("4面フォトブックかんたん作成画面遷移");
        // Only the destination differs from execSimpleCreateActivity; both pass the same magazine
        // and template.
        startActivity(FourfacebookCreateActivity.createIntent(getApplicationContext(), mMagazine, mTemplateData));
    }

    private void execBrowseMagazine() {
        // カスタマイズ画面へ遷移

        final Magazine magazine;
        try {
            // Works on a deep copy so the preview magazine in mMagazine is left untouched and can
            // still be used by later button presses or replacements.
            magazine = AppUtil.deepcopy(mMagazine);
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, false);
            return;
        }
        // The copy gets a new ID from the current time in milliseconds and a label of today's date
        // in the default locale's format, so it is saved as a separate book.
        magazine.setId("" + System.currentTimeMillis());
        magazine.setLabel(DateFormat.getDateInstance().format(new Date()));
        // 全ページのテキストを全角スペースにする
        for (final MagazinePage page : magazine.getAllPage()) {
            // Each text slot on every page is set to a single full-width space, so the new book
            // keeps the template layout without the sample text.
            for (int i = 0; i < page.getTextCount(); i++) {
                page.getText(i).setText("　");
            }
        }

        showProgress();
        // The next screen opens only after the save succeeds and uses the saved result rather than
        // the copy.
        final SaveMagazineInfoTask mSaveTask = new SaveMagazineInfoTask(getApplicationContext(), null, new EventListener<Magazine>() {
            @Override
            public void onSuccess(Magazine result) {
                dismissProgress();
                // 画面遷移
                startActivity(BrowseMagazineActivity.createIntent(getApplicationContext(), result, "select_temp", null));
            }

            @Override
            public void onFailed(BaseAppException exception) {
                dismissProgress();
                // エラーメッセージを出す
                handleError(R.string.ErrMsg, exception, false);
            }
        });
        // The save runs in the background with the second constructor argument left null.
        mSaveTask.execute(magazine);
    }

    /**
     * Builds one image entry per magazine page, in page order, so a list index matches a page
     * index; fromReplace relies on this when it looks up changed pages by index.
     */
    private List<UnobfuscatedBitmap> createBitmap() {
        final List<UnobfuscatedBitmap> imageList = new ArrayList<>();
        final Options opts = new Options();
        // RGB_565 uses two bytes per pixel instead of four, and inSampleSize 2 asks the decoder to
        // halve each dimension, so a 2000×1000 image would decode as 1000×500, about an eighth of
        // the full ARGB memory.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = 2;
        // ページリストを取得
        final List<MagazinePage> pageList = mMagazine.getAllPage();
        for (MagazinePage page : pageList) {
            // ビットマップを取得
            final UnobfuscatedBitmap bitmap = new UnobfuscatedBitmap(page.getTemplateImagePath(), opts);
            imageList.add(bitmap);
        }
        return imageList;
    }

    private void fromReplace(final Intent data) {
        // 差し替えたデータを取得
        final List<Integer> indexList = data.getIntegerArrayListExtra("extra_key_changed_index_list");
        // A missing or empty change list means nothing was replaced, so the current magazine and
        // images are kept.
        if (CommonUtils.isNull(indexList) || indexList.isEmpty()) {
            // 差し替えてない場合は何もしない
            return;
        }

        // The returned magazine replaces mMagazine before decoding, because createBitmap reads its
        // pages and later button presses use it.
        mMagazine = (Magazine) data.getSerializableExtra("extra_key_magazine");

        showProgress();
        // All pages are decoded again, but only the rows whose indices came back are updated in
        // the existing adapter.
        final DecodeTemplatePictureTask task = new DecodeTemplatePictureTask(new EventListener<List<UnobfuscatedBitmap>>() {
            @Override
            public void onSuccess(List<UnobfuscatedBitmap> result) {
                dismissProgress();
                mImageList = result;
                final ListView listView = (ListView) findViewById(R.id.browse_template_listview);
                // The adapter cast must match the branch setListLayout used for the same product
                // type; four-face, display panel and mug use the single-image adapter, and every
                // other type uses the spread adapter.
                final ProductType productType = ProductType.getProductType(mTemplateData.getProductType());
                if (productType == ProductType.FOURFACE_PHOTOBOOK ||
                        productType == ProductType.DISPLAY_PANEL) {
                    // 1枚絵
                    final BrowseSingleTemplateAdapter adapter = (BrowseSingleTemplateAdapter) listView.getAdapter();
                    for (int index : indexList) {
                        // Each changed index picks the image at the same position in the freshly
                        // decoded list, which holds one image per page in page order.
                        adapter.changeImage(index, mImageList.get((index)));
                    }
                    adapter.notifyDataSetChanged();
                } else if (productType == ProductType.MUG) {
                    // 1枚絵
                    final BrowseSingleTemplateAdapter adapter = (BrowseSingleTemplateAdapter) listView.getAdapter();
                    for (int index : indexList) {
                        adapter.changeImage(index, mImageList.get((index)));
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // スプレッド
                    final BrowseSpreadTemplateAdapter adapter = (BrowseSpreadTemplateAdapter) listView.getAdapter();
                    for (int index : indexList) {
                        adapter.changeImage(index, mImageList.get((index)));
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed(BaseAppException exception) {
                dismissProgress();
            }
        });

        task.execute();
    }

    private void deleteTemplate(final String templateId) {
        // Removes the template's local directory, so the next attempt has to fetch the template
        // again.
        AppUtil.deleteTemplateDir(getApplicationContext(), templateId);
    }

    private void handleTemplateError(final BaseAppException exception) {
        deleteTemplate(mTemplateData.getTemplateId());
        handleError(R.string.TemplateErrMsg, exception, true);
    }

    /**
     * リストのレイアウトを設定する。<br>
     *
     * @throws AppException 想定外のエラー
     */
    private void setListLayout() throws AppException {
        // The adapter receives the page configuration, decoded images and a shared row size, and
        // each row's replace tap opens the replacement screen for that page.
        final ListView listView = (ListView) findViewById(R.id.browse_template_listview);
        final ProductType productType = ProductType.getProductType(mTemplateData.getProductType());
        if (productType == ProductType.FOURFACE_PHOTOBOOK ||
                productType == ProductType.DISPLAY_PANEL) {
            // 1枚絵
            listView.setAdapter(
                    new BrowseSingleTemplateAdapter(
                            getApplicationContext(),
                            0,
                            mPageConf,
                            mImageList,
                            getColumnSize(),
                            new BrowseSingleTemplateAdapterListener() {
                                @Override
                                public void onClickPageReplace(final int pageIndex) {
                                    execReplaceTemplatePagesActivity(pageIndex);
                                }
                            }));
        } else if (productType == ProductType.MUG) {
            // マグカップは画像1枚
            listView.setAdapter(
                    new BrowseSingleTemplateAdapter(
                            getApplicationContext(),
                            0,
                            mPageConf,
                            mImageList,
                            getColumnSize(),
                            new BrowseSingleTemplateAdapterListener() {
                                @Override
                                public void onClickPageReplace(final int pageIndex) {
                                    execReplaceTemplatePagesActivity(pageIndex);
                                }
                            }));
        } else {
            // スプレッド
            listView.setAdapter(
                    new BrowseSpreadTemplateAdapter(
                            getApplicationContext(),
                            0,
                            mPageConf,
                            mImageList,
                            mTemplateData.getBinding(),
                            getColumnSize(),
                            new BrowseSpreadTemplateAdapterListener() {
                                @Override
                                public void onClickPageReplace(final int pageIndex) {
                                    execReplaceTemplatePagesActivity(pageIndex);
                                }
                            }));
        }
    }

    /**
     * Each row is 40% of the display width, and its height keeps the aspect ratio of the first
     * decoded image; mImageList must hold at least one entry.
     */
    private int[] getColumnSize() throws AppException {
        final int width = AppUtil.getDisplayWidth(this);
        final int mAdapterWidth = (int) (width * 0.4);    // ListViewのアイテムサイズを決定
        final int mAdapterHeight;

        final String filepath = mImageList.get(0).getPath();
        final Rect bitmap = ImageUtil.getUnobfuscatedBitmapSize(new File(filepath), getApplicationContext());
        // Integer arithmetic truncates: a 1080-pixel display gives width 432, and an 800×600 image
        // gives height 432 × 600 / 800 = 324.
        mAdapterHeight = mAdapterWidth * bitmap.bottom / bitmap.right;

        return new int[] { mAdapterWidth, mAdapterHeight };
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_REPLACE:
                // Only a confirmed result from the replacement screen refreshes the list; a
                // cancelled return changes nothing.
                if (resultCode == RESULT_OK) {
                    // ページ差し替え画面から戻ってきた場合
                    fromReplace(data);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        if (CommonUtils.isNull(findViewById(R.id.browse_template_select_view))) {
            super.onBackPressed();
        }
        // While the creation-choice overlay is showing, back closes the overlay instead of leaving
        // the screen.
        if (findViewById(R.id.browse_template_select_view).getVisibility() == View.VISIBLE) {
            findViewById(R.id.browse_template_select_view).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // アナリティクス:送信!
                TRACKER.send(AnalyticsReport.event(
                        Category.CATEGORY_BROWSE_TEMPLATE,
                        Action.BACK_TO_TOP, "アクションバー"));
                // The action-bar home button goes back to the app's top screen instead of the
                // previous one, after logging the action.
                AppUtil.backToHome(this);
                break;
            default:
                break;
        }
        // Returns true for every item, so items other than home are reported as handled without
        // doing anything.
        return true;
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The template is saved under the same key as the intent extra, so getData reads it the
        // same way on recreation.
        outState.putSerializable(EXTRA_KEY_TEMPLATE, mTemplateData);
    }

    /**
     * An inner class so its background work can call createBitmap on the activity; doInBackground
     * decodes off the UI thread, and onPostExecute hands the list back on the UI thread.
     */
    private final class DecodeTemplatePictureTask extends AsyncTask<Void, Void, List<UnobfuscatedBitmap>> {
        private EventListener<List<UnobfuscatedBitmap>> mListener;

        private DecodeTemplatePictureTask(final EventListener<List<UnobfuscatedBitmap>> listener) {
            mListener = listener;
        }

        @Override
        protected List<UnobfuscatedBitmap> doInBackground(final Void... nothing) {
            return createBitmap();
        }

        @Override
        protected void onPostExecute(final List<UnobfuscatedBitmap> result) {
            // Always reports success; this task never calls onFailed, even if the decoded list is
            // empty.
            mListener.onSuccess(result);
        }
    }

}
