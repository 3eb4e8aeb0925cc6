/*
 * Stand-in for Google Analytics v4's ExceptionReporter: reports an uncaught exception as a fatal
 * exception hit through its tracker, then hands it on to the handler it replaced.
 */
package com.google.android.gms.analytics;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private ExceptionParser parser = new StandardExceptionParser(null, null);

    ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler defaultHandler) {
        this.tracker = tracker;
        this.defaultHandler = defaultHandler;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    Thread.UncaughtExceptionHandler getDefaultHandler() {
        return defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(parser.getDescription(thread == null ? null : thread.getName(), throwable))
                .setFatal(true).build());
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
