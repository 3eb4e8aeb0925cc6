package jp.co.lorvevio.android.magazine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular-shaped view.<br>
 * You can control its color in Java.
 * Default color is black.
 */
public class CircleView extends View {
    /**
     * Paint
     */
    private Paint paint = new Paint();

    /**
     * @param context Context
     * @param attributeSet AttributeSet
     */
    public CircleView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * @param context Context
     */
    public CircleView(final Context context) {
        super(context);
    }

    /**
     * Sets its color.
     * @param color The request color.
     */
    public void setColor(final int color) {
        paint.setColor(color);
        // Forces a redraw so the new color shows.
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        paint.setAntiAlias(true);
        final int height = canvas.getHeight();
        final int width = canvas.getWidth();
        // 短い方へ
        final float radius = (height >= width ? width : height) / 2;
        // The centre is at (radius, radius), so the circle hugs the top-left corner. On 120×80 the
        // radius is 40 and the right 40 px stay empty. The integer division makes a width of 101
        // give 50.
        canvas.drawCircle(radius, radius, radius, paint);
    }

}
