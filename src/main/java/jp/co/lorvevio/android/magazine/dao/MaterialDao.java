/*
 * Keeps a local SQLite copy of material records, of the link rows that attach them to a client and
 * content, and of the last-modified time of each sync, and refreshes them from a server API.
 * syncMaterialInfo reads the stored time and posts it with the optional client and content IDs. On
 * a successful JSON response it turns the material list into Material objects, upserts the
 * material, link and modified-date tables in one transaction, and reports the touched material IDs
 * to the listener. Every table name, column name and SQL statement comes from app settings
 * resources, read once per instance by getWritable, so instances must come from that factory. All
 * queries go through getDataBase, which reopens the shared writable database from the singleton
 * helper whenever an earlier step has closed it.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.Material;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 素材情報DAO。
 */
public class MaterialDao {

        /**
         * Class-wide logger, also used by the nested helper to log each schema statement it
         * executes.
         */
        private static final Logger LOGGER = Logger.getLogger(MaterialDao.class, false);

        /** データベース */
        private SQLiteDatabase mDatabase;
        /** 素材データテーブル名 */
        private String mMaterialTableName;
        /** 素材ID */
        private String mMaterialIdColumn;
        /** サムネイルURL */
        private String mThumbnailUrlColumn;
        /** イメージURL */
        private String mImageUrlColumn;
        /** ファイルバージョン */
        private String mFileVersionColumn;
        /** 最終ダウンロード済みバージョン */
        private String mDLFileVersionColumn;
        /** ステータス */
        private String mStatusColumn;
        /** 素材更新情報テーブル名 */
        private String mModifiedTableName;
        /** 最終更新日 */
        private String mModifiedDateColumn;
        /** マガジン・キャンペーン紐付きテーブル名 */
        private String mLinkTableName;
        /** クライアントID */
        private String mLinkCltIdColumn;
        /** コンテンツID */
        private String mLinkContentIdColumn;
        /** 素材ID */
        private String mLinkMaterialIdColumn;
        /** 表示順 */
        private String mLinkDispSeqColumn;
        /** ステータス */
        private String mLinkStatusColumn;
        /** クライアントID */
        private String mModifiedCltIdColumn;
        /** コンテンツID */
        private String mModifiedContentIdColumn;

        /** コンテキスト */
        private Context mContext;

        /**
         * コンストラクタ。
         */
        private MaterialDao(Context context) {
                // Only the context is stored here; the database handle and every table and column
                // name stay null until getWritable assigns them, which is why the constructor is
                // private and instances come only from that factory.
                mContext = context;
        }

        /**
         * 書き込み可能なマテリアルDAOを取得する。
         *
         * @param context コンテキスト
         * @return MaterialDao
         */
        public static synchronized MaterialDao getWritable(Context context) {

                // Each call returns a fresh instance; only the open helper underneath is shared,
                // so all instances work on the same database file.
                MaterialDao dao = new MaterialDao(context);
                MaterialDatabaseOpenHelper databaseHelper = MaterialDatabaseOpenHelper.getInstance(context);

                // The writable handle is taken now; later reads go through getDataBase, which only
                // has to reopen it if something has closed it.
                dao.mDatabase = databaseHelper.getWritableDatabase();
                // Table and column names are resolved from string resources rather than constants.
                // The ContentValues keys and update where clauses are built from these values, so
                // they must match the schema created by the SQL in the helper's onCreate.
                dao.mMaterialTableName = AppSettings.getString(context, R.string.material_data);
                dao.mMaterialIdColumn = AppSettings.getString(context, R.string.material_data_column_material_id);
                dao.mThumbnailUrlColumn = AppSettings.getString(context, R.string.material_data_column_thumbnail_url);
                dao.mImageUrlColumn = AppSettings.getString(context, R.string.material_data_column_image_url);
                dao.mFileVersionColumn = AppSettings.getString(context, R.string.material_data_column_file_version);
                dao.mDLFileVersionColumn = AppSettings.getString(context, R.string.material_data_column_downloaded_file_version);
                dao.mStatusColumn = AppSettings.getString(context, R.string.material_data_column_status);
                dao.mModifiedTableName = AppSettings.getString(context, R.string.material_date);
                dao.mModifiedDateColumn = AppSettings.getString(context, R.string.material_date_column_modified_date);
                dao.mModifiedCltIdColumn = AppSettings.getString(context, R.string.material_date_column_clt_id);
                dao.mModifiedContentIdColumn = AppSettings.getString(context, R.string.material_date_column_content_id);
                dao.mLinkTableName = AppSettings.getString(context, R.string.material_client_content_link);
                dao.mLinkCltIdColumn = AppSettings.getString(context, R.string.material_client_content_link_column_clt_id);
                dao.mLinkContentIdColumn = AppSettings.getString(context, R.string.material_client_content_link_column_content_id);
                dao.mLinkMaterialIdColumn = AppSettings.getString(context, R.string.material_client_content_link_column_material_id);
                dao.mLinkDispSeqColumn = AppSettings.getString(context, R.string.material_client_content_link_column_disp_seq);
                dao.mLinkStatusColumn = AppSettings.getString(context, R.string.material_client_content_link_column_link_status);

                return dao;
        }

