package jp.co.lorvevio.android.lib.asunaro.http.volley;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * {@link com.android.volley}の{@link com.android.volley.RequestQueue#add(Request)}
 * のパラメータとして{@link JsonRequest}とともに使用するインターフェース。
 */
public interface JsonResponseListener extends Response.Listener<JSONObject>, Response.ErrorListener {

}
