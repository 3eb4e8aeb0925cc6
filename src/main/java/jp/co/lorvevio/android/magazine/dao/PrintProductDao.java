/*
 * Keeps a local SQLite copy of print products, order options and royalty prices in step with a
 * server, and serves lookups from it. syncProductsData reads the stored product age and sends it
 * with a GET request. On a successful reply it clears and refills the three data tables, saves the
 * Japan tax rate and stores the new age, all inside one database transaction. Table names, column
 * names and SQL text all come from string resources, read once per instance in getWritable. Every
 * instance works on the database opened by the singleton ProductDatabaseOpenHelper, which creates
 * the four tables and rebuilds or empties them on schema upgrades.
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
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CounterAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.Logger.Named;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.OrderOption;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.Royalty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プリント商品Dao.
 *
 *
 */
public final class PrintProductDao {

  /**
   * Shared logger, used for response logging and for each insert, update and helper SQL statement.
   */
  private static final Logger LOGGER = Logger.getLogger(PrintProductDao.class, false);

  /**
   * Sales-area codes bound as the query argument in getOrderOptionBySalesArea: 1 is passed for the
   * domestic list and 2 for the international one.
   */
  private static final int JAPAN = 1;
  private static final int INTERNATIONAL = 2;

  /**
   * Analytics tracker fetched once when the class loads. JSON parse failures during sync are sent
   * through it instead of being rethrown.
   */
  private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

  /**
   * Context used for every resource lookup, including those made inside the response listener; set
   * once by the constructor.
   */
  private Context mContext;

  // 商品年齢
  private String mProductAgeTableName;
  /**
   * Column of the age table. The age is written as text in storeProductAge but read back with
   * getInt in getProductAge.
   */
  private String mProductAgeColumn;

  // プリント商品データ
  private String mDataTableName;
  /**
   * These column names must match the SQL held in resources, because getProductDataFromCursor
   * calls getColumnIndexOrThrow, which throws IllegalArgumentException for any column the query
   * does not return.
   */
  private String mProductIdColumn;
  private String mNameColumn;
  private String mPriceColumn;
  private String mPrintTypeColumn;
  private String mPrintTypeLabelColumn;
  private String mPrintSizeColumn;
  private String mPrintSizeLabelColumn;
  private String mColorModeColumn;
  private String mProductThicknessColumn;
  private String mValidFlagColumn;

  // 注文オプションデータ
  private String mOptDataTableName;
  /**
   * mOptProductIdColumn is also the key in updateOrderOption's WHERE clause.
   */
  private String mOptProductIdColumn;
  private String mOptNameColumn;
  private String mOptPriceColumn;
  private String mOptValidFlagColumn;
  private String mOptSalesAreaColumn;

  // ロイヤリティデータ
  private String mRoyaltyTableName;
  /**
   * mRoyaltyIdColumn keys the WHERE clause of updateRoyaltyData.
   */
  private String mRoyaltyIdColumn;
  private String mRoyaltyPriceColumn;
  private String mRoyaltyValidFlagColumn;

  /**
   * Writable database from the shared helper, assigned in getWritable. Every query, insert,
   * update, delete and the sync transaction goes through it via getDataBase.
   */
  private SQLiteDatabase mDatabase;

  /**
   * コンストラクタ.
   *
   * @param context コンテキスト
   */
  private PrintProductDao(Context context) {
    // Only the context is set here. getWritable fills the database and every name field, so an
    // instance is usable only when built through that method.
    mContext = context;
  }

  /**
   * 書き込み可能なDaoインスタンスを取得する.
   *
   * @param context コンテキスト
   * @return Daoインスタンス
   */
  public static synchronized PrintProductDao getWritable(Context context) {
    // Each call builds a fresh instance, but the database behind it is the one held by the helper
    // singleton; synchronized only serialises building instances.
    PrintProductDao instance = new PrintProductDao(context);

    // getWritableDatabase on the shared helper first runs onCreate or onUpgrade when the file is
    // missing or its stored version is older.
    instance.mDatabase =
        ProductDatabaseOpenHelper.getInstance(context).getWritableDatabase();

    // 商品年齢
    instance.mProductAgeTableName =
        AppSettings.getString(context, R.string.product_age);
    instance.mProductAgeColumn =
        AppSettings.getString(
            context, R.string.product_age_column_age);

    // プリント商品データ
    instance.mDataTableName =
        AppSettings.getString(context, R.string.product_data);
    instance.mProductIdColumn =
        AppSettings.getString(
            context, R.string.product_data_column_print_product_id);
    instance.mNameColumn =
        AppSettings.getString(
            context, R.string.product_data_column_name);
    instance.mPriceColumn =
        AppSettings.getString(
            context, R.string.product_data_column_price);
    instance.mPrintTypeColumn =
        AppSettings.getString(
            context, R.string.product_data_column_print_type);
    instance.mPrintTypeLabelColumn =
        AppSettings.getString(
            context, R.string.product_data_column_print_type_label);
    instance.mPrintSizeColumn =
        AppSettings.getString(
            context, R.string.product_data_column_print_size);
    instance.mPrintSizeLabelColumn =
        AppSettings.getString(
            context, R.string.product_data_column_print_size_label);
    instance.mColorModeColumn =
        AppSettings.getString(
            context, R.string.product_data_column_color_mode);
    instance.mValidFlagColumn =
        AppSettings.getString(
            context, R.string.product_data_column_valid_flag);
    instance.mProductThicknessColumn =
        AppSettings.getString(
            context, R.string.product_data_column_product_thickness);

    // 注文オプションデータ
    instance.mOptDataTableName =
        AppSettings.getString(context, R.string.option_data);
    instance.mOptProductIdColumn =
        AppSettings.getString(
            context, R.string.option_data_column_option_product_id);
    instance.mOptNameColumn =
        AppSettings.getString(
            context, R.string.option_data_column_name);
    instance.mOptPriceColumn =
        AppSettings.getString(
            context, R.string.option_data_column_price);
    instance.mOptValidFlagColumn =
        AppSettings.getString(
            context, R.string.option_data_column_valid_flag);
    instance.mOptSalesAreaColumn =
        AppSettings.getString(
            context, R.string.option_data_column_sales_area);

    // ロイヤリティデータ
    instance.mRoyaltyTableName =
        AppSettings.getString(context, R.string.royalty_data);
    instance.mRoyaltyIdColumn =
        AppSettings.getString(
            context, R.string.royalty_data_column_royalty_id);
    instance.mRoyaltyPriceColumn =
        AppSettings.getString(
            context, R.string.royalty_data_column_price);
    instance.mRoyaltyValidFlagColumn =
        AppSettings.getString(
            context, R.string.royalty_data_column_valid_flag);

    // The names are fixed for the life of the instance, so a changed resource affects only
    // instances created afterwards.
    return instance;
  }

