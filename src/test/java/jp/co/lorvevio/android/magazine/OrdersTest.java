/*
 * Robolectric tests drive the print-order screens from start to finish against the server at
 * MAGAZINE. A book is uploaded into the cart, checked out abroad by card or in Japan with deferred
 * payment, and then found in the history, re-ordered, shared by key and charged with a royalty.
 * Small helpers chain into journeys: savedBookInTheCart feeds checkout, checkoutAbroad feeds
 * ordered, and ownBook, shareKey and orderByKey build on ordered. Server behaviour such as the
 * payment outcome and the cart's keep time is switched through Journeys.admin, so each switch must
 * come before the step it affects. Payment pages are fetched by re-posting the screen's own post
 * data, and their script calls are replayed on the WebView's Order bridge by reflection.
 */
package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.magazine.activity.CartActivity;
import jp.co.lorvevio.android.magazine.activity.CreatorInfoActivity;
import jp.co.lorvevio.android.magazine.activity.EveryoneOrderActivity;
import jp.co.lorvevio.android.magazine.activity.MyPageActivity;
import jp.co.lorvevio.android.magazine.activity.OrderActivity;
import jp.co.lorvevio.android.magazine.activity.OrderHistoryActivity;
import jp.co.lorvevio.android.magazine.activity.OrderNPAtobaraiActivity;
import jp.co.lorvevio.android.magazine.activity.OrderUploadActivity;
import jp.co.lorvevio.android.magazine.activity.OrderWebViewActivity;
import jp.co.lorvevio.android.magazine.activity.PrintPreviewActivity;
import jp.co.lorvevio.android.magazine.activity.ReOrderActivity;
import jp.co.lorvevio.android.magazine.activity.RoyaltyPaymentHistoryActivity;
import jp.co.lorvevio.android.magazine.activity.SelectMagazineActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;
import jp.co.lorvevio.android.magazine.dao.CartDao;
import jp.co.lorvevio.android.magazine.vo.Cart;

