package jp.co.lorvevio.android.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.magazine.activity.SplashActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;

/** The steps a user takes to reach a screen, shared by the tests. */
public final class Journeys {

    private Journeys() {
    }

    /** The screen that the given one started, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The app launched from the launcher, with the photos permission already granted. */
    public static SplashActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Await.until("the account", () -> UserAccessor.getWritable(app).hasAccount());
        return splash;
    }

    /** First start through the service guide to the home screen. */
    public static TopActivity home() {
        SplashActivity splash = launch();
        splash.findViewById(R.id.splash_button).performClick();
        return next(splash, TopActivity.class);
    }

    /** Tells the back-end stand-in which app versions it offers. */
    public static void offerVersions(int newVersion, int mustVersion) {
        admin("version?new_version_code=" + newVersion + "&must_update_version_code=" + mustVersion);
    }

    /** Publishes a notice on the back-end stand-in. */
    public static void publishNotice(String title, String text) {
        admin("information?title=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
                + "&text=" + URLEncoder.encode(text, StandardCharsets.UTF_8));
    }

    private static void admin(String request) {
        try (InputStream in = new URL("http://127.0.0.1:18080/admin/" + request).openStream()) {
            in.readAllBytes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
