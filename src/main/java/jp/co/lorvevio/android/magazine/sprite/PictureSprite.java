/*
 * Holds one picture slot, keyed either by a picture id (Mode.ID) or by a material id
 * (Mode.MATERIAL), and applies gestures to the shared Matrix inherited from Sprite. Each gesture
 * also adds to a running total of move, rotation and scale, which the getters report. Moves need
 * setStartPoint before move, and rotations need setStartDegree before rotate, because both apply
 * only the change since the last call. Hit tests use the fixed default degree and default centre,
 * not the totals.
 */
package jp.co.lorvevio.android.magazine.sprite;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.image.edit.filter.Filter;

/**
 * 画像スプライト.
 */
public class PictureSprite extends Sprite {

	private static final Logger LOGGER = Logger.getLogger(PictureSprite.class,
			false);

	/**
	 * Size of the value array of a 3x3 Matrix as read by Matrix.getValues.
	 */
	private static final int MATRIX_VALUR_NUM = 9;

	/**
	 * Last absolute angle passed to rotate or setStartDegree; rotate applies only the difference
	 * from it.
	 */
	private float mStartDegree;

	private float mDefaultScale;
	private float mDefaultDegree;

	private Mode mMode;
	private Long mPictureId;
	private Integer mMaterialId;
	private Filter mFilter;
	private String mCuttingImgName;

	private PointF mTouchStartPoint;

	private float mDefaultX;
	private float mDefaultY;

	private float mTotalMoveX = 0.0f;
	private float mTotalMoveY = 0.0f;
	private float mTotalDegree = 0.0f;
	/**
	 * Starts at 1 because scales combine by multiplying: scale(2) then scale(0.5) gives a total of
	 * 1.0.
	 */
	private float mTotalScale = 1.0f;

	public enum Mode {
		ID, MATERIAL
	}

	public PictureSprite(int width, int height, Long pictureId, RectF rect,
			Matrix matrix, Paint paint, String cuttingImgName, Filter filter,
			float defaultScale, float defaultDegree, float defaultX,
			float defaultY) {
		super(width, height, rect, matrix, paint);
		mPictureId = pictureId;
		mMaterialId = null;
		mCuttingImgName = cuttingImgName;
		mFilter = filter;
		mDefaultScale = defaultScale;
		mDefaultDegree = defaultDegree;
		mDefaultX = defaultX;
		mDefaultY = defaultY;
		mMode = Mode.ID;
	}

	public PictureSprite(int width, int height, int materialId, RectF rect,
			Matrix matrix, Paint paint, String cuttingImgName, Filter filter,
			float defaultScale, float defaultDegree, float defaultX,
			float defaultY) {
		super(width, height, rect, matrix, paint);
		mPictureId = null;
		mMaterialId = materialId;
		mCuttingImgName = cuttingImgName;
		mFilter = filter;
		mDefaultScale = defaultScale;
		mDefaultDegree = defaultDegree;
		mDefaultX = defaultX;
		mDefaultY = defaultY;
		mMode = Mode.MATERIAL;
	}

	public final void scale(float scale) {
		if (!hasPicture()) {
			return;
		}
		// The pivot uses integer division, so a width of 101 gives a pivot x of 50.
		mMatrix.preScale(scale, scale, mWidth / 2, mHeight / 2);
		mTotalScale *= scale;
	}

	public final void rotate(float degree) {
		if (!hasPicture()) {
			return;
		}
		final float[] matrixValues = new float[MATRIX_VALUR_NUM];
		mMatrix.getValues(matrixValues);
		// Example: after setStartDegree(10), rotate(25) turns the matrix by 15 and stores 25, and
		// a later rotate(30) then turns it by only 5.
		mMatrix.preRotate(degree - mStartDegree, mWidth / 2, mHeight / 2);
		mTotalDegree += degree - mStartDegree;
		mStartDegree = degree;
	}

