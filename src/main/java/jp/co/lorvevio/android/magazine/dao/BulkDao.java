/*
 * Fetches a bulk rate for a total quantity and a country from a server API and gives it to a
 * NetworkEventListener as a float. getWritable makes a new instance holding the context.
 * getBulkInfo uses that context to resolve the URL, the parameter keys and the response key from
 * app settings and resources. The request goes out as a GET through JsonRequestExecutor. The
 * anonymous listener checks the server status before reading the rate, and each path ends in one
 * listener call: onFailed, onSuccessful or onVolleyError.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.Context;

import com.android.volley.VolleyError;

import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一括レート情報DAO
 */
public class BulkDao {

    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(BulkDao.class, false);

    /** コンテキスト */
    private Context mContext;

    /** インスタンスを取得する ＜書き込み＞ */
    public static synchronized BulkDao getWritable(Context context) {
        // Although the method is synchronized, nothing is shared: each call returns a new BulkDao.
        return new BulkDao(context);
    }

    /**
     * コンストラクタ
     */
    private BulkDao(Context context) {
        mContext = context;
    }

    /**
     * 一括レート情報を取得する
     * @param qtyTotal 数量の合計
     * @param countryId 国ID
     * @param listener リスナー
     */
    public final void getBulkInfo(int qtyTotal, long countryId, NetworkEventListener<Float> listener) {
        // The request URL is the configured root URI combined with the bulk-info API path, both
        // read through AppSettings.
        String registerUrl = ServerUriFactory.getString(
                AppSettings.getString(mContext, R.string.root_uri_key),
                AppSettings.getString(mContext, R.string.api_get_bulk_info));
        // Starts from the app's common API parameters and adds the two query values as text; for
        // example, qtyTotal 12 and countryId 81 are sent as "12" and "81".
        Map<String, String> map = AppUtil.buildMagazineApiParameterMap(mContext);
        map.put(AppSettings.getString(mContext, R.string.api_get_bulk_info_qty_total_key), String.valueOf(qtyTotal));
        map.put(AppSettings.getString(mContext, R.string.api_get_bulk_info_country_id_key), String.valueOf(countryId));

        JsonRequestExecutor executor = new JsonRequestExecutor();
        executor.url(registerUrl)
        .data(map)
        .listener(new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                LOGGER.i("get api_get_bulk_info new info response", response);

                // サーバからのステータスの確認をする
                final AsunaroResultNode asunaroResultNode = AsunaroResultNode.of(mContext, response);
                // A non-success server status ends here with the no-argument onFailed, so the rate
                // key is never read.
                if (!asunaroResultNode.isSuccess()) {
                    listener.onFailed();
                    return;
                }

                // 一括レートの取得をする
                double bulkRate = 0.0;
                try {
                    // A missing or non-numeric rate value raises JSONException, which is reported
                    // as an AppException with code E031301.
                    bulkRate = response.getDouble(mContext.getString(R.string.api_get_bulk_info_bulk_rate_key));
                } catch (JSONException e) {
                    listener.onFailed(new AppException(ErrorCode.E031301, e));
                    return;
                }

                // The double is narrowed to float, so precision beyond float range is dropped.
                listener.onSuccessful((float) bulkRate);
            }

            // Transport-level and HTTP-level failures arrive here instead of onResponse and are
            // reported only as onVolleyError.
            @Override
            public void onErrorResponse(VolleyError error) {
                // リクエストエラー
                listener.onVolleyError();
            }
        }).get();
    }
}
