/*
 * Dispatches each intent this IntentService receives to one of the abstract callbacks. The action
 * string chooses between handling a registration response and handling a received message. Within
 * each branch, the extras or the GCM message type choose one callback, and the first match wins.
 * onHandleIntent is final, so subclasses only supply the callbacks and can't change this order.
 * completeIntent runs after every intent, whatever happened during dispatch.
 */
package jp.co.lorvevio.android.lib.asunaro.app.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.Logger.Named;

/**
 * GCM IntentService.
 *
 */
public abstract class GcmIntentService extends IntentService {

  /**
   * Logging.
   */
  private static final Logger logger = Logger.getLogger(GcmIntentService.class, false);

  /**
   * The no-argument form passes a fixed name, which IntentService uses for its worker thread.
   */
  public GcmIntentService() {
    this("GcmIntentService");
  }

  public GcmIntentService(String name) {
    super(name);
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time, so the callbacks below may
   * block.
   */
  @Override
  protected final void onHandleIntent(Intent intent) {
    logger.d("called GcmIntentService.onHandleIntent()", Named.of("intent", intent));

    try {
      String action = intent.getAction();
      logger.d(Named.of("recieved ", action));

      // An action other than these two reaches no callback, but completeIntent in the finally
      // block still runs for it.
      if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
        handleRegistrationIntent(intent);
      } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
        // メッセージを受信した.
        handleReceiveIntent(intent);
      }
    } finally {
      // The finally block makes completeIntent run once per intent, even when a callback throws or
      // the action matched nothing.
      completeIntent(intent);
    }
  }

  //-----------------------------------------------------
  // private methods.
  //-----------------------------------------------------

  /**
   * 登録リクエスト応答Intentを処理する.
   * @param intent Intent
   */
  private void handleRegistrationIntent(Intent intent) {
    logger.d("called GcmIntentService.handleRegistrationIntent()");

    // The extras keys are dumped only when debug logging is on.
    if (logger.isDebugging()) {
      Bundle extras = intent.getExtras();
      for (String key : extras.keySet()) {
        logger.v(Named.of("extras key", key));
      }
    }

    // The extras are checked in a fixed priority: registration_id, then unregistered, then error.
    // The first non-empty one picks the callback and the others are not read. If none are present,
    // no callback runs.
    String registrationId = intent.getStringExtra("registration_id");
    if (!TextUtils.isEmpty(registrationId)) {
      // 登録完了.
      logger.d("call onRegistered", Named.of("registrationId", registrationId));
      onRegistered(registrationId);
      return;
    }

    String unregistered = intent.getStringExtra("unregistered");
    if (!TextUtils.isEmpty(unregistered)) {
      // 解除完了.
      logger.d("call onUnregistered()");
      onUnregistered();
      return;
    }

    String errorCode = intent.getStringExtra("error");
    if (!TextUtils.isEmpty(errorCode)) {
      // 登録時エラー発生.
      logger.d("call onRegistrationError", Named.of("errorCode", errorCode));
      onRegistrationError(errorCode);
      return;
    }
  }

  /**
   * メッセージを受信したIntentを処理する.
   * @param intent Intent
   */
  private void handleReceiveIntent(Intent intent) {
    logger.d("called GcmIntentService.handleRegistrationIntent()");

    Bundle extras = intent.getExtras();
    // A message intent with null or empty extras reaches no callback.
    if (extras == null || extras.isEmpty()) {
      // データなし.
      return;
    }

    // Google Cloud Messagingインテント種別を取得.
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // GoogleCloudMessaging reads the message type from the intent. A type that matches none of the
    // three constants below is dropped without a callback.
    String messageType = gcm.getMessageType(intent);

    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
      // メッセージ受信.
      logger.d("call onMessageReceive", Named.of("extras", extras));
      onMessageReceive(extras);
      return;
    }

    if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
      // メッセージ削除.
      logger.d("call onMessageDeleted", Named.of("extras", extras));
      onMessageDeleted(extras);
      return;
    }

    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
      // メッセージ送信時エラー.
      logger.d("call onMessageError", Named.of("extras", extras));
      onMessageError(extras);
      return;
    }
  }

  //-----------------------------------------------------
  // Protected methods
  //-----------------------------------------------------

  /**
   * Intentの処理完了時に呼ばれる.
   * @param intent Intent
   */
  protected abstract void completeIntent(Intent intent);

  /**
   * GCM登録完了時処理.
   * @param registrationId registration ID
   */
  protected abstract void onRegistered(String registrationId);

  /**
   * GCM登録解除完了時処理.
   */
  protected abstract void onUnregistered();

  /**
   * GCM登録時エラー発生時の処理.
   * @param errorCode エラーコード
   */
  protected abstract void onRegistrationError(String errorCode);

  /**
   * GCM経由でメッセージを受信時の処理.
   * @param data 受信データ
   */
  protected abstract void onMessageReceive(Bundle data);

  /**
   * GCM経由で受信したメッセージを削除時の処理.
   * @param data 受信データ
   */
  protected abstract void onMessageDeleted(Bundle data);

  /**
   * GCM経由でメッセージを送信時にエラーが発生した場合の処理.
   * @param data 受信データ
   */
  protected abstract void onMessageError(Bundle data);

}
