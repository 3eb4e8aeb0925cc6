/*
 * Colour picker that holds the choice as hue, saturation, value and alpha. It lays out a
 * saturation/value square on the left, a hue bar on the right and, when enabled, an alpha bar
 * along the bottom. layoutRects fixes these rectangles, and onDraw paints gradients and trackers
 * from the current HSV. onTouchEvent turns a drag in the region first pressed back into HSV or
 * alpha and notifies the listener. getColor rebuilds the ARGB colour from the stored parts on
 * every call.
 */
package jp.co.lorvevio.android.magazine.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 色を選ぶビュー。<br>
 * 左の四角で彩度と明度を、右の帯で色相を、下の帯で透明度を選ぶ。
 */
public class ColorPickerView extends View {

    /**
     * 色が変わったことを通知するリスナ。
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Sizes are in dp; layoutRects multiplies them by the screen density.
     */
    private static final float BAR_WIDTH_DP = 24f;
    private static final float SPACING_DP = 8f;

    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mSatValRect = new RectF();
    private final RectF mHueRect = new RectF();
    private final RectF mAlphaRect = new RectF();

    /**
     * Hue is in degrees from 0 to 360, while saturation and value run from 0 to 1, as
     * Color.HSVToColor expects.
     */
    private float mHue;
    private float mSat;
    private float mVal;
    /**
     * Alpha runs from 0 to 255 and is held at 255 while the alpha bar is hidden.
     */
    private int mAlpha = 0xff;
    private boolean mShowAlphaSlider = true;
    private OnColorChangedListener mListener;
    /**
     * Holds the region that received ACTION_DOWN. Later moves keep adjusting that region even
     * after the finger leaves it, and null means the gesture is ignored.
     */
    private RectF mTouched;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTrackerPaint.setStyle(Paint.Style.STROKE);
        mTrackerPaint.setStrokeWidth(2f * mDensity);
        mTrackerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * 透明度の帯を表示するかを設定する。
     *
     * @param visible 表示する場合true
     */
    public void setAlphaSliderVisible(boolean visible) {
        mShowAlphaSlider = visible;
        if (!visible) {
            // Hiding the bar resets alpha to fully opaque, because the user could no longer change
            // it.
            mAlpha = 0xff;
        }
        // The layout is redone at once, because the square and the hue bar grow to full height
        // when the bar is hidden. Before measurement the size is 0, and onSizeChanged lays the
        // view out again later.
        layoutRects(getWidth(), getHeight());
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(mAlpha, new float[] {mHue, mSat, mVal});
    }

