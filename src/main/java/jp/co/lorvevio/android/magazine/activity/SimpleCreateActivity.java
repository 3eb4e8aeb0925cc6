/*
 * Lets the user fill a magazine template in one screen: pick a cover picture, pick the remaining
 * pictures, type title, subtitle and author, and choose whether the template's text is blanked.
 * onCreate reads the Magazine and TemplateData extras, decides which sections exist from the
 * template's index pairs, and hides the sections that don't. AlbumActivity and MaterialActivity
 * return picks through onActivityResult into mCoverPic and mPics. The decide button shows a
 * confirmation dialog; confirming writes the picks and texts into the Magazine's pages, saves it
 * with SaveMagazineInfoTask, and opens BrowseMagazineActivity on success.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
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
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.SaveMagazineInfoTask;
import jp.co.lorvevio.android.magazine.task.worker.ContentsProviderIdBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * Also acts as the listener for cover thumbnails loaded by content-provider id, so a picture that
 * cannot be decoded clears the cover selection.
 */
public class SimpleCreateActivity extends FirebaseAppCompatActivity implements ContentsProviderIdBitmapWorkerTask.CantUseBitmapListener
{
    /**
     * Shared by every instance of this activity.
     */
    private static final Logger LOGGER = Logger.getLogger(SimpleCreateActivity.class, false);

    /** Intent parameters names for template */
    public static final String EXTRA_KEY_TEMPLATE = "extra_key_template";
    /**
     * Both extras are read in onCreate with casts; a missing magazine extra fails at
     * getTemplateId.
     */
    public static final String EXTRA_KEY_TEMPLATE_DATA = "extra_key_template_data";

    /** 画像表示に関するActivityRequestCode */
    private static final int REQUEST_COVER_ID = 0;
    /**
     * Album results come back under the *_ID codes and material results under the *_MATERIAL
     * codes; onActivityResult can bounce between the two screens while the result action is
     * "action_key_change".
     */
    private static final int REQUEST_IMAGES_ID = 1;
    private static final int REQUEST_COVER_MATERIAL = 3;
    private static final int REQUEST_IMAGES_MATERIAL = 4;

    /**
     * Pictures for every picture slot except the cover slot, in slot order; replaced wholesale by
     * each album or material result.
     */
    private ArrayList<SelectedPicture> mPics;
    /**
     * Null means no cover picked; the layout, the confirmation text and setMagazineInfo all branch
     * on this.
     */
    private SelectedPicture mCoverPic = null;

    private TemplateData mTemplateData;
    /**
     * These flags are computed once in setCreateNaviData and decide which sections are shown,
     * described in the dialog and written to the magazine.
     */
    private boolean mCoverImgFlag;
    private boolean mImgFlag;
    private boolean mTitleFlag;
    private boolean mSubTitleFlag;
    private boolean mAuthorFlag;

    /** テンプレートID */
    private String mTemplateId;

    /** マガジン */
    private Magazine mMagazine;

    /**
     * Fetched once when the class loads, from the application singleton, and shared by all
     * instances.
     */
    private static final Tracker TRACKER;
    static
    {
        TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
    }

    /**
     * Packs the magazine and its template data as Serializable extras under the keys onCreate
     * reads back.
     */
    public static Intent createIntent(Context context, Magazine mag, TemplateData templateData)
    {
        Intent intent;

        intent = new Intent(context, SimpleCreateActivity.class);
        intent.putExtra(EXTRA_KEY_TEMPLATE, mag);
        intent.putExtra(EXTRA_KEY_TEMPLATE_DATA, templateData);
        return intent;
    }

    /**
     * Order matters: the flags must be set before setLayout, and mPics must exist before
     * setImgLayout calls getSelectedPictureCount.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_create);

        // Magazineデータとテンプレートデータ取得
        mMagazine = (Magazine)getIntent().getSerializableExtra(EXTRA_KEY_TEMPLATE);
        mTemplateData = (TemplateData) getIntent().getSerializableExtra(EXTRA_KEY_TEMPLATE_DATA);
        // Template id is only used as a label in analytics events.
        mTemplateId = mMagazine.getTemplateId();

        // 素材の同期フラグを立てる
        AppUtil.saveMaterialSyncFlag(getApplicationContext(), true);

        // 項目が「ある」or「ない」をセットする
        setCreateNaviData();

        // 新しくリストを作成
        mPics = new ArrayList<SelectedPicture>();
        setLayout();
    }

    /**
     * A section counts as present only when the template enables it and its index pair points
     * inside the magazine. The cover flag is set first because getMaxPictureCount reads it: for
     * example, a template whose only picture slot is the cover gives 1 - 1 = 0 and hides the
     * picture section.
     */
    private void setCreateNaviData()
    {
        mCoverImgFlag = mTemplateData.getCreateNaviData().hasCoverImg() && hasThisImage(getCoverImgIndex());
        mTitleFlag = mTemplateData.getCreateNaviData().hasTitle() && hasThisText(getTitleIndex());
        mSubTitleFlag = mTemplateData.getCreateNaviData().hasSubtitle() && hasThisText(getSubtitleIndex());
        mAuthorFlag = mTemplateData.getCreateNaviData().hasAuthor() && hasThisText(getAuthorIndex());
        mImgFlag = getMaxPictureCount()!=0 ? true:false;
    }

