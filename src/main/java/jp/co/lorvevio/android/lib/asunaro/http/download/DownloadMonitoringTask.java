/*
 * Polls DownloadManager for one download on each run of a java.util.Timer and hands the result to
 * a listener on the handler's thread. All four setters should be called before the task is
 * scheduled. run throws if the handler, manager or listener is null, while an unset id stays 0 and
 * is queried like any other id. The task cancels itself once the download has finished or its row
 * is gone.
 */
package jp.co.lorvevio.android.lib.asunaro.http.download;

import android.app.DownloadManager;
import android.os.Handler;

import java.util.TimerTask;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * ダウンロードの進捗を監視してリスナーに通知する。
 */
public class DownloadMonitoringTask extends TimerTask {

    private Handler mHandler;

    private long mDownloadId;

    private DownloadManager mDownloadManager;

    private DownloadMonitoringListener mListener;

    /**
     * スレッドを通知するハンドラをそとから入れる。
     * @param handler
     */
    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * ダウンロードIDをセットする。
     * @see DownloadManager#enqueue
     * @see DownloadManagerUtils#getDownloadIdByIntent
     * @param downloadId
     */
    public void setDownloadId(long downloadId) {
        this.mDownloadId = downloadId;
    }

    /**
     * ダウンロードマネージャをセットする。
     * @param downloadManager
     */
    public void setDownloadManager(DownloadManager downloadManager) {
        this.mDownloadManager = downloadManager;
    }

    /**
     * ダウンロードプログレスを通知するリスナーを登録する。
     * @param listener
     */
    public void setListener(DownloadMonitoringListener listener) {
        this.mListener = listener;
    }

    @Override
    public void run() {
        if (CommonUtils.isNull(mHandler)
                || CommonUtils.isNull(mDownloadManager)
                || CommonUtils.isNull(mListener)) {
            throw new IllegalStateException("property values \u200b\u200bof any is null.");
        }
        // The query runs on the timer thread, which keeps cursor work off the handler's thread.
        final DownloadProgress progress =
                DownloadManagerUtils.getDownloadProgress(mDownloadManager, mDownloadId);
        // Posting through the handler runs onProgress on the handler's looper thread. progress is
        // final so that the Runnable can capture it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onProgress(progress);
            }
        });
        // DownloadManager statuses are 1 pending, 2 running, 4 paused, 8 successful and 16 failed,
        // so this test stops on both 8 and 16, while 2 keeps polling. The final progress is still
        // posted first, and cancel only stops later runs.
        if (progress.isCancel() || progress.getStatus() >= DownloadManager.STATUS_SUCCESSFUL) {
            cancel();
        }
    }
}
