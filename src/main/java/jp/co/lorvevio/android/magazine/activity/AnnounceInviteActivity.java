/*
 * Shows the signed-in account's invitation code in a window sized to its content, which hosts an
 * AnnounceInviteFragment, and acts on that fragment's two button callbacks. onCreate sizes the
 * window and adds the fragment only once, passing it an explanation text and the code as
 * arguments. Copy places the code on the clipboard and shows a toast; invite sends a plain-text
 * message through an ACTION_SEND intent. Both callbacks then close the window without an exit
 * animation. The code is read from the stored account each time it is needed, and is an empty
 * string when there is no account.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.Tracker;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.fragment.AnnounceInviteFragment;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.util.AppUtil;

/**
 * 招待コード表示活動.
 */
public class AnnounceInviteActivity extends FragmentActivity implements AnnounceInviteFragment.OnInviteClickListener {

    //==================================================================
    // Class Fields
    //==================================================================

    /** ロガー。 */
    private static final Logger LOGGER = Logger.getLogger(AnnounceInviteActivity.class, false);

    /** Analytics Tracker. */
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

    //==================================================================
    // Class Methods
    //==================================================================

    /**
     * Intent作成.
     *
     * @param context コンテキスト
     * @return Intent
     */
    public static Intent createIntent(final Context context) {
        // The intent only names this class and carries no extras, because the activity reads the
        // code itself.
        final Intent intent = new Intent(context, AnnounceInviteActivity.class);
        return intent;
    }

    //==================================================================
    // Instance Methods
    //==================================================================

    /**
     * 新しいインスタンスを構築する。
     */
    public AnnounceInviteActivity() {
    }

    //------------------------------------------------------------------------------
    // Override Android API
    //------------------------------------------------------------------------------

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowLayout();
        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            addFragment();
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations removes the closing transition; it is called right
        // after finish so that it applies to this exit.
        overridePendingTransition(0, 0);
    }

    /**
     * ウィンドウ設定.
     */
    private void setWindowLayout() {
        // The feature request must come before setContentView, or the framework throws; wrapping
        // the window layout makes it fit the fragment rather than fill the screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.match_fragment);
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * 招待Fragment追加.
     */
    private void addFragment() {
        final AnnounceInviteFragment fragment = new AnnounceInviteFragment();
        final Bundle bundle = new Bundle();
        // The texts travel as fragment arguments, so the fragment keeps them when the system
        // rebuilds it.
        bundle.putString("arg_announce_invite_explain", getString(R.string.S1901));
        bundle.putString("arg_announce_invite_invitation", getInvitationId());
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.match_fragment_fragment, fragment, "invite_fragment")
                .commit();
    }

    /**
     * クリップボードへコピー.
     */
    private void copyToClipboard() {
        final ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The code is fetched again rather than cached, so an empty string is copied when no
        // account is stored.
        cm.setPrimaryClip(ClipData.newPlainText("LABEL", getInvitationId()));
        // The application context is used because this activity finishes right after the toast is
        // shown.
        Toast.makeText(getApplicationContext(), getString(R.string.S1902), Toast.LENGTH_SHORT).show();
    }

    /**
     * 送信処理.
     */
    private void sendInviteMessage() {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // S1903 is formatted with the code first and the site URL second, so its placeholders must
        // follow that order.
        intent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.S1903, getInvitationId(), getString(R.string.magsinc_jp_url)));
        startActivity(intent);
    }

    /**
     * 招待コードのゲッター.
     *
     * @return 招待コード
     */
    private String getInvitationId() {
        final Account account = AppUtil.getAccount(getApplicationContext());
        // A null account yields an empty string, so neither the fragment nor the clipboard ever
        // receives null.
        return CommonUtils.isNull(account) ? "" : account.getInvitationId();
    }

    // ------------------------------------------------------------------------------
    // Override Interface
    // ------------------------------------------------------------------------------

    @Override
    public final void onClickCopy() {
        copyToClipboard();
        // Each action closes the window after it runs; the share activity has already been
        // started, so finishing here does not cancel it.
        finish();
    }

    @Override
    public final void onClickInvite() {
        sendInviteMessage();
        finish();
    }

    //==================================================================
    // Class Fields
    //==================================================================

    /** 招待Fragment パラメータ. */
    private static final String PARAM_INVITE = "invite_fragment";
}
