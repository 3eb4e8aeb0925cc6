package jp.co.lorvevio.android.lib.asunaro.http.download;

/**
 * ダウンロードマネージャの進捗を監視するためのリスナーインターフェース。
 */
public interface DownloadMonitoringListener {

    /**
     * 進捗が通知される。描画更新を進捗データをもとにUIスレッドで行う。
     * @param downloadProgress
     */
    public void onProgress(DownloadProgress downloadProgress);
}