        /**
         * 素材のサーバでの更新を確認し、更新があれば最新の素材データに修正します。
         *
         * @param clientId クライアントID
         * @param contentId コンテンツID
         * @param listener listener
         */
        public final void syncMaterialInfo(final int clientId, final int contentId, final NetworkEventListener<List<Integer>> listener) {

                // Without an account nothing is requested and the listener gets the no-argument
                // failure callback, the same callback used for an unsuccessful API result.
                if (CommonUtils.isNull(AppUtil.getAccount(mContext))) {
                        listener.onFailed();
                        return;
                }

                // 最終更新日を取得
                Date modifiedDate;
                // An SQLite error while reading the stored time reaches the listener as onFailed
                // with the AppException, and no request is sent.
                try {
                        modifiedDate = getModifiedDate(clientId, contentId);

                } catch (AppException e) {
                        listener.onFailed(e);
                        return;
                }

                // An empty string means no stored time, and the modified-date parameter is then
                // left out; for example, a first sync for (3, 7) has no row yet and sends no date.
                String dateStr = "";
                if (!CommonUtils.isNull(modifiedDate)) {
                        dateStr = AsunaroDateUtis.getQueryDateString(modifiedDate);
                }

                // The endpoint is built from the root URI setting plus the material-info API path
                // setting.
                String getUrl = ServerUriFactory.getString(
                        AppSettings.getString(mContext, R.string.root_uri_key),
                        AppSettings.getString(mContext, R.string.api_get_material_info));
                // Base parameters come from AppUtil; the date and IDs below are added on top of
                // that map.
                Map<String, String> params = AppUtil.buildMagazineApiParameterMap(
                        mContext);
                if (!CommonUtils.isEmpty(dateStr)) {
                        params.put(AppSettings.getString(mContext,
                                R.string.api_get_material_info_modified_date_key), dateStr);
                }

                // クライアントID、コンテンツID指定の場合、設定
                if (clientId != 0 && contentId != 0) {
                        // IDs are sent only when both are non-zero. (5, 9) sends both, while (5,
                        // 0) or (0, 0) sends neither, even though the stored date was looked up
                        // under the given pair.
                        params.put(AppSettings.getString(mContext,
                                R.string.api_get_material_info_clt_id_key), String.valueOf(clientId));
                        params.put(AppSettings.getString(mContext,
                                R.string.api_get_material_info_content_id_key), String.valueOf(contentId));
                }

                // The request is posted asynchronously; the callbacks below run later and are the
                // only way the listener hears about a request that was actually sent.
                JsonRequestExecutor executor = new JsonRequestExecutor();
                executor.url(getUrl).data(params).listener(new JsonResponseListener() {

                        @Override
                        public void onResponse(JSONObject response) {

                                LOGGER.i("get api_get_material_info new info response", response);

                                // The success flag comes from AsunaroResultNode's reading of the
                                // response; a failed result reaches the listener before any table
                                // is touched.
                                AsunaroResultNode result = AsunaroResultNode.of(mContext, response);

                                if (!result.isSuccess()) {

                                        listener.onFailed();
                                        return;
                                }

                                try {

                                        // A new DAO is obtained inside the callback rather than
                                        // reusing this instance, so the writes use a handle taken
                                        // from the shared helper at response time.
                                        MaterialDao dao = getWritable(mContext);
                                        // A missing material-list key yields null here, and
                                        // convertResponseToMaterial passes that on as null.
                                        JSONArray materialList = dao.convertResponseToJsonArray(response);

                                        List<Material> synchronizablelist = dao.convertResponseToMaterial(materialList);

                                        // The server's last-modified time is read from the
                                        // response under the same key that the request uses for
                                        // its date parameter.
                                        Date lastModified = dao.convertResponseToDate(response);

                                        // Stays empty when nothing is written, so the listener
                                        // still gets success, with an empty list, when the
                                        // response lacks a list, the list is empty, or no date is
                                        // given.
                                        List<Integer> updatedMaterialIdList = new ArrayList<Integer>();

                                        // 更新ありの場合だけ
                                        if (!CommonUtils.isNull(synchronizablelist)
                                                && !synchronizablelist.isEmpty()
                                                && !CommonUtils.isNull(lastModified)) {

                                                // Materials, links and the modified date for the
                                                // first material's client and content pair are
                                                // written in one transaction. The database is closed
                                                // when it ends, which is why the later steps go
                                                // through getDataBase again.
                                                dao.registMaterialLinkModified(synchronizablelist, lastModified);

                                                // 全件取得の場合は、問い合わせに使うIDの組でも最終更新日を保存
                                                if (clientId == 0 && contentId == 0) {
                                                        dao.registModifiedDate(dao.getUnixTime(lastModified), clientId, contentId);
                                                }

                                                // Reports the ID of every material in the response,
                                                // in response order, whether it was inserted or
                                                // updated.
                                                updatedMaterialIdList = dao.getInsertedOrUpdatedIdList(synchronizablelist);
                                        }

                                        listener.onSuccessful(updatedMaterialIdList);

                                } catch (AppException e) {
                                        // An AppException from parsing or writing ends in onFailed
                                        // with the exception; if it comes from the full-sync date
                                        // write, the transaction above has already committed.
                                        listener.onFailed(e);
                                        return;
                                }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                                // Network or HTTP failures from Volley go to a separate callback,
                                // and the error object is not passed on.
                                listener.onVolleyError();
                        }
                }).post();
        }

