/*
 * Hosts a WebView and gives callers loadUrl, postUrl and back on top of it. Each time the view is
 * created, any earlier WebView is torn down and the new one is set up. Setup turns on JavaScript
 * and geolocation, sizes the page cache by the device memory class, and installs the clients, a
 * download handler and a JavaScript bridge. loadUrl and postUrl call the listener's
 * onStartReading, and the chrome client calls onEndReading when progress reaches the bar's
 * maximum. MyWebViewClient keeps http and https links inside the WebView unless the query carries
 * external=1, and sends other links out as VIEW intents. onReceivedError records a failed load,
 * and when that URL next starts or finishes, a bundled error page replaces it.
 */
package jp.co.lorvevio.android.lib.asunaro.app.fragment;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.ActivityStatus;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.AndroidAppsUtils;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * ウェブビューを表示するフラグメントです。
 */
public class WebviewFragment extends Fragment {

	/** ログ */
	private static final Logger logger = Logger.getLogger(ActivityStatus.class, false);

	/** URL読み込み */
	public static final String EXTRA_URL_TO_LOAD = "url_to_load";
	/** POST時のパラメータ */
	public static final String EXTRA_POST_PARAMETER = "post_parameter";

	/** 外部に遷移させるためのパラメータ */
	private static final String EXTERNAL_PARAMETER = "external";

	/** 外部に遷移させるパラメータの状態(1:外部に遷移させる) */
	private static final String IS_EXTERNAL = "1";

	/** 「その他エラー」HTMLファイル */
	private static final String OTHER_ERROR_HTML_PATH = "html/error/other_error.html";
	/** 「画面がタイムアウトしました」HTMLファイル */
	private static final String TIMEOUT_ERROR_HTML_PATH = "html/error/timeout_error.html";

	/** WebView */
	private WebView mWebView;

	/** リスナ */
	private WebviewFragmentListener mListener;

	/** プログレスバー */
	private ProgressBar mBar;

	/** 読み込み失敗したURL */
	private String mFailingUrl = "";
	/** 読み込み失敗時のエラー文字列 */
	private String mFailingDescription = "";
	/** 読み込み失敗時のエラーコード */
	private int mFailingErrorCode = 0;

	/** ページキャッシュ数（端末RAMがPAGECASH_LOW_MEMORY以下の場合は1が使用される） */
	public static final int PAGECASH_NUM = 5;

	/** RAMが少ないと判定する端末のメモリクラス(MB) */
	public static final int PAGECASH_LOW_MEMORY = 16;

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The fragment instance can outlive its view. A WebView left from an earlier view is stopped,
	 * detached from its clients and destroyed before the new one is looked up. setWebView needs
	 * mWebView, mBar and getActivity() to be available.
	 */
	@Override public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// ビューの生成
		View v = inflater.inflate(R.layout.fragment_webview, container, false);

		// 以前のWebViewが残っている場合は破棄
		if (!CommonUtils.isNull(mWebView)) {
			mWebView.stopLoading();
			mWebView.setWebViewClient(null);
			mWebView.setWebChromeClient(null);
			mWebView.destroy();
		}

		// WebViewインスタンス生成
		mWebView = (WebView)v.findViewById(R.id.fragment_webview);
		mBar = (ProgressBar)v.findViewById(R.id.fragment_progressBar);
		setWebView();

