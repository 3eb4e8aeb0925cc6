/*
 * Looks up views in an activity by id, with an unchecked cast to the caller's type, and attaches
 * click listeners that fail loudly when the view is missing.
 */
package jp.co.lorvevio.android.lib.common.utils;

import android.app.Activity;
import android.view.View;

public final class ActivityUtils {

    private ActivityUtils() { }

    public static void setOnClickListener(Activity activity,
            int id, View.OnClickListener l) {
        final View view = findView(activity, id);
        if (CommonUtils.isNull(view)) {
            // findViewById gives null when the id is not in the current content view, so this is
            // thrown instead of a NullPointerException.
            throw new ViewNotFoundException("view not found. {id: " + id + "}");
        }
        view.setOnClickListener(l);
    }

    public static <T> T findView(Activity activity, int id) {
        // The cast is unchecked: a wrong T causes a ClassCastException at the caller's assignment,
        // not here.
        @SuppressWarnings("unchecked")
        final T result = (T) activity.findViewById(id);
        return result;
    }

    public static class ViewNotFoundException extends RuntimeException {
        public ViewNotFoundException() { }

        public ViewNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }
}