  /**
   * データ同期.
   *
   * @param listener リスナー
   */
  public void syncProductsData(final NetworkEventListener<Void> listener) {
    // With no stored account the sync ends here and the listener receives neither a success nor a
    // failure callback.
    if (CommonUtils.isNull(AppUtil.getAccount(mContext))) {
      return;
    }

    int age;

    try {
      // The age stored by the previous successful sync, or 0 when the age table is empty; it goes
      // into the request parameters below.
      age = getProductAge();
    } catch (AppException e) {
      // When the age cannot be read, it is reset to 0 before the failure is reported, so the next
      // attempt sends age 0.
      resetProductAge();
      listener.onFailed(e);
      return;
    }
    String keyAge =
        AppSettings.getString(mContext, R.string.api_get_print_product_data_age);

    // Base API parameters; the age is added under a key taken from resources.
    Map<String, String> parameters = AppUtil.buildMagazineApiParameterMap(mContext);
    parameters.put(keyAge, String.valueOf(age));

    String product_request_uri =
        ServerUriFactory.getString(
            AppSettings.getString(mContext, R.string.root_uri_key),
            AppSettings.getString(mContext, R.string.api_get_print_product_data));

    // Sends the request as GET. The listener methods run later, when a reply or a transport error
    // arrives.
    new JsonRequestExecutor()
        .url(product_request_uri)
        .data(parameters)
        .listener(new JsonResponseListener() {
          @Override
          public void onResponse(JSONObject response) {
            LOGGER.i("products get json", response);
            AsunaroResultNode result = AsunaroResultNode.of(mContext, response);
            // A reply that the result node marks unsuccessful ends here with onFailed(), and no
            // table is touched.
            if (!result.isSuccess()) {
              LOGGER.e(Named.of("error response on get products", result));

              listener.onFailed();

              return;
            }

            // A second instance over the same shared database. Its store calls, and this
            // instance's royalty store, all run inside the transaction begun on the next line.
            PrintProductDao dao = PrintProductDao.getWritable(mContext);
            // Everything from here to setTransactionSuccessful commits together. Any exception
            // that skips that call leaves endTransaction in finally to roll back the deletes and
            // inserts.
            getDataBase().beginTransaction();
            try {
              // 商品一覧
              dao.storeSyncProductData(response);
              // 注文オプション
              dao.storeSyncOrderOption(response);
              // ロイヤリティ
              storeSyncRoyaltyData(response);

              // 消費税率（日本国内向）
              String key_japan_tax = AppSettings.getString(mContext,
                  R.string.api_get_print_product_data_japan_tax_key);
              // A missing or non-numeric tax value throws JSONException here, so the tables are
              // rolled back and onFailed() is called.
              double japan_tax = response.getDouble(key_japan_tax);
              AppUtil.saveJapanTax(mContext, japan_tax);

              // 商品年齢
              dao.storeSyncProductAge(response);

              // Marks the transaction to commit at endTransaction. The counter update and the
              // success callback follow it, so they happen only after every step above has
              // succeeded.
              getDataBase().setTransactionSuccessful();

              // Bumps a daily request counter through a separate accessor, which incrementCounter
              // opens and closes.
              incrementCounter(
                  mContext, mContext.getString(R.string.count_req_get_print_product));

              listener.onSuccessful(null);
            } catch (AppException e) {
              // An AppException from a lookup in the store steps is passed to the caller, and the
              // stored age is then set to 0.
              listener.onFailed(e);
              resetProductAge();
            } catch (JSONException e) {
              // Parse failures are sent to analytics and reported to the listener without an
              // exception object.
              TRACKER.send(Report.exception(e));
              listener.onFailed();
            } finally {
              // Always ends the transaction; it commits only if setTransactionSuccessful was
              // reached.
              getDataBase().endTransaction();
            }
          }

          @Override
          public void onErrorResponse(VolleyError volleyError) {
            LOGGER.e("onErrorResponse", Named.of("error", volleyError));
            // Network and HTTP failures reach the listener through a callback of their own,
            // separate from onFailed.
            listener.onVolleyError();
          }
        })
        .get();
  }

