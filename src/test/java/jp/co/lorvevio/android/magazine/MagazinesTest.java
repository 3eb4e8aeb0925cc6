/*
 * Robolectric tests that drive the app screen by screen as a user would (tapping views, answering
 * dialogs, feeding touch events), then read the saved book back through MagazineInfo and assert on
 * what was stored. Screens started along the way are fetched with Journeys.next, and when a screen
 * ends with a result, Journeys.result must hand that result to its starter before the starter's
 * next step is checked. Shared routes are built up in layers: pick and pickShown select grid
 * pictures, material goes through a material screen, and quickCreate with decide, blankBook and
 * bookOf each end on an opened BrowseMagazineActivity. Native graphics mode lets showsAtTheFrame
 * sample real pixels from a saved page image.
 */
package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import jp.co.lorvevio.android.magazine.activity.AlbumActivity;
import jp.co.lorvevio.android.magazine.activity.AutoLayoutActivity;
import jp.co.lorvevio.android.magazine.activity.BrowseMagazineActivity;
import jp.co.lorvevio.android.magazine.activity.FourfacebookCreateActivity;
import jp.co.lorvevio.android.magazine.activity.SelectTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.MaterialActivity;
import jp.co.lorvevio.android.magazine.activity.SimpleCreateActivity;
import jp.co.lorvevio.android.magazine.activity.BrowseTemplateActivity;
import jp.co.lorvevio.android.magazine.activity.ColorPickerActivity;
import jp.co.lorvevio.android.magazine.colorpicker.ColorPickerDialog;
import jp.co.lorvevio.android.magazine.activity.EditActivity;
import jp.co.lorvevio.android.magazine.activity.EditAlbumActivity;
import jp.co.lorvevio.android.magazine.activity.EditMaterialActivity;
import jp.co.lorvevio.android.magazine.activity.EditTextActivity;
import jp.co.lorvevio.android.magazine.activity.SelectMagazineActivity;
import jp.co.lorvevio.android.magazine.activity.TopActivity;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.vo.Font;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.MagazineText;
import jp.co.lorvevio.android.magazine.view.EditView;

