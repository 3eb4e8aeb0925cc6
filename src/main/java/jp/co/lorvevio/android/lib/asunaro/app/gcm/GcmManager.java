/*
 * Keeps one process-wide holder for an application Context, a sender ID and a lazily created
 * GoogleCloudMessaging instance. It stores the registration ID in private SharedPreferences
 * together with the app versionCode at the time it was saved. One of the two init methods must run
 * first: getStoredRegistrationId and storeRegistrationId throw IllegalStateException while no
 * context is held. Startup from an Activity checks for Google Play services and, if no valid ID is
 * stored, sends a registration request on an AsyncTask. A stored ID counts as valid only while its
 * saved version equals the running versionCode.
 */
package jp.co.lorvevio.android.lib.asunaro.app.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.Logger.Named;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * GCM Manager.
 *
 */
public final class GcmManager {

  /**
   * Logging.
   */
  private static final Logger logger = Logger.getLogger(GcmManager.class, false);

  /**
   * Obtained once when the class loads. Registration tasks use it to report IOExceptions.
   */
  private static final Tracker TRACKER;
  static {
    TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
  }

  /**
   * Created eagerly during class loading, so getInstance needs no locking.
   */
  private static final GcmManager INSTANCE;
  static {
    INSTANCE = new GcmManager();
  }

  /**
   * Null until an init method runs. isInitialized tests only this field.
   */
  private Context mApplicationContext = null;
  /**
   * Set only by initOnActivityStartup. registrationRequestToGcmServer refuses to run while it is
   * null.
   */
  private String mSenderId = null;
  /**
   * Created on first use by getGcmInstance and then reused.
   */
  private GoogleCloudMessaging mGcm = null;;

  /**
   * private constructor.
   */
  private GcmManager() {
    // nothing.
  }

  public static GcmManager getInstance() {
    return INSTANCE;
  }

  /**
   * Activity起動時に初期化を行う.
   * @param activity Activity
   * @param senderId 登録するSENDER ID
   */
  public synchronized void initOnActivityStartup(Activity activity, String senderId) {
    // Initialized means only that a context is held, so the sender ID is checked as well. A
    // context set by initOnReceiverStartup alone does not stop the sender ID being set here.
    if (isInitialized() && mSenderId != null) {
      // 一度だけ実行する.
      return;
    }
    // getApplicationContext keeps a context that is already held, so a context set earlier by
    // initOnReceiverStartup wins. Only the application context is kept, never the Activity itself.
    mApplicationContext = getApplicationContext(activity);
    mSenderId = senderId;

    // If Play services are unavailable, a dialog is shown and registration is skipped. The context
    // and sender ID stay set, so later calls return at the guard above and do not check again in
    // this process.
    if (!isServiceAvailable(activity)) {
      return;
    }

    // 登録していなければGoogle側（GCMサーバ）にSENDER IDを送信して登録をリクエストする.
    if (!isStoredRegistrationId()) {
      // The request completes asynchronously, so this method returns before any ID exists.
      registrationRequestToGcmServer();
    }
  }

  /**
   * Receiver起動時に初期化を行う.
   * @param context Context
   */
  public synchronized void initOnReceiverStartup(Context context) {
    // Sets only the context. The sender ID stays null, so a later initOnActivityStartup still
    // passes its own guard.
    if (isInitialized()) {
      // 一度だけ実行する.
      return;
    }
    mApplicationContext = getApplicationContext(context);
  }

  //-----------------------------------------------------
  // Public methods.
  //-----------------------------------------------------

  /**
   * 保存されているRegistration Idを返す.
   * アプリ更新されている場合は空文字を返す.
   * 登録されていない場合も空文字を返す.
   * @throws IllegalStateException GCMが初期化されていない.
   */
  public String getStoredRegistrationId() {
    if (!isInitialized()) {
      throw new IllegalStateException("GCM is not initialized.");
    }

    String registrationId = getRegistrationId();
    logger.d(Named.of("stored registrationId", registrationId));

    // Registration Idがアプリ更新されずに端末上に存在しているかチェックする.
    SharedPreferences pref = getGcmPreferences();
    // Example: an ID saved while versionCode was 5 and read after an update to 6 gives 5 != 6, so
    // an empty string is returned.
    int currentVersion = getAppVersion();
    // If no version was ever saved, the Integer.MIN_VALUE default differs from the running
    // versionCode, so the ID is treated as absent.
    int previousVersion = pref.getInt(getRegisteredVersionKey(), Integer.MIN_VALUE);

    if (previousVersion != currentVersion) {
      // Registration Idを端末上に保存していた時のバージョンと現在の実行バージョンが異なる場合、
      // Registration Idを失効しているのでない扱いとする.
      return "";
    }

    return registrationId;
  }

  /**
   * 端末上に保存しているRegistration Idを返す.
   * @return 端末上に保存しているRegistration Id.
   */
  public String getRegistrationId() {
    SharedPreferences pref = getGcmPreferences();
    // A missing key gives the empty default, and null or empty both come back as "".
    String registrationId = pref.getString(getRegistrationIdKey(), "");
    if (TextUtils.isEmpty(registrationId)) {
      return "";
    }
    return registrationId;
  }

