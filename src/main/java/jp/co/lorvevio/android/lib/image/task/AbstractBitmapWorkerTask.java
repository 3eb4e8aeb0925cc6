/*
 * Loads a bitmap off the UI thread for one ImageView and displays it only if that view still
 * belongs to this task. BitmapWorkerUtils.loadBitmapAsync places an AsyncDrawable pointing at the
 * task into the view and then executes the task. doInBackground and onPostExecute each look that
 * drawable up again and go on only when it still names this task, so a view rebound to newer work
 * silently drops the older result. The subclass supplies loadBitmap, and the optional listener
 * hears about each bitmap actually shown.
 */
package jp.co.lorvevio.android.lib.image.task;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.image.utils.BitmapWorkerUtils;

/**
 * 概要<br>
 *
 * 非同期による画像ロード処理を行う基本クラス。<br> 非同期処理中に再ロードされる可能性が合った場合、古い処理は破棄され新しい画像の処理だけが実行する。<br>
 *
 * <pre>
 * 使用方法<br>
 * 新しい実装クラスを持つ場合は、当クラスを継承することを推奨する。<br>
 * </pre>
 *
 * @param <T> ロードするもの
 *
 */
public abstract class AbstractBitmapWorkerTask<T> extends
        AsyncTask<T, Void, Bitmap> {

    /**
     * 画像を読み込むインターフェース。
     * 各実装で異なる場合があるので、非同期タスク毎の実装を推奨する。
     *
     * @param context 呼び元コンテキスト
     * @param item ロードするもの
     * @return Bitmap
     */
    abstract protected Bitmap loadBitmap(Context context, T item);

    /**
     * 表示するImageViewをWeakReferenceで保持し、メモリーリークを防ぎます。
     */
    private final WeakReference<ImageView> mImageViewReference;

    /**
     * 各実装クラス毎に独自のコンテキストを渡します。 AbstractBitmapWorkerTaskではこのインスタンスの使用方法は規定しません。
     * ロードに必要な解像度などの情報を渡すことを想定しています。
     */
    private Context mContext;

    /**
     * ロードするもの
     */
    private T mItem;

    /**
     * リスナ
     */
    private BitmapWorkerTaskEventListener mListener;

    /**
     * コンストラクタ
     *
     * @param context 呼び元コンテキスト
     * @param imageView 表示するImageView
     */
    public AbstractBitmapWorkerTask(Context context, ImageView imageView) {
        this.mContext = context;
        // Held weakly so a queued or running task does not keep a discarded view alive;
        // getImageView returns null once the view has been collected.
        mImageViewReference = new WeakReference<ImageView>(imageView);
    }

    /**
     * コンストラクタ
     *
     * @param context 呼び元コンテキスト
     * @param imageView 表示するImageView
     * @param listener 表示後に呼び出される完了リスナ
     */
    public AbstractBitmapWorkerTask(Context context, ImageView imageView,
            BitmapWorkerTaskEventListener listener) {
        this(context, imageView);
        // May be null, in which case onPostExecute shows the bitmap without any callback.
        mListener = listener;
    }

    /**
     * 呼び元コンテキストを取得する。
     *
     * @return 呼び元コンテキスト
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * ロードするものを取得する。
     *
     * @return ロードするもの
     */
    public T getItem() {
        // Stays null until doInBackground starts. A request for the same item while this task is
        // still queued therefore does not match in BitmapWorkerUtils.cancelPotentialWork, and the
        // queued task is cancelled and replaced.
        return mItem;
    }

    /**
     * 表示するImageViewを取得する。
     *
     * @return 表示するImageView
     */
    public ImageView getImageView() {
        return !CommonUtils.isNull(mImageViewReference) ? mImageViewReference
                .get() : null;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Bitmap doInBackground(T... params) {

        ImageView imageView = getImageView();
        AbstractBitmapWorkerTask<T> bitmapWorkerTask = BitmapWorkerUtils
                .getBitmapWorkerTask(imageView);

        // The task is stale when cancelled, when the view's drawable now points at a different
        // task because the view was reused, or when the view is gone; returning null skips the
        // load, and onPostExecute then does nothing.
        if (isCancelled() || (this != bitmapWorkerTask)
                || CommonUtils.isNull(imageView)) {
            // 既にキャンセルされている
            return null;
        }

        // Only the first execute argument is used, and it is recorded so getItem can report what
        // is being loaded.
        mItem = params[0];

        // 画像ロード処理
        return this.loadBitmap(mContext, mItem);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // Nothing is shown for a cancelled task or a failed load, so the view keeps its loading
        // image.
        if (isCancelled() || CommonUtils.isNull(bitmap)) {
            // 既にキャンセルされている
            return;
        }

        ImageView imageView = getImageView();
        @SuppressWarnings("unchecked")
        AbstractBitmapWorkerTask<T> bitmapWorkerTask = BitmapWorkerUtils
                .getBitmapWorkerTask(imageView);

        // Checked again because the view may have been handed to another task while loadBitmap
        // ran.
        if ((this == bitmapWorkerTask) && !CommonUtils.isNull(imageView)) {
            imageView.setImageBitmap(bitmap);
            if (!CommonUtils.isNull(mListener)) {
                // Runs on the UI thread right after the bitmap is set, and only when it was
                // actually displayed.
                mListener.onDisplayed(bitmap);
            }
        }
    }

    /**
     * AsyncDrawable クラス<br>
     * <pre>
     * ロード中に表示する画像と、実行中のAbstractBitmapWorkerTaskへのWeakReferenceを持つクラス。<br>
     * </pre>
     */
    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so a drawable still sitting in the view does not keep a finished task reachable;
         * getBitmapWorkerTask may then return null.
         */
        private final WeakReference<AbstractBitmapWorkerTask<?>> mBitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                AbstractBitmapWorkerTask<?> bitmapWorkerTask) {
            super(res, bitmap);
            mBitmapWorkerTaskReference = new WeakReference<AbstractBitmapWorkerTask<?>>(
                    bitmapWorkerTask);
        }

        public AbstractBitmapWorkerTask<?> getBitmapWorkerTask() {
            return mBitmapWorkerTaskReference.get();
        }
    }

    /**
     * イベントリスナインターフェース。
     */
    public interface BitmapWorkerTaskEventListener {

        /**
         * Bitmapを表示した共今の動作を提供する。<br>
         *
         * @param bitmap 処理したbitmap
         */
        void onDisplayed(Bitmap bitmap);
    }
}
