package jp.co.lorvevio.android.magazine.lib;

import jp.co.lorvevio.android.magazine.ErrorCode;

/**
 * 雑誌作成時の例外
 * 
 */
public abstract class BaseAppException extends Exception {

    private static final long serialVersionUID = 4960492714854840655L;

    /**
     * エラーコード
     */
    private ErrorCode mErrorCode;

    /**
     * コンストラクタ
     * 
     * @param errorCode エラーコード
     */
    public BaseAppException(ErrorCode errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * エラーコードを取得する
     * 
     * @return エラーコード
     */
    public final ErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * エラーコード文字列を取得する
     * 
     * @return エラーコード文字列
     */
    @Override
    public final String getMessage() {
        // The message is always the error code string and cannot be overridden. A null errorCode
        // makes this throw NullPointerException.
        return mErrorCode.getCode();
    }

    /**
     * コンストラクタ
     * 
     * @param errorCode エラーコード
     * @param cause Throwable
     */
    public BaseAppException(ErrorCode errorCode, Throwable cause) {
        // Exception(Throwable) would derive a message from the cause, but the final getMessage
        // above replaces it with the code.
        super(cause);
        mErrorCode = errorCode;
    }
}
