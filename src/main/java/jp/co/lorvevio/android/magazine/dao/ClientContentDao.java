/*
 * Keeps a local SQLite copy of client content records in step with a server API and answers
 * queries over it. A sync reads the stored age from the age table and sends it with the account
 * parameters in a request. On a successful response it parses the content list and the new age,
 * upserts each record by client id and content id, replaces the age row in one transaction, and
 * drops cached thumbnails for those records' image URLs. An AppException while reading the stored
 * age, or while parsing and storing the response, resets the stored age to 0. A separate
 * activation table holds per-pair flags written by activate, and every table, column and SQL text
 * comes from app settings that must match the schema the nested open helper creates.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ThumbnailCache;
import jp.co.lorvevio.android.magazine.vo.ClientContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * クライアントコンテンツ情報テーブルに対する操作クラスです。<br />
 * このクラスのインスタンスは生成できません。
 * 代わりに <code>ClientContentDao.getWritable()</code>を呼び出してください。
 */
public class ClientContentDao {
    private static final Logger LOGGER = Logger.getLogger(ClientContentDao.class, false);

    /** Tracker.*/
    private static final Tracker TRACKER;

    static {
        // The application instance is fetched before its default tracker is read, and the tracker
        // is cached once for the class.
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /** 更新バージョンテーブル名。 */
    private String mAgeTableName;
    /** 更新バージョンカラム */
    private String mAgeColumn;
    
    /** Activateテーブル名。 */
    private String mActivateTableName;
    /** クライアントIDカラム */
    private String mActivateCltIdColumn;
    /** コンテンツIDカラム */
    private String mActivateContentIdColumn;
    /** アクティベートフラグカラム */
    private String mActivateIsActiveColumn;

    /** コンテンツテーブル名。 */
    private String mClientContentTableName;
    /** クライアントIDカラム */
    private String mCltIdColumn;
    /** コンテンツIDカラム */
    private String mContentIdColumn;
    /** メニュー画像カラム */
    private String mMenuImgUrlColumn;
    /** キャンペーン画像カラム */
    private String mCampaignImgUrlColumn;
    /** キャンペーン終了告知画像カラム */
    private String mCampaignEndImgUrlColumn;
    /** バナー画像カラム */
    private String mBannerImgUrlColumn;
    /** プロモーションURLカラム */
    private String mPromotionUrlColumn;
    /** テンプレートリストレイアウト */
    private String mTemplateListTypeColumn;
    /** 無料ライン */
    private String mPdfDLFreeFlagColumn;
    /** メニュータイトルカラム */
    private String mMenuTitleColumn;
    /** SNSボタン */
    private String mSnsPromotionTypeColumn;
    /** SNS共有テキスト */
    private String mSnsPromotionTextColumn;
    /** 一括ダウンロードのON/OFF設定 */
    private String mBulkDownloadFlag;
    /** 公開種別*/
    private String mCampaignType;
    /** 開始日カラム */
    private String mStartDateColumn;
    
    /** 終了日カラム */
    private String mEndDateColumn;

    /** データベース */
    private SQLiteDatabase mDatabase;

    /** コンテキスト */
    private Context mContext;

    /**
     * クライアントコンテンツテーブルに対して書き込み操作を行う <code>DAO</code>を生成します。
     * 
     * @param context コンテキスト
     * @return クライアントコンテンツテーブルに対して書き込み操作を行う <code>DAO</code>
     */
    public static synchronized ClientContentDao getWritable(Context context) {
        // The method is synchronized on the class; each call builds a new DAO, but the database
        // comes from the singleton open helper, so all DAOs share one underlying database.
        ClientContentDao dao = new ClientContentDao(context);
        dao.mDatabase = ClientContentDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        // Age and activation table and column names are resolved from settings once here, so later
        // SQL built in this class uses these cached strings.
        dao.mAgeTableName = AppSettings.getString(context, R.string.client_content_age);
        dao.mAgeColumn = AppSettings.getString(context, R.string.client_content_age_column_age);
        dao.mActivateTableName = AppSettings.getString(context, R.string.client_content_activate);
        dao.mActivateCltIdColumn = AppSettings.getString(context, R.string.client_content_activate_column_clt_id);
        dao.mActivateContentIdColumn = AppSettings.getString(context, R.string.client_content_activate_column_content_id);
        dao.mActivateIsActiveColumn = AppSettings.getString(context, R.string.client_content_activate_column_is_active);
        
        // Content table column names must match those used by the stored SQL resources, since the
        // cursor reader looks every column up by these names.
        dao.mClientContentTableName = AppSettings.getString(context, R.string.client_content);
        dao.mCltIdColumn = AppSettings.getString(context, R.string.client_content_column_clt_id);
        dao.mContentIdColumn = AppSettings.getString(context, R.string.client_content_column_content_id);
        dao.mMenuImgUrlColumn = AppSettings.getString(context, R.string.client_content_column_menu_img_url);
        dao.mCampaignImgUrlColumn = AppSettings.getString(context, R.string.client_content_column_campaign_img_url);
        dao.mCampaignEndImgUrlColumn = AppSettings.getString(context, R.string.client_content_column_campaign_end_img_url);
        dao.mBannerImgUrlColumn = AppSettings.getString(context, R.string.client_content_column_banner_img_url);
        dao.mPromotionUrlColumn = AppSettings.getString(context, R.string.client_content_column_promotion_url);
        dao.mTemplateListTypeColumn = AppSettings.getString(context, R.string.client_content_column_template_list_type);
        dao.mPdfDLFreeFlagColumn = AppSettings.getString(context, R.string.client_content_column_pdf_download_free_flag);
        dao.mMenuTitleColumn = AppSettings.getString(context, R.string.client_content_column_menu_title);
        dao.mSnsPromotionTypeColumn = AppSettings.getString(context, R.string.client_content_column_sns_promotion_type);
        dao.mSnsPromotionTextColumn = AppSettings.getString(context, R.string.client_content_column_sns_promotion_text);
        dao.mBulkDownloadFlag = AppSettings.getString(context, R.string.client_content_column_bulk_download_flag);
        dao.mCampaignType = AppSettings.getString(context, R.string.client_content_column_campaign_type);
        dao.mStartDateColumn = AppSettings.getString(context, R.string.client_content_column_start_date);
        dao.mEndDateColumn = AppSettings.getString(context, R.string.client_content_column_end_date);
        
        return dao;
    }

    /**
     * {@link ClientContentDao}クラスのインスタンスを生成します。
     * 
     * @param context コンテキスト
     */
    private ClientContentDao(Context context) {
        // Only sets the context; getWritable fills in the database and all names, so an instance
        // made here alone has a null database handle.
        mContext = context;
    }

    /**
     * クライアントコンテンツ情報を同期します。
     * 
     * @param listener API通信結果リスナー
     */
    public void syncClientContentData(final NetworkEventListener<Void> listener) {
        // ログイン情報を取得
        if (CommonUtils.isNull(AppUtil.getAccount(mContext))) {
            // Without an account the sync ends silently and the listener is never called.
            return;
        }
        // Defaults to 0, the same value getStoredAge returns when the age table has no row.
        int age = 0;

        try {
            // A read failure here surfaces as AppException before any request is sent.
            age = getStoredAge();
        } catch (AppException e) {
            // Writing 0 means the next sync sends 0 as its age parameter.
            resetAge();
            listener.onFailed(e);
            return;
        }

        // The same settings key names the request parameter here and the response field read in
        // convertResponseToAge.
        final String getCltContentAgeKey = AppSettings.getString(mContext, R.string.api_get_client_content_age_key);

        // Map Data
        Map<String, String> dataMap = AppUtil.buildMagazineApiParameterMap(mContext);
        // The request map starts from the shared magazine API parameters, and the stored age is
        // added as a string, e.g. age 7 becomes "7".
        dataMap.put(getCltContentAgeKey, String.valueOf(age));

        // ルートURL
        String rootUri = AppSettings.getString(mContext, R.string.root_uri_key);
        // パスパラメータ
        String path = AppSettings.getString(mContext, R.string.api_get_client_content);

        // The final URI joins the root URI and the client content path from settings.
        String uri = ServerUriFactory.getString(rootUri, path);

        // Volley runs the request asynchronously, so this method returns before either callback
        // runs and the listener is notified later.
        new JsonRequestExecutor().url(uri).data(dataMap).listener(new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                LOGGER.i("client content get json", response);

                // The result node wraps the whole response and decides success from its status
                // code.
                AsunaroResultNode resultNode = AsunaroResultNode.of(mContext, response);
                // ステータスコードチェック
                if (!resultNode.isSuccess()) {
                    LOGGER.e(Logger.Named.of("error response on get client content", resultNode));
                    // On an error status nothing is written, and the stored age and content rows
                    // stay as they were.
                    listener.onFailed();
                    return;
                }

                // The callback works on a new DAO from getWritable, so its writes go through a
                // database handle obtained when the response arrives.
                ClientContentDao dao = ClientContentDao.getWritable(mContext);
                List<ClientContent> clientContentList = null;
                int age = 0;
                try {
                    // Returns null when the content node key is absent, and an empty list for an
                    // empty array.
                    clientContentList = dao.convertResponseToClientContentList(response);
                    age = dao.convertResponseToAge(response);

                    // 取得一覧がある場合は更新
                    if (!CommonUtils.isNull(clientContentList) && !clientContentList.isEmpty()) {

                        // Rows and age are saved only when the list has entries, so a response
                        // with no records leaves the stored age unchanged even if it carries a new
                        // one.
                        dao.registClientContentAndAge(clientContentList, age);

                        // Cache entries are removed only after the transaction has committed, so a
                        // failed write leaves the cache alone.
                        deleteThumbnailCache(clientContentList);
                    }

                    // Success is reported both when records were stored and when there was nothing
                    // to store.
                    listener.onSuccessful(null);

                } catch (AppException e) {
                    // Resetting to 0 after a parse or storage error makes the next sync send age
                    // 0.
                    dao.resetAge();
                    listener.onFailed(e);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                LOGGER.e("onErrorResponse", Logger.Named.of("error", error));
                // Network-level failures go to a separate listener callback from status-code
                // failures.
                listener.onVolleyError();
            }
        }).get();

    }

