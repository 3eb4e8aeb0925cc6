/*
 * Covers what the home screen does: the splash on first and later starts, version update prompts,
 * its drawer links, deep links through IntentDispatcherActivity, the unread count of news and the
 * rating prompt. Delayed splash work is driven by idling the main looper for set durations, and
 * started activities are read in order with getNextStartedActivity. Server-side state is changed
 * through Journeys, and the offered versions are put back in a finally block so other tests see
 * the default.
 */
package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.InformationAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Information;
import jp.co.lorvevio.android.magazine.activity.ActivateCampaignActivity;
import jp.co.lorvevio.android.magazine.activity.BillingTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.DialogWebViewActivity;
import jp.co.lorvevio.android.magazine.activity.InformationActivity;
import jp.co.lorvevio.android.magazine.activity.IntentDispatcherActivity;
import jp.co.lorvevio.android.magazine.activity.SelectTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.SplashActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.CountUtil;

/** The home screen's jobs: later starts, updates, its links, deep links and the news. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestCase {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Calls the drawer's handler directly and asserts it handled the item, so each select is
     * followed by reading the intent it started.
     */
    private static void select(TopActivity top, int item) {
        NavigationView nav = top.findViewById(R.id.nav_view);
        MenuItem menuItem = nav.getMenu().findItem(item);
        assertTrue(top.onNavigationItemSelected(menuItem));
    }

    @Test
    public void aLaterStartShowsTheSplashThenHome() {
        // The first start shows the guide pager.
        SplashActivity first = Journeys.launch();
        assertNotNull("the first start shows the guide", first.findViewById(R.id.splash_pager));

        // A second splash built from the launcher intent stands for a later start.
        ActivityController<SplashActivity> turned = Robolectric.buildActivity(SplashActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        assertNull("a later start shows no guide", turned.get().findViewById(R.id.splash_pager));
        // the phone turned during the splash: home still opens once
        SplashActivity later = turned.recreate().get();
        // Three seconds of looper time let the splash's delayed start of home run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent home = shadowOf(later).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), home.getComponent().getClassName());
        // Home is started with the splash's default action, which other tests also use to start
        // home directly.
        assertEquals(SplashActivity.ACTION_DEFAULT, home.getAction());
        // A second started intent would mean the recreated splash opened home twice.
        assertNull("home opened twice", shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndAMustUpdateForcesIt() {
        try {
            // The prompt offered for these values must keep its negative button, so the update can
            // be declined.
            Journeys.offerVersions(121, 0);
            SplashActivity splash = Journeys.launch();
            splash.findViewById(R.id.splash_button).performClick();
            Journeys.next(splash, TopActivity.class);
            Await.until("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(context.getString(R.string.S1342), shadowOf(update).getMessage().toString());
            // A visible negative button means the update can be put off.
            assertEquals(View.VISIBLE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

            // With the second value set as well, the update can no longer be declined.
            Journeys.offerVersions(121, 121);
            TopActivity top = Robolectric.buildActivity(TopActivity.class, new Intent(context, TopActivity.class)
                    .setAction(SplashActivity.ACTION_DEFAULT)).setup().get();
            // Waits for a dialog other than the first prompt, as the latest dialog is still the
            // earlier one until the new one shows.
            Await.until("the forced update", () -> ShadowAlertDialog.getLatestAlertDialog() != update);
            AlertDialog must = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(context.getString(R.string.S1343), shadowOf(must).getMessage().toString());
            // The negative button is gone, so the only way on is the update.
            assertEquals(View.GONE, must.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            must.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The positive button opens the Play Store app's package.
            assertEquals("com.android.vending", shadowOf(top).getNextStartedActivity().getPackage());
        } finally {
            // Restores the versions offered by default, even when an assertion above failed.
            Journeys.offerVersions(120, 0);
        }
    }

    @Test
    public void homeOpensTheStartGuideHelpAndTheContactMail() {
        TopActivity top = Journeys.home();
        // Home's first started activity is the start guide in a dialog web view.
        Intent guide = shadowOf(top).getNextStartedActivity();
        assertEquals(DialogWebViewActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(context.getString(R.string.magsinc_jp_start_url), guide.getStringExtra(DialogWebViewActivity.EXTRA_KEY_URL));

        select(top, R.id.nav_help);
        Intent help = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens the help URL in a viewer.
        assertEquals(Uri.parse(context.getString(R.string.magsinc_jp_help_url)), help.getData());

        select(top, R.id.nav_send);
        Intent mail = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(context.getString(R.string.mail_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The contact mail goes to the app's address, and its body carries the OS line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("OS: Android"));
    }

    @Test
    public void deepLinksOpenTheTemplateDownloadAndTheCampaignActivation() {
        Journeys.launch();
        // A download link with template id 104 goes through the splash to the template list and on
        // to its billing screen.
        IntentDispatcherActivity download = Robolectric.buildActivity(IntentDispatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("photobook://download?id=104"))).setup().get();
        SplashActivity splash = Journeys.next(download, SplashActivity.class);
        // Lets the splash's delay pass so it starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SelectTemplateActivity templates = Journeys.next(splash, SelectTemplateActivity.class);
        BillingTemplateActivity billing = Journeys.next(templates, BillingTemplateActivity.class);
        billing.findViewById(R.id.billing_template_billing_dounload).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the template's files", billing::isFinishing);
        // Template 104 must be owned once its download finished.
        assertTrue(TemplatesTest.owned("104"));

        IntentDispatcherActivity activate = Robolectric.buildActivity(IntentDispatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("photobook://activate?clt_id=1&content_id=1"))).setup().get();
        splash = Journeys.next(activate, SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent campaign = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivateCampaignActivity.class.getName(), campaign.getComponent().getClassName());
        // The default of 0 makes a missing content id fail the check.
        assertEquals(1, campaign.getIntExtra(ActivateCampaignActivity.EXTRA_KEY_CONTENT_ID, 0));
    }

    @Test
    public void aNoticeNewSinceTheLastStartIsUnreadUntilItIsOpened() {
        Journeys.launch();
        InformationAccessor accessor = InformationAccessor.getWritable(context);
        // a first start has read the older news
        Await.until("the news, read", () -> !accessor.get().isEmpty() && accessor.getUnreadCount() == 0);
        // Published after the first start read the older news, so it is the only unread notice.
        Journeys.publishNotice("臨時休業のお知らせ", "明日は臨時休業します。");

        Journeys.launch();
        // The next start fetches the news and counts the new notice as unread.
        Await.until("the new notice", () -> accessor.getUnreadCount() == 1);
        // as the news notification opens it
        InformationActivity news = Robolectric.buildActivity(InformationActivity.class,
                new Intent(context, InformationActivity.class)).setup().get();
        ExpandableListView list = news.findViewById(R.id.information_expandable_listview);
        // Every stored notice has a group in the list.
        assertEquals(accessor.get().size(), list.getExpandableListAdapter().getGroupCount());
        Information newest = (Information) list.getExpandableListAdapter().getGroup(0);
        // The newest notice is the first group.
        assertEquals("臨時休業のお知らせ", newest.getTitle());
        // Expanding the group opens the notice, which must mark it read.
        list.expandGroup(0);

        Await.until("the notice is read", () -> accessor.getUnreadCount() == 0);
        List<String> texts = Screens.texts(news.getWindow().getDecorView());
        // The notice's body shows once the group is expanded.
        assertTrue(texts.toString(), texts.contains("明日は臨時休業します。"));
    }

    @Test
    public void theTenthHomeInLaterModeAsksForARatingThatOpensTheStore() {
        // Saves the review state named "later" in the test's name, and a count of 9 so home's own
        // show makes the tenth.
        AppUtil.saveAppReview(context, 2);
        CountUtil.saveShowTopCount(context, 9);
        TopActivity top = Journeys.home();

        Await.until("the rate prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(prompt.getWindow().getDecorView()).contains(context.getString(R.string.S1330)));
        ListView choices = prompt.findViewById(R.id.dialog_list_setting_screen_list);
        // Picks the first choice of the prompt's list.
        choices.performItemClick(null, 0, 0);

        Intent store = shadowOf(top).getNextStartedActivity();
        // Skips activities home started before, such as its start guide, until the store intent is
        // found; null means none was.
        while (store != null && !"com.android.vending".equals(store.getPackage())) {
            store = shadowOf(top).getNextStartedActivity();
        }
        assertNotNull("the store page opens", store);
        // The review state saved after choosing to rate is 1.
        assertEquals(1, AppUtil.getAppReview(context));
    }
}
