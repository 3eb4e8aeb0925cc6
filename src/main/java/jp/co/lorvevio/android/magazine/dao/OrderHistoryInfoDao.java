/*
 * Mirrors the account's order history from the server's order list API into five SQLite tables:
 * one header row per trade id, plus payment totals, printed products, option products and
 * addresses that repeat that trade id. syncOrderHistory posts the newest stored modified date,
 * writes each returned order inside one transaction (inserting unknown trade ids and updating
 * known ones), then reads every order back for the listener. All table and column names, SQL text
 * and JSON keys come from resources and are loaded by getWritable, which must be used to obtain a
 * ready instance. A private singleton open helper creates and rebuilds the schema.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagOrderSettings;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.OrderAccount;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;
import jp.co.lorvevio.android.magazine.vo.OrderOption;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances cache no rows: apart from the context and the database handle, each instance field
 * holds a table or column name loaded once by getWritable, and every read builds new value objects
 * from a cursor.
 */
public class OrderHistoryInfoDao {
    
    private static final Logger LOGGER = Logger.getLogger(OrderHistoryInfoDao.class, false);
    /**
     * 30 * 1000 gives 30000, thirty seconds when read as milliseconds as the name says; it is
     * handed to the POST in syncOrderHistory.
     */
    private static final int TIMEOUT_MS = 30 * 1000;
    
    /**
     * Used to read every table name, column name, SQL string and JSON key from resources; only the
     * constructor sets it.
     */
    private Context mContext;
    /**
     * Used for reads, the cover URL update and deleteAll, always reached through getDataBase so a
     * closed handle is reopened first; it comes from the same singleton helper whose database the
     * sync transaction uses.
     */
    private SQLiteDatabase mDatabase;
    
    // 表題テーブル
    private String mInfoTableName;
    /**
     * Header table columns, filled by getInfoTableInfo; the trade id column is the value the other
     * four tables copy into their own trade id columns and the key that updates match on.
     */
    private String mTradeIdColumn;
    private String mOrderStatusColumn;
    private String mPayTypeColumn;
    private String mShippingTypeColumn;
    private String mShippingNameColumn;
    private String mShippingCompanyColumn;
    private String mTrackingNumberColumn;
    private String mOrderedDateColumn;
    private String mModifiedDateColumn;
    
    // 支払合計テーブル
    private String mAccountTableName;
    /**
     * Payment totals columns; insertion writes one row per trade id, and getOrderAccount maps only
     * the first matching row.
     */
    private String mAccountTradeIdColumn;
    private String mQtyTotalColumn;
    private String mProductTotalColumn;
    private String mQtyTotalOpColumn;
    private String mProductTotalOpColumn;
    private String mPostageColumn;
    private String mCouponDiscountColumn;
    private String mCouponCodeColumn;
    private String mBulkDiscountColumn;
    private String mTotalColumn;
    
    // 印刷商品テーブル
    private String mProductTableName;
    /**
     * Printed product columns; the line number holds the product's position in the server list,
     * the order id is what the sync update matches on, and the print id is what the cover URL
     * update matches on.
     */
    private String mProductTradeIdColumn;
    private String mLineNoColumn;
    private String mOrderIdColumn;
    private String mPrintProductIdColumn;
    private String mPriceColumn;
    private String mQtyColumn;
    private String mPrintIdColumn;
    private String mTitleColumn;
    private String mCoverUrlColumn;
    private String mRoyaltyColumn;
    
    // オプション商品テーブル
    private String mOptionTableName;
    /**
     * Option product columns; updates find a row by trade id together with line number, the
     * position in the option list.
     */
    private String mOptionTradeIdColumn;
    private String mOptionLineNoColumn;
    private String mOptionOrderIdColumn;
    private String mOptionProductIdColumn;
    private String mOptionPriceColumn;
    private String mOptionQtyColumn;
    
    // 配送先情報テーブル
    private String mAddressTableName;
    /**
     * Address columns; rows are told apart by trade id plus address type, where type 1 is the main
     * address node and type 2 the optional second node.
     */
    private String mAddressTradeIdColumn;
    private String mAddressTypeColumn;
    private String mNameColumn;
    private String mNameKanaColumn;
    private String mZipColumn;
    private String mPrefectureColumn;
    private String mCityColumn;
    private String mAddressColumn;
    private String mPhoneColumn;
    private String mEmailColumn;
    private String mCountryColumn;
    private String mDomesticFlagColumn;
    
    /**
     * 書き込み可能なDBを持ち、各テーブル名・カラム名を設定したDAOを生成します。
     * @param context
     * @return
     */
    public static synchronized OrderHistoryInfoDao getWritable(Context context) {
        // Order matters: the constructor stores the context, the database handle is taken from the
        // helper, then the five helpers fill the names. The method is synchronized on the class,
        // so concurrent callers build one at a time, but each still gets its own instance.
        OrderHistoryInfoDao dao = new OrderHistoryInfoDao(context);
        dao.mDatabase = OrderHistoryDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        dao = getInfoTableInfo(context, dao);
        dao = getAccountTableInfo(context, dao);
        dao = getProductTableInfo(context, dao);
        dao = getOptionTableInfo(context, dao);
        dao = getAddressTableInfo(context, dao);
        return dao;
    }
    
    /**
     * Each of these helpers assigns its group of names on the passed DAO and returns that same
     * object, so the chained reassignments in getWritable keep working on one instance.
     */
    private static OrderHistoryInfoDao getInfoTableInfo(Context context, OrderHistoryInfoDao dao) {
        dao.mInfoTableName = AppSettings.getString(context, R.string.order_history);
        dao.mTradeIdColumn = AppSettings.getString(context, R.string.order_history_column_trade_id);
        dao.mOrderStatusColumn = AppSettings.getString(context, R.string.order_history_column_order_status);
        dao.mPayTypeColumn = AppSettings.getString(context, R.string.order_history_column_pay_type);
        dao.mShippingTypeColumn = AppSettings.getString(context, R.string.order_history_column_shipping_type);
        dao.mShippingNameColumn = AppSettings.getString(context, R.string.order_history_column_shipping_name);
        dao.mShippingCompanyColumn = AppSettings.getString(context, R.string.order_history_column_shipping_company);
        dao.mTrackingNumberColumn = AppSettings.getString(context, R.string.order_history_column_tracking_number);
        dao.mOrderedDateColumn = AppSettings.getString(context, R.string.order_history_column_ordered_date);
        dao.mModifiedDateColumn = AppSettings.getString(context, R.string.order_history_column_modified_date);
        return dao;
    }
    
    /**
     * The two _op columns hold the option-product quantity and amount totals beside the
     * printed-product totals, as getOrderAccount maps them to setOptQtyTotal and
     * setOptProductTotal.
     */
    private static OrderHistoryInfoDao getAccountTableInfo(Context context, OrderHistoryInfoDao dao) {
        dao.mAccountTableName = AppSettings.getString(context, R.string.order_history_account);
        dao.mAccountTradeIdColumn = AppSettings.getString(context, R.string.order_history_account_column_trade_id);
        dao.mQtyTotalColumn = AppSettings.getString(context, R.string.order_history_account_column_qty_total);
        dao.mProductTotalColumn = AppSettings.getString(context, R.string.order_history_account_column_product_total);
        dao.mQtyTotalOpColumn = AppSettings.getString(context, R.string.order_history_account_column_qty_total_op);
        dao.mProductTotalOpColumn = AppSettings.getString(context, R.string.order_history_account_column_product_total_op);
        dao.mPostageColumn = AppSettings.getString(context, R.string.order_history_account_column_postage);
        dao.mCouponCodeColumn = AppSettings.getString(context, R.string.order_history_account_column_coupon_code);
        dao.mCouponDiscountColumn = AppSettings.getString(context, R.string.order_history_account_column_coupon_discount);
        dao.mBulkDiscountColumn = AppSettings.getString(context, R.string.order_history_account_column_bulk_discount);
        dao.mTotalColumn = AppSettings.getString(context, R.string.order_history_account_column_total);
        return dao;
    }
    
    /**
     * The line number column stores the index in the server's order list, so line numbers start
     * again at 0 for each trade id.
     */
    private static OrderHistoryInfoDao getProductTableInfo(Context context, OrderHistoryInfoDao dao) {
        dao.mProductTableName = AppSettings.getString(context, R.string.order_history_product);
        dao.mProductTradeIdColumn = AppSettings.getString(context, R.string.order_history_product_column_trade_id);
        dao.mLineNoColumn = AppSettings.getString(context, R.string.order_history_product_column_line_no);
        dao.mOrderIdColumn = AppSettings.getString(context, R.string.order_history_product_column_order_id);
        dao.mPrintProductIdColumn = AppSettings.getString(context, R.string.order_history_product_column_print_product_id);
        dao.mPriceColumn = AppSettings.getString(context, R.string.order_history_product_column_price);
        dao.mQtyColumn = AppSettings.getString(context, R.string.order_history_product_column_qty);
        dao.mPrintIdColumn = AppSettings.getString(context, R.string.order_history_product_column_print_id);
        dao.mTitleColumn = AppSettings.getString(context, R.string.order_history_product_column_title);
        dao.mCoverUrlColumn = AppSettings.getString(context, R.string.order_history_product_column_cover_url);
        dao.mRoyaltyColumn = AppSettings.getString(context, R.string.order_history_product_column_royalty);
        return dao;
    }
    
