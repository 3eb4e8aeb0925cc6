/*
 * Hosts an account page in a WebView and takes its result back through a JavaScript bridge
 * registered as "Account". onCreate configures the WebView, installs the bridge and then loads the
 * URL from the launching intent. Page script calls the bridge on a WebView thread, and each call
 * is reposted through a Handler to the main thread. There a listener does one of three things: it
 * stores the returned user JSON and finishes with RESULT_OK, it finishes on close, or it shows an
 * error dialog. The back key walks the web history before leaving the screen.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.Tracker;

import jp.co.lorvevio.android.lib.asunaro.app.AlertFinishDialogHelper;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroWebViewClient;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CreatorAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PointAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PointQueueAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.GivenPoints;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountWebViewActivity extends FirebaseAppCompatActivity {
    private static final Logger LOGGER = Logger.getLogger(AccountWebViewActivity.class, false);
    /**
     * Shared analytics tracker, fetched once in the static block below after
     * AsunaroApplication.getInstance() has run.
     */
    private static final Tracker TRACKER;

    public static final String EXTRA_KEY_URL = "extra_url";

    /*
     * ----------------------------------------------------------- # private 変数
	 * -----------------------------------------------------------
	 */
    private View mBarWrapper;
    private ProgressBar mBar;
    /**
     * Assigned in webViewSetting; javascriptInterfaceSetting, post and onKeyDown all dereference
     * it, so they rely on onCreate having called webViewSetting first.
     */
    private WebView mWebView = null;

    static {
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

	/*
     * ----------------------------------------------------------- # コンストラクタ
	 * -----------------------------------------------------------
	 */
    public AccountWebViewActivity() {
    }

    /**
     * Rejects a URL that CommonUtils.isEmpty flags with IllegalArgumentException, so post() reads
     * a non-empty EXTRA_KEY_URL whenever the activity is started through this method.
     */
    public static Intent createIntent(Context context, String url) {
        if (CommonUtils.isEmpty(url)) {
            throw new IllegalArgumentException("extra extra_url must not be null");
        }
        final Intent intent = new Intent(context, AccountWebViewActivity.class);
        intent.putExtra(EXTRA_KEY_URL, url);
        return intent;
    }

	/*
     * ----------------------------------------------------------- # @Override
	 * Activity -----------------------------------------------------------
	 */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.match_webview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Order matters: the WebView must be found and configured before the bridge is attached to
        // it, and the bridge is attached before loadUrl so the loaded page can reach Account from
        // its first script.
        webViewSetting();
        javascriptInterfaceSetting();

        post();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void webViewSetting() {
        mWebView = (WebView) findViewById(R.id.match_webview_web);

        mBarWrapper = findViewById(R.id.match_webview_progressBar);
        mBar = (ProgressBar) findViewById(R.id.match_webview_loadingProgressBar);

        mWebView.setWebViewClient(new AsunaroWebViewClient(getApplicationContext()));
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // The LOAD_NO_CACHE set on the same settings object below is the later call and replaces
        // this LOAD_DEFAULT, so pages load without the cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        final WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(false);
        // JavaScript must be on because the page reports its outcome only through the Account
        // bridge.
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private void javascriptInterfaceSetting() {
    	// These callbacks run on the main thread because AccountWebJsInterface reposts every
    	// bridge call through its Handler, so they can call finish(), show toasts and open dialogs
    	// directly.
    	AccountWebListener listener = new AccountWebListener() {
			
			@Override
			public void onComplete(String json) {
		    	UserAccessor userAccessor = UserAccessor.getWritable(getApplicationContext());
		        PointQueueAccessor pointQueueAccessor = PointQueueAccessor.getWritable(getApplicationContext());
		        PointAccessor pointAccessor = PointAccessor.getWritable(getApplicationContext());
		        CreatorAccessor creatorAccessor = CreatorAccessor.getWritable(getApplicationContext());
		        try {
		        	// transactionSuccessful is reached only after every write below has run, so a
		        	// JSONException thrown while parsing skips it before endTransaction runs in
		        	// finally.
		        	userAccessor.beginTransaction();
		        	// The stored user is read before the overwrite so its account id can be
		        	// compared with the one the page just returned.
		        	User old = userAccessor.getUser();

        			User user = User.of(getApplicationContext(), new JSONObject(json));
    				user.setLoggedIn(true);
    				userAccessor.overwrite(user);
		        	creatorAccessor.overwrite(user.getCreator());

		        	final Account newAcc = user.getAccount();
		        	final Account oldAcc = old.getAccount();
		        	LOGGER.i(Logger.Named.of("new account id", newAcc.getAccountId()), Logger.Named.of("old account id", oldAcc.getAccountId()));
		        	// Same account id before and after: the SIGNUP points are sent and shown as a
		        	// toast. Different id: another account has logged in, so all local point
		        	// records and queued point records are deleted.
		        	if (oldAcc.getAccountId().equals(newAcc.getAccountId())) {
		        		// ポイントを付与する
		        		pointAccessor.sendBackground(GivenPoints.SIGNUP);

		        		AppUtil.showPointToast(AccountWebViewActivity.this, GivenPoints.SIGNUP.getPoint()).show();
		        	} else {
		        		// 異なるアカウントでログインした場合は、履歴をすべて消す
		        		pointAccessor.deleteAll();
		        		pointQueueAccessor.deleteAll();
		        	}

		        	userAccessor.transactionSuccessful();

		            // RESULT_OK is set only on this success path; onClose finishes without setting
		            // a result and onError only shows a dialog.
		            setResult(RESULT_OK);

			        finish();
		        } catch (JSONException e) {
		        	TRACKER.send(Report.exception(e));

		            errFire(e);
		        } finally {
		        	// Runs on success and on JSONException alike; all four accessors are closed
		        	// here, after the transaction ends, so none outlives this call.
		        	userAccessor.endTransaction();

		        	userAccessor.close();
		            pointQueueAccessor.close();
		            pointAccessor.close();
		            creatorAccessor.close();
		        }
			}

			@Override
			public void onClose() {
                finish();
			}

			@Override
			public void onError(String msg) {
		        AlertFinishDialogHelper.show(AccountWebViewActivity.this, msg);
			}
		};
		AccountWebJsInterface jsInterface = new AccountWebJsInterface(listener);
        // Page script reaches this object as window.Account and calls complete(json), close() or
        // error(msg) on it.
        mWebView.addJavascriptInterface(jsInterface, "Account");
    }

    private void post() {
    	final Intent intent = getIntent();
    	// Reads the URL stored by createIntent; an intent built without EXTRA_KEY_URL yields null
    	// here.
    	final String url = intent.getStringExtra(EXTRA_KEY_URL);
    	LOGGER.i("view page", url);
    	mWebView.loadUrl(url);
	}

	@Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first steps through the WebView's history; only when there is no earlier page does
    	// the key go to the superclass and leave the screen.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (mWebView.canGoBack()) {
    			mWebView.goBack();
    			return false;
    		}
    		return super.onKeyDown(keyCode, event);
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so items other than Home count as handled with no action; Home
        // logs an analytics event and returns to the home screen instead of the previous page.
        switch (item.getItemId()){
        case android.R.id.home:
        	// アナリティクス
        	TRACKER.send(AnalyticsReport.event(Category.CATEGORY_ACCOUNT_WEB, Action.MOVE_TO_BACK, "アクションバー"));
            AppUtil.backToHome(this);
        }
        return true;
    }

    /*
     * ----------------------------------------------------------- #
     * MyWebChromeClient
     * -----------------------------------------------------------
     */
    private class MyWebChromeClient extends WebChromeClient {

        public MyWebChromeClient() {
        }

        /*
         * (非 Javadoc)
         * 
         * @see
         * android.webkit.WebChromeClient#onGeolocationPermissionsShowPrompt
         * (java.lang.String,
         * android.webkit.GeolocationPermissions.Callback)
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // Grants geolocation to the requesting origin for this request only; the false retain
            // flag means the grant is not remembered.
            callback.invoke(origin, true, false);
        }

        /*
         * (非 Javadoc)
         * 
         * @see
         * android.webkit.WebChromeClient#onProgressChanged(android.webkit
         * .WebView, int)
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The wrapper is shown while loading and hidden once progress reaches the bar's max,
            // e.g. 100 of a max of 100; any later lower value shows it again.
            mBar.setProgress(progress);

            if (progress >= mBar.getMax()) {
                mBarWrapper.setVisibility(View.GONE);
            } else {
                mBarWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    private interface AccountWebListener {
    	void onComplete(String json);
    	void onClose();
    	void onError(String msg);
    }

    private class AccountWebJsInterface {
    	private final AccountWebListener mListener;
    	private final Handler mHandler = new Handler();

		private AccountWebJsInterface(AccountWebListener listener) {
	    	mListener = listener;
	    }

		@JavascriptInterface
		public final void complete(final String json) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					LOGGER.i("account complete json", json);

					mListener.onComplete(json);
				}
			});
		}

		@JavascriptInterface
		public final void close() {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mListener.onClose();
				}
			});
		}

		@JavascriptInterface
		public final void error(final String msg) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
		        	// The error goes to analytics and Firebase before the listener shows it to the
		        	// user.
		        	TRACKER.send(Report.error(msg));

		            errFire(msg);

		            mListener.onError(msg);
				}
			});
		}
    }

}
