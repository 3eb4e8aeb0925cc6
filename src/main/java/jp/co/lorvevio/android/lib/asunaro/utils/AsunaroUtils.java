/*
 * Reads app identifiers and settings from string resources by name or id, and the locale, region,
 * time zone and device model from the platform. buildApiParameterMap combines these into the
 * request parameters that every API call shares. Its map keys are themselves string resources, so
 * both the key names and the values are set in the resource files.
 */
package jp.co.lorvevio.android.lib.asunaro.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

public final class AsunaroUtils {
    /**
     * asunaroのアプリIDの取得.
     */
    public static String getAsunaroAppId(Context context) {
        // Looks the resource up by name, so a build without this string resource makes Resources
        // throw NotFoundException rather than return null.
        return AppSettings.getString(context, "asunaro_app_id");
    }

    /**
     * APIのバージョンの取得.
     */
    public static String getApiVertion(Context context) {
        return AppSettings.getString(context, R.string.basis_api_version);
    }

    /**
     * asunaroの顧客IDの取得.
     */
    public static String getCustomerId(Context context) {
        return AppSettings.getString(context, "customer_id");
    }

    /**
     * GCMのsender id取得.
     */
    public static String getGcmSenderId(Context context) {
        return AppSettings.getString(context, "gcm_sender_id");
    }

    /**
     * ロケール文字列取得.
     */
    public static String getLocaleString(Context context) {
        // Locale.toString joins language and country, e.g. "ja_JP", while the region below returns
        // only "JP".
        return context.getResources().getConfiguration().locale.toString();
    }

    /**
     * 国コード取得.
     */
    public static String getRegionString(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * time_zone_id取得.
     */
    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * os_type取得.
     */
    public static String getOsType(Context context) {
        return AppSettings.getString(context, R.string.basis_os_type);
    }

    /**
     * shop取得.
     */
    public static String getShop(Context context) {
        return AppSettings.getString(context, "shop");
    }

    /**
     * modelの取得.
     */
    public static String getModelbyHtml() {
        // A null or empty model gives "" instead of passing null to htmlEncode.
        if (CommonUtils.isEmpty(Build.MODEL)) {
            return "";
        }
        // Escapes characters such as & < > and quotes, so the model can be embedded in HTML.
        return TextUtils.htmlEncode(Build.MODEL);
    }

    /**
     * APIを実行する際のパラメータを、asunaroアプリで共通の
     * 項目を元に設定.
     * idはリソースにそのまま項目設定するキーの名称を.
     * valueには実際の値を設定.
     */
    public static Map<String, String> buildApiParameterMap(Context context) {
        // A HashMap has no defined order, and if two key resources hold the same text, the later
        // put replaces the earlier value.
        final Map<String, String> param = new HashMap<String, String>();
        param.put(context.getString(R.string.basis_api_version_key),
                getApiVertion(context));
        param.put(context.getString(R.string.basis_customer_id_key),
                getCustomerId(context));
        // SHOPはオプション.shopが存在した場合のみ設定.
        final int id = context.getResources().getIdentifier(
                "shop", "string", context.getPackageName());
        // getIdentifier returns 0 when no "shop" string exists. Checking for it first keeps
        // getShop from throwing for apps that define no shop.
        if (id != 0) {
            param.put(context.getString(R.string.basis_shop_key),
                    getShop(context));
        }
        param.put(context.getString(R.string.basis_os_type_key),
                getOsType(context));
        param.put(context.getString(R.string.basis_application_id_key),
                getAsunaroAppId(context));
        param.put(context.getString(R.string.basis_locale_key),
                getLocaleString(context));
        param.put(context.getString(R.string.basis_model_key),
                getModelbyHtml());
        return param;
    }

    /**
     * 初期化させないクラスですので、外部から呼び出されないようにprivateにします。
     */
    private AsunaroUtils() {
    }
}