    /**
     * Option rows follow the product layout but carry no title, cover or royalty; when the option
     * list node is absent, none are written for that trade id.
     */
    private static OrderHistoryInfoDao getOptionTableInfo(Context context, OrderHistoryInfoDao dao) {
        dao.mOptionTableName = AppSettings.getString(context, R.string.order_history_option);
        dao.mOptionTradeIdColumn = AppSettings.getString(context, R.string.order_history_option_column_trade_id);
        dao.mOptionLineNoColumn = AppSettings.getString(context, R.string.order_history_option_column_line_no);
        dao.mOptionOrderIdColumn = AppSettings.getString(context, R.string.order_history_option_column_order_id);
        dao.mOptionProductIdColumn = AppSettings.getString(context, R.string.order_history_option_column_option_product_id);
        dao.mOptionPriceColumn = AppSettings.getString(context, R.string.order_history_option_column_price);
        dao.mOptionQtyColumn = AppSettings.getString(context, R.string.order_history_option_column_qty);
        return dao;
    }
    
    /**
     * Every address column name is loaded, including email, though only type 1 rows store a value
     * read from JSON; type 2 rows get an empty string.
     */
    private static OrderHistoryInfoDao getAddressTableInfo(Context context, OrderHistoryInfoDao dao) {
        dao.mAddressTableName = AppSettings.getString(context, R.string.order_history_address);
        dao.mAddressTradeIdColumn = AppSettings.getString(context, R.string.order_history_address_column_trade_id);
        dao.mAddressTypeColumn = AppSettings.getString(context, R.string.order_history_address_column_address_type);
        dao.mNameColumn = AppSettings.getString(context, R.string.order_history_address_column_name);
        dao.mNameKanaColumn = AppSettings.getString(context, R.string.order_history_address_column_name_kana);
        dao.mZipColumn = AppSettings.getString(context, R.string.order_history_address_column_zip);
        dao.mPrefectureColumn = AppSettings.getString(context, R.string.order_history_address_column_prefecture);
        dao.mCityColumn = AppSettings.getString(context, R.string.order_history_address_column_city);
        dao.mAddressColumn = AppSettings.getString(context, R.string.order_history_address_column_address);
        dao.mPhoneColumn = AppSettings.getString(context, R.string.order_history_address_column_phone);
        dao.mEmailColumn = AppSettings.getString(context, R.string.order_history_address_column_email);
        dao.mCountryColumn = AppSettings.getString(context, R.string.order_history_address_column_country);
        dao.mDomesticFlagColumn = AppSettings.getString(context, R.string.order_history_address_column_domestic_flag);
        return dao;
    }

	/**
	 * Each path here calls one listener method once: onFailed() without an account, onFailed(e) on
	 * a database or JSON error, onVolleyError on a network error, or onSuccessful with the full
	 * stored history. The call returns before the response arrives.
	 */
	public final void syncOrderHistory(final NetworkEventListener<List<OrderInfo>> listener) {

		// With no stored account, the listener gets the no-argument onFailed and no request is
		// sent.
		if (CommonUtils.isNull(AppUtil.getAccount(mContext))) {
			listener.onFailed();
			return;
		}

		// モバイルアプリ自身に既に記録されている注文一覧より、、最新の「最終更新日」を取得する。
		Date modifiedDate = null;
		// A database error while reading the newest modified date ends the sync before any network
		// call.
		try {
			modifiedDate = getNewestModifiedDate();
		} catch (AppException e) {
			listener.onFailed(e);
			return;
		}

		// 最終更新日が取得できたなら、クエリ用の文字列にパース
		String lastUpdate = "";
		// With an empty history, getNewestModifiedDate returns null, lastUpdate stays empty, and
		// the modified-date parameter below is left out.
		if (!CommonUtils.isNull(modifiedDate)) {
			lastUpdate = AsunaroDateUtis.getQueryDateString(modifiedDate);
		}

		// サーバ側の受注一覧APIへのアドレスを生成する。
		final String url = ServerUriFactory.getString(
				AppSettings.getString(mContext, R.string.root_uri_key),
				AppSettings.getString(mContext, R.string.api_get_order_list));

		// パラメータをセット
		Map<String, String> params = AppUtil.buildMagazineApiParameterMap(mContext);

		// 前回読み込んだ注文一覧を更新時に利用
		if (!CommonUtils.isEmpty(lastUpdate)) {
			// Added only when lastUpdate is non-empty, so a first sync, or one after deleteAll,
			// sends just the parameters from buildMagazineApiParameterMap.
			final String key = AppSettings.getString(mContext,
					R.string.api_get_order_list_modified_date_key);
			params.put(key, lastUpdate);
		}

		// APIアクセス用のリクエストを作成
		final JsonRequestExecutor executor = new JsonRequestExecutor();

		// 非同期呼び出し時に利用するリスナー
		final JsonResponseListener jsonResponseListener = new JsonResponseListener() {
			// The write and the read use separate DAOs from getWritable.
			// insertOrUpdateHistoryTables closes the helper and the database in its finally block,
			// and the second getWritable requests the writable database again.
			@Override
			public void onResponse(JSONObject response) {

				// 取得したレスポンスをログ出力
				LOGGER.i("get order_info new info response", response);

				// レスポンスから履歴の配列を取り出す
				JSONArray histories = null;
				// A response without the list node makes convertResponse return null; the write is
				// then skipped, but the stored history is still read and reported through
				// onSuccessful.
				try {
					histories = convertResponse(response);
					if (!CommonUtils.isNull(histories)) {

						// All orders in the array share one transaction, so an error in any one of
						// them rolls back every order from this response, and the listener gets
						// onFailed.
						OrderHistoryInfoDao dao = OrderHistoryInfoDao.getWritable(mContext);
						// 新しいものなら新規に、以前と同じものなら状態更新したいので両方の処理をさせる
						dao.insertOrUpdateHistoryTables(histories);
					}
				} catch (AppException e) {
					listener.onFailed(e);
					return;
				}

				// DBから最新の全履歴の取得
				try {
					// Reading after the write means the listener receives both earlier orders and
					// those just stored, ordered as the configured select returns them.
					OrderHistoryInfoDao dao = OrderHistoryInfoDao.getWritable(mContext);
					List<OrderInfo> allInfo = dao.getAllOrderInfo();
					listener.onSuccessful(allInfo);
				} catch (AppException e) {
					listener.onFailed(e);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// The VolleyError is not passed on, and nothing in the database is changed on this
				// path.
				listener.onVolleyError();
			}
		};

		// リクエスト送信
		executor.url(url).data(params).listener(jsonResponseListener).post(TIMEOUT_MS);
	}
	
    /**
     * 受注履歴一覧のレスポンスから履歴の配列を取り出します。
     * 
     * @param response
     * @return 履歴の配列。該当するノードが無い場合はnull
     */
    private JSONArray convertResponse(JSONObject response) throws AppException {
        // A missing list node returns null rather than throwing. A node that exists but is not an
        // array makes getJSONArray throw, which becomes AppException E030620.
        try {
            // 各キーの計算用
            String responseListKey = AppSettings.getString(mContext, R.string.api_get_order_list_list_node_key);
            if (!JsonUtils.has(response, responseListKey)) {
                return null;
            }
            // 取得
            return response.getJSONArray(responseListKey);
        } catch (JSONException e) {
            LOGGER.d("JSONException", e.getStackTrace().toString());
            throw new AppException(ErrorCode.E030620, e);
        }
    }

	/**
	 * Writes the whole array in one transaction on the helper's writable database. Success is
	 * marked only after every order is stored, so any exception leaves endTransaction to roll
	 * back. The finally block closes the helper and the database even on success, which is why
	 * later work goes through getDataBase or a fresh getWritable.
	 */
	private void insertOrUpdateHistoryTables(JSONArray histories) throws AppException {
		// Databaseの取得
		OrderHistoryDatabaseOpenHelper dbHelper = OrderHistoryDatabaseOpenHelper
				.getInstance(mContext);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			// 書き込み
			for (int i = 0; i < histories.length(); i++) {
				// A non-object element throws JSONException and becomes E030611. Failures inside
				// regist already arrive as AppException with their own codes and pass through
				// unchanged.
				JSONObject history = histories.getJSONObject(i);
				regist(history, database);
			}
			database.setTransactionSuccessful();
		} catch (JSONException e) {
			LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
			throw new AppException(ErrorCode.E030611, e);
		} finally {
			// endTransaction commits when setTransactionSuccessful has run and rolls back
			// otherwise; it has to come before the two close calls.
			database.endTransaction();
			dbHelper.close();
			database.close();
		}
	}

	/**
	 * 更新する注文情報を分析し、新しいものは新規登録し、以前と同じものは状態情報などを更新します。
	 * 
	 * @param json
	 * @param database
	 */
	private void regist(JSONObject json, SQLiteDatabase database) throws AppException {
		// APIのレスポンス「受注一覧」から1つ分のトランザクションデータを抽出
		final String keyTradeId = mContext.getString(R.string.api_get_order_list_tradeinfo_trade_id_key);
		// Only the trade id is read from the trade info node to choose between insert and update.
		// A missing node or id throws JSONException, giving E030612 before anything is written for
		// this order.
		final String keyInfo = mContext.getString(R.string.api_get_order_list_tradeinfo_node_key);
		String tradeId = null;
		try {
			JSONObject tradeinfo = json.getJSONObject(keyInfo);
			// org.json's getString also accepts a numeric value and returns its text, so the id is
			// handled as a string from here on.
			tradeId = tradeinfo.getString(keyTradeId);
		} catch (JSONException e) {
			LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
			throw new AppException(ErrorCode.E030612, e);
		}
		// アプリ内の履歴にtradeIdが無ければ新規登録
		if (CommonUtils.isNull(getById(tradeId))) {
			insertToOrderHistoryDatabase(json, database);
		} else {
			updateToOrderHistoryDatabase(json, database);
		}
	}