  /**
   * get_print_product_dataに含まれたプリント商品データの同期.
   *
   * @param response レスポンス
   * @return List<PrintProductData> 商品リスト
   * @throws AppException アプリケーション例外
   */
  private List<PrintProductData> storeSyncProductData(JSONObject response)
      throws AppException {

    String key_list =
        AppSettings.getString(mContext,
            R.string.api_get_print_product_data_product_list_node_key);

    List<PrintProductData> productList = new ArrayList<PrintProductData>();

    // Without the array the table is left as it is and an empty list is returned; the table is
    // cleared and refilled only when the array is present.
    if (!JsonUtils.has(response, key_list)) {
      return productList;
    }

    // The table is cleared before parsing. If parsing then throws, the exception is only reported
    // and the table stays empty for this sync.
    deleteProductData();

    try {
      JSONArray product_array = response.getJSONArray(key_list);
      // Each element becomes a PrintProductData through PrintProductData.of, and nothing is
      // written until the whole array has been parsed.
      for (JSONObject pdata : JsonUtils.<JSONObject>asList(product_array)) {
        PrintProductData p = PrintProductData.of(mContext, pdata);
        productList.add(p);
      }

      // Because the table was just emptied, each lookup in storeProductData misses and the row is
      // inserted. An id that appears twice in the array is inserted once and then updated.
      storeProductsData(productList);

    } catch (JSONException e) {
      TRACKER.send(Report.exception(e));
    }

    return productList;
  }

  /**
   * get_print_product_dataに含まれた注文オプションの同期.
   *
   * @param response レスポンス
   * @return List<OrderOption> 注文オプションリスト
   * @throws AppException アプリケーション例外
   */
  private List<OrderOption> storeSyncOrderOption(JSONObject response)
      throws AppException {

    String key_list =
        AppSettings.getString(mContext,
            R.string.api_get_print_product_data_delivery_option_list_node_key);

    List<OrderOption> optionList = new ArrayList<OrderOption>();

    if (!JsonUtils.has(response, key_list)) {
      return optionList;
    }

    // Options are cleared before parsing, the same way as products; a parse failure leaves this
    // table empty and only reports the exception.
    deleteOptionData();

    try {
      JSONArray option_array = response.getJSONArray(key_list);
      for (JSONObject pdata : JsonUtils.<JSONObject>asList(option_array)) {
        OrderOption o = OrderOption.of(mContext, pdata);

        // An option is kept only if its id equals one of two ids held in string resources. Any
        // other option is skipped, and because the table was cleared, it is absent after the sync.
        if (!mContext.getString(R.string.product_id_opt_npatobarai).equals(
            o.getProductId())
            && !mContext.getString(R.string.product_id_opt_atodene).equals(
                o.getProductId())) {
          // 対象のオプション商品ID以外は除外。
          continue;
        }

        optionList.add(o);
      }

      storeOrderOption(optionList);

    } catch (JSONException e) {
      TRACKER.send(Report.exception(e));
    }

    return optionList;
  }

  /**
   * get_print_product_dataに含まれたロイヤリティの同期.
   *
   * @param response レスポンス
   * @return List<Royalty> ロイヤリティリスト
   * @throws AppException アプリケーション例外
   */
  private List<Royalty> storeSyncRoyaltyData(JSONObject response)
      throws AppException {

    String key_list =
        AppSettings.getString(mContext,
            R.string.api_get_print_product_data_royalty_list_node_key);

    List<Royalty> royaltyList = new ArrayList<Royalty>();

    if (!JsonUtils.has(response, key_list)) {
      return royaltyList;
    }

    // Royalties follow the same clear-then-store pattern, but every element is stored, with no id
    // filter.
    deleteRoyaltyData();

    try {
      JSONArray royalty_array = response.getJSONArray(key_list);
      for (JSONObject r : JsonUtils.<JSONObject>asList(royalty_array)) {
        Royalty o = Royalty.of(mContext, r);

        royaltyList.add(o);
      }

      storeRoyaltiesData(royaltyList);

    } catch (JSONException e) {
      TRACKER.send(Report.exception(e));
    }

    return royaltyList;
  }

  /**
   * プリント商品データ全削除.
   */
  private void deleteProductData() {
    delete(mDataTableName);
  }

  /**
   * 注文オプションデータ全削除.
   */
  private void deleteOptionData() {
    delete(mOptDataTableName);
  }

  /**
   * ロイヤリティデータ全削除.
   */
  private void deleteRoyaltyData() {
    delete(mRoyaltyTableName);
  }

  /**
   * 商品年齢の同期.
   *
   * @param response レスポンス
   */
  private void storeSyncProductAge(JSONObject response) {

    String key_age =
        AppSettings.getString(mContext, R.string.api_get_print_product_data_age_key);

    try {
      // getInt throws if the key is missing or not numeric. The old age row then stays, since
      // storeProductAge is never reached, and the sync still commits.
      int age = response.getInt(key_age);
      storeProductAge(age);
    } catch (JSONException e) {
      TRACKER.send(Report.exception(e));
    }
  }

  /**
   * 商品年齢の保存.
   *
   * @param age 商品年齢
   */
  private void storeProductAge(int age) {
    // Deleting before inserting keeps the age table at a single row.
    delete(mProductAgeTableName);

    ContentValues cv = new ContentValues();
    cv.put(mProductAgeColumn, String.valueOf(age));

    insert(mProductAgeTableName, cv);
  }

  /**
   * プリント商品データのリストを保存する.
   * @param plist プリント商品リスト
   * @return 処理した件数（保存/更新件数）
   * @throws AppException アプリケーション例外
   */
  private long storeProductsData(List<PrintProductData> plist) throws AppException {
    // Adds up the positive results of storeProductData: a row id for an insert, or a changed-row
    // count for an update. A -1 from a failed insert is not added.
    long result = 0;

    for (PrintProductData p : plist) {
      long r = storeProductData(p);
      if (r > 0) {
        result += r;
      }

    }
    return result;
  }

