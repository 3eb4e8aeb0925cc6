package jp.co.lorvevio.android.magazine;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class FadePageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		int pageWidth = page.getWidth();

		if (position < -1) { // [-Infinity,-1)
							// This page is way off-screen to the left.
			page.setAlpha(0);
		} else if (position <= 1) { // [-1,1]
			// 中央からの距離に応じてフェードさせ、横移動を打ち消す
			if (position < 0) {
				page.setAlpha(position + 1);
			} else {
				page.setAlpha(1 - position);
			}
			
			// Offsetting by -position times the width cancels the pager's own slide, so pages stay
			// in place and only fade. For example, at position 0.5 the page has alpha 0.5 and
			// shifts left by half its width.
			page.setTranslationX(pageWidth * -position);
			// Scale is reset in case an earlier transform changed it.
			page.setScaleX(1);
			page.setScaleY(1);

		} else { // [1,+Infinity)
					// This page is way off-screen to the right.
			page.setAlpha(0);
		}

	}
}
