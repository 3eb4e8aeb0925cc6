/*
 * Collects order-related constants and enums: delivery region, shipping company, prefecture, order
 * status and payment type. Each enum pairs an external code with display resources. Its static
 * lookup scans values() in declaration order and returns a fixed fallback entry instead of null
 * when nothing matches.
 */
package jp.co.lorvevio.android.magazine;

import java.util.Arrays;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

public class MagOrderSettings {

	// ------------------------------ 注文商品の配送先
	public static final int ORDER_DOMESTIC	= 0; // 国内配送
	public static final int ORDER_OVERSEA	= 1; // 海外配送

	// ------------------------------ 発送用運送会社
	public enum ShippingCompany {
		YAMATO(1, R.string.company_yamato, R.string.yamato_url), 				// ヤマトホールディングス
		SAGAWA(2, R.string.company_sagawa, R.string.sagawa_url), 				// 佐川急便
		NIHON_YUBIN(3, R.string.company_japanpost, R.string.japanpost_url), 	// 日本郵便
		/**
		 * ELSE uses Integer.MIN_VALUE as its code, so lookups reach it mainly through the
		 * fallback; it reuses the Yamato tracking URL resource.
		 */
		ELSE(Integer.MIN_VALUE, R.string.unknown, R.string.yamato_url); 		// それ以外

		private int mLabelId	= 0;
		private int mTrackingUrlId = 0;
		private int mCode = 0;
		
		private ShippingCompany(Integer code, int nameId, int trackingUrlId) {
			this.mCode = code;
			this.mLabelId = nameId;
			this.mTrackingUrlId = trackingUrlId;
		}
		public int getLabelId() {
			return mLabelId;
		}
		public int getTrackingUrlId() {
			return mTrackingUrlId;
		}
		public int getCode() {
			return mCode;
		}

		/**
		 * 指定されたコードを持つ配送会社を取得する。<br/>
		 * 該当する配送会社が見つからなかった場合は ShippingCompany.ELSE を返す。
		 */
		public static ShippingCompany getShippingCompany(int code) {
			// For example, code 2 returns SAGAWA and code 5 matches nothing, so ELSE is returned.
			for (ShippingCompany co : ShippingCompany.values()) {
				if (code == co.mCode) {
					return co;
				}
			}
			return ELSE;
		}
	}
	public static final int COUPON_SHIPPING_FREE = 0; // 送料無料

	// ------------------------------ 性別について
	public static final int GENDER_MAN		= 1; // 男性
	public static final int GENDER_WOMAN	= 2; // 女性

	// ------------------------------ 都道府県
	public enum Prefectures {
		/**
		 * Ids run 1 to 47 in declaration order, so each entry's position in values() is its id
		 * minus one.
		 */
		HOKKAIDO(	"北海道",	1), 
		AOMORI(		"青森県",	2), 
		IWATE(		"岩手県",	3), 
		MIYAGI(		"宮城県",	4), 
		AKITA(		"秋田県",	5), 
		YAMAGATA(	"山形県",	6),  
		FUKUSHIMA(	"福島県",	7),  
		IBARAKI(	"茨城県",	8), 
		TOCHIGI(	"栃木県",	9), 
		GUMMA(		"群馬県",	10),  
		SAITAMA(	"埼玉県",	11),  
		CHIBA(		"千葉県",	12),  
		TOKYO(		"東京都",	13), 
		KANAGAWA(	"神奈川県",	14),  
		NIIGATA(	"新潟県",	15),  
		TOYAMA(		"富山県",	16), 
		ISHIKAWA(	"石川県",	17), 
		FUKUI(		"福井県",	18), 
		YAMANASHI(	"山梨県",	19),  
		NAGANO(		"長野県",	20),
		GIFU(		"岐阜県",	21),
		SHIZUOKA(	"静岡県",	22),
		AICHI(		"愛知県",	23), 
		MIE(		"三重県",	24), 
		SHIGA(		"滋賀県",	25), 
		KYOTO(		"京都府",	26),  
		OSAKA(		"大阪府",	27),  
		HYOGO(		"兵庫県",	28), 
		NARA(		"奈良県",	29), 
		WAKAYAMA(	"和歌山県",	30),
		TOTTORI(	"鳥取県",	31),
		SHIMANE(	"島根県",	32), 
		OKAYAMA(	"岡山県",	33),
		HIROSHIMA(	"広島県",	34),
		YAMAGUCHI(	"山口県",	35),
		TOKUSHIMA(	"徳島県",	36), 
		KAGAWA(		"香川県",	37),
		EHIME(		"愛媛県",	38), 
		KOHCHI(		"高知県",	39),
		FUKUOKA(	"福岡県",	40),  
		SAGA(		"佐賀県",	41), 
		NAGASAKI(	"長崎県",	42),
		KUMAMOTO(	"熊本県",	43),
		OOITA(		"大分県",	44), 
		MIYAZAKI(	"宮崎県",	45),  
		KAGOSHIMA(	"鹿児島県", 46),
		OKINAWA(	"沖縄県",	47)
		;

