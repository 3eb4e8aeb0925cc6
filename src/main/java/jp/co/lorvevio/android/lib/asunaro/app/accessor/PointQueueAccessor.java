/*
 * Keeps point grants in a local SQLite table until they reach the server, and sends them there.
 * getWritable builds an accessor whose table and column names come from AppSettings. enqueue
 * stores a row, and findQueuingPoint reads rows back through a configured SQL query. post and
 * postQueuingPoints hand points to PointPostTask, which loads the stored user's account off the
 * main thread and sends one request per point. Each response goes to its own
 * PointPostResponseListener, which removes the row when the server accepts it or returns the
 * duplication code, and otherwise leaves it queued for the next postQueuingPoints.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.AsunaroDatabaseOpenHelper;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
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
import jp.co.lorvevio.android.lib.common.utils.SqliteUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ポイントキューDB操作クラス。
 */
public class PointQueueAccessor extends AbstractDatabaseAccessor {

    private static final Logger logger = Logger.getLogger(PointQueueAccessor.class, false);

    /**
     * Shared by every response listener to report a missing sum key; it is resolved once, when the
     * class is loaded.
     */
    private static final Tracker TRACKER;

    static {
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /**
     * Callback for one posted point, called from the response listener; neither method runs when
     * the task finds no user or when the server answers with the duplication code.
     */
    public interface PointPostListener {

        /**
         * ポイント書き込み成功時に呼び出される。
         *
         * @param point 付与後のポイント値
         */
        void onSuccess(Point point);

        /**
         * エラー時に呼び出される。
         */
        void onError();

    }


    /**
     * インスタンスを生成する。
     *
     * @param context コンテキスト
     * @return アクセサ
     */
    public static synchronized PointQueueAccessor getWritable(Context context) {
        // Each call builds a fresh accessor, so synchronized only serializes construction; callers
        // own the instance they get.
        PointQueueAccessor instance = new PointQueueAccessor(context);
        instance.mDatabase = AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        // Table and column names are read from AppSettings, so the configured SQL used by
        // findQueuingPoint must select columns with these same names.
        instance.mTableName = AppSettings.getString(context, R.string.point_queue);
        instance.mIdColumn = AppSettings.getString(context, R.string.point_queue_column_point_queue_id);
        instance.mCreatedColumn = AppSettings.getString(context, R.string.point_queue_column_created);
        instance.mCampaignIdColumn = AppSettings.getString(context, R.string.point_queue_column_campaign_id);
        instance.mPointColumn = AppSettings.getString(context, R.string.point_queue_column_point);
        return instance;
    }

    /**
     * Set only by getWritable; an instance made through the constructor alone has this and the
     * name fields null.
     */
    private SQLiteDatabase mDatabase;

    private String mTableName;

    private String mIdColumn;

    private String mCreatedColumn;

    private String mCampaignIdColumn;

    private String mPointColumn;

    protected PointQueueAccessor(Context context) {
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
     * キューに入っているポイント一覧をDBから取得する。
     *
     * @return キューに入っているポイント
     */
    public List<PointQueue> findQueuingPoint() {
        // The query text is configured and must select the id, created, campaign id and point
        // columns, or getColumnIndexOrThrow below throws IllegalArgumentException.
        String sql = AppSettings.getString(mContext, R.string.point_queue_sql_find_queuing_point);
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            int id = cursor.getColumnIndexOrThrow(mIdColumn);
            int created = cursor.getColumnIndexOrThrow(mCreatedColumn);
            int campaignId = cursor.getColumnIndexOrThrow(mCampaignIdColumn);
            int point = cursor.getColumnIndexOrThrow(mPointColumn);
            // An empty queue yields an empty list, not null, so postQueuingPoints still starts a
            // task that simply sends nothing.
            List<PointQueue> result = new ArrayList<PointQueue>();
            while (cursor.moveToNext()) {
                result.add(PointQueue.newInstance(
                        cursor.getLong(id),
                        CursorUtils.getValueAsDate(cursor, created),
                        cursor.getString(campaignId),
                        cursor.getLong(point)
                ));
            }
            return result;
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws.
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * ポイントをサーバに書き込む。
     *
     * @param point 追加するポイント
     * @param listener 結果取得リスナ
     */
    public void post(PointQueue point, PointPostListener listener) {
        // Wraps the single point so it goes through the same task as queued points; the listener
        // hears about this one point only.
        List<PointQueue> queueingPoint = new ArrayList<PointQueue>(1);
        queueingPoint.add(point);
        new PointPostTask(mContext, queueingPoint, listener).execute();
    }

    /**
     * ポイントキューに入っているポイントをサーバに送る。
     */
    public void postQueuingPoints() {
        // The table is read on the calling thread before the task starts, so only the network work
        // runs in the background; with no listener, results show only as removed rows.
        new PointPostTask(mContext, findQueuingPoint(), null).execute();
    }

    /**
     * 付与したポイントを一時的にDBに登録しておく。
     *
     * @param point 登録するポイント
     */
    public void enqueue(PointQueue point) {
        ContentValues values = new ContentValues();
        // created holds the epoch milliseconds of the moment of queuing; the id column is not put,
        // so the row gets its id from the table.
        values.put(mCreatedColumn, new Date().getTime());
        values.put(mCampaignIdColumn, point.getCampaignId());
        values.put(mPointColumn, point.getPoint());
        insertOrThrow(values);
    }

    /**
     * ポイントをDBから削除する。
     *
     * @param point 削除するポイント
     */
    public void remove(PointQueue point) {
        // The id is checked before the delete and passed as a bound argument, so a PointQueue with
        // id 5 deletes only the row whose id column is 5.
        SqliteUtils.assertIllegalAutoincrementId(point.getPointQueueId(), "point queue id");
        delete(mIdColumn + " = ?", new String[] { String.valueOf(point.getPointQueueId()) });
    }


    /**
     * ポイントをサーバに書き込む非同期処理。
     */
    private static class PointPostTask extends AsyncTask<Object, Object, Object> {

        private final Context mContext;

        private final List<PointQueue> mPoints;

        private final PointPostListener mListener;

        private final String mApiUrl;

        private final String mAccountIdKey;

        private final String mUserTokenKey;

        private final String mCampaignIdKey;

        private final String mPointKey;

        /**
         * Runs on the thread that calls execute, so the URL and all request keys are resolved
         * before doInBackground starts.
         */
        public PointPostTask(Context context, List<PointQueue> points, PointPostListener listener) {
            mContext = context;
            mPoints = points;
            mListener = listener;
            String rootUri = AppSettings.getString(mContext, R.string.basis_root_uri_key);
            String path = AppSettings.getString(mContext, R.string.basis_put_point);
            mApiUrl = ServerUriFactory.getString(rootUri, path);
            mAccountIdKey = AppSettings.getString(mContext, R.string.basis_account_id_key);
            mUserTokenKey = AppSettings.getString(mContext, R.string.basis_user_token_key);
            mCampaignIdKey = AppSettings.getString(mContext, R.string.basis_put_point_campaign_id_key);
            mPointKey = AppSettings.getString(mContext, R.string.basis_put_point_point_key);
        }

        @Override
        protected Object doInBackground(Object... params) {
            User user;
            // The user accessor is closed in finally whether or not a user is found; with no
            // stored user the task ends without sending anything and without calling the listener.
            UserAccessor userAccessor = UserAccessor.getWritable(mContext);
            try {
                user = userAccessor.getUser();
                if (CommonUtils.isNull(user)) {
                    return null;
                }
            } finally {
                userAccessor.close();
            }

            logger.i("post queueing points", Logger.Named.of("count", mPoints.size()));
            Account account = user.getAccount();
            // Each point becomes its own request with its own response listener, so one failed
            // point does not stop the others from being sent.
            for (PointQueue point : mPoints) {
                sendRequest(point, account);
            }

            return null;
        }

        private void sendRequest(PointQueue point, Account account) {
            // Starts from the common API parameters and adds account id, user token, campaign id
            // and the point as a decimal string, for example 30 becomes "30".
            Map<String, String> data = AsunaroUtils.buildApiParameterMap(mContext);
            data.put(mAccountIdKey, account.getAccountId());
            data.put(mUserTokenKey, account.getUserToken());
            data.put(mCampaignIdKey, point.getCampaignId());
            data.put(mPointKey, String.valueOf(point.getPoint()));
            JsonRequestExecutor executor = new JsonRequestExecutor();
            JsonResponseListener listener = new PointPostResponseListener(mContext, point, mListener);
            executor.url(mApiUrl).data(data).listener(listener).get();
        }

    }


    /**
     * ポイント書き込みの結果取得リスナ。
     */
    private static class PointPostResponseListener implements JsonResponseListener {

        private final Context mContext;

        private final PointQueue mPointQueue;

        private final PointPostListener mListener;

        /**
         * Each listener gets its own writable accessor so it can drop its row when the response
         * arrives.
         */
        private final PointQueueAccessor mPointQueueAccessor;

        private final String mSumKey;

        /**
         * Result code that, on a failed result, marks the point as already registered, so it is
         * removed from the queue instead of being reported as an error.
         */
        private final String mDuplicationCode;

        protected PointPostResponseListener(Context context, PointQueue point, PointPostListener listener) {
            mContext = context;
            mListener = listener;
            mPointQueue = point;
            mPointQueueAccessor = PointQueueAccessor.getWritable(context);
            mSumKey = AppSettings.getString(context, R.string.basis_put_point_sum_key);
            mDuplicationCode = AppSettings.getString(context, R.string.basis_put_point_duplication_code);
        }

        @Override
        public void onResponse(JSONObject json) {
            logger.i("points put json", json);
            AsunaroResultNode result = AsunaroResultNode.of(mContext, json);
            if (!result.isSuccess()) {
                // A duplicate is logged and its row deleted, and the listener is told nothing; any
                // other failing code calls onError and leaves the row queued, so a later
                // postQueuingPoints retries it.
                if (result.getCode().equals(mDuplicationCode)) {
                    logger.i(
                            "重複登録",
                            Logger.Named.of("campaign id", mPointQueue.getCampaignId()),
                            Logger.Named.of("result code", result.getCode())
                    );
                    // Rows are removed only for ids that pass the same SqliteUtils check that
                    // remove asserts, so a point whose id fails it is never deleted here.
                    if (!SqliteUtils.isIllegalAutoincrementId(mPointQueue.getPointQueueId())) {
                        mPointQueueAccessor.remove(mPointQueue);
                    }
                } else {
                    if (!CommonUtils.isNull(mListener)) {
                        mListener.onError();
                    }
                }
                return;
            }
            // If the sum key is missing, the exception goes to the tracker and sum stays 0, so
            // onSuccess still fires with Point.valueOf(0).
            long sum = 0L;
            try {
                sum = json.getLong(mSumKey);
            } catch (JSONException e) {
                TRACKER.send(Report.exception(e));
            }
            // The row is deleted before the listener runs, so the callback already sees the queue
            // without this point.
            if (!SqliteUtils.isIllegalAutoincrementId(mPointQueue.getPointQueueId())) {
                mPointQueueAccessor.remove(mPointQueue);
            }
            if (!CommonUtils.isNull(mListener)) {
                mListener.onSuccess(Point.valueOf(sum));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Transport errors leave the row queued, so a later postQueuingPoints retries it; only
            // a listener that is present is notified.
            logger.e("onErrorResponse", Logger.Named.of("error", error));
            if (!CommonUtils.isNull(mListener)) {
                mListener.onError();
            }
        }

    }

}
