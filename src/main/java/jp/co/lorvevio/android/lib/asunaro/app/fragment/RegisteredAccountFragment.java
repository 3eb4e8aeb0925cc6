/*
 * Shows the profile of a user who already has an account: nickname, account name, invitation code
 * and point total. The invitation-code entry area is hidden once an invited id is present. The
 * layout is inflated in onCreateView, and the views are filled in onActivityCreated through
 * makeLayout and then setContents. Points are shown first from the local value, and a sync
 * callback overwrites them with a value that did not come from the local database. The two buttons
 * send an analytics event and then pass a RegisteredClickKey to the listener registered through
 * setOnRegisteredClickListener.
 */
package jp.co.lorvevio.android.lib.asunaro.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PointAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.Action;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.AnalyticsReport;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.Category;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Point;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.asunaro.http.volley.ImageLoaderFactory;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * アカウント作成済フラグメントクラス。
 */
public class RegisteredAccountFragment extends Fragment {
    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(RegisteredAccountFragment.class, false);

    /**
     * アカウント作成済タップイベントリスナ。
     */
    public interface OnRegisteredClickListener {
        /**
         * 作成済ボタン押下時。
         * 
         * @param key パラメータ
         */
        void onRegisteredClick(RegisteredClickKey key);
    }

    /** アカウント作成済のパラメータキー */
    public static enum RegisteredClickKey {
        /** 招待ボタン押下 */
        INVITE,
        /** 招待コード入力ボタン押下 */
        PRIVILEGE;
    }

    /**
     * アカウント作成済タップイベントリスナ。
     */
    private OnRegisteredClickListener mListener;

    /** トラッカ */
    private final static Tracker TRACKER;

    static {
        // GoogleAnalytics
        TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
    }

    /** イメージローダ */
    private ImageLoader mImageLoader;

