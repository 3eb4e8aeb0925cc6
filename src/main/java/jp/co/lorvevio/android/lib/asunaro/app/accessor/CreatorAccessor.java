/*
 * Keeps one creator record in a local SQLite table and registers the creator with a server in two
 * steps. getWritable binds an accessor to the shared writable database and reads the table and
 * column names from settings, and insert, update, overwrite and getCreator map Creator fields onto
 * those columns. firstRegistrationCreator and finalRegistrationCreator each read the stored
 * account through UserAccessor, build a parameter map holding the account id and user token, post
 * it to a path taken from settings, and report the result through a listener callback. The first
 * step sends the creator's fields. The second sends a code and tells an invalid-code reply apart
 * from other failures.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.AsunaroDatabaseOpenHelper;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Creator;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

import org.json.JSONObject;

/**
 * Creatorテーブルにアクセスするためのアクセサ。
 *
 */
public class CreatorAccessor extends AbstractDatabaseAccessor {

    /**
     * ロガー。
     */
    private static final Logger logger = Logger.getLogger(CreatorAccessor.class, false);

    /**
     * データベースオブジェクト。
     */
    private SQLiteDatabase mDatabase;

    /**
     * テーブル名。
     */
    private String mTableName;

    /**
     * カラム名：名前。
     */
    private String mNameColumn;

    /**
     * カラム名：メールアドレス。
     */
    private String mEmailColumn;

    /**
     * カラム名：送金。
     */
    private String mRemittanceColumn;

    /**
     * カラム名：国ID。
     */
    private String mCountryIdColumn;

    /**
     * カラム名：パス。
     */
    private String mPassColumn;


    /**
     * 書き込み可能なインスタンスを生成します。
     *
     * @param context コンテキスト
     *
     * @return インスタンス
     */
    public synchronized static CreatorAccessor getWritable(Context context) {

        // The constructor only stores the context, so every field below must be set here before
        // the accessor is used; getTableName and each column-based method read them.
        CreatorAccessor accessor = new CreatorAccessor(context);
        // getDatabase returns this handle.
        accessor.mDatabase = AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();

        // Table and column names are resources read through AppSettings rather than constants, so
        // every ContentValues key and cursor lookup in this class follows whatever names those
        // resources hold.
        accessor.mTableName = AppSettings.getString(context, R.string.creator);
        accessor.mNameColumn = AppSettings.getString(context, R.string.creator_column_name);
        accessor.mEmailColumn = AppSettings.getString(context, R.string.creator_column_email);
        accessor.mRemittanceColumn = AppSettings.getString(context, R.string.creator_column_remittance);
        accessor.mCountryIdColumn = AppSettings.getString(context, R.string.creator_column_country_id);
        accessor.mPassColumn = AppSettings.getString(context, R.string.creator_column_pass);

        return accessor;
    }

    /**
     * インスタンスの生成を許可しないコンストラクタ。
     */
    protected CreatorAccessor(Context context) {
        // Protected so instances come from getWritable, which fills in the database and names; an
        // instance built only through this constructor has them all null.
        super(context);
    }

    /* (非 Javadoc)
     * @see jp.co.lorvevio.android.lib.asunaro.app.accessor.AbstractDatabaseAccessor#getTableName()
     */
    @Override
    public final String getTableName() {
        return mTableName;
    }

    /* (非 Javadoc)
     * @see jp.co.lorvevio.android.lib.asunaro.app.accessor.AbstractDatabaseAccessor#getDatabase()
     */
    @Override
    public final SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * クリエイターを新規作成します。
     *
     * @param creator クリエイター
     *
     * @return 登録件数
     */
    public final long insert(Creator creator) {

        // Each of the five columns gets the matching Creator getter; remittance and country id are
        // numbers and are read back with getInt in getCreator.
        ContentValues values = new ContentValues();
        values.put(mNameColumn, creator.getName());
        values.put(mEmailColumn, creator.getEmail());
        values.put(mRemittanceColumn, creator.getRemittance());
        values.put(mCountryIdColumn, creator.getCountryId());
        values.put(mPassColumn, creator.getPass());

        // Returns the value of the base class insertOrThrow, which the Javadoc calls the
        // registration count.
        return insertOrThrow(values);
    }

