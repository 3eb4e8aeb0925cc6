/*
 * Holds creator details parsed from a nested node of a web API response, using key names read from
 * resources. Name, email, remittance method and country ID are required, and any JSON error is
 * rethrown as IllegalArgumentException. The password is optional and becomes an empty string when
 * absent. Public setters allow the fields to be changed after parsing, and getRemittanceLabel
 * turns the numeric remittance method into a display string.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クリエータ情報
 */
public class Creator implements Serializable {

    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** クリエータ名 */
    private String mName;

    /** メールアドレス */
    private String mEmail;

    /** 送金方法 */
    private int mRemittance;

    /** はがき送付先の国ID */
    private int mCountryId;

    /** パスワード */
    private String mPass;

    /**
     * ファクトリーメソッド.
     *
     * @param aContext コンテキスト
     * @param aJson JSONオブジェクト
     * @return 生成したクリエータ情報
     */
    public static Creator of(final Context aContext, final JSONObject aJson) {

        final String nodeKey = AppSettings.getString(aContext, R.string.webapi_creator_info_node_key);
        final String nameKey = AppSettings.getString(aContext, R.string.webapi_creator_info_creator_name_key);
        final String emailKey = AppSettings.getString(aContext, R.string.webapi_creator_info_email_key);
        final String remittanceKey = AppSettings.getString(aContext, R.string.webapi_creator_info_remittance_key);
        final String countryIdKey = AppSettings.getString(aContext, R.string.webapi_creator_info_country_id_key);
        final String passKey = AppSettings.getString(aContext, R.string.webapi_creator_info_pass_key);

        try {
            // A response without the creator sub-object fails here, before any field is read.
            final JSONObject creatorNode = aJson.getJSONObject(nodeKey);

            final Creator item = new Creator();

            /*
             * クリエータ名
             * 必須
             */
            item.setName(creatorNode.getString(nameKey));

            /*
             * メールアドレス.
             * 必須
             */
            item.setEmail(creatorNode.getString(emailKey));

            /*
             * 送金方法.
             * 必須
             */
            item.setRemittance(creatorNode.getInt(remittanceKey));

            /*
             * はがき送付先の国ID.
             * 必須
             */
            item.setCountryId(creatorNode.getInt(countryIdKey));

            /*
             * パスワード.
             * 省略可能
             * 省略時は空文字を設定
             */
            if (JsonUtils.has(creatorNode, passKey)) {
                // Both branches set a value, so after parsing getPass returns a string rather than
                // null.
                item.setPass(creatorNode.getString(passKey));
            } else {
                item.setPass("");
            }

            return item;
        } catch (final JSONException e) {
            // Any missing required key or non-numeric remittance or country value ends up here as
            // an unchecked exception.
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /**
     * @return the name
     */
    public final String getName() {
        return mName;
    }

    /**
     * @param aName the name to set
     */
    public final void setName(final String aName) {
        this.mName = aName;
    }

    /**
     * @return the email
     */
    public final String getEmail() {
        return mEmail;
    }

    /**
     * @param aEmail the email to set
     */
    public final void setEmail(final String aEmail) {
        this.mEmail = aEmail;
    }

    /**
     * @return the remittance
     */
    public final int getRemittance() {
        return mRemittance;
    }

    /**
     * @param aRemittance the remittance to set
     */
    public final void setRemittance(final int aRemittance) {
        this.mRemittance = aRemittance;
    }

    /**
     * @return the remittance label
     */
    public final String getRemittanceLabel() {
        // Only 1 maps to the cash-by-post label. Every other value, including 0 and unknown codes,
        // falls through to the second label.
        if (mRemittance == 1) {
            return "CASH POST";
        }
        return "PayPal";
    }

    /**
     * @return the countryId
     */
    public final int getCountryId() {
        return mCountryId;
    }

    /**
     * @param aCountryId the countryId to set
     */
    public final void setCountryId(final int aCountryId) {
        this.mCountryId = aCountryId;
    }

    /**
     * @return パスワード
     */
    public final String getPass() {
        return mPass;
    }

    /**
     * @param aPass パスワード
     */
    public final void setPass(final String aPass) {
        this.mPass = aPass;
    }

}
