/*
 * Keeps a local SQLite table of promotions and brings it up to date from a server. getWritable
 * creates an accessor holding the writable database and the table and column names read from
 * AppSettings. insert, update and regist map Promotion fields to rows, and the cursor helpers map
 * rows back, with dates kept as epoch milliseconds. sync reads this table's last sync date and
 * needs a stored account. It then asks the server for promotions modified since that date, writes
 * them and the newest modified date in one transaction, and passes what get() returns to the
 * listener. The transaction calls and the ContentValues insert and update come from the
 * superclass.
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
import jp.co.lorvevio.android.lib.asunaro.app.vo.Promotion;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.Logger.Named;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database and the table and column names are set by getWritable, not by the constructor. An
 * instance made through the protected constructor alone has them all null.
 */
public class PromotionAccessor extends AbstractDatabaseAccessor {

    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(PromotionAccessor.class, false);

    /** トラッカ（GoogleAnalytics） */
    private static final Tracker TRACKER;
    // トラッカ（GoogleAnalytics）を初期化する
    static {
        AsunaroApplication.getInstance();
        // Shared by every instance, and used here only to report JSONExceptions raised while
        // parsing a sync response.
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /** データベース */
    private SQLiteDatabase mDatabase;

    /** テーブル名 */
    private String mTableName;

    /** PromotionIDカラム名 */
    private String mPromotionIdColumn;

    /** タイトルカラム名 */
    private String mTitleColumn;

    /** 詳細カラム名 */
    private String mDetailColumn;

    /** 画像URLカラム名 */
    private String mImageUrlColumn;

    /** 起動時画像URLカラム名 */
    private String mImageStartUrlColumn;

    /** 有効期限カラム名 */
    private String mExpireDateColumn;

    /** 更新日付カラム名 */
    private String mModifiedDateColumn;

    /**
     * インスタンスを取得する。
     * @param context コンテキスト
     * @return インスタンス
     */
    public synchronized static PromotionAccessor getWritable(final Context context) {
        // アクセッサを生成して返す
        final PromotionAccessor accessor = new PromotionAccessor(context);
        // Writable database from AsunaroDatabaseOpenHelper. It is returned by getDatabase and
        // passed to LastSyncDateAccessor during sync.
        accessor.mDatabase = AsunaroDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        // The table name also keys this table's entry in the last-sync-date records.
        accessor.mTableName = AppSettings.getString(context, R.string.promotion);
        accessor.mPromotionIdColumn = AppSettings.getString(context, R.string.promotion_column_promotion_id);
        accessor.mTitleColumn = AppSettings.getString(context, R.string.promotion_column_title);
        accessor.mDetailColumn = AppSettings.getString(context, R.string.promotion_column_detail);
        accessor.mImageUrlColumn = AppSettings.getString(context, R.string.promotion_column_image_uri);
        accessor.mImageStartUrlColumn = AppSettings.getString(context, R.string.promotion_column_image_start_uri);
        accessor.mExpireDateColumn = AppSettings.getString(context, R.string.promotion_column_expire_date);
        accessor.mModifiedDateColumn = AppSettings.getString(context, R.string.promotion_column_modified_date);

        return accessor;
    }

    /**
     * コンストラクタ。
     * @param context コンテキスト
     */
    protected PromotionAccessor(final Context context) {
        // Only passes the context up; the mContext used by the query and sync methods comes from
        // the superclass.
        super(context);
    }

    @Override
    public String getTableName() {
        // Used by sync as the key under which the last sync date is read and stored.
        return mTableName;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * プロモーションを挿入する。
     */
    public long insert(final Promotion promotion) {
        // 値を生成
        final ContentValues values = new ContentValues();
        // The promotion ID is written explicitly, so rows are keyed by the Promotion's own ID
        // rather than a generated one.
        values.put(mPromotionIdColumn, promotion.getPromotionId());
        values.put(mTitleColumn, promotion.getTitle());
        values.put(mDetailColumn, promotion.getDetail());
        values.put(mImageUrlColumn, promotion.getImageUrl());
        values.put(mImageStartUrlColumn, promotion.getImageStartUrl());
        // Dates are stored as milliseconds since the epoch. Both dates must be non-null, or
        // getTime throws NullPointerException.
        values.put(mExpireDateColumn, promotion.getExpireDate().getTime());
        values.put(mModifiedDateColumn, promotion.getModifiedDate().getTime());

        // 挿入
        return insert(values);
    }

    /**
     * プロモーションを更新する。
     */
    public long update(final Promotion promotion) {
        // 値を生成
        final ContentValues values = new ContentValues();
        // Every column is rewritten, including the ID, which stays the same because it is also the
        // match condition.
        values.put(mPromotionIdColumn, promotion.getPromotionId());
        values.put(mTitleColumn, promotion.getTitle());
        values.put(mDetailColumn, promotion.getDetail());
        values.put(mImageUrlColumn, promotion.getImageUrl());
        values.put(mImageStartUrlColumn, promotion.getImageStartUrl());
        values.put(mExpireDateColumn, promotion.getExpireDate().getTime());
        values.put(mModifiedDateColumn, promotion.getModifiedDate().getTime());

        // 更新
        return update(values, mPromotionIdColumn + " = ?", new String[] { String.valueOf(promotion.getPromotionId()) });
    }

    /**
     * プロモーションを登録する。存在しなければ挿入し、存在すれば更新する。
     */
    public long regist(final Promotion promotion) {
        // Costs one lookup query before the write. The lookup and the write are separate
        // statements, and sync runs them inside its transaction.
        if (CommonUtils.isNull(getById(promotion.getPromotionId()))) {
            return insert(promotion);
        }
        else {
            return update(promotion);
        }
    }

    /**
     * 現在日時を条件にプロモーション群を取得する。
     */
    public List<Promotion> get() {
        // パラメータを取得
        final String sql = AppSettings.getString(mContext, R.string.promotion_sql_get);

        // カーソル
        Cursor cursor = null;
        // The query text comes from settings and takes one argument: the current time in
        // milliseconds, as a decimal string.
        try {
            // クエリを取得
            cursor = getDatabase().rawQuery(sql, new String[] { String.valueOf(new Date().getTime()) });

            // レスポンスを返す
            return getPromotionsByCursor(cursor);
        } finally {
            // nullでない場合
            if (!CommonUtils.isNull(cursor)) {
                // カーソルを閉じる
                cursor.close();
            }
        }
    }

    /**
     * IDを指定してプロモーションを取得する。
     */
    public Promotion getById(final long promotionId) {
        // パラメータを取得
        final String sql = AppSettings.getString(mContext, R.string.promotion_sql_get_by_id);

        // カーソル
        Cursor cursor = null;
        try {
            // クエリを取得
            cursor = getDatabase().rawQuery(sql, new String[] { String.valueOf(promotionId) });

            // 存在しない場合
            if (!cursor.moveToNext()) {
                return null;
            }
            // レスポンスを返す
            return getPromotionByCursor(cursor);
        } finally {
            // nullでない場合
            if (!CommonUtils.isNull(cursor)) {
                // カーソルを閉じる
                cursor.close();
            }
        }
    }

    /**
     * カーソルからプロモーション群を生成する。
     */
    private List<Promotion> getPromotionsByCursor(final Cursor cursor) {
        // Promotion群
        final List<Promotion> promotions = new ArrayList<>();
        // The cursor starts before the first row, so each moveToNext visits one row, and an empty
        // result gives an empty list.
        while (cursor.moveToNext()) {
            final Promotion promotion = getPromotionByCursor(cursor);
            promotions.add(promotion);
        }

        return promotions;
    }

    /**
     * カーソルの現在行からプロモーションを生成する。
     */
    private Promotion getPromotionByCursor(final Cursor cursor) {
        // Indexes are looked up by name for each row; a column missing from the query gives -1
        // from getColumnIndex.
        final int promotionIdPosition = cursor.getColumnIndex(mPromotionIdColumn);
        final int titlePosition = cursor.getColumnIndex(mTitleColumn);
        final int detailPosition = cursor.getColumnIndex(mDetailColumn);
        final int imageUrlPosition = cursor.getColumnIndex(mImageUrlColumn);
        final int imageStartUrlPosition = cursor.getColumnIndex(mImageStartUrlColumn);
        final int expireDatePosition = cursor.getColumnIndex(mExpireDateColumn);
        final int modifiedDatePosition = cursor.getColumnIndex(mModifiedDateColumn);

        final Promotion promotion = new Promotion();
        promotion.setPromotionId(cursor.getInt(promotionIdPosition));
        promotion.setTitle(cursor.getString(titlePosition));
        promotion.setDetail(cursor.getString(detailPosition));
        promotion.setImageUrl(cursor.getString(imageUrlPosition));
        promotion.setImageStartUrl(cursor.getString(imageStartUrlPosition));
        // Stored millisecond values are turned back into Date objects by CursorUtils.
        promotion.setExpireDate(CursorUtils.getValueAsDate(cursor, expireDatePosition));
        promotion.setModifiedDate(CursorUtils.getValueAsDate(cursor, modifiedDatePosition));

        return promotion;
    }

    /**
     * 同期処理を行う。
     * @param listener リスナ
     */
    public void sync(final PromotionSyncListener listener) {
        // アクセッサを生成
        final LastSyncDateAccessor accessor = LastSyncDateAccessor.instanceOf(mContext, mDatabase);
        Date modifiedDate = null;
        // The last sync date is read with its own accessor, which is closed in finally before any
        // network work starts.
        try {
            // 日付を取得
            modifiedDate = accessor.get(getTableName());

            // nullの場合
            if (CommonUtils.isNull(modifiedDate)) {
                // エポックに設定
                modifiedDate = new Date(0);
            }

            // modifiedDate is never null here. A missing record was replaced by Date(0), the
            // epoch, so a first sync asks for every change since then.
            LOGGER.i("Promotion Last Sync Date", AsunaroDateUtis.getQueryDateString(modifiedDate));

        } finally {
            // アクセッサを閉じる
            accessor.close();
        }

        // ユーザデータのアクセッサを取得
        final UserAccessor userAccessor = UserAccessor.getWritable(mContext);
        final Account account;
        try {
            // Without a stored account the method returns before any request, and the listener is
            // never called.
            if (!userAccessor.hasAccount()) {
                return;
            }

            // アカウントを取得
            account = userAccessor.getUser().getAccount();
        } finally {
            // アクセッサを閉じる
            userAccessor.close();
        }

        // アカウントIDキー名を取得
        final String accountIdNodeKey = AppSettings.getString(mContext, R.string.basis_account_id_key);
        // ユーザトークンキー名を取得
        final String userTokenNodeKey = AppSettings.getString(mContext, R.string.basis_user_token_key);

        // 更新日付キー名を取得
        final String modifiedDateNodeKey = AppSettings.getString(mContext, R.string.basis_get_promotion_modified_date_key);

        // パラメータを生成
        final Map<String, String> parameter = AsunaroUtils.buildApiParameterMap(mContext);
        // The account ID and user token go into the same map as the common API parameters.
        parameter.put(accountIdNodeKey, account.getAccountId());
        parameter.put(userTokenNodeKey, account.getUserToken());
        // The last sync date is sent in the query date format from AsunaroDateUtis.
        parameter.put(modifiedDateNodeKey, AsunaroDateUtis.getQueryDateString(modifiedDate));
        // Final copy for the callback, where it seeds the newest modified date.
        final Date lastSyncDate = modifiedDate;

        // プロモーション情報の取得URIを取得
        final String uri = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.basis_root_uri_key),
                AppSettings.getString(mContext, R.string.basis_get_promotion));

        // 通信駆動を生成
        final JsonRequestExecutor executor = new JsonRequestExecutor();
        executor.url(uri)
                .data(parameter)
                .listener(new JsonResponseListener() {

                    @Override
                    public void onResponse(final JSONObject json) {
                        LOGGER.i("promotion get json", json);

                        // 静的なキー文字列
                        final String promotionListNodeKey = AppSettings.getString(mContext, R.string.basis_get_promotion_promotion_list_node_key);
                        final String promotionNodeKey = AppSettings.getString(mContext, R.string.basis_get_promotion_promotion_node_key);

                        // 結果ノードを生成
                        final AsunaroResultNode node = AsunaroResultNode.of(mContext, json);

                        // 失敗の場合
                        if (!node.isSuccess()) {
                            // A failed result still reaches completedEvent, so the listener gets
                            // the promotions already stored locally.
                            LOGGER.e(Named.of("error respaonse on sync promotion", node));
                            // 同期完了通知
                            completedEvent();
                            return;
                        }

                        // 一覧情報がない場合
                        if (!JsonUtils.has(json, promotionListNodeKey)) {
                            // 同期完了通知
                            completedEvent();
                            return;
                        }

                        // 最終更新日を初期化
                        Date lastForeignSiteModifiedDate = lastSyncDate;

                        // トランザクション開始
                        beginTransaction();
                        // The inner try handles JSON errors. The outer finally ends the
                        // transaction and notifies the listener, even when a runtime exception
                        // escapes.
                        try {
                            try {
                                for (final JSONObject forgeinSiteJson : JsonUtils.<JSONObject>asList(json.getJSONArray(promotionListNodeKey))) {
                                    // Each list element wraps the promotion under the promotion
                                    // node key.
                                    final Promotion promotion = Promotion.of(mContext, forgeinSiteJson.getJSONObject(promotionNodeKey));

                                    // 登録
                                    regist(promotion);

                                    // 新しい方の日付を設定
                                    if (lastForeignSiteModifiedDate.compareTo(promotion.getModifiedDate()) < 0) {
                                        lastForeignSiteModifiedDate = promotion.getModifiedDate();
                                    }
                                }
                                // The new sync date is written through the same database inside
                                // the same transaction as the promotions, so one
                                // transactionSuccessful call covers both.
                                LastSyncDateAccessor.instanceOf(mContext, getDatabase()).regist(getTableName(), lastForeignSiteModifiedDate);

                                // トランザクション成功
                                transactionSuccessful();
                            } catch (final JSONException exception) {
                                // Google Analytics に通知
                                TRACKER.send(Report.exception(exception));
                            }
                        } finally {
                            // トランザクション終了
                            endTransaction();
                            // 同期完了通知
                            completedEvent();
                        }
                    }

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // A network error also ends in completedEvent, which gives the listener
                        // the locally stored promotions.
                        LOGGER.e("onErrorResponse", Named.of("error", error));
                        // 同期完了通知
                        completedEvent();
                    }

                    /**
                     * 同期完了時の処理。
                     */
                    private void completedEvent() {
                        // プロモーション群を取得
                        final PromotionAccessor accessor = getWritable(mContext);
                        try {
                            // The listener receives what get() returns for the current time, not
                            // only the promotions from this response.
                            final List<Promotion> promotions = accessor.get();

                            // 同期完了を通知
                            listener.onCompleted(promotions);
                        } finally {
                            accessor.close();
                        }
                    }
                })
                .get();
    }

    //
    // イベントリスナ
    //

    /**
     * リスナ
     */
    public interface PromotionSyncListener {

        /**
         * 同期完了時に呼ばれる。
         * @param promotions プロモーション群
         */
        void onCompleted(final List<Promotion> promotions);

    }

}
