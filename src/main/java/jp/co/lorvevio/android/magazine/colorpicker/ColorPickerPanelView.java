/*
 * Swatch view that shows one colour inside a one-pixel grey border. onDraw first fills the whole
 * view grey, then paints the colour inset one pixel on every side. setColor stores the colour and
 * invalidates the view so that it is repainted.
 */
package jp.co.lorvevio.android.magazine.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 色見本を表示するパネル。
 */
public class ColorPickerPanelView extends View {

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.BLACK;

    public ColorPickerPanelView(Context context) {
        this(context, null);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setColor(Color.GRAY);
    }

    /**
     * 表示する色を設定する。
     *
     * @param color 色
     */
    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBorderPaint);
        mColorPaint.setColor(mColor);
        // A translucent colour blends over the grey fill underneath, not over whatever lies behind
        // the view.
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, mColorPaint);
    }
}
