/*
 * Static helpers for reading Android DownloadManager results. They pull the download id and action
 * out of a broadcast intent, and they turn the DownloadManager row for one id into a
 * DownloadProgress. DownloadMonitoringTask calls getDownloadProgress on each timer tick, and a
 * missing row comes back as the shared canceled instance rather than as an error.
 */
package jp.co.lorvevio.android.lib.asunaro.http.download;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * {@link DownloadManager}を利用するためのUtilsクラス。
 */
public final class DownloadManagerUtils {

    /**
     * DonwloadManager.EXTRA_DOWNLOAD_IDを取り出す。
     * @param intent
     * @return 取り出せなかった場合DownloadManager.DOWNLOAD_IDのデフォルト値である-1を返す。
     */
    public static long getDownloadIdByIntent(Intent intent) {
        // The -1 default is the same id value that DownloadProgress.canceledInstance() reports, so
        // callers can treat both alike.
        return intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    }

    /**
     * intentのアクションが
     * {@link DownloadManager#ACTION_DOWNLOAD_COMPLETE}の文字列かTrue。
     * @param intent
     * @return
     */
    public static boolean isDownloadCompletedIntent(Intent intent) {
        return intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    }

    /**
     * DownloadManagerよりダウンロードプログレスを取得する。等しいdownloadIdのタスクが登録されていない
     * 場合はDownloadProgress#canceledInstanceが返る。
     * @param downloadManager ダウンロードマネージャ
     * @param downloadId DonwloadManager.addCompletedDownloadやDownloadManager.enqueueの戻り値
     * @return
     */
    public static DownloadProgress getDownloadProgress(DownloadManager downloadManager,
                                                       long downloadId) {
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            // Filtering by id gives at most one row, and an unknown or removed id gives an empty
            // cursor.
            query.setFilterById(downloadId);
            cursor = downloadManager.query(query);
            // moveToFirst is false for an empty cursor, which sends control to the canceled
            // instance before any column is read.
            if (cursor.moveToFirst()) {
                return DownloadProgress.newInstance(
                        downloadId,
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)),
                        cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            } else {
                return DownloadProgress.canceledInstance();
            }
        } finally {
            // cursor stays null when query throws, so this check avoids a second exception during
            // cleanup; otherwise the cursor is closed on every return path.
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
    }

    /**
     * The private constructor keeps the class static-only.
     */
    private DownloadManagerUtils() {
        ;
    }
}
