/*
 * Runs JSON GET requests over Volley and wraps file-based caching of JSON for subclasses. A
 * request URI is the root URI resource joined with a file name; the result or a fixed error code
 * is passed to an EventListener. Every request goes through one lazily built static queue with a
 * single-attempt retry policy. The stored-JSON helpers only delegate to JsonFileUtil.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.JsonFileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetJsonRequest {
	
	/**
	 * Each request is tagged by kind, so the queue can cancel all object requests or all array
	 * requests by tag.
	 */
	private static final String TAG_OBJECT = "tag_json_object";
	private static final String TAG_ARRAY = "tag_json_array";
	
	/**
	 * Shared by every request from this class and its subclasses, and created on first use.
	 */
	private static RequestQueue sRequestQueue;
	
	/**
	 * JSONObjectを取得
	 * @param context
	 * @param fileName
	 * @param listener
	 */
	public static void getJSONObject(Context context, String fileName, final EventListener<JSONObject> listener){
		String jsonRootUri = AppSettings.getString(context, R.string.root_uri_key);
		String requestUri = ServerUriFactory.getString(jsonRootUri, fileName);
		
		// With a null request body, Volley's JsonObjectRequest sends a GET.
		JsonObjectRequest objectRequest = new JsonObjectRequest(
				requestUri,
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onSuccess(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The VolleyError is dropped, so the listener sees only code E031601,
						// whatever the network or parse failure was.
						listener.onFailed(new AppException(ErrorCode.E031601));
					}
				});

		RequestQueue queue = getRequestQueue(context);
		objectRequest.setRetryPolicy(getRetryPolicy());
		objectRequest.setTag(TAG_OBJECT);
		queue.add(objectRequest);
	}
	
	/**
	 * JSONArrayを取得
	 * @param context
	 * @param fileName
	 * @param listener
	 */
	public static void getJSONArray(Context context, String fileName, final EventListener<JSONArray> listener){
		String jsonRootUri = AppSettings.getString(context, R.string.root_uri_key);
		String requestUri = ServerUriFactory.getString(jsonRootUri, fileName);
		
		JsonArrayRequest arrayRequest = new JsonArrayRequest(
			requestUri, 
			new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					listener.onSuccess(response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Array failures use E031602, so a caller can tell them apart from object
					// failures.
					listener.onFailed(new AppException(ErrorCode.E031602));
				}
			});

		RequestQueue queue = getRequestQueue(context); 
		arrayRequest.setRetryPolicy(getRetryPolicy());
		arrayRequest.setTag(TAG_ARRAY);
		queue.add(arrayRequest);
	}
	
	private static DefaultRetryPolicy getRetryPolicy() {
		// A 10000 ms timeout with zero retries means one attempt only; the backoff multiplier is
		// then never applied.
		return new DefaultRetryPolicy(10000, 0,	DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}

	private static synchronized RequestQueue getRequestQueue(Context context) {
		if (sRequestQueue == null) {
			// The application context is used so the long-lived static queue keeps no reference to
			// the caller's context.
			sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return sRequestQueue;
	}

	/**
	 * The save helpers are protected so subclasses can cache a server response under their own
	 * file path.
	 */
	protected static void saveJsonFile(String jsonFilePath, JSONObject jsonObection) throws AppException {
		JsonFileUtil.saveJsonFile(jsonFilePath, jsonObection);
	}
	
	protected static void saveJsonFile(String jsonFilePath, JSONArray jsonArray) throws AppException {
		JsonFileUtil.saveJsonFile(jsonFilePath, jsonArray);
	}
	
	public static JSONObject getStoredJsonObject(String jsonFilePath) throws AppException {
		return JsonFileUtil.getStoredJsonObject(jsonFilePath);
	}

	public static JSONArray getStoredJsonArray(String jsonFilePath) throws AppException {
		return JsonFileUtil.getStoredJsonArray(jsonFilePath);
	}

	public static void deleteJsonFile(String jsonFilePath) {
		JsonFileUtil.deleteJsonFile(jsonFilePath);
	}

}
