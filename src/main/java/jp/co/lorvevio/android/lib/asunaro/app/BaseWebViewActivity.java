/*
 * Hosts a WebView that loads the URL passed in the launching Intent, using GET, or POST when a
 * post parameter string is present. onCreate inflates the layout, binds the WebView and progress
 * bar, configures settings and clients through setWebView, and only then loads. Every later
 * navigation passes through MyWebViewClient, which keeps http and https pages in the view and
 * hands other schemes, and links tagged external=1, to other apps. The back key walks WebView
 * history before leaving the screen, and onDestroy tears the WebView down and nulls the field.
 * Subclasses supply only the text appended to the user agent.
 */
package jp.co.lorvevio.android.lib.asunaro.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.AndroidAppsUtils;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * WebViewを使う場合に利用
 * 
 * 戻るキーが押下されたときhistoryがあればhistoryに従っていきます onCreate時に渡される
 * intentのURL_TO_LOADに指定されたURLを読み込みます
 */
public abstract class BaseWebViewActivity extends Activity {
	/**
	 * URL読み込み文字列を取得するための<pre>Intent</pre>のキー文字列.
	 */
	public static final String EXTRA_URL_TO_LOAD = "url_to_load";
	/**
	 * URLのPostパラメータ文字列を取得するための<pre>Intent</pre>のキー文字列.
	 */
	public static final String EXTRA_POST_PARAMETER = "post_parameter";
	
	/**
	 * Query parameter name read by isExternal and stripped by removeParameter; a link whose query
	 * carries external=1 is opened outside this WebView.
	 */
	private static final String EXTERNAL_PARAMETER = "external";
	/**
	 * 外部に飛ばすか否か
	 */
	private static final String IS_EXTERNAL = "1";
	
	/**
	 * ログオブジェクト
	 */
	private static final Logger logger = Logger.getLogger(ActivityStatus.class, false);
	
	/** クローズメニュー */
	private static final int MENU_CLOSE = Menu.NONE;
	
	/**
	 * Memory class threshold, in megabytes as returned by ActivityManager.getMemoryClass, above
	 * which PAGECASH_NUM pages are cached instead of one.
	 */
	public static final int PAGECASH_LOW_MEMORY = 16;
	public static final int PAGECASH_NUM = 5;
	
	private WebView mWebView;		// WebView
	private View mBarWrapper;		// WebView プログレスバーの外枠
	private ProgressBar mBar;		// WebView プログレスバー
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Intentデータ抽出
		final String mUrl = getIntent().getStringExtra(EXTRA_URL_TO_LOAD);
		final String mParameters = getIntent().getStringExtra(EXTRA_POST_PARAMETER);
		
		// 画面デザイン設定
		setContentView(R.layout.asunaro_activity_web_view);
		
		// WebView設定
		mWebView = (WebView) findViewById(R.id.lorvevio_lib_webview);
		mBarWrapper = findViewById(R.id.lorvevio_lib_webview_progressBar);
		mBar = (ProgressBar) findViewById(R.id.lorvevio_lib_webview_loadingProgressBar);
		// Settings are applied before the first load below so the clients, JavaScript, user agent
		// and script object are already in place for the initial page.
		setWebView();
		
