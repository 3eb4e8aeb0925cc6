/*
 * Fetches the signed-in user's coupon list from the server and hands it to a listener. sync reads
 * the account through UserAccessor and builds request parameters from the common API map plus the
 * account ID and user token. It sends them to a URI composed by ServerUriFactory, so
 * ServerRootUriHolder must already be initialised. A successful reply, as judged by
 * AsunaroResultNode, is converted into Coupon objects by convertResponse before onSuccess is
 * called. A failed result or a transport error calls onFailedToGet.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import android.content.Context;

import com.android.volley.VolleyError;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Coupon;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.Logger.Named;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class CouponAccessor implements Closeable {

    /**
     * A sync that finds no stored account returns without calling either method.
     */
    public interface CouponSyncListener {
        
        void onSuccess(ArrayList<Coupon> coupons);
        
        void onFailedToGet();
        
    }
    
    private static final Logger logger = 
            Logger.getLogger(CouponAccessor.class, false);

    private Context mContext;

    /**
     * Holds no database or network state, so each call just returns a new instance whose close()
     * does nothing.
     */
    public static synchronized CouponAccessor getWritable(final Context context) {
        return new CouponAccessor(context);
    }

    private CouponAccessor(final Context context) {
        this.mContext = context;
    }
    
    public void sync(final CouponSyncListener listener) {
        // ユーザーが存在しない場合は同期出来ない
        Account account;
        final UserAccessor accessor = UserAccessor.getWritable(this.mContext);
        try {
            if (!accessor.hasAccount()) {
                // Returning here reports nothing to the listener, so a caller waiting for a
                // callback gets none.
                return;
            }
            account = accessor.getUser().getAccount();
        } finally {
            // The user accessor is closed before the network call; only the Account read from it
            // is used afterwards.
            accessor.close();
        }
        
        final String accountIdKey =
                AppSettings.getString(this.mContext, R.string.basis_account_id_key);
        final String userTokenKey =
                AppSettings.getString(this.mContext, R.string.basis_user_token_key);
        
        // The account ID and token are put after the common parameters, so they replace any
        // entries already under those keys.
        final Map<String, String> paramMap = AsunaroUtils.buildApiParameterMap(this.mContext);
        paramMap.put(accountIdKey, account.getAccountId());
        paramMap.put(userTokenKey, account.getUserToken());
        
        // サーバのRoot URI
        final String serverRootUriKey =
                AppSettings.getString(this.mContext, R.string.basis_root_uri_key);
        final String getCouponPath =
                AppSettings.getString(this.mContext, R.string.basis_get_coupon);
        // サーバのURIを取得
        final String serverUri = ServerUriFactory.getString(serverRootUriKey, getCouponPath);

        new JsonRequestExecutor().url(serverUri).data(paramMap)
            .listener(new JsonResponseListener() {
                @Override
                public void onResponse(final JSONObject json) {
                    logger.i("coupon get json", json);
                    // レスポンス内容確認
                    final AsunaroResultNode response =
                            AsunaroResultNode.of(CouponAccessor.this.mContext, json);
                    if (!response.isSuccess()) {
                        logger.e(Named.of("error response on sync coupon", response));
                        listener.onFailedToGet();
                        return;
                    }
                    
                    // 成功時はクーポン一覧を取得
                    final ArrayList<Coupon> coupons = convertResponse(json);
                    
                    // An IllegalArgumentException from convertResponse leaves onResponse before
                    // this line, so neither listener method runs for a malformed coupon list.
                    listener.onSuccess(coupons);
                }

                @Override
                public void onErrorResponse(final VolleyError e) {
                    logger.e("onErrorResponse", Named.of("error", e));
                    listener.onFailedToGet();
                }
            }).get();
    }

    /**
     * A reply without the coupon list node gives an empty list, which sync still passes to
     * onSuccess; a node that is not a JSON array throws IllegalArgumentException wrapping the
     * JSONException.
     */
    private ArrayList<Coupon> convertResponse(final JSONObject json) {
        final ArrayList<Coupon> coupons = new ArrayList<Coupon>();
        
        final String couponListNodeKey = AppSettings.getString(this.mContext, R.string.basis_get_coupon_coupon_list_node_key);
        
        if (!JsonUtils.has(json, couponListNodeKey)) {
            return coupons;
        }
        
        // 複数件のクーポンデータを取得
        try {
            for (final JSONObject jsonCoupon : JsonUtils.<JSONObject>asList(json.getJSONArray(couponListNodeKey))) {
                coupons.add(Coupon.of(this.mContext, jsonCoupon));
            }
        } catch (final JSONException e) {
            // JSONの構造が異なる場合は例外とする
            throw new IllegalArgumentException("illegal json.", e);
        }
        return coupons;
    }
    
    /**
     * 何もしない。
     */
    @Override
    public void close() {
        
    }
}
