package jp.co.lorvevio.android.lib.asunaro.app.listener;

/**
 * データ更新通知リスナー
 */
public interface UpdatedEventListener {

    /**
     * 更新通知タイプ
     */
    enum UpdatedEventType {
        /** お知らせ既読 */
        INFORMATION,
    }

    /**
     * データ更新通知.
     *
     * @param aType 更新種別
     * @param aId 更新したデータのID
     */
    void onUpdated(final UpdatedEventType aType, long aId);
}
