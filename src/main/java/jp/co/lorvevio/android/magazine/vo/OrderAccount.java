/*
 * Holds the money figures of one order: print and option quantities with their totals, postage,
 * coupon and bulk discounts, the coupon code, the overall total and the chosen Shipping. It only
 * stores values and adds nothing up, so getTotal returns exactly what setTotal last stored, or 0
 * before that. Amounts are long while quantities are int.
 */
package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.asunaro.app.vo.Shipping;

/**
 * 注文金額VO
 *
 */
public class OrderAccount implements Serializable {

	/** シリアルバージョンUID */
	private static final long serialVersionUID = 1L;
	/** 印刷商品合計数 */
	private int mPrintQtyTotal;
	/** 印刷商品合計金額 */
	private long mPrintProductTotal;
	/** オプション合計数 */
	private int mOptQtyTotal;
	/** オプション合計金額 */
	private long mOptProductTotal;
	/** 送料 */
	private long mPostage;
	/** クーポン割引 */
	private long mCouponDiscount;
	/** クーポンコード */
	private String mCouponCode;
	/** 数量割引 */
	private long mBulkDiscount;
	/** 本体合計 */
	private long mTotal;
	/** 配送方法 */
	private Shipping mShipping;

	public final int getPrintQtyTotal() {
		return mPrintQtyTotal;
	}

	public final void setPrintQtyTotal(int printQtyTotal) {
		this.mPrintQtyTotal = printQtyTotal;
	}

	public final long getPrintProductTotal() {
		return mPrintProductTotal;
	}

	public final void setPrintProductTotal(long printProductTotal) {
		this.mPrintProductTotal = printProductTotal;
	}

	public final int getOptQtyTotal() {
		return mOptQtyTotal;
	}

	public final void setOptQtyTotal(int optQtyTotal) {
		this.mOptQtyTotal = optQtyTotal;
	}

	public final long getOptProductTotal() {
		return mOptProductTotal;
	}

	public final void setOptProductTotal(long optProductTotal) {
		this.mOptProductTotal = optProductTotal;
	}

	public final long getPostage() {
		return mPostage;
	}

	public final void setPostage(long postage) {
		this.mPostage = postage;
	}

	public final long getCouponDiscount() {
		return mCouponDiscount;
	}

	public final void setCouponDiscount(long couponDiscount) {
		this.mCouponDiscount = couponDiscount;
	}

	public final String getCouponCode() {
		return mCouponCode;
	}

	public final void setCouponCode(String couponCode) {
		this.mCouponCode = couponCode;
	}

	public final long getBulkDiscount() {
		return mBulkDiscount;
	}

	public final void setBulkDiscount(long bulkDiscount) {
		this.mBulkDiscount = bulkDiscount;
	}

	/**
	 * The total is not checked against the other figures and is not recomputed when postage or
	 * discounts are changed later; whoever fills this object keeps them consistent.
	 */
	public final long getTotal() {
		return mTotal;
	}

	public final void setTotal(long total) {
		this.mTotal = total;
	}

	/**
	 * Null until setShipping is called, since no constructor sets it.
	 */
	public final Shipping getShipping() {
		return mShipping;
	}

	public final void setShipping(Shipping shipping) {
		this.mShipping = shipping;
	}

}
