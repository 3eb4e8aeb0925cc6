/*
 * Keeps one process-wide map from keys to server root URIs and refreshes it in two stages.
 * updateServerRootUri first loads the map saved in the database, or the default_server_root_uri
 * JSON setting when the table is empty, then starts a thread that fetches the map from a remote
 * JSON endpoint. If that fetch yields entries, they replace the in-memory map and are written back
 * to the database. Lookups use the read side of a fair read-write lock, and both writers use the
 * write side. The map is null until the first update, so getInstance(Context) and then update must
 * run before any lookup.
 */
package jp.co.lorvevio.android.lib.asunaro.app;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.CachedServerRootUriAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestFuture;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.Logger.Named;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple ServeR Root URI persistable HOLDer whose life cycle is same as application.
 */
public final class ServerRootUriHolder {
    
    private static final Logger logger =
            Logger.getLogger(ServerRootUriHolder.class, false);
    
    // Google Analytics用
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
    
    /**
     * Context from the first getInstance(Context) call; used for settings lookups and database
     * access, including on the background refresh thread.
     */
    private final Context mContext;
    
    /**
     * Created lazily by getInstance(Context); the no-argument getInstance and update throw
     * IllegalStateException while it is still null.
     */
    private static ServerRootUriHolder mInstance;

    /**
     * Key to root URI map; null until the first updateServerRootUri call, then swapped wholesale
     * rather than edited, first by the local load and possibly once more by the remote fetch.
     */
    private Map<String, String> mCache;
    
    /**
     * Fair mode, so waiting readers and writers get the lock roughly in arrival order and a stream
     * of lookups cannot starve a writer.
     */
    private final ReadWriteLock mCacheLock = new ReentrantReadWriteLock(true);
    
    private ServerRootUriHolder(final Context context) {
        this.mContext = context;
    }
    
    /**
     * Only the first call's context is stored; later calls return the existing instance and ignore
     * their argument. Class-level synchronization stops two first calls from creating two
     * instances.
     */
    public synchronized static ServerRootUriHolder getInstance(Context context) {
        if (CommonUtils.isNull(mInstance)) {
            mInstance = new ServerRootUriHolder(context);
        }
        return mInstance;
    }
    
    /**
     * For callers without a Context, such as ServerUriFactory; works only after
     * getInstance(Context) has run.
     */
    public synchronized static ServerRootUriHolder getInstance() {
        if (CommonUtils.isNull(mInstance)) {
            throw new IllegalStateException("singlton instance is null.");
        }
        return mInstance;
    }
    
    /**
     * Reads the local map before returning, so a request made right after start-up finds it; the
     * remote fetch runs on its own thread. Throws IllegalStateException if no instance exists yet.
     */
    public static void update() {
        if (CommonUtils.isNull(mInstance)) {
            throw new IllegalStateException("singlton instance is null.");
        }
        mInstance.updateServerRootUri();
    }
    
    /**
     * Returns null for a key absent from the current map. A lookup waits while either writer holds
     * the write lock, so it sees the map from before or after a swap.
     */
    public String getServerRootUri(final String key) {
        final Lock lock = this.mCacheLock.readLock();
        try {
            logger.i("Read-Write Lock", "READ Start", Named.of("key", key));
            lock.lock();
            return this.mCache.get(key);
        } finally {
            logger.i("Read-Write Lock", "READ End", Named.of("key", key));
            lock.unlock();
        }
    }
    
