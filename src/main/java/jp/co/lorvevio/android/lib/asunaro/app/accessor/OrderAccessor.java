/*
 * Sends order requests for the signed-in account to the server: single purchases sent at once,
 * Google Play purchase results added to a pending request queue, purchase-history lookups and bulk
 * purchases. Each public method that builds a request first copies the account out of UserAccessor
 * and returns with no callback when there is none. It then fills the map from
 * AsunaroUtils.buildApiParameterMap with the account id, the user token and order fields, reading
 * every key name from AppSettings resources. Immediate requests go through JsonRequestExecutor and
 * report through one of three listener interfaces; queued ones go through RequestQueueAccessor.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Order;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the context; each accessor a method opens is closed in a finally block before that
 * method returns, so instances keep no open resources between calls.
 */
public class OrderAccessor implements Closeable {

    /** logger. */
    private static final Logger logger = Logger.getLogger(OrderAccessor.class, false);

    /** Tracker for Google Analytics. */
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

    /** context. */
    private final Context mContext;

    /**
     * instances.
     * 
     * @param context the context of the application.
     * @return order accessor.
     */
    public static synchronized OrderAccessor getWritable(Context context) {
        // Each call returns a new instance rather than a shared one; synchronized only serializes
        // the construction itself.
        return new OrderAccessor(context);
    }

    /**
     * constructor.
     * 
     * @param context context of application.
     */
    protected OrderAccessor(Context context) {
        // Kept for setting lookups, for creating other accessors and for parsing results inside
        // the asynchronous callbacks.
        mContext = context;
    }

