package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.magazine.activity.BrowseMagazineActivity;
import jp.co.lorvevio.android.magazine.activity.BrowseTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.SelectMagazineActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;

/** Magazine jobs: create, list, view and edit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazinesTest extends AppTestCase {

    private final Application context = RuntimeEnvironment.getApplication();

    /** A blank book made from the free template's preview (advanced create). */
    static BrowseMagazineActivity blankBook() {
        BrowseTemplateActivity browse = TemplatesTest.preview(TemplatesTest.withTheFreeTemplate());
        Screens.tap(browse.getWindow().getDecorView(), browse.getString(R.string.S0403));
        Screens.tap(browse.getWindow().getDecorView(), "1ページずつ作る");
        Screens.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        BrowseMagazineActivity book = Journeys.next(browse, BrowseMagazineActivity.class);
        ViewPager pages = book.findViewById(R.id.magazine_pager);
        Await.until("the book's pages", () -> pages.getAdapter() != null && pages.getChildCount() > 0);
        return book;
    }

    @Test
    public void advancedCreateSavesABlankBookAndOpensIt() {
        BrowseMagazineActivity book = blankBook();
        Screens.show(book, "blank-book");
    }

    @Test
    public void myMagazinesListTheSavedBook() {
        blankBook();
        String label = DateFormat.getDateInstance().format(new Date());
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.findViewById(R.id.top_content_menu_1_card).performClick();
        SelectMagazineActivity mine = Journeys.next(top, SelectMagazineActivity.class);
        Await.until("the saved book", () -> Screens.texts(mine.getWindow().getDecorView()).contains(label));
        Screens.show(mine, "my-magazines");
    }
}
