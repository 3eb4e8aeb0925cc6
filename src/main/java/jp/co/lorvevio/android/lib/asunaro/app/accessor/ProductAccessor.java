/*
 * Fetches tariff information for one or several products from a server endpoint, in one form
 * together with shipping data, and hands the parsed result to a caller-supplied listener. Whatever
 * overload is called, the request uses the same endpoint URI, reads its parameter key names from
 * AppSettings, builds a map from the common API parameters plus a product ID or comma-joined ID
 * list and optional country and prefecture IDs, and sends it as a GET through JsonRequestExecutor.
 * In the callback, a successful result node leads through a convert helper to Tariff and Shipping
 * objects and then onSuccessful. A failed result or a Volley error leads to onFailed. The Context
 * is the only state.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.Context;

import com.android.volley.VolleyError;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Shipping;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Tariff;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.Logger.Named;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds nothing but the Context, and every request method reads its URI and key names through it
 * on each call.
 */
public class ProductAccessor implements Closeable {

    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(ProductAccessor.class, false);

    /** コンテキスト */
    private final Context mContext;

    /**
     * インスタンスを取得する。
     * @param context コンテキスト
     * @return インスタンス
     */
    public synchronized static ProductAccessor getWritable(final Context context) {
        // アクセッサを生成して返す
        return new ProductAccessor(context);
    }

    /**
     * コンストラクタ。
     * @param context コンテキスト
     */
    protected ProductAccessor(final Context context) {
        // Kept for AppSettings lookups and handed to AsunaroResultNode, Tariff and Shipping when
        // responses are parsed.
        this.mContext = context;
    }

    /**
     * 発送先国に依存しない関税や消費税などの情報を取得する。
     * @param productId 商品ID
     */
    public final void tariff(final String productId,
                             final TariffEventListener listener) {
        // With a null country the country ID parameter is left out of the request, while the
        // endpoint URI is the same as with a country.
        tariff(productId, null, listener);
    }