	public final void move(PointF now) {
		// Without a start point the move does nothing, so a drag must begin with setStartPoint.
		if (mTouchStartPoint != null) {
			// postTranslate applies the shift after the existing scale and rotation, in screen
			// space. Example: start (100,100) and now (110,95) shifts by (10,-5), and now becomes
			// the next start point.
			mMatrix.postTranslate(now.x - mTouchStartPoint.x, now.y
					- mTouchStartPoint.y);
			mTotalMoveX += now.x - mTouchStartPoint.x;
			mTotalMoveY += now.y - mTouchStartPoint.y;
			mTouchStartPoint = now;
		}
	}

	public final void setStartPoint(PointF point) {
		mTouchStartPoint = point;
	}

	public final void setStartDegree(float degree) {
		mStartDegree = degree;
	}

	public final Filter getFilter() {
		return mFilter;
	}

	public final void setFilter(Filter filter) {
		mFilter = filter;
	}

	public final String getCuttinImgPath() {
		return mCuttingImgName;
	}

	/**
	 * Returns the total drag offset since construction, not an absolute position, or null when the
	 * slot is empty.
	 */
	public final Float getX() {
		if (!hasPicture()) {
			return null;
		}
		return mTotalMoveX;
	}

	public final Float getY() {
		if (!hasPicture()) {
			return null;
		}
		return mTotalMoveY;
	}

	public final Float getScale() {
		if (!hasPicture()) {
			return null;
		}
		return mTotalScale;
	}

	public final Float getDegree() {
		if (!hasPicture()) {
			return null;
		}
		return mTotalDegree;
	}

	public final float getDefaultScale() {
		return mDefaultScale;
	}

	public final float getDefaultDegree() {
		return mDefaultDegree;
	}

	/**
	 * Returns the smaller of width and height, or 0 for an empty slot; for 300x200 it returns 200.
	 */
	public final int getBitmapShorterPx() {
		if (!hasPicture()) {
			return 0;
		}
		if (mHeight <= mWidth) {
			return mHeight;
		} else {
			return mWidth;
		}
	}

	public final Long getPictureId() {
		return mPictureId;
	}

	public final Integer getMaterialId() {
		return mMaterialId;
	}

	public final Mode getMode() {
		return mMode;
	}

	/**
	 * Every guarded transform and getter treats the slot as empty unless CommonUtils.isNull
	 * reports one of the two ids as set.
	 */
	public final boolean hasPicture() {
		return !CommonUtils.isNull(mPictureId) || !CommonUtils.isNull(mMaterialId);
	}

	public final float getDefaultX() {
		return mDefaultX;
	}

	public final float getDefaultY() {
		return mDefaultY;
	}

	/**
	 * 初期角度で回転させた矩形の外接矩形に含まれるか.
	 */
	public final boolean contains(float x, float y) {
		// Rotates the four corners of mRect by the default degree about (mDefaultX, mDefaultY),
		// then takes their bounding box.
		final double rad = Math.toRadians(getDefaultDegree());
		final float left = mRect.left;
		final float top = mRect.top;
		final float right = mRect.right;
		final float bottom = mRect.bottom;
		final float width = right - left;
		final float height = bottom - top;

		final double[] tl = {
				Math.cos(rad) * (left - mDefaultX) - Math.sin(rad)
						* (top - mDefaultY),
				Math.sin(rad) * (left - mDefaultX) + Math.cos(rad)
						* (top - mDefaultY) };
		final double[] tr = {
				Math.cos(rad) * (right - mDefaultX) - Math.sin(rad)
						* (top - mDefaultY),
				Math.sin(rad) * (right - mDefaultX) + Math.cos(rad)
						* (top - mDefaultY) };

		final double[] bl = {
				Math.cos(rad) * (left - mDefaultX) - Math.sin(rad)
						* (bottom - mDefaultY),
				Math.sin(rad) * (left - mDefaultX) + Math.cos(rad)
						* (bottom - mDefaultY) };

		final double[] br = {
				Math.cos(rad) * (right - mDefaultX) - Math.sin(rad)
						* (bottom - mDefaultY),
				Math.sin(rad) * (right - mDefaultX) + Math.cos(rad)
						* (bottom - mDefaultY) };

		// These min and max values give the bounding box in coordinates relative to the default
		// centre.
		final double left2 = Math.min(Math.min(Math.min(tl[0], tr[0]), bl[0]),
				br[0]);
		final double top2 = Math.min(Math.min(Math.min(tl[1], tr[1]), bl[1]),
				br[1]);
		final double right2 = Math.max(Math.max(Math.max(tl[0], tr[0]), bl[0]),
				br[0]);
		final double bottom2 = Math.max(Math.max(Math.max(tl[1], tr[1]), bl[1]),
				br[1]);

		// right - width / 2 and bottom - height / 2 are the rect's centre, so the box is placed
		// around that centre. Example: rect (0,0,100,50), default (50,25), 90° gives a box from
		// -25 to 25 in x and -50 to 50 in y, which becomes (25,-25,75,75).
		final RectF newRect = new RectF((float) left2 + right - width / 2,
				(float) top2 + bottom - height / 2,
				(float) right2 + right - width / 2,
				(float) bottom2 + bottom - height / 2);
		return newRect.contains(x, y);
	}