    private int[] getTitleIndex()
    {
        return mTemplateData.getCreateNaviData().getTitleIndex();
    }

    private int[] getSubtitleIndex()
    {
        return mTemplateData.getCreateNaviData().getSubtitleIndex();
    }

    private int[] getCoverImgIndex()
    {
        return mTemplateData.getCreateNaviData().getCoverImgIndex();
    }

    private int[] getAuthorIndex()
    {
        return mTemplateData.getCreateNaviData().getAuthorIndex();
    }

    private String getAuthorDefaultText()
    {
        return mTemplateData.getCreateNaviData().getAuthorDefaultText();
    }

    /**
     * Index pairs are {page, picture slot}. A null pair, a page index at or past the page count,
     * or a slot index at or past that page's picture count gives false; only the upper bounds are
     * checked.
     */
    private boolean hasThisImage(int[] index)
    {
        int pageIndex;
        int picIndex;
        List<MagazinePage> pages;
        MagazinePage page;

        if (CommonUtils.isNull(index))
        {
            return false;
        }

        pageIndex = index[0];
        picIndex = index[1];

        pages = mMagazine.getAllPage();
        if (pages.size() <= pageIndex)
        {
            return false;
        }

        page = pages.get(pageIndex);
        if (page.getPictureCount() <= picIndex)
        {
            return false;
        }

        return true;
    }

    /**
     * Same check as hasThisImage, but against the page's text count; index[1] is a text slot.
     */
    private boolean hasThisText(int[] index)
    {
        int pageIndex;
        int textIndex;
        List<MagazinePage> pages;
        MagazinePage page;

        if (CommonUtils.isNull(index))
        {
            return false;
        }

        pageIndex = index[0];
        textIndex = index[1];

        pages = mMagazine.getAllPage();
        if (pages.size() <= pageIndex)
        {
            return false;
        }

        page = pages.get(pageIndex);
        if (page.getTextCount() <= textIndex)
        {
            return false;
        }

        return true;
    }

