/*
 * Holds one process-wide Volley RequestQueue, backed by a disk cache and an
 * HttpURLConnection-based network stack. build creates and starts the queue once, and later calls
 * keep the existing queue. getRequestQueue returns null until build has run, which is why
 * JsonRequestExecutor checks isBuilded before sending.
 */
package jp.co.lorvevio.android.lib.asunaro.http.volley;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * シングルトンのリクエストキュー。
 * volleyはマルチスレッド対応であてあるので、
 * リクエストの発行スレッドが複数存在する場合シングルトンで十分である。
 */
public final class RequestQueueHolder {

    private static final Logger logger = Logger.getLogger(RequestQueueHolder.class, false);

    private static RequestQueue mRequestQueue;

    /**
     * アプリ初期化時の処理でリクエストキューをビルドする。
     * @param context コンテキスト
     */
    public static void build(Context context) {
        buildRequestQueue(context);
    }

    /**
     * 使用する場合に{@link #buildRequestQueue(Context)}が初期化済みか確認
     * @return 初期化済みの場合Trueを返す。
     */
    public static boolean isBuilded() {
        return !CommonUtils.isNull(mRequestQueue);
    }

    /**
     * キューを取得する。使用する場合{@link #build}するか{@link #isBuilded}する必要があるが
     * @return リクエストキュー。
     */
    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * synchronized so that two threads calling build at once create and start only one queue.
     * start launches Volley's cache and network dispatcher threads.
     */
    private static synchronized RequestQueue buildRequestQueue(Context context) {
        if (CommonUtils.isNull(mRequestQueue)) {
            mRequestQueue = new RequestQueue(getCache(context), getNetwork());
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    private static Network getNetwork() {
        return new BasicNetwork(new HurlStack());
    }

    private static Cache getCache(Context context) {
        // new File(dir, "") names the external cache directory itself. The cache is capped at 32 *
        // 1024 * 1024 = 33554432 bytes.
        final File CACHE_DIR = new File(context.getExternalCacheDir(), "");
        final int CACHE_SIZE = 32 * 1024 * 1024;
        return new DiskBasedCache(CACHE_DIR, CACHE_SIZE);
    }
}