		private String mPrefName = "";		// 都道府県名
		private int mPrefectureId= 0;		// 都道府県にユニークに振られたID
		
		
		private Prefectures(String prefName, int prefectureId) {
			this.mPrefName		= prefName;
			this.mPrefectureId	= prefectureId;
		}
		public String getPrefName() {
			return mPrefName;
		}
		public int getPrefectureId() {
			return mPrefectureId;
		}

		/**
		 * 指定された都道府県に該当する Enum を取得する。<br/>
		 * 見つからなかった場合は HOKKAIDO を返す。
		 */
		public static Prefectures getPrefecture(String prefName) {
			// Matching is exact, including the suffix, so a name such as 東京 without 都 falls
			// through to HOKKAIDO; a null name also returns HOKKAIDO because equals(null) is
			// false.
			for (Prefectures pref : Prefectures.values()) {
				if (pref.mPrefName.equals(prefName)) {
					return pref;
				}
			}
			return HOKKAIDO;
		}

		public static List<Prefectures> getPrefectures() {
			// Arrays.asList wraps the array from values(), giving a fixed-size list that does not
			// support add or remove.
			return Arrays.asList(Prefectures.values());
		}

		public static int indexOf(String prefName) {
			// Because getPrefecture falls back to HOKKAIDO, an unknown name yields index 0 rather
			// than -1; for example 東京都 yields 12.
			return getPrefectures().indexOf(MagOrderSettings.Prefectures.getPrefecture(prefName));
		}
	}

	//----- 注文ステータス
	public enum OrderStatus {
		RECEIPT		(0 , R.string.S30162), 	// 受注
		PROCESSING	(1 , R.string.S30163), 	// 印刷中
		SHIPPED		(2 , R.string.S30164), 	// 発送済み
		CANCELLED	(99, R.string.S30165), 	// キャンセル
		/**
		 * As with ShippingCompany, ELSE carries Integer.MIN_VALUE and is mainly reached as the
		 * fallback.
		 */
		ELSE		(Integer.MIN_VALUE, R.string.unknown), 		// それ以外
		;

		private int mStatus	= 0;
		private int mLabelId= 0;

		private OrderStatus(int status, int labelId) {
			this.mStatus = status;
			this.mLabelId = labelId;
		}

		public int getLabelId() {
			return mLabelId;
		}
		public int getStatus() {
			return mStatus;
		}

		/**
		 * 指定されたコードを持つ注文ステータスを取得する。<br/>
		 * 該当する注文ステータスが見つからなかった場合は OrderStatus.ELSE を返す。
		 */
		public static OrderStatus getStatus(int statusCode) {
			// For example, 99 returns CANCELLED, while 3 returns ELSE.
			for (OrderStatus state : OrderStatus.values()) {
				if (statusCode == state.mStatus) {
					return state;
				}
			}
			return ELSE;
		}
	}

	//----- 支払い種別
	public enum PayType {
		CREDITCARD		("02"			, R.string.paytype_credit), 	// クレジットカード決済
		CARRIER			("06"			, R.string.paytype_mobile),		// 携帯電話会社決済
		/**
		 * The code is the literal string "02 or 06", so getPayType matches only that exact text,
		 * not "02" or "06" alone.
		 */
		CREDITORCARRIER	("02 or 06"		, R.string.paytype_credit_or_mobile), // クレジットカードまたは携帯電話会社決済(旧タイプ)
		ATODENE			("atodene"		, R.string.paytype_atodene),	// 後払い(ネット後払い後払い)
		NPATOBARAI		("npatobarai"	, R.string.paytype_npatobarai),	// 後払い(後払い.com新タイプ)
		COUPON			("coupon"		, R.string.paytype_coupon),		// クーポン利用
		PAYPAL			("paypal"		, R.string.paytype_paypal),		// PayPal
		ELSE			("unknown"		, R.string.unknown), 			// それ以外
		;

		private String mCode = "";
		private int mLabelId = 0;

		private PayType(String code, int labelId) {
			this.mCode = code;
			this.mLabelId = labelId;
		}
		public int getLabelId() {
			return mLabelId;
		}

		public String getCode() {
			return mCode;
		}


		public static PayType getPayType(String code) {
			// A null or empty code returns ELSE before equals is called, so no lookup is attempted
			// on null.
			if (CommonUtils.isEmpty(code)) {
				return ELSE;
			}

			for (PayType cat : PayType.values()) {
				// Comparison is case-sensitive: "PayPal" does not match "paypal" and falls through
				// to ELSE.
				if (code.equals(cat.mCode)) {
					return cat;
				}
			}
			return ELSE;
		}
	}

	//----- 入金ステータス
	public static final int PAYMENT_STATUS_COMPLETE	= 8; // 入金完了
}
