/*
 * Holds one template's metadata, parsed from a single API JSON object, and offers checks derived
 * from it. The static factory of reads every JSON key name from app settings resources, then fills
 * the fields; product info and add info are optional, and all other keys are required. The nested
 * CreateNavi parses the per-element page and frame indexes stored inside add info. Rotation maps
 * the preview-rotate code to a degree value. mDLFileVersion, mBilling and mPrintProductList are
 * left at their defaults by of and change only through their setters; isRequiredReDownload
 * compares the parsed file version against the separately set download version.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * テンプレートデータVO.
 */
public class TemplateData implements Serializable {
	/** シリアルバージョンUID. */
	private static final long serialVersionUID = 1L;

	/** 未購入. */
	public static final int NOT_PURCHASED = 0;
	/** 購入済み. */
	public static final int PURCHASED = 1;

	/** テンプレートID. */
	private String mTemplateId;

	/** リリースID. */
	private int mReleaseId;

	/** テンプレートカテゴリ. */
	private String mTemplateCategory;

	/** タイトル. */
	private String mTitle;

	/** 説明. */
	private String mDescription;

	/** 作成日. */
	private Date mCreatedDate;

	/** 製本. */
	private int mBinding;

	/** 対応商品. */
	private String mPrintProductIds;

	/** 必要ディスク容量. */
	private long mRequiredDiskSize;

	/** 顧客ID. */
	private int mCustomerId;

	/** カバー画像. */
	private String mCoverFile;

	/** ページ数. */
	private int mPageCount;

	/** 写真数. */
	private int mPictureCount;

	/** 有効フラグ. */
	private int mValidFlag;

	/** プレビュー回転. */
	private int mPreviewRotate;

	/** 追加情報. */
	private String mCreateNavi;

	/** 追加情報有無. */
	private int mCreateNaviFlag;

	/** おすすめ色. */
	private String mRecommendColor;

	/** 追加情報データ. */
	private CreateNavi mCreateNaviData;

	/** 商品ID. */
	private String mProductId;

	/** 価格. */
	private long mPrice;

	/** ポイント. */
	private long mPoint;

	/** 課金. */
	private int mBilling;

	/** ページ構成情報フラグ. **/
	private int mPageConfFlag;

	/**
	 * Product type code read by of; checkCalendar and checkNoHoliday treat the value 1 as a
	 * calendar.
	 */
	private int mProductType;

	/**
	 * Latest file version from the JSON; isRequiredReDownload compares it with mDLFileVersion.
	 */
	private int mFileVersion;

	/** 印刷商品情報. */
	private List<PrintProductData> mPrintProductList;

	/** ダウンロード時のファイルバージョン. */
	private int mDLFileVersion;

	/**
	 * Target OS code read by of; its values are listed on the accessors.
	 */
	private int mOsType;

	/**
	 * Read by of from its own key; only stored and returned in this class.
	 */
	private int mTemplateSpec;

	/**
	 * Read by of from its own key; only stored and returned in this class.
	 */
	private int mDispSeq;

	/**
	 * Read by of from its own key; only stored and returned in this class.
	 */
	private int mCltId;

	/**
	 * Read by of from its own key; only stored and returned in this class.
	 */
	private int mContentId;