    /**
     * クリエイターを更新します。
     *
     * @param creator クリエイター
     *
     * @return 登録件数
     */
    public final long update(Creator creator) {

        ContentValues values = new ContentValues();
        values.put(mNameColumn, creator.getName());
        values.put(mEmailColumn, creator.getEmail());
        values.put(mRemittanceColumn, creator.getRemittance());
        values.put(mCountryIdColumn, creator.getCountryId());
        values.put(mPassColumn, creator.getPass());

        // A null where-clause and null arguments make the update apply to every row, which fits
        // the single-row layout that overwrite keeps.
        return updateOrThrow(values, null, null);
    }

    /**
     * クリエイターを新規作成します。
     * 既にクリエイター情報が登録されている場合には、1レコードのみ保持する形で上書きします。
     *
     * @param creator クリエイター
     *
     * @return 登録件数
     */
    public final long overwrite(Creator creator) {

        // Deletion runs first whatever the argument is, so overwrite(null) empties the table and
        // returns 0, while a non-null creator leaves just the newly inserted row.
        deleteAll();
        return CommonUtils.isNull(creator) ? 0 : insert(creator);
    }


    /**
     * クリエイター情報を削除します。
     */
    public final void delete() {

        // Removes every row, the same step overwrite performs before inserting.
        deleteAll();
    }

    /**
     * クリエイター情報を取得します。
     *
     * @return クリエイター (存在しない場合は null)
     */
    public final Creator getCreator() {

        Cursor c = null;

        try {

            // Only the first row the cursor yields is read; an empty table gives null, and with
            // the single-row layout from overwrite there is no other row to pick.
            c = findAll();
            if (!c.moveToNext()) {
                return null;
            }

            // getColumnIndexOrThrow throws IllegalArgumentException if a configured column name is
            // missing from the result, instead of returning -1.
            int nameIndex = c.getColumnIndexOrThrow(mNameColumn);
            int emailIndex = c.getColumnIndexOrThrow(mEmailColumn);
            int remittanceIndex = c.getColumnIndexOrThrow(mRemittanceColumn);
            int countryIndex = c.getColumnIndexOrThrow(mCountryIdColumn);
            int passIndex = c.getColumnIndexOrThrow(mPassColumn);

            Creator creator = new Creator();
            creator.setName(c.getString(nameIndex));
            creator.setEmail(c.getString(emailIndex));
            creator.setRemittance(c.getInt(remittanceIndex));
            creator.setCountryId(c.getInt(countryIndex));
            creator.setPass(c.getString(passIndex));

            return creator;

        } finally {

            // Runs on every exit, including the early null return; c is still null only when
            // findAll itself threw.
            if (!CommonUtils.isNull(c)) {
                c.close();
            }
        }
    }

    /**
     * 初回クリエイター登録のリスナ。
     *
     */
    public interface FirstRegistrationListener {

        /**
         * 初回登録が成功した場合に呼び出されます。
         */
        public void onSuccess();

        /**
         * 初回登録が失敗した場合に呼び出されます。
         */
        public void onFailed();

    }

