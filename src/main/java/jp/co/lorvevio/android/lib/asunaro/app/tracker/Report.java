package jp.co.lorvevio.android.lib.asunaro.app.tracker;

import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

/**
 * Analyticsレポート.
 *
 */
public final class Report {

    /**
     * イベントトラッキングを作成.
     *
     * @param aCategory カテゴリ
     * @param aAction アクション
     * @param aLabel ラベル
     * @return マップ
     */
    public static Map<String, String> event(final String aCategory, final String aAction, final String aLabel) {
        // Events without an explicit value are sent with value 1.
        return event(aCategory, aAction, aLabel, 1L);
    }

    /**
     * イベントトラッキングを作成.
     *
     * @param aCategory カテゴリ
     * @param aAction アクション
     * @param aLabel ラベル
     * @param aValue 値
     * @return マップ
     */
    public static Map<String, String> event(final String aCategory, final String aAction, final String aLabel, final Long aValue) {
        final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        // aValue is unboxed for the builder, so null throws NullPointerException.
        eventBuilder.setAction(aAction).setCategory(aCategory).setValue(aValue).setLabel(aLabel);
        return eventBuilder.build();
    }

    /**
     * エラートラッキングを作成.
     *
     * @param aReport 報告
     * @return マップ
     */
    public static Map<String, String> error(final String aReport) {
        // Errors without an explicit flag are reported as non-fatal.
        return error(aReport, false);
    }

    /**
     * エラートラッキングを作成.
     *
     * @param aReport 報告
     * @param aFatal 致命的エラーか否か
     * @return マップ
     */
    public static Map<String, String> error(final String aReport, final Boolean aFatal) {
        final HitBuilders.ExceptionBuilder exceptionBuilder = new HitBuilders.ExceptionBuilder();
        // The description gets the OS and model prefix and is logged at error level. aFatal is
        // unboxed, so it must not be null.
        exceptionBuilder.setDescription(ErrorReport.getDescription(aReport)).setFatal(aFatal);
        return exceptionBuilder.build();
    }

    /**
     * 例外トラッキングを作成.
     *
     * @param aThrowable 例外
     * @return マップ
     */
    public static Map<String, String> exception(final Throwable aThrowable) {
        // Exceptions without an explicit flag are reported as non-fatal.
        return exception(aThrowable, false);
    }

    /**
     * 例外トラッキングを作成.
     *
     * @param aThrowable 例外
     * @param aFatal 致命的エラーか否か
     * @return マップ
     */
    public static Map<String, String> exception(final Throwable aThrowable, final Boolean aFatal) {
        final HitBuilders.ExceptionBuilder exceptionBuilder = new HitBuilders.ExceptionBuilder();
        exceptionBuilder.setDescription(ErrorReport.getDescription(aThrowable)).setFatal(aFatal);
        return exceptionBuilder.build();
    }

    /**
     * レファラマッピングインストール.
     *
     * @param aUri URI
     * @return マップ
     */
    public static Map<String, String> referrer(final Uri aUri) {
        final HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        // Campaign parameters are read from the query string of the whole URI.
        screenViewBuilder.setCampaignParamsFromUrl(aUri.toString());
        return screenViewBuilder.build();
    }

    /** コンストラクタ。インスタンス化禁止 */
    private Report() {

    }
}
