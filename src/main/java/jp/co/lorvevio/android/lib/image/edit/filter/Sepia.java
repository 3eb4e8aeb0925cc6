/*
 * Sepia filter. A fixed 4x5 colour matrix computes each output channel from the input red, green
 * and blue.
 */
package jp.co.lorvevio.android.lib.image.edit.filter;

import android.graphics.ColorMatrix;

/**
 * 概要 Sepiaのカラーフィルタ
 */
public class Sepia extends BaseColorFilter {

    /** 行ごとに R, G, B, A の係数とオフセット。グレーを茶色がかった色調にする。 */
    private final static float mArray[] = new float[] { 0.393f, 0.769f,
            0.189f, 0.0f, 0.0f, 0.349f, 0.686f, 0.168f, 0.0f, 0.0f,
            0.272f, 0.534f, 0.131f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
            0.0f };

    /**
     * For a grey of 100, the rows give red about 135, green 120 and blue 94, and the last row
     * keeps alpha as it was.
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
