/*
 * Runs one payment step of an order: it reads an OrderInfo and a tax factor from its launch intent
 * or saved state, shows a start screen with the fee, and on the apply button posts the whole order
 * as form parameters to the purchase API through Volley. The JSON reply is parsed into an
 * AtdeneResult whose status picks a complete, NG or ERR screen, while request and parse failures
 * go through handleError to an error screen or to an alert over the cancel screen. Layouts are
 * swapped with setContentView, so each set...View method binds its listeners only after inflating
 * its own layout. Every finish() call sets RESULT_OK with an action string from FinishAction. A
 * completed purchase, or a path that ends on the error screen, clears the ordered items, their
 * previews and unorderable items from the local cart.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.CartDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.Cart;
import jp.co.lorvevio.android.magazine.vo.OrderAccount;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;
import jp.co.lorvevio.android.magazine.vo.OrderOption;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ＮＰ後払い決済を行うアクティビティ。
 */
public class OrderNPAtobaraiActivity extends FirebaseAppCompatActivity {

    /**
     * 注文情報({@link OrderInfo})のエクストラキー。
     */
    public static final String EXTRA_KEY_ORDER_INFO = "extra_key_order_info";

    /**
     * 注文金額に掛ける税率のエクストラキー。
     */
    public static final String EXTRA_KEY_TAX = "extra_key_tax";

    /**
     * ロガー。
     */
    private static final Logger LOGGER = Logger.getLogger(OrderNPAtobaraiActivity.class, false);

    /**
     * トラッカー。
     */
    private static final Tracker TRACKER;

