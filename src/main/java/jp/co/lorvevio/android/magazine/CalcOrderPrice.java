/*
 * Computes the price lines of an order (product and option subtotals, coupon, bulk and postage
 * discounts, postage and the grand total) from the tariffs, products, options, coupon, shipping
 * rules and bulk rate given at construction. Prices are found through getTariff and tax factors
 * through getTax, which uses one product's tariff. Discounts come back as negative numbers, so
 * getTotal just adds every line. Nothing is cached, and each call recomputes from the lists.
 */
package jp.co.lorvevio.android.magazine;

import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.vo.Shipping;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Tariff;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.vo.OrderCouponInfo;
import jp.co.lorvevio.android.magazine.vo.OrderOption;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;

/**
 * 注文関連の金額計算を行う。
 */
public final class CalcOrderPrice {

    /** 料金情報 */
    private List<Tariff> mTariffs;
    /** 注文商品 */
    private List<OrderProduct> mProducts;
    /** 注文オプション商品 */
    private List<OrderOption> mOptions;
    /** 割引情報 */
    private OrderCouponInfo mCouponInfo;
    /** 配送情報 */
    private Shipping mShipping;
    /** 一括割引率 **/
    private float mBulkRate;

    /**
     * コンストラクタ
     *
     * @param tariffs
     * @param products
     * @param options
     * @param couponInfo
     * @param shipping
     * @param bulkRate
     */
    public CalcOrderPrice(List<Tariff> tariffs, List<OrderProduct> products,
            List<OrderOption> options, OrderCouponInfo couponInfo, Shipping shipping, float bulkRate) {
        mTariffs = tariffs;
        mProducts = products;
        mOptions = options;
        mCouponInfo = couponInfo;
        mShipping = shipping;
        mBulkRate = bulkRate;
    }

    /**
     * 商品（オプション商品を除く）単体の料金を計算して返却する。<br>
     *
     * @param product
     * @return
     */
    public int getCharge(OrderProduct product) {
        // A missing tariff gives -1, so getMagTotal then yields minus the quantity instead of
        // throwing.
        Tariff tariff = getTariff(product.getPrintProductId());
        if (CommonUtils.isNull(tariff)) {
            // 取得できない場合は-1にする。
            return -1;
        }
        // 小数点以下を切り捨て
        return (int) (tariff.getCharge() + product.getRoyalty());
    }

    /**
     * 商品（オプション商品を除く）の小計を計算して返却する。<br>
     *
     * @param product
     * @return
     */
    public int getMagTotal(OrderProduct product) {
        return getCharge(product) * product.getQty();
    }

    /**
     * 商品（オプション商品を除く）の商品料金総合計（税込）を計算して返却する。<br>
     *
     * @return
     */
    public int getProductTotal() {
        int total = 0;
        String taxProductId = null;
        for (OrderProduct product : mProducts) {
            Tariff tariff = getTariff(product.getPrintProductId());
            if (!CommonUtils.isNull(tariff)) {
                // 料金情報が取得できない商品は合計に含めない
                if (taxProductId == null) {
                    // Only the first priced product is remembered, and its tariff alone supplies
                    // the tax rate applied once to the whole untaxed sum after the loop. If no
                    // product is priced, the result is 0. Example: a sum of 1000 at rate 1.1 gives
                    // floor(1100.0) = 1100.
                    taxProductId = product.getPrintProductId();
                }
                total += (tariff.getCharge() + product.getRoyalty()) * product.getQty();
            }
        }
        // 税込
        return taxProductId == null ? 0 : (int) Math.floor(total * getTax(taxProductId));
    }

    /**
     * 商品（オプション商品を除く）の商品料金数量を計算して返却する。<br>
     *
     * @return
     */
    public int getProductQtyTotal() {
        int total = 0;
        for (OrderProduct product : mProducts) {
            total += product.getQty();
        }
        return total;
    }

    /**
     * オプション商品の商品料金総合計（税込）を計算して返却する。<br>
     *
     * @return
     */
    public int getOptionTotal() {
        // Returns early on an empty list because the tax step reads the first option's ID.
        if (mOptions.isEmpty()) {
            return 0;
        }

        int total = 0;
        for (OrderOption option : mOptions) {
            Tariff tariff = getTariff(option.getProductId());
            if (!CommonUtils.isNull(tariff)) {
                // 料金情報が取得できない商品は合計に含めない
                total += tariff.getCharge() * option.getQty();
            }
        }
        // 税込
        return (int) Math.floor(total * getTax(mOptions.get(0).getProductId()));
    }

    /**
     * オプション商品の商品料金数量を計算して返却する。<br>
     *
     * @return
     */
    public int getOptionQtyTotal() {
        int total = 0;
        for (OrderOption option : mOptions) {
            total += option.getQty();
        }
        return total;
    }

