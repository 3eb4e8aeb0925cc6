/*
 * Shows a web page full-screen inside a dialog-style activity with a title, a close button and a
 * progress bar. Callers build the launch intent with createIntent, which checks the URL and title
 * and stores them as extras. onCreate reads those extras back, sets up the WebView and its
 * progress views through webViewSetting, and then loads the URL. The inner chrome client moves the
 * progress bar while the page loads and grants geolocation requests. webViewSetting must run after
 * setContentView and before loadUrl, because it fills the view fields that both of them use.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroWebViewClient;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;

public class DialogWebViewActivity extends Activity {

    private static final Logger LOGGER = Logger.getLogger(DialogWebViewActivity.class, false);

    public static final String EXTRA_KEY_URL = "extra_key_url";

    public static final String EXTRA_KEY_TITLE = "extra_key_title";

    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

    private WebView mWebView = null;
    private ProgressBar mBar;
    private View mBarWrapper;

    /**
     * Throws IllegalArgumentException when CommonUtils.isEmpty flags either argument. onCreate
     * reads both extras without checking them, so launching through this method keeps them
     * present.
     */
    public static Intent createIntent(final Context context, final String url, final String title) {
        if (CommonUtils.isEmpty(url) || CommonUtils.isEmpty(title)) {
            throw new IllegalArgumentException("extra extra_key_url and extra_key_title must not be null");
        }
        Intent intent = new Intent(context, DialogWebViewActivity.class);
        intent.putExtra(EXTRA_KEY_URL, url);
        intent.putExtra(EXTRA_KEY_TITLE, title);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this call
        // must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.dialog_webview);
        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        // Assigns mWebView, mBar and mBarWrapper. loadUrl below and the chrome client's progress
        // callback depend on these fields.
        this.webViewSetting();

        this.findViewById(R.id.dialog_webview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.dialog_webview_title)).setText(getIntent().getStringExtra(EXTRA_KEY_TITLE));

        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_KEY_URL));
    }

    /**
     * Binds the layout's WebView and progress views and attaches the shared Asunaro WebViewClient.
     */
    private void webViewSetting() {

        mWebView = (WebView) findViewById(R.id.dialog_webview_web);

        mBarWrapper =  findViewById(R.id.dialog_webview_progressBar);
        mBar = (ProgressBar) findViewById(R.id.dialog_webview_loadingProgressBar);
        mWebView.setWebViewClient(new AsunaroWebViewClient(getApplicationContext()));
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Only the later setCacheMode call takes effect, so pages load with LOAD_NO_CACHE rather
        // than LOAD_DEFAULT.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the activity with no transition animation.
        overridePendingTransition(0, 0);
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // Grants geolocation to every requesting origin without asking the user. Because
            // retain is false, the grant is not remembered for later requests.
            callback.invoke(origin, true, false);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            DialogWebViewActivity.this.mBar.setProgress(newProgress);
            // The wrapper hides once progress reaches the bar's maximum. For example, with max
            // 100, a value of 100 hides it and 40 shows it again, which also covers a new page
            // starting to load.
            if (newProgress >= DialogWebViewActivity.this.mBar.getMax()) {
                DialogWebViewActivity.this.mBarWrapper.setVisibility(View.GONE);
            } else {
                DialogWebViewActivity.this.mBarWrapper.setVisibility(View.VISIBLE);
            }
        }
    }
}
