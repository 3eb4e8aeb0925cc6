/*
 * Holds one promotion: an id, an optional title and detail, an optional image URL and a second
 * start URL, plus expire and modified dates. of() reads it from a JSON object whose key names are
 * fetched through AppSettings, and public final setters let callers change any field afterwards.
 * The has methods report which optional fields are not null, and hasImageJump needs both URLs to
 * be present. The class is Serializable.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotion implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * An int here, read with getInt, unlike the long ids of the other records.
     */
    private int    mPromotionId;
    private String mTitle;
    private String mDetail;
    private String mImageUrl;
    private String mImageStartUrl;
    private Date   mExpireDate;
    private Date   mModifiedDate;
    
    /**
     * Only the id and the two dates are required; a missing one throws JSONException, which is
     * rethrown as an IllegalArgumentException. Title, detail and both image URLs are read only
     * when JsonUtils.has reports them, so any of these may be null afterwards.
     */
    public static Promotion of(final Context context,final JSONObject jsonObject) {
        
        final String promotionIdKey     = AppSettings.getString(context, R.string.basis_get_promotion_id_key);
        final String titleKey           = AppSettings.getString(context, R.string.basis_get_promotion_title_key);
        final String detailKey          = AppSettings.getString(context, R.string.basis_get_promotion_detail_key);
        final String imageUriKey        = AppSettings.getString(context, R.string.basis_get_promotion_image_uri_key);
        final String imageStartUriKey   = AppSettings.getString(context, R.string.basis_get_promotion_image_start_uri_key);
        final String expireDateKey      = AppSettings.getString(context, R.string.basis_get_promotion_expire_date_key);
        final String modifiedDateKey    = AppSettings.getString(context, R.string.basis_get_promotion_modified_date_key);
        
        try {
            
            final Promotion promotion = new Promotion();
            
            promotion.mPromotionId = jsonObject.getInt(promotionIdKey);
            
            if (JsonUtils.has(jsonObject, titleKey)) {
                promotion.mTitle = jsonObject.getString(titleKey);
            }
            
            if (JsonUtils.has(jsonObject, detailKey)) {
                promotion.mDetail = jsonObject.getString(detailKey);
            }
            
            if (JsonUtils.has(jsonObject, imageUriKey)) {
                promotion.mImageUrl = jsonObject.getString(imageUriKey);
            }
            
            if (JsonUtils.has(jsonObject, imageStartUriKey)) {
                promotion.mImageStartUrl = jsonObject.getString(imageStartUriKey);
            }
            
            // Both dates are read as strings and parsed by AsunaroDateUtis.parseJsonDateString;
            // any exception that is not a JSONException propagates unchanged.
            promotion.mExpireDate = AsunaroDateUtis.parseJsonDateString(jsonObject.getString(expireDateKey));
            promotion.mModifiedDate = AsunaroDateUtis.parseJsonDateString(jsonObject.getString(modifiedDateKey));
            
            return promotion;
            
        } catch (final JSONException exception) {
            throw new IllegalArgumentException("illegal json.", exception);
        }
    }

    public final int getPromotionId() {
        return mPromotionId;
    }

    /**
     * The parameter has the same name as the field, so this. is what makes the assignment reach
     * the field.
     */
    public final void setPromotionId(int mPromotionId) {
        this.mPromotionId = mPromotionId;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final void setTitle(String title) {
        mTitle = title;
    }

    public final String getDetail() {
        return mDetail;
    }

    public final void setDetail(String detail) {
        mDetail = detail;
    }

    public final String getImageUrl() {
        return mImageUrl;
    }

    public final void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public final String getImageStartUrl() {
        return mImageStartUrl;
    }

    public final void setImageStartUrl(String imageStartUrl) {
        mImageStartUrl = imageStartUrl;
    }

    public final Date getExpireDate() {
        return mExpireDate;
    }

    public final void setExpireDate(Date expireDate) {
        mExpireDate = expireDate;
    }

    public final Date getModifiedDate() {
        return mModifiedDate;
    }

    public final void setModifiedDate(Date modifiedDate) {
        mModifiedDate = modifiedDate;
    }
    
    /**
     * True when the title was set, that is, when CommonUtils.isNull does not report it as null.
     */
    public final boolean hasTitle() {
        return !CommonUtils.isNull(mTitle);
    }
    
    public final boolean hasDetail() {
        return !CommonUtils.isNull(mDetail);
    }
    
    public final boolean hasImage() {
        return !CommonUtils.isNull(mImageUrl);
    }
    
    /**
     * Needs both URLs. Example: if the image URL is set but the start URL was absent from the
     * JSON, this gives false while hasImage still gives true.
     */
    public final boolean hasImageJump() {
        return (!CommonUtils.isNull(mImageUrl) && !CommonUtils.isNull(mImageStartUrl));
    }
}
