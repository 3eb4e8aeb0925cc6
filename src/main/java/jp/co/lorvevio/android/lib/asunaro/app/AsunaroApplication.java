/*
 * Application subclass that sets up process-wide services at startup and exposes them through
 * static accessors. onCreate starts the Volley request queue, stores the instance, and creates the
 * Google Analytics tracker. It then initializes Firebase Analytics and refreshes the server root
 * URI. The accessors return null until onCreate has run. Subclasses can replace the Volley and URI
 * steps by overriding the protected methods.
 */
package jp.co.lorvevio.android.lib.asunaro.app;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.lorvevio.android.lib.asunaro.app.tracker.ErrorTrackingExceptionParser;
import jp.co.lorvevio.android.lib.asunaro.http.volley.RequestQueueHolder;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;

public class AsunaroApplication extends Application {

    private static final Logger logger = Logger.getLogger(AsunaroApplication.class, false);

    private static AsunaroApplication app;

    private static FirebaseAnalytics firebaseAnalytics;

    private static GoogleAnalytics analytics;

    private static Tracker tracker;

    public GoogleAnalytics analytics() {
        return analytics;
    }

    /**
     * Returns the instance stored in onCreate; code reached from initVolley still gets null,
     * because the assignment comes after it.
     */
    public static synchronized AsunaroApplication getInstance() {
        return app;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, makes classes in secondary dex files loadable
        // when startup code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        logger.i("Application Start");

        initVolley();

        AsunaroApplication.app = this;

        setTracker();

        FirebaseApp.initializeApp(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        updateServerRootURI();
    }

    protected void initVolley() {
        RequestQueueHolder.build(this);
    }

    private void setTracker() {

        analytics = GoogleAnalytics.getInstance(this);

        // The tracking ID is looked up by the resource name "ga_trackingId" through AppSettings.
        tracker = analytics.newTracker(AppSettings.getString(getApplicationContext(), "ga_trackingId"));
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setCustomDimension(1, null);

        tracker.send(builder.build());

        // With exception reporting enabled, the default handler can be the analytics
        // ExceptionReporter; if so, its parser is swapped so ErrorTrackingExceptionParser builds
        // the crash descriptions sent.
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        if (oldHandler instanceof ExceptionReporter) {
            ExceptionReporter exceptionReporter = (ExceptionReporter) oldHandler;

            exceptionReporter.setExceptionParser(new ErrorTrackingExceptionParser());

        }

    }

    public static Tracker getDefaultTracker() {
        return tracker;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    /**
     * The holder is first obtained with this application as context, and only then is update()
     * called on it.
     */
    protected void updateServerRootURI() {
        ServerRootUriHolder.getInstance(this);
        ServerRootUriHolder.update();
    }

}
