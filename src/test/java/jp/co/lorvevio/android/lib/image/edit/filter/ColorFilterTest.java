/*
 * Runs Mono and Sepia on small single-colour bitmaps with native graphics, so the colour matrices
 * are really applied. It then checks relations between the channels of one output pixel rather
 * than exact values.
 */
package jp.co.lorvevio.android.lib.image.edit.filter;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The colour filters that the editor applies to pictures, on known pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorFilterTest extends AppTestCase {

    private static Bitmap pixel(int color) {
        // A 2x2 bitmap filled with one colour, so any pixel stands for all of them.
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void monoTurnsAColourGrayAndLeavesTheInputAsItWas() {
        Bitmap red = pixel(Color.RED);
        int out = new Mono().execute(red).getPixel(0, 0);

        // Equal channels show the colour became grey.
        assertEquals(Color.red(out), Color.green(out));
        assertEquals(Color.green(out), Color.blue(out));
        // For pure red, the grey level lands above 0 and below 128, well under the input's red of
        // 255.
        assertTrue(Color.red(out) > 0 && Color.red(out) < 128);
        // The input still holds red, because execute draws into a new bitmap.
        assertEquals(Color.RED, red.getPixel(0, 0));
    }

    @Test
    public void sepiaTurnsGrayBrownish() {
        // By the Sepia rows, a grey of 100 becomes roughly red 135, green 120 and blue 94, hence
        // the falling order checked below.
        int out = new Sepia().execute(pixel(Color.rgb(100, 100, 100))).getPixel(1, 1);

        assertTrue(Color.red(out) > Color.green(out));
        assertTrue(Color.green(out) > Color.blue(out));
        // The matrix's alpha row copies the input alpha, so an opaque input stays at 255.
        assertEquals(255, Color.alpha(out));
    }
}
