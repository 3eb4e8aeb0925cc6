/*
 * Supplies a fixed color matrix to BaseColorFilter. The float table becomes one ColorMatrix at
 * class load, and getColorMatrix hands out that same object for every instance.
 */
package jp.co.lorvevio.android.lib.image.edit.filter;

import android.graphics.ColorMatrix;

/**
 * 概要 Whiteningのカラーフィルタ
 */
public class Whitening extends BaseColorFilter {

    private final static float mArray[] = new float[] { 1.438f, -0.122f,
            -0.016f, 0.0f, -0.03f, -0.062f, 1.378f, -0.016f, 0.0f, 0.05f,
            -0.062f, -0.122f, 1.483f, 0.0f, -0.02f, 0.0f, 0.0f, 0.0f, 1.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };

    /**
     * Built once as a static, so every instance returns this single shared matrix without
     * allocating.
     */
    private static final ColorMatrix mColorMatrix = new ColorMatrix(mArray);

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