  /**
   * プリント商品データを登録又は更新する.
   * @param p プリント商品
   * @return 処理した件数（保存/更新件数）
   * @throws AppException アプリケーション例外
   */
  private long storeProductData(final PrintProductData p) throws AppException {
    // Insert or update is chosen by looking up the product id. A failed lookup propagates as
    // AppException E031003 and aborts the remaining items.
    PrintProductData cp = getProductDataById(p.getPrintProductId());

    if (CommonUtils.isNull(cp)) {
      return insertProductdata(p);
    }

    return updateProductData(p);
  }

  /**
   * プリント商品データを新規登録する.
   * @param p プリント商品
   * @return 処理した件数（保存/更新件数）
   */
  private long insertProductdata(final PrintProductData p) {
    ContentValues cv = getContentValuesFromProductData(p);
    return insert(mDataTableName, cv);
  }

  /**
   * プリント商品データを更新する.
   * @param p プリント商品
   * @return 処理した件数（保存/更新件数）
   */
  private long updateProductData(final PrintProductData p) {
    ContentValues cv = getContentValuesFromProductData(p);
    // The update matches rows by product id, passed as a bound argument.
    return update(mDataTableName, cv, mProductIdColumn + " = ?",
        new String[] { p.getPrintProductId() });
  }

  /**
   * 注文オプションのリストを保存する.
   * @param olist 注文オプションリスト
   * @return 処理した件数（保存/更新件数）
   * @throws AppException アプリケーション例外
   */
  private long storeOrderOption(final List<OrderOption> olist) throws AppException {
    long result = 0;

    for (OrderOption o : olist) {
      long r = storeOrderOption(o);
      if (r > 0) {
        result += r;
      }
    }
    return result;
  }

  /**
   * 注文オプションを登録又は更新する.
   * @param o 注文オプション
   * @return result 処理した件数（保存/更新件数）
   * @throws AppException アプリケーション例外
   */
  private long storeOrderOption(final OrderOption o) throws AppException {
    // Same insert-or-update choice as for products, keyed by the option product id; a failed
    // lookup propagates as E031006.
    OrderOption co = getOrderOptionById(o.getProductId());

    if (CommonUtils.isNull(co)) {
      return insertOrderOption(o);
    }

    return updateOrderOption(o);
  }

  /**
   * 注文オプションを新規登録する.
   * @param o オプション商品
   * @return 処理した件数（保存/更新件数）
   */
  private long insertOrderOption(final OrderOption o) {
    ContentValues cv = getContentValuesFromOrderOption(o);
    return insert(mOptDataTableName, cv);
  }

  /**
   * 注文オプションを更新する.
   * @param o オプション商品
   * @return 処理した件数（保存/更新件数）
   */
  private long updateOrderOption(final OrderOption o) {
    ContentValues cv = getContentValuesFromOrderOption(o);
    return update(mOptDataTableName, cv, mOptProductIdColumn + " = ?",
        new String[] { o.getProductId() });
  }

  /**
   * ロイヤリティのリストを保存する.
   * @param rlist ロイヤリティリスト
   * @return 処理した件数（保存/更新件数）
   * @throws AppException アプリケーション例外
   */
  private long storeRoyaltiesData(List<Royalty> rlist) throws AppException {
    long result = 0;

    for (Royalty r : rlist) {
      long res = storeRoyaltyData(r);
      if (res > 0) {
        result += res;
      }

    }
    return result;
  }


  /**
   * ロイヤリティデータを登録又は更新する.
   * @param r ロイヤリティ
   * @return 処理した件数（保存/更新件数）
   * @throws AppException アプリケーション例外
   */
  private long storeRoyaltyData(final Royalty r) throws AppException {
    // Insert-or-update keyed by royalty id; a failed lookup propagates as E031008.
    Royalty cr = getRoyaltyById(r.getRoyaltyId());

    if (CommonUtils.isNull(cr)) {
      return insertRoyaltydata(r);
    }

    return updateRoyaltyData(r);
  }

  /**
   * ロイヤリティデータを新規登録する.
   * @param r ロイヤリティ
   * @return 処理した件数（保存/更新件数）
   */
  private long insertRoyaltydata(final Royalty r) {
    ContentValues cv = getContentValuesFromRoyaltyData(r);
    return insert(mRoyaltyTableName, cv);
  }

  /**
   * ロイヤリティデータを更新する.
   * @param r ロイヤリティ
   * @return 処理した件数（保存/更新件数）
   */
  private long updateRoyaltyData(final Royalty r) {
    ContentValues cv = getContentValuesFromRoyaltyData(r);
    return update(mRoyaltyTableName, cv, mRoyaltyIdColumn + " = ?",
        new String[] { r.getRoyaltyId() });
  }

  /**
   * 商品オブジェクトからデータベース用のContentValuesクラスに変換する.
   * @param p プリント商品
   * @return cv DB用のContentValues
   */
  private ContentValues getContentValuesFromProductData(final PrintProductData p) {
    // Keys are the configured column names, and values come straight from the model's getters.
    ContentValues cv = new ContentValues();

    cv.put(mProductIdColumn, p.getPrintProductId());
    cv.put(mNameColumn, p.getName());
    cv.put(mPriceColumn, p.getPrice());
    cv.put(mPrintTypeColumn, p.getPrintTypeData());
    cv.put(mPrintTypeLabelColumn, p.getPrintTypeLabel());
    cv.put(mPrintSizeColumn, p.getSizeData());
    cv.put(mPrintSizeLabelColumn, p.getPrintSizeLabel());
    cv.put(mColorModeColumn, p.getColorData());
    cv.put(mValidFlagColumn, p.getValidFlag());
    cv.put(mProductThicknessColumn, p.getThickness());

    return cv;
  }

