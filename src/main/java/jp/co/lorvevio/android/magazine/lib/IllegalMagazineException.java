package jp.co.lorvevio.android.magazine.lib;

import jp.co.lorvevio.android.magazine.ErrorCode;

/**
 * 雑誌の不正
 * 
 */
public class IllegalMagazineException extends BaseAppException {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     * 
     * @param errorCode エラーコード
     */
    public IllegalMagazineException(ErrorCode errorCode) {
        super(errorCode);
    }

    /**
     * コンストラクタ
     * 
     * @param errorCode エラーコード
     * @param cause 原因となる例外
     */
    public IllegalMagazineException(ErrorCode errorCode, Throwable cause) {
        // Passes code and cause up. getMessage() returns the code, and the cause is reachable
        // through getCause().
        super(errorCode, cause);
    }
}
