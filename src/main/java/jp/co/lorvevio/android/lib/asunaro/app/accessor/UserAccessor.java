/*
 * Keeps the app's user in a local SQLite table and keeps it in step with the account server.
 * getWritable resolves the table and column names from app settings. getUser turns the first row
 * into a User with an Account, adds creator data for creator accounts and always adds points from
 * sibling accessors. regist and sync send requests whose successful responses
 * UserInfoResponseListener stores by replacing the user row and creator data together.
 * registInvitedId sends the invited ID and, on success, rewrites the row and starts a sync.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;

import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.AsunaroDatabaseOpenHelper;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

import org.json.JSONObject;

/**
 * Table access goes through the inherited helpers (findAll, insertOrThrow, updateOrThrow,
 * deleteAll, transactions), which rely on getTableName and getDatabase below.
 */
public class UserAccessor extends AbstractDatabaseAccessor {

    private static final Logger LOGGER = Logger.getLogger(UserAccessor.class, false);

    /**
     * Set only by getWritable; the constructor leaves it null, so instances must come from
     * getWritable before any query runs.
     */
    private SQLiteDatabase mDatabase;

    /**
     * This and the column fields below are names read from string resources, so the schema and
     * these settings must agree; getUser fails through getColumnIndexOrThrow when a named column
     * is absent.
     */
    private String mTableName;

    private String mAccountIdColumn;

    private String mInvitationIdColumn;

    private String mUserTokenColumn;

    private String mLoggedInColumn;

    private String mAccountNameColumn;

    private String mImageUriColumn;

    private String mNicknameColumn;

    private String mEmailColumn;

    private String mInvitedIdColumn;

    private String mModifiedColumn;

    private String mUserTypeColumn;

    /**
     * Supplies the point data that getUser attaches to every user, with or without an account.
     */
    private PointAccessor mPointAccessor;

    /**
     * Reads creator data for creator accounts in getUser and is overwritten together with the user
     * row in registInvitedId.
     */
    private CreatorAccessor mCreatorAccessor;

    /**
     * Builds a new accessor on every call rather than caching one; synchronized only serializes
     * construction. It opens the writable database through the helper's getInstance, creates
     * writable point and creator accessors, then resolves every table and column name.
     */
    public static synchronized UserAccessor getWritable(final Context context) {

        final UserAccessor accessor = new UserAccessor(context);
        accessor.mDatabase = AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();

        accessor.mPointAccessor = PointAccessor.getWritable(context);
        accessor.mCreatorAccessor = CreatorAccessor.getWritable(context);

        accessor.mTableName = AppSettings.getString(context, R.string.user);

        accessor.mAccountIdColumn = AppSettings.getString(context, R.string.user_column_account_id);
        accessor.mInvitationIdColumn =
                AppSettings.getString(context, R.string.user_column_invitation_id);
        accessor.mUserTokenColumn = AppSettings.getString(context, R.string.user_column_user_token);
        accessor.mLoggedInColumn = AppSettings.getString(context, R.string.user_column_logged_in);
        accessor.mAccountNameColumn =
                AppSettings.getString(context, R.string.user_column_account_name);
        accessor.mImageUriColumn = AppSettings.getString(context, R.string.user_column_image_uri);
        accessor.mNicknameColumn = AppSettings.getString(context, R.string.user_column_nickname);
        accessor.mEmailColumn = AppSettings.getString(context, R.string.user_column_email);
        accessor.mInvitedIdColumn = AppSettings.getString(context, R.string.user_column_invited_id);
        accessor.mModifiedColumn = AppSettings.getString(context, R.string.user_column_modified);
        accessor.mUserTypeColumn = AppSettings.getString(context, R.string.user_column_user_type);

        return accessor;
    }

    /**
     * Leaves the database and all names unset; getWritable fills them in.
     */
    protected UserAccessor(final Context context) {
        super(context);
    }

    @Override
    public final String getTableName() {
        return mTableName;
    }