  /**
   * オプションオブジェクトからデータベース用のContentValuesクラスに変換する.
   * @param o オプション商品
   * @return cv DB用のContentValues
   */
  private ContentValues getContentValuesFromOrderOption(final OrderOption o) {
    ContentValues cv = new ContentValues();

    cv.put(mOptProductIdColumn, o.getProductId());
    cv.put(mOptNameColumn, o.getName());
    cv.put(mOptPriceColumn, o.getPrice());
    cv.put(mOptValidFlagColumn, o.getValidFlag());
    cv.put(mOptSalesAreaColumn, o.getSalesArea());

    return cv;
  }

  /**
   * ロイヤリティオブジェクトからデータベース用のContentValuesクラスに変換する.
   * @param r ロイヤリティ
   * @return cv DB用のContentValues
   */
  private ContentValues getContentValuesFromRoyaltyData(final Royalty r) {
    ContentValues cv = new ContentValues();

    cv.put(mRoyaltyIdColumn, r.getRoyaltyId());
    cv.put(mRoyaltyPriceColumn, r.getPrice());
    cv.put(mRoyaltyValidFlagColumn, r.getValidFlag());

    return cv;
  }

  /**
   * 商品年齢をリセットする.
   */
  private void resetProductAge() {
    // Writes age 0. getProductAge also returns 0 when no row exists, so both cases lead to age 0
    // in the next request.
    storeProductAge(0);
  }

  /**
   * 商品年齢を取得する.
   *
   * @return 商品年齢
   * @throws AppException アプリケーション例外
   */
  private int getProductAge() throws AppException {
    // The query text comes from resources, and only its first row is read.
    final String sql =
        AppSettings.getString(mContext, R.string.sqlite_product_age_sql_get);
    int result = 0;

    Cursor cursor = null;
    try {
      cursor = getDataBase().rawQuery(sql, null);
      // An empty age table means age 0.
      if (!cursor.moveToFirst()) {
        return 0;
      }

      // If the query lacks the column, getColumnIndexOrThrow throws IllegalArgumentException
      // rather than SQLiteException, so that case is not turned into an AppException.
      result = cursor.getInt(cursor.getColumnIndexOrThrow(mProductAgeColumn));
    } catch (SQLiteException e) {
      // Read errors become AppException E031001, which syncProductsData handles by resetting the
      // age.
      throw new AppException(ErrorCode.E031001, e);
    } finally {
      // The cursor is closed on every path, including the early return above.
      if (!CommonUtils.isNull(cursor)) {
        cursor.close();
      }
    }

    return result;
  }

  /**
   * プリント商品データ 全件検索.
   *
   * @param valid 有効フラグを加味するか
   * @return List<PrintProductData> プリント商品リスト
   * @throws AppException アプリケーション例外
   */
  public List<PrintProductData> getAllProductData(boolean valid)
      throws AppException {

    // valid chooses between two queries held in resources; any filtering by the valid flag happens
    // in that SQL.
    String sql = "";
    if (valid) {
      sql = AppSettings.getString(mContext,
                        R.string.sqlite_product_data_sql_get_valid_data);
    } else {
      sql = AppSettings.getString(mContext,
                        R.string.sqlite_product_data_sql_get);
    }

    Cursor cursor = null;
    List<PrintProductData> result = null;
    try {
      cursor = getDataBase().rawQuery(sql, null);
      // Returns an empty list, not null, when no rows match.
      result = new ArrayList<PrintProductData>();

      while (cursor.moveToNext()) {
        result.add(getProductDataFromCursor(cursor));
      }
    } catch (SQLiteException e) {
      throw new AppException(ErrorCode.E031002, e);
    } finally {
      if (!CommonUtils.isNull(cursor)) {
        cursor.close();
      }
    }

    return result;
  }

  /**
   * プリント商品データ 複数検索.
   *
   * @param productIds 商品IDリスト
   * @param valid 有効フラグを加味するか
   * @return List<PrintProductData> 商品リスト
   * @throws AppException アプリケーション例外
   */
  public List<PrintProductData> getProductDataByIds(String productIds,
      boolean valid) throws AppException {

    // Ids are comma-separated. split with limit 0 drops trailing empty strings, so "a,b," gives
    // two lookups. Ids are not trimmed, so "a, b" looks up " b". Each id runs its own query.
    String[] ids_array = productIds.split(",", 0);
    List<PrintProductData> result = null;

    result = new ArrayList<PrintProductData>();

    for (String id : ids_array) {
      PrintProductData p = getProductDataById(id);

      // Unknown ids are skipped silently.
      if (!CommonUtils.isNull(p)) {
        if (!valid) {
          result.add(p);
          continue;
        }

        // With valid true, a product is kept only when its valid flag is not 1. With valid false,
        // every product found is kept.
        if (p.getValidFlag() != 1) {
          result.add(p);
        }
      }
    }

    return result;
  }


  /**
   * プリント商品データ 単一検索.
   *
   * @param printProductId 商品ID
   * @return PrintProductData 商品
   * @throws AppException アプリケーション例外
   */
  public PrintProductData getProductDataById(String printProductId)
      throws AppException {
    final String sql =
        AppSettings.getString(mContext,
            R.string.sqlite_product_data_sql_get_by_product_id);
    Cursor cursor = null;

    try {
      // The id is bound as the query's only argument, so the SQL resource must have exactly one
      // placeholder.
      cursor = getDataBase().rawQuery(sql, new String[] { printProductId });

      // Returns null, not an exception, when no product has this id; storeProductData relies on
      // this to choose an insert.
      if (!cursor.moveToFirst()) {
        return null;
      }

      PrintProductData result = getProductDataFromCursor(cursor);
      return result;

    } catch (SQLiteException e) {
      throw new AppException(ErrorCode.E031003, e);
    } finally {
      if (!CommonUtils.isNull(cursor)) {
        cursor.close();
      }
    }
  }

