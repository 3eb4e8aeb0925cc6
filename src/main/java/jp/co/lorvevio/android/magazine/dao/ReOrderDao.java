/*
 * Keeps a local SQLite copy of reorder records in step with a server list API and reports the
 * reorderable entries to a listener. getWritable builds a DAO bound to the shared open helper and
 * to table and column names read from app settings. syncReOrderInfo reads the stored last-modified
 * time and posts it to the API. On a response it parses the order list and the new modified time,
 * writes both in one transaction, then deletes locally expired rows and reads the reorderable rows
 * back. Because the transaction step closes the shared database, later reads go through
 * getDataBase, which reopens it.
 */
package jp.co.lorvevio.android.magazine.dao;

import static jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis.parseJsonDateString;
import static jp.co.lorvevio.android.lib.common.utils.CommonUtils.isEmpty;
import static jp.co.lorvevio.android.lib.common.utils.CommonUtils.isNull;
import static jp.co.lorvevio.android.lib.common.utils.JsonUtils.has;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 再注文情報のDaoクラスです。
 */
public class ReOrderDao {

    private static final Logger LOGGER = Logger.getLogger(ReOrderDao.class, false);

    /**
     * Timeout in milliseconds handed to post for the list request; 30000 is 30 seconds.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Used for settings lookups, resource strings and reopening the database through the helper
     * singleton.
     */
    private Context mContext;

    /**
     * Writable handle from the shared helper; insertOrUpdateInfoAndDate can leave it closed, so
     * reads go through getDataBase rather than this field directly.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Table and column names are resolved from settings in getWritable and are used both to build
     * ContentValues and to look up cursor columns by name.
     */
    private String mInfoTableName;

    private String mInfoPrintIdColumn;

    private String mInfoTemplateIdColumn;

    private String mInfoPrintProductIdColumn;

    private String mInfoTitleColumn;

    private String mInfoCoverUrlColumn;

    private String mInfoOrderedDateColumn;

    private String mInfoLastOrderedDateColumn;

    private String mInfoExpireDateColumn;

    private String mInfoPaymentStatusColumn;

    private String mInfoRoyaltyIdColumn;

    /**
     * Table holding the last-modified time that is sent to the server as the incremental sync key.
     */
    private String mDateTableName;

    private String mDateModifiedDateColumn;

    /**
     * 再注文情報Daoのコンストラクタです。
     * 
     * @param context コンテキスト
     */
    protected ReOrderDao(Context context) {
        // Only the context is set here; every other field stays null until getWritable fills it,
        // so instances need to come from that factory.
        mContext = context;
    }

    /**
     * 読み込み/書き込みデータベースインスタンスを取得します。<br>
     * 
     * @param context
     * @return ReOrderDao
     */
    public static synchronized ReOrderDao getWritable(Context context) {

        // Each call builds a new DAO, but the helper is a process-wide singleton, so every DAO
        // opens the same database file.
        ReOrderDao dao = new ReOrderDao(context);
        dao.mDatabase = ReOrderDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        // 再注文情報
        dao.mInfoTableName = AppSettings.getString(context, R.string.re_order);
        dao.mInfoPrintIdColumn = AppSettings.getString(context, R.string.re_order_column_print_id);
        dao.mInfoTemplateIdColumn = AppSettings
                .getString(context, R.string.re_order_column_template_id);
        dao.mInfoPrintProductIdColumn = AppSettings.getString(
                context,
                R.string.re_order_column_print_product_id);
        // ラベル
        dao.mInfoTitleColumn = AppSettings.getString(context, R.string.re_order_column_title);
        dao.mInfoCoverUrlColumn = AppSettings.getString(context, R.string.re_order_column_cover_url);
        dao.mInfoOrderedDateColumn = AppSettings
                .getString(context, R.string.re_order_column_ordered_date);
        dao.mInfoLastOrderedDateColumn = AppSettings.getString(
                context,
                R.string.re_order_column_last_ordered_date);
        dao.mInfoExpireDateColumn = AppSettings
                .getString(context, R.string.re_order_column_expire_date);
        dao.mInfoPaymentStatusColumn = AppSettings.getString(
                context,
                R.string.re_order_column_payment_status);
        dao.mInfoRoyaltyIdColumn = AppSettings
                .getString(context, R.string.re_order_column_royalty_id);
        // 日時
        dao.mDateTableName = AppSettings.getString(context, R.string.re_order_date);
        dao.mDateModifiedDateColumn = AppSettings.getString(
                context,
                R.string.re_order_date_column_modified_date);
        return dao;
    }

