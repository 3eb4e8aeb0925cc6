/*
 * Holds a country record with an id, a name, a domestic flag and an update key, built by of() from
 * a JSON object whose key names are fetched through AppSettings. All four values are required. The
 * class is Serializable and has public final accessors for every field.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderCountry implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private long   mCountryId;
    private String mCountryName;
    /**
     * Kept as the raw integer from the JSON; no method here gives its values any meaning.
     */
    private int    mDomesticFlag;
    private long   mUpdateKey;
    
    /**
     * Fills fields through the setters instead of assigning them directly; because the setters are
     * final, subclasses cannot change what of() stores. A missing or wrongly typed value throws
     * JSONException, which is rethrown as an IllegalArgumentException with that exception as its
     * cause.
     */
    public static OrderCountry of(final Context context, final JSONObject jsonObject) {
        
        final String prCountryId    = AppSettings.getString(context, R.string.basis_country_product_country_id_key);
        final String prName         = AppSettings.getString(context, R.string.basis_country_product_name_en_key);
        final String prDomestic     = AppSettings.getString(context, R.string.basis_country_product_domestic_flag_key);
        final String prUpdateKey    = AppSettings.getString(context, R.string.basis_country_product_update_key_key);
        
        try {
            
            final OrderCountry orderCountry = new OrderCountry();
            
            orderCountry.setCountryId(jsonObject.getLong(prCountryId));
            orderCountry.setCountryName(jsonObject.getString(prName));
            orderCountry.setDomesticFlag(jsonObject.getInt(prDomestic));
            orderCountry.setUpdateKey(jsonObject.getLong(prUpdateKey));
            
            return orderCountry;
            
        } catch (final JSONException exception) {
            throw new IllegalArgumentException("illegal json", exception);
        }
    }

    public final void setCountryId(final long countryId) {
        mCountryId = countryId;
    }
    
    public final long getCountryId() {
        return mCountryId;
    }
    
    public final void setCountryName(final String countryName) {
        mCountryName = countryName;
    }
    
    public final String getCountryName() {
        return mCountryName;
    }
    
    public final void setUpdateKey(final long updateKey) {
        mUpdateKey = updateKey;
    }
    
    public final long getUpdateKey() {
        return mUpdateKey;
    }

    public final void setDomesticFlag(final int domesticFlag) {
        mDomesticFlag = domesticFlag;
    }

    public final int getDomesticFlag() {
        return mDomesticFlag;
    }
}
