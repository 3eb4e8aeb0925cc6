/*
 * Holds one material record (IDs, image URLs, versions, status, display order and link status) and
 * builds it from an API JSON response. of() looks up every JSON key name through AppSettings from
 * string resources, reads the object nested under the material node key, and fills the fields
 * through the setters. The DL file version is not part of that JSON and stays null until
 * setDLFileVersion is called.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 素材情報VO
 */
public class Material implements Serializable {

	/** シリアルバージョンUID */
	private static final long serialVersionUID = 1L;
	/** 素材ID */
	private int mMaterialId;
	/** サムネイルURL */
	private String mThumbnailUrl;
	/** イメージURL */
	private String mImageUrl;
	/** PF側ファイルバージョン */
	private int mFileVersion;
	/** DLファイルバージョン */
	private Integer mDLFileVersion;
	/** ステータス */
	private int mStatus;
	/** 顧客識別ID */
	private int mClientId;
	/** コンテンツID */
	private int mContentId;
	/** 表示順 */
	private int mDispSeq;
	/** リンクステータス */
	private int mLinkStatus;

	/**
	 * of
	 *
	 * @param context Context
	 * @param json JSONObject
	 * @return Material
	 */
	public static Material of(Context context, JSONObject json) {
		/* 定数 */
		final int DEFAULT_DISP_SEQ = 0;
		/* ノードキー */
		String materialNodeKey = AppSettings.getString(context, R.string.api_get_material_info_material_node_key);
		/* キー */
		String idKey = AppSettings.getString(context, R.string.api_get_material_info_id_key);
		// Key names are read from string resources rather than written as literals, so a renamed
		// API field is handled by changing the resource, not this method.
		String thumbnailUrlKey = AppSettings.getString(context, R.string.api_get_material_info_thumbnail_url_key);
		String imageUrlKey = AppSettings.getString(context, R.string.api_get_material_info_image_url_key);
		String fileVersionKey = AppSettings.getString(context, R.string.api_get_material_info_file_version_key);
		String statusKey = AppSettings.getString(context, R.string.api_get_material_info_status_key);
		String cltIdKey = AppSettings.getString(context, R.string.api_get_material_info_clt_id_key);
		String contentIdKey = AppSettings.getString(context, R.string.api_get_material_info_content_id_key);
		String dispSeqKey = AppSettings.getString(context, R.string.api_get_material_info_disp_seq_key);
		String linkStatusKey = AppSettings.getString(context, R.string.api_get_material_info_link_status_key);
		/* データ */
		try {
			// The fields sit one level down: json must hold an object under the material node key,
			// and a missing node or a non-object value throws JSONException, which is rethrown
			// below.
			JSONObject materialJson = json.getJSONObject(materialNodeKey);
			Material material = new Material();
			material.setMaterialId(materialJson.getInt(idKey));
			material.setThumbnailUrl(materialJson.getString(thumbnailUrlKey));
			material.setImageUrl(materialJson.getString(imageUrlKey));
			material.setFileVersion(materialJson.getInt(fileVersionKey));
			material.setStatus(materialJson.getInt(statusKey));
			material.setClientId(materialJson.getInt(cltIdKey));
			material.setContentId(materialJson.getInt(contentIdKey));
			// Display order is the only optional field. If JsonUtils.has reports the key absent,
			// the value falls back to 0, so a record without it gets dispSeq 0. Every other key is
			// required.
			int dispSeq = JsonUtils.has(materialJson, dispSeqKey) ? materialJson.getInt(dispSeqKey) : DEFAULT_DISP_SEQ;
			material.setDispSeq(dispSeq);
			material.setLinkStatus(materialJson.getInt(linkStatusKey));
			return material;
		} catch (JSONException e) {
			// Any missing key or wrongly typed value reaches callers as an unchecked
			// IllegalArgumentException with the JSONException as cause, so a partly filled
			// Material is never returned.
			throw new IllegalArgumentException("illegal json.", e);
		}
	}

	public final int getMaterialId() {
		return mMaterialId;
	}

	public final void setMaterialId(int materialId) {
		this.mMaterialId = materialId;
	}

	public final String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public final void setThumbnailUrl(String thumbnailUrl) {
		this.mThumbnailUrl = thumbnailUrl;
	}

	public final String getImageUrl() {
		return mImageUrl;
	}

	public final void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	public final int getFileVersion() {
		return mFileVersion;
	}

	public final void setFileVersion(int fileVersion) {
		this.mFileVersion = fileVersion;
	}

	/**
	 * Returns Integer rather than int, so a material whose downloaded version was never recorded
	 * reads as null. of() never sets it, so callers must check for null before unboxing.
	 */
	public final Integer getDLFileVersion() {
		return mDLFileVersion;
	}

	/**
	 * The int argument is boxed on store, so once a version is set, this setter can't put the
	 * field back to null.
	 */
	public final void setDLFileVersion(int dlFileVersion) {
		this.mDLFileVersion = dlFileVersion;
	}

	public final int getStatus() {
		return mStatus;
	}

	public final void setStatus(int status) {
		this.mStatus = status;
	}

	public final int getClientId() {
		return mClientId;
	}

	public final void setClientId(int clientId) {
		this.mClientId = clientId;
	}

	public final int getContentId() {
		return mContentId;
	}

	public final void setContentId(int contentId) {
		this.mContentId = contentId;
	}

	public final int getDispSeq() {
		return mDispSeq;
	}

	public final void setDispSeq(int dispSeq) {
		this.mDispSeq = dispSeq;
	}

	public final int getLinkStatus() {
		return mLinkStatus;
	}

	public final void setLinkStatus(int linkStatus) {
		this.mLinkStatus = linkStatus;
	}

}
