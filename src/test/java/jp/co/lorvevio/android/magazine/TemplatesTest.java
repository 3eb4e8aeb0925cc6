/*
 * Drives the template journeys from home: choosing, getting for free, paying with points or
 * through the store, previewing, replacing a page, deleting, restoring purchases and campaigns.
 * Helpers chain together: productType presses the create card and one header row, Journeys.next
 * picks up each started screen, and photobookTemplates waits for the synced catalogue. owning
 * downloads the free template and feeds the billing result back into the list; myItem and preview
 * build on that owned item. Ownership is read from disk with owned(). The tests pair ids "101",
 * "102" and "103" with the templates priced 無料, 100 pt and 240円.
 */
package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Order;
import jp.co.lorvevio.android.magazine.activity.ActivateCampaignActivity;
import jp.co.lorvevio.android.magazine.activity.BillingTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.CampaignSelectTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.BrowseMagazineActivity;
import jp.co.lorvevio.android.magazine.activity.BrowseTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.ReplaceTemplatePagesActivity;
import jp.co.lorvevio.android.magazine.activity.SimpleCreateActivity;
import jp.co.lorvevio.android.magazine.activity.SelectFourfaceCategoryActivity;
import jp.co.lorvevio.android.magazine.activity.SelectProductTypeActivity;
import jp.co.lorvevio.android.magazine.activity.SelectTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;
import jp.co.lorvevio.android.magazine.util.AppUtil;

