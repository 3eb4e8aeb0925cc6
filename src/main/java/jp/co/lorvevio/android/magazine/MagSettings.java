/*
 * Gathers app-wide constants for magazine editing and products, plus small enums keyed by ints.
 * Lookups scan values() in declaration order. Fallbacks differ by enum: ProductType returns
 * UNKNOWN, BleedPattern returns NORMAL, SNSPromotionType returns DEFAULT, and TemplateListType
 * returns null.
 */
package jp.co.lorvevio.android.magazine;

import java.util.Arrays;
import java.util.List;

public class MagSettings {


	public static final float EDIT_IMG_SCALE_RED_LINE = 5.0f;
	public static final float EDIT_IMG_SCALE_YELLOW_LINE = 2.5f;

	public static final long EDIT_IMG_SMALL_RECT = 263128;	/** 画像の表示が厳しくなる面積の閾値 */

	/**
	 * Alignment codes are left 0, center 1 and right 2, not in left-to-right order.
	 */
	public static final int ALIGN_CENTER = 1;			/** テキストの中央寄せ */
	public static final int ALIGN_LEFT = 0;				/** テキストの左寄せ */
	public static final int ALIGN_RIGHT = 2;			/** テキストの右寄せ */

	/**
	 * サンプルマガジンの何ページ目を表示するか。
	 * ※このクランプに積んでいるサンプルマガジンは8ページもので、
	 * 8ページに広告が入っているのため、 8ページ目を表示するように。
	 */
	public static final int SAMPLE_MAGAZINE_PAGE = 7;

	// マガジン編集 > ページ一覧のページ番号との表裏
	public static final int BINDING_LEFT = 1;
	public static final int BINDING_RIGHT = 0;

	// MainActivity画面に出力するフラグメントの識別子
	public enum MyItemFragmentType {
		FOURFACE, MUG, OTHERS
	}

	// ノベルティのステータスフラグ
	public static final int HAS_CREATE_NAVI 	= 1;	// ☆お任せノベルティ
	/**
	 * Both flags have the value 1, so they can be told apart only by which field is checked, not
	 * by value.
	 */
	public static final int HAS_PAGE_CONF 		= 1;	// ☆編集中ノベルティ

	/**
	 * NWコンテンツ一覧の未取得・取得中・取得終了状態を表す型
	 */
	public static enum ApiStatus {
		UN_EXECUTE,	 		/** 処理未実行 */
		RUNNING,			/** 処理実行中 */
		RESULT_SUCCESS,		/** 結果あり */
		RESULT_ERROR,		/** 取得失敗 */
		;
	}


	/**
	 * テンプレートアイテムを選択するリストのタイプ
	 */
	public static enum TemplateListType {
		LIST_WITH_HEADER(1);

		int type;

		private TemplateListType(int type) {
			this.type = type;
		}

		/**
		 * Only 1 maps to an entry; any other value returns null, so callers must handle null.
		 */
		public static TemplateListType getListType(int typeValue) {
			for (TemplateListType type : values()) {
				if (typeValue == type.type) {
					return type;
				}
			}
			return null;
		}

	}

	/**
	 * アプリ内に入っているプリントTの種類を分けるenum
	 */
	public enum ProductType {

		PHOTOBOOK(Arrays.asList(0), R.drawable.product_type_photobook_icon, R.string.magsinc_jp_product_photobook_url,"PHOTOBOOK" ),
		/**
		 * CALENDAR owns two ids, so the single-id lookup finds it for 1 or 5, while the list
		 * lookup needs exactly [1, 5] in that order.
		 */
		CALENDAR(Arrays.asList(1, 5), R.drawable.product_type_calendar_icon, R.string.magsinc_jp_product_calendar_url,"CALENDAR"),
		SIZE2L(Arrays.asList(2), R.drawable.product_type_mini_album_icon, R.string.magsinc_jp_product_2l_url,"MINI ALBUM"),
		FOURFACE_PHOTOBOOK(Arrays.asList(3), R.drawable.product_type_premiumboard_icon, R.string.magsinc_jp_premiumboard_url, "PREMIUM BOARD"),
		/**
		 * DISPLAY_PANEL reuses the same URL resource as FOURFACE_PHOTOBOOK.
		 */
		DISPLAY_PANEL(Arrays.asList(4), R.drawable.product_type_photopanel_icon, R.string.magsinc_jp_premiumboard_url,"PHOTO PANEL"),
		MUG(Arrays.asList(100), R.drawable.product_type_goods_icon, R.string.magsinc_jp_mugcup_url,"MUG"),
		UNKNOWN(Arrays.asList(Integer.MIN_VALUE), R.drawable.product_type_holder, R.string.magsinc_jp_printbook_url, "");

		/**APIと共通のテンプレート区分*/
		List<Integer> productIds;

		/** リストに表示するアイコン画像リソース */
		int productImage;

		/** プロダクトごとの商品ページ */
		int productUrl;

		/** プロダクトの名称(英語) */
		String productLabel;

