/*
 * Wraps Android Resources lookups by id or by resource name and logs each id, name and value at
 * verbose level. The name-based overloads first resolve an id with getIdentifier under a fixed
 * resource type and the app's own package name, then read the value. The shared logger is built
 * with debugging off.
 */
package jp.co.lorvevio.android.lib.common;

import android.content.Context;
import android.content.res.Resources;

import jp.co.lorvevio.android.lib.common.Logger.Named;

public final class AppSettings {

    /**
     * Debugging is false, so each LOG.v call returns 0 and the Named values are never formatted.
     */
    private static final Logger LOG = Logger.getLogger(AppSettings.class, false);

    /** 何もしないコンストラクタ. */
    private AppSettings() {
    }

    public static int getInteger(Context context, int id) {
        final Resources resources = context.getResources();
        final int value = resources.getInteger(id);
        LOG.v(Named.of("id", id),
                Named.of("name", resources.getResourceName(id)),
                Named.of("value", value));
        return value;
    }

    public static int getInteger(Context context, String name) {
        final Resources resources = context.getResources();
        // getIdentifier returns 0 for an unknown name, and getInteger(0) then throws
        // Resources.NotFoundException.
        final int id = resources.getIdentifier(
                name, "integer", context.getPackageName());
        final int value = resources.getInteger(id);
        LOG.v(Named.of("name", name),
                Named.of("value", value));
        return value;
    }

    public static String getString(Context context, int id, Object... values) {
        final Resources resources = context.getResources();
        // The resource text is treated as a format string, so a literal percent sign must be
        // escaped even when no values are passed.
        final String value = resources.getString(id, values);
        LOG.v(Named.of("id", id),
                Named.of("name", resources.getResourceName(id)),
                Named.of("value", value));
        return value;
    }

    public static String getString(Context context, String name) {
        final Resources resources = context.getResources();
        final int id = resources.getIdentifier(
                name, "string", context.getPackageName());
        // A missing name gives id 0, which makes getString throw instead of returning null.
        final String value = resources.getString(id);
        LOG.v(Named.of("name", name),
                Named.of("value", value));
        return value;
    }

    public static String[] getStringArray(Context context, String name) {
        final Resources resources = context.getResources();
        final int id = resources.getIdentifier(
                name, "array", context.getPackageName());
        // The array is logged through Logger's array handling, which prints each element inside
        // square brackets.
        final String[] values = resources.getStringArray(id);
        LOG.v(Named.of("name", name),
                Named.of("values", values));
        return values;
    }

    public static String[] getStringArray(Context context, int id) {
        final Resources resources = context.getResources();
        final String[] values = resources.getStringArray(id);
        LOG.v(Named.of("id", id),
                Named.of("values", values));
        return values;
    }

    public static int getIdentifier(Context context, String name) {
        final Resources resources = context.getResources();
        // With type "id" an unknown name returns 0 with no exception, so callers must check for 0
        // themselves.
        final int value = resources.getIdentifier(
                name, "id", context.getPackageName());
        LOG.v(Named.of("name", name),
                Named.of("value", value));
        return value;
    }

    public static String getResourceName(Context context, int id) {
        final Resources resources = context.getResources();
        // Throws Resources.NotFoundException for an id that does not exist.
        final String value = resources.getResourceName(id);
        LOG.v(Named.of("id", id),
                Named.of("name", value));
        return value;
    }
}
