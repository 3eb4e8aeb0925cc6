/*
 * Keeps the user's point balance in a local table and keeps it in step with the server, sending
 * point changes through PointQueueAccessor. sync first flushes queued points unless the last
 * recorded sync time lies within a configured window, then starts a PointSyncTask. That task
 * fetches the total and replaces the stored row. post sends one change at once and rewrites the
 * local row from the returned value; enqueue only queues a change, and sendBackground queues,
 * flushes and records the time. The last sync time is kept per table name through
 * LastSyncDateAccessor.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.AsunaroDatabaseOpenHelper;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Point;
import jp.co.lorvevio.android.lib.asunaro.app.vo.PointQueue;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ポイントAccessor
 *
 */
public class PointAccessor extends AbstractDatabaseAccessor {

    /**
     * 同期イベントリスナ
     *
     */
    public interface PointSyncListener {
        /**
         * 完了時のイベント
         *
         * @param point
         * @param isNetworkException エラーか否か
         */
        void onSync(Point point, boolean isNetworkException);
    }

    private static final Logger logger = Logger.getLogger(PointAccessor.class, false);

    /**
     * Resolved once when the class loads: AsunaroApplication.getInstance is called first, then
     * getDefaultTracker. The tracker is used to report JSON parse failures from the point fetch.
     */
    private static final Tracker TRACKER;
    static {
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /**
     * Set only in getWritable, together with the queue accessor that every send path delegates to.
     */
    private SQLiteDatabase mDatabase;
    private String mTableName;
    private String mPointColumn;

    private PointQueueAccessor mPointQueueAccessor;

    /**
     * Factory
     *
     * @param context
     * @return {@link PointAccessor} instance
     */
    public static synchronized PointAccessor getWritable(Context context) {
        // Each call builds a new accessor and a new PointQueueAccessor; nothing is cached between
        // calls.
        PointAccessor accessor = new PointAccessor(context);
        accessor.mDatabase = AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        accessor.mPointQueueAccessor = PointQueueAccessor.getWritable(context);
        accessor.mTableName = AppSettings
                .getString(context, R.string.point);
        accessor.mPointColumn = AppSettings
                .getString(context, R.string.point_column_point);
        return accessor;
    }

    protected PointAccessor(Context context) {
        super(context);
    }

    @Override
    public String getTableName() {
        return mTableName;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * サーバーから現在のポイント数を取得する<br/>
     * ただし、前回の同期時間と現在時刻の差が特定の時間内の場合、キューを投げないで同期を行う
     *
     * @param listener
     */
    public void sync(final PointSyncListener listener) {
        Date now = new Date();
        // The queue is flushed and the time recorded only when outside the window, but the fetch
        // task starts either way. For example, two sync calls a moment apart flush once and fetch
        // twice.
        if (!isInPrescribedTime(now)) {
            mPointQueueAccessor.postQueuingPoints();
            registTime(now);
        }
        new PointSyncTask(mContext, listener).execute();
    }

    /**
     * 指定した日時が前回の同期日時から規定時間内かどうかを判定する
     *
     * @param now
     * @return 規定時間内ならtrue
     */
    private boolean isInPrescribedTime(Date now) {
        Date lastTime;
        // The last sync date is keyed by this table's name and read through an accessor built on
        // mDatabase, which is closed right after the read.
        LastSyncDateAccessor accessor = LastSyncDateAccessor.instanceOf(mContext, mDatabase);
        try {
            lastTime = accessor.get(getTableName());
            logger.i("Point Last Sync Date", lastTime);
        } finally {
            accessor.close();
        }
        // While no date is recorded, the time counts as outside the window, so sync flushes the
        // queue.
        if (CommonUtils.isNull(lastTime)) {
            return false;
        }
        Calendar lastCal = Calendar.getInstance();
        lastCal.setTime(lastTime);
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(now);
        // diff is in milliseconds. A last sync at 10:00:00 and now at 10:00:30 gives 30000, which
        // is inside the window only if the configured maximum is at least 30000. A negative diff,
        // from a recorded time later than now, counts as outside.
        long diff = nowCal.getTimeInMillis() - lastCal.getTimeInMillis();

        int max = mContext.getResources().getInteger(R.integer.asunaro_point_sync_time_max);
        return 0 <= diff && diff <= max;
    }

    /**
     * 同期日時を登録する
     *
     * @param date 同期日時
     */
    private void registTime(final Date date) {
        // The sync date is written inside this accessor's transaction; transactionSuccessful
        // precedes endTransaction so the write is kept.
        beginTransaction();
        try {
            LastSyncDateAccessor.instanceOf(mContext, getDatabase()).regist(getTableName(), date);
            transactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * ポイントをすぐにサーバーへ送信する<br/>
     * 送信結果は{@link PointQueueAccessor#post(PointQueue, PointQueueAccessor.PointPostListener)}に準じる
     *
     * @param point
     * @param listener
     */
    public void post(Point point, final PointQueueAccessor.PointPostListener listener) {
        // The immediate post is issued first, then postQueuingPoints sends whatever else is
        // queued.
        mPointQueueAccessor.post(PointQueue.valueOf(point),
                new PointQueueAccessor.PointPostListener() {
            @Override
            public void onSuccess(final Point point) {
                // On success the table is emptied and the returned total inserted in one
                // transaction. The optional caller listener is called only after the transaction
                // ends.
                try {
                    beginTransaction();
                    deleteAll();
                    entry(point.getPoint());
                    transactionSuccessful();
                } finally {
                    endTransaction();
                }
                if (!CommonUtils.isNull(listener)) {
                    listener.onSuccess(point);
                }
            }

            @Override
            public void onError() {
                if (!CommonUtils.isNull(listener)) {
                    listener.onError();
                }
            }
        });
        mPointQueueAccessor.postQueuingPoints();
    }

    /**
     * バックグラウンドでキューに積んで、ポイントをサーバーへ送信する
     *
     * @param point
     */
    public void sendBackground(Point point) {
        // Queues the point, flushes the queue and records now as the last sync time, so a sync
        // call inside the window afterwards skips the flush.
        enqueue(point);
        mPointQueueAccessor.postQueuingPoints();
        registTime(new Date());
    }

    /**
     * キューにポイントを積む
     *
     * @param point
     */
    public void enqueue(Point point) {
        mPointQueueAccessor.enqueue(PointQueue.valueOf(point));
    }

    /**
     * ポイントを取得する<br/>
     * このローカルデータはサーバーと同期をとっていないので未確定の状態<br/>
     * 価値のある値とするには{@link PointAccessor#sync(PointSyncListener)}を実行すること
     *
     * @return Pointクラスオブジェクト
     */
    public Point getPoint() {
        String sql = AppSettings
                .getString(mContext, R.string.point_sql_get_point);
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            // No row means nothing has been stored yet, so a blank Point is returned instead of
            // null.
            if (!cursor.moveToNext()) {
                // ＝まだ登録自体がされていない
                return Point.blankPoint();
            }
            // getColumnIndexOrThrow fails at once if the configured query omits the point column.
            return Point.valueOf(
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow(mPointColumn)));
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * ポイントを登録する
     *
     * @param point 登録ポイント
     * @return {@link Point}クラスのインスタンス
     */
    private Point entry(long point) {
        ContentValues values = new ContentValues();
        // Both callers run this after deleteAll inside a transaction, which keeps the table at one
        // row.
        values.put(mPointColumn, point);
        // インサート
        insertOrThrow(values);
        return Point.valueOf(point);
    }

    /**
     * Runs the point fetch from doInBackground off the calling thread. It builds its own
     * PointAccessor in the constructor, and the response handler writes through that instance.
     */
    private static class PointSyncTask extends AsyncTask<Object, Object, Object> {

        private final Context mContext;
        private final PointSyncListener mListener;
        private final PointAccessor mPointAccessor;

        protected PointSyncTask(Context context, PointSyncListener listener) {
            super();
            mContext = context;
            mListener = listener;
            mPointAccessor = PointAccessor.getWritable(mContext);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // アカウント取得
            User user;
            {
                UserAccessor userAccessor = UserAccessor.getWritable(mContext);
                try {
                    user = userAccessor.getUser();
                    // Without a stored user the task ends before any request and the listener is
                    // never called.
                    if (CommonUtils.isNull(user)) {
                        return null;
                    }
                } finally {
                    userAccessor.close();
                }
            }
            // パラメータ作成
            String accountIdKey = AppSettings
                    .getString(mContext, R.string.basis_account_id_key);
            String userTokenKey = AppSettings
                    .getString(mContext, R.string.basis_user_token_key);
            Map<String, String> postData = AsunaroUtils.buildApiParameterMap(mContext);
            postData.put(accountIdKey, user.getAccount().getAccountId());
            postData.put(userTokenKey, user.getAccount().getUserToken());
            // 実行
            String uriString = ServerUriFactory.getString(
                            AppSettings.getString(mContext, R.string.basis_root_uri_key),
                            AppSettings.getString(mContext, R.string.basis_get_point));
            new JsonRequestExecutor()
                    .url(uriString)
                    .data(postData)
                    .listener(new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            logger.i("points get json", jsonObject);
                            AsunaroResultNode resultNode = AsunaroResultNode.of(mContext, jsonObject);
                            // A non-success result still calls the listener, passing the locally
                            // stored point with true for the error flag.
                            if (!resultNode.isSuccess()) {
                                if (!CommonUtils.isNull(mListener)) {
                                    mListener.onSync(mPointAccessor.getPoint(), true);
                                }
                                return;
                            }
                            // If the sum key is missing or not a number, the exception is reported
                            // to the tracker and point stays 0, which is then stored.
                            long point = 0;
                            try {
                                String pointKey = AppSettings
                                        .getString(mContext, R.string.basis_get_point_sum_key);
                                point = jsonObject.getLong(pointKey);
                            } catch (JSONException e) {
                                TRACKER.send(Report.exception(e));
                            }
                            try {
                                mPointAccessor.beginTransaction();
                                // トランザクションの中で全件削除
                                mPointAccessor.deleteAll();
                                // 挿入
                                mPointAccessor.entry(point);
                                mPointAccessor.transactionSuccessful();
                            } finally {
                                mPointAccessor.endTransaction();
                            }
                            // Listenerを叩く
                            if (!CommonUtils.isNull(mListener)) {
                                // The listener receives the point re-read from the table, with
                                // false for the error flag.
                                mListener.onSync(mPointAccessor.getPoint(), false);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley errors are logged, and the stored point is handed back with
                            // the error flag set.
                            logger.e("onErrorResponse", Logger.Named.of("error", error));
                            if (!CommonUtils.isNull(mListener)) {
                                mListener.onSync(mPointAccessor.getPoint(), true);
                            }
                        }
                    })
                    .get();
            return null;
        }

    }

    /**
     * Overrides close with an empty body, so closing this accessor runs no superclass close logic.
     */
    @Override
    public void close() {

    }

}
