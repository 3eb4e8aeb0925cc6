/*
 * Handles download broadcasts only by logging them. Intents that do not signal completion are
 * logged as still downloading and ignored. For completed ones, the DownloadManager progress is
 * queried and logged if cancelled or successful. Any other final status produces no log, and the
 * receiver starts no further work.
 */
package jp.co.lorvevio.android.magazine;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.lorvevio.android.lib.asunaro.http.download.DownloadManagerUtils;
import jp.co.lorvevio.android.lib.asunaro.http.download.DownloadProgress;
import jp.co.lorvevio.android.lib.common.Logger;

/**
 * ダウンロード完了通知を受け取るレシーバ
 *
 */
public class DownloadReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = Logger.getLogger(DownloadReceiver.class, false);

    @Override
    public final void onReceive(Context context, Intent intent) {
        LOGGER.v("onReceive()", Logger.Named.of("intent", intent));
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = DownloadManagerUtils.getDownloadIdByIntent(intent);
        // The ID is read before this check so that the in-progress log can include it.
        if (!DownloadManagerUtils.isDownloadCompletedIntent(intent)) {
            // ダウンロード中の場合
            LOGGER.v("downloading", Logger.Named.of("id", downloadId));
            return;
        }
        // ステータスチェック
        DownloadProgress result = DownloadManagerUtils.getDownloadProgress(manager, downloadId);
        // Cancellation is checked first, so a cancelled entry is never reported as a success.
        if (result.isCancel()) {
            // キャンセルされた場合
            LOGGER.v("cancel", Logger.Named.of("id", downloadId));
        } else if (result.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
            LOGGER.v("success", Logger.Named.of("id", downloadId),
                    Logger.Named.of("status", result.getStatus()),
                    Logger.Named.of("reason", result.getReason()),
                    Logger.Named.of("saved", result.getLocalUri()));
        }
    }

}
