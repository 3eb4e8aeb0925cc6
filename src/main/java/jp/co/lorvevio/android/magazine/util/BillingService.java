/*
 * Wraps a Play Billing client for one Activity. The constructor builds the client, registers this
 * object as its purchase listener and starts the connection, then reports readiness through
 * OnSetupFinishedListener. After setup, queryInappProducts or querySubsProducts looks up one
 * product id and launches the purchase screen for it. The result arrives later in
 * onPurchasesUpdated, which forwards each purchase to the listener stored by that query. The
 * caller then settles each purchase with handleConsumePurchase or handleNonConsumePurchase, and
 * both report through that same stored listener, while queryPurchasesInapp and queryPurchasesSubs
 * read purchase history and destroy ends the connection.
 */
package jp.co.lorvevio.android.magazine.util;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Serviceクラス。
 *
 */
public class BillingService implements PurchasesUpdatedListener {
	/**
	 * Tag passed to every Log call in logDebug, logError and logWarn.
	 */
	String mDebugTag = "BillingService";
	/**
	 * 全ての購入後Listener内包
	 *
	 */
    public interface OnPurchasesFinishedListener {
		/**
		 * 非同期によるSkuList取得が完了した時に通知を受け取ります.
		 */
		void onSkuAsyncFinished();
		/**
		 * 購入アップデートの完了を受け取ります.
		 */
		void onPurchasesUpdateFinished(Purchase purchase);
		/**
		 * 消費アイテム処理完了
		 */
		void onConsumeFinished(Purchase purchase);
		/**
		 * 処理失敗
		 */
		void onFailed(int code);
    }

    /**
     * 初回BillingClientセットアップ完了時のリスナー
	 *
     */
    public interface OnSetupFinishedListener {
    	/**
    	 * 初期化終了
    	 */
    	void onSetupFinished();
    	/**
    	 * 初期化失敗
    	 */
    	void onFailed(int code);
    }

    /**
     * 購入済みプロダクト取得完了時のリスナー
	 *
     */
    public interface OnQueryPurchasesFinishedListener {

    	/**
    	 * 購入済みプロダクト取得完了
    	 */
    	void onQueryFinished(List<PurchaseHistoryRecord> purchases);
    	/**
    	 * 取得失敗
    	 */
    	void onFailed(int code);
    }

	/**
	 * Created once in the constructor and shared by every request method; destroy ends its
	 * connection.
	 */
	private final BillingClient mBillingClient;
    private OnSetupFinishedListener mSetupListener;
    /**
     * Shared by the product queries, onPurchasesUpdated and the consume and acknowledge callbacks.
     * Each query call replaces it, and callbacks read it when they fire, so results go to the most
     * recently stored listener. onPurchasesUpdated reads it, so a product query must come before
     * any purchase update.
     */
    private OnPurchasesFinishedListener mPurchaseListener;
    /**
     * Replaced by each history query; a callback reports to whichever listener is stored at the
     * moment it fires.
     */
    private OnQueryPurchasesFinishedListener mQueryListener;
    /**
     * Holds the product id of the latest query; it is only read to build that query's product
     * list.
     */
    private String mSku;
    private Activity mActivity;


