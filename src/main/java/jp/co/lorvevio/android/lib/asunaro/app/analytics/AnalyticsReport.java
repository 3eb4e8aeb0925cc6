package jp.co.lorvevio.android.lib.asunaro.app.analytics;

import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * Analyticsログレポートユーティリティクラス。
 */
public final class AnalyticsReport {
    /**
     * Eventログのパラメータを作成する。<BR>
     * 独自カテゴリ用メソッド。
     * 
     * @param category カテゴリ
     * @param action アクション
     * @param label ラベル
     * @return パラメータマップ
     */
    public static Map<String, String> event(Category category, Action action, String label) {

        // Category and Action are reduced to their text. The String-action overloads are for
        // actions that have no enum constant.
        return Report.event(category.getText(), action.getText(), label);
    }

    /**
     * Eventログのパラメータを作成する。<BR>
     * 独自カテゴリ用メソッド。
     * 
     * @param category カテゴリ
     * @param action アクション
     * @param label ラベル
     * @param value 値
     * @return パラメータマップ
     */
    public static Map<String, String> event(Category category, Action action, String label, Long value) {

        // The value is passed to Report as it is, without conversion.
        return Report.event(category.getText(), action.getText(), label, value);
    }

    /**
     * Eventログのパラメータを作成する。<BR>
     * 独自カテゴリ、独自アクション用メソッド。
     * 
     * @param category カテゴリ
     * @param action アクション
     * @param label ラベル
     * @return パラメータマップ
     */
    public static Map<String, String> event(Category category, String action, String label) {

        return Report.event(category.getText(), action, label);
    }

    /**
     * Eventログのパラメータを作成する。<BR>
     * 独自カテゴリ、独自アクション用メソッド。
     * 
     * @param category カテゴリ
     * @param action アクション
     * @param label ラベル
     * @param value 値
     * @return パラメータマップ
     */
    public static Map<String, String> event(Category category, String action, String label, Long value) {

        return Report.event(category.getText(), action, label, value);
    }

    /**
     * 例外ログのパラメータを作成する。
     * 
     * @param exception 例外
     * @return パラメータマップ
     */
    public static Map<String, String> exception(Throwable exception) {

        return Report.exception(exception);
    }

    /**
     * エラーログのパラメータを作成する。
     * 
     * @param message メッセージ
     * @return パラメータマップ
     */
    public static Map<String, String> error(String message) {

        return Report.error(message);
    }

    /**
     * コンバートする。（nullの場合は文字列「NULL」にする）
     * 
     * @param in 入力値
     * @return コンバート値
     */
    @SuppressWarnings("unused")
    private static String convertIfNull(String in) {

        // Input that CommonUtils.isNull accepts becomes the literal text NULL, and any other input
        // is returned unchanged.
        return CommonUtils.isNull(in) ? "NULL" : in;
    }

    /**
     * コンストラクタ。
     */
    private AnalyticsReport() {

        // Do nothing
    }
}
