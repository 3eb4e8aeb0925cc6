/*
 * Drives the account and settings flows through the real screens under Robolectric: settings
 * pages, the licence list online and offline, promotions, invitations, sign-up, sign-in,
 * withdrawal and creator registration. Each test reaches its screen through Journeys helpers and
 * waits with Await.until, which idles the main looper until a condition holds. The sign-up and
 * sign-in pages are never rendered: runPage fetches the page the WebView last loaded, pulls out
 * the argument of its Account.complete call and invokes the WebView's "Account" JavaScript
 * interface by reflection. creator() chains sign-up, the first creator step, the mailed code and
 * the final step, and is static and not private so other tests in the package can call it.
 */
package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.magazine.activity.AccountWebViewActivity;
import jp.co.lorvevio.android.magazine.activity.AnnounceInviteActivity;
import jp.co.lorvevio.android.magazine.activity.MyPageActivity;

import jp.co.lorvevio.android.magazine.activity.CouponActivity;
import jp.co.lorvevio.android.magazine.activity.CreatorInfoActivity;
import jp.co.lorvevio.android.magazine.activity.CreatorMainRegistActivity;
import jp.co.lorvevio.android.magazine.activity.CreatorRegistActivity;
import jp.co.lorvevio.android.magazine.activity.LicenseInformationActivity;
import jp.co.lorvevio.android.magazine.activity.PromotionActivity;
import jp.co.lorvevio.android.magazine.activity.SettingActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;
import jp.co.lorvevio.android.magazine.activity.WebViewActivity;
import jp.co.lorvevio.android.magazine.util.AppUtil;

