/*
 * Turns books made in the app into PDF e-books: paying with points, paying in yen without a store,
 * opening and sharing the PDF, refusal for lack of space and a free campaign book. ebookOf opens a
 * book's bookbinding menu and takes its second item to reach the e-book billing screen. buy,
 * agreeToPoints and made answer the dialogs strictly in order, each waiting for an exact alert
 * text before answering, so a change in the order or wording of those prompts breaks the flow.
 * Results are checked against EbookDao's stored list and Journeys.points().
 */
package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.lorvevio.android.magazine.activity.ActivateCampaignActivity;
import jp.co.lorvevio.android.magazine.activity.BillingEbookActivity;
import jp.co.lorvevio.android.magazine.activity.BillingTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.BrowseMagazineActivity;
import jp.co.lorvevio.android.magazine.activity.BrowseTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.CampaignSelectTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.PurchasedEbookListActivity;
import jp.co.lorvevio.android.magazine.dao.EbookDao;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** E-books: a magazine bought as a PDF, opened and shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EbooksTest extends AppTestCase {

    /** A book made in the app, taken from its menu to the e-book screen. */
    static BillingEbookActivity ebookOfABook() {
        // The blank book has pages without photos, which is why buy answers that warning first.
        return ebookOf(MagazinesTest.blankBook());
    }

    private static BillingEbookActivity ebookOf(BrowseMagazineActivity book) {
        // Fires the menu item through the shadow, without showing the options menu.
        shadowOf(book).clickMenuItem(R.id.action_bookbinding_magazine);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = menu.findViewById(R.id.match_listview_list);
        // Clicks the second row (index, position and id all 1); the row must already be laid out
        // for getChildAt to find it.
        items.performItemClick(items.getChildAt(1), 1, 1);
        // Confirms the chosen item, after which the billing screen is started.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        return Journeys.next(book, BillingEbookActivity.class);
    }

    /** A tap on one of the screen's buttons, going on with the pages the blank book leaves without photos. */
    private static void buy(BillingEbookActivity billing, int button) {
        billing.findViewById(button).performClick();
        // The alert is matched by its start, since it may go on with more text; both null and
        // other alerts keep the wait going.
        Await.until("the pages without photos", () -> Screens.alert() != null && Screens.alert().startsWith("写真が入っていないページがあります"));
        // Each of the two questions is answered with the negative button, and the flow only goes
        // on once the second one has shown.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        Await.until("the second question", () -> billing.getString(R.string.S2518).equals(Screens.alert()));
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
    }

    /** The payment with the e-book's 500 points, agreed to. */
    private static void agreeToPoints(BillingEbookActivity billing) {
        buy(billing, R.id.billing_ebook_button_1);
        // After the questions, the screen asks to confirm the price formatted as 500 points.
        Await.until("the price in points", () -> billing.getString(R.string.S2521, "500").equals(Screens.alert()));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The e-book made; the list of bought e-books that its dialog opens. */
    private static PurchasedEbookListActivity made(BillingEbookActivity billing) {
        // The S2516 alert marks the e-book as made; its positive button opens the bought list.
        Await.until("the e-book made", () -> billing.getString(R.string.S2516).equals(Screens.alert()));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        PurchasedEbookListActivity bought = Journeys.next(billing, PurchasedEbookListActivity.class);
        // Waits until the list screen is shown and a row with its open action exists, so later
        // clicks find it.
        Await.until("the e-book", () -> Screens.shown(bought) != null && bought.findViewById(R.id.purchased_ebook_list_item_action_open) != null);
        return bought;
    }

    @Test
    public void buyABookAsAPdfWithPoints() throws Exception {
        BillingEbookActivity billing = ebookOfABook();
        // The screen shows the price in points before any payment is tried.
        Await.until("the price", () -> Screens.shown(billing).contains("500 ptで購入"));
        // A new account has no points yet.
        agreeToPoints(billing);
        // With no points the payment ends in the S2520 toast and nothing is made.
        Await.until("the shortage", () -> billing.getString(R.string.S2520).equals(Screens.toast()));

        // The sign-up grant gives exactly the 500 points the e-book costs.
        Journeys.grant(GivenPoints.SIGNUP);
        agreeToPoints(billing);
        PurchasedEbookListActivity bought = made(billing);
        // A zero balance shows the full 500 points were taken.
        assertEquals(0, Journeys.points());
        // One stored e-book, as the first attempt made none.
        assertEquals(1, EbookDao.getWritable(RuntimeEnvironment.getApplication()).get().size());
        Screens.show(bought, "ebooks");
    }

    @Test
    public void withoutAStoreAPaymentInYenEndsUnpaid() throws Exception {
        BillingEbookActivity billing = ebookOfABook();
        // The yen price label is awaited before the yen button is pressed.
        Await.until("the price", () -> Screens.shown(billing).contains("500円で購入"));
        buy(billing, R.id.billing_ebook_button);
        // Without a billing store the S2512 alert shows and the payment does not go through.
        Await.until("no store", () -> billing.getString(R.string.S2512).equals(Screens.alert()));
        // No e-book is stored for an unpaid purchase.
        assertEquals(0, EbookDao.getWritable(RuntimeEnvironment.getApplication()).get().size());
    }

    @Test
    public void openAndShareABoughtPdf() throws Exception {
        // The blue photo is what the cover check below looks for.
        BillingEbookActivity billing = ebookOf(MagazinesTest.bookOf(Color.BLUE));
        Journeys.grant(GivenPoints.SIGNUP);
        agreeToPoints(billing);
        PurchasedEbookListActivity bought = made(billing);
        bought.findViewById(R.id.purchased_ebook_list_item_action_open).performClick();
        Intent open = shadowOf(bought).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The PDF the app's PdfWriter wrote: one page for each of the book's eight pages.
        String pdf;
        try (InputStream in = bought.getContentResolver().openInputStream(open.getData())) {
            // ISO-8859-1 maps each byte to one char and back, so the bytes cut out below survive
            // the string round trip unchanged.
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        assertTrue(pdf.startsWith("%PDF"));
        // The lookahead skips "/Pages"; split with limit -1 keeps trailing empty parts, so parts
        // minus one is the number of matches.
        assertEquals(8, pdf.split("/Type /Page\\b(?!s)", -1).length - 1);
        // The cover's image, a JPEG stream, shows the photo in its frame.
        int start = pdf.indexOf("\u00ff\u00d8\u00ff");
        // Takes the bytes from that start up to the next "endstream" and decodes them as an image.
        byte[] cover = pdf.substring(start, pdf.indexOf("endstream", start)).getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(MagazinesTest.showsAtTheFrame(BitmapFactory.decodeByteArray(cover, 0, cover.length), Color.BLUE));

        bought.findViewById(R.id.purchased_ebook_list_item_action_share).performClick();
        Intent share = shadowOf(bought).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing must hand over the same URI that opening used.
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tooLittleSpaceForAPdfEndsTheScreen() {
        BrowseMagazineActivity book = MagazinesTest.blankBook();
        // 40 KB left, where the app asks for 100 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        BillingEbookActivity billing = ebookOf(book);
        // The low space is checked as the billing screen opens, before any button is pressed.
        Await.until("the refusal", () -> billing.getString(R.string.S2517).equals(Screens.alert()));
    }

    @Test
    public void aCampaignBookIsAFreePdf() throws Exception {
        Journeys.home();
        Application app = RuntimeEnvironment.getApplication();
        // Client id 1 and content id 1 are the campaign the test server answers for.
        Intent link = new Intent(app, ActivateCampaignActivity.class)
                .putExtra(ActivateCampaignActivity.EXTRA_KEY_CLIENT_ID, 1)
                .putExtra(ActivateCampaignActivity.EXTRA_KEY_CONTENT_ID, 1);
        ActivateCampaignActivity activate = Robolectric.buildActivity(ActivateCampaignActivity.class, link).setup().get();
        Await.until("the campaign", () -> Screens.shown(activate).contains(app.getString(R.string.S5301)));
        // Taps the view showing the S5301 text, which opens the campaign's template choice.
        Screens.tap(activate.getWindow().getDecorView(), app.getString(R.string.S5301));
        CampaignSelectTemplateActivity templates = Journeys.next(activate, CampaignSelectTemplateActivity.class);
        GridView grid = templates.findViewById(R.id.campaign_select_template_contents);
        Await.until("its templates", () -> Screens.shown(templates) != null && grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        BillingTemplateActivity download = Journeys.next(templates, BillingTemplateActivity.class);
        download.findViewById(R.id.billing_template_billing_dounload).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the template's files", download::isFinishing);
        // Hands the download screen's result back to the template list so it reloads its
        // templates.
        Journeys.result(templates, download);
        Await.until("the downloaded template", () -> Screens.shown(templates) != null && grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        BrowseTemplateActivity browse = Journeys.next(templates, BrowseTemplateActivity.class);
        ListView pages = browse.findViewById(R.id.browse_template_listview);
        Await.until("the pages", () -> pages.getAdapter() != null && pages.getChildCount() > 0);
        // Taps the S0403 text, then the "make one page at a time" choice, and confirms the dialog
        // that follows.
        Screens.tap(browse.getWindow().getDecorView(), browse.getString(R.string.S0403));
        Screens.tap(browse.getWindow().getDecorView(), "1ページずつ作る");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        BrowseMagazineActivity book = Journeys.next(browse, BrowseMagazineActivity.class);
        BillingEbookActivity billing = ebookOf(book);
        // The campaign book offers the e-book for free, shown as the S2522 text.
        Await.until("the free e-book", () -> Screens.shown(billing).contains(billing.getString(R.string.S2522)));
        // The free button still goes through the two questions about pages without photos.
        buy(billing, R.id.billing_ebook_button_2);
        made(billing);
        // The free purchase stores one e-book like a paid one.
        assertEquals(1, EbookDao.getWritable(app).get().size());
    }
}
