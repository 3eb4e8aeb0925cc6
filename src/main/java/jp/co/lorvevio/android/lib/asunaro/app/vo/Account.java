/*
 * Builds an account from a web API JSON response. The JSON key names come from app resources, and
 * the fields are read from a nested account object. Account ID, invitation ID and user token are
 * required. Any missing or mistyped required value raises a JSONException, which is rethrown as
 * IllegalArgumentException. Optional fields get defaults, and isCreator reads the stored user
 * type.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アカウント情報
 */
public class Account {

    /** ユーザタイプ：通常ユーザ */
    private static final int TYPE_NOMAL = 0;
    /** ユーザタイプ：クリエータユーザ */
    private static final int TYPE_CREATOR = 1;

    /** アカウントID */
    private String mAccountId;
    /** アカウント名 */
    private String mAccountName;
    /** 紹介ID */
    private String mInvitationId;
    /** ユーザトークン */
    private String mUserToken;
    /** 紹介者の紹介ID */
    private String mInvitedId;
    /** ユーザ区分. 0:一般ユーザ 1:クリエイター */
    private int mUserType;

    /**
     * ファクトリーメソッド.
     *
     * @param aContext コンテキスト
     * @param aJson JSONオブジェクト
     * @return 生成したアカウント情報
     */
    public static Account of(final Context aContext, final JSONObject aJson) {

        // The key names are looked up on each call, so the JSON field names follow the resource
        // values rather than constants in this class.
        final String nodeKey = AppSettings.getString(aContext, R.string.webapi_account_info_node_key);
        final String basisAccountId = AppSettings.getString(aContext, R.string.basis_account_id_key);
        final String wAccountName = AppSettings.getString(aContext, R.string.webapi_account_info_account_key);
        final String wInvitationId = AppSettings.getString(aContext, R.string.webapi_account_info_invitation_id_key);
        final String paramUserToken = AppSettings.getString(aContext, R.string.basis_user_token_key);
        final String wInvitedId = AppSettings.getString(aContext, R.string.webapi_account_info_invited_id_key);
        final String wUserType = AppSettings.getString(aContext, R.string.webapi_account_info_user_type_key);

        try {
            // The fields sit under a sub-object, not at the top level of aJson. A missing
            // sub-object fails the whole parse.
            final JSONObject accountNode = aJson.getJSONObject(nodeKey);

            final Account item = new Account();

            /*
             * アカウントID
             * 必須
             */
            item.setAccountId(accountNode.getString(basisAccountId));

            /*
             * アカウント名
             * 省略可能
             */
            if (JsonUtils.has(accountNode, wAccountName)) {
                // When the key is absent, the account name stays null, unlike the invited ID,
                // which defaults to an empty string.
                item.setAccountName(accountNode.getString(wAccountName));
            }

            /*
             * 紹介ID
             * 必須
             */
            item.setInvitationId(accountNode.getString(wInvitationId));

            /*
             * ユーザトークン
             * 必須
             */
            item.setUserToken(accountNode.getString(paramUserToken));

            /*
             * 紹介者の紹介ID.
             * 省略可能
             * 省略時は空文字を設定する。
             */
            item.setInvitedId("");
            // The empty-string default is set first, so callers get "" rather than null when the
            // key is absent.
            if (JsonUtils.has(accountNode, wInvitedId)) {
                item.setInvitedId(accountNode.getString(wInvitedId));
            }

            /*
             * ユーザ区分.
             * 0:一般ユーザ, 1:クリエイターユーザ
             * 省略時は0:一般ユーザを設定
             */
            item.setUserType(TYPE_NOMAL);
            // The type defaults to 0 and is overwritten only when the key exists. The value is
            // stored without range checks, so any number other than 1, such as 2, is treated as a
            // non-creator.
            if (JsonUtils.has(accountNode, wUserType)) {
                item.setUserType(accountNode.getInt(wUserType));
            }

            return item;
        } catch (final JSONException e) {
            // Callers see an unchecked exception with the JSON error as its cause, so the method
            // signature declares nothing.
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /**
     * @return mAccountId
     */
    public String getAccountId() {
        return mAccountId;
    }

    /**
     * @param aAccountId フィールドに設定する AccountId.
     */
    public void setAccountId(final String aAccountId) {
        mAccountId = aAccountId;
    }

    /**
     * @return mAccountName
     */
    public String getAccountName() {
        return mAccountName;
    }

    /**
     * @param aAccountName フィールドに設定する AccountName.
     */
    public void setAccountName(final String aAccountName) {
        mAccountName = aAccountName;
    }

    /**
     * @return mInvitationId
     */
    public String getInvitationId() {
        return mInvitationId;
    }

    /**
     * @param aInvitationId フィールドに設定する InvitationId.
     */
    public void setInvitationId(final String aInvitationId) {
        mInvitationId = aInvitationId;
    }

    /**
     * @return mUserToken
     */
    public String getUserToken() {
        return mUserToken;
    }

    /**
     * @param aUserToken フィールドに設定する UserToken.
     */
    public void setUserToken(final String aUserToken) {
        mUserToken = aUserToken;
    }

    /**
     * @return mInvitedId
     */
    public String getInvitedId() {
        return mInvitedId;
    }

    /**
     * @param aInvitedId フィールドに設定する InvitedId.
     */
    public void setInvitedId(final String aInvitedId) {
        mInvitedId = aInvitedId;
    }

    /**
     * @return mUserType
     */
    public int getUserType() {
        return mUserType;
    }

    /**
     * @param aUserType フィールドに設定する UserType.
     */
    public void setUserType(final int aUserType) {
        mUserType = aUserType;
    }

    /**
     * クリエータか否か
     * @return クリエータの場合はtrue
     */
    public boolean isCreator() {
        // Only exactly 1 counts as a creator; 0 and every other stored value return false.
        return mUserType == TYPE_CREATOR;
    }

}
