/*
 * Opens a campaign for one client content item and shows the page that matches its schedule.
 * onCreate reads the client and content ids and stops with an error when both are zero. It then
 * syncs from the network when online, or goes straight to local data when offline.
 * afterSyncClientContent loads the item, activates it and checks its start and end: before the
 * start a dialog leads home, while it runs a button opens template selection, and after the end a
 * button returns to TopActivity. mDestroyed stops sync callbacks once the activity is gone.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.ClientContentDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.worker.UrlBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.ClientContent;

/**
 * キャンペーン Activity
 */
public class ActivateCampaignActivity extends FirebaseAppCompatActivity {
    private static final Logger LOGGER = Logger.getLogger(ActivateCampaignActivity.class, false);
    private static final Tracker TRACKER;

    /**
     * These names serve as both intent extras and saved-state keys, so getData reads either source
     * with the same names.
     */
    public static final String EXTRA_KEY_CLIENT_ID = "extra_key_client_id";
    public static final String EXTRA_KEY_CONTENT_ID = "extra_key_content_id";

    /*
     * ----------------------------------------------------------- # private 変数
     * -----------------------------------------------------------
     */
    private int mCltId;
    private int mContentId;
    /**
     * At most one progress dialog is held; showProgress dismisses the current one before creating
     * another.
     */
    protected ProgressDialog mProgress;
    /**
     * Set in onDestroy; every sync callback checks it and returns early so no dialog or view work
     * happens on a destroyed activity.
     */
    private boolean mDestroyed;

