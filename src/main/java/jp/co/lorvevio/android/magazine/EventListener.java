package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.magazine.lib.BaseAppException;

/**
 * Task非同期インタフェース。
 *
 */
public interface EventListener<T> {

	/**
	 * タスク処理が終了した時に呼び出されるメソッド。<br>
	 * 
	 * @param data タスク返却オブジェクト
	 */
	void onSuccess(T data);

	/**
	 * タスク処理中に例外が発生した場合に呼び出される。
	 * 
	 * @param e Exception
	 */
	void onFailed(BaseAppException e);

}
