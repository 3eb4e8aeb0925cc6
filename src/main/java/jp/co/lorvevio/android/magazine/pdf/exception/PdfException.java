package jp.co.lorvevio.android.magazine.pdf.exception;

/**
 * PDF 関連全般で使用する例外クラス
 *
 * 本クラスは、ネイティブ側の返り値に基づく例外情報を保持します。
 *       エラーステータス: ネイティブ側のエラーステータス
 *       詳細ステータス:   ネイティブメソッドにて発生したエラーの詳細
 *
 */
public class PdfException extends Exception {
    /**
     * デフォルトのコンストラクタ
     */
    public PdfException() {
        // These four constructors leave the result code 0 and both statuses null, so getMessage()
        // returns the plain message.
        super();
    }

    /**
     * コンストラクタ
     *
     * @param cause 原因
     */
    public PdfException(Throwable cause) {
        super(cause);
    }

    /**
     * コンストラクタ
     *
     * @param message メッセージ
     */
    public PdfException(String message) {
        super(message);
    }

    /**
     * コンストラクタ
     *
     * @param message メッセージ
     * @param cause 原因
     */
    public PdfException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * コンストラクタ
     * @param resultCode 返り値(libHaru)
     * @param errorStatus エラーステータス  FIXME: enum しても良いかな
     * @param detailStatus 詳細ステータス
     * @param message Exceptionの原因
     */
    public PdfException(int resultCode, String errorStatus, String detailStatus, String message) {
        // The message is kept in Exception; getMessage() appends the native details to it.
        super(message);
        mResultCode = resultCode;
        mErrorStatus = errorStatus;
        mDetailStatus = detailStatus;
    }

    /**
     * 例外情報の取得
     *
     * そのままの例外情報と共に、付加された例外情報(libHaruに関するステータスなど)を返す。
     *
     * @return 例外情報
     */
    @Override
    public String getMessage() {
        // Example: result 5, errorStatus "E", empty detail and message "m" give "m {libHaru: {
        // result: 5 }{ errorStatus: E }}".
        return buildLibHaruDetailMessage(mResultCode, mErrorStatus, mDetailStatus, super.getMessage());
    }

    /**
     * libHaruに関する例外情報の作成
     *
     * 処理結果が 0 の場合は処理結果を出力しません。
     *
     * @param resultCode ネイティブ側の処理結果
     * @param errorStatus ネイティブ側のエラーステータス
     * @param detailStatus ネイティブ側の詳細ステータス
     * @param message Exceptionの原因
     * @return 例外情報
     */
    private String buildLibHaruDetailMessage(int resultCode, String errorStatus, String detailStatus, String message) {
        StringBuilder sb = new StringBuilder();
        // 0 equals PdfWriter's SUCCESS value, so it adds nothing.
        if (resultCode != 0) {
            sb.append("{ result: ").append(resultCode).append(" }");
        }
        if (errorStatus != null && !errorStatus.isEmpty()) {
            sb.append("{ errorStatus: ").append(errorStatus).append(" }");
        }
        if (detailStatus != null && !detailStatus.isEmpty()) {
            sb.append("{ detailStatus: ").append(detailStatus).append(" }");
        }
        String detailErrorMessage = sb.toString();
        // With nothing to add, the message is returned unchanged; it is null for the no-argument
        // constructor.
        if (detailErrorMessage.isEmpty()) {
            return message;
        } else {
            // A null message still concatenates, producing a message that starts with "null
            // {libHaru: ".
            return message + " {libHaru: " + detailErrorMessage + "}";
        }
    }

    /** ネイティブ関数の返り値 */
    private int mResultCode;

    /** エラーステータス(FIXME: enum しても良いかな) */
    private String mErrorStatus;

    /** 詳細エラーステータス(FIXME: enum しても良いかな) */
    private String mDetailStatus;
}
