/*
 * Keeps the local ROYALTY_PAYMENT table in step with the server and sends payment requests.
 * syncRoyaltyInfo reads the account and the last sync date, then posts to the royalty info API. On
 * success it stores the returned payment list and the new sync date in one transaction, and only
 * then reports the remaining, total and limit amounts. requestRoyaltyPayment posts a transfer
 * amount and maps the server's result code to a listener callback. Local reads use SQL strings
 * from resources, and regist chooses insert or update by first looking the id up.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.AsunaroDatabaseOpenHelper;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.RoyaltyPayment;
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
 * ROYALTY_PAYMENTテーブルのアクセサです。
 */
public class RoyaltyPaymentAccessor extends AbstractDatabaseAccessor {

    /** ロガー */
    private static final Logger logger = Logger.getLogger(
            RoyaltyPaymentAccessor.class, false);

    /** データベース */
    private SQLiteDatabase mDatabase;
    /** テーブル名 */
    private String mTableName;

    /** ROYALTY_PAYMENT_ID: ID */
    private String mRoyaltyPaymentIdColumn;
    /** REQUESTED: 送金依頼金額（円） */
    private String mRequestedColumn;
    /** STATUS: 送金処理状態 */
    private String mStatusColumn;
    /** REQUESTED_DATE: 送金依頼日時 */
    private String mRequestedDateColumn;
    /** PAYED_DATE: 送金処理完了日時 */
    private String mPayedDateColumn;

    /**
     * Each call builds a new accessor bound to the shared writable database, with its table and
     * column names taken from settings.
     */
    public synchronized static RoyaltyPaymentAccessor getWritable(Context context) {
        RoyaltyPaymentAccessor accessor = new RoyaltyPaymentAccessor(context);
        accessor.mDatabase = AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        accessor.mTableName = AppSettings.getString(context,
                R.string.royalty_payment);
        //カラム名
        accessor.mRoyaltyPaymentIdColumn = AppSettings.getString(context,
                R.string.royalty_payment_column_royalty_payment_id);
        accessor.mRequestedColumn = AppSettings.getString(context,
                R.string.royalty_payment_column_requested);
        accessor.mStatusColumn = AppSettings.getString(context,
                R.string.royalty_payment_column_status);
        accessor.mRequestedDateColumn = AppSettings.getString(context,
                R.string.royalty_payment_column_requested_date);
        accessor.mPayedDateColumn = AppSettings.getString(context,
                R.string.royalty_payment_column_payed_date);
        return accessor;
    }

    //ローカルからのみ参照します。
    protected RoyaltyPaymentAccessor(Context context) {
        super(context);
    }

    @Override
    public final String getTableName() {
        return mTableName;
    }

    @Override
    public final SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * 新規の送金をデータベースに登録します。
     * @param royaltyPayment 送金情報
     * @return 登録結果
     */
    public final long insert(RoyaltyPayment royaltyPayment) {
        // The id is written explicitly, so rows keep the ids the server assigned rather than
        // getting ones generated by the database.
        ContentValues content = new ContentValues();
        content.put(mRoyaltyPaymentIdColumn, royaltyPayment.getRoyaltyPaymentId());
        content.put(mRequestedColumn, royaltyPayment.getRequested());
        content.put(mStatusColumn, royaltyPayment.getStatus());
        // A null requested date is stored as the current time by getUnixTime, not as null.
        content.put(mRequestedDateColumn, getUnixTime(royaltyPayment.getRequestedDate()));
        // A missing payed date is stored as 0, so this column always holds a number.
        if (!CommonUtils.isNull(royaltyPayment.getPayedDate())) {
            content.put(mPayedDateColumn, getUnixTime(royaltyPayment.getPayedDate()));
        } else {
            content.put(mPayedDateColumn, 0);
        }

        return insertOrThrow(content);
    }

