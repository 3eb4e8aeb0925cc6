/*
 * Adapts Volley's RequestFuture to the JsonResponseListener interface. A caller can hand an
 * instance to JsonRequestExecutor as the listener and then block in get for the result. Volley's
 * success and error callbacks are forwarded to the wrapped future, which completes it, and get
 * then returns the JSON or throws.
 */
package jp.co.lorvevio.android.lib.asunaro.http.volley;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * レスポンスが帰ってくるまでスレッドをブロックする
 * {@link com.android.volley.toolbox.RequestFuture}
 * の代わりとして使うためのレスポンス処理用インターフェースの実装クラス。
 */
public class JsonRequestFuture implements JsonResponseListener {

    private final RequestFuture<JSONObject> mFuture;

    /**
     * 新しいインスタンスを取得する。
     * @return
     */
    public static JsonRequestFuture newFuture() {
        return new JsonRequestFuture();
    }

    private JsonRequestFuture() {
        mFuture = RequestFuture.newFuture();
    }

    /**
     * CookieHeaderContainsRequest等を利用するためにはセットが必須。
     * {@link com.android.volley.toolbox.RequestFuture#setRequest}
     * @param request
     */
    public void setRequest(Request<?> request) {
        // With the request set, cancel also cancels that Volley request, not just the waiting
        // future.
        mFuture.setRequest(request);
    }

    /**
     * ネットワーク作業をキャンセルする。
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return mFuture.cancel(mayInterruptIfRunning);
    }

    /**
     * @see {@link com.android.volley.toolbox.RequestFuture#get}
     * @return
     */
    public JSONObject get() throws InterruptedException, ExecutionException, TimeoutException {
        // Blocks for up to 60 seconds. An error passed to onErrorResponse surfaces as
        // ExecutionException, and no reply in time gives TimeoutException. Volley delivers
        // callbacks on the main thread, so calling this there would hold up that delivery until
        // the timeout.
        return mFuture.get(60, TimeUnit.SECONDS);
    }

    /**
     * @see {@link com.android.volley.toolbox.RequestFuture#isCancelled}
     * @return
     */
    public boolean isCancelled() {
        return mFuture.isCancelled();
    }

    /**
     * @see {@link com.android.volley.toolbox.RequestFuture#isDone}
     * @return
     */
    public boolean isDone() {
        return mFuture.isDone();
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        mFuture.onResponse(jsonObject);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        mFuture.onErrorResponse(volleyError);
    }
}
