package jp.co.lorvevio.android.lib.asunaro.app.analytics;

/**
 * ログ：Actionクラス。
 */
public enum Action {
    /** 後でボタン押下 */
    ASUNARO_BUTTON_LATER("後でボタン押下"),
    /** SignUpボタン押下 */
    ASUNARO_BUTTON_SIGNUP("SignUpボタン押下"),
    /** SignInボタン押下 */
    ASUNARO_BUTTON_SIGNIN("SignInボタン押下"),
    /** ポイントを貯めるボタン押下 */
    ASUNARO_BUTTON_POINT("ポイントを貯めるボタン押下"),
    /** 招待ボタン押下 */
    ASUNARO_BUTTON_INVITE("招待ボタン押下"),
    /** 検索コード入力ボタン押下 */
    ASUNARO_BUTTON_INPUT_CODE("検索コード入力ボタン押下"),
    /** コピーボタン押下 */
    ASUNARO_BUTTON_COPY("コピーボタン押下");

    /** テキスト */
    private String mText;

    /**
     * コンストラクタ。
     * 
     * @param text テキスト
     */
    Action(String text) {

        // This text, not the constant name, is what gets reported as the event action. Renaming a
        // constant leaves the reported data unchanged, but editing the text changes it.
        mText = text;
    }

    /**
     * テキストを取得する。
     * 
     * @return テキスト
     */
    public String getText() {

        return mText;
    }
}