/** Template jobs: choose, get or buy, preview, campaigns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatesTest extends AppTestCase {

    private final Application context = RuntimeEnvironment.getApplication();

    /** Home, the create card, then the product type in the given header row. */
    private static Activity productType(int header) {
        // Each call goes through Journeys.home() to reach the home screen first.
        return productType(Journeys.home(), header);
    }

    private static Activity productType(TopActivity top, int header) {
        // Card 0 on home is the one whose click starts SelectProductTypeActivity, as the next line
        // requires.
        top.findViewById(R.id.top_content_menu_0_card).performClick();
        SelectProductTypeActivity types = Journeys.next(top, SelectProductTypeActivity.class);
        ListView list = types.findViewById(R.id.match_listview_list);
        // getView builds the row freshly with no recycled view, so this works before the list is
        // laid out. The row's container is then clicked. The header index selects the product: 0
        // photobooks, 1 board categories, 2 mini albums, 3 calendars, 4 photo panels, 5 mug
        // categories.
        list.getAdapter().getView(header, null, list).findViewById(R.id.select_product_type_item_container).performClick();
        return types;
    }

    private static SelectTemplateActivity photobookTemplates() {
        SelectTemplateActivity select = Journeys.next(productType(0), SelectTemplateActivity.class);
        // "ベーシック" appears only once the catalogue has synced.
        Await.until("the catalogue", () -> shows(select, "ベーシック"));
        return select;
    }

    private static boolean shows(Activity activity, String text) {
        // Reads the visible texts without laying the screen out, so rows a list has not yet made
        // are not seen. miniAlbums and owning call Screens.shown for that reason.
        return Screens.texts(activity.getWindow().getDecorView()).contains(text);
    }



    /** From the template list, the purchase screen of the template with the given price label. */
    private static BillingTemplateActivity billing(SelectTemplateActivity select, String priceLabel) {
        // tap climbs from the text to the nearest clickable view or list row, which here is the
        // template with that price.
        Screens.tap(select.getWindow().getDecorView(), priceLabel);
        return Journeys.next(select, BillingTemplateActivity.class);
    }

    /** Gets the free template and comes back to the list, which syncs again. */
    static SelectTemplateActivity withTheFreeTemplate() {
        return owning(photobookTemplates());
    }

    /** The list after the free template shown in it is downloaded. */
    static SelectTemplateActivity owning(SelectTemplateActivity select) {
        // The download is confirmed through the question's positive button. Billing finishing
        // marks the end of the download.
        BillingTemplateActivity billing = billing(select, "無料");
        billing.findViewById(R.id.billing_template_billing_dounload).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the template's files", () -> billing.isFinishing());
        // The list started billing for a result, which Robolectric does not route back. The result
        // is therefore delivered by hand as RESULT_OK with no data, and the list syncs again.
        Intent asked = shadowOf(select).getNextStartedActivityForResult().intent;
        shadowOf(select).receiveResult(asked, Activity.RESULT_OK, null);
        // Screens.shown always returns a list, so the first clause only lays the screen out,
        // making the grid create its children before myItem counts them.
        Await.until("my items", () -> Screens.shown(select) != null && myItem(select) != null);
        return select;
    }

    /** The first template in the tab shown after a download (my items; all of them for boards), or null while none shows. */
    static View myItem(SelectTemplateActivity select) {
        ViewGroup grid = select.findViewById(R.id.fragment_templates_grid_grid);
        // Photobook-style lists use fragment_templates_grid_grid, while boards use
        // fragment_templates_fourface_grid. Whichever is present is used.
        grid = grid != null ? grid : select.findViewById(R.id.fragment_templates_fourface_grid);
        return grid == null || grid.getChildCount() == 0 ? null : grid.getChildAt(0);
    }

    /** The preview of the owned free template, its pages shown. */
    static BrowseTemplateActivity preview(SelectTemplateActivity select) {
        // Precondition: a downloaded item is shown (see owning), since myItem returns null
        // otherwise.
        myItem(select).performClick();
        BrowseTemplateActivity browse = Journeys.next(select, BrowseTemplateActivity.class);
        ListView pages = browse.findViewById(R.id.browse_template_listview);
        // Pages count as shown once the list has an adapter and at least one row has been made.
        Await.until("the pages", () -> pages.getAdapter() != null && pages.getChildCount() > 0);
        return browse;
    }

    /** Whether the template's files are saved on the phone. */
    static boolean owned(String templateId) {
        // A template is owned when a directory named after its id exists in the app's template
        // save folder.
        return new File(AppUtil.getSaveTemplateDirPath(RuntimeEnvironment.getApplication()).getPath(), templateId).isDirectory();
    }

    @Test
    public void chooseAProductTypeAndATemplate() {
        SelectTemplateActivity select = photobookTemplates();
        // The start guide's overlay, shown on the first visit, closed with a tap.
        select.findViewById(R.id.select_templates_guide_container).performClick();
        // The texts must include the tab names and all three price labels, 無料, 100 pt and 240円.
        List<String> texts = Screens.show(select, "templates");
        assertTrue(texts.containsAll(List.of("マイアイテム", "新着", "カテゴリ", "おすすめ", "無料", "100 pt", "240円")));

        // "もっと見る" opens a dialog listing the category's templates. The wait reads that dialog's
        // own window, not the activity.
        Screens.tap(select.getWindow().getDecorView(), "もっと見る");
        Await.until("the category's templates", () -> ShadowDialog.getLatestDialog() != null
                && Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(List.of("無料", "100 pt", "240円")));
    }

    @Test
    public void premiumBoardsAreChosenByCategory() {
        SelectTemplateActivity boards = boards();
        // Boards count as listed once a 無料 price label is visible.
        Await.until("the boards", () -> shows(boards, "無料"));
    }

    @Test
    public void nextYearsCalendarGoesStraightToTheWaysToCreate() {
        // Row 3 holds the calendars. The free one is downloaded and its preview opened before
        // tapping S0404.
        SelectTemplateActivity calendars = Journeys.next(productType(3), SelectTemplateActivity.class);
        Await.until("the calendars", () -> shows(calendars, "無料"));
        BrowseTemplateActivity browse = preview(owning(calendars));
        Screens.tap(browse.getWindow().getDecorView(), browse.getString(R.string.S0404));
        // A past year's calendar would first ask (S0251), the ways to create hidden until answered.
        assertEquals(View.VISIBLE, browse.findViewById(R.id.browse_template_select_view).getVisibility());
    }

    @Test
    public void everyOtherProductTypeOffersItsTemplates() {
        // Row 4 goes straight to a template list, while row 5 first goes through a category screen
        // where "マグカップ" is tapped.
        SelectTemplateActivity panels = Journeys.next(productType(4), SelectTemplateActivity.class);
        Await.until("the photo panels", () -> shows(panels, "無料"));
        SelectFourfaceCategoryActivity categories = Journeys.next(productType(5), SelectFourfaceCategoryActivity.class);
        Await.until("the mugs' category", () -> shows(categories, "マグカップ"));
        Screens.tap(categories.getWindow().getDecorView(), "マグカップ");
        SelectTemplateActivity mugs = Journeys.next(categories, SelectTemplateActivity.class);
        Await.until("the mugs", () -> shows(mugs, "無料"));
    }

    /** The mini albums (2L size). */
    static SelectTemplateActivity miniAlbums() {
        SelectTemplateActivity select = Journeys.next(productType(2), SelectTemplateActivity.class);
        // Uses shown() rather than texts(), so the grid lays out and makes its rows before 無料 is
        // looked for.
        Await.until("the mini albums", () -> Screens.shown(select).contains("無料"));
        return select;
    }

    /** The premium boards of the board category. */
    static SelectTemplateActivity boards() {
        Activity types = productType(1);
        // Row 1 leads to a category list. Tapping "ボード" there opens the boards' template list.
        SelectFourfaceCategoryActivity categories = Journeys.next(types, SelectFourfaceCategoryActivity.class);
        Await.until("the categories", () -> shows(categories, "ボード"));
        Screens.tap(categories.getWindow().getDecorView(), "ボード");
        return Journeys.next(categories, SelectTemplateActivity.class);
    }

    @Test
    public void getAFreeTemplate() {
        SelectTemplateActivity select = photobookTemplates();
        BillingTemplateActivity billing = billing(select, "無料");
        Screens.show(billing, "billing-free");
        billing.findViewById(R.id.billing_template_billing_dounload).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the template's files", () -> billing.isFinishing());
        // The billing screen finishes with RESULT_OK and the files for id 101 are on disk.
        assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
        assertTrue(owned("101"));
    }

    @Test
    public void payByPointsOrHearOfTheShortage() {
        SelectTemplateActivity select = photobookTemplates();
        BillingTemplateActivity billing = billing(select, "100 pt");
        // With no points yet, the purchase is refused with the S1120 toast and nothing is saved
        // for 102.
        billing.findViewById(R.id.billing_template_billing_point).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the shortage", () -> context.getString(R.string.S1120).equals(Screens.toast()));
        assertTrue(!owned("102"));

        // The signup grant gives 500 points. After the 100 pt template is bought, 500 - 100 leaves
        // the 400 checked below.
        assertEquals(500, Journeys.grant(GivenPoints.SIGNUP));
        billing.findViewById(R.id.billing_template_billing_point).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the template's files", () -> billing.isFinishing());
        assertTrue(owned("102"));
        assertEquals(400, Journeys.points());
        String used = context.getString(R.string.S1119, "100");
        // The "points used" message sits in a toast with its own view, so every shown toast is
        // searched, not only the latest one.
        assertTrue("the points used, told", shadowOf(context).getShownToasts().stream()
                .anyMatch(toast -> toast.getView() != null && Screens.texts(toast.getView()).contains(used)));
    }

    @Test
    public void aPlayPurchaseWithNoStoreEndsUnpaid() {
        SelectTemplateActivity select = photobookTemplates();
        BillingTemplateActivity billing = billing(select, "240円");
        billing.findViewById(R.id.billing_template_billing_money).performClick();
        // No store answers under Robolectric, so the purchase ends in an alert whose message must
        // be S1125, and nothing is saved for 103.
        Await.until("the store's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.S1125), Screens.alert());
        assertTrue(!owned("103"));
    }

    @Test
    public void previewATemplateAndChooseHowToCreate() {
        BrowseTemplateActivity browse = preview(withTheFreeTemplate());
        ListView pages = browse.findViewById(R.id.browse_template_listview);
        // Five rows: the cover, three spreads and the back cover.
        assertEquals("cover, three spreads, back cover", 5, pages.getAdapter().getCount());
        Screens.show(browse, "template-preview");

        // S0403 opens the ways to create. The bulk way asks a question first, and once it is
        // confirmed SimpleCreateActivity starts.
        Screens.tap(browse.getWindow().getDecorView(), context.getString(R.string.S0403));
        Screens.tap(browse.getWindow().getDecorView(), "写真をまとめて入れる");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Journeys.next(browse, SimpleCreateActivity.class);
        // Journeys.next consumed the first started intent, so the page-by-page choice is checked
        // against the next start, BrowseMagazineActivity.
        Screens.tap(browse.getWindow().getDecorView(), context.getString(R.string.S0403));
        Screens.tap(browse.getWindow().getDecorView(), "1ページずつ作る");
        Journeys.next(browse, BrowseMagazineActivity.class);
    }

    @Test
    public void replaceATemplatePage() {
        BrowseTemplateActivity browse = preview(withTheFreeTemplate());
        ListView pages = browse.findViewById(R.id.browse_template_listview);
        // Row 1 is the first spread, and its replace button opens the layouts for it.
        pages.getChildAt(1).findViewById(R.id.temp_area_01_replace).performClick();
        ReplaceTemplatePagesActivity replace = Journeys.next(browse, ReplaceTemplatePagesActivity.class);
        ViewGroup layouts = replace.findViewById(R.id.selected_pictures_container);
        // The wait needs more than one layout so that index 1, the second layout, exists to be
        // picked.
        Await.until("the page layouts", () -> layouts.getChildCount() > 1);
        Screens.show(replace, "replace-pages");
        layouts.getChildAt(1).findViewById(R.id.replace_template_pages_item_img).performClick();
        replace.findViewById(R.id.replace_template_pages_button).performClick();
        // After confirming, the screen finishes with RESULT_OK.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the replaced page", replace::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(replace).getResultCode());
    }

    @Test
    public void deleteADownloadedTemplate() {
        SelectTemplateActivity select = withTheFreeTemplate();
        // A long press opens a menu dialog, and item 1 is the delete entry that the question then
        // confirms.
        myItem(select).performLongClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.match_listview_list);
        shadowOf(menu).performItemClick(1);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // Deletion is reported in a plain toast, so ShadowToast's text of the latest toast is
        // compared with S3315.
        Await.until("the deletion", () -> context.getString(R.string.S3315).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!owned("101"));
    }

    @Test
    public void restorePurchasesFromTheHistory() {
        TopActivity top = Journeys.home();
        Journeys.grant(GivenPoints.SIGNUP);
        boolean[] bought = new boolean[1];
        // Buys "tpl_102" with points through OrderAccessor directly, away from the list. Only
        // onSuccessful sets the flag, so a shortage or a failure leaves the wait below to time
        // out.
        OrderAccessor.getWritable(context).subscribe(Order.payByPoint("tpl_102", 1L), new OrderAccessor.SubscribeEventListener() {
            @Override
            public void onSuccessful() {
                bought[0] = true;
            }

            @Override
            public void onPointShortaged() {
            }

            @Override
            public void onFailed() {
            }
        });
        Await.until("the purchase elsewhere", () -> bought[0]);
        SelectTemplateActivity select = Journeys.next(productType(top, 0), SelectTemplateActivity.class);
        Await.until("the catalogue", () -> shows(select, "ベーシック"));
        // The list marks the template bought elsewhere with S3328.
        assertTrue("bought elsewhere", shows(select, context.getString(R.string.S3328)));

        // The restore menu item asks a question first. Once it is confirmed, the store's answer
        // under Robolectric is the S3332 alert.
        shadowOf(select).clickMenuItem(R.id.action_purchased_sync);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the store's answer", () -> context.getString(R.string.S3332).equals(Screens.alert()));
    }

    /** The campaign screen as the deep link's dispatch opens it. */
    private ActivateCampaignActivity campaign(int contentId) {
        // Reaches home first so that the app's state exists. The campaign screen is then started
        // with client id 1 and the given content id, as a deep link would start it.
        Journeys.home();
        Intent link = new Intent(context, ActivateCampaignActivity.class)
                .putExtra(ActivateCampaignActivity.EXTRA_KEY_CLIENT_ID, 1)
                .putExtra(ActivateCampaignActivity.EXTRA_KEY_CONTENT_ID, contentId);
        return Robolectric.buildActivity(ActivateCampaignActivity.class, link).setup().get();
    }

    @Test
    public void activateACampaignAndListItsTemplates() {
        // Content 1 is an active campaign: its S5301 button leads to a grid of its templates.
        ActivateCampaignActivity activate = campaign(1);
        Await.until("the campaign", () -> shows(activate, context.getString(R.string.S5301)));
        Screens.tap(activate.getWindow().getDecorView(), context.getString(R.string.S5301));
        CampaignSelectTemplateActivity templates = Journeys.next(activate, CampaignSelectTemplateActivity.class);
        GridView grid = templates.findViewById(R.id.campaign_select_template_contents);
        Await.until("its templates", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        Screens.show(templates, "campaign-templates");
    }

    @Test
    public void anEndedCampaignOnlyLeadsHome() {
        // Content 2 has ended: its S5302 button only starts the home screen.
        ActivateCampaignActivity activate = campaign(2);
        Await.until("the campaign", () -> shows(activate, context.getString(R.string.S5302)));
        Screens.tap(activate.getWindow().getDecorView(), context.getString(R.string.S5302));
        Journeys.next(activate, TopActivity.class);
    }
}
