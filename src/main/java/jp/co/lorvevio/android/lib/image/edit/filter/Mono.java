/*
 * Greyscale filter. A shared matrix with saturation set to zero turns each pixel into its
 * luminance, so red, green and blue come out equal.
 */
package jp.co.lorvevio.android.lib.image.edit.filter;

import android.graphics.ColorMatrix;

/**
 * 概要 Monoのカラーフィルタ
 */
public class Mono extends BaseColorFilter {

    /** 彩度0のマトリクス（輝度だけを残す）。 */
    private static final ColorMatrix mColorMatrix = new ColorMatrix();

    static {
        mColorMatrix.setSaturation(0f);
    }

    /*
     * (非 Javadoc)
     *
     * @see BaseColorFilter#getColorMatrix()
     */
    @Override
    protected ColorMatrix getColorMatrix() {

        return mColorMatrix;
    }
}
