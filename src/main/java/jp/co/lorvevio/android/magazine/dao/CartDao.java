/*
 * Keeps shopping-cart entries in a local SQLite table and reads them back as Cart objects. A
 * single process-wide open helper creates the table from resource SQL and upgrades it version by
 * version. getWritable builds a new DAO on each call, attaches the helper's writable database and
 * resolves the table and column names from resources; every other method relies on those fields,
 * which the constructor alone leaves unset. Writes go through the base accessor's insert, update
 * and delete helpers, matched on print book ID, and SQLite errors are wrapped in AppException
 * codes. Reads run resource SQL through getData, some with the current time in epoch milliseconds
 * as the bind argument, and the normal and high lists then filter by the print product's color
 * mode.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.AbstractDatabaseAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.vo.Cart;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;

/**
 * カートDAO.
 */
public class CartDao extends AbstractDatabaseAccessor {
    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(CartDao.class, false);

    /** データベースオブジェクト */
    private SQLiteDatabase mDatabase;

    /** テーブル名 */
    private String mTableName;

    /** IDカラム */
    private String mIdColumn;

    /** 表題カラム */
    private String mTitleColumn;

    /** 印刷本IDカラム */
    private String mPrintBookIdColumn;

    /** テンプレートIDカラム */
    private String mTemplateIdColumn;

    /** 雑誌IDカラム */
    private String mMagazineIdColumn;

    /** 印刷商品IDカラム */
    private String mPrintProductIdColumn;

    /** 印刷商品名カラム */
    private String mPrintProductLabelColumn;

    /** 価格カラム */
    private String mPriceColumn;

    /** 数量カラム */
    private String mQtyColumn;

    /** アップロード日カラム */
    private String mUploadDateColumn;

    /** 最終更新日カラム */
    private String mModifiedDateColumn;

    /** 有効期限カラム */
    private String mExpireDateColumn;

    /** プレビューIDカラム */
    private String mPreviewIdColumn;

    /** オリジナルフラグカラム */
    private String mOriginalFlagColumn;

    /** ロイヤリティIDカラム */
    private String mRoyaltyIdColumn;

    /** ロイヤリティカラム */
    private String mRoyaltyColumn;

    /**
     * SQLiteOpenHelper.
     */
    private static final class CartDatabaseOpenHelper extends SQLiteOpenHelper {

        /** コンテキスト */
        private final Context mContext;

        /** インスタンス */
        private static CartDatabaseOpenHelper sInstance;

        /** インスタンスを取得する */
        public static synchronized CartDatabaseOpenHelper getInstance(Context context) {
            // インスタンスがnullの場合は生成する
            if (CommonUtils.isNull(sInstance)) {
                // The database name and version are read only on the first call; later calls
                // return the cached helper.
                String databaseName = AppSettings.getString(context, R.string.cart_contents_database_name);
                int databaseVersion = AppSettings.getInteger(context, R.integer.cart_contents_database_version);
                // The helper keeps the context from the first call, and contexts passed later are
                // ignored.
                sInstance = new CartDatabaseOpenHelper(context, databaseName, databaseVersion);
            }

            // シングルトンインスタンスを返却する
            return sInstance;
        }

        /**
         * コンストラクタ.
         */
        private CartDatabaseOpenHelper(Context context, String databaseName, int databaseVersion) {
            // A null cursor factory makes SQLite use its default cursors.
            super(context, databaseName, null, databaseVersion);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install gets the latest schema straight from the create SQL, and onUpgrade
            // does not run.
            execSQL(db, R.string.cart_contents_sql_create);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int nextVersion) {
            // Each block runs when the upgrade crosses its version. A jump from 1 to 4 runs the
            // version 2 alter SQL and then the drop-then-create pair twice, while 3 to 4 runs only
            // the last block.
            if ((oldVersion < 2) && (2 <= nextVersion)) {
                execSQL(db, R.string.sqlite_cart_contents_sql_alter_ver2);
            }
            if ((oldVersion < 3) && (3 <= nextVersion)) {
                execSQL(db, R.string.sqlite_cart_contents_sql_drop);
                execSQL(db, R.string.cart_contents_sql_create);
            }
            if ((oldVersion < 4) && (4 <= nextVersion)) {
                execSQL(db, R.string.sqlite_cart_contents_sql_drop);
                execSQL(db, R.string.cart_contents_sql_create);
            }
        }