	/**
	 * JSONから、インスタンスを同期生成する.
	 *
	 * @param context コンテキスト
	 * @param json 要素となるオブジェクト
	 * @return テンプレートデータ
	 */
	public static TemplateData of(Context context, JSONObject json) {
		// JSON field names come from settings resources, so the API's key names can change without
		// code changes; note that the sort id key is what fills mTemplateId.
		String sortIdKey = AppSettings.getString(context, R.string.api_get_template_data_sort_id_key);
		String releaseIdKey = AppSettings.getString(context, R.string.api_get_template_data_release_id_key);
		String templateCategoryKey = AppSettings.getString(context, R.string.api_get_template_data_template_category_key);
		String titleKey = AppSettings.getString(context, R.string.api_get_template_data_title_key);
		String descriptionKey = AppSettings.getString(context, R.string.api_get_template_data_description_key);
		String createdDateKey = AppSettings.getString(context, R.string.api_get_template_data_created_date_key);
		String bindingKey = AppSettings.getString(context, R.string.api_get_template_data_binding_key);
		String requiredDiskSizeKey = AppSettings.getString(context, R.string.api_get_template_data_required_disk_size_key);
		String customerIdKey = AppSettings.getString(context, R.string.api_get_template_data_customer_id_key);
		String coverImageKey = AppSettings.getString(context, R.string.api_get_template_data_cover_image_key);
		String pageCountKey = AppSettings.getString(context, R.string.api_get_template_data_page_count_key);
		String pictureCountKey = AppSettings.getString(context, R.string.api_get_template_data_picture_count_key);
		String validFlagKey = AppSettings.getString(context, R.string.api_get_template_data_valid_flag_key);
		String productTypeKey = AppSettings.getString(context, R.string.api_get_template_data_product_type_key);
		String previewRotateKey = AppSettings.getString(context, R.string.api_get_template_data_preview_rotate_key);
		String productInfoNodeKey = AppSettings.getString(context, R.string.api_get_template_data_product_info_node_key);
		String productIdKey = AppSettings.getString(context, R.string.api_get_template_data_product_id_key);
		String priceKey = AppSettings.getString(context, R.string.api_get_template_data_price_key);
		String pointKey = AppSettings.getString(context, R.string.api_get_template_data_point_key);
		String printProductListKey = AppSettings.getString(context, R.string.api_get_template_data_print_product_list_key);
		String createNaviFlagKey = AppSettings.getString(context, R.string.api_get_template_data_create_navi_flag_key);
		String addInfoKey = AppSettings.getString(context, R.string.api_get_template_data_add_info_key);
		String createNaviKey = AppSettings.getString(context, R.string.api_get_template_data_create_navi_key);
		String recommendedColorKey = AppSettings.getString(context, R.string.api_get_template_data_recommended_color_key);
		String pageconfFlagKey = AppSettings.getString(context, R.string.api_get_template_data_pageconf_flag_key);
		String fileVersionKey = AppSettings.getString(context, R.string.api_get_template_data_file_version_key);
		String osTypeKey = AppSettings.getString(context, R.string.api_get_template_data_os_type_key);
		String templateSpecKey = AppSettings.getString(context, R.string.api_get_template_data_template_spec_key);
		String dispSeqKey = AppSettings.getString(context, R.string.api_get_template_data_disp_seq_key);
		String cltIdKey = AppSettings.getString(context, R.string.api_get_template_data_clt_id_key);
		String contentIdKey = AppSettings.getString(context, R.string.api_get_template_data_content_id_key);
		// Any JSONException from a missing or mistyped required key ends the whole parse, so
		// callers never receive a partly filled instance.
		try {
			TemplateData templateData = new TemplateData();
			templateData.mTemplateId = json.getString(sortIdKey);
			templateData.mReleaseId = json.getInt(releaseIdKey);
			templateData.mTemplateCategory = json.getString(templateCategoryKey);
			templateData.mTitle = json.getString(titleKey);
			templateData.mDescription = json.getString(descriptionKey);
			templateData.mCreatedDate = AsunaroDateUtis.parseJsonDateString(json.getString(createdDateKey));
			templateData.mBinding = json.getInt(bindingKey);
			// The value under the print product list key is kept as a string; the typed
			// mPrintProductList is not filled here.
			templateData.mPrintProductIds = json.getString(printProductListKey);
			templateData.mRequiredDiskSize = json.getLong(requiredDiskSizeKey);
			templateData.mCustomerId = json.getInt(customerIdKey);
			templateData.mCoverFile = json.getString(coverImageKey);
			templateData.mPageCount = json.getInt(pageCountKey);
			templateData.mPictureCount = json.getInt(pictureCountKey);
			// The valid flag is optional and defaults to 0, which checkCalendar treats as not
			// valid.
			templateData.mValidFlag = JsonUtils.has(json, validFlagKey) ? json.getInt(validFlagKey) : 0;
			templateData.mProductType = json.getInt(productTypeKey);
			templateData.mPreviewRotate = json.getInt(previewRotateKey);

			// Product info is optional; when it is absent the empty product id makes isFree return
			// true, and price and point are 0.
			if (JsonUtils.has(json, productInfoNodeKey)) {
				JSONObject productInfo = json.getJSONObject(productInfoNodeKey);
				templateData.mProductId = productInfo.getString(productIdKey);
				templateData.mPrice = productInfo.getLong(priceKey);
				templateData.mPoint = productInfo.getLong(pointKey);
			} else {
				// 無料は商品IDを持たない
				templateData.mProductId = "";
				templateData.mPrice = 0L;
				templateData.mPoint = 0L;
			}

			// 有無の設定
			templateData.setCreateNaviFlag(json.getInt(createNaviFlagKey));

			// When the add info key is missing, mCreateNavi, mCreateNaviData and mRecommendColor
			// stay null while the flag keeps its JSON value.
			if (JsonUtils.has(json, addInfoKey)) {
				// Add info arrives as a string containing JSON, so it is re-parsed; malformed text
				// throws JSONException and fails the whole template.
				JSONObject addInfo = new JSONObject(json.getString(addInfoKey));
				if (JsonUtils.has(addInfo, createNaviKey)) {
					JSONObject createNavi = addInfo.getJSONObject(createNaviKey);
					templateData.setCreateNavi(createNavi.toString());
					// CreateNavi.of catches its own JSON errors and returns noData, so a bad
					// create-navi element does not fail the template, though its raw text is still
					// kept in mCreateNavi.
					templateData.setCreateNaviData(CreateNavi.of(createNavi));
				} else {
					templateData.setCreateNavi("");
					templateData.setCreateNaviData(CreateNavi.noData());
					templateData.setCreateNaviFlag(0);
				}

				if (JsonUtils.has(addInfo, recommendedColorKey)) {
					// The colour is kept as the JSON text of its object; the empty string in the
					// else branch is what hasRecommendedColor reports as absent.
					templateData.setRecommendedColor(addInfo.getJSONObject(recommendedColorKey).toString());
				} else {
					templateData.setRecommendedColor("");
				}
			}

			// These trailing keys are required as well; any one missing throws after the earlier
			// fields were already read.
			templateData.setPageConfFlag(json.getInt(pageconfFlagKey));
			templateData.setFileVersion(json.getInt(fileVersionKey));
			templateData.setOsType(json.getInt(osTypeKey));
			templateData.setTemplateSpec(json.getInt(templateSpecKey));
			templateData.setDispSeq(json.getInt(dispSeqKey));
			templateData.setCltId(json.getInt(cltIdKey));
			templateData.setContentId(json.getInt(contentIdKey));

			return templateData;
		} catch (JSONException e) {
			// Converts the checked parse failure into an unchecked one and keeps the JSONException
			// as the cause.
			throw new IllegalArgumentException("illegal json.", e);
		}
	}

