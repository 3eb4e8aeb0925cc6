/*
 * Wraps ViewPager with a lock flag. While the flag is set, both touch callbacks return false
 * before reaching ViewPager, so swipes neither are intercepted from children nor move the pages.
 * While it is clear, touches go to ViewPager, and any IllegalArgumentException thrown during
 * interception is caught and treated as not intercepting.
 */
package jp.co.lorvevio.android.magazine.view.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * タッチイベント処理中のIllegalArgumentExceptionを握りつぶし、
 * スクロールをロックできるViewPager。
 *
 */
public class HackyViewPager extends ViewPager {

    /** Viewページロック */
    private boolean mIsLocked;


    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public HackyViewPager(Context context) {
        super(context);
        // Both constructors start unlocked.
        this.mIsLocked = false;
    }


    /**
     * コンストラクタ
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mIsLocked = false;
    }


    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mIsLocked) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }


    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // While locked, returning false means this pager does not consume the touch.
        if (!mIsLocked) {
            return super.onTouchEvent(ev);
        }
        return false;
    }


    /**
     * ViewPagerのスクロールロックをトグル
     *
     */
    public final void toggleLock() {
        // Flips the current state; setLocked sets it directly when the target state is known.
        mIsLocked = !mIsLocked;
    }


    /**
     * ViewPagerのスクロールロックをセットする。
     *
     * @param isLocked ロックフラグ
     */
    public final void setLocked(boolean isLocked) {
        mIsLocked = isLocked;
    }


    /**
     * ロック状態を取得する。
     *
     * @return ロック状態判定結果
     */
    public final boolean isLocked() {
        return mIsLocked;
    }

}
