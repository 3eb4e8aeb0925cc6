/*
 * A chained builder that collects a URL, parameters and a JsonResponseListener, then sends a
 * JsonRequest through the shared RequestQueue from RequestQueueHolder. For GET the parameters are
 * appended to the URL as a query string. For POST the map goes to JsonRequest and is sent as a
 * form body. The same listener receives both success and error callbacks. Each send method first
 * checks that the queue is built and that url and listener are set. Sending returns at once, and
 * results arrive later through the listener.
 */
package jp.co.lorvevio.android.lib.asunaro.http.volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

import org.json.JSONObject;

/**
 * アプリ内のみで完結するネットワーク処理のためのビルダークラス。
 */
public class JsonRequestExecutor {

    private static final Logger logger = Logger.getLogger(JsonRequestExecutor.class, false);

    protected String mUrl;

    protected Map<String, String> mData;

    protected JsonResponseListener mListener;

    protected RequestFuture<JSONObject> mFuture;

    /**
     * リクエストURLをセットする。この処理はビルダーの使用に必須である。
     *
     * @param url リクエストURL
     * @return チェーンメソッドをつなげるための自身のインスタンス
     */
    public JsonRequestExecutor url(String url) {
        mUrl = url;
        return this;
    }

    /**
     * POSTするデータをセットする。
     *
     * @param key データのキー
     * @param value データの値
     * @return チェーンメソッドをつなげるための自身のインスタンス
     * @see {@link #get()}
     * @see {@link #get(int)}
     */
    public JsonRequestExecutor data(String key, String value) {
        // The map is created on first use, so mData stays null until a data call and
        // getQueryString then returns an empty string.
        if (CommonUtils.isNull(mData)) {
            mData = new HashMap<>();
        }
        mData.put(key, value);
        return this;
    }

    /**
     * POSTするデータをセットする。
     *
     * @param data データ
     * @return チェーンメソッドをつなげるための自身のインスタンス
     * @see {@link #get()}
     * @see {@link #get(int)}
     */
    public JsonRequestExecutor data(Map<String, String> data) {
        // On first use the caller's map itself is kept, so later data calls write into that map.
        // After that, maps are merged and a repeated key takes the newer value.
        if (CommonUtils.isNull(mData)) {
            mData = data;
        } else {
            mData.putAll(data);
        }
        return this;
    }

    /**
     * レスポンスリスナを設定する。この処理はビルダーの使用に必須である。
     *
     * @param listener レスポンスリスナ
     * @return チェーンメソッドをつなげるための自身のインスタンス
     */
    public JsonRequestExecutor listener(JsonResponseListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Builds the GET query part: values are URL-encoded as UTF-8, keys are appended as given, and
     * entries with empty values are dropped. "?" goes before the first kept entry and "&" before
     * each later one, in the map's iteration order. Example: {q="a b", page=""} gives "?q=a+b",
     * and a null map or one with only empty values gives "".
     */
    protected String getQueryString() {
        if (CommonUtils.isNull(mData)) {
            return "";
        }
        try {
            String prefix = "?";
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : mData.entrySet()) {
                if (CommonUtils.isEmpty(entry.getValue())) {
                    continue;
                }
                builder.append(prefix);
                builder.append(entry.getKey());
                builder.append("=");
                builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                prefix = "&";
            }
            return builder.toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new RuntimeException(e);
        }
    }

    /**
     * GETリクエストを実行する。
     *
     * @see {@link #data(String, String)}
     * @see {@link #data(Map)}
     */
    public void get() {
        // data is passed as null, so the parameters travel only in the URL and not also as a body.
        String url = new StringBuilder(mUrl).append(getQueryString()).toString();
        execute(Request.Method.GET, url, null, mListener, mListener);
    }

    /**
     * POSTリクエストを実行する。
     *
     * @see {@link #data(String, String)}
     * @see {@link #data(Map)}
     */
    public void post() {
        // mData may be null here, and it is form-encoded by JsonRequest.getParams as the POST
        // body.
        execute(Request.Method.POST, mUrl, mData, mListener, mListener);
    }

    /**
     * GETリクエストを実行する。
     *
     * @param timeout タイムアウト[ミリ秒]
     * @see {@link #data(String, String)}
     * @see {@link #data(Map)}
     */
    public void get(int timeout) {
        String url = new StringBuilder(mUrl).append(getQueryString()).toString();
        execute(Request.Method.GET, url, null, mListener, mListener, timeout);
    }

    /**
     * POSTリクエストを実行する。
     *
     * @param timeout タイムアウト[ミリ秒]
     * @see {@link #data(String, String)}
     * @see {@link #data(Map)}
     */
    public void post(int timeout) {
        execute(Request.Method.POST, mUrl, mData, mListener, mListener, timeout);
    }

    protected void execute(
            int method, String url, Map<String, String> data,
            JsonResponseListener listener, JsonResponseListener errorListener) {
        // The checks run before any request is built, so a missing url or listener throws on the
        // caller's thread rather than inside Volley.
        throwIfIllegalState();
        logger.d(Logger.Named.of("method", method), Logger.Named.of("url", url), Logger.Named.of("data", data));
        Request<JSONObject> request = new JsonRequest(method, url, data, listener, listener);
        RequestQueueHolder.getRequestQueue().add(request);
    }

    protected void execute(
            int method, String url, Map<String, String> data,
            JsonResponseListener listener, JsonResponseListener errorListener, int timeout) {
        throwIfIllegalState();
        logger.d(Logger.Named.of("method", method), Logger.Named.of("url", url), Logger.Named.of("data", data));
        Request<JSONObject> request = new JsonRequest(method, url, data, listener, listener);
        // Allows one retry with the given timeout in milliseconds. Volley adds timeout times the
        // multiplier on each retry, so a timeout of 5000 with the default multiplier of 1 gives
        // the retry 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueHolder.getRequestQueue().add(request);
    }

    /**
     * Checks run in order: queue built, then url, then listener. The first one that fails decides
     * the message.
     */
    protected void throwIfIllegalState() {
        if (!RequestQueueHolder.isBuilded()) {
            throw new IllegalStateException("RequestQueue is not build.");
        }
        if (CommonUtils.isNull(mUrl)) {
            throw new IllegalStateException("url is null.");
        }
        if (CommonUtils.isNull(mListener)) {
            throw new IllegalStateException("listener is null.");
        }
    }
}
