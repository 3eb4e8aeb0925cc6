/*
 * Runs the app's start-up sequence off the main thread, in this order: a per-version first-boot
 * check, a boot counter that periodically asks for sign-up, user registration or sync, information
 * sync, and sending of queued requests. execute stores the listener and starts an AsyncTask whose
 * background work is process. Sign-up and unread-information events are posted through a Handler
 * created in the constructor, so they run on the thread that built the controller, while
 * onFirstBoot is called directly on the background thread. Each accessor is opened for its step
 * and closed in a finally block.
 */
package jp.co.lorvevio.android.lib.asunaro.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.InformationAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.RequestQueueAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.listener.BootEventListener;
import jp.co.lorvevio.android.lib.asunaro.app.listener.UpdatedEventListener;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.AndroidAppsUtils;

import org.json.JSONObject;

/**
 * 起動処理を行うController
 * 
 */
public class BootController {
	
	private static final Logger logger = Logger.getLogger(BootController.class, false);
	
	/** ログの接頭辞 */
	private static final String LOG_PREFIX = "<BootController>";
	
	/**
	 * Shared tracker taken from the application singleton when the class first loads; it reports
	 * information sync errors.
	 */
	private static final Tracker TRACKER;
	static {
		AsunaroApplication.getInstance();
		TRACKER = AsunaroApplication.getDefaultTracker();
	}
	
	private final Activity mActivity;
	private final Context mContext;
	private final Handler mHandler;
	
	private BootEventListener mListener;
	
	public BootController(Activity activity) {
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
		// The Handler binds to the calling thread's Looper, so the controller must be built on a
		// thread that has one for posted events to run.
		mHandler = new Handler();
	}
	
	/**
	 * Processing the boot
	 * 
	 * @param listener boot event listener
	 * @see jp.co.lorvevio.android.lib.asunaro.app.listener.BootEventListener
	 */
	public void execute(BootEventListener listener) {
		// The listener is held in a field because the background steps and the posted runnables
		// all call it; it must be non-null.
		mListener = listener;
		
		new AsyncTask<Object, Object, Object>() {
			
			@Override
			protected Object doInBackground(Object... params) {
				process();
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Processing the boot
	 */
	private void process() {
		logger.i(LOG_PREFIX, "START");
		
		// onFirstBoot runs here on the AsyncTask thread, not through mHandler like the later
		// events.
		if (isApplicationFirstBoot(mContext)) {
			mListener.onFirstBoot();
		}
		
		checkSignupRequest();
		
		registUser();
		
		syncInformation();
		
		sendQueuingRequests();
		logger.i(LOG_PREFIX, "END");
	}
	
	/**
	 * このアプリのバージョンでの最初の起動か
	 * @param context application context
	 * @return true:最初の起動,false:最初ではない
	 */
	private boolean isApplicationFirstBoot(Context context) {
		// Preferencesへの書き込みキー作成
		// $asunaro_pref_key_app_booted.#{appVersion}
		final String asunaroPrefKeyAppBooted = AppSettings.getString(context, R.string.asunaro_pref_key_app_booted)
				+ "." + AndroidAppsUtils.getAppVersion(context);

		final SharedPreferences pref = context.getSharedPreferences(
				AppSettings.getString(context, R.string.asunaro_pref_name), Context.MODE_PRIVATE);

		// booted
		final int booted = pref.getInt(asunaroPrefKeyAppBooted, -1);
		logger.d(Logger.Named.of(asunaroPrefKeyAppBooted, booted));

		// Example: after an update to version 2.0 the key ends in .2.0, which has no stored value,
		// so getInt returns -1 and this run counts as a first boot; 1 is then stored, so later
		// boots of that version return false.
		if (booted > 0) {
			// booted already
			return false;

		} else {
			// first time of this version
			pref.edit().putInt(asunaroPrefKeyAppBooted, 1).apply();
			return true;
		}
	}
	
	/**
	 * 申込み要求チェック
	 */
	private void checkSignupRequest() {
		logger.i(LOG_PREFIX, "Check do signup request");
		
		final String asunaroPreferenceName = AppSettings.getString(mContext, R.string.asunaro_pref_name);
		final String asunaroPrefKeyBootCount = AppSettings.getString(mContext, R.string.asunaro_pref_key_boot_count);
		final int bootCounts = AppSettings.getInteger(mContext, R.integer.signup_request_trigger_starts_sequence);
		final SharedPreferences pref = mContext.getSharedPreferences(asunaroPreferenceName, Context.MODE_PRIVATE);
		final int starts = pref.getInt(asunaroPrefKeyBootCount, -1);
		logger.d(Logger.Named.of("starts", starts));
		//  increment
		int nextBootCounts;
		// bootCounts is the modulus and must be nonzero. With a setting of 3 and no stored value,
		// starts is -1, so the first boot requests sign-up and stores 0; the next two boots store
		// 1 and 2, and the boot after that reaches 3, requests again and resets to 0.
		if (((starts + 1) % bootCounts) == 0) {
			logger.i(LOG_PREFIX, "Post signup require");
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mListener.onSignupRequest();
				}
				
			});
			nextBootCounts = 0;
		} else {
			nextBootCounts = starts + 1;
		}
		logger.d(Logger.Named.of("next starts", nextBootCounts));
		pref.edit().putInt(asunaroPrefKeyBootCount, nextBootCounts).apply();
	}
	
