/*
 * Describes one introduced item: an id, a name, optional image and execute URIs, an optional
 * parameter, and expire and modified dates. of() builds it from a JSON object whose key names come
 * through AppSettings. Every field also has a public setter, so instances can be filled or edited
 * by hand after the implicit public constructor. Because the class is Serializable, its instances
 * can be written with Java serialization.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Introduce implements Serializable {
    
    /**
     * Fixed at 1; serialized forms are matched against this value, so changing the field set
     * without changing it lets old forms load with mismatched fields.
     */
    private static final long serialVersionUID = 1L;
    
    private long   mIntroduceId;
    private String mName;
    private String mImageUri;
    private String mExecuteUri;
    private String mParameter;
    private Date   mExpireDate;
    private Date   mModifiedDate;

    /**
     * Id, name, expire date and modified date are required: a missing one makes its getter throw
     * JSONException, which is rethrown as an IllegalArgumentException. Image URI, execute URI and
     * parameter are read only when JsonUtils.has reports them, and they stay null otherwise.
     */
    public static Introduce of(final Context context, final JSONObject jsonObject) {
        
        final String introduceIdKey  = AppSettings.getString(context, R.string.basis_get_introduce_id_key);
        final String nameKey         = AppSettings.getString(context, R.string.basis_get_introduce_name_key);
        final String imageUriKey     = AppSettings.getString(context, R.string.basis_get_introduce_image_uri_key);
        final String executeUriKey   = AppSettings.getString(context, R.string.basis_get_introduce_execute_uri_key);
        final String paramterKey     = AppSettings.getString(context, R.string.basis_get_introduce_parameter_key);
        final String expireDateKey   = AppSettings.getString(context, R.string.basis_get_introduce_expire_date_key);
        final String modifiedDateKey = AppSettings.getString(context, R.string.basis_get_introduce_modified_date_key);
        
        try {
            
            // Uses the implicit no-argument constructor, so every field starts at 0 or null before
            // it is filled.
            final Introduce introduce = new Introduce();
            
            introduce.mIntroduceId = jsonObject.getLong(introduceIdKey);
            introduce.mName = jsonObject.getString(nameKey);
            
            if (JsonUtils.has(jsonObject, imageUriKey)) {
                introduce.mImageUri = jsonObject.getString(imageUriKey);
            }
            
            if (JsonUtils.has(jsonObject, executeUriKey)) {
                introduce.mExecuteUri = jsonObject.getString(executeUriKey);
            }
            
            if (JsonUtils.has(jsonObject, paramterKey)) {
                introduce.mParameter = jsonObject.getString(paramterKey);
            }
            
            // Both dates are read with getString and then passed to
            // AsunaroDateUtis.parseJsonDateString, so the JSON must hold them as strings that this
            // helper accepts.
            introduce.mExpireDate = AsunaroDateUtis.parseJsonDateString(jsonObject.getString(expireDateKey));
            introduce.mModifiedDate = AsunaroDateUtis.parseJsonDateString(jsonObject.getString(modifiedDateKey));
            
            return introduce;
            
        } catch (final JSONException exception) {
            // Only JSONException is converted; any other exception propagates unchanged.
            throw new IllegalArgumentException("illegal json.", exception);
        }
    }

    public long getIntroduceId() {
        return mIntroduceId;
    }

    public void setIntroduceId(long introduceId) {
        this.mIntroduceId = introduceId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public void setImageUri(String imageUri) {
        this.mImageUri = imageUri;
    }

    public String getExecuteUri() {
        return mExecuteUri;
    }

    public void setExecuteUri(String executeUri) {
        this.mExecuteUri = executeUri;
    }

    public String getParameter() {
        return mParameter;
    }

    public void setParameter(String parameter) {
        this.mParameter = parameter;
    }
    
    public Date getExpireDate() {
        return mExpireDate;
    }
    
    public void setExpireDate(final Date expireDate) {
        mExpireDate = expireDate;
    }
    
    
    public Date getModifiedDate() {
        return mModifiedDate;
    }
    
    public void setModifiedDate(final Date modifiedDate) {
        mModifiedDate = modifiedDate;
    }
}