    public BillingService(Activity activity, OnSetupFinishedListener listener) {
    	mActivity = activity;
    	mSetupListener = listener;

    	// setListener(this) routes the purchase result of every flow launched through this client
    	// into onPurchasesUpdated.
    	mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Setup is asynchronous: the constructor returns before either callback runs, so callers
        // wait for onSetupFinished before querying.
        mBillingClient.startConnection(new BillingClientStateListener() {
    		// セットアップ完了時のレスポンス
    		public void onBillingSetupFinished(BillingResult result) {
    			int code = result.getResponseCode();
    			String message = responseMessage(code);
    			if(code == BillingClient.BillingResponseCode.OK){
    				logDebug("Billing Setup." + message);
					// Only an OK code counts as success; any other code, including codes
					// responseMessage has no case for, goes to onFailed with its raw value.
					mSetupListener.onSetupFinished();
    			} else {
    				logError("Billing Setup." + message);
					mSetupListener.onFailed(code);
    			}
    		}
    		// 接続切断時のレスポンス
    		public void onBillingServiceDisconnected() {
    			// A disconnect is reported through the same onFailed as a failed setup, with
    			// SERVICE_DISCONNECTED as the code, and nothing in this class starts a new
    			// connection.
    			String message = responseMessage(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
    			logDebug("Billing Disconnected." + message);
    			mSetupListener.onFailed(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
    		}
        });
    }

	/**
     * Inappのプロダクト情報を取得し、購入画面を起動する
	 * @param sku String SKU指定
	 * @param listener 購入完了時のリスナー
     */
    public void queryInappProducts(String sku, OnPurchasesFinishedListener listener) {
		// Storing the listener here also decides where later purchase updates and consume or
		// acknowledge results are sent.
		mPurchaseListener = listener;
		mSku = sku;

		// The query holds exactly one product, typed INAPP, so the response concerns only that id.
		ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
		  		QueryProductDetailsParams.Product.newBuilder()
				.setProductId(mSku)
				.setProductType(BillingClient.ProductType.INAPP)
				.build());
		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
				.setProductList(productList)
				.build();

		mBillingClient.queryProductDetailsAsync(
				queryProductDetailsParams,
				new ProductDetailsResponseListener() {
					// If productDetailsList is empty, no flow starts but onSkuAsyncFinished is
					// still called.
					public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList) {
		   				int code = result.getResponseCode();
		   				String message = responseMessage(code);
		   				if(code == BillingClient.BillingResponseCode.OK) {
			   				logDebug("Async productDetails." + message);
			   				// ProductDetailsList情報からlaunch
				    	   for(ProductDetails productDetails : productDetailsList) {
    						    // Stays empty unless a non-empty token is found; for in-app
    						    // products the library returns null offer details, so the loop is
    						    // skipped and the empty token is passed.
    						    String offerToken = "";

    						    // 最初の空でないオファートークンを取得する
    						    if(productDetails.getSubscriptionOfferDetails() != null) {
									// Walks the offers in order and stops at the first non-empty
									// token; if every token is empty, offerToken ends empty as
									// well.
									for (int i = 0; i < productDetails.getSubscriptionOfferDetails().size(); i++) {
	        						    offerToken = productDetails.getSubscriptionOfferDetails().get(i).getOfferToken();
	        						    if (!offerToken.isEmpty()) {
	        						    	break;
	        						    }
    						    	}
    						    }

								ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
										ImmutableList.of(
												BillingFlowParams.ProductDetailsParams.newBuilder()
														// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
														.setProductDetails(productDetails)
														// to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
														// for a list of offers that are available to the user
														.setOfferToken(offerToken)
														.build()
										);
								// One flow is launched per returned product; launchBillingFlow
								// only opens the purchase screen, and its outcome arrives later in
								// onPurchasesUpdated, not here.
								BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
										.setProductDetailsParamsList(productDetailsParamsList)
										.build();

								// Launch the billing flow
								mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
				    	   }

								// Signals only that the detail query finished and the flows were
								// launched; it does not mean anything was bought.
								mPurchaseListener.onSkuAsyncFinished();
		   				} else {
		   					// A failed detail query is reported before any flow starts, so no
		   					// purchase update follows from this call.
		   					logError("Async productDetails." + message);
		   					// ** 通信エラー = Failed SkuList収集
			   				mPurchaseListener.onFailed(code);
		   				}
		   			}
	        });
    }

	/**
     * Subsのプロダクト情報を取得し、購入画面を起動する
	 * @param sku String SKU指定
	 * @param listener 購入完了時のリスナー
     */
    public void querySubsProducts(String sku, OnPurchasesFinishedListener listener) {
		// Same flow as queryInappProducts, but the product is typed SUBS, so
		// getSubscriptionOfferDetails can return offers and the loop below takes the first
		// non-empty token.
		mPurchaseListener = listener;
		mSku = sku;

		ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
		  		QueryProductDetailsParams.Product.newBuilder()
				.setProductId(mSku)
				.setProductType(BillingClient.ProductType.SUBS)
				.build());
		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
				.setProductList(productList)
				.build();

