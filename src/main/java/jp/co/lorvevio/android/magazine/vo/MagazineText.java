package jp.co.lorvevio.android.magazine.vo;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * テキスト情報を保持するValueObject.<br/>
 * 色に関してはRGBタイプの16進数文字列(ex."#FF0000") を指定して下さい。<br/>
 * フォントスタイルに関しては以下の値を指定して下さい。<br/>
 * 　fontStyle = Typeface.NORMAL<br/>
 * 　fontStyle = Typeface.BOLD<br/>
 * 　fontStyle = Typeface.ITALIC<br/>
 * 　fontStyle = Typeface.BOLD_ITALIC</br/>
 * Xのalignに関しては以下の値を指定して下さい。<br/>
 *  alignX = 0(左寄せ), 1(中央寄せ), 2(右よせ).<br/>
 *  <br/>
 */
public class MagazineText implements Serializable {

    /**
     * フォントスタイル.
     */
    public enum FontStyle {
        /**
         * Each constant carries the matching Typeface style value, which is what the int style
         * fields store.
         */
        NORMAL(Typeface.NORMAL),
        BOLD(Typeface.BOLD),
        ITALIC(Typeface.ITALIC),
        BOLD_ITALIC(Typeface.BOLD_ITALIC),
        ;

        /** スタイルID. */
        int styleId;

        /**
         * コンストラクタ.
         * @param styleId スタイルID
         */
        private FontStyle(int styleId) {
            this.styleId = styleId;
        }

        /**
         * スタイルID取得.
         * @return スタイルID
         */
        public int getStyleId() {
            return styleId;
        }

        /**
         * スタイルID⇒FontStyle変換.
         * @param styleId スタイルID
         * @return FontStyle
         */
        public static FontStyle getFontStyle(int styleId) {
            // Any id that matches no constant falls back to NORMAL instead of failing.
            for (FontStyle fontStyle : values()) {
                if (styleId == fontStyle.getStyleId()) {
                    return fontStyle;
                }
            }

            return NORMAL;
        }

        /**
         * 最小スタイルID取得.
         * @return スタイルID
         */
        public static int getMinId() {
            // Typeface.NORMAL is 0 and BOLD_ITALIC is 3, so these give the range 0..3 that
            // getFontStyle maps exactly.
            return FontStyle.NORMAL.getStyleId();
        }

        /**
         * 最大スタイルID取得.
         * @return スタイルID
         */
        public static int getMaxId() {
            return FontStyle.BOLD_ITALIC.getStyleId();
        }
    }

    /**
     * 文字列寄せ.
     */
    public enum Align {
        /**
         * Ids match the alignX values listed on the class. getAlign maps anything else to LEFT.
         */
        LEFT(0),
        CENTER(1),
        RIGHT(2),
        ;

        /** 寄せID. */
        int alignId;

        /**
         * コンストラクタ.
         * @param alignId 寄せID
         */
        private Align(int alignId) {
            this.alignId = alignId;
        }

        /**
         * 寄せID取得.
         * @return 寄せID
         */
        public int getAlignId() {
            return alignId;
        }

        /**
         * 寄せID⇒FontAlign変換.
         * @param alignId 寄せID
         * @return Align
         */
        public static Align getAlign(int alignId) {
            for (Align align : values()) {
                if (alignId == align.getAlignId()) {
                    return align;
                }
            }

            return LEFT;
        }
    }

    /** シリアルバージョンUID. */
    private static final long serialVersionUID = 1L;

    /** ピクチャー矩形（左）. */
    private float mLeft;

    /** ピクチャー矩形（上）. */
    private float mTop;

    /** ピクチャー矩形（右）. */
    private float mRight;

    /** ピクチャー矩形（下）. */
    private float mBottom;

    /** リダクション時の縮小率. */
    private float mReduceRatio;

    /** テキスト. */
    private String mText;

