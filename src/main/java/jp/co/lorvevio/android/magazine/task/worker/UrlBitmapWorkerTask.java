/*
 * Downloads an image over HttpURLConnection and decodes it with the stored options. An empty URL,
 * an HTTP status of 400 or above, or an IOException each give null. Whenever a connection was
 * attempted, the finally block closes the stream and the connection.
 */
package jp.co.lorvevio.android.magazine.task.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.image.task.AbstractBitmapWorkerTask;
import jp.co.lorvevio.android.lib.image.utils.BitmapWorkerUtils;
import jp.co.lorvevio.android.magazine.util.ImageUtil;

/**
 * URLの画像をダウンロードして非同期に表示するタスク。
 */
public class UrlBitmapWorkerTask extends AbstractBitmapWorkerTask<String> {

    private static final Logger LOGGER = Logger.getLogger(UrlBitmapWorkerTask.class, false);

    private final BitmapFactory.Options mOptions;

    /**
     * ビットマップをロードする。
     *
     * @param context コンテキスト
     * @param url 画像のURL
     * @param imageView 表示するImageView
     * @param loadImage ロード中に表示する画像
     * @param options デコードオプション（null可）
     */
    public static void loadBitmapAsync(Context context, String url, ImageView imageView, Bitmap loadImage,
            BitmapFactory.Options options) {
        BitmapWorkerUtils.loadBitmapAsync(context, url, new UrlBitmapWorkerTask(context, imageView, options), loadImage);
    }

    public UrlBitmapWorkerTask(Context context, ImageView imageView, BitmapFactory.Options options) {
        super(context, imageView);
        mOptions = options;
    }

    @Override
    protected Bitmap loadBitmap(Context context, String item) {
        if (CommonUtils.isEmpty(item)) {
            // An empty URL returns before any connection is opened.
            return null;
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // openConnection does not contact the server yet; getResponseCode below sends the
            // request.
            connection = (HttpURLConnection) new URL(item).openConnection();
            // For example, 404 or 503 return null without decoding, while any code below 400 goes
            // on to decode.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return null;
            }
            in = connection.getInputStream();
            // decodeStream returns null for data that is not an image.
            return BitmapFactory.decodeStream(in, null, mOptions);
        } catch (IOException e) {
            // A malformed URL also ends up here, because MalformedURLException is an IOException.
            LOGGER.w("can not download", Logger.Named.of("url", item), e);
            return null;
        } finally {
            // This runs on every path after the try, including the early status return, where in
            // is still null.
            ImageUtil.closeStream(in);
            if (!CommonUtils.isNull(connection)) {
                // Disconnect only after the body has been read or the attempt has been given up.
                connection.disconnect();
            }
        }
    }
}