		return v;
	}

	/**
	 * Clients are removed before destroy() so no later callback reaches this fragment. Setting the
	 * field to null also makes a later onCreateView skip its teardown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (!CommonUtils.isNull(mWebView)) {
			mWebView.stopLoading();
			mWebView.setWebViewClient(null);
			mWebView.setWebChromeClient(null);
			mWebView.destroy();
			mWebView = null;
		}
	}

	/**
	 * 戻る
	 *
	 * @return 次がない場合はfalse
	 */
	public final boolean back() {

		// Returns false when there is no history, so the caller can handle the back press itself.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} else {
			return false;
		}

	}

	/**
	 * URLの読み込み
	 *
	 * @param url
	 *            　URL
	 */
	public final void loadUrl(final String url) {
		logger.d("URLを読み込み: " + url);
		// Internal link loads and error pages also go through this method, so each of them fires
		// onStartReading as well.
		mWebView.loadUrl(url);

		if (!CommonUtils.isNull(mListener)) {
			mListener.onStartReading();
		}
	}

	/**
	 * 指定したURLをPOSTで読み込ませます。
	 *
	 * @param url
	 *            URL
	 * @param postParameter
	 *            送るパラメータ
	 */
	public final void postUrl(final String url, final String postParameter) {
		logger.d("URLロード： " + url);
		logger.d("parameters： " + postParameter);
		// 送るパラメータが空の場合「""」を設定
		String param = postParameter;
		// A null parameter is posted as an empty body. getBytes() encodes with the platform
		// default charset.
		if(CommonUtils.isNull(param)) {
			param = "";
		}
		mWebView.postUrl(url, param.getBytes());

		if (!CommonUtils.isNull(mListener)) {
			mListener.onStartReading();
		}
	}

	/**
	 * WebView設定
	 */
	private void setWebView() {

		// WebViewClientの設定
		mWebView.setWebViewClient(new MyWebViewClient());

		mWebView.setWebChromeClient(new MyWebChromeClient());

		// キャッシュの使用設定
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// These settings turn on JavaScript, geolocation and wide-viewport overview layout, and
		// turn off zoom controls and saved form data.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setGeolocationEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		setPageCacheCapacity(webSettings);

		// ダウンロードリスナ
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url,
					String userAgent,
					String contentDisposition,
					String mimetype, long contentLength) {
				logger.d("ダウンロード開始" + " url: " + url
						+ "mimetype: " + mimetype);

				// First tries an app that handles both the URL and its MIME type. If none
				// resolves, a plain VIEW intent for the URL is tried, and a missing handler is
				// only logged.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				boolean bResolveActivity = getActivity().getPackageManager()
						.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;

				//アプリが見つかれば開く
				if (bResolveActivity) {
					startActivity(intent);
				} else {
					// その他の方法でURLを開く
					Intent openIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					try {
						startActivity(openIntent);
					} catch (ActivityNotFoundException e) {
						logger.d("表示できるアプリがありません url: " + url);
					}
				}

				logger.d("ダウンロード終了");
			}
		});

		// JS連携オブジェクトの登録
		mWebView.addJavascriptInterface(new WebViewJsObject(getActivity().getApplication()),
				WebViewJsObject.OBJECT_NAME);

	}

	/**
	 * ページキャッシュを設定　端末のRAMに応じて設値を変更
	 *
	 * @param webSettings Webviewのseetings
	 *
	 */
	private void setPageCacheCapacity(final WebSettings webSettings) {

		// 現在の端末のRAMサイズを取得
		final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryClass gives the per-app heap limit in MB. For example, 16 gives a capacity of
		// 1, and 32 keeps PAGECASH_NUM (5).
		final int memClass = activityManager.getMemoryClass();

		int pageCacheCapacity = PAGECASH_NUM;
		if (memClass <= PAGECASH_LOW_MEMORY) {
			// RAMが16MB以下の場合 1ページのみキャッシュ
			pageCacheCapacity = 1;
		}

		// The method is looked up by reflection on the runtime class only, because
		// getDeclaredMethod does not search superclasses. If it is absent or fails, the stack
		// trace is printed and the WebView keeps its own cache setting.
		try {
			Method m = webSettings.getClass().getDeclaredMethod("setPageCacheCapacity", int.class);
			m.setAccessible(true);
			m.invoke(webSettings, pageCacheCapacity);
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * WebViewを取得
	 *
	 * @return WebView
	 */
	public final WebView getmWebView() {
		// Returns null after onDestroy.
		return mWebView;
	}

	/**
	 * WebViewClientを設定
	 *
	 * @param client WebViewClient
	 */
	public final void setWebViewClient(final WebViewClient client) {
		// Replaces the default MyWebViewClient. After this call, external-link handling and error
		// pages no longer apply.
		mWebView.setWebViewClient(null);
		mWebView.setWebViewClient(client);
	}

	/**
	 * URLのパラメータを入れたBundleを返す。 URLがnullの場合も可。
	 *
	 * @param url
	 *            URL
	 * @return URLのパラメータを入れたBundle
	 */
	public static Bundle parameterToBundle(final String url) {
		Bundle bundle = new Bundle();
		if (!CommonUtils.isEmpty(url)) {
			String[] list1 = url.split("\\?", -1);
			String[] list2 = new String[0];
			if (list1.length > 1) {
				list2 = list1[1].split("&", -1);
			}
			for (int i = 0; i < list2.length; i++) {
				String word = list2[i];
				String[] val = word.split("=", 2);

				if (val.length > 1) {
					bundle.putString(val[0], val[1]);
				} else {
					bundle.putString(val[0], "");
				}
			}
		}

		return bundle;
	}

	/**
	 * 画面が読み込み中かどうかを判定するためのListenerを設定
	 *
	 * @param listener
	 *            リスナ
	 */
	public final void setListener(final WebviewFragmentListener listener) {
		// A null listener turns off both notifications, because every call site checks for null.
		mListener = listener;
	}

	/**
	 * WebViewClient
	 */
	public class MyWebViewClient extends WebViewClient {
		/**
		 * Returns true once the link has been handled here or handed to another app. It returns
		 * false only when no activity accepts the external intent, which leaves the WebView to
		 * load the URL itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Intent intent;
			String schem = Uri.parse(url).getScheme();

			// http or https
			if ((schem.equals("http") || schem.equals("https")) && !isExternal(url)) {
				// This goes through the fragment's loadUrl, so in-app navigation also notifies the
				// listener.
				loadUrl(url);
			} else {
				// 外部ページへの遷移時にexternalパラメータが入っているものはexternalを削除したURLを遷移先とする
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(removeParameter(url)));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					// Intent発行
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
			return true;
		}

		/**
		 * external判定
		 *
		 * @param url URL
		 * @return external判定結果
		 */
		private boolean isExternal(final String url) {
			// bundleを取得
			Bundle bundle = parameterToBundle(url);

			// external取得
			String external = "";
			// Only the exact value "1" counts. A missing parameter or a value such as "0" keeps
			// the link inside the WebView.
			if (!CommonUtils.isNull(bundle) && bundle.containsKey(EXTERNAL_PARAMETER)) {
				external = bundle.getString(EXTERNAL_PARAMETER);
			}

			// 接頭辞なし = アプリ内遷移
			return IS_EXTERNAL.equals(external);
		}

		/**
		 * 指定したパラメータを消したurlを返却します。
		 * @param url  URL
		 * @return 削除されたURL
		 */
		private String removeParameter(final String url) {
			// Picks which separator to remove with the parameter. For "h?a=1&external=1", the '&'
			// sits just before it, giving "h?a=1". For "h?external=1&a=1", a '&' follows it,
			// giving "h?a=1". Otherwise "?external=1" is removed. replace() removes every
			// occurrence of the chosen text.
			String retUrl = "";

			int langNum = url.indexOf("external=1");
			int prevNum = url.lastIndexOf("&", langNum);
			int nextNum = url.indexOf("&", langNum);

			// &external=1の場合
			if (prevNum == langNum - 1) {
				retUrl = url.replace("&" + "external=1", "");

			// external=1&の場合
			} else if (nextNum == langNum + "external=1".length()) {
				retUrl = url.replace("external=1" + "&", "");

			// ?external=1の場合
			} else {
				retUrl = url.replace("?" + "external=1", "");
			}

			return retUrl;
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// onReceivedError has stored the failing URL. When that URL starts loading again, or
			// finishes, the error page is shown in its place.
			if (mFailingUrl.equals(url)) {
				showErrorPage();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			if (mFailingUrl.equals(url)){
				showErrorPage();
			}
			super.onPageFinished(view, url);
		}

		// エラーの時に出力するページを選択して値をリセットする
		private void showErrorPage() {
			// Stops the failed load, loads the asset page chosen from the stored code, and then
			// clears the stored failure. A later start or finish of the same URL is then handled
			// normally instead of showing the error again.
			mWebView.stopLoading();

			// 失敗原因のエラーコードごとに出力するページを変える
			String path;
			// Only ERROR_TIMEOUT gets the timeout page. Every other code, including 0, gets the
			// generic page.
			switch (mFailingErrorCode) {
			case WebViewClient.ERROR_TIMEOUT:
				// タイムアウト
				path = TIMEOUT_ERROR_HTML_PATH;
				break;

			default:
				// その他のエラー
				path = OTHER_ERROR_HTML_PATH;
				break;
			}

			//エラーページを読み込む
			loadUrl("file:///android_asset/" + path);

			//読み込み失敗の原因をリセット
			mFailingErrorCode = 0;
			mFailingDescription = "";
			mFailingUrl = "";
		}

		/**
		 * This only records the failure, and the last error received wins. The error page is shown
		 * later from onPageStarted or onPageFinished.
		 */
		@Override
		public void onReceivedError(final WebView view,
				final int errorCode, final String description,
				final String failingUrl) {
			//読み込み失敗の原因を取得
			mFailingErrorCode = errorCode;
			mFailingUrl = failingUrl;
			mFailingDescription = description;

			super.onReceivedError(view, errorCode, description,
					failingUrl);
		}
	}

	/**
	 * WebChromeClient
	 */
	private class MyWebChromeClient extends WebChromeClient {
		/**
		 * geolocationの表示を許可する.
		 *
		 * @param origin
		 *            取得元.
		 * @param callback
		 *            コールバックシンターフェース.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// Every requesting origin is granted location access without asking the user.
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// 位置情報使用を許可する。なお、第二引数がtrueだとアプリ内で許可状態が維持される
			callback.invoke(origin, true, false);
			return;
		}

		/**
		 * プログレスバーを更新
		 */
		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {

			// onEndReading runs whenever a progress report reaches the bar's maximum. Any lower
			// value shows the bar again.
			mBar.setProgress(newProgress);

			if (newProgress >= mBar.getMax()) {
				mBar.setVisibility(View.GONE);
				// プログレスバーが最大値の時、かつ、リスナが存在する場合、リスナの呼び出し
				if (!CommonUtils.isNull(mListener)) {
					mListener.onEndReading();
				}
			} else {
				mBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * WebViewJs連携オブジェクト
	 * WebViewContents用のJs連携オブジェクト
	 */
	private class WebViewJsObject {
		/**
		 * Holds the application context passed in from setWebView. It is used only for the app
		 * name and version lookups.
		 */
		private final Context mContext;
		// WebViewからアクセスするときの名前
		public static final String OBJECT_NAME = "WebViewJs";

		/**
		 * コンストラクタ
		 *
		 * @param context  当Activityの親Context
		 */
		public WebViewJsObject(final Context context) {
			mContext = context;
		}

		/**
		 *アプリの名前とバージョンを返す.
		 *
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public String getAppNameAndVersion() {
			// Both values come from the application context. They are joined as "<name>
			// ver<version>".
			String appName = AndroidAppsUtils.getAppName(mContext);
			String appVersion = AndroidAppsUtils.getAppVersion(mContext);
			String result = appName + " ver" + appVersion;
			logger.d("AppName&Version: " + result);
			return result;
		}

		/**
		 * string.xmlに定義された任意の文字列をdefaultロケールの現在の言語に合わせて取得する
		 *
		 * @param stringName	string.xmlで定義された文字列name属性
		 * @return				string.xmlで定義された該当の文字列
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public String getString(final String stringName){
			// Resolves a string resource by its name in this app's package, using the fragment's
			// resources rather than mContext. An unknown name gives id 0, and null is returned to
			// JavaScript.
			Resources resource = getResources();
			Context context = getActivity();
			int id = resource.getIdentifier(stringName, "string", context.getPackageName());
			String result = id == 0 ? null : resource.getString(id);

			logger.d("string: " + stringName + "=" + result);

			return result;
		 }
	}

	/**
	 * 画面が読み込み中かどうかを判定するためのListener
	 */
	public interface WebviewFragmentListener {
		/**
		 * 読み込み開始時の処理
		 */
		void onStartReading();
		/**
		 * 読み込み完了時の処理
		 */
		void onEndReading();
	}
}