		private ProductType(List<Integer> productIds, int productImage, int productUrl, String productLabel) {
			this.productIds = productIds;
			this.productImage = productImage;
			this.productUrl = productUrl;
			this.productLabel = productLabel;
		}

		public List<Integer> getProductIds() {
			return this.productIds;
		}

		public int getProductImage() {
			return this.productImage;
		}

		public int getProductUrl() {
			return this.productUrl;
		}

		public String getProductLabel() {
			return productLabel;
		}

		/**
		 * 引数に指定したIDを持つプロダクトタイプを返します。
		 * 
		 * @param productId
		 * @return 対応するプロダクトタイプ。いずれにも該当しない場合は UNKNOWN を返します。
		 */
		public static ProductType getProductType(int productId) {
			for (ProductType type : values()) {
				// The first entry whose list contains the id wins; for example, 5 returns
				// CALENDAR, 100 returns MUG and 6 returns UNKNOWN.
				if (type.productIds.contains(productId)) {
					return type;
				}
			}
			return UNKNOWN;
		}

		/**
		 * 引数に指定したIDのリストを持つプロダクトタイプを返します。
		 * 
		 * @param ids
		 * @return 対応するプロダクトタイプ。いずれにも該当しない場合は UNKNOWN を返します。
		 */
		public static ProductType getProductType(List<Integer> ids) {
			for (ProductType type : values()) {
				// List.equals compares size, order and elements, so [5, 1] or [1] does not match
				// CALENDAR.
				if (type.productIds.equals(ids)) {
					return type;
				}
			}
			return UNKNOWN;
		}
	}

	public static final int DEFAULT_CONTENT_ID = 0;
	public static final int DEFAULT_CLT_ID = 0;

	public static final long EDIT_ING_RECOMMEND_SIZE_FOURFACEBOOK = 11900000;	// テンプレートサイズを考慮したマガジンの推奨サイズ, 4290*2772
	public static final long EDIT_ING_MINIMUM_WIDTH_3SPRAED = 2715;			// 推奨サイズを考慮したコンテンツの最低幅（FourFaceBookの3見開き）
	public static final long EDIT_ING_MINIMUM_WIDTH_2SPRAED = 1828;			// 推奨サイズを考慮したコンテンツの最低幅（FourFaceBookの2見開き）
	public static final long EDIT_ING_MINIMUM_HEIGHT_FOURFACEBOOK = 1312;	// 推奨サイズを考慮したコンテンツの最低高さ
	public static final long EDIT_ING_MINIMUM_SIZE_FOURFACEBOOK = 7900000;	// 推奨サイズを考慮したコンテンツの最低サイズ

	/** テンプレートサイズの定型仕様種別 */
	public static enum BleedPattern {
		/**
		 * NORMAL and KOTORI share the same rates and differ only by spec value; SIZE2L has zero
		 * bleed in both directions.
		 */
		NORMAL(0, 0.022f, 0.018f), // プロファクトリー / WEB2PRINT で作成するテンプレートのデフォルト
		KOTORI(1, 0.022f, 0.018f), // screen.xmlにkotori="true"と書いているテンプレートが該当するもの。
		SIZE2L(2, 0.0f, 0.0f); // 二券判のテンプレート対応。幅は116mm 高さ88mm, 定型だが定型仕様ではないので、rateでセット

		int templateSpec; // テンプレートの仕様値。screen.xmlの"specType"の値。 とりあえず、totoriが1

		// bleedサイズ設定のための比率
		float bleedWidthRate;
		float bleedHeightRate;

		private BleedPattern(int spec, float bleedWidthRate, float bleedHeightRate) {
			this.templateSpec = spec;
			this.bleedWidthRate = bleedWidthRate;
			this.bleedHeightRate = bleedHeightRate;
		}

		public float getBleedWidthRate() {
			return bleedWidthRate;
		}

		public float getBleedHeightRate() {
			return bleedHeightRate;
		}

		/**
		 * For example, 2 returns SIZE2L and an unlisted value such as 7 returns NORMAL.
		 */
		public static BleedPattern getBleedPattern(int templateSpec) {
			for (BleedPattern bleedPattern : values()) {
				if (templateSpec == bleedPattern.templateSpec) {
					return bleedPattern;
				}
			}
			// 該当する値がなかった時は定義値のNORMALを返す。
			return NORMAL;
		}
	}

	/**
	 * SNS共有画面のプロモーションの種類
	 */
	public enum SNSPromotionType {
		DEFAULT(0),
		SINGLE_PAGE_TO_TWITTER(1);

		int type;

		private SNSPromotionType(int type) {
			this.type = type;
		}

		/**
		 * 一致しない値はDEFAULTを返す。
		 */
		public static SNSPromotionType getPromotionType(int typeValue) {
			// For example, 1 returns SINGLE_PAGE_TO_TWITTER, while 0 or any other value returns
			// DEFAULT.
			for (SNSPromotionType type : values()) {
				if (typeValue == type.type) {
					return type;
				}
			}
			return DEFAULT;
		}
	}
}
