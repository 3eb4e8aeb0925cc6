package jp.co.lorvevio.android.magazine.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.lorvevio.android.magazine.R;

/**
 * デベロッパーに利用されるUtilクラス
 */
public final class CreatorUtil {
    /** 設定情報ファイル名 */
    private static final String PREFERENCE_FILE_NAME= "creator_info";

	/** デベロッパー申請中時のKEY*/
	private static final String KEY_CREATOR_RESISTING = "creator_resisting";
	/** デベロッパー変更申請時のKEY*/
	private static final String KEY_CREATOR_CHANGING = "creator_changing";

	/** デベロッパー変更実行種類のENUM */
	public enum CREATOR_DO {
		REGIST,
		CHANGE
	}
	
	/**
	 * デベロッパー登録が申請中であるかを判定します.
	 * @param context Context
	 * @return 登録が申請中の場合true
	 */
	public static boolean isResisting(Context context) {
		// With no saved time the stored 0 is used, so the elapsed time equals the current epoch
		// milliseconds and the check is false.
		return isValid(context, getResistingCreatorTime(context));
	}

	/**
	 * デベロッパー変更が申請中であるかを判定します.
	 * @param context Context
	 * @return 変更が申請中の場合true
	 */
	public static boolean isChanging(Context context) {
		return isValid(context, getChangingCreatorTime(context));
	}

	/**
     * デベロッパー申請中の判定
	 * @param time 申請中時間
	 * @return 申請が期間内の場合true
     */
	private static boolean isValid(Context context, long time) {
		// Read as an int of milliseconds, so the period can be at most about 24.8 days (2^31−1
		// ms).
		long provisionalPeriod =
				context.getResources().getInteger(R.integer.creator_provisional_period);
		// Saved times must be currentTimeMillis values. A time in the future gives a negative
		// difference and still counts as pending.
		return (System.currentTimeMillis() - time) < provisionalPeriod;
	}

	/**
	 * デベロッパー申請時間を取得します.
	 * @param context Context
	 * @return デベロッパー申請中の時間
	 */
	public static long getResistingCreatorTime(Context context) {
		return getSharedPreferences(context).getLong(KEY_CREATOR_RESISTING, 0);
	}

	/**
	 * デベロッパー申請時間を保存します
	 * @param context Context
	 * @param time デベロッパー申請中の時間
	 */
	public static void saveResistingCreatorTime(Context context, long time) {
		// Saving 0 ends the pending state, because isValid then measures from the epoch.
		getSharedPreferences(context).edit().putLong(KEY_CREATOR_RESISTING, time).apply();
	}

	/**
	 * デベロッパー変更時間を取得します.
	 * @param context Context
	 * @return デベロッパー変更中の時間
	 */
	public static long getChangingCreatorTime(Context context) {
		return getSharedPreferences(context).getLong(KEY_CREATOR_CHANGING, 0);
	}

	/**
	 * デベロッパー変更時間を保存します
	 * @param context Context
	 * @param time デベロッパー変更中の時間
	 */
	public static void saveChangingCreatorTime(Context context, long time) {
		getSharedPreferences(context).edit().putLong(KEY_CREATOR_CHANGING, time).apply();
	}

    /**
     * 設定情報ファイルのオブジェクトを返します.
     * @param context Context
     * @return SharedPreferencesオブジェクト、ない時生成
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

	/**
	 * privateコンストラクタ
	 */
	private CreatorUtil() {
	}

}