  /**
   * アプリに配信用キーがすでに登録されているかをチェックする.
   * @return 登録済みの場合はtrue.
   */
  public boolean isStoredRegistrationId() {
    // Goes through getStoredRegistrationId, so it throws when not initialized and returns false
    // after an app update.
    return !CommonUtils.isEmpty(getStoredRegistrationId());
  }

  /**
   * 端末上にRegistration Idを保存する.
   * @param registrationId Registration Id
   */
  public void storeRegistrationId(String registrationId) {
    if (!isInitialized()) {
      throw new IllegalStateException("not initialized.");
    }

    SharedPreferences pref = getGcmPreferences();
    // The ID and the current versionCode go through one editor. A single commit saves them
    // together, and commit writes synchronously.
    Editor editor = pref.edit();

    // アプリでRegistration IdがGCMサーバに登録された際の 「Registration Id」 を保存.
    editor.putString(getRegistrationIdKey(), registrationId);

    // 端末上にRegistration Idを保存した時のアプリバージョンを保存しておく.
    editor.putInt(getRegisteredVersionKey(), getAppVersion());

    editor.commit();
  }

  //-----------------------------------------------------
  // Private methods.
  //-----------------------------------------------------

  /**
   * GCM情報を保存しているPrefsを取得する.
   * @return Prefs
   */
  private SharedPreferences getGcmPreferences() {
    // The file name comes from a string resource via AppSettings, and the file is opened in
    // private mode.
    String prefName = AppSettings.getString(mApplicationContext, R.string.gcm_pref_name);
    return mApplicationContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
  }

  /**
   * ApplicationのバージョンCodeを取得して返す.
   */
  private int getAppVersion() {
    try {
      PackageInfo packageInfo = mApplicationContext.getPackageManager().getPackageInfo(
          mApplicationContext.getPackageName(), 0);
      // This versionCode is both what storeRegistrationId saves and what getStoredRegistrationId
      // compares against.
      return packageInfo.versionCode;
    } catch (NameNotFoundException e) {
      // should never happen.
      throw new RuntimeException("could not get package name.", e);
    }
  }

  /**
   * GCMサーバにSENDER IDを送信して登録をリクエストする.
   *
   * @throws IllegalStateException not initialized.
   */
  private void registrationRequestToGcmServer() {
    // Needs both the context and the sender ID, so a context set only by receiver startup fails
    // here.
    if (!isInitialized() || mSenderId == null) {
      throw new IllegalStateException("GCM is not initialized.");
    }

    // Google側（GCMサーバ）にSENDER IDを送信して登録をリクエストする.
    AsyncTask<Object, Object, Object> requestTask = new AsyncTask<Object, Object, Object>() {
      @Override
      protected void onPostExecute(Object result) {
        super.onPostExecute(result);
      }

      @Override
      protected Object doInBackground(Object... params) {
        try {
          // register blocks on the network, hence the background thread. Its return value is
          // discarded, so the ID is saved only when storeRegistrationId is called.
          getGcmInstance().register(mSenderId);
        } catch (IOException e) {
          // A failed request is reported to the tracker and not retried.
          TRACKER.send(Report.exception(e));
        }
        return null;
      }
    };
    // All three params are null and doInBackground ignores them.
    requestTask.execute(null, null, null);
  }

  /**
   * Google Play Service が利用可能かチェックする.
   * Google Play Service が利用できない場合、エラー表示を行う.
   */
  private boolean isServiceAvailable(Activity activity) {
    // Any result other than SUCCESS shows the error dialog for that code and makes this method
    // return false.
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

    if (resultCode == ConnectionResult.SUCCESS) {
      return true;
    }

    GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
    return false;
  }

  /**
   * 初期化済み（Contextが保持されている）かを確認する.
   * @return 初期化済みの場合はtrue.
   */
  private synchronized boolean isInitialized() {
    return mApplicationContext != null;
  }

  /**
   * ApplicationContextが保持されていればそれを返し、保持されていなければセットして返す.
   * @param context 起動元context.
   * @return ApplicationContext.
   */
  private synchronized Context getApplicationContext(Context context) {
    // The first context stored wins; later arguments are ignored.
    if (mApplicationContext == null) {
      mApplicationContext = context.getApplicationContext();
    }
    return mApplicationContext;
  }

  /**
   * GCMインスタンスを取得して返す.
   * アプリ内で共用する.
   */
  private synchronized GoogleCloudMessaging getGcmInstance() {
    // Every later call shares the first instance, which is built from the held application
    // context.
    if (mGcm == null) {
      mGcm = GoogleCloudMessaging.getInstance(mApplicationContext);
    }
    return mGcm;
  }

  /**
   * Registration Idを保存しているキー名を取得する.
   * @return Registration Idを保存しているキー名
   */
  private String getRegistrationIdKey() {
    // The preference key names come from string resources, so both accessors need the context to
    // be set.
    return AppSettings.getString(mApplicationContext, R.string.gcm_pref_key_registration_id);
  }

  /**
   * Registration Idが保存された時のアプリバージョンを保存しているキー名を取得する.
   * @return Registration Idが保存された時のアプリバージョンを保存しているキー名
   */
  private String getRegisteredVersionKey() {
    return AppSettings.getString(mApplicationContext, R.string.gcm_pref_key_registered_version);
  }
}
