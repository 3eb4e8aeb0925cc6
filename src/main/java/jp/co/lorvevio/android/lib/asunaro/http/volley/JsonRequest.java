/*
 * A Volley request whose response body is decoded with the charset named in the response headers
 * and parsed into a JSONObject. Volley takes the POST form body from getParams, runs
 * parseNetworkResponse on a worker thread, and then passes the parsed object to deliverResponse,
 * which forwards it to the success listener. Decoding or JSON failures become a ParseError for the
 * error listener given to the constructor.
 */
package jp.co.lorvevio.android.lib.asunaro.http.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import jp.co.lorvevio.android.lib.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * レスポンスをレスポンスリスナに通知するクラス。このクラスを使うには
 * {@link RequestQueueHolder#build}と
 * {@link RequestQueueHolder#getRequestQueue()#add(Request)}の使用が推奨されている。
 * アプリ内のみで完結するネットワーク処理は{@link JsonRequestExecutor}の使用が推奨されている。
 */
public class JsonRequest extends Request<JSONObject> {

    private static final Logger logger = Logger.getLogger(JsonRequest.class, false);

    private final Response.Listener<JSONObject> mListener;

    private final Map<String, String> mData;

    /**
     * 新しいインスタンスを生成する。
     * @param method HTTPメソッド
     * @param url リクエストURL
     * @param data POSTデータ
     * @param listener レスポンスリスナ
     * @param errorListener エラーレスポンスリスナ
     */
    public JsonRequest(
            int method,
            String url,
            Map<String, String> data,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        // data may be null, as it is for GET calls from JsonRequestExecutor, and Volley then sends
        // no form body.
        mData = data;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mData;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String json = null;
        try {
            // If the charset name is not supported, this constructor throws before json is
            // assigned, so the log below records json as null.
            json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            // parseCacheHeaders builds the cache entry from the response's caching headers for
            // Volley's disk cache.
            return Response.success(
                    new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            logger.e("UnsupportedEncodingException", Logger.Named.of("json", json),
                    Logger.Named.of("charset", HttpHeaderParser.parseCharset(response.headers)), e);
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // Here json already holds the decoded text, so a malformed body is logged as received.
            logger.e("JSONException", Logger.Named.of("json", json), je);
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

}