  /**
   * プリント商品データモデル生成.
   *
   * @param c カーソル
   * @return カーソルで指す位置のプリント商品データモデル
   */
  private PrintProductData getProductDataFromCursor(Cursor c) {

    // Reads the row the cursor already points at; callers position the cursor before calling.
    int i_productId = c.getColumnIndexOrThrow(mProductIdColumn);
    int i_name = c.getColumnIndexOrThrow(mNameColumn);
    int i_price = c.getColumnIndexOrThrow(mPriceColumn);
    int i_printType = c.getColumnIndexOrThrow(mPrintTypeColumn);
    int i_printTypeLabel = c.getColumnIndexOrThrow(mPrintTypeLabelColumn);
    int i_printSize = c.getColumnIndexOrThrow(mPrintSizeColumn);
    int i_printSizeLabel = c.getColumnIndexOrThrow(mPrintSizeLabelColumn);
    int i_colorMode = c.getColumnIndexOrThrow(mColorModeColumn);
    int i_validFlag = c.getColumnIndexOrThrow(mValidFlagColumn);
    int i_thickness = c.getColumnIndexOrThrow(mProductThicknessColumn);

    PrintProductData result = new PrintProductData();

    String printProductId = c.getString(i_productId);
    String name = c.getString(i_name);
    int price = c.getInt(i_price);
    int printType = c.getInt(i_printType);
    String printTypeLabel = c.getString(i_printTypeLabel);
    int printSize = c.getInt(i_printSize);
    String printSizeLabel = c.getString(i_printSizeLabel);
    int colorMode = c.getInt(i_colorMode);
    int validFlag = c.getInt(i_validFlag);
    double thickness = c.getDouble(i_thickness);

    result.setPrintProductId(printProductId);
    result.setName(name);
    result.setPrice(price);
    result.setPrintType(printType);
    result.setPrintTypeLabel(printTypeLabel);
    result.setPrintSize(printSize);
    result.setPrintSizeLabel(printSizeLabel);
    result.setColorMode(colorMode);
    result.setValidFlag(validFlag);
    result.setThickness(thickness);

    return result;
  }

  /**
   * カラーモードデータを取得する.
   *@param productId 商品ID
   *@return カラーモード
   *@throws AppException アプリケーション例外
   */
  public final PrintProductData.ColorMode getColorMode(String productId)
      throws AppException {
    // An unknown product id is an error here (E031009), unlike getProductDataById, which returns
    // null.
    PrintProductData result = getProductDataById(productId);
    if (CommonUtils.isNull(result)) {
      throw new AppException(ErrorCode.E031009);
    }
    return result.getColorMode();
  }

  /**
   * 注文オプションデータ 全件検索.
   *
   * @param valid 有効フラグを加味するか
   * @return List<OrderOption> 注文オプションリスト
   * @throws AppException アプリケーション例外
   */
  public List<OrderOption> getAllOptionData(boolean valid)
      throws AppException {

    String sql = "";
    if (valid) {
      sql = AppSettings.getString(mContext,
                        R.string.sqlite_option_data_sql_get_valid_data);
    } else {
      sql = AppSettings.getString(mContext,
                        R.string.sqlite_option_data_sql_get);
    }

    Cursor cursor = null;
    List<OrderOption> result = null;
    try {
      cursor = getDataBase().rawQuery(sql, null);
      result = new ArrayList<OrderOption>();

      while (cursor.moveToNext()) {
        result.add(getOrderOptionFromCursor(cursor));
      }
    } catch (SQLiteException e) {
      // Option query failures are wrapped as E031005.
      throw new AppException(ErrorCode.E031005, e);
    } finally {
      if (!CommonUtils.isNull(cursor)) {
        cursor.close();
      }
    }

    return result;
  }

  /**
   * 注文オプションデータ 単一検索.
   *
   * @param opt_productId 注文オプション商品ID
   * @return OrderOption 注文オプション
   * @throws AppException アプリケーション例外
   */
  public OrderOption getOrderOptionById(String opt_productId)
      throws AppException {
    final String sql =
        AppSettings.getString(mContext,
            R.string.sqlite_option_data_sql_get_by_product_id);
    Cursor cursor = null;

    try {
      cursor = getDataBase().rawQuery(sql, new String[] { opt_productId });

      // Returns null when the id is absent; storeOrderOption takes that as the signal to insert.
      if (!cursor.moveToFirst()) {
        return null;
      }

      OrderOption result = getOrderOptionFromCursor(cursor);
      return result;

    } catch (SQLiteException e) {
      throw new AppException(ErrorCode.E031006, e);
    } finally {
      if (!CommonUtils.isNull(cursor)) {
        cursor.close();
      }
    }
  }

  /**
   * 国内向け注文オプションデータ取得.
   *
   * @return 国内向け注文オプションモデルリスト
   * @throws AppException アプリケーション例外
   */
  public List<OrderOption> getOrderOptionForJapan()
      throws AppException {
    return getOrderOptionBySalesArea(JAPAN);
  }

