/*
 * Loads an image file by path in the background. loadBitmapAsync wraps a new task around the
 * target ImageView and hands it, the path and the placeholder to BitmapWorkerUtils. loadBitmap
 * then decodes the file with the stored options.
 */
package jp.co.lorvevio.android.magazine.task.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import jp.co.lorvevio.android.lib.image.task.AbstractBitmapWorkerTask;
import jp.co.lorvevio.android.lib.image.utils.BitmapWorkerUtils;

/**
 * ファイルパスの画像を非同期にロードするタスク。
 */
public class FilePathBitmapWorkerTask extends AbstractBitmapWorkerTask<String> {

    private final BitmapFactory.Options mOptions;

    /**
     * ビットマップをロードする。
     *
     * @param context コンテキスト
     * @param path 画像ファイルのパス
     * @param imageView 表示するImageView
     * @param loadImage ロード中に表示する画像
     * @param options デコードオプション（null可）
     */
    public static void loadBitmapAsync(Context context, String path, ImageView imageView, Bitmap loadImage,
            BitmapFactory.Options options) {
        BitmapWorkerUtils.loadBitmapAsync(context, path, new FilePathBitmapWorkerTask(context, imageView, options), loadImage);
    }

    public FilePathBitmapWorkerTask(Context context, ImageView imageView, BitmapFactory.Options options) {
        super(context, imageView);
        mOptions = options;
    }

    @Override
    protected Bitmap loadBitmap(Context context, String item) {
        // decodeFile returns null for a missing or undecodable file instead of throwing; null
        // options decode at full resolution.
        return BitmapFactory.decodeFile(item, mOptions);
    }
}
