/*
 * Reads and rewrites the table that stores key to server root URI pairs, with the table name and
 * both column names taken from string resources. ServerRootUriHolder calls toMap to load the saved
 * map at start-up. After a successful remote fetch it calls saveMap inside a transaction to
 * replace the stored map.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.AsunaroDatabaseOpenHelper;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

public class CachedServerRootUriAccessor extends AbstractDatabaseAccessor {

    private String mTableName;
    
    private SQLiteDatabase mDatabase;
    
    private String mKeyColumn;

    private String mUriColumn;

    /**
     * Each call builds a new accessor over a writable database from AsunaroDatabaseOpenHelper;
     * close() is the inherited no-op, so the accessor does not close that database.
     */
    public static synchronized CachedServerRootUriAccessor getWritable(final Context context) {
        final CachedServerRootUriAccessor accessor = new CachedServerRootUriAccessor(context);
        accessor.mDatabase =
                AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        accessor.mTableName = AppSettings.getString(context, R.string.cached_server_root_uri);
        accessor.mKeyColumn = AppSettings.getString(context, R.string.cached_server_root_uri_column_key);
        accessor.mUriColumn = AppSettings.getString(context, R.string.cached_server_root_uri_column_uri);
        return accessor;
    }

    private CachedServerRootUriAccessor(final Context context) {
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
     * Copies every row into a new map; if two rows share a key, the later row in cursor order
     * wins. An empty table gives an empty map.
     */
    public Map<String, String> toMap() {
        Cursor cursor = null;
        try {
            cursor = findAll();
            final int keyIndex = cursor.getColumnIndex(this.mKeyColumn);
            final int uriIndex = cursor.getColumnIndex(this.mUriColumn);
            final Map<String, String> map = new HashMap<String, String>();
            while (cursor.moveToNext()) {
                map.put(cursor.getString(keyIndex), cursor.getString(uriIndex));
            }
            return map;
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }
    
    /**
     * Replaces the whole table with the given map, so any key not in the map disappears from
     * storage; wrap the call in a transaction so the delete and the inserts commit together.
     */
    public void saveMap(final Map<String, String> map) {
        // 全て削除してから全てInsertする
        deleteAll();
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            this.insert(entry.getKey(), entry.getValue());
        }
    }

    public long insert(final String key, final String uri) {
        final ContentValues values = new ContentValues();
        values.put(this.mKeyColumn, key);
        values.put(this.mUriColumn, uri);
        return this.insert(values);
    }
}
