/*
 * Builds the plain-text body of the order confirmation email that asks the customer to go on to
 * payment, by filling a fixed Japanese template. createBodyEmail gathers the amounts from
 * CalcOrderPrice and formats each one through getFormattedPrice. It builds one breakdown row per
 * ordered product using getNameProduct, which looks the product up through getPrintProductData,
 * and formats postal codes with getFormattedZip. It then replaces each %%...%% placeholder and the
 * date marker in a single String.replace chain. The template is a constant and no instance state
 * is kept, so calls do not affect each other.
 */
package jp.co.lorvevio.android.magazine.util;

import android.content.Context;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.CalcOrderPrice;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;

/**
 * 注文確認&決済へ進むのメール本文を作成します
 */
public class EmailBodyGeneratorOderConfirm {

    /**
     * 注文確認&決済へ進むのメール本文のテンプレート
     */
    private final static String EMAIL_TEMPLATE_JPN = "%%OWN_NAME%% 様\n"
          + "\n"
          + "この度はExample Booksの製本サービスをご利用いただきまして誠にありがとうございます。\n"
          + "お見積内容を下記にてご案内いたしますので、ご確認の程お願い申し上げます。\n"
          + "\n"
          + "※必ずご確認ください※\n"
          + "ご注文は確定しておりません。\n"
          + "注文内容確認画面にて「決済へ進む」ボタンをクリックして決済を完了させてください。\n"
          + "\n"
          + "\n"
          + "▼お見積内容\n"
          + "YYYY年M月D日時点でのお見積内容となります。\n"
          + "価格改定等につきましては、Example Books公式サイトのお知らせをご確認ください。\n"
          + "--------------------------------------\n"
          + " 注文部数　　　　：%%QTY_TOTAL%%\n"
          + " 合計（税込）　　  ：%%SUM%%\n"
          + " 配送料　　　　　：%%CARRIAGE%%\n"
          + " オプション利用料：%%SUM_OP%%\n"
          + " クーポン割引　　：%%COUPON_DISCOUNT%%\n"
          + " おまとめ割引　　：%%BULK_DISCOUNT%%\n"
          + "--------------------------------------\n"
          + " [合計]　　　　　：%%TOTAL%%\n"
          + "--------------------------------------\n"
          + "▼お見積内訳\n"
          + "商品 / 製本種別 / 単価 / 個数\n"
          + "--------------------------------------\n"
          + "%%ORDER_INFO_LIST%%\n"
          + "--------------------------------------\n"
          + "\n"
          + "▼お支払情報\n"
          + "--------------------------------------\n"
          + " [お支払方法]：%%PAYMENT_TYPE%%\n"
          + "--------------------------------------\n"
          + "\n"
          + "▼ご注文者情報\n"
          + "--------------------------------------\n"
          + " [お名前]　　　　：%%OWN_NAME%%\n"
          + " [郵便番号]　　　：%%OWN_ZIP%%\n"
          + " [ご住所]　　　　：%%OWN_ADDRESS%%\n"
          + " [お電話番号]　　：%%OWN_PHONE%%\n"
          + " [メールアドレス]：%%OWN_EMAIL%%\n"
          + "--------------------------------------\n"
          + "\n"
          + "▼お届け先情報 \n"
          + "--------------------------------------\n"
          + " [お名前]　　　　：%%SHIP_NAME%%\n"
          + " [郵便番号]　　　：%%SHIP_ZIP%%\n"
          + " [ご住所]　　　　：%%SHIP_ADDRESS%%\n"
          + " [お電話番号]　　：%%SHIP_PHONE%%\n"
          + "--------------------------------------\n"
          + "\n"
          + "▼配送方法\n"
          + "--------------------------------------\n"
          + " %%SHIP_TYPE%%\n"
          + "--------------------------------------\n"
          + "\n"
          + "※休業日(土・日・祝日)および土・祝前日にいただきましたご注文は、翌営業日以降に処理させていただきます。\n"
          + "※ご注文に関するご質問は当社まで問い合わせください。\n"
          + "\n"
          + "ご利用いただき誠にありがとうございます。\n"
          + "今後とも Example Books を宜しくお願いいたします。\n"
          + "\n"
          + "***************************\n"
          + "【　Example Books　】\n"
          + "https://www.books.example\n"
          + "運営会社 : 株式会社 サンプル\n"
          + "mail : info@books.example\n"
          + "※お問い合わせはメールで承っております。\n"
          + "\n"
          + "★Instagram\n"
          + "https://www.instagram.com/examplebooks\n"
          + "★Twitter\n"
          + "https://twitter.com/Example_Books\n"
          + "★Facebook\n"
          + "https://www.facebook.com/examplebooks\n"
          + "***************************";

