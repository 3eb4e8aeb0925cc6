/*
 * Loads a MediaStore photo by id through AbstractBitmapWorkerTask. loadBitmap first checks the
 * photo's size with ImageUtil.isValidSizePicture. A rejected photo yields null and sets a flag,
 * and onPostExecute reports that flag to an optional listener before the base class handles the
 * result. The static loadBitmapAsync builds a new task for each request and hands it, the id and
 * the placeholder bitmap to BitmapWorkerUtils.
 */
package jp.co.lorvevio.android.magazine.task.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.image.task.AbstractBitmapWorkerTask;
import jp.co.lorvevio.android.lib.image.utils.BitmapWorkerUtils;
import jp.co.lorvevio.android.magazine.util.ImageUtil;

/**
 * MediaStoreのIDで指定した写真を非同期にロードするタスク。<br>
 * 読み込めない写真はリスナに通知する。
 */
public class ContentsProviderIdBitmapWorkerTask extends AbstractBitmapWorkerTask<Long> {

    /**
     * 利用できない写真を通知するリスナ。
     */
    public interface CantUseBitmapListener {
        /**
         * @param id 利用できない写真のMediaStoreのID
         */
        void cantUseBitmap(long id);
    }

    private final BitmapFactory.Options mOptions;
    private final CantUseBitmapListener mListener;
    /**
     * Set in loadBitmap and read in onPostExecute. It stays false for a photo that passes the size
     * check, even if decoding then returns null.
     */
    private boolean mCantUse;

    /**
     * ビットマップをロードする。
     *
     * @param context コンテキスト
     * @param id 写真のMediaStoreのID
     * @param imageView 表示するImageView
     * @param loadImage ロード中に表示する画像（null可）
     * @param options デコードオプション（null可）
     * @param listener 利用できない写真の通知先（null可）
     */
    public static void loadBitmapAsync(Context context, long id, ImageView imageView, Bitmap loadImage,
            BitmapFactory.Options options, CantUseBitmapListener listener) {
        BitmapWorkerUtils.loadBitmapAsync(context, id,
                new ContentsProviderIdBitmapWorkerTask(context, imageView, options, listener), loadImage);
    }

    public ContentsProviderIdBitmapWorkerTask(Context context, ImageView imageView, BitmapFactory.Options options,
            CantUseBitmapListener listener) {
        super(context, imageView);
        mOptions = options;
        mListener = listener;
    }

    @Override
    protected Bitmap loadBitmap(Context context, Long item) {
        // The size check runs first, so a rejected photo is never decoded.
        if (!ImageUtil.isValidSizePicture(context, item)) {
            mCantUse = true;
            return null;
        }
        // ImageUtil.getPathFromId turns the id into a file path; null options decode at full
        // resolution.
        return BitmapFactory.decodeFile(ImageUtil.getPathFromId(context, item), mOptions);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Only a size rejection is reported, and only when a listener was given.
        if (mCantUse && !CommonUtils.isNull(mListener)) {
            mListener.cantUseBitmap(getItem());
        }
        // The listener has already run when the base class handles the bitmap, which may be null.
        super.onPostExecute(bitmap);
    }
}