        /**
         * 再ダウンロードが必要な素材のリストを返します。
         *
         * @return List<Material>
         * @throws AppException アプリケーションエラー
         */
        public List<Material> getRequiredReDownloadList() throws AppException {

                // The rule for what needs re-downloading lives entirely in this SQL string from
                // settings; this method only maps each row to a Material.
                String sql = AppSettings.getString(mContext, R.string.sqlite_material_data_sql_get_required_re_download);

                Cursor cursor = null;

                try {

                        cursor = getDataBase().rawQuery(sql, null);

                        List<Material> materials = new ArrayList<Material>();

                        // On a fresh cursor, moveToNext moves to the first row, so false means no
                        // rows and an empty list, not null, is returned. The do-while then reads
                        // that first row before advancing.
                        if (!cursor.moveToNext()) {
                                return materials;
                        }

                        do {
                                Material material = getMaterialData(cursor);

                                materials.add(material);

                        } while (cursor.moveToNext());

                        return materials;

                } catch (SQLiteException e) {
                        // SQLite failures are wrapped with this method's own error code, and the
                        // finally block still closes the cursor.
                        throw new AppException(ErrorCode.E031206, e);

                } finally {
                        if (!CommonUtils.isNull(cursor)) {
                                cursor.close();
                                cursor = null;
                        }
                }
        }

        /**
         * 素材をDBに登録・更新時に実行します。
         *
         * @param material material
         * @throws AppException アプリケーションエラー
         */
        public void saveReDownloaded(Material material) throws AppException {

                // Marks the material as downloaded by copying its current file version into the
                // downloaded-version field before the upsert; for example, file version 4 is saved
                // with downloaded version 4. The passed object itself is modified.
                material.setDLFileVersion(material.getFileVersion());

                regist(material);
        }

        /**
         * 素材リストをDBに登録・更新時に実行します。
         *
         * @param list list
         * @throws AppException アプリケーションエラー
         */
        public void saveReDownloadedList(List<Material> list) throws AppException {

                // Applies the same marking as saveReDownloaded to each item, then upserts each
                // material. No transaction wraps the loop, so a failure part-way leaves the
                // earlier rows written.
                for (Material material : list) {
                        material.setDLFileVersion(material.getFileVersion());
                }

                registMaterialTable(list);
        }

        /**
         * マテリアルテーブル、リンクテーブル、素材更新情報テーブルに対して登録します。
         *
         * @param materialList materialList
         * @param lastModified 最終更新日
         * @throws AppException アプリケーションエラー
         */
        private void registMaterialLinkModified(List<Material> materialList,
                Date lastModified) throws AppException {

                // The three registrations run in one transaction. If any of them throws,
                // setTransactionSuccessful is skipped and endTransaction rolls all of them back.
                getDataBase().beginTransaction();

                try {

                        registMaterialTable(materialList);

                        registLink(materialList);

                        // The modified date is stored only under the first material's client and
                        // content IDs, and the caller ensures the list is not empty. Materials
                        // from other pairs in the same response get no date row of their own.
                        Material material = materialList.get(0);
                        registModifiedDate(
                                getUnixTime(lastModified),
                                material.getClientId(),
                                material.getContentId());

                        getDataBase().setTransactionSuccessful();

                } finally {
                        getDataBase().endTransaction();
                        // The handle is closed after every call, successful or not; later calls
                        // reopen it through getDataBase.
                        getDataBase().close();
                }
        }