    /**
     * The write lock is held only while the local map loads and the thread starts; the thread
     * takes the lock again on its own later, so this method returns without waiting for the
     * network.
     */
    public void updateServerRootUri() {
        final Lock lock = this.mCacheLock.writeLock();
        try {
            logger.i("Read-Write Lock", "WRITE Start");
            lock.lock();
            
            // 先に現在キャッシュされている（DB or 固定値の）値を取り込む
            final Map<String, String> cacheMap = getCachedMap();
            // Empty here means both the database table and the default setting gave nothing, so no
            // root URI is usable and start-up fails with this exception.
            if (cacheMap.isEmpty()) {
                throw new RuntimeException("default_server_root_uri の設定値の設定ミス");
            }
            this.mCache = cacheMap;
            
            // リモートから取得（失敗時は空のMapが返る）
            new Thread (new Runnable() {
                @Override
                public void run() {
                    // Runs on the new thread, which stays blocked until the request completes or
                    // fails.
                    final Map<String, String> remoteMap = getRemoteMap();
                    // Empty covers a failed request, bad JSON and a remote object with no entries;
                    // in each case the local map stays in place and the database is left as it
                    // was.
                    if (remoteMap.isEmpty()) {
                        // 失敗時または設定値がない時は本スレッドは何もしない
                        return;
                    }
                    final Lock lock = ServerRootUriHolder.this.mCacheLock.writeLock();
                    try {
                        logger.i("Read-Write Lock (Remote Data Cache)", "WRITE Start");
                        // May have to wait until the outer updateServerRootUri releases its own
                        // write lock after start() returns.
                        lock.lock();
                        ServerRootUriHolder.this.mCache = remoteMap;
                    } finally {
                        logger.i("Read-Write Lock (Remote Data Cache)", "WRITE End");
                        lock.unlock();
                    }
                    
                    // DBに保存
                    final CachedServerRootUriAccessor accessor =
                            CachedServerRootUriAccessor.getWritable(ServerRootUriHolder.this.mContext);
                    try {
                        // Delete-all and the inserts in saveMap share one transaction;
                        // endTransaction in finally rolls back unless transactionSuccessful was
                        // reached, so a failure midway keeps the previously stored rows.
                        accessor.beginTransaction();
                        accessor.saveMap(ServerRootUriHolder.this.mCache);
                        accessor.transactionSuccessful();
                    } finally {
                        accessor.endTransaction();
                        accessor.close();
                    }
                }
            }).start();
        } finally {
            logger.i("Read-Write Lock", "WRITE End");
            lock.unlock();
        }
    }

    /**
     * Sends a request to the URL in the server_root_uri_manager setting and waits on the future
     * for the reply; any Throwable from the wait or from the conversion becomes an empty map,
     * which the caller takes to mean "keep the current map".
     */
    private Map<String, String> getRemoteMap() {
        final String url = AppSettings.getString(this.mContext, "server_root_uri_manager");
        final JsonRequestFuture future = JsonRequestFuture.newFuture();
        // TimeoutMillisは設定しない
        new JsonRequestExecutor().url(url).listener(future).get();
        
        try {
            final JSONObject json = future.get();
            logger.d(Named.of("remote root uri json", json));
            return convertJsonToMap(json);
        } catch (Throwable th) {
            // 例外は全て空のマップを返す
            return Collections.emptyMap();
        }
    }

    /**
     * Prefers rows saved by an earlier successful remote fetch and falls back to the bundled
     * default only when the table has no rows. The accessor is closed in finally even if reading
     * throws.
     */
    private Map<String, String> getCachedMap() {
        final CachedServerRootUriAccessor accessor =
                CachedServerRootUriAccessor.getWritable(this.mContext);
        try {
            final Map<String, String> dbMap = accessor.toMap();
            if (dbMap.isEmpty()) {
                // データベースが空の場合は固定値を使用
                return getDefaultMap();
            }
            logger.d(Named.of("hit database cache", dbMap));
            return dbMap;
        } finally {
            accessor.close();
        }
    }
    
    /**
     * A missing or empty setting gives an empty map, which makes updateServerRootUri throw.
     */
    private Map<String, String> getDefaultMap() {
        final String defaultJson =
                AppSettings.getString(this.mContext, "default_server_root_uri");
        logger.d(Named.of("default root uri json", defaultJson));
        
        if (CommonUtils.isEmpty(defaultJson)) {
            return Collections.emptyMap();
        }
        return convertJsonToMap(defaultJson);
    }
    
    /**
     * Parse errors are reported to Google Analytics and turned into an empty map, so a malformed
     * default also ends in the RuntimeException in updateServerRootUri.
     */
    private Map<String, String> convertJsonToMap(final String json) {
        try {
            return convertJsonToMap(new JSONObject(json));
        } catch (final JSONException e) {
            // 失敗時は空のマップを返す
            TRACKER.send(Report.error("ServerRootUriHolderでJSON(string)のパースに失敗しました(" + e.getMessage() + ")"));
            return Collections.emptyMap();
        }
    }

    /**
     * Each value is cast to String, so the JSON must be a flat object of string values; for
     * example {"main":"root"} gives the single entry main to root. A JSONException discards
     * entries already copied and returns an empty map.
     */
    private Map<String, String> convertJsonToMap(final JSONObject json) {
        // JSONのミスは空のマップとして扱う
        try {
            final Map<String, String> map = new HashMap<String, String>();
            for (final String key : JsonUtils.toIterable(json)) {
                map.put(key, (String) json.get(key));
            }
            return map;
        } catch (final JSONException e) {
            // 失敗時は空のマップを返す
            TRACKER.send(Report.error("ServerRootUriHolderでJSON(object)のパースに失敗しました(" + e.getMessage() + ")"));
            return Collections.emptyMap();
        }
    }
}
