package jp.co.lorvevio.android.magazine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.InformationAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.magazine.activity.SplashActivity;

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
}