        /**
         * 指定のクライアントID、コンテンツIDの最終更新日を取得します。
         *
         * @param clientId  クライアントID
         * @param contentId コンテンツID
         * @return 最終更新日
         * @throws AppException アプリケーションエラー
         */
        private Date getModifiedDate(int clientId, int contentId) throws AppException {

                // Looks up by client and content ID. A null result is treated by syncMaterialInfo
                // as never synced and by registModifiedDate as a signal to insert.
                String sql = AppSettings.getString(mContext, R.string.sqlite_material_date_sql_get_by_campaign);

                Cursor cursor = null;

                try {

                        cursor = getDataBase().rawQuery(sql, new String[]{
                                String.valueOf(clientId),
                                String.valueOf(contentId)
                        });
                        // Only the first matching row is read; no row gives null.
                        if (!cursor.moveToNext()) {
                                return null;
                        }

                        int colNum = cursor.getColumnIndexOrThrow(mModifiedDateColumn);
                        // The column holds the long value written by registModifiedDate, and
                        // CursorUtils turns it back into a Date.
                        return CursorUtils.getValueAsDate(cursor, colNum);

                } catch (SQLiteException e) {
                        throw new AppException(ErrorCode.E031205, e);

                } finally {
                        if (!CommonUtils.isNull(cursor)) {
                                cursor.close();
                                cursor = null;
                        }
                }
        }

        /**
         * UnixTimestampを取得する。
         */
        private long getUnixTime(Date date) {

                // Despite the name, the result is milliseconds since the epoch from Date.getTime;
                // for example, a Date 1500 ms after the epoch gives 1500. A null date falls back
                // to the current time.
                long time = new Date().getTime();

                if (!CommonUtils.isNull(date)) {
                        time = date.getTime();
                }

                return time;
        }

        /**
         * サーバからの応答をもとにマテリアルリストを生成します。
         *
         * @param node node
         * @return JSONArray
         * @throws AppException アプリケーションエラー
         */
        private JSONArray convertResponseToJsonArray(JSONObject node) throws AppException {

                try {

                        // Returns null instead of throwing when the key is absent, and the sync
                        // treats that as no updates.
                        String materialListKey = AppSettings.getString(mContext,
                                R.string.api_get_material_info_material_list_node_key);

                        if (!JsonUtils.has(node, materialListKey)) {
                                return null;
                        }

                        // A value under the key that is not an array raises JSONException, which
                        // is reported as E031202.
                        return node.getJSONArray(materialListKey);

                } catch (JSONException e) {

                        LOGGER.d("JSONException", e.getStackTrace().toString());
                        throw new AppException(ErrorCode.E031202, e);
                }
        }

        /**
         * JsonArrayからリスト形式に変換します。
         *
         * @param jsonMaterialList jsonMaterialList
         * @return List<Material> マテリアルリスト
         * @throws AppException アプリケーションエラー
         */
        private List<Material> convertResponseToMaterial(JSONArray jsonMaterialList)
                throws AppException {

                // Null is passed on as null, and an empty array yields an empty list; in both
                // cases the sync writes nothing.
                if (CommonUtils.isNull(jsonMaterialList)) {
                        return null;
                }

                List<Material> materials = new ArrayList<Material>();

                try {

                        for (int i = 0; i < jsonMaterialList.length(); i++) {

                                JSONObject jsonMaterial = jsonMaterialList.getJSONObject(i);

                                // Each element is parsed by Material.of; the resulting object
                                // supplies both the material row and the link row fields read
                                // later.
                                Material material = Material.of(mContext, jsonMaterial);
                                materials.add(material);
                        }

                        return materials;

                } catch (JSONException e) {

                        LOGGER.d("JSONExceptionが発生しました");
                        // Any element that is not a JSON object aborts the whole conversion, and
                        // no partial list is returned.
                        throw new AppException(ErrorCode.E031203);
                }
        }

        /**
         * サーバからの応答をもとに最終更新日を生成します。
         *
         * @param node node
         * @return 最終更新日
         * @throws AppException アプリケーションエラー
         */
        private Date convertResponseToDate(JSONObject node) throws AppException {

                try {

                        String lastModifiedKey = AppSettings.getString(mContext,
                                R.string.api_get_material_info_modified_date_key);

                        // A missing date yields null, and the sync then skips all writes even when
                        // materials were sent.
                        if (!JsonUtils.has(node, lastModifiedKey)) {
                                return null;
                        }

                        String lastModifiedStr = node.getString(lastModifiedKey);

                        // Parsing is delegated to AsunaroDateUtis; only a JSONException from
                        // reading the key maps to E031201.
                        return AsunaroDateUtis.parseJsonDateString(lastModifiedStr);

                } catch (JSONException e) {

                        LOGGER.d("JSONException", e.getStackTrace().toString());
                        throw new AppException(ErrorCode.E031201, e);
                }
        }

        /**
         * 素材情報テーブルに対して登録します。
         *
         * @param materialList materialList
         * @throws AppException アプリケーションエラー
         */
        private void registMaterialTable(List<Material> materialList) throws AppException {

                // Upserts one material at a time, each with its own existence lookup; the writes
                // are atomic only when the caller holds a transaction.
                for (Material material : materialList) {
                        regist(material);
                }
        }

