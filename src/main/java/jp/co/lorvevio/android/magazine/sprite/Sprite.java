/*
 * Base for drawable items that hold a size, a bounding rect, a transform Matrix and a Paint.
 * Subclasses change mMatrix and read mRect directly. The getters return the stored objects
 * themselves, so changes a caller makes to them change the sprite. setMatrix swaps the object that
 * later transforms act on.
 */
package jp.co.lorvevio.android.magazine.sprite;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * スプライト抽象.
 */
public abstract class Sprite {

	protected RectF mRect = null;
	protected Matrix mMatrix = null;
	protected Paint mPaint = null;
	protected int mWidth;
	protected int mHeight;

	public Sprite(int width, int height, RectF rect, Matrix matrix, Paint paint) {
		mWidth = width;
		mHeight = height;
		mRect = rect;
		mMatrix = matrix;
		mPaint = paint;
	}

	public final void setMatrix(Matrix matrix) {
		mMatrix = matrix;
	}

	public final void setPaint(Paint paint) {
		mPaint = paint;
	}

	public final Matrix getMatrix() {
		return mMatrix;
	}

	public final Paint getPaint() {
		return mPaint;
	}

	public final RectF getRect() {
		return mRect;
	}

	public final int getWidth() {
		return mWidth;
	}

	public final int getHeight() {
		return mHeight;
	}
}