    /**
     * 有効なクライアントコンテンツのリストを取得します。
     * 
     * @return 有効なクライアントコンテンツ一覧
     * @throws AppException SQLIteの例外が発生した場合
     */
    public List<ClientContent> getActivatedValidClientContentList() throws AppException {
        // The stored query takes two bind parameters, and both receive the current time in
        // milliseconds, the same unit getContentValuesFromClientContentData writes for start and
        // end dates.
        String getAllContentSql = AppSettings.getString(mContext, R.string.sqlite_client_content_sql_get_all_valid_active_data);

        List<ClientContent> clientContentList = new ArrayList<>();

        Cursor cursor = null;
        ClientContent content = null;
        try {
            // The two currentTimeMillis calls are separate and may differ by a millisecond.
            cursor = getDataBase().rawQuery(getAllContentSql, new String[] { String.valueOf(System.currentTimeMillis()),
                    String.valueOf(System.currentTimeMillis()) });

            // Each row is turned into a ClientContent in cursor order; no row means no iteration.
            if (cursor.moveToNext()) {
                do {

                    content = getClientContentFromCursor(cursor);
                    clientContentList.add(content);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            // SQLite errors during the query or row reading are rethrown as AppException with code
            // E031501.
            throw new AppException(ErrorCode.E031501, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
        // Returns an empty list, never null, when no rows match.
        return clientContentList;
    }

    /**
     * クライアントコンテンツ情報をアクティベートします。
     * 
     * @param clientContent クライアントコンテンツ
     */
    public void activate(ClientContent clientContent) {
        // The content's client id and content id pairs are upserted into the activation table with
        // the flag set to 1.
        registActivate(clientContent.getClientId(), clientContent.getContentId());
    }

    /**
     * アクティベート済の場合はTrue<br />
     * アクティベートされていない場合はFalseを返却します。
     * @param clientId クライアントID
     * @param contentId コンテンツID
     * @return アクティベート済の場合はTrue<br />
     * アクティベートされていない場合はFalse
     */
    private boolean isActived(int clientId, int contentId) {
        // Reuses the same lookup SQL as hasActivateData and checks only the first matching row.
        String getAsSql = AppSettings.getString(mContext, R.string.sqlite_client_content_activate_sql_get_by_id);

        Cursor cursor = null;

        try {
            cursor = getDataBase().rawQuery(getAsSql, new String[] { String.valueOf(clientId), String.valueOf(contentId) });

            if (cursor.moveToNext()) {
                // True only when the flag column holds 1; any other value gives false, and no row
                // falls through to false below.
                return cursor.getInt(cursor.getColumnIndexOrThrow(mActivateIsActiveColumn)) == 1 ? true : false;
            }
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
        return false;
    }
    
    /**
     * 画像キャッシュを削除する。
     * 
     * @param clientContentList クライアントコンテンツリスト
     */
    private void deleteThumbnailCache(List<ClientContent> clientContentList) {
        // Up to four image URLs per record are evicted from the shared thumbnail cache; the
        // promotion URL is not touched.
        for (ClientContent content : clientContentList) {
            // Empty URLs are skipped so no cache removal is attempted for them.
            if (!CommonUtils.isEmpty(content.getBannerImgUrl())) {
                ThumbnailCache.defaultThumbnailCache(mContext).remove(content.getBannerImgUrl());
            }
            if (!CommonUtils.isEmpty(content.getMenuImgUrl())) {
                ThumbnailCache.defaultThumbnailCache(mContext).remove(content.getMenuImgUrl());
            }
            if (!CommonUtils.isEmpty(content.getCampaignImgUrl())) {
                ThumbnailCache.defaultThumbnailCache(mContext).remove(content.getCampaignImgUrl());
            }
            if (!CommonUtils.isEmpty(content.getCampaignEndImgUrl())) {
                ThumbnailCache.defaultThumbnailCache(mContext).remove(content.getCampaignEndImgUrl());
            }
        }
    }

    /**
     * 更新バージョンを取得します。
     * 
     * @return 更新バージョン<br />
     * 取得できない場合は0
     * @throws AppException SQLiteの例外が発生した場合
     */
    private int getStoredAge() throws AppException {
        // Only the first row is read; registAge keeps the table to a single row.
        String getAgeSql = AppSettings.getString(mContext, R.string.sqlite_client_content_age_sql_get);

        Cursor cursor = null;

        try {
            cursor = getDataBase().rawQuery(getAgeSql, null);

            if (cursor.moveToFirst()) {
                // The value is read by column name, so mAgeColumn must match the column in the
                // stored query.
                return cursor.getInt(cursor.getColumnIndexOrThrow(mAgeColumn));
            }
        } catch (SQLiteException e) {
            // Wrapped with code E031502, which syncClientContentData answers by resetting the age.
            throw new AppException(ErrorCode.E031502, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }

        // Reached when the age table is empty, e.g. right after a version 2 or 3 upgrade clears
        // it.
        return 0;
    }

    /**
     * クライアントコンテンツ情報を保存します。
     *  @param clientContentList クライアントコンテンツリスト
     * @param age 更新バージョン
     * @throws AppException SQLiteの例外が発生した場合
     */
    private void registClientContentAndAge(List<ClientContent> clientContentList, int age) throws AppException {
        // All upserts and the age replacement commit together, so the stored age never advances
        // without its records.
        getDataBase().beginTransaction();

        try {
            registClientContentTable(clientContentList);
            registAge(age);
            // Marked successful only if every step returned normally; an exception skips this and
            // endTransaction rolls the whole batch back.
            getDataBase().setTransactionSuccessful();

        } finally {
            getDataBase().endTransaction();
            // The handle is closed after the transaction, so later calls on this DAO reopen it
            // through getDataBase.
            getDataBase().close();
        }

    }

    /**
     * 取得レスポンスからクライアントコンテンツ情報を取得します。
     * 
     * @param json JSON
     * @return クライアントコンテンツ情報リスト
     * @throws AppException JSONの解析に失敗した場合
     */
    private List<ClientContent> convertResponseToClientContentList(JSONObject json) throws AppException {
        // Returns null rather than an empty list when the JSON is null or lacks the content node.
        try {
            List<ClientContent> clientContentList = null;
            // レスポンスからクライアントコンテンツ情報を取得させます
            final String clientContentNodeKey = AppSettings.getString(mContext, R.string.api_get_client_content_content_list_node_key);

            if (!CommonUtils.isNull(json) && JsonUtils.has(json, clientContentNodeKey)) {
                JSONArray clientContentArray = json.getJSONArray(clientContentNodeKey);

                // Each array element is taken as a JSON object and mapped through ClientContent.of
                // in array order.
                List<JSONObject> objectList = JsonUtils.asList(clientContentArray);

                clientContentList = new ArrayList<>();
                for (JSONObject jsonObj : objectList) {
                    ClientContent clientContent = ClientContent.of(mContext, jsonObj);

                    clientContentList.add(clientContent);
                }
            }
            return clientContentList;
        } catch (JSONException e) {
            LOGGER.d("JSONException", e.getStackTrace().toString());
            // Malformed content JSON is rethrown with code E031503, which the sync callback treats
            // as a reason to reset the age.
            throw new AppException(ErrorCode.E031503, e);
        }
    }

    /**
     * 取得レスポンスから更新バージョンを取得します。
     * 
     * @param json JSON
     * @return 更新バージョン
     * @throws AppException JSONの解析に失敗した場合
     */
    private int convertResponseToAge(JSONObject json) throws AppException {
        try {
            int age = 0;
            // getInt throws JSONException when the field is missing or not numeric, which becomes
            // AppException E031504.
            age = json.getInt(AppSettings.getString(mContext, R.string.api_get_client_content_age_key));
            return age;
        } catch (JSONException e) {
            LOGGER.d("JSONException", e.getStackTrace().toString());
            throw new AppException(ErrorCode.E031504, e);
        }
    }

    /**
     * 更新バージョンを保存します。
     * 
     * @param age 更新バージョン
     */
    private void registAge(int age) {
        // いったん削除
        deleteAll(mAgeTableName);

        // Deleting all rows first keeps exactly one age row, e.g. storing 12 leaves a single row
        // holding 12.
        ContentValues values = new ContentValues();

        // The age is written as its string form, e.g. 12 becomes "12".
        values.put(mAgeColumn, String.valueOf(age));

        insert(mAgeTableName, values);
    }

    /**
     * 更新バージョンをリセットします。
     * 
     */
    private void resetAge() {
        // Runs outside any transaction and replaces the age row with 0 right away.
        registAge(0);
    }

    /**
     * クライアントコンテンツ情報を保存します。<br>
     * 既に登録されている場合は更新されます。
     *  @param clientContent クライアントコンテンツリスト
     * @throws AppException SQLiteの例外が発生した場合
     */
    private void registClientContentTable(List<ClientContent> clientContent) throws AppException {
        // Each record costs a lookup query plus one insert or update, all inside the caller's
        // transaction.
        for (ClientContent data : clientContent) {
            storeClientContentData(data);
        }
    }


    /**
     * クライアントコンテンツ情報を登録します。
     * 
     * @param clientContent クライアントコンテンツ
     * @return 登録件数
     * @throws AppException SQLITEの例外
     */
    private long storeClientContentData(ClientContent clientContent) throws AppException {
        // The lookup returns null for client id 0 with content id 0, so such a record is always
        // inserted rather than updated.
        ClientContent registedData = getClientContentById(clientContent.getClientId(), clientContent.getContentId());

        // 過去に登録された情報が無い場合
        if (CommonUtils.isNull(registedData)) {
            // Insert
            return insertClientContentData(clientContent);

        } else { // 既に登録された情報がある場合
         // Update
            return updateClientContentData(clientContent);
        }
    }

    /**
     * クライアントコンテンツ情報を新規に登録します。
     * @param clientContent クライアントコンテンツ
     * @return 登録件数
     */
    private long insertClientContentData(ClientContent clientContent) {
        // All mapped columns, including both ids, go into the new row.
        ContentValues contentValue = getContentValuesFromClientContentData(clientContent);

        return insert(mClientContentTableName, contentValue);
    }
    
    /**
     * クライアントコンテンツ情報を更新します。
     * @param clientContent クライアントコンテンツ
     * @return 更新件数
     */
    private long updateClientContentData(ClientContent clientContent) {
        ContentValues contentValue = getContentValuesFromClientContentData(clientContent);

        // Ids are passed as bind arguments in clause order: client id first, then content id.
        return update(mClientContentTableName, contentValue,
                mCltIdColumn + " = ? and " + mContentIdColumn + " = ?",// 選択するカラム
                new String[] {
                        String.valueOf(clientContent.getClientId()), String.valueOf(clientContent.getContentId())
                }// 値
                );
    }

    /**
     * クライアントコンテンツ情報のContentValueを取得します。
     * @param clientContent クライアントコンテンツ情報
     * @return クライアントコンテンツ情報のContentValue
     */
    private ContentValues getContentValuesFromClientContentData(ClientContent clientContent) {
        ContentValues values = new ContentValues();

        values.put(mCltIdColumn, clientContent.getClientId());
        values.put(mContentIdColumn, clientContent.getContentId());
        values.put(mMenuImgUrlColumn, clientContent.getMenuImgUrl());
        values.put(mCampaignImgUrlColumn, clientContent.getCampaignImgUrl());
        values.put(mCampaignEndImgUrlColumn, clientContent.getCampaignEndImgUrl());
        values.put(mBannerImgUrlColumn, clientContent.getBannerImgUrl());
        values.put(mPromotionUrlColumn, clientContent.getPromotionUrl());
        values.put(mTemplateListTypeColumn, clientContent.getTemplateListType());
        values.put(mPdfDLFreeFlagColumn, clientContent.getPdfDLFreeFlag());
        values.put(mMenuTitleColumn, clientContent.getMenuTitle());
        values.put(mSnsPromotionTypeColumn, clientContent.getSnsPromotionType());
        values.put(mSnsPromotionTextColumn, clientContent.getSnsPromotionText());
        values.put(mBulkDownloadFlag, clientContent.getBulkDownloadFlag());
        values.put(mCampaignType, clientContent.getCampaignType());
        // The start date must be non-null here; it is stored as epoch milliseconds.
        values.put(mStartDateColumn, clientContent.getStartDate().getTime()); // 開始日
        // A missing end date is stored as SQL NULL, which getClientContentFromCursor reads back as
        // null.
        values.put(mEndDateColumn,
                CommonUtils.isNull(clientContent.getEndDate()) ? null : clientContent.getEndDate().getTime());

        return values;
    }

    /**
     * クライアントコンテンツアクティベートテーブルに登録します。
     * 
     * @param clientId クライアントID
     * @param contentId コンテンツID
     */
    private void registActivate(int clientId, int contentId) {
        // An existing row is rewritten with the same values, so the flag returns to 1 whatever it
        // held before.
        if (hasActivateData(clientId, contentId)) {
            // Update
            updateActivateData(clientId, contentId);
        } else {
            // Insert
            insertActivateData(clientId, contentId);
        }
        
    }
    
    /**
     * 既に登録されているか判定します。
     * @param clientId クライアントID
     * @param contentId コンテンツID
     * @return 既に登録されている場合はTrue
     */
    private boolean hasActivateData(int clientId, int contentId) {
        // Uses the same activation lookup SQL as isActived, bound with client id then content id.
        String getAsSql = AppSettings.getString(mContext, R.string.sqlite_client_content_activate_sql_get_by_id);

        Cursor cursor = null;

        try {
            cursor = getDataBase().rawQuery(getAsSql, new String[] { String.valueOf(clientId), String.valueOf(contentId) });

            // Any matching row counts as registered, regardless of its flag value.
            return cursor.moveToNext();
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }
    
    /**
     * クライアントコンテンツアクティベート情報を登録します。
     * 
     * @param clientId クライアントID
     * @param contentId コンテンツID
     * @return 登録件数
     */
    private long insertActivateData(int clientId, int contentId) {
        // Inserts a new activation row with the flag set to 1.
        ContentValues contentValue = getContentValuesFromActivateData(clientId, contentId);

        return insert(mActivateTableName, contentValue);
    }
    
    /**
     * クライアントコンテンツアクティベートテーブルに更新をします
     * 
     * @param clientId クライアントID
     * @param contentId コンテンツID
     * @return 更新件数
     */
    private long updateActivateData(int clientId, int contentId) {
        ContentValues contentValue = getContentValuesFromActivateData(clientId, contentId);

        // Targets the row matching both ids; the ids themselves are rewritten with identical
        // values.
        return update(mActivateTableName, contentValue, mActivateCltIdColumn + " = ? and " + mActivateContentIdColumn + " = ?",
                new String[] { String.valueOf(clientId), String.valueOf(contentId) });
    }
    
    /**
     * クライアントコンテンツアクティベートデータをContentValuesに変換します。
     * @param clientId クライアントID
     * @param contentId コンテンツID
     * @return クライアントコンテンツアクティベートデータ
     */
    private ContentValues getContentValuesFromActivateData(int clientId, int contentId) {
        ContentValues values = new ContentValues();
        // クライアントコンテンツの項目
        values.put(mActivateCltIdColumn, clientId);
        values.put(mActivateContentIdColumn, contentId);
        // Every activation write stores 1; nothing in this class writes any other value.
        values.put(mActivateIsActiveColumn, 1);// アクティベートフラグは常にON

        return values;
    }

    /**
     * クライアントコンテンツ情報を取得します。
     * 
     * @param clientId クライアントID
     * @param contentId コンテンツID
     * @return クライアントコンテンツ情報<br />
     * 見つからない場合は<code>null</code>。
     * @throws AppException SQLiteの例外が発生した場合
     */
    public ClientContent getClientContentById(int clientId, int contentId) throws AppException {

        // 入力チェック
        if (clientId == 0 &&
            contentId == 0) {
            // The query is skipped only when both ids are 0; a single zero id still queries.
            return null;
        }

        String getAsSql = AppSettings.getString(mContext, R.string.sqlite_client_content_sql_get_by_id);

        Cursor cursor = null;

        try {
            // Bind order follows the stored SQL: client id first, then content id.
            cursor = getDataBase().rawQuery(getAsSql, new String[] { String.valueOf(clientId), String.valueOf(contentId) });

            // Only the first matching row is returned; further rows are ignored.
            if (cursor.moveToNext()) {
                ClientContent clientContent = getClientContentFromCursor(cursor);

                return clientContent;
            }
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * カーソルからクライアントコンテンツを生成します。
     * 
     * @param cursor カーソル
     * @return クライアントコンテンツ情報
     * @throws AppException SQLiteの例外が発生した場合
     */
    private ClientContent getClientContentFromCursor(Cursor cursor) throws AppException {
        try {

            // カラムインデックスの取得処理
            int clientIdIndex = cursor.getColumnIndexOrThrow(mCltIdColumn);// クライアントID
            // All indexes are resolved before any value is read; a missing column makes
            // getColumnIndexOrThrow raise IllegalArgumentException, which the SQLiteException
            // catch below does not cover.
            int contentIdIndex = cursor.getColumnIndexOrThrow(mContentIdColumn);// コンテンツID
            int menuImgUrlIndex = cursor.getColumnIndexOrThrow(mMenuImgUrlColumn);// メニュー画像
            int campaignImgUrlIndex = cursor.getColumnIndexOrThrow(mCampaignImgUrlColumn);// キャンペーン画像
            int campaignEndImgUrlIndex = cursor.getColumnIndexOrThrow(mCampaignEndImgUrlColumn);// キャンペーン終了告知画像
            int bannerImgUrlIndex = cursor.getColumnIndexOrThrow(mBannerImgUrlColumn);// バナー画像
            int promotionUrlIndex = cursor.getColumnIndexOrThrow(mPromotionUrlColumn);// プロモーションURL
            int templateListIndex = cursor.getColumnIndexOrThrow(mTemplateListTypeColumn);// テンプレートリストレイアウト
            int pdfDownloadFreeIndex = cursor.getColumnIndexOrThrow(mPdfDLFreeFlagColumn);// 無料ライン
            int menuTitleCountIndex = cursor.getColumnIndexOrThrow(mMenuTitleColumn);// メニュータイトル
            int snsPromotionTypeIndex = cursor.getColumnIndexOrThrow(mSnsPromotionTypeColumn);// SNSボタン
            int snsPromotionTextIndex = cursor.getColumnIndexOrThrow(mSnsPromotionTextColumn);// SNS共有テキスト
            int bulkDownloadFlagIndex = cursor.getColumnIndexOrThrow(mBulkDownloadFlag);// 一括ダウンロードのON/OFF設定
            int campaignTypeIndex = cursor.getColumnIndexOrThrow(mCampaignType);// 公開種別
            int startDateIndex = cursor.getColumnIndexOrThrow(mStartDateColumn);// 開始日
            int endDateIndex = cursor.getColumnIndexOrThrow(mEndDateColumn);// 終了日

            ClientContent clientContent = new ClientContent();

            // 値の取得
            int clientContentClientId = cursor.getInt(clientIdIndex);// クライアントID
            int clientContentContentId = cursor.getInt(contentIdIndex);// コンテンツID
            // NULL text columns become empty strings, so callers such as deleteThumbnailCache can
            // test them with isEmpty.
            String menuImgUrl = cursor.isNull(menuImgUrlIndex) ? "" : cursor.getString(menuImgUrlIndex);// メニュー画像
            String campaignImgUrl = cursor.isNull(campaignImgUrlIndex) ? "" : cursor.getString(campaignImgUrlIndex);// キャンペーン画像
            String campaignEndImgUrl = cursor.isNull(campaignEndImgUrlIndex) ? "" : cursor.getString(campaignEndImgUrlIndex);// キャンペーン終了告知画像
            String bannerImgUrl = cursor.isNull(bannerImgUrlIndex) ? "" : cursor.getString(bannerImgUrlIndex);// バナー画像
            String promotionUrl = cursor.isNull(promotionUrlIndex) ? "" : cursor.getString(promotionUrlIndex);// プロモーションURL
            int templateListType = cursor.getInt(templateListIndex);// テンプレートリストレイアウト
            int pdfDownloadFree = cursor.getInt(pdfDownloadFreeIndex);// 無料ライン
            String menuTitleCount = cursor.isNull(menuTitleCountIndex) ? "" : cursor.getString(menuTitleCountIndex);// メニュータイトル
            int snsPromotionType = cursor.getInt(snsPromotionTypeIndex);// SNSボタン
            String snsPromotionText = cursor.isNull(snsPromotionTextIndex) ? "" : cursor.getString(snsPromotionTextIndex);// SNS共有テキスト
            int bulkDownloadFlag = cursor.getInt(bulkDownloadFlagIndex); // 一括ダウンロードのON/OFF設定
            int campaignType = cursor.getInt(campaignTypeIndex); // 公開種別
            // The start date is converted through CursorUtils without a NULL check, matching the
            // rule that it is always written.
            Date startDate = CursorUtils.getValueAsDate(cursor, startDateIndex);// 開始日
            // The end date stays null when the column is NULL, mirroring how it was written.
            Date endDate = cursor.isNull(endDateIndex) ? null : CursorUtils.getValueAsDate(cursor, endDateIndex);// 終了日

            // クライアントコンテンツの内容を設定します
            clientContent.setClientId(clientContentClientId);
            clientContent.setContentId(clientContentContentId);
            clientContent.setMenuImgUrl(menuImgUrl);
            clientContent.setCampaignImgUrl(campaignImgUrl);
            clientContent.setCampaignEndImgUrl(campaignEndImgUrl);
            clientContent.setBannerImgUrl(bannerImgUrl);
            clientContent.setPromotionUrl(promotionUrl);
            clientContent.setTemplateListType(templateListType);
            clientContent.setPdfDLFreeFlag(pdfDownloadFree);
            clientContent.setMenuTitle(menuTitleCount);
            clientContent.setSnsPromotionType(snsPromotionType);
            clientContent.setSnsPromotionText(snsPromotionText);
            clientContent.setBulkDownloadFlag(bulkDownloadFlag);
            clientContent.setCampaignType(campaignType);
            clientContent.setStartDate(startDate);
            clientContent.setEndDate(endDate);

            return clientContent;
        } catch (SQLiteException e) {
            // SQLite errors while reading become AppException E031505.
            throw new AppException(ErrorCode.E031505);
        }

    }

    /**
     * {@link SQLiteDatabase}のインスタンスを取得します。
     * 
     * @return {@link SQLiteDatabase}のインスタンス
     */
    private SQLiteDatabase getDataBase() {
        // A sync closes the shared database after its transaction, so a closed handle is opened again.
        if (!mDatabase.isOpen()) {
            // The helper is a singleton, so the reopened handle comes from the same underlying
            // database.
            mDatabase = ClientContentDatabaseOpenHelper.getInstance(mContext).getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * 新規にデータを登録します。
     * 
     * @param table テーブル名
     * @param values 登録データ
     * @return 登録したデータの件数
     */
    private long insert(String table, ContentValues values) {
        LOGGER.d("insert record",
                Logger.Named.of("table", table),
                Logger.Named.of("content", values));
        // The result is what SQLiteDatabase.insert gives back: the new row id, or -1 when the
        // insert fails.
        return getDataBase().insert(table, null, values);
    }

    /**
     * データを更新します。
     * 
     * @param table テーブル名
     * @param values 登録データ
     * @param whereClause 選択するカラム
     * @param whereArgs 値
     * @return 更新したデータの件数
     */
    private long update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        LOGGER.d("update record", Logger.Named.of("table", table), Logger.Named.of("content", values),
                Logger.Named.of("where clause", whereClause), Logger.Named.of("where args", whereArgs));
        // Returns the number of rows the update affected, e.g. 0 when no row matches the ids.
        return getDataBase().update(table, values, whereClause, whereArgs);
    }

    /**
     * データを削除します。
     * 
     * @param table テーブル名
     * @param whereClause 選択するカラム
     * @param whereArgs 値
     * @return 削除したデータの件数
     */
    @SuppressWarnings("unused")
    private long delete(String table, String whereClause, String[] whereArgs) {
        LOGGER.d("delete record", Logger.Named.of("table", table),
                Logger.Named.of("where clause", whereClause), Logger.Named.of("where args", whereArgs));
        // Returns the number of rows removed by the given where clause.
        return getDataBase().delete(table, whereClause, whereArgs);
    }

    /**
     * テーブルの値をすべて削除します。
     * 
     * @param table テーブル名
     * @return 削除したデータの件数
     */
    private long deleteAll(String table) {
        // A null where clause deletes every row in the table and returns how many were removed.
        return getDataBase().delete(table, null, null);
    }

    /**
     * クライアントコンテンツの情報を保管しているデータベース接続クラスです。
     */
    private static final class ClientContentDatabaseOpenHelper extends SQLiteOpenHelper {

        /** インスタンス */
        private static ClientContentDatabaseOpenHelper sInstance;

        /** コンテキスト*/
        private final Context mContext;

        /**
         * {@link ClientContentDatabaseOpenHelper}のインスタンスを取得します。
         * 
         * @param context コンテキスト
         * @return {@link ClientContentDatabaseOpenHelper}のインスタンス
         */
        public static synchronized ClientContentDatabaseOpenHelper getInstance(Context context) {
            // インスタンスが生成済みの場合はそのまま返却する
            if (!CommonUtils.isNull(sInstance)) {
                // Once created, the helper is reused, keeping the context from the first caller.
                return sInstance;
            }
            // The database name and schema version both come from settings, so changing the
            // version resource triggers onUpgrade.
            String databaseName = AppSettings.getString(context, R.string.client_content_database_name);
            int versionCode = AppSettings.getInteger(context, R.integer.client_content_database_version);
            return sInstance = new ClientContentDatabaseOpenHelper(context, databaseName, versionCode);
        }

        /**
         * コンストラクタ。
         * 
         * @param context コンテキスト
         * @param name データベース名
         * @param version バージョン
         */
        private ClientContentDatabaseOpenHelper(Context context, String name, int version) {
            // No cursor factory is given, so the default cursor type is used.
            super(context, name, null, version);
            this.mContext = context;
        }

        /**
         * A fresh install creates all three tables: age, activation, then content.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // クライアントコンテンツ更新バージョンテーブルを作成します。
            execSQL(db, R.string.sqlite_client_content_age_sql_create);
            // アクティベートテーブル作成
            execSQL(db, R.string.sqlite_client_content_activate_sql_create);
            // クライアントコンテンツテーブルを作成します。
            execSQL(db, R.string.sqlite_client_content_sql_create);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            
            // Upgrade blocks run in sequence, so going from version 1 to 3 runs both this block
            // and the next one.
            if (oldVersion < 2 && 2 <= newVersion) {
                // クライアントコンテンツテーブルを初期化します。
                execSQL(db, R.string.sqlite_client_content_sql_drop);// ドロップ
                // The content table is dropped and recreated, losing its rows, and the age table
                // is emptied so the next sync sends 0 and the data is fetched again.
                execSQL(db, R.string.sqlite_client_content_sql_create);// 作成
                // クライアントコンテンツ更新バージョンテーブルを初期化します。
                execSQL(db, R.string.sqlite_client_content_age_sql_delete);// 削除
            }
            
            // Version 3 adds columns to the existing table instead of recreating it, then empties
            // the age table so a full resync fills the new columns.
            if (oldVersion < 3 && 3 <= newVersion) {
                // クライアントコンテンツテーブルにカラムを追加します。
                execSQL(db, R.string.sqlite_client_content_sql_alter_ver3);
                
                // クライアントコンテンツ更新バージョンテーブルを初期化します。
                execSQL(db, R.string.sqlite_client_content_age_sql_delete);// 削除
            }
        }

        /**
         * SQL文を実行します。
         * 
         * @param db {@link SQLiteDatabase}のインスタンス
         * @param sqlRes SQL文リソースID
         */
        private void execSQL(SQLiteDatabase db, int sqlRes) {
            // Statement text is looked up by resource id and logged before running, and failures
            // from execSQL propagate to the open helper.
            String sql = AppSettings.getString(mContext, sqlRes);
            LOGGER.i(Logger.Named.of("exec sql", sql));
            db.execSQL(sql);
        }
    }
}
