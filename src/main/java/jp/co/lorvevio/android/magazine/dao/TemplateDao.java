/*
 * Keeps a local SQLite cache of templates, per-client template ages, template categories and
 * recommendations with their template links, one category age, and purchased product ids. The sync
 * methods send the stored age and display size to a JSON API. On a successful response they parse
 * the data into TemplateData or TemplateCategory objects and save them together with the new age
 * inside one transaction. The read methods run SQL text taken from settings; where a list of
 * product types is involved, the literal "(#)" is swapped for one bound "?" per type. Every
 * instance comes from getWritable, which fills in all table and column names and attaches the
 * writable database shared through the inner open-helper singleton; that helper creates the tables
 * and upgrades the schema one version at a time.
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
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Order;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.TemplateCategory;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * テンプレートDAO
 */
public final class TemplateDao {

    //========================================
    // Constants
    //----------------------------------------
    /**
     * ロガー.
     */
    private static final Logger LOGGER = Logger.getLogger(TemplateDao.class, false);

    /**
     * Tracker.
     */
    private static final Tracker TRACKER;
    static {
        // Read once when the class loads, so the application singleton must already exist by then;
        // only resetTemplateAge uses it, to report a failed reset.
        TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
    }

    /**
     * タイムアウト設定.
     */
    private static final int TIMEOUT_MS = 60000; // timeout settings

    //========================================
    // Field
    //----------------------------------------
    /**
     * Context.
     */
    private Context mContext;
    /**
     * SQLite Database.
     */
    private SQLiteDatabase mDatabase;
    /**
     * tmpAge テーブル
     */
    private String mTemplateAgeTableName;
    /**
     * tmpAge カラム tmpAge
     */
    private String mTemplateAgeColumn;
    /**
     * tmpAge カラム cltId
     */
    private String mTemplateAgeCltIdColumn;
    /**
     * tmpAge カラム contentId
     */
    private String mTemplateAgeContentIdColumn;
    /**
     * Android端末設置フォルダ age テーブル
     */
    private String mCategoryAgeTableName;
    /**
     * Android端末設置フォルダ age カラム age
     */
    private String mCategoryAgeColumn;
    /**
     * tmpData テーブル
     */
    private String mDataTableName;
    /**
     * tmpData カラム fdtId
     */
    private String mTemplateIdColumn;
    /**
     * tmpData カラム validStartDateTime
     */
    private String mReleaseIdColumn;
    /**
     * tmpData カラム kindId
     */
    private String mTemplateCategoryColumn;
    /**
     * tmpData カラム name
     */
    private String mTitleColumn;
    /**
     * tmpData カラム size
     */
    private String mDescriptionColumn;
    /**
     * tmpData カラム format
     */
    private String mCreatedDateColumn;
    /**
     * tmpData カラム binding
     */
    private String mBindingColumn;
    /**
     * tmpData カラム page
     */
    private String mPrintProductIdColumn;
    /**
     * tmpData カラム product type
     */
    private String mProductTypeColumn;
    /**
     * tmpData カラム preview rotate
     */
    private String mPreviewRotateColumn;
    /**
     * tmpData カラム required disk size
     */
    private String mRequiredDiskSizeColumn;
    /**
     * tmpData カラム customer id
     */
    private String mCustomerIdColumn;
    /**
     * tmpData カラム cover image
     */
    private String mCoverImageColumn;
    /**
     * tmpData カラム page count
     */
    private String mPageCountColumn;
    /**
     * tmpData カラム picture count
     */
    private String mPictureCountColumn;
    /**
     * tmpData カラム valid flag
     */
    private String mValidFlagColumn;
    /**
     * tmpData カラム productid
     */
    private String mProductIdColumn;
    /**
     * tmpData カラム price
     */
    private String mPriceColumn;
    /**
     * tmpData カラム point
     */
    private String mPointColumn;
    /**
     * tmpData カラム need update
     */
    private String mNeedUpdateColumn;
    /**
     * tmpData カラム createnaviflg
     */
    private String mCreateNaviFlagColumn;
    /**
     * tmpData カラム createnavi
     */
    private String mCreateNaviColumn;
    /**
     * tmpData カラム color
     */
    private String mRecommendedColorColumn;
    /**
     * tmpData カラム pageconfflg
     */
    private String mPageconfFlagColumn;
    /**
     * tmpData カラム fileversion
     */
    private String mFileVersionColumn;
    /**
     * tmpData カラム dl_fileversion
     */
    private String mDLFileVersionColumn;
    /**
     * tmpData カラム ostype
     */
    private String mOsTypeColumn;
    /**
     * tmpData カラム tmpspec
     */
    private String mTemplateSpecColumn;
    /**
     * tmpData カラム dispseq
     */
    private String mDispSeqColumn;
    /**
     * tmpData カラム cltid
     */
    private String mCltIdColumn;
    /**
     * tmpData カラム contentid
     */
    private String mContentIdColumn;
    /**
     * tmpfldr テーブル
     */
    private String mCategoryTableName;
    /**
     * tmpfldr カラム id
     */
    private String mCategoryIdColumn;
    /**
     * tmpfldr カラム sort
     */
    private String mCategorySortIdColumn;
    /**
     * tmpfldr カラム name
     */
    private String mCategoryNameColumn;
    /**
     * tmpfldr カラム productType
     */
    private String mCategoryProductTypeColumn;
    /**
     * tmpfldr カラム categoryType
     */
    private String mCategoryTypeColumn;
    /**
     * リンクテーブル
     */
    private String mLinkTableName;
    /**
     * リンクテーブル カテゴリID
     */
    private String mLinkCategoryId;
    /**
     * テンプレートID
     */
    private String mLinkTemplateId;
    /**
     * ソート ID
     */
    private String mLinkSortId;
    /**
     * 購入済みテンプレートテーブル
     */
    private String mBillingTableName;
    /**
     * 購入済みテンプレート orderId
     */
    private String mBillingOrderIdColumn;
    /**
     * 購入済みテンプレート productId
     */
    private String mBillingProductIdColumn;

    //========================================
    // Static Method
    //----------------------------------------
    /**
     * インスタンスを取得します.
     * @param context コンテキスト
     * @return インスタンス
     */
    public static synchronized TemplateDao getWritable(Context context) {
        // Each call builds a fresh dao, but every instance gets the same database object, because
        // the helper is a process-wide singleton. The method is synchronized on the class, so two
        // threads cannot build instances at the same moment.
        TemplateDao dao = new TemplateDao(context);
        // Database
        dao.mDatabase = TemplateDatabaseOpenHelper.getInstance(context).getWritableDatabase();
        // 属性の設定
        // tmpAge テーブル
        dao.mTemplateAgeTableName = AppSettings.getString(context, R.string.template_age);
        // tmpAge カラム tmpAge
        dao.mTemplateAgeColumn = AppSettings.getString(context, R.string.template_age_column_age);
        // tmpAge カラム cltId
        dao.mTemplateAgeCltIdColumn = AppSettings.getString(context, R.string.template_age_column_clt_id);
        // tmpAge カラム contentId
        dao.mTemplateAgeContentIdColumn = AppSettings.getString(context, R.string.template_age_column_content_id);
        // Android端末設置フォルダ age テーブル
        dao.mCategoryAgeTableName = AppSettings.getString(context, R.string.category_age);
        // Android端末設置フォルダ age カラム age
        dao.mCategoryAgeColumn = AppSettings.getString(context, R.string.category_age_column_age);
        // tmpData テーブル
        dao.mDataTableName = AppSettings.getString(context, R.string.template_data);
        // tmpData カラム fdtId
        dao.mTemplateIdColumn = AppSettings.getString(context, R.string.template_data_column_template_id);
        // tmpData カラム validStartDateTime
        dao.mReleaseIdColumn = AppSettings.getString(context, R.string.template_data_column_release_id);
        // tmpData カラム kindId
        dao.mTemplateCategoryColumn = AppSettings.getString(context, R.string.template_data_column_template_category);
        // tmpData カラム name
        dao.mTitleColumn = AppSettings.getString(context, R.string.template_data_column_title);
        // tmpData カラム size
        dao.mDescriptionColumn = AppSettings.getString(context, R.string.template_data_column_description);
        // tmpData カラム format
        dao.mCreatedDateColumn = AppSettings.getString(context, R.string.template_data_column_created_date);
        // tmpData カラム binding
        dao.mBindingColumn = AppSettings.getString(context, R.string.template_data_column_binding);
        // tmpData カラム page
        dao.mPrintProductIdColumn = AppSettings.getString(context, R.string.template_data_column_print_product_id);
        // tmpData カラム product type
        dao.mProductTypeColumn = AppSettings.getString(context, R.string.template_data_column_product_type);
        // tmpData カラム preview rotate
        dao.mPreviewRotateColumn = AppSettings.getString(context, R.string.template_data_column_preview_rotate);
        // tmpData カラム required disk size
        dao.mRequiredDiskSizeColumn = AppSettings.getString(context, R.string.template_data_column_required_disk_size);
        // tmpData カラム customer id
        dao.mCustomerIdColumn = AppSettings.getString(context, R.string.template_data_column_customer_id);
        // tmpData カラム cover image
        dao.mCoverImageColumn = AppSettings.getString(context, R.string.template_data_column_cover_image);
        // tmpData カラム page count
        dao.mPageCountColumn = AppSettings.getString(context, R.string.template_data_column_page_count);
        // tmpData カラム picture count
        dao.mPictureCountColumn = AppSettings.getString(context, R.string.template_data_column_picture_count);
        // tmpData カラム valid flag
        dao.mValidFlagColumn = AppSettings.getString(context, R.string.template_data_column_valid_flag);
        // tmpData カラム productid
        dao.mProductIdColumn = AppSettings.getString(context, R.string.template_data_column_product_id);
        // tmpData カラム price
        dao.mPriceColumn = AppSettings.getString(context, R.string.template_data_column_price);
        // tmpData カラム point
        dao.mPointColumn = AppSettings.getString(context, R.string.template_data_column_point);
        // tmpData カラム need update
        dao.mNeedUpdateColumn = AppSettings.getString(context, R.string.template_data_column_need_update);
        // tmpData カラム createnaviflg
        dao.mCreateNaviFlagColumn = AppSettings.getString(context, R.string.template_data_column_create_navi_flag);
        // tmpData カラム createnavi
        dao.mCreateNaviColumn = AppSettings.getString(context, R.string.template_data_column_create_navi);
        // tmpData カラム color
        dao.mRecommendedColorColumn = AppSettings.getString(context, R.string.template_data_column_recommended_color);
        // tmpData カラム pageconfflg
        dao.mPageconfFlagColumn = AppSettings.getString(context, R.string.template_data_column_pageconf_flag);
        // tmpData カラム fileversion
        dao.mFileVersionColumn = AppSettings.getString(context, R.string.template_data_column_file_version);
        // tmpData カラム dl_fileversion
        dao.mDLFileVersionColumn = AppSettings.getString(context, R.string.template_data_column_downloaded_file_version);
        // tmpData カラム ostype
        dao.mOsTypeColumn = AppSettings.getString(context, R.string.template_data_column_os_type);
        // tmpData カラム tmpspec 
        dao.mTemplateSpecColumn = AppSettings.getString(context, R.string.template_data_column_template_spec);
        // tmpData カラム dispseq
        dao.mDispSeqColumn = AppSettings.getString(context, R.string.template_data_column_disp_seq);
        // tmpData カラム cltid
        dao.mCltIdColumn = AppSettings.getString(context, R.string.template_data_column_clt_id);
        // tmpData カラム contentid
        dao.mContentIdColumn = AppSettings.getString(context, R.string.template_data_column_content_id);
        // tmpfldr テーブル
        dao.mCategoryTableName = AppSettings.getString(context, R.string.template_category);
        // tmpfldr カラム id
        dao.mCategoryIdColumn = AppSettings.getString(context, R.string.template_category_column_category_id);
        // tmpfldr カラム sort
        dao.mCategorySortIdColumn = AppSettings.getString(context, R.string.template_category_column_sort_id);
        // tmpfldr カラム name
        dao.mCategoryNameColumn = AppSettings.getString(context, R.string.template_category_column_name);
        // tmpfldr カラム productType
        dao.mCategoryProductTypeColumn = AppSettings.getString(context, R.string.template_category_column_product_type);
        // tmpfldr カラム categoryType
        dao.mCategoryTypeColumn = AppSettings.getString(context, R.string.template_category_column_category_type);
        // リンクテーブル
        dao.mLinkTableName = AppSettings.getString(context, R.string.template_category_link);
        // リンクテーブル カテゴリID
        dao.mLinkCategoryId = AppSettings.getString(context, R.string.template_category_link_column_category_id);
        // テンプレートID
        dao.mLinkTemplateId = AppSettings.getString(context, R.string.template_category_link_column_template_id);
        // ソート ID
        dao.mLinkSortId = AppSettings.getString(context, R.string.template_category_link_column_sort_id);
        // 購入済みテンプレートテーブル
        dao.mBillingTableName = AppSettings.getString(context, R.string.template_billing);
        // 購入済みテンプレート orderId
        dao.mBillingOrderIdColumn = AppSettings.getString(context, R.string.template_billing_column_order_id);
        // 購入済みテンプレート productId
        dao.mBillingProductIdColumn = AppSettings.getString(context, R.string.template_billing_column_product_id);
        // The caller receives a ready dao and never closes the database; the shared helper keeps
        // it open.
        return dao;
    }

