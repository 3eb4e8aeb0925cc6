package jp.co.lorvevio.android.magazine.analytics;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * GoogleAnaliticsへ送信するパラメータを生成するクラス
 */
public final class AnalyticsReport {

    /**
     * {@link com.google.android.gms.analytics.HitBuilders.EventBuilder} へ渡すMapを生成する。
     *
     * @param category イベントカテゴリ（必須項目）
     * @param action   イベントアクション（必須項目）
     * @param label    イベントラベル
     * @return Map<String, String> パラメータ
     */
    public static Map<String, String> event(Category category, Action action, String label) {
        // category and action must be non-null, since their getText() supplies the strings
        // actually sent; the enum constant names never reach the report.
        return Report.event(category.getText(), action.getText(), label);

    }

    /**
     * {@link com.google.android.gms.analytics.HitBuilders.EventBuilder} へ渡すMapを生成する。
     *
     * @param category イベントカテゴリ（必須項目）
     * @param action   イベントアクション（必須項目）
     * @param label    イベントラベル
     * @param value    イベント値
     * @return Map<String, String> パラメータ
     */
    public static Map<String, String> event(Category category, Action action, String label, Long value) {
        return Report.event(category.getText(), action.getText(), label, value);

    }


    /**
     * {@link com.google.android.gms.analytics.HitBuilders.EventBuilder} へ渡すMapを生成する。
     *
     * @param category イベントカテゴリ（必須項目）
     * @param action   イベントアクション（必須項目）
     * @param label    イベントラベル
     * @return Map<String, String> パラメータ
     */
    public static Map<String, String> event(Category category, String action, String label) {
        // For actions built at run time that have no Action constant; the string is passed on
        // unchanged.
        return Report.event(category.getText(), action, label);

    }

    /**
     * {@link com.google.android.gms.analytics.HitBuilders.EventBuilder} へ渡すMapを生成する。
     *
     * @param category イベントカテゴリ（必須項目）
     * @param action   イベントアクション（必須項目）
     * @param label    イベントラベル
     * @param value    イベント値
     * @return Map<String, String> パラメータ
     */
    public static Map<String, String> event(Category category, String action, String label, Long value) {
        return Report.event(category.getText(), action, label, value);

    }


    /**
     * {@link com.google.android.gms.analytics.HitBuilders.ExceptionBuilder} へ渡すMapを生成する。
     *
     * @param description エラーDesc.
     * @return Map<String, String> パラメータ
     */
    public static Map<String, String> error(String description) {
        return Report.error(description);
    }

    /**
     * {@link com.google.android.gms.analytics.HitBuilders.ExceptionBuilder} へ渡すMapを生成する。
     *
     * @param throwable エラーException.
     * @return Map<String, String> パラメータ
     */
    public static Map<String, String> exception(Throwable throwable) {
        return Report.exception(throwable);
    }

    /**
     * 処理速度を計測するためのtracking
     *
     * @param category 計測したい処理のカテゴリ
     * @param action   計測したい処理の変数名
     * @param label    同じcategoryで複数の速度計測がある場合にその違いがわかるように付与
     * @param value    計測値
     * @return Map<String, String> パラメータ
     */
    public static Map<String, String> speed(Category category, Action action, String label, long value) {

        // This builds a timing hit, not an event. Action's text becomes the timing variable, and
        // value is the measured duration in milliseconds, the unit Google Analytics timing hits
        // use.
        return new HitBuilders.TimingBuilder()
            .setCategory(category.getText())
            .setValue(value)
            .setVariable(action.getText())
            .setLabel(label)
            .build();
    }

    /**
     * ラベルがnullの場合 "NULL" に置き換える
     */
    private static String convertIfNull(String label) {
        if (CommonUtils.isNull(label)) {
            return "NULL";
        } else {
            return label;
        }
    }

    /**
     * Only static factories; no instances.
     */
    private AnalyticsReport() {
    }
}
