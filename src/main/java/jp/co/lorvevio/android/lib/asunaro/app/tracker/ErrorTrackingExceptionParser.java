/*
 * A Google Analytics exception parser that ignores the thread name and describes the throwable
 * through ErrorReport's device-prefixed stack trace.
 */
package jp.co.lorvevio.android.lib.asunaro.app.tracker;

import com.google.android.gms.analytics.ExceptionParser;

/**
 * 独自のエラートラッキング用ExceptionParserです。
 *
 * これはGoogleAnalyticsのExceptionParserを実装しています。
 *
 */
public class ErrorTrackingExceptionParser implements ExceptionParser {

    @Override
    public final String getDescription(final String aThread, final Throwable aThrowable) {
        return ErrorReport.getDescription(aThrowable);
    }
}
