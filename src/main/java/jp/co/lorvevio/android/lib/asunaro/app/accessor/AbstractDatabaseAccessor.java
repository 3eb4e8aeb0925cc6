/*
 * Supplies generic SQLite operations for a single table, with subclasses providing only the table
 * name and the database handle through getTableName and getDatabase. Each insert, update and
 * delete logs its arguments and then calls the matching SQLiteDatabase method on that table. The
 * plain variants return the database result unchanged. The OrThrow variants check it and throw
 * SQLiteException when an insert failed or when an update or delete touched no rows. Transactions
 * pass straight through, and callers use them as beginTransaction, transactionSuccessful on
 * success, then endTransaction in a finally block.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.Closeable;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.Logger.Named;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.SqliteUtils;

public abstract class AbstractDatabaseAccessor implements Closeable {

    private static final Logger logger = 
            Logger.getLogger(AbstractDatabaseAccessor.class, false);

    protected final Context mContext;
    
    protected AbstractDatabaseAccessor(final Context context) {
        this.mContext = context;
    }

    /**
     * Read on every call, so a subclass must set it before any query; the accessors in this
     * package fill it from string resources in getWritable.
     */
    public abstract String getTableName();
    
    public abstract SQLiteDatabase getDatabase();
    
    /**
     * Selects every column of every row with no filter or sort; the caller must close the returned
     * cursor.
     */
    protected Cursor findAll() {
        return getDatabase().query(getTableName(), null, null, null, null, null, null);
    }

    /**
     * count(*) always yields exactly one row, so moving to the last row lands on it; an empty
     * table gives 0.
     */
    public long getCount() {
        final StringBuilder sql = new StringBuilder()
            .append("select count(*) from ").append(getTableName());
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql.toString(), null);
            cursor.moveToLast(); // （「select count(*)」の）結果は常に1行
            final long count = cursor.getLong(0);
            return count;
        } finally {
            // Null when rawQuery itself threw, so the guard keeps a NullPointerException from
            // hiding the original exception.
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }
    
    public void execSQL(final String sql, final Object[] bindArgs) {
        logger.d("exec sql", Named.of("sql", sql), Named.of("bindArgs", bindArgs));
        getDatabase().execSQL(sql, bindArgs);
    }
    
    // insert系 ////////////////////////////////////////////////////////////////////////////////////////////
    public long insert(final ContentValues values) {
        logger.d("insert record", Named.of("table", getTableName()), Named.of("content", values));
        return getDatabase().insert(getTableName(), null, values);
    }

    /**
     * SQLiteDatabase.insertOrThrow already throws on a database error; assertInsertResult also
     * applies SqliteUtils.isInsertSucceed to the returned row ID.
     */
    public long insertOrThrow(final ContentValues values) {
        logger.d("insert record", Named.of("table", getTableName()), Named.of("content", values));
        final long id = this.getDatabase().insertOrThrow(getTableName(), null, values);
        return assertInsertResult(id, values);
    }
    
    private long assertInsertResult(final long affectedRows, final ContentValues values) {
        if (!SqliteUtils.isInsertSucceed(affectedRows)) {
            throw new SQLiteException("insert error"
                    + Named.of("result", affectedRows)
                    + Named.of("table", getTableName())
                    + Named.of("content", values));
        }
        return affectedRows;
    }

    // update系 ////////////////////////////////////////////////////////////////////////////////////////////
    public long update(final ContentValues values, final String whereClause, final String[] whereArgs) {
        logger.d("update record", Named.of("table", getTableName()), Named.of("content", values),
                Named.of("where clause", whereClause), Named.of("where args", whereArgs));
        return getDatabase().update(getTableName(), values, whereClause, whereArgs);
    }

    /**
     * Zero matched rows counts as failure: a where clause for a key that has no row makes
     * assertUpdateResult throw, even though the database reported no error.
     */
    public long updateOrThrow(final ContentValues values, final String whereClause, final String[] whereArgs) {
        logger.d("update record", Named.of("table", getTableName()), Named.of("content", values),
                Named.of("where clause", whereClause), Named.of("where args", whereArgs));
        final int result = this.getDatabase().update(getTableName(), values, whereClause, whereArgs);
        assertUpdateResult(result, values, whereClause, whereArgs);
        return result;
    }
        
    private void assertUpdateResult(final long affectedRows,
            final ContentValues values, final String whereClause, final String[] whereArgs) {
        if (affectedRows <= 0) {
            throw new SQLiteException("update error (affected rows is nothing)"
                    + Named.of("table", getTableName())
                    + Named.of("content", values)
                    + Named.of("where clause", whereClause)
                    + Named.of("where args", whereArgs));
        }
    }

    // delete系 ////////////////////////////////////////////////////////////////////////////////////////////
    public long delete(final String whereClause, final String[] whereArgs) {
        logger.d("delete record", Named.of("table", getTableName()), Named.of("where clause", whereClause),
                Named.of("where args", whereArgs));
        return getDatabase().delete(getTableName(), whereClause, whereArgs);
    }

    /**
     * As with updateOrThrow, a delete that matches no rows throws instead of returning 0.
     */
    public long deleteOrThrow(final String whereClause, final String[] whereArgs) {
        logger.d("delete record", Named.of("table", getTableName()), Named.of("where clause", whereClause),
                Named.of("where args", whereArgs));
        final int result = this.getDatabase().delete(getTableName(), whereClause, whereArgs);
        assertDeleteResult(result, whereClause, whereArgs);
        return result;
    }
    
    /**
     * Passes a null where clause, which removes every row in the table.
     */
    public long deleteAll() {
        logger.d("delete all records", Named.of("table", getTableName()));
        return getDatabase().delete(getTableName(), null, null);
    }

    private void assertDeleteResult(final long affectedRows, final String whereClause, final String[] whereArgs) {
        if (affectedRows <= 0) {
            throw new SQLiteException("delete error (affected rows is nothing)"
                    + Named.of("table", getTableName())
                    + Named.of("where clause", whereClause)
                    + Named.of("where args", whereArgs));
        }
    }
    
    /**
     * Direct pass-through, so nesting and thread rules are those of SQLiteDatabase transactions.
     */
    public void beginTransaction() {
        this.getDatabase().beginTransaction();
    }
    
    public void transactionSuccessful() {
        this.getDatabase().setTransactionSuccessful();
    }
    
    /**
     * Commits only if transactionSuccessful was called after beginTransaction; otherwise the
     * changes are rolled back.
     */
    public void endTransaction() {
        this.getDatabase().endTransaction();
    }
    
    /**
     * カーソル等のリソースを閉じる。
     * オーバーライドして使用してください。
     */
    @Override
    public void close() {
        
    }
    
    protected Context getContext() {
        return this.mContext;
    }
}