        /**
         * 素材情報を登録します。
         *
         * @param material material
         * @throws AppException アプリケーションエラー
         */
        private void regist(Material material) throws AppException {

                // The upsert is keyed by material ID alone, so an existing row with that ID is
                // overwritten; for example, material 12 synced for two contents is stored once,
                // with the latest values.
                if (CommonUtils.isNull(getById(material.getMaterialId()))) {
                        insertToMaterialTable(material);

                } else {
                        updateToMaterialTable(material);
                }
        }

        /**
         * 素材情報テーブルに対しInsert文を実行します。
         *
         * @param material material
         */
        private void insertToMaterialTable(Material material) {

                insert(mMaterialTableName, getMaterialContentValues(material));
        }

        /**
         * 素材情報テーブルに対しUpdate文を実行します。
         *
         * @param material material
         */
        private void updateToMaterialTable(Material material) {

                ContentValues values = getMaterialContentValues(material);

                // Only the row with this material ID is updated; the ID column is rewritten with
                // the same value.
                String whereClause = mMaterialIdColumn + " = ?";
                String[] whereArgs = new String[]{String.valueOf(material.getMaterialId())};

                update(mMaterialTableName, values, whereClause, whereArgs);
        }

        /**
         * 素材情報のインサートデータを取得します。
         *
         * @param material material
         * @return ContentValues
         */
        private ContentValues getMaterialContentValues(Material material) {

                ContentValues values = new ContentValues();
                values.put(mMaterialIdColumn, material.getMaterialId());
                values.put(mThumbnailUrlColumn, material.getThumbnailUrl());
                values.put(mImageUrlColumn, material.getImageUrl());
                values.put(mFileVersionColumn, material.getFileVersion());

                // ダウンロード済みバージョンがある場合のみ設定
                if( !CommonUtils.isNull(material.getDLFileVersion())) {
                        // When the material carries no downloaded version, an update leaves the
                        // row's existing value untouched; saveReDownloaded sets it explicitly.
                        values.put(mDLFileVersionColumn, material.getDLFileVersion());
                }

                values.put(mStatusColumn, material.getStatus());
                return values;
        }

        /**
         * 最終更新日を登録・更新します。
         *
         * @param modifiedDateUnixtime modifiedDateUnixtime
         * @param clientId clientId
         * @param contentId contentId
         * @throws AppException アプリケーションエラー
         */
        private void registModifiedDate(
                long modifiedDateUnixtime, int clientId, int contentId) throws AppException {

                // Upserts on the (client, content) pair, using a null result from getModifiedDate
                // to mean no row exists.
                if (CommonUtils.isNull(getModifiedDate(clientId, contentId))) {
                        insertToModifiedTable(modifiedDateUnixtime, clientId, contentId);

                } else {
                        updateToModifiedTable(modifiedDateUnixtime, clientId, contentId);
                }
        }

        /**
         * 素材更新情報テーブルに対しInsert文を実行します。
         *
         * @param modifiedDateUnixtime modifiedDateUnixtime
         * @param clientId clientId
         * @param contentId contentId
         */
        private void insertToModifiedTable(
                long modifiedDateUnixtime, int clientId, int contentId) {

                // Inserts one row per pair; later updates find it by the same two columns.
                insert(mModifiedTableName, getModifiedContentValues(modifiedDateUnixtime, clientId, contentId));
        }

        /**
         * 素材更新情報テーブルに対しUpdate文を実行します。
         *
         * @param modifiedDateUnixtime modifiedDateUnixtime
         * @param clientId clientId
         * @param contentId contentId
         */
        private void updateToModifiedTable(
                long modifiedDateUnixtime, int clientId, int contentId) {

                ContentValues values = getModifiedContentValues(modifiedDateUnixtime, clientId, contentId);

                // Matches on client and content ID, so each pair keeps the row it was first
                // inserted with and only its values are replaced.
                String whereClause = mModifiedCltIdColumn + " = ? and " + mModifiedContentIdColumn + " = ?";
                String[] whereArgs =
                        new String[]{String.valueOf(clientId), String.valueOf(contentId)};

                update(mModifiedTableName, values, whereClause, whereArgs);
        }

        /**
         * 素材更新情報のインサートデータを取得します。
         *
         * @param modifiedDateUnixtime modifiedDateUnixtime
         * @param clientId clientId
         * @param contentId contentId
         * @return ContentValues
         */
        private ContentValues getModifiedContentValues(
                long modifiedDateUnixtime, int clientId, int contentId) {

                ContentValues values = new ContentValues();
                // The date is stored as the long millisecond value produced by getUnixTime.
                values.put(mModifiedDateColumn, modifiedDateUnixtime);
                values.put(mModifiedCltIdColumn, clientId);
                values.put(mModifiedContentIdColumn, contentId);
                return values;
        }

