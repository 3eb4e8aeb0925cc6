/*
 * Supplies a fixed color matrix to BaseColorFilter. The float table is turned into one ColorMatrix
 * when the class loads, and getColorMatrix returns that same object for every instance.
 */
package jp.co.lorvevio.android.lib.image.edit.filter;

import android.graphics.ColorMatrix;

/**
 * 概要 Antiqueのカラーフィルタ
 */
public class Antique extends BaseColorFilter {

    private final static float mArray[] = new float[] { 0.8119122f, 0.2818117f,
            -0.09372395f, 0.0f, 40.0f, 0.07927367f, 0.8672487f, 0.053477626f, 0.0f, 40.000004f, 0.07927367f,
            0.8672487f, 0.053477626f, 0.0f, 40.000004f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f };

    /**
     * Built once as a static, so getColorMatrix allocates nothing and all instances share this
     * matrix.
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
