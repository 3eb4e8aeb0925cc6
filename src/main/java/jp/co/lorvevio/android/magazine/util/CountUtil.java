package jp.co.lorvevio.android.magazine.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.lorvevio.android.lib.common.utils.AndroidAppsUtils;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * カウント保存用Util
 *
 */
public final class CountUtil {

	/** 設定情報キーファイル名 */
	private static final String PREFERENCE_FILE_NAME = "count_info";

	/** シェア回数キー*/
	private static final String KEY_SHARE_COUNT = "share_count_";
	/** ページ保存回数キー*/
	private static final String KEY_PAGE_SAVE_COUNT = "page_save_count_";
	/** 評価回数キー */
	private static final String KEY_RATE_APP_COUNT = "rate_app_count";
	/** 保存回数キー*/
	private static final String KEY_SAVE_COUNT = "save_count_";
	/** 編集画面表示回数キー*/
	private static final String KEY_SHOW_EDIT_COUNT = "show_edit_count_";
	/** TOP画面表示回数キー*/
	private static final String KEY_SHOW_TOP_COUNT = "show_top_count_";

	/**
	 * シェアした回数を取得します.
	 * @param context Context
	 * @param magazineNum String 雑誌ID番号
	 * @param pageNumber int ページ番号
	 * @return 各ページごとのシェアした回数
	 */
	public static int getShareCount(Context context, String magazineNum, int pageNumber) {
		// The key joins prefix, magazine number and page with no separator: magazine "7", page 3
		// gives "share_count_73". A missing key reads as 0.
		return getSharedPreferences(context).getInt(KEY_SHARE_COUNT + magazineNum + pageNumber, 0);
	}

	/**
	 * シェア回数を保存します.
	 * @param context Context
	 * @param count int カウント
	 * @param magazineNum String 雑誌ID番号
	 * @param pageNumber int ページ番号
	 */
	public static void saveShareCount(Context context, int count, String magazineNum, int pageNumber) {
    	// Empty magazine numbers are never stored, but the getter still reads them and returns 0.
    	if (CommonUtils.isEmpty(magazineNum)) {
    		return;
		}
		// apply() writes asynchronously. Getters see the new value at once, but it may reach disk
		// later.
		getSharedPreferences(context).edit().putInt(KEY_SHARE_COUNT + magazineNum + pageNumber, count).apply();
	}

	/**
	 * ページを保存した回数を取得します.
	 * @param context Context
	 * @param magazineNum String 雑誌ID番号
	 * @param pageNumber int ページ番号
	 * @return 各ページごとの保存した回数
	 */
	public static int getPageSaveCount(Context context, String magazineNum, int pageNumber) {
		// Same key scheme as the share count, using the prefix "page_save_count_".
		return getSharedPreferences(context).getInt(KEY_PAGE_SAVE_COUNT + magazineNum + pageNumber, 0);
	}

	/**
	 * ページ保存回数を保存します.
	 * @param context Context
     * @param count int カウント
	 * @param magazineNum String 雑誌ID番号
	 * @param pageNumber int ページ番号
	 */
	public static void savePageSaveCount(Context context, int count, String magazineNum, int pageNumber) {
    	if (CommonUtils.isEmpty(magazineNum)) {
    		return;
		}
		getSharedPreferences(context).edit().putInt(KEY_PAGE_SAVE_COUNT + magazineNum + pageNumber, count).apply();
	}

	/**
	 * 評価を促した回数を取得する
	 * @param context Context
	 * @return 評価を促した回数
	 */
	public static int getRateAppCount(Context context) {
		return getSharedPreferences(context).getInt(KEY_RATE_APP_COUNT, 0);
	}

	/**
	 * 評価を促した回数を保存する
	 * @param context Context
	 * @param count int カウント
	 */
	public static void saveRateAppCount(Context context, int count) {
		getSharedPreferences(context).edit().putInt(KEY_RATE_APP_COUNT, count).apply();
	}

	/**
	 * 雑誌名で保存した雑誌一覧の保存回数を取得する
	 * @param context Context
	 * @param keyName String
	 * @return 雑誌一覧を保存した回数
	 */
	public static int getSaveCount(Context context, String keyName) {
		// keyName is appended as given, so keeping keys distinct is up to the caller.
		return getSharedPreferences(context).getInt(KEY_SAVE_COUNT + keyName, 0);
	}

	/**
	 * 雑誌名と保存回数を保存します.
	 * @param context Context
	 * @param keyName String
	 * @param count int カウント
	 */
	public static void saveSaveCount(Context context, String keyName , int count) {
		getSharedPreferences(context).edit().putInt(KEY_SAVE_COUNT + keyName, count).apply();
	}

	/**
	 * 編集画面表示回数取得します.
	 * @param context Context
	 * @return 編集画面表示回数
	 */
	public static int getShowEditCount(Context context) {
		// The prefix is used alone with no suffix, so this is one counter for the whole app.
		return getSharedPreferences(context).getInt(KEY_SHOW_EDIT_COUNT, 0);
	}

	/**
	 * 編集画面表示回数を保存します.
	 * @param context Context
	 * @param count int カウント
	 */
	public static void saveShowEditCount(Context context, int count) {
		getSharedPreferences(context).edit().putInt(KEY_SHOW_EDIT_COUNT, count).apply();
	}

	/**
	 * TOP画面表示回数取得します.
	 * @param context Context
	 * @return TOP画面表示回数
	 */
	public static int getShowTopCount(Context context) {
		// Keyed by app version, so the count starts again at 0 when the version changes. Keys from
		// older versions stay in the file.
		return getSharedPreferences(context).
				getInt(KEY_SHOW_TOP_COUNT + AndroidAppsUtils.getAppVersion(context), 0);
	}

	/**
	 * TOP画面表示回数を保存します.
	 * @param context Context
	 * @param count int カウント
	 */
	public static void saveShowTopCount(Context context, int count) {
		getSharedPreferences(context).edit().
				putInt(KEY_SHOW_TOP_COUNT + AndroidAppsUtils.getAppVersion(context), count).apply();
	}

	/**
	 * 設定情報ファイルのオブジェクトを返します.
	 * @param context Context
	 * @return SharedPreferences SharedPreferencesオブジェクト
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		// All counters share the one private file "count_info".
		return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * privateコンストラクタ
	 */
	private CountUtil() {
	}

}
