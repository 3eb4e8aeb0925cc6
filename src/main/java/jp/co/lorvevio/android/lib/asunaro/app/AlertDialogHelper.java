/*
 * Shows a modal alert with one positive button, a title and a message taken from setters. The
 * static show methods create an instance and set the activity first, because the default title
 * lookup reads mActivity; they then set the texts and call showDialog. Subclasses change behaviour
 * by overriding the protected hooks for button text, click and key listeners, and icon. Outside
 * touches, cancel and the back and search keys are all blocked, so only the button closes the
 * dialog.
 */
package jp.co.lorvevio.android.lib.asunaro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;

public class AlertDialogHelper {

    /**
     * Context for the builder and the string lookups; it must be set before showDialog or any
     * getter that reads resources.
     */
    protected Activity mActivity;

    protected String mTitle;

    protected String mMessage;

    /**
     * Uses the localized default title from getDefaultTitleString, which needs setActivity to have
     * run already.
     */
    public static void show(Activity activity, String message) {

        AlertDialogHelper dialog = new AlertDialogHelper();
        dialog.setActivity(activity);
        dialog.setTitle(dialog.getDefaultTitleString());
        dialog.setMessage(message);
        dialog.showDialog();

    }

    public static void show(Activity activity, String title, String message) {

        AlertDialogHelper dialog = new AlertDialogHelper();
        dialog.setActivity(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.showDialog();

    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Collects each hook's result at build time, so an override of any hook takes effect here
     * without changing this method.
     */
    public void showDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);

        dialog.setIcon(getIconId());
        dialog.setPositiveButton(getButtonString(), getClickListener());
        dialog.setOnKeyListener(getKeyListener());
        dialog.setTitle(mTitle);
        dialog.setMessage(mMessage);

        AlertDialog d = dialog.create();
        // Both flags are cleared so the dialog can only be closed by its button.
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        d.show();

    }

    protected String getDefaultTitleString() {
        return AppSettings.getString(mActivity, R.string.alert_dialog_title);
    }

    protected String getButtonString() {
        return AppSettings.getString(mActivity, R.string.alert_dialog_button);
    }

    protected DialogInterface.OnClickListener getClickListener() {

        return new DialogInterface.OnClickListener() {

            // Empty on purpose: the positive button already dismisses an AlertDialog, so pressing
            // it only closes the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        };

    }

    protected DialogInterface.OnKeyListener getKeyListener() {

        return new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Returning true consumes the back and search keys so they cannot close the
                // dialog; every other key is passed on.
                if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    return true;
                }

                return false;

            }
        };

    }

    protected int getIconId() {
        return android.R.drawable.ic_dialog_alert;
    }

}
