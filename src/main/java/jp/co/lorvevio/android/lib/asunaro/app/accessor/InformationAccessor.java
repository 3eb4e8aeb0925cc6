/*
 * Keeps a local SQLite table of information notices in step with a server and answers queries
 * about them. getWritable binds an accessor to the shared writable database and reads the table
 * and column names from settings; the SQL for each read also comes from a settings resource and
 * gets the current time in milliseconds as its bind value. sync reads this table's last sync date
 * through LastSyncDateAccessor and requests notices changed since then. On the reply a fresh
 * accessor's storeSyncData inserts or updates each notice in one transaction and records the
 * newest modified date for the next sync. The read flag is kept locally: update never writes it,
 * so data from the server does not reset a notice the user has read.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Information;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Informationテーブルにアクセスするためのアクセサ。
 *
 */
public class InformationAccessor extends AbstractDatabaseAccessor {

    /**
     * ロガー。
     */
    private static final Logger logger = Logger.getLogger(InformationAccessor.class, false);

    /**
     * トラッカー。
     */
    private final static Tracker TRACKER;

    static {
        // TRACKER is assigned once when the class loads, from the application's default tracker;
        // storeSyncData uses it to report JSON parse failures.
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /**
     * データベース。
     */
    private SQLiteDatabase mDatabase;

    /**
     * テーブル名。
     */
    private String mTableName;

    /**
     * インフォメーションIDのカラム名。
     */
    private String mInformationIdColumn;

    /**
     * インフォメーション投稿日のカラム名。
     */
    private String mInformationDateColumn;

    /**
     * タイトルのカラム名。
     */
    private String mTitleColumn;

    /**
     * インフォメーションのカラム名。
     */
    private String mInformationColumn;

    /**
     * インフォメーション有効期限のカラム名。
     */
    private String mExpireDateColumn;

    /**
     * インフォメーション更新日のカラム名。
     */
    private String mModifiedDateColumn;

    /**
     * 既読のカラム名。
     */
    private String mReadedColumn;

    /**
     * 重要フラグのカラム名。
     */
    private String mImportantFlagColumn;

    /**
     * 重要フラグ有効期限のカラム名。
     */
    private String mImportantExpireDateColumn;


    /**
     * このAccessorで利用可能な<b>書き込み可能な</b>インスタンスを取得します。
     *
     * @param context コンテキスト
     *
     * @return Accessor
     */
    public synchronized static InformationAccessor getWritable(Context context) {

        // The protected constructor only stores the context, so every field must be filled here
        // before the accessor is used.
        InformationAccessor accessor = new InformationAccessor(context);
        accessor.mDatabase = AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();

        // Names come from resources through AppSettings; the stored SQL used by get, getById and
        // the newest-notice queries must select these same column names for
        // getInformationFromCursor to find them.
        accessor.mTableName = AppSettings.getString(context, R.string.information);
        accessor.mInformationIdColumn = AppSettings.getString(context, R.string.information_column_information_id);
        accessor.mInformationDateColumn = AppSettings.getString(context, R.string.information_column_information_date);
        accessor.mTitleColumn = AppSettings.getString(context, R.string.information_column_title);
        accessor.mInformationColumn = AppSettings.getString(context, R.string.information_column_information);
        accessor.mExpireDateColumn = AppSettings.getString(context, R.string.information_column_expire_date);
        accessor.mModifiedDateColumn = AppSettings.getString(context, R.string.information_column_modified_date);
        accessor.mReadedColumn = AppSettings.getString(context, R.string.information_column_readed);
        accessor.mImportantFlagColumn = AppSettings.getString(context, R.string.information_column_important_flag);
        accessor.mImportantExpireDateColumn = AppSettings.getString(context, R.string.information_column_important_expire_date);

        return accessor;
    }

    /**
     * インスタンスの生成を許可しないコンストラクタ。
     *
     * @param context コンテキスト
     */
    protected InformationAccessor(Context context) {
        super(context);
    }


    /* (非 Javadoc)
     * @see jp.co.lorvevio.android.lib.asunaro.app.accessor.AbstractDatabaseAccessor#getTableName()
     */
    @Override
    public String getTableName() {
        return mTableName;
    }

    /* (非 Javadoc)
     * @see jp.co.lorvevio.android.lib.asunaro.app.accessor.AbstractDatabaseAccessor#getDatabase()
     */
    @Override
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * インフォメーションを新規作成します。
     *
     * @param information インフォメーション
     *
     * @return 登録件数
     */
    public long insert(Information information) {

        ContentValues values = new ContentValues();
        values.put(mInformationIdColumn, information.getInformationId());
        // Dates are stored as milliseconds since the epoch, the same form as the current time
        // bound into the queries below; each of the four Date getters must return a non-null value
        // or getTime throws NullPointerException.
        values.put(mInformationDateColumn, information.getInformationDate().getTime());
        values.put(mTitleColumn, information.getTitle());
        values.put(mInformationColumn, information.getInformation());
        values.put(mExpireDateColumn, information.getExpireDate().getTime());
        values.put(mModifiedDateColumn, information.getModifiedDate().getTime());
        values.put(mImportantFlagColumn, information.getImportantFlag());
        values.put(mImportantExpireDateColumn, information.getImportantExpireDate().getTime());
        // The read flag is written only on insert, so a new row takes whatever isReaded reports
        // for the parsed object.
        values.put(mReadedColumn, information.isReaded());

        // Calls the base class ContentValues overload, not this method; Java picks it by the
        // parameter type.
        return insert(values);
    }

    /**
     * インフォメーションを更新します。
     *
     * @param information インフォメーション
     */
    public long update(Information information) {

        // The id is left out because it is the match key, and the read column is left out so an
        // update keeps the local read state.
        ContentValues values = new ContentValues();
        values.put(mInformationDateColumn, information.getInformationDate().getTime());
        values.put(mTitleColumn, information.getTitle());
        values.put(mInformationColumn, information.getInformation());
        values.put(mExpireDateColumn, information.getExpireDate().getTime());
        values.put(mModifiedDateColumn, information.getModifiedDate().getTime());
        values.put(mImportantFlagColumn, information.getImportantFlag());
        values.put(mImportantExpireDateColumn, information.getImportantExpireDate().getTime());

        // Matches the row by id through a bound argument and returns the number of rows changed,
        // which is 0 when that id is not stored.
        return update(
                values,
                mInformationIdColumn + " = ?",
                new String[] { String.valueOf(information.getInformationId()) }
        );
    }

    /**
     * 指定したインフォメーションを「既読」とします。
     *
     * @param information インフォメーション
     *
     * @return 更新件数 (1以外の値は不正状態)
     */
    public long markAsRead(Information information) {

        ContentValues values = new ContentValues();
        // ContentValues holds a Boolean, which SQLite stores as the integer 1 here and 0 in
        // markAsUnread.
        values.put(mReadedColumn, true);

        return update(
                values,
                mInformationIdColumn + " = ?",
                new String[] { String.valueOf(information.getInformationId()) }
        );
    }

    /**
     * 指定したインフォメーションリストを「既読」とします。
     *
     * @param informations インフォメーションリスト
     *
     * @return 更新件数
     */
    public long markAsRead(List<Information> informations) {

        // 指定されたインフォメーションを「既読」にする
        long count = 0;
        // Notices whose in-memory flag is already read are skipped and the objects themselves are
        // not changed; for example a list of three with one already read sends two updates and
        // returns at most 2.
        for (Information information : informations) {
            if (information.isReaded()) {
                continue;
            }
            count += markAsRead(information);
        }
        return count;
    }

    /**
     * 全てのインフォメーションを「既読」とします。
     */
    public long markAsReadAll() {

        ContentValues values = new ContentValues();
        values.put(mReadedColumn, true);
        // A null where-clause updates every row, expired notices included.
        return update(values, null, null);
    }

    /**
     * 指定したインフォメーションを「未読」とします。
     *
     * @param information インフォメーション
     *
     * @return 更新件数 (1以外の値は不正状態)
     */
    public long markAsUnread(Information information) {

        ContentValues values = new ContentValues();
        values.put(mReadedColumn, false);

        return update(
                values,
                mInformationIdColumn + " = ?",
                new String[] { String.valueOf(information.getInformationId()) }
        );
    }

    /**
     * インフォメーションを登録します。
     *
     * @param information インフォメーション
     */
    public long regist(Information information) {

        // 未登録の場合は挿入
        boolean isNew = CommonUtils.isNull(getById(information.getInformationId()));
        // A lookup by id chooses insert or update, so receiving a notice that is already stored
        // updates its row instead of inserting a second one.
        return isNew ? insert(information) : update(information);
    }

    /**
     * 有効なインフォメーションを一覧で取得します。
     *
     * @return インフォメーション一覧
     */
    public List<Information> get() {

        // The stored query takes the current time in milliseconds as its only bind value; which
        // notices count as valid is decided by that SQL.
        String query = AppSettings.getString(mContext, R.string.information_sql_get);

        Cursor cursor = null;
        try {

            // Rows are turned into notices in the order the query returns them; no match gives an
            // empty list, not null.
            cursor = getDatabase().rawQuery(query, new String[] { String.valueOf(new Date().getTime()) });
            List<Information> informations = new ArrayList<Information>();
            while (cursor.moveToNext()) {
                informations.add(getInformationFromCursor(cursor));
            }
            return informations;
        } finally {

            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 指定したインフォメーションIDのインフォメーションを取得します。
     *
     * @param informationId インフォメーションID
     *
     * @return インフォメーション
     */
    public Information getById(long informationId) {

        String query = AppSettings.getString(mContext, R.string.information_sql_get_by_id);

        Cursor cursor = null;
        try {

            cursor = getDatabase().rawQuery(query, new String[] { String.valueOf(informationId) });
            // null when no row has that id.
            if (!cursor.moveToNext()) {
                return null;
            }

            return getInformationFromCursor(cursor);
        } finally {

            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 未読インフォメーション数を取得します。
     *
     * @return 未読インフォメーション数
     */
    public long getUnreadCount() {

        String query = AppSettings.getString(mContext, R.string.information_sql_unread_count);

        Cursor cursor = null;
        try {

            cursor = getDatabase().rawQuery(query, new String[] { String.valueOf(new Date().getTime()) });
            // The count is read from column 0 of the last row; the result of moveToLast is not
            // checked, and with no row getLong throws.
            cursor.moveToLast();
            return cursor.getLong(0);
        } finally {

            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 最新の未読インフォメーションを取得します。
     *
     * @return 最新の未読インフォメーション
     */
    public Information getNewestInformation() {

        String query = AppSettings.getString(mContext, R.string.information_sql_get_newest_unread_information);

        Cursor cursor = null;
        try {

            cursor = getDatabase().rawQuery(query, new String[] { String.valueOf(new Date().getTime()) });
            if (!cursor.moveToNext()) {
                return null;
            }

            return getInformationFromCursor(cursor);
        } finally {

            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 最新の重要インフォメーションを取得します。
     *
     * @return 最新の重要インフォメーション
     */
    public Information getNewestImportantInformation() {

        String query = AppSettings.getString(mContext, R.string.information_sql_get_newest_important_information);
        // One time string is bound to both placeholders, so both comparisons in the stored query
        // see the same instant rather than two readings of the clock.
        String now = String.valueOf(new Date().getTime());

        Cursor cursor = null;
        try {

            cursor = getDatabase().rawQuery(query, new String[] { now, now });
            if (!cursor.moveToNext()) {
                return null;
            }

            return getInformationFromCursor(cursor);
        } finally {

            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * インフォメーションをカーソルから取得します。
     */
    private Information getInformationFromCursor(Cursor cursor) {

        // getColumnIndex returns -1 for a missing column, so each query feeding this method has to
        // select all nine configured columns.
        int informationIdIndex = cursor.getColumnIndex(mInformationIdColumn);
        int informationDateIndex = cursor.getColumnIndex(mInformationDateColumn);
        int titleIndex = cursor.getColumnIndex(mTitleColumn);
        int informationIndex = cursor.getColumnIndex(mInformationColumn);
        int expireDateIndex = cursor.getColumnIndex(mExpireDateColumn);
        int modifiedDateIndex = cursor.getColumnIndex(mModifiedDateColumn);
        int importantFlagIndex = cursor.getColumnIndex(mImportantFlagColumn);
        int importantExpireDateIndex = cursor.getColumnIndex(mImportantExpireDateColumn);
        int readedIndex = cursor.getColumnIndex(mReadedColumn);

        long informationId = cursor.getLong(informationIdIndex);
        // Date and boolean values go through the CursorUtils helpers; the id, texts and important
        // flag use plain cursor getters.
        Date informationDate = CursorUtils.getValueAsDate(cursor, informationDateIndex);
        String title = cursor.getString(titleIndex);
        String information = cursor.getString(informationIndex);
        Date expireDate = CursorUtils.getValueAsDate(cursor, expireDateIndex);
        Date modifiedDate = CursorUtils.getValueAsDate(cursor, modifiedDateIndex);
        int importantFlag = cursor.getInt(importantFlagIndex);
        Date importantExpireDate = CursorUtils.getValueAsDate(cursor, importantExpireDateIndex);
        boolean readed = CursorUtils.getValueAsBoolean(cursor, readedIndex);

        return new Information(
                informationId,
                informationDate,
                title,
                information,
                expireDate,
                modifiedDate,
                importantFlag,
                importantExpireDate,
                readed
        );
    }

    /**
     * インフォメーションの同期を行います。
     *
     * @param listener リスナ
     */
    public void sync(final JsonResponseListener listener) {

        // テーブル名を利用して、インフォメーションの最終同期日を取得しておく
        LastSyncDateAccessor accessor = LastSyncDateAccessor.instanceOf(mContext, mDatabase);
        Date modifiedDate;
        try {
            modifiedDate = accessor.get(getTableName());
            if (CommonUtils.isNull(modifiedDate)) {
                // With no recorded sync date, epoch zero is used, so the first sync asks for
                // everything modified since the epoch.
                modifiedDate = new Date(0);
            }
            logger.i("Information Last Sync Date", AsunaroDateUtis.getQueryDateString(modifiedDate));
        } finally {
            // The sync-date accessor is closed before the request is built.
            accessor.close();
        }

        // インフォメーションリスト最終更新日をリクエストパラメータに追加
        String informationModifiedDateKey = AppSettings.getString(mContext, R.string.basis_get_information_modified_date_key);
        Map<String, String> parameters = AsunaroUtils.buildApiParameterMap(mContext);
        // The date is formatted with getQueryDateString, the same form that is logged above.
        parameters.put(informationModifiedDateKey, AsunaroDateUtis.getQueryDateString(modifiedDate));

        String rootUri = AppSettings.getString(mContext, R.string.basis_root_uri_key);
        String path = AppSettings.getString(mContext, R.string.basis_get_information);

        JsonRequestExecutor executor = new JsonRequestExecutor();
        // Unlike the registration calls, this request is sent with get.
        executor.url(ServerUriFactory.getString(rootUri, path))
                .data(parameters)
                .listener(new JsonResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {

                        logger.i("information get json", response);
                        // A new accessor is opened for storing and closed in finally, so the
                        // callback does not rely on this instance still being open.
                        InformationAccessor accessor = InformationAccessor.getWritable(mContext);
                        try {
                            // The listener's onResponse still runs when storeSyncData returned
                            // early on a failure result or a missing list; it is skipped only if
                            // storing throws an exception that is not caught there.
                            accessor.storeSyncData(response);

                            // The listener is optional, so both callbacks check for null.
                            if (!CommonUtils.isNull(listener)) {
                                listener.onResponse(response);
                            }
                        } finally {
                            accessor.close();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        logger.e("onErrorResponse", Logger.Named.of("error", error));
                        if (!CommonUtils.isNull(listener)) {
                            listener.onErrorResponse(error);
                        }
                    }

                })
                .get();
    }

    /**
     * 同期データをテーブルに格納します。
     *
     * @param response レスポンスJSON
     */
    private void storeSyncData(JSONObject response) {

        String informationListKey = AppSettings.getString(mContext, R.string.basis_get_information_information_list_node_key);
        String informationKey = AppSettings.getString(mContext, R.string.basis_get_information_information_node_key);

        AsunaroResultNode resultNode = AsunaroResultNode.of(mContext, response);
        // On a failure result nothing is stored and the sync date is unchanged, so the next sync
        // asks again from the same date.
        if (!resultNode.isSuccess()) {
            logger.e(Logger.Named.of("error respaonse on sync information", resultNode));
            return;
        }

        // インフォメーションリストの取得
        if (!JsonUtils.has(response, informationListKey)) {
            // A success reply without the list key stores nothing and keeps the sync date.
            return;
        }

        // Starts at the epoch and rises to the largest modified date in the batch; notices
        // modified at 10:00, 12:00 and 11:00 leave 12:00.
        Date lastModifiedDate = new Date(0);
        // Every registration and the sync-date update run between beginTransaction and
        // endTransaction; transactionSuccessful is reached only when no JSONException occurs.
        beginTransaction();
        try {
            JSONArray informationArray = response.getJSONArray(informationListKey);
            for (JSONObject informationObject : JsonUtils.<JSONObject>asList(informationArray)) {

                // インフォメーション登録・更新
                JSONObject object = informationObject.getJSONObject(informationKey);
                // Information.of parses the inner node, and regist then inserts or updates it by
                // id.
                Information information = Information.of(mContext, object);
                regist(information);

                if (lastModifiedDate.compareTo(information.getModifiedDate()) < 0) {
                    lastModifiedDate = information.getModifiedDate();
                }
            }
            // インフォメーションの最終同期日を保持
            if (informationArray.length() > 0) {
                // The sync-date accessor is given this accessor's database, so its write uses the
                // connection that holds the open transaction.
                LastSyncDateAccessor accessor = LastSyncDateAccessor.instanceOf(mContext, getDatabase());
                accessor.regist(getTableName(), lastModifiedDate);
            }

            // 完了
            transactionSuccessful();
        } catch (JSONException e) {
            // A parse error is reported through the tracker and not rethrown, so sync still passes
            // the response to its listener.
            TRACKER.send(Report.exception(e));
        } finally {
            endTransaction();
        }
    }

}