    @Override
    public final SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Only the first row of findAll is read, and an empty table gives null. Profile fields, the
     * modified date and points are always set. The Account is built only when the account ID
     * column is non-empty. The finally block closes the cursor on every exit, including the early
     * null return.
     */
    public final User getUser() {
        Cursor c = null;
        User user;
        try {
            c = findAll();
            if (!c.moveToNext()) {
                return null;
            }

            // Every index is resolved before any value is read, so a missing column throws before
            // a partial User is built.
            final int accountIdIndex = c.getColumnIndexOrThrow(mAccountIdColumn);
            final int invitationIdIndex = c.getColumnIndexOrThrow(mInvitationIdColumn);
            final int userTokenIndex = c.getColumnIndexOrThrow(mUserTokenColumn);
            final int loggedInIndex = c.getColumnIndexOrThrow(mLoggedInColumn);
            final int accountNameIndex = c.getColumnIndexOrThrow(mAccountNameColumn);
            final int imageUriIndex = c.getColumnIndexOrThrow(mImageUriColumn);
            final int nicknameIndex = c.getColumnIndexOrThrow(mNicknameColumn);
            final int emailIndex = c.getColumnIndexOrThrow(mEmailColumn);
            final int invitedIdIndex = c.getColumnIndexOrThrow(mInvitedIdColumn);
            final int modifiedIndex = c.getColumnIndexOrThrow(mModifiedColumn);
            final int userTypeIndex = c.getColumnIndexOrThrow(mUserTypeColumn);

            user = new User();
            user.setLoggedIn(CursorUtils.getValueAsBoolean(c, loggedInIndex));
            user.setPath(c.getString(imageUriIndex));
            user.setNickname(c.getString(nicknameIndex));
            user.setMailAddress(c.getString(emailIndex));

            user.setModified(CursorUtils.getValueAsDate(c, modifiedIndex));

            // A null or empty account ID means no account, so getAccount stays unset; hasAccount
            // and the server calls test exactly that.
            final String accountId = c.getString(accountIdIndex);
            if (!CommonUtils.isEmpty(accountId)) {
                final Account account = new Account();
                account.setAccountId(accountId);
                account.setInvitationId(c.getString(invitationIdIndex));
                account.setUserToken(c.getString(userTokenIndex));
                account.setAccountName(c.getString(accountNameIndex));
                account.setInvitedId(c.getString(invitedIdIndex));

                // The stored user type is what account.isCreator checks just below.
                account.setUserType(c.getInt(userTypeIndex));

                user.setAccount(account);

                // クリエータの場合はクリエータ情報をセット
                if (account.isCreator()) {

                    user.setIsCreator();
                    user.setCreator(mCreatorAccessor.getCreator());
                }
            }

            // ポイント情報を取得
            user.setPoint(mPointAccessor.getPoint());
        } finally {
            if (!CommonUtils.isNull(c)) {
                c.close();
            }
        }
        return user;
    }

    /**
     * Adds a row without deleting existing ones. The login flag is stored as false and the image,
     * nickname and email columns are not written. The user must carry an Account and a modified
     * date, or the getters here throw NullPointerException.
     */
    public final long insert(final User user) {

        final ContentValues values = new ContentValues();
        values.put(mAccountIdColumn, user.getAccount().getAccountId());
        values.put(mInvitationIdColumn, user.getAccount().getInvitationId());
        values.put(mUserTokenColumn, user.getAccount().getUserToken());
        values.put(mLoggedInColumn, false);
        values.put(mAccountNameColumn, user.getAccount().getAccountName());
        values.put(mInvitedIdColumn, user.getAccount().getInvitedId());
        // Dates are stored as epoch milliseconds from Date.getTime; getUser reads them back
        // through CursorUtils.getValueAsDate.
        values.put(mModifiedColumn, user.getModified().getTime());
        values.put(mUserTypeColumn, user.getAccount().getUserType());

        return insertOrThrow(values);
    }