    static {
        // getInstance() is called before the tracker is read. TRACKER is then shared by every
        // instance of this activity for exception reports.
        AsunaroApplication.getInstance();
        // Obtain the shared Tracker instance.
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /**
     * タイムアウト時間。
     */
    private static final int TIMEOUT_MS = 60000;

    /**
     * アクティビティがFinishする際のアクションを表す静的フィールド。
     */
    private static final class FinishAction {

        /**
         * 申し込み完了。
         */
        private static final String FINISH_ACTION_COMPLETED = "action_completed";

        /**
         * 取り消し。
         */
        private static final String FINISH_ACTION_CANCELED = "action_canceled_to_order";

        /**
         * TOPへ戻る。
         */
        private static final String FINISH_ACTION_CANCELED_TO_TOP = "action_canceled_to_top";
    }

    /**
     * 注文情報。
     */
    private OrderInfo mOrderInfo;

    /**
     * 注文金額に掛ける税率。
     */
    private float mTax;

    /**
     * アクティビティを起動するインテントを作成する。
     * 
     * @param context コンテキスト
     * @param orderInfo 注文情報
     * @param tax 税率
     * @return インテント
     */
    public static Intent createIntent(final Context context, final OrderInfo orderInfo, final float tax) {
        // getOrderInfo and getTax read both extras back on a fresh start. OrderInfo goes in as a
        // Serializable, and the tax is a multiplier applied to the fee shown on the start screen,
        // for example 1.08.
        final Intent intent = new Intent(context, OrderNPAtobaraiActivity.class);
        intent.putExtra(EXTRA_KEY_ORDER_INFO, orderInfo);
        intent.putExtra(EXTRA_KEY_TAX, tax);
        return intent;
    }

    @Override
    protected final void onCreate(final Bundle state) {
        // Order info and tax must be restored before setStartView, because the start text
        // multiplies the fee found in mOrderInfo by mTax.
        super.onCreate(state);
        getOrderInfo(state);
        getTax(state);
        setStartView();
    }

    /**
     * 購入処理を行う。
     */
    private void requestPurchase() {
        // With no connection, only a dialog is shown and the start screen stays, so the user can
        // press apply again.
        if (NetworkUtils.isConnected(context()) == false) {
            showNetWorkErrDialog();
            return;
        }

        // Replacing the start layout with the progress layout removes the apply and cancel
        // buttons. With Back also disabled, a second request cannot be started from this screen
        // while one is in flight.
        setProgressView();

        // The request URI joins the root setting with the purchase4 path through ServerUriFactory.
        // The parameters are built from mOrderInfo and the stored user at the moment of the tap.
        String requestUri = AppSettings.getString(context(), R.string.root_uri_key);
        requestUri = ServerUriFactory.getString(requestUri, AppSettings.getString(context(), R.string.api_purchase4));
        final LinkedHashMap<String, String> params = getRequestParamMap();

        // The POST waits up to TIMEOUT_MS, which is 60000 ms or 60 seconds. The listener routes
        // every outcome either to a result screen or to handleError.
        new JsonRequestExecutor().//
                url(requestUri).//
                data(params).//
                listener(new JsonResponseListener() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        LOGGER.i("get atdene response", response);
                        final AsunaroResultNode node = AsunaroResultNode.of(context(), response);
                        // A reply whose result node is not a success never reaches the parse step.
                        // Only code "105" sets withErrorView, which shows the error screen and
                        // clears the cart. Every other code shows an alert and falls back to the
                        // cancel screen.
                        if (node.isSuccess() == false) {
                            LOGGER.e(Logger.Named.of("error response ", node));
                            boolean withErrorView = false;
                            final String code = node.getCode();
                            if ("105".equals(code)) {
                                withErrorView = true;
                            }
                            // An empty server message is replaced by the S4031 string, so the
                            // error views never get a blank message.
                            String message = node.getMessage();
                            if (CommonUtils.isEmpty(message)) {
                                message = getString(R.string.S4031);
                            }

                            handleError(message, new AppException(ErrorCode.E014001), withErrorView);
                            return;
                        }

                        final AtdeneResult result;
                        try {
                            // A success node can still lack the purchase info node or hold
                            // malformed fields. getAtdeneResult turns both cases into an
                            // AppException, which is handled here with the alert and cancel screen
                            // rather than the error screen.
                            result = getAtdeneResult(response);
                        } catch (AppException e) {
                            handleError(R.string.S4032, e, false);
                            return;
                        }
                        setResultView(result);
                    }

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // A transport failure such as the timeout wraps the VolleyError in E014002
                        // and goes to the error screen, so deleteCart runs on this path too.
                        handleError(R.string.S4034, new AppException(ErrorCode.E014002, error), true);
                    }
                }).//
                post(TIMEOUT_MS);
    }

    /**
     * 要求のパラメーターを作成する。
     * 
     * @return 要求パラメーター
     */
    private LinkedHashMap<String, String> getRequestParamMap() {
        // The account, address, product and option data all come from mOrderInfo. Addresses and
        // products are used without null checks, while options may be null or empty.
        final OrderAccount account = mOrderInfo.getOrderAccount();
        final List<OrderAddress> addresss = mOrderInfo.getOrderAddresses();
        final List<OrderProduct> products = mOrderInfo.getOrderProducts();
        final List<OrderOption> options = mOrderInfo.getOrderOptions();
        // The stored user supplies the account id and user token sent below. These go next to the
        // common magazine parameters and the app id, locale, API version and OS type fields.
        final User user = AppUtil.getUser(context());

        int addressNum;
        int domesticFlag;
        // A LinkedHashMap keeps insertion order, so the entries stay in the order written below:
        // common fields, totals, addresses, products, then options.
        final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        // マガジン共通要求パラメータ
        map.putAll(AppUtil.buildMagazineApiParameterMap(context()));
        // アカウントＩＤ。
        map.put(getString(R.string.account_id_key), user.getAccount().getAccountId());
        // ユーザトークン。
        map.put(getString(R.string.user_token_key), user.getAccount().getUserToken());
        // アプリＩＤ
        map.put(getString(R.string.application_id_key), AsunaroUtils.getAsunaroAppId(context()));
        // 顧客ＩＤ。
        map.put(getString(R.string.customer_id_key), getString(R.string.customer_id));
        // ロケール。
        map.put(getString(R.string.locale_key), AsunaroUtils.getLocaleString(context()));
        // APIバージョン。
        map.put(getString(R.string.api_version_key), getString(R.string.api_version));
        // OSタイプ。
        map.put(getString(R.string.os_type_key), AsunaroUtils.getOsType(context()));

        // 注文金額。
        map.put(getString(R.string.api_purchase_account_key), "");
        // 印刷物数量合計。
        map.put(getString(R.string.api_purchase_account_qty_total_key), String.valueOf(account.getPrintQtyTotal()));
        // 印刷物金額合計。
        map.put(getString(R.string.api_purchase_account_product_total_key),
                String.valueOf(account.getPrintProductTotal()));
        // 印刷物オプション数量合計。
        map.put(getString(R.string.api_purchase_account_qty_total_op_key), String.valueOf(account.getOptQtyTotal()));
        // 印刷物オプション金額合計。
        map.put(getString(R.string.api_purchase_account_product_total_op_key),
                String.valueOf(account.getOptProductTotal()));
        // 送料。
        map.put(getString(R.string.api_purchase_account_postage_key), String.valueOf(account.getPostage()));
        // 配送方法。
        map.put(getString(R.string.api_purchase_account_shipping_type_key),
                String.valueOf(account.getShipping().getShippingType()));
        // クーポンコード。
        if (CommonUtils.isEmpty(account.getCouponCode()) == false) {
            // The coupon code is sent only when non-empty, and each of the two discounts below
            // only when non-zero. A zero discount leaves its key out of the request entirely.
            map.put(getString(R.string.api_purchase_account_couponcode_key),
                    String.valueOf(account.getCouponCode()));
        }
        // クーポン値引金額。
        if (account.getCouponDiscount() != 0) {
            map.put(getString(R.string.api_purchase_account_coupon_discount_key),
                    String.valueOf(account.getCouponDiscount()));
        }
        // まとめ購入値引金額。
        if (account.getBulkDiscount() != 0) {
            map.put(getString(R.string.api_purchase_account_bulk_discount_key),
                    String.valueOf(account.getBulkDiscount()));
        }
        // 支払い合計。
        map.put(getString(R.string.api_purchase_account_total_key),
                String.valueOf(String.valueOf(account.getTotal())));

        // 複数配送先あり？
        boolean hasAddress2 = (addresss.size() != 1);

        // 本人用配送先。
        addressNum = 0;
        // Index 0 is always the owner's address, so the list must hold at least one entry.
        // hasAddress2 is true for any size other than one, so two addresses give same_as_owner "1"
        // and a single address gives "0". This entry's domestic flag picks the phone format.
        domesticFlag = addresss.get(addressNum).getOrderCountry().getDomesticFlag();
        // The empty-valued key goes just before the address fields, as the account, product list
        // and option list keys do for their groups. Only the free-text address lines pass through
        // encode; name, zip and email are sent as they are.
        map.put(getString(R.string.api_purchase_address_key), "");
        map.put(getString(R.string.api_purchase_address_same_as_owner_key),
                hasAddress2 == true ? String.valueOf(1)
                        : String.valueOf(0));
        // 氏名。
        map.put(getString(R.string.api_purchase_address_name_key), getnameWithHonorificTitle(addresss.get(addressNum)));
        // 郵便番号。
        map.put(getString(R.string.api_purchase_address_zip_key), addresss.get(addressNum).getZip());
        // 都道府県。
        map.put(getString(R.string.api_purchase_address_prefecture_key),
                encode(addresss.get(addressNum).getAddress1()));
        // 市区町村。
        map.put(getString(R.string.api_purchase_address_city_key), encode(addresss.get(addressNum).getAddress2()));
        // 番地。
        map.put(getString(R.string.api_purchase_address_address_key), encode(addresss.get(addressNum).getAddress3()));
        // 建物名・部屋番号。
        if (CommonUtils.isNull(addresss.get(addressNum).getAddress4()) == false) {
            // Address4 is skipped only when null; an empty string is still encoded and sent.
            map.put(getString(R.string.api_purchase_address_building_key),
                    encode(addresss.get(addressNum).getAddress4()));
        }
        // 電話番号。
        map.put(getString(R.string.api_purchase_address_phone_key), getPhoneNumber(domesticFlag, addresss.get(addressNum)));
        // メールアドレス
        map.put(getString(R.string.api_purchase_address_email_key), addresss.get(addressNum).getEmail());
        // 国ＩＤ。
        map.put(getString(R.string.api_purchase_address_country_id_key),
                String.valueOf(addresss.get(addressNum).getOrderCountry().getCountryId()));
        // 国名。
        map.put(getString(R.string.api_purchase_address_country_name_key),
                addresss.get(addressNum).getOrderCountry().getCountryName());
        // 国内外フラグ
        map.put(getString(R.string.api_purchase_address_domestic_flag_key), String.valueOf(domesticFlag));
        // メルマガ受信フラグ
        map.put(getString(R.string.api_purchase_address_melmaga_receive_flag_key),
                addresss.get(addressNum).getMelmagaReceiveFlag() ? "1" : "0");

        // 別の配送先。
        if (hasAddress2) {
            // Only the entry at index 1 is sent as the second destination, with its own domestic
            // flag and phone format. It carries no email or mail-magazine fields, and entries past
            // index 1 are not sent.
            addressNum = 1;
            domesticFlag = addresss.get(addressNum).getOrderCountry().getDomesticFlag();

            // 配送先情報。
            map.put(getString(R.string.api_purchase_address2_key), "");
            map.put(getString(R.string.api_purchase_address2_name_key),
                    getnameWithHonorificTitle(addresss.get(addressNum)));
            map.put(getString(R.string.api_purchase_address2_zip_key), addresss.get(addressNum).getZip());
            map.put(getString(R.string.api_purchase_address2_prefecture_key),
                    encode(addresss.get(addressNum).getAddress1()));
            map.put(getString(R.string.api_purchase_address2_city_key),
                    encode(addresss.get(addressNum).getAddress2()));
            map.put(getString(R.string.api_purchase_address2_address_key),
                    encode(addresss.get(addressNum).getAddress3()));
            if (CommonUtils.isNull(addresss.get(addressNum).getAddress4()) == false) {
                map.put(getString(R.string.api_purchase_address2_building_key),
                        encode(addresss.get(addressNum).getAddress4()));
            }
            map.put(getString(R.string.api_purchase_address2_phone_key),
                    getPhoneNumber(domesticFlag, addresss.get(addressNum)));
            map.put(getString(R.string.api_purchase_address2_country_id_key),
                    String.valueOf(addresss.get(addressNum).getOrderCountry().getCountryId()));
            map.put(getString(R.string.api_purchase_address2_country_name_key),
                    addresss.get(addressNum).getOrderCountry().getCountryName());
            map.put(getString(R.string.api_purchase_address2_domestic_flag_key), String.valueOf(domesticFlag));
        }

        // 商品リスト。
        map.put(getString(R.string.api_purchase_productlist_key), "");
        // Each product's keys are formatted with its index, so the first product fills keys built
        // from "0", the second from "1", and so on. Royalty id and royalty are added only when
        // hasRoyaltyData() is true.
        for (int prdNum = 0; prdNum < products.size(); prdNum++) {
            // 商品番号。
            map.put(getString(R.string.api_purchase_productlist_product_key, String.valueOf(prdNum)), "");
            // 商品。
            // 商品ＩＤ。
            final OrderProduct product = products.get(prdNum);
            map.put(getString(R.string.api_purchase_productlist_product_id_key, String.valueOf(prdNum)),
                    product.getPrintProductId());
            // 単価。
            map.put(getString(R.string.api_purchase_productlist_price_key, String.valueOf(prdNum)),
                    String.valueOf(product.getPrice()));
            // 数量。
            map.put(getString(R.string.api_purchase_productlist_qty_key, String.valueOf(prdNum)),
                    String.valueOf(product.getQty()));
            // 書籍ＩＤ。
            map.put(getString(R.string.api_purchase_productlist_id_key, String.valueOf(prdNum)),
                    String.valueOf(product.getPrintBookId()));
            // ロイヤリティデータがある場合。
            if (product.hasRoyaltyData() == true) {
                // ロイヤリティＩＤ。
                map.put(getString(R.string.api_purchase_productlist_royalty_id_key, String.valueOf(prdNum)),
                        String.valueOf(product.getRoyaltyId()));
                // ロイヤリティ。
                map.put(getString(R.string.api_purchase_productlist_royalty_key, String.valueOf(prdNum)),
                        String.valueOf(product.getRoyalty()));
            }

        }

        // オプション印刷物リスト。
        if (CommonUtils.isNull(options) == false && options.isEmpty() == false) {
            // The option group is sent only when the list exists and holds at least one option.
            // Each option carries product id, price and quantity but no book id.
            map.put(getString(R.string.api_purchase_op_productlist_key), "");
            for (int productNum = 0; productNum < options.size(); productNum++) {
                // 商品番号。
                map.put(getString(R.string.api_purchase_op_productlist_opproduct_key, String.valueOf(productNum)),
                        "");
                // オプション。
                // 商品ＩＤ。
                final OrderOption option = options.get(productNum);
                map.put(getString(R.string.api_purchase_op_productlist_product_id_key, String.valueOf(productNum)),
                        option.getProductId());
                // 単価。
                map.put(getString(R.string.api_purchase_op_productlist_price_key, String.valueOf(productNum)),
                        String.valueOf(option.getPrice()));
                // 数量。
                map.put(getString(R.string.api_purchase_op_productlist_qty_key, String.valueOf(productNum)),
                        String.valueOf(option.getQty()));
            }
        }

        // トークンや個人情報を含むため、キーのみを出力する。
        LOGGER.e("request map：", map.keySet());
        return map;
    }

    /**
     * 性別に応じた敬称を付けた氏名を取得する。
     * 
     * @param order 注文先住所
     * 
     * @return 氏名
     */
    private String getnameWithHonorificTitle(OrderAddress order) {
        // Gender 1 puts the S1703 string in front of the name and gender 2 puts S1704 there. Any
        // other value returns the name unchanged.
        int gender = order.getGender();
        String name = order.getName();
        if (gender == 1) {
            name = getString(R.string.S1703) + name;
          } else if (gender == 2) {
            name = getString(R.string.S1704) + name;
          }

        return name;
      }

    /**
     * 電話番号を取得する。
     * 
     * @param domesticFlag 国内外フラグ
     * @param order 注文先住所
     * @return 電話番号
     */
    private String getPhoneNumber(final int domesticFlag, final OrderAddress order) {
        // Flag 1 sends phone0 alone. Any other flag joins the three parts with hyphens, so "03",
        // "1234" and "5678" become "03-1234-5678".
        switch (domesticFlag) {
            case 1: {
                return order.getPhone0();
            }

            default: {
                return order.getPhone0() + "-" + order.getPhone1() + "-" + order.getPhone2();
            }
        }
    }

    /**
     * テキストをエンコードする。
     * 
     * @param text テキスト
     * @return エンコードされたテキスト
     */
    private String encode(final String text) {
        // Used on the prefecture, city, street and building lines of both addresses.
        return AppUtil.encodeText(text);
    }

    /**
     * 購入応答からＮＰ後払いの結果を取得する。
     * 
     * @param response 購入応答
     * @return ＮＰ後払いの結果
     * @throws AppException 購入情報ノードが無い場合、または応答の解析に失敗した場合
     */
    private AtdeneResult getAtdeneResult(final JSONObject response) throws AppException {
        // The node key and the four field keys come from AppSettings. Status is required: a
        // missing or non-integer status raises JSONException, which becomes E014004. Trade id,
        // error code and error message are optional.
        try {
            final String purchaseInfoNodeKey = AppSettings.getString(context(),
                    R.string.api_purchase4_purchase_info_node_key);
            // This AppException is not a JSONException, so it passes the catch below unchanged to
            // the caller as E014003.
            if (JsonUtils.has(response, purchaseInfoNodeKey) == false) {
                // 購入情報ノードが無い。
                throw new AppException(ErrorCode.E014003);
            }

            final JSONObject purchaseInfoNode = response.getJSONObject(purchaseInfoNodeKey);

            final String statusKey = AppSettings.getString(context(), R.string.api_purchase4_status_key);
            final String tradeIdKey = AppSettings.getString(context(), R.string.api_purchase4_trade_id_key);
            final String errCodeKey = AppSettings.getString(context(), R.string.api_purchase4_error_code_key);
            final String errMsgKey = AppSettings.getString(context(), R.string.api_purchase4_error_message_key);

            final AtdeneResult result = new AtdeneResult();
            // ステータス。
            result.setStatus(purchaseInfoNode.getInt(statusKey));
            // 取引ＩＤ。
            if (JsonUtils.has(purchaseInfoNode, tradeIdKey) == true) {
                result.setTradeId(purchaseInfoNode.getString(tradeIdKey));
            }
            // エラーコード。
            if (JsonUtils.has(purchaseInfoNode, errCodeKey) == true) {
                result.setErrCode(purchaseInfoNode.getString(errCodeKey));
            }
            // エラーメッセージ。
            if (JsonUtils.has(purchaseInfoNode, errMsgKey) == true) {
                result.setErrMsg(purchaseInfoNode.getString(errMsgKey));
            }

            return result;
        } catch (JSONException e) {
            LOGGER.d("JSONException", e.getStackTrace().toString());
            throw new AppException(ErrorCode.E014004, e);
        }
    }

    /**
     * 開始画面を表示する。
     */
    private void setStartView() {
        setContentView(R.layout.order_npatobarai_start);

        // バナー。
        findViewById(R.id.npatobarai_start_bunner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                browseHp(getString(R.string.npatobarai_about_url));
            }
        });

        // 説明文などを入れるテキストビュー。
        final TextView text = (TextView) findViewById(R.id.npatobarai_start_txt);

        // The fee is the option price times mTax, floored to an int. A price of 215 at a tax of
        // 1.08 gives 232.2, shown as "232"; with no matching option the text shows "0". The cast
        // relies on fromHtml returning a mutable Spannable so extra spans can be set on it.
        final Spannable sbtext = (Spannable) Html.fromHtml(getString(R.string.S4002,
                String.valueOf((int) Math.floor(getNPAtobaraiPrice() * mTax))));

        // 後払いについての説明ページ以外のリンクは下線を消す。
        final URLSpan urls[] = sbtext.getSpans(0, sbtext.length(), URLSpan.class);
        // Every link except the about page gets an extra span over the same range whose
        // updateDrawState turns underline off. It is set after the URLSpan, so it is applied later
        // when drawing and clears the underline while the link stays tappable.
        for (final URLSpan span : urls) {
            if (!span.getURL().equals(getString(R.string.npatobarai_about_url))) {
                final UnderlineSpan noUnderLineSpan = new UnderlineSpan() {
                    @Override
                    final public void updateDrawState(final TextPaint tp) {
                        tp.setUnderlineText(false);
                    }
                };

                sbtext.setSpan(noUnderLineSpan, sbtext.getSpanStart(span), sbtext.getSpanEnd(span), 0);
            }
        }

        text.setText(sbtext);
        // LinkMovementMethod is what makes taps on the URLSpans in this text open their links.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        // 申し込むボタン。
        findViewById(R.id.npatobarai_start_button_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                requestPurchase();
            }
        });

        // 取り消しボタン。
        findViewById(R.id.npatobarai_start_button_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setAbortView();
            }
        });
    }

    /**
     * ＮＰ後払い料金を取得する。
     * 
     * @return ＮＰ後払い料金
     */
    private long getNPAtobaraiPrice() {
        // Scans the options for the one whose product id equals product_id_opt_npatobarai and
        // returns the first match's price. A null list, an empty list or no match yields 0.
        final List<OrderOption> series = mOrderInfo.getOrderOptions();
        if (CommonUtils.isNull(series) == false && series.isEmpty() == false) {
            for (final OrderOption product : series) {
                if (getString(R.string.product_id_opt_npatobarai).equals(product.getProductId())) {
                    return product.getPrice();
                }
            }
        }

        return 0;
    }

    /**
     * 処理中画面を表示する。
     */
    private void setProgressView() {
        setContentView(R.layout.order_npatobarai_progress);
    }

    /**
     * 取り消し画面を表示する。
     */
    private void setAbortView() {
        // Both buttons finish with RESULT_OK and differ only in the action string,
        // FINISH_ACTION_CANCELED or FINISH_ACTION_CANCELED_TO_TOP, so that string alone tells the
        // two apart in the result intent.
        setContentView(R.layout.order_npatobarai_abort);

        // 申し込みから取り消すボタン。
        findViewById(R.id.npatobarai_abort_button_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent resultIntent = new Intent();
                resultIntent.setAction(FinishAction.FINISH_ACTION_CANCELED);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        // 最初から取り消すボタン。
        findViewById(R.id.npatobarai_abort_button_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent resultIntent = new Intent();
                resultIntent.setAction(FinishAction.FINISH_ACTION_CANCELED_TO_TOP);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    /**
     * ＮＰ後払いの応答を表示する。
     * 
     * @param result ＮＰ後払いの応答
     */
    private void setResultView(final AtdeneResult result) {
        // Status 0 shows the complete screen and then clears the cart, 1 shows the NG screen, and
        // 2 or any unknown value falls through to the ERR screen. Here the cart is cleared only in
        // the OK case.
        switch (result.getStatus()) {
            case AtdeneResult.ATDENE_STATUS_OK: {
                setOKView(result);
                deleteCart();
            }
                break;

            case AtdeneResult.ATDENE_STATUS_NG: {
                setNGResultView(result);
            }
                break;

            case AtdeneResult.ATDENE_STATUS_ERR:
            default: {
                setERRResultView(result);
            }
                break;
        }
    }

    /**
     * ＯＫの時の表示
     * 
     * @param result ＮＰ後払いの応答
     */
    private void setOKView(final AtdeneResult result) {
        // The trade id getter returns an empty string when none was sent, so the S4024 text is
        // still formatted.
        setContentView(R.layout.order_npatobarai_complete);
        final TextView textView0 = (TextView) findViewById(R.id.npatobarai_complete_txt_0);
        textView0.setText(getString(R.string.S4024, result.getTradeId()));

        // 閉じるボタン。
        findViewById(R.id.npatobarai_complete_button_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View viewAnchor) {
                // Closing after success finishes with FINISH_ACTION_COMPLETED. The Play Store and
                // banner buttons keep the activity open.
                final Intent resultIntent = new Intent();
                resultIntent.setAction(FinishAction.FINISH_ACTION_COMPLETED);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        // Playストアを開くボタン。
        findViewById(R.id.npatobarai_complete_button_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View viewAnchor) {
                browsePlayPage();
            }
        });

        // バナー。
        findViewById(R.id.npatobarai_complete_bunner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                browseHp(getString(R.string.npatobarai_about_url));
            }
        });
    }

    /**
     * ＮＧの時の表示
     * 
     * @param result ＮＰ後払いの応答
     */
    private void setNGResultView(final AtdeneResult result) {
        // 共通ＮＧＥＲＲ表示。
        setNGERRView(result);
        // ＮＧ時の案内文を表示。
        final TextView textView0 = (TextView) findViewById(R.id.npatobarai_ng_error_txt_0);
        // setNGERRView must run first, because it inflates the shared layout that these views are
        // looked up in. The NG case then shows the link text and hides the help view, the reverse
        // of the ERR case.
        textView0.setText(R.string.S4021);

        // リンク先の案内文を表示。
        final TextView textView1 = (TextView) findViewById(R.id.npatobarai_ng_error_txt_1);
        // S4020 is formatted with the NG URL and rendered as HTML, and LinkMovementMethod makes
        // its link tappable.
        final String text = getString(R.string.S4020, getString(R.string.magsinc_jp_order_npatobarai_ng_url));
        textView1.setMovementMethod(LinkMovementMethod.getInstance());
        textView1.setText(Html.fromHtml(text));
        textView1.setVisibility(View.VISIBLE);

        final View errHelpFlame = findViewById(R.id.npatobarai_ng_error_help);
        errHelpFlame.setVisibility(View.GONE);
    }

    /**
     * ＥＲＲの時の表示
     * 
     * @param result ＮＰ後払いの応答
     */
    private void setERRResultView(final AtdeneResult result) {
        // 共通ＮＧＥＲＲ表示。
        setNGERRView(result);
        // ＥＲＲ時の案内文を表示。
        final TextView textView0 = (TextView) findViewById(R.id.npatobarai_ng_error_txt_0);
        // Uses the same shared layout as NG, but the link text is hidden and the help view is
        // shown instead, opening the payment help URL on tap.
        textView0.setText(R.string.S4015);

        // エラー案内文は非表示。
        final TextView textView1 = (TextView) findViewById(R.id.npatobarai_ng_error_txt_1);
        textView1.setVisibility(View.GONE);

        // エラーヘルプへのリンク。
        final TextView errHelp = (TextView) findViewById(R.id.npatobarai_ng_error_help);
        errHelp.setVisibility(View.VISIBLE);
        errHelp.setText(Html.fromHtml(getString(R.string.S4019)));
        errHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                browseHp(getString(R.string.magsinc_jp_help_payment_url));
            }
        });
    }

    /**
     * 共通ＮＧＥＲＲ画面を表示する。
     * 
     * @param result ＮＰ後払いの応答
     */
    private void setNGERRView(final AtdeneResult result) {
        // Shared by the NG and ERR screens, it inflates the layout and fills in the error message
        // and code, which fall back to empty strings. Close returns to the cancel screen rather
        // than finishing, so the user still picks where to go.
        setContentView(R.layout.order_npatobarai_ng_error);
        // エラーテキスト。
        final TextView errText = (TextView) findViewById(R.id.npatobarai_ng_error_errortxt);
        errText.setText(result.getErrMsg());

        // エラーコード。
        final TextView errCode = (TextView) findViewById(R.id.npatobarai_ng_error_errorcode);
        errCode.setText(result.getErrCode());

        // 閉じるボタン。
        findViewById(R.id.npatobarai_ng_error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View viewAncher) {
                setAbortView();
            }
        });
    }

    /**
     * エラー画面を表示する。
     * 
     * @param code エラーコード
     * @param msg エラーメッセージ
     */
    private void setERRView(final String code, final String msg) {
        // Only handleError calls this, with withError true. The code field receives the exception
        // message rather than a server code, the message is wrapped in S4036, and close finishes
        // with FINISH_ACTION_COMPLETED.
        setContentView(R.layout.order_npatobarai_err);

        // エラーコード。
        final TextView errCode = (TextView) findViewById(R.id.npatobarai_err_errorcode);
        errCode.setText(code);

        // エラーメッセージ。
        final TextView errMsg = (TextView) findViewById(R.id.npatobarai_err_errormsg);
        errMsg.setText(getString(R.string.S4036, msg));

        // 閉じるボタン。
        findViewById(R.id.npatobarai_err_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View viewAncher) {
                final Intent resultIntent = new Intent();
                resultIntent.setAction(FinishAction.FINISH_ACTION_COMPLETED);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        // エラーヘルプへのリンク。
        final TextView errHelp = (TextView) findViewById(R.id.npatobarai_err_help);
        errHelp.setText(Html.fromHtml(getString(R.string.S4019)));
        errHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                browseHp(getString(R.string.magsinc_jp_help_payment_url));
            }
        });
    }

    /**
     * 注文情報を取得する。
     * 
     * @param state アクティビティの状態
     * <p/>
     *            nullの場合はIntentから、そうでない場合はstateから取得する。
     */
    private void getOrderInfo(final Bundle state) {
        // A null state means a fresh start, so the value comes from the launch intent. Otherwise
        // it comes from the bundle that onSaveInstanceState wrote under the same key.
        if (CommonUtils.isNull(state)) {
            mOrderInfo = (OrderInfo) getIntent().getSerializableExtra(EXTRA_KEY_ORDER_INFO);
        } else {
            mOrderInfo = (OrderInfo) state.getSerializable(EXTRA_KEY_ORDER_INFO);
        }
    }

    /**
     * 税率を取得する。
     * 
     * @param state アクティビティの状態
     * <p/>
     *            nullの場合はIntentから、そうでない場合はstateから取得する。
     */
    private void getTax(final Bundle state) {
        if (CommonUtils.isNull(state)) {
            // A missing intent extra falls back to 1f, which leaves the fee unchanged. The bundle
            // path has no fallback because onSaveInstanceState always writes the tax.
            mTax = getIntent().getFloatExtra(EXTRA_KEY_TAX, 1f);
        } else {
            mTax = state.getFloat(EXTRA_KEY_TAX);
        }
    }

    /**
     * 注文した印刷物のカートデータを削除する。
     * <p/>
     * 本データとプレビュー、購入出来なかった商品データを削除する。
     */
    private void deleteCart() {
        // Runs in this order: ordered cart rows, then their preview folders, then the rows marked
        // unorderable. It is called after an OK result and from the error-screen branch of
        // handleError.
        deleteCarts();
        deletePreviews();
        deleteUnOrderables();
    }

    /**
     * カートの本データを削除する。
     */
    private void deleteCarts() {
        final List<OrderProduct> orderProducts = mOrderInfo.getOrderProducts();
        // カート取得。
        final CartDao cartDao = CartDao.getWritable(context());
        // Rows are removed per print book id. If any removal throws, the exception is reported and
        // the whole cart table and the cart folder are wiped instead of the rest being removed one
        // by one.
        try {
            for (OrderProduct product : orderProducts) {
                cartDao.remove(product.getPrintBookId());
            }
        } catch (AppException e) {
            TRACKER.send(Report.exception(e));
            errFire(e);
            // 全部消し。
            cartDao.deleteCart();
            deletePreview();
        }
    }

    /**
     * プレビューを削除する。
     */
    private void deletePreviews() {
        final List<OrderProduct> products = mOrderInfo.getOrderProducts();

        // A null preview path skips only that product, so the loop still deletes the other
        // folders.
        for (OrderProduct product : products) {
            final Uri previewPath = OrderUtil.getCartPreviewDirPath(context(),
                    product.getCartPreviewId());
            if (CommonUtils.isNull(previewPath) == true) {
                continue;
            }

            AppUtil.deleteDir(new File(previewPath.getPath()));
        }
    }

    /**
     * 購入出来なかった商品データを削除する。
     */
    private void deleteUnOrderables() {
        // カート取得。
        final CartDao cartDao = CartDao.getWritable(context());
        try {
            // Each unorderable row is removed before its preview folder is looked up, so a null
            // preview path still leaves the row deleted.
            final List<Cart> carts = cartDao.getUnOrderableData();
            for (Cart cart : carts) {
                cartDao.remove(cart.getPrintBookId());

                // プレビューの削除。
                final Uri previewPath = OrderUtil.getCartPreviewDirPath(context(),
                        cart.getPreviewId());
                if (CommonUtils.isNull(previewPath) == true) {
                    continue;
                }

                AppUtil.deleteDir(new File(previewPath.getPath()));
            }
        } catch (AppException e) {
            TRACKER.send(Report.exception(e));
            errFire(e);
            // 全部消し。
            cartDao.deleteCart();
            deletePreview();
        }
    }

    /**
     * プレビューディレクトリを削除する。
     */
    private void deletePreview() {
        // Deletes the whole cart folder from getCartDirPath, as the fallback when a removal fails.
        // A null path means there is nothing to delete.
        final Uri cartPath = OrderUtil.getCartDirPath(context());
        if (CommonUtils.isNull(cartPath) == true) {
            return;
        }

        AppUtil.deleteDir(new File(cartPath.getPath()));
    }

    /**
     * アプリケーションのコンテキストを取得する。
     * 
     * @return アプリケーションのコンテキスト
     */
    private Context context() {
        // The application context is used for settings, the cart DAO, network checks and the
        // toast. Dialogs and alerts receive the activity itself instead.
        return getApplicationContext();
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves both values under the extra keys, so getOrderInfo and getTax read them back from
        // the bundle after recreation.
        outState.putSerializable(EXTRA_KEY_ORDER_INFO, mOrderInfo);
        outState.putFloat(EXTRA_KEY_TAX, mTax);
    }

    @Override
    protected final void onStart() {
        super.onStart();
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    protected final void onStop() {
        super.onStop();
    }

    @Override
    public final void onBackPressed() {
        // バックキーは無効にする。
        // 画面内のボタンで戻る事。
        final Context context = context();
        // super.onBackPressed is not called, so Back never closes the screen. It only shows the
        // S4028 toast, leaving the on-screen buttons as the only exits.
        Toast.makeText(context, R.string.S4028, Toast.LENGTH_SHORT).show();
    }

    /**
     * ＨＰをブラウズする。
     * 
     * @param url HPのURL
     */
    private void browseHp(final String url) {
        // CATEGORY_BROWSABLE limits the match to activities that accept browsable links, and
        // FLAG_ACTIVITY_NEW_TASK starts the page in its own task.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Playストアをブラウズする。
     */
    private void browsePlayPage() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(AppSettings.getString(context(), R.string.play_url)));
        // setPackage limits the view intent to the app with this package, so play_url opens there
        // rather than through a chooser.
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }

    /**
     * Resolves the string resource, then delegates to the String overload.
     */
    private void handleError(final int message, final BaseAppException e, final boolean withError) {
        final String text = getString(message);
        handleError(text, e, withError);
    }

    private void handleError(final String message, final BaseAppException e, final boolean withError) {
        // withError picks the path: true shows the full error screen and clears the cart, while
        // false shows an alert and then the cancel screen. Both paths then report the exception to
        // the tracker and pass it to errFire.
        if (withError) {
            final String errStr = e.getMessage();
            setERRView(errStr, message);
            deleteCart();
        } else {
            AppUtil.showAlertDialog(this, message, e, false);
            setAbortView();
        }

        TRACKER.send(Report.exception(e));
        errFire(e);
    }

    private void showNetWorkErrDialog() {
        // Shows only a title, a message and a Yes button, so dismissing it leaves the start screen
        // in place.
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S4029)
                .positiveText(R.string.Yes)
                .show();
    }

    /**
     * 応答
     */
    private class AtdeneResult {

        /**
         * ステータスがＯＫの場合の値。
         */
        private static final int ATDENE_STATUS_OK = 0;

        /**
         * ステータスがＮＧの場合の値。
         */
        private static final int ATDENE_STATUS_NG = 1;

        /**
         * ステータスがＥＲＲの場合の値。
         */
        private static final int ATDENE_STATUS_ERR = 2;

        /**
         * ステータス
         */
        private int mStatus;

        /**
         * 取引ＩＤ
         */
        private String mTradeId;

        /**
         * エラーコード
         */
        private String mErrCode;

        /**
         * エラーメッセージ
         */
        private String mErrMsg;

        /**
         * ステータスを取得する。
         * 
         * @return ステータス
         */
        public int getStatus() {
            // Holds the server status, compared with ATDENE_STATUS_OK, _NG and _ERR (0, 1, 2).
            // setResultView treats any other number as ERR.
            return mStatus;
        }

        /**
         * ステータスを設定する。
         * 
         * @param status ステータス
         */
        public void setStatus(final int status) {
            this.mStatus = status;
        }

        /**
         * 取引ＩＤを取得する。
         * 
         * @return 取引ＩＤ
         */
        private String getTradeId() {
            // A null or empty trade id reads back as an empty string, so setText and the S4024
            // format never receive null.
            return !CommonUtils.isEmpty(mTradeId) ? mTradeId : "";
        }

        /**
         * 取引ＩＤを設定する。
         * 
         * @param tradeId 取引ＩＤ
         */
        private void setTradeId(final String tradeId) {
            this.mTradeId = tradeId;
        }

        /**
         * エラーコードを取得する。
         * 
         * @return エラーコード
         */
        private String getErrCode() {
            // Falls back to an empty string, as the trade id does, so the error code view is
            // cleared rather than left stale.
            return !CommonUtils.isEmpty(mErrCode) ? mErrCode : "";
        }

        /**
         * エラーコードを設定する。
         * 
         * @param errCode エラーコード
         */
        private void setErrCode(final String errCode) {
            this.mErrCode = errCode;
        }

        /**
         * エラーメッセージを取得する。
         * 
         * @return エラーメッセージ
         */
        private String getErrMsg() {
            // Falls back to an empty string as well, so the shared NG/ERR screen can show a result
            // that carried no error message.
            return !CommonUtils.isEmpty(mErrMsg) ? mErrMsg : "";
        }

        /**
         * エラーメッセージを設定する。
         * 
         * @param errMsg エラーメッセージ
         */
        private void setErrMsg(final String errMsg) {
            this.mErrMsg = errMsg;
        }
    }
}
