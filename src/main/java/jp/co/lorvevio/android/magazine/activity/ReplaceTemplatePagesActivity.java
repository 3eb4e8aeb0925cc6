/*
 * Lets the user swap the template pages shown on the two facing sides of a magazine spread for
 * alternative template pages, then returns the edited magazine to the caller. Setup reads the
 * magazine, page index and edit target from the launching Intent, loads the template, and works
 * out which two page indices face each other and whether they form a spread pair. A background
 * task then builds thumbnail lists for the left side, the right side and spread pairs, and the UI
 * is filled in once it finishes. mNowPage marks the active side: preview clicks switch it, and
 * thumbnail selections update that side's chosen page number and preview. Confirming rebuilds the
 * changed pages from template metadata, carries photos over, saves them when editing magazine
 * data, and returns the changed indices as the result.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.dao.TemplateMetaDao;
import jp.co.lorvevio.android.magazine.dao.TemplatePageConfDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.task.worker.UnobfuscatedBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.task.worker.UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.util.SpreadUtil;
import jp.co.lorvevio.android.magazine.view.ReplaceTemplatePagesView;
import jp.co.lorvevio.android.magazine.view.ReplaceTemplatePagesView.OnSelectedReplacePageListener;
import jp.co.lorvevio.android.magazine.view.ReplaceTemplatePagesView.ReplaceTemplatePicture;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePageConf;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture.Mode;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * テンプレートの画像の差し替え画面
 */
public class ReplaceTemplatePagesActivity extends FirebaseAppCompatActivity implements OnSelectedReplacePageListener {

    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(ReplaceTemplatePagesActivity.class, false);
    /** Tracker */
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
    /** Intent ExtraKey 編集対象 */
    private static final String EXTRA_KEY_FOR_EDIT = "extra_key_for_edit";
    /** Intent ExtraKey ページインデックス */
    private static final String EXTRA_KEY_INDEX = "extra_key_index";
    /** Intent ExtraKey 編集後Magazine */
    public static final String EXTRA_KEY_MAGAZINE = "extra_key_magazine";
    /** Intent ExtraKey 変更されたページインデックスリスト */
    public static final String EXTRA_KEY_CHANGED_INDEX_LIST = "extra_key_changed_index_list";
    /** Intent ExtraKey 見開きレイアウトに変更したか */
    public static final String EXTRA_KEY_CHANGED_TO_SPREAD = "extra_key_changed_to_spread";
    /** 画像 サンプルサイズ */
    private static final int SAMPLE_SIZE = 2;
    /** 画像 サンプルサイズ(小さめ) */
    private static final int SAMPLE_SIZE_SMALL = 3;

    /**
     * Placeholder bitmap that the preview ImageViews show while page images load.
     * createPlaceHolder allocates it once, at the first computed preview size, and every later
     * preview load reuses it, including reloads after a thumbnail selection.
     */
    private Bitmap mPreviewHolder = null;
    /** ページ番号 */
    private int mPageIndex;
    /** 左ページ番号 */
    private int mLeftPageIndex;
    /** 右ページ番号 */
    private int mRightPageIndex;
    /** マガジン */
    private Magazine mMagazine;
    /** テンプレートデータ */
    private TemplateData mTemplateData;
    /** 現在選択されている差し替えページ */
    private NowPage mNowPage;

    /** 左ページ一覧画像 */
    private List<ReplaceTemplatePicture> mLeftPictures;
    /** 右ページ一覧画像 */
    private List<ReplaceTemplatePicture> mRightPictures;
    /** 見開きページ一覧画像 */
    private List<List<ReplaceTemplatePicture>> mSpreadPictures;
    /** 左現在ページ No. */
    private int mLeftNowPageNo;
    /** 右現在ページ No. */
    private int mRightNowPageNo;
    /** 見開きページ現在ページ No. */
    private List<Integer> mSpreadNowPageNo;
    /** 見開きページ indexリスト */
    private List<Integer> mSpreadPageIndex;
    /** 見開きスプレッドレイアウトに変更するか */
    private boolean mIsSpreadLayout;
    /** 編集対象 */
    private ForEdit mForEdit;
    /** ProgressDialog */
    private ProgressDialog mProgress;

    /**
     * 差し替えページ 編集対象 定義
     *
     */
    public enum ForEdit {
        /** テンプレ情報 */
        TEMPLATE,
        /** マガジンデータファイル */
        MAGDATA,
    }

    /**
     * 現在選択されているページ
     *
     */
    private enum NowPage {
        /** 左 */
        LEFT,
        /** 右 */
        RIGHT;
    }

    /**
     * 画像リスト設定
     *
     */
    private interface GetPicturesListTaskListener {
        /**
         * 成功
         * @param leftPictures LeftPictures
         * @param rightPictures RightPictures
         * @param spreadPictures SpreadPictures
         */
        void onSuccess(List<ReplaceTemplatePicture> leftPictures, final List<ReplaceTemplatePicture> rightPictures,
                final List<List<ReplaceTemplatePicture>> spreadPictures);

        /**
         * 失敗
         * @param ex Exception
         */
        void onFailed(BaseAppException ex);
    }

    /**
     * 画像リスト設定タスク
     *
     */
    private class GetPicturesListTask extends AsyncTask<Void, Void, Void> {

        /** LeftPictures */
        private List<ReplaceTemplatePicture> mLeft;
        /** RightPictures */
        private List<ReplaceTemplatePicture> mRight;
        /** SpreadPictures */
        private List<List<ReplaceTemplatePicture>> mSpread;
        /** テンプレートID */
        private String mTmpId;
        /** 左ページインデックス */
        private int mLeftIndex;
        /** 右ページインデックス */
        private int mRightIndex;
        /** リスナ */
        private GetPicturesListTaskListener mListener;
        /** Exception */
        private BaseAppException mException = null;

