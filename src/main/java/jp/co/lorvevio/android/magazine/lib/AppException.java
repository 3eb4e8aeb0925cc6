package jp.co.lorvevio.android.magazine.lib;

import jp.co.lorvevio.android.magazine.ErrorCode;

/**
 * アプリ側で発生する予定の例外
 * 
 */
public class AppException extends BaseAppException {

    private static final long serialVersionUID = 4960492714854840655L;

    /**
     * コンストラクタ
     * 
     * @param errorCode エラーコード
     */
    public AppException(ErrorCode errorCode) {
        super(errorCode);
    }

    /**
     * コンストラクタ
     * 
     * @param errorCode エラーコード
     * @param cause 原因
     */
    public AppException(ErrorCode errorCode, Throwable cause) {
        // Keeps the cause for getCause(); getMessage() still returns only the error code string.
        super(errorCode, cause);
    }
}
