/*
 * Keeps a local SQLite table of order countries and refreshes it from the server. getWritable
 * fills in the database handle and the table and column names read from app settings, and every
 * query and insert depends on those fields, so instances should come from that factory. sync reads
 * the stored account and sends the highest stored update key to the country/product endpoint. On a
 * successful response it empties the table and reinserts every country from the JSON inside one
 * transaction. The read methods run SQL text held in app settings and map each row to an
 * OrderCountry through a shared cursor mapper.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.AsunaroDatabaseOpenHelper;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 発注対象国Accessor
 *
 */
public class OrderCountryAccessor extends AbstractDatabaseAccessor {

    /** 発注対象国を同期するリスナ */
    public interface OrderCountrySyncListener {
        /** 同期完了 */
        void onComplete(List<OrderCountry> orderCountries);

        /** 同期失敗 */
        void onException();
    }

    private static final Logger logger = Logger.getLogger(OrderCountryAccessor.class, false);

    /**
     * Database handle and table/column names are assigned only in getWritable, so an instance
     * built through the protected constructor alone has them all null.
     */
    private SQLiteDatabase mDatabase;
    private String mTableName;
    private String mIdColumn;
    private String mCountryIdColumn;
    private String mNameEnColumn;
    private String mDomesticFlagColumn;
    private String mUpdateKeyColumn;

    /**
     * ファクトリ
     *
     * @param context
     * @return インスタンス
     */
    public static synchronized OrderCountryAccessor getWritable(final Context context) {
        // Each call builds a new accessor; synchronized serializes creation, but no instance is
        // cached, so every caller gets a separate object whose database comes from
        // AsunaroDatabaseOpenHelper.getInstance.
        OrderCountryAccessor accessor = new OrderCountryAccessor(context);
        accessor.mDatabase = AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        accessor.mTableName = AppSettings
                .getString(context, R.string.order_country);
        accessor.mIdColumn = AppSettings
                .getString(context, R.string.order_country_column_order_country_id);
        accessor.mCountryIdColumn = AppSettings
                .getString(context, R.string.order_country_column_country_id);
        accessor.mNameEnColumn = AppSettings
                .getString(context, R.string.order_country_column_name_en);
        accessor.mDomesticFlagColumn = AppSettings
                .getString(context, R.string.order_country_column_domestic_flag);
        accessor.mUpdateKeyColumn = AppSettings
                .getString(context, R.string.order_country_column_update_key);
        return accessor;
    }

