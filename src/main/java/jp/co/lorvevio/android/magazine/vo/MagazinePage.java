package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * ページ情報を保持するValueObject．
 */
public class MagazinePage implements Serializable {

    /** シリアルバージョンUID. */
    private static final long serialVersionUID = 1L;

    /** ページ番号. */
    private int mPageIndex;

    /** img番号. */
    private int mBaseImg;

    /** 画像パス. */
    private String mTemplateFile;

    /** ピクチャー. */
    private MagazinePicture[] mPictures;

    /** テキスト. */
    private MagazineText[] mTextes;

    /** 背景色. */
    private int mBackColor;

    /** 推奨色. */
    private int mRecommendedColor;

    /** 見開きページフラグ. */
    private boolean mIsSpreadPage;

    /** 明朝用位編集置指定. */
    private boolean mFourfacebookEditFlag;

    /** 明朝用ページ種別指定. */
    private int mFourfacebookType;

    /**
     * コンストラクタ. 見開きでも4面フォトブックでもないページ.
     * @param index page番号
     * @param file file path
     * @param pictures ピクチャー
     * @param texts テキスト
     * @param backColor 背景色
     * @param recommendedColor 推奨色
     */
    public MagazinePage(int index, String file, MagazinePicture[] pictures,
            MagazineText[] texts, int backColor, int recommendedColor) {
        this(index, file, pictures, texts, backColor, recommendedColor, false, false, 0);
    }

    /**
     * コンストラクタ.
     * @param index page番号
     * @param file file path
     * @param pictures ピクチャー
     * @param texts テキスト
     * @param backColor 背景色
     * @param recommendedColor 推奨色
     * @param isSpreadPage 見開きページフラグ
     * @param fourfacebookEditFlag 明朝用位編集置指定
     * @param fourfacebookType 明朝用ページ種別
     */
    public MagazinePage(int index, String file, MagazinePicture[] pictures,
            MagazineText[] texts, int backColor, int recommendedColor, boolean isSpreadPage, boolean fourfacebookEditFlag, int fourfacebookType) {
        // The single-index form passes the page number as the image number too, so getNowPage
        // equals getPageIndex for pages built this way.
        this(index, index, file, pictures, texts, backColor, recommendedColor, isSpreadPage, fourfacebookEditFlag, fourfacebookType);
    }

    /**
     * コンストラクタ.
     * @param index page番号
     * @param baseImg img番号
     * @param file file path
     * @param pictures ピクチャー
     * @param texts テキスト
     * @param backColor 背景色
     * @param recommendedColor 推奨色
     * @param isSpreadPage 見開きページフラグ
     * @param fourfacebookEditFlag 明朝用位編集置指定
     * @param fourfacebookType 明朝用ページ種別
     */
    public MagazinePage(int index, int baseImg, String file, MagazinePicture[] pictures,
            MagazineText[] texts, int backColor, int recommendedColor, boolean isSpreadPage, boolean fourfacebookEditFlag, int fourfacebookType) {
        mPageIndex = index;
        mBaseImg = baseImg;
        mTemplateFile = file;
        // The arrays are kept as passed, not copied. setText writes into the same array the caller
        // supplied, and outside changes to it show up here.
        mPictures = pictures;
        mTextes = texts;
        mBackColor = backColor;
        mRecommendedColor = recommendedColor;
        mIsSpreadPage = isSpreadPage;
        mFourfacebookEditFlag = fourfacebookEditFlag;
        mFourfacebookType = fourfacebookType;
    }

    /**
     * ページ番号取得.
     * @return ページ番号
     */
    public final int getPageIndex() {
        return mPageIndex;
    }

    /**
     * img番号取得.
     * @return img番号
     */
    public final int getNowPage() {
        // Returns the image number. It differs from the page index only when the two-index
        // constructor was used.
        return mBaseImg;
    }

    /**
     * @return ファイルパス
     */
    public final String getTemplateImagePath() {
        return mTemplateFile;
    }

    /**
     * @return ピクチャー
     */
    public final MagazinePicture[] getPictures() {
        return mPictures;
    }

    /**
     * @param idx インデックス
     *
     * @return ピクチャー
     */
    public final MagazinePicture getPicture(int idx) {
        // Unlike getPictureCount, this does not tolerate a null array. An index outside
        // 0..getPictureCount()-1 throws.
        return mPictures[idx];
    }

    /**
     * @return ピクチャーの個数
     */
    public final int getPictureCount() {
        // A null array counts as zero pictures, so hasPicture returns false rather than throwing.
        return !CommonUtils.isNull(mPictures) ? mPictures.length : 0;
    }

    /**
     * @return テキストの個数
     */
    public final int getTextCount() {
        return !CommonUtils.isNull(mTextes) ? mTextes.length : 0;
    }

    /**
     * @return テキスト
     */
    public final MagazineText[] getText() {
        return mTextes;
    }

    /**
     * @param index index
     * @return テキスト
     */
    public final MagazineText getText(int index) {
        // Same bounds rule as getPicture: a null text array, or an index outside
        // 0..getTextCount()-1, throws.
        return mTextes[index];
    }

    /**
     * @param text テキスト
     * @param index index
     */
    public final void setText(MagazineText text, int index) {
        // Replaces one slot in place. The array length never changes, so the index must already
        // exist.
        mTextes[index] = text;
    }

    /**
     * 背景色を設定.
     * @param backColor 背景色
     */
    public final void setBackColor(int backColor) {
        mBackColor = backColor;
    }

    /**
     * 背景色を取得.
     * @return 背景色
     */
    public final int getBackColor() {
        return mBackColor;
    }

    /**
     * 推奨色を設定.
     * @param recommendedColor 推奨色
     */
    public final void setRecommendedColor(int recommendedColor) {
        mRecommendedColor = recommendedColor;
    }

    /**
     * 推奨色を取得.
     * @return 推奨色
     */
    public final int getRecommendedColor() {
        return mRecommendedColor;
    }

    /**
     * 見開きページフラグを設定.
     * @param isSpreadPage 見開きページフラグ
     */
    public final void setIsSpreadPage(boolean isSpreadPage) {
        mIsSpreadPage = isSpreadPage;
    }

    /**
     * 見開きページフラグを取得.
     * @return boolean 見開きの場合にtrue
     */
    public final boolean getIsSpreadPage() {
        return mIsSpreadPage;
    }

    /**
     * @return ピクチャーを一枚以上保有しているか否か
     */
    public final boolean hasPicture() {
        return getPictureCount() > 0;
    }

    /**
     * @return テキストを一つ以上保有しているか否か
     */
    public final boolean hasText() {
        return getTextCount() > 0;
    }

    /**
     * 明朝用編集直置指定
     * @return 明朝用編集直置指定
     */
    public final boolean getFourfacebookEditFlag() {
        return mFourfacebookEditFlag;
    }

    /**
     * 明朝用ページ種別の設定
     * @param fourfacebookType 明朝用ページ種別
     */
    public final void setFourfacebookType(int fourfacebookType) {
        mFourfacebookType = fourfacebookType;
    }

    /**
     * 明朝用ページ種別
     * @return 明朝用ページ種別
     */
    public final int getFourfacebookType() {
        return mFourfacebookType;
    }
}