    /** 入力テキスト. */
    private String mInputText;

    /** デフォルトフォントID. */
    private int mDefaultFontId;

    /** フォントID. */
    private int mFontId;

    /** デフォルト色. */
    private int mDefaultColor;

    /** 色. */
    private int mColor;

    /** デフォルトスタイル. */
    private int mDefaultFontStyle;

    /** フォントスタイル. */
    private int mFontStyle;

    /** デフォルトX座標揃え. */
    private int mTextAlignX;

    /** 明朝用編集直置指定. */
    private boolean mFourfacebookEditFlag;

    /** 明台紙フラグ. */
    private boolean mIsFoilText;

    /** 段落マージン. */
    private float mMargin;

    /** デフォルトサイズ（実サイズ）. */
    private int mDefaultRealSize;

    /** サイズ（実サイズ）. */
    private int mRealSize;

    /** X座標. */
    private float mDefaultX;

    /** Y座標. */
    private float mDefaultY;

    /** 回転. */
    private float mDefaultRotate;

    /** 自動入力. */
    private MagazineTextAutoFillPref mAutoFillPref;

    /** テキスト中心X座標. */
    private float mCenterX;

    /** テキスト中心Y座標. */
    private float mCenterY;

    /**
     * コンストラクタ.
     * @param rect ピクチャー矩形
     * @param reduceRatio リダクション時の縮小率
     * @param text テキスト
     * @param defaultState テキスト(あらかじめ指定された文字列)
     * @param defaultFontId 初期状態fontId
     * @param defaultColor 初期状態color
     * @param defaultStyle 初期状態fontStyle
     * @param textAlignX textAlign
     * @param fourfacebookEditFlag 明朝用位編集置指定
     * @param isFoilText 明台紙フォーマットのデータであるか
     * @param margin マージン
     * @param defaultRealSize 初期状態サイズ
     * @param coord 座標
     * @param rotate 回転
     * @param autoFillPref 自動入力
     */
    public MagazineText(RectF rect, float reduceRatio, String text, String defaultState,
            int defaultFontId, String defaultColor, int defaultStyle, int textAlignX, boolean fourfacebookEditFlag,
            boolean isFoilText, float margin, int defaultRealSize,
            PointF coord, float rotate, MagazineTextAutoFillPref autoFillPref) {
        mLeft = rect.left;
        mTop = rect.top;
        mRight = rect.right;
        mBottom = rect.bottom;
        mReduceRatio = reduceRatio;
        mText = text;
        // Only the preset string is stored here; text and input text change independently from
        // then on.
        mInputText = defaultState;
        mDefaultFontId = defaultFontId;
        // Each current value starts equal to its default, and reset and resetToDefault copy the
        // defaults back.
        mFontId = defaultFontId;
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so a bad
        // color fails construction. The same string is parsed for both fields, so default and
        // current color start equal.
        mDefaultColor = Color.parseColor(defaultColor);
        mColor = Color.parseColor(defaultColor);
        mDefaultFontStyle = defaultStyle;
        mFontStyle = defaultStyle;
        mTextAlignX = textAlignX;
        mFourfacebookEditFlag = fourfacebookEditFlag;
        mIsFoilText = isFoilText;
        mMargin = margin;
        mDefaultRealSize = defaultRealSize;
        mRealSize = defaultRealSize;
        mDefaultX = coord.x;
        mDefaultY = coord.y;
        mDefaultRotate = rotate;
        mAutoFillPref = autoFillPref;
        // Float.MIN_VALUE is the smallest positive float, not the most negative. It marks the
        // center as unset, and hasCenterPosition compares against it exactly.
        mCenterX = Float.MIN_VALUE;
        mCenterY = Float.MIN_VALUE;
    }

    /**
     * テキストの取得
     * @return テキスト
     */
    public final String getText() {
        return mText;
    }

    /**
     * テキストの更新
     * @param textState text
     */
    public final void setText(String textState) {
        mText = textState;
    }

