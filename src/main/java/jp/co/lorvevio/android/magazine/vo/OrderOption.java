/*
 * Represents one optional add-on in an order: product ID, name, price, quantity, valid flag, sales
 * area and a real-data flag. of() builds one from a print-product JSON object, with key names
 * looked up from string resources. Otherwise the fields are filled through setters. Quantity is
 * never read from JSON, so it stays 0 until setQty is called.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.magazine.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注文オプションVO
 *
 */
public class OrderOption implements Serializable {

	/** シリアルバージョンUID */
	private static final long serialVersionUID = 1L;

	/** ロガー */
	private static final Logger LOGGER = Logger.getLogger(OrderOption.class, false);

	/** 商品ID */
	private String mProductId;
	/** 商品名 */
	private String mName;
	/** 価格 */
	private long mPrice;
	/** 数量 */
	private int mQty;
	/** 有効フラグ */
	private int mValidFlag;
	/** 販売地域 */
	private int mSalesArea;
	/** リアルデータ */
	private boolean mIsRealData;

	public final String getProductId() {
		return mProductId;
	}

	public final void setProductId(String productId) {
		this.mProductId = productId;
	}

	public final String getName() {
		return mName;
	}

	public final void setName(String name) {
		this.mName = name;
	}

	public final long getPrice() {
		return mPrice;
	}

	public final void setPrice(long price) {
		this.mPrice = price;
	}

	public final int getQty() {
		return mQty;
	}

	public final void setQty(int qty) {
		this.mQty = qty;
	}

	public final int getValidFlag() {
		return mValidFlag;
	}

	public final void setValidFlag(int validFlag) {
		this.mValidFlag = validFlag;
	}

	public final int getSalesArea() {
		return mSalesArea;
	}

	public final void setSalesArea(int salesArea) {
		this.mSalesArea = salesArea;
	}

	/**
	 * True only for options built by of(). An instance made with new and setters keeps the default
	 * false unless setIsRealData is called.
	 */
	public final boolean isRealData() {
		return mIsRealData;
	}

	public final void setIsRealData(boolean isRealData) {
		this.mIsRealData = isRealData;
	}

	/**
	 * of
	 *
	 * @param context Context
	 * @param json JSONObject
	 * @return OrderOption
	 */
	public static OrderOption of(Context context, JSONObject json) {
		/* キー */
		String productIdKey = AppSettings.getString(context, R.string.api_get_print_product_data_option_product_id_key);
		// Unlike Material.of, the fields are read straight from json with no nested node, and
		// every key is required.
		String nameKey = AppSettings.getString(context, R.string.api_get_print_product_data_option_name_key);
		String priceKey = AppSettings.getString(context, R.string.api_get_print_product_data_option_price_key);
		String validFlagKey = AppSettings.getString(context,
				R.string.api_get_print_product_data_option_valid_flag_key);
		String salesAreaKey = AppSettings.getString(context,
				R.string.api_get_print_product_data_option_sales_area_key);

		/* データ */
		try {
			OrderOption option = new OrderOption();
			option.setProductId(json.getString(productIdKey));
			option.setName(json.getString(nameKey));
			// The price is read as an int and widened into the long field.
			option.setPrice(json.getInt(priceKey));
			option.setValidFlag(json.getInt(validFlagKey));
			option.setSalesArea(json.getInt(salesAreaKey));
			/* フラグ設定 */
			option.setIsRealData(true);
			/* 返却 */
			return option;
		} catch (JSONException e) {
			// A missing key, or a non-numeric price, flag or area, ends up here as
			// IllegalArgumentException with the JSONException as cause, so no partly built option
			// is returned.
			throw new IllegalArgumentException("illegal json.", e);
		}
	}
}
