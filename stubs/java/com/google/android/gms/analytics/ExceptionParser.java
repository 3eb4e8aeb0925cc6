/* Stand-in for Google Analytics v4's ExceptionParser: describes an uncaught exception. */
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