    /**
     * 注文確認&決済へ進むのメール本文を作成します
     * 
     * @param orderInfo 注文情報
     * @param calcOrderPriceInfo 注文金額情報
     * @param context コンテキスト
     * @return 作成したメール本文
     * @throws AppException システムエラー発生時の例外
     */
    public String createBodyEmail(OrderInfo orderInfo, CalcOrderPrice calcOrderPriceInfo, Context context)
            throws AppException {
        // Fills the date marker with today's date in the device's default time zone, with month
        // and day written without leading zeros, so the quote states when its prices applied.
        String yyyy年M月D日 = new SimpleDateFormat("yyyy年M月d日", Locale.JAPANESE).format(new Date());
        // The greeting and the orderer block both use this name, because String.replace later
        // fills both %%OWN_NAME%% spots.
        String orderInfoName = orderInfo.getOrdererAddress().getName();
        String orderInfoQtyTotal = String.valueOf(orderInfo.getQtyTotal());
        // Every amount passes through getFormattedPrice, so totals and unit prices share the same
        // digit grouping and resource wording; the coupon and bulk discounts are shown exactly as
        // CalcOrderPrice returns them, with no sign added here.
        String productTotal = getFormattedPrice(calcOrderPriceInfo.getProductTotal(), context);
        String carriage = getFormattedPrice(calcOrderPriceInfo.getDiscountedPostage(true), context);
        String optionTotal = getFormattedPrice(calcOrderPriceInfo.getOptionTotal(), context);
        String productDiscountTotal = getFormattedPrice(calcOrderPriceInfo.getProductDiscountPrice(), context);
        String BulkDiscountTotal = getFormattedPrice(calcOrderPriceInfo.getBulkDiscountPrice(), context);
        String total = getFormattedPrice(calcOrderPriceInfo.getTotal(), context);
        StringBuilder orderInfoList = new StringBuilder();
        List<OrderProduct> orderProductList = orderInfo.getOrderProducts();
        // Each product becomes one row of the form bookId, label, unit price and quantity
        // separated by single spaces, matching the header 商品 / 製本種別 / 単価 / 個数; a product with id
        // B1, label L, price 1500 and quantity 2 gives B1, L, the formatted 1500 and 2.
        for (OrderProduct orderProduct : orderProductList) {
            String printProductLabel = getNameProduct(orderProduct, context);
            String printBookId = orderProduct.getDisplayPrintBookId();
            long productPrice = orderProduct.getPrice();
            String productSellingPrice = getFormattedPrice(productPrice, context);
            String qty = String.valueOf(orderProduct.getQty());
            String orderProductString = printBookId + " " + printProductLabel + " " + productSellingPrice + " " + qty;
            orderInfoList.append(orderProductString);
            // A newline goes between rows but none after the last one, because the template
            // already ends the placeholder line with its own line break; an empty product list
            // turns the placeholder into an empty string.
            if (orderProductList.indexOf(orderProduct) != (orderProductList.size() - 1)) {
                orderInfoList.append("\n");
            }
        }
        // The payment method text is the string resource whose ID the pay type carries.
        String payType = context.getString(orderInfo.getPayType().getLabelId());
        String ordererZip = getFormattedZip(orderInfo.getOrdererAddress().getZip());
        // The four address parts are joined with no separator, and the three phone parts with
        // hyphens, so parts a, b and c give a-b-c.
        String ordererAddress = orderInfo.getOrdererAddress().getAddress1() + orderInfo.getOrdererAddress().getAddress2()
                + orderInfo.getOrdererAddress().getAddress3() + orderInfo.getOrdererAddress().getAddress4();
        String ordererPhone = orderInfo.getOrdererAddress().getPhone0() + '-' + orderInfo.getOrdererAddress().getPhone1()
                + '-' + orderInfo.getOrdererAddress().getPhone2();
        String ordererEmail = orderInfo.getOrdererAddress().getEmail();
        // Delivery details default to the orderer's own name, postal code, address and phone,
        // which covers orders that list no separate destination.
        String shippingName = orderInfo.getOrdererAddress().getName();
        String shippingZip = getFormattedZip(orderInfo.getOrdererAddress().getZip());
        String shippingAddress = orderInfo.getOrdererAddress().getAddress1() + orderInfo.getOrdererAddress().getAddress2()
                + orderInfo.getOrdererAddress().getAddress3() + orderInfo.getOrdererAddress().getAddress4();
        String shippingPhone = orderInfo.getOrdererAddress().getPhone0() + '-' + orderInfo.getOrdererAddress().getPhone1()
                + '-' + orderInfo.getOrdererAddress().getPhone2();
        // When the order holds two or more addresses, the entry at index 1 replaces those
        // defaults; entries after it are not used in the email.
        if (orderInfo.getOrderAddresses().size() >= 2) {
            OrderAddress orderShippingAddress = (OrderAddress) orderInfo.getOrderAddresses().get(1);
            shippingName = orderShippingAddress.getName();
            shippingZip = getFormattedZip(orderShippingAddress.getZip());
            shippingAddress = orderShippingAddress.getAddress1() + orderShippingAddress.getAddress2()
                    + orderShippingAddress.getAddress3() + orderShippingAddress.getAddress4();
            shippingPhone = orderShippingAddress.getPhone0() + '-' + orderShippingAddress.getPhone1() + '-'
                    + orderShippingAddress.getPhone2();
        }
        // The delivery method line shows the shipping name from the order account, converted with
        // String.valueOf.
        String orderShippingNaming = String.valueOf(orderInfo.getOrderAccount().getShipping().getDisplayShippingName());

        // String.replace substitutes every occurrence of each marker; any marker left out of this
        // chain would appear literally in the sent mail.
        String confirmBody = EMAIL_TEMPLATE_JPN.replace("%%OWN_NAME%%", orderInfoName)
                .replace("%%QTY_TOTAL%%", orderInfoQtyTotal).replace("%%SUM%%", productTotal)
                .replace("%%CARRIAGE%%", carriage).replace("%%SUM_OP%%", optionTotal)
                .replace("%%COUPON_DISCOUNT%%", productDiscountTotal).replace("%%BULK_DISCOUNT%%", BulkDiscountTotal)
                .replace("%%TOTAL%%", total).replace("%%ORDER_INFO_LIST%%", orderInfoList.toString())
                .replace("%%PAYMENT_TYPE%%", payType).replace("%%OWN_ZIP%%", ordererZip)
                .replace("%%OWN_ADDRESS%%", ordererAddress).replace("%%OWN_PHONE%%", ordererPhone)
                .replace("%%OWN_EMAIL%%", ordererEmail).replace("%%SHIP_NAME%%", shippingName)
                .replace("%%SHIP_ZIP%%", shippingZip).replace("%%SHIP_ADDRESS%%", shippingAddress)
                .replace("%%SHIP_PHONE%%", shippingPhone).replace("%%SHIP_TYPE%%", orderShippingNaming)
                .replace("YYYY年M月D日", yyyy年M月D日);
        return confirmBody;
    }