    //========================================
    // Public Method
    //----------------------------------------
    /**
     * テンプレート情報の同期.
     * @param cltId クライアントID
     * @param contentId コンテンツID
     * @param listener ネットワークイベントリスナ
     */
    public void syncTemplatesData(final int cltId, final int contentId, final NetworkEventListener<List<TemplateData>> listener) {
        // account check
        if (CommonUtils.isNull(AppUtil.getAccount(mContext))) {
            // With no account this returns without calling any listener method, so a caller that
            // waits for a callback gets none.
            return;
        }

        // Declared without a value because the catch block below always returns, so the compiler
        // sees age as assigned before it is used.
        int age;
        try {
            // Gives 0 when no age row exists for this cltId and contentId pair, which requests the
            // full set from the server.
            age = getTemplateAge(cltId, contentId);
        } catch (AppException e) {
            // A failed age read sets the stored age back to 0, so the next attempt starts from
            // scratch, and the failure goes to the listener without any request being sent.
            resetTemplateAge(cltId, contentId);
            listener.onFailed(e);
            return;
        }
        // Index 0 is sent as the width parameter and index 1 as the height parameter.
        int[] dispSize = DeviceUtils.getDispSize(mContext);

        String templateAgeParam
        = AppSettings.getString(mContext, R.string.api_get_template_data_age);
        String widthParam
            = AppSettings.getString(mContext, R.string.api_get_template_data_width);
        String heightParam
        = AppSettings.getString(mContext, R.string.api_get_template_data_height);
        String cltIdKey
            = AppSettings.getString(mContext, R.string.api_get_template_data_clt_id);
        String contentIdKey
            = AppSettings.getString(mContext, R.string.api_get_template_data_content_id);

        // build parameters
        Map<String, String> data = AppUtil.buildMagazineApiParameterMap(mContext);
        // Every parameter value is sent as a decimal string, for example age 12 becomes "12".
        data.put(templateAgeParam, String.valueOf(age));
        data.put(widthParam, String.valueOf(dispSize[0]));
        data.put(heightParam, String.valueOf(dispSize[1]));
        // Both ids are added only when both are non-zero. For example, cltId 5 with contentId 0
        // sends neither id, yet the age sent was still read for the pair (5, 0).
        if (cltId != 0 && contentId != 0) {
            data.put(cltIdKey, String.valueOf(cltId));
            data.put(contentIdKey, String.valueOf(contentId));
        }

        // set root uri
        String rootUri = AppSettings.getString(mContext, R.string.root_uri_key);
        // set sub uri
        String subUri = AppSettings.getString(mContext, R.string.api_get_template_data);
        // build server uri
        String serverUri = ServerUriFactory.getString(rootUri, subUri);

        // send request
        new JsonRequestExecutor().url(serverUri).data(data).
                listener(new JsonResponseListener() {

                // Called with the parsed JSON body. The result node is checked before anything is
                // stored.
                @Override
                public void onResponse(JSONObject response) {
                    LOGGER.i("templates get json", response);
                    AsunaroResultNode node = AsunaroResultNode.of(mContext, response);
                    // A non-success result calls onFailed without an exception and leaves the
                    // stored age and templates unchanged.
                    if (!node.isSuccess()) {
                        LOGGER.e(Logger.Named.of("error response on get templates", node));
                        listener.onFailed();
                        return;
                    }

                    // A new dao is obtained for storing the templates and age.
                    TemplateDao dao = TemplateDao.getWritable(mContext);
                    // Converting the response also looks up print products for each template, so
                    // this step can throw AppException from the database as well as from JSON
                    // parsing.
                    try {
                        // 対象データの取得
                        List<TemplateData> templates = dao.convertResponseToTemplateDataList(response);
                        // データの保存
                        if (!templates.isEmpty()) {
                            // 新しいageを取得
                            int newAge = dao.convertResponseToAge(response);
                            // Runs only for a non-empty list, because storeTemplateAndAge takes
                            // the cltId and contentId of the age row from the first template. An
                            // empty response leaves the old age in place.
                            dao.storeTemplateAndAge(templates, newAge);
                        }
                        // The listener receives the parsed list even when it is empty and nothing
                        // was stored.
                        listener.onSuccessful(templates);
                    } catch (AppException e) {
                        // The listener is told first, then the age is set back to 0 through the
                        // outer dao. That dao writes to the same shared database as the new one.
                        listener.onFailed(e);
                        resetTemplateAge(cltId, contentId);
                    }
                }

                // This request alone passes TIMEOUT_MS (60000 ms) to get; the other requests in
                // this class call get with no timeout argument.
                @Override
                public void onErrorResponse(VolleyError error) {
                    LOGGER.e("onErrorResponse", Logger.Named.of("error", error));
                    // A transport error leaves the stored age as it was; only the parse and store
                    // failure above resets it.
                    listener.onVolleyError();
                }
        }).get(TIMEOUT_MS);
    }