    /**
     * subscribe.
     * 
     * @param order order data.
     * @param listener event listener.
     */
    public void subscribe(Order order, SubscribeEventListener listener) {
        
        // The account is copied into this local so the UserAccessor can be closed before the
        // request is built; when no account exists the method returns without calling the
        // listener, so the caller receives no callback at all.
        Account account;
        
        UserAccessor accessor = UserAccessor.getWritable(mContext);
        try {
            if (!accessor.hasAccount()) {
                return;
            }

            account = accessor.getUser().getAccount();
            
        } finally {
            accessor.close();
        }
        
        String accountIdKey = AppSettings.getString(mContext, R.string.basis_account_id_key);
        String userTokenKey = AppSettings.getString(mContext, R.string.basis_user_token_key);
        String productIdKey = AppSettings.getString(mContext, R.string.basis_subscribe_product_id_key);
        String billTypeKey = AppSettings.getString(mContext, R.string.basis_subscribe_bill_type_key);
        String quantityKey = AppSettings.getString(mContext, R.string.basis_subscribe_quantity_key);
        String freeTextKey = AppSettings.getString(mContext, R.string.basis_subscribe_free_text_key);
        
        // Starts from the common API parameters and adds the account credentials and order fields
        // under configurable key names.
        Map<String, String> data = AsunaroUtils.buildApiParameterMap(mContext);
        data.put(accountIdKey, account.getAccountId());
        data.put(userTokenKey, account.getUserToken());
        data.put(productIdKey, order.getProductId());
        // Bill type is sent as its integer code and quantity as a decimal string; free text is
        // added only when CommonUtils.isNull does not report it null, so otherwise the key is
        // absent from the request.
        data.put(billTypeKey, String.valueOf(order.getBillType().intValue()));
        data.put(quantityKey, String.valueOf(order.getQuantity()));
        if (!CommonUtils.isNull(order.getFreeText())) {
            data.put(freeTextKey, order.getFreeText());
        }
        
        // The endpoint URL is built from the configured root URI and the subscribe path.
        String url = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.basis_root_uri_key),
                AppSettings.getString(mContext, R.string.basis_subscribe));

        // Sent with get(); the result arrives later through the listener below, after subscribe
        // has already returned.
        new JsonRequestExecutor()
                .url(url)
                .data(data)
                .listener(new JsonResponseListener() {
                    
                    @Override
                    public void onResponse(JSONObject response) {
                        logger.i("subscribe json", response);
                        
                        // A failed result is split in two: a code equal, ignoring case, to the
                        // configured point-shortage code goes to onPointShortaged, and any other
                        // code goes to onFailed.
                        AsunaroResultNode result = AsunaroResultNode.of(mContext, response);
                        if (!result.isSuccess()) {
                            String ps_error_code = AppSettings.getString(mContext,
                                    R.string.basis_subscribe_point_shortage_code);
                            if (result.getCode().equalsIgnoreCase(ps_error_code)) {
                                listener.onPointShortaged();
                                
                            } else {
                                listener.onFailed();
                            }
                            
                        } else {
                            // On success the point balance is synced with no callback (null)
                            // before onSuccessful is called, and the PointAccessor is closed as
                            // soon as sync returns.
                            PointAccessor accessor = PointAccessor.getWritable(mContext);
                            try {
                                accessor.sync(null);
                            } finally {
                                accessor.close();
                            }
                            
                            listener.onSuccessful();
                            
                        }
                    }
                
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport-level errors take the same onFailed path as a server-side
                        // failure, so the listener cannot tell the two apart.
                        logger.e("onErrorResponse", Logger.Named.of("error", error));
                        listener.onFailed();
                    }
                })
                .get();
    }
    
    /**
     * GooglePlayの決済処理結果をリクエストキューイング処理する。
     * 
     * @param productId 商品id.
     * @param price 商品価格.
     */
    public void enqueueGooglePlayOrder(String productId, long price) {
        // Passing null free text means the free-text parameter is left out of the queued request.
        enqueueGooglePlayOrder(productId, price, null);
    }

    /**
     * GooglePlayの決済処理結果をリクエストキューイング処理する。
     * 
     * @param productId 商品id.
     * @param price 商品価格.
     * @param freeText フリーテキスト.
     */
    public void enqueueGooglePlayOrder(String productId, long price, String freeText) {
        
        // payByGooglePlay supplies the bill type and quantity read below; the price goes only into
        // the Order and is not put into the map here.
        Order order = Order.payByGooglePlay(productId, price);
        order.setFreeText(freeText);
        
        Account account;
        
        UserAccessor accessor = UserAccessor.getWritable(mContext);
        try {
            if (!accessor.hasAccount()) {
                return;
            }

            account = accessor.getUser().getAccount();
            
        } finally {
            accessor.close();
        }
        
        String accountIdKey = AppSettings.getString(mContext, R.string.basis_account_id_key);
        String userTokenKey = AppSettings.getString(mContext, R.string.basis_user_token_key);
        String productIdKey = AppSettings.getString(mContext, R.string.basis_subscribe_product_id_key);
        String billTypeKey = AppSettings.getString(mContext, R.string.basis_subscribe_bill_type_key);
        String quantityKey = AppSettings.getString(mContext, R.string.basis_subscribe_quantity_key);
        String freeTextKey = AppSettings.getString(mContext, R.string.basis_subscribe_free_text_key);
        
        Map<String, String> data = AsunaroUtils.buildApiParameterMap(mContext);
        data.put(accountIdKey, account.getAccountId());
        data.put(userTokenKey, account.getUserToken());
        data.put(productIdKey, order.getProductId());
        data.put(billTypeKey, String.valueOf(order.getBillType().intValue()));
        data.put(quantityKey, String.valueOf(order.getQuantity()));
        if (!CommonUtils.isNull(order.getFreeText())) {
            data.put(freeTextKey, order.getFreeText());
        }
        
        // Root URI and path are kept apart rather than joined, because enqueue takes them as
        // separate arguments.
        String rootUri = AppSettings.getString(mContext, R.string.basis_root_uri_key);
        String uri = AppSettings.getString(mContext, R.string.basis_subscribe);
        
		// 保留中のリクエストリストに加えて送信する
        RequestQueueAccessor queueAccessor = RequestQueueAccessor.getWritable(mContext);
        try {
        	// Enqueueing is followed at once by an attempt to send every queued request, including
        	// earlier ones still pending; no listener is involved, so the caller learns nothing of
        	// the outcome.
        	queueAccessor.enqueue(rootUri, uri, data);
        	queueAccessor.sendQueuingRequests();
        	
        } finally {
        	queueAccessor.close();
        }
    }
    
	/**
	 * Same as enqueueGooglePlayOrder(String, long) except that nothing is sent; the free-text
	 * parameter is omitted.
	 */
	public void enqueueGooglePlayOrderList(String productId, long price) {
		enqueueGooglePlayOrderList(productId, price, null);
	}
	
	/**
	 * Builds exactly the same parameters as enqueueGooglePlayOrder(String, long, String) but only
	 * enqueues them, so several orders can be queued and then sent together by one call to
	 * enqueueGooglePlayOrderRequest.
	 */
	public void enqueueGooglePlayOrderList(String productId, long price, String freeText) {

		Order order = Order.payByGooglePlay(productId, price);
		order.setFreeText(freeText);

		Account account;

		UserAccessor accessor = UserAccessor.getWritable(mContext);
		try {
			if (!accessor.hasAccount()) {
				return;
			}

			account = accessor.getUser().getAccount();

		} finally {
			accessor.close();
		}

		String accountIdKey = AppSettings.getString(mContext,
				R.string.basis_account_id_key);
		String userTokenKey = AppSettings.getString(mContext,
				R.string.basis_user_token_key);
		String productIdKey = AppSettings.getString(mContext,
				R.string.basis_subscribe_product_id_key);
		String billTypeKey = AppSettings.getString(mContext,
				R.string.basis_subscribe_bill_type_key);
		String quantityKey = AppSettings.getString(mContext,
				R.string.basis_subscribe_quantity_key);
		String freeTextKey = AppSettings.getString(mContext,
				R.string.basis_subscribe_free_text_key);

		Map<String, String> data = AsunaroUtils.buildApiParameterMap(mContext);
		data.put(accountIdKey, account.getAccountId());
		data.put(userTokenKey, account.getUserToken());
		data.put(productIdKey, order.getProductId());
		data.put(billTypeKey, String.valueOf(order.getBillType().intValue()));
		data.put(quantityKey, String.valueOf(order.getQuantity()));
		if (!CommonUtils.isNull(order.getFreeText())) {
			data.put(freeTextKey, order.getFreeText());
		}

		String rootUri = AppSettings.getString(mContext,
				R.string.basis_root_uri_key);
		String uri = AppSettings.getString(mContext, R.string.basis_subscribe);

		RequestQueueAccessor queueAccessor = RequestQueueAccessor
				.getWritable(mContext);
		try {
			queueAccessor.enqueue(rootUri, uri, data);
		} finally {
			queueAccessor.close();
		}
	}
	
	/**
	 * Sends whatever is already in the queue without adding anything; this pairs with
	 * enqueueGooglePlayOrderList.
	 */
	public void enqueueGooglePlayOrderRequest() {
		RequestQueueAccessor queueAccessor = RequestQueueAccessor
				.getWritable(mContext);
		try {
			queueAccessor.sendQueuingRequests();
		} finally {
			queueAccessor.close();
		}
	}
    
    /**
     * 課金履歴の取得.
     * 
     * @param otherProductId 取得除外する商品
     * @param productId 対象の商品
     * @param listener 結果を受け取るリスナ
     */
	public final void getBuyHistoryProductList(
            String otherProductId, String productId, final OrderHistoryListener listener) {
    	
    	// With no account the method returns and the listener is never called, the same as in
    	// subscribe.
    	Account account;
    	UserAccessor userAccessor = UserAccessor.getWritable(this.mContext);
        try {
            if (!userAccessor.hasAccount()) {
                return;
            }

            account = userAccessor.getUser().getAccount();

        } finally {
            userAccessor.close();
        }
    	
    	String accountIdKey = AppSettings.getString(this.mContext,
    			R.string.basis_account_id_key);
    	String userTokenKey = AppSettings.getString(this.mContext,
    			R.string.basis_user_token_key);
    	String goodsIdKey = AppSettings.getString(this.mContext,
    			R.string.basis_order_history_product_id_key);
    	String excludeGoodsIdKey = AppSettings.getString(this.mContext,
    			R.string.basis_order_history_exclude_product_id_key);
    	
        Map<String, String> data = AsunaroUtils.buildApiParameterMap(this.mContext);
        
        data.put(accountIdKey, account.getAccountId());
        data.put(userTokenKey, account.getUserToken());
        // Both filters are optional: when CommonUtils.isEmpty reports a value empty, that
        // parameter is left out, so passing neither asks for the full history.
        if (!CommonUtils.isEmpty(productId)) {
            data.put(goodsIdKey, productId);
        }
        if (!CommonUtils.isEmpty(otherProductId)) {
            data.put(excludeGoodsIdKey, otherProductId);
        }
        
        String url = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.basis_root_uri_key),
                AppSettings.getString(mContext, R.string.basis_order_history));
        
        // Sent with get(); on success the parsed order list is handed to the listener.
        new JsonRequestExecutor()
        	.url(url)
        	.data(data)
        	.listener(new JsonResponseListener() {
			
				@Override
				public void onResponse(JSONObject response) {
					logger.i("subscribe json", response);
					
					AsunaroResultNode result = AsunaroResultNode.of(mContext, response);
					if (!result.isSuccess()) {
						listener.onFailed();
                    	
                    } else {
                    	// storeSyncData can return an empty list, for example when the list node
                    	// is absent, and the listener still receives onSuccessful with that empty
                    	// list.
                    	List<Order> orders = storeSyncData(response);
                        
                        listener.onSuccessful(orders);
                    }
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {
					logger.e("onErrorResponse", Logger.Named.of("error", error));
                    listener.onFailed();
				}
			})
			.get();
    }

    /**
     * 課金履歴一覧を保存.
     * 
     * @param jsonObject レスポンスデータ
     * @return 履歴一覧
     */
    private List<Order> storeSyncData(JSONObject jsonObject) {
            
        // Both node names come from settings: the response holds an array under the list key, and
        // each entry wraps one order under the element key; an array of two such entries yields
        // two Orders.
        String list = AppSettings.getString(
        		this.mContext, R.string.basis_order_history_order_list_node_key);
        String element = AppSettings.getString(
        		this.mContext, R.string.basis_order_history_order_node_key);
        
        AsunaroResultNode result = AsunaroResultNode.of(this.mContext, jsonObject);
        // Repeats the caller's success check, so a failed result yields an empty list here instead
        // of an exception.
        if (!result.isSuccess()) {
            logger.e(Logger.Named.of("error respaonse on sync information", result));
            return Collections.emptyList();
        }
        
        // A successful response with no list node counts as no history and returns an empty list.
        if (!JsonUtils.has(jsonObject, list)) {
            return Collections.emptyList();
        }
        
        List<Order> historyInfoList = new ArrayList<Order>();
        // A JSONException, such as an entry lacking the element key, ends the loop; orders parsed
        // before it are kept, so if the third of five entries fails, two Orders are returned and
        // the exception is sent to analytics.
        try {
        	JSONArray jsonArray = jsonObject.getJSONArray(list);
        	List<JSONObject> jsonObjectList = JsonUtils.asList(jsonArray);
        	for (JSONObject obj : jsonObjectList) {
        		JSONObject historyInfo = obj.getJSONObject(element);
        		historyInfoList.add(Order.of(this.mContext, historyInfo));
        	}
        	
        } catch (JSONException exception) {
        	TRACKER.send(Report.exception(exception));
        }
        
        // The list returned here is a mutable ArrayList, while both early returns give the
        // immutable Collections.emptyList.
        return historyInfoList;
    }
    
    /**
     * 一括購入.
     * 
     * @param arrayList Array of product .
     * @param listener 結果を受け取るリスナ
     */
	public void enqueueLumpOrder(ArrayList<LumpOrderData> arrayList, LumpOrderListener listener) {
    	
        // As in the other methods, a missing account means no request and no listener callback.
        Account account;
        
        UserAccessor accessor = UserAccessor.getWritable(mContext);
        try {
            if (!accessor.hasAccount()) {
                return;
            }

            account = accessor.getUser().getAccount();
            
        } finally {
            accessor.close();
        }
        
        String accountIdKey = AppSettings.getString(mContext, R.string.basis_account_id_key);
        String userTokenKey = AppSettings.getString(mContext, R.string.basis_user_token_key);
        String productListKey = AppSettings.getString(mContext, R.string.basis_subscribe_product_list_key);
        
        Map<String, String> data = AsunaroUtils.buildApiParameterMap(this.mContext);
        data.put(accountIdKey, account.getAccountId());
        data.put(userTokenKey, account.getUserToken());

        // All products travel as one parameter whose value is the JSON array text, one object per
        // LumpOrderData, instead of as separate map entries.
        JSONArray productListJsonArray = makeLumpOrderforJSON(arrayList);
        data.put(productListKey, productListJsonArray.toString());
        
        String url = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.basis_root_uri_key),
                AppSettings.getString(mContext, R.string.basis_bulk_subscribe));

        // Sent with post(); a successful bulk purchase does not sync points and does not check for
        // point shortage, so every failure reaches onFailed.
        new JsonRequestExecutor()
                .url(url)
                .data(data)
                .listener(new JsonResponseListener() {
                    
                    @Override
                    public void onResponse(JSONObject response) {
                        logger.i("subscribe json", response);
                        
                        AsunaroResultNode result = AsunaroResultNode.of(mContext, response);
                        if (!result.isSuccess()) {
                                listener.onFailed();
                                
                        } else {
                                listener.onSuccessful();
                        }
                    }
                
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logger.e("onErrorResponse", Logger.Named.of("error", error));
                        listener.onFailed();
                    }
                })
                .post();
    }
    
    /**
     * JSON形式で格納.
     * 
     * @param arrayList 購入商品一覧
     * @return 商品一覧のJSON配列
     */
	private JSONArray makeLumpOrderforJSON(ArrayList<LumpOrderData> arrayList) {

    	// Each LumpOrderData becomes one object with product id, bill type and quantity, in list
    	// order; an empty list gives an empty array whose text is [].
    	JSONArray lumpOrderList = new JSONArray();
        try{
        	String billTypeKey = AppSettings.getString(mContext, R.string.basis_subscribe_bill_type_key);
        	String qtyKey = AppSettings.getString(mContext, R.string.basis_subscribe_quantity_key);
        	String productIdKey = AppSettings.getString(mContext, R.string.basis_subscribe_product_id_key);
        	// A null list throws a NullPointerException here, which the Throwable clause passes on
        	// to the caller.
        	for (LumpOrderData orderData : arrayList) {
        		JSONObject orderjson = new JSONObject();
                // 商品番号
        		orderjson.put(productIdKey, orderData.getProductId());
        		// 決済種別
        		orderjson.put(billTypeKey,  orderData.getBillType());
                // 購入数量
        		orderjson.put(qtyKey, orderData.getQty());

                // Because JSONObject.put removes a key when given a null value, a null field on
                // LumpOrderData leaves that key out of its object.
                lumpOrderList.put(orderjson);
        	}
        } catch (JSONException e) {
        } catch (Throwable e) {
        	// A JSONException is swallowed and the array built so far is returned; any other
        	// throwable is rethrown unchanged.
        	throw e;
        }
        
        return lumpOrderList;
    }
    
    /**
     * パラメータ格納用.
     *
     */
    public class LumpOrderData {

    	/** product id. */
    	private String mProduct_id;
        /** bill type. */
        private String mBill_type;
        /** quantity. */
        private String mQty;
        
        /**
         * コンストラクタ.
         * 
         * @param product_id 商品番号。
         * @param bill_type 決済種別。
         * @param qty 購入数量。
         */
        public LumpOrderData(String product_id, String bill_type, String qty) {
        	// Values are stored as given with no checks; all three are strings, so bill type and
        	// quantity end up as JSON strings. Being a non-static inner class, it can only be
        	// created through an existing OrderAccessor instance.
        	this.mProduct_id = product_id;
        	this.mBill_type = bill_type;
        	this.mQty = qty;
        }
        
        /**
         * 商品番号の取得
         * 
         * @return 商品番号
         */
        private String getProductId() {
        	// Private, yet readable from OrderAccessor because nested classes share access to
        	// private members; code outside this class cannot read the values back.
        	return this.mProduct_id;
        }
        
        /**
         * 決済種別の取得.
         * 
         * @return 決済種別
         */
        private String getBillType() {
        	// Returned as the caller's string, with no conversion to the integer code that
        	// subscribe sends.
        	return this.mBill_type;
        }
        
        /**
         * 購入数量の取得
         * 
         * @return 購入数量
         */
        private String getQty() {
        	// Quantity stays the string the caller passed, with no parsing or range check.
        	return this.mQty;
        }
        
    }
    
    /**
     * subscribe event listener.
     * 
     */
    public interface SubscribeEventListener {

    	/**
    	 * 成功.
    	 */
        void onSuccessful();
        
    	/**
    	 * ポイント不足.
    	 */
        void onPointShortaged();
        
        /**
         * 失敗.
         */
        void onFailed();

    }

    /**
     * 購入履歴リスナ
     * 
     */
    public interface OrderHistoryListener {
    	/**
    	 * 成功.
    	 */
    	void onSuccessful (List<Order> history);
    	
        /**
         * 失敗.
         */
        void onFailed();
    }
    
    /**
     * 一括購入用リスナ
     * 
     */
    public interface LumpOrderListener {
    	
    	/**
    	 * 一括購入成功
    	 */
    	void onSuccessful();
    	
    	/**
    	 * 一括購入失敗
    	 */
    	void onFailed();
    }
    
	/**
	 * There is nothing to release, since the class holds only a context; callers can still use the
	 * same try/finally pattern as with the other accessors.
	 */
	@Override
	public void close() {
		// nop.
	}

}