	/**
	 * テンプレートID取得.
	 *
	 * @return テンプレートID
	 */
	public final String getTemplateId() {
		return mTemplateId;
	}
	/**
	 * テンプレートID設定.
	 *
	 * @param templateId テンプレートID
	 */
	public final void setTemplateId(String templateId) {
		this.mTemplateId = templateId;
	}

	/**
	 * リリースID取得.
	 * @return リリースID
	 */
	public final int getReleaseId() {
		return mReleaseId;
	}
	/**
	 * リリースID設定.
	 * @param releaseId リリースID
	 */
	public final void setReleaseId(int releaseId) {
		this.mReleaseId = releaseId;
	}

	/**
	 * テンプレートカテゴリ取得.
	 *
	 * @return テンプレートカテゴリ
	 */
	public final String getTemplateCategory() {
		return mTemplateCategory;
	}
	/**
	 * テンプレートカテゴリ設定.
	 *
	 * @param templateCategory テンプレートカテゴリ
	 */
	public final void setTemplateCategory(String templateCategory) {
		this.mTemplateCategory = templateCategory;
	}

	/**
	 * タイトル取得.
	 *
	 * @return タイトル
	 */
	public final String getTitle() {
		return mTitle;
	}
	/**
	 * タイトル設定.
	 *
	 * @param title タイトル
	 */
	public final void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * 説明取得.
	 *
	 * @return 説明
	 */
	public final String getDescription() {
		return mDescription;
	}
	/**
	 * 説明設定.
	 *
	 * @param description 説明
	 */
	public final void setDescription(String description) {
		this.mDescription = description;
	}