        /**
         * マガジン・キャンペーン紐付きテーブルに対して登録します。
         *
         * @param materialList materialList
         * @throws AppException アプリケーションエラー
         */
        private void registLink(List<Material> materialList) throws AppException {

                // Each material gets a link row for its own client and content IDs, display order
                // and link status.
                for (Material material : materialList) {
                        registLink(
                                material.getClientId(),
                                material.getContentId(),
                                material.getMaterialId(),
                                material.getDispSeq(),
                                material.getLinkStatus());
                }
        }

        /**
         * マガジン・キャンペーン紐付きテーブルに登録します。
         *
         * @param clientId clientId
         * @param contentId contentId
         * @param materialId materialId
         * @param dispSeq dispSeq
         * @param linkStatus linkStatus
         * @throws AppException アプリケーションエラー
         */
        private void registLink(int clientId, int contentId, int materialId, int dispSeq, int linkStatus)
                throws AppException {

                // Link rows are keyed by the (client, content, material) triple, so one material
                // can be linked to several contents, each with its own display order.
                if (hasLinkRecord(clientId, contentId, materialId)) {
                        updateToLinkTable(clientId, contentId, materialId, dispSeq, linkStatus);

                } else {
                        insertToLinkTable(clientId, contentId, materialId, dispSeq, linkStatus);
                }
        }

        /**
         * マガジン・キャンペーン紐付きテーブルに対し、Insert文を実行します。
         *
         * @param clientId clientId
         * @param contentId contentId
         * @param materialId materialId
         * @param dispSeq dispSeq
         * @param linkStatus linkStatus
         */
        private void insertToLinkTable(int clientId, int contentId, int materialId, int dispSeq, int linkStatus) {

                insert(
                        mLinkTableName,
                        getLinkContentValues(
                                clientId,
                                contentId,
                                materialId,
                                dispSeq,
                                linkStatus));
        }

        /**
         * マガジン・キャンペーン紐付きテーブルに対し、Update文を実行します。
         *
         * @param clientId clientId
         * @param contentId contentId
         * @param materialId materialId
         * @param dispSeq dispSeq
         * @param linkStatus linkStatus
         */
        private void updateToLinkTable(int clientId, int contentId, int materialId, int dispSeq, int linkStatus) {

                ContentValues values = getLinkContentValues(clientId, contentId, materialId, dispSeq, linkStatus);

                // The where clause uses the same three IDs that hasLinkRecord checks, with the
                // values bound as parameters.
                StringBuilder builder = new StringBuilder();
                builder.append(mLinkCltIdColumn);
                builder.append(" = ? and ");
                builder.append(mLinkContentIdColumn);
                builder.append(" = ? and ");
                builder.append(mLinkMaterialIdColumn);
                builder.append(" = ?");
                String whereClause = builder.toString();

                String[] whereArgs = new String[]{
                        String.valueOf(clientId),
                        String.valueOf(contentId),
                        String.valueOf(materialId)
                };

                update(mLinkTableName, values, whereClause, whereArgs);
        }

        /**
         * マガジン・キャンペーン紐付きテーブルのデータを取得する。
         *
         * @param clientId clientId
         * @param contentId contentId
         * @param materialId materialId
         * @param dispSeq dispSeq
         * @param linkStatus linkStatus
         * @return ContentValues
         */
        private ContentValues getLinkContentValues(
                int clientId, int contentId, int materialId, int dispSeq, int linkStatus) {

                ContentValues values = new ContentValues();
                values.put(mLinkCltIdColumn, clientId);
                values.put(mLinkContentIdColumn, contentId);
                values.put(mLinkMaterialIdColumn, materialId);
                values.put(mLinkDispSeqColumn, dispSeq);
                values.put(mLinkStatusColumn, linkStatus);
                return values;
        }

        /**
         * マガジン・キャンペーン紐付きテーブルにレコードが存在するかを確認します。
         *
         * @param clientId clientId
         * @param contentId contentId
         * @param materialId materialId
         * @return true リンクテーブルにレコードがあるとき / false リンクテーブルにレコードがないとき
         * @throws AppException アプリケーションエラー
         */
        private boolean hasLinkRecord(int clientId, int contentId, int materialId) throws AppException {

                // The SQL from settings is bound with client, content and material ID, in that
                // order.
                String sql = AppSettings.getString(mContext, R.string.sqlite_material_client_content_link_sql_get_by_id_and_campaign);

                Cursor cursor = null;

                try {

                        cursor = getDataBase().rawQuery(sql, new String[]{
                                String.valueOf(clientId),
                                String.valueOf(contentId),
                                String.valueOf(materialId)
                        });

                        // True as soon as the query yields any row; the cursor is closed in
                        // finally before the value reaches the caller.
                        return cursor.moveToNext();

                } catch (SQLiteException e) {
                        throw new AppException(ErrorCode.E031207, e);

                } finally {
                        if (!CommonUtils.isNull(cursor)) {
                                cursor.close();
                                cursor = null;
                        }
                }
        }

