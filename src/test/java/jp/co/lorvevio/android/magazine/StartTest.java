package jp.co.lorvevio.android.magazine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.InformationAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderCountryAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.magazine.activity.SplashActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;
import jp.co.lorvevio.android.magazine.dao.ClientContentDao;
import jp.co.lorvevio.android.magazine.dao.ColorProfileBlacklistDao;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.util.AppUtil;

/** The launcher screen registers the account with the back end and syncs the news. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void splashRegistersTheAccountAndSyncsTheNews() {
        assertFalse(UserAccessor.getWritable(context).hasAccount());

        Robolectric.buildActivity(SplashActivity.class).setup();

        Await.until("the account", () -> UserAccessor.getWritable(context).hasAccount());
        Await.until("the news", () -> !InformationAccessor.getWritable(context).get().isEmpty());
        assertTrue(InformationAccessor.getWritable(context).getUnreadCount() > 0);
    }

    @Test
    public void homeSyncsCampaignsProductsCountriesBlacklistAndBanners() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Await.until("the account", () -> UserAccessor.getWritable(context).hasAccount());

        Robolectric.buildActivity(TopActivity.class, new Intent(context, TopActivity.class).setAction("action_default")).setup();

        Await.until("the campaigns", () -> {
            try {
                return ClientContentDao.getWritable(context).getClientContentById(1, 1) != null;
            } catch (Exception e) {
                return false;
            }
        });
        Await.until("the print products", () -> {
            try {
                return !PrintProductDao.getWritable(context).getAllProductData(true).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        Await.until("the countries", () -> OrderCountryAccessor.getWritable(context).getJapan() != null);
        Await.until("the colour profile blacklist",
                () -> ColorProfileBlacklistDao.getSharedPreferencesColorProfileBlacklist(context) != null);
        Await.until("the banners", () -> new File(AppUtil.getIntroduceJsonFilePath(context)).exists());
    }
}