	/**
	 * 作成日取得.
	 *
	 * @return 作成日
	 */
	public final Date getCreatedDate() {
		return mCreatedDate;
	}
	/**
	 * 作成日設定.
	 *
	 * @param createdDate 作成日
	 */
	public final void setCreatedDate(Date createdDate) {
		this.mCreatedDate = createdDate;
	}

	/**
	 * 製本取得.
	 *
	 * @return 製本
	 */
	public final int getBinding() {
		return mBinding;
	}
	/**
	 * 製本設定.
	 *
	 * @param binding 製本
	 */
	public final void setBinding(int binding) {
		this.mBinding = binding;
	}

	/**
	 * 商品IDリスト取得.
	 *
	 * @return 商品IDリスト
	 */
	public final String getPrintProductIds() {
		return mPrintProductIds;
	}
	/**
	 * 商品IDリスト設定.
	 *
	 * @param printProductIds 商品IDリスト
	 */
	public final void setPrintProductIds(String printProductIds) {
		this.mPrintProductIds = printProductIds;
	}

	/**
	 * 商品タイプ取得.
	 *
	 * @return 商品タイプ
	 */
	public final int getProductType() {
		return mProductType;
	}
	/**
	 * 商品タイプ設定.
	 *
	 * @param productType 商品タイプ
	 */
	public final void setProductType(int productType) {
		this.mProductType = productType;
	}

	/**
	 * プレビュー回転取得.
	 *
	 * @return プレビュー回転
	 */
	public final int getPreviewRotate() {
		return mPreviewRotate;
	}
	/**
	 * プレビュー回転設定.
	 *
	 * @param previewRotate プレビュー回転
	 */
	public final void setPreviewRotate(int previewRotate) {
		this.mPreviewRotate = previewRotate;
	}

	/**
	 * ディスク容量取得.
	 *
	 * @return ディスク容量
	 */
	public final long getRequiredDiskSize() {
		return mRequiredDiskSize;
	}
	/**
	 * ディスク容量設定.
	 *
	 * @param requiredDiskSize ディスク容量
	 */
	public final void setRequiredDiskSize(long requiredDiskSize) {
		this.mRequiredDiskSize = requiredDiskSize;
	}

	/**
	 * 顧客ID取得.
	 *
	 * @return 顧客ID
	 */
	public final int getCustomerId() {
		return mCustomerId;
	}
	/**
	 * 顧客ID設定.
	 *
	 * @param customerId 顧客ID
	 */
	public final void setCustomerId(int customerId) {
		this.mCustomerId = customerId;
	}

	/**
	 * カバー画像URL取得.
	 *
	 * @return カバー画像URL
	 */
	public final String getCoverFile() {
		return mCoverFile;
	}
	/**
	 * カバー画像URL設定.
	 *
	 * @param coverImageUrl カバー画像URL
	 */
	public final void setCoverImageUrl(String coverImageUrl) {
		// Writes the same field that getCoverFile returns, despite the differing names.
		this.mCoverFile = coverImageUrl;
	}

	/**
	 * ページ数取得.
	 *
	 * @return ページ数
	 */
	public final int getPageCount() {
		return mPageCount;
	}
	/**
	 * ページ数設定.
	 *
	 * @param pageCount ページ数
	 */
	public final void setPageCount(int pageCount) {
		this.mPageCount = pageCount;
	}

	/**
	 * 写真数取得.
	 *
	 * @return 写真数
	 */
	public final int getPictureCount() {
		return mPictureCount;
	}
	/**
	 * 写真数設定.
	 *
	 * @param pictureCount 写真数
	 */
	public final void setPictureCount(int pictureCount) {
		this.mPictureCount = pictureCount;
	}

	/**
	 * 有効フラグ取得.
	 *
	 * @return 有効フラグ
	 */
	public final int getValidFlag() {
		return mValidFlag;
	}
	/**
	 * 有効フラグ設定.
	 *
	 * @param validFlag 有効フラグ
	 */
	public final void setValidFlag(int validFlag) {
		this.mValidFlag = validFlag;
	}

	/**
	 * 商品ID取得.
	 *
	 * @return 商品ID
	 */
	public final String getProductId() {
		return mProductId;
	}
	/**
	 * 商品ID設定.
	 *
	 * @param productId 商品ID
	 */
	public final void setProductId(String productId) {
		this.mProductId = productId;
	}

