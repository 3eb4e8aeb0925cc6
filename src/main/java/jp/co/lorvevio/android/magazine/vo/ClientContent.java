/*
 * Holds one client's content and campaign settings, built from a JSON response by of() or set
 * field by field through the setters. of() looks up each JSON key name by resource id, requires
 * some keys, and fills the rest only when present, leaving null or 0 otherwise. The flag and
 * campaign checks at the end read those stored values, with the campaign checks comparing the
 * start and end dates against the current system clock. The object is Serializable, so it can be
 * passed around or stored as a whole, Date fields included.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientContent implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	//客先ID
	private int mClientId;
	//コンテンツID
	private int mContentId;
	//メニュー画像URL
	private String mMenuImgUrl;
	//キャンペーン表示画像URL
	private String mCampaignImgUrl;
	//キャンペーン終了表示画像URL
	private String mCampaignEndImgUrl;
	//バナー画像URL
	private String mBannerImgUrl;
	//プロモーションURL
	private String mPromotionUrl;
	//テンプレートリストタイプ
	private int mTemplateListType;
	//PDFダウンロード無料フラグ
	private int mPdfDLFreeFlag;
	//メニュータイトル
	private String mMenuTitle;
	//SNSキャンペーン
	private int mSnsPromotionType;
	//SNSアカウントテキスト
	private String mSnsPromotionText;
	//一括DLキャンペーン
	private int mBulkDownloadFlag;
	//キャンペーンタイプ
	private int mCampaignType;
	//開始日
	private Date mStartDate;
	//終了日
	private Date mEndDate;
	
	/**
	 * Only the two ids are set; strings and dates stay null and the other ints stay 0 until
	 * setters run, so checkCampaignStarted cannot be called on such an object until a start date
	 * is set.
	 */
	public ClientContent(int clientId, int contentId) {
		mClientId = clientId;
		mContentId = contentId;
	}
	
	/**
	 * Empty instance filled in by of() through the setters.
	 */
	public ClientContent() {
		
	}
	
	/**
	 * Builds an instance from one client content JSON object, throwing IllegalArgumentException
	 * when a required key is missing or has the wrong type.
	 */
	public static ClientContent of(final Context context, final JSONObject clientContentJsonObject) {
		// Each JSON key name is looked up through AppSettings by resource id rather than written
		// inline, so the field names this method reads follow those resources.
		String clientIdKey = AppSettings.getString(context, R.string.api_get_client_content_clt_id_key);
		String contentIdKey = AppSettings.getString(context, R.string.api_get_client_content_content_id_key);
		String menuImgUrlKey = AppSettings.getString(context, R.string.api_get_client_content_menu_img_url_key);
		String campaignImgUrlKey = AppSettings.getString(context, R.string.api_get_client_content_campaign_img_url_key);
		String campaignEndImgUrlKey = AppSettings.getString(context, R.string.api_get_client_content_campaign_end_img_url_key);
		String bannerImgUrlKey = AppSettings.getString(context, R.string.api_get_client_content_banner_img_url_key);
		String promotionUrlKey = AppSettings.getString(context, R.string.api_get_client_content_promotion_url_key);
		String templateListTypeKey = AppSettings.getString(context, R.string.api_get_client_content_template_list_type_key);
		String pdfDownloadFreeFlagKey = AppSettings.getString(context, R.string.api_get_client_content_pdf_download_free_flag_key);
		String menuTitleKey = AppSettings.getString(context, R.string.api_get_client_content_menu_title_key);
		String snsPromotionTypeKey = AppSettings.getString(context, R.string.api_get_client_content_sns_promotion_type_key);
		String snsPromotionTextKey = AppSettings.getString(context, R.string.api_get_client_content_sns_promotion_text_key);
		String bulkDownloadFlagKey = AppSettings.getString(context, R.string.api_get_client_content_bulk_download_flag_key);
		String campaignTypeKey = AppSettings.getString(context, R.string.api_get_client_content_campaign_type_key);
		String startDateKey = AppSettings.getString(context, R.string.api_get_client_content_start_date_key);
		String endDateKey = AppSettings.getString(context, R.string.api_get_client_content_end_date_key);
		
		ClientContent clientContent = new ClientContent();
		try {
			// Required: org.json getInt throws JSONException when the key is absent or not
			// numeric, and the catch below turns that into IllegalArgumentException.
			clientContent.setClientId(clientContentJsonObject.getInt(clientIdKey));
			clientContent.setContentId(clientContentJsonObject.getInt(contentIdKey));
			// Optional strings are set only when JsonUtils.has reports the key, so an absent key
			// leaves the field null rather than failing the parse.
			if (JsonUtils.has(clientContentJsonObject, menuImgUrlKey)) {
				clientContent.setMenuImgUrl(clientContentJsonObject.getString(menuImgUrlKey));
			}
			if (JsonUtils.has(clientContentJsonObject, campaignImgUrlKey)) {
				clientContent.setCampaignImgUrl(clientContentJsonObject.getString(campaignImgUrlKey));
			}
			if (JsonUtils.has(clientContentJsonObject, campaignEndImgUrlKey)) {
				clientContent.setCampaignEndImgUrl(clientContentJsonObject.getString(campaignEndImgUrlKey));
			}
			if (JsonUtils.has(clientContentJsonObject, bannerImgUrlKey)) {
				clientContent.setBannerImgUrl(clientContentJsonObject.getString(bannerImgUrlKey));
			}
			if (JsonUtils.has(clientContentJsonObject, promotionUrlKey)) {
				clientContent.setPromotionUrl(clientContentJsonObject.getString(promotionUrlKey));
			}
			// Template list type and PDF free flag are required, unlike the image URLs above, so a
			// response without them is rejected.
			clientContent.setTemplateListType(clientContentJsonObject.getInt(templateListTypeKey));
			clientContent.setPdfDLFreeFlag(clientContentJsonObject.getInt(pdfDownloadFreeFlagKey));
			if (JsonUtils.has(clientContentJsonObject, menuTitleKey)) {
				clientContent.setMenuTitle(clientContentJsonObject.getString(menuTitleKey));
			}
			// An absent SNS promotion type is stored as an explicit 0, the same value an unset int
			// field holds.
			if (JsonUtils.has(clientContentJsonObject, snsPromotionTypeKey)) {
				clientContent.setSnsPromotionType(clientContentJsonObject.getInt(snsPromotionTypeKey));
			} else {
				clientContent.setSnsPromotionType(0);
			}
			if (JsonUtils.has(clientContentJsonObject, snsPromotionTextKey)) {
				clientContent.setSnsPromotionText(clientContentJsonObject.getString(snsPromotionTextKey));
			}
			// Bulk download flag and campaign type are required ints, and the start date below is
			// required too, since getString throws when it is missing.
			clientContent.setBulkDownloadFlag(clientContentJsonObject.getInt(bulkDownloadFlagKey));
			clientContent.setCampaignType(clientContentJsonObject.getInt(campaignTypeKey));
			clientContent.setStartDate(AsunaroDateUtis.parseJsonDateString(clientContentJsonObject.getString(startDateKey)));
			// End date is optional; leaving it null makes checkCampaignEnded report the campaign
			// as still running.
			if (JsonUtils.has(clientContentJsonObject, endDateKey)) {
				clientContent.setEndDate(AsunaroDateUtis.parseJsonDateString(clientContentJsonObject.getString(endDateKey)));
			}
		} catch (JSONException e) {
			// On any JSON error the partly filled object is dropped and the caller gets an
			// unchecked exception that keeps the JSONException as its cause.
			throw new IllegalArgumentException("illegal json.", e);
		}
		return clientContent;
	}

	public int getClientId() {
		return mClientId;
	}

	public void setClientId(int clientId) {
		mClientId = clientId;
	}

	public int getContentId() {
		return mContentId;
	}

	public void setContentId(int contentId) {
		mContentId = contentId;
	}

	public String getMenuImgUrl() {
		return mMenuImgUrl;
	}

	public void setMenuImgUrl(String menuImgUrl) {
		mMenuImgUrl = menuImgUrl;
	}

	public String getCampaignImgUrl() {
		return mCampaignImgUrl;
	}

	public void setCampaignImgUrl(String campaignImgUrl) {
		mCampaignImgUrl = campaignImgUrl;
	}

	public String getCampaignEndImgUrl() {
		return mCampaignEndImgUrl;
	}

	public void setCampaignEndImgUrl(String campaignEndImgUrl) {
		mCampaignEndImgUrl = campaignEndImgUrl;
	}

	public String getBannerImgUrl() {
		return mBannerImgUrl;
	}

	public void setBannerImgUrl(String bannerImgUrl) {
		mBannerImgUrl = bannerImgUrl;
	}

	public String getPromotionUrl() {
		return mPromotionUrl;
	}

	public void setPromotionUrl(String promotionUrl) {
		mPromotionUrl = promotionUrl;
	}

	public int getTemplateListType() {
		return mTemplateListType;
	}

	public void setTemplateListType(int templateListType) {
		mTemplateListType = templateListType;
	}
	
	public int getPdfDLFreeFlag() {
		return mPdfDLFreeFlag;
	}
	
	public void setPdfDLFreeFlag(int isPdfDLFree) {
		mPdfDLFreeFlag = isPdfDLFree;
	}
	
	public String getMenuTitle() {
		return mMenuTitle;
	}
	
	public void setMenuTitle(String title) {
		mMenuTitle = title;
	}
	
	public int getSnsPromotionType() {
		return mSnsPromotionType;
	}
	
	public void setSnsPromotionType(int snsPromotionType) {
		mSnsPromotionType = snsPromotionType;
	}
	
	public String getSnsPromotionText() {
		return mSnsPromotionText;
	}
	
	public void setSnsPromotionText(String snsPromotionText) {
		mSnsPromotionText = snsPromotionText;
	}
	
	public int getBulkDownloadFlag() {
		return mBulkDownloadFlag;
	}
	
	public void setBulkDownloadFlag(int bulkDownloadFlag) {
		mBulkDownloadFlag = bulkDownloadFlag;
	}

	public int getCampaignType() {
		return mCampaignType;
	}

	public void setCampaignType(int campaignType) {
		mCampaignType = campaignType;
	}

	public Date getStartDate() {
		return mStartDate;
	}

	public void setStartDate(Date startDate) {
		mStartDate = startDate;
	}

	public Date getEndDate() {
		return mEndDate;
	}

	public void setEndDate(Date endDate) {
		mEndDate = endDate;
	}
	
	/**
	 * Only a stored value of exactly 1 counts as free; 0, 2 or -1 all give false.
	 */
	public boolean isFreePdf() {
		return (mPdfDLFreeFlag == 1);
	}
	
	/**
	 * Same rule as isFreePdf: only 1 marks a bulk download campaign.
	 */
	public boolean isBulkDownloadCampaign() {
		return (mBulkDownloadFlag == 1);
	}
	
	/**
	 * キャンペーン開始したかチェックする
	 * 
	 * @return flag true: 開始済み false: 未開始
	 */
	public boolean checkCampaignStarted() {
		// Strict less-than, so a start time equal to the current millisecond is not yet started;
		// with start 1000 ms and now 1000 ms the result is false, at now 1001 ms it is true.
		return (getStartDate().getTime() < System.currentTimeMillis());
	}
	
	/**
	 * キャンペーン終了したかチェックする
	 * 
	 * @return flag true: 終了済み false: 継続中
	 */
	public boolean checkCampaignEnded() {
		// A missing end date means the campaign never ends, so this returns false rather than
		// touching a null Date.
		if (CommonUtils.isNull(getEndDate())) {
			return false;
		}
		// Also strict: with end 5000 ms and now 5000 ms the campaign is still running; from 5001
		// ms on it counts as ended.
		return (getEndDate().getTime() < System.currentTimeMillis());
	}

}
