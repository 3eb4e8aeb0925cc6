/*
 * Holds a product's price, tax data and the list of shipping options, parsed from a web API JSON
 * response. of reads the product fields from a nested product node, then turns an optional array
 * of shipping entries into Shipping objects through setShippingData and Shipping.of. getShipping
 * searches that list by shipping type, and calculateToTalCharge combines the charge, quantity and
 * tax rate according to the tax type. Any JSON error in parsing becomes IllegalArgumentException.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 価格情報.
 */
public class Tariff implements Serializable {
    /**
     * シリアルID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Used only to log the raw shipping array during parsing.
     */
    private static final Logger logger = Logger.getLogger(Tariff.class, false);

    /**
     * プロダクトＩＤ.
     */
    private String mProductId;
    /**
     * 課税タイプ.
     */
    private int mTaxType;
    /**
     * 税率.
     */
    private float mTax;
    /**
     * 価格.
     */
    private int mCharge;
    /**
     * ポイント付与価格.
     */
    private int mPoint;
    /**
     * 発送方法毎の送料情報.
     */
    private List<Shipping> mShippings;

    /**
     * JSONObjectからTariffクラスを生成します.
     * 
     * @param pContext コンテキスト
     * @param pJsonObject Jsonオブジェクト
     * @return 価格情報クラス
     */
    public static Tariff of(final Context pContext, final JSONObject pJsonObject) {
        // The product fields live under this node, while the shipping list is read from the
        // top-level object passed in.
        final String product = AppSettings.getString(pContext, R.string.basis_tariff_product_product_node_key);
        final String productId = AppSettings.getString(pContext, R.string.basis_tariff_product_product_id_key);
        final String taxType = AppSettings.getString(pContext, R.string.basis_tariff_product_tax_type_key);
        final String tax = AppSettings.getString(pContext, R.string.basis_tariff_product_tax_key);
        final String charge = AppSettings.getString(pContext, R.string.basis_tariff_product_charge_key);
        final String point = AppSettings.getString(pContext, R.string.basis_tariff_product_point_key);
        final String shippings = AppSettings.getString(pContext, R.string.basis_tariff_product_shipping_list_node_key);

        try {
            // A missing or non-object product node throws and fails the whole parse.
            final JSONObject product_ = pJsonObject.getJSONObject(product);
            final Tariff result = new Tariff();

            // get throws when the key is absent, so each of the five product keys must exist, yet
            // a value rejected by the null check leaves the field at its default.
            if (!CommonUtils.isNull(product_.get(productId))) {
                result.mProductId = product_.getString(productId);
            }

            // The value must pass both the null check and the number check on its string form;
            // otherwise mTaxType stays 0, which calculateToTalCharge treats as no matching tax
            // type.
            if (!CommonUtils.isNull(product_.get(taxType)) && CommonUtils.isNumber(product_.get(taxType).toString())) {
                result.mTaxType = product_.getInt(taxType);
            }

            if (!CommonUtils.isNull(product_.get(tax)) && CommonUtils.isNumber(product_.get(tax).toString())) {
                // The rate is parsed as double and narrowed to float, so it keeps only float
                // precision.
                result.mTax = (float) product_.getDouble(tax);
            }

            // A charge that fails either check stays 0, making every total from
            // calculateToTalCharge 0.
            if (!CommonUtils.isNull(product_.get(charge)) && CommonUtils.isNumber(product_.get(charge).toString())) {
                result.mCharge = product_.getInt(charge);
            }

            if (!CommonUtils.isNull(product_.get(point)) && CommonUtils.isNumber(product_.get(point).toString())) {
                result.mPoint = product_.getInt(point);
            }

            // shippingにある配送方法、料金情報をList<Shipping>に保持する
            if (!JsonUtils.has(pJsonObject, shippings)) {
                // Without the shipping list key the tariff is still returned, with mShippings left
                // null.
                return result;
            }
            logger.d("shippings json:", pJsonObject.getJSONArray(shippings));
            // The array is converted to a list of JSONObject before setShippingData builds
            // Shipping entries from it in array order.
            result.mShippings = setShippingData(pContext, JsonUtils.asList(pJsonObject.getJSONArray(shippings)));

            return result;
        } catch (final JSONException e) {
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /**
     * 発送方法毎リストを生成します.
     * 
     * @param pContext コンテキスト
     * @param pShippings 配送方法リスト
     * @return Shippingリスト
     * @throws JSONException JSONException
     */
    private static List<Shipping> setShippingData(final Context pContext, final List<JSONObject> pShippings) throws JSONException {
        // Each array element wraps its shipping data in a further node named by this key.
        final String shipping = AppSettings.getString(pContext, R.string.basis_tariff_product_shipping_node_key);
        final List<Shipping> results = new ArrayList<Shipping>();

        for (final JSONObject json : pShippings) {
            // A missing inner node throws JSONException, which of wraps; a bad field inside it
            // throws IllegalArgumentException from Shipping.of instead.
            final Shipping shippingData = Shipping.of(pContext, json.getJSONObject(shipping));
            results.add(shippingData);
        }
        return results;
    }

    /**
     * 価格情報を設定する.
     * 
     * @param pShippings 発送方法別の価格情報
     */
    public final void setShippings(final List<Shipping> pShippings) {
        this.mShippings = pShippings;
    }

    /**
     * 発送方法から送料情報を取得します.
     * 
     * @param pShippingType 発送方法
     * @return Shipping
     */
    public final Shipping getShipping(final int pShippingType) {
        // Scans in list order and returns the first entry whose type matches, so with duplicate
        // types the later ones are never returned.
        for (final Shipping shipping : this.mShippings) {
            if (pShippingType == shipping.getShippingType()) {
                return shipping;
            }
        }
        // No match gives null, which callers must check.
        return null;
    }

    /**
     * プロダクトＩＤを返します.
     * 
     * @return プロダクトＩＤ
     */
    public final String getProductId() {
        return this.mProductId;
    }

    /**
     * 課税タイプを返します.
     * 
     * @return 課税タイプ
     */
    public final int getTaxType() {
        return this.mTaxType;
    }

    /**
     * 税率を返します.
     * 
     * @return 税率
     */
    public final float getTax() {
        return this.mTax;
    }

    /**
     * 価格を返します.
     * 
     * @return 価格
     */
    public final int getCharge() {
        return this.mCharge;
    }

    /**
     * ポイント付与価格を返します.
     * 
     * @return ポイント付与価格
     */
    public final int getPoint() {
        return this.mPoint;
    }

    /**
     * 発送方法別の送料情報リストを返します.
     * 
     * @return 送料情報リスト
     */
    public final List<Shipping> getShippings() {
        return this.mShippings;
    }

    /**
     * 本体価格と税率を合計します.
     * <p>
     * 当クラスは消費税に関する情報を持つのでここで計算します。
     * </p>
     * 
     * @return 本体価格と消費税の合計
     */
    public final int calculateToTalCharge(final int pQuantity) {
        // Tax types 1 and 3 multiply the charge by the quantity; type 2 also multiplies by the tax
        // rate and floors the result; any other type returns 0.
        int result = 0;
        switch (this.mTaxType) {
            case 1:
            case 3:
                // For example, a charge of 1000 and a quantity of 3 give 3000.
                result = pQuantity * this.mCharge;
                break;
            case 2:
                // The int product is promoted to float before flooring; for example, a charge of
                // 100, a quantity of 3 and a rate of 1.5 give 450.0, so 450.
                result = (int) Math.floor(this.mCharge * pQuantity * this.mTax);
                break;
            // Unknown tax types, including the default 0 from a failed parse, fall through and
            // return 0.
            default:
                break;
        }
        return result;
    }
}