    /**
     * 商品料金合計の割引金額（税込）を返す。<br>
     *
     * @return
     */
    public int getProductDiscountPrice() {
        // A zero coupon returns before the first product is read. Otherwise the product list must
        // be non-empty or get(0) throws.
        if (mCouponInfo.getDiscountCharge() == 0) {
            return 0;
        }
        // 税込み
        int price = (int) Math.floor(mCouponInfo.getDiscountCharge()
                * getTax(mProducts.get(0).getPrintProductId()));
        // Caps the taxed discount at the product total and negates it. Example: a discount of 500
        // at rate 1.1 becomes 550, so with a product total of 400 the result is -400.
        return (price > getProductTotal() ? getProductTotal() : price) * -1;
    }


    /**
     * 支払い合計金額。
     *
     * @return
     */
    public int getTotal() {

        // The discount lines are already negative, so the total is a plain sum, and postage and
        // its discount are both taken with tax.
        return getProductTotal() + getProductDiscountPrice()
                + getBulkDiscountPrice() + getPostage() + getPostageDiscountPrice(true)
                + getOptionTotal();

    }

    public int getBulkDiscountPrice() {
        if (0 == mBulkRate) {
            return 0;
        }

        // The bulk rate applies to the product total after the coupon discount. Example: 1000
        // minus 200 at rate 0.1 gives -80.
        int price = (int) Math.floor((getProductTotal() + getProductDiscountPrice()) * mBulkRate);

        return price * -1;
    }

    /**
     * 配送料を返す。<br>
     *
     * @return
     */
    public int getPostage(boolean withTax) {
        // For orders shipped abroad, postage is 0 unless the coupon's free-shipping flag is
        // nonzero.
        if (!mShipping.isDomestic() && mCouponInfo.getShippingFreeFlag() == 0) {
            return 0;
        }
        // The first product's ID supplies the postage tax rate, and an empty product list throws
        // IndexOutOfBoundsException here.
        String printProductId = mProducts.get(0).getPrintProductId();
        int total = getProductQtyTotal();
        // A nonzero threshold waives postage once the total product quantity reaches it. A zero
        // threshold disables the waiver.
        if (mShipping.getPostageTh() != 0 && mShipping.getPostageTh() <= total) {
            return 0;
        }
        int postage = 0;
        if (total > mShipping.getQtyBase()) {
            int qtyAdd = (total - mShipping.getQtyBase());
            // Extra items are charged per started block of getQtyAdd items. Example: with base 2,
            // block 3, add 100 and quantity 7, there are ceil(5/3) = 2 blocks, giving 200 before
            // the base postage and operation charge are added.
            postage = (int) Math.ceil((double) qtyAdd / mShipping.getQtyAdd())
                    * mShipping.getPostageAdd();
        }
        postage += (mShipping.getPostageBase() + mShipping.getOpeCharge());
        if (withTax) {
            postage = (int) Math.floor(postage * getTax(printProductId));
        }
        return postage;
    }

    private int getPostage() {
        return getPostage(true);
    }

    /**
     * 割引後の配送料
     *
     * @return
     */
    public int getDiscountedPostage(boolean withTax) {
        return getPostage(withTax) + getPostageDiscountPrice(withTax);
    }

    /**
     * 配送料割引額を返す。<br>
     *
     * @return
     */
    public int getPostageDiscountPrice(boolean withTax) {
        if (!mShipping.isDomestic()) {
            return 0;
        }
        int price = withTax ? (int) Math.floor(mCouponInfo.getShippingDiscountCharge()
        // 税込み
                * getTax(mProducts.get(0).getPrintProductId()))
                : mCouponInfo.getShippingDiscountCharge();

        // The discount never exceeds the postage computed with the same tax choice, and it is
        // returned negative. Example: a discount of 800 against postage of 600 gives -600.
        return price > getPostage(withTax) ? getPostage(withTax) * -1 : price * -1;
    }

    /**
     * 税率を取得する。
     *
     * @param printProductId
     * @return 税率（外税以外は1.0、料金情報が取得できない場合は-1.0）
     */
    private float getTax(String printProductId) {
        // Orders shipped abroad use a factor of 1.0, so no tax is added.
        if (!mShipping.isDomestic()) {
            // 国外の場合
            return 1.0f;
        }

        Tariff tariff = getTariff(printProductId);
        if (CommonUtils.isNull(tariff)) {
            return -1.0f;
        }

        // Only tax type 2 applies the tariff's rate as a multiplier, and every other type returns
        // 1.0.
        if (tariff.getTaxType() != 2) {
            // 外税以外の場合
            return 1.0f;
        }
        // 外税の場合（2）
        return tariff.getTax();
    }

    /**
     * 商品IDに一致する料金情報を返す。<br>
     * 見つからない場合はnullを返す。<br>
     *
     * @param printProductId
     * @return Tariff
     */
    private Tariff getTariff(String printProductId) {
        // Returns the first tariff whose product ID matches. A null argument throws
        // NullPointerException because equals is called on it.
        for (Tariff tariff : mTariffs) {
            if (printProductId.equals(tariff.getProductId())) {
                return tariff;
            }
        }
        return null;
    }
}
