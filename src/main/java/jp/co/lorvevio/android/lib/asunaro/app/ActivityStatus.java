/*
 * Records in the app's private shared preferences whether an activity has been shown before, so
 * callers can run first-time-only behaviour. Each check builds a key from a configured base string
 * and the activity's local class name, plus an optional request code. It reads the stored count,
 * treating a missing key as -1, and writes 1 on the first display.
 */
package jp.co.lorvevio.android.lib.asunaro.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;

public final class ActivityStatus {

    private static final Logger logger = Logger.getLogger(ActivityStatus.class, false);

    /**
     * Returns true only when no positive count is stored under base + "." + class name. It then
     * stores 1, so every later call for the same activity returns false.
     */
    public static boolean isFirstDisplay(final Activity act) {

        String activityDisplayKeyBase = AppSettings.getString(act, R.string.asunaro_pref_key_activity_displayed);
        String activityDisplayClassName = act.getLocalClassName();
        String preferenceKey = activityDisplayKeyBase + "." + activityDisplayClassName;

        SharedPreferences pref = act.getSharedPreferences(AppSettings.getString(act, R.string.asunaro_pref_name),
                Context.MODE_PRIVATE);
        int displayCount = pref.getInt(preferenceKey, -1);
        logger.d(Logger.Named.of(preferenceKey, displayCount));
        if (0 < displayCount) {
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(preferenceKey, 1);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so an immediate second call already sees 1.
        editor.apply();
        return true;

    }

    public static boolean isFirstDisplay(final Activity act, final int requestCode) {

        String activityDisplayKeyBase = AppSettings.getString(act, R.string.asunaro_pref_key_activity_displayed);
        String activityDisplayClassName = act.getLocalClassName();
        // With request code 5 the key ends in ".5", so each code is tracked separately from the
        // others and from the one-argument variant.
        String preferenceKey = activityDisplayKeyBase + "." + activityDisplayClassName + "." + String.valueOf(requestCode);

        SharedPreferences pref = act.getSharedPreferences(AppSettings.getString(act, R.string.asunaro_pref_name), Context.MODE_PRIVATE);
        int displayCount = pref.getInt(preferenceKey, -1);
        logger.d(Logger.Named.of(preferenceKey, displayCount));
        if (0 < displayCount) {
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(preferenceKey, 1);
        editor.apply();
        return true;

    }

    private ActivityStatus() {
    }

}
