package jp.co.lorvevio.android.magazine.lib;

import jp.co.lorvevio.android.magazine.ErrorCode;

/**
 * テンプレートが存在しない
 * 
 */
public class TemplateNotFoundException extends IllegalTemplateException {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     * 
     * @param errorCode エラーコード
     */
    public TemplateNotFoundException(ErrorCode errorCode) {
        // This extends IllegalTemplateException, so any catch for that type also takes this
        // exception.
        super(errorCode);
    }

    /**
     * コンストラクタ
     * 
     * @param errorCode エラーコード
     * @param cause 原因となる例外
     */
    public TemplateNotFoundException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
