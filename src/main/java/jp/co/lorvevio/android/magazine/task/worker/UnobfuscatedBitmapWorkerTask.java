package jp.co.lorvevio.android.magazine.task.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.image.task.AbstractBitmapWorkerTask;
import jp.co.lorvevio.android.lib.image.utils.BitmapWorkerUtils;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 難読化して保存された画像ファイル（テンプレートのページ画像、表紙など）を非同期にロードするタスク。
 */
public class UnobfuscatedBitmapWorkerTask extends AbstractBitmapWorkerTask<UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap> {

    private static final Logger LOGGER = Logger.getLogger(UnobfuscatedBitmapWorkerTask.class, false);

    /**
     * ロードする画像ファイルとデコード方法。
     */
    public static class UnobfuscatedBitmap {

        private final String mPath;
        private final BitmapFactory.Options mOptions;
        private TemplateData.Rotation mRotation = TemplateData.Rotation.DEFAULT;

        /**
         * @param path 画像ファイルのパス
         * @param options デコードオプション（null可）
         */
        public UnobfuscatedBitmap(String path, BitmapFactory.Options options) {
            mPath = path;
            mOptions = options;
        }

        public String getPath() {
            return mPath;
        }

        /**
         * 表示時の回転を設定する。
         *
         * @param rotation 回転
         */
        public void setRotation(TemplateData.Rotation rotation) {
            // loadBitmap reads this later when the task runs, so set it before passing the item to
            // loadBitmapAsync. It must not be null, because loadBitmap calls getDegree on it.
            mRotation = rotation;
        }
    }

    /**
     * ビットマップをロードする。
     *
     * @param context コンテキスト
     * @param item ロードする画像
     * @param imageView 表示するImageView
     * @param loadImage ロード中に表示する画像
     */
    public static void loadBitmapAsync(Context context, UnobfuscatedBitmap item, ImageView imageView, Bitmap loadImage) {
        // Same as the five-argument form, with no listener.
        loadBitmapAsync(context, item, imageView, loadImage, null);
    }

    /**
     * ビットマップをロードし、表示後にリスナを呼び出す。
     *
     * @param context コンテキスト
     * @param item ロードする画像
     * @param imageView 表示するImageView
     * @param loadImage ロード中に表示する画像
     * @param listener 表示後に呼び出されるリスナ（null可）
     */
    public static void loadBitmapAsync(Context context, UnobfuscatedBitmap item, ImageView imageView, Bitmap loadImage,
            BitmapWorkerTaskEventListener listener) {
        BitmapWorkerUtils.loadBitmapAsync(context, item, new UnobfuscatedBitmapWorkerTask(context, imageView, listener), loadImage);
    }

    public UnobfuscatedBitmapWorkerTask(Context context, ImageView imageView, BitmapWorkerTaskEventListener listener) {
        // This form of the super constructor also takes the listener, unlike the other tasks in
        // this package.
        super(context, imageView, listener);
    }

    @Override
    protected Bitmap loadBitmap(Context context, UnobfuscatedBitmap item) {
        try {
            // The options may be null. Any AppException from ImageUtil is caught below.
            Bitmap bitmap = ImageUtil.getUnobfuscatedBitmap(new File(item.getPath()), context, item.mOptions);
            if (item.mRotation.getDegree() == 0) {
                // At degree 0 the decoded bitmap is returned as is and makeRotateBitmap is
                // skipped.
                return bitmap;
            }
            // Rotates by the item's degree, passing the full width and height of the decoded
            // bitmap.
            return ImageUtil.makeRotateBitmap(bitmap, item.mRotation.getDegree(), bitmap.getWidth(), bitmap.getHeight());
        } catch (AppException e) {
            // 読み込めない場合はロード中の画像のまま
            LOGGER.w("can not load", Logger.Named.of("path", item.getPath()), e);
            return null;
        }
    }
}
