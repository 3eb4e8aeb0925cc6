/*
 * Fetches a color profile blacklist from a configured URL, flattens its JSON array into one
 * comma-separated string and stores that string in private SharedPreferences. All methods are
 * static and share no state except the preference file and key. The data moves from fetch, to
 * conversion with convertResponseToStringColorProfileBlacklist, to saving, and later to reading
 * back. The read returns null until a value has been saved.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * カラープロファイルブラックリスト Data Access Object
 */
public class ColorProfileBlacklistDao {

    /** タイムアウト時間 */
    private static final int TIMEOUT_MS = 10000;

    /** SharedPreferences ファイル名 */
    private static final String PREFERENCE_COLOR_PROFILE_BLACK_LIST = "color_profile_black_list";

    /** SharedPreferences より読み取るデータ */
    private static final String KEY_COLOR_PROFILE_BLACK_LIST = "color_profile_black_list";

    /**
     * カラープロファイルのブラックリストを取得する
     *
     * @param context コンテキスト
     * @param listener JsonResponseListener リスナ
     */
    public static void syncGetColorProfileBlacklist(Context context, JsonResponseListener listener) {
        // Sends a GET with the 10000 ms timeout; the caller's listener receives the response or
        // the error.
        JsonRequestExecutor executor = new JsonRequestExecutor();
        executor
            .url(AppSettings.getString(context, R.string.magsinc_jp_color_profile_blacklist_url))
            .listener(listener).get(TIMEOUT_MS);
    }

    /**
     * カラープロファイルブラックリストのレスポンス値をString型で取得する
     *
     * @param jsonObject ブラックリストのレスポンス
     * @return String型 カラープロファイルブラックリスト
     * @throws AppException アプリ独自例外
     */
    public static String convertResponseToStringColorProfileBlacklist(JSONObject jsonObject)
        throws AppException {
        String colorProfileBlacklist;
        // For example, ["sRGB","Display"] becomes sRGB,Display: the array text is stripped of its
        // first and last characters and then of every double quote, so an empty array gives an
        // empty string. A missing key or a value that is not an array raises JSONException,
        // rethrown with code E032101.
        try {
            // JSONデータから値を読み取る
            JSONArray colorProfileBlacklistJsonArray = jsonObject.getJSONArray("color_profile_blacklist");
            // "["と"]"を削除して、String型に変換する
            colorProfileBlacklist = colorProfileBlacklistJsonArray.toString()
                                        .substring(1,
                                            colorProfileBlacklistJsonArray.toString().length()-1)
                                        .replace("\"", "");
        } catch (JSONException e) {
            throw new AppException(ErrorCode.E032101, e);
        }
        return colorProfileBlacklist;
    }

    /**
     * 取得したカラープロファイルブラックリストをSharedPreferencesに保存する
     *
     * @param context コンテキスト
     * @param colorProfileBlacklist カラープロファイルブラックリスト
     */
    public static void saveSharedPreferencesColorProfileBlacklist(
        Context context,
        String colorProfileBlacklist) {

        // The file name and the key are both the same constant text.
        SharedPreferences.Editor editor =
            context.getSharedPreferences(PREFERENCE_COLOR_PROFILE_BLACK_LIST,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_COLOR_PROFILE_BLACK_LIST, colorProfileBlacklist);
        // apply commits to memory at once and writes to disk in the background, so a read in the
        // same process sees the new value immediately.
        editor.apply();
    }

    /**
     * 保存したカラープロファイルブラックリストをSharedPreferencesから読み込む
     *
     * @param context コンテキスト
     * @return String型 カラープロファイルブラックリスト
     */
    public static String getSharedPreferencesColorProfileBlacklist(Context context) {
        // Returns null when nothing has been saved yet.
        return context.getSharedPreferences(PREFERENCE_COLOR_PROFILE_BLACK_LIST,
            Context.MODE_PRIVATE)
            .getString(KEY_COLOR_PROFILE_BLACK_LIST, null);
    }

}
