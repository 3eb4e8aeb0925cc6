/*
 * Snapshot of one DownloadManager row: its id, status, reason and local URI, read only through
 * getters. A found row is built by newInstance with mCancel false. A missing row is represented by
 * one shared object with mCancel true and every other field empty.
 */
package jp.co.lorvevio.android.lib.asunaro.http.download;

/**
 * ダウンロードの進捗を表すクラス。
 */
public class DownloadProgress {

    /**
     * The static block below runs after this initializer, so the object already exists when its
     * fields are set.
     */
    private static final DownloadProgress CANCELED_INSTANCE = new DownloadProgress();

    static {
        CANCELED_INSTANCE.mDownloadId = -1;
        CANCELED_INSTANCE.mStatus = -1;
        CANCELED_INSTANCE.mReason = -1;
        CANCELED_INSTANCE.mLocalUri = null;
        // The numeric fields are -1, below every DownloadManager status constant, so isCancel is
        // the field to test for this case.
        CANCELED_INSTANCE.mCancel = true;
    }

    private long mDownloadId;

    private int mStatus;

    private int mReason;

    private String mLocalUri;

    private boolean mCancel;

    /**
     * インスタンスを生成するファクトリーメソッド。
     * @param downloadId
     * @param status
     * @param reason
     * @param localUri
     * @return
     */
    public static DownloadProgress newInstance(
            long downloadId, int status, int reason, String localUri) {
        DownloadProgress progress = new DownloadProgress();
        progress.mDownloadId = downloadId;
        progress.mStatus = status;
        progress.mReason = reason;
        progress.mLocalUri = localUri;
        // A real row is never marked canceled, whatever its status says.
        progress.mCancel = false;
        return progress;
    }

    /**
     * 等しいdownloadIdのタスクが登録されていない場合に
     * {@link DownloadManagerUtils#getDownloadProgress}が返す値。
     * @return
     */
    public static DownloadProgress canceledInstance() {
        // The same object is returned on every call, so no allocation happens per poll that finds
        // nothing.
        return CANCELED_INSTANCE;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getReason() {
        return mReason;
    }

    public String getLocalUri() {
        return mLocalUri;
    }

    /**
     * 等しいdownloadIdのタスクが登録されていない場合にTrueが返る。
     * @return
     */
    public boolean isCancel() {
        return mCancel;
    }
}
