package jp.co.lorvevio.android.magazine.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;

/**
 * AppCompat counterpart of FirebaseActivity with the same event methods. Subclasses that need the
 * support action bar extend this one.
 */
public class FirebaseAppCompatActivity extends AppCompatActivity {

    /**
     * Set only in onCreate. Any fire or errFire before super.onCreate would find this field null.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }


    /**
     * 【方法】カテゴリでイベントを送信
     *
     * @param category カテゴリ
     * @param action   アクション
     */
    protected void fire(Category category, Action action) {
        // The empty Bundle means the event has a name but no parameters.
        logEvent(getEvent(category, action), new Bundle());
    }


    /**
     * 【方法】カテゴリ、カスタムディメンジョンでイベントを送信
     *
     * @param category      カテゴリ
     * @param action        アクション
     * @param dimensionName カスタムディメンジョン名
     * @param dimensionVal  カスタムディメンジョン値
     */
    protected void fire(Category category, Action action,
                        String dimensionName, String dimensionVal) {
        Bundle bundle = new Bundle();
        bundle.putString(dimensionName, dimensionVal);
        logEvent(getEvent(category, action), bundle);
    }


    /**
     * 【方法】カテゴリ、カスタムディメンジョン(複数)でイベントを送信
     *
     * @param category         カテゴリ
     * @param action           アクション
     * @param dimensionNameArr カスタムディメンジョン名・値配列
     */
    protected void fire(Category category, Action action,
                        Map<String, String> dimensionNameArr) {
        Bundle bundle = new Bundle();

        // One string parameter per map entry. With an empty map, only the category_action event
        // name is sent.
        for (String key : dimensionNameArr.keySet()) {
            bundle.putString(key, dimensionNameArr.get(key));
        }
        logEvent(getEvent(category, action), bundle);
    }


    /**
     * 【方法】イベントを送信
     *
     * @param event         イベント
     * @param dimensionName カスタムディメンジョン名
     * @param dimensionVal  カスタムディメンジョン値
     */
    protected void fire(String event, String dimensionName,
                        String dimensionVal) {
        Bundle bundle = new Bundle();
        bundle.putString(dimensionName, dimensionVal);
        logEvent(event, bundle);
    }


    /**
     * 【方法】エラーのイベントを送信(エラーコードなし)
     *
     * @param description 詳細
     */
    protected void errFire(String description) {
        Bundle bundle = new Bundle();
        // エラーコード-なし
        bundle.putString(
                getString(R.string.f_description), getErrMsg(description));
        // Only f_description is filled. The error code parameter appears only in the overloads
        // that take a Throwable.
        logEvent(getString(R.string.f_tracking_error), bundle);
    }


    /**
     * 【方法】エラーのイベントを送信(例外から)
     *
     * @param throwable 例外
     */
    protected void errFire(Throwable throwable) {
        Bundle bundle = new Bundle();
        // エラーコード-例外のメッセージ
        bundle.putString(
                getString(R.string.f_errorcode),
                getErrMsg(throwable)
        );
        logEvent(getString(R.string.f_tracking_error), bundle);
    }


    /**
     * 【方法】エラーのイベントを送信
     *
     * @param throwable   例外
     * @param description 詳細
     */
    protected void errFire(Throwable throwable, String description) {
        Bundle bundle = new Bundle();
        // エラーコード-例外のメッセージ
        bundle.putString(
                getString(R.string.f_errorcode),
                getErrMsg(throwable)
        );
        // 詳細
        bundle.putString(
                getString(R.string.f_description),
                getErrMsg(description)
        );
        logEvent(getString(R.string.f_tracking_error), bundle);
    }


    /**
     * 【方法】イベント送信
     *
     * @param event イベント
     * @param param パラメータ
     */
    private void logEvent(String event, Bundle param) {
        mFirebaseAnalytics.logEvent(event, param);
    }


    /**
     * 【方法】イベント取得
     *
     * @param category カテゴリ
     * @param action   アクション
     * @return イベント
     */
    private String getEvent(Category category, Action action) {
        // Builds the event name as category text, "_", then action text. For example, "info" with
        // "back" gives "info_back".
        return category.getText() + "_" + action.getText();
    }


    /**
     * 【方法】エラーコード取得(例外から)
     *
     * @param throwable 例外
     * @return エラーコード(36文字を超える場合は先頭の35文字)
     */
    private String getErrMsg(Throwable throwable) {
        // Throwableのメッセージ取得
        return getErrMsg(throwable.getMessage());
    }


    /**
     * 【方法】エラーコード取得
     *
     * @param event メッセージ
     * @return エラーコード(36文字を超える場合は先頭の35文字)
     */
    private String getErrMsg(String event) {
        if (CommonUtils.isEmpty(event)) {
            // When the message is empty, for example a Throwable without a message, "-" is sent
            // instead.
            return "-";
        } else {
            return 36 < event.length() ? event.substring(0, 35) : event;
        }
    }
}