        /**
         * 素材ID項目を素材リストから取得します。
         *
         * @param materialList materialList
         * @return 素材ID項目リスト
         */
        private List<Integer> getInsertedOrUpdatedIdList(List<Material> materialList) {

                // Copies the IDs in list order, so duplicates in the response stay duplicated.
                List<Integer> list = new ArrayList<Integer>();

                for (Material material : materialList) {
                        list.add(material.getMaterialId());
                }

                return list;
        }

        /**
         * 指定のキャンペーンの素材リストを返します。
         *
         * @param clientId clientId
         * @param contentId contentId
         * @return 素材データリスト
         * @throws AppException アプリケーションエラー
         */
        public final List<Material> getMaterials(int clientId, int contentId) throws AppException {

                // Returns the materials this SQL selects for one client and content pair, or an
                // empty list when there are none.
                String sql = AppSettings.getString(mContext, R.string.sqlite_material_data_sql_get_by_campaign);

                Cursor cursor = null;

                try {

                        cursor = getDataBase().rawQuery(sql, new String[]{
                                String.valueOf(clientId),
                                String.valueOf(contentId)
                        });

                        List<Material> materials = new ArrayList<Material>();

                        if (!cursor.moveToNext()) {
                                return materials;
                        }

                        do {
                                Material material = getMaterialData(cursor);

                                materials.add(material);

                        } while (cursor.moveToNext());

                        return materials;

                } finally {
                        if (!CommonUtils.isNull(cursor)) {
                                cursor.close();
                                cursor = null;
                        }
                }
        }

        /**
         * 指定の素材IDをもとに素材データを取得します。
         *
         * @param materialId materialId
         * @return 素材データ
         * @throws AppException アプリケーションエラー
         */
        private Material getById(int materialId) throws AppException {

                // Used by regist for its existence check; null means no row has this ID.
                String sql = AppSettings.getString(mContext, R.string.sqlite_material_data_sql_get_by_id);

                Cursor cursor = null;

                try {

                        cursor = getDataBase().rawQuery(sql, new String[]{String.valueOf(materialId)});

                        if (!cursor.moveToNext()) {
                                return null;
                        }

                        // Only the first row is mapped.
                        return getMaterialData(cursor);

                } finally {
                        if (!CommonUtils.isNull(cursor)) {
                                cursor.close();
                                cursor = null;
                        }
                }
        }

        /**
         * 素材カーソルデータから素材情報を取得します。
         *
         * @param cursor cursor
         * @return 素材情報
         * @throws AppException アプリケーションエラー
         */
        private Material getMaterialData(Cursor cursor) throws AppException {

                try {
                        // Column indexes are resolved by name on every call, so the query must
                        // select all six columns; getColumnIndexOrThrow throws
                        // IllegalArgumentException for any missing one.
                        int colNumMaterialId = cursor.getColumnIndexOrThrow(mMaterialIdColumn);
                        int colNumThumbnailUrl = cursor.getColumnIndexOrThrow(mThumbnailUrlColumn);
                        int colNumImageUrl = cursor.getColumnIndexOrThrow(mImageUrlColumn);
                        int colNumStatus = cursor.getColumnIndexOrThrow(mStatusColumn);
                        int colNumFileVersion = cursor.getColumnIndexOrThrow(mFileVersionColumn);
                        int colNumDLFileVersion = cursor.getColumnIndexOrThrow(mDLFileVersionColumn);

                        // Only the six material-table fields are filled; client, content, display
                        // order and link status stay at Material's defaults.
                        Material material = new Material();
                        material.setMaterialId(cursor.getInt(colNumMaterialId));
                        material.setThumbnailUrl(cursor.getString(colNumThumbnailUrl));
                        material.setImageUrl(cursor.getString(colNumImageUrl));
                        material.setStatus(cursor.getInt(colNumStatus));
                        material.setFileVersion(cursor.getInt(colNumFileVersion));
                        material.setDLFileVersion(cursor.getInt(colNumDLFileVersion));

                        return material;

                } catch (SQLiteException e) {
                        throw new AppException(ErrorCode.E031204, e);
                }
        }

        /**
         * 素材情報テーブルの全レコードを削除します。
         */
        private void deleteMaterial() {

                // A null where clause deletes every row.
                delete(mMaterialTableName, null, null);
        }

        /**
         * 最終更新日テーブルの全レコードを削除します。
         */
        private void deleteDate() {

                delete(mModifiedTableName, null, null);
        }

        /**
         * リンクテーブルの全レコードを削除します。
         */
        private void deleteLink() {

                delete(mLinkTableName, null, null);
        }