    /**
     * テキスト(あらかじめ指定された文字列)
     * @return テキスト(あらかじめ指定された文字列)
     */
    public final String getInputText() {
        return mInputText;
    }

    /**
     * テキスト(あらかじめ指定された文字列)
     * @param text テキスト(あらかじめ指定された文字列)
     */
    public final void setInputText(String text) {
        mInputText = text;
    }

    /**
     * @return 文章の指示があるか
     */
    public final boolean hasInputText() {
        // Only null counts as no instruction; an empty string still counts as one.
        return !CommonUtils.isNull(getInputText());
    }

    /**
     * フォントIDの取得
     * @return フォントID
     */
    public final int getFontId() {
        return mFontId;
    }

    /**
     * フォントIDの更新
     * @param fontId fontId
     */
    public final void setFontId(int fontId) {
        mFontId = fontId;
    }

    /**
     * 色の取得（デフォルト）
     * @return 色コード
     */
    public final int getDefaultColor() {
        return mDefaultColor;
    }

    /**
     * 色の取得（変更後）
     * @return 色コード
     */
    public final int getColor() {
        return mColor;
    }

    /**
     * 色の更新
     * @param color color
     */
    public final void setColor(String color) {
        // Same parsing rule as the constructor: an unparseable string throws, and the color stays
        // unchanged.
        mColor = Color.parseColor(color);
    }

    /**
     * 色の更新
     * @param color color
     */
    public final void setColor(int color) {
        mColor = color;
    }

    /**
     * スタイルID取得(デフォルト).
     * @return スタイルID
     */
    public final int getDefaultFontStyle() {
        return mDefaultFontStyle;
    }

    /**
     * スタイル取得(デフォルト).
     * @return FontStyle
     */
    public final FontStyle getDefaultStyle() {
        return FontStyle.getFontStyle(mDefaultFontStyle);
    }

    /**
     * スタイルIDの取得
     * @return スタイルID
     */
    public final int getFontStyle() {
        return mFontStyle;
    }

    /**
     * スタイルIDの設定
     * @param fontStyle fontStyle
     */
    public final void setFontStyle(int fontStyle) {
        // Stored without a range check. getStyle maps values outside 0..3 to NORMAL, but
        // getFontStyle returns the raw value.
        mFontStyle = fontStyle;
    }

    /**
     * スタイル取得.
     * @return FontStyle
     */
    public final FontStyle getStyle() {
        return FontStyle.getFontStyle(mFontStyle);
    }

    /**
     * スタイル更新.
     * @param fontStyle FontStyle
     */
    public final void setStyle(FontStyle fontStyle) {
        mFontStyle = fontStyle.getStyleId();
    }

    /**
     * XのAlignを取得（デフォルト）
     * @return XのAlign
     */
    public final int getTextAlignX() {
        return mTextAlignX;
    }

    /**
     * XのAlignを取得
     * @return XのAlign
     */
    public final Align getAlignX() {
        return Align.getAlign(mTextAlignX);
    }

    /**
     * 明朝用編集直置指定
     * @return 明朝用編集直置指定
     */
    public final boolean getFourfacebookEditFlag() {
        return mFourfacebookEditFlag;
    }

    /**
     * 明台紙フォーマットのデータであるか.
     *
     * @return 明台紙フォーマットのデータであるか
     */
    public final boolean isFoilText() {
        return mIsFoilText;
    }

    /**
     * マージンの取得
     * @return マージン
     */
    public final float getMargin() {
        return mMargin;
    }

    /**
     * サイズ(実サイズ）の取得
     * @return サイズ
     */
    public final int getDefaultRealSize() {
        return mDefaultRealSize;
    }

    /**
     * サイズの取得
     * @return サイズ
     */
    public final int getDefaultSize() {
        // Scaled by the reduction ratio and truncated: a real size of 45 with ratio 0.5 gives 22.
        return (int) (mDefaultRealSize * mReduceRatio);
    }

