/*
 * Shows the same undismissable alert as its parent, but pressing the button also finishes the
 * activity that shows it. Static methods are not overridden, so the show methods are repeated here
 * to create an instance of this class instead of the parent.
 */
package jp.co.lorvevio.android.lib.asunaro.app;

import android.app.Activity;
import android.content.DialogInterface;

public class AlertFinishDialogHelper extends AlertDialogHelper {

    public static void show(Activity activity, String message) {

        AlertFinishDialogHelper dialog = new AlertFinishDialogHelper();
        dialog.setActivity(activity);
        dialog.setTitle(dialog.getDefaultTitleString());
        dialog.setMessage(message);
        dialog.showDialog();

    }

    public static void show(Activity activity, String title, String message) {

        AlertFinishDialogHelper dialog = new AlertFinishDialogHelper();
        dialog.setActivity(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.showDialog();

    }

    @Override
    protected DialogInterface.OnClickListener getClickListener() {

        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mActivity is the activity passed to show, so the screen behind the alert closes
                // once the user confirms.
                mActivity.finish();
            }

        };

    }

}
