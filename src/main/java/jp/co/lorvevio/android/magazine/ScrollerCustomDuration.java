/*
 * A Scroller whose startScroll discards the requested duration and always uses 1000 ms times a
 * settable factor. Every scroll it starts therefore has the same length, while the constructors
 * simply pass through to Scroller.
 */
package jp.co.lorvevio.android.magazine;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import jp.co.lorvevio.android.lib.common.Logger;

public class ScrollerCustomDuration extends Scroller {

	private static final Logger LOGGER = Logger.getLogger(ScrollerCustomDuration.class, false);

	private int mDuration = 1000;   //スクロール時間（ミリ秒）
	private double mScrollFactor = 1; //スクロール時間の倍率

	public ScrollerCustomDuration(Context context) {
		super(context);
	}

	public ScrollerCustomDuration(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
		super(context, interpolator, flywheel);
	}

	/**
	 * The factor affects only scrolls started after the call; for example, 2.5 gives (int)(1000 *
	 * 2.5) = 2500 ms, and 0 gives a zero-length scroll.
	 */
	public void setScrollDurationFactor(double scrollFactor) {
		mScrollFactor = scrollFactor;
	}

	/**
	 * The caller's duration is ignored and mDuration, 1000 ms, multiplied by mScrollFactor is used instead.
	 */
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		LOGGER.d("tag", "== start scroll");

		// 指定された時間ではなく固定のスクロール時間を使う
		super.startScroll(startX, startY, dx, dy, (int) (mDuration * mScrollFactor));
	}
}