    /**
     * ロイヤルティ支払い情報を更新します。
     * @param royaltyPayment ロイヤルティ支払い情報
     * @return 更新した行数
     */
    public final long update(RoyaltyPayment royaltyPayment) {
        ContentValues content = new ContentValues();
        // The id column is also written here, with the same value the WHERE clause matches, so the
        // row's key does not change.
        content.put(mRoyaltyPaymentIdColumn, royaltyPayment.getRoyaltyPaymentId());
        content.put(mRequestedColumn, royaltyPayment.getRequested());
        content.put(mStatusColumn, royaltyPayment.getStatus());
        content.put(mRequestedDateColumn, getUnixTime(royaltyPayment.getRequestedDate()));
        if (!CommonUtils.isNull(royaltyPayment.getPayedDate())) {
            content.put(mPayedDateColumn, getUnixTime(royaltyPayment.getPayedDate()));
        } else {
            content.put(mPayedDateColumn, 0);
        }
        // The return value is the number of rows the inherited updateOrThrow reports for that id.
        return updateOrThrow(content, mRoyaltyPaymentIdColumn + " = ?",
                new String[]{ String.valueOf(royaltyPayment.getRoyaltyPaymentId()) });
    }

    /**
     * 送金を登録します。
     * <p>
     * 既に登録されているかどうかに応じて、登録か更新を行います。
     * </p>
     * @param royaltyPayment 送金情報
     * @return 登録または更新の結果
     */
    public final long regist(RoyaltyPayment royaltyPayment) {
        // Decides by a lookup first. For example, a server item with id 12 that is not yet in the
        // table is inserted; if it is already there, all five columns are overwritten. The lookup
        // and the write are separate statements; storeSyncData wraps a whole batch of them in one
        // transaction.
        RoyaltyPayment current = getById(royaltyPayment.getRoyaltyPaymentId());
        if (CommonUtils.isNull(current)) {
            return insert(royaltyPayment);
        } else {
            return update(royaltyPayment);
        }
    }

    /**
     * Dateからunix時を取得します。
     * <p>
     * 未設定時は現時点
     * </p>
     * @param date 日時
     * @return unix時間
     */
    private long getUnixTime(Date date) {
        // Despite the name, the result is in milliseconds since the epoch. For example, a date one
        // second after the epoch gives 1000, and null gives the current time.
        long now = new Date().getTime();
        long dateTime = !CommonUtils.isNull(date) ? date.getTime() : now;
        return dateTime;
    }

