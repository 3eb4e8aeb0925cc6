/*
 * Keeps outgoing API calls as rows of a local SQLite table and sends them again later. getWritable
 * binds an accessor to the shared writable database and reads the table and column names from app
 * settings. enqueue writes one row stamped with the current time. sendQueuingRequests reads the
 * queued rows on the caller's thread and hands that list to a background task. The task stops when
 * no user record exists; otherwise it sends each request with a GET and deletes a row only when
 * the response's result node reports success, so failed or errored rows remain for the next call.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.AsunaroDatabaseOpenHelper;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.RequestQueue;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.SqliteUtils;

import org.json.JSONObject;

/**
 * REQUEST_QUEUEテーブルのアクセサです。
 * <p>
 * DBへ格納したリクエストキューの登録、送信を行います。<br>
 * また紐づくレコードの削除等の制御も行います。
 * </p>
 */
public class RequestQueueAccessor extends AbstractDatabaseAccessor {

    /** ロガー */
    private static final Logger logger = Logger.getLogger(
            RequestQueueAccessor.class, false);

    /** データベース */
    private SQLiteDatabase mDatabase;
    /** テーブル名 */
    private String mTableName;

    //カラム名
    /** REQUEST_QUEUE_ID: ID */
    private String mIdColumn;
    /** CREATED: 登録日時 */
    private String mCreatedColumn;
    /** SERVER_URI_KEY: サーバURIキー */
    private String mServerUriKeyColumn;
    /** API_NAME: API名 */
    private String mApiNameColumn;
    /** PARAMETER_JSON: 実行時入力パラメーターJSON文字列 */
    private String mParameterJsonColumn;

    /**
     * Each call builds a new accessor and fills it from settings. The column names read here must
     * match the names selected by the query that findQueuingRequest loads, or that method fails.
     */
    public synchronized static RequestQueueAccessor getWritable(Context context) {
        RequestQueueAccessor accessor = new RequestQueueAccessor(context);
        accessor.mDatabase = AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        accessor.mTableName = AppSettings.getString(context,
                R.string.request_queue);
        //カラム名
        accessor.mIdColumn = AppSettings.getString(context,
                R.string.request_queue_column_request_queue_id);
        accessor.mCreatedColumn = AppSettings.getString(context,
                R.string.request_queue_column_created);
        accessor.mServerUriKeyColumn = AppSettings.getString(context,
                R.string.request_queue_column_server_uri_key);
        accessor.mApiNameColumn = AppSettings.getString(context,
                R.string.request_queue_column_api_name);
        accessor.mParameterJsonColumn = AppSettings.getString(context,
                R.string.request_queue_column_parameter_json);
        return accessor;
    }

