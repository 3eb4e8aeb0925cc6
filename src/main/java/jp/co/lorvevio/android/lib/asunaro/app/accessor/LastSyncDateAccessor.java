/*
 * Keeps one sync timestamp per table name in a two-column table, stored as epoch milliseconds. The
 * caller supplies the database, so a caller that already holds a transaction on it includes these
 * writes in that transaction. regist upserts through get(), which returns null when no row exists
 * for the name.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

public class LastSyncDateAccessor extends AbstractDatabaseAccessor {

  /**
   * インスタンスを生成します。
   *
   * @param db sQLiteDatabase
   * @param context コンテキスト
   * @return LastSyncDateAccessor
   */
  public static synchronized LastSyncDateAccessor instanceOf
   (Context context, SQLiteDatabase db) {
    LastSyncDateAccessor accessor = new LastSyncDateAccessor(context);
    // Taken from the caller, not opened here, which lets IntroduceAccessor write the sync date in
    // its own transaction.
    accessor.mDatabase
        = db;
    accessor.mTableName
        = AppSettings.getString(context, R.string.last_sync_date);
    accessor.mNameColumn
        = AppSettings.getString(context, R.string.last_sync_date_column_name);
    accessor.mSyncDateColumn
        = AppSettings.getString(context, R.string.last_sync_date_column_sync_date);
    return accessor;
  }

  protected LastSyncDateAccessor(Context context) {
    super(context);
  }

  private SQLiteDatabase mDatabase;

  private String mTableName;

  @Override
  public String getTableName() {
    return mTableName;
  }

  @Override
  public SQLiteDatabase getDatabase() {
    return mDatabase;
  }

  private String mNameColumn;

  private String mSyncDateColumn;

  /**
   * 最終同期日時を登録します。
   *
   * @param tableName テーブル名
   * @param syncDate 最終同期日時
   * @return 登録結果
   */
  public long regist(String tableName, Date syncDate) {

    // A null from get means no row exists for this table name, so a row is inserted; otherwise the
    // existing row is updated.
    if (CommonUtils.isNull(get(tableName))) {
      //未登録の場合
      return insert(tableName, syncDate);
    } else {
      return update(tableName, syncDate);
    }
  }

  private long insert(String tableName, Date syncDate) {
    ContentValues values = new ContentValues();
    values.put(mNameColumn, tableName);
    values.put(mSyncDateColumn, syncDate.getTime());
    return insert(values);

  }

  private long update(String tableName, Date syncDate) {
    ContentValues values = new ContentValues();
    // Only the date changes; the table name picks the row through the bound WHERE argument.
    values.put(mSyncDateColumn, syncDate.getTime());
    String where = mNameColumn + " = ?";
    String[] whereArgs = new String[]{tableName};
    return update(values, where, whereArgs);
  }

  /**
   * 最終同期日時を取得します。
   *
   * @param tableName テーブル名
   * @return 最終同期日時。未登録の場合はnull
   */
  public Date get(String tableName) {
    String sql
     = AppSettings.getString(mContext, R.string.last_sync_date_sql_get_sync_date);
    Cursor cursor = null;
    try {
      cursor = getDatabase().rawQuery(sql, new String[]{tableName});
      // No row for the name gives null, which callers treat as never synced.
      if (!cursor.moveToNext()) {
        return null;
      }
      int syncDateIndex = cursor.getColumnIndex(mSyncDateColumn);
      // Turns the stored epoch milliseconds back into a Date; only the first matching row is read.
      return new Date(cursor.getLong(syncDateIndex));
    } finally {
      if (!CommonUtils.isNull(cursor)) {
        cursor.close();
      }
    }
  }

}
