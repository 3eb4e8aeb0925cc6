/*
 * Stores and reads back the Twitter and Facebook user names in one private SharedPreferences file,
 * each under its own key. Each method opens that file through getSharedPreferences, so the getters
 * and savers share one store. A name that was never saved reads back as an empty string, not null.
 */
package jp.co.lorvevio.android.magazine.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SNS用Userネーム永続化クラス
 *
 */
public final class SnsDataUtil {
	
    /** 保存ファイル名 */
    private static final String PREFERENCE_FILE_NAME = "sns_data_info";
	/** Twitterユーザーネームキー */
	private static final String KEY_TWITTER_USER_NAME = "key_twitter_user_name";
	/** Facebookユーザーネームキー */
	private static final String KEY_FACEBOOK_USER_NAME = "key_facebook_user_name";

	/**
	 * Twitterのユーザーネームを取得します。
	 * @param context コンテキスト
	 * @return ユーザーネーム(未保存の場合は空文字)
	 */
	public static String getTwitterUserName(Context context) {
		final SharedPreferences sp = getSharedPreferences(context);
		return sp.getString(KEY_TWITTER_USER_NAME, "");
	}

	public static void saveTwitterUserName(Context context, String userName) {
		// apply writes to disk in the background and returns at once, but a later getter in the
		// same process already sees the new value.
		getSharedPreferences(context).edit().putString(KEY_TWITTER_USER_NAME,
				userName).apply();
	}

	/**
	 * Facebookのユーザーネームを取得します。
	 * @param context コンテキスト
	 * @return ユーザーネーム(未保存の場合は空文字)
	 */
	public static String getFacebookUserName(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.getString(KEY_FACEBOOK_USER_NAME, "");
	}

	public static void saveFacebookUserName(Context context, String userName) {
		getSharedPreferences(context).edit().putString(KEY_FACEBOOK_USER_NAME,
				userName).apply();
	}

	/**
	 * SharedPreferencesを取得する。
	 * @param context コンテキスト
	 * @return 対象のSharedPreferences
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app.
		return context.getSharedPreferences(PREFERENCE_FILE_NAME,
				Context.MODE_PRIVATE);
	}

    /**
     * このクラスは生成しない
     */
    private SnsDataUtil() {
    }
}
