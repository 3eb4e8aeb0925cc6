/*
 * Shows a screen that prompts the user to create an account. Its header, image and main text come
 * from an AnnounceContents object passed as a serializable argument. The image is sized from the
 * screen width. Each of the three buttons first sends an analytics event and then calls the
 * listener registered through setOnAnnounceClickListener with the matching AnnounceClickKey.
 * TRACKER is taken from the application singleton when the class is loaded and is shared by every
 * instance.
 */
package jp.co.lorvevio.android.lib.asunaro.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.Action;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.AnalyticsReport;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.Category;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AnnounceContents;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;

/**
 * アナウンスアカウントフラグメントクラス。
 */
public class AnnounceAccountFragment extends Fragment implements View.OnClickListener {
    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(AnnounceAccountFragment.class, false);

    /** 「後で」「SignUp」「SignIn」のパラメータキー */
    public static enum AnnounceClickKey {
        /** 後でボタン押下 */
        LATER,
        /** SignUpボタン押下 */
        SIGNUP,
        /** SignInボタン押下 */
        SIGNIN
    }

    /** タップイベントリスナ */
    public interface OnAnnounceClickListener {
        /**
         * タップイベント。
         * 
         * @param key パラメータキー
         */
        void onAnnounceClick(AnnounceClickKey key);
    }

    /** アナウンスアカウント :パラメータキー */
    public static final String ARG_ANNOUNCE_ACCOUNT = "arg_announce_account";

    /** トラッカ */
    private final static Tracker TRACKER;

    static {
        // GoogleAnalytics
        TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
    }

    /** リスナ */
    private OnAnnounceClickListener mListener;

    /** ヘッダテキスト */
    private TextView mHeader;
    /** アプリ画像 */
    private ImageView mAppImg;
    /** メインテキスト */
    private TextView mMain;
    /** 後でボタン */
    private TextView mLaterButton;
    /** SignUpテキスト */
    private TextView mSignUpButton;
    /** SignInテキスト */
    private TextView mSignInButton;

    /**
     * makeLayout must run before setContents, because setContents writes into the view fields that
     * makeLayout assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // アナウンスアカウントレイアウト取得
        View view = inflater.inflate(R.layout.account_announce, container, false);

        // レイアウト作成
        makeLayout(view);

        // コンテンツ設定
        setContents();

        // The view is inflated with attachToRoot false, so the fragment manager adds it to the
        // container itself.
        return view;
    }

    /**
     * レイアウトを作成する。
     * 
     * @param view View
     */
    private void makeLayout(View view) {

        // ヘッダ
        mHeader = (TextView) view.findViewById(R.id.account_announce_header_text);

        // アプリイメージ
        mAppImg = (ImageView) view.findViewById(R.id.account_announce_app_img);

        // 端末幅の90%、高さは幅の8分の5
        int appImgWidth = DeviceUtils.getDispSize(getActivity())[0] / 10 * 9;
        // Integer division truncates at each step. On a 1080-pixel-wide display the width is 1080
        // / 10 * 9 = 972, and the height is 972 / 8 * 5 = 121 * 5 = 605 rather than 607.5.
        int appImgHeight = (appImgWidth / 8 * 5);

        // The image view is a child inside the inflated layout, so it already has layout params;
        // changing them here, before the first layout pass, takes effect without a requestLayout
        // call.
        mAppImg.getLayoutParams().width = appImgWidth;
        mAppImg.getLayoutParams().height = appImgHeight;

        // メインテキスト
        mMain = (TextView) view.findViewById(R.id.account_announce_main_text);

        // 後でボタン
        mLaterButton = (TextView) view.findViewById(R.id.account_announce_later_button);

        // SignUpテキスト
        mSignUpButton = (TextView) view.findViewById(R.id.account_announce_signup_button);

        // SignInテキスト
        mSignInButton = (TextView) view.findViewById(R.id.account_announce_signin_button);

        // クリックリスナの設定
        mLaterButton.setOnClickListener(this);
        // All three buttons share this fragment as their click listener, and onClick tells them
        // apart by view id.
        mSignUpButton.setOnClickListener(this);
        mSignInButton.setOnClickListener(this);
    }

    /**
     * コンテンツ設定。
     */
    private void setContents() {

        // アナウンスコンテンツ
        AnnounceContents contents = (AnnounceContents) getArguments().getSerializable(ARG_ANNOUNCE_ACCOUNT);

        // ヘッダ
        mHeader.setText(contents.getHeader());

        // アプリイメージ
        mAppImg.setImageResource(contents.getResourceId());

        // メインテキスト
        mMain.setText(contents.getMainText());
    }

    /**
     * Each branch reports the tap before it calls the listener, so the event is sent even if the
     * listener moves away from this screen. Every event uses "-" as its label.
     */
    @Override
    public void onClick(View view) {

        // Only the three button ids are handled; a click from any other view does nothing.
        if (view.getId() == R.id.account_announce_later_button) {
            // 後でレポート
            TRACKER.send(AnalyticsReport.event(Category.ASUNARO_CATEGORY_ANNOUNCE_ACCOUNT, Action.ASUNARO_BUTTON_LATER, "-"));

            // 後で押下時処理
            mListener.onAnnounceClick(AnnounceClickKey.LATER);
        } else if (view.getId() == R.id.account_announce_signup_button) {
            // SignUpレポート
            TRACKER.send(AnalyticsReport.event(Category.ASUNARO_CATEGORY_ANNOUNCE_ACCOUNT, Action.ASUNARO_BUTTON_SIGNUP, "-"));

            // SignUp押下時処理
            mListener.onAnnounceClick(AnnounceClickKey.SIGNUP);
        } else if (view.getId() == R.id.account_announce_signin_button) {
            // SignInレポート
            TRACKER.send(AnalyticsReport.event(Category.ASUNARO_CATEGORY_ANNOUNCE_ACCOUNT, Action.ASUNARO_BUTTON_SIGNIN, "-"));

            // SignIn押下時処理
            mListener.onAnnounceClick(AnnounceClickKey.SIGNIN);
        }
    }

    /**
     * アナウンスアカウントのタップイベントを設定する。
     * 
     * @param listener タップイベント
     */
    public final void setOnAnnounceClickListener(OnAnnounceClickListener listener) {

        // The listener must be set before any button is tapped, because onClick calls it directly.
        // It lives only in this field, so a fragment recreated by the system has no listener until
        // this is called again.
        mListener = listener;
    }
}