    /**
     * 発送先国に応じた関税や消費税などの情報を取得する。
     * @param productId 商品ID
     * @param orderCountry 発送先国
     */
    public final void tariff(final String productId,
                             final OrderCountry orderCountry,
                             final TariffEventListener listener) {
        // 商品の関税情報の取得URIを取得
        final String uri = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.basis_root_uri_key),
                AppSettings.getString(mContext, R.string.basis_tariff_product));

        // 商品IDキー名を取得
        final String productNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_product_id_key);

        // 発送先国IDキー名を取得
        final String countyIdNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_country_id_key);

        // パラメータを生成
        final Map<String, String> parameter = AsunaroUtils.buildApiParameterMap(mContext);
        // The single-product form sends the ID under the product ID key, while the tariffs
        // overloads use the ID list key.
        parameter.put(productNodeKey, productId);
        // The country ID is sent as its decimal string, for example 392 becomes "392"; with no
        // country the key is absent rather than empty.
        if (!CommonUtils.isNull(orderCountry)) {
            parameter.put(countyIdNodeKey, Long.toString(orderCountry.getCountryId()));
        }

        // Local copy that the anonymous listener uses to build the result node once the response
        // arrives.
        final Context context = mContext;
        // 通信駆動を生成
        final JsonRequestExecutor executor = new JsonRequestExecutor();
        // 通信を行う
        executor.url(uri)
                .data(parameter)
                .listener(new JsonResponseListener() {

                    // Runs when the request completes. convertResponse returns null when the
                    // response lacks the product node, so onSuccessful can be given a null Tariff.
                    @Override
                    public void onResponse(final JSONObject json) {
                        // The whole response is logged before its result node is checked.
                        LOGGER.i("tariff json", json);
                        // 結果ノードを生成
                        final AsunaroResultNode node = AsunaroResultNode.of(context, json);
                        // 成功した場合
                        if (node.isSuccess()) {
                            // 関税情報を生成
                            final Tariff tariff = convertResponse(json);
                            // 成功通知
                            listener.onSuccessful(tariff);
                        }
                        // 失敗した場合
                        else {
                            // 失敗通知
                            listener.onFailed();
                        }
                    }

                    // Network and HTTP errors end in the same onFailed call as a server-reported
                    // failure, so the listener cannot tell them apart.
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        LOGGER.e("onErrorResponse", Named.of("error", error));
                        // 失敗通知
                        listener.onFailed();
                    }
                })
                .get();
    }

    /**
     * 複数商品に対する関税や消費税などの情報を取得する。
     * @param productIds 商品ID群
     */
    public final void tariffs(final String productIds,
                              final TariffsEventListener listener) {
        // Takes IDs already joined by the caller, for example "12,34", and sends them unchanged,
        // with no country ID.
        tariffs(productIds, null, listener);
    }

    /**
     * 複数商品に対する関税や消費税などの情報を取得する。
     * @param productIds 商品ID群
     * @param orderCountry 発送先国
     */
    public final void tariffs(final List<String> productIds,
                              final OrderCountry orderCountry,
                              final TariffsEventListener listener) {
        // The list is joined by getStringIds. A null list throws NullPointerException there, and
        // an empty one sends an empty ID string.
        tariffs(getStringIds(productIds), orderCountry, listener);
    }

    /**
     * 複数商品に対する関税や消費税などの情報を取得する。
     * @param productIds 商品ID群
     * @param orderCountry 発送先国
     */
    public final void tariffs(final String productIds,
                              final OrderCountry orderCountry,
                              final TariffsEventListener listener) {
        // 商品の関税情報の取得URIを取得
        final String uri = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.basis_root_uri_key),
                AppSettings.getString(mContext, R.string.basis_tariff_product));

        // 商品IDキー名を取得
        final String productNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_product_id_list_key);

        // 発送先国IDキー名を取得
        final String countyIdNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_country_id_key);

        // パラメータを生成
        final Map<String, String> parameter = AsunaroUtils.buildApiParameterMap(mContext);
        // Sent under the ID list key, not the single product ID key used by tariff.
        parameter.put(productNodeKey, productIds);
        if (!CommonUtils.isNull(orderCountry)) {
            parameter.put(countyIdNodeKey, Long.toString(orderCountry.getCountryId()));
        }

        final Context context = mContext;
        // 通信駆動を生成
        final JsonRequestExecutor executor = new JsonRequestExecutor();
        // 通信を行う
        executor.url(uri)
                .data(parameter)
                .listener(new JsonResponseListener() {

                    // convertResponses returns null when the tariff list node is missing, and a
                    // malformed list raises IllegalArgumentException out of this callback rather
                    // than calling onFailed.
                    @Override
                    public void onResponse(final JSONObject json) {
                        LOGGER.i("tariffs json", json);
                        // 結果ノードを生成
                        final AsunaroResultNode node = AsunaroResultNode.of(context, json);
                        // 成功した場合
                        if (node.isSuccess()) {
                            // 関税情報群を生成
                            final List<Tariff> tariffs = convertResponses(json);
                            // 成功通知
                            listener.onSuccessful(tariffs);
                        }
                        // 失敗した場合
                        else {
                            // 失敗通知
                            listener.onFailed();
                        }
                    }

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        LOGGER.e("onErrorResponse", Named.of("error", error));
                        // 失敗通知
                        listener.onFailed();
                    }
                })
                .get();
    }

    /**
     * 複数商品に対する関税・消費税・送料などの情報を取得する。
     * @param productIds 商品ID群
     */
    public final void tariffs(final List<String> productIds,
                              final OrderCountry orderCountry,
                              final Integer prefectureId,
                              final TariffShippingsEventListener listener) {
        // Joins the list the same way as the shipping-free overload before delegating.
        tariffs(getStringIds(productIds), orderCountry, prefectureId, listener);
    }

    /**
     * 複数商品に対する関税・消費税・送料などの情報を取得する。
     * @param productIds 商品ID群
     */
    public final void tariffs(final String productIds,
                              final OrderCountry orderCountry,
                              final Integer prefectureId,
                              final TariffShippingsEventListener listener) {
        // 商品の関税情報の取得URIを取得
        final String uri = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.basis_root_uri_key),
                AppSettings.getString(mContext, R.string.basis_tariff_product));

        // 商品IDキー名を取得
        final String productNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_product_id_list_key);

        // 発送先国IDキー名を取得
        final String countyIdNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_country_id_key);

        // 都道府県ID
        final String prefectureIdNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_prefecture_id_key);

        // パラメータを生成
        final Map<String, String> parameter = AsunaroUtils.buildApiParameterMap(mContext);
        // Same parameter rules as the other tariffs overload, plus an optional prefecture ID.
        parameter.put(productNodeKey, productIds);
        if (!CommonUtils.isNull(orderCountry)) {
            parameter.put(countyIdNodeKey, Long.toString(orderCountry.getCountryId()));
        }
        // A null prefectureId leaves the prefecture key out. Otherwise it is unboxed and sent as a
        // decimal string, for example 13 becomes "13".
        if (!CommonUtils.isNull(prefectureId)) {
            parameter.put(prefectureIdNodeKey, Integer.toString(prefectureId));
        }

        final Context context = mContext;
        // 通信駆動を生成
        final JsonRequestExecutor executor = new JsonRequestExecutor();
        // 通信を行う
        executor.url(uri)
                .data(parameter)
                .listener(new JsonResponseListener() {

                    // Tariffs and shippings are parsed separately here, and either list is null
                    // when its node is missing from the response, even on success.
                    @Override
                    public void onResponse(final JSONObject json) {
                        LOGGER.i("tariffs json", json);
                        // 結果ノードを生成
                        final AsunaroResultNode node = AsunaroResultNode.of(context, json);
                        // 成功した場合
                        if (node.isSuccess()) {
                            // 関税情報群を生成
                            final List<Tariff> tariffs = convertTariff(json);
                            // 送料情報群を生成
                            final List<Shipping> shippings = convertShipping(json);
                            // 成功通知
                            listener.onSuccessful(tariffs, shippings);
                        }
                        // 失敗した場合
                        else {
                            // 失敗通知
                            listener.onFailed();
                        }
                    }

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        LOGGER.e("onErrorResponse", Named.of("error", error));
                        // 失敗通知
                        listener.onFailed();
                    }
                })
                .get();
    }

    /**
     * 商品ID群の文字列群を取得する。
     * @param productIds 商品ID群
     * @return 文字列群
     */
    private String getStringIds(final List<String> productIds) {
        // Builds the comma-separated form that the tariffs overloads send under the ID list key.
        final StringBuilder idsString = new StringBuilder();
        for (final String productId : productIds) {
            idsString.append(productId);
            idsString.append(",");
        }

        // The last character is cut off to drop the trailing comma, and an empty list gives an
        // empty string. For example, ["12", "34"] builds "12,34," and returns "12,34".
        return idsString.length() == 0 ? "" : idsString.substring(0, idsString.length() - 1);
    }

    /**
     * JSONを変換する。
     * @return 変換結果
     */
    private Tariff convertResponse(final JSONObject json) {
        // 結果ノードを生成
        final AsunaroResultNode node = AsunaroResultNode.of(mContext, json);
        // 失敗の場合
        if (!node.isSuccess()) {
            // Returns null instead of throwing on a failed result. tariff() only calls this method
            // after its own success check.
            LOGGER.e(Named.of("error response on sync information", node));
            return null;
        }

        // 対象が存在しない場合
        if (!JsonUtils.has(json, AppSettings.getString(mContext, R.string.basis_tariff_product_product_node_key))) {
            // A successful response without the product node yields null, which tariff() then
            // passes to onSuccessful.
            return null;
        }

        // Tariff.of is given the whole response object, not the product node checked above.
        return Tariff.of(mContext, json);
    }

    /**
     * JSONを変換する。
     * @return 変換結果
     */
    private List<Tariff> convertResponses(final JSONObject json) {
        // 結果ノードを生成
        final AsunaroResultNode node = AsunaroResultNode.of(mContext, json);
        // 失敗の場合
        if (!node.isSuccess()) {
            LOGGER.e(Named.of("error response on sync information", node));
            return null;
        }

        try {
            // The tariff list and the shipping list are read from separate top-level nodes of the
            // same response.
            final String tariffListNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_product_list_node_key);
            // 対象が存在しない場合
            if (!JsonUtils.has(json, tariffListNodeKey)) {
                // Without a tariff list the shipping list is not read at all, and null is
                // returned.
                return null;
            }

            // Each array element becomes one Tariff, in array order.
            final List<Tariff> tariffs = getTariffData(JsonUtils.asList(json.getJSONArray(tariffListNodeKey)));

            final String shippingListNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_shipping_list_node_key);
            // コンテンツが存在しない場合
            if (!JsonUtils.has(json, shippingListNodeKey)) {
                // With no shipping list the tariffs are returned without setShippings being
                // called.
                return tariffs;
            }

            // Shiping情報を取得
            final List<Shipping> shippings = getShippingData(JsonUtils.asList(json.getJSONArray(shippingListNodeKey)));
            // The same shipping list object is passed to every tariff's setShippings, so each
            // tariff in the response gets the full shipping list.
            for (final Tariff tariff : tariffs) {
                tariff.setShippings(shippings);
            }

            return tariffs;
        } catch (final JSONException exceptino) {
            // JSONException is a checked exception, so it is wrapped in an unchecked
            // IllegalArgumentException. It does not turn into an onFailed call.
            throw new IllegalArgumentException("illegal json.", exceptino);
        }
    }

    /**
     * JSONを変換する。
     * @return 変換結果
     */
    private List<Tariff> convertTariff(final JSONObject json) {
        // 結果ノードを生成
        final AsunaroResultNode node = AsunaroResultNode.of(mContext, json);
        // 失敗の場合
        if (!node.isSuccess()) {
            LOGGER.e(Named.of("error response on sync information", node));
            return null;
        }

        try {
            final String tariffListNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_product_list_node_key);
            // 対象が存在しない場合
            if (!JsonUtils.has(json, tariffListNodeKey)) {
                // A missing list node gives null, not an empty list, so the shipping form's
                // onSuccessful can receive null tariffs.
                return null;
            }

            // Unlike convertResponses, this attaches no shippings to the tariffs; the caller
            // receives the shippings as a separate list.
            return getTariffData(JsonUtils.asList(json.getJSONArray(tariffListNodeKey)));
        } catch (final JSONException exceptino) {
            throw new IllegalArgumentException("illegal json.", exceptino);
        }
    }

    /**
     * JSONを変換する。
     * @return 変換結果
     */
    private List<Shipping> convertShipping(final JSONObject json) {
        // 結果ノードを生成
        final AsunaroResultNode node = AsunaroResultNode.of(mContext, json);
        // 失敗の場合
        if (!node.isSuccess()) {
            LOGGER.e(Named.of("error response on sync information", node));
            return null;
        }

        try {
            // Read from the same response as the tariff list, which convertTariff parses on its
            // own.
            final String shippingListNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_shipping_list_node_key);
            // 対象が存在しない場合
            if (!JsonUtils.has(json, shippingListNodeKey)) {
                // A missing shipping list gives null, whether or not the tariff list was present.
                return null;
            }

            // Each element of the shipping list is unwrapped by getShippingData before parsing.
            return getShippingData(JsonUtils.asList(json.getJSONArray(shippingListNodeKey)));
        } catch (final JSONException exceptino) {
            throw new IllegalArgumentException("illegal json.", exceptino);
        }
    }

    /**
     * Listデータ取得。
     * @return List
     */
    private List<Tariff> getTariffData(final List<JSONObject> jsons) {
        // An empty array gives an empty list, never null.
        final List<Tariff> tariffs = new ArrayList<>();
        for (final JSONObject json : jsons) {
            tariffs.add(Tariff.of(mContext, json));
        }

        return tariffs;
    }

    /**
     * Listデータ取得。
     * @return List
     */
    private List<Shipping> getShippingData(final List<JSONObject> jsons)
        throws JSONException {

        // Each array element is expected to wrap its data in a child object under this key.
        final String shippingNodeKey = AppSettings.getString(mContext, R.string.basis_tariff_product_shipping_node_key);

        final List<Shipping> shippings = new ArrayList<>();
        for (final JSONObject json : jsons) {
            // getJSONObject throws JSONException when the child is missing or is not an object,
            // and the convert helpers rethrow it as IllegalArgumentException.
            final JSONObject shippingNode = json.getJSONObject(shippingNodeKey);
            shippings.add(Shipping.of(mContext, shippingNode));
        }

        return shippings;
    }

    /**
     * Nothing is held open, so closing releases nothing and the instance keeps working.
     */
    @Override
    public void close() {
        // do nothing
    }

    //
    // イベントリスナ
    //

    /**
     * 送料イベントリスナ
     */
    public interface TariffShippingsEventListener {

        /**
         * 成功時に呼ばれる。
         * @param tariffs 関税群
         * @param shippings 送料
         */
        void onSuccessful(final List<Tariff> tariffs, final List<Shipping> shippings);

        /**
         * 失敗時に呼ばれる。
         */
        void onFailed();

    }

    /**
     * 関税イベントリスナ
     */
    public interface TariffEventListener {

        /**
         * 成功時に呼ばれる。
         * @param tariff 関税
         */
        void onSuccessful(final Tariff tariff);

        /**
         * 失敗時に呼ばれる。
         */
        void onFailed();

    }

    /**
     * 関税イベントリスナ
     */
    public interface TariffsEventListener {

        /**
         * 成功時に呼ばれる。
         * @param tariffs 関税群
         */
        void onSuccessful(final List<Tariff> tariffs);

        /**
         * 失敗時に呼ばれる。
         */
        void onFailed();

    }

}