        /**
         * コンストラクタ
         * @param id テンプレートID
         * @param left 左インデックス
         * @param right 右インデックス
         * @param listener 呼び出し元リスナ
         */
        private GetPicturesListTask(String id, int left, int right, GetPicturesListTaskListener listener) {
            // Only the template id and the two side indices are captured here. The spread list is
            // built from the activity's mPageIndex and mTemplateData when the task runs, so those
            // fields must already be set before execute is called.
            this.mTmpId = id;
            this.mLeftIndex = left;
            this.mRightIndex = right;
            this.mListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only IllegalTemplateException is caught. It is kept in mException so the outcome is
            // reported in onPostExecute on the UI thread rather than from the worker thread. If
            // loading the left list throws, the right and spread lists are not built and stay
            // null.
            try {
                mLeft = getPicturesList(mTmpId, mLeftIndex);
                // Each side lists its own page first, followed by that position's alternative
                // template pages. The spread list that follows depends on the binding-aware page
                // pairing in SpreadUtil.
                mRight = getPicturesList(mTmpId, mRightIndex);
                // 当ページの見開きページ一覧を取得する
                mSpread = getSpreadPicturesList(mTmpId, mPageIndex);
            } catch (IllegalTemplateException e) {
                mException = e;
            }
            // The task carries no result value; the lists and any exception are handed over
            // through the task's fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Success is judged only by whether an exception was captured. On success all three
            // lists go to the listener; the spread list may be empty when the template has no
            // spread pages.
            if (CommonUtils.isNull(mException)) {
                mListener.onSuccess(mLeft, mRight, mSpread);
            } else {
                mListener.onFailed(mException);
            }
        }
    }

