/*
 * Holds one address entry of an order: type, gender, name and its kana reading, country, postal
 * code, four address lines, three phone fields, email and newsletter consent. OrderInfo keeps a
 * list of these and treats the first entry as the orderer and the second, if present, as the
 * receiver. Every field is filled through setters, and the string fields stay null until set.
 */
package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;

/**
 * 注文住所VO
 *
 */
public class OrderAddress implements Serializable {

	/** シリアルバージョンUID */
	private static final long serialVersionUID = 1L;
	/** アドレス種別 */
	private int mAddressType;
	/** 性別 */
	private int mGender;
	/** 名前 */
	private String mName;
	/** 名前(フリガナ) */
	private String mNameKana;
	/** 国区分データ */
	private OrderCountry mCountry;
	/** 郵便番号 */
	private String mZip;
	/** 住所1 */
	private String mAddress1;
	/** 住所2 */
	private String mAddress2;
	/** 住所3 */
	private String mAddress3;
	/** 住所4 */
	private String mAddress4;
	/** 電話番号0 */
	private String mPhone0;
	/** 電話番号1 */
	private String mPhone1;
	/** 電話番号2 */
	private String mPhone2;
	/** メールアドレス */
	private String mEmail;
	/** メルマガ受取可否フラグ */
	private boolean mMelmagaReceiveFlag;

	public final int getAddressType() {
		return mAddressType;
	}

	public final void setAddressType(int addressType) {
		this.mAddressType = addressType;
	}

	public final int getGender() {
		return mGender;
	}

	public final void setGender(int gender) {
		this.mGender = gender;
	}

	public final String getName() {
		return mName;
	}

	public final void setName(String name) {
		this.mName = name;
	}

	public final String getNameKana() {
		return mNameKana;
	}

	public final void setNameKana(String nameKana) {
		this.mNameKana = nameKana;
	}

	/**
	 * The accessor names follow OrderCountry while the field is mCountry.
	 * OrderInfo.getReceiverCountry reads the country through this getter.
	 */
	public final OrderCountry getOrderCountry() {
		return mCountry;
	}

	public final void setOrderCountry(OrderCountry country) {
		this.mCountry = country;
	}

	public final String getZip() {
		return mZip;
	}

	public final void setZip(String zip) {
		this.mZip = zip;
	}

	public final String getAddress1() {
		return mAddress1;
	}

	public final void setAddress1(String address1) {
		this.mAddress1 = address1;
	}

	public final String getAddress2() {
		return mAddress2;
	}

	public final void setAddress2(String address2) {
		this.mAddress2 = address2;
	}

	public final String getAddress3() {
		return mAddress3;
	}

	public final void setAddress3(String address3) {
		this.mAddress3 = address3;
	}

	public final String getAddress4() {
		return mAddress4;
	}

	public final void setAddress4(String address4) {
		this.mAddress4 = address4;
	}

	/**
	 * The phone number is kept as three separate strings; nothing here joins or checks them.
	 */
	public final String getPhone0() {
		return mPhone0;
	}

	public final void setPhone0(String phone0) {
		this.mPhone0 = phone0;
	}

	public final String getPhone1() {
		return mPhone1;
	}

	public final void setPhone1(String phone1) {
		this.mPhone1 = phone1;
	}

	public final String getPhone2() {
		return mPhone2;
	}

	public final void setPhone2(String phone2) {
		this.mPhone2 = phone2;
	}

	public final String getEmail() {
		return mEmail;
	}

	public final void setEmail(String email) {
		this.mEmail = email;
	}

	/**
	 * The flag is stored as a primitive boolean but exposed as Boolean. The getter never returns
	 * null and gives false until set, and passing null to the setter throws NullPointerException
	 * on unboxing.
	 */
	public final Boolean getMelmagaReceiveFlag() {
		return mMelmagaReceiveFlag;
	}

	public final void setMelmagaReceiveFlag(Boolean melmagaReceiveFlag) {
		this.mMelmagaReceiveFlag = melmagaReceiveFlag;
	}

}