/** Magazine jobs: create, list, view and edit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazinesTest extends AppTestCase {

    /**
     * Set when the instance is built, which JUnit does once per test method, so it is the
     * application of the running test; used to read saved books and to query the media store.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** The first photos of the camera folder picked in the album screen. */
    private static void pick(Activity album, int count) {
        // The DCIM folder is listed only because Journeys.photos put files under DCIM/Camera, so a
        // test that calls pick must add its photos before opening the album.
        Await.until("the folders", () -> Screens.shown(album).contains("DCIM"));
        Screens.tap(album.getWindow().getDecorView(), "DCIM");
        pickShown(album, count);
    }

    /** The first pictures of the grid shown (photos or materials) picked, once each is taken. */
    private static void pickShown(Activity screen, int count) {
        // A GridView makes child views only for the cells it lays out, so count must fit within
        // the cells that are shown at once.
        Await.until("the pictures", () -> Screens.shown(screen) != null
                && screen.findViewById(R.id.fragment_albums_images_grid) != null
                && ((GridView) screen.findViewById(R.id.fragment_albums_images_grid)).getChildCount() >= count);
        GridView pictures = screen.findViewById(R.id.fragment_albums_images_grid);
        for (int i = 0; i < count; i++) {
            // Position and id are both i, and child i matches position i only while the grid is
            // scrolled to the top.
            pictures.performItemClick(pictures.getChildAt(i), i, i);
        }
        TextView picked = screen.findViewById(R.id.album_count);
        // The trailing " /" keeps one count from matching a longer one: for count 1 the text "12 /
        // 20" fails, while "1 / 20" passes.
        Await.until("the picked pictures", () -> picked.getText().toString().startsWith(count + " /"));
    }

    /** From an album screen, the stand-in's first material picked and handed back to the screen that asked. */
    private static void material(Activity from, Activity album, Class<? extends Activity> materialScreen) {
        // Tapping the materials entry makes the album screen set a result, and forwarding it makes
        // the starter open the material screen; that is why result comes before next.
        Await.until("the folders", () -> Screens.shown(album).contains("素材"));
        Screens.tap(album.getWindow().getDecorView(), "素材");
        Journeys.result(from, album);
        // Journeys.next looks among the screens started by from, so the material screen is
        // expected to be started by the screen that asked, not by the album.
        Activity materials = Journeys.next(from, materialScreen);
        pickShown(materials, 1);
        // Confirming sets the material screen's result, which the next line hands back so the
        // asking screen places the material.
        materials.findViewById(R.id.album_ok_button).performClick();
        Journeys.result(from, materials);
    }

    /** Quick create chosen on the free template's preview. */
    private static SimpleCreateActivity quickCreate() {
        // Opens the free template's preview, taps the create button, chooses the quick option by
        // its label and confirms the dialog that follows before the quick-create screen starts.
        BrowseTemplateActivity browse = TemplatesTest.preview(TemplatesTest.withTheFreeTemplate());
        Screens.tap(browse.getWindow().getDecorView(), browse.getString(R.string.S0403));
        Screens.tap(browse.getWindow().getDecorView(), "写真をまとめて入れる");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        return Journeys.next(browse, SimpleCreateActivity.class);
    }

    /** Quick create's book made and opened. */
    private static BrowseMagazineActivity decide(SimpleCreateActivity simple) {
        // Deciding also asks for confirmation; only after the positive answer does the browse
        // screen start.
        simple.findViewById(R.id.simple_decide_button).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        return Journeys.next(simple, BrowseMagazineActivity.class);
    }

    /** A blank book made from the free template's preview (advanced create). */
    static BrowseMagazineActivity blankBook() {
        // The same route as quickCreate, except that the other option label is tapped, so the book
        // is saved with no photos.
        BrowseTemplateActivity browse = TemplatesTest.preview(TemplatesTest.withTheFreeTemplate());
        Screens.tap(browse.getWindow().getDecorView(), browse.getString(R.string.S0403));
        Screens.tap(browse.getWindow().getDecorView(), "1ページずつ作る");
        Screens.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        BrowseMagazineActivity book = Journeys.next(browse, BrowseMagazineActivity.class);
        ViewPager pages = book.findViewById(R.id.magazine_pager);
        // Callers read pages straight from the ViewPager, so this waits for the adapter and at
        // least one page view.
        Await.until("the book's pages", () -> pages.getAdapter() != null && pages.getChildCount() > 0);
        return book;
    }

    /** A book quick-created from photos of the given colours, opened. */
    static BrowseMagazineActivity bookOf(int... colors) {
        // The photos go in first so that the album screen lists the DCIM folder; one photo is made
        // per colour.
        Journeys.photos(colors);
        SimpleCreateActivity simple = quickCreate();
        simple.findViewById(R.id.simple_pic_button).performClick();

        AlbumActivity album = Journeys.next(simple, AlbumActivity.class);
        // Picks as many photos as colours were given, so bookOf(RED, GREEN) places two.
        pick(album, colors.length);
        album.findViewById(R.id.album_ok_button).performClick();
        Journeys.result(simple, album);

        BrowseMagazineActivity book = decide(simple);
        ViewPager pages = book.findViewById(R.id.magazine_pager);
        // Returns only once the pager has an adapter and a page view, as blankBook does.
        Await.until("the book's pages", () -> pages.getAdapter() != null && pages.getChildCount() > 0);
        return book;
    }

    /**
     * Whether a page's image shows the colour at its picture frame's centre: the stand-in's frames
     * all hold the middle of the page, 230 of its 594 points down.
     */
    static boolean showsAtTheFrame(Bitmap page, int color) {
        // Samples the horizontal centre at 230/594 of the height: a 594-pixel-high image is read
        // at row 230, a 1188-high one at row 460. Multiplying before dividing keeps the fraction
        // exact. Each channel may differ by up to 39 because the source photos are JPEG at quality
        // 90; pure blue read as (10, 5, 230) still passes.
        int shown = page.getPixel(page.getWidth() / 2, page.getHeight() * 230 / 594);
        return Math.abs(Color.red(shown) - Color.red(color)) < 40 && Math.abs(Color.green(shown) - Color.green(color)) < 40
                && Math.abs(Color.blue(shown) - Color.blue(color)) < 40;
    }

    @Test
    public void quickCreateFillsTheTemplateWithPickedPhotos() throws Exception {
        BrowseMagazineActivity book = bookOf(Color.RED, Color.GREEN, Color.BLUE);
        ((ViewPager) book.findViewById(R.id.magazine_pager)).setCurrentItem(1);
        // Moves the pager from the cover (item 0) to the first inner page before the screen is
        // captured.
        Screens.show(book, "quick-book");
        // The count is read from storage, not from views, so it does not depend on which page is
        // on screen.
        assertEquals(3, photosIn(book));
    }

    @Test
    public void quickCreateWithAMaterialFromTheStandIn() throws Exception {
        SimpleCreateActivity simple = quickCreate();
        simple.findViewById(R.id.simple_pic_button).performClick();
        material(simple, Journeys.next(simple, AlbumActivity.class), MaterialActivity.class);

        BrowseMagazineActivity book = decide(simple);
        // Material frames carry a material id rather than a photo id, so exactly one frame must
        // hold one.
        assertEquals(1, framesWith(book, picture -> picture.getMaterialId() != null));
    }

    @Test
    public void createAPremiumBoard() throws Exception {
        // Four photos, one for each frame of the board.
        Journeys.photos(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        SelectTemplateActivity boards = TemplatesTest.boards();
        // The board list is read as shown text; the label checked here appears only once the
        // boards have loaded.
        Await.until("the boards", () -> Screens.shown(boards).contains("無料"));
        BrowseTemplateActivity browse = TemplatesTest.preview(TemplatesTest.owning(boards));
        Screens.show(browse, "board-preview");
        Screens.tap(browse.getWindow().getDecorView(), "プレミアムボードを作成");
        // The board's title font is downloaded first.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The board editor starts from the preview only after the font dialog has been answered.
        FourfacebookCreateActivity board = Journeys.next(browse, FourfacebookCreateActivity.class);
        board.findViewById(R.id.ff_pic_button).performClick();
        AlbumActivity album = Journeys.next(board, AlbumActivity.class);
        pick(album, 4);
        album.findViewById(R.id.album_ok_button).performClick();
        Journeys.result(board, album);
        Screens.show(board, "board");
        board.findViewById(R.id.ff_decide_button).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        BrowseMagazineActivity made = Journeys.next(board, BrowseMagazineActivity.class);
        Await.until("the board's faces", () -> Screens.shown(made).contains("面の設定"));
        Screens.show(made, "board-made");
        // All four picked photos must be stored in frames of the saved board.
        assertEquals(4, photosIn(made));

        // Editing the board opens the same screen on the saved board.
        Screens.tap(made.getWindow().getDecorView(), "面の設定");
        // The editor is reopened from the made board, and its picture counter must show all four
        // photos restored.
        FourfacebookCreateActivity again = Journeys.next(made, FourfacebookCreateActivity.class);
        assertTrue(Screens.shown(again).contains("4 / 4 枚"));
    }

    /** How many of the saved book's picture frames hold a photo. */
    private int photosIn(BrowseMagazineActivity book) throws Exception {
        // A frame counts as holding a photo when its resource id is set; empty frames and material
        // frames have none.
        return framesWith(book, picture -> picture.getResId() != null);
    }

    /** How many of the saved book's picture frames hold what the test asks for. */
    private int framesWith(BrowseMagazineActivity book, Predicate<MagazinePicture> holds) throws Exception {
        // The book's id comes from the Magazine serialized into the browse screen's intent, so the
        // count reflects what was saved, not what is drawn.
        String id = ((Magazine) book.getIntent().getSerializableExtra("extra_key_magazine")).getId();
        int placed = 0;
        // Every page's frames are tested, cover included; a book with no frames gives 0.
        for (MagazinePage page : new MagazineInfo().getMagazineInfo(context, id, 1F).getAllPage()) {
            for (MagazinePicture picture : page.getPictures()) {
                placed += holds.test(picture) ? 1 : 0;
            }
        }
        return placed;
    }

    @Test
    public void autoLayoutAMiniAlbum() throws Exception {
        Journeys.photos(Color.RED, Color.GREEN, Color.BLUE);
        SelectTemplateActivity albums = TemplatesTest.owning(TemplatesTest.miniAlbums());
        TemplatesTest.myItem(albums).performClick();
        // Tapping the owned album opens a dialog offering layout methods; the container clicked
        // next chooses the automatic one.
        Await.until("the ways to lay out", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_process_list_container).performClick();
        AutoLayoutActivity auto = Journeys.next(albums, AutoLayoutActivity.class);
        // The automatic layout screen opens the album by itself, so the album is found among
        // screens it started.
        AlbumActivity album = Journeys.next(auto, AlbumActivity.class);
        pick(album, 3);
        album.findViewById(R.id.album_ok_button).performClick();
        Journeys.result(auto, album);
        GridView photos = auto.findViewById(R.id.auto_layout_picture_grid);
        // One grid cell per picked photo; all three must be laid out before they are tapped.
        Await.until("the picked photos", () -> Screens.shown(auto) != null && photos.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            // Tapping a photo places it on the book's pages; placements made here must survive the
            // rotation below.
            photos.getChildAt(i).performClick();
        }
        // The phone turned before creating: the photos stay on the pages they were placed on.
        AutoLayoutActivity turned = turned(auto);
        Screens.show(turned, "auto-layout");
        // Taps the create action by its string, then confirms.
        Screens.tap(turned.getWindow().getDecorView(), turned.getString(R.string.S5401));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The cover title's font is downloaded first.
        Await.until("the font question", () -> Screens.alert().startsWith(turned.getString(R.string.S0408, "").trim()));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        BrowseMagazineActivity book = Journeys.next(turned, BrowseMagazineActivity.class);
        Screens.show(book, "auto-book");
        // All three photos must be stored in frames after the rebuilt screen creates the book.
        assertEquals(3, photosIn(book));
    }

    @Test
    public void advancedCreateSavesABlankBookAndOpensIt() {
        BrowseMagazineActivity book = blankBook();
        // Only checks that the route finishes; blankBook already waited for the book's pages.
        Screens.show(book, "blank-book");
    }

    @Test
    public void editAPagePhotoFilterAndBackgroundThenSave() throws Exception {
        Journeys.photos(Color.RED, Color.GREEN);
        BrowseMagazineActivity book = blankBook();
        // The count is taken before editing, so the check at the end sees points awarded for this
        // edit.
        long points = Journeys.points();
        EditActivity edit = edit(book, 1);

        edit.findViewById(R.id.edit_menu_usual_bulk).performClick();
        // The bulk menu in the editor opens the editor's own album screen.
        EditAlbumActivity album = Journeys.next(edit, EditAlbumActivity.class);
        pick(album, 1);
        album.findViewById(R.id.album_ok_button).performClick();
        Journeys.result(edit, album);

        // A double tap on the photo opens its menu; the third filter is Mono.
        EditView page = edit.findViewById(R.id.edit_view);
        // Sprite rectangles are relative to the page view inside EditView, so that child's offsets
        // are added to reach EditView coordinates.
        View bound = page.getChildAt(0);
        RectF photo = page.getPictureSprites().get(0).getRect();
        doubleTap(page, bound.getLeft() + photo.centerX(), bound.getTop() + photo.centerY());
        // Dragging the photo 30 pixels to the right is what the final assertion sees as x
        // differing from the default x.
        drag(page, bound.getLeft() + photo.centerX(), bound.getTop() + photo.centerY(), 30);
        Screens.tap(edit.getWindow().getDecorView(), "フィルター");
        ViewGroup filters = edit.findViewById(R.id.edit_menu_sub_container);
        // Index 2 of the filter row is the one later saved as filter id 2.
        filters.getChildAt(2).performClick();
        Screens.tap(edit.getWindow().getDecorView(), "閉じる");
        // Closing the filter menu and deciding keeps the filter and the moved position before the
        // page is saved.
        Screens.tap(edit.getWindow().getDecorView(), "決定");

        Screens.tap(edit.getWindow().getDecorView(), "背景色");
        ColorPickerActivity colors = Journeys.next(edit, ColorPickerActivity.class);
        // The colour picker screen shows its choice as a dialog, taken as the latest one shown.
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        picker.setNewColor(Color.YELLOW);
        picker.findViewById(R.id.OKbtn).performClick();
        // The picker's result carries the colour back to the editor, which applies it as the page
        // background.
        Journeys.result(edit, colors);
        Screens.tap(edit.getWindow().getDecorView(), "完了");
        // Finishing the editor marks the save; storage is read only after it.
        Await.until("the save", edit::isFinishing);

        String id = ((Magazine) book.getIntent().getSerializableExtra("extra_key_magazine")).getId();
        // Page 1 is the page that was edited; page 0 is the cover.
        MagazinePage saved = new MagazineInfo().getMagazineInfo(context, id, 1F).getPage(1);
        assertEquals(Color.YELLOW, saved.getBackColor());
        assertEquals(Integer.valueOf(2), saved.getPictures()[0].getFilterId());
        assertTrue("the photo moved", saved.getPictures()[0].getX() != saved.getPictures()[0].getDefaultX());
        // Points may be granted after the save, so the total is compared rather than read once.
        Await.until("the creation points", () -> Journeys.points() > points);
    }

    @Test
    public void editAPageWithAMaterial() throws Exception {
        BrowseMagazineActivity book = blankBook();
        EditActivity edit = edit(book, 1);
        edit.findViewById(R.id.edit_menu_usual_bulk).performClick();
        // The same material route as quick create, but through the editor's album and material
        // screens.
        material(edit, Journeys.next(edit, EditAlbumActivity.class), EditMaterialActivity.class);
        Screens.tap(edit.getWindow().getDecorView(), "完了");
        Await.until("the save", edit::isFinishing);

        String id = ((Magazine) book.getIntent().getSerializableExtra("extra_key_magazine")).getId();
        // The first frame of page 1 must now hold a material id.
        assertTrue(new MagazineInfo().getMagazineInfo(context, id, 1F).getPage(1).getPicture(0).getMaterialId() != null);
    }

    @Test
    public void editTheCoverTitleWithAnotherFont() throws Exception {
        BrowseMagazineActivity book = blankBook();
        String id = ((Magazine) book.getIntent().getSerializableExtra("extra_key_magazine")).getId();
        EditActivity edit = edit(book, 0);

        // The title's place on the cover, scaled from the template's 420-point-wide page to the screen.
        EditView page = edit.findViewById(R.id.edit_view);
        View bound = page.getChildAt(0);
        // The title rectangle is stored in template coordinates, read from the saved cover before
        // editing.
        RectF title = new MagazineInfo().getMagazineInfo(context, id, 1F).getPage(0).getText(0).getRect();
        // For a page view 840 pixels wide the scale is 2, so a title centred at (210, 100) is
        // tapped at left + 420, top + 200.
        float scale = bound.getWidth() / 420f;
        doubleTap(page, bound.getLeft() + title.centerX() * scale, bound.getTop() + title.centerY() * scale);
        EditTextActivity text = Journeys.next(edit, EditTextActivity.class);
        EditText box = text.findViewById(R.id.edit_text_box);
        TextView size = text.findViewById(R.id.edit_text_size);
        // The size label is filled once the font list has loaded, which the font choice below
        // needs.
        Await.until("the fonts", () -> size.getText().length() > 0);
        Screens.show(text, "edit-text");
        box.setText("夏の旅");
        // The screen's own focus, which Robolectric's activity does not report by itself.
        shadowOf(text).setCurrentFocus(text.findViewById(R.id.edit_text_input_root));
        text.findViewById(R.id.edit_text_font_container).performClick();
        ListView fonts = text.findViewById(R.id.edit_text_font_list);
        // Every row named DejaVu Serif is clicked; if none is listed, nothing is chosen and the
        // font id assertion fails.
        for (int i = 0; i < fonts.getAdapter().getCount(); i++) {
            if ("DejaVu Serif".equals(((Font) fonts.getAdapter().getItem(i)).getFontName())) {
                fonts.performItemClick(null, i, i);
            }
        }
        // Choosing a font not yet on the device asks to download it.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The list container is hidden once the chosen font is in place.
        Await.until("the font", () -> text.findViewById(R.id.edit_text_font_list_container).getVisibility() == View.GONE);
        text.findViewById(R.id.OKbtn).performClick();
        Journeys.result(edit, text);
        Screens.tap(edit.getWindow().getDecorView(), "完了");
        Await.until("the save", edit::isFinishing);
        MagazineText saved = new MagazineInfo().getMagazineInfo(context, id, 1F).getPage(0).getText(0);
        assertEquals("夏の旅", saved.getText());
        // The saved font id is 2 for the font chosen above.
        assertEquals(2, saved.getFontId());
    }

    @Test
    public void spreadTwoPagesWithOnePhotoAndUndoIt() throws Exception {
        Journeys.photos(Color.RED);
        BrowseMagazineActivity book = blankBook();
        ((ViewPager) book.findViewById(R.id.magazine_pager)).setCurrentItem(1);
        // The spread button is offered for the inner page now shown.
        Await.until("the spread button", () -> Screens.shown(book).contains("見開きにする"));
        Screens.tap(book.getWindow().getDecorView(), "見開きにする");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // Making a spread asks for the one photo that spans both pages.
        AlbumActivity album = Journeys.next(book, AlbumActivity.class);
        pick(album, 1);
        album.findViewById(R.id.album_ok_button).performClick();
        Journeys.result(book, album);
        Await.until("the spread", () -> Screens.shown(book).contains("見開きを戻す"));
        Screens.show(book, "spread");
        String id = ((Magazine) book.getIntent().getSerializableExtra("extra_key_magazine")).getId();
        Magazine saved = new MagazineInfo().getMagazineInfo(context, id, 1F);
        assertTrue(saved.getPage(1).getIsSpreadPage() && saved.getPage(2).getIsSpreadPage());
        // Both halves of the spread must carry the same photo id.
        assertEquals(saved.getPage(1).getPicture(0).getResId(), saved.getPage(2).getPicture(0).getResId());
        // Editing the spread, the phone turned once before the page is laid out and once after:
        // the editor still edits the spread.
        Intent opened = edit(book, 1).getIntent();
        // The first instance is only created, so its state is saved before any layout; the second
        // is built from that early state and then rebuilt again by turned after layout.
        Bundle early = new Bundle();
        Robolectric.buildActivity(EditActivity.class, opened).create().saveInstanceState(early);
        EditActivity spread = turned(Robolectric.buildActivity(EditActivity.class, opened).setup(early).get());
        // The spread's menu is shown only when the rebuilt editor still knows it is editing a
        // spread.
        Await.until("the spread's menu", () -> spread.findViewById(R.id.edit_menu_set_spread).getVisibility() == View.VISIBLE);

        Screens.tap(book.getWindow().getDecorView(), "見開きを戻す");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the pages apart", () -> Screens.shown(book).contains("見開きにする"));
        // After undoing, page 1 must no longer be marked as part of a spread.
        assertTrue(!new MagazineInfo().getMagazineInfo(context, id, 1F).getPage(1).getIsSpreadPage());
    }

    @Test
    public void viewABookShareAndSaveAPageThenDeleteIt() throws Exception {
        BrowseMagazineActivity book = bookOf(Color.BLUE);
        // Points are read before sharing so the award for the share can be seen.
        long points = Journeys.points();
        book.onClickMenu(R.id.browse_magazine_provider_share_page);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Intent[] sent = new Intent[1];
        Await.until("the share", () -> {
            // Each call takes the next started screen off the queue, so screens other than the
            // send intent are skipped.
            ShadowActivity.IntentForResult next = shadowOf(book).getNextStartedActivityForResult();
            sent[0] = next == null ? null : next.intent;
            return next != null && Intent.ACTION_SEND.equals(next.intent.getAction());
        });
        Intent share = sent[0];
        Uri page = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared page image must come from the app's own content provider.
        assertEquals(book.getString(R.string.provider_name), page.getAuthority());
        // Sharing is reported as done, which is what triggers the share points.
        shadowOf(book).receiveResult(share, Activity.RESULT_OK, null);
        Await.until("the share points", () -> Journeys.points() > points);

        book.onClickMenu(R.id.browse_magazine_provider_collage_img);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the saved page", () -> book.getString(R.string.S0242).equals(Screens.toast()));
        // Photos made by Journeys.photos live under DCIM/Camera, so this query counts only images
        // the app saved; exactly one is expected.
        try (Cursor saved = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.RELATIVE_PATH + " NOT LIKE 'DCIM/Camera%'", null, null)) {
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getLong(saved.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
            try (InputStream in = context.getContentResolver().openInputStream(image)) {
                // The saved page must show the blue photo at its frame's centre.
                assertTrue("the photo in its frame", showsAtTheFrame(BitmapFactory.decodeStream(in), Color.BLUE));
            }
        }

        book.onClickMenu(R.id.browse_magazine_provider_delete);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        SelectMagazineActivity mine = Journeys.next(book, SelectMagazineActivity.class);
        // The list has loaded once its sample entry is shown.
        Await.until("the list", () -> Screens.shown(mine).contains("Sample"));
        // A new book is labelled with today's date, as the list test shows, so no such label may
        // remain after deleting.
        assertTrue(!Screens.shown(mine).contains(DateFormat.getDateInstance().format(new Date())));
    }

    @Test
    public void myMagazinesListRenameCopyDeleteAndSort() {
        blankBook();
        // The blank book's default label is today's date in the device's default format.
        String label = DateFormat.getDateInstance().format(new Date());
        // Built directly rather than through Journeys.home, so the home screen starts with the
        // book already saved.
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.findViewById(R.id.top_content_menu_1_card).performClick();
        SelectMagazineActivity mine = Journeys.next(top, SelectMagazineActivity.class);
        View screen = mine.getWindow().getDecorView();
        Await.until("the saved book", () -> Screens.texts(screen).contains(label));

        // Slot mag00 holds the first book listed; the rename menu entry opens a dialog with a text
        // box.
        choose(mine, R.id.mag00, R.string.S0136);
        ((EditText) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class)).setText("Album");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the new label", () -> Screens.texts(screen).contains("Album"));

        // Copying makes a book labelled with a prefix added to the source label.
        choose(mine, R.id.mag00, R.string.S0137);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the copy", () -> Screens.texts(screen).contains("Copy_Album"));
        // The newest first, then by title.
        assertEquals(List.of("Copy_Album", "Album"), labels(mine, 2));
        // The sort menu's second choice orders books by title.
        shadowOf(mine).clickMenuItem(R.id.action_sort_magazine);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // By title, "Album" sorts before "Copy_Album".
        Await.until("the order by title", () -> labels(mine, 2).equals(List.of("Album", "Copy_Album")));

        // After sorting by title the copy is in the second slot, mag01, so that is the one
        // deleted.
        choose(mine, R.id.mag01, R.string.S0138);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Await.until("the copy deleted", () -> !Screens.texts(screen).contains("Copy_Album"));
        Screens.show(mine, "my-magazines");
        assertTrue(Screens.texts(screen).contains("Album"));
    }

    /** The screen as the phone turns it: built again from the state it saved. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T turned(T screen) {
        Bundle state = new Bundle();
        // Saves the screen's state through the instrumentation, as the platform does before a
        // rotation.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        // The new screen has the same class and intent and is set up from the saved state; the
        // cast holds because it is built from screen.getClass().
        return (T) Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state).get();
    }

    /** The editor opened on a page of the book. */
    private static EditActivity edit(BrowseMagazineActivity book, int page) {
        ((ViewPager) book.findViewById(R.id.magazine_pager)).setCurrentItem(page);
        // The edit button is shown once the chosen page is current.
        Await.until("the page " + page, () -> book.findViewById(R.id.browse_magazine_edit_container).getVisibility() == View.VISIBLE);
        book.findViewById(R.id.browse_magazine_edit_container).performClick();
        EditActivity edit = Journeys.next(book, EditActivity.class);
        // The editor is usable only after its page view has a width, that is, after layout.
        Await.until("the page", () -> Screens.shown(edit) != null && edit.findViewById(R.id.edit_view).getWidth() > 0);
        // The window takes focus once the page is laid out, as on a device.
        edit.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        return edit;
    }

    /** Two taps in a row, as a finger gives them. */
    private static void doubleTap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down, up, down, up, 50 milliseconds apart, all sharing one down time: well inside the
        // platform's double-tap timeout.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent touch = MotionEvent.obtain(now, now + i * 50, actions[i], x, y, 0);
            // Events go straight to onTouchEvent, so parent views never see or intercept them.
            view.onTouchEvent(touch);
            touch.recycle();
        }
        // Runs what the gesture posted to the main thread, such as opening a menu, before the
        // caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** A finger moved sideways across the view. */
    private static void drag(View view, float x, float y, float by) {
        long now = SystemClock.uptimeMillis();
        // For by = 30 the finger passes x, x + 15, x + 30 and lifts at x + 30; y stays the same.
        float[] xs = {x, x + by / 2, x + by, x + by};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Times start a second after now, so this drag is not read as part of a double tap
            // just before it.
            MotionEvent touch = MotionEvent.obtain(now, now + 1000 + i * 50, actions[i], xs[i], y, 0);
            view.onTouchEvent(touch);
            touch.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Picks an entry of a book's menu. */
    private static void choose(SelectMagazineActivity mine, int slot, int entry) {
        ViewGroup book = mine.findViewById(slot);
        book.findViewById(R.id.select_magazine_item_menu).performClick();
        // The book's menu is a popup window, taken as the latest one the application shows.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView entries = (ListView) find(menu.getContentView(), ListView.class);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Menu rows are matched against the entry's string; every matching row is clicked.
            if (mine.getString(entry).equals(entries.getAdapter().getItem(i))) {
                entries.performItemClick(null, i, i);
            }
        }
    }

    /** The labels of the first books shown. */
    private static List<String> labels(SelectMagazineActivity mine, int count) {
        // Slot ids are looked up by name, so only mag00 to mag09 can be read.
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            ViewGroup book = mine.findViewById(mine.getResources().getIdentifier("mag0" + i, "id", mine.getPackageName()));
            labels[i] = ((TextView) book.findViewById(R.id.select_magazine_item_label)).getText().toString();
        }
        return List.of(labels);
    }

    /**
     * Searches depth first, checking the view itself before its children, and returns the first
     * view of that type, or null if none is found.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
