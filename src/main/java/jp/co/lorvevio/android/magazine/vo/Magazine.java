/*
 * Holds one photo magazine being edited: its template settings, identity, label, edit date, spine,
 * content pages, and three groups of per-magazine options kept in nested classes. The public
 * constructor fills the option groups with defaults. The protected no-arg constructor leaves every
 * field at its Java default, and SampleMagazine builds on it. Page bitmaps and their size are
 * loaded through AppUtil, keyed by the magazine id and a page index, while SampleMagazine
 * overrides loading to read bundled drawables. The photo count and the photo date range are
 * computed by walking every page and its pictures.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;

/**
 * マガジン本体。
 *
 */
public class Magazine implements Serializable {

    /** シリアルID. */
    private static final long serialVersionUID = 1L;

    /**
     * 自動入力情報.
     *
     */
    public static class AutofillSettings implements Serializable {

        /** シリアルID. */
        private static final long serialVersionUID = 1L;

        private boolean mAutofillPhotoDate;

        /**
         * The specified flags and their strings are independent: setting mTitleString does not
         * change mTitleSpecified, and nothing here derives one from the other.
         */
        private boolean mTitleSpecified;

        private String mTitleString;

        private boolean mAutofillNombre;

        private boolean mSubtitleSpecified;

        private String mSubtitleString;

        private String mAuthorString;

        /**
         * コンストラクタ.
         * @param autofillPhotoDate 撮影日を自動入力するか
         * @param titleSpecified タイトルが指定されているか
         * @param autofillNombre ページナンバーを自動入力するか
         * @param subtitleSpecified サブタイトルが指定されているか
         */
        public AutofillSettings(final boolean autofillPhotoDate, final boolean titleSpecified,
                final boolean autofillNombre, final boolean subtitleSpecified) {
            // The text values start as empty strings rather than null, so a fresh settings object
            // reads back "" for title, subtitle and author.
            mTitleString = "";
            mSubtitleString = "";
            mAuthorString = "";

            mAutofillPhotoDate = autofillPhotoDate;
            mTitleSpecified = titleSpecified;
            mAutofillNombre = autofillNombre;
            mSubtitleSpecified = subtitleSpecified;
        }


        public boolean isAutofillPhotoDate() {
            return mAutofillPhotoDate;
        }

        public void setAutofillPhotoDate(final boolean autofillPhotoDate) {
            mAutofillPhotoDate = autofillPhotoDate;
        }

        public boolean isTitleSpecified() {
            return mTitleSpecified;
        }

        public void setTitleSpecified(final boolean titleSpecified) {
            mTitleSpecified = titleSpecified;
        }

        public boolean isAutofillNombre() {
            return mAutofillNombre;
        }

        public void setAutofillNombre(final boolean autofillNombre) {
            mAutofillNombre = autofillNombre;
        }

        public boolean isSubtitleSpecified() {
            return mSubtitleSpecified;
        }

        public void setSubtitleSpecified(final boolean subtitleSpecified) {
            mSubtitleSpecified = subtitleSpecified;
        }

        public String getTitleString() {
            return mTitleString;
        }

        public void setTitleString(final String titleString) {
            mTitleString = titleString;
        }

        public String getSubtitleString() {
            return mSubtitleString;
        }

        public void setSubtitleString(final String subtitleString) {
            mSubtitleString = subtitleString;
        }

        public String getAuthorString() {
            return mAuthorString;
        }

        public void setAuthorString(final String authorString) {
            mAuthorString = authorString;
        }

    }

    /**
     * スパイン情報.
     *
     */
    public static class SpineSettings implements Serializable {

        /** シリアルID. */
        private static final long serialVersionUID = 1L;

        /** スパインは印刷するかしないか。 */
        private boolean mIsSpinePrint;

        /**
         * Holds only the print flag; Magazine.hasAndPrintSpine combines it with whether a Spine
         * exists.
         */
        public SpineSettings(boolean isSpinePrint) {
            this.mIsSpinePrint = isSpinePrint;
        }

