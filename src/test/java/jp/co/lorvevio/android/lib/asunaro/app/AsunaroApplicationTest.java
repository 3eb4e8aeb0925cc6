/*
 * Robolectric creates the application before the test method runs, so the test only inspects the
 * state that onCreate left behind. It checks the static instance, the request queue, both
 * analytics objects, and an endpoint built by ServerUriFactory whose expected value ends with its
 * two arguments joined by slashes.
 */
package jp.co.lorvevio.android.lib.asunaro.app;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.lorvevio.android.lib.asunaro.http.volley.RequestQueueHolder;

/** The Application starts: Volley queue, trackers, Firebase and the server-root map. */
@RunWith(RobolectricTestRunner.class)
public class AsunaroApplicationTest extends AppTestCase {

    @Test
    public void onCreateBuildsTheQueueTrackersAndServerRootMap() throws Exception {
        // The cast holds only if the manifest's application class is AsunaroApplication or a
        // subclass of it.
        AsunaroApplication app = (AsunaroApplication) RuntimeEnvironment.getApplication();

        // assertSame checks identity: the static instance must be the very object Robolectric
        // created.
        assertSame(app, AsunaroApplication.getInstance());
        assertNotNull(RequestQueueHolder.getRequestQueue());
        assertNotNull(AsunaroApplication.getDefaultTracker());
        // Firebase analytics and the default tracker are only checked for being non-null.
        assertNotNull(AsunaroApplication.getFirebaseAnalytics());

        // the map comes from default_server_root_uri on a fresh install, on update()'s thread
        assertEquals("http://127.0.0.1:18080/basis/account_reg",
                ServerUriFactory.getString("basis", "account_reg"));
    }
}
