/*
 * Stores and reads the user's saved order address in a local SQLite table, kept as domestic
 * records (flag 0) and international records (flag 1). getWritable builds a usable accessor: it
 * binds the shared writable database and reads the table and column names from app settings. The
 * other methods depend on those fields, so an instance made only by the protected constructor has
 * no table or database. get chooses one of two configured queries and maps the first row to an
 * OrderAddress, while insert and delete write rows by flag. The nested helper keeps one open
 * helper per process and creates or rebuilds the table from configured SQL.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.AbstractDatabaseAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;

public class UserAddressInfoDao extends AbstractDatabaseAccessor {

    /**
     * アドレスの国内/国外
     * 0=国内, 1=国外
     *
     */
    public static enum DomesticFlag {
        DOMESTIC,
        INTERNATIONAL
    }

    /**
     * Synchronized on the class, so concurrent callers build their DAOs one at a time. Every
     * column name is looked up at runtime, so the configured SELECT statements must return columns
     * with exactly these names.
     */
    public static synchronized UserAddressInfoDao getWritable(Context context) {
        UserAddressInfoDao dao = new UserAddressInfoDao(context);

        // Every DAO shares the singleton helper's database. The first getWritableDatabase call may
        // create or upgrade the file, which runs onCreate or onUpgrade below.
        dao.mDatabase = UserAddressInfoDatabaseOpenHelper
                .getInstance(context).getWritableDatabase();
        dao.mTableName = AppSettings.getString(context,
                R.string.user_address, new Object[0]);
        dao.mDomesticFlagColumn = AppSettings.getString(context,
                R.string.user_address_column_domestic_flag, new Object[0]);
        dao.mGenderColumn = AppSettings.getString(context,
                R.string.user_address_column_gender, new Object[0]);
        dao.mNameColumn = AppSettings.getString(context,
                R.string.user_address_column_name, new Object[0]);
        dao.mNameKanaColumn = AppSettings.getString(context,
                R.string.user_address_column_name_kana, new Object[0]);
        dao.mCountryIdColumn = AppSettings.getString(context,
                R.string.user_address_column_country_id, new Object[0]);
        dao.mZipColumn = AppSettings.getString(context,
                R.string.user_address_column_zip, new Object[0]);
        dao.mPrefectureColumn = AppSettings.getString(context,
                R.string.user_address_column_prefecture, new Object[0]);
        dao.mCityColumn = AppSettings.getString(context,
                R.string.user_address_column_city, new Object[0]);
        dao.mAddressColumn = AppSettings.getString(context,
                R.string.user_address_column_address, new Object[0]);
        dao.mBuildingColumn = AppSettings.getString(context,
                R.string.user_address_column_building, new Object[0]);
        dao.mPhone0Column = AppSettings.getString(context,
                R.string.user_address_column_phone0, new Object[0]);
        dao.mPhone1Column = AppSettings.getString(context,
                R.string.user_address_column_phone1, new Object[0]);
        dao.mPhone2Column = AppSettings.getString(context,
                R.string.user_address_column_phone2, new Object[0]);
        dao.mEmailColumn = AppSettings.getString(context,
                R.string.user_address_column_email, new Object[0]);
        return dao;
    }

    /**
     * true reads through getJapan and false through getInternational. Either way the result is
     * null when the query returns no row.
     */
    public final OrderAddress get(boolean isDomestic) throws AppException {
        if (isDomestic) {
            return getJapan();
        } else {
            return getInternational();
        }
    }

    /**
     * Reads only the first row of the configured query and ignores any further rows. The SQL text
     * decides which records qualify.
     */
    private OrderAddress getJapan() throws AppException {
        String sql = AppSettings.getString(mContext,
                R.string.sqlite_user_address_sql_get_japan, new Object[0]);
        Cursor cursor = null;

        try {
            cursor = getDatabase().rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when a configured name is
                // missing from the result. That exception is not a SQLiteException, so it passes
                // the catch below unwrapped.
                int nameColumn = cursor.getColumnIndexOrThrow(mNameColumn);
                int nameKanaColumn = cursor.getColumnIndexOrThrow(mNameKanaColumn);
                int zipColumn = cursor.getColumnIndexOrThrow(mZipColumn);
                int prefectureColumn = cursor.getColumnIndexOrThrow(mPrefectureColumn);
                int cityColumn = cursor.getColumnIndexOrThrow(mCityColumn);
                int addressColumn = cursor.getColumnIndexOrThrow(mAddressColumn);
                int buildingColumn = cursor.getColumnIndexOrThrow(mBuildingColumn);
                int phone0Column = cursor.getColumnIndexOrThrow(mPhone0Column);
                int phone1Column = cursor.getColumnIndexOrThrow(mPhone1Column);
                int phone2Column = cursor.getColumnIndexOrThrow(mPhone2Column);
                int emailColumn = cursor.getColumnIndexOrThrow(mEmailColumn);

                OrderAddress orderAddress = new OrderAddress();
                orderAddress.setName(cursor.getString(nameColumn));
                orderAddress.setNameKana(cursor.getString(nameKanaColumn));
                orderAddress.setZip(cursor.getString(zipColumn));
                // Prefecture, city, street address and building map to address1 through address4
                // in that order. insert writes them back with the same mapping, so a saved address
                // round-trips part for part.
                orderAddress.setAddress1(cursor.getString(prefectureColumn));
                orderAddress.setAddress2(cursor.getString(cityColumn));
                orderAddress.setAddress3(cursor.getString(addressColumn));
                orderAddress.setAddress4(cursor.getString(buildingColumn));
                orderAddress.setPhone0(cursor.getString(phone0Column));
                orderAddress.setPhone1(cursor.getString(phone1Column));
                orderAddress.setPhone2(cursor.getString(phone2Column));
                orderAddress.setEmail(cursor.getString(emailColumn));
                return orderAddress;
            }

            // An empty result gives null rather than an exception, so callers must check for null
            // before using the address.
            return null;
        }
        catch (SQLiteException e) {
            // SQLite failures are rethrown as E030701. The finally block still closes the cursor.
            throw new AppException(ErrorCode.E030701, e);
        }
        finally {
            // cursor is still null if rawQuery itself threw, and this check keeps the finally
            // block from dereferencing it.
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike getJapan, this reads gender and country id. It skips kana, building and the second
     * and third phone columns.
     */
    private OrderAddress getInternational() throws AppException {
        String sql = AppSettings.getString(mContext,
                R.string.sqlite_user_address_sql_get_international, new Object[0]);
        Cursor cursor = null;

        try {
            cursor = getDatabase().rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                int genderColumn = cursor.getColumnIndexOrThrow(mGenderColumn);
                int nameColumn = cursor.getColumnIndexOrThrow(mNameColumn);
                int zipColumn = cursor.getColumnIndexOrThrow(mZipColumn);
                int countryIdColumn = cursor.getColumnIndexOrThrow(mCountryIdColumn);
                // International records reuse the prefecture and city columns for address1 and
                // address2. The local names cityColumn and stateColumn refer to the values stored
                // there, matching how insert writes address1 and address2.
                int cityColumn = cursor.getColumnIndexOrThrow(mPrefectureColumn);
                int stateColumn = cursor.getColumnIndexOrThrow(mCityColumn);
                int streetLineColumn = cursor.getColumnIndexOrThrow(mAddressColumn);
                int phoneColumn = cursor.getColumnIndexOrThrow(mPhone0Column);
                int emailColumn = cursor.getColumnIndexOrThrow(mEmailColumn);

                OrderAddress orderAddress = new OrderAddress();
                orderAddress.setGender(cursor.getInt(genderColumn));
                orderAddress.setName(cursor.getString(nameColumn));
                orderAddress.setZip(cursor.getString(zipColumn));
                OrderCountry orderCountry = new OrderCountry();
                orderCountry.setCountryId(cursor.getLong(countryIdColumn));
                // Marks the country as non-domestic with 1, the same value insert and delete use
                // for INTERNATIONAL.
                orderCountry.setDomesticFlag(1);
                orderAddress.setOrderCountry(orderCountry);
                orderAddress.setAddress1(cursor.getString(cityColumn));
                orderAddress.setAddress2(cursor.getString(stateColumn));
                orderAddress.setAddress3(cursor.getString(streetLineColumn));
                orderAddress.setPhone0(cursor.getString(phoneColumn));
                orderAddress.setEmail(cursor.getString(emailColumn));
                return orderAddress;
            }

            return null;
        }
        catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030703, e);
        }
        finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    public final long delete(DomesticFlag domesticFlag) {
        // DOMESTIC maps to 0 and anything else maps to 1, including null. For example,
        // delete(INTERNATIONAL) removes rows where domestic_flag = 1. The returned row count is
        // widened to long.
        int flag = domesticFlag == DomesticFlag.DOMESTIC ? 0 : 1;
        return getDatabase().delete(getTableName(), "domestic_flag = " + flag, null);
    }

    /**
     * Adds a row without removing an existing one for the same flag. The get queries then read
     * only the first row they return.
     */
    public final void insert(OrderAddress orderAddress,
            DomesticFlag domesticFlag) throws AppException {
        ContentValues values = new ContentValues();

        // Uses the same 0/1 mapping as delete, so a null flag is stored as 1.
        values.put(mDomesticFlagColumn, domesticFlag == DomesticFlag.DOMESTIC ? 0 : 1);

        // Optional fields (gender, kana, address2, address4, phone1, phone2) are added only when
        // non-null. When they are left out, the column takes whatever the table's create SQL gives
        // it.
        if (!CommonUtils.isNull(orderAddress.getGender())) {
            values.put(mGenderColumn, orderAddress.getGender());
        }

        values.put(mNameColumn, orderAddress.getName());

        if (!CommonUtils.isNull(orderAddress.getNameKana())) {
            values.put(mNameKanaColumn, orderAddress.getNameKana());
        }

        // getOrderCountry() must be set. A null country throws NullPointerException here, before
        // anything is written.
        values.put(mCountryIdColumn, orderAddress.getOrderCountry().getCountryId());
        values.put(mZipColumn, orderAddress.getZip());
        values.put(mPrefectureColumn, orderAddress.getAddress1());

        if (!CommonUtils.isNull(orderAddress.getAddress2())) {
            values.put(mCityColumn, orderAddress.getAddress2());
        }

        values.put(mAddressColumn, orderAddress.getAddress3());

        if (!CommonUtils.isNull(orderAddress.getAddress4())) {
            values.put(mBuildingColumn, orderAddress.getAddress4());
        }

        values.put(mPhone0Column, orderAddress.getPhone0());

        if (!CommonUtils.isNull(orderAddress.getPhone1())) {
            values.put(mPhone1Column, orderAddress.getPhone1());
        }

        if (!CommonUtils.isNull(orderAddress.getPhone2())) {
            values.put(mPhone2Column, orderAddress.getPhone2());
        }

        values.put(mEmailColumn, orderAddress.getEmail());

        try {
            // Failures surfacing as SQLiteException are rethrown with E030702. Validation of the
            // values is left to the table's constraints.
            insertOrThrow(values);
        }
        catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030702, e);
        }
    }

    /**
     * These fields are assigned only in getWritable. The column-name fields hold names taken from
     * settings, not data values.
     */
    private String mTableName;
    private SQLiteDatabase mDatabase;
    private String mDomesticFlagColumn;
    private String mGenderColumn;
    private String mCountryIdColumn;
    private String mNameColumn;
    private String mNameKanaColumn;
    private String mZipColumn;
    private String mPrefectureColumn;
    private String mCityColumn;
    private String mAddressColumn;
    private String mBuildingColumn;
    private String mPhone0Column;
    private String mPhone1Column;
    private String mPhone2Column;
    private String mEmailColumn;

    /**
     * The constructor is protected so instances come through getWritable, which fills in the
     * fields this constructor leaves null.
     */
    protected UserAddressInfoDao(Context appContext) {
        super(appContext);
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
     * Holds one SQLiteOpenHelper for the process, with the database name and schema version taken
     * from settings.
     */
    private static final class UserAddressInfoDatabaseOpenHelper extends SQLiteOpenHelper {

        /**
         * Lazy singleton guarded by the class lock. The context from the first call is kept for
         * the life of the process, and later calls ignore their argument.
         */
        public static synchronized UserAddressInfoDatabaseOpenHelper getInstance(Context appContext) {
            if (!CommonUtils.isNull(sInstance)) {
                return sInstance;
            }

            String name = AppSettings.getString(appContext,
                    R.string.user_address_database_name, new Object[0]);
            int version = AppSettings.getInteger(appContext,
                    R.integer.user_address_database_version);
            sInstance = new UserAddressInfoDatabaseOpenHelper(appContext, name, version);
            return sInstance;
        }

        private UserAddressInfoDatabaseOpenHelper(Context appContext,
                String name, int version) {
            super(appContext, name, null, version);
            mContext = appContext;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            execSQL(db, R.string.sqlite_user_address_sql_create);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Crossing version 2 or 3 drops and recreates the table, so saved addresses are lost.
            // From version 1 to 3 only the first branch runs, and from 2 to 3 only the second. Any
            // other step, such as 3 to 4, leaves the table as it is.
            if (oldVersion < 2 && 2 <= newVersion) {
                execSQL(db, R.string.sqlite_user_address_sql_drop);
                execSQL(db, R.string.sqlite_user_address_sql_create);
            }
            else if (oldVersion < 3 && 3 <= newVersion) {
                execSQL(db, R.string.sqlite_user_address_sql_drop);
                execSQL(db, R.string.sqlite_user_address_sql_create);
            }
        }

        /**
         * Resolves the SQL text from settings by resource id and logs it before running it.
         */
        private void execSQL(SQLiteDatabase db, int sqlStringId) {
            String sql = AppSettings.getString(mContext, sqlStringId, new Object[0]);
            LOGGER.i(Logger.Named.of("exec sql", sql));
            db.execSQL(sql);
        }

        private final Context mContext;
        private static UserAddressInfoDatabaseOpenHelper sInstance = null;
    }

    private static final Logger LOGGER = Logger.getLogger(UserAddressInfoDao.class, false);
}
