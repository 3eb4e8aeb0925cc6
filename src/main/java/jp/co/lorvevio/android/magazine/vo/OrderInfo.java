/*
 * Gathers one placed order: trade ID, dates, status, shipping and payment details, tracking
 * number, addresses, account totals, printed products, options and coupon usage. Most members just
 * store and return fields, but a few derive values. The orderer is the first address, and the
 * receiver is the second or falls back to the first. The receiver country comes from that receiver
 * address, and the item count sums product quantities. The address list must be set before the
 * address helpers are called.
 */
package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.MagOrderSettings;

/**
 * 注文情報VO
 *
 */
public class OrderInfo implements Serializable {

	/** シリアルバージョンUID */
	private static final long serialVersionUID = 1L;
	/** trade_id */
	private String mTradeId;
	/** 注文日時 */
	private Date mOrderedDate;
	/** 更新日時 */
	private Date mModifiedDate;
	/** ステータス */
	private MagOrderSettings.OrderStatus mOrderStatus;
	/** 配送方法区分 */
	private int mShippingType;
	/** 配送方法名称 */
	private String mShippingName;
	/** 配送会社 */
	private MagOrderSettings.ShippingCompany mShippingCompany;
	/** 決済方法区分 */
	private MagOrderSettings.PayType mPayType;
	/** 配送伝票番号 */
	private String mTrackingNumber;
	/** 住所データ */
	private List<OrderAddress> mAddresses;
	/** 注文アカウントデータ */
	private OrderAccount mAccount;
	/** 商品(出力)データ */
	private List<OrderProduct> mProducts;
	/** オプションデータ */
	private List<OrderOption> mOptions;
	/** クーポン利用情報 */
	private OrderCouponInfo mCouponInfo;

	public final String getTradeId() {
		return mTradeId;
	}

	public final void setTradeId(String tradeId) {
		this.mTradeId = tradeId;
	}

	public final Date getOrderedDate() {
		return mOrderedDate;
	}

	public final void setOrderedDate(Date orderedDate) {
		this.mOrderedDate = orderedDate;
	}

	public final Date getModifiedDate() {
		return mModifiedDate;
	}

	public final void setModifiedDate(Date modifiedDate) {
		this.mModifiedDate = modifiedDate;
	}

	public final MagOrderSettings.OrderStatus getOrderStatus() {
		return mOrderStatus;
	}

	public final void setOrderStatus(MagOrderSettings.OrderStatus orderStatus) {
		this.mOrderStatus = orderStatus;
	}

	public final int getShippingType() {
		return mShippingType;
	}

	public final void setShippingType(int shippingType) {
		this.mShippingType = shippingType;
	}

	public final String getShippingName() {
		return mShippingName;
	}

	public final void setShippingName(String shippingName) {
		this.mShippingName = shippingName;
	}

	public final MagOrderSettings.ShippingCompany getShippingCompany() {
		return mShippingCompany;
	}

	public final void setShippingCompany(MagOrderSettings.ShippingCompany shippingCompany) {
		this.mShippingCompany = shippingCompany;
	}

	public final MagOrderSettings.PayType getPayType() {
		return mPayType;
	}

	public final void setPayType(MagOrderSettings.PayType payType) {
		this.mPayType = payType;
	}

	public final String getTrackingNumber() {
		return mTrackingNumber;
	}

	public final void setTrackingNumber(String trackingNumber) {
		this.mTrackingNumber = trackingNumber;
	}

	/**
	 * getOrderAccount
	 *
	 * @return OrderAccount
	 */
	public final OrderAccount getOrderAccount() {
		return mAccount;
	}

	/**
	 * setOrderAccount
	 *
	 * @param account OrderAccount
	 */
	public final void setOrderAccount(OrderAccount account) {
		this.mAccount = account;
	}

	/**
	 * getOrderAddresses
	 *
	 * @return List
	 */
	public final List<OrderAddress> getOrderAddresses() {
		return mAddresses;
	}

	/**
	 * setOrderAddresses
	 *
	 * @param addresses List
	 */
	public final void setOrderAddresses(List<OrderAddress> addresses) {
		this.mAddresses = addresses;
	}

	public final List<OrderProduct> getOrderProducts() {
		return mProducts;
	}

	public final void setOrderProducts(List<OrderProduct> products) {
		this.mProducts = products;
	}

	public final List<OrderOption> getOrderOptions() {
		return mOptions;
	}

	public final void setOrderOptions(List<OrderOption> options) {
		this.mOptions = options;
	}

	public final OrderCouponInfo getCouponInfo() {
		return mCouponInfo;
	}

	public final void setCouponInfo(OrderCouponInfo couponInfo) {
		this.mCouponInfo = couponInfo;
	}

	/**
	 * 発注者アドレス取得
	 *
	 * @return	OrderAddress
	 */
	public final OrderAddress getOrdererAddress() {
		// Needs a non-null, non-empty address list; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		return mAddresses.get(0);
	}

	/**
	 * 受取者アドレス取得
	 *
	 * @return	OrderAddress
	 */
	public final OrderAddress getReceiverAddress() {
		// With one address the orderer is also the receiver, so [A] gives A. With two or more, the
		// second entry is used, so [A, B, C] gives B. An empty list reaches get(1) and throws.
		return mAddresses.size() == 1 ? getOrdererAddress() : mAddresses.get(1);
	}

	/**
	 * 配送国取得
	 *
	 * @return	OrderCountry
	 */
	public final OrderCountry getReceiverCountry() {
		// Goes through getReceiverAddress, so a single-address order reports the orderer's
		// country. The result is null if that address never had a country set.
		return getReceiverAddress().getOrderCountry();
	}

	/**
	 * 品数取得
	 *
	 * @return	int
	 */
	public final int getQtyTotal() {
		// When CommonUtils.isNull reports the product list as missing, the count is 0 instead of
		// the loop below failing on a null list.
		if (CommonUtils.isNull(mProducts)) {
			return 0;
		}

		int total = 0;
		// Counts units, not lines: products with quantities 2 and 3 give 5. Options in mOptions
		// are not included.
		for (OrderProduct product : mProducts) {
			total += product.getQty();
		}
		return total;
	}

}
