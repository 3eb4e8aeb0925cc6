/*
 * Detects double taps on a RelativeLayout and forwards them to one registered listener. Every
 * touch event goes first to a GestureDetector whose gesture listener is this view. Each
 * constructor also registers this view as the double-tap listener, so onDoubleTap runs and calls
 * the listener set through setOnViewDoubleClickListener. Events the detector does not consume fall
 * through to the normal RelativeLayout handling.
 */
package jp.co.lorvevio.android.magazine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import jp.co.lorvevio.android.lib.common.Logger;

/**
 * ダブルタップを検知してリスナーへ通知するレイアウト.
 */

public class BrowseMagazineView extends RelativeLayout implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {

    /** logger. */
    private static final Logger logger = Logger.getLogger(BrowseMagazineView.class, false);

    /**
     * GestureDetector
     */
    private GestureDetector mGestureDetector = new GestureDetector(getContext(), this);

    /**
     * ダブルクリックを行ったことをActivityへ通知するRecipient.
     */
    private OnViewDoubleClickListener mListener;

    /**
     * ダブルクリックを行ったことをActivityへ通知するリスナー.
     */
    public interface OnViewDoubleClickListener {
        /**
         * ダブルクリック実施時.
         */
        void onViewDoubleClick();
    }

    /**
     * Constructor.
     *
     * @param context
     *            Context
     * @param attrs
     *            AttributeSet
     */
    public BrowseMagazineView(final Context context, final AttributeSet attrs) {
        // The detector field is initialized right after this super call returns, when getContext()
        // already holds the context, and the next line relies on it existing.
        super(context, attrs);
        // ダブルタップの検知を有効にする
        mGestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Constructor.
     *
     * @param context
     *            Context
     */
    public BrowseMagazineView(final Context context) {
        super(context);
        // ダブルタップの検知を有効にする
        mGestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Constructor.
     *
     * @param context
     *            Context
     * @param attrs
     *            AttributeSet
     * @param defStyle
     *            defStyle
     */
    public BrowseMagazineView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // ダブルタップの検知を有効にする
        mGestureDetector.setOnDoubleTapListener(this);
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {

        // ジェスチャーとして処理された場合は親の処理に渡さない
        if (mGestureDetector.onTouchEvent(event)) {
            // A consumed event is not passed on to the layout's own touch handling.
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public final boolean onDown(final MotionEvent e) {
        // Returning true makes the detector consume ACTION_DOWN, so onTouchEvent returns true and
        // this view keeps receiving the rest of the gesture, which double-tap detection needs.
        return true;
    }

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        // Returning false leaves flings to super.onTouchEvent.
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
        // ロングクリックがあっても特に何もしない
    }

    @Override
    public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // Returning false leaves scrolling to super.onTouchEvent.
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent e) {
        // 特に何もしない
    }

    @Override
    public final boolean onSingleTapUp(final MotionEvent e) {
        // ACTION_UPのタップ後即実行される。SingleTapであり、DoubleTapのチェックはしない
        return false;
    }

    @Override
    public final boolean onDoubleTap(final MotionEvent e) {
        // DoubleTap時の検知を行う。
        mListener.onViewDoubleClick();
        // The listener is called without a null check, so setOnViewDoubleClickListener must be
        // called before the first double tap; returning true marks the event consumed.
        return true;
    }

    /**
     * ダブルクリックのリスナーの設定.
     *
     * @param listener
     *            開始処理をするactivity.
     */
    public final void setOnViewDoubleClickListener(final OnViewDoubleClickListener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        mListener = listener;
    }

    /**
     * シングルタップ確定時. 特に処理しない.
     */
    @Override
    public final boolean onSingleTapConfirmed(final MotionEvent e) {
        // Returning false leaves confirmed single taps unhandled.
        return false;
    }

    @Override
    public final boolean onDoubleTapEvent(final MotionEvent e) {
        // ダブルタップ中のDOWN、MOVE、UPイベント。特に処理しない
        return false;
    }
}