	public final boolean iconContains(float x, float y, int size) {
		return getIconRect(size).contains(x, y);
	}

	private static boolean overInterval(float width, float width2, float tl) {
		return width < Math.abs(width2) || width < Math.abs(tl);
	}

	/**
	 * 右上のアイコン領域を初期角度で回転させた外接矩形.
	 */
	private RectF getIconRect(int iconSize) {
		final double rad = Math.toRadians(getDefaultDegree());
		// The icon is an iconSize square at the top-right corner of mRect.
		final float left = mRect.right - iconSize;
		final float top = mRect.top;
		final float centerX = getDefaultX();
		final float centerY = getDefaultY();
		// Rotates the icon's top-left corner by the default degree about the default centre.
		final double newLeft = Math.cos(rad) * (left - centerX) - Math.sin(rad)
				* (top - centerY) + centerX;
		final double newTop = Math.sin(rad) * (left - centerX) + Math.cos(rad)
				* (top - centerY) + centerY;
		final double newRight = newLeft + iconSize;
		final double newBottom = newTop + iconSize;
		// The square's corners are rotated about its own top-left, so tl is always (0,0).
		final double[] tl = {
				Math.cos(rad) * (newLeft - newLeft) - Math.sin(rad)
						* (newTop - newTop),
				Math.sin(rad) * (newLeft - newLeft) + Math.cos(rad)
						* (newTop - newTop) };
		final double[] tr = {
				Math.cos(rad) * (newRight - newLeft) - Math.sin(rad)
						* (newTop - newTop),
				Math.sin(rad) * (newRight - newLeft) + Math.cos(rad)
						* (newTop - newTop) };

		final double[] bl = {
				Math.cos(rad) * (newLeft - newLeft) - Math.sin(rad)
						* (newBottom - newTop),
				Math.sin(rad) * (newLeft - newLeft) + Math.cos(rad)
						* (newBottom - newTop) };

		final double[] br = {
				Math.cos(rad) * (newRight - newLeft) - Math.sin(rad)
						* (newBottom - newTop),
				Math.sin(rad) * (newRight - newLeft) + Math.cos(rad)
						* (newBottom - newTop) };

		final double left2 = Math.min(Math.min(Math.min(tl[0], tr[0]), bl[0]),
				br[0]);
		final double top2 = Math.min(Math.min(Math.min(tl[1], tr[1]), bl[1]),
				br[1]);
		final double right2 = Math.max(Math.max(Math.max(tl[0], tr[0]), bl[0]),
				br[0]);
		final double bottom2 = Math.max(Math.max(Math.max(tl[1], tr[1]), bl[1]),
				br[1]);

		// Example: at 0°, rect (0,0,100,50) and iconSize 20 give (80,0,100,20); at 90° the offsets
		// span x -20..0 and y 0..20 from the rotated corner.
		final RectF newRect = new RectF((float) (newLeft + left2),
				(float) (newTop + top2), (float) (newLeft + right2),
				(float) (newTop + bottom2));
		return newRect;
	}
}
