/*
 * Asks a server for version thresholds and reports whether this build needs no update, should
 * update, or must update. versionCheck fetches JSON asynchronously through the GetJsonRequest
 * base, using a URL from resources. check then compares the JSON against the installed version
 * code. Request failures and parse failures both reach the caller's listener through onFailed.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.Context;

import jp.co.lorvevio.android.lib.common.utils.AndroidAppsUtils;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckRequest extends GetJsonRequest {

    /**
     * バージョンチェックのチェック結果コード
     *
     */
    public static enum VersionCheck {
        // アップグレード不要
        OK,
        // アップグレード推奨
        UPDATE,
        // アップグレード必須
        MUST_UPDATE
    }

    /**
     * Returns at once; the listener gets exactly one result. Failures from the fetch are passed
     * through as they are, and a failed parse arrives as an AppException.
     */
    public static void versionCheck(final Context context,
            final EventListener<VersionCheck> listener) {
        getJSONObject(context, context.getString(R.string.json_get_version),
                new EventListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    VersionCheck checkResult = check(context, result);
                    listener.onSuccess(checkResult);
                }
                catch (AppException e) {
                    listener.onFailed(e);
                }
            }
            @Override
            public void onFailed(BaseAppException e) {
                listener.onFailed(e);
            }
        });
    }

    /**
     * JSONレスポンスと自アプリのバージョンコードを照合し、
     * アップグレードの必要があるかどうかを判定する
     *
     * @param appContext
     * @param json
     * @return アップグレードの必要があるかどうか
     * @throws AppException バージョンアップ判定に失敗した場合
     */
    private static VersionCheck check(Context appContext, JSONObject json) throws AppException {
        try {
            // Missing JSON is treated as needing no update, so the user is not prompted.
            if (CommonUtils.isNull(json)) {
                return VersionCheck.OK;
            }

            // Expects {"android": {"new_version_code": n, "must_update_version_code": m}}. A
            // missing key or wrong type throws JSONException, reported as E031901 without its
            // cause.
            json = json.getJSONObject("android");
            int newVersionCode = json.getInt("new_version_code");
            int mustUpdateVersionCode = json.getInt("must_update_version_code");
            int appVersionCode = AndroidAppsUtils.getAppVersionCode(appContext);

            // The must-update threshold is checked first. With must=6 and new=8, app 5 gives
            // MUST_UPDATE, app 7 gives UPDATE, and app 8 gives OK.
            if (appVersionCode < mustUpdateVersionCode) {
                return VersionCheck.MUST_UPDATE;
            }
            else if (appVersionCode < newVersionCode) {
                return VersionCheck.UPDATE;
            }

            return VersionCheck.OK;
        }
        catch (JSONException e) {
            throw new AppException(ErrorCode.E031901);
        }
    }
}