    /**
     * ローカルからのみ参照します。
     */
    protected RequestQueueAccessor(Context context) {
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
     * 格納されているキューを取り出します。
     * @return キュー　リスト
     */
    public List<RequestQueue> findQueuingRequest() {
        // The SQL text is a string resource, so which rows count as queued, and in what order, is
        // set there.
        String sql = AppSettings.getString(mContext,
                R.string.request_queue_sql_find_queuing_request);
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            // Each column is resolved up front with getColumnIndexOrThrow, so a query that omits
            // one fails before any row is read instead of producing half-filled objects.
            int idIdx = cursor.getColumnIndexOrThrow(mIdColumn);
            int createdIdx = cursor.getColumnIndexOrThrow(mCreatedColumn);
            int serverUriIdx = cursor.getColumnIndexOrThrow(mServerUriKeyColumn);
            int apiNameIdx = cursor.getColumnIndexOrThrow(mApiNameColumn);
            int parameterIdx = cursor.getColumnIndexOrThrow(mParameterJsonColumn);

            // When there are no rows, the result is an empty list, not null.
            List<RequestQueue> requestQueues = new ArrayList<RequestQueue>();
            while (cursor.moveToNext()) {
                RequestQueue requestQueue = new RequestQueue();
                requestQueue.setRequestQueueId(cursor.getLong(idIdx));
                requestQueue.setCreated(CursorUtils.getValueAsDate(cursor, createdIdx));
                requestQueue.setServerUriKey(cursor.getString(serverUriIdx));
                requestQueue.setApiName(cursor.getString(apiNameIdx));
                requestQueue.setParameterJsonString(cursor.getString(parameterIdx));
                requestQueues.add(requestQueue);
            }

            return requestQueues;
        } finally {
            // The cursor is still null only if rawQuery itself threw; in every other case it is
            // closed here, even when reading a row fails.
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 格納されているキューのリクエストを送信し、送信に成功した場合削除します。
     */
    public void sendQueuingRequests() {
        // The list is a snapshot taken synchronously at call time; only the sending runs in the
        // background. Rows enqueued after this point wait for the next call.
        new SendRequestTask(mContext, findQueuingRequest()).execute();
    }

    /**
     * リクエストをキューに登録します。
     * @param serverUriKey APIのサーバURIキー
     * @param apiName APIリソース名
     * @param parameter 入力パラメーター
     */
    public void enqueue(
            String serverUriKey, String apiName, Map<String, String> parameter) {
        // No id is set here; the row id is assigned by the database on insert.
        RequestQueue requestQueue = new RequestQueue();
        requestQueue.setServerUriKey(serverUriKey);
        requestQueue.setApiName(apiName);
        requestQueue.setParameter(parameter);
        enqueue(requestQueue);
    }

    /**
     * キューを登録します。
     * @param requestQueue　リクエストキュー
     */
    public void enqueue(RequestQueue requestQueue) {
        ContentValues contentValues = new ContentValues();
        // The creation time is stored as milliseconds since the epoch.
        contentValues.put(mCreatedColumn, new Date().getTime());
        contentValues.put(mServerUriKeyColumn, requestQueue.getServerUriKey());
        contentValues.put(mApiNameColumn, requestQueue.getApiName());
        // The parameter map is stored in the value object's JSON string form, and sendRequest
        // turns it back into a map through getParameter.
        contentValues.put(mParameterJsonColumn, requestQueue.getParameterJsonString());
        insertOrThrow(contentValues);
    }

    /**
     * キューを削除します。
     * @param requestQueue リクエストキュー
     */
    public void remove(RequestQueue requestQueue) {
        // The id is checked with SqliteUtils before any delete is issued, so an object whose id
        // that utility rejects never reaches the WHERE clause.
        SqliteUtils.assertIllegalAutoincrementId(requestQueue.getRequestQueueId(),
                "request queue id");
        // The row is matched by id, with the value bound as a parameter rather than concatenated
        // into the SQL.
        delete(mIdColumn + " = ?",
                new String[]{ String.valueOf(requestQueue.getRequestQueueId()) });
    }

    /**
     * 未送信のリクエストを送信するタスクです。
     * <p>
     * UIスレッドと別スレッドで実行します。
     * </p>
     */
    private static class SendRequestTask extends AsyncTask<Object, Object, Object> {

        /** コンテキスト */
        private final Context mContext;
        /** リクエストキュー */
        private final List<RequestQueue> mRequests;
        /** リクエストキューアクセサ */
        private final RequestQueueAccessor mRequestQueueAccessor;

        /**
         * コンストラクタです。
         * @param context コンテキスト
         * @param requests 未送信のリクエスト
         */
        public SendRequestTask(Context context, List<RequestQueue> requests) {
            // The context is kept so the background work and the response callbacks can open
            // accessors and read settings.
            this.mContext = context;
            this.mRequests = requests;

            // This accessor is created when the task is constructed, on the thread that calls
            // sendQueuingRequests. The callbacks use it later to delete sent rows.
            mRequestQueueAccessor = RequestQueueAccessor.getWritable(context);
        }

        @Override
        protected Object doInBackground(Object... args) {
            //ユーザが存在していない場合は処理を中止する
            UserAccessor userAccessor = UserAccessor.getWritable(mContext);
            try {
                // With no user record, nothing is sent and every queued row stays in the table.
                if (CommonUtils.isNull(userAccessor.getUser())) {
                    return null;
                }
            } finally {
                // The user accessor is closed before any request goes out, whichever branch is
                // taken.
                userAccessor.close();
            }

            //キューリクエストを送信する
            logger.i("queueing requests", Logger.Named.of("count", mRequests.size()));
            // Requests are issued one by one in the order the find query returned them.
            for (RequestQueue requestQueue : mRequests) {
                sendRequest(requestQueue);
            }
            return null;
        }

        //リクエストを送信します。
        private void sendRequest(final RequestQueue requestQueue) {
            // The URI is rebuilt from the stored server key and API name, so a queued row depends
            // on ServerUriFactory still knowing that key when it is sent.
            String uri = ServerUriFactory.getString(
                    requestQueue.getServerUriKey(), requestQueue.getApiName());
            Map<String, String> parameter = requestQueue.getParameter();
            // Queued requests go out with get(), unlike the royalty calls elsewhere, which use
            // post().
            new JsonRequestExecutor().url(uri).data(parameter)
                .listener(new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        logger.i("queueing requested response json", response);
                        //成功時のみキューから削除します。
                        AsunaroResultNode resultNode = AsunaroResultNode.of(
                                mContext, response);
                        // When the server answers but the result is not a success, the row stays
                        // and is sent again on the next sendQueuingRequests.
                        if (!resultNode.isSuccess()) {
                            return;
                        }

                        //実際に登録されているものを取り除く。
                        if (!SqliteUtils.isIllegalAutoincrementId(requestQueue.getRequestQueueId())) {
                            mRequestQueueAccessor.remove(requestQueue);
                        }
                    };
                    // On a transport error, only a log entry is written; the row stays queued.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //失敗時の制御は行わない
                        //キューに残し、再送に賭ける
                        logger.e("onErrorResponse", Logger.Named.of("error", error));
                    };
                }
            ).get();
        }
    }
}
