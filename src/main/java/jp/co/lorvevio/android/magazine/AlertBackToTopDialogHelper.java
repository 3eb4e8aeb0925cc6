/*
 * Shows an alert dialog whose OK button sends the user back to TopActivity. Each show overload
 * builds a fresh helper, fills the activity, title and message fields inherited from
 * AlertDialogHelper, then calls showDialog. The listener returned by getClickListener later reads
 * the same activity field.
 */
package jp.co.lorvevio.android.magazine;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import jp.co.lorvevio.android.lib.asunaro.app.AlertDialogHelper;
import jp.co.lorvevio.android.magazine.activity.TopActivity;

/**
 * OKボタン押下でトップ画面(TopActivity)に戻るアラートダイアログ。
 */
public class AlertBackToTopDialogHelper extends AlertDialogHelper {

	/**
	 * デフォルトのタイトルでダイアログを表示する。<br>
	 * 
	 * @param activity
	 * @param message
	 */
	public static void show(final Activity activity, final String message) {
		AlertBackToTopDialogHelper alertDialogHelper = new AlertBackToTopDialogHelper();
		alertDialogHelper.mActivity = activity;
		alertDialogHelper.mTitle = alertDialogHelper.getDefaultTitleString();
		alertDialogHelper.mMessage = message;
		alertDialogHelper.showDialog();
	}

	/**
	 * @param activity
	 * @param title
	 * @param message
	 */
	public static void show(final Activity activity, final String title, final String message) {
		AlertBackToTopDialogHelper alertDialogHelper = new AlertBackToTopDialogHelper();
		alertDialogHelper.mActivity = activity;
		alertDialogHelper.mTitle = title;
		alertDialogHelper.mMessage = message;
		alertDialogHelper.showDialog();
	}

	/**
	 * トップ画面に戻るOKボタンをクリックした時の処理
	 */
	@Override
	protected final DialogInterface.OnClickListener getClickListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Starts TopActivity and then finishes the activity that raised the alert, so that
				// activity is removed from the back stack rather than left beneath the top screen.
				Intent intent = new Intent(mActivity.getApplicationContext(), TopActivity.class);
				mActivity.startActivity(intent);
				mActivity.finish();
			}
		};
	}
}