    /**
     * フォルダ情報の同期.
     * @param listener ネットワークイベントリスナ
     * @throws AppException エクセプション
     */
    public void syncCategoryData(final NetworkEventListener<Void> listener) throws AppException {
        // 自動ログイン有効か判定
        if (CommonUtils.isNull(AppUtil.getAccount(mContext))) {
            // With no account this returns without calling any listener method, the same as the
            // template sync.
            return;
        }
        // Unlike the template sync, a failure here throws AppException to the caller instead of
        // going to the listener, and the category age is not reset.
        int version = getCategoryAge();

        // カテゴリageの取得
        String templateAgeParam
            = AppSettings.getString(mContext, R.string.api_get_category_data_age);
        // build parameters
        Map<String, String> data = AppUtil.buildMagazineApiParameterMap(mContext);
        // Only the category age is sent; no display size or cltId and contentId are added.
        data.put(templateAgeParam, String.valueOf(version));

        // set root uri
        String rootUri = AppSettings.getString(mContext, R.string.root_uri_key);
        // set sub uri
        String subUri = AppSettings.getString(mContext, R.string.api_get_category_data);
        // build server uri
        String serverUri = ServerUriFactory.getString(rootUri, subUri);

        // send request
        new JsonRequestExecutor().url(serverUri).data(data).
                listener(new JsonResponseListener() {

                @Override
                public void onResponse(JSONObject response) {
                    // Same success gate as the template sync. A non-success result calls
                    // onFailed() and leaves the stored categories unchanged.
                    LOGGER.i("templates get json", response);
                    AsunaroResultNode node = AsunaroResultNode.of(mContext, response);
                    if (!node.isSuccess()) {
                        LOGGER.e(Logger.Named.of("error response on get templates", node));
                        listener.onFailed();
                        return;
                    }

                    // A fresh dao does the parsing and saving, the same way the template sync
                    // does.
                    TemplateDao dao = TemplateDao.getWritable(mContext);
                    // Categories are parsed first and recommendations are appended after them. A
                    // response that lacks either node just adds nothing for that node.
                    try {
                        // フォルダリストの取得
                        List<TemplateCategory> list = dao.convertResponseToCategory(response, true);
                        // おすすめリストの取得
                        list.addAll(dao.convertResponseToCategory(response, false));
                        // データの保存
                        if (!list.isEmpty()) {
                            // 新しいageを取得
                            int newAge = dao.convertResponseToCategoryAge(response);
                            // The category table, the link table and the category age are replaced
                            // in one transaction. An empty combined list keeps the previous
                            // categories and age.
                            dao.storeAgeLinkCategory(newAge, list);
                        }
                        // The listener is typed Void, so success passes null.
                        listener.onSuccessful(null);
                    } catch (AppException e) {
                        // No age reset happens on this path, so the next sync sends the same age
                        // again.
                        listener.onFailed(e);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    LOGGER.e("onErrorResponse", Logger.Named.of("error", error));
                    listener.onVolleyError();
                }
        }).get();
    }

    /**
     * 複数のsortIdによるTemplateDataの取得.
     * @param ids テンプレートIDリスト
     * @param listener ネットワークイベントリスナ
     */
    public void syncTemplateDataByIds(List<String> ids, final NetworkEventListener<List<TemplateData>> listener) {
        // account check
        if (CommonUtils.isNull(AppUtil.getAccount(mContext))) {
            // With no account this returns without calling the listener.
            return;
        }
        // The ids are joined with commas, for example ["12","40"] becomes "12,40".
        String sortIds = formatIds(ids);

        int[] dispSize = DeviceUtils.getDispSize(mContext);

        String widthParamKey
        = AppSettings.getString(mContext, R.string.api_get_template_data_width);
        String heightParamKey
        = AppSettings.getString(mContext, R.string.api_get_template_data_height);

        // build parameters
        Map<String, String> data = AppUtil.buildMagazineApiParameterMap(mContext);
        // This request sends no age. The templates it returns are handed to the listener but never
        // written to the database.
        data.put(AppSettings.getString(mContext, R.string.api_get_template_data_sort_id_list), sortIds);
        data.put(widthParamKey, String.valueOf(dispSize[0]));
        data.put(heightParamKey, String.valueOf(dispSize[1]));

        // set root uri
        String rootUri = AppSettings.getString(mContext, R.string.root_uri_key);
        // set sub uri
        String subUri = AppSettings.getString(mContext, R.string.api_get_template_data_by_sort_id);
        // build server uri
        String serverUri = ServerUriFactory.getString(rootUri, subUri);

        // send request
        new JsonRequestExecutor().url(serverUri).data(data).
                listener(new JsonResponseListener() {

                @Override
                public void onResponse(JSONObject response) {
                    LOGGER.i("templates get json", response);
                    AsunaroResultNode node = AsunaroResultNode.of(mContext, response);
                    if (!node.isSuccess()) {
                        LOGGER.e(Logger.Named.of("error response on get templates", node));
                        listener.onFailed();
                        return;
                    }
                    // Parsing uses this dao rather than a new one, and nothing is stored.
                    try {
                        // 対象データの取得
                        List<TemplateData> templates = convertResponseToTemplateDataList(response);
                        listener.onSuccessful(templates);
                    } catch (AppException e) {
                        listener.onFailed(e);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport errors go to onVolleyError without being logged, unlike the two
                    // sync methods above.
                    listener.onVolleyError();
                }
        }).get();
    }

    /**
     * sortIdによるTemplateDataの取得<br>
     * @param id テンプレートID
     * @param listener ネットワークイベントリスナ
     */
    public void syncTemplateDataById(String id, final NetworkEventListener<TemplateData> listener) {
        // account check
        if (CommonUtils.isNull(AppUtil.getAccount(mContext))) {
            // With no account this returns without calling the listener.
            return;
        }

        int[] dispSize = DeviceUtils.getDispSize(mContext);

        String widthParamKey
        = AppSettings.getString(mContext, R.string.api_get_template_data_width);
        String heightParamKey
        = AppSettings.getString(mContext, R.string.api_get_template_data_height);

        // build parameters
        Map<String, String> data = AppUtil.buildMagazineApiParameterMap(mContext);
        // A single id goes under the single sort-id key, but the request uses the same endpoint as
        // the list variant.
        data.put(AppSettings.getString(mContext, R.string.api_get_template_data_sort_id), id);
        data.put(widthParamKey, String.valueOf(dispSize[0]));
        data.put(heightParamKey, String.valueOf(dispSize[1]));

        // set root uri
        String rootUri = AppSettings.getString(mContext, R.string.root_uri_key);
        // set sub uri
        String subUri = AppSettings.getString(mContext, R.string.api_get_template_data_by_sort_id);
        // build server uri
        String serverUri = ServerUriFactory.getString(rootUri, subUri);

        // send request
        new JsonRequestExecutor().url(serverUri).data(data).
                listener(new JsonResponseListener() {

                @Override
                public void onResponse(JSONObject response) {
                    LOGGER.i("template get json", response);
                    AsunaroResultNode node = AsunaroResultNode.of(mContext, response);
                    if (!node.isSuccess()) {
                        LOGGER.e(Logger.Named.of("error response on get template", node));
                        listener.onFailed();
                        return;
                    }

                    try {
                        // 対象データの取得
                        List<TemplateData> templates = convertResponseToTemplateDataList(response);
                        // Only the first parsed template is passed on; extra entries are ignored,
                        // and an empty list gives null.
                        TemplateData template = templates.isEmpty() ? null : templates.get(0);
                        listener.onSuccessful(template);
                    } catch (AppException e) {
                        listener.onFailed(e);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onVolleyError();
                }
        }).get();
    }

    /**
     * 購入情報の同期.
     * @param listener ネットワークイベントリスナ
     */
    public void syncBillingData(final NetworkEventListener<Void> listener) {
        // 購入履歴の獲得
        OrderAccessor.getWritable(mContext).getBuyHistoryProductList("3", "", new OrderAccessor.OrderHistoryListener() {
            // The two literal arguments are passed as they stand. Unlike the other sync methods,
            // this one makes no account check before the request.
            @Override
            public void onSuccessful(List<Order> list) {
                // データの保存
                try {
                    // Orders are inserted or updated one at a time without a transaction, so a
                    // failure part way through keeps the orders already written.
                    storeBilling(list);
                } catch (AppException e) {
                    listener.onFailed(e);
                    return;
                }
                // Success is reported only after every order has been stored.
                listener.onSuccessful(null);
            }

            @Override
            public void onFailed() {
                listener.onFailed();
            }
        });
    }

    /**
     * キャンペーンに該当するテンプレートを取得します.
     * @param enable 有効フラグ
     * @param cltId クライアントID
     * @param contentId コンテンツID
     * @param productTypes 商品タイプのリスト
     * @return 対象Listデータ
     * @throws AppException
     */
    public List<TemplateData> getAllTemplateData(boolean enable, int cltId, int contentId, List<Integer> productTypes) throws AppException {
        // A non-null type list delegates to the product-type query. Note the argument order
        // changes there to (enable, productTypes, cltId, contentId).
        if (productTypes != null) {
            return getAllTemplateDataByProductType(enable, productTypes, cltId, contentId);
        }
        // enable picks the SQL variant that returns only valid templates; otherwise every template
        // for the pair is read.
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_data_sql_get_by_campaign);
        if (enable) {
            sql = AppSettings.getString(mContext, R.string.sqlite_template_data_sql_get_valid_tmps_by_campaign);
        }
        Cursor cursor = null;
        try {
            // cltId and contentId are bound in that order, so the "?" marks in the resource SQL
            // must appear in the same order.
            cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(cltId), String.valueOf(contentId)});
            List<TemplateData> dataList = new ArrayList<TemplateData>();
            while (cursor.moveToNext()) {
                // Building each row also runs a product lookup and a billing query, so a result of
                // N rows costs about 2N extra queries.
                TemplateData data = getTemplateDataFromCursor(cursor);
                dataList.add(data);
            }
            return dataList;
        } catch (SQLiteException e) {
            // An SQL failure is wrapped in AppException; the finally block still closes the
            // cursor.
            throw new AppException(ErrorCode.E030807, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * すべてのフォルダリストを取得します.
     * @param productTypes 商品タイプのリスト
     * @param hasEmpty フォルダ配下にデータが無い場合の取得可否
     * @return レコードオブジェクト
     * @throws AppException 各判定処理で失敗した場合
     */
    public List<TemplateCategory> getAllCategory(List<Integer> productTypes, boolean hasEmpty) throws AppException {

        // true selects the category query instead of the recommendation query.
        return getAllCategory(true, productTypes, hasEmpty);
    }

    /**
     * すべてのおすすめリストを取得します.
     * @param productTypes 商品タイプのリスト
     * @return レコードオブジェクト
     * @throws AppException 各判定処理で失敗した場合
     */
    public List<TemplateCategory> getAllRecommend(List<Integer> productTypes) throws AppException {
        // hasEmpty is always false here, so a recommendation with no linked template is never
        // returned.
        return getAllCategory(false, productTypes, false);
    }

    /**
     * IDからテンプレートを取得します.
     * @param id テンプレートID
     * @return テンプレート／無い場合はnull
     */
    public TemplateData getTemplateDataById(String id) throws AppException {
        // A missing id gives null rather than an exception. Only the first row is converted.
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_data_sql_get_by_id);
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[] { id });
            if (cursor.moveToFirst()) {
                return getTemplateDataFromCursor(cursor);
            }
            return null;
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030808, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 商品タイプからテンプレートのIDを取得します.
     * @param productTypes 商品タイプのリスト
     * @return テンプレートのIDリスト
     * @throws AppException
     */
    public List<String> getTemplateIdsByProductTypes(List<Integer> productTypes) throws AppException {
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_data_sql_get_template_ids_by_product_types);
        Cursor cursor = null;
        try {
            // One "?" is built per product type, for example [1,3,5] gives "(?,?,?)". An empty
            // list gives "()" and binds no arguments.
            StringBuilder placeStr = new StringBuilder("(");
            for (int i = 0; i < productTypes.size(); i++) {
                placeStr.append("?");
                if (i < productTypes.size() - 1) {
                    placeStr.append(",");
                }
            }
            placeStr.append(")");
            // String.replace swaps the text literally, not as a regular expression, and replaces
            // every "(#)" it finds.
            sql = sql.replace("(#)", placeStr);
            String[] products = new String[productTypes.size()];
            for (int j = 0; j < productTypes.size(); j++) {
                products[j] = String.valueOf(productTypes.get(j));
            }
            // The type values are bound as strings, in list order.
            cursor = getDataBase().rawQuery(sql, products);

            // The index is looked up by column name once and reused for every row.
            int idIndex = cursor.getColumnIndex(mTemplateIdColumn);

            List<String> templateIds = new ArrayList<String>();
            while (cursor.moveToNext()) {
                String id = cursor.getString(idIndex);
                templateIds.add(id);
            }

            return templateIds;
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030808, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 有効なテンプレートBindingを取得します.
     * @param id テンプレートID
     * @return 有効なテンプレートBinding
     */
    public Integer getTemplateBinding(String id) throws AppException {
        // This uses the same query as getTemplateDataById but reads only the binding column, so no
        // product or billing lookups run.
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_data_sql_get_by_id);
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[] { id });
            if (cursor.moveToFirst()) {
                return getBindingFromCursor(cursor);
            }
            // A boxed null return means no row matched the id.
            return null;
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030814, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 最新のReleaseIdを取得します.
     * @param cltId クライアントID
     * @param contentId コンテンツID
     * @return 最新のReleaseID／無い場合は0
     */
    public int getNewestReleaseId(int cltId, int contentId) throws AppException {
        // The first row's release id is returned, so the resource SQL's ordering decides which one
        // counts as newest. When nothing matches, the result is 0.
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_data_sql_get_newest_release_id_by_campaign);
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(cltId), String.valueOf(contentId) });
            int releaseIdIndex = cursor.getColumnIndex(mReleaseIdColumn);
            if (cursor.moveToFirst()) {
                return cursor.getInt(releaseIdIndex);
            }
            return 0;
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030809, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 更新が必要なテンプレートIDを取得します.
     * @param cltId クライアントID
     * @param contentId コンテンツID
     * @return TemplateIdのリスト
     * @throws AppException エクセプション
     */
    public List<String> getNeedUpdateIds(int cltId, int contentId) throws AppException {
        // Collects the template ids that the resource query marks for update for this cltId and
        // contentId pair, in query order.
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_data_sql_get_ids_need_update_by_campaign);
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(cltId), String.valueOf(contentId) });
            int idIdx = cursor.getColumnIndex(mTemplateIdColumn);
            List<String> needUpdateIds = new ArrayList<String>();
            while (cursor.moveToNext()) {
                String id = cursor.getString(idIdx);
                needUpdateIds.add(id);
            }
            return needUpdateIds;
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030816, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * 購入済みデータを取得します.
     * @return 購入済みデータのリスト
     * @throws AppException エクセプション
     */
    public List<String> getBillingProductIds() throws AppException {
        // The query has no bound arguments. Each row adds one product id, and duplicates are kept
        // if the table holds any.
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_billing_sql_get);
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, null);
            int idIdx = cursor.getColumnIndex(mBillingProductIdColumn);
            List<String> billingIds = new ArrayList<String>();
            while (cursor.moveToNext()) {
                String id = cursor.getString(idIdx);
                billingIds.add(id);
            }
            return billingIds;
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030813, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * テンプレートデータを保存します.
     * @param templateDataList テンプレートデータリスト
     * @return 登録したテンプレートデータの件数
     * @throws AppException 登録時処理で失敗した場合
     */
    public long storeTemplatesData(List<TemplateData> templateDataList) throws AppException {
        // Only positive results are added. A failed insert adds nothing to the count.
        long count = 0;
        // Each template is upserted on its own. insertTemplateData gives 0 or 1, and
        // updateTemplateData gives the number of rows changed.
        for (TemplateData data : templateDataList) {
            long num = storeTemplateData(data);
            // A result of 0 adds nothing. For example, three templates where one insert fails give
            // a count of 2.
            if (num > 0) {
                count += num;
            }
        }
        return count;
    }

    /**
     * テンプレートデータを保存します.
     * @param templateData テンプレートデータ
     * @return 登録件数
     * @throws AppException　エクセプション
     */
    public long storeTemplateData(TemplateData templateData) throws AppException {

        // The existing row is looked up by template id; this full conversion includes its product
        // and billing queries. The result only decides between insert and update.
        TemplateData template = getTemplateDataById(templateData.getTemplateId());
        if (CommonUtils.isNull(template)) {
            // No stored row: the template is inserted, and this gives 1 on success or 0 when the
            // insert fails.
            return insertTemplateData(templateData);
        }
        // A row exists: every column is overwritten, and need-update is set back to 0.
        return updateTemplateData(templateData);
    }

    /**
     * 初回同期かどうか.
     * @param cltId cltId
     * @param contentId contentId
     * @return true 初回
     * @throws AppException
     */
    public boolean isFirstTemplateSync(int cltId, int contentId) throws AppException {
        // Age 0 covers both a missing age row and a row that resetTemplateAge set to 0.
        int age = getTemplateAge(cltId, contentId);
        if (age == 0) {
            return true;
        }
        return false;
    }

    /**
     * テンプレートIDからpageconfflgのチェック
     * @param id　テンプレートID
     * @return true マスタ有
     * @throws AppException　エクセプション
     */
    public boolean hasPageconfMaster(String id) throws AppException {
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_data_sql_get_by_id);
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[] { id });
            if (cursor.moveToFirst()) {
                // Only the value 1 counts as having the master; any other stored value, and a
                // missing id, give false.
                if (getPageconfFlagFromCursor(cursor) == 1) {
                    return true;
                }
                return false;
            }
            return false;
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030817, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    //========================================
    // Private 
    //----------------------------------------
    /**
     * 有効なテンプレートを取得します.
     * @param enable 有効フラグ
     * @param productTypes 商品タイプのリスト
     * @param cltId クライアントID
     * @param contentId コンテンツID
     * @return 有効なテンプレートのリスト
     */
    private List<TemplateData> getAllTemplateDataByProductType(boolean enable, List<Integer> productTypes, int cltId, int contentId) throws AppException {
        // Same pattern as getAllTemplateData: enable switches to the query that returns valid
        // templates only.
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_data_sql_get_by_product_type_and_campaign);
        if (enable) {
            sql = AppSettings.getString(mContext, R.string.sqlite_template_data_sql_get_valid_tmps_by_product_type_and_campaign);
        }
        Cursor cursor = null;
        try {
            // Builds the placeholder list the same way as getTemplateIdsByProductTypes.
            StringBuilder placeStr = new StringBuilder("(");
            for (int i = 0; i < productTypes.size(); i++) {
                placeStr.append("?");
                if (i < productTypes.size() - 1) {
                    placeStr.append(",");
                }
            }
            placeStr.append(")");
            sql = sql.replace("(#)", placeStr);
            // The product types come first, then cltId and contentId. For example, types [2,7]
            // with cltId 5 and contentId 9 bind "2","7","5","9", so the IN list in the SQL must
            // come before the two pair placeholders.
            List<Integer> condition = new ArrayList<Integer>(productTypes);
            condition.add(cltId);
            condition.add(contentId);
            String[] products = new String[condition.size()];
            for (int j = 0; j < condition.size(); j++) {

                products[j] = String.valueOf(condition.get(j));
            }

            // Each row is converted with getTemplateDataFromCursor, which runs its own product and
            // billing queries.
            cursor = getDataBase().rawQuery(sql, products);
            List<TemplateData> dataList = new ArrayList<TemplateData>();
            while (cursor.moveToNext()) {
                TemplateData data = getTemplateDataFromCursor(cursor);
                dataList.add(data);
            }

            return dataList;
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030804, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * フォルダを取得します.
     * @param isCertain 確定リスト取得の場合true、おすすめリスト取得の場合false
     * @param productTypes 商品タイプのリスト
     * @param hasEmpty フォルダ配下データがない場合も取得する場合true
     * @return レコードオブジェクト
     * @throws AppException 各判定処理で失敗した場合
     */
    private List<TemplateCategory> getAllCategory(boolean isCertain, List<Integer> productTypes, boolean hasEmpty) throws AppException {
        String sql;
        // isCertain picks the category SQL; otherwise the recommendation SQL is used. Both take
        // the same product-type placeholder.
        if (isCertain) {
            sql = AppSettings.getString(mContext, R.string.sqlite_template_category_sql_get_category_by_product_type);
        } else {
            sql = AppSettings.getString(mContext, R.string.sqlite_template_category_sql_get_recommend_by_product_type);
        }
        Cursor cursor = null;
        try {
            StringBuilder placeStr = new StringBuilder("(");
            for (int i = 0; i < productTypes.size(); i++) {
                placeStr.append("?");
                if (i < productTypes.size() - 1) {
                    placeStr.append(",");
                }
            }
            placeStr.append(")");
            sql = sql.replace("(#)", placeStr);
            String[] products = new String[productTypes.size()];
            for (int j = 0; j < productTypes.size(); j++) {
                products[j] = String.valueOf(productTypes.get(j));
            }
            cursor = getDataBase().rawQuery(sql, products);
            List<TemplateCategory> list = new ArrayList<TemplateCategory>();
            // The column indexes are resolved once, before iterating; a missing column gives -1.
            int categoryIdIndex = cursor.getColumnIndex(mCategoryIdColumn);
            int categorySortIndex = cursor.getColumnIndex(mCategorySortIdColumn);
            int categoryNameIndex = cursor.getColumnIndex(mCategoryNameColumn);
            int productTypeIndex = cursor.getColumnIndex(mCategoryProductTypeColumn);
            int categoryTypeIndex = cursor.getColumnIndex(mCategoryTypeColumn);
            while (cursor.moveToNext()) {
                TemplateCategory category = new TemplateCategory();

                category.setId(cursor.getInt(categoryIdIndex));
                category.setSort(cursor.getInt(categorySortIndex));
                category.setName(cursor.getString(categoryNameIndex));
                category.setProductType(cursor.getInt(productTypeIndex));
                category.setCategoryType(cursor.getInt(categoryTypeIndex));

                // The category's linked templates are loaded with one nested query per category.
                // That query in turn converts every template fully.
                List<TemplateData> subDataList = getTemplateDataByCategoryId(category.getId());
                // Without hasEmpty, a category with no linked template is skipped entirely. With
                // it, the category is kept with an empty list.
                if (hasEmpty || !subDataList.isEmpty()) {
                    category.setTemplates(subDataList);
                    list.add(category);
                }
            }
            return list;
        } catch (SQLiteException e) {
            // The nested lookup reports its own error code, E030803, as AppException, so that code
            // passes through here unchanged.
            throw new AppException(ErrorCode.E030810, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * CategoryIdからTemplateDataを取得します.
     * @param id CategoryId
     * @return テンプレートのList
     * @throws AppException
     */
    private List<TemplateData> getTemplateDataByCategoryId(int id) throws AppException {
        // The single bound argument is the category id. The rows must carry every template column
        // that getTemplateDataFromCursor reads.
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_category_link_sql_get_by_category_link);
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(id) });
            List<TemplateData> result = new ArrayList<TemplateData>();
            while (cursor.moveToNext()) {
                TemplateData data = getTemplateDataFromCursor(cursor);
                result.add(data);
            }
            return result;
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030803, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * カンマ区切りの商品IDから商品を取得します.
     * @param ids 商品ID（カンマ区切り）
     * @return List<PrintProductData>
     */
    private List<PrintProductData> getProductListFromIds(String ids) throws AppException{
        // The comma-separated ids string is passed to PrintProductDao as it is, along with the
        // fixed flag true.
        return PrintProductDao.getWritable(mContext).getProductDataByIds(ids, true);
    }

    /**
     * ageを取得します.<br>
     *
     * @param cltId クライアントID
     * @param contentId コンテンツID
     * @return age／無い場合は0
     * @throws AppException アプリケーション独自の例外
     */
    private int getTemplateAge(int cltId, int contentId) throws AppException {

        // Looks up the age row for one cltId and contentId pair. The arguments are bound in that
        // order.
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_age_sql_get_by_campaign);
        Cursor cursor = null;
        try {
            // データ参照
            cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(cltId), String.valueOf(contentId) });
            // Age取得しない場合
            if (!cursor.moveToFirst()) {
                // No row gives 0, which the sync sends as a request for every template.
                return 0;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException, which is not an
            // SQLiteException, so this catch does not wrap it.
            int index = cursor.getColumnIndexOrThrow(mTemplateAgeColumn);
            return cursor.getInt(index);
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030805, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * ageを取得します.<br>
     *
     * @return age／無い場合は0
     * @throws AppException アプリケーション独自の例外
     */
    private int getCategoryAge() throws AppException {

        // The category age table holds at most one row, because storeCategoryAge clears it before
        // each insert; the first row is read.
        String sql = AppSettings.getString(mContext, R.string.sqlite_category_age_sql_get);
        Cursor cursor = null;
        try {
            // データ参照
            cursor = getDataBase().rawQuery(sql, null);
            // Age取得できない場合
            if (!cursor.moveToFirst()) {
                // An empty table gives 0, the same as a first sync.
                return 0;
            }
            int index = cursor.getColumnIndexOrThrow(mCategoryAgeColumn);
            return cursor.getInt(index);
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030806, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * JSONObjectからテンプレートデータリストを取得します.
     * @param data レスポンスデータ
     * @return エントリリスト
     * @throws AppException エクセプション
     */
    private List<TemplateData> convertResponseToTemplateDataList(JSONObject data) throws AppException {
        // A null response or a missing list node gives an empty list, which the template sync
        // treats as nothing to store.
        try {
            List<TemplateData> templates = new ArrayList<TemplateData>();
            String templateNodeKey = AppSettings.getString(mContext, R.string.api_get_template_data_template_list_node_key);
            if (!CommonUtils.isNull(data) && JsonUtils.has(data, templateNodeKey)) {
                JSONArray tmps = data.getJSONArray(templateNodeKey);
                // Each array element is converted in order, so the list order follows the server
                // order.
                for (JSONObject dataNode : JsonUtils.<JSONObject>asList(tmps)) {
                    TemplateData template = convertResponseToTemplateData(dataNode);
                    templates.add(template);
                }
            }
            return templates;
        } catch (JSONException e) {
            LOGGER.d("JSONException", e.getStackTrace().toString());
            // Only JSONException becomes E030815; an AppException from the product lookup passes
            // through unchanged.
            throw new AppException(ErrorCode.E030815, e);
        }
    }

    /**
     * JSONObjectからテンプレートデータを取得します.
     * @param data レスポンスデータ
     * @return エントリ
     * @throws AppException エクセプション
     */
    private TemplateData convertResponseToTemplateData(JSONObject data) throws AppException {
        // TemplateData.of builds the object from JSON; its product list is then resolved from the
        // comma-separated product ids.
        TemplateData template = TemplateData.of(mContext, data);
        template.setPrintProductList(
                getProductListFromIds(
                        template.getPrintProductIds()));
        return template;
    }

    /**
     * JSONObjectからageを取得します.
     * @param data レスポンスデータ
     * @return age
     * @throws AppException エクセプション
     */
    private int convertResponseToAge(JSONObject data) throws AppException{
        // JSONObject.getInt throws JSONException when the key is missing or its value is not
        // numeric; that becomes E030818.
        try {
            String key = AppSettings.getString(mContext, R.string.api_get_template_data_age_key);
            return data.getInt(key);
        } catch (JSONException e) {
            LOGGER.d("JSONException", e.getStackTrace().toString());
            throw new AppException(ErrorCode.E030818, e);
        }
    }

    /**
     * JSONObjectからageを取得します.
     * @param data レスポンスデータ
     * @return age
     * @throws AppException エクセプション
     */
    private int convertResponseToCategoryAge(JSONObject data) throws AppException{
        // The category age key is read the same way; a failure becomes E030819.
        try {
            String key = AppSettings.getString(mContext, R.string.api_get_category_data_age_key);
            return data.getInt(key);
        } catch (JSONException e) {
            LOGGER.d("JSONException", e.getStackTrace().toString());
            throw new AppException(ErrorCode.E030819, e);
        }
    }

    /**
     * JSONObjectからフォルダデータ／おすすめデータを取得します.
     * @param data レスポンスデータ
     * @param isCategory categoryのJsonを処理する場合true
     * @return エントリリスト
     * @throws AppException エクセプション
     */
    private List<TemplateCategory> convertResponseToCategory(JSONObject data, boolean isCategory) throws AppException {
        // The list starts empty, so a response missing the chosen node gives no entries rather
        // than an error.
        List<TemplateCategory> categories = new ArrayList<TemplateCategory>();
        String key;
        if (isCategory) {
            key = AppSettings.getString(mContext, R.string.api_get_category_data_category_list_node_key);
        } else {
            key = AppSettings.getString(mContext, R.string.api_get_category_data_recommend_list_node_key);
        }

        // The missing-node check comes before the try block, so only the parse of a node that is
        // present can throw.
        if (!JsonUtils.has(data, key)) {
            return categories;
        }

        try {

            // Elements are treated as JSONObject through JsonUtils.asList; each one becomes one
            // TemplateCategory.
            JSONArray arr = data.getJSONArray(key);
            for (JSONObject jObj : JsonUtils.<JSONObject>asList(arr)) {
                TemplateCategory category;
                // カテゴリは0、おすすめは1
                if (isCategory) {
                    category = TemplateCategory.of(mContext, jObj, 0);
                } else {
                    category = TemplateCategory.of(mContext, jObj, 1);
                }
                categories.add(category);
            }
            return categories;
        } catch (JSONException e) {
            // A parse failure is reported as E030820 with no cause attached.
            throw new AppException(ErrorCode.E030820);
        }
    }

    /**
     * テンプレートデータとageを保存します.
     * @param templateData テンプレートデータ
     * @param age age
     * @throws AppException エクセプション
     */
    private void storeTemplateAndAge(List<TemplateData> templateData, int age) throws AppException {
        // トランザクション処理
        getDataBase().beginTransaction();
        // If anything throws before setTransactionSuccessful, endTransaction rolls back, so the
        // templates and the new age are saved together or not at all. The age row is keyed by the
        // first template's cltId and contentId, so every template in one response is filed under
        // that pair.
        try {
            // テンプレートデータの追加・更新処理
            // テンプレートの処理
            storeTemplatesData(templateData);
            // Age保存
            storeTemplateAge(templateData.get(0).getCltId(),
                    templateData.get(0).getContentId(), age);
            // トランザクション時に成功
            getDataBase().setTransactionSuccessful();
        } finally {
            // トランザクションの終了
            getDataBase().endTransaction();
        }
    }

    /**
     * Age、フォルダ、フォルダ紐づきデータを保存します.
     * @param age　age
     * @param categories フォルダデータ
     */
    private void storeAgeLinkCategory(int age, List<TemplateCategory> categories) {
        // トランザクション処理
        getDataBase().beginTransaction();
        // The delete-and-insert of categories and links and the age write share one transaction. A
        // failure rolls back the deletes too, restoring the previous data.
        try {
            // カテゴリ情報の保存
            storeCategory(categories);
            // Age保存
            storeCategoryAge(age);
            // トランザクション時に成功
            getDataBase().setTransactionSuccessful();
        } finally {
            // トランザクションの終了
            getDataBase().endTransaction();
        }
    }

    /**
     * Ageを保存します.
     * @param cltId クライアントID
     * @param contentId コンテンツID
     * @param newAge age
     * @throws AppException　アプリ例外
     */
    private void storeTemplateAge(int cltId, int contentId, int newAge) throws AppException {
        // A stored row for this cltId and contentId is updated, even when its age is 0.
        // Otherwise the age is inserted.
        if (updateTemplateAge(cltId, contentId, newAge) == 0) {
            // Age新規登録
            insertTemplateAge(cltId, contentId, newAge);
        }
    }

    /**
     * tmpAgeを登録します.
     * @param cltId クライアントID
     * @param contentId コンテンツID
     * @param age age
     */
    private void insertTemplateAge(int cltId, int contentId, int age) {
        // データ作成
        ContentValues values = getContentValuesForTemplateAge(cltId, contentId, age);
        // データ登録
        insert(mTemplateAgeTableName, values);
    }

    /**
     * tmpAge更新
     * @param cltId クライアントID
     * @param contentId コンテンツID
     * @param age age
     * @return 更新件数
     */
    private long updateTemplateAge(int cltId, int contentId, int age) {
        // データ作成
        ContentValues values = getContentValuesForTemplateAge(cltId, contentId, age);
        // データ更新
        String where = mTemplateAgeCltIdColumn + " = ? and " + mTemplateAgeContentIdColumn + " = ?";
        // The two "?" marks bind cltId then contentId. The number of rows changed tells
        // storeTemplateAge whether an insert is needed.
        return update(mTemplateAgeTableName, values, where, new String[] { String.valueOf(cltId), String.valueOf(contentId) });
    }

    /**
     * 該当のcltId, contentIdのageをリセットします.
     * @param cltId cltId
     * @param contentId contentId
     */
    private void resetTemplateAge(int cltId, int contentId) {
        // Writes age 0 for the pair through the same update-or-insert path as a normal sync.
        try {
            storeTemplateAge(cltId, contentId, 0);
        } catch (AppException e) {
            // もしReset失敗した場合、データを全部削除
            delete(mTemplateAgeTableName);
            // If writing 0 fails, every age row for every pair is deleted, which also makes all
            // pairs read as 0. The error goes to the tracker and is not rethrown.
            TRACKER.send(Report.exception(e));
        }
    }

    /**
     * フォルダのageを登録します.
     * @param age age
     */
    private void storeCategoryAge(int age) {
        // Deleting every row before the insert keeps the table at a single row, which
        // getCategoryAge relies on when it reads the first row.
        delete(mCategoryAgeTableName);

        ContentValues values = getContentValuesForCategoryAge(age);
        // データ登録
        insert(mCategoryAgeTableName, values);
    }

    /**
     * テンプレートデータを登録します.
     * @param templateData テンプレートデータ
     * @return 登録件数
     */
    private long insertTemplateData(TemplateData templateData) {
        // データ作成
        ContentValues values = getContentValuesForTemplate(templateData);
        // データ登録
        return insert(mDataTableName, values) == -1 ? 0 : 1;
    }

    /**
     * テンプレートデータを更新します.
     * @param templateData テンプレートデータ
     * @return 更新件数
     */
    private long updateTemplateData(TemplateData templateData) {
        // データ作成
        ContentValues values = getContentValuesForTemplate(templateData);
        // データ更新
        return update(mDataTableName, values, mTemplateIdColumn + " = ?", new String[] { templateData.getTemplateId() });
    }

    /**
     * フォルダデータを保存します.
     * @param categories フォルダデータ
     */
    private void storeCategory(List<TemplateCategory> categories) {

        // The category and link tables are emptied on every store, so the table contents always
        // equal the latest response. Template rows are not touched.
        delete(mCategoryTableName);
        delete(mLinkTableName);
        for (TemplateCategory category : categories) {

            // Each category row is inserted before its links. An insert failure is not checked
            // here.
            ContentValues values = getContentValuesForCategory(category);

            insert(mCategoryTableName, values);

            // Links are written per category, so a category's template order comes from its own id
            // string.
            storeLink(category);
        }
    }

    /**
     * リンクデータを保存します.
     * @param category カテゴリ
     */
    private void storeLink(TemplateCategory category) {

        // This category id goes on every link row written for the category.
        int categoryId = category.getId();

        String templateIds = category.getTemplateIds();

        // split with limit 0 drops trailing empty entries, so "4,9," gives two ids. An empty
        // string gives no ids.
        String[] templateIDs = templateIds.isEmpty() ? new String[0] : templateIds.split(",", 0);
        // The position in the string becomes the link's sort id, for example "4,9" gives (4, sort
        // 0) and (9, sort 1).
        for (int j = 0; j < templateIDs.length; j++) {
            // Integer.valueOf throws NumberFormatException for any piece that is not a plain
            // integer, such as " 9". That exception is unchecked and passes up out of the
            // transaction.
            Integer templateId = Integer.valueOf(templateIDs[j]);

            ContentValues linkValues = getContentValuesForLink(categoryId, templateId, j);

            insert(mLinkTableName, linkValues);
        }
    }

    /**
     * 購入データを保存します.
     * @param datas orderList
     * @throws AppException 各判定処理で失敗した場合
     */
    private void storeBilling(List<Order> datas) throws AppException {

        // A null or empty order list stores nothing and still counts as success for the caller.
        if (CommonUtils.isNull(datas) || datas.isEmpty()) {
            return;
        }

        // Orders are upserted by product id, with one existence query each. When two orders share
        // a product id, the later one's orderId wins.
        for (Order data : datas) {
            String productId = data.getProductId();
            // データ作成
            ContentValues values = getContentValuesForBilling(data.getOrderId(), productId);
            // データ登録
            if (!existBillingData(productId)) {
                insert(mBillingTableName, values);
            } else {
                // データ更新
                update(mBillingTableName, values, mBillingProductIdColumn + " = ?", new String[] {productId});
            }
        }
    }

    /**
     * TemplateAgeからContenValuesを生成します.
     * @param cltId クライアントID
     * @param contentId コンテンツID
     * @param age age
     * @return　ContentValues
     */
    private ContentValues getContentValuesForTemplateAge(int cltId, int contentId, int age) {
        // All three values are stored as strings; the column affinity in the create SQL decides
        // how SQLite stores them.
        ContentValues values = new ContentValues();
        // tmpAge
        values.put(mTemplateAgeColumn, String.valueOf(age));
        // cltId
        values.put(mTemplateAgeCltIdColumn, String.valueOf(cltId));
        // contentId
        values.put(mTemplateAgeContentIdColumn, String.valueOf(contentId));
        return values;
    }

    /**
     * CategoryAgeからContenValuesを生成します.
     * @param age age
     * @return　ContentValues
     */
    private ContentValues getContentValuesForCategoryAge(int age) {
        // A single value is written, matching the one-row category age table.
        ContentValues values = new ContentValues();
        // categoryAge
        values.put(mCategoryAgeColumn, String.valueOf(age));
        return values;
    }

    /**
     * TemplateDataからContenValuesを生成します.
     * @param templateData テンプレートデータ
     * @return　ContentValues
     */
    private ContentValues getContentValuesForTemplate(TemplateData templateData) {
        // One value is written per column of the data table. The created date is stored as epoch
        // milliseconds, and need-update is always written as 0, whatever the template holds.
        ContentValues values = new ContentValues();
        // fdtId
        values.put(mTemplateIdColumn, templateData.getTemplateId());
        // validStartDateTime
        values.put(mReleaseIdColumn, templateData.getReleaseId());
        // kindId
        values.put(mTemplateCategoryColumn, templateData.getTemplateCategory());
        // name
        values.put(mTitleColumn, templateData.getTitle());
        // size
        values.put(mDescriptionColumn, templateData.getDescription());
        // format
        values.put(mCreatedDateColumn, templateData.getCreatedDate().getTime());
        // binding
        values.put(mBindingColumn, templateData.getBinding());
        // page
        values.put(mPrintProductIdColumn, templateData.getPrintProductIds());
        // product type
        values.put(mProductTypeColumn, templateData.getProductType());
        // preview rotate
        values.put(mPreviewRotateColumn, templateData.getPreviewRotate());
        // required disk size
        values.put(mRequiredDiskSizeColumn, templateData.getRequiredDiskSize());
        // customer id
        values.put(mCustomerIdColumn, templateData.getCustomerId());
        // cover image
        values.put(mCoverImageColumn, templateData.getCoverFile());
        // page count
        values.put(mPageCountColumn, templateData.getPageCount());
        // picture count
        values.put(mPictureCountColumn, templateData.getPictureCount());
        // valid flag
        values.put(mValidFlagColumn, templateData.getValidFlag());
        // productid
        values.put(mProductIdColumn, templateData.getProductId());
        // price
        values.put(mPriceColumn, templateData.getPrice());
        // point
        values.put(mPointColumn, templateData.getPoint());
        // need update
        values.put(mNeedUpdateColumn, 0);
        // createnaviflg
        values.put(mCreateNaviFlagColumn, templateData.getCreateNaviFlag());
        // createnavi
        values.put(mCreateNaviColumn, templateData.getCreateNavi());
        // color
        values.put(mRecommendedColorColumn, templateData.getRecommendedColor());
        // pageconfflg
        values.put(mPageconfFlagColumn, templateData.getPageconfFlag());
        // fileversion
        values.put(mFileVersionColumn, templateData.getFileVersion());
        // dl_fileversion
        values.put(mDLFileVersionColumn, templateData.getDLFileVersion());
        // ostype
        values.put(mOsTypeColumn, templateData.getOsType());
        // tmpspec
        values.put(mTemplateSpecColumn, templateData.getTemplateSpec());
        // dispseq
        values.put(mDispSeqColumn, templateData.getDispSeq());
        // cltid
        values.put(mCltIdColumn, templateData.getCltId());
        // contentid
        values.put(mContentIdColumn, templateData.getContentId());
        return values;
    }

    /**
     * CategoryからContenValuesを生成します.
     * @param category カテゴリ
     * @return　ContentValues
     */
    private ContentValues getContentValuesForCategory(TemplateCategory category) {
        // Holds the five category columns; the template links are stored separately by storeLink.
        ContentValues values = new ContentValues();
        // id
        values.put(mCategoryIdColumn, category.getId());
        // sort
        values.put(mCategorySortIdColumn, category.getSort());
        // name
        values.put(mCategoryNameColumn, category.getName());
        // productType
        values.put(mCategoryProductTypeColumn, category.getProductType());
        // categoryType
        values.put(mCategoryTypeColumn, category.getCategoryType());
        return values;
    }

    /**
     * リンクデータのContenValuesを生成します.
     * @param categoryId カテゴリID
     * @param templateId テンプレートID
     * @param sortId ソート順
     * @return　ContentValues
     */
    private ContentValues getContentValuesForLink(int categoryId, int templateId, int sortId) {
        // sortId is the template's position within its category's id string.
        ContentValues values = new ContentValues();
        // categoryId
        values.put(mLinkCategoryId, categoryId);
        // templateId
        values.put(mLinkTemplateId, templateId);
        // sortId
        values.put(mLinkSortId, sortId);

        return values;
    }

    /**
     * orderからContenValuesを生成します.
     * @param orderId オーダID
     * @param productId 商品ID
     * @return ContentValues
     */
    private ContentValues getContentValuesForBilling(long orderId, String productId) {
        // orderId is stored as a long; productId is the key that storeBilling and existBillingData
        // match on.
        ContentValues values = new ContentValues();
        // ordermId
        values.put(mBillingOrderIdColumn, orderId);
        // productId
        values.put(mBillingProductIdColumn, productId);
        return values;
    }

    /**
     * CursorからTemplateDataを生成します.
     * @param cursor カーソル
     * @return　テンプレートデータ
     * @throws AppException エクセプション
     */
    private TemplateData getTemplateDataFromCursor(Cursor cursor) throws AppException {

        // All indexes are resolved before any value is read, so a missing column fails before the
        // TemplateData is built.
        int templateIdIdx = cursor.getColumnIndexOrThrow(mTemplateIdColumn);
        int releaseIdIdx = cursor.getColumnIndexOrThrow(mReleaseIdColumn);
        int kindIdIdx = cursor.getColumnIndexOrThrow(mTemplateCategoryColumn);
        int nameIdx = cursor.getColumnIndexOrThrow(mTitleColumn);
        int sizeIdx = cursor.getColumnIndexOrThrow(mDescriptionColumn);
        int formatIdx = cursor.getColumnIndexOrThrow(mCreatedDateColumn);
        int bindingIdx = cursor.getColumnIndexOrThrow(mBindingColumn);
        int pageIdx = cursor.getColumnIndexOrThrow(mPrintProductIdColumn);
        int productTypeIdx = cursor.getColumnIndexOrThrow(mProductTypeColumn);
        int previewRotateIdx = cursor.getColumnIndexOrThrow(mPreviewRotateColumn);
        int requiredDiskSizeIdx = cursor.getColumnIndexOrThrow(mRequiredDiskSizeColumn);
        int customerIdIdx = cursor.getColumnIndexOrThrow(mCustomerIdColumn);
        int coverImageIdx = cursor.getColumnIndexOrThrow(mCoverImageColumn);
        int pageCountIdx = cursor.getColumnIndexOrThrow(mPageCountColumn);
        int picCountIdx = cursor.getColumnIndexOrThrow(mPictureCountColumn);
        int validFlagIdx = cursor.getColumnIndex(mValidFlagColumn);
        int productIdIdx = cursor.getColumnIndexOrThrow(mProductIdColumn);
        int priceIdx = cursor.getColumnIndexOrThrow(mPriceColumn);
        int pointIdx = cursor.getColumnIndexOrThrow(mPointColumn);
        int createNaviFlagIdx = cursor.getColumnIndexOrThrow(mCreateNaviFlagColumn);
        int createNaviIdx = cursor.getColumnIndexOrThrow(mCreateNaviColumn);
        int colorIdx = cursor.getColumnIndexOrThrow(mRecommendedColorColumn);
        int pageconfIdx = cursor.getColumnIndexOrThrow(mPageconfFlagColumn);
        int fileversionFlgIdx = cursor.getColumnIndexOrThrow(mFileVersionColumn);
        int dlFileversionIdx = cursor.getColumnIndexOrThrow(mDLFileVersionColumn);
        int osTypeIdx = cursor.getColumnIndexOrThrow(mOsTypeColumn);
        int tmpSpecIdx = cursor.getColumnIndexOrThrow(mTemplateSpecColumn);
        int dispSeqIdx = cursor.getColumnIndexOrThrow(mDispSeqColumn);
        int cltIdIdx = cursor.getColumnIndexOrThrow(mCltIdColumn);
        int contentIdIdx = cursor.getColumnIndexOrThrow(mContentIdColumn);
        TemplateData template = new TemplateData();

        // The product id is kept in a variable because it is used twice: by the setter and by the
        // billing lookup at the end.
        String tmpId = cursor.getString(templateIdIdx);
        String productId = cursor.getString(productIdIdx);

        template.setTemplateId(tmpId);
        template.setReleaseId(cursor.getInt(releaseIdIdx));
        template.setTemplateCategory(cursor.getString(kindIdIdx));
        template.setTitle(cursor.getString(nameIdx));
        template.setDescription(cursor.getString(sizeIdx));
        // The created date was stored as milliseconds by getContentValuesForTemplate and is turned
        // back into a Date here.
        template.setCreatedDate(CursorUtils.getValueAsDate(cursor, formatIdx));
        template.setBinding(cursor.getInt(bindingIdx));
        // The stored comma-separated ids are resolved again through PrintProductDao on every read,
        // and the raw string is kept on the next line.
        template.setPrintProductList(getProductListFromIds(cursor.getString(pageIdx)));
        template.setPrintProductIds(cursor.getString(pageIdx));
        template.setProductType(cursor.getInt(productTypeIdx));
        template.setPreviewRotate(cursor.getInt(previewRotateIdx));
        template.setRequiredDiskSize(cursor.getLong(requiredDiskSizeIdx));
        template.setCustomerId(cursor.getInt(customerIdIdx));
        template.setCoverImageUrl(cursor.getString(coverImageIdx));
        template.setPageCount(cursor.getInt(pageCountIdx));
        template.setPictureCount(cursor.getInt(picCountIdx));
        template.setValidFlag(cursor.getInt(validFlagIdx));
        template.setProductId(productId);
        template.setPrice(cursor.getLong(priceIdx));
        template.setPoint(cursor.getLong(pointIdx));
        template.setCreateNaviFlag(cursor.getInt(createNaviFlagIdx));
        template.setCreateNavi(cursor.getString(createNaviIdx));
        template.setRecommendedColor(cursor.getString(colorIdx));
        template.setPageConfFlag(cursor.getInt(pageconfIdx));
        template.setFileVersion(cursor.getInt(fileversionFlgIdx));
        template.setDLFileVersion(cursor.getInt(dlFileversionIdx));
        template.setOsType(cursor.getInt(osTypeIdx));
        template.setTemplateSpec(cursor.getInt(tmpSpecIdx));
        template.setDispSeq(cursor.getInt(dispSeqIdx));
        template.setCltId(cursor.getInt(cltIdIdx));
        template.setContentId(cursor.getInt(contentIdIdx));

        // A template with create-navi data gets it parsed through CreateNavi.of; otherwise it gets
        // the noData object, so the field is set in both cases.
        if (template.hasCreateNavi()) {
            template.setCreateNaviData(TemplateData.CreateNavi.of(template.getCreateNavi()));
        } else {
            template.setCreateNaviData(TemplateData.CreateNavi.noData());
        }

        // The billing flag is worked out on every read, from whether the product id appears in the
        // purchased table: 1 when it does, 0 otherwise.
        if (existBillingData(productId)) {
            template.setBilling(1);
        } else {
            template.setBilling(0);
        }
        return template;
    }

    /**
     * CursorからBindingを取得
     * @param cursor カーソル
     * @return　Binding
     */
    private int getBindingFromCursor(Cursor cursor) {

        // Reads from the row the caller already positioned with moveToFirst; the cursor is not
        // moved here.
        int bindingIdx = cursor.getColumnIndexOrThrow(mBindingColumn);

        return cursor.getInt(bindingIdx);
    }

    /**
     * CursorからPageconflagを取得
     * @param cursor カーソル
     * @return　pageconfflg
     */
    private int getPageconfFlagFromCursor(Cursor cursor) {

        // Same as getBindingFromCursor, but for the pageconf flag column.
        int bindingIdx = cursor.getColumnIndexOrThrow(mPageconfFlagColumn);

        return cursor.getInt(bindingIdx);
    }

    /**
     * 購入済みデータが存在するか判定します.
     * @param productId product id
     * @return　結果
     * @throws AppException エクセプション
     */
    private boolean existBillingData(String productId) throws AppException {
        // SQL文の取得
        String sql = AppSettings.getString(mContext, R.string.sqlite_template_billing_sql_get_by_product_id);
        Cursor cursor = null;
        try {
            // データ参照
            cursor = getDataBase().rawQuery(sql, new String[] { productId });
            // moveToFirst is true when at least one row matched, so it serves as the existence
            // test.
            return cursor.moveToFirst();
        } catch (SQLiteException e) {
            throw new AppException(ErrorCode.E030812, e);
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * IDリストをカンマ区切りにします.
     * @param ids IDリスト
     * @return カンマ区切りのID
     */
    private String formatIds(List<String> ids) {
        // Joins the ids with commas and no trailing comma, for example ["3"] gives "3" and an
        // empty list gives "".
        StringBuilder sortIds = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            sortIds.append(ids.get(i));
            if (i != ids.size() - 1) {
                sortIds.append(",");
            }
        }
        return sortIds.toString();
    }

    /**
     * データベースのインスタンスを取得します.
     * 
     * @return データベースのインスタンス
     */
    private SQLiteDatabase getDataBase() {
        // Every instance is built by getWritable, so this is the shared writable database from the
        // helper.
        return mDatabase;
    }

    /**
     * データをInsertします.
     *
     * @param table テーブル名
     * @param values 登録データ
     */
    private long insert(String table, ContentValues values) {
        LOGGER.d("insert record", Logger.Named.of("table", table), Logger.Named.of("content", values));

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, instead of
        // throwing.
        return getDataBase().insert(table, null, values);
    }

    /**
     * データをUpdateします.
     *
     * @param table テーブル名
     * @param values 更新データ
     * @param whereClause 検索条件
     * @param whereArgs 検索条件引数
     */
    private long update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        LOGGER.d("update record", Logger.Named.of("table", table), Logger.Named.of("content", values), Logger.Named.of("where clause", whereClause), Logger.Named.of("where args", whereArgs));

        // Returns the number of rows changed. storeTemplateAge reads 0 as "no row yet, insert
        // one".
        return getDataBase().update(table, values, whereClause, whereArgs);
    }

    /**
     * データを削除します.
     * @param table テーブル名
     */
    private long delete(String table) {
        // A null where clause deletes every row in the table.
        return getDataBase().delete(table, null, null);
    }

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    private TemplateDao(Context context) {
        // Only the context is set; getWritable fills in the database and every table and column
        // name.
        mContext = context;
    }

    //========================================
    // Inner/Anonymous Class
    //----------------------------------------
    /**
     * テンプレートDBオープンヘルパ.
     */
    private static final class TemplateDatabaseOpenHelper extends SQLiteOpenHelper {
        //========================================
        // Static Field
        //----------------------------------------
        /**
         * インスタンス.
         */
        private static TemplateDatabaseOpenHelper sInstance = null;

        //========================================
        // Field
        //----------------------------------------
        /**
         * Context.
         */
        private Context mContext;

        //========================================
        // Public Static Method
        //----------------------------------------
        /**
         * インスタンスを取得します.
         *
         * @param context Context
         * @return インスタンス
         */
        public static synchronized TemplateDatabaseOpenHelper getInstance(Context context) {
            // This lazy singleton is guarded by the class lock. It keeps the first context it is
            // given, and contexts passed on later calls are ignored.
            if (!CommonUtils.isNull(sInstance)) {
                return sInstance;
            }
            // The database name and schema version both come from settings; a version above the
            // installed one triggers onUpgrade.
            String name = AppSettings.getString(context, R.string.template_database_name);
            int version = AppSettings.getInteger(context, R.integer.template_database_version);
            sInstance = new TemplateDatabaseOpenHelper(context, name, version);
            return sInstance;
        }

        //========================================
        // Private Method
        //----------------------------------------
        /**
         * コンストラクタ.
         *
         * @param context コンテキスト
         * @param name データベース名
         * @param version データベースバージョン
         */
        private TemplateDatabaseOpenHelper(Context context, String name, int version) {
            // SQLiteOpenHelper opens the file lazily and calls onCreate or onUpgrade on the first
            // getWritableDatabase call.
            super(context, name, null, version);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install creates six tables here straight from the create SQL, and no upgrade
            // steps run.
            execSQL(db, R.string.sqlite_template_age_sql_create);
            execSQL(db, R.string.sqlite_template_data_sql_create);
            execSQL(db, R.string.sqlite_template_category_sql_create);
            execSQL(db, R.string.sqlite_template_billing_sql_create);
            execSQL(db, R.string.sqlite_category_age_sql_create);
            execSQL(db, R.string.sqlite_template_category_link_sql_create);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int currentVersion, int newVersion) {
            // Each step runs only when the upgrade crosses that version, so going from 3 to 6 runs
            // steps 4, 5 and 6 in order.
            if (currentVersion < 2 && 2 <= newVersion) {
                execSQL(db, R.string.sqlite_template_data_sql_alter_ver2);
                // Deleting the age rows makes the next sync send age 0 and fetch everything again
                // against the changed schema.
                execSQL(db, R.string.sqlite_template_age_sql_delete);
                execSQL(db, R.string.sqlite_category_age_sql_delete);
                execSQL(db, R.string.sqlite_template_data_sql_update_private_need_update);
            }
            if (currentVersion < 3 && 3 <= newVersion) {
                // This step's schema change is a list of statements, run one at a time by
                // bulkExecSQL.
                bulkExecSQL(db, R.array.sqlite_template_data_sql_alter_ver3);
                execSQL(db, R.string.sqlite_template_age_sql_delete);
                execSQL(db, R.string.sqlite_category_age_sql_delete);
                execSQL(db, R.string.sqlite_template_data_sql_update_private_need_update);
            }
            if (currentVersion < 4 && 4 <= newVersion) {
                execSQL(db, R.string.sqlite_template_data_sql_alter_ver4);
                execSQL(db, R.string.sqlite_template_age_sql_delete);
                execSQL(db, R.string.sqlite_category_age_sql_delete);
                execSQL(db, R.string.sqlite_template_data_sql_update_private_need_update);
            }
            if (currentVersion < 5 && 5 <= newVersion) {
                execSQL(db, R.string.sqlite_template_data_sql_alter_ver5);
                execSQL(db, R.string.sqlite_template_age_sql_delete);
                execSQL(db, R.string.sqlite_category_age_sql_delete);
                execSQL(db, R.string.sqlite_template_data_sql_update_all_need_update);
            }
            if (currentVersion < 6 && 6 <= newVersion) {
                execSQL(db, R.string.sqlite_template_data_sql_update_all_need_update);
            }
            if (currentVersion < 7 && 7 <= newVersion) {
                execSQL(db, R.string.sqlite_template_data_sql_alter_ver7);
                execSQL(db, R.string.sqlite_template_data_sql_update_all_need_update);
                execSQL(db, R.string.sqlite_template_age_sql_delete);
                execSQL(db, R.string.sqlite_category_age_sql_delete);
                // The category table is dropped and recreated here rather than altered, so its
                // rows are lost until the next category sync.
                execSQL(db, R.string.sqlite_template_category_sql_drop);
                execSQL(db, R.string.sqlite_template_category_sql_create);
                execSQL(db, R.string.sqlite_template_recommend_sql_drop);
            }
            if (currentVersion < 8 && 8 <= newVersion) {
                bulkExecSQL(db, R.array.sqlite_template_data_sql_alter_ver8);
                execSQL(db, R.string.sqlite_template_data_sql_update_all_need_update);
                execSQL(db, R.string.sqlite_template_age_sql_delete);
            }
            if (currentVersion < 9 && 9 <= newVersion) {
                bulkExecSQL(db, R.array.sqlite_template_data_sql_alter_ver9);
                execSQL(db, R.string.sqlite_template_data_sql_update_all_need_update);
                // The template age table is dropped and recreated, not just emptied, so its
                // columns follow the current create SQL.
                execSQL(db, R.string.sqlite_template_age_sql_drop);
                execSQL(db, R.string.sqlite_template_age_sql_create);
                execSQL(db, R.string.sqlite_category_age_sql_delete);
                // フォルダを全削除して新規データを登録
                execSQL(db, R.string.sqlite_template_category_sql_drop);
                execSQL(db, R.string.sqlite_template_category_sql_create);
                // おすすめを全削除
                execSQL(db, R.string.sqlite_template_recommend_sql_drop);
                // The link table gets created here for databases that predate version 9; onCreate
                // builds it for new installs.
                execSQL(db, R.string.sqlite_template_category_link_sql_create);
            }
            if (currentVersion < 10 && 10 <= newVersion) {
                // Each later step alters the data table, marks every row for update and rebuilds
                // the age table, so every pair syncs again from age 0.
                execSQL(db, R.string.sqlite_template_data_sql_alter_ver10);
                execSQL(db, R.string.sqlite_template_data_sql_update_all_need_update);
                execSQL(db, R.string.sqlite_template_age_sql_drop);
                execSQL(db, R.string.sqlite_template_age_sql_create);
            }
            if (currentVersion < 11 && 11 <= newVersion) {
                // Same sequence as the previous step; a new version step can follow this pattern
                // for a further schema change.
                execSQL(db, R.string.sqlite_template_data_sql_alter_ver11);
                execSQL(db, R.string.sqlite_template_data_sql_update_all_need_update);
                execSQL(db, R.string.sqlite_template_age_sql_drop);
                execSQL(db, R.string.sqlite_template_age_sql_create);
            }
        }

        /**
         * SQLを実行します.
         *
         * @param db データベース
         * @param resId SQL
         */
        private void execSQL(SQLiteDatabase db, int resId) {
            // The SQL text is looked up by resource id and logged before it runs.
            String sql = AppSettings.getString(mContext, resId);
            LOGGER.i(Logger.Named.of("exec sql", sql));
            // SQLiteDatabase.execSQL runs one statement per call, which is why multi-statement
            // steps use bulkExecSQL.
            db.execSQL(sql);
        }

        /**
         * SQLを実行します.
         *
         * @param db データベース
         * @param resId SQL
         */
        private void bulkExecSQL(SQLiteDatabase db, int resId) {
            // Runs each string in the array in order. A failure stops the loop and leaves the
            // upgrade incomplete.
            for (String sql : AppSettings.getStringArray(mContext, resId)) {
                LOGGER.i(Logger.Named.of("exec sql", sql));
                db.execSQL(sql);
            }
        }
    }
}
