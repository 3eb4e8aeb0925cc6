/*
 * Builds Volley ImageLoaders that share the single RequestQueue from RequestQueueHolder, each with
 * a new BitmapCache of the given size.
 */
package jp.co.lorvevio.android.lib.asunaro.http.volley;

import android.content.Context;

import com.android.volley.toolbox.ImageLoader;

/**
 * アプリで適切なImageLoaderを取得するためのファクトリークラス。
 */
public class ImageLoaderFactory {

    /**
     * デフォルトのImageLoaderを取得する。
     * @param context
     * @return
     */
    public static ImageLoader defaultImageLoader(Context context) {
        // 5 * 1024 * 1024 = 5242880 is passed as the cache size.
        return newImageLoader(5 * 1024 * 1024);
    }

    /**
     * キャッシュサイズを指定してImageLoaderを取得する。
     * @param cacheSize
     * @return
     */
    public static ImageLoader newImageLoader(int cacheSize) {
        // getRequestQueue returns null until RequestQueueHolder.build has run, so build must come
        // first.
        return new ImageLoader(
                RequestQueueHolder.getRequestQueue(), new BitmapCache(cacheSize));
    }

    private ImageLoaderFactory() {
        ;
    }
}
