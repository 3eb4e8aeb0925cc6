/*
 * Holds one notice record: an id, title, body text, a display type with an optional parameter,
 * several dates, an importance flag and a read mark. Instances come either from the public
 * constructor, for values already at hand, or from of(), which reads each field from a JSON object
 * under key names fetched through AppSettings. of() turns every JSONException into an
 * IllegalArgumentException, so callers handle a single failure type for missing or mistyped
 * fields. Besides the read mark, only display type and parameter have setters; every other field
 * keeps the value it was built with.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import java.util.Date;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Information {
    
    public static final int SHOW_INFORMATION_TYPE = 1;
    
    private long   mInformationId;
    private Date   mInformationDate;
    private String mTitle;
    private String mInformation;
    private int    mDisplayType;
    private String mParameter;
    private Date   mExpireDate;
    private Date   mModifiedDate;
    /**
     * Compared against 1 by isImportant, so any other value, including 0 or 2, counts as not
     * important.
     */
    private int    mImportantFlag;
    /**
     * of() sets this to new Date(0), the epoch, when the key is absent, so after of() it is never
     * null.
     */
    private Date   mImportantExpireDate;
    private boolean mReaded = false;
    
    /**
     * Private so that outside code goes through the public constructor or of(); of() calls it and
     * then assigns the fields directly.
     */
    private Information() {
        super();
    }
    
    
    
    /**
     * Takes no display type or parameter, so objects built here keep display type 0 and a null
     * parameter until setDisplayType or setParameter is called.
     */
    public Information(final long informationId, final Date informationDate, final String title, final String information, final Date expireDate,
            final Date modifiedDate, final int importantFlag, final Date importantExpireDate, final boolean readed) {
        super();
        mInformationId = informationId;
        mInformationDate = informationDate;
        mTitle = title;
        mInformation = information;
        mExpireDate = expireDate;
        mModifiedDate = modifiedDate;
        mImportantFlag = importantFlag;
        mImportantExpireDate = importantExpireDate;
        mReaded = readed;
    }



    /**
     * Id, information date, title, body, display type, expire date, modified date and important
     * flag are required: a missing or wrongly typed one makes its getter throw JSONException,
     * which becomes an IllegalArgumentException. Parameter and important expire date are optional.
     */
    public static Information of(final Context context, final JSONObject jsonObject) {
        
        // Key names are fetched on each call through AppSettings from R.string ids instead of
        // being written here as literals, so the JSON field names are set outside this method.
        final String pInformationId       = AppSettings.getString(context, R.string.basis_get_information_information_id_key);
        final String pInformationDate     = AppSettings.getString(context, R.string.basis_get_information_information_date_key);
        final String pTitle               = AppSettings.getString(context, R.string.basis_get_information_title_key);
        final String pInformation         = AppSettings.getString(context, R.string.basis_get_information_information_key);
        final String pDisplayType         = AppSettings.getString(context, R.string.basis_get_information_display_type_key);
        final String pParameter           = AppSettings.getString(context, R.string.basis_get_information_parameter_key);
        final String pExpireDate          = AppSettings.getString(context, R.string.basis_get_information_expire_date_key);
        final String pModifledDate        = AppSettings.getString(context, R.string.basis_get_information_modified_date_key);
        final String pImportantFlag       = AppSettings.getString(context, R.string.basis_get_information_important_flag_key);
        final String pImportantExpireDate = AppSettings.getString(context, R.string.basis_get_information_important_expire_date_key);
        
        try {
            
            final Information information = new Information();
            
            information.mInformationId = jsonObject.getLong(pInformationId);
            information.mInformationDate = AsunaroDateUtis.parseJsonDateString(jsonObject.getString(pInformationDate));
            information.mTitle = jsonObject.getString(pTitle);
            information.mInformation = jsonObject.getString(pInformation);
            information.mDisplayType = jsonObject.getInt(pDisplayType);
            
            // Read only when JsonUtils.has reports the key; otherwise the parameter stays null.
            if (JsonUtils.has(jsonObject, pParameter)) {
                information.mParameter = jsonObject.getString(pParameter);
            }
            
            information.mExpireDate = AsunaroDateUtis.parseJsonDateString(jsonObject.getString(pExpireDate));
            information.mModifiedDate = AsunaroDateUtis.parseJsonDateString(jsonObject.getString(pModifledDate));
            information.mImportantFlag = jsonObject.getInt(pImportantFlag);
            
            if (JsonUtils.has(jsonObject, pImportantExpireDate)) {
                information.mImportantExpireDate = AsunaroDateUtis.parseJsonDateString(jsonObject.getString(pImportantExpireDate));
            } else {
                information.mImportantExpireDate = new Date(0);
            }
            
            //既読判断
            information.mReaded = false;
            
            return information;
            
        } catch (final JSONException exception) {
            // The JSONException is kept as the cause, so the failing key still shows in stack
            // traces.
            throw new IllegalArgumentException("illegal json.", exception);
        }
    }

    public long getInformationId() {
        return mInformationId;
    }

    public Date getInformationDate() {
        return mInformationDate;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getInformation() {
        return mInformation;
    }

    public int getDisplayType() {
        return mDisplayType;
    }
    
    public void setDisplayType(int displayType) {
        this.mDisplayType = displayType;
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
    
    public Date getModifiedDate() {
        return mModifiedDate;
    }
    
    /**
     * Example: a flag of 1 gives true, while 0 or 2 give false.
     */
    public boolean isImportant() {
        return (mImportantFlag == 1);
    }
    
    public int getImportantFlag(){
        return mImportantFlag;
    }
    
    public Date getImportantExpireDate() {
        return mImportantExpireDate;
    }
    
    public boolean isReaded() {
        return mReaded;
    }
    
    public void setReaded(final boolean value)  {
        mReaded = value;
    }

    @Override
    public String toString() {
        // Starts from Object.toString, which gives the class name and hash code, then appends each
        // field as a labelled entry built by Logger.Named.
        return new StringBuilder(super.toString())
            .append(Logger.Named.of("information id", mInformationId))
            .append(Logger.Named.of("information date", mInformationDate))
            .append(Logger.Named.of("title", mTitle))
            .append(Logger.Named.of("information", mInformation))
            .append(Logger.Named.of("display_type", mDisplayType))
            .append(Logger.Named.of("parameter", mParameter))
            .append(Logger.Named.of("expire date", mExpireDate))
            .append(Logger.Named.of("modified date", mModifiedDate))
            .append(Logger.Named.of("important flag", mImportantFlag))
            .append(Logger.Named.of("important expire date", mImportantExpireDate))
            .append(Logger.Named.of("readed", mReaded))
            .toString();
    }
}
