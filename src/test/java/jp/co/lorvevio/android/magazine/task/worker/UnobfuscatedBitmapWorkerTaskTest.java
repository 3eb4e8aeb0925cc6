package jp.co.lorvevio.android.magazine.task.worker;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import jp.co.lorvevio.android.lib.image.task.AbstractBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/** Page images are stored behind two bytes; the worker decodes them onto the view it was given. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnobfuscatedBitmapWorkerTaskTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the main looper's posted work up to 200 times, sleeping 20 ms between tries (about 4 s
     * in all), and returns the first bitmap the view shows. An AsyncDrawable is a BitmapDrawable
     * too, so it is excluded here and is never returned as the result.
     */
    private static Bitmap shown(ImageView view) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable drawable = view.getDrawable();
            if (drawable instanceof BitmapDrawable && !(drawable instanceof AbstractBitmapWorkerTask.AsyncDrawable)) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the worker showed no bitmap");
    }

    @Test
    public void aSavedPageImageIsDecodedOntoItsViewAndRotated() throws Exception {
        Bitmap page = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLUE);
        File file = new File(context.getFilesDir(), "page.png");
        ImageUtil.saveObfuscatedData(page, file, Bitmap.CompressFormat.PNG);
        // A PNG file starts with the byte 0x89, so a first byte of 0 shows the saved file is not
        // the bare compressed image.
        assertEquals(0, java.nio.file.Files.readAllBytes(file.toPath())[0]);

        ImageView view = new ImageView(context);
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(context,
                new UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap(file.getPath(), null), view, null);
        Bitmap decoded = shown(view);
        // The width is still 30 and a pixel is still blue, so the image was decoded unturned and
        // its colours survived the save.
        assertEquals(30, decoded.getWidth());
        assertEquals(Color.BLUE, decoded.getPixel(5, 5));

        ImageView rotatedView = new ImageView(context);
        UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap rotated =
                new UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap(file.getPath(), null);
        rotated.setRotation(TemplateData.Rotation.ROTATED);
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(context, rotated, rotatedView, null);
        Bitmap turned = shown(rotatedView);
        // The 30x20 page comes back 20 wide and 30 high, so ROTATED turns it a quarter turn. The
        // direction of the turn goes unchecked because every pixel is the same colour.
        assertEquals(20, turned.getWidth());
        assertEquals(30, turned.getHeight());
    }
}
