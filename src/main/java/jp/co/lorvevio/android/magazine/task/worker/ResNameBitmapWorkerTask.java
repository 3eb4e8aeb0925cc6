/*
 * Loads a drawable whose name is known only at run time. loadAsync-style entry builds a task and
 * passes the name to BitmapWorkerUtils, and loadBitmap turns the name into a resource id in the
 * app's own package before decoding it.
 */
package jp.co.lorvevio.android.magazine.task.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import jp.co.lorvevio.android.lib.image.task.AbstractBitmapWorkerTask;
import jp.co.lorvevio.android.lib.image.utils.BitmapWorkerUtils;

/**
 * 名前で指定したdrawableリソースを非同期にロードするタスク。
 */
public class ResNameBitmapWorkerTask extends AbstractBitmapWorkerTask<String> {

    /**
     * ビットマップをロードする。
     *
     * @param context コンテキスト
     * @param resName drawableのリソース名
     * @param imageView 表示するImageView
     * @param loadImage ロード中に表示する画像
     */
    public static void loadBitmapAsync(Context context, String resName, ImageView imageView, Bitmap loadImage) {
        BitmapWorkerUtils.loadBitmapAsync(context, resName, new ResNameBitmapWorkerTask(context, imageView), loadImage);
    }

    public ResNameBitmapWorkerTask(Context context, ImageView imageView) {
        super(context, imageView);
    }

    @Override
    protected Bitmap loadBitmap(Context context, String item) {
        // The search is limited to type drawable in this app's package, and getIdentifier returns
        // 0 when nothing by that name exists. decodeResource scales the image for the density
        // folder where the drawable was found.
        int id = context.getResources().getIdentifier(item, "drawable", context.getPackageName());
        // 該当するリソースがない場合はロード中の画像のまま
        return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
    }
}