    /**
     * Deletes every row and inserts one, which keeps the table at a single user for getUser. Both
     * callers in this class wrap it in a transaction so that a failed insert does not leave the
     * table empty.
     */
    public final long overwrite(final User user) {

        deleteAll();

        final ContentValues values = new ContentValues();
        values.put(mAccountIdColumn, user.getAccount().getAccountId());
        values.put(mInvitationIdColumn, user.getAccount().getInvitationId());
        values.put(mUserTokenColumn, user.getAccount().getUserToken());

        values.put(mAccountNameColumn, user.getAccount().getAccountName());
        values.put(mImageUriColumn, user.getPath());
        values.put(mNicknameColumn, user.getNickname());
        values.put(mEmailColumn, user.getMailAddress());
        // Unlike insert, the user's own login flag and profile fields are copied here.
        values.put(mLoggedInColumn, user.isLoggedIn());
        values.put(mInvitedIdColumn, user.getAccount().getInvitedId());
        values.put(mModifiedColumn, user.getModified().getTime());
        values.put(mUserTypeColumn, user.getAccount().getUserType());

        return insertOrThrow(values);
    }
    /**
     * A null user returns 0 without touching the database. Profile columns are written only while
     * logged in; after logout their old values stay in the row. Account columns change only when
     * the user has an Account, so an account-less User leaves the stored account intact.
     */
    public final long update(final User user) {

        if (CommonUtils.isNull(user)) {
            return 0;
        }

        final ContentValues values = new ContentValues();

        final boolean isLoggedIn = user.isLoggedIn();
        values.put(mLoggedInColumn, isLoggedIn);
        values.put(mModifiedColumn, user.getModified().getTime());
        if (isLoggedIn) {
            values.put(mImageUriColumn, user.getPath());
            values.put(mNicknameColumn, user.getNickname());
            values.put(mEmailColumn, user.getMailAddress());
        }

        if (!CommonUtils.isNull(user.getAccount())) {

            final Account account = user.getAccount();

            values.put(mAccountIdColumn, account.getAccountId());
            values.put(mInvitationIdColumn, account.getInvitationId());
            values.put(mUserTokenColumn, account.getUserToken());
            values.put(mAccountNameColumn, account.getAccountName());
            values.put(mInvitedIdColumn, account.getInvitedId());
            values.put(mUserTypeColumn, account.getUserType());
        }

        // A null where clause and null arguments update every row, which matches the single row
        // that overwrite maintains.
        return updateOrThrow(values, null, null);
    }

    /**
     * Sends only the common parameters from buildApiParameterMap, without account ID or token. On
     * success the returned user replaces the local row before l is notified.
     */
    public final void regist(final JsonResponseListener l) {

        final Map<String, String> data = AsunaroUtils.buildApiParameterMap(mContext);

        final String rootUri = AppSettings.getString(mContext, R.string.basis_root_uri_key);

        final String url =
                ServerUriFactory.getString(rootUri, AppSettings.getString(mContext, R.string.basis_account_reg));

        final JsonResponseListener listener = new UserInfoResponseListener(mContext, l);

        final JsonRequestExecutor requestExecutor = new JsonRequestExecutor();
        requestExecutor.url(url)
                .data(data)
                .listener(listener)
                .get();
    }


    /**
     * Returns without sending anything, and without calling l, when there is no stored user or
     * account. The response goes straight to l, and the local row is not changed here.
     */
    public final void unregist(final JsonResponseListener l) {

        final User user = getUser();
        if (CommonUtils.isNull(user)) {
            return;
        }
        if (CommonUtils.isNull(user.getAccount())) {
            return;
        }

        final String accountIdKey = AppSettings.getString(mContext, R.string.basis_account_id_key);
        final String userTokenKey = AppSettings.getString(mContext, R.string.basis_user_token_key);

        final Map<String, String> data = AsunaroUtils.buildApiParameterMap(mContext);
        // The stored account ID and user token identify the account to the server; unregist,
        // registInvitedId and sync all send this pair.
        data.put(accountIdKey, user.getAccount().getAccountId());
        data.put(userTokenKey, user.getAccount().getUserToken());

        final String rootUri = AppSettings.getString(mContext, R.string.basis_root_uri_key);
        final String url = ServerUriFactory.getString(rootUri, AppSettings.getString(mContext, R.string.basis_account_unreg));

        final JsonRequestExecutor requestExecutor = new JsonRequestExecutor();
        requestExecutor.url(url)
                .data(data)
                .listener(l)
                .get();
    }