		mBillingClient.queryProductDetailsAsync(
				queryProductDetailsParams,
				new ProductDetailsResponseListener() {
					public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList) {
		   				int code = result.getResponseCode();
		   				String message = responseMessage(code);
		   				if(code == BillingClient.BillingResponseCode.OK) {
			   				logDebug("Async productDetails." + message);
			   				// ProductDetailsList情報からlaunch
							for(ProductDetails productDetails : productDetailsList) {
    						    String offerToken = "";

    						    // 最初の空でないオファートークンを取得する
    						    if(productDetails.getSubscriptionOfferDetails() != null) {
									for (int i = 0; i < productDetails.getSubscriptionOfferDetails().size(); i++) {
	        						    offerToken = productDetails.getSubscriptionOfferDetails().get(i).getOfferToken();
	        						    if (!offerToken.isEmpty()) {
	        						    	break;
	        						    }
    						    	}
    						    }

								ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
										ImmutableList.of(
												BillingFlowParams.ProductDetailsParams.newBuilder()
														// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
														.setProductDetails(productDetails)
														// to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
														// for a list of offers that are available to the user
														.setOfferToken(offerToken)
														.build()
										);
								BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
										.setProductDetailsParamsList(productDetailsParamsList)
										.build();

								// Launch the billing flow
								mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
							}

								mPurchaseListener.onSkuAsyncFinished();
		   				} else {
		   					logError("Async productDetails." + message);
		   					// ** 通信エラー = Failed SkuList収集
			   				mPurchaseListener.onFailed(code);
		   				}
		   			}
	        });
    }

	/**
	 * 購入時のアップデートデータの受け取りリスナー
	 */
	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    		// Called by the client for every flow launched through mBillingClient, because the
    		// constructor registered this object as its listener.
    		String message = responseMessage(result.getResponseCode());
    		// Success needs both an OK code and a non-null list; an OK code with a null list takes
    		// the else branch, so onFailed receives the OK code.
    		if(result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
	            for(Purchase purchase : purchases) {
	                // Each purchase is forwarded separately, so a list of two purchases produces
	                // two onPurchasesUpdateFinished calls; USER_CANCELED and every other non-OK
	                // code land in onFailed.
	                mPurchaseListener.onPurchasesUpdateFinished(purchase);
	            }
	            logDebug("Purchases Update." + message);
	        } else {
	            logError("Purchases Update." + message);
	            // ** 通信エラー　購入失敗
				mPurchaseListener.onFailed(result.getResponseCode());
	        }
	}

    /**
     * 消費アイテム処理
	 * @param purchase Purchase情報
     */
    public void handleConsumePurchase(Purchase purchase) {
    	// Consuming needs only the purchase token, and it lets the same in-app product be bought
    	// again.
    	ConsumeParams params = ConsumeParams.newBuilder()
			.setPurchaseToken(purchase.getPurchaseToken())
			.build();

    	mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
    		public void onConsumeResponse(BillingResult result, String execToken) {
    			int code = result.getResponseCode();
    			String message = responseMessage(code);
    			if(code == BillingClient.BillingResponseCode.OK){
					// The listener receives the Purchase passed in, not the token string the
					// callback returns.
					mPurchaseListener.onConsumeFinished(purchase);
    				logDebug("Consume Purchase." + message);
    			} else {
					mPurchaseListener.onFailed(result.getResponseCode());
    				logError("Consume Purchase." + message);
    			}
    		}
    	});
    }

    /**
     * 非消費アイテム処理
	 * @param purchase Purchase情報
     */
    public void handleNonConsumePurchase(Purchase purchase) {
        // Only a PURCHASED purchase that is not yet acknowledged is acknowledged; pending or
        // already acknowledged purchases return without any callback, so the listener hears
        // nothing for them.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                		new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult result) {
		    			int code = result.getResponseCode();
		    			String message = responseMessage(code);
		    			if(code == BillingClient.BillingResponseCode.OK){
							// A successful acknowledgement is reported through onConsumeFinished,
							// the same method as a consume, so the listener cannot tell the two
							// apart by callback.
							mPurchaseListener.onConsumeFinished(purchase);
		    				logDebug("Acknowledge Purchase." + message);
		    			} else {
							mPurchaseListener.onFailed(result.getResponseCode());
		    				logError("Acknowledge Purchase." + message);
		    			}
					}
				});
            }
        }
    }

	/**
	 * 購入済み inapp Purchases情報を返す
	 */
	public void queryPurchasesInapp(OnQueryPurchasesFinishedListener listener) {
		mQueryListener = listener;
        // Uses the overload taking a product type string, while queryPurchasesSubs builds
        // QueryPurchaseHistoryParams; both deliver PurchaseHistoryRecord lists to the stored
        // listener.
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.ProductType.INAPP, new PurchaseHistoryResponseListener() {
			public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchases) {
				String message = responseMessage(result.getResponseCode());
				if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// The list is passed on as the library gives it, without filtering by product
					// id.
					mQueryListener.onQueryFinished(purchases);
					// 問題なかった場合
					logDebug("INAPP Purchases\u3000Query." + message);
				} else {
					mQueryListener.onFailed(result.getResponseCode());
					// 失敗した場合
					logError("INAPP Purchases\u3000Query." + message);
				}
			}
		});
	}

	/**
	 * 購入済み subs Purchases情報を返す
	 */
	public void queryPurchasesSubs(OnQueryPurchasesFinishedListener listener) {
	   	mQueryListener = listener;
		// Same as queryPurchasesInapp but for the SUBS type, and the result list is passed on
		// unfiltered.
		mBillingClient.queryPurchaseHistoryAsync(
		  		QueryPurchaseHistoryParams.newBuilder()
				.setProductType(BillingClient.ProductType.SUBS)
				.build(),
	    		new PurchaseHistoryResponseListener() {
		public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchases) {
				String message = responseMessage(result.getResponseCode());
	    		if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
	    			mQueryListener.onQueryFinished(purchases);
		   				// 問題なかった場合
		   				logDebug("SUBS Purchases\u3000Query." + message);
		   			} else {
		   				mQueryListener.onFailed(result.getResponseCode());
		   				// 失敗した場合
		   				logError("SUBS Purchases\u3000Query." + message);
		   			}
		   		}
		});
	}

	/**
	 * 購入用サービスとの接続を終了する
	 */
	public void destroy() {
		// The client field is final and nothing here rebuilds it, so call this last.
		mBillingClient.endConnection();
	}

	// マネタイズ制御のログ
	void logDebug(String msg) {
		Log.d(mDebugTag, "Billing Service log: " + msg);
	}

	// マネタイズ制御のログ
	void logError(String msg) {
		Log.e(mDebugTag, "Billing Service error: " + msg);
	}
	// マネタイズ制御のログ
	void logWarn(String msg) {
		Log.w(mDebugTag, "Billing Service warning: " + msg);
	}

	/**
	 * Maps a response code to its constant name for log text. Codes without a case fall to default
	 * and yield an empty string, so the log line then ends right after the period, as in "Billing
	 * Setup.".
	 */
	private String responseMessage(int code){
		String message = "";
		switch (code){
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				message = "BILLING_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				message = "DEVELOPER_ERROR";
				break;
			case BillingClient.BillingResponseCode.ERROR:
				message = "ERROR";
				break;
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				message = "FEATURE_NOT_SUPPORTED";
				break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				message = "ITEM_ALREADY_OWNED";
				break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				message = "ITEM_NOT_OWNED";
				break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				message = "ITEM_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.OK:
				message = "OK";
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				message = "SERVICE_DISCONNECTED";
				break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				message = "SERVICE_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				message = "USER_CANCELED";
				break;
			default:
				break;
		}

		return message;
	}
}