        /**
         * SQL実行.
         */
        private void execSQL(SQLiteDatabase db, int labelId) {
            // The SQL text is looked up by resource ID and logged before it is executed.
            String sql = AppSettings.getString(mContext, labelId);
            LOGGER.i(Logger.Named.of("exec sql", sql));
            db.execSQL(sql);
        }
    }

    /**
     * 書き込み可能インスタンス取得.
     *
     * @return 書き込み可能インスタンス
     */
    public static synchronized CartDao getWritable(Context context) {
        // A new DAO is made per call; only the helper and its database object are shared between
        // instances.
        CartDao instance = new CartDao(context);

        // データベースオブジェクトを取得する
        instance.mDatabase =
                CartDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        // The column names come from resources and are later passed to getColumnIndex. A name that
        // is missing from a query's result gives index -1.
        instance.mTableName = AppSettings.getString(context, R.string.cart_contents);
        instance.mIdColumn = AppSettings.getString(context, R.string.cart_contents_column_id);
        instance.mTitleColumn = AppSettings.getString(context, R.string.cart_contents_column_title);
        instance.mPrintBookIdColumn = AppSettings.getString(context, R.string.cart_contents_column_print_book_id);
        instance.mTemplateIdColumn = AppSettings.getString(context, R.string.cart_contents_column_template_id);
        instance.mMagazineIdColumn = AppSettings.getString(context, R.string.cart_contents_column_magazine_id);
        instance.mPrintProductIdColumn = AppSettings.getString(context, R.string.cart_contents_column_print_product_id);
        instance.mPrintProductLabelColumn = AppSettings.getString(context, R.string.cart_contents_column_print_product_label);
        instance.mPriceColumn = AppSettings.getString(context, R.string.cart_contents_column_price);
        instance.mQtyColumn = AppSettings.getString(context, R.string.cart_contents_column_qty);
        instance.mUploadDateColumn = AppSettings.getString(context, R.string.cart_contents_column_upload_date);
        instance.mModifiedDateColumn = AppSettings.getString(context, R.string.cart_contents_column_modified_date);
        instance.mExpireDateColumn = AppSettings.getString(context, R.string.cart_contents_column_expire_date);
        instance.mPreviewIdColumn = AppSettings.getString(context, R.string.cart_contents_column_preview_id);
        instance.mOriginalFlagColumn = AppSettings.getString(context, R.string.cart_contents_column_original_flag);
        instance.mRoyaltyIdColumn = AppSettings.getString(context, R.string.cart_contents_column_royalty_id);
        instance.mRoyaltyColumn = AppSettings.getString(context, R.string.cart_contents_column_royalty);

        return instance;
    }

