/*
 * Keeps the ebook records in a local SQLite table and returns writable DAOs over it. All DAOs
 * share one database from a process-wide helper singleton, which creates the table from SQL held
 * in resources the first time the database file is opened. The table name, the column names and
 * the read query all come from string resources, so they must agree with one another. Removing a
 * record deletes its row first and then deletes its directory on a background thread. Reading
 * removes, in the same way, any record that fails its own validity check.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.AbstractDatabaseAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.FileUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.vo.Ebook;

/**
 * 電子書籍DAO
 */
public class EbookDao extends AbstractDatabaseAccessor {
    
    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(EbookDao.class, false);
    
    /** データソース */
    private SQLiteDatabase mDatabase;

    /** 電子書籍テーブル名 */
    private String mTableName;
    
    /** 電子書籍ID カラム名 */
    private String mEbookIdColumn;
    
    /** 雑誌ID カラム名 */
    private String mMagazineIdColumn;

    /** 雑誌名 カラム名 */
    private String mTitleColumn;

    /** ディレクトリ カラム名 */
    private String mDirectoryColumn;

    /** ファイル名 カラム名 */
    private String mFileNameColumn;

    /** 取得日時 カラム名 */
    private String mCreatedDateColumn;
    
    /**
     * DAO取得
     * 
     * @param context コンテキスト
     * @return DAO
     */
    public static synchronized EbookDao getWritable(Context context) {
        // Each call builds a new DAO, but the database comes from the helper singleton, so every
        // DAO returned here works on the same SQLiteDatabase instance; the column names must be
        // set before insert, remove or get is called.
        EbookDao dao = new EbookDao(context);
        dao.mDatabase = EbookDatabaseOpenHelper.getInstance(context)
                .getWritableDatabase();
        dao.mTableName = AppSettings.getString(context,
                R.string.ebook);
        dao.mEbookIdColumn = AppSettings.getString(context,
                R.string.ebook_column_ebook_id);
        dao.mMagazineIdColumn = AppSettings.getString(context,
                R.string.ebook_column_magazine_id);
        dao.mTitleColumn = AppSettings.getString(context,
                R.string.ebook_column_title);
        dao.mDirectoryColumn = AppSettings.getString(context,
                R.string.ebook_column_directory);
        dao.mFileNameColumn = AppSettings.getString(context,
                R.string.ebook_column_file_name);
        dao.mCreatedDateColumn = AppSettings.getString(context,
                R.string.ebook_column_created_date);
        return dao;
    }
    
    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    protected EbookDao(Context context) {
        super(context);
    }
    
    @Override
    public final SQLiteDatabase getDatabase() {
        // Holds only what getWritable assigned, so a DAO made through the constructor alone
        // returns null here.
        return mDatabase;
    }
    
    @Override
    public final String getTableName() {
        return mTableName;
    }

    // ************************************************************
    // テーブル操作処理
    // ************************************************************
    /**
     * 挿入処理
     * 
     * @param ebook 電子書籍VO
     * @return 電子書籍VO
     * @throws AppException アプリ例外
     */
    public final Ebook insert(Ebook ebook) throws AppException {
        // The ID column is not written: insertOrThrow supplies the new ID, which is stored back
        // into the same ebook object that is then returned.
        ContentValues values = new ContentValues();
        values.put(mMagazineIdColumn, ebook.getMagazineId());
        values.put(mTitleColumn, ebook.getTitle());
        values.put(mDirectoryColumn, ebook.getDirectory());
        values.put(mFileNameColumn, ebook.getFileName());
        // The created date is stored as epoch milliseconds, so a null created date throws
        // NullPointerException before any database work.
        values.put(mCreatedDateColumn, ebook.getCreatedDate().getTime());
        try {
            ebook.setEbookId(insertOrThrow(values));
            return ebook;
        } catch (SQLiteException e) {
            // Only SQLiteException is turned into an AppException with code E030501; other
            // exceptions pass through unchanged.
            throw new AppException(ErrorCode.E030501, e);
        }
    }