/** Account and settings jobs from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountAndSettingsTest extends AppTestCase {

    /**
     * The Robolectric application, used for resource strings, the connectivity service and the
     * UserAccessor and AppUtil lookups.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Opens home and selects the drawer's nav_us item by calling the activity's handler directly
     * instead of tapping, then returns the SettingActivity that the selection started.
     */
    private static SettingActivity settings() {
        TopActivity top = Journeys.home();
        NavigationView nav = top.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(R.id.nav_us);
        // The handler returns true only when it handled the item, so a menu change that drops this
        // item fails here.
        assertTrue(top.onNavigationItemSelected(item));
        return Journeys.next(top, SettingActivity.class);
    }

    /** Taps the settings row that shows the given text. */
    private static void choose(SettingActivity settings, int text) {
        // Rows are matched by their text, not their position, so reordering the settings list does
        // not break the tests.
        ListView list = settings.findViewById(R.id.setting_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row for each index, so rows outside
            // the visible area are checked as well.
            if (Screens.texts(list.getAdapter().getView(i, null, list)).contains(settings.getString(text))) {
                // The click goes through the ListView's shadow so the list's item click listener
                // runs as if the row were tapped.
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Reached only when no row shows the text; the message names the missing label.
        throw new AssertionError(settings.getString(text) + " is not listed");
    }

    @Test
    public void settingsOpenTheirPagesAndTheContactMail() {
        SettingActivity settings = settings();
        Screens.show(settings, "settings");
        // The terms row must open the web page screen with the agreement URL under the
        // "url_to_load" extra.
        choose(settings, R.string.S1006);
        WebViewActivity page = Journeys.next(settings, WebViewActivity.class);
        assertEquals(settings.getString(R.string.agreement_url), page.getIntent().getStringExtra("url_to_load"));

        choose(settings, R.string.S1010);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        // The prefix check accepts any send action (SEND, SENDTO or SEND_MULTIPLE); the action
        // itself is the failure message.
        assertTrue(mail.getAction(), mail.getAction().startsWith("android.intent.action.SEND"));
    }

    @Test
    public void theLicenceListComesFromTheStandInThenFromItsSavedCopy() {
        SettingActivity settings = settings();
        choose(settings, R.string.S1018);
        LicenseInformationActivity online = Journeys.next(settings, LicenseInformationActivity.class);
        ListView licences = online.findViewById(R.id.license_information_list);
        // The adapter is null until the list has loaded, so both the adapter and a non-zero count
        // are awaited.
        Await.until("the licences", () -> licences.getAdapter() != null && licences.getAdapter().getCount() > 0);
        // Kept so the offline screen can be compared against the same number of entries.
        int count = licences.getAdapter().getCount();

        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the second screen has to fall
        // back to what the first load stored.
        shadowOf(network).setActiveNetworkInfo(null);
        choose(settings, R.string.S1018);
        LicenseInformationActivity offline = Journeys.next(settings, LicenseInformationActivity.class);
        ListView saved = offline.findViewById(R.id.license_information_list);
        // Equality with the online count, not just a non-empty list, shows the saved copy is
        // complete.
        Await.until("the saved licences", () -> saved.getAdapter() != null && saved.getAdapter().getCount() == count);
    }

    @Test
    public void promotionsShowThePointsAndCouponsThatLeadToTheCouponList() {
        TopActivity top = Journeys.home();
        // Points are granted before the promotions screen opens, so its label can be expected to
        // read the 500 sign-up points.
        Journeys.grant(GivenPoints.SIGNUP);
        top.findViewById(R.id.top_content_menu_special_card).performClick();
        PromotionActivity promotions = Journeys.next(top, PromotionActivity.class);
        TextView coupons = promotions.findViewById(R.id.promotion_coupon_label);
        TextView points = promotions.findViewById(R.id.promotion_point_label);
        // contentEquals compares the formatted string with the label's CharSequence without
        // converting it; the coupon label only has to be non-empty.
        Await.until("the coupons and points", () -> coupons.getText().length() > 0
                && promotions.getString(R.string.S4901, "500").contentEquals(points.getText()));
        Screens.show(promotions, "promotions");
        // Tapping the coupon container must lead to the coupon list.
        promotions.findViewById(R.id.promotion_coupon_container).performClick();
        CouponActivity list = Journeys.next(promotions, CouponActivity.class);
        Screens.show(list, "coupons");
    }

    /** What the page's script does: runs the bridge call that the stand-in's page holds. */
    private static void runPage(WebView view) throws Exception {
        // An empty form means the page's URL is fetched as the WebView last loaded it.
        runPage(view, "");
    }

    /** The page sent with the form fields the user filled in, and its script run. */
    private static void runPage(WebView view, String form) throws Exception {
        // The form text is appended to the URL as is, so callers pass it starting with "&", as the
        // sign-in test does.
        String html = Journeys.fetch(shadowOf(view).getLastLoadedUrl() + form);
        // The greedy group takes everything from the first "Account.complete('" to the last "')"
        // on that line; "." does not cross a newline.
        Matcher call = Pattern.compile("Account\\.complete\\('(.*)'\\)").matcher(html);
        // On failure the fetched page itself is the message.
        assertTrue(html, call.find());
        Object bridge = shadowOf(view).getJavascriptInterface("Account");
        Method complete = bridge.getClass().getMethod("complete", String.class);
        // Lets the reflective call succeed even when the bridge's class is not public.
        complete.setAccessible(true);
        // The captured text still holds the page's escaped quotes, which are turned back into
        // plain quotes before the call.
        complete.invoke(bridge, call.group(1).replace("\\'", "'"));
    }

    private static MyPageActivity myPage() {
        TopActivity top = Journeys.home();
        NavigationView nav = top.findViewById(R.id.nav_view);
        assertTrue(top.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_mypage)));
        MyPageActivity mine = Journeys.next(top, MyPageActivity.class);
        // The sign-up view only appears once my page has shown its account, so later lookups on
        // this screen find their views.
        Await.until("the account", () -> mine.findViewById(R.id.un_registered_information_signup) != null);
        return mine;
    }

    @Test
    public void inviteFriendsSharesTheInvitationCode() {
        MyPageActivity mine = myPage();
        // The code shown on my page is kept to check it reaches the share text.
        String code = ((TextView) mine.findViewById(R.id.un_registered_profile_code_string)).getText().toString();
        mine.findViewById(R.id.un_registered_invite_button).performClick();
        AnnounceInviteActivity invite = Journeys.next(mine, AnnounceInviteActivity.class);
        Await.until("the invitation", () -> invite.findViewById(R.id.invite_announce_invite_button) != null);
        invite.findViewById(R.id.invite_announce_invite_button).performClick();
        Intent share = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must contain the same invitation code.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));

        // the phone turned: one invitation still shows, not two
        AnnounceInviteActivity turned = Robolectric.buildActivity(AnnounceInviteActivity.class, invite.getIntent())
                .setup().recreate().get();
        // After recreate the container must hold one child; a fragment added again on recreation
        // would make it two.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.match_fragment_fragment)).getChildCount());
    }

    @Test
    public void signUpOnMyPageGrantsTheSignUpPoints() throws Exception {
        MyPageActivity mine = myPage();
        Screens.show(mine, "my-page");
        mine.findViewById(R.id.un_registered_information_signup).performClick();
        AccountWebViewActivity signUp = Journeys.next(mine, AccountWebViewActivity.class);
        // Completes sign-up with no form fields, as the page's script would.
        runPage(signUp.findViewById(R.id.match_webview_web));
        Await.until("the signed-up account", signUp::isFinishing);
        assertTrue(UserAccessor.getWritable(context).getUser().isLoggedIn());
        // The points arrive after the account is made, so they are awaited rather than read once.
        Await.until("the sign-up points", () -> Journeys.points() == 500);
    }

    @Test
    public void signInWithTheAddressOfAnAccountMadeOnAnotherPhone() throws Exception {
        // The server's account_reg answer creates a separate account, as another phone would.
        String other = Journeys.fetch("http://127.0.0.1:18080/basis/account_reg");
        String id = Journeys.field(other, "account_id");
        // That account is signed up with its own id and token, and the answer gives the email it
        // was registered with.
        String signedUp = Journeys.fetch("http://127.0.0.1:18080/basis/" + context.getString(R.string.web_account_sign_up)
                + "?account_id=" + id + "&user_token=" + Journeys.field(other, "user_token"));

        MyPageActivity mine = myPage();
        mine.findViewById(R.id.un_registered_information_signin).performClick();
        AccountWebViewActivity signIn = Journeys.next(mine, AccountWebViewActivity.class);
        // Signing in here sends that email as a form field of the sign-in page.
        runPage(signIn.findViewById(R.id.match_webview_web), "&email=" + Journeys.field(signedUp, "email"));
        Await.until("the signed-in account", signIn::isFinishing);
        // The account on this phone must now carry the other account's id.
        assertEquals(id, UserAccessor.getWritable(context).getUser().getAccount().getAccountId());
    }

    @Test
    public void afterWithdrawingHomeRefusesToStart() {
        MyPageActivity mine = myPage();
        mine.findViewById(R.id.mypage_unregist_button).performClick();
        // The first positive answer confirms the withdrawal question.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the farewell", () -> mine.getString(R.string.S1535).equals(Screens.alert()));
        // The second positive answer closes the farewell alert.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);

        // The flag is saved asynchronously, so it is awaited before home is started again.
        Await.until("the withdrawal", () -> AppUtil.getUserUnregisteredFlag(context));
        // A fresh home screen, which must read the saved flag and show the S1352 alert instead of
        // starting.
        Robolectric.buildActivity(TopActivity.class).setup();
        Await.until("the refusal", () -> mine.getString(R.string.S1352).equals(Screens.alert()));
    }

    /** Enters an invitation code in my page's privilege dialog. */
    private static void enterInvitation(MyPageActivity mine, String code) {
        mine.findViewById(R.id.un_registered_privilege_button).performClick();
        // The latest dialog is taken to be the privilege dialog the click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mypage_privilege_dialog_input)).setText(code);
        // Submits the code through the dialog's positive button.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aFriendsInvitationCodeGrantsPointsAndOnesOwnIsRefused() throws Exception {
        String friend = Journeys.fetch("http://127.0.0.1:18080/basis/account_reg");
        // Finds the friend's invitation id in the JSON answer by the key name from resources; only
        // word characters are captured.
        Matcher code = Pattern.compile("\"" + context.getString(R.string.webapi_account_info_invitation_id_key)
                + "\"\\s*:\\s*\"(\\w+)\"").matcher(friend);
        assertTrue(friend, code.find());
        MyPageActivity mine = myPage();
        String own = ((TextView) mine.findViewById(R.id.un_registered_profile_code_string)).getText().toString();

        // One's own code must be refused with the S1505 alert.
        enterInvitation(mine, own);
        Await.until("the refusal", () -> mine.getString(R.string.S1505).equals(Screens.alert()));

        enterInvitation(mine, code.group(1));
        // The friend's code must bring the balance to 400 points.
        Await.until("the invitation points", () -> Journeys.points() == 400);
    }

    /** Signs up on my page and registers as a creator in Japan, with the code the stand-in mails. */
    static MyPageActivity creator() throws Exception {
        MyPageActivity mine = myPage();
        mine.findViewById(R.id.un_registered_information_signup).performClick();
        AccountWebViewActivity signUp = Journeys.next(mine, AccountWebViewActivity.class);
        runPage(signUp.findViewById(R.id.match_webview_web));
        Await.until("the signed-up account", signUp::isFinishing);
        // Hands the finished sign-up back to my page as RESULT_OK so it refreshes; the next wait
        // expects the creator invitation to show.
        shadowOf(mine).receiveResult(signUp.getIntent(), Activity.RESULT_OK, null);
        Await.until("the creator invitation", () -> mine.findViewById(R.id.mypage_let_be_creator_container).isShown());
        mine.findViewById(R.id.mypage_let_be_creator_button).performClick();
        CreatorRegistActivity regist = Journeys.next(mine, CreatorRegistActivity.class);
        regist.findViewById(R.id.creator_regist_root_button_0).performClick();
        // The form is built after the first choice, so its view is awaited before text is entered.
        Await.until("the form", () -> regist.findViewById(R.id.creator_regist_input_name) != null);
        ((EditText) regist.findViewById(R.id.creator_regist_input_name)).setText("山田花子");
        ((EditText) regist.findViewById(R.id.creator_regist_input_email_0)).setText("hanako@example.com");
        ((EditText) regist.findViewById(R.id.creator_regist_input_email_1)).setText("hanako@example.com");
        // Going on from the form leads to a confirmation step whose button is awaited next.
        regist.findViewById(R.id.creator_regist_input_next).performClick();
        Await.until("the confirmation", () -> regist.findViewById(R.id.creator_regist_confirm_next) != null);
        regist.findViewById(R.id.creator_regist_confirm_next).performClick();
        // The first step is done only once its finish container is visible.
        Await.until("the first registration", () -> regist.findViewById(R.id.creator_regist_root_finish_container).getVisibility() == View.VISIBLE);
        regist.findViewById(R.id.creator_regist_root_finish_button_0).performClick();
        Await.until("the end of the first step", regist::isFinishing);
        // My page gets the registration screen's own result code and intent, as it would when that
        // screen returned.
        shadowOf(mine).receiveResult(regist.getIntent(), shadowOf(regist).getResultCode(), shadowOf(regist).getResultIntent());

        // the code comes by mail
        String mail = Journeys.admin("outbox");
        // Matches every mail body that is made only of digits.
        Matcher code = Pattern.compile("\"body\"\\s*:\\s*\"(\\d+)\"").matcher(mail);
        String last = null;
        // Keeps the last match in the text, so earlier code mails in the outbox are passed over.
        while (code.find()) {
            last = code.group(1);
        }
        String mailed = last;
        // Fails with the whole outbox as message when no code mail was found.
        assertNotNull(mail, mailed);
        // My page shows the pending registration only after it took the first step's result.
        Await.until("the pending registration", () -> mine.findViewById(R.id.mypage_registing_creator_container).isShown());
        mine.findViewById(R.id.mypage_registing_creator_button).performClick();
        CreatorMainRegistActivity finalRegist = Journeys.next(mine, CreatorMainRegistActivity.class);
        ((EditText) finalRegist.findViewById(R.id.creator_main_regist_root_box)).setText(mailed);
        // Submits the mailed code on the final registration screen.
        finalRegist.findViewById(R.id.creator_main_regist_root_button_0).performClick();
        Await.until("the final registration", () -> finalRegist.findViewById(R.id.creator_main_regist_finish_container).isShown());
        // The stored user must now be a creator before my page is told the step succeeded.
        assertTrue(UserAccessor.getWritable(RuntimeEnvironment.getApplication()).getUser().isCreator());
        // RESULT_OK lets my page switch to its creator menu, which callers wait for.
        shadowOf(mine).receiveResult(finalRegist.getIntent(), Activity.RESULT_OK, null);
        return mine;
    }

    @Test
    public void registerAsACreatorWithTheMailedCodeThenSeeTheCreatorInfo() throws Exception {
        MyPageActivity mine = creator();
        // The creator info entry is awaited because my page shows it only after taking the final
        // result.
        Await.until("the creator menu", () -> mine.findViewById(R.id.mypage_creator_info_container).isShown());
        mine.findViewById(R.id.mypage_creator_info_container).performClick();
        CreatorInfoActivity info = Journeys.next(mine, CreatorInfoActivity.class);
        // The info screen must show the name entered during registration.
        Await.until("the creator", () -> "山田花子".contentEquals(((TextView) info.findViewById(R.id.creator_info_creator_name)).getText()));
        Screens.show(info, "creator-info");
    }
}
