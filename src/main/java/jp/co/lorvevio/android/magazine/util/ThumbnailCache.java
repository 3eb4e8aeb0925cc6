package jp.co.lorvevio.android.magazine.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Set;

import jp.co.lorvevio.android.lib.common.utils.BitmapLruCache;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * サムネイルLRU
 *
 */
public class ThumbnailCache {
	// LRUを保持する変数
	private final BitmapLruCache mCache;
	// シングルトン
	private static ThumbnailCache sInstance;

	/**
	 * シングルトン
	 * @param context コンテキスト
	 * @return
	 */
	public static synchronized ThumbnailCache defaultThumbnailCache(Context context) {
		// Only the first call creates the cache. Its size, 5242880 = 5 × 1024 × 1024, is fixed,
		// and later calls get the same instance.
		if (!CommonUtils.isNull(sInstance)) {
			return sInstance;
		}

		// 5MBのメモリ(LRU)
		sInstance = new ThumbnailCache(5242880);

		return sInstance;
	}

	/**
	 * 引数付きコンストラクタ
	 *
	 * @param maxSize LRUのメモリサイズ
	 */
	private ThumbnailCache(int maxSize) {
		mCache = new BitmapLruCache(maxSize);
	}

	/**
	 * 指定したkeyに対応する画像を取得
	 * @param key 	キー
	 * @return 画像
	 */
	public final Bitmap get(String key) {
		return mCache.get(key);
	}

	/**
	 * LRUにデータを追加
	 * @param key キー
	 * @param image 画像
	 */
	public final void put(String key, Bitmap image) {
		// Null images are skipped, so the cache never stores null.
		if(CommonUtils.isNull(image)) {
			return;
		}
		mCache.put(key, image);
	}

	/**
	 * 指定したkeyに対応するデータを削除
	 * @param key
	 */
	public final void remove(String key) {
		// A null or empty key is ignored.
		if (CommonUtils.isEmpty(key)) {
			return;
		}
		mCache.remove(key);
	}

	/**
	 * LRUの中身全てを削除
	 */
	public final void deleteAll() {
		// Any exception stops the loop silently, so some entries may remain in the cache.
		try {
			Set<String> set = mCache.snapshot().keySet();
			for (String string : set) {
				Bitmap bitmap;
				bitmap = mCache.remove(string);
				if (bitmap != null) {
					// Bitmaps are recycled, so a caller still holding one from get must not draw
					// it after deleteAll.
					bitmap.recycle();
				}
			}
		} catch (Exception e) {
			// LRUを全て削除できない時のエラー処理
		}
	}

}
