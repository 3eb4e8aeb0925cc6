package jp.co.lorvevio.android.magazine.lib;

import jp.co.lorvevio.android.magazine.ErrorCode;

/**
 * テンプレートの不正
 * 
 */
public class IllegalTemplateException extends BaseAppException {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     * 
     * @param errorCode エラーコード
     */
    public IllegalTemplateException(ErrorCode errorCode) {
        super(errorCode);
    }

    /**
     * コンストラクタ
     * 
     * @param errorCode エラーコード
     * @param cause 原因となる例外
     */
    public IllegalTemplateException(ErrorCode errorCode, Throwable cause) {
        // Passes code and cause up. Subclasses such as TemplateNotFoundException share this error
        // code handling.
        super(errorCode, cause);
    }
}
