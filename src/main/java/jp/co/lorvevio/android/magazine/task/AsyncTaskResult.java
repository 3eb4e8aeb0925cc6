package jp.co.lorvevio.android.magazine.task;

import jp.co.lorvevio.android.magazine.lib.AppException;

/**
 * タスクの結果情報を保持するクラス。<br>
 *
 *
 */
public class AsyncTaskResult<T> {

    /** 結果情報 */
    private T mContent;

    /** 失敗フラグ */
    private boolean mIsError;

    /** 例外クラス */
    private AppException mAppException;

    /**
     * コンストラクタ。<br>
     * @param content 結果情報
     * @param isError 失敗フラグ
     * @param appException 例外クラス
     */
    private AsyncTaskResult(T content, boolean isError, AppException appException) {
        // The constructor is private, so results come only from the two factories. A normal result
        // always has a null exception, and an error result always has null content.
        mContent = content;
        mIsError = isError;
        mAppException = appException;
    }

    /**
     * 結果情報を返す。<br>
     * @return 結果情報
     */
    public T getContent() {
        return mContent;
    }

    /**
     * 失敗フラグを返す。<br>
     * @return 失敗フラグ
     */
    public boolean isError() {
        return mIsError;
    }

    /**
     * 例外クラスを返す。<br>
     * @return 例外クラス
     */
    public AppException getAppException() {
        return mAppException;
    }

    /**
     * 正常に処理が終わった場合の返り値を生成する。<br>
     * @param t 返り値
     * @return 正常終了の結果
     */
    public static <T> AsyncTaskResult<T> createNormalResult(T t) {
        // isError() is false here, so callers read getContent(), which may itself be null if t was
        // null.
        return new AsyncTaskResult<T>(t, false, null);
    }

    /**
     * 異常終了の場合の返り値を生成する。<br>
     * @param appException 例外クラス
     * @return 異常終了の結果
     */
    public static <T> AsyncTaskResult<T> createErrorResult(AppException appException) {
        // Content is always null here, so callers must check isError() before reading
        // getContent().
        return new AsyncTaskResult<T>(null, true, appException);
    }
}
