/*
 * Checks that both push paths end in a posted notification whose tap opens the right screen. One
 * test hands a Firebase RemoteMessage straight to FirebaseMessageHandlingService while the app's
 * process is marked as cached. The other test sends an ordered GCM receive broadcast, takes the
 * service intent that the receiver starts, and runs GcmIntentService with it. Both tests read the
 * result through posted().
 */
package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import jp.co.lorvevio.android.magazine.activity.InformationActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;

/** Push messages become notifications that open the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestCase {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Polls the shadow NotificationManager until it holds at least one notification. Only the
     * first one posted is returned and checked.
     */
    private Notification posted() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Await.until("a notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void aFirebaseMessageInTheBackgroundShowsANotificationThatOpensHome() {
        Bundle data = new Bundle();
        // The gcm.n.* keys carry a notification payload the way Firebase packs one into the
        // message bundle, with its title and body under gcm.n.title and gcm.n.body.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "新着のお知らせ");
        data.putString("gcm.n.body", "新しいテンプレートを追加しました。");
        // The shadow ActivityManager lists only the app's own process, so any check of the app's
        // importance sees it as cached, that is, in the background.
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
        // create() runs the service's onCreate, so it is ready before a message is handed to it.
        FirebaseMessageHandlingService service = Robolectric.buildService(FirebaseMessageHandlingService.class).create().get();

        // Called directly: no messaging framework runs under Robolectric.
        service.onMessageReceived(new RemoteMessage(data));

        Notification notification = posted();
        assertEquals("新着のお知らせ", shadowOf(notification).getContentTitle().toString());
        // getSavedIntent unwraps the PendingIntent, so its component is the screen that a tap on
        // the notification opens.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TopActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aGcmMessageBroadcastShowsTheNoticeThatOpensTheNews() {
        // Every field of the news item travels as a string extra, including the id, the flags and
        // the dates in "yyyy-MM-dd HH:mm:ss" form.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("information_id", "7").putExtra("information_date", "2026-12-01 10:00:00")
                .putExtra("title", "年末年始の営業について").putExtra("information", "12月29日から1月3日まで休業します。")
                .putExtra("display_type", "1").putExtra("expire_date", "2027-01-31 00:00:00")
                .putExtra("modified_date", "2026-12-01 10:00:00").putExtra("important_flag", "0")
                .putExtra("important_expire_date", "2026-12-01 10:00:00");
        // The broadcast goes only to receivers in this package. Its effect is seen solely as a
        // started service.
        context.sendOrderedBroadcast(message, null);
        // peekNextStartedService leaves the intent queued, so getNextStartedService can still take
        // the same one below.
        Await.until("the receiver", () -> shadowOf(context).peekNextStartedService() != null);
        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull("the receiver hands the message to its service", started);

        // Feeds the receiver's own intent to the service through startCommand, with no flags and
        // start id 1.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);

        Notification notification = posted();
        assertEquals("年末年始の営業について", shadowOf(notification).getContentTitle().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InformationActivity.class.getName(), opens.getComponent().getClassName());
    }
}
