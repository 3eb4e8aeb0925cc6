/*
 * Shared numeric and string constants for the library: a country code, royalty statuses,
 * remittance payment types with their display strings, and tax application types.
 */
package jp.co.lorvevio.android.lib.asunaro.app;

public class AsunaroSettings {

    public static final int COUNTRY_CODE_JAPAN = 153;

    // ロイヤリティの状態
    public static final int ROYALTY_STATUS_REQUESTED = 0;

    public static final int ROYALTY_STATUS_PROCESSING = 1;

    public static final int ROYALTY_STATUS_PAYED = 2;

    public static final int ROYALTY_STATUS_AGGREGATED = 3;

    /**
     * Statuses 98 and 99 sit outside the 0 to 3 sequence of ordinary progress states.
     */
    public static final int ROYALTY_STATUS_CREATOR_CHANGED = 98;

    public static final int ROYALTY_STATUS_CANCELED = 99;

    // 送金ターゲットにおける支払い種別
    public static final int REM_PAYPAL = 0;

    /**
     * Display string paired with REM_PAYPAL; PAYTYPE_CASHPOST pairs with REM_CASHPOST in the same
     * way.
     */
    public static final String PAYTYPE_PAYPAL = "PayPal";

    public static final int REM_CASHPOST = 1;

    public static final String PAYTYPE_CASHPOST = "CASH POST";

    // 税金の適用区分
    // 内税
    public static final int TAX_TYPE_INCLUSIVE = 1;

    // 外税
    public static final int TAX_TYPE_EXCLUSIVE = 2;

    // 税制対象外
    public static final int TAX_TYPE_EXEMPT = 3;

}