	/**
	 * The header row is inserted first because its return value supplies the trade id stamped on
	 * every child row. The account, order list and main address nodes are required, and a missing
	 * one throws JSONException, giving E030601. The option list and second address are optional.
	 * Errors from the per-table helpers are already AppException and are not wrapped again.
	 */
	private void insertToOrderHistoryDatabase(JSONObject json, SQLiteDatabase database) throws AppException {
		// APIのレスポンス「受注一覧」から1つ分のトランザクションデータを抽出
		final String keyInfo = mContext.getString(R.string.api_get_order_list_tradeinfo_node_key);
		final String keyAccount = mContext.getString(R.string.api_get_order_list_account_node_key);
		final String keyOrderList = mContext.getString(R.string.api_get_order_list_order_list_node_key);
		final String keyOptionList = mContext.getString(R.string.api_get_order_list_option_list_node_key);
		final String keyAddress = mContext.getString(R.string.api_get_order_list_address_node_key);
		final String keyAddress2 = mContext.getString(R.string.api_get_order_list_address2_node_key);
		try {
			String tradeId = insertToHistoryTable(database, json.getJSONObject(keyInfo));
			insertToAccountTable(database, json.getJSONObject(keyAccount), tradeId);
			insertToProductTable(database, json.getJSONArray(keyOrderList), tradeId);
			// リストが無い場合もあるため判断を入れる
			if (JsonUtils.has(json, keyOptionList)) {
				insertToOptionTable(database, json.getJSONArray(keyOptionList), tradeId);
			}
			// true stores the main address as type 1 with its email.
			insertToAddressTable(database, json.getJSONObject(keyAddress), tradeId, true);
			// nullが入っている可能性がある
			if (JsonUtils.has(json, keyAddress2)) {
				insertToAddressTable(database, json.getJSONObject(keyAddress2), tradeId, false);
			}
		} catch (JSONException e) {
			LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
			throw new AppException(ErrorCode.E030601, e);
		}
	}

    /**
     * ORDER_HISTORYテーブルへの登録処理
     * ID、WEBから取得した情報、登録・更新日時を登録する
     * @param json
     */
    private String insertToHistoryTable(SQLiteDatabase database,
            JSONObject json) throws AppException {
    	// Trade id, order status, shipping type, shipping name and both dates are required. Pay
    	// type, shipping company and tracking number are put only when their keys exist, and
    	// otherwise are left to the column default. A missing required key throws JSONException,
    	// giving E030602.
    	LOGGER.d("OrderHistoryInfoDao", json.toString());
    	// 各キーの計算
    	final String keyTradeId = mContext.getString(R.string.api_get_order_list_tradeinfo_trade_id_key);
    	final String keyOrderStatus = mContext.getString(R.string.api_get_order_list_tradeinfo_order_status_key);
    	final String keyPayType = mContext.getString(R.string.api_get_order_list_tradeinfo_pay_type_key);
    	final String keyShippingType = mContext.getString(R.string.api_get_order_list_tradeinfo_shipping_type_key);
    	final String keyShippingName = mContext.getString(R.string.api_get_order_list_tradeinfo_shipping_name_key);
    	final String keyShippingCompany = mContext.getString(R.string.api_get_order_list_tradeinfo_shipping_company_key);
    	final String keyTrackingNumber = mContext.getString(R.string.api_get_order_list_tradeinfo_tracking_number_key);
    	final String keyOrderedDate = mContext.getString(R.string.api_get_order_list_tradeinfo_ordered_date_key);
    	final String keyModifiedDate = mContext.getString(R.string.api_get_order_list_tradeinfo_modified_date_key);
    	try {
    		ContentValues values = new ContentValues();
    		String tradeId = json.getString(keyTradeId);
    		// Both dates are parsed from their JSON strings and stored as epoch milliseconds by
    		// getUnixTime, which puts the current time in place of a null Date.
    		Date orderDate = AsunaroDateUtis.parseJsonDateString(json.getString(keyOrderedDate));
    		Date modifyDate = AsunaroDateUtis.parseJsonDateString(json.getString(keyModifiedDate));
    		long orderUnixTime = getUnixTime(orderDate);
    		long modifyUnixTime = getUnixTime(modifyDate);
    		// 登録カラムをセットする
    		values.put(mTradeIdColumn                ,tradeId);
    		values.put(mOrderStatusColumn            ,json.getInt(keyOrderStatus));
            if (JsonUtils.has(json, keyPayType)) {
                values.put(mPayTypeColumn                ,json.getString(keyPayType));
            }
    		values.put(mShippingTypeColumn           ,json.getInt(keyShippingType));
    		values.put(mShippingNameColumn           ,json.getString(keyShippingName));
            if (JsonUtils.has(json, keyShippingCompany)) {
                values.put(mShippingCompanyColumn        ,json.getInt(keyShippingCompany));
            }
            if (JsonUtils.has(json, keyTrackingNumber)) {
                values.put(mTrackingNumberColumn         ,json.getString(keyTrackingNumber));
            }
    		values.put(mOrderedDateColumn            ,orderUnixTime);
    		values.put(mModifiedDateColumn           ,modifyUnixTime);
    		// 登録
    		database.insert(mInfoTableName, null, values);
    		// Returns the id read from JSON, so the caller can key the child rows to it.
    		return tradeId;
    	} catch (JSONException e) {
    		LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
    		throw new AppException(ErrorCode.E030602, e);
    	}
    }

    /**
     * ACCOUNT_HISTORYテーブルへの登録処理
     * @param json
     */
    private void insertToAccountTable(SQLiteDatabase database,
            JSONObject json, String tradeId) throws AppException {
    	// Counts are read as int and amounts as long. isNull is true for a missing key as well as
    	// for a JSON null, so either case stores a coupon discount of 0 with an empty code, and
    	// likewise a bulk discount of 0.
    	LOGGER.d("OrderHistoryInfoDao", "TRADE ID:" + tradeId + "/data:" + json);
    	// 各キーの計算
    	final String keyQtyTotal = mContext.getString(R.string.api_get_order_list_account_qty_total_key);
    	final String keyProductTotal = mContext.getString(R.string.api_get_order_list_account_product_total_key);
    	final String keyQtyTotalOp = mContext.getString(R.string.api_get_order_list_account_qty_total_op_key);
    	final String keyProductTotalOp = mContext.getString(R.string.api_get_order_list_account_product_total_op_key);
    	final String keyPostage = mContext.getString(R.string.api_get_order_list_account_postage_key);
    	final String keyCouponDiscount = mContext.getString(R.string.api_get_order_list_account_coupon_discount_key);
    	final String keyBulkDiscount = mContext.getString(R.string.api_get_order_list_account_bulk_discount_key);
    	final String keyCouponCode = mContext.getString(R.string.api_get_order_list_account_couponcode_key);
    	final String keyTotal = mContext.getString(R.string.api_get_order_list_account_total_key);
    	try {
    		ContentValues values = new ContentValues();
    		// 登録カラムをセットする
    		values.put(mAccountTradeIdColumn         ,tradeId);
    		values.put(mQtyTotalColumn               ,json.getInt(keyQtyTotal));
    		values.put(mProductTotalColumn           ,json.getLong(keyProductTotal));
    		values.put(mQtyTotalOpColumn             ,json.getInt(keyQtyTotalOp));
    		values.put(mProductTotalOpColumn         ,json.getLong(keyProductTotalOp));
    		values.put(mPostageColumn                ,json.getLong(keyPostage));
    		values.put(mTotalColumn                  ,json.getLong(keyTotal));
    		// The coupon code is read only when a discount exists. A discount present without a
    		// code key makes getString throw, giving E030603.
    		if (!json.isNull(keyCouponDiscount)) {
        		values.put(mCouponDiscountColumn         ,json.getLong(keyCouponDiscount));
        		values.put(mCouponCodeColumn             ,json.getString(keyCouponCode));
    		} else {
    			// The zero is put as the text "0". getOrderAccount reads it with getLong, which
    			// gives 0 for it.
    			values.put(mCouponDiscountColumn         ,"0");
    			values.put(mCouponCodeColumn             ,"");
    		}
    		// Example: a null bulk discount stores 0, while a value of 150 stores 150 through
    		// getLong.
    		if (!json.isNull(keyBulkDiscount)) {
    			values.put(mBulkDiscountColumn           ,json.getLong(keyBulkDiscount));
    		} else {
    			values.put(mBulkDiscountColumn           ,"0");
    		}
    		// 登録
    		database.insert(mAccountTableName, null, values);
    	} catch (JSONException e) {
    		LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
    		throw new AppException(ErrorCode.E030603, e);
    	}
    }
    
