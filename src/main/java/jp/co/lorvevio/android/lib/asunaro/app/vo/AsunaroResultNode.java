/*
 * Reads the common result block of a web API response: a required code, an optional message, and a
 * success flag. The success flag is true when the code equals the success code configured in
 * resources. The constructor is private, so of is the only way to get an instance. Any JSON error
 * while reading is rethrown as IllegalArgumentException.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebApi結果情報
 */
public class AsunaroResultNode {

    /** 結果コード */
    private String mCode;

    /** メッセージ */
    private String mMessage;

    /** 結果 */
    private boolean mSuccess;

    /**
     * ファクトリーメソッド.
     *
     * @param aContext コンテキスト
     * @param aJson JSONオブジェクト
     * @return 生成した結果情報
     */
    public static AsunaroResultNode of(final Context aContext, final JSONObject aJson) {

        final String successCode = AppSettings.getString(aContext, R.string.webapi_result_code_success);
        final String resultNodeKey = AppSettings.getString(aContext, R.string.webapi_result_node_key);
        final String codeKey = AppSettings.getString(aContext, R.string.webapi_result_code_key);
        final String messageKey = AppSettings.getString(aContext, R.string.webapi_result_message_key);

        try {
            final AsunaroResultNode item = new AsunaroResultNode();

            // The result sits under its own key. A response without that object fails here, before
            // any field is read.
            final JSONObject resutNode = aJson.getJSONObject(resultNodeKey);

            item.mCode = resutNode.getString(codeKey);

            // An absent message gives null rather than an empty string, so callers must null-check
            // getMessage.
            item.mMessage = resutNode.has(messageKey) ? resutNode.getString(messageKey) : null;

            // Success is a plain string comparison. With a configured success code of "0", only a
            // code of exactly "0" gives true, and every other code gives false.
            item.mSuccess = item.mCode.equals(successCode);

            return item;

        } catch (final JSONException e) {
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /** コンストラクタ。インスタンス化禁止. */
    private AsunaroResultNode() {

    }

    /**
     * @return mCode
     */
    public String getCode() {
        return mCode;
    }

    /**
     * @return mMessage
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * @return mSuccess
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    @Override
    public String toString() {
        // The output starts with Object's default class-and-hash text, followed by the three named
        // values.
        final StringBuilder sb = new StringBuilder(super.toString());
        sb.append(Logger.Named.of("code", mCode));
        sb.append(Logger.Named.of("message", mMessage));
        sb.append(Logger.Named.of("success", Boolean.valueOf(mSuccess)));
        return sb.toString();
    }
}
