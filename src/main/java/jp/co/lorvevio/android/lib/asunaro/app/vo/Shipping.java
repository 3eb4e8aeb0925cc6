/*
 * Holds the price rules for one way of shipping, parsed once from a JSON object and then read
 * through getters only. The static of method reads every field from top-level keys whose names
 * come from app settings, and wraps any JSON error in IllegalArgumentException. No setter exists,
 * so the values stay as parsed. isDomestic and getThicknessLimit let callers sort methods by
 * country and by how thick an item may be.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 発送方法情報.
 */
public class Shipping implements Serializable {
    /**
     * シリアル.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 発送方法.
     */
    private int mShippingType;
    /**
     * 発送方法名称.
     */
    private String mShippingName;
    /**
     * 発送方法表示名称.
     */
    private String mDisplayShippingName;
    /**
     * 運送会社管理用コード.
     */
    private int mRegCode;
    /**
     * 送料基準額.
     */
    private int mPostageBase;
    /**
     * 数量基準.
     */
    private int mQtyBase;
    /**
     * 送料追加額.
     */
    private int mPostageAdd;
    /**
     * 数量追加.
     */
    private int mQtyAdd;
    /**
     * 送料閾値.
     */
    private int mPostageTh;
    /**
     * 事務手数料.
     */
    private int mOpeCharge;
    /**
     * Country id as read from the JSON; isDomestic compares it with 153.
     */
    private int mCountryId;
    /**
     * 配送可能書籍厚さ.
     */
    private double mThicknessLimit;

    /**
     * JSONObjectからShippingクラスを生成します.
     * 
     * @param pContext コンテキスト
     * @param pJsonObject Jsonオブジェクト
     * @return 発送方法情報クラス
     */
    public static Shipping of(final Context pContext, final JSONObject pJsonObject) {

        // プロパティ名を取得
        final String shippingType = AppSettings.getString(pContext, R.string.basis_tariff_product_shipping_type_key);
        // Key names are looked up from settings resources on each call, so changing a resource
        // renames the JSON key without code changes.
        final String shippingName = AppSettings.getString(pContext, R.string.basis_tariff_product_shipping_name_key);
        final String displayShippingName = AppSettings.getString(pContext, R.string.basis_tariff_product_display_shipping_name_key);
        final String regCode = AppSettings.getString(pContext, R.string.basis_tariff_product_reg_code_key);
        final String postageBase = AppSettings.getString(pContext, R.string.basis_tariff_product_postage_base_key);
        final String qtyBase = AppSettings.getString(pContext, R.string.basis_tariff_product_qty_base_key);
        final String postageAdd = AppSettings.getString(pContext, R.string.basis_tariff_product_postage_add_key);
        final String qtyAdd = AppSettings.getString(pContext, R.string.basis_tariff_product_qty_add_key);
        final String postageTh = AppSettings.getString(pContext, R.string.basis_tariff_product_postage_th_key);
        final String opeCharge = AppSettings.getString(pContext, R.string.basis_tariff_product_ope_charge_key);
        final String countryId = AppSettings.getString(pContext, R.string.basis_tariff_product_country_id_key);
        final String thicknessLimit = AppSettings.getString(pContext, R.string.basis_tariff_product_thickness_limit_key);

        try {
            // Every field except the thickness limit is required, and a missing key or a value
            // that can't be converted aborts the whole object.
            final Shipping result = new Shipping();

            // プロパティを設定
            result.mShippingType = pJsonObject.getInt(shippingType);
            // getString on a missing key throws rather than returning null, so both name fields
            // are never null after a successful parse.
            result.mShippingName = pJsonObject.getString(shippingName);
            result.mDisplayShippingName = pJsonObject.getString(displayShippingName);
            result.mRegCode = pJsonObject.getInt(regCode);
            result.mPostageBase = pJsonObject.getInt(postageBase);
            result.mQtyBase = pJsonObject.getInt(qtyBase);
            result.mPostageAdd = pJsonObject.getInt(postageAdd);
            result.mQtyAdd = pJsonObject.getInt(qtyAdd);
            result.mPostageTh = pJsonObject.getInt(postageTh);
            result.mOpeCharge = pJsonObject.getInt(opeCharge);
            result.mCountryId = pJsonObject.getInt(countryId);
            // A missing thickness key gives Double.MAX_VALUE, so no finite thickness exceeds the
            // limit; for example, 25.0 still fits.
            result.mThicknessLimit = JsonUtils.has(pJsonObject, thicknessLimit) ? pJsonObject.getDouble(thicknessLimit) : Double.MAX_VALUE;

            return result;
        } catch (final JSONException e) {
            // The cause is kept so the failing key can be traced from the
            // IllegalArgumentException.
            throw new IllegalArgumentException("illegal json", e);
        }
    }

    /**
     * 発送方法を返します.
     * 
     * @return 発送方法
     */
    public final int getShippingType() {
        return this.mShippingType;
    }

    /**
     * 発送方法名称を返します.
     * 
     * @return 発送方法名称
     */
    public final String getShippingName() {
        return this.mShippingName;
    }

    /**
     * 発送方法表示名称を返します.
     * 
     * @return 発送方法表示名称
     */
    public final String getDisplayShippingName() {
        return this.mDisplayShippingName;
    }

    /**
     * 運送会社管理用コードを返します.
     * 
     * @return 運送会社管理用コード
     */
    public final int getRegCode() {
        return this.mRegCode;
    }

    /**
     * 送料基準を返します.
     * 
     * @return 送料基準
     */
    public final int getPostageBase() {
        return this.mPostageBase;
    }

    /**
     * 送料基準の数量を返します.
     * 
     * @return 送料基準の数量
     */
    public final int getQtyBase() {
        return this.mQtyBase;
    }

    /**
     * 送料加算単位額を返します.
     * 
     * @return 送料加算単位額
     */
    public final int getPostageAdd() {
        return this.mPostageAdd;
    }

    /**
     * 送料加算数量を返します.
     * 
     * @return 送料加算数量
     */
    public final int getQtyAdd() {
        return this.mQtyAdd;
    }

    /**
     * 送料閾値を返します.
     * 
     * @return 送料閾値
     */
    public final int getPostageTh() {
        return this.mPostageTh;
    }

    /**
     * 事務手数料を返します.
     * 
     * @return 事務手数料
     */
    public final int getOpeCharge() {
        return this.mOpeCharge;
    }

    /**
     * Returns the country id exactly as parsed.
     */
    public final int getCountryId() {
        return mCountryId;
    }

    /**
     * True only when the country id equals 153; every other id, including 0, gives false.
     */
    public final boolean isDomestic() {
        return 153 == this.mCountryId;
    }

    /**
     * Returns the parsed limit, or Double.MAX_VALUE when the JSON gave none.
     */
    public final double getThicknessLimit() {
        return mThicknessLimit;
    }
}