	/**
	 * ユーザーを登録する
	 */
	private void registUser() {
		final UserAccessor userAccessor = UserAccessor.getWritable(mContext);
		
		try {
			// An existing account is only synced, with no listener; otherwise a registration
			// request is sent.
			if (userAccessor.hasAccount()) {
				// sync account
				userAccessor.sync(null);

			} else {
				userAccessor.regist(new JsonResponseListener() {

					@Override
					public void onResponse(JSONObject response) {
						final AsunaroResultNode resultNode = AsunaroResultNode.of(mContext, response);
						resultNode.isSuccess();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
			}
			
		} finally {
			userAccessor.close();
		}
	}
	
	/**
	 * 同期し、更新情報があった場合通知する。
	 */
	private void syncInformation() {
		final InformationAccessor informationAccessor = InformationAccessor.getWritable(mContext);
		
		try {
			// Both success and error go on to postInformationEvent, so unread items already stored
			// are still announced when the sync fails; an error is also reported to the tracker.
			informationAccessor.sync(new JsonResponseListener() {

				@Override
				public void onResponse(JSONObject response) {
					postInformationEvent();
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					TRACKER.send(Report.exception(error));
					postInformationEvent();
				}
			});
			
		} finally {
			informationAccessor.close();
		}
	}
	
	/**
	 * お知らせ更新イベントを通知する。
	 * 
	 * @see jp.co.lorvevio.android.lib.asunaro.app.listener.UpdatedEventListener.UpdatedEventType#INFORMATION
	 */
	private void postInformationEvent() {
		// Opens its own accessor rather than reusing the one from syncInformation, and closes it
		// in the finally block.
		final InformationAccessor informationAccessor = InformationAccessor.getWritable(mContext);
		
		try {
			final long unreadCount = informationAccessor.getUnreadCount();
			
			// A count of zero or less posts nothing; a positive count is captured in the runnable
			// and delivered on the handler thread.
			if (unreadCount <= 0) {
				return;
			}
			
			logger.i(LOG_PREFIX, "Post updatetd event",
					Logger.Named.of("event type", UpdatedEventListener.UpdatedEventType.INFORMATION),
					Logger.Named.of("updated count", unreadCount));
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mListener.onUpdated(UpdatedEventListener.UpdatedEventType.INFORMATION, unreadCount);
				}

			});
			
		} finally {
			informationAccessor.close();
		}
	}
	
	/**
	 * 待機中のリクエストを送信する。
	 */
	private void sendQueuingRequests() {
		final RequestQueueAccessor requestQueueAccessor = RequestQueueAccessor.getWritable(mContext);
		try {
			// Requests left waiting in the queue are sent as the last boot step.
			requestQueueAccessor.sendQueuingRequests();
		} finally {
			requestQueueAccessor.close();
		}
	}
}
