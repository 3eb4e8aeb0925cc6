/*
 * Implements the GcmIntentService callbacks. A new registration ID is sent to the server with the
 * account ID and user token, and GcmManager saves it only after the server reports success.
 * Unregistration, registration errors and send errors are reported as error events to the default
 * tracker, and deleted-message notices do nothing. A received message's extras are copied into a
 * JSONObject, and the Information built from it is passed to onMessageReceived. Subclasses still
 * supply completeIntent, getApplicationId and onMessageReceived.
 */
package jp.co.lorvevio.android.lib.asunaro.google.gcm;

import android.os.Bundle;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.gcm.GcmIntentService;
import jp.co.lorvevio.android.lib.asunaro.app.gcm.GcmManager;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Information;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.Logger.Named;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subclass of {@link GcmIntentService} to handle Google Cloud Messaging events.
 *
 */
public abstract class AbstractGcmIntentService extends GcmIntentService {

  /**
   * Logging.
   */
  private static final Logger logger = Logger.getLogger(AbstractGcmIntentService.class, false);

  /**
   * Obtained once when the class loads, and shared by every error report below.
   */
  private static final Tracker TRACKER;
  static {
    TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
  }

  /**
   * コンストラクタ.
   * @param name GCMインテント名
   */
  public AbstractGcmIntentService(String name) {
    super(name);
  }

  //-----------------------------------------------------
  // Protected methods. override by subclass.
  //-----------------------------------------------------

  @Override
  protected void onRegistered(String registrationId) {
    // The server call is asynchronous. The ID is saved later, from the response listener, and only
    // on success.
    sendGcmRegister(registrationId);
  }

  //-----------------------------------------------------
  // Private methods.
  //-----------------------------------------------------

  /**
   * サーバへRegistration Idを通知し保存する.
   * @param registrationId Registration Id.
   */
  private void sendGcmRegister(final String registrationId) {
    // Compares with the raw stored ID, which is not checked against the app version. An ID already
    // saved is therefore not sent again, even after an update.
    if (registrationId.equals(GcmManager.getInstance().getRegistrationId())) {
      // 以前保存してるのと同じ場合は送信しない.
      return;
    }

    Account account = getAccount();
    // With no account there is no server call and nothing is saved, so the same ID will be sent on
    // the next onRegistered.
    if (CommonUtils.isNull(account)) {
      return;
    }
    String registrationIdKey = AppSettings.getString(
        getApplicationContext(), R.string.basis_gcm_register_registration_id_key);
    String accountIdKey = AppSettings.getString(getApplicationContext(),
        R.string.basis_account_id_key);
    String userTokenKey = AppSettings.getString(getApplicationContext(),
        R.string.basis_user_token_key);

    // パラメータを生成
    Map<String, String> params = AsunaroUtils.buildApiParameterMap(getApplicationContext());
    params.put(registrationIdKey, registrationId);
    params.put(accountIdKey, account.getAccountId());
    params.put(userTokenKey, account.getUserToken());

    // URIを生成.
    final String uri = ServerUriFactory.getString(AppSettings.getString(
        getApplicationContext(), R.string.basis_root_uri_key),
        AppSettings.getString(getApplicationContext(), R.string.basis_gcm_register));

    // リクエストを発行.
    new JsonRequestExecutor()
      .url(uri)
      .data(params)
      .listener(new JsonResponseListener() {

        @Override
        public void onResponse(JSONObject response) {
          logger.i("gcm put json", response);

          // The raw JSON is wrapped in a result node. Only a success result saves the ID; any
          // other result leaves the stored value unchanged, so the ID will be sent again.
          AsunaroResultNode result = AsunaroResultNode.of(
              AbstractGcmIntentService.this.getApplicationContext(), response);

          logger.i("gcm put json > result", result);

          if (result.isSuccess()) {
            // 成功したらregistrationId保存.
            GcmManager.getInstance().storeRegistrationId(registrationId);
          }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
          logger.e("onErrorResponse", Named.of("error", error));
          // Network or server errors are only logged and reported; the ID is not saved.
          TRACKER.send(Report.exception(error));
        }

      })
      .get();
  }

  @Override
  protected void onUnregistered() {
    // The report text names the class and method so tracker events can be told apart.
    StringBuilder sb = new StringBuilder();
    sb.append("AbstractGcmIntentService")
      .append("#onUnregistered()");

    TRACKER.send(Report.error(sb.toString()));
  }

  @Override
  protected void onRegistrationError(String errorCode) {
    StringBuilder sb = new StringBuilder();
    sb.append("AbstractGcmIntentService")
      .append("#onRegistrationError()")
      .append(Named.of("error code", errorCode));

    TRACKER.send(Report.error(sb.toString()));
  }

  /**
   * A received message carries one information entry, field by field, and is handed on to
   * onMessageReceived. Deleted messages are ignored unless a subclass overrides onMessageDeleted.
   */
  @Override
  protected void onMessageReceive(Bundle data) {
    // Each extra is copied under its own key. A JSONException from any value reports the exception
    // and drops the whole message, so onMessageReceived is not called.
    JSONObject json = new JSONObject();
    try {
      for (String key : data.keySet()) {
        json.put(key, data.get(key));
      }
    } catch (JSONException e) {
      TRACKER.send(Report.exception(e));
      return;
    }
    // Information.of reads the flattened extras from this JSONObject.
    onMessageReceived(Information.of(getApplicationContext(), json));
  }

  /**
   * Intentionally empty; subclasses may override.
   */
  @Override
  protected void onMessageDeleted(Bundle data) {
  }

  @Override
  protected void onMessageError(Bundle data) {
    // The report includes the full extras bundle along with the class and method name.
    StringBuilder sb = new StringBuilder();
    sb.append("AbstractGcmIntentService")
      .append("#onMessageError()")
      .append(Named.of("extras", data));

    TRACKER.send(Report.error(sb.toString()));
  }

  /**
   * 現在のアカウント情報を取得する.
   * @return アカウント情報
   */
  private Account getAccount() {
    // The accessor is closed in the finally block on every path, including the early null return.
    UserAccessor accessor = UserAccessor.getWritable(getApplicationContext());
    try {
      if (!accessor.hasAccount()) {
        // アカウント情報がない.
        return null;
      }

      // Returns the account of the stored user. sendGcmRegister reads the account ID and user
      // token from it.
      return accessor.getUser().getAccount();
    } finally {
      accessor.close();
    }
  }

  /**
   * アプリ送信運営側で利用しているAPPLICATION_IDを取得する.
   *
   * @return APPLICATION_ID.
   */
  protected abstract long getApplicationId();

  /**
   * Asunaro配信経由でデータを受信時の処理.
   * @param information Asunaro配信データ.
   */
  protected abstract void onMessageReceived(Information information);
}
