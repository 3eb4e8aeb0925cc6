package jp.co.lorvevio.android.lib.image.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;

import jp.co.lorvevio.android.lib.image.utils.BitmapWorkerUtils;

/**
 * MiniThumbnail用の非同期実行クラス
 *
 *
 */
public class MiniThumbnailWorker extends AbstractBitmapWorkerTask<Long> {

    /**
     * ビットマップをロードする。<br>
     *
     * @param context コンテキスト
     * @param thumnailId サムネイル画像のオブジェクトID
     * @param imageView 表示するイメージ
     * @param loadImage ロード中に表示する画像
     */
    public static void loadBitmapAsync(Context context, long thumnailId, ImageView imageView, Bitmap loadImage) {

     // 非同期実行クラス作成
        MiniThumbnailWorker task = new MiniThumbnailWorker(context, imageView);

        // ロード
        BitmapWorkerUtils.loadBitmapAsync(context, thumnailId, task,
                loadImage);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param imageView 表示するイメージ
     */
    public MiniThumbnailWorker(Context context, ImageView imageView) {
        // No listener is passed, so onDisplayed is never called for this worker. The item is a
        // MediaStore image ID and loadBitmap asks for the MINI_KIND thumbnail. A null bitmap
        // leaves the loading image in place.
        super(context, imageView);
    }

    /*
     * (非 Javadoc)
     *
     * @see AbstractBitmapWorkerTask#loadBitmap(android.content.Context, java.lang.Object)
     */
    @Override
    protected Bitmap loadBitmap(Context context, Long item) {

        // MediaStoreからサムネイル画像を取得
        return MediaStore.Images.Thumbnails.getThumbnail(
                context.getContentResolver(), item,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
    }
}
