/*
 * Opens and migrates the library's SQLite database as a process-wide singleton. getInstance builds
 * the helper once, taking the database name and version from app resources. Android then calls
 * onCreate for a new database or onUpgrade when the stored version is older. Both methods run SQL
 * that execSQL and bulkExecSQL load from string or string-array resources and log before
 * executing. A new table therefore needs its resource added to onCreate and to a new version step
 * in onUpgrade.
 */
package jp.co.lorvevio.android.lib.asunaro.app.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * asunaroデータベース接続ヘルパー
 */
public final class AsunaroDatabaseOpenHelper extends SQLiteOpenHelper {

    /** logger */
    private static final Logger logger = Logger.getLogger(AsunaroDatabaseOpenHelper.class, false);

    /** instance */
    private static AsunaroDatabaseOpenHelper sInstance = null;

    /** コンテキスト */
    private final Context mContext;

    /**
     * インスタンス生成
     * @param aContext コンテキスト
     * @return ヘルパー
     */
    public static synchronized AsunaroDatabaseOpenHelper getInstance(final Context aContext) {
        // Once an instance exists, later calls return it and ignore the context passed in.
        if (! CommonUtils.isNull(sInstance)) {
            return sInstance;
        }

        final String name = AppSettings.getString(aContext, R.string.asunaro_database_name);
        final int version = AppSettings.getInteger(aContext, R.integer.asunaro_database_version);

        // The first caller's context is kept in mContext for as long as the static instance lives.
        // All later SQL resource lookups go through that context.
        sInstance = new AsunaroDatabaseOpenHelper(aContext, name, version);

        return sInstance;
    }

    /**
     * コンストラクタ.
     * @param aContext コンテキスト
     * @param aName データベース名
     * @param aVersion バージョン
     */
    private AsunaroDatabaseOpenHelper(final Context aContext, final String aName, final int aVersion) {
        super(aContext, aName, null, aVersion);

        mContext = aContext;
    }

    /**
     * All thirteen create statements run here. No alter resources run on this path, so each create
     * resource has to describe the newest schema.
     */
    @Override
    public void onCreate(final SQLiteDatabase aDatabase) {
        execSQL(aDatabase, R.string.information_sql_create);
        execSQL(aDatabase, R.string.cached_server_root_uri_sql_create);
        execSQL(aDatabase, R.string.last_sync_date_sql_create);
        execSQL(aDatabase, R.string.user_sql_create);
        execSQL(aDatabase, R.string.point_sql_create);
        execSQL(aDatabase, R.string.point_queue_sql_create);
        execSQL(aDatabase, R.string.counter_sql_create);
        execSQL(aDatabase, R.string.introduce_sql_create);
        execSQL(aDatabase, R.string.request_queue_sql_create);
        execSQL(aDatabase, R.string.order_country_sql_create);
        execSQL(aDatabase, R.string.creator_sql_create);
        execSQL(aDatabase, R.string.royalty_payment_sql_create);
        execSQL(aDatabase, R.string.promotion_sql_create);
    }

    /**
     * Each block runs when the old version is below its step and the new version is at or above
     * it. An upgrade from 1 to 7 runs all six steps in order, while 4 to 6 runs only steps 5 and
     * 6. Steps must stay in ascending order, because later alters assume the earlier tables exist.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase aDatabase, final int aOldVersion, final int aNewVersion) {

        if (aOldVersion < 2 && 2 <= aNewVersion) {
            execSQL(aDatabase, R.string.user_sql_create);
            execSQL(aDatabase, R.string.point_sql_create);
            execSQL(aDatabase, R.string.point_queue_sql_create);
            execSQL(aDatabase, R.string.counter_sql_create);
            execSQL(aDatabase, R.string.introduce_sql_create);
            execSQL(aDatabase, R.string.request_queue_sql_create);
        }

        if (aOldVersion < 3 && 3 <= aNewVersion) {
            bulkExecSQL(aDatabase, R.array.user_sql_alter_v3);
        }

        if (aOldVersion < 4 && 4 <= aNewVersion) {
            execSQL(aDatabase, R.string.order_country_sql_create);
        }

        if (aOldVersion < 5 && 5 <= aNewVersion) {
            execSQL(aDatabase, R.string.user_sql_alter_v5);
            execSQL(aDatabase, R.string.creator_sql_create);
            execSQL(aDatabase, R.string.royalty_payment_sql_create);
        }

        if (aOldVersion < 6 && 6 <= aNewVersion) {
            execSQL(aDatabase, R.string.promotion_sql_create);
        }

        if (aOldVersion < 7 && 7 <= aNewVersion) {
            bulkExecSQL(aDatabase, R.array.information_sql_alter_v7);
        }
    }

    /**
     * SQL実行
     * @param aDatabase SQLiteデータベース
     * @param aResId SQLのリソースID
     */
    private void execSQL(final SQLiteDatabase aDatabase, final int aResId) {
        // The SQL text itself is a resource, so the statements can change without a code change.
        final String sql = AppSettings.getString(mContext, aResId);
        logger.i(Logger.Named.of("exec sql", sql));
        aDatabase.execSQL(sql);
    }

    /**
     * バルクSQL実行
     * @param aDatabase SQLiteデータベース
     * @param aResId SQLのリソースID
     */
    private void bulkExecSQL(final SQLiteDatabase aDatabase, final int aResId) {
        // Statements run one by one in array order; an empty array runs nothing.
        final String[] sqls = AppSettings.getStringArray(mContext, aResId);
        for (String sql : sqls) {
            logger.i(Logger.Named.of("exec sql", sql));
            aDatabase.execSQL(sql);
        }
    }
}
