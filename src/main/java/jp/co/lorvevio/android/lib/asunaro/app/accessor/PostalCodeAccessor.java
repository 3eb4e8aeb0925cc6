/*
 * Asks the server for the address of a postal code and passes its parts to a callback. getWritable
 * returns a new instance holding only the context, and close does nothing, so callers need no
 * particular order of calls. getAddress reads the stored account through UserAccessor and sends
 * the account id, user token and postal code to a configured URL. An anonymous
 * JsonResponseListener then turns the reply into onSuccess or onFailed.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.Context;

import com.android.volley.VolleyError;

import java.io.Closeable;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 郵便番号から住所を取得するアクセサ。
 */
public final class PostalCodeAccessor implements Closeable {

    private static final Logger logger = Logger.getLogger(PostalCodeAccessor.class, false);

    /**
     * 何もしない。
     */
    @Override
    public void close() {
    }

    /**
     * アクセサのインスタンスを取得する。
     *
     * @param context コンテキスト
     * @return アクセサ
     */
    public static synchronized PostalCodeAccessor getWritable(Context context) {
        return new PostalCodeAccessor(context);
    }

    private Context mContext;

    private PostalCodeAccessor(Context context) {
        mContext = context;
    }

    /**
     * At most one method is called per request; when getAddress returns early because no account
     * exists, neither is called.
     */
    public interface PostalCodeGetAddressListener {

        /**
         * 取得に成功した場合、呼び出される。
         *
         * @param prefectureName 都道府県名
         * @param cityName 市区町村名
         * @param areaName 町域名
         */
        void onSuccess(String prefectureName, String cityName, String areaName);

        /**
         * 取得に失敗した場合、呼び出される。
         */
        void onFailed();

    }

    /**
     * 郵便番号から住所を取得する。
     *
     * @param listener 結果取得リスナ
     * @param postalCode 郵便番号
     */
    public void getAddress(final PostalCodeGetAddressListener listener, String postalCode) {
        final Account account;
        UserAccessor userAccessor = UserAccessor.getWritable(mContext);
        try {
            // Without an account, no request is made and the listener is never called; the user
            // accessor is closed in finally on both paths.
            if (!userAccessor.hasAccount()) {
                return;
            }
            account = userAccessor.getUser().getAccount();
        } finally {
            userAccessor.close();
        }

        String accountIdKey = AppSettings.getString(mContext, R.string.basis_account_id_key);
        String userTokenKey = AppSettings.getString(mContext, R.string.basis_user_token_key);
        String postalCodeKey = AppSettings.getString(
                mContext, R.string.basis_request_postalcode_get_address_postal_code_key
        );

        // The common API parameters are extended with the account id, the user token and the
        // postal code exactly as the caller passed it.
        Map<String, String> data = AsunaroUtils.buildApiParameterMap(mContext);
        data.put(accountIdKey, account.getAccountId());
        data.put(userTokenKey, account.getUserToken());
        data.put(postalCodeKey, postalCode);

        String rootUri = AppSettings.getString(mContext, R.string.basis_root_uri_key);
        String path = AppSettings.getString(mContext, R.string.basis_request_postalcode_get_address);
        String url = ServerUriFactory.getString(rootUri, path);

        JsonRequestExecutor executor = new JsonRequestExecutor();
        JsonResponseListener responseListener = new JsonResponseListener() {

            @Override
            public void onResponse(JSONObject json) {
                logger.i("get address json", json);
                // A failed result code is logged and reported as onFailed before any address key
                // is read.
                AsunaroResultNode resultNode = AsunaroResultNode.of(mContext, json);
                if (!resultNode.isSuccess()) {
                    logger.e(Logger.Named.of("error response on get address", resultNode));
                    listener.onFailed();
                    return;
                }

                String addressNodeKey = AppSettings.getString(
                        mContext, R.string.basis_request_postalcode_get_address_address_node_key
                );
                String prefNameKey = AppSettings.getString(
                        mContext, R.string.basis_request_postalcode_get_address_pref_name_key
                );
                String cityNameKey = AppSettings.getString(
                        mContext, R.string.basis_request_postalcode_get_address_city_key
                );
                String townNameKey = AppSettings.getString(
                        mContext, R.string.basis_request_postalcode_get_address_area_name_key
                );
                // A successful result that lacks the address node is still reported as a failure.
                if (!JsonUtils.has(json, addressNodeKey)) {
                    listener.onFailed();
                    return;
                }
                try {
                    JSONObject addressNode = json.getJSONObject(addressNodeKey);
                    // The prefecture name is required, so its absence throws JSONException; city
                    // and area default to empty strings when their keys are missing, so a node
                    // with only the prefecture yields onSuccess(pref, "", "").
                    String prefName = addressNode.getString(prefNameKey);
                    String cityName = "";
                    if (JsonUtils.has(addressNode, cityNameKey)) {
                        cityName = addressNode.getString(cityNameKey);
                    }
                    String townName = "";
                    if (JsonUtils.has(addressNode, townNameKey)) {
                        townName = addressNode.getString(townNameKey);
                    }
                    listener.onSuccess(prefName, cityName, townName);
                } catch (JSONException e) {
                    // A malformed node is rethrown as IllegalArgumentException instead of being
                    // reported through onFailed, so the listener gets no callback in that case.
                    throw new IllegalArgumentException("illegal json.", e);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors reported by Volley are logged and passed on as onFailed.
                logger.e("onErrorResponse", Logger.Named.of("error", error));
                listener.onFailed();
            }

        };
        // The parameters go out through the executor's post call, and responseListener handles
        // whichever outcome arrives.
        executor.url(url).data(data).listener(responseListener).post();
    }
}
