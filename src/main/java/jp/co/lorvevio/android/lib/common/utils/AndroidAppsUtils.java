/*
 * Queries the PackageManager for this app's label, version name and version code; checks whether a
 * service class is running or a package is installed; and opens a URL in a browser. The three
 * package-info getters share one shape: start from a default, fill it in only when the manager and
 * the info are non-null, and wrap NameNotFoundException in a RuntimeException.
 */
package jp.co.lorvevio.android.lib.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import java.util.List;

/**
 * Android端末のアプリに関するユーティリティ.
 */
public final class AndroidAppsUtils {

    /** 何もしないコンストラクタ. */
    private AndroidAppsUtils() {
    }

    /**
     * アプリの名称を取得する.
     */
    public static String getAppName(Context context) {
        try {
            String name = "";
            final PackageManager pm = context.getPackageManager();
            if (!CommonUtils.isNull(pm)) {
                final PackageInfo packageInfo =
                        pm.getPackageInfo(context.getPackageName(), 0);
                if (!CommonUtils.isNull(packageInfo)) {
                    // The label is resolved through its resource id with the context's resources,
                    // so it follows the context's current locale.
                    name = context.getString(packageInfo.applicationInfo.labelRes);
                }
            }
            return name;
        } catch (NameNotFoundException e) {
            // The app's own package name is looked up, so this is turned into an unchecked
            // exception instead of being declared.
            throw new RuntimeException(e);
        }
    }

    /**
     * アプリのバージョンを取得する.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = "";
            final PackageManager pm = context.getPackageManager();
            if (!CommonUtils.isNull(pm)) {
                final PackageInfo packageInfo =
                        pm.getPackageInfo(context.getPackageName(), 0);
                if (!CommonUtils.isNull(packageInfo)) {
                    // versionName is whatever the manifest declares and can be null when none is
                    // set.
                    version = packageInfo.versionName;
                }
            }
            return version;
        } catch (NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * アプリのバージョンコードを取得する.
     * パッケージ情報を取得できない場合には、デフォルト値1を返却します.
     */
    public static int getAppVersionCode(Context context) {
        try {
            // 1 is returned only when the manager or package info is null; a failed lookup throws
            // instead.
            int versionCode = 1;
            final PackageManager pm = context.getPackageManager();
            if (!CommonUtils.isNull(pm)) {
                final PackageInfo packageInfo =
                        pm.getPackageInfo(context.getPackageName(), 0);
                if (!CommonUtils.isNull(packageInfo)) {
                    versionCode = packageInfo.versionCode;
                }
            }
            return versionCode;
        } catch (NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 指定したクラスのサービスが実行中かをチェックする.
     */
    public static boolean isServiceRunning(Context context,
            Class<?> serviceClass) {
        final ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list rather than a fixed number of entries.
        final List<RunningServiceInfo> services = am
                .getRunningServices(Integer.MAX_VALUE);
        final String className = serviceClass.getName();
        for (RunningServiceInfo info : services) {
            // Compares fully qualified class names, so a service class from another package with
            // the same name also counts as running.
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * アプリの存在をチェックする.
     */
    public static boolean existsApp(Context context, String appName) {
        final PackageManager pm = context.getPackageManager();
        boolean result = false;
        try {
            // appName is passed to getApplicationInfo as a package name, and success alone is the
            // answer.
            pm.getApplicationInfo(appName, 0);
            result = true;
        } catch (NameNotFoundException e) {
        }
        return result;
    }

    /**
     * ネイティブブラウザを起動する.
     */
    public static void startBroseApp(Activity activity, String url) {
        // Uri.parse does not check the text, and if no activity can handle the intent,
        // startActivity throws ActivityNotFoundException.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK opens the browser in its own task. setFlags replaces any flags set earlier on
        // this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
