/*
 * Shows the "my page" screen and swaps its sections to match the user's account state. On creation
 * it loads the coupon list from the server, or restores it from saved state when the activity is
 * recreated. It then picks the registered or unregistered account fragment and one of four creator
 * panels. Clicks from those fragments and panels lead to sign-in and sign-up web views, invite
 * screens, creator screens or an invite-code dialog. Results from the started screens come back
 * through onActivityResult, which rebuilds the affected sections. A confirmed unregister request
 * runs behind a modal progress dialog and ends with a closing dialog.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CouponAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.fragment.RegisteredAccountFragment;
import jp.co.lorvevio.android.lib.asunaro.app.fragment.UnRegisteredAccountFragment;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Coupon;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.GivenPoints;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.CartDao;
import jp.co.lorvevio.android.magazine.dao.OrderHistoryInfoDao;
import jp.co.lorvevio.android.magazine.dao.ReOrderDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.CreatorUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;

import org.json.JSONObject;

/**
 * マイページActivity.
 */
@SuppressWarnings("deprecation")
public class MyPageActivity extends FirebaseAppCompatActivity
        implements
        RegisteredAccountFragment.OnRegisteredClickListener,
        UnRegisteredAccountFragment.OnUnRegisteredClickListener {

    /**
     * ロガー.
     */
    private static final Logger LOGGER = Logger.getLogger(MyPageActivity.class, false);

    /**
     * トラッカー.
     */
    private static final Tracker TRACKER;

    static {
        // The application instance is fetched before the default tracker is read. The one tracker
        // is obtained when the class loads and is shared by every instance of this activity.
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /**
     * Selects what the coupon row shows. RESET clears the cached list and hides the text. HAS
     * shows a clickable link with an arrow. HASNOT and ERROR show only a message.
     */
    private enum CouponState {RESET, HAS, HASNOT, ERROR}

    /**
     * サインイン画面へのリクエストコード.
     */
    private static final int REQUEST_SIGNIN = 1;

    /**
     * サインアップ画面へのリクエストコード.
     */
    private static final int REQUEST_SIGNUP = REQUEST_SIGNIN - 1;

    /**
     * クリエーター新規申請画面へのリクエストコード.
     */
    private static final int REQUEST_CREATOR_REGIST = REQUEST_SIGNIN + 1;

    /**
     * クリエーター本登録画面へのリクエストコード.
     */
    private static final int REQUEST_CREATOR_MAIN_REGIST = REQUEST_CREATOR_REGIST + 1;

    /**
     * クリエーター情報画面へのリクエストコード.
     */
    private static final int REQUEST_CREATOR_INFO = REQUEST_CREATOR_MAIN_REGIST + 1;

    /**
     * クーポンリストのインテントパラメータ.
     */
    public static final String EXTRA_KEY_COUPON_LIST = "extra_coupon_list";

    /**
     * 保存用クーポンリストのキー.
     */
    private static final String STATE_COUPON = "state_coupon";

    /**
     * 登録済みアカウント用フラグメントタグ.
     */
    private static final String PARAM_REGISTERED = "registered_fragment";

    /**
     * 未登録アカウント用フラグメントタグ.
     */
    private static final String PARAM_UN_REGISTERED = "un_registered_fragment";

    /**
     * クーポンのリスト.
     */
    private ArrayList<Coupon> mCoupons;

    /**
     * On a fresh start (no saved bundle) makeLayout(true) fetches coupons from the server. On
     * recreation the coupon list is restored from the bundle and no request is sent. The
     * unregister button is wired in both cases.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mypage);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!CommonUtils.isNull(savedInstanceState)) {

            makeLayout(false);

            // onSaveInstanceState stores the list only when it is non-null, so the key can be
            // absent and this returns null. For example, after a failed load, mCoupons is null and
            // nothing is saved, so a rotation shows the HASNOT message rather than the ERROR
            // message.
            mCoupons = (ArrayList<Coupon>) savedInstanceState.getSerializable(STATE_COUPON);

            if (CommonUtils.isNull(mCoupons) || mCoupons.isEmpty()) {
                makeCouponLayout(CouponState.HASNOT);
            } else {
                makeCouponLayout(CouponState.HAS);
            }
        } else {
            makeLayout(true);
        }

        makeUnregistLayout();
    }

    /**
     * The coupon request is started first, but its result arrives through a callback. The fragment
     * and the creator panel are built straight away from the current login state either way.
     */
    private void makeLayout(boolean isGetCoupon) {
        if (isGetCoupon) {
            loadCoupon();
        }
        replaceFragment();
        replaceCreatorView();
    }

    /**
     * replace() with a fixed tag swaps out any fragment already in the container. Calling this
     * again after sign-in or an invite therefore does not stack fragments.
     */
    private void replaceFragment() {
        if (checkStatus()) {
            showRegisteredAccountFragment();
        } else {
            showUnRegisteredAccountFragment();
        }
    }

    /**
     * The activity registers itself as the click listener, so fragment clicks come back to
     * onRegisteredClick.
     */
    private void showRegisteredAccountFragment() {
        RegisteredAccountFragment fragment = new RegisteredAccountFragment();
        fragment.setOnRegisteredClickListener(this);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mypage_fragment, fragment, PARAM_REGISTERED).commit();
    }

    /**
     * Clicks from this fragment come back to onUnRegisteredClick.
     */
    private void showUnRegisteredAccountFragment() {
        UnRegisteredAccountFragment fragment = new UnRegisteredAccountFragment();
        fragment.setOnUnRegisteredClickListener(this);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mypage_fragment, fragment, PARAM_UN_REGISTERED).commit();
    }

    /**
     * Counts as signed in only when an account exists and it is also logged in. An account without
     * a login counts the same as no account.
     */
    private boolean checkStatus() {
        UserAccessor userAccessor = UserAccessor.getWritable(getApplicationContext());

        if (!userAccessor.hasAccount()) {
            return false;
        }

        if (!userAccessor.isLoggedIn()) {
            return false;
        }

        return true;
    }

    /**
     * Picks exactly one of four creator panels: changing-info or creator menu for a creator,
     * applying for an applicant, or the invitation to become a creator. Each panel method sets all
     * six views itself, so switching between panels leaves no earlier panel visible.
     */
    private void replaceCreatorView() {

        //未ログインの場合、クリエーター情報を非表示にする
        if (!checkStatus()) {
            noCreator();
            return;
        }

        //クリエーターの場合
        if (AppUtil.getUser(getApplicationContext()).isCreator()) {
            if (CreatorUtil.isChanging(getApplicationContext())) {
                setChangingCreatorInfoView();
            } else {
                setCreatorMenuView();
            }
            //申請中の場合
        } else if (CreatorUtil.isResisting(getApplicationContext())) {
            setResistingCreatorView();
        } else {
            setLetBeCreatorView();
        }
    }

    /**
     * Hides both titles and all four containers, so a signed-out user sees no creator section at
     * all.
     */
    private void noCreator() {
        findViewById(R.id.mypage_let_be_creator_title).setVisibility(View.GONE);
        findViewById(R.id.mypage_creator_info_title).setVisibility(View.GONE);

        findViewById(R.id.mypage_let_be_creator_container).setVisibility(View.GONE);
        findViewById(R.id.mypage_registing_creator_container).setVisibility(View.GONE);
        findViewById(R.id.mypage_creator_info_container).setVisibility(View.GONE);
        findViewById(R.id.mypage_changing_creator_container).setVisibility(View.GONE);
    }

    /**
     * Listeners are reassigned each time this runs. setOnClickListener replaces the previous one,
     * so repeated calls do not add extra handlers.
     */
    private void setLetBeCreatorView() {
        findViewById(R.id.mypage_let_be_creator_title).setVisibility(View.VISIBLE);
        findViewById(R.id.mypage_creator_info_title).setVisibility(View.GONE);

        findViewById(R.id.mypage_let_be_creator_container).setVisibility(View.VISIBLE);
        findViewById(R.id.mypage_registing_creator_container).setVisibility(View.GONE);
        findViewById(R.id.mypage_creator_info_container).setVisibility(View.GONE);
        findViewById(R.id.mypage_changing_creator_container).setVisibility(View.GONE);

        //「クリエーターとは」の設定
        findViewById(R.id.mypage_let_be_creator_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens the explanation page in an external browser rather than inside the app.
                execMagsIncJp(getString(R.string.magsinc_jp_creator_url));
            }
        });

        findViewById(R.id.mypage_let_be_creator_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Its result comes back as REQUEST_CREATOR_REGIST, and on RESULT_OK the creator
                // panel is rebuilt.
                startActivityForResult(CreatorRegistActivity.createIntent(getApplicationContext(), CreatorUtil.CREATOR_DO.REGIST), REQUEST_CREATOR_REGIST);
            }
        });
    }

    /**
     * Keeps the "become a creator" title but swaps its body for the applying container. That
     * container has a button to continue to the main registration and a back button.
     */
    private void setResistingCreatorView() {
        findViewById(R.id.mypage_let_be_creator_title).setVisibility(View.VISIBLE);
        findViewById(R.id.mypage_creator_info_title).setVisibility(View.GONE);

        findViewById(R.id.mypage_let_be_creator_container).setVisibility(View.GONE);
        findViewById(R.id.mypage_registing_creator_container).setVisibility(View.VISIBLE);
        findViewById(R.id.mypage_creator_info_container).setVisibility(View.GONE);
        findViewById(R.id.mypage_changing_creator_container).setVisibility(View.GONE);

        findViewById(R.id.mypage_registing_creator_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Continues the application in REGIST mode. Its result returns under
                // REQUEST_CREATOR_MAIN_REGIST.
                startActivityForResult(CreatorMainRegistActivity.createIntent(getApplicationContext(), CreatorUtil.CREATOR_DO.REGIST), REQUEST_CREATOR_MAIN_REGIST);
            }
        });

        findViewById(R.id.mypage_registing_creator_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //元に戻す為に、その時間を消す
                CreatorUtil.saveResistingCreatorTime(getApplicationContext(), 0L);
                // Switches the panel directly without calling replaceCreatorView again, so the
                // stored state and the view change together in this handler.
                setLetBeCreatorView();
            }
        });
    }

    /**
     * Shows only the creator info title and container. Tapping the container opens the creator
     * info screen.
     */
    private void setCreatorMenuView() {

        findViewById(R.id.mypage_let_be_creator_title).setVisibility(View.GONE);
        findViewById(R.id.mypage_creator_info_title).setVisibility(View.VISIBLE);

        findViewById(R.id.mypage_let_be_creator_container).setVisibility(View.GONE);
        findViewById(R.id.mypage_registing_creator_container).setVisibility(View.GONE);
        findViewById(R.id.mypage_creator_info_container).setVisibility(View.VISIBLE);
        findViewById(R.id.mypage_changing_creator_container).setVisibility(View.GONE);

        findViewById(R.id.mypage_creator_info_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivityForResult(CreatorInfoActivity.createIntent(getApplicationContext()), REQUEST_CREATOR_INFO);
            }
        });
    }

    /**
     * Like the creator menu, but it also shows the changing container. The creator info click
     * therefore stays available while a change is pending.
     */
    private void setChangingCreatorInfoView() {

        findViewById(R.id.mypage_let_be_creator_title).setVisibility(View.GONE);
        findViewById(R.id.mypage_creator_info_title).setVisibility(View.VISIBLE);

        findViewById(R.id.mypage_let_be_creator_container).setVisibility(View.GONE);
        findViewById(R.id.mypage_registing_creator_container).setVisibility(View.GONE);
        findViewById(R.id.mypage_creator_info_container).setVisibility(View.VISIBLE);
        findViewById(R.id.mypage_changing_creator_container).setVisibility(View.VISIBLE);

        findViewById(R.id.mypage_creator_info_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivityForResult(CreatorInfoActivity.createIntent(getApplicationContext()), REQUEST_CREATOR_INFO);
            }
        });

        findViewById(R.id.mypage_changing_creator_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The same registration screen as for applicants, but in CHANGE mode. Both modes
                // report back under REQUEST_CREATOR_MAIN_REGIST.
                startActivityForResult(CreatorMainRegistActivity.createIntent(getApplicationContext(), CreatorUtil.CREATOR_DO.CHANGE), REQUEST_CREATOR_MAIN_REGIST);
            }
        });

        findViewById(R.id.mypage_changing_creator_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //元に戻す為に、その時間を消す
                CreatorUtil.saveChangingCreatorTime(getApplicationContext(), 0L);
                // Resetting the changing time and returning to the plain creator menu undoes the
                // pending-change view in place.
                setCreatorMenuView();
            }
        });
    }

    /**
     * The arrow is made invisible before the switch, so only the HAS branch shows it.
     */
    private void makeCouponLayout(CouponState state) {
        TextView couponView = (TextView) findViewById(R.id.mypage_coupon_list);

        findViewById(R.id.mypage_coupon_arrow).setVisibility(View.INVISIBLE);

        switch (state) {
            case RESET:
                // Clearing the list here means a coupon link from an earlier load cannot open
                // stale data while a new request is running.
                mCoupons = null;
                couponView.setVisibility(View.GONE);
                break;
            case HAS:
                findViewById(R.id.mypage_coupon_arrow).setVisibility(View.VISIBLE);
                couponView.setVisibility(View.VISIBLE);
                couponView.setText(getString(R.string.S1513));

                // The listener reads mCoupons when it is clicked, not when it is set up. It passes
                // whatever list the field holds at that moment.
                couponView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_MYPAGE, Action.MOVE_TO_COUPON_LIST, "-"));
                        // ヒットしているのでクーポン画面へ
                        startActivity(CouponActivity.createIntent(getApplicationContext(), mCoupons));
                    }
                });
                break;
            case HASNOT:
                couponView.setVisibility(View.VISIBLE);
                couponView.setText(getString(R.string.S1514));
                break;
            case ERROR:
                couponView.setVisibility(View.VISIBLE);
                couponView.setText(getString(R.string.S1512));
                break;
            default:
                break;
        }
    }

    /**
     * Runs only from makeLayout(true), on a fresh start or after sign-in or sign-up. Each run
     * discards the earlier result and shows the progress bar until one of the two callbacks hides
     * it.
     */
    private void loadCoupon() {

        //都度取得するので、レイアウトリセット
        makeCouponLayout(CouponState.RESET);

        //ローダーも動く
        findViewById(R.id.mypage_coupon_progress_bar).setVisibility(View.VISIBLE);

        CouponAccessor couponAccessor = CouponAccessor.getWritable(getApplicationContext());
        couponAccessor.sync(new CouponAccessor.CouponSyncListener() {
            @Override
            public void onSuccess(ArrayList<Coupon> coupons) {
                findViewById(R.id.mypage_coupon_progress_bar).setVisibility(View.GONE);
                // The field is set before makeCouponLayout runs, because the HAS click handler
                // reads it later.
                mCoupons = coupons;

                if (mCoupons.isEmpty()) {
                    makeCouponLayout(CouponState.HASNOT);
                } else {
                    makeCouponLayout(CouponState.HAS);
                }
            }

            @Override
            public void onFailedToGet() {
                findViewById(R.id.mypage_coupon_progress_bar).setVisibility(View.GONE);
                // A failure leaves no list. onSaveInstanceState then stores nothing, and the
                // coupon screen cannot be opened.
                mCoupons = null;
                makeCouponLayout(CouponState.ERROR);
            }
        });
    }

    /**
     * Only wires the button. The request itself is sent after the user confirms the dialog.
     */
    private void makeUnregistLayout() {

        findViewById(R.id.mypage_unregist_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showUnregistConfirmDialog();
            }
        });
    }

    /**
     * Only the positive button starts the request. Cancel just closes the dialog.
     */
    private void showUnregistConfirmDialog() {

        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S1533)
                .positiveText(R.string.OK)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        unregist();
                    }
                })
                .negativeText(R.string.Cancel)
                .show();
    }

    /**
     * Shown only after the server reports success. The unregistered flag is saved only when the
     * user presses its button, just before finish().
     */
    private void afterUnregist() {

        new MaterialDialog.Builder(this)
                .title(R.string.S1534)
                .content(R.string.S1535)
                .positiveText(R.string.S1536)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        AppUtil.saveUserUnregisteredFlag(getApplicationContext(), true);
                        finish();
                    }
                }).show();
    }

    /**
     * Moves the whole task to the background instead of calling the superclass finish(). Every
     * call to finish() from this class, including the one after unregistering, does this.
     */
    @Override
    public void finish() {
        this.moveTaskToBack(true);
    }


    /**
     * The progress dialog blocks input until the request ends. Both callbacks dismiss it first, so
     * an error dialog never opens on top of it.
     */
    private void unregist() {

        //通信完了まで操作させないダイアログ
        final ProgressDialog progress = AppUtil.createProgressDialog(this, getString(R.string.ProgressDialogMessage));
        progress.show();

        //IDとトークンを消してもらう
        UserAccessor userAccessor = UserAccessor.getWritable(getApplicationContext());
        try {
            userAccessor.unregist(new JsonResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    //プログレスダイアログを閉じる
                    progress.dismiss();
                    AsunaroResultNode resultNode = AsunaroResultNode.of(getApplicationContext(), response);

                    // A reply that arrives but reports failure is reported as E015504. A transport
                    // failure is reported as E015503 in onErrorResponse. Neither offers a retry.
                    if (!resultNode.isSuccess()) {
                        BaseAppException e = new AppException(ErrorCode.E015504);
                        handleError(getString(R.string.ErrMsg), e, false);
                        return;
                    }

                    //エラーなしの場合
                    afterUnregist();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    //プログレスダイアログを閉じる
                    progress.dismiss();
                    handleError(getString(R.string.ErrMsg), new AppException(ErrorCode.E015503, error), false);
                }
            });
        } finally {
            userAccessor.close();
        }
    }

    /**
     * 指定URLをブラウザで表示.
     *
     * @param url リクエストURL
     */
    private void execMagsIncJp(final String url) {

        // Opens the URL with ACTION_VIEW in a browser-capable app. The BROWSABLE category limits
        // the handlers to those that accept web links.
        Intent webViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        webViewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        webViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(webViewIntent);
    }

    /**
     * The request code is what onActivityResult later uses to decide whether to run someoneElse.
     */
    private void execWebView(final String url, final int Request) {
        Intent webViewIntent = AccountWebViewActivity.createIntent(getApplicationContext(), url);
        startActivityForResult(webViewIntent, Request);
    }

    private void execAnnounceInviteActivity() {
        Intent intent = AnnounceInviteActivity.createIntent(getApplicationContext());

        startActivity(intent);
        // Passing 0 for both animations shows the invite screen without a transition.
        overridePendingTransition(0, 0);
    }

    /**
     * A single-button information dialog, used for every invite-code error message.
     */
    private void showInviteErrorDialog(final String msg) {

        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(msg)
                .positiveText(R.string.OK)
                .show();
    }

    /**
     * 招待コード入力ダイアログを表示する.
     */
    private void showPrivilegeDialog() {
        /**
         * インフレータの取得.
         */
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        /**
         * DialogViewの読み込み.
         */
        View dialogView = inflater.inflate(R.layout.mypage_privilege_dialog, new FrameLayout(getApplicationContext()));

        // inflate with a non-null root attaches the layout to the new FrameLayout and returns that
        // FrameLayout. The dialog's custom view is this wrapper, so the EditText is looked up
        // through the dialog when OK is pressed.
        new MaterialDialog.Builder(this)
                .title(R.string.S1503)
                .customView(dialogView, false)
                .positiveText(R.string.OK)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        /**
                         * 招待コード.
                         */
                        String inviteId = ((EditText) dialog.findViewById(R.id.mypage_privilege_dialog_input)).getText().toString();

                        // An empty code just closes the dialog without a message or a request.
                        if (CommonUtils.isEmpty(inviteId)) {
                            return;
                        }

                        // The user's own code is rejected locally, so no request is sent for it.
                        if (isMyInviteId(inviteId)) {
                            showInviteErrorDialog(getString(R.string.S1505));
                            return;
                        }

                        doInvite(inviteId);
                    }
                })
                .show();
    }

    /**
     * 招待コード更新.
     *
     * @param invitedId 招待コード
     */
    private void doInvite(final String invitedId) {
        // The listener tells four outcomes apart: success, already registered, unknown code and a
        // failed request. Each error shows its own message through showInviteErrorDialog.
        UserAccessor userAccessor = UserAccessor.getWritable(getApplicationContext());
        try {
            userAccessor.registInvitedId(invitedId, new UserAccessor.RegistInvitedIdResponseListener() {
                @Override
                public void onResponse(final JSONObject response) {
                    // Rebuilds the fragment and the creator panel without loading coupons again.
                    // The toast then shows the fixed INVITED point amount.
                    makeLayout(false);
                    // 付与ポイントのトースト
                    AppUtil.showPointToast(MyPageActivity.this, GivenPoints.INVITED.getPoint()).show();
                }

                @Override
                public void onRegistered() {
                    // すでに登録済み
                    showInviteErrorDialog(getString(R.string.S1506));
                }

                @Override
                public void onUnknownInvitedId() {
                    // 登録できない無効な招待コード
                    showInviteErrorDialog(getString(R.string.S1507));
                }

                @Override
                public void onErrorResponse(final VolleyError error) {
                    // リクエスト失敗
                    showInviteErrorDialog(getString(R.string.S1508));
                }
            });
        } finally {
            userAccessor.close();
        }
    }

    /**
     * 入力された招待コードがログイン済みユーザーの招待コードと一致するか確認する.
     *
     * @param inviteId 招待コード
     * @return true:自分の招待コードと入力したコードが一致 false:それ以外
     */
    private boolean isMyInviteId(final String inviteId) {
        // A missing account yields false, so a code can only count as the user's own when an
        // account is stored. The comparison is exact and case-sensitive.
        Account account = AppUtil.getAccount(getApplicationContext());
        return !CommonUtils.isNull(account) && inviteId.equals(account.getInvitationId());
    }

    /**
     * Builds the sign-in or sign-up address from the root URI and the page path given by key. Five
     * query parameters follow in a fixed order: application id, account id, user token, locale and
     * shop. The first is joined with '?' and each later one with '&', which gives
     * base/path?appKey=A&accountKey=B&tokenKey=T&localeKey=L&shopKey=S. Parameter names come from
     * settings. The user returned by AppUtil.getUser must have an account, because its id and
     * token are read from it.
     */
    private String buildUrl(int key) {

        User user = AppUtil.getUser(getApplicationContext());

        String base = AppSettings.getString(getApplicationContext(),
                R.string.basis_root_uri_key);
        String url = AppSettings.getString(getApplicationContext(),
                key);
        String builtUrl = ServerUriFactory.getString(base, url);

        // アプリID
        StringBuilder builder = new StringBuilder(builtUrl);
        String keyName = AppSettings.getString(getApplicationContext(),
                R.string.basis_application_id_key);
        String value = AsunaroUtils.getAsunaroAppId(getApplicationContext());
        // Only this first parameter starts the query string. Reordering the blocks would need the
        // separators swapped to match.
        builder.append("?").append(keyName).append("=").append(value);

        // アカウントID
        keyName = AppSettings.getString(getApplicationContext(),
                R.string.basis_account_id_key);
        value = user.getAccount().getAccountId();
        builder.append("&").append(keyName).append("=").append(value);

        // アクセストークン
        keyName = AppSettings.getString(getApplicationContext(),
                R.string.basis_user_token_key);
        value = user.getAccount().getUserToken();
        builder.append("&").append(keyName).append("=").append(value);

        // 言語
        keyName = AppSettings.getString(getApplicationContext(),
                R.string.basis_locale_key);
        value = AsunaroUtils.getLocaleString(getApplicationContext());
        builder.append("&").append(keyName).append("=").append(value);

        // アプリショップ
        keyName = AppSettings.getString(getApplicationContext(),
                R.string.basis_shop_key);
        value = AsunaroUtils.getShop(getApplicationContext());
        builder.append("&").append(keyName).append("=").append(value);

        // トークンを含むクエリはログに出さない
        LOGGER.d("SignIn/Up url : ", builtUrl);

        // The returned string includes the token. The logged value above is only the address
        // before the query.
        return builder.toString();
    }

    /**
     * サインアップ・サインインが成功した場合、該当ユーザー用のデータ以外を消去する.
     */
    private void someoneElse() {

        //画面の再構築を行う
        makeLayout(true);

        //注文履歴
        resetOrderHistory();

        //リオーダー情報を消す
        resetReOrderInfo();

        //カートの中身消す
        deleteCart();

        //プレビューを消す
        deletePreview();
    }

    /**
     * 注文履歴を消す.
     */
    private void resetOrderHistory() {
        // Clears the whole order history table. It runs after sign-in or sign-up so records from
        // the previous user do not remain.
        OrderHistoryInfoDao historyInfoDao = OrderHistoryInfoDao.getWritable(getApplicationContext());
        historyInfoDao.deleteAll();
    }

    /**
     * リオーダー対象情報を消す.
     */
    private void resetReOrderInfo() {
        // Removes all stored reorder entries as part of the same clean-up.
        ReOrderDao reOrderDao = ReOrderDao.getWritable(getApplicationContext());
        reOrderDao.deleteAll();
    }

    /**
     * カートを消す.
     */
    private void deleteCart() {
        //カートの中身をリセットする
        CartDao cartDao = CartDao.getWritable(getApplicationContext());
        // Empties the cart so items picked before sign-in do not carry over to the new account.
        cartDao.deleteCart();
    }

    /**
     * プレビューを消す.
     */
    private void deletePreview() {

        //プレビューが存在すれば消す
        Uri uri = OrderUtil.getCartDirPath(getApplicationContext());
        // A missing cart directory URI means there are no preview files, so nothing is deleted.
        if (CommonUtils.isNull(uri)) {
            return;
        }
        // Deletes the directory found at the URI's path, along with the preview files it holds.
        File file = new File(uri.getPath());
        AppUtil.deleteDir(file);
    }

    /**
     * エラーメッセージを出す処理.
     *
     * @param msg         エラーメッセージ
     * @param e           例外
     * @param isMakeRetry リトライ可能とするか
     */
    private void handleError(final String msg, final BaseAppException e, boolean isMakeRetry) {
        // Shows the alert, sends the exception to analytics, and then passes it to errFire. All
        // three happen for each error routed here.
        AppUtil.showAlertDialog(this, msg, e, isMakeRetry);
        TRACKER.send(Report.exception(e));

        //FireBase用にエラー処理
        errFire(e);
    }

    /**
     * Returns true without inflating any items, so this method adds nothing to the menu.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Handles the signed-in fragment's actions. INVITE opens the invite screen and PRIVILEGE opens
     * the invite-code dialog. Any other key is ignored.
     */
    @Override
    public final void onRegisteredClick(RegisteredAccountFragment.RegisteredClickKey key) {

        switch (key) {
            case INVITE:
                execAnnounceInviteActivity();
                break;
            case PRIVILEGE:
                showPrivilegeDialog();
                break;
            default:
                break;
        }
    }

    /**
     * SIGNUP and SIGNIN open the account web view with a URL that carries the app's credentials.
     * Their results return under request codes 0 and 1. The invite actions behave as in
     * onRegisteredClick.
     */
    @Override
    public final void onUnRegisteredClick(UnRegisteredAccountFragment.UnRegisteredClickKey key) {
        switch (key) {
            case SIGNUP:
                execWebView(buildUrl(R.string.web_account_sign_up), REQUEST_SIGNUP);
                break;
            case SIGNIN:
                execWebView(buildUrl(R.string.web_account_sign_in), REQUEST_SIGNIN);
                break;
            case INVITE:
                execAnnounceInviteActivity();
                break;
            case PRIVILEGE:
                showPrivilegeDialog();
                break;
            default:
                break;
        }
    }

    /**
     * After the default back handling, the user is sent to the home screen.
     */
    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        AppUtil.backToHome(this);
    }

    /**
     * Always returns true. For example, the up arrow is logged to analytics and returns home,
     * while any other item only runs the superclass handling.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // タイトルバーの戻るボタンを選択した場合はホームへ戻る
            case android.R.id.home:
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_MYPAGE, Action.BACK_TO_TOP, "アクションバー"));
                AppUtil.backToHome(this);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The list is stored as a Serializable ArrayList, so each Coupon is written with it. An empty
     * list is saved and restores to HASNOT.
     */
    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        //クーポンの情報を保持しておく
        if (!CommonUtils.isNull(mCoupons)) {
            outState.putSerializable(STATE_COUPON, mCoupons);
        }
    }

    /**
     * Anything other than RESULT_OK, including a cancelled sign-in, leaves the screen unchanged.
     * The request codes are 0 for sign-up, 1 for sign-in, 2 for creator application, 3 for main
     * registration and 4 for creator info.
     */
    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_SIGNUP:
            case REQUEST_SIGNIN:
                // A successful sign-in or sign-up reloads coupons and rebuilds the layout. It then
                // clears order history, reorder data, the cart and the preview files left from
                // before.
                someoneElse();
                break;
            case REQUEST_CREATOR_REGIST:
            case REQUEST_CREATOR_INFO:
            case REQUEST_CREATOR_MAIN_REGIST:
                // Creator screens only change the creator panel, so the coupons and the account
                // fragment are left as they are.
                replaceCreatorView();
                break;
            default:
                break;
        }
    }

    /**
     * Adds nothing to the superclass; the screen is not refreshed when it returns to the
     * foreground.
     */
    @Override
    protected final void onResume() {
        super.onResume();
    }
}
