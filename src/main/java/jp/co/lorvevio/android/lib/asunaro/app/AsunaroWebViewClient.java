/*
 * WebViewClient that replaces failed loads with bundled error pages and sends non-web links, or
 * links tagged external=1, to other apps. onReceivedError records the failure, and when
 * onPageStarted or onPageFinished later sees that same URL, showErrorPage loads an assets HTML
 * page and clears the record. shouldOverrideUrlLoading loads http and https URLs in the same view.
 * Any other URL goes to an external app through an ACTION_VIEW intent.
 */
package jp.co.lorvevio.android.lib.asunaro.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.FileUtils;

public class AsunaroWebViewClient extends WebViewClient {

    private static final String EXTERNAL_PARAMETER = "external";

    private static final String IS_EXTERNAL = "1";

    private static final String OTHER_ERROR_HTML_PATH = "html/error/other_error.html";

    private static final String TIMEOUT_ERROR_HTML_PATH = "html/error/timeout_error.html";

    private final Context mContext;

    /**
     * Failure record shared between the callbacks; code 0 and empty strings mean no pending
     * failure.
     */
    private int mFailingErrorCode = 0;

    private String mFailingUrl = "";

    private String mFailingDescription = "";

    public AsunaroWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // A new load of the failing URL, such as a reload, shows the error page straight away.
        if (mFailingUrl.equals(url)) {
            showErrorPage(view);
        }

        super.onPageStarted(view, url, favicon);

    }

    @Override
    public void onPageFinished(WebView view, String url) {

        if (mFailingUrl.equals(url)) {
            showErrorPage(view);
            // Returning here skips the superclass call for the replaced failing page.
            return;
        }

        super.onPageFinished(view, url);

    }

    private void showErrorPage(WebView view) {

        view.stopLoading();

        // ERROR_TIMEOUT is the inherited WebViewClient constant; every other code shares the
        // generic page.
        String path = (mFailingErrorCode == ERROR_TIMEOUT) ? TIMEOUT_ERROR_HTML_PATH : OTHER_ERROR_HTML_PATH;

        String html = "";

        try {
            html = FileUtils.readTextFromAssetsFile(mContext, path, "UTF-8", "");
        } catch (IOException e) {
            // If the asset cannot be read, a plain-text page with the error description is shown
            // instead.
            html = "ERROR : " + mFailingDescription;
        }

        String failingUrl = mFailingUrl;
        String mimeType = "text/html";
        String encoding = "UTF-8";
        // Using the failing URL as base and history URL keeps it as the entry for back navigation
        // and reload.
        String baseUrl = mFailingUrl;
        String historyUrl = failingUrl;

        view.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl);

        // Cleared after the error page is queued, so later callbacks for that page, which carry
        // the same URL, no longer match and do not loop.
        mFailingErrorCode = 0;

        mFailingUrl = "";

        mFailingDescription = "";

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        mFailingErrorCode = errorCode;

        mFailingUrl = failingUrl;

        mFailingDescription = description;

        super.onReceivedError(view, errorCode, description, failingUrl);

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        String scheme = Uri.parse(url).getScheme();

        if ((!scheme.equals("http") && !scheme.equals("https")) || isExternal(url)) { // schemeがhttp又はhttps以外、又は、"external=1"が指定された場合は、標準アプリへ遷移

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(removeParameter(url)));

            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            // NEW_TASK is needed because mContext may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {

                mContext.startActivity(intent);

            } catch (ActivityNotFoundException e) {

                // With no app to handle the intent, returning false lets the WebView load the URL
                // itself.
                return false;

            }

        } else {

            // The load is already issued here, so true is returned to stop the WebView from
            // loading it a second time.
            view.loadUrl(url);

        }

        return true;

    }

    private boolean isExternal(String url) {

        Bundle errorBundle = parameterToBundle(url);

        // Only the exact value "1" counts; a missing key or "external=0" gives false.
        boolean external = IS_EXTERNAL.equals(CommonUtils.isNull(errorBundle) || !errorBundle.containsKey(EXTERNAL_PARAMETER) ? "" : errorBundle.getString(EXTERNAL_PARAMETER)) ? true : false;

        return external;

    }

    /**
     * Removes the tag with its separator, e.g. "?a=2&external=1" → "?a=2", "?external=1&a=2" →
     * "?a=2", "?external=1" → "". replace removes every occurrence of the matched text.
     */
    private String removeParameter(String url) {

        String replaced = "";

        int parameterPosition = url.indexOf(EXTERNAL_PARAMETER + "=" + IS_EXTERNAL);

        int previousAmpersandPosition = url.lastIndexOf("&", parameterPosition);

        int posteriorAmpersandPosition = url.indexOf("&", parameterPosition);

        if (previousAmpersandPosition == parameterPosition - 1) {

            replaced = url.replace("&" + EXTERNAL_PARAMETER + "=" + IS_EXTERNAL, "");

        } else if (posteriorAmpersandPosition == parameterPosition + (EXTERNAL_PARAMETER + "=" + IS_EXTERNAL).length()) {

            replaced = url.replace(EXTERNAL_PARAMETER + "=" + IS_EXTERNAL + "&", "");

        } else {

            replaced = url.replace("?" + EXTERNAL_PARAMETER + "=" + IS_EXTERNAL, "");

        }

        return replaced;

    }

    /**
     * Parses only the text between the first and second "?". Each piece is split at its first "=";
     * a piece with no "=" maps to "". A repeated key keeps its last value.
     */
    private Bundle parameterToBundle(String queryString) {

        Bundle bundle = new Bundle();

        if (!CommonUtils.isEmpty(queryString)) {

            // The limit -1 keeps trailing empty pieces, so "p?" still yields a query part.
            String[] urlSplit = queryString.split("\\?", -1);

            String[] queryArray = new String[0];

            if (urlSplit.length > 1) {

                queryArray = urlSplit[1].split("&", -1);

            }

            int arrayCnt = queryArray.length;

            for (int i = 0; i < arrayCnt; i++) {

                String query = queryArray[i];

                String[] paramStr = query.split("=", 2);

                if (paramStr.length > 1) {

                    bundle.putString(paramStr[0], paramStr[1]);

                } else {

                    bundle.putString(paramStr[0], "");

                }

            }

        }

        return bundle;

    }

}
