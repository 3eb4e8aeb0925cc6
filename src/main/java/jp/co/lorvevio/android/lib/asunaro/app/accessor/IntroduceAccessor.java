/*
 * Stores "introduce" entries in a local SQLite table and keeps it in step with the server. The
 * table and column names come from string resources through AppSettings, so the SQL, the
 * ContentValues keys and the cursor mapping all use the same names. getWritable sets up every
 * field; callers should use it rather than the constructor. sync reads the last sync date from
 * LastSyncDateAccessor on the same database and needs a stored account. It then sends a request
 * and upserts each returned entry through regist inside one transaction, recording the newest
 * modified date. It finally hands the listener whatever get() returns.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.AsunaroDatabaseOpenHelper;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Introduce;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroduceAccessor extends AbstractDatabaseAccessor {

  private static final Logger logger = Logger.getLogger(IntroduceAccessor.class, false);


  /**
   * Filled once, when the class loads, and used only to report JSON parse failures during sync.
   */
  private static final Tracker TRACKER;

  static {
    AsunaroApplication.getInstance();
    TRACKER = AsunaroApplication.getDefaultTracker();
  }

  /**
   * 書き込み可能なアクセサを生成します。
   *
   * @param context コンテキスト
   * @return IntroduceAccessor
   */
  public static synchronized IntroduceAccessor getWritable(Context context) {
    // The constructor leaves every field null, so each one is assigned here before the accessor is
    // returned.
    IntroduceAccessor accessor = new IntroduceAccessor(context);
    accessor.mDatabase
        = AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();
    accessor.mTableName
        = AppSettings.getString(context, R.string.introduce);
    accessor.mIntroduceIdColumn
        = AppSettings.getString(context, R.string.introduce_column_introduce_id);
    accessor.mNameColumn
        = AppSettings.getString(context, R.string.introduce_column_name);
    accessor.mImageUriColumn
        = AppSettings.getString(context, R.string.introduce_column_image_uri);
    accessor.mExecuteUriColumn
        = AppSettings.getString(context, R.string.introduce_column_execute_uri);
    accessor.mParameterColumn
        = AppSettings.getString(context, R.string.introduce_column_parameter);
    accessor.mExpireDateColumn
        = AppSettings.getString(context, R.string.introduce_column_expire_date);
    return accessor;
  }

  protected IntroduceAccessor(Context context) {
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

  private String mIntroduceIdColumn;

  private String mNameColumn;

  private String mImageUriColumn;

  private String mExecuteUriColumn;

  private String mParameterColumn;

  private String mExpireDateColumn;

  /**
   * Writes all six columns, including the ID. The expire date is stored as epoch milliseconds, so
   * getExpireDate() must not be null.
   */
  public long insert(Introduce entity) {
    ContentValues values = new ContentValues();
    values.put(mIntroduceIdColumn, entity.getIntroduceId());
    values.put(mNameColumn, entity.getName());
    values.put(mImageUriColumn, entity.getImageUri());
    values.put(mExecuteUriColumn, entity.getExecuteUri());
    values.put(mParameterColumn, entity.getParameter());
    values.put(mExpireDateColumn, entity.getExpireDate().getTime());
    return insert(values);
  }

  /**
   * 紹介エンティティを更新します。
   *
   * @param entity 紹介エンティティ
   * @return 更新件数
   */
  public long update(Introduce entity) {
    // The ID is left out of the values; it only selects the row through the bound WHERE argument.
    ContentValues values = new ContentValues();
    values.put(mNameColumn, entity.getName());
    values.put(mImageUriColumn, entity.getImageUri());
    values.put(mExecuteUriColumn, entity.getExecuteUri());
    values.put(mParameterColumn, entity.getParameter());
    values.put(mExpireDateColumn, entity.getExpireDate().getTime());
    String where = mIntroduceIdColumn + " = ?";
    String[] whereArgs = new String[]{String.valueOf(entity.getIntroduceId())};
    return update(values, where, whereArgs);
  }

  /**
   * Upserts by ID. A getById lookup decides between insert and update, so the result is a row ID
   * after an insert and a row count after an update.
   */
  public long regist(Introduce entity) {
    Introduce existEntity = getById(entity.getIntroduceId());
    if (CommonUtils.isNull(existEntity)) {
      return insert(entity);
    } else {
      return update(entity);
    }
  }

  /**
   * 紹介エンティティを取得します。
   *
   * <p>現在日時を条件として検索します。</p>
   *
   * @return 紹介エンティティ一覧
   */
  public List<Introduce> get() {
    // The SQL comes from a resource. The current time in epoch milliseconds is bound as its only
    // argument.
    String sql = AppSettings.getString(mContext, R.string.introduce_sql_get);
    Cursor cursor = null;
    try {
      cursor = getDatabase().rawQuery(sql, new String[]{
          String.valueOf(new Date().getTime())});
      return getIntroducesByCursor(cursor);
    } finally {
      if (!CommonUtils.isNull(cursor)) {
        cursor.close();
      }
    }
  }

  /**
   * 紹介エンティティをIDで取得します。
   *
   * @param introduceId 紹介ID
   * @return 紹介エンティティ。存在しない場合はnull
   */
  public Introduce getById(long introduceId) {
    String sql = AppSettings.getString(mContext, R.string.introduce_sql_get_by_id);
    Cursor cursor = null;
    try {
      cursor = getDatabase().rawQuery(sql, new String[]{String.valueOf(introduceId)});
      // Only the first matching row is mapped; an empty result gives null, which regist uses to
      // choose insert.
      if (!cursor.moveToNext()) {
        return null;
      }
      return getIntroduceByCursor(cursor);
    } finally {
      if (!CommonUtils.isNull(cursor)) {
        cursor.close();
      }
    }
  }

  /**
   * The cursor must still be before its first row. Each moveToNext maps one row, and an empty
   * result gives an empty list, not null.
   */
  private List<Introduce> getIntroducesByCursor(Cursor cursor) {
    List<Introduce> list = new ArrayList<>();
    while (cursor.moveToNext()) {
      Introduce item = getIntroduceByCursor(cursor);
      list.add(item);
    }
    return list;
  }

  private Introduce getIntroduceByCursor(Cursor cursor) {
    // Indexes are looked up by the resource column names, so the query must select columns under
    // exactly these names.
    int introduceIdIndex = cursor.getColumnIndex(mIntroduceIdColumn);
    int nameIndex = cursor.getColumnIndex(mNameColumn);
    int imageUriIndex = cursor.getColumnIndex(mImageUriColumn);
    int executeUriIndex = cursor.getColumnIndex(mExecuteUriColumn);
    int parameterIndex = cursor.getColumnIndex(mParameterColumn);
    int expireDateIndex = cursor.getColumnIndex(mExpireDateColumn);

    Introduce item = new Introduce();
    item.setIntroduceId(cursor.getLong(introduceIdIndex));
    item.setName(cursor.getString(nameIndex));
    item.setImageUri(cursor.getString(imageUriIndex));
    item.setExecuteUri(cursor.getString(executeUriIndex));
    item.setParameter(cursor.getString(parameterIndex));
    // The expire date is read back through CursorUtils, which pairs with the epoch-millisecond
    // value written by insert and update.
    item.setExpireDate(CursorUtils.getValueAsDate(cursor, expireDateIndex));
    return item;
  }

  /**
   * サーバと紹介情報を同期します。
   *
   * @param listener 同期完了リスナ
   */
  public void sync(final IntroduceSyncListener listener) {
    //最終同期日時を取得
    Date lastSyncDate;
    // This accessor shares mDatabase and is closed in the finally block even if the read fails.
    LastSyncDateAccessor lastSyncDateAccessor 
     = LastSyncDateAccessor.instanceOf(mContext, mDatabase);
    try {
      lastSyncDate = lastSyncDateAccessor.get(getTableName());
      if (CommonUtils.isNull(lastSyncDate)) {
        // A missing record falls back to the epoch (0 ms), so the first sync sends the epoch date
        // as its lower bound.
        lastSyncDate = new Date(0);
      }
  
      logger.i("Introduce Last Sync Date", AsunaroDateUtis.getQueryDateString(lastSyncDate));
    } finally {
      lastSyncDateAccessor.close();
    }

    //ログイン状態の取得
    UserAccessor userAccessor = UserAccessor.getWritable(mContext);
    Account account;
    try {
      // Without an account the method returns here, and the listener is never called.
      if (!userAccessor.hasAccount()) {
        return;
      }
      account = userAccessor.getUser().getAccount();
    } finally {
      userAccessor.close();
    }
    String accountIdKey
     = AppSettings.getString(mContext, R.string.basis_account_id_key);
    String userTokenKey
     = AppSettings.getString(mContext, R.string.basis_user_token_key);
    String lastSyncDateKey = AppSettings.getString(mContext,
        R.string.basis_get_introduce_modified_date_key);

    //リクエストパラメータとURIを組み立てる
    Map<String, String> data = AsunaroUtils.buildApiParameterMap(mContext);
    // The account ID, the user token and the formatted last sync date are added to the shared API
    // parameters under resource-defined keys.
    data.put(accountIdKey, account.getAccountId());
    data.put(userTokenKey, account.getUserToken());
    data.put(lastSyncDateKey, AsunaroDateUtis.getQueryDateString(lastSyncDate));
    String uri = ServerUriFactory.getString(AppSettings.getString(mContext,
        R.string.basis_root_uri_key), AppSettings.getString(mContext,
            R.string.basis_get_introduce));

    //同期実行
    new JsonRequestExecutor().url(uri).data(data)
        .listener(new JsonResponseListener() {
      @Override
      public void onResponse(JSONObject jsonObject) {

        logger.i("introduce get json", jsonObject);
        String introduceListNodeKey
         = AppSettings.getString(mContext, 
             R.string.basis_get_introduce_introduce_list_node_key);
        String introduceNodeKey
         = AppSettings.getString(mContext,
             R.string.basis_get_introduce_introduce_node_key);
        AsunaroResultNode node = AsunaroResultNode.of(mContext, jsonObject);
        // A result node that is not a success changes nothing locally; the listener still gets the
        // stored entries.
        if (!node.isSuccess()) {
          logger.e(Logger.Named.of("error respaonse on sync introduce", node));
          completedEvent();
          return;
        }
        if (!JsonUtils.has(jsonObject, introduceListNodeKey)) {
          completedEvent();
          return;
        }
        // Shadows the outer date and starts at the epoch. If entries were modified at 10:00 and
        // 12:00, 12:00 is recorded. An empty list records the epoch.
        Date lastSyncDate = new Date(0);
        // The upserts and the new sync date are written in one transaction. If a JSONException is
        // thrown, transactionSuccessful is skipped, and endTransaction ends the transaction
        // without marking it successful.
        beginTransaction();
        try {
          JSONArray jsonArray
          = jsonObject.getJSONArray(introduceListNodeKey);
          List<JSONObject> introduceJsonObjects = JsonUtils.asList(jsonArray);
          for (JSONObject introduceJson : introduceJsonObjects) {
            Introduce introduce
             = Introduce.of(mContext, introduceJson
                 .getJSONObject(introduceNodeKey));
            regist(introduce);
            if (lastSyncDate.compareTo(introduce.getModifiedDate()) < 0) {
              lastSyncDate = introduce.getModifiedDate();
            }
          }
          // Built on getDatabase(), so the sync-date write belongs to the open transaction.
          LastSyncDateAccessor lastSyncDateAccessor
            = LastSyncDateAccessor.instanceOf(mContext,
              getDatabase());
          //アプリの同期時刻を記録
          lastSyncDateAccessor.regist(getTableName(), lastSyncDate);
          transactionSuccessful();
        } catch (JSONException e) {
          TRACKER.send(Report.exception(e));
        } finally {
          endTransaction();
          // Runs after endTransaction, so the listener reads the database once the transaction has
          // ended.
          completedEvent();
        }
      }

      @Override
      public void onErrorResponse(VolleyError error) {
        logger.e("onErrorResponse", Logger.Named.of("error", error));
        completedEvent();
      }

      // Opens a separate writable accessor just to run get(), and closes it even if the listener
      // throws.
      private void completedEvent() {
        List<Introduce> entities;
        IntroduceAccessor accessor = IntroduceAccessor.getWritable(mContext);
        try {
          entities = accessor.get();
          listener.onCompleted(entities);
        } finally {
          accessor.close();
        }
      }
    }).get();
  }

  /**
   * 紹介エンティティを全削除します。
   *
   * @return 削除件数
   */
  @Override
  public long deleteAll() {
    // Resets the sync date to the epoch before deleting rows, so the next sync sends the epoch
    // again instead of a later date.
    LastSyncDateAccessor lastSyncDateAccessor = LastSyncDateAccessor.instanceOf(mContext, getDatabase());
    lastSyncDateAccessor.regist(getTableName(), new Date(0));
    return super.deleteAll();
  }

  public interface IntroduceSyncListener {
    void onCompleted(List<Introduce> entities);

  }
}
