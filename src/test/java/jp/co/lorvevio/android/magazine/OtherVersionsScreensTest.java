/*
 * Starts three activities directly through their own createIntent factories, under Robolectric
 * with native graphics, and checks what each one shows or does. The point guide's visible texts
 * are collected and saved as a picture. The share screen gets the magazine carried by a blank book
 * from MagazinesTest, and then its Facebook and Twitter buttons are pressed until each one's error
 * alert appears. The test screen only has to open without closing itself.
 */
package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ImageView;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import jp.co.lorvevio.android.magazine.activity.BrowseMagazineActivity;
import jp.co.lorvevio.android.magazine.activity.PointGuidanceActivity;
import jp.co.lorvevio.android.magazine.activity.SnsShareActivity;
import jp.co.lorvevio.android.magazine.activity.TestActivity;
import jp.co.lorvevio.android.magazine.vo.Magazine;

/** Screens from other versions that nothing routes to, started directly with the extras they read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherVersionsScreensTest extends AppTestCase {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void pointGuidanceShowsEachGuideFromItsAttributes() {
        // setup() takes the activity through create, start and resume, so the layout exists before
        // its texts are read.
        PointGuidanceActivity guide = Robolectric.buildActivity(PointGuidanceActivity.class,
                PointGuidanceActivity.createIntent(context)).setup().get();
        // Lays the screen out at 720x1280, prints its texts, saves point-guidance.png under
        // target/screens and returns the texts that are asserted below.
        List<String> texts = Screens.show(guide, "point-guidance");
        assertTrue(texts.containsAll(List.of("ブックを作る", "例：はじめてブックを作ったとき",
                "友達があなたの招待コードを入力すると、ポイントがもらえます。")));
    }

    @Test
    public void snsShareMakesTheShareImageOfABookPage() {
        // Registers the Facebook SDK's init provider under the authority
        // "<package>.FacebookInitProvider", as an installed app would have it, before the share
        // screen is built.
        Robolectric.setupContentProvider(FacebookInitProvider.class, context.getPackageName() + ".FacebookInitProvider");
        BrowseMagazineActivity book = MagazinesTest.blankBook();
        // The magazine is the Serializable extra "extra_key_magazine" of the blank book's intent.
        // It is passed on with null and page 1.
        Magazine magazine = (Magazine) book.getIntent().getSerializableExtra("extra_key_magazine");
        SnsShareActivity share = Robolectric.buildActivity(SnsShareActivity.class,
                SnsShareActivity.createIntent(context, magazine, null, 1)).setup().get();
        ImageView image = share.findViewById(R.id.sns_share_image);
        // The share image is set some time after setup, so the test polls for it instead of
        // checking right away.
        Await.until("the share image", () -> image.getDrawable() != null);
        Screens.show(share, "sns-share");
        // No Facebook app nor Twitter answers here: each call ends in the screen's own error handling.
        share.findViewById(R.id.sns_share_facebook_post).performClick();
        // Screens.alert() is null while no alert is shown, and calling equals on the expected
        // string turns that into false rather than an exception.
        Await.until("Facebook's refusal", () -> share.getString(R.string.S2147).equals(Screens.alert()));
        share.findViewById(R.id.sns_share_twitter_login).performClick();
        // Only the latest alert is read, so this passes once the newest dialog carries ErrMsg.
        Await.until("Twitter's failure", () -> share.getString(R.string.ErrMsg).equals(Screens.alert()));
    }

    @Test
    public void theTestScreenOpens() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class, TestActivity.createIntent(context)).setup().get();
        // The check passes only if the screen did not finish itself during setup.
        assertFalse(test.isFinishing());
    }
}
