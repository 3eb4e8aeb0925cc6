/*
 * LRU cache of bitmaps keyed by string, whose size is counted in pixels rather than entries.
 */
package jp.co.lorvevio.android.lib.common.utils;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapLruCache extends LruCache<String, Bitmap> {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected final int sizeOf(String key, Bitmap bitmap) {
        // A 100x50 bitmap counts as 5000, so maxSize is a total pixel budget.
        return bitmap.getWidth() * bitmap.getHeight();
    }
}
