/*
 * Static helpers that read device state: whether shared storage is mounted writable, how many
 * bytes are free on it, the display size in pixels, and whether the default locale's language is
 * Japanese.
 */
package jp.co.lorvevio.android.lib.common.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 端末に関するユーティリティ.
 */
public final class DeviceUtils {

    /** インスタンス化させないクラスなので、privateにします. */
    private DeviceUtils() {
    }

    /**
     * 外部ストレージが書き込み可能な場合に true を返します.
     */
    public static boolean isExternalStorageWriteable() {
        // Only MEDIA_MOUNTED counts, so MEDIA_MOUNTED_READ_ONLY and every unmounted state give
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 外部ストレージの空き容量をバイト数で返します.
     */
    public static long getExternalStorageAvailableSize() {
        // Measures the storage root's file system and counts only the bytes available to the app.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    /**
     * 画面サイズを返します. [0] が幅、[1] が高さ（ピクセル）です.
     */
    public static int[] getDispSize(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // DisplayMetrics follows the current orientation, so width and height swap when the screen
        // rotates.
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * 端末の言語設定が日本語の場合に true を返します.
     */
    public static boolean isJapaneseSetting() {
        // Compares only the language code, so a Japanese locale with any region matches.
        return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }
}
