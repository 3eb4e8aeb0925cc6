/*
 * Builds error descriptions for analytics reports. Each description is prefixed with the SDK level
 * and device model and logged at error level. The throwable variant turns the exception into its
 * full printed stack trace first. If that rendering throws, it falls back to the Google Analytics
 * StandardExceptionParser.
 */
package jp.co.lorvevio.android.lib.asunaro.app.tracker;

import android.os.Build;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.StandardExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * エラーレポート.
 */
public class ErrorReport {

    /** Logger. */
    private static final Logger logger = Logger.getLogger(ErrorReport.class, false);

    /**
     * エラーレポートの説明取得.
     * @param aReport レポート
     * @return 説明
     */
    public static String getDescription(final String aReport) {
        final StringBuilder sb = new StringBuilder();

        sb.append("");
        // A report "boom" on SDK 23 with model X becomes "[OS:23][MODEL:X] boom".
        sb.append("[OS:").append(Build.VERSION.SDK_INT).append("]");
        sb.append("[MODEL:").append(Build.MODEL).append("]");
        sb.append(" ");
        sb.append(aReport);

        // Every description is logged here, including those built for analytics hits through
        // Report and the exception parser.
        logger.e("ErrorReport", sb.toString());

        return sb.toString();
    }

    /**
     * エラーレポートの説明取得.
     * @param aThrowable 例外
     * @return 説明
     */
    public static String getDescription(final Throwable aThrowable) {
        return getDescription(getStackTraceString(aThrowable));
    }

    /**
     * 原因のスタックトレース文字列取得.
     * @param aThrowable 例外
     * @return 原因のスタックトレース文字列
     */
    public static String getStackTraceString(final Throwable aThrowable) {
        PrintWriter writer = null;
        try {
            final StringWriter sw = new StringWriter();
            writer = new PrintWriter(sw);

            // printStackTrace also writes any chained "Caused by" sections, so the result holds
            // the whole cause chain.
            aThrowable.printStackTrace(writer);
            writer.flush();

            final String stackTraceString = sw.toString();

            return stackTraceString;
        } catch (final Throwable t) {
            /*
             * スタックトレース文字列の取得に失敗した場合、Analyticsデフォルトの StandardExceptionParserを使用する。
             */
            final ExceptionParser eparser = new StandardExceptionParser(null, Collections.<String>emptyList());
            // Prefixing with "" turns a null description from the parser into the string "null"
            // rather than returning null.
            return "" + eparser.getDescription(null, aThrowable);
        } finally {
            // writer is still null if the failure happened before the PrintWriter was created,
            // hence the check before close.
            if (! CommonUtils.isNull(writer)) {
                writer.close();
            }
        }
    }

    /**
     * コンストラクタ。インスタンス化禁止
     */
    private ErrorReport() {

    }
}
