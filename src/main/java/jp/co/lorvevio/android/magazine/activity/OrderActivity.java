/*
 * Runs the print-order checkout as one activity that swaps a series of fragments in a single
 * container: address input, coupon, delivery choice, pay type, and confirmation. onCreate loads
 * the orderable cart rows and mug template ids, builds the OrderInfo in mInfo, and gets the
 * country list, from the network once per day and otherwise from the local store. Each fragment
 * reports back through a listener method here, which stores the result in mInfo and picks the next
 * fragment, with mSendTo choosing the Japan or international variant. After the coupon step,
 * tariffs and then the bulk rate are fetched asynchronously before delivery is shown. Confirmation
 * starts a payment activity for a result, and back presses rebuild the previous step by hand.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;
import com.tenjin.android.TenjinSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CounterAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderCountryAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.ProductAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Shipping;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Tariff;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.CalcOrderPrice;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagOrderSettings;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.BulkDao;
import jp.co.lorvevio.android.magazine.dao.CartDao;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.fragment.order.OrderConfirmBaseFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderConfirmItnFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderConfirmJpnFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderDeliverSelectFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderInputBaseFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderInputCouponFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderInputItnFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderInputJpnFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderSelectPaytypeItnFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderSelectPaytypeJpnFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.Cart;
import jp.co.lorvevio.android.magazine.vo.OrderAccount;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;
import jp.co.lorvevio.android.magazine.vo.OrderCouponInfo;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;
import jp.co.lorvevio.android.magazine.vo.OrderOption;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;

public class OrderActivity extends FirebaseAppCompatActivity implements
    OrderInputBaseFragment.OrderInputListener,
    OrderInputCouponFragment.OrderInputCouponListener,
    OrderDeliverSelectFragment.OrderDeliverListener,
    OrderSelectPaytypeJpnFragment.OrderPayTypeJpnListener,
    OrderSelectPaytypeItnFragment.OrderPayTypeItnListener,
    OrderConfirmBaseFragment.OrderConfirmListener
{

    /**
     * Actions a payment activity sets on its result intent; onActivityResult switches on these
     * three values.
     */
    public static final String ACTION_COMPLETED = "action_completed";
    public static final String ACTION_CANCELED_TO_TOP = "action_canceled_to_top";
    public static final String ACTION_CANCELED_TO_ORDER = "action_canceled_to_order";
    /**
     * Tags given to replace(); back() works out the current step from the fragment's class, not
     * from these tags.
     */
    private static final String FRAGMENT_TAG_INPUT_JPN = "tag_input_jpn";
    private static final String FRAGMENT_TAG_INPUT_ITN = "tag_input_itn";
    private static final String FRAGMENT_TAG_COUPON = "tag_coupon";
    private static final String FRAGMENT_TAG_DELIVER_JPN = "tag_deliver_jpn";
    private static final String FRAGMENT_TAG_DELIVER_ITN = "tag_deliver_itn";
    private static final String FRAGMENT_TAG_PAYTYPE_JPN = "tag_paytype_jpn";
    private static final String FRAGMENT_TAG_PAYTYPE_ITN = "tag_paytype_itn";
    private static final String FRAGMENT_TAG_CONFIRM_JPN = "tag_confirm_jpn";
    private static final String FRAGMENT_TAG_CONFIRM_ITN = "tag_confirm_itn";
    private static final Logger LOGGER = Logger.getLogger(OrderActivity.class, false);
    /**
     * Read once when the class is initialised, so the application instance must already exist by
     * then.
     */
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
    /**
     * Both request codes are accepted in onActivityResult, but only REQUEST_ORDER_WEB clears the
     * cart on completion.
     */
    private static final int REQUEST_ORDER_WEB        = 0;
    private static final int REQUEST_ORDER_NPATOBARAI = 1;
    /**
     * International destinations; null until loaded, which canSendToInternational checks.
     */
    private List<OrderCountry> mCountries;
    /**
     * Set together with mTariffs, and only by a successful getTariffData response.
     */
    private List<Shipping>     mShippings;
    private List<Tariff>       mTariffs;
    /**
     * Orderable cart rows loaded in onCreate; getOrderProductData and getProductIdsForGetTariff
     * both read them.
     */
    private List<Cart>         mCarts;
    /**
     * Option catalogue for the current destination, loaded by getOptions after the coupon step and
     * before tariffs are requested.
     */
    private List<OrderOption>  mOptions;
    /**
     * The order being built step by step; onConfirmFinish replaces it with the instance returned
     * by the confirm fragment.
     */
    private OrderInfo          mInfo;
    private OrderCountry       mJapan;
    private List<String>       mMugTempIds;
    /**
     * True when any cart row uses a mug template; showInputFragment then forces the Japan input
     * screen.
     */
    private Boolean            mIsIncludeMugInCarts;
    /**
     * Chooses the Japan or international variant at each step; set by showInputFragment and
     * onChangeView.
     */
    private SendTo             mSendTo;
    /**
     * Bulk rate from getBulkData; stays 0 until that call succeeds, and is passed to
     * CalcOrderPrice and both confirm fragments.
     */
    private float              mBulkRate;

    public enum SendTo{
        JAPAN,
        INTERNATIONAL
    }

    /**
     * The intent carries no extras because onCreate loads all order data itself.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, OrderActivity.class);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout provides R.id.match_fragment_fragment, the container that every step
        // replaces.
        setContentView(R.layout.match_fragment);

        // A load failure is reported through handleError with isFinish set, and onCreate stops
        // there.
        try {
            mCarts = getCartData();
            mMugTempIds = getMugTemplateIds();
        } catch (AppException e){
            handleError(R.string.ErrMsg, e, true);
            return;
        }

        // With no orderable rows there is nothing to check out, so the screen reports S30122 and
        // stops.
        if(mCarts.isEmpty()) {
            handleError(R.string.S30122,
                new AppException(ErrorCode.E013013), true);
            return;
        }

        // Example: with mug ids [A, B] and cart templates [C, B], the flag becomes true at the
        // second cart and the loop breaks.
        mIsIncludeMugInCarts = false;
        if(!mMugTempIds.isEmpty()){
            for(Cart c : mCarts){
                if(mMugTempIds.contains(c.getTemplateId())){
                    mIsIncludeMugInCarts = true;
                    break;
                }
            }
        }

        // This must run after mCarts is loaded, because getOrderProductData builds the products
        // from it.
        getOrderInfoData();

        // A daily counter of zero means the country list has not been fetched today, so it is
        // synced from the network. Example: on the first open of the day the count is 0 and
        // getCountryList runs; after a successful sync the count is 1, so later opens that day
        // read the stored list.
        if(0 == getCount(getString(R.string.count_req_get_country))) {
            getCountryList();
        } else {
            OrderCountryAccessor accessor = OrderCountryAccessor.getWritable(getApplicationContext());
            mCountries = accessor.getInternational();
            mJapan = accessor.getJapan();

            // An empty stored list is treated as an error here; there is no fallback to a network
            // sync.
            if (CommonUtils.isNull(mCountries) || (mCountries.size() == 0)){
                handleError(R.string.ErrMsg, new AppException(ErrorCode.E013014), true);
            } else {
                showInputFragment();
            }
        }
    }

    /**
     * Reads today's value for the key and closes the accessor in finally, even if the read throws.
     */
    private long getCount(String key) {
        CounterAccessor accessor =  CounterAccessor.getWritable(getApplicationContext());
        try {
            return accessor.getDailyCounter(key, new Date());
        } finally {
            accessor.close();
        }
    }

    /**
     * Bumps today's counter for the key and returns the new count; the accessor is closed in
     * finally.
     */
    private long incrementCounter(String key) {
        CounterAccessor accessor =  CounterAccessor.getWritable(getApplicationContext());
        try {
            return accessor.incrementDailyCounter(key, new Date());
        } finally {
            accessor.close();
        }
    }

    /**
     * Starts from an empty OrderAccount; its shipping is filled in later by onSelectedDeliver.
     */
    private void getOrderInfoData(){
        mInfo = new OrderInfo();
        mInfo.setOrderProducts(getOrderProductData());
        mInfo.setOrderAccount(new OrderAccount());
    }

    private ArrayList<Cart> getCartData() throws AppException {
        // The DAO result is copied element by element into a fresh ArrayList, so changes to the
        // returned list do not touch originalCarts.
        List<Cart> originalCarts = CartDao.getWritable(getApplicationContext()).getOrderableData();

        ArrayList<Cart> carts = new ArrayList<>();
        for (Cart c : originalCarts){
            carts.add(c);
        }
        return carts;
    }

    private List<String> getMugTemplateIds() throws AppException {
        // Returns the template ids whose product ids belong to the MUG product type.
        return TemplateDao.getWritable(getApplicationContext()).getTemplateIdsByProductTypes(
                MagSettings.ProductType.MUG.getProductIds());
    }

    /**
     * Builds one OrderProduct per cart row, in cart order. Rows without royalty data get an empty
     * royalty id and 0 rather than unset fields.
     */
    private List<OrderProduct> getOrderProductData(){
        List<OrderProduct> products = new ArrayList<>();

        for(Cart cart: mCarts){
            OrderProduct orderProduct = new OrderProduct();
            orderProduct.setPrintProductId(cart.getPrintProductId());
            orderProduct.setPrintProductLabel(cart.getPrintProductLabel());
            orderProduct.setPrice(cart.getPrice());
            orderProduct.setQty(cart.getQty());
            orderProduct.setPrintBookId(cart.getPrintBookId());
            orderProduct.setLabel(cart.getLabel());
            orderProduct.setCartPreviewId(cart.getPreviewId());
            orderProduct.setExpiredDate(cart.getExpireDate());
            if (cart.hasRoyaltyData()){
                orderProduct.setRoyaltyId(cart.getRoyaltyId());
                orderProduct.setRoyalty(cart.getRoyalty());
            } else {
                orderProduct.setRoyaltyId("");
                orderProduct.setRoyalty(0L);
            }

            products.add(orderProduct);
        }
        return products;
    }

    /**
     * When offline, this shows the network dialog with finish enabled. Otherwise it syncs
     * asynchronously. The counter is incremented only when a non-empty list arrives, so a failed
     * or empty sync is retried on the next open. Japan is read from a new accessor after the sync
     * completes.
     */
    private void getCountryList(){
        if (!NetworkUtils.isConnected(getApplicationContext())){
            showNetWorkErrDialog(true);
            return;
        }

        OrderCountryAccessor accessor = OrderCountryAccessor.getWritable(getApplicationContext());
        accessor.sync(new OrderCountryAccessor.OrderCountrySyncListener() {
            @Override
            public void onComplete(List<OrderCountry> list) {
                if (CommonUtils.isNull(list) || (list.size() == 0)){
                    handleError(R.string.ErrMsg,
                            new AppException(ErrorCode.E013003), true);
                } else {
                    incrementCounter(getString(R.string.count_req_get_country));
                    mCountries = list;
                    OrderCountryAccessor accessor = OrderCountryAccessor.getWritable(getApplicationContext());
                    mJapan = accessor.getJapan();
                    showInputFragment();
                }
            }

            @Override
            public void onException() {
                handleError(R.string.ErrMsg,  new AppException(ErrorCode.E013004), true);
            }
        });
    }

    /**
     * Replaces the container without adding to the back stack, so the system back key never pops
     * fragments; back() rebuilds the previous step instead.
     */
    private void replaceFragment(Fragment f, String tag, int titleId){
        if (!CommonUtils.isNull(getSupportActionBar())){
            getSupportActionBar().setTitle(getString(titleId));
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.match_fragment_fragment, f, tag).commit();
    }

    private OrderInputJpnFragment getOrderInputJpnFragment(){
        return OrderInputJpnFragment.newInstance(mIsIncludeMugInCarts);
    }

    private OrderInputItnFragment getOrderInputItnFragment(){
        // The cast needs mCountries to be an ArrayList instance at run time, or it throws
        // ClassCastException; the same holds for the casts below.
        return OrderInputItnFragment.newInstance((ArrayList<OrderCountry>) mCountries, mJapan);
    }

    private OrderInputCouponFragment getOrderInputCouponFragment(){
        // Requires mInfo to have a receiver country, so this is only usable after onInputFinish
        // has stored the addresses.
        return OrderInputCouponFragment.newInstance(getSendCountryId(), getPrintIds());
    }

    private OrderDeliverSelectFragment getOrderDeliverSelectJpnFragment(){
        return OrderDeliverSelectFragment.newInstance((ArrayList<Tariff>) mTariffs,
                (ArrayList<OrderProduct>) mInfo.getOrderProducts(), mInfo.getCouponInfo(),
                (ArrayList<Shipping>) mShippings, true);
    }

    private OrderDeliverSelectFragment getOrderDeliverSelectItnFragment(){
        return OrderDeliverSelectFragment.newInstance((ArrayList<Tariff>) mTariffs,
                (ArrayList<OrderProduct>) mInfo.getOrderProducts(), mInfo.getCouponInfo(),
                (ArrayList<Shipping>) mShippings, false);
    }

    /**
     * Removes from mInfo's chosen options the first one whose product id equals
     * product_id_opt_npatobarai. That is an option onSelectedPayTypeJpn may have added when back()
     * returns here from confirmation. The break right after remove stops the for-each before it
     * continues over the modified list. The fragment itself receives the catalogue mOptions, not
     * mInfo's options.
     */
    private OrderSelectPaytypeJpnFragment getOrderPaytypeSelectJpnFragment(){
        List<OrderOption> options = mInfo.getOrderOptions();
        if (!CommonUtils.isNull(options) && !options.isEmpty()){
            for (OrderOption option : options){
                if (getString(R.string.product_id_opt_npatobarai).equals(option.getProductId())){
                    options.remove(option);
                    break;
                }
            }
        }
        mInfo.setOrderOptions(options);
        return OrderSelectPaytypeJpnFragment.newInstance((ArrayList<OrderOption>) mOptions);
    }

    private OrderSelectPaytypeItnFragment getOrderPaytypeSelectItnFragment(){
        return OrderSelectPaytypeItnFragment.newInstance();
    }

    private OrderConfirmJpnFragment getOrderConfirmJpnfragment(){
        return OrderConfirmJpnFragment.newInstance(mInfo, (ArrayList<Tariff>) mTariffs, mBulkRate);
    }

    private OrderConfirmItnFragment getOrderConfirmItnfragment(){
        return OrderConfirmItnFragment.newInstance(mInfo, (ArrayList<Tariff>) mTariffs, mBulkRate);
    }

    private void showInputFragment(){
        // This reduces to: Japan when the default locale is Japan or the cart holds a mug,
        // otherwise international. Example: a US locale with a mug goes to JAPAN, and a US locale
        // without a mug goes to INTERNATIONAL.
        if((mIsIncludeMugInCarts && !Locale.JAPAN.equals(Locale.getDefault()))
               || Locale.JAPAN.equals(Locale.getDefault())){

            mSendTo = SendTo.JAPAN;
            replaceFragment(getOrderInputJpnFragment(), FRAGMENT_TAG_INPUT_JPN, R.string.S3092);

        } else {

            mSendTo = SendTo.INTERNATIONAL;
            replaceFragment(getOrderInputItnFragment(), FRAGMENT_TAG_INPUT_ITN, R.string.S3131);

        }
    }

    private void showDeliverFragment(){
        // Relies on mSendTo having been set by showInputFragment or onChangeView; a null enum in a
        // switch throws NullPointerException.
        switch (mSendTo){
            case JAPAN:
                replaceFragment(getOrderDeliverSelectJpnFragment(), FRAGMENT_TAG_DELIVER_JPN, R.string.S30157);
                break;
            case INTERNATIONAL:
                replaceFragment(getOrderDeliverSelectItnFragment(), FRAGMENT_TAG_DELIVER_ITN, R.string.S30157);
                break;
        }
    }

    private void showConfirmFragment(){
        // The confirm title differs by destination (S3093 or S3132), while both delivery screens
        // share S30157.
        switch (mSendTo){
            case JAPAN:
                replaceFragment(getOrderConfirmJpnfragment(), FRAGMENT_TAG_CONFIRM_JPN, R.string.S3093);
                break;
            case INTERNATIONAL:
                replaceFragment(getOrderConfirmItnfragment(), FRAGMENT_TAG_CONFIRM_ITN, R.string.S3132);
                break;
        }
    }

    /**
     * Returns one print book id per product, in order, with duplicates kept, for the coupon
     * fragment.
     */
    private ArrayList<String> getPrintIds(){
        ArrayList<String> printIds = new ArrayList<>();

        for (OrderProduct product : mInfo.getOrderProducts()){
            printIds.add(product.getPrintBookId());
        }
        return printIds;
    }

    /**
     * Builds a new input fragment for the current mSendTo and replaces the shown one; onChangeView
     * sets mSendTo before calling this.
     */
    private void changeInputScreenMode(){
        OrderInputBaseFragment f;
        int titleId;
        String tag;
        if(mSendTo == OrderActivity.SendTo.JAPAN){
            f = getOrderInputJpnFragment();
            titleId = R.string.S3092;
            tag = FRAGMENT_TAG_INPUT_JPN;
        } else {
            f = getOrderInputItnFragment();
            titleId = R.string.S3131;
            tag = FRAGMENT_TAG_INPUT_ITN;
        }

        LOGGER.d("onChangeInputScreenMode", tag);

        replaceFragment(f, tag, titleId);
    }

    /**
     * International input is only offered when at least one destination country is loaded.
     */
    private boolean canSendToInternational(){
        return !(CommonUtils.isNull(mCountries)) && !mCountries.isEmpty();
    }

    /**
     * When offline, this shows the network dialog without finishing, so the user stays on the
     * coupon step. For a country whose domestic flag is 0, the prefecture is resolved from the
     * receiver's first address line, and an empty line throws E013005. For other countries
     * prefectureId stays null.
     */
    private void getTariffData(OrderCountry country) throws AppException {
        if(!NetworkUtils.isConnected(getApplicationContext())){
            showNetWorkErrDialog(false);
            return;
        }

        final ProgressDialog pd = showProgressDialog();
        pd.show();

        Integer prefectureId = null;
        if (country.getDomesticFlag() == 0){
            String address = mInfo.getReceiverAddress().getAddress1();
            if (CommonUtils.isEmpty(address)){
                throw new AppException(ErrorCode.E013005);
            }
            prefectureId = MagOrderSettings.Prefectures.getPrefecture(address).getPrefectureId();
        }

        ProductAccessor accessor = ProductAccessor.getWritable(getApplicationContext());
        try {
            List<String> productIds = getProductIdsForGetTariff();

            LOGGER.d("print product ids", productIds);

            // The reply arrives later on the listener. A success with both lists non-empty stores
            // them and chains to getBulkData; an empty or null list reports E013001.
            accessor.tariffs(productIds, country, prefectureId,
                    new ProductAccessor.TariffShippingsEventListener() {
                        @Override
                        public void onSuccessful(List<Tariff> tariffs,
                                                 List<Shipping> shippings) {
                            pd.dismiss();

                            if (CommonUtils.isNull(tariffs) || tariffs.isEmpty() || CommonUtils.isNull(shippings) || shippings.isEmpty()) {
                                handleError(R.string.ErrMsg, new AppException(ErrorCode.E013001), true);
                            } else {
                                mTariffs = tariffs;
                                mShippings = shippings;
                                getBulkData(country.getCountryId());
                            }
                        }

                        @Override
                        public void onFailed() {
                            pd.dismiss();

                            handleError(R.string.ErrMsg, new AppException(ErrorCode.E013002), true);
                        }

                    });
        } finally {
            // The accessor is closed as soon as tariffs() returns, before the listener has fired.
            accessor.close();
        }
    }
    /**
     * Collects unique product ids, cart print products first and then option products, in
     * first-seen order. Example: carts P1, P1, P2 with options O1, P2 give [P1, P2, O1]. mOptions
     * must already be loaded, which onFinishInputCoupon ensures by calling getOptions first.
     */
    private List<String> getProductIdsForGetTariff() {
        List<String> productIds = new ArrayList<>();

        for(Cart cart: mCarts){
            if (!productIds.contains(cart.getPrintProductId()))
                productIds.add(cart.getPrintProductId());
        }

        for (OrderOption o : mOptions){
            if (!productIds.contains(o.getProductId())){
                productIds.add(o.getProductId());
            }
        }
        return productIds;
    }

    /**
     * Asks for the bulk rate for the order's total quantity and destination country. Success
     * stores the rate and opens the delivery step. Each of the three failure paths dismisses the
     * dialog and reports through handleError with finish set.
     */
    private void getBulkData(long countryId){
        if(!NetworkUtils.isConnected(getApplicationContext())){
            showNetWorkErrDialog(false);
            return;
        }

        final ProgressDialog pd = showProgressDialog();
        pd.show();

        BulkDao.getWritable(getApplicationContext()).getBulkInfo(mInfo.getQtyTotal()
                , countryId, new NetworkEventListener<Float>() {
            @Override
            public void onSuccessful(Float rate) {
                pd.dismiss();
                mBulkRate = rate;
                showDeliverFragment();
            }

            @Override
            public void onFailed() {
                pd.dismiss();
                handleError(R.string.ErrMsg, new AppException(ErrorCode.E013015), true);
            }
            @Override
            public void onFailed(BaseAppException e) {
                pd.dismiss();
                handleError(R.string.ErrMsg, e, true);
            }

            @Override
            public void onVolleyError() {
                pd.dismiss();
                handleError(R.string.ErrMsg, new AppException(ErrorCode.E013016), true);
            }
        });
    }

    /**
     * Loads the option catalogue that matches mSendTo into mOptions.
     */
    private void getOptions() throws AppException {
        if(mSendTo == SendTo.JAPAN) {
            getJpnOptions();
        } else {
            getItnOptions();
        }
    }

    private void getJpnOptions() throws AppException {
        mOptions = PrintProductDao.getWritable(getApplicationContext()).getOrderOptionForJapan();
    }

    private void getItnOptions() throws AppException {
        mOptions = PrintProductDao.getWritable(getApplicationContext()).getOrderOptionForItn();
    }

    /**
     * Opens the URL in an external browser in a new task.
     */
    private void browseHp(String url){
        final Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(web);
    }

    private void browseHpAboutOrder(){
        browseHp(getString(R.string.magsinc_jp_order_url));
    }

    /**
     * Requires the receiver country to be set; a null country throws NullPointerException here.
     */
    private long getSendCountryId(){
        return mInfo.getReceiverCountry().getCountryId();
    }

    /**
     * True only when every input to the price calculation is present and the computed total is
     * exactly 0, meaning the coupon covers everything. Short-circuit order keeps CalcOrderPrice
     * from being built with null inputs, though getOrderAccount() itself is not checked.
     */
    private boolean isCouponCheckout(){
        return  !CommonUtils.isNull(mTariffs) &&
                !CommonUtils.isNull(mInfo) &&
                !CommonUtils.isNull(mInfo.getOrderProducts()) &&
                !CommonUtils.isNull(mInfo.getOrderOptions()) &&
                !CommonUtils.isNull(mInfo.getCouponInfo()) &&
                !CommonUtils.isNull(mInfo.getOrderAccount().getShipping()) &&
                ((new CalcOrderPrice(mTariffs, mInfo.getOrderProducts(),
                                        mInfo.getOrderOptions(), mInfo.getCouponInfo(),
                                        mInfo.getOrderAccount().getShipping(), mBulkRate)).getTotal() == 0);
    }

    /**
     * Returns true as soon as any product's expiry time is earlier than the current time.
     */
    private boolean hasExpiredData() {
        for (OrderProduct product : mInfo.getOrderProducts()){
            if (product.getExpiredDate().getTime() < new Date().getTime()){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs in this order: the ordered rows, then their preview folders, then any rows no longer
     * orderable.
     */
    private void deleteCart(){
        deleteCarts();
        deletePreviews();
        deleteUnOrderables();
    }

    /**
     * Removes each ordered row by print book id. On a failure the error is reported, every cart
     * row is deleted, and the whole cart directory is removed.
     */
    private void deleteCarts(){
        List<OrderProduct> products = mInfo.getOrderProducts();
        CartDao dao = CartDao.getWritable(getApplicationContext());
        try {
            for (OrderProduct p : products){
                dao.remove(p.getPrintBookId());
            }
        } catch (AppException e) {
            TRACKER.send(Report.exception(e));
            errFire(e);
            dao.deleteCart();
            deletePreview();
        }
    }

    /**
     * Products with no preview directory are skipped.
     */
    private void deletePreviews(){
        for (OrderProduct p : mInfo.getOrderProducts()){
            Uri previewDir = OrderUtil.getCartPreviewDirPath(getApplicationContext(), p.getCartPreviewId());
            if (CommonUtils.isNull(previewDir)){
                continue;
            }
            AppUtil.deleteDir(new File(previewDir.getPath()));
        }
    }

    /**
     * Removes unorderable rows and their previews, with the same wipe-everything fallback as
     * deleteCarts on failure.
     */
    private void deleteUnOrderables(){
        CartDao dao = CartDao.getWritable(getApplicationContext());
        try {
            List<Cart> carts = dao.getUnOrderableData();
            for (Cart c : carts){
                dao.remove(c.getPrintBookId());
                Uri previewDir = OrderUtil.getCartPreviewDirPath(getApplicationContext(), c.getPreviewId());
                if (!CommonUtils.isNull(previewDir)){
                    AppUtil.deleteDir(new File(previewDir.getPath()));
                }
            }
        } catch (AppException e) {
            TRACKER.send(Report.exception(e));
            errFire(e);
            dao.deleteCart();
            deletePreview();
        }
    }

    /**
     * Deletes the top cart directory, and with it every preview beneath it.
     */
    private void deletePreview(){
        Uri cartTopPath = OrderUtil.getCartDirPath(getApplicationContext());
        if (!CommonUtils.isNull(cartTopPath)){
            AppUtil.deleteDir(new File(cartTopPath.getPath()));
        }
    }


    private ProgressDialog showProgressDialog() {
        return AppUtil.createProgressDialog(this, null);
    }

    /**
     * With isFinish true, pressing Yes closes the activity; with false, the current step stays
     * shown.
     */
    private void showNetWorkErrDialog(final boolean isFinish){
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.NetworkErr)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (isFinish){
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Shows the alert and reports the exception to both the tracker and errFire.
     */
    private void handleError(int messageId, BaseAppException exception, boolean isFinish) {
        AppUtil.showAlertDialog(this, getString(messageId), exception, isFinish);

        TRACKER.send(Report.exception(exception));
        errFire(exception);
    }

    @Override
    public final void onChangeView(OrderInputBaseFragment.InputMode mode) {

        switch (mode){
            case JAPAN:
                mSendTo = SendTo.JAPAN;
                changeInputScreenMode();
                break;
            case INTERNATIONAL:
                if (canSendToInternational()){
                    mSendTo = SendTo.INTERNATIONAL;
                    changeInputScreenMode();
                } else {
                    MaterialDialog dialog = AppUtil.createInfoDialog(this, getString(R.string.S3121));
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public final void onClickToShippingInfo() {
        browseHpAboutOrder();
    }

    @Override
    public final void onInputFinish(ArrayList<OrderAddress> addresses) {
        mInfo.setOrderAddresses(addresses);
        replaceFragment(getOrderInputCouponFragment(), FRAGMENT_TAG_COUPON, R.string.S30159);
    }

    @Override
    public final void onInputException(int messageId, BaseAppException exception, boolean isFinish) {
        handleError(messageId, exception, isFinish);
    }

    @Override
    public final void onClickSpecialLink() {
        startActivity(PromotionActivity.createIntent(getApplicationContext(), false));
    }

    @Override
    public final void onFinishInputCoupon(OrderCouponInfo info) {

        mInfo.setCouponInfo(info);

        try {
            getOptions();
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
            return;
        }

        try {
            getTariffData(mInfo.getReceiverCountry());
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
        }
    }

    @Override
    public final void onInputCouponException(int messageId, BaseAppException exception, boolean isFinish) {
        handleError(messageId, exception, isFinish);
    }

    @Override
    public void onClickedAboutDeliver() {
        browseHpAboutOrder();
    }

    @Override
    public void onSelectedDeliver(boolean isJp, Shipping shipping) {
        mInfo.setOrderOptions(new ArrayList<OrderOption>());
        mInfo.getOrderAccount().setShipping(shipping);

        if(isCouponCheckout()){
            mInfo.setPayType(MagOrderSettings.PayType.COUPON);
            showConfirmFragment();
        } else {
            if(isJp) {
                replaceFragment(getOrderPaytypeSelectJpnFragment(), FRAGMENT_TAG_PAYTYPE_JPN, R.string.S30160);
            } else {
                replaceFragment(getOrderPaytypeSelectItnFragment(), FRAGMENT_TAG_PAYTYPE_ITN, R.string.S30160);
            }
        }
    }

    @Override
    public void onFailedDeliverSelect(final BaseAppException exception) {
        handleError(R.string.ErrMsg, exception, true);
    }

    @Override
    public void onClickedAboutPayTypeJpn() {
        browseHpAboutOrder();
    }

    @Override
    public void onSelectedPayTypeJpn(MagOrderSettings.PayType payType, OrderOption orderOption) {
        mInfo.setPayType(payType);
        if (!CommonUtils.isNull(orderOption)) {
            List<OrderOption> options = mInfo.getOrderOptions();
            options.add(orderOption);
            mInfo.setOrderOptions(options);
        }
        showConfirmFragment();
    }

    @Override
    public void onErrorOnSelectPayTypeJpn(int messageId, BaseAppException exception, boolean isFinish) {
        handleError(messageId, exception, isFinish);
    }

    @Override
    public void onClickedAboutPayTypeItn() {
        browseHpAboutOrder();
    }

    @Override
    public void onSelectedPayTypeItn(MagOrderSettings.PayType payType) {
        mInfo.setPayType(payType);
        showConfirmFragment();
    }

    @Override
    public void onConfirmFinish(OrderInfo info) {
        mInfo = info;
        if (hasExpiredData()){
            handleError(R.string.S30139,
                    new AppException(ErrorCode.E013012), true);
        } else if (mInfo.getPayType() == MagOrderSettings.PayType.NPATOBARAI){
            startActivityForResult(OrderNPAtobaraiActivity.createIntent(getApplicationContext(),
                            mInfo, mTariffs.get(0).getTax())
                    , REQUEST_ORDER_NPATOBARAI);
        } else {
            startActivityForResult(OrderWebViewActivity.createIntent(getApplicationContext(),
                    mInfo) , REQUEST_ORDER_WEB);
        }
    }

    @Override
    public void onClickShippingInformation() {
        browseHpAboutOrder();
    }

    @Override
    public void onConfirmException(int messageId, BaseAppException exception, boolean isFinish) {
        handleError(messageId, exception, isFinish);
    }

    @Override
    protected final void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        if (requestCode != REQUEST_ORDER_WEB && requestCode != REQUEST_ORDER_NPATOBARAI) return;

        if (!CommonUtils.isNull(data) && !CommonUtils.isNull(data.getAction())){
            switch (data.getAction()){
                case ACTION_CANCELED_TO_TOP:
                    TRACKER.send(AnalyticsReport.event(Category.CATEGORY_ORDER,
                            Action.ORDER_CANCEL_TO_TOP, "-"));
                    AppUtil.backToHome(this);
                    break;
                case ACTION_CANCELED_TO_ORDER:
                    TRACKER.send(AnalyticsReport.event(Category.CATEGORY_ORDER,
                            Action.MOVE_TO_CART, "-"));
                    finish();
                    break;
                case ACTION_COMPLETED:
                    TRACKER.send(AnalyticsReport.event(Category.CATEGORY_ORDER,
                            Action.ORDER_COMPLETE, "-"));
                    fire(getString(R.string.f_order), getString(R.string.f_action), getString(R.string.f_order_purchase_complete));
                    TenjinSDK.getInstance(getApplicationContext(), getString(R.string.tenjin_api_key)).eventWithNameAndValue("製本注文", String.valueOf(mInfo.getOrderAccount().getTotal()));
                    if (requestCode == REQUEST_ORDER_WEB) {
                        deleteCart();
                    }
                    AppUtil.saveOrderedFlag(getApplicationContext(), true);
                    startActivity(OrderHistoryActivity.createIntent(getApplicationContext(), true));
                    finish();
                    break;
            }
        }
    }

    @Override
    public final void onBackPressed() {
        back();
    }

    /**
     * Maps each step to the one before it. The Japan and international delivery screens share one
     * class, so both return to the coupon step. Confirmation returns to pay type, or to delivery
     * for a coupon checkout. Any other fragment, such as address input, finishes the activity.
     */
    private void back(){
        FragmentManager fManager = getSupportFragmentManager();
        if(fManager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderInputCouponFragment){

            if(mSendTo == SendTo.JAPAN){
                replaceFragment(getOrderInputJpnFragment(), FRAGMENT_TAG_INPUT_JPN, R.string.S3092);
            } else {
                replaceFragment(getOrderInputItnFragment(), FRAGMENT_TAG_INPUT_ITN, R.string.S3131);
            }

        } else if(fManager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderDeliverSelectFragment){

            replaceFragment(getOrderInputCouponFragment(), FRAGMENT_TAG_COUPON, R.string.S30159);

        } else if(fManager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderSelectPaytypeJpnFragment){

            replaceFragment(getOrderDeliverSelectJpnFragment(), FRAGMENT_TAG_DELIVER_JPN, R.string.S30157);

        } else if(fManager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderConfirmJpnFragment){

            if(!isCouponCheckout()){
                replaceFragment(getOrderPaytypeSelectJpnFragment(), FRAGMENT_TAG_PAYTYPE_JPN, R.string.S30160);
            } else {
                replaceFragment(getOrderDeliverSelectJpnFragment(), FRAGMENT_TAG_DELIVER_JPN, R.string.S30157);
            }

        } else if(fManager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderSelectPaytypeItnFragment){

            replaceFragment(getOrderDeliverSelectItnFragment(), FRAGMENT_TAG_DELIVER_ITN, R.string.S30157);

        } else if(fManager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderConfirmItnFragment){

            if(!isCouponCheckout()){
                replaceFragment(getOrderPaytypeSelectItnFragment(), FRAGMENT_TAG_PAYTYPE_ITN, R.string.S30160);
            } else {
                replaceFragment(getOrderDeliverSelectItnFragment(), FRAGMENT_TAG_DELIVER_ITN, R.string.S30157);
            }

        } else {

            finish();

        }

    }

    @Override
    public void onOrderConfirmTracking(Category category, Action action, String label) {
        TRACKER.send(AnalyticsReport.event(category, action, label));
    }

    @Override
    public void onOrderInputTracking(Category category, Action action, String label) {
        TRACKER.send(AnalyticsReport.event(category, action, label));
    }

    @Override
    public void onOrderInputErrTracking(Throwable th) {
        TRACKER.send(Report.exception(th));
    }

}
