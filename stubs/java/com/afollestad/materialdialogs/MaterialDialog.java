/*
 * Stand-in for material-dialogs 0.9 (com.afollestad.materialdialogs), whose served build needs
 * the old support library: MaterialDialog and its Builder over android's AlertDialog, showing the
 * title, content, icon, buttons, items and custom view, and calling the callbacks.
 * Only the members that the app calls.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    private final AlertDialog dialog;

    private MaterialDialog(final Builder builder) {
        AlertDialog.Builder alert = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setIcon(builder.icon)
                .setCancelable(builder.cancelable)
                .setOnCancelListener(builder.cancelListener);
        // Content is set only when there are no items, because AlertDialog's message would take
        // the place of its list. The library can show content above a list.
        if (builder.items != null) {
            alert.setItems(builder.items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (builder.listCallback != null) {
                        ListView list = dialog.getListView();
                        View item = list.getChildAt(which - list.getFirstVisiblePosition());
                        builder.listCallback.onSelection(MaterialDialog.this, item, which, builder.items[which]);
                    }
                }
            });
        } else {
            alert.setMessage(builder.content);
        }
        if (builder.customView != null) {
            View view = builder.customView;
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(builder.context);
                scroll.addView(view);
                view = scroll;
            }
            alert.setView(view);
        }
        // Only positive and negative buttons are built here, although DialogAction has NEUTRAL.
        // The library also has a neutral button with its own callback.
        if (builder.positiveText != null) {
            alert.setPositiveButton(builder.positiveText, buttonListener(builder.onPositive, DialogAction.POSITIVE));
        }
        if (builder.negativeText != null) {
            alert.setNegativeButton(builder.negativeText, buttonListener(builder.onNegative, DialogAction.NEGATIVE));
        }
        dialog = alert.create();
    }

    private DialogInterface.OnClickListener buttonListener(final SingleButtonCallback callback, final DialogAction action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (callback != null) {
                    callback.onClick(MaterialDialog.this, action);
                }
            }
        };
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public View findViewById(int id) {
        return dialog.findViewById(id);
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private Drawable icon;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener cancelListener;
        private View customView;
        private boolean wrapInScrollView;
        private CharSequence[] items;
        private ListCallback listCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes, Object... formatArgs) {
            return content(formatArgs.length == 0 ? context.getText(contentRes) : context.getString(contentRes, formatArgs));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
