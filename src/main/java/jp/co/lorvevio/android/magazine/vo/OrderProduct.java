/*
 * Holds one printed-product line of an order: trade and order IDs, line number, print book and
 * product IDs and label, price, quantity, package label, cover URL, and optional royalty and cart
 * preview data. Beyond plain accessors, it derives a display form of the print book ID, reports
 * whether royalty data is present, and adds the royalty to the price.
 */
package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;
import java.util.Date;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * 注文出力商品VO
 *
 */
public class OrderProduct implements Serializable {

	/** シリアルバージョンUID */
	private static final long serialVersionUID = 1L;
	/** trade_id */
	private String mTradeId;
	/** 行番号 */
	private int mLineNo;
	/** 注文ID */
	private String mOrderId;
	/** 出力書籍ID */
	private String mPrintBookId;
	/** 商品ID */
	private String mPrintProductId;
	/** 商品名 */
	private String mPrintProductLabel;
	/** 価格 */
	private long mPrice;
	/** 数量 */
	private int mQty;
	/** ラベル(パッケージ名) */
	private String mLabel;
	/** カバーURL */
	private String mCoverUrl;
	/** ロイヤルティID(Bundle) */
	private String mRoyaltyId;
	/** ロイヤルティ(Bundle) */
	private long mRoyalty;
	/** プレビュサービスID(Bundle) */
	private String mCartPreviewId;
	/** プレビュ期限(Bundle) */
	private Date mExpiredDate;

	public final String getTradeId() {
		return mTradeId;
	}

	public final void setTradeId(String tradeId) {
		this.mTradeId = tradeId;
	}

	public final int getLineNo() {
		return mLineNo;
	}

	public final void setLineNo(int lineNo) {
		this.mLineNo = lineNo;
	}

	public final String getOrderId() {
		return mOrderId;
	}

	public final void setOrderId(String orderId) {
		this.mOrderId = orderId;
	}

	public final String getPrintBookId() {
		return mPrintBookId;
	}

	public final String getDisplayPrintBookId() {
		// Drops the first 11 characters of the print book ID, so a 15-character ID yields its last
		// 4. An ID shorter than 11 characters makes substring throw
		// StringIndexOutOfBoundsException, and a null ID throws NullPointerException.
		return mPrintBookId.substring(11);
	}

	public final void setPrintBookId(String printBookId) {
		this.mPrintBookId = printBookId;
	}

	public final String getPrintProductId() {
		return mPrintProductId;
	}

	public final void setPrintProductId(String printProductId) {
		this.mPrintProductId = printProductId;
	}

	public final String getPrintProductLabel() {
		return mPrintProductLabel;
	}

	public final void setPrintProductLabel(String printProductLabel) {
		this.mPrintProductLabel = printProductLabel;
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

	public final String getLabel() {
		return mLabel;
	}

	public final void setLabel(String label) {
		this.mLabel = label;
	}

	public final String getCoverUrl() {
		return mCoverUrl;
	}

	public final void setCoverUrl(String coverUrl) {
		this.mCoverUrl = coverUrl;
	}

	public final String getRoyaltyId() {
		return mRoyaltyId;
	}

	public final void setRoyaltyId(String royaltyId) {
		this.mRoyaltyId = royaltyId;
	}

	public final long getRoyalty() {
		return mRoyalty;
	}

	public final void setRoyalty(long mRoyalty) {
		this.mRoyalty = mRoyalty;
	}

	/* 以下独自 */
	/**
	 * ロイヤリティデータがあるか判断する
	 *
	 * @return boolean
	 */
	public final boolean hasRoyaltyData() {
		// Presence is decided by the royalty ID alone through CommonUtils.isEmpty, not by the
		// amount, so an ID with royalty 0 still counts as having data.
		return !CommonUtils.isEmpty(mRoyaltyId);
	}

	/**
	 * ロイヤルティ適用時の価格
	 *
	 * @return long
	 */
	public final long getRoyalPrice() {
		// Adds the royalty whether or not hasRoyaltyData is true. mRoyalty is 0 unless set, so
		// without royalty data the result equals the price. A price of 1200 with royalty 300 gives
		// 1500, per unit, since quantity is not applied.
		return mPrice + mRoyalty;
	}

	public final String getCartPreviewId() {
		return mCartPreviewId;
	}

	public final void setCartPreviewId(String cartPreviewId) {
		this.mCartPreviewId = cartPreviewId;
	}

	public final Date getExpiredDate() {
		return mExpiredDate;
	}

	public final void setExpiredDate(Date expiredDate) {
		this.mExpiredDate = expiredDate;
	}

}
