/*
 * Records how a coupon was applied to an order: its code, the discount used on goods, the discount
 * used on shipping, a shipping-free flag and the shipping types it applies to. Values are only
 * stored and returned, with no checks.
 */
package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 注文クーポン情報
 *
 */
public class OrderCouponInfo implements Serializable {

	/** シリアルバージョンUID */
	private static final long serialVersionUID = 1L;

	/** クーポンコード */
	private String mCouponCode;
	/** 利用額 */
	private int mDiscountCharge;
	/** 送料利用額 */
	private int mShippingDiscountCharge;
	/** 送料利用フラグ */
	private int mShippingFreeFlag;
	/** 利用配送方法種別 */
	private ArrayList<Integer> mShippingTypes;

	public final String getCouponCode() {
		return mCouponCode;
	}

	public final void setCouponCode(String couponCode) {
		this.mCouponCode = couponCode;
	}

	public final int getDiscountCharge() {
		return mDiscountCharge;
	}

	public final void setDiscountCharge(int discountCharge) {
		this.mDiscountCharge = discountCharge;
	}

	public final int getShippingDiscountCharge() {
		return mShippingDiscountCharge;
	}

	public final void setShippingDiscountCharge(int shippingDiscountCharge) {
		this.mShippingDiscountCharge = shippingDiscountCharge;
	}

	public final int getShippingFreeFlag() {
		return mShippingFreeFlag;
	}

	public final void setShippingFreeFlag(int shippingFreeFlag) {
		this.mShippingFreeFlag = shippingFreeFlag;
	}

	/**
	 * The list is kept by reference, so the getter hands back the same ArrayList passed to the
	 * setter and changes through either are seen by both. It is null until set.
	 */
	public final ArrayList<Integer> getShippingTypes() {
		return mShippingTypes;
	}

	public final void setShippingTypes(ArrayList<Integer> shippingTypes) {
		this.mShippingTypes = shippingTypes;
	}

}