    /**
     * 送金リストを取得する。
     * @return 送金のリスト
     */
    public final List<RoyaltyPayment> getRoyaltyPaymentList() {
        // Which payments are listed, and in what order, is set by the SQL resource.
        String sql = AppSettings.getString(mContext,
                R.string.royalty_payment_sql_get);
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            return getRoyaltyPaymentsByCursor(cursor);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 未払いのロイヤルティが存在するかチェックします。
     * @return true:未払いが存在、false:未払いが存在しない
     */
    public final boolean hasUnPaid() {
        String sql = AppSettings.getString(mContext,
                R.string.royalty_payment_sql_get_unpaid);
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            // Only the presence of a first row is tested; the row's contents are never read.
            if (!cursor.moveToNext()) {
                return false; //始まりもしない場合は、存在しない
            }
            return true;
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 送金を取得する。
     * @param royaltyPaymentId 送金ID
     * @return 送金
     */
    private RoyaltyPayment getById(int royaltyPaymentId) {
        // The resource query must have exactly one placeholder, which is bound to the id as a
        // string.
        String sql = AppSettings.getString(mContext,
                R.string.royalty_payment_sql_get_by_id);
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql,
                    new String[]{ String.valueOf(royaltyPaymentId) });
            if (!cursor.moveToNext()) {
                return null; //始まりもしない場合は、存在しない
            }
            // Only the first matching row is converted; any further rows are ignored.
            return getRoyaltyPaymentByCursor(cursor);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    //Cursorからロイヤルティ支払い情報のリストを取得する
    private List<RoyaltyPayment> getRoyaltyPaymentsByCursor(Cursor cursor) {
        List<RoyaltyPayment> requests = new ArrayList<RoyaltyPayment>();
        // The cursor must not yet have been moved, because moveToNext starts from the first row.
        // No rows gives an empty list.
        while (cursor.moveToNext()) {
            requests.add(getRoyaltyPaymentByCursor(cursor));
        }
        return requests;
    }

    //Cursorからロイヤルティ支払い情報を取得する
    private RoyaltyPayment getRoyaltyPaymentByCursor(Cursor cursor) {
        //ID
        int royaltyPaymentIdColumnIndex = cursor.getColumnIndex(mRoyaltyPaymentIdColumn);
        //REQUESTED: 送金依頼金額（円）
        int requestedColumnIndex = cursor.getColumnIndex(mRequestedColumn);
        //STATUS: 送金処理状態
        int statusColumnIndex = cursor.getColumnIndex(mStatusColumn);
        //REQUESTED_DATE: 送金依頼日時
        int requestedDateColumnIndex = cursor.getColumnIndex(mRequestedDateColumn);
        //PAYED_DATE: 送金処理完了日時
        int payedDateColumnIndex = cursor.getColumnIndex(mPayedDateColumn);

        //結果を格納します。
        RoyaltyPayment royaltyPayment = new RoyaltyPayment();
        // Indexes come from getColumnIndex, which returns -1 for a missing column instead of
        // throwing, so a query lacking a column is not caught up front here.
        royaltyPayment.setRoyaltyPaymentId(cursor.getInt(royaltyPaymentIdColumnIndex));
        royaltyPayment.setRequested(cursor.getInt(requestedColumnIndex));
        royaltyPayment.setStatus(cursor.getInt(statusColumnIndex));
        // Both date columns are converted by CursorUtils, including a payed date stored as 0.
        royaltyPayment.setRequestedDate(CursorUtils.getValueAsDate(cursor, requestedDateColumnIndex));
        royaltyPayment.setPayedDate(CursorUtils.getValueAsDate(cursor, payedDateColumnIndex));
        return royaltyPayment;
    }

    /**
     * ロイヤルティ情報を同期する。
     * @param listener リクエスト処理結果コールバック
     */
    public final void syncRoyaltyInfo(final GetRoyaltyInfoListener listener) {
        // When there is no account, the method returns without calling the listener.
        UserAccessor userAccessor = UserAccessor.getWritable(mContext);
        final Account account;
        try {
            if (!userAccessor.hasAccount()) {
                return; //アカウント無し
            }
            account = userAccessor.getUser().getAccount();
        } finally {
            userAccessor.close();
        }

        //同期日を取得する
        Date modifiedDate = null;
        // The last sync date is stored under this table's name. When none exists yet, the epoch is
        // used, so the date sent is the earliest possible one.
        LastSyncDateAccessor lastSyncDateAccessor
                = LastSyncDateAccessor.instanceOf(mContext, mDatabase);
        try {
            modifiedDate = lastSyncDateAccessor.get(getTableName());
            if (CommonUtils.isNull(modifiedDate)) {
                modifiedDate = new Date(0L);
            }
            logger.i("get royalty info last sync date",
                    AsunaroDateUtis.getQueryDateString(modifiedDate));
        } finally {
            lastSyncDateAccessor.close();
        }

        //リクエストパラメータを作成する。
        Map<String, String> requestParameterMap = AsunaroUtils.buildApiParameterMap(mContext);
        // The request combines the common API parameters with the account id, the user token and
        // the last sync date.
        requestParameterMap.put(
                getString(R.string.basis_account_id_key),
                account.getAccountId());
        requestParameterMap.put(
                getString(R.string.basis_user_token_key),
                account.getUserToken());
        requestParameterMap.put(
                getString(R.string.basis_get_royalty_info_modified_date_key),
                AsunaroDateUtis.getQueryDateString(modifiedDate));

        //ロイヤルティ情報を取得します。
        String uri = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.basis_root_uri_key),
                AppSettings.getString(mContext, R.string.basis_get_royalty_info));

        // Results arrive through the listener; the return from this method does not mean the sync
        // is done.
        new JsonRequestExecutor()
            .url(uri)
            .data(requestParameterMap)
            .listener(new JsonResponseListener() {
                @Override
                public void onResponse(JSONObject json) {
                    logger.i("get royalty info get json", json);
                    //ダウンロードの可否を調べます。
                    AsunaroResultNode resultNode = AsunaroResultNode.of(mContext, json);
                    // On a non-success result, nothing is stored and the sync date is left
                    // unchanged.
                    if (!resultNode.isSuccess()) {
                        listener.onFailed();
                        return; //NG
                    }

                    //modified_date を抽出します。
                    //ロイヤルティ情報の次回同期のための同期日
                    Date requestTime = getModifiedDateFromJson(json);

                    //ロイヤルティ情報を抜き出します。
                    String royaltyInfoNode = getString(
                            R.string.basis_get_royalty_info_royalty_info_node_key);
                    String remainAmountKey = getString(
                            R.string.basis_get_royalty_info_remain_amount_key);
                    String totalAmountKey = getString(
                            R.string.basis_get_royalty_info_total_amount_key);
                    String limitKey = getString(
                            R.string.basis_get_royalty_info_limit_key);
                    // The modified date taken from the response just above becomes the next sync
                    // date, but it is saved only if storeSyncData commits.
                    try {
                        // A missing node or amount key makes these getters throw JSONException.
                        // That is rethrown below as IllegalArgumentException from inside the
                        // callback, and the listener is not called.
                        JSONObject royaltyInfoJson = json.getJSONObject(royaltyInfoNode);
                        final int remainAmount = royaltyInfoJson.getInt(remainAmountKey);
                        final int totalAmount = royaltyInfoJson.getInt(totalAmountKey);
                        final int limit = royaltyInfoJson.getInt(limitKey);
                        
                        //送金リストを保存します。
                        storeSyncData(json, requestTime);

                        // The payment list has already been stored when onSuccess runs, so the
                        // listener can read the updated table.
                        listener.onSuccess(remainAmount, totalAmount, limit);
                    } catch (JSONException e) {
                        throw new IllegalArgumentException("illegal json.", e);
                    }
                };
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A transport error stores nothing and reports onFailed.
                    logger.e("onErrorResponse", Logger.Named.of("error", error));
                    listener.onFailed();
                };
            }).post();
    }

    /**
     * ロイヤルティの送金を依頼します。
     * @param transferAmount 送金要求金額
     * @param listener リクエスト処理結果コールバック
     */
    public final void requestRoyaltyPayment(int transferAmount, final RequestRoyaltyPaymentListener listener) {
        // The same account guard as in syncRoyaltyInfo applies: with no account, the listener is
        // never called.
        UserAccessor userAccessor = UserAccessor.getWritable(mContext);
        final Account account;
        try {
            if (!userAccessor.hasAccount()) {
                return; //アカウント無し
            }
            account = userAccessor.getUser().getAccount();
        } finally {
            userAccessor.close();
        }
        
        //リクエストパラメータを作成する。
        Map<String, String> requestParameterMap = AsunaroUtils.buildApiParameterMap(mContext);
        requestParameterMap.put(
                getString(R.string.basis_account_id_key),
                account.getAccountId());
        requestParameterMap.put(
                getString(R.string.basis_user_token_key),
                account.getUserToken());
        // The amount is sent as a decimal string.
        requestParameterMap.put(
                getString(R.string.basis_request_royalty_payment_transfer_amount_key),
                String.valueOf(transferAmount));

        String uri = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.basis_root_uri_key),
                AppSettings.getString(mContext, R.string.basis_request_royalty_payment));

        new JsonRequestExecutor()
            .url(uri)
            .data(requestParameterMap)
            .listener(new JsonResponseListener() {
                @Override
                public void onResponse(JSONObject json) {
                    logger.i("request royalty payment info get json", json);
                    final AsunaroResultNode resultNode = AsunaroResultNode.of(mContext, json);
                    // Result codes are examined only on failure. For example, code "364" gives
                    // onInsufficientFunds, "365" gives onDuplicateRequest, and any other code
                    // gives onFailed.
                    if (resultNode.isSuccess()) {
                        listener.onSuccess();
                        return; //正常処理終了
                    }

                    //異常系処理
                    if ("364".equals(resultNode.getCode())) {
                        listener.onInsufficientFunds();
                        return; //残高不足
                    }

                    if ("365".equals(resultNode.getCode())) {
                        listener.onDuplicateRequest();
                        return; //重複申請
                    }

                    //その他のエラー
                    listener.onFailed();
                };
                @Override
                public void onErrorResponse(VolleyError error) {
                    logger.e("onErrorResponse", Logger.Named.of("error", error));
                    listener.onFailed();
                };
            }).post();
    }

    //modified_dateを取得します。
    private Date getModifiedDateFromJson(JSONObject json) {
        // The response key is the same resource string used for the outgoing modified-date
        // parameter.
        String modifiedDateKey = getString(
                R.string.basis_get_royalty_info_modified_date_key);

        try {
            // A missing key raises JSONException, which is turned into IllegalArgumentException.
            return AsunaroDateUtis.parseJsonDateString(json.getString(modifiedDateKey));
        } catch (JSONException e) {
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    //受け取った送金リストをストアします。
    private void storeSyncData(JSONObject json, Date requestTime) {
        String requestedPaymentListKey = getString(
                R.string.basis_get_royalty_info_request_payment_list_node_key);
        // When the response has no payment list, nothing is written, not even the sync date, so
        // the next sync sends the same date again.
        if (!JsonUtils.has(json, requestedPaymentListKey)) {
            return;
        }

        // Every regist call and the sync-date write share this transaction. transactionSuccessful
        // is reached only after all of them have succeeded.
        beginTransaction();
        try {
            JSONArray paymentListJson = json.getJSONArray(requestedPaymentListKey);
            // Items are stored in array order; an id that appears twice ends with the later item's
            // values.
            for (JSONObject item : JsonUtils.<JSONObject>asList(paymentListJson)) {
                RoyaltyPayment royaltyPayment = RoyaltyPayment.of(mContext, item);
                regist(royaltyPayment);
            }
            
            //最終同期日を保存します。
            LastSyncDateAccessor lastSyncDateAccessor
                    = LastSyncDateAccessor.instanceOf(mContext, getDatabase());
            // This accessor is given the same database, so its write belongs to the open
            // transaction.
            lastSyncDateAccessor.regist(getTableName(), requestTime);

            //最後にコミット
            transactionSuccessful();
        } catch (JSONException e) {
            throw new IllegalArgumentException("illegal json.", e);
        } finally {
            endTransaction();
        }
    }

    /**
     * ロイヤリティの送金を依頼するためのリスナです。
     */
    public interface RequestRoyaltyPaymentListener {
        /** 成功 */
        void onSuccess();
        /** 残高がない */
        void onInsufficientFunds();
        /** 重複した申請を行っている */
        void onDuplicateRequest();
        /** 要求自体に失敗 */
        void onFailed();
    }

    /**
     * ロイヤルティ情報を取得するためのリスナです。
     */
    public interface GetRoyaltyInfoListener {
        /** 成功 */
        void onSuccess(int remainAmount, int totalAmount, int limit);
        /** 要求自体に失敗 */
        void onFailed();
    }

    //ヘルパー
    private String getString(int resId) {
        // This is shorthand for looking up a settings string with this accessor's context.
        return AppSettings.getString(mContext, resId);
    }
}
