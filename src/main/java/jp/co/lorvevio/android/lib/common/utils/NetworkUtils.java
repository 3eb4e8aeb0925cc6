/*
 * Reports whether the device currently has an active network that is connected, as seen by
 * ConnectivityManager.
 */
package jp.co.lorvevio.android.lib.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワークに関するユーティリティ.
 */
public final class NetworkUtils {

    /** インスタンス化させないクラスなので、privateにします. */
    private NetworkUtils() {
    }

    /**
     * ネットワークに接続されている場合に true を返します.
     */
    public static boolean isConnected(Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, info is null and the result is false; a network that is still
        // connecting also gives false.
        return info != null && info.isConnected();
    }
}