    /**
     * PRODUCT_HISTORYテーブルへの登録処理
     * @param json
     */
    private void insertToProductTable(SQLiteDatabase database,
            JSONArray json, String tradeId) throws AppException {
    	// 各キーの計算
    	final String keyOrderNode = mContext.getString(R.string.api_get_order_list_order_node_key);
    	// Each array element wraps the product in a further node, so the object is taken from
    	// element i and then from its order node. A list of three products gives rows with line
    	// numbers 0, 1 and 2 for the trade id.
    	final String keyOrderId = mContext.getString(R.string.api_get_order_list_order_order_id_key);
    	final String keyPrintProductId = mContext.getString(R.string.api_get_order_list_order_print_product_id_key);
    	final String keyPrice = mContext.getString(R.string.api_get_order_list_order_price_key);
    	final String keyQty = mContext.getString(R.string.api_get_order_list_order_qty_key);
    	final String keyPrintId = mContext.getString(R.string.api_get_order_list_order_id_key);
    	final String keyTitle = mContext.getString(R.string.api_get_order_list_order_title_key);
    	final String keyCoverUrl = mContext.getString(R.string.api_get_order_list_order_cover_url_key);
    	final String keyRoyalty = mContext.getString(R.string.api_get_order_list_order_royalty_key);
    	try {
    		for (int i = 0; i < json.length(); i++) {
    			JSONObject item = json.getJSONObject(i).getJSONObject(keyOrderNode);
    			LOGGER.d("insertToProductTable insert data", item.toString(2));
    			// 追加準備
    			ContentValues values = new ContentValues();
    			// 登録カラムをセットする
	    		values.put(mProductTradeIdColumn         ,tradeId);
	    		values.put(mLineNoColumn                 ,i);
	    		values.put(mOrderIdColumn                ,item.getString(keyOrderId));
	    		values.put(mPrintProductIdColumn         ,item.getString(keyPrintProductId));
	    		values.put(mPriceColumn                  ,item.getLong(keyPrice));
	    		values.put(mQtyColumn                    ,item.getInt(keyQty));
	    		values.put(mPrintIdColumn                ,item.getString(keyPrintId));
	    		values.put(mTitleColumn                  ,item.getString(keyTitle));
	    		values.put(mCoverUrlColumn               ,item.getString(keyCoverUrl));
	    		// Royalty is copied as the JSON text when present and 0 otherwise;
	    		// getOrderProducts reads it back with getInt.
	    		if (JsonUtils.has(item, keyRoyalty)) {
	    			values.put(mRoyaltyColumn            ,item.getString(keyRoyalty));
	    		} else {
	    			values.put(mRoyaltyColumn            ,0);
	    		}
	    		// 登録
	    		database.insert(mProductTableName, null, values);
    		}
    	} catch (JSONException e) {
    		LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
    		throw new AppException(ErrorCode.E030604, e);
    	}
    }
    
    /**
     * OPTION_HISTORYテーブルへの登録処理
     * @param json
     */
    private void insertToOptionTable(SQLiteDatabase database,
            JSONArray json, String tradeId) throws AppException {
    	// 各キーの計算
    	final String keyOrderNode = mContext.getString(R.string.api_get_order_list_option_node_key);
    	// A malformed option element gives E030621. Option rows inserted before it are rolled back
    	// by the surrounding transaction, since the exception ends the whole write.
    	final String keyOrderId = mContext.getString(R.string.api_get_order_list_option_order_id_key);
    	final String keyOptionProductId = mContext.getString(R.string.api_get_order_list_option_option_product_id_key);
    	final String keyPrice = mContext.getString(R.string.api_get_order_list_option_price_key);
    	final String keyQty = mContext.getString(R.string.api_get_order_list_option_qty_key);
    	try {
    		for (int i = 0; i < json.length(); i++) {
    			JSONObject item = json.getJSONObject(i).getJSONObject(keyOrderNode);
    			// 追加準備
    			ContentValues values = new ContentValues();
    			// 登録カラムをセットする
	    		values.put(mOptionTradeIdColumn          ,tradeId);
	    		// Line number i is what updateToOptionTable later matches on together with the
	    		// trade id, so an option is updated in place only while it keeps the same position
	    		// in later responses.
	    		values.put(mOptionLineNoColumn           ,i);
	    		values.put(mOptionOrderIdColumn          ,item.getString(keyOrderId));
	    		values.put(mOptionProductIdColumn        ,item.getString(keyOptionProductId));
	    		values.put(mOptionPriceColumn            ,item.getLong(keyPrice));
	    		values.put(mOptionQtyColumn              ,item.getInt(keyQty));
	    		// 登録
	    		database.insert(mOptionTableName, null, values);
    		}
    	} catch (JSONException e) {
    		LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
    		throw new AppException(ErrorCode.E030621, e);
    	}
    }
    
    /**
     * ADDRESS_HISTORYテーブルへの登録処理
     * @param json
     */
    private void insertToAddressTable(SQLiteDatabase database,
            JSONObject json, String tradeId, boolean isMail) throws AppException {
    	// 各キーの計算
    	final String keyName = mContext.getString(R.string.api_get_order_list_address_name_key);
    	// isMail picks both the type code (true gives 1, false gives 2) and whether the email key
    	// is read; for type 2 the email key is never looked up, so it may be absent. Every other
    	// field, including the domestic flag, is required, and a missing one gives E030605.
    	final String keyKana = mContext.getString(R.string.api_get_order_list_address_kana_key);
    	final String keyZip = mContext.getString(R.string.api_get_order_list_address_zip_key);
    	final String keyPref = mContext.getString(R.string.api_get_order_list_address_prefecture_key);
    	final String keyCity = mContext.getString(R.string.api_get_order_list_address_city_key);
    	final String keyAddress = mContext.getString(R.string.api_get_order_list_address_address_key);
    	final String keyPhone = mContext.getString(R.string.api_get_order_list_address_phone_key);
    	final String keyEmail = mContext.getString(R.string.api_get_order_list_address_email_key);
    	final String keyCountry = mContext.getString(R.string.api_get_order_list_address_country_key);
    	final String keyDomestic = mContext.getString(R.string.api_get_order_list_address_domestic_flag_key);
    	try {
    		ContentValues values = new ContentValues();
    		// 登録カラムをセットする
    		values.put(mAddressTradeIdColumn         ,tradeId);
    		values.put(mAddressTypeColumn            ,isMail ? 1 : 2);
    		values.put(mNameColumn                   ,json.getString(keyName));
    		values.put(mNameKanaColumn               ,json.getString(keyKana));
    		values.put(mZipColumn                    ,json.getString(keyZip));
    		values.put(mPrefectureColumn             ,json.getString(keyPref));
    		values.put(mCityColumn                   ,json.getString(keyCity));
    		values.put(mAddressColumn                ,json.getString(keyAddress));
    		values.put(mPhoneColumn                  ,json.getString(keyPhone));
    		values.put(mEmailColumn                  ,isMail ? json.getString(keyEmail) : "");
    		values.put(mCountryColumn                ,json.getString(keyCountry));
    		values.put(mDomesticFlagColumn           ,json.getInt(keyDomestic));
    		// 登録
    		database.insert(mAddressTableName, null, values);
    	} catch (JSONException e) {
    		LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
    		throw new AppException(ErrorCode.E030605, e);
    	}
    }
    
    /**
     * ADDRESS_HISTORYテーブルに該当する配送先が無ければ登録、あれば更新する。
     * @param json
     */
    private void insertOrUpdateToAddressTable(SQLiteDatabase database,
            JSONObject json, String tradeId, boolean isMail) throws AppException {
        // Inserts when no row exists yet for this trade id and type, so a second address first
        // seen on a later sync is still stored; otherwise the existing row is overwritten.
        if (!hasOrderAddress(tradeId, isMail)) {
            insertToAddressTable(database, json, tradeId, isMail);
        } else {
            updateToAddressTable(database, json, tradeId, isMail);
        }
    }
    
    /**
     * 既に登録済みの注文について、APIから取得した情報で各テーブルを更新する
     * @param json
     * @param database
     */
    private void updateToOrderHistoryDatabase(JSONObject json, SQLiteDatabase database) throws AppException {
		// Mirrors the insert path with update helpers, except that the second address goes through
		// insert-or-update. Updates change only rows that already exist: products or options
		// without a stored match are not added, and stored rows the response omits stay as they
		// are. A missing required node gives E030613.
		final String keyInfo = mContext.getString(R.string.api_get_order_list_tradeinfo_node_key);
		final String keyAccount = mContext.getString(R.string.api_get_order_list_account_node_key);
		final String keyOrderList = mContext.getString(R.string.api_get_order_list_order_list_node_key);
		final String keyOptionList = mContext.getString(R.string.api_get_order_list_option_list_node_key);
		final String keyAddress = mContext.getString(R.string.api_get_order_list_address_node_key);
		final String keyAddress2 = mContext.getString(R.string.api_get_order_list_address2_node_key);
		try {
			String tradeId = updateToHistoryTable(database, json.getJSONObject(keyInfo));
			updateToAccountTable(database, json.getJSONObject(keyAccount), tradeId);
			updateToProductTable(database, json.getJSONArray(keyOrderList), tradeId);
			// リストが無い場合もあるため判断を入れる
			if (JsonUtils.has(json, keyOptionList)) {
				updateToOptionTable(database, json.getJSONArray(keyOptionList), tradeId);
			}
			// The main address is updated without an existence check and relies on the type 1 row
			// written at insert time; if that row is absent, the update changes nothing.
			updateToAddressTable(database, json.getJSONObject(keyAddress), tradeId, true);
			// このデータは空の場合もある
			if (JsonUtils.has(json, keyAddress2)) {
			    insertOrUpdateToAddressTable(database, json.getJSONObject(keyAddress2), tradeId, false);
			}
		} catch (JSONException e) {
			LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
			throw new AppException(ErrorCode.E030613, e);
		}
    }