    /**
     * 色を設定する。
     *
     * @param color 色
     * @param callback リスナに通知する場合true
     */
    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        // colorToHSV drops alpha, which is taken separately below.
        Color.colorToHSV(color, hsv);
        mHue = hsv[0];
        mSat = hsv[1];
        mVal = hsv[2];
        mAlpha = mShowAlphaSlider ? Color.alpha(color) : 0xff;
        // Passing false lets a caller set an initial colour without firing onColorChanged.
        if (callback) {
            notifyColor();
        }
        invalidate();
    }

    private void notifyColor() {
        if (mListener != null) {
            mListener.onColorChanged(getColor());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutRects(w, h);
    }

    /**
     * For example, at density 2 in a 400x300 view with the alpha bar shown: bar 48, space 16,
     * bottom 236, square right edge 336, hue bar from x 352 to 400, alpha bar from y 252 to 300.
     */
    private void layoutRects(int w, int h) {
        float bar = BAR_WIDTH_DP * mDensity;
        float space = SPACING_DP * mDensity;
        float bottom = mShowAlphaSlider ? h - bar - space : h;
        // Math.max keeps the square's width from going negative when the view is narrower than the
        // bar plus the gap.
        mSatValRect.set(0, 0, Math.max(0, w - bar - space), bottom);
        mHueRect.set(w - bar, 0, w, bottom);
        // The alpha rectangle is set even when the bar is hidden; onDraw and onTouchEvent check
        // mShowAlphaSlider before they use it.
        mAlphaRect.set(0, h - bar, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int hueColor = Color.HSVToColor(new float[] {mHue, 1f, 1f});
        Shader value = new LinearGradient(0, mSatValRect.top, 0, mSatValRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(mSatValRect.left, 0, mSatValRect.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
        // MULTIPLY combines the vertical white-to-black value ramp with the horizontal
        // white-to-hue saturation ramp. The result is white at the top left, the pure hue at the
        // top right, and black along the bottom.
        mPaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(mSatValRect, mPaint);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // Seven stops run from 360 down to 0 degrees in 60-degree steps, so red sits at both
            // ends and hue falls from top to bottom, matching the tracker formula below.
            hues[i] = Color.HSVToColor(new float[] {360f - i * 60f, 1f, 1f});
        }
        mPaint.setShader(new LinearGradient(0, mHueRect.top, 0, mHueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(mHueRect, mPaint);

        if (mShowAlphaSlider) {
            int opaque = Color.HSVToColor(new float[] {mHue, mSat, mVal});
            // The ramp runs from the current colour at alpha 0 on the left to fully opaque on the
            // right.
            mPaint.setShader(new LinearGradient(mAlphaRect.left, 0, mAlphaRect.right, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(mAlphaRect, mPaint);
            // For example, alpha 128 in a 400-pixel bar puts the line near x 200.8.
            float ax = mAlphaRect.left + mAlphaRect.width() * mAlpha / 255f;
            canvas.drawLine(ax, mAlphaRect.top, ax, mAlphaRect.bottom, mTrackerPaint);
        }
        mPaint.setShader(null);

        float sx = mSatValRect.left + mSat * mSatValRect.width();
        // Value is inverted, so value 1 sits at the top edge and value 0 at the bottom.
        float sy = mSatValRect.top + (1f - mVal) * mSatValRect.height();
        canvas.drawCircle(sx, sy, 6f * mDensity, mTrackerPaint);
        // For example, hue 90 lands three quarters of the way down the bar.
        float hy = mHueRect.top + (1f - mHue / 360f) * mHueRect.height();
        canvas.drawLine(mHueRect.left, hy, mHueRect.right, hy, mTrackerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Regions are tested in this order: square, hue bar, then the alpha bar only when
                // it is visible. A press outside all of them leaves mTouched null.
                mTouched = mSatValRect.contains(x, y) ? mSatValRect : mHueRect.contains(x, y) ? mHueRect
                        : (mShowAlphaSlider && mAlphaRect.contains(x, y)) ? mAlphaRect : null;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move falls through and updates whichever region the press chose.
                break;
            default:
                mTouched = null;
                // Up, cancel and any other action end the gesture and are consumed.
                return true;
        }
        if (mTouched == null) {
            // Returning false on ACTION_DOWN tells the framework not to deliver this gesture's
            // later events here.
            return false;
        }
        if (mTouched == mSatValRect) {
            // clamp pins a drag that goes past the region's edge to that edge.
            mSat = clamp((x - mSatValRect.left) / mSatValRect.width());
            mVal = 1f - clamp((y - mSatValRect.top) / mSatValRect.height());
        } else if (mTouched == mHueRect) {
            // For example, touching a quarter of the way down gives 360 - 90 = 270 degrees, and
            // the top edge gives 360.
            mHue = 360f - 360f * clamp((y - mHueRect.top) / mHueRect.height());
        } else {
            // For example, x at the bar's midpoint gives Math.round(127.5) = 128.
            mAlpha = Math.round(255 * clamp((x - mAlphaRect.left) / mAlphaRect.width()));
        }
        // The listener hears every step of a drag, not only the release.
        notifyColor();
        invalidate();
        return true;
    }

    private static float clamp(float value) {
        // Pins a ratio into the range 0 to 1.
        return Math.max(0f, Math.min(1f, value));
    }
}