	/**
	 * 金額取得.
	 *
	 * @return 金額
	 */
	public final long getPrice() {
		return mPrice;
	}
	/**
	 * 金額設定.
	 *
	 * @param price 金額
	 */
	public final void setPrice(long price) {
		this.mPrice = price;
	}

	/**
	 * ポイント取得.
	 *
	 * @return ポイント
	 */
	public final long getPoint() {
		return mPoint;
	}
	/**
	 * ポイント設定.
	 *
	 * @param point ポイント
	 */
	public final void setPoint(long point) {
		this.mPoint = point;
	}

	/**
	 * 課金フラグ取得.
	 * @return 課金フラグ
	 */
	public final int getBilling() {
		return mBilling;
	}
	/**
	 * 課金フラグ設定.
	 * @param billing 課金フラグ
	 */
	public final void setBilling(int billing) {
		this.mBilling = billing;
	}

	/**
	 * ナビ有無取得.
	 * @return ナビ有無
	 */
	public final int getCreateNaviFlag() {
		return mCreateNaviFlag;
	}
	/**
	 * ナビ有無設定.
	 * @param createNaviFlag ナビ有無
	 */
	public final void setCreateNaviFlag(int createNaviFlag) {
		this.mCreateNaviFlag = createNaviFlag;
	}

	/**
	 * 追加情報を持つかどうかを判別する.
	 * @return 持つ場合はtrue
	 */
	public final boolean hasCreateNavi() {
		// Only the exact value 1 counts; 0 or any other code means no create navi.
		return getCreateNaviFlag() == 1;
	}

	/**
	 * 追加情報取得.
	 * @return 追加情報
	 */
	public final String getCreateNavi() {
		return mCreateNavi;
	}
	/**
	 * 追加情報設定.
	 * @param createNavi 追加情報
	 */
	public final void setCreateNavi(String createNavi) {
		this.mCreateNavi = createNavi;
	}

	/**
	 * 追加情報データ取得.
	 * @return 追加情報
	 */
	public final CreateNavi getCreateNaviData() {
		return mCreateNaviData;
	}
	/**
	 * 追加情報データ設定.
	 * @param createNaviData 追加情報データ
	 */
	public final void setCreateNaviData(CreateNavi createNaviData) {
		this.mCreateNaviData = createNaviData;
	}

	/**
	 * おすすめ色データを持つかどうかを判別する.
	 * @return 持つ場合はtrue
	 */
	public final boolean hasRecommendedColor() {
		// The empty string stored by of when add info has no colour yields false here.
		return !CommonUtils.isEmpty(mRecommendColor);
	}

	/**
	 * おすすめ色取得.
	 * @return おすすめ色
	 */
	public final String getRecommendedColor() {
		return mRecommendColor;
	}
	/**
	 * おすすめ色設定.
	 * @param recommendColor おすすめ色
	 */
	public final void setRecommendedColor(String recommendColor) {
		this.mRecommendColor = recommendColor;
	}

	/**
	 * ページ構成情報フラグを取得する.
	 * @return ページ構成情報フラグ
	 */
	public final int getPageconfFlag() {
		return mPageConfFlag;
	}
	/**
	 * ページ構成情報フラグを設定する.
	 * @param pageConfFlag ページ構成情報フラグ
	 */
	public final void setPageConfFlag(int pageConfFlag) {
		this.mPageConfFlag = pageConfFlag;
	}

	/**
	 * ファイルバージョンを取得する.
	 *
	 * @return ファイルバージョン
	 */
	public final int getFileVersion() {
		return mFileVersion;
	}

	/**
	 * ファイルバージョンを設定する.
	 *
	 * @param fileVersion ファイルバージョン
	 */
	public final void setFileVersion(int fileVersion) {
		this.mFileVersion = fileVersion;
	}

	/**
	 * ダウンロード時のファイルバージョンを取得する.
	 *
	 * @return ファイルバージョン
	 */
	public final int getDLFileVersion() {
		// Not filled by of, so it stays 0 until setDLFileVersion is called.
		return mDLFileVersion;
	}

	/**
	 * ダウンロード時のファイルバージョンを設定する.
	 *
	 * @param dlFileVersion ファイルバージョン
	 */
	public final void setDLFileVersion(int dlFileVersion) {
		this.mDLFileVersion = dlFileVersion;
	}

