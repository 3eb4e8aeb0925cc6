package jp.co.lorvevio.android.lib.asunaro.app.analytics;

/**
 * ログ：Categoryクラス。
 */
public enum Category {
    /** アカウント作成勧告 */
    ASUNARO_CATEGORY_ANNOUNCE_ACCOUNT("基盤_アカウント作成勧告"),
    /** アカウント作成済 */
    ASUNARO_CATEGORY_REGISTERED_ACCOUNT("基盤_アカウント作成済"),
    /** アカウント未作成 */
    ASUNARO_CATEGORY_UNREGISTERED_ACCOUNT("基盤_アカウント未作成"),
    /** 友達招待 */
    ASUNARO_CATEGORY_ANNOUNCE_INVITE("基盤_友達招待");

    /** テキスト */
    private String mText;

    /**
     * コンストラクタ。
     * 
     * @param text テキスト
     */
    Category(String text) {

        // This text, with its 基盤_ prefix, is what gets reported as the event category. Changing it
        // splits the reports from earlier data.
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
