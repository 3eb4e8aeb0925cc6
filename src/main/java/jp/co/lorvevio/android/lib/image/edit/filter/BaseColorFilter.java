/*
 * Base for colour filters. Each subclass supplies a ColorMatrix, and execute redraws the input
 * through that matrix onto a fresh ARGB_8888 bitmap of the same size.
 */
package jp.co.lorvevio.android.lib.image.edit.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * 概要 カラーマトリクスによるフィルタの共通クラス
 */
public abstract class BaseColorFilter implements Filter {

    /**
     * フィルターのカラーマトリクスを返します。
     *
     * @return カラーマトリクス
     */
    protected abstract ColorMatrix getColorMatrix();

    /**
     * 入力画像をカラーマトリクスで描画した新しいBitmapを返します。入力画像はそのまま残ります。
     *
     * @param input フィルター対象画像
     * @return フィルターを施したBitmap
     */
    @Override
    public Bitmap execute(Bitmap input) {
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        // Both bitmaps have the same size and the draw is at offset 0, so each pixel maps one to
        // one and the filtering flag barely matters.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The matrix is fetched on every call, so a subclass may return a single shared static
        // instance.
        paint.setColorFilter(new ColorMatrixColorFilter(getColorMatrix()));
        new Canvas(output).drawBitmap(input, 0, 0, paint);
        return output;
    }
}
