/*
 * Starts bitmap loads for ImageViews so that only the newest task for each view takes effect.
 * loadBitmapAsync first asks cancelPotentialWork whether the view's current task already loads the
 * same item, cancelling a task for a different item. It then installs an AsyncDrawable that links
 * the view to the new task and executes the task. The tasks use getBitmapWorkerTask to confirm
 * they still own the view before loading and before displaying.
 */
package jp.co.lorvevio.android.lib.image.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.concurrent.RejectedExecutionException;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.image.task.AbstractBitmapWorkerTask;
import jp.co.lorvevio.android.lib.image.task.AbstractBitmapWorkerTask.AsyncDrawable;

/**
 * 概要<br>
 *
 * 非同期による画像ロード処理を行う基本クラス。<br> 非同期処理中に再ロードされる可能性が合った場合、古い処理は破棄され新しい画像の処理だけが実行する。<br>
 *
 */
public final class BitmapWorkerUtils {

    /**
     * ロード中の画像をImageViewに表示し、タスクを非同期実行する。<br>
     * 同じアイテムを処理中のタスクがある場合は何もしない。
     *
     * @param context コンテキスト
     * @param item ロードするもの
     * @param task 実行するタスク
     * @param loadImage ロード中に表示する画像
     */
    public static <T> void loadBitmapAsync(Context context, T item,
            AbstractBitmapWorkerTask<T> task, Bitmap loadImage) {

        // Returns early when a task for the same item is already attached, so the passed task is
        // never executed.
        if (!BitmapWorkerUtils.cancelPotentialWork(item, task.getImageView())) {
            return;
        }

        try {

            // The drawable must be in the view before execute, since doInBackground compares the
            // view's task with itself and would otherwise return without loading.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), loadImage, task);

            task.getImageView().setImageDrawable(asyncDrawable);
            // If the executor rejects the task, the exception is swallowed and the view keeps
            // showing loadImage.
            task.execute(item);

        } catch (RejectedExecutionException e) {
            // Do nothing.
        }
    }

    /**
     * ImageViewに設定されたAsyncDrawableが保持するBitmapWorkerTaskを取得する。<br>
     *
     * @param imageView 背景を取得するImageView
     * @return BitmapWorkerTask（取得できない場合はnull）
     */
    public static <T> AbstractBitmapWorkerTask<T> getBitmapWorkerTask(ImageView imageView) {

        if (!CommonUtils.isNull(imageView)) {
            final Drawable drawable = imageView.getDrawable();

            // Any other drawable, including an already shown bitmap, means no task is attached and
            // null is returned.
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;

                @SuppressWarnings("unchecked")
                AbstractBitmapWorkerTask<T> task = (AbstractBitmapWorkerTask<T>) asyncDrawable.getBitmapWorkerTask();
                return task;
            }
        }
        return null;
    }

    /**
     * キャンセル処理を行う。<br>
     * 処理中のアイテム番号が変更された場合、データセットが変更されたまたはスクロールされた場合がある。<br>
     * もし、前回のアクセスなのにバインドviewが変更されたなら、実行タスクのキャンセルを行う。<br>
     * nullのImageViewはキャンセルしない。<br>
     *
     * @param item 現在の要求アイテム
     * @param imageView 再利用されるImageView（getView内のconvertView）
     * @return 同じ位置の処理が実行中ならfalse。nullまたは同じView位置じゃないなtrue
     */
    private static <T> boolean cancelPotentialWork(T item, ImageView imageView) {

        // ImageViewのDrawableに保持されたタスクを取得する
        final AbstractBitmapWorkerTask<T> bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (!CommonUtils.isNull(bitmapWorkerTask)) {
            // Items are compared with ==, by reference, not with equals; a task whose item is not
            // yet set reports null here and so matches only a null item.
            if (bitmapWorkerTask.getItem() == item) {
                return false;
            } else {
                // 同じView位置じゃなければキャンセル
                bitmapWorkerTask.cancel(true);
            }
        }
        return true;
    }

    /**
     * コンストラクタ
     */
    private BitmapWorkerUtils() {

    }
}