    /**
     * 起動用Intent生成
     * @param context Context
     * @param magazine マガジン
     * @param index ページインデックス
     * @param forEdit 編集対象
     * @return Intent
     */
    public static Intent createIntent(final Context context, final Magazine magazine, final int index, final ForEdit forEdit) {
        // The magazine and the ForEdit value travel as Serializable extras and are read back in
        // getData. The index falls back to 0 there if the extra is absent.
        final Intent intent = new Intent(context, ReplaceTemplatePagesActivity.class);
        intent.putExtra(EXTRA_KEY_MAGAZINE, magazine);
        intent.putExtra(EXTRA_KEY_INDEX, index);
        intent.putExtra(EXTRA_KEY_FOR_EDIT, forEdit);
        return intent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replace_template_pages);
        // init runs after setContentView because every later step looks up views by id from this
        // layout.
        init();
    }

    /**
     * 初期化
     */
    private void init() {
        // getData must run before getTemplateData, which looks up the template by the magazine's
        // template id. A failure shows the error dialog through handleError with the exit flag
        // set, and setup stops before any page work starts.
        try {
            getData();
            mTemplateData = getTemplateData();
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
            return;
        }
        // Fills mLeftPageIndex, mRightPageIndex and mSpreadPageIndex. The task below is
        // constructed with the first two, and afterGetPicturesInit reads the third.
        getLeftRightIndex();

        // An existing dialog is reused. It stays up until afterGetPicturesInit or onFailed
        // dismisses it and clears the field.
        if (CommonUtils.isNull(mProgress)) {
            mProgress = AppUtil.createProgressDialog(this, null);
        }
        mProgress.show();

        final GetPicturesListTaskListener listener = new GetPicturesListTaskListener() {

            @Override
            public void onSuccess(final List<ReplaceTemplatePicture> leftPictures, final List<ReplaceTemplatePicture> rightPictures,
                    List<List<ReplaceTemplatePicture>> spreadPictures) {
                // The lists are stored in fields first because afterGetPicturesInit and later
                // setThumbnailView calls read them from there, not from these parameters.
                mLeftPictures = leftPictures;
                mRightPictures = rightPictures;
                mSpreadPictures = spreadPictures;

                try {
                    afterGetPicturesInit();
                } catch (AppException | IllegalTemplateException e) {
                    handleError(R.string.ErrMsg, e, true);
                }
            }

            @Override
            public void onFailed(BaseAppException ex) {
                // On failure the dialog is closed and cleared. The task's exception is replaced by
                // a fixed ErrorCode.E015101 AppException, and handleTemplateError deletes the
                // template folder before showing the template error.
                mProgress.dismiss();
                mProgress = null;
                handleTemplateError(new AppException(ErrorCode.E015101));
            }
        };

        final GetPicturesListTask task = new GetPicturesListTask(mMagazine.getTemplateId(), mLeftPageIndex, mRightPageIndex, listener);
        // The task loads the page lists and decodes thumbnail sources off the UI thread; its
        // listener then runs on the UI thread.
        task.execute();
    }

    /**
     * 画像リスト取得後 初期化
     * @throws IllegalTemplateException テンプレートエラー
     * @throws AppException App Exception
     */
    private void afterGetPicturesInit() throws AppException, IllegalTemplateException {
        // The order matters here. The active side must be known before the preview bars and the
        // thumbnail strip are set up, and the current page numbers must be read from the magazine
        // before setPreview loads their images.
        mNowPage = getDefaultNowPage();
        mLeftNowPageNo = mMagazine.getPage(mLeftPageIndex).getNowPage();
        mRightNowPageNo = mMagazine.getPage(mRightPageIndex).getNowPage();
        mSpreadNowPageNo = new ArrayList<Integer>();
        // mSpreadPageIndex holds either zero or exactly two entries, so get(1) exists whenever it
        // is non-empty. For covers no spread pair is recorded, and mSpreadNowPageNo stays empty.
        if (mSpreadPageIndex.size() != 0) {
            mSpreadNowPageNo.add(mMagazine.getPage(mSpreadPageIndex.get(0)).getNowPage());
            mSpreadNowPageNo.add(mMagazine.getPage(mSpreadPageIndex.get(1)).getNowPage());
        }
        setPageNo();
        setPreview();
        setPreviewOnClick();
        setThumbnailView();
        setDecideOnClick();

        // プログレスダイアログが表示されていたら閉じる
        if (!CommonUtils.isNull(mProgress) && mProgress.isShowing()) {
            // The dialog is dismissed only if it is still showing. The field is cleared so that a
            // later init creates a fresh dialog.
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * 左右ページインデックスを取得する
     */
    private void getLeftRightIndex() {
        // 偶数/奇数ページ判定
        final boolean isEven = (mPageIndex % 2) == 0;
        // lastIndex pairs each cover with the back cover. Example with binding 1 and 8 pages:
        // index 0 gives left 7 and right 0. Index 3 (odd) gives left 3, right 4 and spread [3, 4].
        // Index 4 (even) also gives left 3, right 4.
        final int pageNum = mMagazine.getPageNum();
        final int lastIndex = pageNum - 1;
        mSpreadPageIndex = new ArrayList<Integer>();

        // Binding 1 places even inner indices on the right. Only inner pages record a spread pair,
        // always stored in left-then-right order.
        if (mTemplateData.getBinding() == 1) {
            if (mPageIndex == 0) { // 先頭ページは右
                mLeftPageIndex = lastIndex;
                mRightPageIndex = mPageIndex;
            } else if (mPageIndex == lastIndex) { // 後ろ表紙
                mLeftPageIndex = mPageIndex;
                mRightPageIndex = 0;
            } else if (isEven) {
                mLeftPageIndex = mPageIndex - 1;
                mRightPageIndex = mPageIndex;
                mSpreadPageIndex.add(mLeftPageIndex);
                mSpreadPageIndex.add(mRightPageIndex);
            } else {
                mLeftPageIndex = mPageIndex;
                mRightPageIndex = mPageIndex + 1;
                mSpreadPageIndex.add(mLeftPageIndex);
                mSpreadPageIndex.add(mRightPageIndex);
            }
        } else {
            // For the other binding, even inner indices sit on the left. With 8 pages, index 3
            // gives left 4, right 3 and spread [4, 3]; index 0 gives left 0, right 7.
            if (mPageIndex == 0) { // 先頭ページは左
                mLeftPageIndex = mPageIndex;
                mRightPageIndex = lastIndex;
            } else if (mPageIndex == lastIndex) { // 後ろ表紙
                mLeftPageIndex = 0;
                mRightPageIndex = mPageIndex;
            } else if (isEven) {
                mLeftPageIndex = mPageIndex;
                mRightPageIndex = mPageIndex - 1;
                mSpreadPageIndex.add(mLeftPageIndex);
                mSpreadPageIndex.add(mRightPageIndex);
            } else {
                mLeftPageIndex = mPageIndex + 1;
                mRightPageIndex = mPageIndex;
                mSpreadPageIndex.add(mLeftPageIndex);
                mSpreadPageIndex.add(mRightPageIndex);
            }
        }
    }

    /**
     * 渡されるデータのインスタンス化等
     */
    private void getData() {
        final Intent intent = getIntent();
        // The edit target decides which confirmation message is shown and whether changed pages
        // are saved by rewriteMagazine.
        mForEdit = (ForEdit) intent.getSerializableExtra(EXTRA_KEY_FOR_EDIT);
        mPageIndex = intent.getIntExtra(EXTRA_KEY_INDEX, 0);
        mMagazine = (Magazine) intent.getSerializableExtra(EXTRA_KEY_MAGAZINE);
    }

    /**
     * Picturesリスト取得
     * @param id テンプレートID
     * @param index ページインデックス
     * @return Picturesリスト
     */
    private List<ReplaceTemplatePicture> getPicturesList(final String id, final int index) throws IllegalTemplateException {

        // Options are the alternative template page numbers allowed at this position; null is
        // treated as empty, so only the page itself is listed. The first entry is always the
        // page's own index, flagged true, and is not guarded, so a failure on it propagates to the
        // task.
        final List<Integer> options = new TemplatePageConfDao(getApplicationContext()).getPageConf(id, index).getOptions();
        final List<Integer> optionLists = CommonUtils.isNull(options) ? new ArrayList<Integer>() : options;
        final List<ReplaceTemplatePicture> pictures = new ArrayList<ReplaceTemplatePicture>();
        // 初期ページも表示対象とするためaddする
        pictures.add(new ReplaceTemplatePicture(index, new UnobfuscatedBitmap(getTemplatePagePath(index), getOption(SAMPLE_SIZE_SMALL)),
                getPictureCount(index), true));

        // An option that fails to load is reported to the tracker and errFire and then skipped.
        // The returned list can therefore hold fewer than options + 1 entries.
        for (int thumbIndex : optionLists) {
            try {
                pictures.add(new ReplaceTemplatePicture(thumbIndex,
                        new UnobfuscatedBitmap(getTemplatePagePath(thumbIndex), getOption(SAMPLE_SIZE_SMALL)), getPictureCount(thumbIndex),
                        false));
            } catch (IllegalTemplateException e) {
                TRACKER.send(Report.exception(e));
                errFire(e);
            }
        }

        return pictures;
    }

    /**
     * 見開きのPageのリスト取得
     * @param id テンプレートID
     * @param index ページインデックス
     * @return Picturesリスト
     */
    private List<List<ReplaceTemplatePicture>> getSpreadPicturesList(final String id, final int index) throws IllegalTemplateException {
        // leftIndex and rightIndex are the two pages of the spread containing index, as resolved
        // by SpreadUtil from the template's binding. A null spread configuration means the
        // template has no spread pages, so an empty list is returned.
        final List<List<ReplaceTemplatePicture>> spreadPictures = new ArrayList<List<ReplaceTemplatePicture>>();
        final int leftIndex = SpreadUtil.getLeftPage(index, mTemplateData); // 見開きレイアウトの左ページ
        final int rightIndex = SpreadUtil.getRightPage(index, mTemplateData); // 見開きレイアウトの右ページ
        final List<MagazinePageConf> pageConf = new TemplatePageConfDao(getApplicationContext()).getSpreadPage(id, false); // 見開きテンプレート取得
        if (CommonUtils.isNull(pageConf)) { // 見開きテンプレートが無いので次なし
            return spreadPictures;
        }
        List<List<Integer>> spreadOptionLists = new ArrayList<List<Integer>>();
        // Each spread page configuration contributes its list of page numbers. SpreadUtil then
        // narrows these to the pairs usable at this index, each as [left, right].
        for (int i = 0; i < pageConf.size(); i++) {
            List<Integer> spreadPage = pageConf.get(i).getSpreadPage();
            spreadOptionLists.add(spreadPage);
        }

        // レイアウトから一覧表示用のリスト作成
        final List<List<Integer>> availabaleOptionList = SpreadUtil.getSpreadPageFromLayout(getApplicationContext(), mTemplateData, index,
                spreadOptionLists);
        // 左右のページを一組ずつ追加する
        List<ReplaceTemplatePicture> tmpSpreadPictureList = new ArrayList<ReplaceTemplatePicture>();

        // Each usable pair becomes one two-picture list, left first. Picture counts come from the
        // spread's own left and right pages, not from the option page numbers. A pair that throws
        // IllegalTemplateException is reported and not added.
        for (int i = 0; i < availabaleOptionList.size(); i++) {
            try {
                tmpSpreadPictureList.add(new ReplaceTemplatePicture(availabaleOptionList.get(i).get(0), new UnobfuscatedBitmap(
                        getTemplatePagePath(availabaleOptionList.get(i).get(0)), getOption(SAMPLE_SIZE_SMALL)), getPictureCount(leftIndex), false));
                tmpSpreadPictureList.add(new ReplaceTemplatePicture(availabaleOptionList.get(i).get(1), new UnobfuscatedBitmap(
                        getTemplatePagePath(availabaleOptionList.get(i).get(1)), getOption(SAMPLE_SIZE_SMALL)), getPictureCount(rightIndex), false));
                spreadPictures.add(tmpSpreadPictureList);
                tmpSpreadPictureList = new ArrayList<ReplaceTemplatePicture>();
            } catch (IllegalTemplateException e) {
                TRACKER.send(Report.exception(e));
                errFire(e);
            }
        }
        return spreadPictures;
    }

    /**
     * デフォルトで選択されるページを取得する
     * @return デフォルトで選択されるページ
     */
    private NowPage getDefaultNowPage() {
        // 偶数/奇数ページ判定
        final boolean isEven = (mPageIndex % 2) == 0;
        // The initially active side is the side that holds mPageIndex in getLeftRightIndex for
        // inner pages. Binding 0 with even index 4 gives LEFT, matching left 4; binding 1 with
        // index 4 gives RIGHT, matching right 4.
        if (mTemplateData.getBinding() == 0) {
            return isEven ? NowPage.LEFT : NowPage.RIGHT;
        } else {
            return isEven ? NowPage.RIGHT : NowPage.LEFT;
        }
    }

    /**
     * ページ番号の設定
     */
    private void setPageNo() {
        // Labels are 1-based. Index 0 becomes page 1 and gets the S5109 label, the last index gets
        // S5110, and all other pages get S5103 formatted with the number. Example with 8 pages and
        // binding 1 at index 0: left 7 becomes 8 and uses S5110, while right 0 uses S5109.
        final int count = mMagazine.getPageNum();
        final int leftPageNum = (mLeftPageIndex + 1);
        final int rightPageNum = (mRightPageIndex + 1);
        String leftPageNo;
        if (leftPageNum == 1) {
            leftPageNo = getString(R.string.S5109);
        } else if (leftPageNum == count) {
            leftPageNo = getString(R.string.S5110);
        } else {
            leftPageNo = getString(R.string.S5103, String.valueOf(leftPageNum));
        }

        String rightPageNo;
        if (rightPageNum == 1) {
            rightPageNo = getString(R.string.S5109);
        } else if (rightPageNum == count) {
            rightPageNo = getString(R.string.S5110);
        } else {
            rightPageNo = getString(R.string.S5103, String.valueOf(rightPageNum));
        }

        final TextView leftPageNoText = (TextView) findViewById(R.id.replace_template_pages_img_left_pageno);
        leftPageNoText.setText(leftPageNo);
        final TextView rightPageNoText = (TextView) findViewById(R.id.replace_template_pages_img_right_pageno);
        rightPageNoText.setText(rightPageNo);
    }

    /**
     * サムネイルの設定
     * 一覧画像生成後呼び出し
     */
    private void setThumbnailView() throws AppException, IllegalTemplateException {
        // The strip is re-registered with this activity as its selection listener each time it is
        // rebuilt. The spread page configuration is fetched again here, not cached from the task.
        final ReplaceTemplatePagesView view = (ReplaceTemplatePagesView) findViewById(R.id.replace_template_pages_horizontal_grid);
        view.setOnSelectedReplacePageListener(this);
        final List<MagazinePageConf> pageConf = new TemplatePageConfDao(getApplicationContext()).getSpreadPage(mTemplateData.getTemplateId(),
                false); // 見開きテンプレート取得

        // 見開きレイアウト ＆ スプレッドレイアウト
        if (SpreadUtil.checkSpreadPageFromLayout(getApplicationContext(), mTemplateData, mLeftPageIndex, pageConf)) {
            if (!mMagazine.getPage(mLeftPageIndex).getIsSpreadPage()) { // 単体ページ
                if (mNowPage == NowPage.LEFT) {
                    view.setPages(mLeftPictures, mLeftNowPageNo, mTemplateData.getRotation());
                } else {
                    view.setPages(mRightPictures, mRightNowPageNo, mTemplateData.getRotation());
                }
            }
            if (!CommonUtils.isNull(mSpreadPictures)) {
                view.setSpreadTitle(mSpreadPictures);
                view.setSpreadPages(mSpreadPictures, mSpreadNowPageNo, mTemplateData.getRotation(), mMagazine.getPage(mLeftPageIndex)
                        .getIsSpreadPage());
            }
        } else { // 初期レイアウト
            // Without a spread layout, only the active side's alternatives are shown, with that
            // side's current page number as the selection.
            if (mNowPage == NowPage.LEFT) {
                view.setPages(mLeftPictures, mLeftNowPageNo, mTemplateData.getRotation());
            } else {
                view.setPages(mRightPictures, mRightNowPageNo, mTemplateData.getRotation());
            }
        }
    }

    /**
     * サムネイルの削除
     */
    private void clearThumbnailView() {
        // Called before setThumbnailView when the active side changes, so the strip is rebuilt
        // from scratch for the new side.
        final ReplaceTemplatePagesView view = (ReplaceTemplatePagesView) findViewById(R.id.replace_template_pages_horizontal_grid);
        view.clear();
    }

    /**
     * プレビュー表示
     * @throws AppException App Exception
     */
    private void setPreview() throws AppException {
        // The bars are coloured before the images are sized and loaded. setPreviewBar alone is
        // reused when only the active side changes.
        setPreviewBar();
        setPreviewImages();
    }

    /**
     * プレビューバー表示
     */
    private void setPreviewBar() {
        final View leftBar = findViewById(R.id.replace_template_pages_img_left_bar);
        final View rightBar = findViewById(R.id.replace_template_pages_img_right_bar);

        // The active side's bar gets the main app colour and the other side the background colour;
        // this is the only visual mark of which side selections apply to.
        if (mNowPage == NowPage.LEFT) {
            leftBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.app_main_color));
            rightBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.app_back_color));
        } else {
            leftBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.app_back_color));
            rightBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.app_main_color));
        }
    }

    /**
     * プレビュー画像表示
     * @throws AppException App Exception
     */
    private void setPreviewImages() throws AppException {

        final ImageView leftView = (ImageView) findViewById(R.id.replace_template_pages_img_left);
        final ImageView rightView = (ImageView) findViewById(R.id.replace_template_pages_img_right);

        // Previews decode with sample size 2, while thumbnails use 3, so thumbnails decode fewer
        // pixels than the larger previews.
        final UnobfuscatedBitmap leftBitmap = new UnobfuscatedBitmap(getTemplatePagePath(mLeftNowPageNo), getOption(SAMPLE_SIZE));
        final UnobfuscatedBitmap rightBitmap = new UnobfuscatedBitmap(getTemplatePagePath(mRightNowPageNo), getOption(SAMPLE_SIZE));

        // 回転情報設定
        leftBitmap.setRotation(mTemplateData.getRotation());
        rightBitmap.setRotation(mTemplateData.getRotation());

        // Both previews share one size computed from the left page image. The right view receives
        // the same LayoutParams object, so both sides always match.
        final int[] bitmapSize = getColumnSize(leftBitmap);
        final ViewGroup.LayoutParams params = leftView.getLayoutParams();
        params.width = bitmapSize[0];
        params.height = bitmapSize[1];
        leftView.setLayoutParams(params);
        rightView.setLayoutParams(params);

        // Create Place Holder
        createPlaceHolder(bitmapSize[0], bitmapSize[1]);

        // レイアウトの調整
        final View leftBar = findViewById(R.id.replace_template_pages_img_left_bar);
        // The bars and page-number labels are given the preview width so that they line up under
        // each image. The placeholder is created just before this, at the preview size.
        final View rightBar = findViewById(R.id.replace_template_pages_img_right_bar);
        final ViewGroup.LayoutParams barParams = leftBar.getLayoutParams();
        barParams.width = bitmapSize[0];
        leftBar.setLayoutParams(barParams);
        rightBar.setLayoutParams(barParams);

        final View leftPageNoText = findViewById(R.id.replace_template_pages_img_left_pageno);
        final View rightPageNoText = findViewById(R.id.replace_template_pages_img_right_pageno);
        final ViewGroup.LayoutParams pageNoParams = leftPageNoText.getLayoutParams();
        pageNoParams.width = bitmapSize[0];
        leftPageNoText.setLayoutParams(pageNoParams);
        rightPageNoText.setLayoutParams(pageNoParams);

        // Loading is asynchronous. The shared placeholder is shown in each view until its decoded
        // image arrives.
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(getApplicationContext(), leftBitmap, leftView, mPreviewHolder);
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(getApplicationContext(), rightBitmap, rightView, mPreviewHolder);

    }

    /**
     * 表示サイズを返す
     * @param unobfuscatedBitmap 透かし無しBitmap
     * @return width(int[0])/heght(int[1])
     * @throws AppException App Exception
     */
    private int[] getColumnSize(UnobfuscatedBitmap unobfuscatedBitmap) throws AppException {
        // The width is 40% of the display width. The height keeps the image's aspect ratio, read
        // from Rect right and bottom as width and height, and the two are swapped when the
        // template is rotated. Example: display 1080 gives width 432; a 600x900 image gives
        // 900*432/600 = 648, or 288 when rotated. Integer division truncates, and a zero dimension
        // would throw ArithmeticException.
        final int[] result = new int[2];

        final int displayWidth = AppUtil.getDisplayWidth(this);
        final int setWidth = (int) (displayWidth * 0.4);
        result[0] = setWidth;

        final String path = unobfuscatedBitmap.getPath();
        final File file = new File(path);
        final Rect bitmapSize = ImageUtil.getUnobfuscatedBitmapSize(file, getApplicationContext());

        if (mTemplateData.getRotation() == TemplateData.Rotation.ROTATED) {
            final int newHeight = (int) ((bitmapSize.right * setWidth) / bitmapSize.bottom);
            result[1] = newHeight;
        } else {
            final int newHeight = (int) ((bitmapSize.bottom * setWidth) / bitmapSize.right);
            result[1] = newHeight;
        }
        return result;
    }

    /**
     * テンプレートデータ取得
     * @return テンプレートデータ
     * @throws AppException App Exception
     */
    private TemplateData getTemplateData() throws AppException {
        // The template is looked up by the magazine's template id; init treats a thrown
        // AppException as fatal.
        final TemplateDao templateDao = TemplateDao.getWritable(getApplicationContext());
        final TemplateData templateData = templateDao.getTemplateDataById(mMagazine.getTemplateId());
        return templateData;
    }

    /**
     * プレースホルダー生成
     * @param width 画像Width
     * @param height 画像Height
     */
    private void createPlaceHolder(int width, int height) {
        // Only the first call allocates. Later calls keep the first bitmap even if a different
        // size is passed. ARGB_4444 uses two bytes per pixel.
        if (CommonUtils.isNull(mPreviewHolder)) {
            mPreviewHolder = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        }
    }

    /**
     * プレビュー画像更新
     * @param picture 画像情報
     */
    private void updatePreview(final ReplaceTemplatePicture picture) {

        // Only the active side's preview is reloaded from the selected picture's path. The preview
        // sample size and the template rotation are applied so that it matches the initial
        // previews.
        if (mNowPage == NowPage.LEFT) {
            final ImageView leftView = (ImageView) findViewById(R.id.replace_template_pages_img_left);
            final UnobfuscatedBitmap leftBitmap = new UnobfuscatedBitmap(picture.getBitmap().getPath(), getOption(SAMPLE_SIZE));
            leftBitmap.setRotation(mTemplateData.getRotation());
            UnobfuscatedBitmapWorkerTask.loadBitmapAsync(getApplicationContext(), leftBitmap, leftView, mPreviewHolder);
        } else {
            final ImageView rightView = (ImageView) findViewById(R.id.replace_template_pages_img_right);
            final UnobfuscatedBitmap rightBitmap = new UnobfuscatedBitmap(picture.getBitmap().getPath(), getOption(SAMPLE_SIZE));
            rightBitmap.setRotation(mTemplateData.getRotation());
            UnobfuscatedBitmapWorkerTask.loadBitmapAsync(getApplicationContext(), rightBitmap, rightView, mPreviewHolder);
        }
    }

    /**
     * プレビュー画像更新（見開きページの場合両方更新）
     * @param leftPicture 左画像情報
     * @param rightPicture 右画像情報
     */
    private void updatePreviews(final ReplaceTemplatePicture leftPicture, final ReplaceTemplatePicture rightPicture) {
        // A spread selection replaces both sides at once, so both previews reload regardless of
        // which side is active.
        final ImageView leftView = (ImageView) findViewById(R.id.replace_template_pages_img_left);
        final UnobfuscatedBitmap leftBitmap = new UnobfuscatedBitmap(leftPicture.getBitmap().getPath(), getOption(SAMPLE_SIZE));
        leftBitmap.setRotation(mTemplateData.getRotation());
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(getApplicationContext(), leftBitmap, leftView, mPreviewHolder);
        final ImageView rightView = (ImageView) findViewById(R.id.replace_template_pages_img_right);
        final UnobfuscatedBitmap rightBitmap = new UnobfuscatedBitmap(rightPicture.getBitmap().getPath(), getOption(SAMPLE_SIZE));
        rightBitmap.setRotation(mTemplateData.getRotation());
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(getApplicationContext(), rightBitmap, rightView, mPreviewHolder);
    }

    /**
     * プレビュー画像のOnClick設定
     */
    private void setPreviewOnClick() {
        // Errors from switching sides go through handleError with the exit flag set.
        findViewById(R.id.replace_template_pages_img_left).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    onClickPreview(true);
                } catch (AppException | IllegalTemplateException e) {
                    handleError(R.string.ErrMsg, e, true);
                }
            }
        });

        findViewById(R.id.replace_template_pages_img_right).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    onClickPreview(false);
                } catch (AppException | IllegalTemplateException e) {
                    handleError(R.string.ErrMsg, e, true);
                }
            }
        });
    }

    /**
     * プレビュー画像クリック時
     * @param isLeft 左ページの場合true
     * @throws AppException App Exception
     */
    private void onClickPreview(boolean isLeft) throws AppException, IllegalTemplateException {
        // Clicking the side that is already active does nothing. Otherwise the highlight moves and
        // the strip is rebuilt for the new side, while each side's chosen page number is kept in
        // its own field.
        if ((isLeft && mNowPage == NowPage.LEFT) || (!isLeft && mNowPage == NowPage.RIGHT)) {
            return;
        }
        mNowPage = (isLeft) ? NowPage.LEFT : NowPage.RIGHT;
        setPreviewBar();
        clearThumbnailView();
        setThumbnailView();
    }

    /**
     * 差し替えボタン クリックイベント
     */
    private void setDecideOnClick() {

        // The button only opens the confirmation dialog; nothing is rewritten until the dialog's
        // positive button is pressed.
        findViewById(R.id.replace_template_pages_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmReplaceDialog();
            }
        });
    }

    /**
     * 差し替え 確認ダイアログ表示
     */
    private void showConfirmReplaceDialog() {
        // The dialog message differs by edit target: S5105 for template editing and S5106 for
        // magazine data.
        final boolean isTemplate = (mForEdit == ForEdit.TEMPLATE) ? true : false;

        new MaterialDialog.Builder(this).title(R.string.InfoDialogTitle).content(isTemplate ? R.string.S5105 : R.string.S5106)
                .positiveText(R.string.Yes).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // A template error also deletes the template folder through
                        // handleTemplateError. Magazine and app errors only show the error dialog.
                        try {
                            completeReplace();
                        } catch (IllegalMagazineException | AppException e) {
                            handleError(R.string.ErrMsg, e, true);
                        } catch (IllegalTemplateException e) {
                            handleTemplateError(e);
                        }
                    }
                }).negativeText(R.string.No).show();
    }

    /**
     * 差し替え完了
     * @throws IllegalMagazineException MagazineException
     * @throws IllegalTemplateException TemplateException
     * @throws AppException AppException
     */
    private void completeReplace() throws IllegalTemplateException, IllegalMagazineException, AppException {

        ArrayList<Integer> changedIndexList;

        // The analytics event is sent before the rewrite, so it is recorded even if the rewrite
        // then throws.
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_REPLACE_TEMPLATE, Action.CLICK_FINISH_REPLACE_TEMPLATE, "テンプレートID："
                + mMagazine.getTemplateId()));

        // If rewriteMagazine throws, the exception propagates before setResult, so no result is
        // set and the activity stays open. On success the caller receives the changed indices, the
        // spread flag and the edited magazine, and the activity finishes.
        changedIndexList = rewriteMagazine();
        final Intent intent = new Intent();
        intent.putIntegerArrayListExtra(EXTRA_KEY_CHANGED_INDEX_LIST, changedIndexList);
        intent.putExtra(EXTRA_KEY_CHANGED_TO_SPREAD, mIsSpreadLayout);
        intent.putExtra(ReplaceTemplatePagesActivity.EXTRA_KEY_MAGAZINE, mMagazine);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * MagazinePageを差し替え
     * @return ArrayList
     * @throws IllegalTemplateException IllegalTemplateException
     * @throws IllegalMagazineException IllegalMagazineException
     * @throws AppException AppException
     */
    private ArrayList<Integer> rewriteMagazine() throws IllegalTemplateException, IllegalMagazineException, AppException {

        // Replacements are written with set into the list returned by getAllPage. A side is
        // replaced when its selected template page differs from the page's current one, or always
        // when a spread layout was chosen. Example: left currently 5 and selected 12 gives a new
        // left page and adds mLeftPageIndex to the result.
        final List<MagazinePage> pages = mMagazine.getAllPage();
        final MagazinePage leftMagPage = mMagazine.getPage(mLeftPageIndex);
        final MagazinePage rightMagPage = mMagazine.getPage(mRightPageIndex);
        final int leftPageNo = leftMagPage.getNowPage();
        final int rightPageNo = rightMagPage.getNowPage();
        ArrayList<Integer> changedIndexList = new ArrayList<Integer>();
        // 見開きテンプレートに変更ならば必ずページが変わっていると判断
        if (leftPageNo != mLeftNowPageNo || mIsSpreadLayout) {
            // The new page is built from template metadata for this position and the selected
            // template page. The old page's photos are then carried into its frames by
            // inheritPictures.
            MagazinePage newMagazinePage = getMagazinePage(mLeftPageIndex, mLeftNowPageNo);
            inheritPictures(leftMagPage.getPictures(), newMagazinePage.getPictures());
            pages.set(mLeftPageIndex, newMagazinePage);
            changedIndexList.add(mLeftPageIndex);

        }
        if (rightPageNo != mRightNowPageNo || mIsSpreadLayout) {
            MagazinePage newMagazinePage = getMagazinePage(mRightPageIndex, mRightNowPageNo);
            inheritPictures(rightMagPage.getPictures(), newMagazinePage.getPictures());
            pages.set(mRightPageIndex, newMagazinePage);
            changedIndexList.add(mRightPageIndex);
        }
        // Magazine保存
        if (mForEdit == ForEdit.MAGDATA) {
            if (leftPageNo != mLeftNowPageNo) {
                saveMagazine(mLeftPageIndex, mMagazine);
            }
            if (rightPageNo != mRightNowPageNo) {
                saveMagazine(mRightPageIndex, mMagazine);
            }
        }

        return changedIndexList;
    }

    /**
     * ソースから画像情報を継承
     * @param source ソース
     * @param target 継承先
     * @throws AppException App Exception
     */
    private void inheritPictures(MagazinePicture[] source, MagazinePicture[] target) throws AppException {
        // Source photos are copied in order into the next free target frame, and copying stops
        // once all target frames are filled. A photo with no id, or whose file no longer exists,
        // is skipped without using a frame, so later photos move forward. Example: sources [A
        // missing, B, C] into 2 frames gives [B, C].
        int count = 0;
        for (MagazinePicture pic : source) {
            if (target.length <= count) {
                break;
            }
            final MagazinePicture tar = target[count];

            // ID-mode photos are checked by the image file path derived from their resource id.
            // Other photos are checked as original material images by material id. The photo date
            // and EXIF degree travel only with ID-mode photos.
            if (pic.getMode() == Mode.ID) {
                final Long resId = pic.getResId();
                if (CommonUtils.isNull(resId)) {
                    continue;
                }

                final String resPath = AppUtil.getImageFilePath(getApplicationContext(), resId);
                if (AppUtil.isExistFile(resPath)) {
                    tar.setResId(resId, pic.getPhotoDate(), pic.getExifDegree(), false);
                } else { // 存在しない場合は前へ詰める（skip)
                    continue;
                }
            } else {
                final Integer materialId = pic.getMaterialId();
                if (CommonUtils.isNull(materialId)) {
                    continue;
                }
                if (AppUtil.checkExistOriginalMaterialImage(getApplicationContext(), materialId)) {
                    tar.setMaterialId(materialId, false);
                } else { // 存在しない場合は前へ詰める（skip)
                    continue;
                }

            }
            // The frame's scale is recomputed for the new frame rect using the bitmap size at the
            // magazine's reduce ratio. count advances only after a successful copy.
            setScale(tar, tar.getBitmapSize(getApplicationContext(), mMagazine.getReduceRatio()));
            count++;
        }
    }

    /**
     * スケール設定
     * @param modelPic モデルとなるPhoto
     * @param bitmapSize Bitmapサイズ
     */
    private void setScale(MagazinePicture modelPic, int[] bitmapSize) {
        // The default scale is derived by ImageUtil from the bitmap size, the frame rect and the
        // EXIF rotation, then stored on the picture.
        final int width = bitmapSize[0];
        final int height = bitmapSize[1];
        final RectF rect = modelPic.getRect();
        final int imageExifDegree = modelPic.getExifDegree();
        final float ratio = ImageUtil.calculateDefaultScale(width, height, rect, imageExifDegree);
        modelPic.setScale(ratio);
    }

    /**
     * Bitmap Option取得
     * @param sampleSize サンプルサイズ
     * @return Bitmap Option（低画質）
     */
    private Options getOption(int sampleSize) {
        // RGB_565 stores two bytes per pixel with no alpha channel, and inSampleSize shrinks the
        // decoded image. Both reduce memory for the many thumbnails and previews.
        final Options option = new Options();
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        option.inSampleSize = sampleSize;
        return option;
    }

    /**
     * テンプレート途中画像パス取得
     * @param index index
     * @return 上書きテンプレートフォルダ内の該当ページ画像パス
     */
    private String getTemplatePagePath(int index) {
        // The page index is passed as a string to build the file path inside the magazine's saved
        // template folder.
        return AppUtil.getSaveTemplateFilePath(getApplicationContext(), mMagazine.getTemplateId(), String.valueOf(index)).getPath();
    }

    /**
     * Template用のgetMagazinePage
     * @param index
     *            index
     * @param nowPage
     *            nowPage
     * @return MagazinePage
     */
    private MagazinePage getMagazinePage(int index, int nowPage) throws IllegalTemplateException {
        // Pages are built at scale 1.0 for the given position and template page number. This is
        // used both for real replacements and for counting frames.
        return new TemplateMetaDao(getApplicationContext()).getMagazinePage(mMagazine.getTemplateId(), 1.0F, index, nowPage);
    }

    /**
     * 画像数取得
     * @param index index
     * @return 画像数
     */
    private int getPictureCount(final int index) throws IllegalTemplateException {
        // The argument is used as the template page number, with position 0, only to read how many
        // photo frames that template page has.
        return getMagazinePage(0, index).getPictureCount();
    }

    /**
     * マガジンの保存
     * @param index index
     * @param magazine magazine
     * @throws IllegalMagazineException マガジン例外
     */
    private void saveMagazine(int index, final Magazine magazine) throws IllegalMagazineException {
        // Persists the information for a single page index only; rewriteMagazine calls it once for
        // each changed side.
        final MagazineInfo magInfo = new MagazineInfo();
        magInfo.saveMagazinePageInformation(getApplicationContext(), magazine, index);
    }

    /**
     * マガジンの保存
     * @param magazine magazine
     * @throws IllegalMagazineException マガジン例外
     */
    private void saveMagazine(final Magazine magazine) throws IllegalMagazineException {
        // Persists the whole magazine in one call rather than page by page.
        final MagazineInfo magInfo = new MagazineInfo();
        magInfo.saveMagazineAllInformation(getApplicationContext(), magazine);
    }

    /**
     * 変更時に現在のNowPageの設定
     * @param picture 設定対象のReplaceTemplatePicture
     */
    private void setNowPageNo(final ReplaceTemplatePicture picture) {
        // A single-page selection applies only to the active side's chosen template page number.
        if (mNowPage == NowPage.LEFT) {
            mLeftNowPageNo = picture.getPageNo();
        } else {
            mRightNowPageNo = picture.getPageNo();
        }
    }

    /**
     * 変更時に現在のNowPageの設定
     * @param leftPicture 設定対象のReplaceTemplatePicture
     * @param rightPicture 設定対象のReplaceTemplatePicture
     */
    private void setNowPageNos(final ReplaceTemplatePicture leftPicture, final ReplaceTemplatePicture rightPicture) {
        // A spread selection sets both sides and rebuilds the spread list in left-then-right
        // order, matching the order in which mSpreadNowPageNo was first filled.
        mLeftNowPageNo = leftPicture.getPageNo();
        mRightNowPageNo = rightPicture.getPageNo();
        mSpreadNowPageNo = new ArrayList<Integer>();
        mSpreadNowPageNo.add(mLeftNowPageNo);
        mSpreadNowPageNo.add(mRightNowPageNo);

    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onSelectedPage(final int currentItem, final ReplaceTemplatePicture picture, final boolean isSpreadLayout) {
        // The spread flag from the view is stored for rewriteMagazine, where it forces both sides
        // to be rebuilt.
        setNowPageNo(picture);
        updatePreview(picture);
        mIsSpreadLayout = isSpreadLayout;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onSelectedPages(final int currentItem, final ReplaceTemplatePicture leftPicture, final ReplaceTemplatePicture rightPicture,
            final boolean isSpreadLayout) {
        // Same as onSelectedPage, but both sides and both previews change together.
        setNowPageNos(leftPicture, rightPicture);
        updatePreviews(leftPicture, rightPicture);
        mIsSpreadLayout = isSpreadLayout;
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // The guide menu item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.replace_template_page, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Only the guide item has an action: an informational dialog with the S5107 text. The
        // method returns true for every item.
        if (item.getItemId() == R.id.action_template_guide) {
            new MaterialDialog.Builder(this).title(R.string.InfoDialogTitle).content(R.string.S5107).positiveText(R.string.OK).show();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. Yes finishes without calling setResult, so the caller gets
        // no edited magazine.
        new MaterialDialog.Builder(this).title(R.string.InfoDialogTitle).content(R.string.S5104).positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                }).negativeText(R.string.No).show();
    }

    /**
     * テンプレートフォルダ削除
     */
    private void deleteTemplateDir() {
        // Removes the folder holding the template's saved page images, which every page path in
        // this screen points into.
        AppUtil.deleteTemplateDir(getApplicationContext(), mMagazine.getTemplateId());
    }

    /**
     * テンプレートエラーハンドラ
     * @param ex BaseAppException
     */
    private void handleTemplateError(final BaseAppException ex) {
        // The template folder is deleted before the error is shown, so its page images are gone
        // whatever the user does next.
        deleteTemplateDir();
        handleError(R.string.TemplateErrMsg, ex, true);
    }

    /**
     * エラーハンドラ
     * @param msg Message Resource ID
     * @param ex BaseAppException
     * @param isExitApp 強制終了させるかどうか
     */
    private void handleError(int msg, final BaseAppException ex, boolean isExitApp) {
        // The alert dialog receives the exit flag. The exception is also sent to the tracker and
        // passed to errFire.
        AppUtil.showAlertDialog(this, getString(msg), ex, isExitApp);
        TRACKER.send(Report.exception(ex));
        errFire(ex);
    }

}
