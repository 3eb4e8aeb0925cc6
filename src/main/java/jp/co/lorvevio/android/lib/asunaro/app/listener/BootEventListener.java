package jp.co.lorvevio.android.lib.asunaro.app.listener;

/**
 * 起動通知リスナー
 */
public interface BootEventListener extends UpdatedEventListener {

    /**
     * 初回起動通知.
     */
    void onFirstBoot();

    /**
     * サインアップ通知.
     */
    void onSignupRequest();
}