	/**
	 * ダウンロード済みのファイルバージョンが最新と異なるかを判別する.
	 * @return 再ダウンロードが必要な場合はtrue
	 */
	public final boolean isRequiredReDownload() {
		// Any difference counts, not only an older version. Example: file version 3 from the JSON
		// with download version 2 gives true, and a freshly parsed instance whose download version
		// is still 0 also gives true.
		boolean requiredReDownload = false;

		if (getFileVersion() != getDLFileVersion()) {
			requiredReDownload = true;
		}

		return requiredReDownload;
	}

	/**
	 * テンプレートの対象OS種別を取得する.
	 * 0:全対象、1:Android、2:iOS
	 *
	 * @return テンプレートの対象OS種別
	 */
	public final int getOsType() {
		return mOsType;
	}

	/**
	 * テンプレートの対象OS種別を設定する.
	 * 0:全対象、1:Android、2:iOS
	 *
	 * @param osType テンプレートの対象OS種別
	 */
	public final void setOsType(int osType) {
		this.mOsType = osType;
	}

	/**
	 * Plain accessor for the value read by of; no logic depends on it here.
	 */
	public final int getTemplateSpec() {
		return mTemplateSpec;
	}

	public final void setTemplateSpec(int templateSpec) {
		this.mTemplateSpec = templateSpec;
	}

	public final int getDispSeq() {
		return mDispSeq;
	}

	public final void setDispSeq(int dispSeq) {
		this.mDispSeq = dispSeq;
	}

	public final int getCltId() {
		return mCltId;
	}

	public final void setCltId(int cltId) {
		this.mCltId = cltId;
	}

	public final int getContentId() {
		return mContentId;
	}

	public final void setContentId(int contentId) {
		this.mContentId = contentId;
	}

	/**
	 * 無料判定.
	 * @return 無料判定
	 */
	public final boolean isFree() {
		// Free means an empty product id, which of sets whenever the product info node is missing.
		return CommonUtils.isEmpty(mProductId);
	}

	/**
	 * 印刷商品情報を取得する.
	 *
	 * @return 印刷商品情報
	 */
	public final List<PrintProductData> getPrintProductList() {
		// of never fills this list, so it is null until setPrintProductList is called.
		return mPrintProductList;
	}

	/**
	 * 印刷商品情報を設定する.
	 *
	 * @param printProductDatas 印刷商品情報
	 */
	public final void setPrintProductList(List<PrintProductData> printProductDatas) {
		this.mPrintProductList = printProductDatas;
	}

	/**
	 * ページ構成マスタを持つかどうかを判別する.
	 * @return 持つ場合はtrue
	 */
	public final boolean hasPageConfMaster() {
		// Only the exact value 1 means a page configuration master exists.
		return getPageconfFlag() == 1;
	}

	public final Rotation getRotation() {
		// Unknown codes fall back to DEFAULT instead of failing.
		return Rotation.getRotation(mPreviewRotate);
	}

	/**
	 * Pairs the preview-rotate code from the JSON with the angle in degrees.
	 */
	public enum Rotation {
		DEFAULT(0, 0), ROTATED(1, 90);

		int rotation;

		int degree;

		Rotation(int rotation, int degree) {
			this.rotation = rotation;
			this.degree = degree;
		}

		/**
		 * Linear search over the constants. Example: code 1 gives ROTATED (90 degrees), code 5
		 * matches nothing and gives DEFAULT (0 degrees).
		 */
		public static Rotation getRotation(int rotation) {
			for (Rotation r : Rotation.values()) {
				if (rotation == r.rotation) {
					return r;
				}
			}
			return DEFAULT;
		}

		/**
		 * Returns the code, not the degrees; use getDegree for the angle.
		 */
		public int getRotation() {
			return rotation;
		}

		public int getDegree() {
			return degree;
		}
	}

	/**
	 * Template Dataに含まれるカレンダーの西暦年数の取得.
	 * @return 文字列(例:2016)
	 */
	public final String getCalenderYear() {
		String title = getTitle();

		// Finds the first run of four digits that starts with 2, anywhere in the title. Example:
		// "Calendar 2016" gives "2016"; "Calendar 1999 and 2020" skips 1999 and gives "2020". A
		// title with no such run gives "".
		Pattern p = Pattern.compile("[2]\\d{3}");
		Matcher m = p.matcher(title);

		if (m.find()) {
			return m.group();
		} else {
			return "";
		}
	}