    /**
     * Every set*Layout call depends on the flags from setCreateNaviData; each one hides its
     * section when the flag is false and returns early.
     */
    private void setLayout()
    {
        // AppCompatで表示されるアクションバーの<-を表示させる。
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setCoverImgLayout();
        setImgLayout();

        setTitleLayout();
        setSubTitleLayout();
        setAuthorLayout();

        setOtherTextLayout();

        findViewById(R.id.simple_decide_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the soft keyboard before the confirmation dialog opens over the text
                // boxes.
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                onClickDecide();
            }
        });

        // Moves initial focus to the outer container.
        findViewById(R.id.simple_container).requestFocus();
    }

    /**
     * Called again after album or material results and from cantUseBitmap, so it re-binds its
     * listeners and refreshes the thumbnail from the current mCoverPic each time.
     */
    private void setCoverImgLayout()
    {
        View coverContainer;
        View coverLabelContainer;

        coverContainer = findViewById(R.id.simple_cover_container);
        coverLabelContainer = findViewById(R.id.simple_cover_label_container);

        if (!mCoverImgFlag)
        {
            coverContainer.setVisibility(View.GONE);
            coverLabelContainer.setVisibility(View.GONE);

            return;
        }

        findViewById(R.id.simple_cover_q).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickCoverImgQ();
            }
        });

        findViewById(R.id.simple_cover_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickCoverImgSelect();
            }
        });

        final ImageView icon;
        icon = (ImageView)findViewById(R.id.simple_cover_img);
        if (CommonUtils.isNull(mCoverPic))
        {
            findViewById(R.id.simple_cover_img_x).setVisibility(View.GONE);

            // No cover: clears any earlier thumbnail and hides the remove mark.
            icon.setImageBitmap(null);
        }
        else
        {
            findViewById(R.id.simple_cover_img_x).setVisibility(View.VISIBLE);

            // Material picks show a saved thumbnail file; other picks are loaded by
            // content-provider id, with this activity as the listener that clears the cover when
            // the bitmap can't be used.
            if(mCoverPic.getMode() == SelectedPicture.Mode.MATERIAL)
            {
                FilePathBitmapWorkerTask.loadBitmapAsync(getApplicationContext(),
                        AppUtil.getSaveMaterialThumbnailFilePath(getApplicationContext(),
                                mCoverPic.getMaterialId()).getPath(), icon, null,
                        new BitmapFactory.Options());
            }
            else
            {
                ContentsProviderIdBitmapWorkerTask.loadBitmapAsync(getApplicationContext(), mCoverPic.getId(), icon, null, new BitmapFactory.Options(), this);
            }

            // 共通のｘ印のイベント登録
            findViewById(R.id.simple_cover_img_x).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clears only the local selection; nothing in the magazine is written until
                    // the decide flow runs.
                    icon.setImageBitmap(null);
                    mCoverPic = null;
                    findViewById(R.id.simple_cover_img_x).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Called again after picture results to refresh the "selected of max" count.
     */
    private void setImgLayout()
    {
        View picContainer;
        View picLabelContainer;

        picContainer = findViewById(R.id.simple_pic_container);
        picLabelContainer = findViewById(R.id.simple_pic_label_container);

        if (!mImgFlag)
        {
            picContainer.setVisibility(View.GONE);
            picLabelContainer.setVisibility(View.GONE);

            return;
        }

        TextView picLabel = (TextView)findViewById(R.id.simple_pic_label);
        // The label wording depends on whether a separate cover slot exists.
        if (mCoverImgFlag)
        {
            picLabel.setText(R.string.S3903);
        }
        else
        {
            picLabel.setText(R.string.S3928);
        }

        TextView picCount = (TextView)findViewById(R.id.simple_pic_count);
        // For example, 2 picked pictures and 5 free slots fill the format as ("2", "5").
        picCount.setText(getString(R.string.S3904, String.valueOf(getSelectedPictureCount()), String.valueOf(getMaxPictureCount())));

        findViewById(R.id.simple_pic_q).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickImgQ();
            }
        });

        findViewById(R.id.simple_pic_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickImgSelect();
            }
        });
    }

    private void setTitleLayout()
    {
        View titleBox;
        View titleLabelContainer;

        titleBox = findViewById(R.id.simple_title_box);
        titleLabelContainer = findViewById(R.id.simple_title_label_container);

        if (!mTitleFlag)
        {
            titleBox.setVisibility(View.GONE);
            titleLabelContainer.setVisibility(View.GONE);

            return;
        }

        findViewById(R.id.simple_title_q).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickTitleQ();
            }
        });
    }

    private void setSubTitleLayout()
    {
        View subTitleBox;
        View subTitleLabelContainer;

        subTitleBox = findViewById(R.id.simple_sub_title_box);
        subTitleLabelContainer = findViewById(R.id.simple_sub_title_label_container);

        if (!mSubTitleFlag)
        {
            subTitleBox.setVisibility(View.GONE);
            subTitleLabelContainer.setVisibility(View.GONE);

            return;
        }

        findViewById(R.id.simple_sub_title_q).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickSubTitleQ();
            }
        });
    }

    private void setAuthorLayout()
    {
        View authorBox;
        View authorLabelContainer;

        authorBox = findViewById(R.id.simple_created_box);
        authorLabelContainer = findViewById(R.id.simple_created_label_container);

        if (!mAuthorFlag)
        {
            authorBox.setVisibility(View.GONE);
            authorLabelContainer.setVisibility(View.GONE);

            return;
        }

        // The box view itself is the EditText; it is pre-filled with the template's default author
        // text, so an untouched field still yields that text.
        EditText created;
        created = (EditText) authorBox;
        created.setText(getAuthorDefaultText());

        findViewById(R.id.simple_created_q).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickAuthorQ();
            }
        });
    }

    private void setOtherTextLayout()
    {
        TextView otherLabel;
        otherLabel = (TextView)findViewById(R.id.simple_other_label);

        /**　ほかの文字要素がない場合、ラベル変更する */
        if (!mTitleFlag && !mSubTitleFlag && !mAuthorFlag)
        {
            otherLabel.setText(R.string.S3929);
        }
        else
        {
            otherLabel.setText(R.string.S3907);
        }

        // Qボタンイベント
        findViewById(R.id.simple_other_q).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickOtherQ();
            }
        });
    }

    /**
     * Each help handler logs a SHOW_HELP event with a fixed label, then shows a guide built from
     * string resources separated by blank lines.
     */
    private void onClickCoverImgQ()
    {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SIMPLE_CREATE, Action.SHOW_HELP, "表紙の写真を選ぶ"));

        showGuideDialog("\n" + getString(R.string.S3912) + "\n\n" + getString(R.string.S3913));
    }

    private void onClickImgQ()
    {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SIMPLE_CREATE, Action.SHOW_HELP, "残りの写真を選ぶ"));

        String text;

        // Help text varies like the section label, depending on whether a cover slot exists.
        if (mCoverImgFlag)
        {
            text = "\n" + getString(R.string.S3914) + "\n\n" + getString(R.string.S3915);
        }
        else
        {
            text = "\n" + getString(R.string.S3930) + "\n\n" + getString(R.string.S3915);
        }

        showGuideDialog(text);
    }

    private void onClickTitleQ()
    {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SIMPLE_CREATE, Action.SHOW_HELP, "タイトルを決める"));

        String text;
        text = "\n" + getString(R.string.S3916) + "\n\n" + getString(R.string.S3917);

        showGuideDialog(text);
    }

    private void onClickSubTitleQ()
    {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SIMPLE_CREATE, Action.SHOW_HELP, "サブタイトルを決める"));

        String text;
        text = "\n" + getString(R.string.S3935) + "\n\n" + getString(R.string.S3934);

        showGuideDialog(text);
    }

    private void onClickAuthorQ()
    {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SIMPLE_CREATE, Action.SHOW_HELP, "作者名を決める"));

        String text;
        text = "\n" + getString(R.string.S3918) + "\n\n" + getString(R.string.S3919);

        showGuideDialog(text);
    }

    private void onClickOtherQ()
    {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SIMPLE_CREATE, Action.SHOW_HELP, "その他の文字の設定"));

        String text;

        // The same three-flag test as setOtherTextLayout, so the help matches the label shown.
        if (!mTitleFlag && !mSubTitleFlag && !mAuthorFlag)
        {
            text = "\n" + getString(R.string.S3931);
        }
        else
        {
            text = "\n" + getString(R.string.S3920);
        }

        text += "\n\n" + getString(R.string.S3921);

        showGuideDialog(text);
    }

    /**
     * Opens the album limited to one picture; when a cover already exists it is passed in so the
     * album starts with it.
     */
    private void onClickCoverImgSelect()
    {
        // Analytics 写真選択時
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SIMPLE_CREATE, Action.SELECT_GALLERY, "テンプレートID：" + mTemplateId));

        Intent intent;
        if (CommonUtils.isNull(mCoverPic))
        {
            intent = AlbumActivity.createIntent(getApplicationContext(), 1, mTemplateData.getCltId(), mTemplateData.getContentId(), true);
        }
        else
        {
            intent = AlbumActivity.createIntent(getApplicationContext(), 1, mCoverPic, mTemplateData.getCltId(), mTemplateData.getContentId(), true);
        }
        startActivityForResult(intent, REQUEST_COVER_ID);
    }

    private void onClickImgSelect()
    {
        // Analytics 写真選択時
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SIMPLE_CREATE, Action.MOVE_TO_MY_ALBUM, "テンプレートID：" + mTemplateId));

        Intent intent;
        // The limit is getMaxPictureCount, so the album cannot return more pictures than there are
        // non-cover slots; the current picks are passed in.
        intent = AlbumActivity.createIntent(getApplicationContext(), getMaxPictureCount(), mPics, mTemplateData.getCltId(), mTemplateData.getContentId(), true);
        startActivityForResult(intent, REQUEST_IMAGES_ID);
    }

    private void onClickDecide()
    {
        showConfirmDialog();
    }

    /**
     * The confirm path is what builds the magazine: an AppException thrown before the save task
     * starts is shown with isFinish true, while save-task failures go through onFailed with false.
     */
    private void showConfirmDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.S3922)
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
                .negativeText(R.string.Cancel);
        builder.show();
    }

    /**
     * Builds one paragraph per present section, each followed by a blank line, and always ends
     * with the guidance line. The cover line and the guidance line choose between the same two
     * strings S3910 and S3909: the cover line uses S3910 when no cover is picked, and the guidance
     * line uses S3910 when the radio "no" button is checked.
     */
    private String getConfirmDialogMessage()
    {
        String text;
        text = "\n";

        if (mCoverImgFlag)
        {
            if (CommonUtils.isNull(mCoverPic))
            {
                text += getString(R.string.S3923, getString(R.string.S3910)) + "\n\n";
            }
            else
            {
                text += getString(R.string.S3923, getString(R.string.S3909)) + "\n\n";
            }
        }

        if (mImgFlag)
        {
            if (mCoverImgFlag)
            {
                text += getString(R.string.S3924, String.valueOf(getSelectedPictureCount()), String.valueOf(getMaxPictureCount())) + "\n\n";
            }
            else
            {
                text += getString(R.string.S3932, String.valueOf(getSelectedPictureCount()), String.valueOf(getMaxPictureCount())) + "\n\n";
            }
        }

        if (mTitleFlag)
        {
            // The text getters substitute a full-width space for empty input, so the dialog shows
            // that rather than an empty value.
            text += getString(R.string.S3925, getTitleText()) + "\n\n";
        }

        if (mSubTitleFlag)
        {
            text += getString(R.string.S3936, getSubTitleText()) + "\n\n";
        }

        if (mAuthorFlag)
        {
            text += getString(R.string.S3926, getAuthorName()) + "\n\n";
        }

        if (isCheckedDeleteGuidance())
        {
            text += getString(R.string.S3927, getString(R.string.S3910)) + "\n";
        }
        else
        {
            text += getString(R.string.S3927, getString(R.string.S3909)) + "\n";
        }

        return text;
    }

    /**
     * True only when the "no" radio button is checked; any other choice, including none, gives
     * false. The same answer drives setGuidance.
     */
    private boolean isCheckedDeleteGuidance()
    {
        RadioGroup group = (RadioGroup)findViewById(R.id.simple_radio_group);

        if (group.getCheckedRadioButtonId() == R.id.simple_radio_no)
        {
            return true;
        }

        return false;
    }

    private void showGuideDialog(String text)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .content(text)
                .positiveText(R.string.OK);
        builder.show();
    }

    /**
     * The cover slot is held back from the free picture count: 6 slots with a cover gives 5, and
     * without a cover gives 6.
     */
    private int getMaxPictureCount()
    {
        if (mCoverImgFlag)
        {
            return mMagazine.getAllPictureCount() - 1;
        }

        return mMagazine.getAllPictureCount();
    }

    private int getSelectedPictureCount()
    {
        return mPics.size();
    }

    /**
     * The progress dialog is shown before the synchronous magazine setup and dismissed on every
     * exit path: when setup throws, on save success and on save failure.
     */
    private void startCreateMagazine() throws AppException
    {
        final ProgressDialog progressDialog = createProgressDialog();
        progressDialog.show();

        // マガジン情報設定
        try
        {
            setMagazineInfo();
        }
        catch (AppException e)
        {
            progressDialog.dismiss();
            // Rethrown so showConfirmDialog's catch reports the error and finishes the activity.
            throw e;
        }

        SaveMagazineInfoTask saveTask = new SaveMagazineInfoTask(getApplicationContext(), null, new EventListener<Magazine>()
        {
            @Override
            public void onSuccess(Magazine magazine)
            {
                progressDialog.dismiss();

                // The saved magazine from the task is passed on, not mMagazine.
                SimpleCreateActivity.this.startActivity(BrowseMagazineActivity.createIntent(getApplicationContext(), magazine, "select_temp",null));
            }

            @Override
            public void onFailed(BaseAppException e)
            {
                progressDialog.dismiss();
                handleError(R.string.ErrMsg, e, false);
            }
        });
        // Runs asynchronously; the listener callbacks above finish the flow.
        saveTask.execute(mMagazine);
    }

    /**
     * Edits mMagazine in place. The order of steps matters: setGuidance may blank every text slot,
     * and the title, subtitle and author are written afterwards so the user's entries overwrite
     * the blanks.
     */
    private void setMagazineInfo() throws AppException
    {
        // The id is the current time in milliseconds as a decimal string.
        mMagazine.setId(String.valueOf(System.currentTimeMillis()));

        // ラベルに作成日を設定
        String dateStr = DateFormat.getDateInstance().format(new Date());
        // The label is today's date in the default locale's date format.
        mMagazine.setLabel(dateStr);

        // 写真設定
        setPhotos();

        // 表紙
        if (mCoverImgFlag && !CommonUtils.isNull(mCoverPic))
        {
            // Runs only when the template has a valid cover slot, so setCoverPhoto's page and slot
            // lookups stay in range.
            setCoverPhoto();
        }

        // ガイダンス設定
        setGuidance();

        // タイトル設定
        if (mTitleFlag)
        {
            setTitle(getTitleText());
        }

        // サブタイトル設定
        if (mSubTitleFlag)
        {
            setSubTitle(getSubTitleText());
        }

        // 作者名設定
        if (mAuthorFlag)
        {
            setAuthor(getAuthorName());
        }
    }

    /**
     * Returns a single full-width space when the box has no text, so a text slot is never written
     * with an empty string; the two getters below do the same for their boxes.
     */
    private String getTitleText()
    {
        String text;
        EditText textBox = (EditText)findViewById(R.id.simple_title_box);

        Editable editable = textBox.getText();
        if (CommonUtils.isNull(editable))
        {
            return "　";
        }
        text = editable.toString();

        if (CommonUtils.isEmpty(text))
        {
            return "　";
        }

        return text;
    }

    private String getSubTitleText()
    {
        String text;
        EditText textBox = (EditText)findViewById(R.id.simple_sub_title_box);

        Editable editable = textBox.getText();
        if (CommonUtils.isNull(editable))
        {
            return "　";
        }
        text = editable.toString();

        if (CommonUtils.isEmpty(text))
        {
            return "　";
        }

        return text;
    }

    private String getAuthorName()
    {
        String text;
        EditText textBox = (EditText)findViewById(R.id.simple_created_box);

        Editable editable = textBox.getText();
        if (CommonUtils.isNull(editable))
        {
            return "　";
        }
        text = editable.toString();

        if (CommonUtils.isEmpty(text))
        {
            return "　";
        }

        return text;
    }

    /**
     * Distributes mPics over the magazine's picture slots page by page in order, skipping the slot
     * named by the cover index. For example, with pages of 2 and 3 slots, cover at {0,0} and 3
     * pictures: slot {0,1} gets picture 0, and {1,0} and {1,1} get pictures 1 and 2, after which
     * the loop stops. An AppException from the picture setters propagates to startCreateMagazine.
     */
    private void setPhotos() throws AppException
    {
        if (CommonUtils.isNull(mPics) || mPics.isEmpty())
        {
            return;
        }

        int photoIndex;
        int picIndex;
        List<MagazinePage> pages;
        MagazinePage page;
        MagazinePicture magPic;
        SelectedPicture selPic;
        int[] bitmapSize;
        int exifDegree;

        // Drops unusable pictures from mPics itself before placing, so later pictures move up to
        // fill the slots.
        deleteCantUse();

        // 写真
        photoIndex = 0;
        pages = mMagazine.getAllPage();
        for (int index=0; index<pages.size(); ++index)
        {
            page = pages.get(index);

            // All pictures are placed; the remaining pages keep their template pictures.
            if (photoIndex >= mPics.size())
            {
                return;
            }

            for (picIndex=0; picIndex<page.getPictureCount() && photoIndex<mPics.size(); ++picIndex)
            {
                // 表紙の写真枠は飛ばす
                if (!CommonUtils.isNull(getCoverImgIndex()) && getCoverImgIndex()[0]==index && getCoverImgIndex()[1]==picIndex)
                {
                    continue;
                }

                magPic = page.getPicture(picIndex);

                selPic = mPics.get(photoIndex);
                if(selPic.getMode() == SelectedPicture.Mode.MATERIAL)
                {
                    // Materialを代入
                    magPic.setMaterialId(selPic.getMaterialId(), true);
                }
                else
                {
                    // Device pictures store the EXIF rotation with the resource id, and
                    // calculateDefaultScale later uses it.
                    exifDegree = ImageUtil.getExifDegree(getApplicationContext(), selPic.getId());
                    magPic.setResId(selPic.getId(), selPic.getModifiedDate(), exifDegree, true);
                }

                bitmapSize = magPic.getBitmapSize(getApplicationContext(), mMagazine.getReduceRatio());
                // A default scale is computed only when the slot has none, so an existing scale is
                // kept.
                if (CommonUtils.isNull(magPic.getScale()))
                {
                    magPic.setScale(ImageUtil.calculateDefaultScale(bitmapSize[0], bitmapSize[1], magPic.getRect(), magPic.getExifDegree()));
                }

                ++photoIndex;
            }
        }
    }

    /**
     * Uses the iterator's remove so that entries can be dropped while looping without a
     * ConcurrentModificationException.
     */
    private void deleteCantUse()
    {
        if (CommonUtils.isNull(mPics) || mPics.isEmpty())
        {
            return;
        }

        for (Iterator<SelectedPicture> it=mPics.iterator(); it.hasNext();)
        {
            if (!it.next().canUsePicture(getApplicationContext()))
            {
                it.remove();
            }
        }
    }

    /**
     * Only called when mCoverImgFlag is set, which required hasThisImage to pass, so the page and
     * slot indices are in range. It mirrors one step of setPhotos for the single cover slot.
     */
    private void setCoverPhoto() throws AppException
    {
		if (CommonUtils.isNull(getCoverImgIndex()))
		{
			return;
		}

        int pageIndex;
        int picIndex;
        List<MagazinePage> pages;
        MagazinePage page;
        MagazinePicture magPic;

        pages = mMagazine.getAllPage();

        pageIndex = getCoverImgIndex()[0];
        picIndex = getCoverImgIndex()[1];

        page = pages.get(pageIndex);

        magPic = page.getPicture(picIndex);
        if(mCoverPic.getMode() == SelectedPicture.Mode.MATERIAL)
        {
            // Materialを代入
            magPic.setMaterialId(mCoverPic.getMaterialId(), true);
        }
        else
        {
            magPic.setResId(
                    mCoverPic.getId(), mCoverPic.getModifiedDate(),
                    ImageUtil.getExifDegree(getApplicationContext(), mCoverPic.getId()), true);
        }

        int[] bitmapSize;
        // 表示倍率をセット
        bitmapSize = magPic.getBitmapSize(getApplicationContext(), mMagazine.getReduceRatio());
        if (CommonUtils.isNull(magPic.getScale()))
        {
            magPic.setScale(
                ImageUtil.calculateDefaultScale(
                    bitmapSize[0],
                    bitmapSize[1],
                    magPic.getRect(),
                    magPic.getExifDegree()));
        }
    }

    /**
     * When the "no" option is checked, every text slot on every page is set to a full-width space;
     * otherwise the template texts stay.
     */
    private void setGuidance()
    {
        if (!isCheckedDeleteGuidance())
        {
            return;
        }

        List<MagazinePage> pages;
        pages = mMagazine.getAllPage();

        for (MagazinePage page : pages)
        {
            for (int index=0; index<page.getTextCount(); ++index)
            {
                page.getText(index).setText("　");
            }
        }
    }

    /**
     * The null check guards direct calls; through setMagazineInfo this runs only when mTitleFlag
     * is set, so the pair was already bounds-checked. setSubTitle and setAuthor follow the same
     * pattern.
     */
    private void setTitle(String title)
    {
		if (CommonUtils.isNull(getTitleIndex()))
		{
			return;
		}

        int pageIndex;
        int textIndex;

        pageIndex = getTitleIndex()[0];
        textIndex = getTitleIndex()[1];

        setText(title, pageIndex, textIndex);
    }

    private void setSubTitle(String title)
    {
        if (CommonUtils.isNull(getSubtitleIndex()))
        {
            return;
        }

        int pageIndex;
        int textIndex;

        pageIndex = getSubtitleIndex()[0];
        textIndex = getSubtitleIndex()[1];

        setText(title, pageIndex, textIndex);
    }

    private void setAuthor(String author)
    {
		if (CommonUtils.isNull(getAuthorIndex()))
		{
			return;
		}

        int pageIndex;
        int textIndex;

        pageIndex = getAuthorIndex()[0];
        textIndex = getAuthorIndex()[1];

        setText(author, pageIndex, textIndex);
    }

    /**
     * Does not check bounds itself; callers pass index pairs already validated by hasThisText.
     */
    private void setText(String text, int pageIndex, int textIndex)
    {
        List<MagazinePage> pages;
        MagazinePage page;

        pages = mMagazine.getAllPage();
        page = pages.get(pageIndex);
        page.getText(textIndex).setText(text);
    }

    private ProgressDialog createProgressDialog()
    {
        return AppUtil.createProgressDialog(this, null);
    }

    /**
     * Shows an alert that finishes the activity when isFinish is true, reports the exception to
     * analytics, then hands it to errFire.
     */
    private void handleError(int messageId, BaseAppException e, boolean isFinish)
    {
        AppUtil.showAlertDialog(this, getString(messageId), e, isFinish);

        TRACKER.send(Report.exception(e));
        errFire(e);
    }

    /**
     * Only the cover thumbnail load registers this listener, so whichever id is reported, the
     * cover selection is cleared and the cover section is rebuilt with no picture.
     */
    @Override
    public final void cantUseBitmap(long id)
    {
        handleError(R.string.PhotoErrMsg, new AppException(ErrorCode.E010803), false);

        mCoverPic = null;
        setCoverImgLayout();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks leave the current selections unchanged.
        if (resultCode != RESULT_OK)
        {
            return;
        }

        switch (requestCode)
        {
            case REQUEST_COVER_ID:
            {
                ArrayList<SelectedPicture> pics = (ArrayList<SelectedPicture>)data.getSerializableExtra("extra_key_return_pics");
                // With "action_key_change" the user switches from the album to the material
                // screen. The album's pick, or null, is kept as the cover, but the material screen
                // opens with an empty list.
                if (!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_key_change")) {
                    mCoverPic = !CommonUtils.isNull(pics) && !pics.isEmpty() ? pics.get(0) : null;
                    Intent intent;
                    intent = MaterialActivity.createIntent(getApplicationContext(), 1, new ArrayList<SelectedPicture>(), mTemplateData.getCltId(), mTemplateData.getContentId());
                    startActivityForResult(intent, REQUEST_COVER_MATERIAL);
                } else {
                    if (!CommonUtils.isNull(pics) && !pics.isEmpty()) {
                        mCoverPic = pics.get(0);
                    } else {
                        mCoverPic = null;
                    }

                    // A normal album return takes the first returned picture as the cover, or
                    // clears it when none came back.
                    setCoverImgLayout();
                }
                break;
            }

            case REQUEST_COVER_MATERIAL:{
                ArrayList<SelectedPicture> pics = (ArrayList<SelectedPicture>)data.getSerializableExtra("extra_key_return_pics");
                // Switching back from materials reopens the album, pre-selecting the material pick
                // when there is one.
                if (!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_key_change")) {
                    Intent intent;
                    if (!CommonUtils.isNull(pics) && !pics.isEmpty()) {
                        mCoverPic = pics.get(0);
                        intent = AlbumActivity.createIntent(getApplicationContext(), 1, pics,mTemplateData.getCltId(), mTemplateData.getContentId(), true);
                    }else{
                        mCoverPic = null;
                        intent = AlbumActivity.createIntent(getApplicationContext(), 1, mTemplateData.getCltId(), mTemplateData.getContentId(), true);
                    }
                    startActivityForResult(intent, REQUEST_COVER_ID);
                }else {
                    if (!CommonUtils.isNull(pics) && !pics.isEmpty()) {
                        mCoverPic = pics.get(0);
                    } else {
                        mCoverPic = null;
                    }

                    setCoverImgLayout();
                }
                break;}

            case REQUEST_IMAGES_ID:
            {
                // The returned list replaces mPics whether the user switches screens or finishes,
                // so the count shown by setImgLayout matches the latest screen's selection.
                mPics = (ArrayList<SelectedPicture>)data.getSerializableExtra("extra_key_return_pics");
                if (!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_key_change")) {
                    Intent intent;
                    // The material screen gets the same slot limit and the current picks.
                    intent = MaterialActivity.createIntent(getApplicationContext(), getMaxPictureCount(), mPics, mTemplateData.getCltId(), mTemplateData.getContentId());
                    startActivityForResult(intent, REQUEST_IMAGES_MATERIAL);
                }else{setImgLayout();}
                break;
            }

            case REQUEST_IMAGES_MATERIAL:{
                mPics = (ArrayList<SelectedPicture>)data.getSerializableExtra("extra_key_return_pics");
                if (!CommonUtils.isNull(data.getAction()) && data.getAction().equals("action_key_change")) {
                    Intent intent = AlbumActivity.createIntent(getApplicationContext(), getMaxPictureCount(), mPics, mTemplateData.getCltId(), mTemplateData.getContentId(), true);
                    startActivityForResult(intent, REQUEST_IMAGES_ID);
                }else{setImgLayout();}
                break;}

            default:
                break;
        }
    }

    /**
     * Returns true for every item, including ones not handled here.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // 以下に各メニューをクリックしたときの処理
        switch (item.getItemId())
        {
            // ホーム/戻るボタン
            case android.R.id.home:
            {
                // Analytics アクションバーを選択
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SIMPLE_CREATE, Action.BACK_TO_TOP, "アクションバー"));

                // The home button logs the event and leaves through AppUtil.backToHome instead of
                // the default up navigation.
                AppUtil.backToHome(this);
                break;
            }

            default:
                break;
        }

        return true;
    }

    @Override
    protected final void onResume()
    {
        super.onResume();
    }
}