    /**
     * クリエイター情報を初回登録します。
     *
     * @param listener リスナ
     * @param creator クリエイター
     */
    public final void firstRegistrationCreator(final FirstRegistrationListener listener, final Creator creator) {

        // The account is read first and the UserAccessor is closed in finally before the request
        // is built, so the database accessor is not held open while the server replies.
        UserAccessor accessor = UserAccessor.getWritable(mContext);
        Account account;
        try {
            if (!accessor.hasAccount()) {
                // With no stored account the method returns without calling onSuccess or onFailed,
                // so a caller waiting on the listener gets no callback at all.
                return;
            }
            account = accessor.getUser().getAccount();
        } finally {
            accessor.close();
        }

        String rootUri = AppSettings.getString(mContext, R.string.basis_root_uri_key);
        String path = AppSettings.getString(mContext, R.string.basis_creator_first_registration);

        JsonRequestExecutor executor = new JsonRequestExecutor();
        // The chain sets the URL, the parameters and the callbacks, and post at its end issues the
        // request; the outcome arrives only through the anonymous listener.
        executor.url(ServerUriFactory.getString(rootUri, path))
                .data(getFirstRequestParamMap(account, creator))
                .listener(new JsonResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {

                        logger.i("first registration get json", response);
                        // A reply that parses as JSON can still carry a failure result, so
                        // AsunaroResultNode is checked and only a success result reaches
                        // onSuccess.
                        AsunaroResultNode result = AsunaroResultNode.of(mContext, response);
                        if (!result.isSuccess()) {
                            logger.e(Logger.Named.of("error response on first registration", result));
                            listener.onFailed();
                            return;
                        }

                        listener.onSuccess();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Volley errors also end in onFailed, so this listener cannot tell them
                        // apart from a failure result sent by the server.
                        logger.e("onErrorResponse", Logger.Named.of("error", error));
                        listener.onFailed();
                    }
                })
                .post();
    }

    /**
     * 初回登録リクエストパラーメータマップを作成します。
     *
     * @param account アカウント
     * @param creator クリエイター
     *
     * @return パラーメータマップ
     */
    private LinkedHashMap<String, String> getFirstRequestParamMap(Account account, Creator creator) {

        // LinkedHashMap keeps insertion order: the common API parameters come first, then the
        // account and creator entries in the order put below.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.putAll(AsunaroUtils.buildApiParameterMap(mContext));

        map.put(getString(R.string.basis_account_id_key), account.getAccountId());
        map.put(getString(R.string.basis_user_token_key), account.getUserToken());
        // The creator info node key is sent with an empty value beside the individual field keys.
        map.put(getString(R.string.basis_creator_first_registration_creator_info_node_key), "");
        map.put(getString(R.string.basis_creator_first_registration_creator_name_key), creator.getName());
        map.put(getString(R.string.basis_creator_first_registration_email_key), creator.getEmail());
        // Numbers are sent as decimal strings, for example a remittance of 1 becomes "1".
        map.put(getString(R.string.basis_creator_first_registration_remittance_key), String.valueOf(creator.getRemittance()));
        map.put(getString(R.string.basis_creator_first_registration_remittance_key), String.valueOf(creator.getRemittance()));
        map.put(getString(R.string.basis_creator_first_registration_country_id_key), String.valueOf(creator.getCountryId()));

        return map;
    }

    /**
     * 最終クリエイター登録のリスナ。
     *
     */
    public interface FinalRegistrationListener {

        /**
         * 登録が成功した場合に呼び出されます。
         */
        public void onSuccess();

        /**
         * 不正なコードが指定された場合に呼び出されます。
         */
        public void onInvalidCode();

        /**
         * 登録が失敗した場合に呼び出されます。
         *
         * @param networkError ネットワークエラーの場合 true
         */
        public void onFailed(boolean networkError);

    }

    /**
     * クリエイター情報を最終登録します。
     *
     * @param listener リスナ
     * @param code コード
     */
    public final void finalRegistrationCreator(final FinalRegistrationListener listener, String code) {

        // The account lookup matches firstRegistrationCreator, including the silent return with no
        // listener callback when no account is stored.
        UserAccessor accessor = UserAccessor.getWritable(mContext);
        Account account;
        try {
            if (!accessor.hasAccount()) {
                return;
            }
            account = accessor.getUser().getAccount();
        } finally {
            accessor.close();
        }

        Map<String, String> map = AsunaroUtils.buildApiParameterMap(mContext);
        map.put(getString(R.string.basis_account_id_key), account.getAccountId());
        map.put(getString(R.string.basis_user_token_key), account.getUserToken());
        // Only the code is added beside the account id and user token; the creator's fields are
        // not sent again in this step.
        map.put(getString(R.string.basis_creator_final_registration_params_key), code);

        String rootUri = AppSettings.getString(mContext, R.string.basis_root_uri_key);
        String path = AppSettings.getString(mContext, R.string.basis_creator_final_registration);

        JsonRequestExecutor executor = new JsonRequestExecutor();
        executor.url(ServerUriFactory.getString(rootUri, path))
                .data(map)
                .listener(new JsonResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {

                        logger.i("first registration get json", response);
                        AsunaroResultNode result = AsunaroResultNode.of(mContext, response);
                        if (result.isSuccess()) {
                            listener.onSuccess();
                            return;
                        }

                        logger.e(Logger.Named.of("error response on first registration", result));
                        // A failure result whose code is "344" goes to onInvalidCode; any other
                        // failure result goes to onFailed(false), meaning the server replied but
                        // did not succeed.
                        if ("344".equals(result.getCode())) {
                            listener.onInvalidCode();
                            return;
                        }

                        listener.onFailed(false);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        logger.e("onErrorResponse", Logger.Named.of("error", error));
                        // true marks a Volley error, where no usable server reply arrived, as a
                        // network error, in contrast to the false passed for failure results.
                        listener.onFailed(true);
                    }
                })
                .post();
    }

    /**
     * 文字列を取得します。
     *
     * @param id ID
     */
    private String getString(int id) {
        // Shorthand for reading a resource string through AppSettings with this accessor's
        // context.
        return AppSettings.getString(mContext, id);
    }

}
