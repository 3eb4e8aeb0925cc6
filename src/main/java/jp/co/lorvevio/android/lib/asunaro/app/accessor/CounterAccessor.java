/*
 * Keeps named counters in a SQLite table of key, date and count columns, with names from string
 * resources. Daily counters store the value from DateUtils.getFirstTimeOfDay as their date, so all
 * calls that normalise to the same value share one row. Plain counters store DEFAULT_DATE, epoch
 * zero. Every read goes through the private getCounter, which returns -1 when no row matches key
 * and date. The public getters turn -1 into 0, and the increment methods answer it by inserting a
 * row with count 1.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.AsunaroDatabaseOpenHelper;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DateUtils;

public class CounterAccessor extends AbstractDatabaseAccessor {

    private String mTableName;

    private SQLiteDatabase mDatabase;
    
    private String mKeyColumn;

    private String mDateColumn;

    private String mCountColumn;
    
    /**
     * Epoch zero, used as the date of plain counters so they can use the same key-and-date query
     * as daily counters.
     */
    private static final Date DEFAULT_DATE;
    
    static {
        DEFAULT_DATE = new Date(0);
    }
    
    public static synchronized CounterAccessor getWritable(final Context context) {
        final CounterAccessor accessor = new CounterAccessor(context);
        accessor.mDatabase =
                AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        accessor.mTableName = AppSettings.getString(context, R.string.counter);
        accessor.mKeyColumn = AppSettings.getString(context, R.string.counter_column_key);
        accessor.mDateColumn = AppSettings.getString(context, R.string.counter_column_date);
        accessor.mCountColumn = AppSettings.getString(context, R.string.counter_column_count);
        return accessor;
    }

    protected CounterAccessor(final Context context) {
        super(context);
    }
    
    @Override
    public String getTableName() {
        return this.mTableName;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return this.mDatabase;
    }

    /**
     * A day with no row reads as 0, and no row is created.
     */
    public long getDailyCounter(final String key, final Date date) {
        final Date daily = toDailyDate(date);
        final long count = getCounter(key, daily);
        return (count < 0) ? 0 : count;
    }

    /**
     * A key keeps only its latest day. Example: key k has count 5 for day D; on day D+1 getCounter
     * returns -1, the day-D row is deleted and a row for D+1 with count 1 is inserted, and a
     * second call the same day updates it to 2.
     */
    public long incrementDailyCounter(final String key, final Date date) {
        final Date daily = toDailyDate(date);
        final long count = getCounter(key, daily);
        // The delete below matches by key alone, so a key also used with incrementCounter loses
        // that row as well.
        if (count < 0) {
            // すでに古いデータは削除
            this.delete(this.mKeyColumn + " = ?", new String[] {key});
            
            // COUNTレコードがない場合はCount=1でINSERT
            final ContentValues values = new ContentValues();
            values.put(this.mKeyColumn, key);
            values.put(this.mDateColumn, daily.getTime());
            values.put(this.mCountColumn, 1L);
            insertOrThrow(values);
            return 1;
        } else {
            // COUNTがある場合はCOUNT+1
            final long newCount = count + 1;
            final ContentValues values = new ContentValues();
            values.put(this.mCountColumn, newCount);
            updateOrThrow(values, this.mKeyColumn + " = ? and " + this.mDateColumn + " = ?", new String[] {key, String.valueOf(daily.getTime())});
            return newCount;
        }
    }

    public long getCounter(final String key) {
        final Date noDate = DEFAULT_DATE;
        final long count = getCounter(key, noDate);
        return (count < 0) ? 0 : count;
    }

    /**
     * Same flow as incrementDailyCounter with the date fixed at epoch zero, so after the first
     * insert every call takes the update branch.
     */
    public long incrementCounter(final String key) {
        final Date noDate = DEFAULT_DATE;
        final long count = getCounter(key, noDate);
        if (count < 0) {
            // すでに古いデータは削除
            this.delete(this.mKeyColumn + " = ?", new String[] {key});
            
            // COUNTレコードがない場合はCount=1でINSERT
            final ContentValues values = new ContentValues();
            values.put(this.mKeyColumn, key);
            values.put(this.mDateColumn, noDate.getTime());
            values.put(this.mCountColumn, 1L);
            insertOrThrow(values);
            return 1;
        } else {
            // COUNTがある場合はCOUNT+1
            final long newCount = count + 1;
            final ContentValues values = new ContentValues();
            values.put(this.mCountColumn, newCount);
            updateOrThrow(values, this.mKeyColumn + " = ? and " + this.mDateColumn + " = ?", new String[] {key, String.valueOf(noDate.getTime())});
            return newCount;
        }
    }

    /**
     * Sets the epoch-zero row for the key to 0. If incrementCounter never created that row,
     * updateOrThrow finds no match and throws SQLiteException.
     */
    public void clearCounter(final String key) {
        final Date noDate = DEFAULT_DATE;
        // COUNTを0にする（レコード削除は行わない）
        final ContentValues values = new ContentValues();
        values.put(this.mCountColumn, 0);
        updateOrThrow(values, this.mKeyColumn + " = ? and " + this.mDateColumn + " = ?", new String[] {key, String.valueOf(noDate.getTime())});
    }
    
    /**
     * The SQL comes from a resource and is bound with the key first and the date in epoch
     * milliseconds second, so its placeholders must follow that order and its first column must be
     * the count. Only the first matching row is read.
     */
    private long getCounter(final String key, final Date date) {
        final String sql = AppSettings.getString(this.mContext, R.string.counter_sql_get_counter);
        Cursor cursor = null;
        try {
            cursor = this.getDatabase().rawQuery(sql, new String[] {key, String.valueOf(date.getTime())});
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            // レコード自体が存在しない場合は-1
            return -1;
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }
    
    private Date toDailyDate(final Date date) {
        return DateUtils.getFirstTimeOfDay(date);
    }
}