    /**
     * ORDER_HISTORYテーブルの更新処理
     * ID、WEBから取得した情報、登録・更新日時を更新する
     * @param json
     */
    private String updateToHistoryTable(SQLiteDatabase database,
            JSONObject json) throws AppException {
    	// Same columns as the insert, written by an update where the trade id column equals the
    	// JSON id. Pay type, shipping company and tracking number are put only when present, so a
    	// value that disappears from a later response keeps its stored value.
    	LOGGER.d("OrderHistoryInfoDao", json.toString());
    	// 各キーの計算
    	final String keyTradeId = mContext.getString(R.string.api_get_order_list_tradeinfo_trade_id_key);
    	final String keyOrderStatus = mContext.getString(R.string.api_get_order_list_tradeinfo_order_status_key);
    	final String keyPayType = mContext.getString(R.string.api_get_order_list_tradeinfo_pay_type_key);
    	final String keyShippingType = mContext.getString(R.string.api_get_order_list_tradeinfo_shipping_type_key);
    	final String keyShippingName = mContext.getString(R.string.api_get_order_list_tradeinfo_shipping_name_key);
    	final String keyShippingCompany = mContext.getString(R.string.api_get_order_list_tradeinfo_shipping_company_key);
    	final String keyTrackingNumber = mContext.getString(R.string.api_get_order_list_tradeinfo_tracking_number_key);
    	final String keyOrderedDate = mContext.getString(R.string.api_get_order_list_tradeinfo_ordered_date_key);
    	final String keyModifiedDate = mContext.getString(R.string.api_get_order_list_tradeinfo_modified_date_key);
    	try {
    		ContentValues values = new ContentValues();
    		String tradeId = json.getString(keyTradeId);
    		Date orderDate = AsunaroDateUtis.parseJsonDateString(json.getString(keyOrderedDate));
    		Date modifyDate = AsunaroDateUtis.parseJsonDateString(json.getString(keyModifiedDate));
    		long orderUnixTime = getUnixTime(orderDate);
    		long modifyUnixTime = getUnixTime(modifyDate);
    		// 更新カラムをセットする
    		values.put(mTradeIdColumn                ,tradeId);
    		values.put(mOrderStatusColumn            ,json.getInt(keyOrderStatus));
            if (JsonUtils.has(json, keyPayType)) {
                values.put(mPayTypeColumn                ,json.getString(keyPayType));
            }
    		values.put(mShippingTypeColumn           ,json.getInt(keyShippingType));
    		values.put(mShippingNameColumn           ,json.getString(keyShippingName));
            if (JsonUtils.has(json, keyShippingCompany)) {
                values.put(mShippingCompanyColumn        ,json.getInt(keyShippingCompany));
            }
            if (JsonUtils.has(json, keyTrackingNumber)) {
                values.put(mTrackingNumberColumn         ,json.getString(keyTrackingNumber));
            }
    		values.put(mOrderedDateColumn            ,orderUnixTime);
    		values.put(mModifiedDateColumn           ,modifyUnixTime);
    		// 更新
    		database.update(mInfoTableName, values, mTradeIdColumn + " = ?", new String[]{tradeId});
    		return tradeId;
    	} catch (JSONException e) {
    		LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
    		throw new AppException(ErrorCode.E030614, e);
    	}
    }

    /**
     * ACCOUNT_HISTORYテーブルの更新処理
     * @param json
     */
    private void updateToAccountTable(SQLiteDatabase database,
            JSONObject json, String tradeId) throws AppException {
    	// Rewrites the totals row for the trade id with the same null rules as the insert: a
    	// missing or null coupon discount resets the code to empty and the discount to 0, and a
    	// missing or null bulk discount resets it to 0.
    	LOGGER.d("OrderHistoryInfoDao", "ID:" + tradeId + "/data:" + json);
    	// 各キーの計算
    	final String keyQtyTotal = mContext.getString(R.string.api_get_order_list_account_qty_total_key);
    	final String keyProductTotal = mContext.getString(R.string.api_get_order_list_account_product_total_key);
    	final String keyQtyTotalOp = mContext.getString(R.string.api_get_order_list_account_qty_total_op_key);
    	final String keyProductTotalOp = mContext.getString(R.string.api_get_order_list_account_product_total_op_key);
    	final String keyPostage = mContext.getString(R.string.api_get_order_list_account_postage_key);
    	final String keyCouponDiscount = mContext.getString(R.string.api_get_order_list_account_coupon_discount_key);
    	final String keyCouponCode = mContext.getString(R.string.api_get_order_list_account_couponcode_key);
    	final String keyBulkDiscount = mContext.getString(R.string.api_get_order_list_account_bulk_discount_key);
    	final String keyTotal = mContext.getString(R.string.api_get_order_list_account_total_key);
    	try {
    		ContentValues values = new ContentValues();
    		// 更新カラムをセットする
    		values.put(mAccountTradeIdColumn         ,tradeId);
    		values.put(mQtyTotalColumn               ,json.getInt(keyQtyTotal));
    		values.put(mProductTotalColumn           ,json.getLong(keyProductTotal));
    		values.put(mQtyTotalOpColumn             ,json.getInt(keyQtyTotalOp));
    		values.put(mProductTotalOpColumn         ,json.getLong(keyProductTotalOp));
    		values.put(mPostageColumn                ,json.getLong(keyPostage));
    		if (!json.isNull(keyCouponDiscount)) {
        		values.put(mCouponDiscountColumn         ,json.getLong(keyCouponDiscount));
        		values.put(mCouponCodeColumn             ,json.getString(keyCouponCode));
    		} else {
    			values.put(mCouponDiscountColumn         ,"0");
    			values.put(mCouponCodeColumn             ,"");
    		}
    		if (!json.isNull(keyBulkDiscount)) {
    			values.put(mBulkDiscountColumn           ,json.getLong(keyBulkDiscount));
    		} else {
    			values.put(mBulkDiscountColumn           ,"0");
    		}
    		values.put(mTotalColumn                  ,json.getLong(keyTotal));
    		// 更新
    		database.update(mAccountTableName, values, mAccountTradeIdColumn + " = ?", new String[]{tradeId});
    	} catch (JSONException e) {
    		LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
    		throw new AppException(ErrorCode.E030615, e);
    	}
    }
    
    /**
     * PRODUCT_HISTORYテーブルの更新処理
     * @param json
     */
    private void updateToProductTable(SQLiteDatabase database,
            JSONArray json, String tradeId) throws AppException {
    	// 各キーの計算
    	final String keyOrderNode = mContext.getString(R.string.api_get_order_list_order_node_key);
    	// Each product is matched by order id alone, not by trade id with line number. The line
    	// number is rewritten from the current array position, so a reordered list renumbers the
    	// rows that match.
    	final String keyOrderId = mContext.getString(R.string.api_get_order_list_order_order_id_key);
    	final String keyPrintProductId = mContext.getString(R.string.api_get_order_list_order_print_product_id_key);
    	final String keyPrice = mContext.getString(R.string.api_get_order_list_order_price_key);
    	final String keyQty = mContext.getString(R.string.api_get_order_list_order_qty_key);
    	final String keyPrintId = mContext.getString(R.string.api_get_order_list_order_id_key);
    	final String keyTitle = mContext.getString(R.string.api_get_order_list_order_title_key);
    	final String keyCoverUrl = mContext.getString(R.string.api_get_order_list_order_cover_url_key);
    	final String keyRoyalty = mContext.getString(R.string.api_get_order_list_order_royalty_key);
    	try {
    		for (int i = 0; i < json.length(); i++) {
    			JSONObject item = json.getJSONObject(i).getJSONObject(keyOrderNode);
    			LOGGER.d("updateToProductTable update data", item.toString(2));
    			// The order id is read once and used both as a column value and as the where
    			// argument of the update.
    			String orderId = item.getString(keyOrderId);
    			// 更新準備
    			ContentValues values = new ContentValues();
    			// 更新カラムをセットする
    			values.put(mProductTradeIdColumn         ,tradeId);
    			values.put(mLineNoColumn                 ,i);
    			values.put(mOrderIdColumn                ,orderId);
    			values.put(mPrintProductIdColumn         ,item.getString(keyPrintProductId));
    			values.put(mPriceColumn                  ,item.getLong(keyPrice));
    			values.put(mQtyColumn                    ,item.getInt(keyQty));
    			values.put(mPrintIdColumn                ,item.getString(keyPrintId));
    			values.put(mTitleColumn                  ,item.getString(keyTitle));
    			values.put(mCoverUrlColumn               ,item.getString(keyCoverUrl));
    			if (JsonUtils.has(item, keyRoyalty)) {
    				values.put(mRoyaltyColumn                ,item.getString(keyRoyalty));
    			} else {
    				values.put(mRoyaltyColumn                ,0);
    			}
    			// 更新
    			database.update(mProductTableName, values, mOrderIdColumn + " = ?", new String[]{orderId});
    		}
    	} catch (JSONException e) {
    		LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
    		throw new AppException(ErrorCode.E030616, e);
    	}
    }
    