    protected OrderCountryAccessor(Context context) {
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
     * 発注対象国を登録する
     *
     * @param vo 発注対象国
     * @return id
     */
    public final long insert(final OrderCountry vo) {
        // Only country id, name, domestic flag and update key are put; mIdColumn is not set here.
        // The result of the base insert(values) is returned as the id.
        ContentValues values = new ContentValues();
        values.put(mCountryIdColumn, vo.getCountryId());
        values.put(mNameEnColumn, vo.getCountryName());
        values.put(mDomesticFlagColumn, vo.getDomesticFlag());
        values.put(mUpdateKeyColumn, vo.getUpdateKey());
        return insert(values);
    }

    /**
     * 発注対象国をすべて取得する
     *
     * @return 発注対象国
     */
    public final List<OrderCountry> getCountries() {
        // The query text comes from app settings rather than being built here and takes no
        // arguments, so its filtering and ordering are whatever that text defines.
        String sql = AppSettings
                .getString(mContext, R.string.order_country_sql_get);
        Cursor cursor = null;
        // The cursor is closed in finally even when mapping throws; the null check covers rawQuery
        // failing before assignment.
        try {
            cursor = getDatabase().rawQuery(sql, null);
            return getOrderCountriesByCursor(cursor);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 海外の発注対象国をすべて取得する
     *
     * @return 発注対象国
     */
    public final List<OrderCountry> getInternational() {
        String sql = AppSettings
                .getString(mContext, R.string.order_country_sql_get_by_domestic_flag);
        Cursor cursor = null;
        try {
            // Binds "1" as the single argument of the domestic-flag query; getJapan runs the same
            // query with "0", so the two methods differ only in that bound value.
            cursor = getDatabase().rawQuery(sql, new String[] {String.valueOf(1)});
            return getOrderCountriesByCursor(cursor);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 日本国を取得する
     *
     * @return 発注対象国
     */
    public final OrderCountry getJapan() {
        String sql = AppSettings
                .getString(mContext, R.string.order_country_sql_get_by_domestic_flag);
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, new String[] {String.valueOf(0)});
            // Only the first matching row is mapped. An empty result returns null rather than a
            // blank object, so callers must check for it.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return getOrderCountryByCursor(cursor);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 国IDで国を取得する
     *
     * @param countryId 国ID
     * @return 国
     */
    public final OrderCountry getByCountryId(final int countryId) {
        String sql = AppSettings
                .getString(mContext, R.string.order_country_sql_get_by_country_id);
        Cursor cursor = null;
        try {
            // countryId is bound as a string argument; as with getJapan, only the first row is
            // used and null means no match.
            cursor = getDatabase().rawQuery(sql, new String[] {String.valueOf(countryId)});
            if (!cursor.moveToFirst()) {
                return null;
            }
            return getOrderCountryByCursor(cursor);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * A fresh cursor sits before the first row, so the moveToNext loop visits each row once; an
     * empty result gives an empty list, never null.
     */
    private List<OrderCountry> getOrderCountriesByCursor(final Cursor cursor) {
        final List<OrderCountry> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(getOrderCountryByCursor(cursor));
        }
        return result;
    }

    private OrderCountry getOrderCountryByCursor(final Cursor cursor) {
        // Indices are looked up by the configured column names on every call. A name missing from
        // the result yields -1 from getColumnIndex, so each select text must include all four
        // columns.
        int indexCountryId = cursor.getColumnIndex(mCountryIdColumn);
        int indexName = cursor.getColumnIndex(mNameEnColumn);
        int indexDomesticFlag = cursor.getColumnIndex(mDomesticFlagColumn);
        int indexUpdateKey = cursor.getColumnIndex(mUpdateKeyColumn);

        OrderCountry vo = new OrderCountry();
        vo.setCountryId(cursor.getLong(indexCountryId));
        vo.setCountryName(cursor.getString(indexName));
        vo.setDomesticFlag(cursor.getInt(indexDomesticFlag));
        vo.setUpdateKey(cursor.getLong(indexUpdateKey));
        return vo;
    }

    /**
     * 最終更新キーを取得する
     *
     * @return 最終更新キー
     */
    public final long getLastUpdateKey() {
        String sql = AppSettings
                .getString(mContext, R.string.order_country_sql_get_last_update_key);
        Cursor cursor = null;
        try {
            // Only the first row is read, so the configured query must put the latest update key
            // there.
            cursor = getDatabase().rawQuery(sql, null);
            if (!cursor.moveToNext()) {
                // With no rows, java.sql.Date(0L).getTime() is 0, so a sync against an empty table
                // sends an update key of "0".
                return new Date(0L).getTime();
            }
            return getLastUpdateKeyByCursor(cursor);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    private long getLastUpdateKeyByCursor(final Cursor cursor) {
        int indexKey = cursor.getColumnIndex(mUpdateKeyColumn);
        return cursor.getLong(indexKey);
    }

    /**
     * 発注対象国をサーバーと同期する
     *
     * @param listener 同期終了時のリスナ
     */
    public final void sync(final OrderCountrySyncListener listener) {
        // ユーザIDとトークンを取得する
        UserAccessor userAccessor = UserAccessor.getWritable(mContext);
        // If no account is stored, sync returns before any request and the listener receives
        // neither callback; the user accessor is closed in finally on both paths.
        Account account;
        try {
            if (!userAccessor.hasAccount()) {
                return;
            }
            User user = userAccessor.getUser();
            account = user.getAccount();
        } finally {
            userAccessor.close();
        }
        // パラメータ作成
        String accountIdKey = AppSettings
                .getString(mContext, R.string.basis_account_id_key);
        String userTokenKey = AppSettings
                .getString(mContext, R.string.basis_user_token_key);
        String lastUpdateKeyKey = AppSettings
                .getString(mContext, R.string.basis_country_product_update_key_key);
        // Starts from the common API parameters, then adds account id, user token and the last
        // update key under key names read from app settings.
        Map<String, String> postData = AsunaroUtils.buildApiParameterMap(mContext);
        postData.put(accountIdKey, account.getAccountId());
        postData.put(userTokenKey, account.getUserToken());
        postData.put(lastUpdateKeyKey, Long.toString(getLastUpdateKey()));
        // 実行
        String uriString = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.basis_root_uri_key),
                AppSettings.getString(mContext, R.string.basis_country_product));
        // Both the success and the error outcome of this request are delivered through the
        // anonymous listener below.
        new JsonRequestExecutor()
                .url(uriString)
                .data(postData)
                .listener(new JsonResponseListener() {
                    @Override
                    public void onResponse(final JSONObject jsonObject) {
                        logger.d("sync response: ", jsonObject);
                        String countryListNodeKey = AppSettings.getString(mContext,
                                R.string.basis_country_product_country_list_node_key);
                        String countryNodeKey = AppSettings.getString(mContext,
                                R.string.basis_country_product_country_node_key);
                        AsunaroResultNode resultNode = AsunaroResultNode.of(mContext, jsonObject);
                        // A response whose result node is not a success is reported through
                        // onException without touching the table.
                        if (!resultNode.isSuccess()) {
                            listener.onException();
                            return;
                        }
                        // A successful response with no country list node leaves the stored rows
                        // as they are and still reports completion with the current international
                        // list.
                        if (!JsonUtils.has(jsonObject, countryListNodeKey)) {
                            logger.d("sync結果が0件");
                            completedEvent();
                            return;
                        }
                        logger.d("country json", jsonObject);
                        // 0件じゃない時だけトランザクションを張る
                        beginTransaction();
                        // トランザクションの中で全件削除
                        deleteAll();
                        // The transaction is begun and the table emptied just before this try.
                        // transactionSuccessful is reached only after every country has been
                        // inserted. A JSONException therefore skips it before endTransaction runs
                        // in finally, and the exception is rethrown as IllegalArgumentException.
                        try {
                            List<JSONObject> countryList = JsonUtils
                                    .asList(jsonObject.getJSONArray(countryListNodeKey));
                            for (JSONObject countryObj : countryList) {
                                // 1件ずつ取得
                                JSONObject jo = countryObj.getJSONObject(countryNodeKey);
                                // Each list element holds its country under countryNodeKey;
                                // OrderCountry.of turns that inner object into the value that is
                                // inserted.
                                OrderCountry vo = OrderCountry.of(mContext, jo);
                                // 挿入
                                insert(vo);
                            }
                            // Completion is reported after success is marked but before
                            // endTransaction runs in finally.
                            transactionSuccessful();
                            completedEvent();
                        } catch (JSONException e) {
                            throw new IllegalArgumentException("illegal json.", e);
                        } finally {
                            endTransaction();
                        }
                    }

                    @Override
                    public void onErrorResponse(final VolleyError e) {
                        // Network-level Volley failures take the same onException path as a
                        // non-success result node.
                        listener.onException();
                    }

                    private void completedEvent() {
                        // Reads the refreshed rows through a new accessor from getWritable. Only
                        // the getInternational result, not the full list, is passed to onComplete.
                        OrderCountryAccessor accessor = OrderCountryAccessor.getWritable(mContext);
                        List<OrderCountry> orderCountries = accessor.getInternational();
                        // Listenerを叩く
                        listener.onComplete(orderCountries);
                    }
                })
                .get();
    }

}
