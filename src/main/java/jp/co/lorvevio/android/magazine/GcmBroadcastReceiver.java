/*
 * Forwards each received intent to GcmIntentService in this package. startWakefulService holds a
 * wake lock, so the device stays awake until the service releases it.
 */
package jp.co.lorvevio.android.magazine;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * GCMのメッセージ（c2dm RECEIVE）を受け取り、端末を起こしたままGcmIntentServiceに処理を渡すレシーバ.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // setComponent changes the received intent itself so that it targets the service.
        startWakefulService(context, intent.setComponent(service));
        // RESULT_OK marks an ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