    /**
     * Views are only looked up and filled after this returns, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // アカウント作成済フラグメント取得
        View view = inflater.inflate(R.layout.account_registered, container, false);

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        // The superclass call comes first; getView() and getActivity() are both usable after it.
        super.onActivityCreated(savedInstanceState);

        // イメージローダ取得
        mImageLoader = ImageLoaderFactory.defaultImageLoader(getActivity());

        // レイアウト作成
        makeLayout();

        // コンテンツ作成
        setContents();
    }

    /**
     * レイアウトを生成する。
     */
    private void makeLayout() {

        // The invite and code-entry buttons each report their tap and then call the listener,
        // which must already be set.
        getView().findViewById(R.id.registered_invite_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 招待レポート
                TRACKER.send(AnalyticsReport.event(Category.ASUNARO_CATEGORY_REGISTERED_ACCOUNT, Action.ASUNARO_BUTTON_INVITE, "-"));
                // 招待ボタン押下時処理
                mListener.onRegisteredClick(RegisteredClickKey.INVITE);
            }
        });
        // This button sits inside the container that setContents hides once an invited id exists,
        // so it can only be tapped while no code has been entered.
        getView().findViewById(R.id.registered_privilege_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 招待コード入力レポート
                TRACKER.send(AnalyticsReport.event(Category.ASUNARO_CATEGORY_REGISTERED_ACCOUNT, Action.ASUNARO_BUTTON_INPUT_CODE, "-"));
                // 招待コード入力ボタン押下時処理
                mListener.onRegisteredClick(RegisteredClickKey.PRIVILEGE);
            }
        });
    }

    /**
     * コンテンツ設定。
     */
    private void setContents() {

        // The user and its account are read synchronously through getData and must both be
        // non-null for the text fields below.
        User user = getData();
        Account account = user.getAccount();

        // ユーザニックネーム
        ((TextView) getView().findViewById(R.id.registered_profile_name_name)).setText(user.getNickname());

        // ユーザアカウント名
        ((TextView) getView().findViewById(R.id.registered_profile_account_name)).setText(account.getAccountName());

        // 招待コード
        ((TextView) getView().findViewById(R.id.registered_profile_code_string)).setText(account.getInvitationId());

        // 招待コード入力ボタン
        View privilegeContainer = getView().findViewById(R.id.registered_privilege_container);
        // The code-entry area is shown only while the account has no invited id, as judged by
        // CommonUtils.isEmpty.
        if (CommonUtils.isEmpty(account.getInvitedId())) {
            // 未入力のため表示 
            privilegeContainer.setVisibility(View.VISIBLE);
        } else {
            // 入力済のため非表示 
            privilegeContainer.setVisibility(View.GONE);
        }

        // ポイント
        setPoint();
    }

    /**
     * ポイントをセットする。
     */
    private void setPoint() {

        // Both accessors are closed in the finally block below, even if syncing or reading the
        // point throws.
        UserAccessor userAccessor = UserAccessor.getWritable(getActivity());
        PointAccessor pointAccessor = PointAccessor.getWritable(getActivity());

        // The sync callback is registered first, and then the current local point is shown at
        // once. A later sync result that did not come from the database replaces that text.
        try {
            // ポイント情報同期
            pointAccessor.sync(new PointAccessor.PointSyncListener() {

                // The point is formatted with the default locale's NumberFormat, for example 12345
                // becomes "12,345", and the result goes into the asunaroF01_06 string.
                @Override
                public void onSync(Point point, boolean isFromDB) {

                    // 現在アクティブなActivity
                    Activity activity = getActivity();
                    // The sync result can arrive after the fragment has left its activity, so it
                    // is dropped when the activity is null or finishing, or the view is gone.
                    if (CommonUtils.isNull(activity) || activity.isFinishing() || getView() == null) {
                        return;
                    }

                    // ローカルからの取得は処理をしない
                    if (isFromDB) {
                        // A result from the local database is skipped, because the local value is
                        // already shown by the getPoint call that follows the sync registration.
                        return;
                    }

                    // ポイント情報を更新する
                    ((TextView) getView().findViewById(R.id.registered_point)).setText(getString(R.string.asunaroF01_06,
                            NumberFormat.getInstance().format(point.getPoint())));
                }
            });

            // 現在のポイントを取得
            Point point = pointAccessor.getPoint();

            // ポイント情報を更新する
            ((TextView) getView().findViewById(R.id.registered_point)).setText(getString(R.string.asunaroF01_06,
                    NumberFormat.getInstance().format(point.getPoint())));
        } finally {
            // Closing happens after both the sync call and getPoint have returned.
            userAccessor.close();
            pointAccessor.close();
        }
    }

    /**
     * アイコンをセットする。
     * 
     * @param imageView アイコン表示先
     * @param url アイコンURL
     */
    private void setIcon(ImageView imageView, String url) {

        // A null or empty URL leaves the image view as it is.
        if (CommonUtils.isEmpty(url)) {
            return;
        }

        // The same account icon is used both while loading and when loading fails.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
                R.drawable.main_drawer_menu_account_icon, R.drawable.main_drawer_menu_account_icon);

        // The request uses the view's current size, so it should be made after layout has given
        // the view its dimensions.
        mImageLoader.get(url, listener, imageView.getWidth(), imageView.getHeight());
    }

    /**
     * ユーザデータを取得する。
     */
    private User getData() {

        // Each call opens its own accessor, and the finally block closes it whether getUser
        // returns or throws.
        UserAccessor userAccessor = UserAccessor.getWritable(getActivity());

        try {
            return userAccessor.getUser();
        } finally {
            userAccessor.close();
        }
    }

    /**
     * タップイベントリスナを設定する。
     * 
     * @param listener タップイベントリスナ
     */
    public final void setOnRegisteredClickListener(OnRegisteredClickListener listener) {

        // This must be called before either button is tapped; the listener is not restored
        // automatically if the fragment is recreated.
        mListener = listener;
    }
}