    /**
     * 再注文情報をサーバーと同期し、再注文可能データをリスナーに通知します。<br>
     * 有効期限切れのデータは端末内から削除します。
     * 
     * @param listener リスナー
     * @param getCancelled キャンセル分も取得するかどうか
     */
    public final void syncReOrderInfo(final SyncReOrderInfoListener listener,
            final boolean getCancelled) {

        // アカウントの有無チェック
        if (isNull(AppUtil.getAccount(mContext))) {
            // エラーの旨を通知する。
            listener.onFailed();
            // No request is sent without an account; the no-argument onFailed reports this without
            // an exception.
            return;
        }

        Date modifiedDate = null;
        // 最終更新日時の取得
        try {
            // A SQLiteException while reading the stored date becomes AppException E031105 and
            // reaches onFailed(e); no request is made.
            modifiedDate = getModifiedDate();
        } catch (AppException e1) {
            // エラーの旨を通知する。
            listener.onFailed(e1);
            return;
        }
        // 日付のフォーマット
        String queryDateString = "";
        // getModifiedDate returns null when no date row exists, for example on the first sync or
        // after deleteAll; queryDateString then stays empty, the modified-date parameter is left
        // out below, and the server is asked without it.
        if (!isNull(modifiedDate)) {
            queryDateString = AsunaroDateUtis.getQueryDateString(modifiedDate);
        }
        // URIの生成
        final String url = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.root_uri_key),
                AppSettings.getString(mContext, R.string.api_get_re_order_list));
        // パラメータのセット
        Map<String, String> params = AppUtil.buildMagazineApiParameterMap(mContext);

        if (!isEmpty(queryDateString)) {
            // 最終更新日時セット
            String modifiedDateKey = AppSettings.getString(
                    mContext,
                    R.string.api_get_re_order_list_modified_date_key);
            params.put(modifiedDateKey, queryDateString);
        }

        // APIリクエスト
        final JsonRequestExecutor executor = new JsonRequestExecutor();
        // post sends the parameters with the 30-second timeout; the outcome arrives asynchronously
        // in the two callbacks below, and transport errors go to onVolleyError rather than
        // onFailed.
        executor.url(url).data(params).listener(new JsonResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                // レスポンスの出力
                LOGGER.i("get re_order_info new info response", response);
                // A response the result node marks unsuccessful ends the sync with onFailed() and
                // leaves local data untouched.
                AsunaroResultNode resultNode = AsunaroResultNode.of(mContext, response);
                if (!resultNode.isSuccess()) {
                    // エラーの旨を通知する。
                    listener.onFailed();
                    return;
                }

                List<ReOrderInfo> reOrderList = null;
                Date date = null;
                // 再注文情報の取得
                try {
                    // A missing order-list node yields null here and null again from
                    // convertResponseToReOrder, which skips the write but still lets the cleanup
                    // below run.
                    JSONArray jsonArray = convertResponseToJsonArray(response);
                    reOrderList = convertResponseToReOrder(jsonArray);
                    // Both the list and the date must be present for the write, so a response with
                    // orders but no modified-date key, or with an empty list, changes nothing and
                    // the next sync sends the same stored date.
                    date = convertResponseToDate(response);

                    // データが存在する場合には更新を行う。
                    if (!isNull(reOrderList) && !reOrderList.isEmpty() && !isNull(date)) {
                        // Rows and date go in one transaction, so an AppException while writing a
                        // row leaves neither the rows nor the new date committed and the next sync
                        // retries from the old date.
                        insertOrUpdateInfoAndDate(reOrderList, date);
                    }

                } catch (AppException e1) {
                    // エラーの旨を通知する。
                    listener.onFailed(e1);
                    return;
                }

                // Reached on every successful response whether or not a write happened, so expiry
                // cleanup and the listener result always reflect the local table.
                try {
                    // 削除対象のIDを抽出
                    ReOrderDao reaction = ReOrderDao.getWritable(mContext);
                    List<String> invalidIdList = reaction.getInvalidIdList();
                    if (isNull(invalidIdList)) {
                        invalidIdList = new ArrayList<String>();
                    }

                    // ローカルに存在する削除対象データを削除する
                    reaction.deleteInfoByPrintIds(invalidIdList);
                    // 再注文可能配列を定義
                    List<ReOrderInfo> reOrderableData = reaction.getReOrderableData(getCancelled);
                    if (isNull(reOrderableData)) {
                        reOrderableData = new ArrayList<ReOrderInfo>();
                    }
                    // 再注文可能配列と、削除対象のローカルIDリストを渡す。
                    listener.onSuccessful(reOrderableData, invalidIdList);
                } catch (AppException e1) {
                    // エラーの旨を通知する。
                    listener.onFailed(e1);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure; no local data is read or changed.
                listener.onVolleyError();
            }
        }).post(TIMEOUT_MS);
    }

    /**
     * 再注文情報取得APIのレスポンスから、再注文情報配列を取り出す。
     * 
     * @param response
     * @return
     * @throws AppException
     */
    private JSONArray convertResponseToJsonArray(JSONObject response) throws AppException {
        // 返却値
        JSONArray jsonArray = null;
        try {
            // 再注文情報のノードキー
            String nodeKey = AppSettings.getString(
                    mContext,
                    R.string.api_get_re_order_list_order_list_node_key);
            // ノードキーチェック
            if (!has(response, nodeKey)) {
                // An absent key is not an error; null tells the caller there is nothing to store.
                return null;
            }
            jsonArray = response.getJSONArray(nodeKey);
        } catch (JSONException e) {
            LOGGER.d("JSONException", e.getStackTrace().toString());
            // A node that is present but not an array throws JSONException, which becomes
            // AppException E031101 with the cause attached.
            throw new AppException(ErrorCode.E031101, e);
        }
        return jsonArray;
    }

    /**
     * JSON配列形式の再注文情報をList<ReOrderInfo>に変換する。
     * 
     * @param jsonArray
     * @return
     * @throws AppException
     */
    private List<ReOrderInfo> convertResponseToReOrder(JSONArray jsonArray) throws AppException {

        if (isNull(jsonArray)) {
            return null;
        }
        // 再注文情報タグ名取得
        String nodeKey = mContext.getString(R.string.api_get_re_order_list_order_node_key);
        // 再注文情報リスト
        List<ReOrderInfo> reOrderInfoList = new ArrayList<ReOrderInfo>();

        try {
            // Each array element must be an object that wraps one order under the order node key;
            // ReOrderInfo.of builds the value from that inner object.
            for (int i = 0; i < jsonArray.length(); i++) {
                // ノードキーの中身を取得する
                JSONObject order = jsonArray.getJSONObject(i).getJSONObject(nodeKey);
                // 値取得
                reOrderInfoList.add(ReOrderInfo.of(mContext, order));
            }
        } catch (JSONException e) {
            LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
            // One malformed element aborts the whole list; E031102 carries no cause, so the
            // JSONException appears only in the debug log.
            throw new AppException(ErrorCode.E031102);
        }
        return reOrderInfoList;
    }

    /**
     * レスポンスのmodified_dateをDateとして返却します。
     * 
     * @param response
     * @return modified_date
     * @throws AppException
     */
    private Date convertResponseToDate(JSONObject response) throws AppException {

        Date modiftyDate = null;
        try {
            String modifiedDateKey = AppSettings.getString(
                    mContext,
                    R.string.api_get_re_order_list_modified_date_key);
            // 最終更新日時の取得
            if (!has(response, modifiedDateKey)) {
                // A missing key gives null, which makes syncReOrderInfo skip the write.
                return null;
            }
            String dataStr = response.getString(modifiedDateKey);
            modiftyDate = parseJsonDateString(dataStr);
        } catch (JSONException e) {
            LOGGER.d("JSONException", e.getStackTrace().toString());
            throw new AppException(ErrorCode.E031103, e);
        }
        return modiftyDate;
    }

    /**
     * 再注文情報と最終更新日を登録/更新します。
     * 
     * @param reOrderList
     * @param date
     * @throws AppException
     */
    private void insertOrUpdateInfoAndDate(List<ReOrderInfo> reOrderList, Date date)
            throws AppException {
        final ReOrderDatabaseOpenHelper helper = ReOrderDatabaseOpenHelper.getInstance(mContext);
        final SQLiteDatabase db = helper.getWritableDatabase();
        // The info rows and the modified date commit together or not at all.
        db.beginTransaction();
        try {
            // 登録/更新
            insertOrUpdateReOrderTable(reOrderList, db);
            registModifiedDate(getUnixTime(date), db);
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, otherwise it
            // rolls back, including when an AppException propagates.
            db.endTransaction();
            // Closing the helper and database here leaves mDatabase closed in every DAO sharing
            // it; getDataBase reopens it on next use.
            helper.close();
            db.close();
        }
    }

    /**
     * UnixTime値を返却します。
     * 
     * @param date
     * @return long
     */
    private long getUnixTime(Date date) {
        // A null date falls back to the current time in epoch milliseconds, so for example a null
        // expire date is stored as the moment of writing.
        long unixTime = (new Date()).getTime();
        if (!isNull(date)) {
            unixTime = date.getTime();
        }
        return unixTime;
    }

    /**
     * 再注文情報を登録/更新します。
     * 
     * @param reOrderList
     * @param db
     * @throws AppException
     */
    private void insertOrUpdateReOrderTable(List<ReOrderInfo> reOrderList, SQLiteDatabase db)
            throws AppException {
        for (ReOrderInfo order : reOrderList) {
            regist(order, db);
        }
    }

    /**
     * データベースに新規登録、または更新を行います。<br>
     * 
     * @param order
     * @param db
     * @throws AppException
     */
    private void regist(ReOrderInfo order, SQLiteDatabase db) throws AppException {

        final ReOrderInfo latestOrder;

        // 同じ再注文情報が無ければInsert
        latestOrder = getById(order.getPrintBookId());
        if (isNull(latestOrder)) {
            insertToReOrderTable(order, db);
        } else {
            // 同じ再注文情報があればUpdate
            updateToReOrderTable(order, db);
        }
    }

    /**
     * データベースに新規登録を行います。<br>
     * 
     * @param order
     * @param db
     */
    private void insertToReOrderTable(ReOrderInfo order, SQLiteDatabase db) {
        db.insert(mInfoTableName, null, getInfoContentValues(order));
    }

    /**
     * データベースに更新を行います。<br>
     * 
     * @param order
     * @param db
     */
    private void updateToReOrderTable(ReOrderInfo order, SQLiteDatabase db) {
        final ContentValues values = getInfoContentValues(order);
        // Every row whose print id matches is overwritten with all columns, the print id itself
        // included with the same value.
        db.update(mInfoTableName, values, mInfoPrintIdColumn + " = ?",
                new String[] { order.getPrintBookId() });
    }

    /**
     * ReOrderInfoに基づきContentValuesをセットします。
     * 
     * @param order
     * @return ContentValues
     */
    private ContentValues getInfoContentValues(ReOrderInfo order) {

        final ContentValues values = new ContentValues();

        values.put(mInfoPrintIdColumn, order.getPrintBookId());
        values.put(mInfoTemplateIdColumn, order.getTemplateId());
        values.put(mInfoPrintProductIdColumn, order.getPrintProductId());
        values.put(mInfoTitleColumn, order.getLabel());
        values.put(mInfoCoverUrlColumn, order.getCoverUrl());
        // Dates are stored as epoch milliseconds via getUnixTime; getReOrderInfo reads them back
        // with CursorUtils.getValueAsDate.
        values.put(mInfoOrderedDateColumn, getUnixTime(order.getOrderedDate()));
        values.put(mInfoLastOrderedDateColumn, getUnixTime(order.getLastOrderedDate()));
        values.put(mInfoExpireDateColumn, getUnixTime(order.getExpireDate()));
        values.put(mInfoPaymentStatusColumn, order.getPaymentStatus());

        // Rows without royalty data store an empty string rather than leaving the column null, so
        // reads return "" for them.
        if (order.hasRoyaltyData()) {
            // ロイヤリティデータがあればセットする
            values.put(mInfoRoyaltyIdColumn, order.getRoyaltyId());
        } else {
            // ロイヤリティデータが無ければ空文字で保存
            values.put(mInfoRoyaltyIdColumn, "");
        }

        return values;
    }

    /**
     * 最終更新日を更新します。
     * 
     * @param unixTime
     * @param db
     */
    private void registModifiedDate(long unixTime, SQLiteDatabase db) {
        // Clearing the table before the insert leaves a single modified-date row, which
        // getModifiedDate reads as the first result row.
        deleteDate();
        final ContentValues values = new ContentValues();
        values.put(mDateModifiedDateColumn, unixTime);
        db.insert(mDateTableName, null, values);
    }

    /**
     * ローカルに保存された有効期限切れのprint_idのリストを返却します。<br>
     * 
     * @return ローカルに保存された有効期限切れのprint_idのリスト
     * @throws AppException
     */
    private List<String> getInvalidIdList() throws AppException {

        // 実行時のJPN時刻のDate生成
        final Date date = getJPNDate();

        // 削除対象のローカルIDのリスト
        List<String> deleteIdList = new ArrayList<String>();
        // 削除対象のprint_idのリスト
        List<String> idList = getExpiredIdList(date);

        // Copying into a fresh list means the caller gets an empty list, not null, when
        // getExpiredIdList finds no rows.
        if (!isNull(idList) && !idList.isEmpty()) {
            // 削除対象リストに追加
            deleteIdList.addAll(idList);
        }

        return deleteIdList;
    }

    /**
     * ローカルに保存された有効期限切れのprint_idのリストを返却します。<br>
     * 
     * @param date propertyと比較する時刻を持ったDate型
     * @return ローカルに保存された有効期限切れのprint_idのリスト
     * @throws AppException
     */
    private List<String> getExpiredIdList(Date date) throws AppException {

        final String sql = AppSettings.getString(mContext,
                R.string.sqlite_re_order_sql_get_invalid_data);
        Cursor cursor = null;
        try {
            // SQL実行
            cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(date.getTime()) });
            // null when no row matches; getInvalidIdList turns that into an empty list.
            if (!cursor.moveToNext()) {
                // 情報が無い場合nullを返却
                return null;
            }
            final List<String> idList = new ArrayList<String>();
            do {
                // IDのみ取り出す
                String printId = getPrintIdFromCursor(cursor);
                // Listに追加
                idList.add(printId);
            } while (cursor.moveToNext());
            return idList;
        } finally {
            // カーソルをクローズ
            if (!isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * JPNの時刻を持ったDate型を生成し、返却します。<br>
     * 
     * @return Date JPNの時刻を持ったDate型
     */
    private Date getJPNDate() {

        // Formatting now in Asia/Tokyo and parsing the same text in the default zone gives a Date
        // whose default-zone wall clock equals the Tokyo wall clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // 実行時刻のJPNのDateを生成
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // Example: with a default zone of UTC and now at 12:00:00 UTC the text reads 21:00:00,
        // which parses as 21:00 UTC, nine hours later in epoch time; on a device already set to
        // Tokyo the value equals now.
        String jpnTimeStr = sdf.format(new Date());
        // TimeZoneを戻す
        sdf.setTimeZone(TimeZone.getDefault());

        try {
            // The pattern has no milliseconds, so the result is truncated to the whole second.
            return sdf.parse(jpnTimeStr);
        } catch (ParseException e) {
            LOGGER.i("ParseException\u767a\u751f", e);
        }
        // A parse failure falls back to the unshifted current time.
        return new Date();
    }

    /**
     * 有効期限切れのprint_idのリストをもとにデータを削除します。
     * 
     * @param invalidIdList
     */
    private void deleteInfoByPrintIds(List<String> invalidIdList) {

        if (isNull(invalidIdList) || invalidIdList.isEmpty()) {
            return;
        }
        // 削除対象のIDでDB更新
        for (String printId : invalidIdList) {
            // 再注文を無効化
            deleteInfoByPrintId(printId);
        }
    }

    /**
     * print_id を指定して削除します。
     * 
     * @param printId
     */
    private void deleteInfoByPrintId(String printId) {
        getDataBase().delete(mInfoTableName, mInfoPrintIdColumn + " = ?",
                new String[] { String.valueOf(printId) });
    }

    /**
     * データを全て削除します。
     */
    public final void deleteAll() {
        // データ削除
        deleteInfo();
        // Clearing the date as well means the next sync sends no modified date.
        deleteDate();
    }

    /**
     * print_idから取得します。
     * 
     * @param printId
     * @return ReOrderInfo
     * @throws AppException
     */
    private ReOrderInfo getById(String printId) throws AppException {

        final String sql = AppSettings.getString(mContext, R.string.sqlite_re_order_sql_get_by_print_id);
        Cursor cursor = null;
        try {
            // SQL実行
            cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(printId) });
            // null when no row exists, which regist treats as a signal to insert.
            if (!cursor.moveToNext()) {
                // 情報が無い場合nullを返却
                return null;
            }
            // 取得情報の返却
            return getReOrderInfo(cursor);
        } finally {
            // カーソルをクローズ
            if (!isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * Cursorから再注文情報を取り出します。
     * 
     * @param cursor
     * @return ReOrderInfo
     * @throws AppException
     */
    private ReOrderInfo getReOrderInfo(Cursor cursor) throws AppException {

        try {
            // Columns are found by name, so the stored query may return them in any order as long
            // as all ten names are present.
            int printIdColIdx = cursor.getColumnIndexOrThrow(mInfoPrintIdColumn);
            int templateIdColIdx = cursor.getColumnIndexOrThrow(mInfoTemplateIdColumn);
            int printProductIdColIdx = cursor.getColumnIndexOrThrow(mInfoPrintProductIdColumn);
            int titleColIdx = cursor.getColumnIndexOrThrow(mInfoTitleColumn);
            int coverUrlColIdx = cursor.getColumnIndexOrThrow(mInfoCoverUrlColumn);
            int orderdDateColIdx = cursor.getColumnIndexOrThrow(mInfoOrderedDateColumn);
            int lastOrderDateColIdx = cursor.getColumnIndexOrThrow(mInfoLastOrderedDateColumn);
            int expireDateColIdx = cursor.getColumnIndexOrThrow(mInfoExpireDateColumn);
            int paymentStatusColIdx = cursor.getColumnIndexOrThrow(mInfoPaymentStatusColumn);
            int royaltyIdColIdx = cursor.getColumnIndexOrThrow(mInfoRoyaltyIdColumn);

            ReOrderInfo info = new ReOrderInfo();
            info.setPrintBookId(cursor.getString(printIdColIdx));
            info.setTemplateId(cursor.getString(templateIdColIdx));
            info.setPrintProductId(cursor.getString(printProductIdColIdx));
            info.setLabel(cursor.getString(titleColIdx));
            info.setCoverUrl(cursor.getString(coverUrlColIdx));
            info.setOrderedDate(CursorUtils.getValueAsDate(cursor, orderdDateColIdx));
            info.setLastOrderedDate(CursorUtils.getValueAsDate(cursor, lastOrderDateColIdx));
            info.setExpireDate(CursorUtils.getValueAsDate(cursor, expireDateColIdx));
            // Payment status is read as an int and passed to setPaymentStatus.
            info.setPaymentStatus(cursor.getInt(paymentStatusColIdx));
            info.setRoyaltyId(cursor.getString(royaltyIdColIdx));

            return info;

        } catch (SQLiteException e) {
            // SQLite errors while reading the row become AppException E031104.
            throw new AppException(ErrorCode.E031104, e);
        }
    }

    /**
     * CursorからprintIdを取得します。
     * 
     * @param cursor
     * @return printId
     * @throws AppException
     */
    private String getPrintIdFromCursor(Cursor cursor) throws AppException {

        try {
            // Only the print id column is read, so the expired-id query needs to return just that
            // column.
            int printIdColIdx = cursor.getColumnIndexOrThrow(mInfoPrintIdColumn);

            return cursor.getString(printIdColIdx);

        } catch (SQLiteException e) {
            // SQLite errors here become AppException E031107.
            throw new AppException(ErrorCode.E031107, e);
        }
    }

    /**
     * データベースから最終更新日を取得します。
     * 
     * @return 最終更新日（nullが返る場合もあります。）
     * @throws AppException
     */
    private Date getModifiedDate() throws AppException {
        Cursor cursor = null;
        try {
            Date date = null;
            // 'date'データを取得
            String sql = AppSettings.getString(mContext, R.string.sqlite_re_order_date_sql_get);

            try {
                // The stored query takes no arguments.
                cursor = getDataBase().rawQuery(sql, null);
                if (!cursor.moveToNext()) {
                    // 情報が無い場合nullを返却
                    return null;
                }

                final int modifiedDateColIdx = cursor.getColumnIndexOrThrow(mDateModifiedDateColumn);
                // 最終更新日時
                date = CursorUtils.getValueAsDate(cursor, modifiedDateColIdx);
            } catch (SQLiteException e) {
                // Only a SQLiteException inside is wrapped, as E031105; the outer finally closes
                // the cursor on every path, the early null return included.
                throw new AppException(ErrorCode.E031105, e);
            }
            return date;
        } finally {
            // カーソルをクローズ
            if (!isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 再注文情報を全て削除します。
     */
    private void deleteInfo() {
        // A null where clause deletes every row of the table.
        getDataBase().delete(mInfoTableName, null, null);
    }

    /**
     * 最終更新日を全て削除します。
     */
    private void deleteDate() {
        getDataBase().delete(mDateTableName, null, null);
    }

    /**
     * 再注文可能データを取得します。<br>
     * 
     * @param isGetCanceled キャンセル分も取得するかどうか
     * @return 再注文可能データList
     * @throws AppException
     */
    private List<ReOrderInfo> getReOrderableData(boolean isGetCanceled) throws AppException {

        Cursor cursor = null;
        String sql = "";
        // The flag chooses between two stored queries; the one used when it is true also returns
        // cancelled entries.
        if (isGetCanceled) {
            // キャンセル分も含めて取得するSQL
            sql = AppSettings.getString(mContext, R.string.sqlite_re_order_sql_get_8_99);
        } else {
            // ステータス8のみを取得するSQL
            sql = AppSettings.getString(mContext, R.string.sqlite_re_order_sql_get_8);
        }

        try {
            // SQL実行
            cursor = getDataBase().rawQuery(sql, null);
            // null when no row matches; syncReOrderInfo replaces it with an empty list.
            if (!cursor.moveToNext()) {
                // 情報が無い場合nullを返却
                return null;
            }
            final List<ReOrderInfo> reorderableList = new ArrayList<ReOrderInfo>();
            do {
                // Infoを取り出す
                ReOrderInfo info = getReOrderInfo(cursor);
                // Listに追加
                reorderableList.add(info);
            } while (cursor.moveToNext());
            return reorderableList;
        } finally {
            // カーソルをクローズ
            if (!isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * SQLiteDatabaseを返却します。<br>
     * 
     * @return SQLiteDatabase
     */
    private SQLiteDatabase getDataBase() {
        // A sync closes the shared database after its transaction, so a closed handle is opened again.
        if (!mDatabase.isOpen()) {
            mDatabase = ReOrderDatabaseOpenHelper.getInstance(mContext).getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * SQLiteHelperクラスです。
     */
    private static final class ReOrderDatabaseOpenHelper extends SQLiteOpenHelper {

        /**
         * One helper per process, created with whichever context first reaches getInstance.
         */
        private static ReOrderDatabaseOpenHelper sInstance;

        private final Context mContext;

        /**
         * 再注文DAO用インスタンスを取得します。
         * 
         * @param context コンテキスト
         * @return 再注文DAO用インスタンス
         */
        public static synchronized ReOrderDatabaseOpenHelper getInstance(Context context) {
            if (!isNull(sInstance)) {
                return sInstance;
            }
            // The database name and schema version come from resources, and a change of version
            // triggers onUpgrade on the next open.
            return sInstance = new ReOrderDatabaseOpenHelper(context, AppSettings.getString(
                    context,
                    R.string.re_order_database_name), AppSettings.getInteger(
                    context,
                    R.integer.re_order_database_version));
        }

        private ReOrderDatabaseOpenHelper(Context context, String name, int version) {
            super(context, name, null, version);
            mContext = context;
        }

        /**
         * Runs the two create statements when the database file does not exist yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            execSQL(db, R.string.sqlite_re_order_sql_create);
            execSQL(db, R.string.sqlite_re_order_date_sql_create);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // DBバージョン2への更新
            if (oldVersion < 2 && 2 <= newVersion) {
                // Upgrading from version 1 drops and recreates both tables, losing local rows and
                // the stored date, so the next sync runs without a modified date.
                execSQL(db, R.string.sqlite_re_order_sql_drop);
                execSQL(db, R.string.sqlite_re_order_date_sql_drop);
                execSQL(db, R.string.sqlite_re_order_sql_create);
                execSQL(db, R.string.sqlite_re_order_date_sql_create);

            }

            // DBバージョン3への更新
            if (oldVersion < 3 && 3 <= newVersion) {
                // The version 3 step runs the two delete statements from resources; both blocks
                // are independent, so an upgrade from 1 to 3 runs all six statements in order.
                execSQL(db, R.string.sqlite_re_order_date_sql_delete);
                execSQL(db, R.string.sqlite_re_order_sql_delete);
            }
        }

        /**
         * SQLを実行します。
         * 
         * @param db
         * @param stringId
         */
        private void execSQL(final SQLiteDatabase db, int stringId) {
            final String sql = AppSettings.getString(mContext, stringId);
            // Every executed schema statement is logged before it runs.
            LOGGER.i(Logger.Named.of("exec sql", sql));
            db.execSQL(sql);
        }
    }

    /**
     * 同期完了後に処理を行うリスナーです。<br>
     */
    public static interface SyncReOrderInfoListener {

        /**
         * 処理が失敗した際に処理を行います。
         */
        public void onFailed();

        /**
         * 通信処理等が失敗した場合に処理を行います。
         * 
         * @param error エラーオブジェクト
         */
        public void onFailed(BaseAppException error);

        /**
         * 処理が終了した際に処理を行います。
         * 
         * @param reOrderList 再注文可能データ
         * @param invalidIdList 削除対象のprint_idリスト
         */
        public void onSuccessful(List<ReOrderInfo> reOrderList, List<String> invalidIdList);

        /**
         * Volleyエラー時に処理を行います。
         */
        public void onVolleyError();
    }
}