        public boolean isSpinePrint() {
            return mIsSpinePrint;
        }

        public void setSpinePrint(boolean isSpinePrint) {
            this.mIsSpinePrint = isSpinePrint;
        }
    }


    /**
     * Holds the foil texts and a single baby-height string; Magazine's constructor starts it with
     * an empty list and an empty string.
     */
    public static class FourfacebookSetting implements Serializable {

        /** シリアルID. */
        private static final long serialVersionUID = 1L;

        private List<String> mFoilTexts;
        private String mBabyHeight;

        /**
         * The list is stored by reference, so edits made through getFoilTexts or to the caller's
         * list show up here.
         */
        public FourfacebookSetting(List<String> foilTexts, String babyHeight) {
            this.mFoilTexts = foilTexts;
            this.mBabyHeight = babyHeight;
        }

        public List<String> getFoilTexts() {
            return mFoilTexts;
        }

        public void setFoilTexts(List<String> foilTexts) {
            this.mFoilTexts = foilTexts;
        }

        public String getBabyHeight() {
            return mBabyHeight;
        }

        public void setBabyHeight(String babyHeight) {
            this.mBabyHeight = babyHeight;
        }
    }

    /**
     * テンプレート識別名.
     */
    private String mTemplateId;

    /**
     * 減付情報.
     */
    private float mReduceRatio;

    /**
     * ページナンバー開始位置.
     * ページナンバー出力時に開始ページ位置を指定する。
     */
    private int mNombreStart;

    /** マガジンを一意に表すID。 */
    private String mMagazineId;

    /** 雑誌の表示名。 */
    private String mLabel;

    /** 最終編集日時。 */
    private Date mModifiedDate;

    /** 自動入力機能に関するデータ. */
    private AutofillSettings mAutofillSettings;

    /** スパイン情報. */
    private SpineSettings mSpineSettings;

    /** 箔押し情報. */
    private List<String> mFoilTexts;

    /** 4Faceoobokアルバムのコメント情報. */
    private FourfacebookSetting mFourfacebookSetting;

    /** 見開きの無いクロップ済みの一覧を持つかないか */
    private boolean mIsMakeCropImage;

    /** スパイン. */
    private Spine mSpine;

    /** 内容ページ。 */
    private List<MagazinePage> mPages;

    /**
     * inPages and inSpine are stored as given, so later edits to the caller's list change this
     * magazine's pages. The id, label and modified date are not set here and stay null until their
     * setters run.
     */
    public Magazine(final String inTemplateId, final float inReduceRatio, final int inNombreStart,
            final List<MagazinePage> inPages, final Spine inSpine, boolean isMakeCropImage) {
        super();
        mTemplateId = inTemplateId;
        mReduceRatio = inReduceRatio;
        mNombreStart = inNombreStart;
        mPages = inPages;
        mSpine = inSpine;
        // Every autofill option and spine printing start switched on, and the foil texts and
        // fourfacebook setting start empty, so their getters return non-null objects.
        mAutofillSettings = new AutofillSettings(true, true, true, true);
        mSpineSettings = new SpineSettings(true);
        mFoilTexts = new ArrayList<String>();
        mFourfacebookSetting = new FourfacebookSetting(new ArrayList<String>(), "");
        mIsMakeCropImage = isMakeCropImage;
    }

    /**
     * @param templateId templateId
     */
    public final void setTemplateId(final String templateId) {
        mTemplateId = templateId;
    }

    /**
     * @return templateId
     */
    public final String getTemplateId() {
        return mTemplateId;
    }

    /**
     * @return reduceRatio
     */
    public final float getReduceRatio() {
        return mReduceRatio;
    }

    /**
     * @return nombreStart
     */
    public final int getNombreStart() {
        return mNombreStart;
    }

    /**
     * @return マガジンのID.
     */
    public final String getId() {
        return mMagazineId;
    }

    /**
     * マガジンのID設定.
     *
     * @param id ID
     */
    public final void setId(final String id) {
        mMagazineId = id;
    }