		// URL読み込み
		if (CommonUtils.isEmpty(mParameters)) {
			// A missing or empty post parameter means a plain GET of the Intent URL.
			loadUrl(mUrl);
		} else {
			// Otherwise the parameter string becomes the POST body for the same URL.
			postUrl(mUrl, mParameters);
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Guarded because the field is nulled once torn down; the clients are detached before
		// destroy so no further page callbacks reach this Activity.
		if (!CommonUtils.isNull(mWebView)) {
			mWebView.stopLoading();
			mWebView.setWebViewClient(null);
			mWebView.setWebChromeClient(null);
			mWebView.destroy();
			mWebView = null;
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// WebViewの状態を保存する
		mWebView.saveState(outState);
    }
    
	/* (非 Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onCreate has already loaded the Intent URL, so restoreState brings the
		// saved history back over that fresh load.
		super.onRestoreInstanceState(savedInstanceState);

		// WebViewの状態を復元する
		mWebView.restoreState(savedInstanceState);
    }
    
	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// Final, so subclasses cannot change key handling; only key-down events are examined, and
		// every other action falls through to the default dispatch.
		switch (event.getAction()) {
		
		case KeyEvent.ACTION_DOWN: {
			switch (event.getKeyCode()) {
			
			case KeyEvent.KEYCODE_BACK: {
				// With history, Back steps back inside the page and consumes the event; with none
				// it falls through, so the Activity finishes as usual.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
					return true;
				}
				break;
			}

			case KeyEvent.KEYCODE_SEARCH: {
				// Search key presses are consumed here and never reach the Activity.
				return true;
			}
			
			default: {
				break;
			}
			
			}
			break;
		}

		default: {
			break;
		}

		}
		 return super.dispatchKeyEvent(event);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Single close item whose id is Menu.NONE, which onOptionsItemSelected matches.
		MenuItem item = menu.add(Menu.NONE, MENU_CLOSE, Menu.NONE, getResources().getString(R.string.asunaro_web_01));
		item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case MENU_CLOSE: {
    		// The close item ends the Activity; any other id goes to the default handling.
    		finish();
    		break;
    	}
    	default: {
    		return super.onOptionsItemSelected(item);
    	}
    	}
		return true;
	}

	/**
	 * URLを読み込む
	 * 
	 * @param url 読み込むURL
	 */
	private void loadUrl(String url) {
		logger.d("URLを読み込み: " + url);
		mWebView.loadUrl(url);
	}

	/**
	 * URLをPostする
	 * 
	 * @param url 読み込むURL
	 * @param parameters URLのパラメーター
	 */
	private void postUrl(String url, String parameters) {
		
		logger.d("URLロード： " + url);
		logger.d("parameters： " + parameters);
		
		// パラメーターチェック
		if (CommonUtils.isNull(parameters)) {
			// A null string becomes an empty body so getBytes has something to encode.
			parameters = "";
		}
		// The string is sent as given, encoded by String.getBytes with the platform default
		// charset; no form encoding is applied here.
		mWebView.postUrl(url, parameters.getBytes());
	}

	/**
	 * WEBVIEW設定
	 */
	private void setWebView() {
		
		// WebViewを設定
		mWebView.setWebViewClient(new MyWebViewClient());
		// The chrome client drives the progress bar and answers geolocation prompts.
		mWebView.setWebChromeClient(new MyWebChromeClient()); // プログレスバーリスナー設定
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
        final WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(false);
		
		// 位置情報へのアクセスを有効にする
		settings.setGeolocationEnabled(true);
		// Overview mode with a wide viewport lays pages out at their declared width and zooms out
		// to fit the screen.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
        // 表示できるページ数を設定する
        setPageCacheCapacity(settings);
        
		// Downloadリスナー 外部サイトへの遷移をインテント
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				logger.d("ダウンロード開始 url: " + url + "mimetype: " + mimetype);
				
				// Implicit Intent：暗黙的Intent
				Intent implicitIntent = new Intent(Intent.ACTION_VIEW);
				implicitIntent.setDataAndType(Uri.parse(url), mimetype);

				// An app registered for both the URL and its MIME type is tried first; if none
				// matches, a plain view of the URL is tried, and if that has no handler either,
				// only a log line is written.
				if (getPackageManager().resolveActivity(implicitIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					startActivity(implicitIntent);
				} else {
					// ブラウザで表示
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						logger.d("表示できるアプリがありません url: " + url);
					}
				}
				logger.d("ダウンロード終了");
			}
		});

		// UserAgent設定
		settings.setUserAgentString(settings.getUserAgentString() + getUserAgentAddString());
		
		// JavascriptInterface設定
		mWebView.addJavascriptInterface(new WebViewJsObject(getApplication()), WebViewJsObject.OBJECT_NAME);
	}
	
	
	/**
	 * 表示できるページ数を設定する
	 * メソッドが隠蔽されているためリフレクションで設定する
	 * @param settings WebView設定オブジェクト
	 */
	private void setPageCacheCapacity(WebSettings settings) {
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Example: a memory class of 32 gives 5 cached pages, while exactly 16 is not above the
		// threshold and gives 1.
		int pageCashNum = activityManager.getMemoryClass() > PAGECASH_LOW_MEMORY ? PAGECASH_NUM : 1;
		try {
			Method m;
			// getDeclaredMethod looks only at the runtime class of the settings object; if that
			// class lacks the method, the exception is printed and the capacity keeps its default.
			m = settings.getClass().getDeclaredMethod("setPageCacheCapacity", new Class[] { int.class });
			m.setAccessible(true);
			m.invoke(settings, pageCashNum);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * WebViewを返却する.
	 * @return WebView
	 */
	protected final WebView getmWebView() {
		return mWebView;
	}

	/**
	 * ユーザーエージェントに加える文字列を返却する.
	 * @return ユーザーエージェントに加える文字列
	 * 
	 */
	protected abstract String getUserAgentAddString();

	/**
	 * プログレスバーリスナー.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		/* (非 Javadoc)
		 * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView, int)
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The wrapper is hidden once progress reaches the bar maximum and shown again for any
			// lower value, so each new navigation brings it back.
			mBar.setProgress(newProgress);

			if (newProgress >= mBar.getMax()) {
				// 読み込み完了
				mBarWrapper.setVisibility(View.GONE);
			} else {
				// 読み込み中
				mBarWrapper.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Geolocation要求が来たらtrueを返す
		 * 
		 * @see android.webkit.WebChromeClient#onGeolocationPermissionsShowPrompt(java.lang.String, android.webkit.GeolocationPermissions.Callback)
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// Every origin is granted location access without asking the user; the final false
			// means the grant is not retained for later requests.
			callback.invoke(origin, true, false);
		}
	}

	/**
	 * WebViewクライアント.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Returning true means the navigation was handled here; false lets the WebView load
			// the URL itself, which happens when no app accepts the outgoing Intent.
			final String scheme = Uri.parse(url).getScheme();
			
			if (scheme.equals("http")||scheme.equals("https")) {
				// Tagged links leave with the external=1 parameter removed; untagged http and
				// https links are reloaded in this WebView through loadUrl.
				if (isExternal(url)) {
					// Implicit Intent：暗黙的Intent
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(removeParameter(url)));
	
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						return false;		// 反応しない
					}
				} else {
					// WebView内で読み込む
					loadUrl(url);
				}
			} else {
				// IntentFilterによってBrowser以外でも外部のスキームをハンドリングできるようにする
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(removeParameter(url)));
				// Any other scheme is offered to whatever app declares a browsable filter for it,
				// with the external parameter removed first.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * 外部に飛ばすか否か
		 * @param url パラメータを取り出すURL
		 */
		private boolean isExternal(String url) {
			final Bundle urlParameter = parameterToBundle(url);
			String external;
			
			if (!CommonUtils.isNull(urlParameter) && urlParameter.containsKey(EXTERNAL_PARAMETER)) {
				external = urlParameter.getString(EXTERNAL_PARAMETER);
			} else {
				external = "";
			}
			
			return IS_EXTERNAL.equals(external);
		}
		
		/**
		 * 外部に飛ばすときに余計なパラメータを削除するメソッド
		 */
		private String removeParameter(String url) {
			
			String noParam = null;
			
			// 削除する文字列
			String removeString = "";
			// Three layouts are handled. For ?a=1&external=1&b=2 the & just before the key is
			// found and &external=1 is removed, giving ?a=1&b=2. For ?external=1&b=2 the & just
			// after matches and external=1& is removed, giving ?b=2. Otherwise ?external=1 is
			// removed, so a query holding only that key leaves the bare path.
			final int keyStringCnt = url.indexOf(EXTERNAL_PARAMETER + "=" + IS_EXTERNAL);
			final int leftAmpersand = url.lastIndexOf("&",keyStringCnt);	// 左辺:keyStringCnt
			final int rightAmpersand = url.indexOf("&",keyStringCnt);
			
			// 既存のパラメータか?
			if (leftAmpersand == keyStringCnt - 1) {
				// パラメータリストの中ほどにあるパラメータ
				removeString = "&" + EXTERNAL_PARAMETER + "=" + IS_EXTERNAL;
				noParam = url.replace(removeString,"");
				return noParam;
			} else if (rightAmpersand == keyStringCnt + (EXTERNAL_PARAMETER + "=" + IS_EXTERNAL).length()) {
				// パラメータリストの最初にあるパラメータ
				removeString = EXTERNAL_PARAMETER + "=" + IS_EXTERNAL + "&";
			} else {
				// パラメータがまったく無いか左辺にも&が無いパラメータ
				removeString = "?" + EXTERNAL_PARAMETER + "=" + IS_EXTERNAL;
			}
			noParam = url.replace(removeString,"");
			
			return noParam;
		}
		
		/**
		 * SSLエラー時のハンドル
		 */
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// The user decides whether to continue despite the certificate error: the positive
			// button calls proceed and the negative button calls cancel.
			AlertDialog.Builder dialog = new AlertDialog.Builder(BaseWebViewActivity.this);
			
			dialog.setTitle(R.string.asunaro_web_02);
			dialog.setMessage(R.string.asunaro_web_03);

			// 「はい」ボタン.
			dialog.setPositiveButton(R.string.asunaro_web_04,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}
				});
			// 「いいえ」ボタン.
			dialog.setNegativeButton(R.string.asunaro_web_05,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
			dialog.create().show();
		}
	}

	/**
	 * URLのクエリパラメーターをBundleに変換する
	 * @param parameter クエリパラメーターを含むURL
	 * @return parameterのbundle
	 */
	public static Bundle parameterToBundle(String parameter) {
		// Empty input gives an empty bundle. Only the text between the first ? and any following ?
		// is read, and empty pieces are kept. Each piece splits at its first =, so x=a=b maps x to
		// a=b and a bare key maps to an empty string. A repeated key keeps its last value.
		Bundle parameterMap = new Bundle();

		if (!CommonUtils.isEmpty(parameter)) {
			String[] urlBlock = parameter.split("\\?", -1);
			String[] urlParam = new String[0];

			if (urlBlock.length > 1) {
				urlParam = urlBlock[1].split("&", -1);
			}

			for (int i = 0; i < urlParam.length; i++) {
				String[] param = urlParam[i].split("=", 2);

				if (param.length > 1) {
					parameterMap.putString(param[0], param[1]);
				} else {
					parameterMap.putString(param[0], "");
				}
			}
		}

		return parameterMap;
	}
	
	/**
	 * WebViewへ提供するJsObject.
	 */
	private class WebViewJsObject {
		
		public static final String OBJECT_NAME= "WebViewJs";
		
		private final Context mContext;
		
		/**
		 * コンストラクター
		 * @param context Application
		 */
		public WebViewJsObject(Context context) {
			mContext = context;
		}

		/**
		 * 本Applicationの名前＋バージョンを返却する.
		 * @return 本Applicationの名前＋バージョン
		 */
		public String getAppNameAndVersion() {
			
			// The result has the form name + " ver" + version, both read from the application
			// context given at construction.
			final String appNameAndVersion = AndroidAppsUtils.getAppName(mContext) + " ver" + AndroidAppsUtils.getAppVersion(mContext);
			logger.d("AppName&Version: " + appNameAndVersion);
			return appNameAndVersion;
		}
		
		/**
		 * 指定したnameの文字列リソースを返却する.
		 * @param name 文字列リソース名
		 * @return 文字列
		 */
		public String getString(String name) {
			
			final Resources resources = getResources();
			final int id = resources.getIdentifier(name, "string", getPackageName());
			// getIdentifier returns 0 for an unknown name, so scripts get null rather than an
			// exception; the lookup uses this Activity's resources and package, not mContext.
			final String string = id == 0 ? null : resources.getString(id);
			logger.d("string: " + name + "=" + string);
			return string;
		}
	}
}