  /**
   * 国際向け注文オプションデータ取得.
   *
   * @return 国際向け注文オプションモデルリスト
   * @throws AppException アプリケーション例外
   */
  public List<OrderOption> getOrderOptionForItn()
      throws AppException {
    return getOrderOptionBySalesArea(INTERNATIONAL);
  }

  /**
   * 注文オプションデータ取得.
   *
   * @param salesArea 販売地域
   * @return 注文オプションモデルリスト
   * @throws AppException アプリケーション例外
   */
  private List<OrderOption> getOrderOptionBySalesArea(int salesArea)
      throws AppException {
    final String sql =
        AppSettings.getString(mContext,
            R.string.sqlite_option_data_sql_get_by_sales_area);
    Cursor cursor = null;
    List<OrderOption> result = null;

    try {
      // The area code is bound as a string, and the SQL resource decides how it is compared with
      // the sales-area column.
      cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(salesArea) });
      result = new ArrayList<OrderOption>();

      while (cursor.moveToNext()) {
        result.add(getOrderOptionFromCursor(cursor));
      }

    } catch (SQLiteException e) {
      throw new AppException(ErrorCode.E031007, e);
    } finally {
      if (!CommonUtils.isNull(cursor)) {
        cursor.close();
      }
    }

    return result;
  }

  /**
   * 注文オプションデータモデル生成.
   *
   * @param c カーソル
   * @return カーソルで指す位置の注文オプションデータモデル
   */
  private OrderOption getOrderOptionFromCursor(Cursor c) {

    int i_productId = c.getColumnIndexOrThrow(mOptProductIdColumn);
    int i_name = c.getColumnIndexOrThrow(mOptNameColumn);
    int i_price = c.getColumnIndexOrThrow(mOptPriceColumn);
    int i_validFlag = c.getColumnIndexOrThrow(mOptValidFlagColumn);
    int i_salesArea = c.getColumnIndexOrThrow(mOptSalesAreaColumn);

    OrderOption result = new OrderOption();

    String productId = c.getString(i_productId);
    String name = c.getString(i_name);
    int price = c.getInt(i_price);
    int validFlag = c.getInt(i_validFlag);
    int salesArea = c.getInt(i_salesArea);

    result.setProductId(productId);
    result.setName(name);
    result.setPrice(price);
    result.setValidFlag(validFlag);
    result.setSalesArea(salesArea);

    // Every option built from a table row is flagged through setIsRealData(true).
    result.setIsRealData(true);

    return result;
  }

  /**
   * ロイヤリティデータ 全件検索.
   *
   * @param valid 有効フラグを加味するか
   * @return List<Royalty> ロイヤリティリスト
   * @throws AppException アプリケーション例外
   */
  public List<Royalty> getAllRoyaltyData(boolean valid)
      throws AppException {

    String sql = "";
    if (valid) {
      sql = AppSettings.getString(mContext,
              R.string.sqlite_royalty_data_sql_get_valid_data);
    } else {
      sql = AppSettings.getString(mContext,
              R.string.sqlite_royalty_data_sql_get);
    }

    Cursor cursor = null;
    List<Royalty> result = null;
    try {
      cursor = getDataBase().rawQuery(sql, null);
      // Returns an empty list, not null, when the table has no matching rows; failures are wrapped
      // as E031004.
      result = new ArrayList<Royalty>();

      while (cursor.moveToNext()) {
        result.add(getRoyaltyFromCursor(cursor));
      }
    } catch (SQLiteException e) {
      throw new AppException(ErrorCode.E031004, e);
    } finally {
      if (!CommonUtils.isNull(cursor)) {
        cursor.close();
      }
    }

    return result;
  }

  /**
   * ロイヤリティデータ 単一検索.
   *
   * @param royaltyId ロイヤリティID
   * @return Royalty ロイヤリティ
   * @throws AppException アプリケーション例外
   */
  public Royalty getRoyaltyById(String royaltyId)
      throws AppException {
    final String sql =
        AppSettings.getString(mContext,
                R.string.sqlite_royalty_data_sql_get_by_royalty_id);
    Cursor cursor = null;

    try {
      cursor = getDataBase().rawQuery(sql, new String[] { royaltyId });

      // Returns null when no royalty has this id.
      if (!cursor.moveToFirst()) {
        return null;
      }
      Royalty result = getRoyaltyFromCursor(cursor);
      return result;

    } catch (SQLiteException e) {
      throw new AppException(ErrorCode.E031008, e);
    } finally {
      if (!CommonUtils.isNull(cursor)) {
        cursor.close();
      }
    }
  }

  /**
   * ロイヤリティモデル生成.
   *
   * @param c カーソル
   * @return カーソルで指す位置のロイヤリティ
   */
  private Royalty getRoyaltyFromCursor(Cursor c) {

    int i_royaltyId = c.getColumnIndexOrThrow(mRoyaltyIdColumn);
    int i_price = c.getColumnIndexOrThrow(mRoyaltyPriceColumn);
    int i_validFlag = c.getColumnIndexOrThrow(mRoyaltyValidFlagColumn);

    Royalty result = new Royalty();

    String royaltyId = c.getString(i_royaltyId);
    int price = c.getInt(i_price);
    int validFlag = c.getInt(i_validFlag);

    result.setRoyaltyId(royaltyId);
    result.setPrice(price);
    result.setValidFlag(validFlag);

    return result;
  }

  /**
   * カウンタ増加.
   *
   * @param context コンテキスト
   * @param name カウンタ名
   * @return カウンタ値
   */
  private long incrementCounter(Context context, String name) {
    // Opens its own accessor and closes it in finally, even when the increment throws. Returns the
    // counter value for the name and the current date.
    CounterAccessor accessor = CounterAccessor.getWritable(context);
    try {
      return accessor.incrementDailyCounter(name, new Date());
    } finally {
      accessor.close();
    }
  }

  /**
   * データベースを取得する.
   *
   * @return データベース
   */
  private SQLiteDatabase getDataBase() {
    return mDatabase;
  }

  /**
   * テーブルにデータ挿入.
   *
   * @param table テーブル名
   * @param values 値
   * @return Row ID
   */
  private long insert(String table, ContentValues values) {
    LOGGER.d("insert record", Named.of("table", table),
        Named.of("content", values));

    // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
    return getDataBase().insert(table, null, values);
  }

  /**
   * テーブルのデータ更新.
   *
   * @param table テーブル名
   * @param values 値
   * @param whereClause WHERE句
   * @param whereArgs 選択条件引数
   * @return 更新したレコード数
   */
  private long update(String table, ContentValues values,
      String whereClause, String[] whereArgs) {
    LOGGER.d("update record", Named.of("table", table),
        Named.of("content", values), Named.of("where clause", whereClause),
        Named.of("where args", whereArgs));

    // Returns the number of rows changed, which is 0 when the WHERE clause matches nothing.
    return getDataBase().update(table, values, whereClause, whereArgs);
  }

  /**
   * テーブルのデータ削除.
   *
   * @param table テーブル名
   * @return 削除したレコード数
   */
  private long delete(String table) {
    // A null WHERE clause with null arguments deletes every row; the number of removed rows is
    // returned.
    return getDataBase().delete(table, null, null);
  }

  /**
   * プリント商品データベース Open Helper.
   */
  private static final class ProductDatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * インスタンス（シングルトン）.
     */
    private static ProductDatabaseOpenHelper sInstance = null;

    /**
     * Context from the first getInstance call; execSQL uses it to read SQL strings.
     */
    private Context mContext;

    public static synchronized ProductDatabaseOpenHelper getInstance(
        Context context) {
      // The first call builds the helper with the name and version from resources. Later calls
      // return that same object, whatever context they pass.
      if (!CommonUtils.isNull(sInstance)) {
        return sInstance;
      }

      String dbname =
          AppSettings.getString(context, R.string.product_database_name);
      int version =
          AppSettings.getInteger(context, R.integer.product_database_version);

      sInstance = new ProductDatabaseOpenHelper(context, dbname, version);

      return sInstance;
    }

    private ProductDatabaseOpenHelper(
        Context context, String dbname, int version) {

      // No cursor factory is given. The version decides whether SQLiteOpenHelper calls onCreate or
      // onUpgrade when the database is first opened.
      super(context, dbname, null, version);

      mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Creates the age, product, option and royalty tables from SQL in resources, in that order.
      execSQL(db, R.string.sqlite_product_age_sql_create);
      execSQL(db, R.string.sqlite_product_data_sql_create);
      execSQL(db, R.string.sqlite_option_data_sql_create);
      execSQL(db, R.string.sqlite_royalty_data_sql_create);
    }

    /**
     * Each block runs when the upgrade crosses its version, so the steps chain. From 6 to 9 all
     * three blocks run in order; from 8 to 9 only the last one runs. Each block empties the age
     * table, so getProductAge returns 0 afterwards and the next sync sends age 0.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // バージョン7に上がったときの処理
      if (oldVersion < 7 && 7 <= newVersion) {
        // 商品年齢
        execSQL(db, R.string.sqlite_product_age_sql_delete);
        // 商品マスター（プリント商品情報）
        execSQL(db, R.string.sqlite_product_data_sql_drop);
        execSQL(db, R.string.sqlite_product_data_sql_create);
        // オプションマスター（注文オプション情報）
        execSQL(db, R.string.sqlite_option_data_sql_drop);
        execSQL(db, R.string.sqlite_option_data_sql_create);
        // ロイヤリティマスター
        execSQL(db, R.string.sqlite_royalty_data_sql_drop);
        execSQL(db, R.string.sqlite_royalty_data_sql_create);
      }

      // バージョン8に上がったときの処理
      if (oldVersion < 8 && 8 <= newVersion) {
        // 商品年齢
        execSQL(db, R.string.sqlite_product_age_sql_delete);
        // 商品マスター（プリント商品情報）
        execSQL(db, R.string.sqlite_product_data_sql_drop);
        execSQL(db, R.string.sqlite_product_data_sql_create);
        // オプションマスター・ロイヤリティマスター（中身だけデリート）
        execSQL(db, R.string.sqlite_option_data_sql_delete);
        execSQL(db, R.string.sqlite_royalty_data_sql_delete);
      }

      // バージョン9に上がったときの処理
      if (oldVersion < 9 && 9 <= newVersion) {
        // 商品年齢
        execSQL(db, R.string.sqlite_product_age_sql_delete);
        // 商品マスター（プリント商品情報）
        execSQL(db, R.string.sqlite_product_data_sql_drop);
        execSQL(db, R.string.sqlite_product_data_sql_create);
        // オプションマスター・ロイヤリティマスター（中身だけデリート）
        execSQL(db, R.string.sqlite_option_data_sql_delete);
        execSQL(db, R.string.sqlite_royalty_data_sql_delete);
      }
    }

    /**
     * SQLを実行する.
     *
     * @param db データベース
     * @param id 文字列ID
     */
    private void execSQL(SQLiteDatabase db, int id) {
      // SQL text is read by resource id and logged before it runs. A statement that fails throws
      // from db.execSQL and aborts onCreate or onUpgrade.
      String sql = AppSettings.getString(mContext, id);
      LOGGER.i(Named.of("exec sql", sql));
      db.execSQL(sql);
    }
  }

}