    /**
     * Returns silently, like unregist, when no user or account is stored. Besides the ID and
     * token, it sends the invited ID and the stored modified date, formatted by
     * AsunaroDateUtis.getQueryDateString.
     */
    public final void registInvitedId(final String invitedId, final RegistInvitedIdResponseListener l) {

        final User user = getUser();
        if (CommonUtils.isNull(user)) {
            return;
        }
        if (CommonUtils.isNull(user.getAccount())) {
            return;
        }

        final String accountIdKey = AppSettings.getString(mContext, R.string.basis_account_id_key);
        final String userTokenKey = AppSettings.getString(mContext, R.string.basis_user_token_key);
        final String invitedIdKey = AppSettings.getString(mContext, R.string.basis_account_invitation_invited_id_key);
        final String modifiedKey = AppSettings.getString(mContext, R.string.basis_account_invitation_modified_key);

        final Map<String, String> data = AsunaroUtils.buildApiParameterMap(mContext);
        data.put(accountIdKey, user.getAccount().getAccountId());
        data.put(userTokenKey, user.getAccount().getUserToken());
        data.put(invitedIdKey, invitedId);
        data.put(modifiedKey, AsunaroDateUtis.getQueryDateString(user.getModified()));

        final String rootUri = AppSettings.getString(mContext, R.string.basis_root_uri_key);
        final String url = ServerUriFactory.getString(rootUri, AppSettings.getString(mContext, R.string.basis_account_invitation));

        // A failed result is sorted by its code. The registered code goes to onRegistered, the
        // unknown-invited-ID code goes to onUnknownInvitedId, and any other code becomes a
        // VolleyError carrying the node's text. None of these paths writes to the database.
        final JsonResponseListener listener = new JsonResponseListener() {

            @Override
            public void onResponse(final JSONObject response) {
                LOGGER.i("account invitation json", response);

                final AsunaroResultNode node = AsunaroResultNode.of(mContext, response);
                if (!node.isSuccess()) {
                    final String registeredCode =
                            AppSettings.getString(mContext, R.string.basis_account_invitation_registered_code);

                    final String unknownInvitedIdCode =
                            AppSettings.getString(mContext, R.string.basis_account_invitation_unknown_invited_id_code);
                    if (node.getCode().equals(registeredCode)) {
                        if (!CommonUtils.isNull(l)) {
                            l.onRegistered();
                        }
                        return;
                    }

                    if (node.getCode().equals(unknownInvitedIdCode)) {
                        if (!CommonUtils.isNull(l)) {
                            l.onUnknownInvitedId();
                        }
                        return;
                    }

                    if (!CommonUtils.isNull(l)) {
                        l.onErrorResponse(new VolleyError(node.toString()));
                    }
                    return;
                }

                // A separate accessor from getWritable performs the write; the finally block ends
                // its transaction and closes it.
                final UserAccessor userAccessor = UserAccessor.getWritable(mContext);
                userAccessor.beginTransaction();
                try {
                    // The row is read again when the response arrives rather than reusing the user
                    // captured before the request, then only its invited ID is changed before the
                    // row is rewritten.
                    final User userInfo = userAccessor.getUser();
                    userInfo.getAccount().setInvitedId(invitedId);
                    userAccessor.overwrite(userInfo);

                    // This is the outer accessor's creator accessor, not userAccessor's, so it
                    // sits outside the transaction begun on userAccessor.
                    mCreatorAccessor.overwrite(userInfo.getCreator());

                    // The transaction is marked successful before sync runs. sync starts while the
                    // transaction is still open; it reads the row through getUser and passes a
                    // null listener, so no callback reaches the caller from that request.
                    userAccessor.transactionSuccessful();

                    // 招待IDをセット後、同期
                    userAccessor.sync(null);
                } finally {
                    userAccessor.endTransaction();
                    userAccessor.close();
                }

                // The caller's onResponse receives the invitation response, and only after the
                // local rewrite has finished.
                if (!CommonUtils.isNull(l)) {
                    l.onResponse(response);
                }
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                LOGGER.e("onErrorResponse", Logger.Named.of("error", error));

                if (!CommonUtils.isNull(l)) {
                    l.onErrorResponse(error);
                }
            }
        };

        final JsonRequestExecutor requestExecutor = new JsonRequestExecutor();
        requestExecutor.url(url)
                .data(data)
                .listener(listener)
                .get();
    }

