/*
 * Callback contract for one network request whose response has type T. It has one success path
 * carrying the response and three failure paths: one with an app exception, one with no detail,
 * and one for a Volley error.
 */
package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.magazine.lib.BaseAppException;

/**
 * Webアクセスイベントを通知するリスナ。APIクライアントコントローラ用。
 */
public interface NetworkEventListener<T> {

	public void onSuccessful(T response);

	public void onFailed(BaseAppException responseError);

	public void onFailed();
	
	public void onVolleyError();

}
