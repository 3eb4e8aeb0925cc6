/*
 * Receives Firebase Cloud Messaging messages and turns each one that carries a notification
 * payload into a system notification. onMessageReceived drops messages with no notification part.
 * It then builds a PendingIntent whose target depends on whether the app is in the foreground, and
 * hands it to showNotification. showNotification gets a builder from getNotificationBuilder, which
 * calls createNotificationBuilder; on Android 8 and later that step registers the channel before
 * the builder is made. onNewToken only logs tokens and stores nothing.
 */
package jp.co.lorvevio.android.magazine;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.activity.TopActivity;

/**
 *
 * FCMの設定
 * FirebaseのFirebaseMessagingServiceクラス継承（タイトルとかを設定する）
 *
 */
public class FirebaseMessageHandlingService extends FirebaseMessagingService {

    private static final Logger LOGGER = Logger.getLogger(FirebaseMessageHandlingService.class, false);

    /**
     * Every notification is posted with this same id, so each new message replaces the one already
     * shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 99;
    public static final String CHANNEL_NAME = "fcm_channel";
    /**
     * The same id is used to create the channel and to build notifications on Android 8+, so the
     * two stay in step; a notification posted to a channel that does not exist is not shown there.
     */
    public static final String CHANNEL_NOTIFICATION_ID = "fcm_channel_id";

    @Override
    public void onNewToken(String token) {
        LOGGER.d("====================", "====================");
        Log.i("FCMT", token);
        LOGGER.d("====================", "====================");
        // The token is fetched again asynchronously and only logged on success; no failure
        // listener is attached, so a failed fetch produces no output.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String deviceToken = instanceIdResult.getToken();
                        LOGGER.d("FirebaseMessageHandlingService", deviceToken);
                    }
                });
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LOGGER.d("FirebaseMessageHandlingService", "ここまでOK");
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Data-only messages have no notification part and end here, so nothing is displayed for
        // them.
        if (CommonUtils.isNull(notification)) return;

        LOGGER.d("FirebaseMessageHandlingService, onMessageReceivced: ", notification.getBody());

        // The tap target is decided once, when the message arrives, using the foreground check in
        // createPendingIntent.
        PendingIntent pendingIntent = createPendingIntent(
                getApplicationContext(), TopActivity.class);
        showNotification(remoteMessage, pendingIntent);
    }

    @Override
    public void onDeletedMessages() {
    }

    private void showNotification(RemoteMessage remoteMessage, PendingIntent pendingIntent) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Title
        String title;
        // A missing title becomes an empty string, while the body is passed on unchanged even if
        // it is null.
        if (!CommonUtils.isNull(notification.getTitle())) {
            title = notification.getTitle();
        } else {
            title = "";
        }
        // Message
        String message = notification.getBody();

        // 通知の作成
        Notification.Builder mBuilder = getNotificationBuilder(pendingIntent);
        // Content text gives the collapsed one-line view; BigTextStyle shows the full body when
        // the notification is expanded.
        mBuilder.setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentText(message);

        NotificationManager manager = getNotificationManager();
        manager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    private Notification.Builder getNotificationBuilder(PendingIntent pendingIntent) {

        Notification.Builder builder = createNotificationBuilder();
        builder.setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Sets the accent colour from the app colour resource, resolved through ContextCompat
        // against the application context.
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_main_color));

        return builder;
    }
    private Notification.Builder createNotificationBuilder() {

        Notification.Builder mBuilder;
        // Below API 26 the builder takes no channel; from API 26 a channel id is required and must
        // exist first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Android8 未満
            mBuilder =  new Notification.Builder(this);
        } else {
            // Runs for every notification; creating a channel whose id already exists does not
            // reset the importance the user has set for it.
            createNotificationChannel();
            mBuilder = new Notification.Builder(this, CHANNEL_NOTIFICATION_ID);
        }

        return mBuilder;
    }
    // >= Android 8
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {

        NotificationManager notificationManager = getNotificationManager();
        NotificationChannel channel = new NotificationChannel(CHANNEL_NOTIFICATION_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // When no NotificationManager is returned the channel is simply not created.
        if (!CommonUtils.isNull(notificationManager)) {
            notificationManager.createNotificationChannel(channel);
        }
    }
    private NotificationManager getNotificationManager() {

        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    private PendingIntent createPendingIntent(Context context, Class<?> clazz) {

        // アプリがフォアグラウンドでない場合のみ起動先の画面を指定する
        Intent intent = new Intent();
        // In the foreground the intent gets no target class, so tapping the notification names no
        // screen to open; otherwise it opens the given activity.
        if (!isForeground()) {
            intent.setClass(context, clazz);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent,
        // and each call updates it with the newest intent; FLAG_IMMUTABLE stops the receiver from
        // filling in the intent.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    private boolean isForeground() {

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true only if a process whose name exactly equals the package name is at
        // foreground importance; a process named with a suffix after the package name does not
        // match.
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {

            if (info.processName.equals(getPackageName())
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

                return true;
            }
        }
        return false;
    }
}