    /**
     * OPTION_HISTORYテーブルの更新処理
     * @param json
     */
    private void updateToOptionTable(SQLiteDatabase database,
            JSONArray json, String tradeId) throws AppException {
    	// 各キーの計算
    	final String keyOrderNode = mContext.getString(R.string.api_get_order_list_option_node_key);
    	// An option list shorter than before leaves the extra stored rows untouched, and a longer
    	// one adds nothing for the new positions, because only existing trade id and line number
    	// pairs are updated.
    	final String keyOrderId = mContext.getString(R.string.api_get_order_list_option_order_id_key);
    	final String keyOptionProductId = mContext.getString(R.string.api_get_order_list_option_option_product_id_key);
    	final String keyPrice = mContext.getString(R.string.api_get_order_list_option_price_key);
    	final String keyQty = mContext.getString(R.string.api_get_order_list_option_qty_key);
    	try {
    		for (int i = 0; i < json.length(); i++) {
    			JSONObject item = json.getJSONObject(i).getJSONObject(keyOrderNode);
    			LOGGER.d("updateToOptionTable data", item.toString(2));
    			// 更新準備
    			ContentValues values = new ContentValues();
    			// 更新カラムをセットする
	    		values.put(mOptionTradeIdColumn          ,tradeId);
	    		values.put(mOptionLineNoColumn           ,i);
	    		values.put(mOptionOrderIdColumn          ,item.getString(keyOrderId));
	    		values.put(mOptionProductIdColumn        ,item.getString(keyOptionProductId));
	    		values.put(mOptionPriceColumn            ,item.getLong(keyPrice));
	    		values.put(mOptionQtyColumn              ,item.getInt(keyQty));
	    		// 更新（受注番号と行番号で対象行を特定する）
	    		database.update(mOptionTableName, values
	    				, mOptionTradeIdColumn + " = ? and " + mOptionLineNoColumn + " = ?"
	    				, new String[]{tradeId, String.valueOf(i)});
    		}
    	} catch (JSONException e) {
    		LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
    		throw new AppException(ErrorCode.E030623, e);
    	}
    }
    