    /**
     * カート内容を登録する.
     *
     * @param vo カートVO
     * @throws AppException 例外
     */
    final public void insert(Cart vo) throws AppException {
        // Every mapped column except the ID column is written, so the ID is not taken from the VO.
        ContentValues contentValues = getContentValues(vo);
        try {
            // An insert failure surfaces as SQLiteException and is rethrown with code E030201.
            insertOrThrow(contentValues);
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030201, e);
        }
    }

    /**
     * カート内容を変更する.
     *
     * @param vo カートVO
     * @return 変更件数
     * @throws AppException 例外
     */
    final public long update(Cart vo) throws AppException {
        // This stamps the caller's VO with the current time before its values are built, so the
        // passed object is changed as a side effect.
        vo.setModifiedDate(new Date());

        ContentValues contentValues = getContentValues(vo);

        // 変更対象の絞り込み用の条件句と引数
        String clause = mPrintBookIdColumn + " = ?";
        // Rows are matched by print book ID rather than by ID, so every row sharing that print
        // book ID receives the same values.
        String[] args = { vo.getPrintBookId() };

        try {
            // Returns the row count given by the base accessor; SQLite errors become E030202.
            return updateOrThrow(contentValues, clause, args);
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030202, e);
        }
    }

    /**
     * カート内容の入力値データを取得する.
     *
     * @param vo カートVO
     * @return 入力値データ
     */
    private ContentValues getContentValues(Cart vo) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(mTitleColumn, vo.getLabel());
        contentValues.put(mPrintBookIdColumn, vo.getPrintBookId());
        contentValues.put(mTemplateIdColumn, vo.getTemplateId());
        contentValues.put(mMagazineIdColumn, vo.getMagazineId());
        contentValues.put(mPrintProductIdColumn, vo.getPrintProductId());
        contentValues.put(mPrintProductLabelColumn, vo.getPrintProductLabel());
        contentValues.put(mPriceColumn, vo.getPrice());
        contentValues.put(mQtyColumn, vo.getQty());
        // Dates are stored as epoch milliseconds, so the upload, modified and expire dates must
        // all be non-null or this throws NullPointerException.
        contentValues.put(mUploadDateColumn, vo.getUploadDate().getTime());
        contentValues.put(mModifiedDateColumn, vo.getModifiedDate().getTime());
        contentValues.put(mExpireDateColumn, vo.getExpireDate().getTime());
        contentValues.put(mPreviewIdColumn, vo.getPreviewId());
        // The flag is inverted: an original entry is stored as 0 and any other as 1, and getData
        // decodes it the same way.
        if (vo.isOriginal()) {
            contentValues.put(mOriginalFlagColumn, 0);
        } else {
            contentValues.put(mOriginalFlagColumn, 1);
        }
        contentValues.put(mRoyaltyIdColumn, vo.getRoyaltyId());
        contentValues.put(mRoyaltyColumn, vo.getRoyalty());

        return contentValues;
    }

    /**
     * カート内容を削除する.
     *
     * @param vo カートVO
     * @throws AppException 例外
     */
    final public void remove(Cart vo) throws AppException {
        // Deletion is keyed on the VO's print book ID, not on its row ID.
        remove(vo.getPrintBookId());
    }

    /**
     * カート内容を削除する.
     *
     * @param printBookId 印刷本ID
     * @throws AppException 例外
     */
    final public void remove(String printBookId) throws AppException {
        // 変更対象の絞り込み用の条件句と引数
        String clause = mPrintBookIdColumn + " = ?";
        // String.valueOf turns a null ID into the text "null" instead of failing.
        String[] args = { String.valueOf(printBookId) };

        try {
            // Removes every row with the given print book ID; SQLite errors become E030203.
            deleteOrThrow(clause, args);
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030203, e);
        }
    }

    /**
     * カート内容一覧を取得する.
     *
     * @return カート内容一覧
     * @throws AppException 例外
     */
    final public List<Cart> get() throws AppException {
        // mContext is the base accessor's context; this query takes no bind arguments.
        String sql = AppSettings.getString(
                mContext,
                R.string.sqlite_cart_contents_sql_get);

        return getData(sql, null);
    }

    /**
     * 通常カート内容一覧を取得する.
     *
     * @return カート内容一覧
     * @throws AppException 例外
     */
    final public List<Cart> getNormal() throws AppException {
        // All rows are loaded first and filtered in Java.
        List<Cart> all = get();

        List<Cart> normalList = new ArrayList<Cart>();
        if (all.isEmpty()) {
            return normalList;
        }

        // Each cart's print product ID is looked up for its color mode. Only CMYK entries are kept
        // here and only RGB entries in getHigh, so an entry with any other mode appears in neither
        // list.
        PrintProductDao dao = PrintProductDao.getWritable(mContext);
        for (Cart cart : all) {
            if (dao.getColorMode(cart.getPrintProductId()) == PrintProductData.ColorMode.CMYK) {
                normalList.add(cart);
            }
        }

        return normalList;
    }

    /**
     * 高品位カート内容一覧を取得する.
     *
     * @return カート内容一覧
     * @throws AppException 例外
     */
    final public List<Cart> getHigh() throws AppException {
        // Same flow as getNormal, keeping RGB entries instead.
        List<Cart> all = get();

        List<Cart> highList = new ArrayList<Cart>();
        if (all.isEmpty()) {
            return highList;
        }

        PrintProductDao dao = PrintProductDao.getWritable(mContext);
        for (Cart cart : all) {

            if (dao.getColorMode(cart.getPrintProductId()) == PrintProductData.ColorMode.RGB) {
                highList.add(cart);
            }
        }

        return highList;
    }

    /**
     * 注文可能なカート内容一覧を取得する.
     *
     * @return カート内容一覧
     * @throws AppException 例外
     */
    final public List<Cart> getOrderableData() throws AppException {
        // 注文可能なカート内容の検索sql
        String sql = AppSettings.getString(
                mContext,
                R.string.sqlite_cart_contents_sql_get_orderable_data);

        // The single bind argument is the current time in epoch milliseconds, the same unit the
        // dates are stored in.
        String[] selectionArgs = {
                String.valueOf((new Date()).getTime())
                };

        return getData(sql, selectionArgs);
    }

    /**
     * 注文不可能なカート内容一覧を取得する.
     *
     * @return カート内容一覧
     * @throws AppException 例外
     */
    final public List<Cart> getUnOrderableData() throws AppException {
        // 注文不可能なカート内容の検索sql
        String sql = AppSettings.getString(
                mContext,
                R.string.sqlite_cart_contents_sql_get_un_orderable_data);

        // Uses the same current-time argument as getOrderableData, with the un-orderable query
        // text.
        String[] selectionArgs = {
                String.valueOf((new Date()).getTime())
                };

        return getData(sql, selectionArgs);
    }

    /**
     * カート内容一覧を取得する.
     *
     * @return カート内容一覧
     * @throws AppException 例外
     */
    private List<Cart> getData(String sql, String[] selectionArgs) throws AppException {

        Cursor cursor = null;

        try {
            // Column positions are resolved by name once, before the row loop, rather than for
            // every row.
            cursor = getDatabase().rawQuery(sql, selectionArgs);

            int idIndex = cursor.getColumnIndex(mIdColumn);
            int titleIndex = cursor.getColumnIndex(mTitleColumn);
            int printBookIdIndex = cursor.getColumnIndex(mPrintBookIdColumn);
            int templateIdIndex = cursor.getColumnIndex(mTemplateIdColumn);
            int magazineIdIndex = cursor.getColumnIndex(mMagazineIdColumn);
            int printProductIdIndex = cursor.getColumnIndex(mPrintProductIdColumn);
            int printProductLabelIndex = cursor.getColumnIndex(mPrintProductLabelColumn);
            int priceIndex = cursor.getColumnIndex(mPriceColumn);
            int qtyIndex = cursor.getColumnIndex(mQtyColumn);
            int uploadDateIndex = cursor.getColumnIndex(mUploadDateColumn);
            int modifiedDateIndex = cursor.getColumnIndex(mModifiedDateColumn);
            int expireDateIndex = cursor.getColumnIndex(mExpireDateColumn);
            int previewIdIndex = cursor.getColumnIndex(mPreviewIdColumn);
            int originalFlagIndex = cursor.getColumnIndex(mOriginalFlagColumn);
            int royaltyIdIndex = cursor.getColumnIndex(mRoyaltyIdColumn);
            int royaltyIndex = cursor.getColumnIndex(mRoyaltyColumn);

            List<Cart> cartList = new ArrayList<Cart>();

            while (cursor.moveToNext()) {
                Cart cart = new Cart();

                // The ID is read here; the label comes from the title column, matching how
                // getContentValues writes it.
                cart.setId(cursor.getLong(idIndex));

                cart.setLabel(cursor.getString(titleIndex));
                cart.setPrintBookId(cursor.getString(printBookIdIndex));
                cart.setTemplateId(cursor.getString(templateIdIndex));
                cart.setMagazineId(cursor.getString(magazineIdIndex));
                cart.setPrintProductId(cursor.getString(printProductIdIndex));
                cart.setPrintProductLabel(cursor.getString(printProductLabelIndex));
                // Price and quantity are read back as int.
                cart.setPrice(cursor.getInt(priceIndex));
                cart.setQty(cursor.getInt(qtyIndex));
                // CursorUtils turns the stored millisecond values back into Date objects.
                cart.setUploadDate(CursorUtils.getValueAsDate(cursor, uploadDateIndex));
                cart.setModifiedDate(CursorUtils.getValueAsDate(cursor, modifiedDateIndex));
                cart.setExpireDate(CursorUtils.getValueAsDate(cursor, expireDateIndex));
                cart.setPreviewId(cursor.getString(previewIdIndex));
                // A stored 0 means original, mirroring the encoding in getContentValues.
                if (cursor.getInt(originalFlagIndex) == 0) {
                    cart.setIsOriginal(true);
                } else {
                    cart.setIsOriginal(false);
                }
                String royaltyId = cursor.getString(royaltyIdIndex);
                // When CommonUtils.isEmpty holds for the stored royalty ID, the entry gets an
                // empty ID and a royalty of 0, so callers get no null royalty ID.
                if (!CommonUtils.isEmpty(royaltyId)) {
                    // DBに値が入っている場合はロイヤリティ情報を設定する
                    cart.setRoyaltyId(cursor.getString(royaltyIdIndex));
                    cart.setRoyalty(cursor.getInt(royaltyIndex));
                } else {
                    // DBに値が入っていない場合はデフォルト値を設定する
                    cart.setRoyaltyId("");
                    cart.setRoyalty(0);
                }
                cartList.add(cart);
            }

            return cartList;
        } catch (SQLiteException e) {
            // Query failures become E030204; the finally block closes the cursor on both success
            // and failure.
            throw new AppException(ErrorCode.E030204, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 注文可能なカート内容件数を取得する.
     *
     * @return カート内容件数
     */
    final public long getOrderableCount() {
        // 注文可能なカート内容件数の検索sql
        String sql = AppSettings.getString(
                mContext,
                R.string.sqlite_cart_contents_sql_get_orderable_count);

        Cursor cursor = null;
        try {
            // The count query gets the current time in epoch milliseconds as its only argument.
            cursor = getDatabase().rawQuery(sql, new String[]{
                    String.valueOf((new Date()).getTime())
            });

            // The count is read from the first column of the last row of the result.
            cursor.moveToLast();
            return cursor.getLong(0);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * カート内容一覧DB掃除が必要か否かを返す.
     *
     * @return true:要掃除, false:掃除不要
     */
    final public boolean needCleanUp() {
        boolean needCleanUp = false;

        // 最後尾の有効期限の日付を取得する.
        String sql = AppSettings.getString(
                mContext,
                R.string.sqlite_cart_contents_sql_get_last_expire_date);

        // Fetches the row holding the last expiry date from resource SQL.
        Cursor cursor = getDatabase().rawQuery(sql, null);
        try {
            // An empty result counts as needing cleanup.
            if (!cursor.moveToFirst()) {
                // データがない場合は、trueを返す.
                return true;
            }

            // The column position is looked up by the expire-date column name.
            int expireDateIndex   = cursor.getColumnIndex(mExpireDateColumn);

            Date expireDate = CursorUtils.getValueAsDate(cursor, expireDateIndex);

            // 現在日時と有効期限の差分日数を取得する.
            Date currentDate = new Date();

            // Gives the whole days since expiry. For example, an entry that expired 7.5 days ago
            // gives 7 and triggers cleanup, while an expiry still in the future gives a negative
            // value and does not.
            int differenceDays = differenceDays(currentDate, expireDate);

            // The threshold is seven full days after expiry.
            if (7 <= differenceDays) {
                // 「お買い物カートの期限切れ」から一週間経過後に「お買い物カートのクリーンアップ」をする.
                needCleanUp = true;
            }
        } finally {
            cursor.close();
        }

        return needCleanUp;
    }

    /**
     * 差分日数を取得する.
     *
     * @param thisDate 基準日
     * @param targetDate 指定日
     * @return 経過日数
     */
    private static int differenceDays(Date thisDate, Date targetDate) {
        long thisTime = thisDate.getTime();
        long targetTime = targetDate.getTime();

        // One day is 86,400,000 ms; the long cast keeps the arithmetic in long.
        final long MILLS_OF_DAY = (long) 1000 * 60 * 60 * 24;
        // The difference is positive when targetDate is earlier than thisDate.
        long mills = thisTime - targetTime;

        // 経過日数
        return (int) (mills / MILLS_OF_DAY);
    }

    /**
     * カート内容を全件削除する.
     */
    public void deleteCart() {
        // Clears the whole table through the base accessor.
        deleteAll();
    }

    /**
     * コンストラクタ.
     */
    protected CartDao(Context context) {
        // Only the base context is set here; the database, table and column fields are filled by
        // getWritable.
        super(context);
    }

    /**
     * テーブル名を取得する.
     *
     * @return テーブル名
     */
    @Override
    final public String getTableName() {
        // The base accessor uses this name for its insert, update and delete helpers.
        return mTableName;
    }

    /**
     * データベースオブジェクトを取得する.
     *
     * @return データベースオブジェクト
     */
    @Override
    final public SQLiteDatabase getDatabase() {
        // This returns the writable database that getWritable attached, which the base helpers and
        // the raw queries use.
        return mDatabase;
    }

}
