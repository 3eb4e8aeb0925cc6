/*
 * Turns each received push message into a system notification chosen by the message's display
 * type. Type 3 shows a notification whose tap target is an empty intent, and any type other than 2
 * and 3 shows one that opens InformationActivity with a synchronize request. Both go through
 * showNotification, which uses the message's title and body, a fixed vibration pattern and a
 * notification id derived from the information id. The class also overrides getApplicationId,
 * reading the app id from AppSettings, and completeIntent, which passes the intent to
 * GcmBroadcastReceiver.
 */
package jp.co.lorvevio.android.magazine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import jp.co.lorvevio.android.lib.asunaro.app.vo.Information;
import jp.co.lorvevio.android.lib.asunaro.google.gcm.AbstractGcmIntentService;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.magazine.activity.InformationActivity;

/**
 * IntentService for GCM
 *
 */
public class GcmIntentService extends AbstractGcmIntentService {

    /** ロガー. */
    private static final Logger LOGGER = Logger.getLogger(GcmIntentService.class, false);

    /*通知の種類*/
    /** 書籍購入可否のフラグ. */
    public static final int SHOW_BOOKBINDING_TYPE = 2;
    /** 招待ポイントのフラグ. */
    public static final int SHOW_INVITE_TYPE = 3;

    /**
     * コンストラクタ.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Gcmのメッセージを受け取った時の処理を記述.
     * @param information
     */
    @Override
    protected void onMessageReceived(Information information) {
        // Only these two constants get special handling; any other value, including unknown ones,
        // falls through to the information notification.
        switch (information.getDisplayType()) {
            case SHOW_BOOKBINDING_TYPE:
                showBookBindingNotification(information);
                break;
            case SHOW_INVITE_TYPE:
                showInvitePointNotification(information);
                break;
            default:
                showInformationNotification(information);
                break;
        }
    }

    @Override
    protected final long getApplicationId() {
        final String appId = AppSettings.getString(getApplicationContext(), R.string.asunaro_app_id);
        // The setting must parse as a long, otherwise Long.valueOf throws NumberFormatException.
        return Long.valueOf(appId);
    }

    /**
     * お知らせの内容を通知する.
     * @param information
     */
    private void showInformationNotification(Information information) {
        final Bundle bundle = new Bundle();

        //　お知らせ同期の要求をActivity側に渡す
        bundle.putBoolean("synchronize_request", true);
        final Intent resultIntent = new Intent(getApplicationContext(), InformationActivity.class);
        resultIntent.putExtras(bundle);
        // FLAG_ACTIVITY_SINGLE_TOPを指定する。
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android ignores extras when matching pending intents, so with request code 0 later
        // information notifications may share one PendingIntent; it still carries the same
        // synchronize flag each time. Apps targeting Android 12 or later must state mutability,
        // hence FLAG_IMMUTABLE.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

        showNotification(information, contentIntent);
    }

    /**
     * 書籍購入画面への通知を行う.
     *
     * @param information
     */
    private void showBookBindingNotification(Information information) {
        //TODO 書籍購入画面を呼び出す処理の構築後対応を行う。
    }

    /**
     * ポイント付与を招待画面からを行う.
     *
     * @param information ポイント付与をした情報
     */
    private void showInvitePointNotification(Information information) {
        // 遷移先を持たない空のIntentで通知する
        showNotification(information, PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * 共通処理を行う.
     * @param information お知らせ情報
     * @param pendingIntent
     */
    private void showNotification(Information information, PendingIntent pendingIntent) {
        // The vibration array follows Android's pattern form: wait 0 ms, vibrate 150 ms, pause 150
        // ms, vibrate 450 ms.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(information.getTitle())
                        .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(information.getInformation()))
                        .setContentText(information.getInformation())
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setAutoCancel(true) // タッチ時に通知を消去
                        .setVibrate(setViblationPattern());

        // notify replaces any notification already shown under the same id, so a repeated
        // information id updates one entry instead of adding a new one.
        int notificationId = getNotificationId(information.getInformationId());
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * 通知を有効にした場合のバイブレーションパターンの取得.
     * @return バイブレート時のパターン
     */
    private long[] setViblationPattern() {
        //TODO バイブレーションのオンオフフラグを見て処理を行う。
        return new long[]{ 0, 150, 150, 450 };
    }

    @Override
    protected final void completeIntent(Intent intent) {
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * お知らせIDから通知IDを作成する.
     * @param informationId informationId
     * @return 通知ID
     */
    private int getNotificationId(long informationId) {
        // 値オーバー防止の措置
        long subId = informationId % Integer.MAX_VALUE;
        // The remainder keeps the value within int range before the cast; e.g. 2147483650 %
        // 2147483647 gives 3, while ids below Integer.MAX_VALUE keep their value.
        int notificationId = (int) subId;
        LOGGER.v(Logger.Named.of("通知ID", notificationId), Logger.Named.of("種", informationId));
        return notificationId;
    }
}
