package jp.co.lorvevio.android.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.PointAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PointQueueAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Point;
import jp.co.lorvevio.android.magazine.activity.SplashActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;

/** The steps a user takes to reach a screen, shared by the tests. */
public final class Journeys {

    private Journeys() {
    }

    /** The screen that the given one started, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] found = new Intent[1];
        // The started screens are counted app-wide: earlier ones (a guide) come first.
        Await.until(type.getSimpleName() + " started from " + from.getClass().getSimpleName(), () -> {
            for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null;
                    intent = shadowOf(from).getNextStartedActivity()) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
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

    /** A start to the home screen, through the service guide when it is the first. */
    public static TopActivity home() {
        SplashActivity splash = launch();
        if (splash.findViewById(R.id.splash_button) != null) {
            splash.findViewById(R.id.splash_button).performClick();
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        TopActivity top = next(splash, TopActivity.class);
        Await.until("the home cards", () -> top.findViewById(R.id.top_content_menu_0_card).hasOnClickListeners());
        return top;
    }

    /** Photos in the device's gallery, as the camera leaves them: JPEG files in DCIM/Camera. */
    public static void photos(int... colors) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 0; i < colors.length; i++) {
            ContentValues photo = new ContentValues();
            photo.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + i + ".jpg");
            photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            photo.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
            photo.put(MediaStore.Images.Media.BUCKET_ID, "1");
            Bitmap picture = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colors[i]);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            photo.put(MediaStore.Images.Media.SIZE, jpeg.size());
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                out.write(jpeg.toByteArray());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Hands the result that a screen finished with back to the screen that started it. */
    public static void result(Activity from, Activity to) {
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Grants the points of a campaign through the app's point queue; returns the account's sum. */
    public static long grant(Point point) {
        Point[] sum = new Point[1];
        PointAccessor.getWritable(RuntimeEnvironment.getApplication()).post(point, new PointQueueAccessor.PointPostListener() {
            @Override
            public void onSuccess(Point result) {
                sum[0] = result;
            }

            @Override
            public void onError() {
                throw new AssertionError("the points were refused");
            }
        });
        Await.until("the points", () -> sum[0] != null);
        return sum[0].getPoint();
    }

    /** The account's points as the back-end stand-in counts them. */
    public static long points() {
        Point[] sum = new Point[1];
        PointAccessor.getWritable(RuntimeEnvironment.getApplication()).sync((point, failed) -> sum[0] = point);
        Await.until("the points", () -> sum[0] != null);
        return sum[0].getPoint();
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

    /** Asks the back-end stand-in's admin side; returns its answer. */
    public static String admin(String request) {
        return fetch("http://127.0.0.1:18080/admin/" + request);
    }

    /** The text value of the first field of that name in a JSON answer. */
    public static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        assertTrue(json, value.find());
        return value.group(1);
    }

    /** What the given address answers, as text. */
    public static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