    /**
     * ADDRESS_HISTORYテーブルの更新処理
     * @param json
     */
    private void updateToAddressTable(SQLiteDatabase database,
            JSONObject json, String tradeId, boolean isMail) throws AppException {
    	// 各キーの計算
    	final String keyName = mContext.getString(R.string.api_get_order_list_address_name_key);
    	// Overwrites the row whose trade id and type match; the where clause uses the same 1-or-2
    	// code computed again as addressTypeFlag, and type 2 rows again get an empty email.
    	final String keyKana = mContext.getString(R.string.api_get_order_list_address_kana_key);
    	final String keyZip = mContext.getString(R.string.api_get_order_list_address_zip_key);
    	final String keyPref = mContext.getString(R.string.api_get_order_list_address_prefecture_key);
    	final String keyCity = mContext.getString(R.string.api_get_order_list_address_city_key);
    	final String keyAddress = mContext.getString(R.string.api_get_order_list_address_address_key);
    	final String keyPhone = mContext.getString(R.string.api_get_order_list_address_phone_key);
    	final String keyEmail = mContext.getString(R.string.api_get_order_list_address_email_key);
    	final String keyCountry = mContext.getString(R.string.api_get_order_list_address_country_key);
    	final String keyDomestic = mContext.getString(R.string.api_get_order_list_address_domestic_flag_key);
    	try {
    		ContentValues values = new ContentValues();
    		// 更新カラムをセットする
    		values.put(mAddressTradeIdColumn         ,tradeId);
    		values.put(mAddressTypeColumn            ,isMail ? 1 : 2);
    		values.put(mNameColumn                   ,json.getString(keyName));
    		values.put(mNameKanaColumn               ,json.getString(keyKana));
    		values.put(mZipColumn                    ,json.getString(keyZip));
    		values.put(mPrefectureColumn             ,json.getString(keyPref));
    		values.put(mCityColumn                   ,json.getString(keyCity));
    		values.put(mAddressColumn                ,json.getString(keyAddress));
    		values.put(mPhoneColumn                  ,json.getString(keyPhone));
    		values.put(mEmailColumn                  ,isMail ? json.getString(keyEmail) : "");
    		values.put(mCountryColumn                ,json.getString(keyCountry));
    		values.put(mDomesticFlagColumn           ,json.getInt(keyDomestic));
    		// 更新
    		int addressTypeFlag = isMail ? 1 : 2;
    		database.update(mAddressTableName, values
    				, mAddressTradeIdColumn + " = ? and " + mAddressTypeColumn + " = ?"
    				, new String[]{tradeId, String.valueOf(addressTypeFlag)});
    	} catch (JSONException e) {
    		LOGGER.d("JSONException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
    		throw new AppException(ErrorCode.E030617, e);
    	}
    }

	/**
	 * 印刷IDごとに表紙URLを更新する
	 * @param printedProducts 印刷IDと表紙URLの対応
	 * @throws AppException
	 */
	public final void updateToProductTable(HashMap<String, String> printedProducts) throws AppException {
		// Each key is a print id and each value the cover URL to store. Keys with no stored
		// product are skipped without error, and each entry is a separate update, so entries done
		// before a failure stay written.
		for (String id : printedProducts.keySet()) {
			updateToProductTable(id, printedProducts.get(id));
		}
	}
	
	private void updateToProductTable(String id, String url) throws AppException {
		// The whole row is read first because the update puts every column; only the cover URL
		// changes, and the other values are written back as read.
		OrderProduct product = getOrderProductByPrintId(id);
		if (CommonUtils.isNull(product)) {
			return;
		}
		// OrderProductを一旦取得して、そのデータの書き直し実施
		ContentValues values = new ContentValues();
		// 更新カラムをセットする
		values.put(mProductTradeIdColumn         ,product.getTradeId());
		values.put(mLineNoColumn                 ,product.getLineNo());
		values.put(mOrderIdColumn                ,product.getOrderId());
		values.put(mPrintProductIdColumn         ,product.getPrintProductId());
		values.put(mPriceColumn                  ,product.getPrice());
		values.put(mQtyColumn                    ,product.getQty());
		values.put(mPrintIdColumn                ,product.getPrintBookId());
		values.put(mTitleColumn                  ,product.getLabel());
		values.put(mCoverUrlColumn               ,url);
		if (!CommonUtils.isNull(product.getRoyalty())) {
			// A null royalty stores 0; otherwise the stored value is written back after
			// Long.valueOf.
			values.put(mRoyaltyColumn                ,Long.valueOf(product.getRoyalty()));
		} else {
			values.put(mRoyaltyColumn                ,0);
		}
		// 更新
		getDataBase().update(mProductTableName, values, mPrintIdColumn + " = ?", new String[]{id});
	}
    
    /**
     * Converts a Date to epoch milliseconds and uses the current time when the Date is null.
     * Example: a Date whose getTime() is 1000 yields 1000, while null yields the clock reading at
     * the call.
     */
    private long getUnixTime(Date date) {
    	long nowTime = (new Date()).getTime();
    	return !CommonUtils.isNull(date) ? date.getTime() : nowTime;
    }
    
    /**
     * すべての受注情報の取得
     * @return
     */
    public final List<OrderInfo> getAllOrderInfo()
            throws AppException {
        // Runs the configured select without arguments and builds one OrderInfo per row through
        // getOrderInfo. An empty table gives an empty list, not null.
        String sql = AppSettings.getString(mContext, R.string.sqlite_order_history_sql_get);
        
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, null);
            
            List<OrderInfo> history = new ArrayList<OrderInfo>();
            while (cursor.moveToNext()) {
                history.add(getOrderInfo(cursor));
            }
            return history;
            
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030606, e);
        } finally {
            // The cursor is closed in finally, so it is released whether the loop finishes or a
            // SQLiteException is rethrown as E030606.
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 指定のカーソルから受注情報を配送先情報含めまとめて取得する。
     * @param cursor
     * @return
     * @throws AppException
     */
    private OrderInfo getOrderInfo(Cursor cursor) throws AppException {
        // Reads the header columns at the cursor's current position, so the caller must already
        // have moved the cursor onto a row. getColumnIndexOrThrow throws IllegalArgumentException,
        // not SQLiteException, when the select lacks a column, so that case is not turned into
        // E030618.
        try {
            
            final int indexTradeId            = cursor.getColumnIndexOrThrow(mTradeIdColumn);
            final int indexOrderStatus        = cursor.getColumnIndexOrThrow(mOrderStatusColumn);
            final int indexPayType            = cursor.getColumnIndexOrThrow(mPayTypeColumn);
            final int indexShippingType       = cursor.getColumnIndexOrThrow(mShippingTypeColumn);
            final int indexShippingName       = cursor.getColumnIndexOrThrow(mShippingNameColumn);
            final int indexShippingCompany    = cursor.getColumnIndexOrThrow(mShippingCompanyColumn);
            final int indexTrackingNumber     = cursor.getColumnIndexOrThrow(mTrackingNumberColumn);
            final int indexOrderedDate        = cursor.getColumnIndexOrThrow(mOrderedDateColumn);
            final int indexModifiedDate       = cursor.getColumnIndexOrThrow(mModifiedDateColumn);
            
            OrderInfo info = new OrderInfo();
            String tradeId = cursor.getString(indexTradeId);
            info.setTradeId(tradeId);
            info.setOrderStatus(MagOrderSettings.OrderStatus.getStatus(cursor.getInt(indexOrderStatus)));
            // Pay type may be null for orders stored without one; the raw value is passed to
            // PayType.getPayType as is.
            info.setPayType(MagOrderSettings.PayType.getPayType(cursor.getString(indexPayType)));
            info.setShippingType(cursor.getInt(indexShippingType));
            info.setShippingName(cursor.getString(indexShippingName));
            // A null shipping company, left when the JSON lacked it, is read as the ELSE code
            // before the lookup, because getInt on a null column returns 0 under SQLite.
            int comCode = cursor.isNull(indexShippingCompany) ? MagOrderSettings.ShippingCompany.ELSE.getCode() : cursor.getInt(indexShippingCompany);
            info.setShippingCompany(MagOrderSettings.ShippingCompany.getShippingCompany(comCode));
            info.setTrackingNumber(cursor.getString(indexTrackingNumber));
            info.setOrderedDate(CursorUtils.getValueAsDate(cursor, indexOrderedDate));
            info.setModifiedDate(CursorUtils.getValueAsDate(cursor, indexModifiedDate));
            // Each child list is loaded by its own query keyed by the same trade id, so one
            // OrderInfo costs four more queries, and getAllOrderInfo costs four per stored order.
            info.setOrderAccount(getOrderAccount(tradeId));
            info.setOrderProducts(getOrderProducts(tradeId));
            info.setOrderOptions(getOrderOptions(tradeId));
            info.setOrderAddresses(getOrderAddresses(tradeId));
            return info;
            
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030618, e);
        }
    }
  
    /**
     * アプリ内に最後に保存された注文履歴で一番最後に変更された日付を返す。
     * @return
     */
    public final Date getNewestModifiedDate()
            throws AppException {
        // Only the first row of the configured query is read, so that SQL has to put the newest
        // modified date first, exposed under the modified-date column name. No rows gives null,
        // which makes syncOrderHistory omit the date parameter.
        String sql = AppSettings.getString(mContext, R.string.sqlite_order_history_sql_newest_modified_date_get);

        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, null);
            
            // The while loop acts as an if: it returns on the first row, and the finally block
            // still closes the cursor.
            while (cursor.moveToNext()) {
                return CursorUtils.getValueAsDate(cursor, cursor.getColumnIndexOrThrow(mModifiedDateColumn));
            }
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030607, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * アプリ内に保存された注文履歴で一番新しい注文日を返す。
     * @return
     */
    public final Date getNewestOrderedDate()
            throws AppException {
        // Same first-row pattern as getNewestModifiedDate, applied to the ordered-date column,
        // with its own error code E030625 and null when nothing is stored.
        String sql = AppSettings.getString(mContext, R.string.sqlite_order_history_sql_newest_ordered_date_get);

        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, null);
            
            while (cursor.moveToNext()) {
                return CursorUtils.getValueAsDate(cursor, cursor.getColumnIndexOrThrow(mOrderedDateColumn));
            }
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030625, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * 受注番号に紐づく支払合計情報を取得する。
     * @return
     */
    public final OrderAccount getOrderAccount(String tradeId)
            throws AppException {
        // Binds the trade id to the account SQL and maps the first row to an OrderAccount, or
        // returns null when the trade id has no totals row. Column indexes are looked up inside
        // the loop, which runs at most once because of the return.
        String sql = AppSettings.getString(mContext, R.string.sqlite_order_history_account_sql_get);

        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[]{tradeId});
            
            while (cursor.moveToNext()) {
                
                final int indexQtyTotal         = cursor.getColumnIndexOrThrow(mQtyTotalColumn);
                final int indexProductTotal     = cursor.getColumnIndexOrThrow(mProductTotalColumn);
                final int indexQtyTotalOp       = cursor.getColumnIndexOrThrow(mQtyTotalOpColumn);
                final int indexProductTotalOp   = cursor.getColumnIndexOrThrow(mProductTotalOpColumn);
                final int indexPostage          = cursor.getColumnIndexOrThrow(mPostageColumn);
                final int indexCouponCode       = cursor.getColumnIndexOrThrow(mCouponCodeColumn);
                final int indexCouponDiscount   = cursor.getColumnIndexOrThrow(mCouponDiscountColumn);
                final int indexBulkDiscount     = cursor.getColumnIndexOrThrow(mBulkDiscountColumn);
                final int indexTotal            = cursor.getColumnIndexOrThrow(mTotalColumn);
                
                OrderAccount account = new OrderAccount();
                account.setPrintQtyTotal(cursor.getInt(indexQtyTotal));
                account.setPrintProductTotal(cursor.getLong(indexProductTotal));
                account.setOptQtyTotal(cursor.getInt(indexQtyTotalOp));
                account.setOptProductTotal(cursor.getLong(indexProductTotalOp));
                account.setPostage(cursor.getLong(indexPostage));
                account.setCouponCode(cursor.getString(indexCouponCode));
                // Both discounts read back as 0 when they were stored from the "0" defaults.
                account.setCouponDiscount(cursor.getLong(indexCouponDiscount));
                account.setBulkDiscount(cursor.getLong(indexBulkDiscount));
                account.setTotal(cursor.getLong(indexTotal));
                
                return account;
            }
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030608, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * 受注番号に紐づく印刷商品の一覧を取得する。
     * @return
     */
    public final List<OrderProduct> getOrderProducts(String tradeId)
            throws AppException {
        // Maps every row for the trade id, in the order the SQL returns them; the trade id, line
        // number and order id columns are not copied here, unlike in getOrderProductByPrintId. An
        // order with no products gives an empty list.
        String sql = AppSettings.getString(mContext, R.string.sqlite_order_history_product_sql_get);

        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[]{tradeId});
            
            final int indexPrintBookId         = cursor.getColumnIndexOrThrow(mPrintIdColumn);
            final int indexPrintProductId      = cursor.getColumnIndexOrThrow(mPrintProductIdColumn);
            final int indexPrice               = cursor.getColumnIndexOrThrow(mPriceColumn);
            final int indexQty                 = cursor.getColumnIndexOrThrow(mQtyColumn);
            final int indexTitle               = cursor.getColumnIndexOrThrow(mTitleColumn);
            final int indexCoverUrlc           = cursor.getColumnIndexOrThrow(mCoverUrlColumn);
            final int indexRoyalty             = cursor.getColumnIndexOrThrow(mRoyaltyColumn);
            
            List<OrderProduct> products = new ArrayList<OrderProduct>();
            while (cursor.moveToNext()) {
                OrderProduct product = new OrderProduct();
                product.setPrintBookId(cursor.getString(indexPrintBookId));
                product.setPrintProductId(cursor.getString(indexPrintProductId));
                product.setPrice(cursor.getLong(indexPrice));
                product.setQty(cursor.getInt(indexQty));
                product.setLabel(cursor.getString(indexTitle));
                product.setCoverUrl(cursor.getString(indexCoverUrlc));
                // Royalty, stored as JSON text or 0, is read with getInt; SQLite converts numeric
                // text to its integer value.
                product.setRoyalty(cursor.getInt(indexRoyalty));
                products.add(product);
            }
            
            return products;
            
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030609, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns the first product row whose print id matches, with every column filled so the cover
     * URL update can write it back; null when nothing matches.
     */
    private OrderProduct getOrderProductByPrintId(String id)
            throws AppException {
        String sql = AppSettings.getString(mContext, R.string.sqlite_order_history_product_sql_get_by_print_id);

        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[]{id});
            
            final int indexTradeId             = cursor.getColumnIndexOrThrow(mProductTradeIdColumn);
            final int indexLineNo              = cursor.getColumnIndexOrThrow(mLineNoColumn);
            final int indexOrderId             = cursor.getColumnIndexOrThrow(mOrderIdColumn);
            final int indexPrintBookId         = cursor.getColumnIndexOrThrow(mPrintIdColumn);
            final int indexPrintProductId      = cursor.getColumnIndexOrThrow(mPrintProductIdColumn);
            final int indexPrice               = cursor.getColumnIndexOrThrow(mPriceColumn);
            final int indexQty                 = cursor.getColumnIndexOrThrow(mQtyColumn);
            final int indexTitle               = cursor.getColumnIndexOrThrow(mTitleColumn);
            final int indexCoverUrlc           = cursor.getColumnIndexOrThrow(mCoverUrlColumn);
            final int indexRoyalty             = cursor.getColumnIndexOrThrow(mRoyaltyColumn);
            
            while (cursor.moveToNext()) {
                OrderProduct product = new OrderProduct();
                product.setTradeId(cursor.getString(indexTradeId));
                product.setLineNo(cursor.getInt(indexLineNo));
                product.setOrderId(cursor.getString(indexOrderId));
                product.setPrintBookId(cursor.getString(indexPrintBookId));
                product.setPrintProductId(cursor.getString(indexPrintProductId));
                product.setPrice(cursor.getLong(indexPrice));
                product.setQty(cursor.getInt(indexQty));
                product.setLabel(cursor.getString(indexTitle));
                product.setCoverUrl(cursor.getString(indexCoverUrlc));
                product.setRoyalty(cursor.getInt(indexRoyalty));
                return product;
            }
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030624, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * 受注番号に紐づくオプション商品の一覧を取得する。
     * @return
     */
    public final List<OrderOption> getOrderOptions(String tradeId)
            throws AppException {
        // Only product id, price and quantity are copied into each OrderOption; trade id, line
        // number and order id stay in the table. No option rows gives an empty list.
        String sql = AppSettings.getString(mContext, R.string.sqlite_order_history_option_sql_get);

        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[]{tradeId});
            
            final int indexProductId           = cursor.getColumnIndexOrThrow(mOptionProductIdColumn);
            final int indexPrice               = cursor.getColumnIndexOrThrow(mOptionPriceColumn);
            final int indexQty                 = cursor.getColumnIndexOrThrow(mOptionQtyColumn);
            
            List<OrderOption> options = new ArrayList<OrderOption>();
            while (cursor.moveToNext()) {
                OrderOption option = new OrderOption();
                option.setProductId(cursor.getString(indexProductId));
                option.setPrice(cursor.getLong(indexPrice));
                option.setQty(cursor.getInt(indexQty));
                options.add(option);
            }
            
            return options;
            
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030622, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }
    
    /**
     * 受注番号に紐づく配送先の一覧を取得する
     * @param tradeId
     * @return
     * @throws AppException
     */
    public final List<OrderAddress> getOrderAddresses(String tradeId)
            throws AppException {
        // Maps each address row for the trade id: the prefecture, city and address columns go to
        // setAddress1 through setAddress3, and the country name with the domestic flag goes into a
        // new OrderCountry. The address type comes back as 1 or 2, so callers can tell the main
        // address from the second one.
        String sql = AppSettings.getString(mContext, R.string.sqlite_order_history_address_sql_get_by_trade_id);

        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[]{tradeId});
            
            final int indexAddressType     = cursor.getColumnIndexOrThrow(mAddressTypeColumn);
            final int indexName            = cursor.getColumnIndexOrThrow(mNameColumn);
            final int indexNameKana        = cursor.getColumnIndexOrThrow(mNameKanaColumn);
            final int indexZip             = cursor.getColumnIndexOrThrow(mZipColumn);
            final int indexPrefecture      = cursor.getColumnIndexOrThrow(mPrefectureColumn);
            final int indexCity            = cursor.getColumnIndexOrThrow(mCityColumn);
            final int indexAddress         = cursor.getColumnIndexOrThrow(mAddressColumn);
            final int indexPhone           = cursor.getColumnIndexOrThrow(mPhoneColumn);
            final int indexEmail           = cursor.getColumnIndexOrThrow(mEmailColumn);
            final int indexCountry         = cursor.getColumnIndexOrThrow(mCountryColumn);
            final int indexDomesticFlag    = cursor.getColumnIndexOrThrow(mDomesticFlagColumn);

            List<OrderAddress> addresses = new ArrayList<OrderAddress>();
            while (cursor.moveToNext()) {
                OrderAddress address = new OrderAddress();
                address.setAddressType(cursor.getInt(indexAddressType));
                address.setName(cursor.getString(indexName));
                address.setNameKana(cursor.getString(indexNameKana));
                address.setZip(cursor.getString(indexZip));
                address.setAddress1(cursor.getString(indexPrefecture));
                address.setAddress2(cursor.getString(indexCity));
                address.setAddress3(cursor.getString(indexAddress));
                address.setPhone0(cursor.getString(indexPhone));
                address.setEmail(cursor.getString(indexEmail));
                OrderCountry orderCountry = new OrderCountry();
                orderCountry.setCountryName(cursor.getString(indexCountry));
                orderCountry.setDomesticFlag(cursor.getInt(indexDomesticFlag));
                address.setOrderCountry(orderCountry);
                addresses.add(address);
            }
            
            return addresses;
            
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030610, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }
    
    /**
     * OrderAddressが存在するか問い合わせ
     * @param tradeId
     * @param isMail
     * @return
     */
    private boolean hasOrderAddress(String tradeId, boolean isMail) {
        // Translates isMail into the same 1 or 2 code the writers use, then reports whether the
        // query returns any row. SQLiteException is not caught here and reaches the caller
        // unchanged.
        int addressTypeFlag = isMail ? 1 : 2;
        String sql = AppSettings.getString(mContext, R.string.sqlite_order_history_address_sql_get_by_trade_id_and_type);
        
        Cursor cursor = null;
        try {
            // String.valueOf turns a null trade id into the text null rather than binding an SQL
            // NULL.
            cursor = getDataBase().rawQuery(sql, new String[]{String.valueOf(tradeId), String.valueOf(addressTypeFlag)});
            while (cursor.moveToNext()) {
                return true;
            }
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
        return false;
    }
    
    /**
     * 設定してあるIDに一致する履歴を1つ返す。
     * @param tradeId
     * @return
     */
    private OrderInfo getById(String tradeId) throws AppException {
        // Returns the fully loaded order for the trade id, or null when no row matches, which
        // regist treats as a new order. Only an AppException from getOrderInfo is wrapped as
        // E030619; a SQLiteException from rawQuery passes through as is.
        String sql = AppSettings.getString(mContext, R.string.sqlite_order_history_sql_get_by_trade_id);
        
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[]{String.valueOf(tradeId)});
            while (cursor.moveToNext()) {
                return getOrderInfo(cursor);
            }
        } catch (AppException e) {
            LOGGER.d("APPException\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
            throw new AppException(ErrorCode.E030619, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * 全ての注文履歴を初期化
     */
    public final void deleteAll() {
        // 全消し
        getDataBase().delete(mInfoTableName    ,null, null);
        // These deletes, like the header-table one before them, run one by one with no where
        // clause, so each removes every row of its table. Once all have run, the next sync finds
        // no modified date and sends no date parameter.
        getDataBase().delete(mAccountTableName ,null, null);
        getDataBase().delete(mProductTableName ,null, null);
        getDataBase().delete(mOptionTableName  ,null, null);
        getDataBase().delete(mAddressTableName ,null, null);
    }
    
    /**
     * mDatabase is replaced in place, so after one reopen, later calls reuse the new handle until
     * it is closed again.
     */
    private SQLiteDatabase getDataBase() {
        // A sync closes the shared database after its transaction, so a closed handle is opened again.
        if (!mDatabase.isOpen()) {
            mDatabase = OrderHistoryDatabaseOpenHelper.getInstance(mContext).getWritableDatabase();
        }
        return mDatabase;
    }
    
    /**
     * Stores only the context; the names and the database handle stay null until getWritable fills
     * them, so instances are obtained through getWritable.
     */
    protected OrderHistoryInfoDao(Context context) {
        mContext = context;
    }
    
    /**
     * 注文履歴管理用のデータベースオープンヘルパクラスです。
     */
    private static final class OrderHistoryDatabaseOpenHelper extends SQLiteOpenHelper {
        
        /** シングルトンインスタンス */
        private static OrderHistoryDatabaseOpenHelper sInstance;
        
        /**
         * The context passed at first creation, which execSQL uses to load SQL text; later
         * getInstance calls with other contexts do not replace it.
         */
        private final Context mContext;
        
        /**
         * Creates the single shared helper on first call, reading the database name and version
         * from resources. It is synchronized so concurrent first calls cannot build two. Later
         * calls return the same instance and ignore their context argument.
         */
        public static synchronized OrderHistoryDatabaseOpenHelper getInstance(Context context) {
            if (!CommonUtils.isNull(sInstance)) {
                return sInstance;
            }
            String dbsuffix = AppSettings.getString(context, R.string.order_history_database_name);
            int dbversion = AppSettings.getInteger(context, R.integer.order_history_database_version);
            sInstance = new OrderHistoryDatabaseOpenHelper(context, dbsuffix, dbversion);
            return sInstance;
        }
        
        /**
         * dbsuffix is passed as the database name, with no cursor factory.
         */
        private OrderHistoryDatabaseOpenHelper(Context context, String dbsuffix, int dbversion) {
            super(context, dbsuffix, null, dbversion);
            mContext = context;
        }
        
        /**
         * 注文履歴の各テーブルを新規作成します。
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            // Runs when the database file is first created; the five create statements come from
            // string resources in header, account, product, option, address order.
            execSQL(database,R.string.sqlite_order_history_sql_create);
            execSQL(database,R.string.sqlite_order_history_account_sql_create);
            execSQL(database,R.string.sqlite_order_history_product_sql_create);
            execSQL(database,R.string.sqlite_order_history_option_sql_create);
            execSQL(database,R.string.sqlite_order_history_address_sql_create);
        }

        /**
         * バージョン7未満から7以上へ上がる場合のみ、全テーブルを作り直します。
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only an upgrade that crosses version 7 rebuilds. Old 6 to new 7, or old 3 to new 9,
            // drops and recreates all five tables and loses the stored history. Old 7 to new 8
            // returns without touching the schema.
            if (!(oldVersion < 7 && 7 <= newVersion)) {
                return;
            }
            // All drops run before any create, so each create starts with no table of that name.
            execSQL(db,R.string.sqlite_order_history_sql_drop);
            execSQL(db,R.string.sqlite_order_history_account_sql_drop);
            execSQL(db,R.string.sqlite_order_history_product_sql_drop);
            execSQL(db,R.string.sqlite_order_history_option_sql_drop);
            execSQL(db,R.string.sqlite_order_history_address_sql_drop);
            execSQL(db,R.string.sqlite_order_history_sql_create);
            execSQL(db,R.string.sqlite_order_history_account_sql_create);
            execSQL(db,R.string.sqlite_order_history_product_sql_create);
            execSQL(db,R.string.sqlite_order_history_option_sql_create);
            execSQL(db,R.string.sqlite_order_history_address_sql_create);
        }
        
        /**
         * 指定のSQLを実行します。
         * @param database 対象のDB
         * @param param SQL文のリソースID
         */
        private void execSQL(SQLiteDatabase database, int param) {
            // Loads the SQL text for the resource id, logs it, and runs it with execSQL, which
            // returns no rows and throws SQLException when the statement fails.
            String sql = AppSettings.getString(mContext, param);
            LOGGER.i(Logger.Named.of("exec sql", sql));
            database.execSQL(sql);
        }
    }
    
}
