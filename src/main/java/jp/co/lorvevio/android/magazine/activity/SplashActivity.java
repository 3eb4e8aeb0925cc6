/*
 * Runs the app's startup screen. onCreate reports a launch data URI as a referrer, connects Tenjin
 * and starts BootController with this activity as its listener. It then checks the media or
 * storage permission, requesting it if needed. When the permission is in place, the first display
 * shows a four-page service guide with a start button, and later launches show a splash that moves
 * on after 2000 ms. Both paths end in execNextActivity, which routes by the intent action and then
 * finishes this screen. mIsFirstDisplay is shared with onUpdated, which marks all information
 * entries read only on a first display. onDestroy cancels a splash transition that is still
 * pending.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RadioGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tenjin.android.TenjinSDK;

import java.util.ArrayList;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.ActivityStatus;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.BootController;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.InformationAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.listener.BootEventListener;
import jp.co.lorvevio.android.lib.asunaro.app.listener.UpdatedEventListener;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.ServiceGuidePagerAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.PermissionUtil;
import jp.co.lorvevio.android.magazine.view.ViewPagerIndicator;
import jp.co.lorvevio.android.magazine.vo.ServiceGuideInfo;

/**
 * スプラッシュ画面。
 */
public class SplashActivity extends FirebaseActivity
        implements ViewPager.OnPageChangeListener,
        BootEventListener {
    /** ロガー。 */
    private static final Logger LOGGER = Logger.getLogger(SplashActivity.class, false);
    
    /** トラッカー。 */
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
    
    /** スプラッシュを表示する時間。   */
    private static final int SPLASH_TIME = 2000;

    /** サービスガイドのページの数。 */
    private static final int SERVICE_GUIDE_PAGE_NUM = 4;
    
	/**
	 * Request code for the permission dialog; onRequestPermissionsResult acts only on this code.
	 */
	private static final int REQUEST_PERMISSION_CHECK = 0;

    /** 
     * defaultアクション。
     * 通常アプリ起動。
     */
    public static final String ACTION_DEFAULT = "action_default";
    
    /** ページャ インジケータ。 */
    private ViewPagerIndicator mIndicator;
    
    /** 初回起動かどうか。 */
    private boolean mIsFirstDisplay;

    /** スプラッシュ用ハンドラ。 */
    private final Handler mSplashHandler = new Handler();

    /** スプラッシュ後の遷移処理。 */
    private Runnable mSplashRunnable;

	
    /**
     * 画面生成。
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The base class must be set up before the analytics and boot steps below.
        super.onCreate(savedInstanceState);
        
        // referrer送信
        Uri uri = getIntent().getData();
        // Referrer data is sent only when the activity was launched with a data URI.
        if(!CommonUtils.isNull(uri))
        {
            // Report.referrer turns the URI into an analytics hit map, which is sent straight
            // away.
            Map<String, String> m = Report.referrer(uri);
            TRACKER.send(m);
        }
        // 起動イベント送信
        TenjinSDK tenjin = TenjinSDK.getInstance(this, AppSettings.getString(getApplicationContext(), "tenjin_api_key"));
        // Connects Tenjin with the key stored under "tenjin_api_key".
        tenjin.connect();

        // 初回起動処理
        new BootController(this).execute(this);

		// A NEVER or NG status triggers the request, and the screen choice then waits for the
		// result. Any other status chooses the screen right away.
		PermissionUtil.PermissionStatus permissionStatus = PermissionUtil.checkWritePermission(this);
		if (permissionStatus == PermissionUtil.PermissionStatus.NEVER || permissionStatus == PermissionUtil.PermissionStatus.NG) {
			// Only the single permission chosen by getPermissions is requested.
			ActivityCompat.requestPermissions(this, new String[]{getPermissions()}, REQUEST_PERMISSION_CHECK);
		} else {
            // 起動状態チェック
            mIsFirstDisplay = ActivityStatus.isFirstDisplay(this, 0);

            // 初回起動時はサービスガイドを表示する
            if (mIsFirstDisplay) {
                // First display: the service guide, which advances only when its start button is
                // tapped.
                showServiceGuide();
            } else {
                // Later launches: the timed splash.
                showSplash();
            }

		}
    }

	/**
	 * 取得したいパーミッションを返す(APIバージョンごとに処理を分ける必要があるので)
	 *
	 * @return 対象パーミッション
	 */
	private String getPermissions() {
		// From API 33 (TIRAMISU) the app asks for READ_MEDIA_IMAGES; on older versions it asks for
		// WRITE_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return android.Manifest.permission.READ_MEDIA_IMAGES;
		} else {
			return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
	}

	/**
	 * パーミッション確認の結果をオーバーライド。
	 *
	 * @param requestCode それぞれの確認で一意のパラメータ
	 * @param permissions 対象のパーミッション
	 * @param grantResults 結果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Results for any other request code are ignored.
		switch (requestCode) {
			case REQUEST_PERMISSION_CHECK:
				// An empty grantResults array, as when the request is interrupted, is handled as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 起動状態チェック
					mIsFirstDisplay = ActivityStatus.isFirstDisplay(this, 0);
					// 初回起動時はサービスガイドを表示する
					if (mIsFirstDisplay) {
						// Repeats the onCreate branch once permission is granted.
						showServiceGuide();
					} else {
						showSplash();
					}
				} else {
					// A denial shows an error instead of moving on.
					handlePermissionError();
				}
		}
	}

	/**
	 * ユーザのエラー処理
	 */
	private void handlePermissionError() {
		// Error code E010901 is wrapped in an AppException, which feeds the alert, the analytics
		// report and errFire alike.
		AppException appException = new AppException(ErrorCode.E010901);
		AppUtil.showAlertDialog(this, getString(R.string.permission_error), appException, true);
		Map<String,String> map = Report.exception(appException);
		TRACKER.send(map);
		errFire(appException);
	}

    /**
     * サービスガイド生成。
     */
    private void showServiceGuide() {
        // The guide layout replaces any earlier content; the start button is wired up after the
        // pager is built.
        setContentView(R.layout.splash_first);
        // ViewPagerの作成
        createViewPager();
        // ボタン押下で画面遷移
        findViewById(R.id.splash_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A tap logs MOVE_TO_TOP and then routes by the intent action like the splash
                // does.
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SERVICE_GUIDE, Action.MOVE_TO_TOP, "-"));
                LOGGER.e(getIntent().getAction());
                execNextActivity();
            }
        });
    }
    
    /**
     * ViewPagerの作成。
     */
    private void createViewPager(){
        // ページ切替
        ServiceGuidePagerAdapter pagerAdapter = new ServiceGuidePagerAdapter(this);
        // The pages are named "service_guide_0" to "service_guide_3".
        pagerAdapter.setList(makeGuideList());
        
        ViewPager viewPager = (ViewPager)findViewById(R.id.splash_pager);
        viewPager.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.app_back_color));
        // The page listener is added before the adapter, so page changes reach onPageSelected.
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
        
        mIndicator = (ViewPagerIndicator)findViewById(R.id.splash_welcome_indicator);
        // The indicator gets one entry per guide page, four in all.
        mIndicator.setIndicator(SERVICE_GUIDE_PAGE_NUM, "welcome");
        // Tapping an indicator button reads the page index from that button's tag and moves the
        // pager to it.
        mIndicator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // トグルボタン変更
                View button = findViewById(checkedId);
                // ボタンからページ番号取得
                int current = (Integer)button.getTag();
                // ページ切替
                setCurrent(current);
            }
        });
    }
    
    /**
     * ページ切替。
     * @param current ページ番号。
     */
    private void setCurrent(final int current) {
        // ページ切替
        ViewPager viewPager = (ViewPager)findViewById(R.id.splash_pager);
        // Changing the item makes the pager report the new page to onPageSelected.
        viewPager.setCurrentItem(current);
    }
    
    /**
     * ガイドリスト作成。
     * @return 作成されたリスト。
     */
    private ArrayList<ServiceGuideInfo> makeGuideList() {
        ArrayList<ServiceGuideInfo> list
            = new ArrayList<ServiceGuideInfo>();
        
        // SERVICE_GUIDE_PAGE_NUM is 4, so num runs from 0 to 3.
        for( int num = 0;num<SERVICE_GUIDE_PAGE_NUM;num++){
            ServiceGuideInfo info 
                = new ServiceGuideInfo("service_guide_"+num);
            list.add(info);
        }

        return list;
    }
    
    /**
     * スプラッシュ表示。
     */
    private void showSplash() {
        setContentView(R.layout.splash);
        
        // スプラッシュ画面の設定。
        mSplashRunnable = new SplashHandler();
        // The runnable is kept in mSplashRunnable so onDestroy can cancel it if it has not yet
        // run.
        mSplashHandler.postDelayed(mSplashRunnable, SPLASH_TIME);
    }
    
    /**
     *  スプラッシュハンドラ。
     */
    private class SplashHandler implements Runnable {
        /** 
         * 実行。
         */
        @Override
        public void run() {
            // 既に終了されているかチェック
            if (isFinishing()) {
                // Skips the transition if the activity is already finishing.
                return;
            }

            // 次画面遷移
            execNextActivity();
        }
    }
    
    /**
     * 次画面遷移。
     */
    private void execNextActivity() {
        // Intentにaction指定あり？
        if (CommonUtils.isEmpty(getIntent().getAction())) {
            // 【action指定無し】通常アプリ起動
            execTopActivity();
        } else if (getIntent().getAction().equals("action_template_download")) {
            // 【テンプレートダウンロードアクション】
            execSelectTemplateActivity();
        } else if (getIntent().getAction().equals("action_activate_campaign")) {
            // 【キャンペーン有効化アクション】
            execActivateCampaignActivity();
        } else {
            // 【デフォルト】通常アプリ起動
            execTopActivity();
        }
    }
    
    /**
     * テンプレートダウンロード画面に遷移。
     */
    private void execSelectTemplateActivity() {
        // テンプレートID取得
        String contentId = getIntent().getStringExtra("extra_key_template_download");
        
        // テンプレート選択アクティビティ起動
        Intent intent = SelectTemplateActivity.createIntentWithTemplateId(getApplicationContext(), contentId);
        // finish removes the splash, so Back does not return to it.
        startActivity(intent);
        finish();
    }
    
    /**
     * キャンペーン有効化処理。
     */
    private void execActivateCampaignActivity() {
        // クライアントID取得
        int clientId = getIntent().getIntExtra("extra_key_client_id", 0);
        // コンテンツID取得
        int contentId = getIntent().getIntExtra("extra_key_content_id", 0);
        
        // 引数チェック
        if (clientId == 0 && contentId == 0) {
            // クライアントID、コンテンツIDが共に0の場合⇒デフォルト起動
            execTopActivity();
            // The default start is used only when both ids are 0. If either one is nonzero,
            // campaign activation goes ahead.
            return;
        }
        
        // キャンペーン有効化アクティビティ起動
        Intent intent = ActivateCampaignActivity.createIntent(getApplicationContext(), clientId, contentId);
        startActivity(intent);
        finish();
    }
    
    /**
     * トップ画面処理へ遷移。
     */
    private void execTopActivity() {
        // トップ画面へ遷移
        Intent intent = new Intent(getApplication(), TopActivity.class);
        // action指定
        intent.setAction(ACTION_DEFAULT);
        // TopActivity is started with ACTION_DEFAULT, and the splash is finished.
        startActivity(intent);
        finish();
    }
    
    /**
     * ページスクロール中イベント。
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // NOP
    }

    /** //  [*16 ◆ 処理概要 ◆]
     *  1.ページ遷移イベント。
     *  2.選択されたページに対応する位置のドットを塗りつぶす。
     *  3.ドットの色を切り替え。
     */
    @Override
    public final void onPageSelected(int position) {
        // Moves the indicator to the page just selected.
        mIndicator.setCurrentPosition(position);
        ViewPager viewPager = (ViewPager)findViewById(R.id.splash_pager);
        View startButton = findViewById(R.id.splash_button);
        
        // 最終ページなら「Start」ボタンを表示
        if (position == (SERVICE_GUIDE_PAGE_NUM-1)) {
            // Position 3, the last of the four pages, is the only one that shows the start button.
            startButton.setVisibility(View.VISIBLE);
        } else {
            startButton.setVisibility(View.INVISIBLE);
        }
        
        // The event label is the pager's current item as a string, e.g. "2".
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SERVICE_GUIDE, Action.CHANGE_PAGE, String.valueOf(viewPager.getCurrentItem())));
    }

    /**
     * ページスクロール状態変更イベント。
     */
    @Override
    public void onPageScrollStateChanged(int position) {
        // NOP
    }
    
    /**
     * 情報更新通知。
     */
    @Override
    public final void onUpdated(UpdatedEventListener.UpdatedEventType updatedEventType, long elapsed) {
        // 切り替え
        if (updatedEventType.equals(UpdatedEventListener.UpdatedEventType.INFORMATION)) {
            // 初回表示の場合のみ
            if (mIsFirstDisplay == false) {
                // After the first display the information entries are left as they are.
                return;
            }
            
            // お知らせを既読化する
            AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object ... params) {
                    InformationAccessor accessor
                        = InformationAccessor.getWritable(getApplicationContext());
                    try {
                        // markAsReadAll runs in a transaction that is marked successful only if it
                        // returns normally.
                        accessor.beginTransaction();
                        // 既読フラグ更新
                        accessor.markAsReadAll();
                        accessor.transactionSuccessful();
                    } finally {
                        // The transaction is ended and the accessor closed whether or not the
                        // update throws.
                        accessor.endTransaction();
                        accessor.close();
                    }
                    return null;
                }
            };
            // Runs the read-marking off the main thread.
            task.execute();
        }
    }

    /**
     * 初回起動通知。
     */
    @Override
    public final void onFirstBoot() {
        // NOP
    }

    /**
     * サインアップリクエスト。
     */
    @Override
    public final void onSignupRequest() {
        // NOP
    }
    /**
     * Start。
     */
    @Override
    protected final void onStart() {
        super.onStart();
        // The data URI may be null, and getReferrerMapFromUri handles that case.
        Uri uri = getIntent().getData();
        HitBuilders.ScreenViewBuilder sv = new HitBuilders.ScreenViewBuilder();
        sv.setAll(getReferrerMapFromUri(uri));
    }

    /**
     * URIからMapを取得。
     * @param uri URI。
     * @return Map。
     */
    private Map<String, String> getReferrerMapFromUri(Uri uri) {
        // With no URI, an empty screen-view map is built and returned.
        HitBuilders.ScreenViewBuilder sv = new HitBuilders.ScreenViewBuilder();
        if(uri == null)
        {    
            // referrer情報がない場合は何もしない
            LOGGER.d("builder.build()", sv.build());
            
            return sv.build();
        }
        // If the query holds the parameter named by the utm_source string, campaign fields are
        // parsed from the whole URI.
        if(uri.getQueryParameter(getString(R.string.utm_source))!=null)
        {
            // CampaignのURL···urchinTracking…など
            sv.setCampaignParamsFromUrl(uri.toString());
            
        }else if (uri.getAuthority()!=null){
            // 登録されたreferrerっぽい
            sv.set("&cm", "referral");
            // Otherwise the URI authority is used as the campaign source, with medium "referral".
            // For example, authority "host" gives &cs = "host".
            sv.set("&cs",uri.getAuthority());
            
        }
        LOGGER.d("builder.build()", sv.build());
        return sv.build();
    }
    /**
     * Resume。
     */
    @Override
    protected final void onResume() {
         // Only forwards to the base class.
         super.onResume();
    }

    /**
     * Pause。
     */
    @Override
    protected final void onPause() {
        // Only forwards to the base class.
        super.onPause();
    }

    /**
     * Destroy。
     */
    @Override
    protected void onDestroy() {
        // Removes a splash runnable that has not run yet, so no transition starts after the
        // activity is destroyed.
        if (mSplashRunnable != null) {
            mSplashHandler.removeCallbacks(mSplashRunnable);
        }
        super.onDestroy();
    }

}
