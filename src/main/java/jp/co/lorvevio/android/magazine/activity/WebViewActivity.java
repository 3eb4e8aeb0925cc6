/*
 * Web view screen that inherits its behaviour from BaseWebViewActivity and adds nothing to the
 * user agent.
 */
package jp.co.lorvevio.android.magazine.activity;

import jp.co.lorvevio.android.lib.asunaro.app.BaseWebViewActivity;

public class WebViewActivity extends BaseWebViewActivity {

	@Override
	protected final void onResume() {
		super.onResume();
	}

    @Override
    protected final String getUserAgentAddString() {
        return "";
    }
}
