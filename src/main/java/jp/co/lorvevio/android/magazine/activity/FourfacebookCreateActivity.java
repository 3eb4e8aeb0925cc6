/*
 * Runs the screen where the user fills in a four-face photobook template with a spread (main)
 * image, a set of print images and defined text fields, as laid out by the FourfacebookConf loaded
 * for the magazine's template ID. Picks come back through onActivityResult from album and material
 * picker screens, which can hand off to each other by returning a switch action, and are held in
 * mMainPic and mPics. The decide button runs checkMainImgValidate, then checkInputDataValidate,
 * then a confirmation dialog, then startCreateMagazine. That last step writes the picks and texts
 * into the Magazine pages and saves it as a task before opening the browse screen. The flag fields
 * set once in onCreate decide which sections are shown, checked and written.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.FourfaceDefineTextListAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.TemplatePageConfDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.task.SaveMagazineInfoTask;
import jp.co.lorvevio.android.magazine.task.worker.ContentsProviderIdBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.view.NonScrollListView;
import jp.co.lorvevio.android.magazine.vo.DefineText;
import jp.co.lorvevio.android.magazine.vo.FourfacebookConf;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * フォトブック作成画面
 */
public class FourfacebookCreateActivity extends FirebaseAppCompatActivity
        implements ContentsProviderIdBitmapWorkerTask.CantUseBitmapListener {

    /**
     * Intent extra key for the Magazine being created or edited; onCreate reads the template ID
     * from it straight away, before anything else is set up.
     */
    public static final String EXTRA_KEY_TEMPLATE = "extra_key_template";

    /**
     * Intent extra key for TemplateData; only its getCltId and getContentId values are used here,
     * and they are passed to every picker screen this activity opens.
     */
    public static final String EXTRA_KEY_TEMPLATE_DATA = "extra_key_template_data";

    /**
     * Extra key for a selected-picture list: the edit intent puts it, and in edit mode picker
     * results are also read back under this same key in onActivityResult.
     */
    private static final String EXTRA_KEY_PICTURES = "extra_key_pictures";

    /** 見開き画像選択のリクエストID */
    private static final int REQUEST_MAIN_ID = 0;

    /** 印刷画像選択のリクエストID */
    private static final int REQUEST_IMAGES_ID = 1;

    /**
     * Request code for a spread image chosen on a material screen; its result is applied like
     * REQUEST_MAIN_ID unless it asks to switch back to the album.
     */
    private static final int REQUEST_MAIN_MATERIAL = 3;

    /**
     * Request code for print images chosen on a material screen; a switch action in its result
     * reopens the album picker under REQUEST_IMAGES_ID.
     */
    private static final int REQUEST_IMAGES_MATERIAL = 4;

    /** 新規作成のアクション */
    private static final String ACTION_CREATE = "action_create";

    /** 編集のアクション */
    private static final String ACTION_EDIT = "action_edit";

    private static final Logger LOGGER = Logger.getLogger(FourfacebookCreateActivity.class, false);

    /**
     * Analytics tracker taken from the application instance when the class is first loaded, so
     * every instance of this screen shares it.
     */
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

    /** フォトブック設定 */
    private FourfacebookConf mFourfacebookConf;

    /** メイン画像の選択モデル */
    private SelectedPicture mMainPic = null;

    /** 選択画像のリスト */
    private ArrayList<SelectedPicture> mPics;

    /** 作成するフォトブック情報 */
    private Magazine mMagazine;

    /**
     * Template data from the intent, used only to pass its getCltId and getContentId values to the
     * picker screens.
     */
    private TemplateData mTemplateData;

    /**
     * Template ID from the magazine, used to load the configuration and as the label on analytics
     * events.
     */
    private String mTemplateId;

    /**
     * True once the spread image has passed the size check or the user accepted a
     * below-recommended warning. Every new spread pick resets it so the check runs again. Edit
     * mode starts with it true, so a saved spread image is not re-checked unless it is replaced.
     */
    private boolean mCheckedSize;

    /**
     * True for the create action and false for edit. It picks the album screen, the key used to
     * read picker results, and the wording of the back-confirmation dialog.
     */
    private boolean mIsNewCreate;

    /**
     * Defined text list, filled only in edit mode by getMagazineData, which copies each field's
     * saved raw input into it.
     */
    private List<DefineText> mDefineTexts;
    
    /**
     * Whether the configuration has a spread image position. It also makes getMaxPictureCount
     * leave that slot out of the print count.
     */
    private boolean mMainImgFlag;
    
    /**
     * Whether foil text positions are configured; if so, their final page texts are copied into
     * the magazine's fourfacebook setting on save.
     */
    private boolean mIsFoilTextFlag;
    
    /**
     * Whether a baby height text position is configured; if so, that page text is copied into the
     * fourfacebook setting on save.
     */
    private boolean mIsBabyHeightFlag;
    
    /**
     * Whether defined text fields exist. It gates the text list, its validation, its confirmation
     * lines and its writes to the pages.
     */
    private boolean mDefineTextFlag;
    
    /**
     * Whether at least one print image slot remains besides the spread; when false the print image
     * area is hidden.
     */
    private boolean mImgFlag;

    /**
     * Builds the intent for a new photobook; with ACTION_CREATE, onCreate starts with an empty
     * picture list and the size check still pending.
     */
    public static Intent createIntent(final Context context, final Magazine magazine, final TemplateData templateData) {
        final Intent intent = new Intent(context, FourfacebookCreateActivity.class);
        intent.putExtra(EXTRA_KEY_TEMPLATE, magazine);
        intent.putExtra(EXTRA_KEY_TEMPLATE_DATA, templateData);
        intent.setAction(ACTION_CREATE);
        return intent;
    }

    /**
     * Builds the edit intent; ACTION_EDIT makes onCreate rebuild the picture selections and input
     * texts from the magazine's existing pages.
     */
    public static Intent createIntent(
            final Context context,
            final Magazine magazine,
            final TemplateData templateData,
            final ArrayList<SelectedPicture> selectedPictures) {
        final Intent intent = new Intent(context, FourfacebookCreateActivity.class);
        intent.putExtra(EXTRA_KEY_TEMPLATE, magazine);
        intent.putExtra(EXTRA_KEY_TEMPLATE_DATA, templateData);
        intent.putExtra(EXTRA_KEY_PICTURES, selectedPictures);
        intent.setAction(ACTION_EDIT);
        return intent;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fourfacebook_create);

        // Both extras are read with getSerializableExtra and cast to their types; the magazine
        // gives the template ID that the configuration load needs.
        mMagazine = (Magazine) getIntent().getSerializableExtra(EXTRA_KEY_TEMPLATE);
        mTemplateData = (TemplateData) getIntent().getSerializableExtra(EXTRA_KEY_TEMPLATE_DATA);
        mTemplateId = mMagazine.getTemplateId();

        try {
            // The configuration must load before anything else. On IllegalTemplateException the
            // error dialog is told to finish the screen, and the return skips flag setup and
            // layout.
            mFourfacebookConf = new TemplatePageConfDao(getApplicationContext())
                    .getFourfacebookConf(mTemplateId, false);
        } catch (IllegalTemplateException e) {
            handleError(R.string.ErrMsg, e, true);
            return;
        }
        
        // The flags must be set before getMagazineData, which reads mDefineTextFlag, and before
        // setLayout, which reads all of them.
        setFourfacebookNaviData();

        if (ACTION_EDIT.equals(getIntent().getAction())) {
            mIsNewCreate = false;
            // Edit mode treats the saved spread image as already size-checked.
            mCheckedSize = true;
            getMagazineData();
        } else {
            mIsNewCreate = true;
            mCheckedSize = false;
            // mPics must be non-null before setLayout, because the selected-picture count loops
            // over it.
            mPics = new ArrayList<SelectedPicture>();
        }
        
        AppUtil.saveMaterialSyncFlag(getApplicationContext(), true);
        setLayout();
    }

    /**
     * Each section flag is set from whether the configuration holds a value for it. mImgFlag comes
     * last because getMaxPictureCount reads mMainImgFlag. For example, 5 picture slots with a
     * spread gives a max of 4 and shows the print area, while 1 slot with a spread gives 0 and
     * hides it.
     */
    private void setFourfacebookNaviData() {
        mMainImgFlag = !CommonUtils.isNull(mFourfacebookConf.getSpreadimageDisplay());
        mIsFoilTextFlag = !CommonUtils.isNull(mFourfacebookConf.getFoilTexts());
        mIsBabyHeightFlag = !CommonUtils.isNull(mFourfacebookConf.getBabyHeight());
        mDefineTextFlag = !CommonUtils.isNull(mFourfacebookConf.getDefinedTexts());
        
        mImgFlag = (getMaxPictureCount() == 0) ? false : true;
    }

    /**
     * メイン画像のページ、画像位置を取得する
     *
     * @return [0]ページINDEX、[1]画像のINDEX
     */
    private int[] getMainImgIndex() {
        // Returns null when the template has no spread position. setPhotos and setMainPhoto check
        // for null before indexing it.
        return mFourfacebookConf.getSpreadimageDisplay();
    }

    /**
     * 画面を設定します.
     */
    private void setLayout() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 各エリアのレイアウトを設定する
        setMainImgLayout();
        setImgLayout();
        setTextLayout(mFourfacebookConf.getDefinedTexts());

        // The decide button starts the validation chain; an AppException from it is shown with the
        // finish flag set, which closes the screen.
        findViewById(R.id.ff_decide_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // キーパッドを隠す
                final InputMethodManager imm
                        = (InputMethodManager) FourfacebookCreateActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                // The soft keyboard is closed before any validation or confirmation dialog
                // appears.
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                try {
                    checkMainImgValidate();
                } catch (AppException e) {
                    handleError(R.string.ErrMsg, e, true);
                }
            }
        });
    }

    /**
     * 見開き画像の設定をします.
     */
    private void setMainImgLayout() {
        // 見開き画像がない場合
        if (!mMainImgFlag) {
            findViewById(R.id.ff_main_container).setVisibility(View.GONE);
            findViewById(R.id.ff_main_label_container).setVisibility(View.GONE);
            return;
        }
        
        // This method runs again after every spread change or unusable-bitmap callback, so the
        // listeners and the thumbnail are bound afresh each time.
        findViewById(R.id.ff_main_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onClickMainImgSelect();
            }
        });

        final ImageView icon = (ImageView) findViewById(R.id.ff_main_img);

        // With no spread selection, the thumbnail is cleared and the remove button hidden, leaving
        // only the select button.
        if (CommonUtils.isNull(mMainPic)) {
            findViewById(R.id.ff_main_img_x).setVisibility(View.GONE);
            icon.setImageBitmap(null);
            return;
        }

        findViewById(R.id.ff_main_img_x).setVisibility(View.VISIBLE);

        // Material pictures load their saved thumbnail file by path. Other pictures load by
        // content provider ID, and passing this as the listener sends unusable images to
        // cantUseBitmap, which clears the selection.
        if (mMainPic.getMode() == SelectedPicture.Mode.MATERIAL) {
            FilePathBitmapWorkerTask.loadBitmapAsync(getApplicationContext(),
                    AppUtil.getSaveMaterialThumbnailFilePath(getApplicationContext(),
                            mMainPic.getMaterialId()).getPath(),
                    icon, null, new BitmapFactory.Options());
        } else {
            ContentsProviderIdBitmapWorkerTask.loadBitmapAsync(getApplicationContext(),
                    mMainPic.getId(), icon, null, new BitmapFactory.Options(), this);
        }
        // The remove button clears only the in-memory selection and the view. The magazine's
        // spread slot is left as it is, because a null mMainPic makes setMagazineInfo skip
        // setMainPhoto.
        findViewById(R.id.ff_main_img_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                icon.setImageBitmap(null);
                mMainPic = null;
                findViewById(R.id.ff_main_img_x).setVisibility(View.GONE);
            }
        });
    }

    /**
     * 画像エリアの設定をします.
     */
    private void setImgLayout() {
        // 印刷する画像がない場合
        if (!mImgFlag) {
            findViewById(R.id.ff_pic_container).setVisibility(View.GONE);
            findViewById(R.id.ff_pic_label_container).setVisibility(View.GONE);
            return;
        }

        TextView picLabel = (TextView) findViewById(R.id.ff_pic_label);

        // The label wording depends on whether the template also has a spread image, which is left
        // out of the print count.
        if (mMainImgFlag) {
            picLabel.setText(R.string.S5503);
        } else {
            picLabel.setText(R.string.S5506);
        }

        // Shows the selected count over the maximum, e.g. 3 of 4; getSelectedPictureCount does not
        // count null entries or entries with ID -1.
        TextView picCount = (TextView) findViewById(R.id.ff_pic_count);
        // 画像選択枚数 of 画像最大印刷枚数
        picCount.setText(getString(R.string.S5504, String.valueOf(getSelectedPictureCount()),
                String.valueOf(getMaxPictureCount())));

        findViewById(R.id.ff_pic_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onClickImgSelect();
            }
        });
    }

    /**
     * テキストエリアの設定します.
     * @param definedTexts テンプレート定義
     */
    private void setTextLayout(final List<DefineText> definedTexts) {

        // With no defined texts the list is hidden and no adapter is set; otherwise each
        // configured field gets an item built from the fourfacebook_text_item layout.
        NonScrollListView listView = (NonScrollListView) findViewById(R.id.ff_text_item_container);

        if (mDefineTextFlag) {
            FourfaceDefineTextListAdapter adapter
                = new FourfaceDefineTextListAdapter(this, R.layout.fourfacebook_text_item, definedTexts);

            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * 見開き選択ボタン押下時の処理.
     */
    private void onClickMainImgSelect() {
        // Each press is reported with the template ID, then the album opens for a single picture.
        // A current spread with a real ID (not -1) is passed in so the album can start from it.
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_FOURFACEBOOK_CREATE, Action.SELECT_GALLERY,
                "テンプレートID：" + mTemplateId));
        //見開き画像変更時
        if (!CommonUtils.isNull(mMainPic) && mMainPic.getId() != -1) {
            // 選択済みの見開き画像が存在する場合
            startActivityForResult(AlbumActivity.createIntent(
                            getApplicationContext(), 1, mMainPic, mTemplateData.getCltId(),
                            mTemplateData.getContentId(), true), REQUEST_MAIN_ID);
        } else {
            // 見開き画像未設定の場合
            startActivityForResult(AlbumActivity.createIntent(
                    getApplicationContext(), 1, mTemplateData.getCltId(),
                    mTemplateData.getContentId(), true), REQUEST_MAIN_ID);
        }
    }

    /**
     * 画像選択ボタン押下時の処理.
     */
    private void onClickImgSelect() {
        // New photobooks use AlbumActivity with the current mPics; edits use EditAlbumActivity
        // with -1 as its third argument. Both return under REQUEST_IMAGES_ID, where the result key
        // differs by mode.
        if (mIsNewCreate) {
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_FOURFACEBOOK_CREATE, Action.MOVE_TO_MY_ALBUM,
                    "テンプレートID：" + mTemplateId));
            startActivityForResult(AlbumActivity.createIntent(
                    getApplicationContext(), getMaxPictureCount(), mPics, mTemplateData.getCltId(),
                    mTemplateData.getContentId(), true), REQUEST_IMAGES_ID);
        } else {
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_FOURFACEBOOK_CREATE,
                    Action.MOVE_EDIT_TO_MULTIPLE_MYALBUM, "-"));
            List<MagazinePage> pages = mMagazine.getAllPage();
            List<MagazinePage> pics = new ArrayList<MagazinePage>();
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i).getFourfacebookType() == 2) {
                    pics.add(pages.get(i));
                }
            }
            // 作成済みフォトブックを変更時
            startActivityForResult(
                    EditAlbumActivity.createIntent(
                            getApplicationContext(), getMaxPictureCount(), -1, mPics,
                            mTemplateData.getCltId(), mTemplateData.getContentId()),
                            REQUEST_IMAGES_ID);
        }
    }

    /**
     * 見開き画像の有効チェック.
     * @throws AppException アプリ例外
     */
    private void checkMainImgValidate() throws AppException {
        // The scroll view is captured for the dialog callbacks, which scroll back to the top where
        // the spread area is.
        final ScrollView scrollView = (ScrollView) findViewById(R.id.ff_container);
        // Four outcomes: no spread area goes straight to text validation; a spread area with no
        // pick shows a prompt; an already-checked spread goes to text validation; otherwise the
        // size check runs.
        if (!mMainImgFlag) {
            // 見開き画像のレイアウトが無い
            checkInputDataValidate();
        } else {
            // 見開き画像のレイアウトが有る
            if (CommonUtils.isNull(mMainPic)) {
                new MaterialDialog.Builder(this)
                        .title(R.string.InfoDialogTitle)
                        .content(getString(R.string.S5524))
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                scrollView.scrollTo(0, 0);
                            }
                        }).show();
            } else {
                // 画像サイズのチェック
                if (mCheckedSize) {
                    // サイズチェック済みの場合は進む
                    checkInputDataValidate();
                } else {
                    // 未チェックの場合
                    final SizeCheckResult checkResult = checkMainImgSize();

                    // サイズが不正の場合はアラートを表示する
                    if (checkResult != SizeCheckResult.SIZE_OK) {

                        // UNDER_RECOMMEND_SIZE and UNDER_MINIMUM_SIZE each get their own message,
                        // and the dialog's buttons also differ between them below.
                        String message;
                        if (checkResult == SizeCheckResult.UNDER_RECOMMEND_SIZE) {
                            message = getString(R.string.S5523);
                        } else {
                            message = getString(R.string.S5522);
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setTitle(R.string.InfoDialogTitle);
                        dialog.setMessage(message);
                        // OK after a minimum-size failure forces a new pick; OK after a
                        // below-recommended warning accepts the image. Accepting only sets
                        // mCheckedSize, so the text checks and confirmation dialog run when decide
                        // is pressed again.
                        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface contentDialog, final int which) {
                                if (checkResult == SizeCheckResult.UNDER_MINIMUM_SIZE) {
                                    // 最低サイズ未満の場合は再選択
                                    scrollView.scrollTo(0, 0);
                                    MainImgReselect();
                                } else {
                                    // サイズチェック済みにする
                                    mCheckedSize = true;
                                }
                            }
                        });

                        // Only the below-recommended case adds a second button that lets the user
                        // replace the image instead of accepting it.
                        if (checkResult == SizeCheckResult.UNDER_RECOMMEND_SIZE) {
                            // 画像を再選択する
                            dialog.setNegativeButton(R.string.S5525, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface contentDialog, final int which) {
                                    // 画像未設定
                                    scrollView.scrollTo(0, 0);
                                    MainImgReselect();
                                }
                            });
                        }

                        dialog.show();
                    } else {
                        // SIZE_OK also only records the result; going on to text validation takes
                        // another press of the decide button.
                        mCheckedSize = true;
                    }
                }
            }
        }
    }

    /**
     * メイン画像を再選択する処理
     */
    private void MainImgReselect() {
        // Unsets the stored spread picture and reopens the spread picker; mMainPic itself stays a
        // non-null object.
        mMainPic.unsetPicture();
        onClickMainImgSelect();
    }

    /** 画像サイズチェック結果 */
    private enum SizeCheckResult {
        /**
         * Meets both the minimum checks and the recommended pixel count.
         */
        SIZE_OK,
        /**
         * Passes the minimum checks but is under the recommended pixel count; the user may accept
         * it after a warning.
         */
        UNDER_RECOMMEND_SIZE,
        /**
         * Fails a minimum check; the user must pick another spread image.
         */
        UNDER_MINIMUM_SIZE
    }

    /**
     * メイン画像のサイズチェックをします.
     * @return サイズチェックの結果
     * @throws AppException 例外
     */
    private SizeCheckResult checkMainImgSize() throws AppException {
        // Gives the spread image size in pixels as {width, height}.
        int[] size = mMainPic.getBitmapSizeForPx(getApplicationContext());
        // Photo pages are pages of fourfacebook type 2; printPicCount is 4 minus their number, so
        // 2 photo pages give 2 and 1 photo page gives 3.
        int pictureCount = 0;
        List<MagazinePage> pages = mMagazine.getAllPage();
        for (MagazinePage p : pages) {
            if (p.getFourfacebookType() == 2) {
                pictureCount++;
            }
        }
        // 写真ページ数から印刷枚数を求める
        int printPicCount = 4 - pictureCount;

        // Example: 4000 x 2500 = 10,000,000 pixels passes the 7,900,000 floor, height 2500 is at
        // least 1312, and with printPicCount 3 width 4000 is at least 2715. It is still under
        // 11,900,000, so the result is UNDER_RECOMMEND_SIZE.
        int w = size[0];
        int h = size[1];

        // 790万画素未満はNG
        if ((w * h) < 7900000L) {
            return SizeCheckResult.UNDER_MINIMUM_SIZE;
        }

        // 印刷枚数に対して縦横のサイズが足りない場合はNG
        if (h < 1312
                || (printPicCount == 2 && w < 1828)
                || (printPicCount == 3 && w < 2715)) {
            // A height under 1312 always fails. A width floor applies only when printPicCount is 2
            // (1828) or 3 (2715), so other counts have none.
            return SizeCheckResult.UNDER_MINIMUM_SIZE;
        }

        // The recommended count is checked only after both minimum checks pass; e.g. 4500 x 2700 =
        // 12,150,000 gives SIZE_OK.
        if ((w * h) < 11900000) {
            return SizeCheckResult.UNDER_RECOMMEND_SIZE;
        } else {
            return SizeCheckResult.SIZE_OK;
        }
    }

    /**
     * 入力データのバリデートチェック
     */
    private void checkInputDataValidate() {
        // 入力欄アリ
        if (mDefineTextFlag) {
            //入力チェック
            String checkText = checkTextValidate();

            // checkTextValidate returns an empty string when every field passes, so a non-empty
            // value is the message for the first failing field.
            if (!CommonUtils.isEmpty(checkText)) {
                validateError(checkText);
            } else {
                //バリドエーションOKの場合は決定された文章を保存
                setCompletionText();
                // Completion text must be built before the confirmation dialog, because its
                // message prefers each field's completed text.
                onClickDecide();
            }
        } else {
            onClickDecide();
        }
    }

    /**
     * 決定ボタンを押下時の処理.
     */
    private void onClickDecide() {
        // ダイアログ確認
        showConfirmDialog();
    }

    /**
     * 入力した文字を設定された文字列と結合する
     */
    private void setCompletionText() {
        // Puts each field's input in place of every % in its completion pattern; e.g. the pattern
        // %cm with input 50 gives 50cm. The raw input is kept apart and later stored beside the
        // completed text.
        for (DefineText definedText : mFourfacebookConf.getDefinedTexts()) {
            String preText = definedText.getInputText();
            definedText.setCompletedInputText(definedText.getCompletionChar().replace("%", preText));
        }
    }

    private void validateError(String message) {
        // Only shows the message; no state changes, so the user can fix the field and press decide
        // again.
        AppUtil.createInfoDialog(this, message).show();
    }

    /**
     * テキストの有効チェック.
     * @return エラーメッセージ（エラーがなければ空文字「""」）
     */
    private String checkTextValidate() {
        // Checks fields in list order and returns only the first problem found: empty input, then
        // a length over getMaxChar, then a regex mismatch. String.matches needs the whole input to
        // match the pattern.
        List<DefineText> texts = mFourfacebookConf.getDefinedTexts();
        for (int i = 0; i < texts.size(); i++) {
            String inputText = texts.get(i).getInputText();
            String labelText;
            // 入力欄ラベルの設定
            if (DeviceUtils.isJapaneseSetting()) {
                labelText = mFourfacebookConf.getDefinedTexts().get(i).getLabelJa();
            } else {
                labelText = mFourfacebookConf.getDefinedTexts().get(i).getLabelEn();
            }

            if (CommonUtils.isEmpty(inputText)) {
                // エラーのリターン
                return getString(R.string.S5512, labelText);
            }

            // Length is counted in UTF-16 chars by String.length; e.g. a 12-char input with
            // maxChar 10 fails, with the label and 10 in the message.
            int maxLength = mFourfacebookConf.getDefinedTexts().get(i).getMaxChar();
            if (inputText.length() > maxLength) {
                // エラーのリターン
                return getString(R.string.S5513, labelText, String.valueOf(maxLength));
            }

            String regExpression = mFourfacebookConf.getDefinedTexts().get(i).getRegularExpression();
            if (!texts.get(i).getInputText().matches(regExpression)) {
                // エラーのリターン
                String discription = DeviceUtils.isJapaneseSetting()
                        ? mFourfacebookConf.getDefinedTexts().get(i).getDescriptionJa()
                		: mFourfacebookConf.getDefinedTexts().get(i).getDescriptionEn();
                return getString(R.string.S5514, labelText, discription);
            }
        }
        return "";
    }

    /**
     * 確認ダイアログを表示します.
     */
    private void showConfirmDialog() {
        // OK starts the save; an AppException while preparing the data is shown with the finish
        // flag set, and Cancel just closes the dialog.
        new MaterialDialog.Builder(FourfacebookCreateActivity.this)
                .title(R.string.S5515)
                .content(getConfirmDialogMessage())
                .positiveText(R.string.OK)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            startCreateMagazine();
                        } catch (AppException e) {
                            handleError(R.string.ErrMsg, e, true);
                        }
                    }
                })
                .negativeText(R.string.Cancel).show();
    }

    /**
     * 確認ダイアログのメッセージを組み立てます.
     * @return 確認ダイアログのメッセージ
     */
    private String getConfirmDialogMessage() {
        // 見開き
        String messageString = "\n"; // 見開きは一番最初

        // The message starts with a newline, then the optional spread, picture-count and text
        // sections. Each is followed by a blank line, except the last text entry, which ends with
        // one newline.
        if (mMainImgFlag) {
            // ラベル部分のみ追加
            if (CommonUtils.isNull(mMainPic)) {
                // 見開き画像を設定しない
                messageString += getString(R.string.S5516, getString(R.string.S5520)) + "\n\n";
            } else {
                // 見開き画像を設定する
                messageString += getString(R.string.S5516, getString(R.string.S5519)) + "\n\n";
            }
        }

        // 画像ラベル -> 画像

        if (mImgFlag) {
            // The picture-count line picks its wording by whether a spread exists, with the same
            // selected and max counts as the print area.
            if (mMainImgFlag) {
                // 見開きありの画像選択枚数
                messageString += getString(R.string.S5517, String.valueOf(getSelectedPictureCount()),
                        String.valueOf(getMaxPictureCount())) + "\n\n";
            } else {
                // 見開きなしの画像選択枚数
                messageString += getString(R.string.S5521, String.valueOf(getSelectedPictureCount()),
                        String.valueOf(getMaxPictureCount())) + "\n\n";
            }
        }

        if (mDefineTextFlag) {
            // テキストラベル -> テキスト
            List<DefineText> text = mFourfacebookConf.getDefinedTexts();
            for (int i = 0; i < text.size(); i++) {
                String labelStr;
                DefineText defineText = text.get(i);

                // Each text line prefers the completed text, then the raw input, then an empty
                // value; the label comes from getLabelJa whatever the device language.
                if (!CommonUtils.isNull(defineText.getCompletedInputText())) {
                    // 内部コントロール文字列と連結させた入力されたテキスト
                    labelStr = getString(R.string.S5518, defineText.getLabelJa(), defineText.getCompletedInputText());
                } else if (!CommonUtils.isNull(defineText.getInputText())) {
                    labelStr = getString(R.string.S5518, defineText.getLabelJa(), defineText.getInputText());
                } else {
                    labelStr = getString(R.string.S5518, defineText.getLabelJa(), "");
                }
                if (i != text.size() - 1) {
                    messageString += labelStr + "\n\n";
                } else if (i == text.size() - 1) {
                    messageString += labelStr + "\n";
                }
            }
        }

        return messageString;
    }

    /**
     * フォトブック画像の最大枚数を取得
     * @return フォトブック画像の最大枚数
     */
    private int getMaxPictureCount() {
        // The spread takes one of the magazine's picture slots, so it is subtracted; e.g. 5 slots
        // with a spread gives 4 print pictures.
        if (mMainImgFlag) {
            return mMagazine.getAllPictureCount() - 1; //見開き分を引く
        } else {
            return mMagazine.getAllPictureCount();
        }
    }

    /**
     * 選択済みの画像枚数を取得
     * @return 選択済みの画像枚数
     */
    private int getSelectedPictureCount() {
        // Null entries and entries with ID -1 stand for empty slots and are not counted.
        int count = 0;
        for (SelectedPicture picture : mPics) {
            if (!CommonUtils.isNull(picture) && picture.getId() != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * プレビューアクティビティを開始.
     * @throws AppException 例外
     */
    private void startCreateMagazine() throws AppException {
        // The progress dialog is shown before the synchronous setMagazineInfo and is dismissed on
        // each exit: on its exception or in either task callback.
        final ProgressDialog progressDialog = createProgressDialog();
        progressDialog.show();

        //ページの情報を取得
        try {
            // On failure the dialog is dismissed and the exception rethrown to the confirmation
            // dialog's handler.
            setMagazineInfo();
        } catch (AppException e) {
            progressDialog.dismiss();
            throw e;
        }

        // マガジンの作成
        final SaveMagazineInfoTask saveMagazineInfoTask =
                new SaveMagazineInfoTask(getApplicationContext(), null, new EventListener<Magazine>() {

                    @Override
                    public void onSuccess(final Magazine result) {
                        progressDialog.dismiss();
                        startActivity(BrowseMagazineActivity.createIntent(getApplicationContext(), result,
                                "select_temp", null));
                    }

                    @Override
                    public void onFailed(final BaseAppException e) {
                        progressDialog.dismiss();
                        handleError(R.string.ErrMsg, e, false);
                    }
                });
        saveMagazineInfoTask.execute(mMagazine);
    }

    /**
     * 更新画像の情報を取得
     * @throws AppException 画像保存失敗
     */
    private void setMagazineInfo() throws AppException {
        //ID
        if (CommonUtils.isNull(mMagazine.getId())) {
            // A magazine without an ID gets the current epoch milliseconds as one; an existing ID
            // is kept on edit.
            mMagazine.setId(String.valueOf(System.currentTimeMillis()));
        }
        // フォトブックのラベル
        if (CommonUtils.isEmpty(mMagazine.getLabel())) {
            // An empty label defaults to today's date in the default locale's date format.
            String label = DateFormat.getDateInstance().format(new Date());
            mMagazine.setLabel(label);
        }
        //印刷画像のセット
        setPhotos();

        //見開き画像
        if (mMainImgFlag && !CommonUtils.isNull(mMainPic)) {
            // Runs only when the template has a spread and one is selected; setPhotos has already
            // skipped that slot.
            setMainPhoto();
        }

        if (mDefineTextFlag) {

                for (int i = 0; i < mFourfacebookConf.getDefinedTexts().size(); i++) {
                    //文字列
                    setDefinedTexts(i);
                }
        }

        // フォイルテキスト
        if (mIsFoilTextFlag) {
            // Foil texts and baby height are read back from page texts, so these steps must come
            // after setDefinedTexts has written those pages.
            mMagazine.getFourfacebookSetting().setFoilTexts(getFoilTexts());
        }

        if (mIsBabyHeightFlag) {
            mMagazine.getFourfacebookSetting().setBabyHeight(getBabyHeight());
        }
    }

    //ここからinputデータ
    //画像の設定
    private void setPhotos() throws AppException {

        // With no selections, the print slots keep the pictures they already have.
        if (CommonUtils.isNull(mPics) || mPics.isEmpty()) {
            return;
        }

        // Unusable pictures are removed first, which moves each later selection one slot earlier
        // in the walk below.
        deleteCantUse();

        // Walks page slots in order and gives each non-spread slot the next entry of mPics.
        // Example: mPics [A, null, B], spread at page 0 slot 0, two slots per page: page 0 slot 1
        // gets A, page 1 slot 0 is unset, page 1 slot 1 gets B. Slots past the end of mPics keep
        // their pictures.
        List<MagazinePage> pages = mMagazine.getAllPage();
        // 選択画像リストのポインタ
        int pictureIndex = 0;
        // ページ
        for (int i = 0; i < pages.size(); i++) {
            final MagazinePage page = pages.get(i);
            // 選択画像リストを全て持ちし終えたら抜ける
            if (pictureIndex >= mPics.size()) {
                break;
            }
            // 枚数分
            for (int j = 0; j < page.getPictureCount(); j++) {
                if (pictureIndex >= mPics.size()) {
                    break;
                }
                // メイン画像のページと画像位置なら飛ばす
                if (!CommonUtils.isNull(getMainImgIndex()) && getMainImgIndex()[0] == i
                        && getMainImgIndex()[1] == j) {
                    // メイン画像の場合は飛ばす
                    continue;
                }
                // Skipping the spread slot above does not advance pictureIndex, so the spread uses
                // up no selection.
                final MagazinePicture picture = page.getPicture(j);
                SelectedPicture selectedPicture = mPics.get(pictureIndex);
                if (!CommonUtils.isNull(selectedPicture)) {
                    if (selectedPicture.getId() != -1) {
                        // When the slot already holds a resource ID, it is replaced only if that
                        // ID differs from the selection; the same picture picked again leaves the
                        // slot as it is, apart from a possible default scale.
                        if (!CommonUtils.isNull(picture.getResId())) { 
                            // マガジンの画像が設定されている場合は画像の比較をする
                            if (picture.getResId() != selectedPicture.getId()) {
                                // 選択画像どリストの画像と比較する
                                if (selectedPicture.getMode() == SelectedPicture.Mode.MATERIAL) {
                                    picture.setMaterialId(selectedPicture.getMaterialId(), true);
                                } else {
                                    // Content pictures store their ID, modified date and EXIF
                                    // rotation; material pictures store only the material ID.
                                    picture.setResId(selectedPicture.getId(), selectedPicture.getModifiedDate(),
                                            ImageUtil.getExifDegree(getApplicationContext(), selectedPicture.getId()),
                                            true);
                                }
                            }
                        } else {
                            if (selectedPicture.getMode() == SelectedPicture.Mode.MATERIAL) {
                                picture.setMaterialId(selectedPicture.getMaterialId(), true);
                            } else {
                                picture.setResId(selectedPicture.getId(), selectedPicture.getModifiedDate(),
                                        ImageUtil.getExifDegree(getApplicationContext(), selectedPicture.getId()),
                                        true);
                            }
                        }
                        // スケール未設定の場合はデフォルトのスケールを設定する
                        int[] size = picture.getBitmapSize(getApplicationContext(),
                                mMagazine.getReduceRatio());
                        // A default scale is computed from the bitmap size at the magazine's
                        // reduce ratio, the slot rect and the EXIF degree, but only when no scale
                        // is set, so an existing scale is kept.
                        if (CommonUtils.isNull(picture.getScale())) {
                            picture.setScale(
                                    ImageUtil.calculateDefaultScale(size[0], size[1], picture.getRect(),
                                            picture.getExifDegree()));
                        }
                    } else {
                        //選択画像リストに無い場合が発生する可能性があるので無条件に画像未設定にする
                        picture.unsetPicture();
                    }
                } else {
                    //選択画像リストに無い場合が発生する可能性があるので無条件に画像未設定にする
                    picture.unsetPicture();
                }
                // 次の選択画像へ
                pictureIndex++;
            }
        }

    }

    /**
     * 使用不可な画像を除去します.
     */
    private void deleteCantUse() {

        if (CommonUtils.isNull(mPics) || mPics.isEmpty()) {
            return;
        }

        Iterator<SelectedPicture> picturesItr = mPics.iterator();
        while (picturesItr.hasNext()) {

            SelectedPicture picture = picturesItr.next();
            // Null entries are kept because they mark empty slots that setPhotos must unset in
            // their position.
            if (CommonUtils.isNull(picture)) {
                continue;
            }

            // Removing through the iterator avoids ConcurrentModificationException while looping
            // over mPics.
            if (!picture.canUsePicture(getApplicationContext())) {
                picturesItr.remove();
            }
        }
    }

    /**
     * メイン画像の設定をします.
     * @throws AppException アプリ例外
     */
    private void setMainPhoto() throws AppException {
        // The configured spread position: [0] is the page index, [1] the picture index within that
        // page.
        int[] imgIndex = getMainImgIndex();

        if (CommonUtils.isNull(imgIndex)) {
            return;
        }
        List<MagazinePage> pages = mMagazine.getAllPage();
        final MagazinePicture picture = pages.get(imgIndex[0]).getPicture(imgIndex[1]);

        // 選択済み画像と前と画像と同じなら処理しない
        if (!CommonUtils.isNull(picture.getResId()) && picture.getResId() == mMainPic.getId()) {
            // When the slot's resource ID equals the selection's ID, nothing changes, including
            // the scale and the back colour.
            return;
        }

        if (mMainPic.getMode() == SelectedPicture.Mode.MATERIAL) {
            picture.setMaterialId(mMainPic.getMaterialId(), true);
        } else {
            picture.setResId(mMainPic.getId(),
                    mMainPic.getModifiedDate(),
                    ImageUtil.getExifDegree(getApplicationContext(), mMainPic.getId()), true);
        }
        // スケール未設定の場合はデフォルトのスケールと背景色を設定する
        int[] size = picture.getBitmapSize(getApplicationContext(), mMagazine.getReduceRatio());
        // Only when no scale is set: magazines that make crop images use the general default
        // scale, others the fourface one. The page's back colour is also set to its recommended
        // colour at this point.
        if (CommonUtils.isNull(picture.getScale())) {
            float scale;
            if (mMagazine.getIsMakeCropImage()) {
                scale = ImageUtil.calculateDefaultScale(size[0], size[1], picture.getRect(), picture.getExifDegree());
            } else {
                scale = ImageUtil.calculateFourfaceDefaultScale(size[0], size[1], picture.getRect(), picture.getExifDegree());
            }
            picture.setScale(scale);
            mMagazine.getPage(imgIndex[0]).setBackColor(mMagazine.getPage(imgIndex[0]).getRecommendedColor());
        }
    }

    /**
     * 文字列の情報を設定します.
     * @param index 文字情報のindex
     */
    private void setDefinedTexts(int index) {
        // The array only supplies the number of page positions this field is written to.
        int[] pageIndex = new int[mFourfacebookConf.getDefinedTexts().get(index).getPages().size()];
        String rawText = mFourfacebookConf.getDefinedTexts().get(index).getInputText();
        // Pages get the completed text when one exists, but the raw input is stored beside it as
        // input text, which getMagazineData reads back in edit mode.
        String setText = mFourfacebookConf.getDefinedTexts().get(index).getInputText();

        if (!CommonUtils.isNull(mFourfacebookConf.getDefinedTexts().get(index).getCompletedInputText())) {
            // 内部コントロール文字列と連結させた入力されたテキスト
            setText = mFourfacebookConf.getDefinedTexts().get(index).getCompletedInputText();
        }

        // Each position is a {page index, text index} pair; one field can appear on several pages,
        // and each of them gets the same text.
        for (int i = 0; i < pageIndex.length; i++) {
            setText(setText, rawText,
                    mFourfacebookConf.getDefinedTexts().get(index).getPages().get(i)[0],
                    mFourfacebookConf.getDefinedTexts().get(index).getPages().get(i)[1]);
        }
    }

    /**
     * テキストの設定をします.
     * @param setText 入力データ
     * @param rawText 入力データ
     * @param pageIndex index
     * @param textIndex index
     */
    private void setText(final String setText, final String rawText, final int pageIndex, final int textIndex) {
        List<MagazinePage> pages = mMagazine.getAllPage();
        // Display text and raw input go into the same page text object, so the page keeps both
        // forms.
        pages.get(pageIndex).getText(textIndex).setText(setText);
        pages.get(pageIndex).getText(textIndex).setInputText(rawText);
    }

    /**
     * フォイルテキスト(英数字)を取得します.
     */
    private List<String> getFoilTexts() {

        // Collects the final text at each configured {page, text} position in configuration order;
        // it reads the pages, so it depends on setDefinedTexts having run.
        List<String> setTexts = new ArrayList<String>();

        List<int[]> foilPageTexts = mFourfacebookConf.getFoilTexts();

        List<MagazinePage> allPages = mMagazine.getAllPage();
        for (int[] pageText : foilPageTexts) {
            setTexts.add(allPages.get(pageText[0]).getText(pageText[1]).getText());
        }

        return setTexts;
    }

    /**
     * 身長テキストを取得します.
     */
    private String getBabyHeight() {

        // Reads the text at the one configured {page, text} position, as written earlier by
        // setDefinedTexts.
        List<MagazinePage> allPages = mMagazine.getAllPage();
        int[] pageTexts = mFourfacebookConf.getBabyHeight();

        return allPages.get(pageTexts[0]).getText(pageTexts[1]).getText();
    }

    private ProgressDialog createProgressDialog() {
        return AppUtil.createProgressDialog(this, null);

    }

    /**
     * 編集対象のフォトブックから選択済みの画像と入力済みの文字を取得する
     */
    private void getMagazineData() {
        // Rebuilds picker state from saved pages: type 1 pages give the spread picture from slot
        // 0, and type 2 pages give print pictures in slot order.
        mDefineTexts = mFourfacebookConf.getDefinedTexts();
        // mMainPic is created non-null here even if no type 1 page exists.
        mMainPic = new SelectedPicture();
        mPics = new ArrayList<SelectedPicture>();

        List<MagazinePage> pages = mMagazine.getAllPage();
        // ページ
        for (int i = 0; i < pages.size(); i++) {

            // 見開きの選択済み画像を取得
            if (pages.get(i).getFourfacebookType() == 1) {
                final MagazinePicture picture = pages.get(i).getPicture(0);
                // ID-mode pictures restore their ID and photo date; any other mode restores a
                // material ID.
                if (picture.getMode() == MagazinePicture.Mode.ID) {
                    mMainPic.setId(picture.getResId());
                    if (!CommonUtils.isNull(picture.getPhotoDate())) {
                        mMainPic.setModifiedDate(picture.getPhotoDate());
                    }
                } else {
                    mMainPic.setMaterialId(picture.getMaterialId());
                }

                // A spread picture that can no longer be used is unset rather than dropped.
                if (!mMainPic.canUsePicture(getApplicationContext())) {
                    // 選択済み見開きテクスチャ画像がアプリでもマイフォトでも無い場合
                    mMainPic.unsetPicture();
                }
            }

            // 印刷画像の選択済み画像を取得
            if (pages.get(i).getFourfacebookType() == 2) {
                MagazinePicture[] pictures = pages.get(i).getPictures();
                if (!CommonUtils.isNull(pictures)) {
                    for (MagazinePicture picture : pictures) {
                        SelectedPicture selectedPicture = new SelectedPicture();
                        // Slots with neither a resource nor a material ID become null entries, so
                        // later entries keep their slot positions for setPhotos.
                        if (CommonUtils.isNull(picture.getResId())
                                && CommonUtils.isNull(picture.getMaterialId())) {
                            // 未設定状態
                            selectedPicture = null;
                        } else {
                            if (picture.getMode() == MagazinePicture.Mode.ID) {
                                selectedPicture.setId(picture.getResId());
                                if (!CommonUtils.isNull(picture.getPhotoDate())) {
                                    selectedPicture.setModifiedDate(picture.getPhotoDate());
                                }
                            } else {
                                selectedPicture.setMaterialId(picture.getMaterialId());
                            }

                            if (!selectedPicture.canUsePicture(getApplicationContext())) {
                                // 選択済み画像がアプリでもマイフォトでも無い場合
                                selectedPicture.unsetPicture();
                            }
                        }
                        mPics.add(selectedPicture);
                    }
                }
            }
        }

        if (!mDefineTextFlag) {
            return;
        }
        //文字の設定
        for (int i = 0; i < mDefineTexts.size(); i++) {
        		// Each field's input is read from its first configured page position only, since
        		// setDefinedTexts writes the same raw text to every position.
        		List<int[]> textPages = mDefineTexts.get(i).getPages();
        		String definedText = pages.get(textPages.get(0)[0]).getText(textPages.get(0)[1]).getInputText();

        		mDefineTexts.get(i).setInputText(definedText);
        }
    }

    private void handleError(final int messageId, final BaseAppException e, final boolean isFinish) {
        // Shows the alert, which finishes the screen when isFinish is true, reports the exception
        // to analytics, then calls errFire.
        AppUtil.showAlertDialog(this, getString(messageId), e, isFinish);
        TRACKER.send(Report.exception(e));
        errFire(e);
    }

    /**
     * Called by ContentsProviderIdBitmapWorkerTask when the spread bitmap can't be used: shows a
     * photo error without finishing, clears the spread selection and redraws that area.
     */
    @Override
    public final void cantUseBitmap(final long large) {

        handleError(R.string.PhotoErrMsg, new AppException(ErrorCode.E010803), false);
        mMainPic = null;
        setMainImgLayout();
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 選択できなかった時
        if (resultCode != RESULT_OK) {
            // A cancelled or failed picker changes nothing.
            return;
        }

        // The result's action string tells whether the user finished picking or asked to switch
        // between the album and material pickers. A switch reopens the other picker with the
        // current selection instead of applying it.
        switch (requestCode) {

        //マテリアルで見開き画像を選択した結果
        case REQUEST_MAIN_MATERIAL:
            final ArrayList<SelectedPicture> mainPictures =
                    (ArrayList<SelectedPicture>) data.getSerializableExtra("extra_key_return_pics");
            // On a switch back to the album, the current material pick, or null, becomes mMainPic
            // and is passed to the album.
            if (!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_key_change")) {
                if (CommonUtils.isNull(mainPictures) || mainPictures.isEmpty()) {
                    //マイアルバム
                    mMainPic = null;
                    startActivityForResult(AlbumActivity.createIntent(
                            getApplicationContext(), 1, mTemplateData.getCltId(),
                            mTemplateData.getContentId(), true), REQUEST_MAIN_ID);
                } else {
                    //マイアルバム
                    mMainPic = mainPictures.get(0);
                    startActivityForResult(AlbumActivity.createIntent(
                            getApplicationContext(), 1, mainPictures, mTemplateData.getCltId(),
                            mTemplateData.getContentId(), true), REQUEST_MAIN_ID);
                }
                break;
            }
            // マテリアルからの返り値
            if (!CommonUtils.isNull(mainPictures) && !mainPictures.isEmpty()) {
                mMainPic = mainPictures.get(0);
            } else {
                mMainPic = null;
            }

            // 再度サイズのチェックをする
            mCheckedSize = false;
            // mCheckedSize is cleared so the new spread gets size-checked. Validation runs at
            // once, so a size dialog or the missing-image prompt can appear right after picking.
            try {
                checkMainImgValidate();
            } catch (AppException e) {
                handleError(R.string.ErrMsg, e, true);
            }
            setMainImgLayout();
            break;

        //マイアルバムで印刷画像を選択した結果
        case REQUEST_IMAGES_ID:
            // New photobooks read the album's result key, edits read EXTRA_KEY_PICTURES; the
            // returned list replaces mPics as a whole.
            mPics = mIsNewCreate ? (ArrayList<SelectedPicture>)
                    data.getSerializableExtra("extra_key_return_pics")
                    : (ArrayList<SelectedPicture>) data.getSerializableExtra(EXTRA_KEY_PICTURES);
            if (!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_key_change")) {
                //マテリアル
                startActivityForResult(MaterialActivity.createIntent(
                        getApplicationContext(), getMaxPictureCount(), mPics,
                        mTemplateData.getCltId(), mTemplateData.getContentId()),
                        REQUEST_IMAGES_MATERIAL);
            } else if (!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_m_material")) {
                //マテリアル
                startActivityForResult(EditMaterialActivity.createIntent(
                        getApplicationContext(), mTemplateData.getCltId(), mTemplateData.getContentId(), -1,
                        getMaxPictureCount(), mPics), REQUEST_IMAGES_MATERIAL);
            } else {
                // A finished pick only refreshes the print area's count.
                setImgLayout();
            }
            break;

        //マイアルバムで見開き画像を選択した結果
        case REQUEST_MAIN_ID:
            final ArrayList<SelectedPicture> mns =
                    (ArrayList<SelectedPicture>) data.getSerializableExtra("extra_key_return_pics");
            if (!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_key_change")) {
                // Switching to materials keeps the album's current pick as mMainPic and opens the
                // material screen with an empty list and a max of 1.
                SelectedPicture mp = null;
                if (!CommonUtils.isNull(mns) && !mns.isEmpty()) {
                    mp = mns.get(0);
                }
                mMainPic = mp;
                //マテリアル
                startActivityForResult(MaterialActivity.createIntent(
                        getApplicationContext(), 1, new ArrayList<SelectedPicture>(),
                        mTemplateData.getCltId(), mTemplateData.getContentId()),
                        REQUEST_MAIN_MATERIAL);
            } else if (!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_m_material")) {
                //マテリアル
                startActivityForResult(EditMaterialActivity.createIntent(
                        getApplicationContext(), mTemplateData.getCltId(), mTemplateData.getContentId(),
                        mMagazine.getPage(getMainImgIndex()[0]), getMainImgIndex()[1], mPics), REQUEST_MAIN_MATERIAL);
            } else {
                //マイアルバムからの返り値
                if (!CommonUtils.isNull(mns) && !mns.isEmpty()) {
                    mMainPic = mns.get(0);
                } else {
                    mMainPic = null;
                }

                // 再度サイズのチェックをする
                mCheckedSize = false;
                try {
                    checkMainImgValidate();
                } catch (AppException e) {
                    handleError(R.string.ErrMsg, e, true);
                }
                setMainImgLayout();
            }
            break;

            //マテリアルで印刷画像を選択した結果
        case REQUEST_IMAGES_MATERIAL:
            mPics = mIsNewCreate ? (ArrayList<SelectedPicture>)
                    data.getSerializableExtra("extra_key_return_pics")
                    : (ArrayList<SelectedPicture>) data.getSerializableExtra(EXTRA_KEY_PICTURES);
            // && binds tighter than ||, so either action string sends the user back to the album
            // picker.
            if (!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_key_change")
                    || !CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_m_myalbum")) {
                //マイアルバム
                startActivityForResult(AlbumActivity.createIntent(
                        getApplicationContext(), getMaxPictureCount(), mPics,
                        mTemplateData.getCltId(), mTemplateData.getContentId(), true),
                        REQUEST_IMAGES_ID);
            } else {
                setImgLayout();
            }
            break;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        // Only the home button is handled, but true is returned for every item, so each item is
        // treated as consumed here.
        if (item.getItemId() == android.R.id.home) {
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_FOURFACEBOOK_CREATE, Action.BACK_TO_TOP,
                    "アクションバー"));
            AppUtil.backToHome(this);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not call super; it only opens the leave-confirmation dialog.
        back();
    }

    /**
     * 戻る処理をする.
     */
    private void back() {
        showConfirmFinishDialog();
    }

    /**
     * ダイアログを表示する.
     */
    private void showConfirmFinishDialog() {
        // The message depends on create versus edit; only Yes finishes the screen, and No leaves
        // everything as it was.
        int messLabel = (mIsNewCreate) ? R.string.S5526 : R.string.S5527;

        new MaterialDialog.Builder(this)
        .title(R.string.InfoDialogTitle)
        .content(messLabel)
        .positiveText(R.string.Yes)
        .onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                FourfacebookCreateActivity.this.finish();
            }
        })
        .negativeText(R.string.No).show();
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }
}
