/*
 * Builds a multi-line text of the android.os.Build and Build.VERSION fields and writes it to a
 * logger whose debugging flag is off.
 */
package jp.co.lorvevio.android.lib.common.utils;

import android.os.Build;

import jp.co.lorvevio.android.lib.common.Logger;

/**
 * ビルド情報ノユーティリティ.
 */
public final class BuildInfo {

    /** ロガー. */
    private static final Logger logger =
            Logger.getLogger(BuildInfo.class, false);

    /**
     * ビルド情報のログ出力を行う.
     */
    public static void prettyPrint() {
        // Each field sits on its own line; every line after the first starts with ", " and the
        // text begins with a newline, so the block sits below the log prefix.
        final StringBuilder result = new StringBuilder()
            .append("\n")
            .append("  Build.ID").append(": ").append(Build.ID).append("\n")
            .append(", Build.DISPLAY").append(": ").append(Build.DISPLAY).append("\n")
            .append(", Build.PRODUCT").append(": ").append(Build.PRODUCT).append("\n")
            .append(", Build.DEVICE").append(": ").append(Build.DEVICE).append("\n")
            .append(", Build.BOARD").append(": ").append(Build.BOARD).append("\n")
            .append(", Build.CPU_ABI").append(": ").append(Build.CPU_ABI).append("\n")
            .append(", Build.CPU_ABI2").append(": ").append(Build.CPU_ABI2).append("\n")
            .append(", Build.MANUFACTURER").append(": ").append(Build.MANUFACTURER).append("\n")
            .append(", Build.BRAND").append(": ").append(Build.BRAND).append("\n")
            .append(", Build.MODEL").append(": ").append(Build.MODEL).append("\n")
            .append(", Build.BOOTLOADER").append(": ").append(Build.BOOTLOADER).append("\n")
            .append(", Build.RADIO").append(": ").append(Build.RADIO).append("\n")
            .append(", Build.HARDWARE").append(": ").append(Build.HARDWARE).append("\n")
            .append(", Build.SERIAL").append(": ").append(Build.SERIAL).append("\n")
            .append(", Build.VERSION.INCREMENTAL").append(": ").append(Build.VERSION.INCREMENTAL).append("\n")
            .append(", Build.VERSION.RELEASE").append(": ").append(Build.VERSION.RELEASE).append("\n")
            .append(", Build.VERSION.SDK_INT").append(": ").append(Build.VERSION.SDK_INT).append("\n")
            .append(", Build.VERSION.CODENAME").append(": ").append(Build.VERSION.CODENAME).append("\n")
            .append(", Build.TYPE").append(": ").append(Build.TYPE).append("\n")
            .append(", Build.TAGS").append(": ").append(Build.TAGS).append("\n")
            .append(", Build.FINGERPRINT").append(": ").append(Build.FINGERPRINT).append("\n")
            .append(", Build.TIME").append(": ").append(Build.TIME).append("\n")
            .append(", Build.USER").append(": ").append(Build.USER).append("\n")
            .append(", Build.HOST").append(": ").append(Build.HOST).append("\n")
            ;
        // The logger was created with debugging false, so this returns at once and nothing is
        // printed, although the text above is still built on every call. When enabled, the
        // StringBuilder is rendered with String.valueOf inside "{Build Info: ...}".
        logger.v(Logger.Named.of("Build Info", result));
    }

    /** インスタンス化をさせないクラスなので、privateにします。                       */
    private BuildInfo() { }
}