    /**
     * 表示名設定.
     *
     * @param label 表示名
     */
    public final void setLabel(final String label) {
        mLabel = label;
    }

    /**
     * 表示名取得.
     *
     * 改行文字を空白に置き換えて返す。
     *
     * @return 表示名
     */
    public final String getLabel() {
        // Newlines are replaced with spaces on read rather than on write, so the stored label
        // keeps its line breaks.
        return AppUtil.replaceNewLineToSpace(mLabel);
    }

    /**
     * 最終編集日時設定.
     *
     * @param modifiedDate 最終編集日時
     */
    public final void setModifiedDate(final Date modifiedDate) {
        mModifiedDate = modifiedDate;
    }

    /**
     * 最終編集日時取得.
     *
     * @return 最終編集日時
     */
    public final Date getModifiedDate() {
        return mModifiedDate;
    }

    /**
     * ページ取得.
     *
     * @return ページ
     */
    public final List<MagazinePage> getAllPage() {
        return mPages;
    }

    /**
     * ページ取得.
     *
     * @param position ページ位置
     * @return ページ
     */
    public final MagazinePage getPage(final int position) {
        // The index is zero-based into the content list; an out-of-range index throws
        // IndexOutOfBoundsException from List.get.
        return mPages.get(position);
    }

    /**
     * 内容ページの数を返す。
     * @return 内容ページの数
     */
    public int getPageNum() {
        // SampleMagazine overrides this, because its page list is never set.
        return mPages.size();
    }

    public AutofillSettings getAutofillSettings() {
        return mAutofillSettings;
    }

    public void setAutofillSettings(final AutofillSettings autofillSettings) {
        mAutofillSettings = autofillSettings;
    }

    /**
     * スパイン.
     *
     * @return スパイン
     */
    public Spine getSpine() {
        return mSpine;
    }

    /**
     * スパイン.
     *
     * @param spine スパイン
     */
    public void setSpine(final Spine spine) {
        mSpine = spine;
    }

    public SpineSettings getSpineSettings() {
        return mSpineSettings;
    }

    public void setSpineSettings(final SpineSettings spineSettings) {
        mSpineSettings = spineSettings;
    }

    public FourfacebookSetting getFourfacebookSetting() {
        return mFourfacebookSetting;
    }

    public boolean getIsMakeCropImage() {
        return mIsMakeCropImage;
    }

    /**
     * 写真の数を取得する。
     *
     * @return 写真の枚数
     */
    public final int getAllPictureCount() {
        // Adds up each page's picture count; with no pages the result is 0.
        int count = 0;
        for (MagazinePage page : getAllPage()) {
            count += page.getPictureCount();
        }

        return count;
    }

    /**
     * 表紙ページのBitmapを取得する。
     *
     * @param context Context
     * @param opts ビットマップ作成パラメタ
     * @return 表紙ページのビットマップ
     * @throws AppException ファイル読み込みエラー
     */
    public final Bitmap getCoverPageBitmap(final Context context, final BitmapFactory.Options opts)
            throws AppException {
        // The cover is content index 0. Because getPageBitmap can be overridden, SampleMagazine's
        // cover comes from its drawable for index 0.
        final int coverPageIndex = 0;
        return getPageBitmap(context, coverPageIndex, opts);
    }

    /**
     * 表紙ページのBitmapサイズを取得する。
     *
     * @param context Context
     * @return ページのビットマップの幅と高さ
     * @throws AppException ファイル読み込みエラー
     */
    public final int[] getPageBitmapSize(final Context context) throws AppException {

        final int coverPageIndex = 0;

        // Unlike getCoverPageBitmap, this goes straight to AppUtil, so SampleMagazine does not
        // change it. The rect's right and bottom are returned as width and height, e.g. a rect (0,
        // 0, 1200, 1600) gives {1200, 1600}.
        final Rect rect = AppUtil.getMagazinePageBitmapSize(
                context, String.valueOf(getId()), coverPageIndex);

        return new int[]{rect.right, rect.bottom};
    }

