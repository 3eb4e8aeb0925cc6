/*
 * Shows an invite-a-friend prompt, filling in an explanation text and an invitation id from string
 * arguments. The host Context must implement OnInviteClickListener, and onAttach enforces this.
 * The copy and invite buttons each send an analytics event and then call the host. The order of
 * calls matters: onAttach sets the listener, onCreateView inflates the layout, and
 * onActivityCreated fills the views through getView().
 */
package jp.co.lorvevio.android.lib.asunaro.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.Action;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.AnalyticsReport;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.Category;

/**
 * 友達招待勧告フラグメントクラス。
 */
public class AnnounceInviteFragment extends Fragment implements View.OnClickListener {

    /**
     * パラメータキー：招待勧告文。
     */
    public static final String ARG_ANNOUNCE_INVITE_EXPLAIN = "arg_announce_invite_explain";

    /**
     * パラメータキー：招待ID。
     */
    public static final String ARG_ANNOUNCE_INVITE_INVITATION = "arg_announce_invite_invitation";

    /** トラッカ */
    private final static Tracker TRACKER;

    static {
        // GoogleAnalytics
        TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
    }

    /**
     * タップリスナインタフェース。
     */
    public interface OnInviteClickListener {
        /**
         * 招待ボタン押下時。
         */
        void onClickInvite();

        /** 
         * コピーボタン押下時。
         */
        void onClickCopy();
    }

    /**
     * 友達招待タップイベントリスナ。
     */
    private OnInviteClickListener mListener;

    /**
     * Only inflates the layout here; the text and click handlers are set in onActivityCreated,
     * once getView() returns this view.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 友達招待勧告レイアウト取得
        View view = inflater.inflate(R.layout.invite_announce, container, false);

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        // The superclass call must come first, as the fragment lifecycle requires.
        super.onActivityCreated(savedInstanceState);

        // レイアウト作成
        makeLayout();
    }

    /**
     * レイアウトを生成する。
     */
    private void makeLayout() {

        // getView() is non-null here because onCreateView has already returned the inflated view.
        TextView explainView = (TextView) getView().findViewById(R.id.invite_announce_main_text);
        TextView invitationView = (TextView) getView().findViewById(R.id.invite_announce_account_id);

        // パラメータ取得
        explainView.setText(getArguments().getString(ARG_ANNOUNCE_INVITE_EXPLAIN));
        // A missing argument gives null from getString, and the TextView then shows empty text.
        invitationView.setText(getArguments().getString(ARG_ANNOUNCE_INVITE_INVITATION));

        // ボタンイベント設定
        getView().findViewById(R.id.invite_announce_copy_button).setOnClickListener(this);
        // Both buttons use this fragment as their listener, and onClick tells them apart by id.
        getView().findViewById(R.id.invite_announce_invite_button).setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {

        // Each tap is reported before the host is called. Clicks from any other view are ignored.
        if (view.getId() == R.id.invite_announce_copy_button) {
            // コピーレポート
            TRACKER.send(AnalyticsReport.event(Category.ASUNARO_CATEGORY_ANNOUNCE_INVITE, Action.ASUNARO_BUTTON_COPY, "-"));

            // コピー押下時処理
            mListener.onClickCopy();
        } else if (view.getId() == R.id.invite_announce_invite_button) {
            // 招待レポート
            TRACKER.send(AnalyticsReport.event(Category.ASUNARO_CATEGORY_ANNOUNCE_INVITE, Action.ASUNARO_BUTTON_INVITE, "-"));

            // 招待押下時処理
            mListener.onClickInvite();
        }
    }

    /**
     * Runs before onCreateView, so the listener is set before any button can be tapped.
     */
    @Override
    public final void onAttach(Context context) {

        super.onAttach(context);

        // A host that does not implement the interface fails at attach time with a message that
        // names the context, instead of failing later on a tap.
        try {
            // タップイベント設定
            mListener = (OnInviteClickListener) context;
        } catch (ClassCastException e) {
            // リスナ未実装
            throw new ClassCastException(context.toString() + " must implement OnInviteClickListener");
        }
    }
}
