/*
 * Makes a view repeat its click while held down. After a long press, it calls performClick on the
 * view every 20 ms until the finger lifts or the touch is cancelled. bless wires one Handler, one
 * shared flag and one repeating runnable into a long-click listener and a touch listener on the
 * view. The long-click listener sets the flag and starts the runnable, the runnable clicks and
 * reposts itself while the flag holds, and the touch listener clears the flag on release so the
 * next run stops. Calling bless replaces any long-click and touch listeners already set on the
 * view.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * 画像カスタマイズメニューの長押しクリックを可能にするアダプタ
 * <p/>
 * ・基本的な使い方
 * クリックリピートを適用したい対象view（横幅や高さなどのプロパティが定義可能なものに限る）
 * に対して以下の一文を追加してください。
 * イベントリスナーを定義してそのアクションの中にこのメソッドを書くなどしてください。
 * <p/>
 * EditMenuClickRepeatAdapter.bless(view);
 *
 */
public final class EditMenuClickRepeatAdapter {

    /**
     * このアダプタの機能を与える処理の前処理
     *
     * @param view リピートを適応するビュー
     */
    public static void bless(View view) {
        // Uses the default interval of 20 ms, which is about 50 clicks per second while held.
        bless(REPEAT_INTERVAL, view);
    }

    /**
     * このアダプタの機能を与える処理
     *
     * @param repeatInterval リピートする間隔
     * @param v リピートを適応するビュー
     */
    private static void bless(final int repeatInterval, final View v) {

        // new Handler() binds to the calling thread's Looper, so bless must run on a thread that
        // has one, normally the UI thread. The runnable and all its reposts then run on that
        // thread.
        Handler handler = new Handler();
        // There is one flag per blessed view, shared by reference among all three helpers so that
        // a change made by one listener is seen by the runnable.
        BooleanWrapper isContinued = new BooleanWrapper(false);

        final Runnable runnable = new ClickRunnable(v, handler, repeatInterval, isContinued);

        // 長押しを検知して、長押しイベントが発生するとボタンクリックイベントを実行させる
        v.setOnLongClickListener(new LongClickListener(isContinued, handler, runnable));
        v.setOnTouchListener(new TouchKeyListener(isContinued));
    }

    /**
     * コンストラクタ
     */
    private EditMenuClickRepeatAdapter() {

    }

    /**
     * ボタンの指が離れた時のイベントリスナー
     */
    private static final class TouchKeyListener implements View.OnTouchListener {

        /** 続けるかどうかのフラグ */
        private final BooleanWrapper mIsContinued;

        /**
         * コンストラクタ
         *
         * @param isContinued 続けるかどうかのフラグ
         */
        public TouchKeyListener(BooleanWrapper isContinued) {
            super();
            mIsContinued = isContinued;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // アップキーのときリピートフラグを解除
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // This only clears the flag. A run that is already posted still executes once,
                // sees false, and returns without clicking or reposting.
                mIsContinued.mValue = false;
            }
            // Returning false leaves the event to the view's normal handling, so taps still click
            // and long presses are still detected.
            return false;
        }
    }

    /**
     * 長押しイベントが発生させる処理
     */
    private static final class LongClickListener implements View.OnLongClickListener {

        /** 続けるかどうかのフラグ */
        private final BooleanWrapper mIsContinued;

        /** ハンドラー */
        private final Handler mHandler;

        /** 処理のランナー */
        private final Runnable mRunnable;

        /**
         * コンストラクタ
         *
         * @param isContinued 続けるかどうかのフラグ
         * @param handler ハンドラー
         * @param runnable 処理のランナー
         */
        public LongClickListener(BooleanWrapper isContinued, Handler handler, Runnable runnable) {
            super();
            mIsContinued = isContinued;
            mHandler = handler;
            mRunnable = runnable;
        }

        @Override
        public boolean onLongClick(View v) {
            // 長押しが検知されたので処理を行う。
            // ここがtrueだと次のイベントが発生しない。
            mIsContinued.mValue = true;
            // The first repeated click is posted to the handler rather than made inside the
            // long-click callback.
            mHandler.post(mRunnable);
            // Returning true marks the long press as handled, so the view does not also fire a
            // normal click when the finger is released.
            return true;
        }
    }

    // ////////////////////////////////////
    // / 内部専用クラス ////////////////
    // ///////////////////////////////////

    /**
     * クリックを繰り返す処理
     */
    private static final class ClickRunnable implements Runnable {

        /** 対象のビュー */
        private final View mView;

        /** ハンドラー */
        private final Handler mHandler;

        /** リピート間隔 */
        private final int mInterval;

        /** 連打する判定フラグ */
        private final BooleanWrapper mIsContinued;

        /**
         * コンストラクタ
         *
         * @param view           対象のビュー
         * @param handler        ハンドラー
         * @param repeatInterval リピート間隔
         * @param isContinued    連打する判定フラグ
         */
        public ClickRunnable(View view, Handler handler, int repeatInterval, BooleanWrapper isContinued) {
            super();
            mView = view;
            mHandler = handler;
            mInterval = repeatInterval;
            mIsContinued = isContinued;
        }

        @Override
        public void run() {
            // The flag is checked before each click, so the loop ends within one interval after
            // release or cancel.
            if (!mIsContinued.mValue) {
                return;
            }
            mView.performClick();
            // The runnable reposts itself with the fixed delay, so repeats go on only while the
            // flag stays true.
            mHandler.postDelayed(this, mInterval);
        }
    }

    /**
     * リスナ間で共有する真偽値
     */
    private static final class BooleanWrapper {

        /** フラグの値 */
        private boolean mValue;

        /**
         * コンストラクタ
         *
         * @param value フラグの値
         */
        private BooleanWrapper(boolean value) {
            mValue = value;
        }
    }

    /** リピート間隔(ミリ秒) */
    private static final int REPEAT_INTERVAL = 20;
}
