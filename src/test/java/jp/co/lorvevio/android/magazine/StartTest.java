/*
 * Walks the app's first launch from an empty account to the home screen and its drawer. The
 * launcher intent builds SplashActivity, and the test waits for the account and the news to reach
 * their stores. It then grants the photos permission, shows the guide and presses its last-page
 * button. next() turns each started intent into the following screen. The home screen is then
 * polled until the campaigns, products, countries, blacklist and banner pictures have synced. Each
 * step relies on the effects of the one before it, so they cannot be reordered.
 */
package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.IntStream;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.InformationAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderCountryAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.magazine.activity.SplashActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;
import jp.co.lorvevio.android.magazine.dao.ClientContentDao;
import jp.co.lorvevio.android.magazine.dao.ColorProfileBlacklistDao;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.util.AppUtil;

/**
 * The start as a user meets it: the launcher screen registers the account and syncs the news,
 * asks for the photos permission, shows the service guide, then the home screen syncs the
 * catalogue from the back end. Run alone, it is the app's start (see the README): it prints what
 * each screen shows and saves a picture of it in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Takes, and so consumes, the next activity started from the given screen. It fails if there
     * is none or if it is another class, then builds the target from that same intent so its
     * extras carry over.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void firstStartRegistersAsksForPhotosGuidesAndOpensHome() {
        // Precondition: the store starts without an account, otherwise the wait for registration
        // below would pass at once.
        assertFalse(UserAccessor.getWritable(context).hasAccount());
        // The launcher intent comes from the package manager, so the first screen is the one the
        // manifest declares for the launcher.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

        Await.until("the account", () -> UserAccessor.getWritable(context).hasAccount());
        Await.until("the news", () -> !InformationAccessor.getWritable(context).get().isEmpty());

        // Index 0 is the first permission of the splash screen's most recent request.
        String permission = shadowOf(splash).getLastRequestedPermission().requestedPermissions[0];
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, permission);
        // No system dialog runs here, so the grant is recorded in the shadow and the answer is
        // then delivered to the splash screen by hand.
        shadowOf(context).grantPermissions(permission);
        splash.onRequestPermissionsResult(0, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
        ViewPager guide = splash.findViewById(R.id.splash_pager);
        // Four guide pages, so index 3 is the last one. The start button is expected to be visible
        // only there.
        assertEquals(4, guide.getAdapter().getCount());
        Screens.show(splash, "1-service-guide");
        guide.setCurrentItem(3);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_button).getVisibility());

        splash.findViewById(R.id.splash_button).performClick();
        // The button must have started TopActivity, which next() builds from that intent.
        TopActivity top = next(splash, TopActivity.class);

        Await.until("the campaigns", () -> {
            try {
                // The DAO may throw before its data has been synced, so an exception counts as
                // "not yet" and the polling goes on.
                return ClientContentDao.getWritable(context).getClientContentById(1, 1) != null;
            } catch (Exception e) {
                return false;
            }
        });
        Await.until("the print products", () -> {
            try {
                // The same reasoning applies here: a failing query means the product sync has not
                // finished.
                return !PrintProductDao.getWritable(context).getAllProductData(true).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        Await.until("the countries", () -> OrderCountryAccessor.getWritable(context).getJapan() != null);
        Await.until("the colour profile blacklist",
                () -> ColorProfileBlacklistDao.getSharedPreferencesColorProfileBlacklist(context) != null);
        // Two conditions at once: the intro JSON file is written, and the indicator has one dot
        // for each of the two banners.
        Await.until("the two banners", () -> new File(AppUtil.getIntroduceJsonFilePath(context)).exists()
                && ((ViewGroup) top.findViewById(R.id.top_indicator)).getChildCount() == 2);
        ViewPager banners = top.findViewById(R.id.top_pager);
        // Volley hands loaded pictures over a moment later, as the clock goes on.
        Await.until("the banners' pictures", () -> {
            // Each poll moves the main looper's clock 100 ms forward, so queued picture deliveries
            // run. Without it the condition could never become true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A banner counts as loaded once its image is a bitmap that differs from the
            // square_img_gray placeholder, and every child page of the pager must pass.
            return banners.getChildCount() > 0 && IntStream.range(0, banners.getChildCount()).allMatch(
                    i -> Screens.loaded(banners.getChildAt(i).findViewById(R.id.top_pager_item_imageview), R.drawable.square_img_gray));
        });

        // The card container must be visible once the sync has finished.
        assertEquals(View.VISIBLE, top.findViewById(R.id.top_content_menu_card_container).getVisibility());
        // the important notice that the back end sent shows above the cards
        assertTrue(Screens.show(top, "2-home").contains("メンテナンスのお知らせ"));
        DrawerLayout drawer = top.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is fully open when the picture is taken.
        drawer.openDrawer(GravityCompat.START, false);
        List<String> menu = Screens.show(top, "3-drawer");
        // The drawer's menu texts must include S1336.
        assertTrue(menu.contains(context.getString(R.string.S1336)));
    }
}