	/**
	 * カレンダー判定.
	 * @return true or false
	 */
	public final boolean checkCalendar() {
		/* 商品タイプがカレンダーかつ有効フラグが有効の場合 */
		int typeCalendar = getProductType();
		// Product type 1 is the calendar type; only valid flag exactly 1 gives true, so 0 or a
		// value such as 2 gives false.
		if (typeCalendar == 1) {
			int validFlag = getValidFlag();
			if (validFlag == 0) {
				return false;
			} else {
				if (validFlag == 1) {
					return true;
				} else {
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * 「祝日表記無し」カレンダー判定.
	 *
	 * @return true or false
	 */
	public final boolean checkNoHoliday() {
		/* 商品タイプがカレンダーかつロケールの地域がJPの場合 */
		int typeCalendar = getProductType();
		if (typeCalendar == 1) {
			// The region comes from the last two characters of the locale string. Example: "ja_JP"
			// gives "JP" and passes, while "ja" gives "ja" and does not.
			Locale locale = Locale.getDefault();
			String region = String.valueOf(locale).substring(
					String.valueOf(locale).length() - 2);
			if ("JP".equals(region)) {
				// The title is checked, not the description field. The non-short-circuit |
				// evaluates every contains call, and a match on any phrase gives true.
				String description = getTitle();
				// 「祝日カレンダー」に"祝日表記無し"という文字が入っている場合
				if (description.contains("祝日表記なし")
						| description.contains("祝日なし")
						| description.contains("無標示國定假日")
						| description.contains("No Holidays")
						| description.contains("No holidays")) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * 追加情報クラス。
	 */
	public static class CreateNavi implements Serializable {
		/** シリアルバージョンUID. */
		private static final long serialVersionUID = 1L;
		/** Json key ：　title. */
		private static final String titleKey = "title";
		/** Json key ：　subtitle. */
		private static final String subtitleKey = "subtitle";
		/** Json key ：　cover image. */
		private static final String coverKey = "cover_img";
		/** Json key ：　author. */
		private static final String authorKey = "author";
		/** Json key ：　page. */
		private static final String pageKey = "page";
		/** Json key ：　id. */
		private static final String idKey = "id";
		/** Json key ：　default text. */
		private static final String defaultKey = "default_text";
		/** title有無. */
		private boolean mHasTitle;
		/** title index. */
		private int[] mTitleIndex;
		/** subtitle有無. */
		private boolean mHasSubtitle;
		/** subtitle index. */
		private int[] mSubtitleIndex;
		/** cover image有無. */
		private boolean mHasCoverImg;
		/** cover image index. */
		private int[] mCoverImgIndex;
		/** author有無. */
		private boolean mHasAuthor;
		/** author index. */
		private int[] mAuthorIndex;
		/** author default text. */
		private String mAuthorDefaultText;

		/**
		 * Stringインスタンスからデータを生成する.
		 * <p>パースで例外が発生した場合は、データなしのインスタンスを返却する。</p>
		 * @param value 値となるデータ
		 * @return addinfoインスタンス
		 */
		public static CreateNavi of(String value) {
			// Unlike TemplateData.of, malformed text here does not throw but yields an instance
			// with no elements.
			try {
				JSONObject json = new JSONObject(value);
				return of(json);
			} catch (JSONException e) {
				// 文字列の処理で例外発生した場合、エラー
				return noData();
			}
		}

		/**
		 * Jsonインスタンスからデータを生成する.
		 *
		 * @param addinfo 要素となるインスタンス
		 * @return　データ
		 */
		public static CreateNavi of(JSONObject addinfo) {
			// Presence of each element is read first; each index array is then built as [page, id]
			// from that element's object.
			CreateNavi createNaviData = new CreateNavi();

			// A JSONException in any element, such as a missing page, id or default text, discards
			// the elements parsed so far and returns noData.
			try {
				// title有無
				createNaviData.mHasTitle = JsonUtils.has(addinfo, titleKey);
				// subtitle有無
				createNaviData.mHasSubtitle = JsonUtils.has(addinfo, subtitleKey);
				// cover image有無
				createNaviData.mHasCoverImg = JsonUtils.has(addinfo, coverKey);
				// author有無
				createNaviData.mHasAuthor = JsonUtils.has(addinfo, authorKey);

				// title index
				if (createNaviData.mHasTitle) {
					createNaviData.mTitleIndex
						= new int[] {addinfo.getJSONObject(titleKey).getInt(pageKey), addinfo.getJSONObject(titleKey).getInt(idKey)};
				}
				// subtitle index
				if (createNaviData.mHasSubtitle) {
					createNaviData.mSubtitleIndex
						= new int[] {addinfo.getJSONObject(subtitleKey).getInt(pageKey), addinfo.getJSONObject(subtitleKey).getInt(idKey)};
				}
				// cover image index
				if (createNaviData.mHasCoverImg) {
					createNaviData.mCoverImgIndex
						= new int[] {addinfo.getJSONObject(coverKey).getInt(pageKey), addinfo.getJSONObject(coverKey).getInt(idKey)};
				}
				// author index
				if (createNaviData.mHasAuthor) {
					createNaviData.mAuthorIndex
						= new int[] {addinfo.getJSONObject(authorKey).getInt(pageKey), addinfo.getJSONObject(authorKey).getInt(idKey)};
					// An author element must also carry default text, or the whole create navi
					// falls back to noData.
					createNaviData.mAuthorDefaultText = addinfo.getJSONObject(authorKey).getString(defaultKey);
				}
			} catch (JSONException e) {
				// jsonの処理で例外発生の場合、エラー
				return noData();
			}

			return createNaviData;
		}

		/**
		 * データなし追加情報クラスを生成する.
		 * @return　データ
		 */
		public static CreateNavi noData() {
			// All presence flags are false and all index arrays are null, so callers must check
			// the has methods before using an index.
			CreateNavi createNaviData = new CreateNavi();

			createNaviData.mHasTitle = false;
			createNaviData.mHasSubtitle = false;
			createNaviData.mHasCoverImg = false;
			createNaviData.mHasAuthor = false;

			createNaviData.mTitleIndex = null;
			createNaviData.mSubtitleIndex = null;
			createNaviData.mCoverImgIndex = null;
			createNaviData.mAuthorIndex = null;
			createNaviData.mAuthorDefaultText = "";

			return createNaviData;
		}

		/**
		 * title要素有無を判別する.
		 * @return title有無
		 */
		public boolean hasTitle() {
			return mHasTitle;
		}
		/**
		 * titleインデックス取得.
		 * @return int[]で渡す。[->ページ番号,->枠番号]
		 */
		public int[] getTitleIndex() {
			// The internal array is returned as is, so writes by the caller change this object; it
			// is null when no title is present.
			return mTitleIndex;
		}
		/**
		 * subtitle要素有無を判別する.
		 * @return subtitle有無
		 */
		public boolean hasSubtitle() {
			return mHasSubtitle;
		}
		/**
		 * subtitleインデックス取得.
		 * @return int[]で渡す。[->ページ番号,->枠番号]
		 */
		public int[] getSubtitleIndex() {
			return mSubtitleIndex;
		}
		/**
		 * cover image要素有無を判別する.
		 * @return cover image有無
		 */
		public boolean hasCoverImg() {
			return mHasCoverImg;
		}
		/**
		 * cover imageインデックス取得.
		 * @return int[]で渡す。[->ページ番号,->枠番号]
		 */
		public int[] getCoverImgIndex() {
			return mCoverImgIndex;
		}
		/**
		 * author要素有無を判別する.
		 * @return author有無
		 */
		public boolean hasAuthor() {
			return mHasAuthor;
		}
		/**
		 * authorインデックス取得.
		 * @return int[]で渡す。[->ページ番号,->枠番号]
		 */
		public int[] getAuthorIndex() {
			return mAuthorIndex;
		}
		/**
		 * authorデフォルト値を取得.
		 * @return authorデフォルト値
		 */
		public String getAuthorDefaultText() {
			// Returns "" for a noData instance, but null for an instance parsed by of whose JSON
			// has no author element, because that field is only set when author exists.
			return mAuthorDefaultText;
		}
	}
}