        /**
         * 素材情報、最終更新日、リンクテーブルを削除します。
         */
        public final void deleteAll() {

                // The three deletes run one after another without a transaction, so a failure
                // midway can leave some tables cleared and others not.
                deleteMaterial();
                deleteDate();
                deleteLink();
        }

        /**
         * データベースを返します。
         */
        private SQLiteDatabase getDataBase() {

                // Reopens the handle through the shared helper when an earlier call, such as
                // registMaterialLinkModified, has closed it; otherwise the existing handle is
                // reused.
                if (!this.mDatabase.isOpen()) {
                        this.mDatabase = MaterialDatabaseOpenHelper.getInstance(mContext).getWritableDatabase();
                }
                return this.mDatabase;
        }

        private long insert(String table, ContentValues values) {

                LOGGER.d("insert record", Logger.Named.of("table", table), Logger.Named.of("content", values));

                // SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails.
                return getDataBase().insert(table, null, values);
        }

        private long update(String table, ContentValues values, String whereClause, String[] whereArgs) {

                LOGGER.d("update record",
                        Logger.Named.of("table", table),
                        Logger.Named.of("content", values),
                        Logger.Named.of("where clause", whereClause),
                        Logger.Named.of("where args", whereArgs));

                // Returns the number of rows changed, which is zero when nothing matches.
                return getDataBase().update(table, values, whereClause, whereArgs);
        }

        private long delete(String table, String whereClause, String[] whereArgs) {

                LOGGER.d("delete record",
                        Logger.Named.of("table", table),
                        Logger.Named.of("where clause", whereClause),
                        Logger.Named.of("where args", whereArgs));

                // With a null where clause, every row is removed.
                return getDataBase().delete(table, whereClause, whereArgs);
        }

        private long deleteAll(String table) {

                // Deletes every row of the given table, without logging.
                return getDataBase().delete(table, null, null);
        }

        /**
         * マテリアルデータベース、ヘルパー。
         */
        private static final class MaterialDatabaseOpenHelper extends SQLiteOpenHelper {

                /** ＤＢヘルパー */
                private static MaterialDatabaseOpenHelper sInstance;

                /** コンテキスト */
                private final Context mContext;

                /**
                 * インスタンスを取得します。
                 *
                 * @param context コンテキスト
                 */
                public static synchronized MaterialDatabaseOpenHelper getInstance(Context context) {

                        // The first instance created is reused for the whole process, keeping the
                        // context and the database name and version from that first call.
                        if (!CommonUtils.isNull(sInstance)) {
                                return sInstance;
                        }

                        String databaseName = AppSettings.getString(context, R.string.material_database_name);
                        int databaseVersion = AppSettings.getInteger(context, R.integer.material_database_version);
                        // The database name and schema version come from resources; raising the
                        // version integer is what triggers onUpgrade.
                        sInstance = new MaterialDatabaseOpenHelper(context, databaseName, databaseVersion);

                        return sInstance;
                }

                /**
                 * コンストラクタ。
                 *
                 * @param context コンテキスト
                 * @param name    名前
                 * @param version バージョン
                 */
                private MaterialDatabaseOpenHelper(Context context, String name, int version) {
                        // A null cursor factory makes SQLiteOpenHelper use its default cursors.
                        super(context, name, null, version);
                        mContext = context;
                }

                /** {@inheritDoc} */
                @Override
                public void onCreate(SQLiteDatabase database) {

                        // Creates the material, modified-date and link tables on first open, in
                        // that order.
                        execSQL(database, R.string.sqlite_material_data_sql_create);
                        execSQL(database, R.string.sqlite_material_date_sql_create);
                        execSQL(database, R.string.sqlite_material_client_content_link_sql_create);
                }

                /** {@inheritDoc} */
                @Override
                public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

                        // Runs only when the upgrade crosses version 2; for example, 1 to 3 runs
                        // it and 2 to 3 does nothing. The material and date tables are dropped and
                        // recreated, losing their rows, so the next sync has no stored date and
                        // sends none; the link table is only created, not dropped.
                        if (oldVersion < 2 && 2 <= newVersion) {
                                // version2をまたぐ場合のみ
                                execSQL(database, R.string.sqlite_material_data_sql_drop);
                                execSQL(database, R.string.sqlite_material_date_sql_drop);
                                execSQL(database, R.string.sqlite_material_data_sql_create);
                                execSQL(database, R.string.sqlite_material_date_sql_create);
                                execSQL(database, R.string.sqlite_material_client_content_link_sql_create);
                        }
                }

                private void execSQL(SQLiteDatabase database, int resId) {

                        // The statement text is read from the string resource and logged before it
                        // runs.
                        String sql = AppSettings.getString(mContext, resId);
                        LOGGER.i(Logger.Named.of("exec sql", sql));
                        database.execSQL(sql);
                }
        }
}
