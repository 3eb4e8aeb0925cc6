package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;
import java.util.List;

/**
 *  fourfacebook構成情報.
 *
 */
public class FourfacebookConf implements Serializable {

    /**
     * シリアルID.
     */
    private static final long serialVersionUID = 1L;

    /***
     * 表紙ページかどうかを表す.
     */
    public static final int IS_COVER = 0;

    /***
     * 見開きページかどうかを表す.
     */
    public static final int IS_SPREAD_PAGE = 1;

    /***
     * 通常ページかどうかを表す.
     */
    public static final int IS_NORMAL_PAGE = 2;

    /**
     * ガイドページを表す.
     */
    public static final int IS_GUIDE_PAGE = 3;

    /**
     * 見開きページ表示のY座標.
     */
    private int[] mSpreadimageDisplay;

    /**
     * 箔押しテキスト表示情報リスト.
     */
    private List<int[]> mFoilTexts;

    /**
     * コメント挿入テキストの親子関係.
     */
    private int[] mBabyHeight;

    /**
     * 定型文.
     */
    private List<DefineText> mDefinedTexts;

    /**
     * コンストラクタ.
     * @param displays 見開きページ表示のY座標
     * @param foilTexts 箔押しテキスト表示情報
     * @param babyHeights コメント挿入テキストの親子関係
     * @param definedTexts 定型文
     */
    public FourfacebookConf(final int[] displays, final List<int[]> foilTexts, final int[] babyHeights,
            final List<DefineText> definedTexts) {
        // Stores the caller's arrays and lists as given, without copying, so later changes by the
        // caller show through the getters.
        mSpreadimageDisplay = displays;
        mFoilTexts = foilTexts;
        mBabyHeight = babyHeights;
        mDefinedTexts = definedTexts;
    }

    /**
     * get spread image y coordinate.
     *
     * @return 見開き画像のY座標
     */
    public int[] getSpreadimageDisplay() {
        // Returns the stored array itself. Writes to it change this configuration.
        return mSpreadimageDisplay;
    }

    /**
     * get foil texts inserted position setting.
     *
     * @return list of positions for foil texts.
     */
    public List<int[]> getFoilTexts() {
        // Returns the stored list itself. Each int[] describes one foil text's display settings.
        return mFoilTexts;
    }

    /**
     * コメント挿入テキストの親子関係.
     *
     * @return コメント挿入テキストの親子関係
     */
    public int[] getBabyHeight() {
        return mBabyHeight;
    }

    /**
     * 定型文.
     *
     * @return 定型文
     */
    public List<DefineText> getDefinedTexts() {
        return mDefinedTexts;
    }

}
