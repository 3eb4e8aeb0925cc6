/*
 * Draws a MagazineText as a sprite that can be edited, with its own frame paint and icon matrix.
 * Hit testing rotates the text rect by the text's own rotation about its top-left corner, then
 * tests either that bounding box or the bounding box of an icon area hanging off the top-right
 * edge.
 */
package jp.co.lorvevio.android.magazine.sprite;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import jp.co.lorvevio.android.magazine.vo.MagazineText;

/**
 * テキストスプライト.
 */
public class TextSprite extends Sprite {

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	private boolean mIsEditable;
	private MagazineText mMagazineText;
	private Paint mFramePaint;
	private Matrix mTextIconMatrix;

	/**
	 * コンストラクタ.
	 */
	public TextSprite(int width, int height, MagazineText magazineText,
			Matrix matrix, Matrix textIconMatrix, Paint paint,
			Paint framePaint, boolean isEditable) {
		// The rect comes from magazineText once, at construction.
		super(width, height, magazineText.getRect(), matrix, paint);
		mMagazineText = magazineText;
		mFramePaint = framePaint;
		mTextIconMatrix = textIconMatrix;
		mIsEditable = isEditable;
	}

	/**
	 * テキスト枠装飾情報取得.
	 * @return テキスト枠装飾情報
	 */
	public final Paint getFramePaint() {
		return mFramePaint;
	}

	/**
	 * マガジンテキスト取得.
	 * @return マガジンテキスト
	 */
	public final MagazineText getMagazineText() {
		return mMagazineText;
	}

	/**
	 * テキスト用マトリクス取得.
	 * @return テキスト用マトリクス
	 */
	public final Matrix getTextIconMatrix() {
		return mTextIconMatrix;
	}

	/**
	 * 編集可否判定.
	 */
	public final boolean isEditable() {
		return mIsEditable;
	}

	/**
	 * 矩形に含まれるか
	 */
	public final boolean contains(float x, float y, int iconSizeX, int iconSizeY) {
		// getRotate is converted from degrees, and the same angle is also used for the icon area.
		final double rad = Math.toRadians(getMagazineText().getRotate());
		final float left1 = mRect.left;
		final float top1 = mRect.top;
		final float right1 = mRect.right;
		final float bottom1 = mRect.bottom;

		final double newLeft = left1;
		final double newTop = top1;
		// Corners are measured from the rect's top-left, which is the pivot, so tl is always
		// (0,0).
		final double[] tl = {
				Math.cos(rad) * (newLeft - newLeft) - Math.sin(rad)
						* (newTop - newTop),
				Math.sin(rad) * (newLeft - newLeft) + Math.cos(rad)
						* (newTop - newTop) };
		final double[] tr = {
				Math.cos(rad) * (right1 - left1) - Math.sin(rad)
						* (newTop - newTop),
				Math.sin(rad) * (right1 - left1) + Math.cos(rad)
						* (newTop - newTop) };

		final double[] bl = {
				Math.cos(rad) * (newLeft - newLeft) - Math.sin(rad)
						* (bottom1 - top1),
				Math.sin(rad) * (newLeft - newLeft) + Math.cos(rad)
						* (bottom1 - top1) };

		final double[] br = {
				Math.cos(rad) * (right1 - left1) - Math.sin(rad)
						* (bottom1 - top1),
				Math.sin(rad) * (right1 - left1) + Math.cos(rad)
						* (bottom1 - top1) };

		final double left2 = Math.min(Math.min(Math.min(tl[0], tr[0]), bl[0]),
				br[0]);
		final double top2 = Math.min(Math.min(Math.min(tl[1], tr[1]), bl[1]),
				br[1]);
		final double right2 = Math.max(Math.max(Math.max(tl[0], tr[0]), bl[0]),
				br[0]);
		final double bottom2 = Math.max(Math.max(Math.max(tl[1], tr[1]), bl[1]),
				br[1]);

		// 矩形本体
		final float left = (float) left2 + left1;
		final float top = (float) top2 + top1;
		final float right = (float) right2 + left1;
		final float bottom = (float) bottom2 + top1;
		final RectF newRect = new RectF(left, top, right, bottom);

		return newRect.contains(x, y) || getIconRect(rad, iconSizeX, iconSizeY).contains(x, y);
	}

	/**
	 * 右上のアイコン領域を左上基準で回転させた外接矩形.
	 */
	private RectF getIconRect(double rad, int iconSizeX, int iconSizeY) {

		// The icon box starts a quarter of its width inside the right edge, extends past it, and
		// sits wholly above the top edge.
		final double _left = mRect.right - iconSizeX * 0.75;
		final double _top = mRect.top - iconSizeY;
		final float _centerX = mRect.left;
		final float _centerY = mRect.top;
		// Rotates the icon's top-left about the rect's top-left, the same pivot the body uses.
		final double _newLeft = Math.cos(rad) * (_left - _centerX)
				- Math.sin(rad) * (_top - _centerY) + _centerX;
		final double _newTop = Math.sin(rad) * (_left - _centerX)
				+ Math.cos(rad) * (_top - _centerY) + _centerY;
		final double _newRight = _newLeft + iconSizeX;
		final double _newBottom = _newTop + iconSizeY;

		final double[] _tl = { Math.cos(rad) * (_newLeft - _newLeft)
				- Math.sin(rad) * (_newTop - _newTop),
				Math.sin(rad) * (_newLeft - _newLeft) + Math.cos(rad)
						* (_newTop - _newTop) };
		final double[] _tr = {
				Math.cos(rad) * (_newRight - _newLeft) - Math.sin(rad)
						* (_newTop - _newTop),
				Math.sin(rad) * (_newRight - _newLeft) + Math.cos(rad)
						* (_newTop - _newTop) };

		final double[] _bl = {
				Math.cos(rad) * (_newLeft - _newLeft) - Math.sin(rad)
						* (_newBottom - _newTop),
				Math.sin(rad) * (_newLeft - _newLeft) + Math.cos(rad)
						* (_newBottom - _newTop) };

		final double[] _br = {
				Math.cos(rad) * (_newRight - _newLeft) - Math.sin(rad)
						* (_newBottom - _newTop),
				Math.sin(rad) * (_newRight - _newLeft) + Math.cos(rad)
						* (_newBottom - _newTop) };

		final double _left2 = Math.min(
				Math.min(Math.min(_tl[0], _tr[0]), _bl[0]), _br[0]);
		final double _top2 = Math.min(Math.min(Math.min(_tl[1], _tr[1]), _bl[1]),
				_br[1]);
		final double _right2 = Math.max(
				Math.max(Math.max(_tl[0], _tr[0]), _bl[0]), _br[0]);
		final double _bottom2 = Math.max(
				Math.max(Math.max(_tl[1], _tr[1]), _bl[1]), _br[1]);

		// Example: at 0°, rect (10,10,110,60) with a 40x40 icon gives (80,-30,120,10).
		final RectF _newRect = new RectF((float) (_newLeft + _left2),
				(float) (_newTop + _top2), (float) (_newLeft + _right2),
				(float) (_newTop + _bottom2));
		return _newRect;
	}
}
