/*
 * Shows the order payment page in a WebView by POSTing the order form to a purchase URL, and
 * passes the page's JavaScript callbacks back to the caller as activity results. onCreate builds
 * the WebView and its progress bar, registers the "Order" JavaScript bridge, then calls post,
 * which picks the URL from the order's pay type and sends the URL-encoded fields built by
 * getPostData. The bridge's complete, close and error calls are moved onto the main thread by a
 * Handler and reach an OrderWebListener, which either sets an action-tagged RESULT_OK and finishes
 * or shows an error dialog. The order data comes only from the launching Intent's Serializable
 * extra, read again on each getOrderInfo call.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroWebViewClient;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagOrderSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.OrderAccount;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;
import jp.co.lorvevio.android.magazine.vo.OrderOption;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;

/**
 * 注文確認Webビュー表示アクティビティです。
 */
public class OrderWebViewActivity extends FirebaseAppCompatActivity {

	/** ロガー */
	private static final Logger LOGGER = Logger.getLogger(OrderWebViewActivity.class, false);

	/** トラッカー */
	private static final Tracker TRACKER;

	static {
		// アナリティクス
		AsunaroApplication.getInstance();
		// Runs once when the class loads, so every instance of this activity shares one tracker;
		// getInstance is called before getDefaultTracker.
		TRACKER = AsunaroApplication.getDefaultTracker();
	}

	/** 注文情報 */
	public static final String EXTRA_ORDER_INFO = "extra_key_order_info";

	/** Webビュー */
	private WebView mWebView = null;

	/** JSインターフェース */
	private OrderWebJsInterface mJavascriptInterface;

	/** ロードバー */
	private View mBarWrapper;
	/** ロードバー */
	private ProgressBar mBar;

	/**
	 * 注文情報をセットして、インテントを返します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param orderInfo
	 *            親画面から渡されたオーダー情報
	 * @return Intent
	 */
	public static Intent createIntent(Context context, OrderInfo orderInfo) {
		// The order must go in as the EXTRA_ORDER_INFO extra, because getOrderInfo reads it back
		// by that key and every other step needs it.
		Intent intent = new Intent(context, OrderWebViewActivity.class);
		intent.putExtra(EXTRA_ORDER_INFO, orderInfo);
		return intent;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Order matters: the layout must be set before webViewSetting looks up views, mWebView
		// must exist before the bridge is added, and the bridge is added before post loads the
		// page so that the posted page can call Order.
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.match_webview);

