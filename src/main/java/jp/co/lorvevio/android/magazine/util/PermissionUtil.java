/*
 * Checks whether the storage-related runtime permission is granted and turns the answer into one
 * of three statuses. OK means granted. NG means denied but the rationale dialog should be shown.
 * NEVER means denied with no rationale to show. The permission checked depends on the Android
 * version.
 */
package jp.co.lorvevio.android.magazine.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * パーミッションを調べるクラス
 *
 */
public class PermissionUtil {

	/**
	 *  ストレージへの書き込み権限のステータス
	 */
	public enum PermissionStatus {
		/** 許可されている */
		OK,
		/** 許可されていない、許可を促すダイアログを表示しなければならない */
		NG,
		/** 許可されていない、許可を促すダイアログを表示してはいけない */
		NEVER
	}

	/**
	 *  ストレージへの書き込み権限チェック
	 *
	 * @param activity Activity
	 * @return 上記のPermissionStatusのステータス
	 */
	public static PermissionUtil.PermissionStatus checkWritePermission(Activity activity){
		// Below Android 13 (TIRAMISU) the check is for WRITE_EXTERNAL_STORAGE. From Android 13 on,
		// READ_MEDIA_IMAGES is checked instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
			return checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}else{
			return checkPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
		}
	}

	private static PermissionUtil.PermissionStatus checkPermission(Activity activity, String permission){
		if (ContextCompat.checkSelfPermission(activity, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			// shouldShowRequestPermissionRationale is true only after an earlier denial. It is
			// false both before the first request and after a permanent denial, so NEVER is also
			// returned before the user has ever been asked.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
				return PermissionUtil.PermissionStatus.NG;
			}else {
				return PermissionUtil.PermissionStatus.NEVER;
			}
		} else {
			return PermissionUtil.PermissionStatus.OK;
		}
	}


}