    /**
     * Requests the current account data with the stored ID and token. UserInfoResponseListener
     * then replaces the local row and creator data before notifying l. It sends nothing and
     * notifies nobody when no user or account is stored.
     */
    public final void sync(final JsonResponseListener l) {

        final User user = getUser();
        if (CommonUtils.isNull(user)) {
            return;
        }
        if (CommonUtils.isNull(user.getAccount())) {
            return;
        }

        final String accountIdKey = AppSettings.getString(mContext, R.string.basis_account_id_key);
        final String userTokenKey = AppSettings.getString(mContext, R.string.basis_user_token_key);

        final Map<String, String> data = AsunaroUtils.buildApiParameterMap(mContext);
        data.put(accountIdKey, user.getAccount().getAccountId());
        data.put(userTokenKey, user.getAccount().getUserToken());

        final String rootUri = AppSettings.getString(mContext, R.string.basis_root_uri_key);
        final String url = ServerUriFactory.getString(rootUri, AppSettings.getString(mContext, R.string.basis_account_get));

        final JsonResponseListener listener = new UserInfoResponseListener(mContext, l);

        final JsonRequestExecutor requestExecutor = new JsonRequestExecutor();
        requestExecutor.url(url)
                .data(data)
                .listener(listener)
                .get();
    }

    /**
     * Each call performs a full getUser read, including the point lookup and, for creators, the
     * creator lookup.
     */
    public final boolean hasAccount() {
        final User user = getUser();
        return !CommonUtils.isNull(user) && !CommonUtils.isNull(user.getAccount());
    }

    /**
     * No stored row counts as logged out.
     */
    public final boolean isLoggedIn() {
        final User user = getUser();
        return !CommonUtils.isNull(user) ? user.isLoggedIn() : false;
    }

    /**
     * Extends the plain listener with callbacks for two server result codes from registInvitedId.
     * onResponse fires only after the invited ID has been saved locally; onErrorResponse covers
     * network errors and any other failure code.
     */
    public static interface RegistInvitedIdResponseListener extends JsonResponseListener {
        public void onRegistered();

        public void onUnknownInvitedId();
    }

    /**
     * Creates its own writable user and creator accessors when it is constructed, which happens
     * when regist or sync builds the request, not when the response arrives.
     */
    private static class UserInfoResponseListener implements JsonResponseListener {

        private final Context mContext;
        private final JsonResponseListener mListener;
        private final UserAccessor mUserAccessor;
        private final CreatorAccessor mCreatorAccessor;

        public UserInfoResponseListener(final Context c, final JsonResponseListener l) {
            mContext = c;
            mListener = l;
            mUserAccessor = UserAccessor.getWritable(mContext);
            mCreatorAccessor = CreatorAccessor.getWritable(mContext);
        }

        @Override
        public void onResponse(final JSONObject json) {
            LOGGER.i("account json", json);

            final AsunaroResultNode resultNode = AsunaroResultNode.of(mContext, json);
            if (!resultNode.isSuccess()) {
                // On a failed result nothing is stored and mListener gets onErrorResponse.
                LOGGER.e(Logger.Named.of("error respaonse", resultNode));
                if (!CommonUtils.isNull(mListener)) {
                    mListener.onErrorResponse(new VolleyError(resultNode.toString()));
                }
                return;
            }

            // The whole response is parsed into a User, creator data included, and then replaces
            // the stored row.
            final User userInfo = User.of(mContext, json);


            // The user overwrite, which begins with deleteAll, and the creator overwrite run
            // between beginTransaction and endTransaction; an exception skips
            // transactionSuccessful, so neither table keeps a partial change.
            mUserAccessor.beginTransaction();
            try {
                mUserAccessor.overwrite(userInfo);
                mCreatorAccessor.overwrite(userInfo.getCreator());

                mUserAccessor.transactionSuccessful();
            } finally {
                mUserAccessor.endTransaction();
            }

            // The caller hears of success only after both overwrites are done, so it can read the
            // new data at once through getUser.
            if (!CommonUtils.isNull(mListener)) {
                mListener.onResponse(json);
            }
        }

        /**
         * Network errors are logged and forwarded unchanged; nothing is stored.
         */
        @Override
        public void onErrorResponse(final VolleyError error) {
            LOGGER.e("onErrorResponse", Logger.Named.of("error", error));
            if (!CommonUtils.isNull(mListener)) {
                mListener.onErrorResponse(error);
            }
        }
    }
}