		// WEBVIEW設定
		webViewSetting();
		// javascript設定
		javascriptInterfaceSetting();
		// POST
		try {
			// An encoding failure during post becomes an AppException that is shown as an alert
			// with force close set to true.
			post();
		} catch (AppException e) {
			handleError(R.string.ErrMsg, e, true);
		}
	}

	/**
	 * WebView設定
	 */
	private void webViewSetting() {

		// WebView設定
		mWebView = (WebView)findViewById(R.id.match_webview_web);
		// The wrapper is hidden or shown as a whole, while the inner ProgressBar gets the numeric
		// progress in MyWebChromeClient.
		mBarWrapper = findViewById(R.id.match_webview_progressBar);
		mBar = (ProgressBar)findViewById(R.id.match_webview_loadingProgressBar);

		// WEBVIEWCLIENT設定
		mWebView.setWebViewClient(new AsunaroWebViewClient(getApplicationContext()));
		MyWebChromeClient webChromeClient = new MyWebChromeClient();
		mWebView.setWebChromeClient(webChromeClient);
		// A later setCacheMode call in this method replaces this value, so pages load with
		// LOAD_NO_CACHE.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// 設定
		WebSettings webSettings = mWebView.getSettings();
		// ズームコントロールを非表示(画面下部に出てくるプラグイン)
		webSettings.setBuiltInZoomControls(false);
		// javascriptを有効化
		webSettings.setJavaScriptEnabled(true);
		// フォームデータを保存しない
		webSettings.setSaveFormData(false);
		// Geoを有効化
		webSettings.setGeolocationEnabled(true);
		// 画面幅に合わせて表示
		webSettings.setLoadWithOverviewMode(true);
		// Used together with overview mode, so the page is laid out with a wide viewport and then
		// zoomed out to fit the screen width.
		webSettings.setUseWideViewPort(true);
		// キャッシュを使用しない
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	/**
	 * JavascriptInterface設定
	 */
	private void javascriptInterfaceSetting() {
		// call java
		mJavascriptInterface = new OrderWebJsInterface(new OrderWebListener() {

			@Override
			public void onComplete() {
				// Reports completion to the caller with RESULT_OK and the action
				// "action_completed", then closes this screen.
				LOGGER.d("OrderWebViewActivity", "onComplete");
				Intent intent = new Intent();
				intent.setAction("action_completed");
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onClose(int type) {
				LOGGER.d("OrderWebViewActivity", "onClose");
				Intent intent = new Intent();
				// Only type 1 maps to "action_canceled_to_order"; every other value, 0 or negative
				// included, maps to "action_canceled_to_top". Both cases still return RESULT_OK,
				// so the caller tells them apart by the action alone.
				if (type == 1) {
					intent.setAction("action_canceled_to_order");
				} else {
					intent.setAction("action_canceled_to_top");
				}
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onError(final String data) {
				LOGGER.d("OrderWebViewActivity", "onError");
				// Does not finish the activity; the dialog's buttons decide whether to open help
				// or just close.
				showErrorDialog(data);
			}
		});
		// Exposes the bridge to page scripts as the global "Order", so the page calls
		// Order.complete(), Order.close(type) or Order.error(data).
		mWebView.addJavascriptInterface(mJavascriptInterface, "Order");
	}

	/**
	 * {@link OrderWebJsInterface}用リスナーです。
	 */
	private interface OrderWebListener {

		/** 完了 */
		public void onComplete();

		/**
		 * 閉じる
		 * @param type クローズタイプ
		 */
		public void onClose(int type);

		/**
		 * エラー発生
		 * @param data エラーデータ
		 */
		public void onError(String data);
	}

	/**
	 * JSコール用class
	 */
	private class OrderWebJsInterface {
		/** 親画面 */
		private final OrderWebListener mListener;
		/** ハンドラ */
		private final Handler mHandler = new Handler();

		/**
		 * コンストラクタ
		 * @param listener リスナ
		 */
		private OrderWebJsInterface(final OrderWebListener listener) {
			// The Handler field is created with this object, which happens during onCreate on the
			// main thread, so posted runnables run on the main thread.
			mListener = listener;
		}

		/**
		 * 完了(注文画面→決済画面)
		 */
		@JavascriptInterface
		public final void complete() {
			// WebView calls JavaScript interface methods on a background thread, so the work is
			// posted to the main thread before finish or setResult is called.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LOGGER.i("order complete");
					mListener.onComplete();
				}
			});
		}

		/**
		 * 閉じる(決済画面→注文画面on決済画面→TOP)
		 * @param type クローズタイプ
		 */
		@JavascriptInterface
		public final void close(final int type) {
			// The type value is captured and passed on unchanged; mapping it to a result action
			// happens in onClose.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LOGGER.i("order close:" + type);
					mListener.onClose(type);
				}
			});
		}

		/**
		 * エラー(決済画面)
		 * @param data エラー内容
		 */
		@JavascriptInterface
		public final void error(final String data) {
			// The error text is logged, sent to analytics as an error report and passed to errFire
			// before the dialog is shown, so it is recorded even if the user leaves right away.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LOGGER.i("order error:" + data);
					// analytics
					TRACKER.send(Report.error(data));
					// errFire is inherited and takes the raw error text as given by the page.
					errFire(data);
					mListener.onError(data);
				}
			});
		}
	}

	/**
	 * POSTデータ作成
	 * 
	 * @return POSTデータ
	 */
	private String getPostData() {

		// オーダー情報
		OrderInfo orderInfo = getOrderInfo();
		// Throws NullPointerException if the activity was started without the EXTRA_ORDER_INFO
		// extra, since getOrderInfo then returns null.
		OrderAccount orderAccount = orderInfo.getOrderAccount();
		List<OrderAddress> addresses = orderInfo.getOrderAddresses();
		List<OrderProduct> products = orderInfo.getOrderProducts();
		List<OrderOption> orderOptions = orderInfo.getOrderOptions();
		User user = AppUtil.getUser(getApplicationContext());

		final StringBuilder sb = new StringBuilder();

		// アカウントID
		sb.append(getString(R.string.account_id_key));
		sb.append("=");
		// The first pair is written without a leading "&", so every later append can start with
		// "&" and the body never begins with a separator.
		sb.append(user.getAccount().getAccountId());

		// USERTOKEN
		append(sb, R.string.user_token_key, user.getAccount().getUserToken());

		// APPID(アプリID)
		append(sb, R.string.application_id_key, AsunaroUtils.getAsunaroAppId(getApplicationContext()));

		// CUSTOMER_ID
		append(sb, R.string.customer_id_key, getString(R.string.customer_id));

		// LOCALE(言語コード)
		append(sb, R.string.locale_key, AsunaroUtils.getLocaleString(getApplicationContext()));

		// APIVER(APIバージョン)
		append(sb, R.string.api_version_key, getString(R.string.api_version));

		// OS_TYPE(OSタイプ)
		append(sb, R.string.os_type_key, AsunaroUtils.getOsType(getApplicationContext()));

		// Writes the account group's key with an empty value ("key=") as a marker before the
		// account fields; the address and product groups follow the same pattern.
		append(sb, R.string.api_purchase_account_key, "");
		// 数量
		append(sb, R.string.api_purchase_account_qty_total_key, String.valueOf(orderAccount.getPrintQtyTotal()));
		// アカウント合計金額
		append(sb, R.string.api_purchase_account_product_total_key, String.valueOf(orderAccount.getPrintProductTotal()));
		// オプション合計数量
		append(sb, R.string.api_purchase_account_qty_total_op_key, String.valueOf(orderAccount.getOptQtyTotal()));
		// オプション合計金額
		append(sb, R.string.api_purchase_account_product_total_op_key, String.valueOf(orderAccount.getOptProductTotal()));
		// 送料
		append(sb, R.string.api_purchase_account_postage_key, String.valueOf(orderAccount.getPostage()));
		// 配送方法
		append(sb, R.string.api_purchase_account_shipping_type_key,
				String.valueOf(orderAccount.getShipping().getShippingType()));

		// クーポンコード
		if (!CommonUtils.isEmpty(orderAccount.getCouponCode())) {
			// The coupon code, coupon discount and bulk discount are sent only when set, so a zero
			// discount or empty code leaves its key out of the body entirely.
			append(sb, R.string.api_purchase_account_couponcode_key,
					String.valueOf(orderAccount.getCouponCode()));
		}
		// クーポンポイント数
		if (orderAccount.getCouponDiscount() != 0) {
			append(sb, R.string.api_purchase_account_coupon_discount_key,
					String.valueOf(orderAccount.getCouponDiscount()));
		}
		// まとめ割引
		if (orderAccount.getBulkDiscount() != 0) {
			append(sb, R.string.api_purchase_account_bulk_discount_key,
					String.valueOf(orderAccount.getBulkDiscount()));
		}
		// 合計金額
		append(sb, R.string.api_purchase_account_total_key,
				String.valueOf(String.valueOf(orderAccount.getTotal())));

		// 配送先別フラグ
		boolean isAnotherDelivery = addresses.size() != 1;

		// 住所1
		OrderAddress address;
		// At least one address is required; an empty list throws IndexOutOfBoundsException here.
		// With one address the flag is sent as 0 and only this block is written; with two or more
		// it is sent as 1 and only the second address is added as address2, any further ones being
		// skipped.
		address = addresses.get(0);
		// 国内フラグ
		int domesticFlag = address.getOrderCountry().getDomesticFlag();

		append(sb, R.string.api_purchase_address_key, "");
		// 配送先別フラグ(別の配送先がある場合は1)
		append(sb, R.string.api_purchase_address_same_as_owner_key, isAnotherDelivery ? String.valueOf(1) : String.valueOf(0));
		// 名前
		append(sb, R.string.api_purchase_address_name_key, getnameWithHonorificTitle(address));
		// 郵便番号
		append(sb, R.string.api_purchase_address_zip_key, address.getZip());
		// 都道府県
		append(sb, R.string.api_purchase_address_prefecture_key, address.getAddress1());
		// 市区町村
		append(sb, R.string.api_purchase_address_city_key, address.getAddress2());
		// 番地
		append(sb, R.string.api_purchase_address_address_key, address.getAddress3());
		// 省略可能
		if (!CommonUtils.isNull(address.getAddress4())) {
			// 建物名
			append(sb, R.string.api_purchase_address_building_key, address.getAddress4());
		}
		// 電話番号
		append(sb, R.string.api_purchase_address_phone_key, getPhoneNumber(domesticFlag, address));
		// メールアドレス
		append(sb, R.string.api_purchase_address_email_key, address.getEmail());
		// 国ID
		append(sb, R.string.api_purchase_address_country_id_key, String.valueOf(address.getOrderCountry().getCountryId()));
		// 国名
		append(sb, R.string.api_purchase_address_country_name_key, address.getOrderCountry().getCountryName());
		// 国フラグ
		append(sb, R.string.api_purchase_address_domestic_flag_key, String.valueOf(domesticFlag));
		// 配信希望フラグ
		append(sb, R.string.api_purchase_address_melmaga_receive_flag_key,
				address.getMelmagaReceiveFlag() ? "1" : "0");

		// address2
		if (isAnotherDelivery) {
			// Unlike the first address, the second address sends no email or newsletter flag.
			address = addresses.get(1);
			// 国内フラグ
			int domesticFlag2 = address.getOrderCountry().getDomesticFlag();

			append(sb, R.string.api_purchase_address2_key, "");
			// 名前
			append(sb, R.string.api_purchase_address2_name_key, getnameWithHonorificTitle(address));
			// 郵便番号
			append(sb, R.string.api_purchase_address2_zip_key, address.getZip());
			// 都道府県
			append(sb, R.string.api_purchase_address2_prefecture_key, address.getAddress1());
			// 市区町村
			append(sb, R.string.api_purchase_address2_city_key, address.getAddress2());
			// 番地
			append(sb, R.string.api_purchase_address2_address_key, address.getAddress3());
			// 省略可能
			if (!CommonUtils.isNull(address.getAddress4())) {
				// 建物名
				append(sb, R.string.api_purchase_address2_building_key, address.getAddress4());
			}
			// 電話番号
			append(sb, R.string.api_purchase_address2_phone_key, getPhoneNumber(domesticFlag2, address));
			// 国ID
			append(sb, R.string.api_purchase_address2_country_id_key, String.valueOf(address.getOrderCountry().getCountryId()));
			// 国名
			append(sb, R.string.api_purchase_address2_country_name_key, address.getOrderCountry().getCountryName());
			// 国フラグ
			append(sb, R.string.api_purchase_address2_domestic_flag_key, String.valueOf(domesticFlag2));
		}

		append(sb, R.string.api_purchase_productlist_key, "");
		for (int i = 0; i < products.size(); i++) {
			// Indexed keys come from format resources filled with the zero-based position, so two
			// products give two sets of product keys, one for index 0 and one for index 1, each
			// with its own empty-valued marker.
			append(sb, R.string.api_purchase_productlist_product_key, i, "");
			OrderProduct product = products.get(i);
			// 商品ID(number)
			append(sb, R.string.api_purchase_productlist_product_id_key, i, product.getPrintProductId());
			// 商品代金(number)
			append(sb, R.string.api_purchase_productlist_price_key, i, String.valueOf(product.getPrice()));
			// 購入数量(number)
			append(sb, R.string.api_purchase_productlist_qty_key, i, String.valueOf(product.getQty()));
			// 電子BOOKのID(number)
			append(sb, R.string.api_purchase_productlist_id_key, i, String.valueOf(product.getPrintBookId()));
			// ロイヤリティが有効時のみ
			if (product.hasRoyaltyData()) {
				// ロイヤリティID(number)
				append(sb, R.string.api_purchase_productlist_royalty_id_key, i, String.valueOf(product.getRoyaltyId()));
				// ロイヤリティ(number)
				append(sb, R.string.api_purchase_productlist_royalty_key, i, String.valueOf(product.getRoyalty()));
			}
		}

		// A null or empty option list leaves out the whole option section, marker included.
		if (!CommonUtils.isNull(orderOptions) && !orderOptions.isEmpty()) {
			append(sb, R.string.api_purchase_op_productlist_key, "");
			for (int i = 0; i < orderOptions.size(); i++) {
				append(sb, R.string.api_purchase_op_productlist_opproduct_key, i, "");
				OrderOption option = orderOptions.get(i);
				// 商品ID(number)
				append(sb, R.string.api_purchase_op_productlist_product_id_key, i, option.getProductId());
				// 商品代金(number)
				append(sb, R.string.api_purchase_op_productlist_price_key, i, String.valueOf(option.getPrice()));
				// 購入数量(number)
				append(sb, R.string.api_purchase_op_productlist_qty_key, i, String.valueOf(option.getQty()));
			}
		}
		// Logs only the length, so the user token and address fields in the body do not reach the
		// log.
		LOGGER.d("OrderWebViewActivity", "getPostData() postData length: " + sb.length());
		return sb.toString();
	}

	/**
	 * URLエンコードしてStringBuilderにappendします。
	 * 
	 * @param sb
	 *            StringBuilder
	 * @param keyId
	 *            キーID
	 * @param value
	 *            値
	 */
	private void append(StringBuilder sb, int keyId, String value) {
		// Each value goes through encode before it is appended, so separators inside values do not
		// break the key=value&... format.
		sb.append("&");
		sb.append(this.getString(keyId));
		sb.append("=");
		sb.append(encode(value));
	}

	/**
	 * URLエンコードしてStringBuilderにappendします。
	 * 
	 * @param sb
	 *            StringBuilder
	 * @param keyId
	 *            キーID
	 * @param index
	 *            インデックス
	 * @param value
	 *            値
	 */
	private void append(StringBuilder sb, int keyId, int index, String value) {
		sb.append("&");
		// getString with an argument formats the resource string with the index, which is how each
		// item in a list gets distinct key names.
		sb.append(this.getString(keyId, index));
		sb.append("=");
		sb.append(encode(value));
	}

	/**
	 * テキストをエンコードします。
	 * 
	 * @param value
	 *            テキスト
	 * @return エンコード後のテキスト
	 */
	private String encode(final String value) {
		// All field encoding is delegated to AppUtil.encodeText; getPostData only concatenates the
		// results.
		return AppUtil.encodeText(value);
	}

	/**
	 * 敬称を付け加えた名前を返します。
	 * 
	 * @param address
	 *            住所情報
	 * @return 敬称を付け加えた名前
	 */
	private String getnameWithHonorificTitle(OrderAddress address) {

		// 性別
		int gender = address.getGender();

		// 氏名
		String name = address.getName();
		// Gender 1 and 2 put the S1703 or S1704 string in front of the name; any other value
		// returns the name unchanged.
		if (gender == 1) {
			// 男性
			name = this.getString(R.string.S1703) + name;
		} else if (gender == 2) {
			// 女性
			name = this.getString(R.string.S1704) + name;
		}
		return name;
	}

	/**
	 * 電話番号を返します。
	 * 
	 * @param domesticFlag
	 *            国内フラグ
	 * @param address
	 *            住所情報
	 * @return 電話番号
	 */
	private String getPhoneNumber(int domesticFlag, OrderAddress address) {
		String sendPhone;
		// With domestic flag 1 only phone0 is sent; any other flag joins all three parts with
		// hyphens, giving for example "81-3-1234" from parts "81", "3" and "1234".
		if (domesticFlag == 1) {
			// 日本国内
			sendPhone = address.getPhone0();
		} else {
			// String concatenation turns a null part into the text "null" rather than failing.
			sendPhone = address.getPhone0() + "-" + address.getPhone1() + "-" + address.getPhone2();
		}
		return sendPhone;
	}

	/**
	 * 決済URLへPOST通知します。
	 * @throws AppException
	 *             アプリケーション例外
	 */
	private void post() throws AppException {

		// 決済URL
		String purchaseUrl = ServerUriFactory.getString(
				AppSettings.getString(getApplicationContext(), R.string.root_uri_key),
				getUrl());

		// PostData設定
		try {
			// postUrl sends the bytes as the POST body of the request, so the body is encoded as
			// UTF-8 to match the percent-encoded values.
			mWebView.postUrl(purchaseUrl, getPostData().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Caught in onCreate, where it becomes an alert that closes the screen.
			throw new AppException(ErrorCode.E010501);
		}
	}

	/**
	 * 支払い方によってURLを変更します。
	 * 
	 * @return 決済URLのパス
	 */
	private String getUrl() {
		OrderInfo orderInfo = getOrderInfo();
		final String url;
		// Only PayPal orders use the separate PayPal purchase path; every other pay type falls
		// back to the default purchase path.
		if (orderInfo.getPayType() == MagOrderSettings.PayType.PAYPAL) {
			url = AppSettings.getString(getApplicationContext(), R.string.api_purchase_paypal);
		} else {
			url = AppSettings.getString(getApplicationContext(), R.string.api_purchase);
		}
		return url;
	}

	/**
	 * 注文情報を返します。
	 * 
	 * @return 注文情報
	 */
	private OrderInfo getOrderInfo() {
		// Deserialized again on each call, so getUrl and getPostData each get their own object,
		// and the result is null when the extra is absent.
		return (OrderInfo)getIntent().getSerializableExtra(EXTRA_ORDER_INFO);
	}

	/**
	 * WebChromeClient
	 */
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// Grants the request for any origin without retaining it, so the page may be asked
			// again next time.
			callback.invoke(origin, true, false);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			mBar.setProgress(newProgress);
			// With a maximum of 100, progress 60 keeps the wrapper visible and progress 100 hides
			// it; each callback resets visibility, so a new load shows the bar again.
			if (newProgress >= mBar.getMax()) {
				mBarWrapper.setVisibility(View.GONE);
			} else {
				mBarWrapper.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * エラーダイアログを表示します。
	 */
	private void showErrorDialog(String data) {
		// The page's error text is put into the S1706 message; the dialog cannot be dismissed by
		// back or an outside tap, so one of its two buttons must close the screen.
		new MaterialDialog.Builder(this)
				.title(R.string.InfoDialogTitle)
				.content(getString(R.string.S1706, data))
				.positiveText(R.string.S1707)
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction arg1) {
						//　支払い方法ヘルプへ
						browseHp(getString(R.string.magsinc_jp_help_payment_url));

						finish();
					}
				})
				.negativeText(R.string.Back)
				.onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog arg0, DialogAction arg1) {
						// 画面を閉じる
						finish();
					}
				})
				.cancelable(false)
				.show();
	}

	/**
	 * 注文の中止ダイアログを表示します。
	 */
	private void showBackDialog() {
		// Asked instead of leaving at once, because back would otherwise abandon the payment page
		// in mid-flow.
		new MaterialDialog.Builder(this)
				.title(R.string.InfoDialogTitle)
				.content(R.string.S1705)
				.positiveText(R.string.Yes)
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction arg1) {
						// Finishes without calling setResult, so the caller gets the default
						// RESULT_CANCELED and no action.
						finish();
					}
				})
				.negativeText(R.string.No)
				.cancelable(false)
				.show();
	}

	/**
	 * Hpを表示します。
	 * @param url url
	 */
	private void browseHp(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// Starts the browser as a new task so that it stays open after this activity finishes
		// right after the call.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected final void onResume() {
		// Adds nothing beyond the superclass behavior.
		super.onResume();
	}

	@Override
	public final void onBackPressed() {
		// Does not call super, so the back key never closes the screen directly; it always goes
		// through the confirmation dialog.
		showBackDialog();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action-bar home button skips the confirmation dialog, logs a move-back event and
		// goes straight to the home screen.
		if (id == android.R.id.home) {
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_ORDER_WEB, Action.MOVE_TO_BACK,
					"アクションバー"));
			AppUtil.backToHome(this);
		}
		// Returns true for every item, including ones not handled here, so no menu item falls
		// through to the superclass.
		return true;
	}

	/**
	 * エラーを処理します。
	 *
	 * @param resId
	 *            エラーコードがない時の代替文言のリソースID
	 * @param e
	 *            アプリケーション例外
	 * @param isForceClose
	 *            強制終了するかどうか
	 */
	private void handleError(int resId, BaseAppException e, boolean isForceClose) {
		// Shows the alert first, then records the exception in analytics and passes it to the
		// inherited errFire.
		AppUtil.showAlertDialog(this, getString(resId), e, isForceClose);
		// カスタムディメンション
		TRACKER.send(Report.exception(e));
		// 個別利用
		errFire(e);
	}
}
