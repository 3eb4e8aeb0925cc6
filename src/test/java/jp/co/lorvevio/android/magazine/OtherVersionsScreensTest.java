package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.co.lorvevio.android.magazine.activity.PointGuidanceActivity;
import jp.co.lorvevio.android.magazine.activity.TestActivity;

/** Screens from other versions that nothing routes to, started directly with the extras they read. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionsScreensTest extends AppTestCase {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void pointGuidanceShowsEachGuideFromItsAttributes() {
        PointGuidanceActivity guide = Robolectric.buildActivity(PointGuidanceActivity.class,
                PointGuidanceActivity.createIntent(context)).setup().get();
        List<String> texts = Screens.show(guide, "point-guidance");
        assertTrue(texts.containsAll(List.of("ブックを作る", "例：はじめてブックを作ったとき",
                "友達があなたの招待コードを入力すると、ポイントがもらえます。")));
    }

    @Test
    public void theTestScreenOpens() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class, TestActivity.createIntent(context)).setup().get();
        assertFalse(test.isFinishing());
    }
}