    static {
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    public static Intent createIntent(Context context, int cltId, int contentId) {
        final Intent intent = new Intent(context, ActivateCampaignActivity.class);
        intent.putExtra(EXTRA_KEY_CLIENT_ID, cltId);
        intent.putExtra(EXTRA_KEY_CONTENT_ID, contentId);
        return intent;
    }

    /*
     * ----------------------------------------------------------- # @Override
     * Activity -----------------------------------------------------------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_campaign);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getData(savedInstanceState);

        // Only both ids at zero count as missing; e.g. client 5 with content 0 passes and is
        // looked up as given. Zero is also what getData falls back to when an extra or saved value
        // is absent.
        if (mCltId == 0 && mContentId == 0) {
            handleError(R.string.ErrMsg, new AppException(ErrorCode.E015302), true);
            return;
        }

        // Both branches end in afterSyncClientContent: online it runs from the sync callback,
        // offline it runs at once on whatever is stored locally.
        if (NetworkUtils.isConnected(getApplicationContext())) {
            // 同期処理開始
            syncClientContent();
        } else {
            // オフライン処理開始
            afterSyncClientContent();
        }
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        // Dismissing here means no progress dialog stays open after the activity is destroyed.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the ids lets getData restore them on recreation without reading the intent again.
        outState.putInt(EXTRA_KEY_CLIENT_ID, mCltId);
        outState.putInt(EXTRA_KEY_CONTENT_ID, mContentId);
    }

    private void getData(Bundle savedInstanceState) {
        // Saved state wins over the intent. The screen-view events are sent only on a fresh start,
        // so recreation, e.g. on rotation, does not count the screen twice.
        if (!CommonUtils.isNull(savedInstanceState)) {
            mCltId = savedInstanceState.getInt(EXTRA_KEY_CLIENT_ID, 0);
            mContentId = savedInstanceState.getInt(EXTRA_KEY_CONTENT_ID, 0);
        } else {
            mCltId = getIntent().getIntExtra(EXTRA_KEY_CLIENT_ID, 0);
            mContentId = getIntent().getIntExtra(EXTRA_KEY_CONTENT_ID, 0);

            // アナリティクス
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_ACTIVATE_CAMPAIGN, Action.SHOW_SCREEN,
            		"コンテンツID：" + String.valueOf(mContentId)));

            // Firebase Analytics
            fire(Category.CATEGORY_ACTIVATE_CAMPAIGN, Action.SHOW_SCREEN, getString(R.string.f_content_id), String.valueOf(mContentId));
        }
    }

    private void syncClientContent() {
        showProgress(null);

        // コンテンツ取得
        ClientContentDao.getWritable(getApplicationContext()).syncClientContentData(new NetworkEventListener<Void>() {

            @Override
            public void onSuccessful(Void result) {
                // Each callback returns early once destroyed. Otherwise every failure path reports
                // through handleError with isFinish false and then still calls
                // afterSyncClientContent, falling back to the stored data.
                if (mDestroyed) {
                    return;
                }
                dismissProgress();
                afterSyncClientContent();
            }

            @Override
            public void onFailed() {
                if (mDestroyed) {
                    return;
                }
                handleError(R.string.ErrMsg, new AppException(ErrorCode.E015303), false);
                afterSyncClientContent();
            }

            @Override
            public void onFailed(BaseAppException e) {
                if (mDestroyed) {
                    return;
                }
                handleError(R.string.ErrMsg, e, false);
                afterSyncClientContent();
            }

            @Override
            public void onVolleyError() {
                if (mDestroyed) {
                    return;
                }
                handleError(R.string.ErrMsg, new AppException(ErrorCode.E015304), false);
                afterSyncClientContent();
            }

        });
    }

    private void afterSyncClientContent() {
        final ClientContent clientContent;
        try {
            // A lookup AppException or a null item leads to an error with isFinish true, since
            // there is nothing to show.
            clientContent = getClientContent();
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
            return;
        }

        if (CommonUtils.isNull(clientContent)) {
            handleError(R.string.ErrMsg, new AppException(ErrorCode.E015301), true);
            return;
        }

        // アクティベートされていないキャンペーンはアクティベートを行う
        activateCampaign(clientContent);

        // The activation above runs before these date checks, so the item is activated whether the
        // campaign is upcoming, running or ended. The upcoming dialog is not cancelable, so its OK
        // button, which goes home, is the only way out.
        if (!clientContent.checkCampaignStarted()) {
        	// キャンペーン開始前
			new MaterialDialog.Builder(this)//
					.title(R.string.InfoDialogTitle)//
					.content(R.string.S5303)//
					.positiveText(R.string.OK)//
					.onPositive(new MaterialDialog.SingleButtonCallback() {

						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Activate TopActivity
                            AppUtil.backToHome(ActivateCampaignActivity.this);
						}
					})//
					.cancelable(false)//
					.show();
        } else if (!clientContent.checkCampaignEnded()) {
        	// キャンペーン開催中
        	// キャンペーン開催中ページを表示する
        	showActiveCampaignPage(clientContent);
        } else {
        	// キャンペーン終了後
        	// キャンペーン終了後ページを表示する
        	showEndedPage(clientContent);
        }
    }

    /**
     * Reads from the local store. After a successful sync this holds fresh data; offline or after
     * a failed sync it holds whatever was stored earlier.
     */
    private ClientContent getClientContent() throws AppException {
        return ClientContentDao.getWritable(getApplicationContext()).getClientContentById(mCltId, mContentId);
    }

    private void activateCampaign(ClientContent clientContent) {
        ClientContentDao.getWritable(getApplicationContext()).activate(clientContent);
    }

    private void showActiveCampaignPage(final ClientContent clientContent) {
        final ImageView image = (ImageView) findViewById(R.id.activate_campaign_image);
        final Button button = (Button) findViewById(R.id.activate_campaign_button);

        button.setVisibility(View.VISIBLE);
        // The placeholder bitmap is passed to loadBitmapAsync as the default for the image view
        // while the campaign image URL is loaded.
        Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.product_type_holder);
        UrlBitmapWorkerTask.loadBitmapAsync(getApplicationContext(), clientContent.getCampaignImgUrl(), image, defaultBitmap, null);
        button.setText(R.string.S5301);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                execCampaignActivity(clientContent);
            }

        });

    }

    private void execCampaignActivity(ClientContent clientContent) {
        // A null from getListType means MagSettings.TemplateListType does not recognise the item's
        // template list type. The dialog then offers the Play Store page from R.string.play_url,
        // and No has no callback beyond closing the dialog.
        if (CommonUtils.isNull(MagSettings.TemplateListType.getListType(clientContent.getTemplateListType()))) {
			new MaterialDialog.Builder(this)//
					.title(R.string.InfoDialogTitle)//
					.content(R.string.S5003)//
					.positiveText(R.string.S5004)//
					.onPositive(new MaterialDialog.SingleButtonCallback() {

						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
		                    // アナリティクス
		                    TRACKER.send(AnalyticsReport.event(Category.CATEGORY_ACTIVATE_CAMPAIGN, Action.MOVE_TO_GOOGLE_PLAY,
	                                "コンテンツID：" + String.valueOf(mContentId)));

		                    Intent intent = new Intent(Intent.ACTION_VIEW);
		                    intent.setData(Uri.parse(AppSettings.getString(getApplicationContext(), R.string.play_url)));
		                    // Setting the package to com.android.vending directs the view intent
		                    // to the Play Store app rather than to a chooser or browser.
		                    intent.setPackage("com.android.vending");
		                    startActivity(intent);
		                    finish();
						}
					}).negativeText(R.string.No)//
					.show();
        } else {
            // A recognised type starts template selection with the "action_activate_campaign" tag
            // and then finishes, so going back from there does not reopen this campaign screen.
            Intent intent = CampaignSelectTemplateActivity.createIntent(getApplicationContext(), "action_activate_campaign", clientContent);
            startActivity(intent);

            // アナリティクス
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_ACTIVATE_CAMPAIGN, Action.SHOW_TEMPLATE, "コンテンツID：" + String.valueOf(mContentId)));

            finish();
        }
    }

    private void showEndedPage(final ClientContent clientContent) {
        final ImageView image = (ImageView) findViewById(R.id.activate_campaign_image);
        final Button button = (Button) findViewById(R.id.activate_campaign_button);

        button.setVisibility(View.VISIBLE);
        Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.product_type_holder);
        UrlBitmapWorkerTask.loadBitmapAsync(getApplicationContext(), clientContent.getCampaignEndImgUrl(), image, defaultBitmap, null);
        button.setText(R.string.S5302);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // アナリティクス
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_ACTIVATE_CAMPAIGN, Action.BACK_TO_TOP, "コンテンツID：" + String.valueOf(mContentId)));

                // finishToTop starts TopActivity and finishes this screen; the back key and the
                // Home menu item take the same route.
                finishToTop();
            }

        });

    }

    /*
     * ----------------------------------------------------------- #
     * 汎用メソッド
     * -----------------------------------------------------------
     */
    protected void showProgress(String message) {
        dismissProgress();
        final String common = getString(R.string.ProgressLoadingMessage);
        // A null or empty message falls back to the shared loading text.
        mProgress = AppUtil.createProgressDialog(this, CommonUtils.isEmpty(message) ? common : message);
        mProgress.show();
    }

    protected void dismissProgress() {
        // The null check makes repeated calls harmless, e.g. handleError followed by onDestroy
        // both dismissing.
        if (CommonUtils.isNull(mProgress)) {
            return;
        }

        mProgress.dismiss();
        mProgress = null;
    }

    protected void handleError(int titleId, BaseAppException e, boolean isFinish) {
        dismissProgress();
        // isFinish is passed straight to AppUtil.showAlertDialog. Callers pass true where nothing
        // can be shown and false where afterSyncClientContent follows with local data. The
        // progress dialog is dismissed first so no loading dialog remains behind the alert.
        AppUtil.showAlertDialog(this, getString(titleId), e, isFinish);
    	TRACKER.send(Report.exception(e));

    	errFire(e);
    }

    private void finishToTop() {
        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back starts TopActivity and finishes, rather than just returning to the previous
        // activity in the stack.
        finishToTop();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only Home acts, logging the back-to-top event and going to
        // TopActivity.
        switch (item.getItemId()){
        case android.R.id.home:
            // アナリティクス
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_ACTIVATE_CAMPAIGN, Action.BACK_TO_TOP, "アクションバー"));
            finishToTop();
        }
        return true;
    }

}