/** Print orders: upload, cart, checkout, payment, history, re-orders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersTest extends AppTestCase {

    /**
     * Base of every URL the tests post to or fetch from directly: the payment page, the reader's
     * purchase and the uploaded thumbnail.
     */
    private static final String MAGAZINE = "https://127.0.0.1:18443/magazine/";

    /** A book made in the app, uploaded for printing from Top's order card; the cart is shown. */
    static CartActivity bookInTheCart() {
        // A fresh book is made first, so the journey below has a saved book to pick from the list.
        MagazinesTest.blankBook();
        return savedBookInTheCart();
    }

    /** The one saved book ordered in A5 from my magazines, uploaded into the cart. */
    private static CartActivity savedBookInTheCart() {
        // Each journey builds a new Top screen, whose order card leads to the list of the user's
        // magazines.
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.findViewById(R.id.top_content_menu_2_card).performClick();
        SelectMagazineActivity mine = Journeys.next(top, SelectMagazineActivity.class);
        // The list fills asynchronously, so the first cover is awaited before it is clicked; the
        // positive answer accepts the dialog that follows.
        Await.until("the saved book", () -> mine.findViewById(R.id.select_magazine_item_cover) != null);
        mine.findViewById(R.id.select_magazine_item_cover).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);

        PrintPreviewActivity preview = Journeys.next(mine, PrintPreviewActivity.class);
        ListView pages = preview.findViewById(R.id.print_preview_listview_list);
        // The adapter is set only once the pages are prepared; without this wait the getCount call
        // below would fail on a null adapter.
        Await.until("the preview", () -> pages.getAdapter() != null);
        Screens.show(preview, "print-preview");
        // The order button below the pages, scrolled to.
        pages.setSelection(pages.getAdapter().getCount() - 1);
        Screens.shown(preview);
        // The order button is found by its S3606 text among the list's rows after the scroll.
        Screens.tap(pages, preview.getString(R.string.S3606));

        OrderUploadActivity upload = Journeys.next(preview, OrderUploadActivity.class);
        View screen = upload.getWindow().getDecorView();
        // The print types come from the server, so the first option is awaited; after each tap the
        // main looper is idled, so the work that tap posts runs before the next option is tapped.
        Await.until("the print types", () -> Screens.texts(screen).contains("中綴じ"));
        Screens.tap(screen, "中綴じ");
        ShadowLooper.idleMainLooper();
        Screens.tap(screen, upload.getString(R.string.quality_normal));
        ShadowLooper.idleMainLooper();
        Screens.tap(screen, "A5");
        ShadowLooper.idleMainLooper();
        // Pages without photos: the order goes on only once that is accepted.
        Screens.tap(screen, "このまま注文する");
        // The upload starts only from this button, and it is done once the S3059 text appears
        // anywhere on the screen; the next button then leads to the cart.
        upload.findViewById(R.id.order_upload_upload_button).performClick();
        Await.until("the upload", () -> Screens.texts(screen).contains(upload.getString(R.string.S3059)));
        Screens.tap(screen, "次へ");
        CartActivity cart = Journeys.next(upload, CartActivity.class);
        // Idling lets the cart finish the work it posts on start before the caller reads it.
        ShadowLooper.idleMainLooper();
        return cart;
    }

    @Test
    public void theCartChangesCopiesAndQualityAndShowsThePages() throws Exception {
        CartActivity cart = bookInTheCart();
        // The cart rows load after start, so the copies box is awaited before it is set.
        Await.until("the book", () -> cart.findViewById(R.id.cart_item_qty_edit) != null);
        ((EditText) cart.findViewById(R.id.cart_item_qty_edit)).setText("3");
        // The normal quality's other choice: the high quality A5 book at 1,800 yen.
        Spinner quality = cart.findViewById(R.id.cart_item_quality_spinner);
        // Index 1 is the other quality entry; the wait for the new price makes sure the change
        // reached the cart before the stored row is read.
        quality.setSelection(1);
        Await.until("the new price", () -> Screens.shown(cart).contains("1,800円"));
        // The first stored cart row is read from the database, so the copies and product id
        // checked are what the screen saved, not only what it shows.
        Cart book = CartDao.getWritable(RuntimeEnvironment.getApplication()).get().get(0);
        assertEquals(3, book.getQty());
        // PB-A5-H is the high-quality A5 product id; the reader's purchase in anotherReaderPays
        // uses PB-A5-N at normal quality.
        assertEquals("PB-A5-H", book.getPrintProductId());

        // The cover opens the uploaded pages.
        cart.findViewById(R.id.cart_item_cover).performClick();
        // The pages open in a fragment inside the cart, so the wait needs the fragment's root
        // shown and the preview list present.
        Await.until("the pages", () -> cart.findViewById(R.id.cart_match_fragment_root).isShown()
                && cart.findViewById(R.id.print_preview_listview_list) != null);
    }

    @Test
    public void theCartRefusesAnExpiredBookAndRemovesIt() throws Exception {
        // The stand-in keeps this upload for a second only.
        Journeys.admin("cart?seconds=1");
        // The finally block restores a keep time of 604800 seconds, that is seven days, even when
        // the journey fails, so later tests find uploads kept as
        // orderPrintsUploadsTheBookIntoTheCart expects.
        try {
            bookInTheCart();
        } finally {
            Journeys.admin("cart?seconds=604800");
        }
        // Waiting 1.5 seconds, half a second past the one-second keep, lets the upload expire on
        // the server before ordering is tried.
        Thread.sleep(1500);
        // The checkout attempt uses a newly built cart screen rather than the one the journey
        // returned.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        Await.until("the book", () -> cart.findViewById(R.id.cart_item_menu) != null);
        cart.findViewById(R.id.cart_list_order_button).performClick();
        // Ordering is refused with the S3824 alert while the book stays listed.
        Await.until("the refusal", () -> cart.getString(R.string.S3824).equals(Screens.alert()));

        // The item menu's positive answer removes the book; the empty view and a count of zero
        // confirm this on screen and in the database.
        cart.findViewById(R.id.cart_item_menu).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the empty cart", () -> cart.findViewById(R.id.cart_list_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, CartDao.getWritable(RuntimeEnvironment.getApplication()).getOrderableCount());
    }

    /** A book in the cart checked out to the United Kingdom and paid on the web; the history opened. */
    static OrderHistoryActivity ordered() throws Exception {
        // The card payment is replayed on the web page, and the payment screen's result is handed
        // back to the order screen, which then opens the history.
        OrderActivity order = checkoutAbroad();
        OrderWebViewActivity pay = Journeys.next(order, OrderWebViewActivity.class);
        pay(pay);
        // The finished payment screen's result must reach the order screen before the history
        // screen is looked for.
        Journeys.result(order, pay);
        return Journeys.next(order, OrderHistoryActivity.class);
    }

    /** The cart's books taken to checkout. */
    private static OrderActivity checkout(CartActivity cart) {
        // The order button asks for confirmation first; only the positive answer leads to the
        // order screen.
        cart.findViewById(R.id.cart_list_order_button).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        return Journeys.next(cart, OrderActivity.class);
    }

    /** A book in the cart checked out to the United Kingdom up to the payment. */
    private static OrderActivity checkoutAbroad() throws Exception {
        OrderActivity order = checkout(bookInTheCart());
        // The form lives in a fragment, so the wait also needs at least one fragment attached.
        Await.until("the order form", () -> Screens.shown(order) != null
                && order.getSupportFragmentManager().getFragments().size() > 0);
        // The international form's fields are set directly; fill casts each view to EditText.
        fill(order, R.id.order_input_itn_orderer_name, "Hanako Yamada");
        fill(order, R.id.order_input_itn_orderer_postal, "SW1A1AA");
        fill(order, R.id.order_input_itn_orderer_address1, "10 Downing Street");
        fill(order, R.id.order_input_itn_orderer_address2, "Westminster");
        fill(order, R.id.order_input_itn_orderer_address3, "London");
        fill(order, R.id.order_input_itn_orderer_tel, "02079250918");
        fill(order, R.id.order_input_itn_orderer_email, "hanako@example.com");
        order.findViewById(R.id.order_input_itn_next).performClick();
        // No coupon, the only delivery to the United Kingdom, and a card.
        Await.until("the coupon", () -> order.findViewById(R.id.order_input_coupon_button) != null);
        // Clicking the coupon button with the box left empty goes on without a coupon.
        order.findViewById(R.id.order_input_coupon_button).performClick();
        // tapWhenShown waits for each option's text, since the delivery and payment choices appear
        // in turn.
        tapWhenShown(order, "EMS");
        tapWhenShown(order, order.getString(R.string.paytype_credit));
        Await.until("the confirmation", () -> order.findViewById(R.id.order_confirm_check_user_agreement) != null);
        ((CheckBox) order.findViewById(R.id.order_confirm_check_user_agreement)).setChecked(true);
        order.findViewById(R.id.order_confirm_itn_next_button_02).performClick();
        // Returns with the payment screen started but not yet taken; callers take it with
        // Journeys.next.
        return order;
    }

    @Test
    public void aRefusedCardPaymentKeepsTheCart() throws Exception {
        // Refusal is set before checkout, so the page fetched below carries the error call.
        paying(false);
        OrderActivity order = checkoutAbroad();
        OrderWebViewActivity pay = Journeys.next(order, OrderWebViewActivity.class);
        // The page is fetched with the screen's own post data plus pay=1; group 1 captures
        // whatever lies between the single quotes of the page's Order.error call.
        Matcher refusal = Pattern.compile("Order\\.error\\('([^']*)'\\)").matcher(page(pay, "&pay=1"));
        assertTrue(refusal.find());
        // The error call is replayed on the bridge with the captured message, as the page's script
        // would make it.
        callOrder(pay, "error", refusal.group(1));
        // The alert must show S1706 formatted with that same message.
        Await.until("the refusal", () -> pay.getString(R.string.S1706, refusal.group(1)).equals(Screens.alert()));
        // The negative answer closes the payment page, and the cart keeps its one orderable book.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        Await.until("the page closed", pay::isFinishing);
        assertEquals(1, CartDao.getWritable(RuntimeEnvironment.getApplication()).getOrderableCount());
    }

    @Test
    public void goingBackFromThePaymentPageKeepsTheCart() throws Exception {
        OrderActivity order = checkoutAbroad();
        OrderWebViewActivity pay = Journeys.next(order, OrderWebViewActivity.class);
        // Without pay=1 the page only offers to close, with the code 1.
        assertTrue(page(pay, "").contains("Order.close(1)"));
        // After the replayed close the payment screen finishes; once its result reaches the order
        // screen, that screen finishes too.
        callOrder(pay, "close", 1);
        Await.until("the page closed", pay::isFinishing);
        Journeys.result(order, pay);
        assertTrue(order.isFinishing());
        assertEquals(1, CartDao.getWritable(RuntimeEnvironment.getApplication()).getOrderableCount());
    }

    @Test
    public void checkoutAbroadPayOnTheWebAndSeeTheHistory() throws Exception {
        OrderHistoryActivity history = ordered();
        // A paid order leaves no orderable books in the cart.
        assertEquals(0, CartDao.getWritable(RuntimeEnvironment.getApplication()).getOrderableCount());
        // The book's 1,200 yen and the stand-in's EMS postage of 2,300 yen; one book earns no bulk discount.
        Await.until("the order in the history", () -> Screens.shown(history).contains("3,500円"));
        // Saves a screenshot of the history under the name history.
        Screens.show(history, "history");
    }

    @Test
    public void theOrderDetailAsksForACancelByMail() throws Exception {
        OrderHistoryActivity history = ordered();
        // The wait also needs a laid-out first row, because performItemClick below takes the child
        // view at position 0.
        Await.until("the order", () -> Screens.shown(history) != null && history.findViewById(R.id.order_history_list) != null
                && ((ListView) history.findViewById(R.id.order_history_list)).getChildCount() > 0);
        ListView orders = history.findViewById(R.id.order_history_list);
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        Await.until("the detail", () -> history.findViewById(R.id.order_detail_cancel) != null);
        assertTrue(Screens.shown(history).contains("EMS"));
        // The trade id is read before cancelling, so the mail body can be checked for it.
        String trade = ((TextView) history.findViewById(R.id.order_detail_trade_id)).getText().toString();
        history.findViewById(R.id.order_detail_cancel).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] mail = new Intent[1];
        // getNextStartedActivity takes each started intent off the queue, so the loop skips any
        // intent started before the mail and stops at the first send intent.
        Await.until("the cancel mail", () -> {
            mail[0] = shadowOf(history).getNextStartedActivity();
            return mail[0] != null && Intent.ACTION_SEND.equals(mail[0].getAction());
        });
        // The recipient is the app's mail_address string, and the body must contain the trade id.
        assertEquals(history.getString(R.string.mail_address), mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail[0].getStringExtra(Intent.EXTRA_TEXT).contains(trade));
    }

    /** The Japan order form filled for an address in Shibuya, found by its postal code, and sent. */
    private static void japanForm(OrderActivity order, String email) {
        // The wait is on the Japan form's name field, since this form differs from the
        // international one.
        Await.until("the order form", () -> Screens.shown(order) != null
                && order.findViewById(R.id.order_input_jpn_orderer_name) != null);
        fill(order, R.id.order_input_jpn_orderer_name, "山田花子");
        fill(order, R.id.order_input_jpn_orderer_postal, "1500002");
        // The postal search fills the city asynchronously; the rest is filled only once the
        // expected ward appears, so the address stays consistent with the code.
        order.findViewById(R.id.order_input_jpn_orderer_postal_search).performClick();
        TextView city = order.findViewById(R.id.order_input_jpn_orderer_city);
        Await.until("the address of the postal code", () -> city.getText().toString().contains("渋谷区"));
        fill(order, R.id.order_input_jpn_orderer_address, "1-2-3");
        fill(order, R.id.order_input_jpn_orderer_tel0, "03");
        fill(order, R.id.order_input_jpn_orderer_tel1, "1234");
        fill(order, R.id.order_input_jpn_orderer_tel2, "5678");
        // The email is a parameter, so a test can send an invalid one and read the form's message.
        fill(order, R.id.order_input_jpn_orderer_email, email);
        order.findViewById(R.id.order_input_jpn_next).performClick();
    }

    /** From the coupon step, the given coupon, the delivery and the deferred payment chosen: the confirmation. */
    private static void deferred(OrderActivity order, String coupon, String delivery) {
        // The coupon is typed and applied before the delivery is picked.
        fill(order, R.id.order_input_coupon_box, coupon);
        order.findViewById(R.id.order_input_coupon_button).performClick();
        tapWhenShown(order, delivery);
        // The deferred payment card must be visible, not only present, before it is clicked.
        Await.until("the deferred payment", () -> Screens.shown(order) != null
                && order.findViewById(R.id.order_paytype_jpn_npatobarai_card) != null
                && order.findViewById(R.id.order_paytype_jpn_npatobarai_card).getVisibility() == View.VISIBLE);
        order.findViewById(R.id.order_paytype_jpn_npatobarai_card).performClick();
        Await.until("the confirmation", () -> order.findViewById(R.id.order_confirm_jpn_check_user_agreement) != null);
    }

    /** The confirmation agreed to and the deferred payment applied for. */
    private static OrderNPAtobaraiActivity applyForDeferred(OrderActivity order) {
        ((CheckBox) order.findViewById(R.id.order_confirm_jpn_check_user_agreement)).setChecked(true);
        ((CheckBox) order.findViewById(R.id.order_confirm_jpn_check_continue_ordering)).setChecked(true);
        // Both boxes are checked before the final button; the deferred payment screen then starts,
        // and its start button sends the application.
        order.findViewById(R.id.order_confirm_jpn_next_button_02).performClick();
        OrderNPAtobaraiActivity deferred = Journeys.next(order, OrderNPAtobaraiActivity.class);
        deferred.findViewById(R.id.npatobarai_start_button_0).performClick();
        return deferred;
    }

    @Test
    @Config(qualifiers = "+ja-rJP")
    public void checkoutInJapanWithTheDeferredPayment() throws Exception {
        OrderActivity order = checkout(bookInTheCart());
        // An address without its domain is refused on the form.
        japanForm(order, "hanako@");
        // The form does not move on and shows S3026 in its message field.
        assertEquals(order.getString(R.string.S3026), ((TextView) order.findViewById(R.id.order_input_jpn_message)).getText().toString());
        fill(order, R.id.order_input_jpn_orderer_email, "hanako@example.com");
        // With a valid address the same button leads to the coupon step.
        order.findViewById(R.id.order_input_jpn_next).performClick();
        Await.until("the coupon", () -> order.findViewById(R.id.order_input_coupon_button) != null);
        // Going back while a coupon is being checked: its answer finds the coupon step gone.
        fill(order, R.id.order_input_coupon_box, "OLD100");
        order.findViewById(R.id.order_input_coupon_button).performClick();
        // The latest dialog is taken right after the click, as the coupon check's dialog, so the
        // wait below can see it close after going back.
        Dialog checking = ShadowDialog.getLatestDialog();
        order.onBackPressed();
        Await.until("the check's answer", () -> !checking.isShowing());
        // Going forward from the form again rebuilds the coupon step for the real checks.
        order.findViewById(R.id.order_input_jpn_next).performClick();
        Await.until("the coupon", () -> order.findViewById(R.id.order_input_coupon_button) != null);
        // A coupon past its period is refused; the welcome coupon takes 500 yen off before tax.
        fill(order, R.id.order_input_coupon_box, "OLD100");
        order.findViewById(R.id.order_input_coupon_button).performClick();
        // The expired coupon's alert must be exactly S3083 and is dismissed before the next
        // coupon.
        Await.until("the refusal", () -> order.getString(R.string.S3083).equals(Screens.alert()));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The confirmation totals 1,200 − 500 + 200 + 500 = 1,400 yen, which with tax shows as
        // 1,540.
        deferred(order, "WELCOME500", "ヤマト運輸");
        // The book's 1,200 yen less the coupon's 500, the deferred payment's 200 yen and the stand-in's
        // 500 yen postage, with tax.
        assertTrue(Screens.show(order, "confirm-jpn").contains("1,540円"));

        // Payments are set to pass before the application is sent.
        paying(true);
        OrderNPAtobaraiActivity deferred = applyForDeferred(order);
        // The complete button appears once the application is accepted; by then the cart holds no
        // orderable books.
        Await.until("the application", () -> deferred.findViewById(R.id.npatobarai_complete_button_0) != null);
        Screens.show(deferred, "npatobarai");
        assertEquals(0, CartDao.getWritable(RuntimeEnvironment.getApplication()).getOrderableCount());
        deferred.findViewById(R.id.npatobarai_complete_button_0).performClick();
        // The deferred screen's result lets the order screen go on to the history.
        Journeys.result(order, deferred);
        Journeys.next(order, OrderHistoryActivity.class);
    }

    @Test
    @Config(qualifiers = "+ja-rJP")
    public void theDeferredPaymentRefusedKeepsTheCart() throws Exception {
        // Refusal is set first, so the deferred application below is declined.
        paying(false);
        OrderActivity order = checkout(bookInTheCart());
        japanForm(order, "hanako@example.com");
        Await.until("the coupon", () -> order.findViewById(R.id.order_input_coupon_button) != null);
        // The free-shipping coupon frees Sagawa's 600 yen postage: the book's 1,200 yen and the 200 yen fee, with tax.
        deferred(order, "SHIPFREE", "佐川急便");
        // 1,200 + 200 = 1,400 yen, which with tax shows as 1,540, the same total as with the
        // welcome coupon.
        assertTrue(Screens.shown(order).contains("1,540円"));
        OrderNPAtobaraiActivity deferred = applyForDeferred(order);
        TextView[] message = new TextView[1];
        // The assignment inside the condition keeps the view that was found for the assertion.
        Await.until("the refusal", () -> (message[0] = deferred.findViewById(R.id.npatobarai_ng_error_errortxt)) != null);
        assertEquals("後払いのご利用が承認されませんでした。", message[0].getText().toString());
        // Closing the error and aborting hand a result back to the order screen, which then
        // finishes; the cart still holds its book.
        deferred.findViewById(R.id.npatobarai_ng_error_button).performClick();
        deferred.findViewById(R.id.npatobarai_abort_button_0).performClick();
        Journeys.result(order, deferred);
        assertTrue(order.isFinishing());
        assertEquals(1, CartDao.getWritable(RuntimeEnvironment.getApplication()).getOrderableCount());
    }

    @Test
    public void reOrderAPastBookIntoTheCart() throws Exception {
        // A paid order comes first, so the re-order list has a book.
        ordered();
        ReOrderActivity reOrder = drawer(R.id.nav_reorder, ReOrderActivity.class);
        firstBook(reOrder, R.id.re_order_detail_button_re);
        reOrder.findViewById(R.id.re_order_detail_button_re).performClick();
        // The same print options as the first upload lead to the same 1,200 yen price.
        printedInA5(reOrder);
        assertTrue(Screens.show(reOrder, "reorder-upload").contains("1,200円"));
        CartActivity cart = intoTheCart(reOrder);
        assertEquals(1, CartDao.getWritable(RuntimeEnvironment.getApplication()).getOrderableCount());

        // Its checkout starts from the address the last order saved.
        OrderActivity order = checkout(cart);
        // The name field must already hold the name checkoutAbroad entered for the earlier order.
        Await.until("the saved address", () -> order.findViewById(R.id.order_input_itn_orderer_name) != null
                && "Hanako Yamada".contentEquals(((TextView) order.findViewById(R.id.order_input_itn_orderer_name)).getText()));
    }

    /** Top's drawer item opened on the home screen; the screen it starts. */
    private static <T extends Activity> T drawer(int item, Class<T> type) {
        // A new Top screen has its item handler called directly with the menu item looked up by
        // id, in place of tapping in the drawer.
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.onNavigationItemSelected(((NavigationView) top.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return Journeys.next(top, type);
    }

    /** An ordered book's detail, reached from "order together" in Top's drawer. */
    private static ReOrderActivity ownBook() throws Exception {
        // After a paid order, the order-together screen's re-order button lists the user's own
        // books, and the first one's detail is opened once it shows the share button.
        ordered();
        EveryoneOrderActivity everyone = drawer(R.id.nav_share, EveryoneOrderActivity.class);
        Await.until("order together", () -> everyone.findViewById(R.id.everyone_order_root_button_re) != null);
        everyone.findViewById(R.id.everyone_order_root_button_re).performClick();
        ReOrderActivity books = Journeys.next(everyone, ReOrderActivity.class);
        firstBook(books, R.id.re_order_detail_button_everyone);
        return books;
    }

    /** The detail of the first book in the list, once it shows the given button. */
    private static void firstBook(ReOrderActivity books, int button) {
        // The wait is for a labelled row, so the list has a first child to click.
        Await.until("the ordered book", () -> Screens.shown(books) != null
                && books.findViewById(R.id.re_order_list_item_label) != null);
        ListView list = books.findViewById(R.id.order_history_list);
        // Clicks the first row; the detail is ready once the given button exists.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Await.until("the detail", () -> books.findViewById(button) != null);
    }

    /** From a book's pages to its order screen, printed saddle-stitched in A5 at normal quality. */
    private static void printedInA5(Activity screen) {
        // The footer text opens the print options, and each is tapped once shown, in the order of
        // type, quality and size.
        Await.until("the pages", () -> Screens.shown(screen) != null && screen.findViewById(R.id.footer_parts_txt) != null);
        screen.findViewById(R.id.footer_parts_txt).performClick();
        tapWhenShown(screen, "中綴じ");
        tapWhenShown(screen, screen.getString(R.string.quality_normal));
        tapWhenShown(screen, "A5");
        Await.until("the order", () -> screen.findViewById(R.id.re_order_upload_upload_button) != null);
    }

    /** The book on the order screen requested into the cart, which then opens. */
    private static CartActivity intoTheCart(Activity screen) {
        // The request runs asynchronously; its completion screen offers the cart button.
        screen.findViewById(R.id.re_order_upload_upload_button).performClick();
        Await.until("the book requested", () -> screen.findViewById(R.id.re_order_complete_button_cart) != null);
        screen.findViewById(R.id.re_order_complete_button_cart).performClick();
        CartActivity cart = Journeys.next(screen, CartActivity.class);
        // The cart is returned only once its item menu shows a loaded book.
        Await.until("the book in the cart", () -> cart.findViewById(R.id.cart_item_menu) != null);
        return cart;
    }

    /** The key sent from "order together" in Top's drawer. */
    private static EveryoneOrderActivity sendKey(String key) {
        // Used both for ordering by key and for checking that a used key is refused.
        EveryoneOrderActivity everyone = drawer(R.id.nav_share, EveryoneOrderActivity.class);
        Await.until("order together", () -> everyone.findViewById(R.id.everyone_order_root_button_every) != null);
        everyone.findViewById(R.id.everyone_order_root_button_every).performClick();
        // The key box appears only after the order-together button.
        Await.until("the key box", () -> everyone.findViewById(R.id.everyone_order_key_send_box) != null);
        fill(everyone, R.id.everyone_order_key_send_box, key);
        everyone.findViewById(R.id.everyone_order_key_send_button_send).performClick();
        return everyone;
    }

    /** A public order key issued on the book's detail and shared as text. */
    private static String shareKey(ReOrderActivity books) {
        books.findViewById(R.id.re_order_detail_button_everyone).performClick();
        Await.until("the key form", () -> books.findViewById(R.id.everyone_order_key_issue_box) != null);
        // The name and comment entered here are what orderByKey later finds on the key's pages.
        fill(books, R.id.everyone_order_key_issue_box, "花子");
        fill(books, R.id.everyone_order_key_issue_comment_box, "旅行の写真です");
        books.findViewById(R.id.everyone_order_key_issue_button).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        TextView key = books.findViewById(R.id.everyone_order_key_issue_issued_key);
        // The key arrives asynchronously; its text becomes non-empty once the key is issued.
        Await.until("the key", () -> key.getText().length() > 0);
        books.findViewById(R.id.everyone_order_key_issue_button_share).performClick();
        // The share button starts the next activity, whose text must contain the issued key.
        Intent share = shadowOf(books).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(key.getText()));
        return key.getText().toString();
    }

    /** The key sent from "order together", its book's detail and pages, up to the order screen. */
    private static EveryoneOrderActivity orderByKey(String key) {
        EveryoneOrderActivity everyone = sendKey(key);
        // The key's page greets with the name entered in shareKey, and its detail shows the
        // comment.
        Await.until("the book of the key", () -> Screens.shown(everyone).contains("花子さんのブックです。"));
        everyone.findViewById(R.id.everyone_order_key_send_button_next).performClick();
        Await.until("the detail", () -> Screens.shown(everyone).contains("旅行の写真です"));
        everyone.findViewById(R.id.everyone_order_detail_button_order).performClick();
        printedInA5(everyone);
        return everyone;
    }

    @Test
    public void orderSomeonesBookByItsKeyOnce() throws Exception {
        // The key is first used to put the book into the cart.
        String key = shareKey(ownBook());
        intoTheCart(orderByKey(key));

        // A key orders its book once.
        EveryoneOrderActivity again = sendKey(key);
        // Sending the same key again is refused with S4128.
        Await.until("the refusal", () -> again.getString(R.string.S4128).equals(Screens.alert()));
    }

    /** A creator's ordered book with a royalty of 300 yen set on its detail. */
    private static ReOrderActivity royaltyBook() throws Exception {
        // The user is made a creator before the ordered book is made.
        AccountAndSettingsTest.creator();
        ReOrderActivity books = ownBook();
        books.findViewById(R.id.re_order_detail_button_change_royalty).performClick();
        Await.until("the royalties", () -> books.findViewById(R.id.re_order_royalty_change_spinner) != null);
        // The stand-in's royalties of 100 and 300 yen follow the app's own "none".
        ((Spinner) books.findViewById(R.id.re_order_royalty_change_spinner)).setSelection(2);
        // Idling lets the spinner's selection be delivered before the change button is pressed.
        ShadowLooper.idleMainLooper();
        books.findViewById(R.id.re_order_royalty_change_button_0).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // Done once the detail's royalty price reads 300 yen.
        Await.until("the royalty set", () -> books.findViewById(R.id.re_order_detail_product_royalty_price) != null
                && "300円".contentEquals(((TextView) books.findViewById(R.id.re_order_detail_product_royalty_price)).getText()));
        return books;
    }

    @Test
    public void aCreatorSetsARoyaltyThatReadersPayWithTheBook() throws Exception {
        EveryoneOrderActivity reader = orderByKey(shareKey(royaltyBook()));
        // The cover must have loaded before the total is checked; 1,200 + 300 = 1,500 yen.
        Await.until("the book's cover", () -> Screens.loaded(reader.findViewById(R.id.re_order_upload_img), R.drawable.preparation_cover));
        // The A5 book's 1,200 yen and the royalty.
        assertTrue(Screens.show(reader, "royalty-order").contains("1,500円"));
    }

    /** Another reader, on another phone, redeems the key and pays for copies of the book with its royalty. */
    private static void anotherReaderPays(String key, int copies) {
        // Payments pass, so the direct purchase completes.
        paying(true);
        Application app = RuntimeEnvironment.getApplication();
        // A new account is registered through the account API, so the purchase comes from a reader
        // other than the app's user.
        String account = Journeys.fetch("http://127.0.0.1:18080/basis/account_reg");
        // The account id and token become the query prefix shared by both calls below.
        String reader = "?" + app.getString(R.string.account_id_key) + "=" + Journeys.field(account, "account_id")
                + "&" + app.getString(R.string.user_token_key) + "=" + Journeys.field(account, "user_token");
        // The key's public order info yields the book's print_id.
        String book = Journeys.field(Journeys.fetch(MAGAZINE + app.getString(R.string.api_get_public_order_info) + reader
                + "&" + app.getString(R.string.api_get_public_order_info_public_order_key) + "=" + key), "print_id");
        // The field names for product list entry 0 come from format strings given index 0, and
        // query encodes each pair.
        String page = Journeys.fetch(MAGAZINE + app.getString(R.string.api_purchase) + reader + "&pay=1"
                + "&" + query(app.getString(R.string.api_purchase_productlist_product_id_key, "0"), "PB-A5-N")
                + "&" + query(app.getString(R.string.api_purchase_productlist_id_key, "0"), book)
                + "&" + query(app.getString(R.string.api_purchase_productlist_price_key, "0"), "1200")
                + "&" + query(app.getString(R.string.api_purchase_productlist_qty_key, "0"), String.valueOf(copies))
                + "&" + query(app.getString(R.string.api_purchase_productlist_royalty_id_key, "0"), "R300")
                + "&" + query(app.getString(R.string.api_purchase_productlist_royalty_key, "0"), "300"));
        // The page must contain the Order.complete call; on failure the page itself is the
        // assertion's message.
        assertTrue(page, page.contains("Order.complete()"));
    }

    private static String query(String name, String value) {
        // Name and value are URL-encoded in UTF-8, so reserved characters from the formatted names
        // survive in the query.
        return URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    public void aCreatorAsksForThePaidRoyaltiesAndSeesThePayout() throws Exception {
        // Four copies at 300 yen each earn the creator 1,200 yen.
        anotherReaderPays(shareKey(royaltyBook()), 4);
        MyPageActivity mine = drawer(R.id.nav_mypage, MyPageActivity.class);
        // The creator entry exists in the layout before it is shown, so the wait is on isShown.
        Await.until("the creator menu", () -> mine.findViewById(R.id.mypage_creator_info_container).isShown());
        mine.findViewById(R.id.mypage_creator_info_container).performClick();
        CreatorInfoActivity info = Journeys.next(mine, CreatorInfoActivity.class);
        // Four copies with a royalty of 300 yen each; the stand-in pays out from 1,000 yen.
        TextView remain = info.findViewById(R.id.creator_info_royalty_remain);
        Await.until("the royalties", () -> "1,200円".contentEquals(remain.getText()));
        info.findViewById(R.id.creator_info_royalty_request_button).performClick();
        // The amount typed where the screen's focus is.
        shadowOf(info).setCurrentFocus(info.findViewById(R.id.creator_info_request_before_box));
        // Less than the least payout is refused.
        fill(info, R.id.creator_info_request_before_box, "900");
        // 900 is below the least payout of 1,000, so the alert S4418 shows 1,000 and the 1,200 yen
        // available.
        info.findViewById(R.id.creator_info_request_before_button_0).performClick();
        assertEquals(info.getString(R.string.S4418, "1,000", "1,200"), Screens.alert());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The 1,000 yen request is accepted; after it is confirmed and then completed, 1,200 −
        // 1,000 = 200 yen remains.
        fill(info, R.id.creator_info_request_before_box, "1000");
        info.findViewById(R.id.creator_info_request_before_button_0).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the request", () -> info.findViewById(R.id.creator_info_request_after_container).isShown());
        info.findViewById(R.id.creator_info_request_after_button_0).performClick();
        Await.until("what remains", () -> "200円".contentEquals(remain.getText()));

        // The payout history must list the 1,000 yen request.
        info.findViewById(R.id.creator_info_request_royalty_list_menu).performClick();
        RoyaltyPaymentHistoryActivity payouts = Journeys.next(info, RoyaltyPaymentHistoryActivity.class);
        Await.until("the payout", () -> Screens.shown(payouts).contains("1,000円"));
        Screens.show(payouts, "payouts");
    }

    /** The payment page paid as the screen posts it, and its answer run through the screen's Order bridge. */
    private static void pay(OrderWebViewActivity pay) throws Exception {
        // Payments pass, and the page fetched with pay=1 must contain the complete call, which is
        // replayed on the bridge; the payment screen then finishes.
        paying(true);
        String html = page(pay, "&pay=1");
        assertTrue(html, html.contains("Order.complete()"));
        callOrder(pay, "complete");
        Await.until("the payment", pay::isFinishing);
    }

    /** What the page's script does: a call of the screen's Order bridge. */
    private static void callOrder(OrderWebViewActivity pay, String name, Object... args) throws Exception {
        // The WebView's shadow returns the object registered under the name Order.
        Object bridge = shadowOf((WebView) pay.findViewById(R.id.match_webview_web)).getJavascriptInterface("Order");
        // getMethods lists public methods, inherited ones included; the first one with the name is
        // invoked with args as given, so the arguments must fit its parameters.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Access is forced, since calling a public method through a class that is not
                // public would otherwise fail.
                method.setAccessible(true);
                method.invoke(bridge, args);
                return;
            }
        }
        // Reached only when no public method has the name.
        throw new AssertionError("the bridge has no " + name);
    }

    /** The stand-in's payment services set to pass or, as from its start, to refuse; only the tests do this. */
    private static void paying(boolean pass) {
        // The admin call sends pay as 1 or 0; each test that depends on the outcome sets it before
        // the step that uses it.
        Journeys.admin("payments?pay=" + (pass ? 1 : 0));
    }

    /** The payment page for what the screen posts, with the given form fields added. */
    private static String page(OrderWebViewActivity pay, String form) throws Exception {
        // getPostData is reached by reflection with access forced, so the body is exactly what the
        // screen would post.
        Method body = OrderWebViewActivity.class.getDeclaredMethod("getPostData");
        body.setAccessible(true);
        // The form string is appended as is, so it must begin with & to add fields; an empty
        // string adds nothing.
        HttpURLConnection post = (HttpURLConnection) new URL(MAGAZINE + pay.getString(R.string.api_purchase)).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write((body.invoke(pay) + form).getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an error status, so a failed post ends the test.
        return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void tapWhenShown(Activity screen, String text) {
        // Waits until the text is shown anywhere on the screen, then taps the view that shows it.
        Await.until(text, () -> Screens.shown(screen).contains(text));
        Screens.tap(screen.getWindow().getDecorView(), text);
    }

    /**
     * Sets the text directly on the view, which must be an EditText.
     */
    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void orderPrintsUploadsTheBookIntoTheCart() throws Exception {
        // The book's photo is blue, which the uploaded cover is later checked for at its frame.
        MagazinesTest.bookOf(Color.BLUE);
        CartActivity cart = savedBookInTheCart();
        // The stand-in keeps an uploaded book for seven days.
        String expiry = AsunaroDateUtis.getLocalFormattedDateString(
                new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7)), "yyyy/MM/dd");
        // The expiry is today plus seven days in yyyy/MM/dd, and the cart must show it inside the
        // S3807 text.
        assertTrue(Screens.show(cart, "cart").contains(cart.getString(R.string.S3807, expiry)));
        assertEquals(1, CartDao.getWritable(RuntimeEnvironment.getApplication()).getOrderableCount());
        // The cover as it was uploaded for print, the photo in its frame.
        String book = CartDao.getWritable(RuntimeEnvironment.getApplication()).get().get(0).getPrintBookId();
        // Reads page 0's thumbnail of the uploaded book from the server and checks for blue at the
        // frame.
        try (InputStream in = new URL(MAGAZINE + "thumbnails/" + book + "/0.png").openStream()) {
            assertTrue(MagazinesTest.showsAtTheFrame(BitmapFactory.decodeStream(in), Color.BLUE));
        }
    }
}
