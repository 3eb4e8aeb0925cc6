/*
 * Holds the signed-in user's profile, account, optional creator data and login state, built from a
 * web API JSON response. of reads a nested user node, fills the text fields with defaults, parses
 * the account from the same node, and derives mLoggedIn and mIsCreator from that account. Creator
 * data is parsed only for creators, and point data is left for callers to set. Setters let later
 * code replace any of these parts.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import java.util.Date;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ﾕｰｻﾞｰ情報.
 */
public class User {
    /**
     * アカウント情報.
     */
    private Account mAccount;
    /**
     * ポイント情報.
     */
    private Point mPoint;
    /**
     * クリエータ情報.
     */
    private Creator mCreator;

    /**
     * クリエータか否かのフラグ.
     * <p>クリエータの場合true、クリエータでない場合、本フラグはfalseになります。</p>
     */
    private boolean mIsCreator;
    /**
     * ログイン済みか否か.
     */
    private boolean mLoggedIn;
    /**
     * ニックネーム.
     */
    private String mNickname;
    /**
     * メールアドレス.
     */
    private String mMailAddress;
    /**
     * ユーザのパス.
     */
    private String mPath;
    /**
     * ユーザー情報の最終更新日付.
     */
    private Date mModified;

    /**
     * コンストラクタ.
     * <p>生成直後の状態はクリエータではない。</p>
     */
    public User() {
        // A new user starts as a non-creator, and only setIsCreator or of with a creator account
        // changes that.
        this.mIsCreator = false;
    }

    /**
     * JSONObjectからUserクラスを生成します.
     * 
     * @param pContext コンテキスト
     * @param pJsonObject Jsonオブジェクト
     * @return ログインユーザ情報クラス
     */
    public static User of(final Context pContext, final JSONObject pJsonObject) {
        // Key names come from settings resources, and the first names the user node that holds
        // every other value.
        final String user = AppSettings.getString(pContext, R.string.webapi_user_info_node_key);
        final String nickname = AppSettings.getString(pContext, R.string.webapi_user_info_nickname_key);
        final String email = AppSettings.getString(pContext, R.string.webapi_user_info_email_key);
        final String path = AppSettings.getString(pContext, R.string.webapi_user_info_path_key);
        final String modified = AppSettings.getString(pContext, R.string.webapi_user_info_modified_key);

        try {
            // A missing user node throws and becomes IllegalArgumentException.
            final JSONObject user_ = pJsonObject.getJSONObject(user);

            final User result = new User();
            // Nickname, mail address and path default to an empty string, so when the keys are
            // absent they are empty rather than null.
            result.mNickname = "";
            if (JsonUtils.has(user_, nickname)) {
                result.mNickname = user_.getString(nickname);
            }
            result.mMailAddress = "";
            if (JsonUtils.has(user_, email)) {
                result.mMailAddress = user_.getString(email);
            }
            result.mPath = "";
            if (JsonUtils.has(user_, path)) {
                result.mPath = user_.getString(path);
            }
            // The modified date is required: without its key getString throws and the whole parse
            // fails.
            result.mModified = AsunaroDateUtis.parseJsonDateString(user_.getString(modified));

            // The account is parsed from the same user node, not from a nested one.
            final Account account = Account.of(pContext, user_);
            result.setAccount(account);
            // A user counts as logged in only when an account exists and its account name isn't
            // empty; otherwise mLoggedIn stays false.
            if (!CommonUtils.isNull(account) && !CommonUtils.isEmpty(account.getAccountName())) {
                result.mLoggedIn = true;
            }

            // クリエータか否かをフラグで持たせる
            if (!CommonUtils.isNull(account) && account.isCreator()) {
                // The creator flag copies the account's own creator state and can only be set to
                // true here.
                result.mIsCreator = true;
            }

            if (result.mIsCreator) {
                // Creator data is parsed only when the flag is true, so getCreator returns null
                // for other users unless setCreator is called.
                result.setCreator(Creator.of(pContext, user_));
            }
            return result;
        } catch (final JSONException e) {
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /**
     * アカウント情報を取得します.
     * 
     * @return アカウント情報
     */
    public Account getAccount() {
        return this.mAccount;
    }

    /**
     * アカウント情報を設定します.
     * 
     * @param pAccount アカウント情報
     */
    public void setAccount(final Account pAccount) {
        this.mAccount = pAccount;
    }

    /**
     * ポイント情報を取得します.
     * 
     * @return ポイント情報
     */
    public Point getPoint() {
        // of never sets point data, so this returns null until setPoint is called.
        return this.mPoint;
    }

    /**
     * ポイント情報を設定します.
     * 
     * @param pPoint ポイント情報
     */
    public void setPoint(final Point pPoint) {
        this.mPoint = pPoint;
    }

    /**
     * クリエータ情報を取得します.
     * 
     * @return クリエータ情報
     */
    public Creator getCreator() {
        return this.mCreator;
    }

    /**
     * クリエータ情報を設定します.
     * 
     * @param pCreator クリエータ情報
     */
    public void setCreator(final Creator pCreator) {
        this.mCreator = pCreator;
    }

    /**
     * 当ユーザはクリエータ状態か否か.
     * 
     * @return true: クリエータ, false:クリエータでない
     */
    public boolean isCreator() {
        return this.mIsCreator;
    }

    /**
     * ユーザーをクリエータ状態にします.
     */
    public void setIsCreator() {
        // There is no way to clear the flag again; a user can be marked as a creator but never
        // unmarked.
        this.mIsCreator = true;
    }

    /**
     * ログイン済みか否かを取得します.
     * 
     * @return true: ログイン済み, false: 未ログイン
     */
    public boolean isLoggedIn() {
        return this.mLoggedIn;
    }

    /**
     * ログイン済みか否かを設定します.
     * 
     * @param pLoggedIn true: ログイン済み, false: 未ログイン
     */
    public void setLoggedIn(final boolean pLoggedIn) {
        this.mLoggedIn = pLoggedIn;
    }

    /**
     * ニックネームを取得します.
     * 
     * @return ニックネーム
     */
    public String getNickname() {
        return this.mNickname;
    }

    /**
     * ニックネームを設定します.
     * 
     * @param pNickname ニックネーム
     */
    public void setNickname(final String pNickname) {
        this.mNickname = pNickname;
    }

    /**
     * メールアドレスを取得します.
     * 
     * @return メールアドレス
     */
    public String getMailAddress() {
        return this.mMailAddress;
    }

    /**
     * メールアドレスを設定します.
     * 
     * @param pMailAddress メールアドレス
     */
    public void setMailAddress(final String pMailAddress) {
        this.mMailAddress = pMailAddress;
    }

    /**
     * ユーザのパスを取得します.
     * 
     * @return ユーザのパス
     */
    public String getPath() {
        return this.mPath;
    }

    /**
     * ユーザのパスを設定します.
     * 
     * @param pPath ユーザのパス
     */
    public void setPath(final String pPath) {
        this.mPath = pPath;
    }

    /**
     * ユーザ情報の最終更新日付を返します.
     * 
     * @return ユーザ情報の最終更新日付
     */
    public Date getModified() {
        return this.mModified;
    }

    /**
     * ユーザ情報の最終更新日付を設定します.
     * 
     * @param pModified ユーザ情報の最終更新日付
     */
    public void setModified(final Date pModified) {
        this.mModified = pModified;
    }
}