    /**
     * 内容ページのBitmapを取得する。
     *
     * @param contentsPageIndex 内容ページのインデクス
     * @param opts ビットマップ作成パラメタ
     * @return ページのビットマップ
     * @throws AppException ファイル読み込みエラー
     */
    public Bitmap getPageBitmap(final Context context, final int contentsPageIndex, final BitmapFactory.Options opts)
            throws AppException {
        // The id passes through String.valueOf, so a null id becomes the text "null".
        return AppUtil.getMagazinePageBitmap(context, String.valueOf(getId()), contentsPageIndex, opts);
    }

    /**
     * このマガジンに貼り付けられた写真の、最も古い撮影日時を取得する。
     * @return 最も古い撮影日時。マガジンに写真が張り付いていなければ null。
     */
    public Long getPhotoOldestDate() {
        // Long.MAX_VALUE is the "nothing found" sentinel, and pictures without a photo date are
        // skipped. With dates 500 and 300, the loop ends at 300.
        Long result = Long.MAX_VALUE;

        for (MagazinePage page : getAllPage()) {
            for (MagazinePicture pic : page.getPictures()) {
                if (pic.hasPhotoDate()) {
                    final Long dt = pic.getPhotoDate();
                    if (dt < result) {
                        result = dt;
                    }
                }
            }
        }

        // The boxed result is compared with a primitive constant, so the comparison unboxes and
        // tests the value rather than identity.
        return (result == Long.MAX_VALUE) ? null : result;
    }

    /**
     * このマガジンに貼り付けられた写真の、最も新しい撮影日時を取得する。
     * @return 最も新しい撮影日時。マガジンに写真が張り付いていなければ null。
     */
    public Long getPhotoNewestDate() {
        // Mirrors getPhotoOldestDate, with Long.MIN_VALUE as the sentinel; dates 500 and 300 give
        // 500.
        Long result = Long.MIN_VALUE;

        for (MagazinePage page : getAllPage()) {
            for (MagazinePicture pic: page.getPictures()) {
                if (pic.hasPhotoDate()) {
                    final Long dt = pic.getPhotoDate();
                    if (result < dt) {
                        result = dt;
                    }
                }
            }
        }

        return (result == Long.MIN_VALUE) ? null : result;
    }

    public boolean hasAndPrintSpine() {
        // Requires both a Spine object and the print flag; with no Spine, the settings are not
        // consulted.
        return !CommonUtils.isNull(getSpine()) && getSpineSettings().isSpinePrint();
    }

    /**
     * サンプル雑誌を返す。
     * @return サンプル雑誌
     */
    public static SampleMagazine getSampleMagazine() {
        // Each call builds a new SampleMagazine.
        return new SampleMagazine();
    }

    /**
     * Leaves lists and settings null and numbers at 0; only this class and its subclasses can call
     * it.
     */
    protected Magazine() {
    }

    /**
     * サンプルマガジン.
     *
     */
    public static class SampleMagazine extends Magazine {

        SampleMagazine() {
            super();
            // The id "sample" also serves as the prefix of the drawable names loaded in
            // getPageBitmap.
            this.setId("sample");
            this.setLabel("sample");
        }

        @Override
        public Bitmap getPageBitmap(final Context context, final int contentsPageIndex,
                final BitmapFactory.Options opts) throws AppException {
            // drawable のリソース名は ID とページ番号を連結したもの
            final String imgName = getId() + contentsPageIndex;
            // The resource is looked up by name at runtime, e.g. index 3 looks for the drawable
            // named sample3; getIdentifier returns 0 when no such resource exists.
            final int resourceId = context.getResources().getIdentifier(
                imgName, "drawable", context.getPackageName());
            return BitmapFactory.decodeResource(context.getResources(), resourceId, opts);
        }

        /**
         * This fixed count is the sample's only page count; getAllPage and getPage are not
         * overridden and still read the unset page list.
         */
        @Override
        public int getPageNum() {
            // サンプルのページ数は固定
            return 7;
        }
    }

}
