/*
 * Serializable value object for a spine, with two constructors that fill separate sets of fields.
 * One holds a text item (index, content, centre point) and the other holds layout settings
 * (colours, margins, size, text size, font). Fields a constructor does not set stay at zero or
 * null until a setter fills them. isSpineOver reads the content together with the width, height
 * and margins, so one object needs both sets filled before the call. It then checks whether the
 * magazine's rendered title bitmap is too big for that area.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.ImageUtil;

public class Spine implements Serializable {

    private static final long serialVersionUID = 1L;

    /** クラス情報 */
    private int mBackgroundColor;
    private int mMarginTop;
    private int mMarginBottom;
    private int mWidth;
    private int mHeight;
    private int mTextColor;
    private int mTextSize;
    private int mFontStyle;
    private int mDefaultFontId;
    private int mIndex;
    private String mContent;
    private float mCenterY;
    private float mCenterX;

    /**
     * Text-item constructor: colours, margins, width and height stay zero, so they must be set
     * before isSpineOver compares against them.
     */
    public Spine(int index, String content, float centerY, float centerX) {
        mIndex = index;
        mContent = content;
        mCenterY = centerY;
        mCenterX = centerX;
    }

    /**
     * Layout constructor: Color.parseColor turns strings such as "#RRGGBB" or "#AARRGGBB" into
     * packed ints and throws IllegalArgumentException on an unparseable string. Index, content and
     * centre stay unset.
     */
    public Spine(String backgroundColor, int marginTop, int marginBottom,
            int width, int height,
            String textColor, int textSize, int fontStyle, int defaultFontId) {
        mBackgroundColor = Color.parseColor(backgroundColor);
        mMarginTop = marginTop;
        mMarginBottom = marginBottom;
        mWidth = width;
        mHeight = height;
        mTextColor = Color.parseColor(textColor);
        mTextSize = textSize;
        mFontStyle = fontStyle;
        mDefaultFontId = defaultFontId;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    public int getMarginTop() {
        return mMarginTop;
    }

    public void setMarginTop(int marginTop) {
        this.mMarginTop = marginTop;
    }

    public int getMarginBottom() {
        return mMarginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.mMarginBottom = marginBottom;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        this.mTextColor = textColor;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    public int getFontStyle() {
        return mFontStyle;
    }

    public void setFontStyle(int fontStyle) {
        mFontStyle = fontStyle;
    }

    public int getDefaultFontId() {
        return mDefaultFontId;
    }

    public void setDefaultFontId(int defaultFontId) {
        mDefaultFontId = defaultFontId;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public float getCenterY() {
        return mCenterY;
    }

    public void setCenterY(float centerY) {
        mCenterY = centerY;
    }

    public float getCenterX() {
        return mCenterX;
    }

    public void setCenterX(float centerX) {
        mCenterX = centerX;
    }

    public boolean isSpineOver(Context context, Magazine magazine)
        throws AppException {
        // 背表紙印字設定取得
        if (!magazine.getSpineSettings().isSpinePrint()) {
            // 背表紙印字設定が「しない」の場合は背表紙印字設定はあふれないのでfalse
            return false;
        }

        // タイトル文字列取得
        String title = getContent();
        // Content must be non-null here, because it is dereferenced without a check. An empty
        // title skips the template lookup and bitmap rendering altogether.
        if (title.isEmpty()) {
            // タイトル文字列に未設定は背表紙印字設定はあふれないのでfalse
            return false;
        }

        // テンプレート情報取得
        TemplateDao tDao = TemplateDao.getWritable(context);
        // The template is looked up by the magazine's template id. A missing template, or one
        // without create-navi data, gives no title layout to render, so the check ends with false.
        TemplateData tData = tDao.getTemplateDataById(magazine.getTemplateId());

        // 作成ナビがあるか判定
        if (CommonUtils.isNull(tData)
            || !tData.hasCreateNavi()) {
            return false;
        }

        // タイトルINDEX取得
        int[] titleIndex = tData.getCreateNaviData().getTitleIndex();
        // タイトルに設定が無ければあふれ情報は無いためfalse
        if (titleIndex.length == 0) {
            // With no title indices there is nothing to draw into the bitmap, so an empty array
            // counts as no overflow.
            return false;
        }

        // タイトルテキストビットマップ作成
        Bitmap bitmap = ImageUtil.makeSpineTextBitmap(context, magazine, titleIndex);

        // 背表紙とアプローチをチェックあふれていないかチェック
        if ((float) bitmap.getWidth() >= (float) (getWidth() - getMarginTop() - getMarginBottom())) {
            // 横軸がテキストサイズより小さい場合
            return true;
        }
        // This is reached only when the bitmap width is below the width minus both margins. For
        // example, width 100 with margins 10 and 15 leaves 75, so a bitmap 75 or more wide has
        // already returned true. Height is compared against the full height with no margins, and
        // an equal size also counts as overflow.
        if (bitmap.getHeight() >= getHeight()) {
            // 縦軸がテキストサイズより小さい場合
            return true;
        }
        // 特に問題がない場合はfalse
        return false;
    }

}