    private static final class RemoveInvalidEbookTask extends
            AsyncTask<Ebook, Object, Object> {
        @Override
        protected Object doInBackground(Ebook... ebooks) {
            for (Ebook ebook : ebooks) {
                // Each ebook's directory is passed to FileUtils.delete off the calling thread, so
                // file removal does not hold up remove or get.
                FileUtils.delete(new File(ebook.getDirectory()));
            }
            return null;
        }
    }
    /**
     * 削除処理
     * 
     * @param ebook 電子書籍VO
     * @throws AppException アプリ例外
     */
    public final void remove(Ebook ebook) throws AppException {
        // Matches on the ebook ID alone, given as a bound argument rather than joined into the SQL
        // text.
        String where = mEbookIdColumn + " = ?";
        String[] whereArgs = {String.valueOf(ebook.getEbookId())};
        try {
            deleteOrThrow(where, whereArgs);
            // The directory task starts only after deleteOrThrow returns; if the row delete
            // throws, the files stay on disk.
            new RemoveInvalidEbookTask().execute(ebook);
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030503, e);
        }
    }

    /**
     * Ebook取得
     * <p>
     * 無効な情報は削除して除外
     * 
     * @return 電子書籍VO一覧
     * @throws AppException アプリ例外
     */
    public final List<Ebook> get() throws AppException {
        // Column indexes are looked up by the column-name resources, so this query must return
        // columns under those same names, or getColumnIndex gives -1 for them.
        String sql = AppSettings.getString(mContext,
                R.string.ebook_sql_get);
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            int columnIndex1 = cursor.getColumnIndex(mEbookIdColumn);
            int columnIndex2 = cursor.getColumnIndex(mMagazineIdColumn);
            int columnIndex3 = cursor.getColumnIndex(mTitleColumn);
            int columnIndex4 = cursor.getColumnIndex(mDirectoryColumn);
            int columnIndex5 = cursor.getColumnIndex(mFileNameColumn);
            int columnIndex6 = cursor.getColumnIndex(mCreatedDateColumn);
            List<Ebook> ebooks = new ArrayList<Ebook>();
            // With three rows where only the second fails isValid, the result holds the first and
            // third, and the second row and its directory are removed during this scan.
            while (cursor.moveToNext()) {
                Ebook ebook = new Ebook();
                ebook.setEbookId(cursor.getLong(columnIndex1));
                ebook.setMagazineId(cursor.getString(columnIndex2));
                ebook.setTitle(cursor.getString(columnIndex3));
                ebook.setDirectory(cursor.getString(columnIndex4));
                ebook.setFileName(cursor.getString(columnIndex5));
                ebook.setCreatedDate(CursorUtils.getValueAsDate(
                        cursor, columnIndex6));
                if (ebook.isValid()) {
                    ebooks.add(ebook);
                } else {
                    // An AppException thrown by remove is not caught by the SQLiteException
                    // handler, so it leaves get and ends the scan, though the finally block still
                    // closes the cursor.
                    remove(ebook);
                }
            }
            return ebooks;
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030502, e);
        } finally {
            // The cursor is still null when rawQuery itself throws, which is why it is checked
            // before closing.
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    // ************************************************************
    // 内部クラス
    // ************************************************************
    /**
     * DBヘルパー
     */
    private static final class EbookDatabaseOpenHelper extends SQLiteOpenHelper {
        
        /** インスタンス */
        private static EbookDatabaseOpenHelper sInstance;
        
        /** コンテキスト */
        private final Context mContext;
        
        /**
         * インスタンス取得
         * 
         * @param context コンテキスト
         * @return インスタンス
         */
        public static synchronized EbookDatabaseOpenHelper getInstance(
                Context context) {
            // The first call fixes the database name, version and stored context; later calls
            // return that instance and ignore their own context.
            if (!CommonUtils.isNull(sInstance)) {
                return sInstance;
            }
            String name = AppSettings.getString(context,
                    R.string.ebook_database_name);
            int version = AppSettings.getInteger(context,
                    R.integer.ebook_database_version);
            sInstance = new EbookDatabaseOpenHelper(context, name, version);
            return sInstance;
        }
        
        /**
         * コンストラクタ
         * 
         * @param context コンテキスト
         * @param name DB名
         * @param version DBバージョン
         */
        private EbookDatabaseOpenHelper(Context context, String name, int version) {
            // The null cursor factory makes the database use the default cursor type.
            super(context, name, null, version);
            mContext = context;
        }
        
        @Override
        public void onCreate(SQLiteDatabase database) {
            // SQLiteOpenHelper calls this only when the database file has no schema yet, so the
            // create SQL from resources runs once per database.
            execSQL(database, R.string.ebook_sql_create);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion,
                int newVersion) {
        }
        
        /**
         * SQL実行
         * 
         * @param databas データベース
         * @param sqlId SQLリソースID
         */
        private void execSQL(SQLiteDatabase databas, int sqlId) {
            String sql = AppSettings.getString(mContext, sqlId);
            // The SQL text is logged before it runs, so a failing statement still appears in the
            // log.
            LOGGER.i(Logger.Named.of("exec sql", sql));
            databas.execSQL(sql);
        }
    }
}