    /**
     * サイズ(実サイズ）の取得
     * @return サイズ（変更後）
     */
    public final int getRealSize() {
        return mRealSize;
    }

    /**
     * サイズの取得
     * @return サイズ（変更後）
     */
    public final int getSize() {
        return (int) (mRealSize * mReduceRatio);
    }

    /**
     * サイズの更新
     * @param newRealSize 新サイズ（実サイズ）
     */
    public final void setSize(int newRealSize) {
        // Takes the real size; getSize applies the reduction ratio when it is read.
        mRealSize = newRealSize;
    }

    /**
     * X座標の取得
     * @return X座標
     */
    public final float getX() {
        // Always the template position; this class keeps no edited text position.
        return mDefaultX;
    }

    /**
     * Y座標の取得
     * @return Y座標
     */
    public final float getY() {
        return mDefaultY;
    }

    /**
     * 回転の取得
     * @return 回転
     */
    public final float getRotate() {
        return mDefaultRotate;
    }

    /**
     * 矩形の取得
     * @return 矩形
     */
    public final RectF getRect() {
        return new RectF(mLeft, mTop, mRight, mBottom);
    }

    /**
     * 寄せ用矩形の取得（左上はX座標・Y座標）
     * @return 矩形
     */
    public final RectF getAlignRect() {
        // Shares right and bottom with getRect, but starts at the default X and Y instead of the
        // rectangle's left and top.
        return new RectF(mDefaultX, mDefaultY, mRight, mBottom);
    }

    /**
     * 自動入力の取得
     * @return 自動入力
     */
    public final MagazineTextAutoFillPref getAutoFillPref() {
        return mAutoFillPref;
    }

    /**
     * @return 有効な自動入力があるかどうか
     */
    public final boolean hasAutoFillPref() {
        // タイプ0は自動入力なし
        return !CommonUtils.isNull(mAutoFillPref) && mAutoFillPref.getType() != 0;
    }

    /**
     * テキスト中心の設定
     * @param x X座標
     * @param y Y座標
     */
    public final void setCenter(float x, float y) {
        // Passing Float.MIN_VALUE for either coordinate makes hasCenterPosition report false
        // again.
        mCenterX = x;
        mCenterY = y;
    }

    /**
     * テキスト中心X座標の取得
     * @return テキスト中心X座標
     */
    public final float getCenterX() {
        return mCenterX;
    }

    /**
     * テキスト中心Y座標の取得
     * @return テキスト中心Y座標
     */
    public final float getCenterY() {
        return mCenterY;
    }

    /**
     * テキスト中心が設定済みかどうか
     * @return テキスト中心が設定済みの場合はtrue
     */
    public final boolean hasCenterPosition() {
        return getCenterX() != Float.MIN_VALUE && getCenterY() != Float.MIN_VALUE;
    }


    /**
     * システムフォント・デフォルトサイズ・デフォルトカラー・デフォルトスタイルにリセットします.
     */
    public final void reset() {
        // Unlike resetToDefault, this drops the template's default font and uses the system font.
        reset(Font.SYSTEM_FONT_ID);
    }

    /**
     * デフォルトのフォント・デフォルトサイズ・デフォルトカラー・デフォルトスタイルにリセットします.
     */
    public final void resetToDefault() {
        reset(mDefaultFontId);
    }

    /**
     * 指定したフォント・デフォルトサイズ・デフォルトカラー・デフォルトスタイルにリセットします.
     *
     * @param fontId フォントID
     */
    private void reset(int fontId) {
        // Only font, color, style and size are restored. Text, input text, alignment and position
        // are left as they are.
        setFontId(fontId);
        setColor(getDefaultColor());
        setFontStyle(getDefaultFontStyle());
        setSize(getDefaultRealSize());
    }
}
