package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.magazine.activity.CartActivity;
import jp.co.lorvevio.android.magazine.activity.OrderUploadActivity;
import jp.co.lorvevio.android.magazine.activity.PrintPreviewActivity;
import jp.co.lorvevio.android.magazine.activity.SelectMagazineActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;
import jp.co.lorvevio.android.magazine.dao.CartDao;

/** Print orders: upload, cart, checkout, payment, history, re-orders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersTest extends AppTestCase {

    /** A book made in the app, uploaded for printing from Top's order card; the cart is shown. */
    static CartActivity bookInTheCart() {
        MagazinesTest.blankBook();
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.findViewById(R.id.top_content_menu_2_card).performClick();
        SelectMagazineActivity mine = Journeys.next(top, SelectMagazineActivity.class);
        Await.until("the saved book", () -> mine.findViewById(R.id.select_magazine_item_cover) != null);
        mine.findViewById(R.id.select_magazine_item_cover).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);

        PrintPreviewActivity preview = Journeys.next(mine, PrintPreviewActivity.class);
        ListView pages = preview.findViewById(R.id.print_preview_listview_list);
        Await.until("the preview", () -> pages.getAdapter() != null);
        Screens.show(preview, "print-preview");
        Screens.tap(pages, preview.getString(R.string.S3606));

        OrderUploadActivity upload = Journeys.next(preview, OrderUploadActivity.class);
        View screen = upload.getWindow().getDecorView();
        Await.until("the print types", () -> Screens.texts(screen).contains("中綴じ"));
        Screens.tap(screen, "中綴じ");
        ShadowLooper.idleMainLooper();
        Screens.tap(screen, upload.getString(R.string.quality_normal));
        ShadowLooper.idleMainLooper();
        Screens.tap(screen, "A5");
        ShadowLooper.idleMainLooper();
        // The blank book has no photos: the order goes on only once that is accepted.
        Screens.tap(screen, "このまま注文する");
        upload.findViewById(R.id.order_upload_upload_button).performClick();
        Await.until("the upload", () -> Screens.texts(screen).contains(upload.getString(R.string.S3059)));
        Screens.tap(screen, "次へ");
        CartActivity cart = Journeys.next(upload, CartActivity.class);
        ShadowLooper.idleMainLooper();
        return cart;
    }

    @Test
    public void orderPrintsUploadsTheBookIntoTheCart() throws Exception {
        CartActivity cart = bookInTheCart();
        // The stand-in keeps an uploaded book for seven days.
        String expiry = AsunaroDateUtis.getLocalFormattedDateString(
                new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7)), "yyyy/MM/dd");
        assertTrue(Screens.show(cart, "cart").contains(cart.getString(R.string.S3807, expiry)));
        assertEquals(1, CartDao.getWritable(RuntimeEnvironment.getApplication()).getOrderableCount());
    }
}
