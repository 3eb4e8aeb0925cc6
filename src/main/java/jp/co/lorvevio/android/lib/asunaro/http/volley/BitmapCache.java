/*
 * Adapts BitmapLruCache to Volley's ImageLoader.ImageCache interface. ImageLoader then looks up
 * and stores its decoded bitmaps in that LRU cache, keyed by the URL string it passes in.
 */
package jp.co.lorvevio.android.lib.asunaro.http.volley;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

import jp.co.lorvevio.android.lib.common.utils.BitmapLruCache;

/**
 * ImageLoader用のメモリキャッシュ。URLをキーにBitmapLruCacheへ保持する。
 */
public class BitmapCache extends BitmapLruCache implements ImageLoader.ImageCache {

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