    /**
     * 郵便番号の3桁目の後にハイフンを挿入して取得します
     * 
     * @param zip 郵便番号
     * @return フォーマットした郵便番号
     */
    private String getFormattedZip(String zip) {
        // Inserts a hyphen after the third character, so 1234567 becomes 123-4567; the input needs
        // at least three characters, since StringBuilder.insert throws
        // StringIndexOutOfBoundsException for an offset past the end.
        StringBuilder replestrExclude = new StringBuilder();
        replestrExclude.append(zip);
        replestrExclude.insert(3, '-');
        return new String(replestrExclude);
    }

    /**
     * 表示用にフォーマット済みの金額を取得します
     * 
     * @param price 価格
     * @param context コンテキスト
     * @return フォーマット済みの表示用金額
     */
    private String getFormattedPrice(long price, Context context) {
        // NumberFormat.getInstance groups digits by the device's default locale, so 12345 becomes
        // 12,345 under a Japanese or English locale, and that text is passed as the format
        // argument of string resource S30214.
        String formattedPrice = context.getString(R.string.S30214,
                NumberFormat.getInstance().format(price));
        return formattedPrice;
    }

    /**
     * 印刷商品IDに紐付く商品情報を取得します
     * 
     * @param printProductId 印刷商品ID
     * @param context コンテキスト
     * @return 印刷商品IDに該当する商品情報
     * @throws AppException システムエラー発生時の例外
     */
    private PrintProductData getPrintProductData(String printProductId, Context context) throws AppException {
        // Looks the product up by its print product ID through PrintProductDao; getNameProduct
        // handles a null result.
        PrintProductData product = PrintProductDao.getWritable(context).getProductDataById(printProductId);
        return product;
    }

    /**
     * 印刷商品IDから商品情報を取得し、商品名を取得します
     * 製本種別、判型、カラーモードの順で連結します
     * 商品情報が見つからない場合は注文商品のラベルを返します
     *
     * @param orderProduct 商品情報
     * @param context コンテキスト
     * @return 印刷商品IDに該当する商品名
     * @throws AppException システムエラー発生時の例外
     */
    private String getNameProduct(OrderProduct orderProduct, Context context) throws AppException {
        StringBuilder productLabel = new StringBuilder();
        PrintProductData printProductData = getPrintProductData(orderProduct.getPrintProductId(), context);
        // If no product record is found, the label already stored on the order product is used
        // unchanged.
        if (CommonUtils.isNull(printProductData)) {
            return orderProduct.getPrintProductLabel();
        } else {
            // Otherwise the label is built as print type, a space and print size, followed by the
            // color mode text appended directly after the size with no separator.
            productLabel.append(printProductData.getPrintTypeLabel());
            productLabel.append(' ');
            productLabel.append(printProductData.getPrintSizeLabel());
            // getColorModeLabel yields a string resource ID, so it is resolved through the context
            // before appending.
            int colorModeId = printProductData.getColorMode().getColorModeLabel();
            productLabel.append(context.getString(colorModeId));
        }

        return productLabel.toString();
    }
}
