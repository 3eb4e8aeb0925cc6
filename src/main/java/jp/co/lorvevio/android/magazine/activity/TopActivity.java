/*
 * Drives the app's top screen. It first blocks an unregistered user or a missing account with a
 * dialog. It then sets up the drawer and toolbar, may check the app version with the server, and
 * runs init, which syncs server data, fills the drawer header and badges, builds an auto-scrolling
 * promotion pager, and may show the review, guide and share-request prompts and start storage
 * migration. The pager repeats the introduce list a fixed number of times and maps pages back to
 * images by remainder. A Handler runnable walks the pager back and forth, while onPageSelected
 * keeps the shared position and the indicator in step. Migration copies the magazine folder first
 * and then the PDF folder, with completion flags kept in SharedPreferences. Back presses close the
 * drawer or, on a second press within two seconds, call finish, which here only moves the task to
 * the back.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.ActivityStatus;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CounterAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.InformationAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderCountryAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PointAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Information;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Introduce;
import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Point;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.asunaro.http.volley.ImageLoaderFactory;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.AndroidAppsUtils;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DateUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.ListDialogAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.CartDao;
import jp.co.lorvevio.android.magazine.dao.ClientContentDao;
import jp.co.lorvevio.android.magazine.dao.ColorProfileBlacklistDao;
import jp.co.lorvevio.android.magazine.dao.IntroduceRequest;
import jp.co.lorvevio.android.magazine.dao.OrderHistoryInfoDao;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.dao.VersionCheckRequest;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.DataMigrationTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.CountUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.util.ThumbnailCache;
import jp.co.lorvevio.android.magazine.view.ViewPagerIndicator;
import jp.co.lorvevio.android.magazine.vo.DialogListItem;

import org.json.JSONObject;

/**
 * トップ画面
 */
public class TopActivity extends FirebaseAppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * ロガー
	 */
	private static final Logger LOGGER = Logger.getLogger(TopActivity.class, false);

	/** トラッカー */
	private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

	/**
	 * ActivityがStart(result)された時のリクエストコード
	 */
	private static final int REQUEST_TOP = 0;

	/**
	 * 状態保持用
	 */
	private static final String STATE_INTRODUCES = "state_introduce";

	/**
	 * ダミーを含んだ表示回数
	 */
	private final int DUMMY_COUNT = 20;
	/**
	 * トップ画像の表示時間
	 */
	private final int RUN_PAGER = 8000;

	/**
	 * バックキー連打フラグ <br>
	 * ここをタッチした場合、アプリ終了へ
	 */
	private boolean mFinishFlag = false;

	/**
	 * インジケータ
	 */
	private ViewPagerIndicator mIndicator;

	/**
	 * 画像ロード用のオブジェクト
	 */
	private ImageLoader mImageLoader;

	/**
	 * トップ画像リスト
	 */
	private ArrayList<Introduce> mIntroduceList;

	/**
	 * 一定のタイミングでviewPagerを動かすためのハンドラ
	 */
	private Handler mHandler;

	/**
	 * viewPagerを動かすrunnable
	 */
	private Runnable mRunnable;

	/**
	 * 右へ？左へ？
	 */
	private boolean mToRight;

	/**
	 * 初回表示かどうか
	 */
	private boolean mIsFirstDisplay;

	/** みんなで注文お願いダイアログ。 */
	private MaterialDialog mReqEveryDialog = null;

	/**
	 * 現在地
	 */
	private int mPosition;

	/** マイグレーションの情報を保持するSharedPreferences名 */
	private final String PREFERENCE_FILE_NAME = "migration";

	/** マイグレーション(マガジン)の完了フラグのキー */
	private final String KEY_MAGAZINE_MIGRATION_COMPLETE_FLAG = "magazine_migration_complete_flag";
	/** マイグレーション(PDF)の完了フラグのキー */
	private final String KEY_PDF_MIGRATION_COMPLETE_FLAG = "pdf_migration_complete_flag";

	/**
	 * コンストラクタ
	 */
	public TopActivity() {
		// 初期化
		mFinishFlag = false;
		// The Handler is bound to the looper of the thread that constructs the activity, and the
		// pager runnable posts to it; onDestroy removes any pending runnable.
		mHandler = new Handler();
		// mPosition mirrors the pager's selected page through onPageSelected and is the starting
		// point for each auto-scroll step.
		mPosition = 0;
		// Auto-scroll starts moving toward higher page numbers; the runnable flips this flag
		// whenever it reaches either end.
		mToRight = true;
	}

	@Override
	protected final void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);

		// 画面セット
		setContentView(R.layout.top_main);

		// The unregistered check comes before the account check and before any drawer, pager or
		// timer setup, so on either early exit none of those exist and the dialog's OK button ends
		// the screen.
		if (AppUtil.getUserUnregisteredFlag(this)) {
			// 利用者が退会している/管理者が退会させた場合
			showUnregisteredDialog();
			return;
		}

		// When the accessor reports no account, the screen shows a dialog and stops here; init
		// never runs, so mIntroduceList stays null and onSaveInstanceState then stores null.
		if (!UserAccessor.getWritable(getApplicationContext()).hasAccount()) {
			// アカウントがない場合
			showNoAccountDialog();
			return;
		}

		// ここでサムネイルのキャッシュをすべて削除します。
		ThumbnailCache.defaultThumbnailCache(getApplicationContext()).deleteAll();

		// ドロワーとツールバーの設定
		setDrawerMenu();

		// レイアウトは先に設定
		preMakeLayout();

		// アクションフラグが正しいかどうかをチェック
		Intent intent = getIntent();
		// The version check runs only for a fresh launch with the "action_default" action; a
		// recreated activity with saved state, or any other action, goes straight to init with the
		// Bundle so the pager can reuse its saved list.
		String action = intent.getAction();

		// Action判定が正しく、かつ復帰値が存在しない(初回アクセス)場合のみ、API実行
		if (!CommonUtils.isNull(action) && "action_default".equals(action) && CommonUtils.isNull(inSavedInstanceState)) {
			// アプリバージョンのコードチェック
			checkAppVersion();
		}
		else {
			init(inSavedInstanceState);
		}
	}

	/**
	 * アプリのバージョンのチェック
	 */
	private void checkAppVersion() {
		// Without a connection the version check is skipped and the screen initializes as if the
		// result were OK.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			// 未接続の場合はチェックせずに初期化
			init();
			return;
		}

		// ダイアログの表示
		final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, null);
		// Both callbacks dismiss the progress dialog first, so it never stays on top of the update
		// dialog or the error alert.
		progressDialog.show();

		// Webへ通信を開始
		VersionCheckRequest.versionCheck(getApplicationContext(), new EventListener<VersionCheckRequest.VersionCheck>() {
			@Override
			public void onSuccess(VersionCheckRequest.VersionCheck versionCheck) {
			    progressDialog.dismiss();
				// OK and any unlisted result go to init. UPDATE and MUST_UPDATE show the update
				// dialog instead, and init then runs only if the user picks the negative button of
				// the optional dialog.
				switch(versionCheck) {
					case OK:
						init();
						break;
					case UPDATE:
						// 任意アップデート
						appUpdateDialog(false);
						break;
					case MUST_UPDATE:
						// 強制アップデート
						appUpdateDialog(true);
						break;
					default:
						init();
						break;
				}
			}
			@Override
			public void onFailed(BaseAppException e) {
                progressDialog.dismiss();
                // A failed check still shows an error alert and then continues to init, so a
                // server error never keeps the top screen from initializing.
                handleError(R.string.ErrMsg, e, false);
				init();
			}
		});
	}

	/**
	 * アプリのアップデートを促すダイアログ
	 * @param inMustFlag 強制フラグ
	 */
	private void appUpdateDialog(boolean inMustFlag) {
		// The dialog cannot be cancelled, and its text depends on the forced flag. The positive
		// button opens the store URL from settings with the intent limited to the
		// "com.android.vending" package, then calls finish, which in this class moves the task to
		// the back.
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
			.title(R.string.S1341)
			.content(inMustFlag ? R.string.S1343 : R.string.S1342)
			.cancelable(false)
			.positiveText(R.string.S1344)
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(AppSettings.getString(getApplicationContext(), R.string.play_url)));
					intent.setPackage("com.android.vending");
					startActivity(intent);
					finish();
				}
			});
		// Only the optional update gets a negative button; with the forced flag nothing in this
		// dialog leads to init.
		if (!inMustFlag) {
			builder.negativeText(R.string.S1345).onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// 次へ
					init();
				}
			});
		}
		builder.show();
	}

	/** 画面初期化 */
	private void init() {
		// Passing null makes showAdPager fetch the promotion list from the server instead of
		// restoring it.
		init(null);
	}

	/**
	 * アクティビティのインスタンスを設定
	 *
	 * @param inSavedInstanceState
	 *            状態保持用のBundle
	 */
	private void init(Bundle inSavedInstanceState) {
		// インスタンスの割り当て
		mImageLoader = ImageLoaderFactory.defaultImageLoader(getApplicationContext());

		// ドロワーヘッダーの設定
		setDrawerHeader();

		// 各種API実行
		requestApis();

		// 初期表示の判定
		checkFirstDisplay();

		// レイアウト
		makeLayout();

		// 画像を読み込み
		showAdPager(inSavedInstanceState);

		// レビュー依頼
		review();

		// 初回起動時はサイトへ
		showStartGuide();

		// みんなで注文をしてもらう
		requestEveryoneOrder();

		// 「マイマガジン」を「アプリ固有のディレクトリ」へ移行
		moveMagazine();
	}

	/**
	 * 「マイマガジン」を「アプリ固有のディレクトリ」へ移行する
	 * 
	 * <p>「アプリ固有のディレクトリ」は「自分のアプリのみがデータを参照できるディレクトリ」のこと。
	 */
	private void moveMagazine() {
		// Both flags are read once here; later writes through this editor do not change these
		// local values within the same call.
		SharedPreferences pref = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		boolean isMagazineMigrationComplete = pref.getBoolean(KEY_MAGAZINE_MIGRATION_COMPLETE_FLAG, false);
		boolean isPdfMigrationComplete = pref.getBoolean(KEY_PDF_MIGRATION_COMPLETE_FLAG, false);

		// From API level R (Android 11) on, both migrations are marked complete without copying
		// anything, so later calls return here at once.
		if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT){
			// Android 11 以降は移行せずに完了扱いとする
			editor.putBoolean(KEY_MAGAZINE_MIGRATION_COMPLETE_FLAG, true);
			editor.putBoolean(KEY_PDF_MIGRATION_COMPLETE_FLAG, true);
			editor.apply();
			return;
		}

		// マイグレーションする「マイマガジン」の「外部ストレージ」上のディレクトリ名
		String oldMagazineDirectoryName = getString(R.string.save_dir_my_magazine);
		// マイグレーションする「マイマガジン」の親ディレクトリ(Uriクラス)
		Uri oldMagazineParentDirUri = Uri.withAppendedPath(Uri.fromFile(Environment.getExternalStorageDirectory()), getString(R.string.magazine_dir));
		// マイグレーションする「マイマガジン」のディレクトリ(Uriクラス)
		Uri oldMagazineDirUri = Uri.withAppendedPath(oldMagazineParentDirUri, oldMagazineDirectoryName);

		// 旧ディレクトリ(Androidファイルクラス)
		File oldMagazineDirFile = new File(oldMagazineDirUri.getPath());

		// なかったらマイグレーション完了した
		if (!oldMagazineDirFile.exists()) {
			// Only the stored flag changes here, and the local isMagazineMigrationComplete keeps
			// the value read above. If that value was false, this call neither migrates nor starts
			// the PDF step, and movePdf first runs on a later call, once the stored flag reads
			// true.
			editor.putBoolean(KEY_MAGAZINE_MIGRATION_COMPLETE_FLAG, true);
			editor.apply();
		}

		// マガジン対象のアプリケーション固有のディレクトリ(Uriクラス)
		Uri newMagazineDirUri = Uri.withAppendedPath(Uri.fromFile(getExternalFilesDir(null)),
				getString(R.string.save_dir_my_magazine));
		// ディレクトリ作成
		File newMagazineDirFile = new File(newMagazineDirUri.getPath());
		// The target directory under getExternalFilesDir is created on every call that gets past
		// the Android 11 check, even when migration is already complete; mkdir creates only the
		// last path level.
		newMagazineDirFile.mkdir();

		// The PDF migration is chained: it starts from the magazine task's success callback, or
		// directly in the else branch when the magazine flag was already stored as true and the
		// PDF flag was not.
		if (!isMagazineMigrationComplete) {
			if (oldMagazineDirFile.exists()) {
				// マガジン用のディレクトリが存在する場合は移行する
				DataMigrationTask dataMigrationTask = new DataMigrationTask(this, this, oldMagazineDirUri, newMagazineDirUri, oldMagazineDirectoryName, new DataMigrationTask.DataMigrationListener() {
					@Override
					public void onSuccess() {
						LOGGER.d("success magazineMigration");
						editor.putBoolean(KEY_MAGAZINE_MIGRATION_COMPLETE_FLAG, true);
						editor.apply();

						// マガジンのマイグレーションの結果を受けてPDFのマイグレーション
						movePdf();
					}

					@Override
					public void onFailed(BaseAppException e) {
						LOGGER.d("failed magazineMigration");
						editor.putBoolean(KEY_MAGAZINE_MIGRATION_COMPLETE_FLAG, false);
						editor.apply();
						handleError(R.string.S1349, e, false);
					}
				});
				dataMigrationTask.execute();
			}
		}
		else {
			if (!isPdfMigrationComplete) {
				// マガジンのマイグレーションの結果を受けてPDFのマイグレーション
				movePdf();
			}
		}
	}

	/**
	 * 「購入PDF」を「アプリ固有のディレクトリ」へ移行する
	 * 
	 * <p>「アプリ固有のディレクトリ」は「自分のアプリのみがデータを参照できるディレクトリ」のこと。
	 */
	private void movePdf() {
		// 移行フラグなど保存するオブジェクト
		SharedPreferences pref = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
		// There is no Android 11 check here; this method is reached only from moveMagazine, which
		// returns before calling it on those versions.
		SharedPreferences.Editor editor = pref.edit();

		// マイグレーションする「PDF」の「外部ストレージ」上のディレクトリ名
		String oldPdfBookDirectoryName = getString(R.string.billing_ebooks_root_dir);
		// マイグレーションする「PDF」のディレクトリUri
		Uri oldPdfBookDirUri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.fromFile(Environment.getExternalStorageDirectory()),
				getString(R.string.magazine_dir)), oldPdfBookDirectoryName);
		// 旧ディレクトリ
		File oldPdfBookDirFile = new File(oldPdfBookDirUri.getPath());

		// A missing source folder counts as a finished migration, so the flag becomes true without
		// starting a task.
		if (!oldPdfBookDirFile.exists()) {
			// マイグレーションが不必要な場合は即時に完了フラグを変更する
			editor.putBoolean(KEY_PDF_MIGRATION_COMPLETE_FLAG, true);
			editor.apply();
			return;
		}

		// PDF対象のアプリケーション固有のディレクトリ
		Uri newPdfBookDirUri = Uri.withAppendedPath(Uri.fromFile(getExternalFilesDir(null)),
				getString(R.string.billing_ebooks_root_dir));
		// ディレクトリ作成
		File newPdfBookDirFile = new File(newPdfBookDirUri.getPath());
		// mkdirs also creates any missing parent directories of the target folder.
		newPdfBookDirFile.mkdirs();

		// Success stores true. Failure stores false and shows an alert, so the PDF migration is
		// tried again on a later call while the magazine flag stays true.
		DataMigrationTask dataMigrationTask = new DataMigrationTask(this, this, oldPdfBookDirUri, newPdfBookDirUri, oldPdfBookDirectoryName, new DataMigrationTask.DataMigrationListener() {
			@Override
			public void onSuccess() {
				LOGGER.d("success pdfMigration");
				editor.putBoolean(KEY_PDF_MIGRATION_COMPLETE_FLAG, true);
				editor.apply();
			}

			@Override
			public void onFailed(BaseAppException e) {
				LOGGER.d("failed pdfMigration");
				editor.putBoolean(KEY_PDF_MIGRATION_COMPLETE_FLAG, false);
				editor.apply();
				handleError(R.string.S1350, e, false);
			}
		});
		dataMigrationTask.execute();
	}

	/** ドロワーの設定 */
	private void setDrawerMenu(){
		// The toolbar becomes the support action bar, and the toggle links it to the drawer so the
		// navigation icon opens and closes it; syncState aligns the toggle's indicator with the
		// drawer's current state.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.icon);
		setSupportActionBar(toolbar);

		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

		// ドロワーリスナー設定
		drawer.addDrawerListener(toggle);
		// 同期
		toggle.syncState();

		// ナビゲーションビューと対応付け
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		Menu menu = navigationView.getMenu();
		// The information and cart items get the counter layout as their action view;
		// setMenuCounter later casts that view to a TextView, so the layout's root must be a
		// TextView.
		menu.findItem(R.id.nav_information).setActionView(R.layout.menu_counter);
		menu.findItem(R.id.nav_cart).setActionView(R.layout.menu_counter);

		// ツールバーにトグル表示
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * ドロワーのヘッダーに、ユーザー名など設定
	 */
	private void setDrawerHeader() {
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

		// Header index 0 is the only header used; a tap anywhere on it logs an event and opens
		// MyPageActivity for a result with REQUEST_TOP.
		View header = navigationView.getHeaderView(0);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_MYPAGE, "-"));
				Intent intent = new Intent(getApplicationContext(), MyPageActivity.class);
				startActivityForResult(intent, REQUEST_TOP);
			}
		});

		// A null user means there is no account or it is not logged in (see getAccountUser); the
		// header then shows a fixed string, an empty second line and its default icon.
		User user = getAccountUser();

		TextView name = (TextView) header.findViewById(R.id.nav_header_top_name);
		TextView text = (TextView) header.findViewById(R.id.nav_header_top_text);
		ImageView icon = (ImageView) header.findViewById(R.id.nav_header_top_icon);
		if(CommonUtils.isNull(user)) {
			name.setText(getString(R.string.S1336));
			text.setText("");
		}
		else {
			name.setText(user.getNickname()); // ニックネーム
			text.setText(user.getAccount().getAccountName()); // アカウント名

			// アイコン
			setIcon(icon, user.getPath());
		}



	}

	/** アカウントのアイコン画像をセット */
	private void setIcon(ImageView inImageView, String inLink){
		// リンクが空か？
		if (CommonUtils.isEmpty(inLink)) {
			return;
		}
		// The app icon drawable serves as both the loading image and the error image; an empty
		// link returns before this, so the layout's own icon stays.
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(inImageView, R.drawable.icon, R.drawable.icon);
		mImageLoader.get(inLink, listener, inImageView.getWidth(), inImageView.getHeight());
	}

	/** ログインユーザーを取得 */
	private User getAccountUser() {
		// Returns the stored user only when an account exists and is logged in; if either
		// condition fails, the result is null.
		UserAccessor userAccessor = UserAccessor.getWritable(getApplicationContext());
		if(!userAccessor.hasAccount()) { //アカウントが無いなら。
			return null;
		}

		if(!userAccessor.isLoggedIn()) { //ログイン中でないなら
			return null;
		}

		return userAccessor.getUser();
	}

	/**
	 * 各種サーバーアクセス
	 */
	private void requestApis() {
		// アクションフラグが正しいかどうかをチェック
		Intent intent = getIntent();
		// All syncs below run only for the "action_default" action, including on a recreated
		// activity that reaches init with saved state. syncClientContent, syncPrintProductData and
		// syncPoint return early when offline; the other three do not check the connection.
		String action = intent.getAction();

		// Action判定が正しい場合のみ、API実行
		if (!CommonUtils.isNull(action) && "action_default".equals(action)) {
			// カートにゴミがないか確認
			cleanCart();

			// クライアントコンテンツデータを取得
			syncClientContent();

			// プリントプロダクトデータを取得
			syncPrintProductData();

			// 国データを取得
			syncCountries();

			// ポイントを同期
			syncPoint();

			// 色味プロファイルのブラックリストを同期
			syncColorProfileBlacklist(this);
		}
	}

	/** 初回起動判定処理 */
	private void checkFirstDisplay() {
		//　初回起動判定
		mIsFirstDisplay = ActivityStatus.isFirstDisplay(this);

		// This must run before makeLayout and showAdPager in init. Marking all information as read
		// on the first display keeps the unread dialog from appearing, and mIsFirstDisplay also
		// decides whether getShuffleList shuffles and whether showStartGuide opens the guide.
		if (mIsFirstDisplay) {
			// お知らせをすべて読んだと設定する
			InformationAccessor accessor = InformationAccessor.getWritable(getApplicationContext());
			accessor.markAsReadAll();
		}
	}

	/**
	 * スライドする画像エリアの設定
	 *
	 * @param inSavedInstanceState
	 *            状態保持用のBundle
	 */
	private void showAdPager(Bundle inSavedInstanceState) {
		// 状態保持用のBundleが存在しない場合、データ取得
		if (inSavedInstanceState == null || inSavedInstanceState.getSerializable(STATE_INTRODUCES) == null) {
			// A missing Bundle, or a Bundle without a list under STATE_INTRODUCES, leads to a
			// server fetch; otherwise the saved list is reused without a request.
			createViewPagerNoData();
		}
		else { //存在する場合、保持しているデータから取得
			// The restored list is shuffled in place unless this is the first display, and the
			// pager is then built from it immediately.
			mIntroduceList = (ArrayList<Introduce>)getShuffleList((ArrayList<Introduce>) inSavedInstanceState.
					getSerializable(STATE_INTRODUCES));
			createViewPager();
		}
	}

	/** 初回起動時はガイドサイトへ */
	private void showStartGuide() {
		// Needs both the first-display flag from checkFirstDisplay and a live connection; the
		// guide opens in DialogWebViewActivity with no transition animation.
		if (mIsFirstDisplay && NetworkUtils.isConnected(getApplicationContext())) {
			browseWebPage(getString(R.string.magsinc_jp_start_url));
		}
	}

	/**
	 * 注文した後に、みんなで注文をおすすめする。
	 */
	private void requestEveryoneOrder() {
		// The ordered flag is cleared before the daily-count check, so one order can lead to the
		// dialog at most once, even when today's count blocks it.
		boolean ordered = AppUtil.getOrderedFlag(getApplicationContext());
		if (ordered) {
			//リセット
			AppUtil.saveOrderedFlag(getApplicationContext(), false);

			// 今日一度もダイアログを表示していなければ。
			String key = getString(R.string.count_req_everyone);
			long dailyCount = getCount(key);
			// The dialog appears only when today's counter for this key is 0, and the counter is
			// incremented right after, so another order on the same date finds a nonzero count and
			// skips the dialog.
			if (dailyCount == 0L) {
				showRequestEveryoneOrderDialog();
				// 表示回数を加算
				incrementCounter(key);
			}

		}

	}

	/**
	 * ViewPagerの高さセット
	 */
	private void preMakeLayout() {
		// The pager height is three sevenths of the first display-size value, divided first with
		// integer division: for example 1080 / 7 = 154, then 154 * 3 = 462 pixels.
		int[] dispSize = DeviceUtils.getDispSize(getApplicationContext());
		int height = dispSize[0]/7*3;
		ViewPager pager = (ViewPager) findViewById(R.id.top_pager);
		pager.getLayoutParams().height = height;
	}

	/**
	 * 画面のレイアウトを設定
	 */
	private void makeLayout() {
		// カウントをセット
		setDrawerCartCount(getCartCount());

		// クリックリスナーの設定
		findViewById(R.id.top_content_menu_0_card).setOnClickListener(this);
		// One listener, this activity, serves all four cards, and onClick dispatches by view id.
		findViewById(R.id.top_content_menu_1_card).setOnClickListener(this);
		findViewById(R.id.top_content_menu_2_card).setOnClickListener(this);
		findViewById(R.id.top_content_menu_special_card).setOnClickListener(this);

		// お知らせのレイアウト
		informationLayout();

		// The card container becomes visible only after the badges, listeners and information
		// views are set.
		findViewById(R.id.top_content_menu_card_container).setVisibility(View.VISIBLE);

	}

	/**
	 * トップでお知らせをだす
	 */
	private void informationLayout() {
        // 重要なお知らせ(重要設定されたお知らせ)
        importantInformationLayout();

		// 未読のお知らせ
		unreadInformationLayout();
	}

	/** 一番新しく作成された重要お知らせをレイアウトに反映する。 */
	private void importantInformationLayout() {
        // Only the newest important item is shown. Without one, the whole container is hidden and
        // no click listener is attached.
        InformationAccessor accessor = InformationAccessor.getWritable(getApplicationContext());
        // 一番新しく作成された重要設定されたお知らせ
        Information info = accessor.getNewestImportantInformation();
        View container = findViewById(R.id.top_important_info);
        TextView title = (TextView) findViewById(R.id.top_important_info_title);

        if (CommonUtils.isNull(info)) {
            // お知らせがない場合表示しない
            container.setVisibility(View.GONE);
            return;
        }
        // お知らせ表示領域
        container.setVisibility(View.VISIBLE);
        // お知らせ文字にアンダーラインをつける
        title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // お知らせのタイトル
        title.setText(info.getTitle());
        // タイトルクリック
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_INFORMATION, "-"));
                Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
                startActivityForResult(intent, REQUEST_TOP);
            }
        });

	}

	/**
	 * 未読のお知らせの数を表示
	 */
	private void unreadInformationLayout() {
		InformationAccessor accessor = InformationAccessor.getWritable(getApplicationContext());
		// A count of zero or less clears the drawer badge and shows no dialog; any positive count
		// sets the badge and then opens the information dialog.
		long unread = accessor.getUnreadCount();
		if(unread <= 0L) {
			setDrawerInfoCount(0);
			return;
		}
		setDrawerInfoCount(unread);
		showInformationDialog();

	}

	/**
	 * カートの数を渡す
	 * @return カートの数
	 */
	private long getCartCount() {
		CartDao cartDao = CartDao.getWritable(getApplicationContext());
		// The cart badge uses CartDao's getOrderableCount.
		return cartDao.getOrderableCount();
	}

	/**
	 * ドロワーメニューの数を設定/非表示
	 * @param cartCount カートの数
	 */
	private void setDrawerCartCount(long cartCount) {
		setMenuCounter(R.id.nav_cart, cartCount);
	}

	/**
	 * ドロワーメニューの情報の数を設定/非表示
	 * @param number 情報の数
	 */
	private void setDrawerInfoCount(long number) {
		setMenuCounter(R.id.nav_information, number);
	}

	/**
	 * ドロワーのカウンターを設定
	 * @param menuItemId メニューアイテムのID
	 * @param number カウンター
	 */
	private void setMenuCounter(int menuItemId, long number) {
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);


		// Reuses the action view set in setDrawerMenu. A count of 0 or less sets null text, so the
		// badge shows nothing; a count of 3 shows "3".
		View v = navigationView.getMenu().findItem(menuItemId).getActionView();
		TextView textView = (TextView)v;
		textView.setText(number > 0L ? String.valueOf(number) : null);

	}

    /** お知らせの未読を通知。 */
	private void showInformationDialog() {
		InformationAccessor accessor = InformationAccessor.getWritable(getApplicationContext());
		Information information = accessor.getNewestInformation();
		// The dialog shows the newest information's title. The positive button logs the same event
		// as the drawer item and opens InformationActivity for a result; the negative button only
		// closes the dialog.
		new MaterialDialog.Builder(this)
				.title(R.string.InfoDialogTitle)
				.content(information.getTitle())
				.positiveText(R.string.S1310)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_INFORMATION, "-"));
						Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
						startActivityForResult(intent, REQUEST_TOP);
					}
				})
				.negativeText(R.string.S1311)
				.show();

	}

	/** 利用者が退会している場合のダイアログ */
	private void showUnregisteredDialog() {
		// Finishing here goes through the overridden finish, so the task moves to the back instead
		// of the activity closing.
		new MaterialDialog.Builder(this)
				.title(R.string.InfoDialogTitle)
				.content(R.string.S1352)
				.positiveText(R.string.OK)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						TopActivity.this.finish();
					}
				})
				.show();
	}

	/** アカウントが無い場合 */
	private void showNoAccountDialog() {
		// The event is reported twice, once to the tracker and once through fire, before the
		// dialog opens.
		TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.NO_DEFAULT_ACCOUNT, "-"));
		fire(Category.CATEGORY_TOP, Action.NO_DEFAULT_ACCOUNT);
		new MaterialDialog.Builder(this)
				.title(R.string.InfoDialogTitle)
				.content(R.string.S1308)
				.positiveText(R.string.OK)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						TopActivity.this.finish();
					}
				})
				.show();
	}

	/**
	 * カートの情報を削除
	 */
	private void cleanCart() {
		// カートはゴミがないか確認
		CartDao cartDao = CartDao.getWritable(getApplicationContext());
		// The cart and its preview folder are cleared when CartDao says clean-up is needed or when
		// the two-argument first-display check returns true.
		if (cartDao.needCleanUp() || ActivityStatus
				.isFirstDisplay(this, 2)) {
			// カートの情報は削除
			cartDao.deleteCart();
			// プレビュー削除
			deletePreview();
		}
	}

	/**
	 * プレビューの情報を削除
	 *
	 */
	private void deletePreview() {
		Uri dirPath = OrderUtil.getCartDirPath(getApplicationContext());
		// A null cart folder path leaves nothing to delete.
		if (CommonUtils.isNull(dirPath)) {
			return;
		}
		File dir = new File(dirPath.getPath());
		AppUtil.deleteDir(dir);
	}

	/**
	 * 初回表示でなければ、トップ画像のリストをシャッフルして返す
	 *
	 * @param inList トップ画像のリスト
	 * @return トップ画像のリスト
	 */
	private ArrayList<Introduce> getShuffleList(ArrayList<Introduce> inList){
		// Collections.shuffle reorders the given list in place, so the returned list is the same
		// object as the argument.
		if(!mIsFirstDisplay) { // 2回目以降の場合、シャッフルをかける
			Collections.shuffle(inList);
		}
		return inList;
	}

	/**
	 * Top画像の設定(画像の取得も一緒に行う)
	 */
	private void createViewPagerNoData() {
		// The list is reset to empty before the request so that createViewPager can run after a
		// failure. With no items the page count is 0, and the auto-scroll runnable returns at once
		// without rescheduling itself.
		mIntroduceList = new ArrayList<>();

		// サーバーから取得
		IntroduceRequest request = IntroduceRequest.getReadable(getApplicationContext());
		request.getIntroduce(new EventListener<List<Introduce>>() {

			@Override
			public void onSuccess(List<Introduce> inResult) {
				// The cast requires the request to deliver an ArrayList; the result is shuffled
				// unless this is the first display.
				mIntroduceList = (ArrayList<Introduce>) getShuffleList((ArrayList<Introduce>)inResult);
				createViewPager();
			}

			@Override
			public void onFailed(BaseAppException e) {
				// グレーの画像が表示される
				createViewPager();
				// アラートを出す
				BaseAppException ex = CommonUtils.isNull(e) ? new AppException(ErrorCode.E010305) : e;
				handleError(R.string.ErrMsg, ex, false);
			}

		});
	}

	/**
	 * トップページの画像表示の設定<br>
	 */
	private void createViewPager() {
		// インジケータにセット
		mIndicator = (ViewPagerIndicator) findViewById(R.id.top_indicator);
		// The indicator is sized by the real image count, while the adapter reports getDummyCount
		// pages; onPageSelected converts between the two.
		mIndicator.setIndicator(mIntroduceList.size(),
				"top");
		PromotionPagerAdapter pagerAdapter = new PromotionPagerAdapter(this);
		// ページ設定
		ViewPager pager = (ViewPager) findViewById(R.id.top_pager);

		pager.addOnPageChangeListener(this);

		pager.setAdapter(pagerAdapter);
		// 真ん中からセット
		pager.setCurrentItem(getDummyCount() / 2);
		//タイマーセット
		mRunnable = new Runnable() {// runnableの追加
			@Override
			public void run() {

				int next;

				// A null or empty list ends the cycle, because the method returns before posting
				// itself again.
				if (CommonUtils.isNull(mIntroduceList) || mIntroduceList.isEmpty()) {
						return ;
					}

				if(mToRight) {
					// At the last page the direction flips and the step goes back one page. With
					// 60 pages, position 59 moving right gives next = 58; position 0 moving left
					// flips the direction and gives 1, so the pager bounces between both ends.
					if(mPosition + 1 == getDummyCount()) {
						//最後の場合、折り返す
						mToRight = false;

						//左へ
						next = mPosition - 1;

					}
					else {
						next = mPosition + 1;
					}
				}
				else {
					if(mPosition == 0) {
						//最初の場合
						mToRight = true;

						next = mPosition + 1;
					}
					else {
						next = mPosition - 1;
					}

				}
				setCurrent(next);

				//RUN_PAGERミリ秒後に再度起動
				mHandler.removeCallbacks(mRunnable);
				mHandler.postDelayed(mRunnable, RUN_PAGER);
			}

		};
		// The first step happens RUN_PAGER (8000) ms after setup; onDestroy removes the pending
		// runnable.
		mHandler.postDelayed(mRunnable, RUN_PAGER);
	}

	/**
	 * Viewpagerを次のページをセットするメソッド
	 * @param inPosition ポジション
	 */
	private void setCurrent(int inPosition) {
		ViewPager pager = (ViewPager) findViewById(R.id.top_pager);
		// The resulting onPageSelected call updates mPosition and the indicator, which the next
		// runnable step then reads.
		pager.setCurrentItem(inPosition);
	}

	/**
	 * ページの位置からインジケーターの位置を求める
	 *
	 * @param inPosition
	 *            ダミーを含んだページの位置
	 * @return インジケーターの位置
	 */
	private int getDummyPosition(int inPosition) {
		//　画像数
		int size = mIntroduceList.size();

		// Maps a page to its image by remainder. With 3 images, page 31 gives 1 and page 59 gives
		// 2; page 0 returns 0 directly.
		if (inPosition == 0) {
			return inPosition;
		}

		return inPosition % size;
	}

	/**
	 * ダミーを含んだページの数
	 */
	private int getDummyCount() {
		// With 3 images this gives 20 * 3 = 60 pages; an empty list gives 0.
		return DUMMY_COUNT * mIntroduceList.size();
	}

	/**
	 * ポイントデータを更新
	 */
	private void syncPoint() {
		// When offline the point sync is skipped, and the listener here ignores the sync result.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			return;
		}
		PointAccessor accessor = PointAccessor.getWritable(getApplicationContext());
		accessor.sync(new PointAccessor.PointSyncListener() {
			@Override
			public void onSync(Point point, boolean success) {

			}
		});
	}

	/**
	 * 国データを取得
	 */
	private void syncCountries() {
		// Runs without a connection check. Completion increments the daily counter for the country
		// request key, and an exception shows the E010304 alert.
		OrderCountryAccessor accessor = OrderCountryAccessor.getWritable(getApplicationContext());
		accessor.sync(new OrderCountryAccessor.OrderCountrySyncListener() {
			@Override
			public void onComplete(List<OrderCountry> countryList) {
				incrementCounter(getString(R.string.count_req_get_country));
			}

			@Override
			public void onException() {
				AppException e = new AppException(ErrorCode.E010304);
				handleError(R.string.ErrMsg, e, false);
			}
		});
	}



	/**
	 * プリントプロダクトを取得
	 */
	private void syncPrintProductData() {
		// ネットワークがつながっていなければ、処理しない
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			return;
		}

		PrintProductDao accessor = PrintProductDao.getWritable(getApplicationContext());
		// Each failure path logs and shows an alert: a plain failure uses E010302, a Volley error
		// uses E010303, and a failure that carries its own exception passes it through; success
		// does nothing here.
		accessor.syncProductsData(new NetworkEventListener<Void>() {
			@Override
			public void onFailed() {
				LOGGER.d("sync products failed");
				AppException e = new AppException(ErrorCode.E010302);
				handleError(R.string.ErrMsg, e, false);
			}

			@Override
			public void onFailed(BaseAppException e) {
				LOGGER.d("sync products failed");
				handleError(R.string.ErrMsg, e, false);
			}

			@Override
			public void onVolleyError() {
				LOGGER.d("sync products failed");
				AppException e = new AppException(ErrorCode.E010303);
				handleError(R.string.ErrMsg, e, false);
			}

			@Override
			public void onSuccessful(Void aVoid) {

			}
		});
	}

	/**
	 * サーバーのクライアントコンテンツデータを取得
	 */
	private void syncClientContent() {
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			return;
		}

		ClientContentDao accessor = ClientContentDao.getWritable(getApplicationContext());
		// Same pattern as the product sync, with E010306 for a plain failure and E010307 for a
		// Volley error.
		accessor.syncClientContentData(new NetworkEventListener<Void>() {
			@Override
			public void onFailed() {
				LOGGER.d("sync client content failed");
				AppException e = new AppException(ErrorCode.E010306);
				handleError(R.string.ErrMsg, e, false);
			}

			@Override
			public void onFailed(BaseAppException e) {
				LOGGER.d("sync client content failed");
				handleError(R.string.ErrMsg, e, false);
			}

			@Override
			public void onVolleyError() {
				LOGGER.d("sync client content failed");
				AppException e = new AppException(ErrorCode.E010307);
				handleError(R.string.ErrMsg, e, false);
			}

			@Override
			public void onSuccessful(Void aVoid) {

			}
		});
	}

	/**
	 * 「注文履歴」の情報を削除
	 */
	private void deleteHistory() {
		// 「注文履歴」の「databaseファイル」の情報を「全削除」
		OrderHistoryInfoDao dao = OrderHistoryInfoDao.getWritable(getApplicationContext());
		// Clears all order-history records first, then the folder of saved history cover images.
		dao.deleteAll();
		// 「注文履歴」の「カバー」の画像を削除
		deleteHistoryCover();
	}

	/**
	 * 「注文履歴」の「カバー」の画像を削除
	 *
	 */
	private void deleteHistoryCover() {
		Uri saveHistoryCoverDirUri = OrderUtil.getSaveHistoryCoverDirPath(getApplicationContext());
		// A null cover folder path leaves nothing to delete.
		if (CommonUtils.isNull(saveHistoryCoverDirUri)) {
			return;
		}
		File saveHistoryCoverDirFile = new File(saveHistoryCoverDirUri.getPath());
		AppUtil.deleteDir(saveHistoryCoverDirFile);
	}

	/**
	 * 問い合わせメールの作成画面を開く
	 */
	private void sendMail() {
		// 件名
		String title = AndroidAppsUtils.getAppName(getApplicationContext()) +
				"[ver." +
				AndroidAppsUtils.getAppVersion(getApplicationContext()) +
				"]";

		// 本文
		String text = getString(R.string.S1011,
				Build.VERSION.RELEASE,
				Build.BRAND,
				Build.MODEL,
				getInvitationId());

		//メーラ起動
		Intent mailer = new Intent();
		// With ACTION_SEND and text/plain, the chosen app receives the address from settings, a
		// subject of the form app name plus "[ver." version "]", and the S1011 template filled
		// with OS release, brand, model and invitation id.
		mailer.setAction(Intent.ACTION_SEND);
		mailer.setType("text/plain");
		// 送るメールアドレス
		mailer.putExtra(Intent.EXTRA_EMAIL,
				new String[]{AppSettings.getString(getApplicationContext(), R.string.mail_address)});
		// 件名
		mailer.putExtra(Intent.EXTRA_SUBJECT, title);
		// 本文
		mailer.putExtra(Intent.EXTRA_TEXT, text);


		// メーラ起動
		startActivity(mailer);
	}

	/** ユーザーの招待IDを取得 */
	private String getInvitationId() {
		// Returns an empty string when there is no account or no user; getUser sits in try/finally
		// so the accessor is closed even if it throws.
		String invitationId = "";
		UserAccessor accessor = UserAccessor.getWritable(getApplicationContext());
		if(!accessor.hasAccount()) {
			return invitationId;
		}

		User user;
		try {
			user = accessor.getUser();
		}
		finally {
			accessor.close();
		}

		if(CommonUtils.isNull(user)) {
			return invitationId;
		}

		return user.getAccount().getInvitationId();
    }

    /**
     * 指定のURLをブラウザで開く
     */
    private void browseHp(String inUrl) {
        Uri uri = Uri.parse(inUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The BROWSABLE category limits the match to activities that accept browsable links, and
        // NEW_TASK starts the target in its own task.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
	}

	/**
	 * エラーの場合、エラーアラートを表示
	 *
	 * @param inString
	 *            表示文字列
	 * @param inAppException
	 *            アプリのエラー
	 * @param inNetwork
	 *            アラート表示に渡すフラグ
	 */
	private void handleError(int inString,
							   BaseAppException inAppException,
							   boolean inNetwork) {
		// Every error path in this class goes through here: an alert with the given message and
		// exception, an exception report to the tracker, and errFire.
		String msg = getString(inString);
		AppUtil.showAlertDialog(this, msg, inAppException, inNetwork);
		TRACKER.send(Report.exception(inAppException));

        errFire(inAppException);
	}

	/**
	 * 評価画面へ飛ぶ
	 *
	 * Top画面の起動回数とレビューのフラグによって、表示の有無を検討
	 */
	private void review() {
		// Each call counts one top display first, so the comparison with 10 below already includes
		// this launch.
		try {
			// 起動回数をアップ
			CountUtil.saveShowTopCount(getApplicationContext(),
					CountUtil.getShowTopCount(getApplicationContext()) + 1);

			// Stored review state: 1 never asks again; 2 asks once the display count reaches 10
			// and resets the count to 0; 0 asks only on the day after the newest order; other
			// values do nothing. An AppException from the order lookup is reported instead of
			// shown.
			switch (AppUtil.getAppReview(getApplicationContext())) {
				case 1:
					// 今後表示しない
					break;
				case 2:
					if (CountUtil.getShowTopCount(getApplicationContext()) >=
							10) {
						// カウント数を初期化
						CountUtil.saveShowTopCount(getApplicationContext(), 0);
						// レビュー促す画面を出す。
						showAppRateDLG();
					}
					break;
				case 0:
					if (isOrderNextDay()) {
						showAppRateDLG();
					}
					break;
				default:
					break;
			}
		}
        catch (AppException e) {
			TRACKER.send(Report.exception(e));
            errFire(e);
        }
	}

	/**
	 * 注文した日の翌日かどうか
	 * @return true:翌日/false:翌日でない
	 * @throws AppException アプリのエラー
	 */
	private boolean isOrderNextDay() throws AppException{
		// No order date returns false. Otherwise both dates are cut to the start of their day, and
		// the difference is divided with integer division by the day length from
		// R.integer.date_mills; only a quotient of exactly 1 counts, so an order from today or two
		// days ago returns false.
		OrderHistoryInfoDao dao = OrderHistoryInfoDao.getWritable(getApplicationContext());
		Date orderedDate = dao.getNewestOrderedDate();
		if (CommonUtils.isNull(orderedDate)) {
			return false;
		}
		// 最新の注文日
		long orderDate = DateUtils.getFirstTimeOfDay(orderedDate).getTime();
		// 今日
		long today = DateUtils.getFirstTimeOfDay(new Date()).getTime();

		int oneDay = getResources().getInteger(R.integer.date_mills);
		// 日数の差が1であれば翌日
		return 1 == (today - orderDate) / oneDay;
	}

	/**
	 * アプリのレビューを促す画面を出す
	 */
	private void showAppRateDLG() {
		// Each call builds and shows a new ListDialog.
		new ListDialog().show();
	}


    /**
     * カウント数を取得
     * @param key カウンターのキー
     * @return カウント数
     */
	private long getCount(String key) {
		CounterAccessor accessor = CounterAccessor.getWritable(getApplicationContext());
		try {
			// Reads the counter for today's date; the accessor is opened per call and closed in
			// finally.
			return accessor.getDailyCounter(key, new Date());
		}
		finally {
			accessor.close();
		}
	}

    /**
     * カウント数を1足す
     * @param key カウンターのキー
     * @return カウント数
     */
	private long incrementCounter(String key) {
		CounterAccessor accessor = CounterAccessor.getWritable(getApplicationContext());
		try {
			// Increments the counter for today's date and returns the accessor's result; the
			// accessor is closed in finally.
			return accessor.incrementDailyCounter(key, new Date());
		}
		finally {
			accessor.close();
		}
	}

	/**
	 * 評価ダイアログで「はい」を押下後、Playへ飛ばす
	 */
	private void browsePlayPage() {
		// Unlike the update dialog, this does not call finish, so the top screen stays in place
		// behind the store page.
		Uri uri = Uri.parse(AppSettings.getString(getApplicationContext(), R.string.play_url));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("com.android.vending");
		startActivity(intent);
	}

	/**
	 * サイトを開く
	 *
	 */
	private void browseWebPage(String url) {
		Intent intent = DialogWebViewActivity.createIntent(getApplicationContext(), url, getString(R.string.S1335));
		startActivity(intent);
		// Zero animation ids show the guide page without a transition.
		overridePendingTransition(0, 0);
	}

	/**
	 * みんなで注文お願いダイアログを表示する。
	 */
	private void showRequestEveryoneOrderDialog() {
		// With a non-null root, inflate attaches the layout to the throwaway FrameLayout and
		// returns that FrameLayout, which becomes the dialog's custom view.
		View view = LayoutInflater.from(this).inflate(R.layout.request_everyone_order_dialog, new FrameLayout(getApplicationContext()));

		// 「OK」ボタンをタッチ
		View okTextView = view.findViewById(R.id.OKbtn);
		// OK opens EveryoneOrderActivity, closes the dialog and fires DO_SHARE; NG only closes the
		// dialog and fires NOT_NOW.
		okTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(EveryoneOrderActivity.createIntent(getApplicationContext()));
				dismissReqEveryDialog();
				fire(Category.CATEGORY_EVERYONE_ORDER_DIALOG, Action.DO_SHARE);
			}
		});
		View cancelTextView = view.findViewById(R.id.NGbtn);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissReqEveryDialog();
				fire(Category.CATEGORY_EVERYONE_ORDER_DIALOG, Action.NOT_NOW);
			}
		});

		// The dialog is kept in a field so the button listeners can close it through
		// dismissReqEveryDialog.
		mReqEveryDialog = new MaterialDialog.Builder(this)
			.customView(view,false).build();
		mReqEveryDialog.show();

	}

	/**
	 * みんなで注文お願いダイアログを終了する。
	 */
	private void dismissReqEveryDialog() {
		// Does nothing when no dialog was built or the dialog is no longer showing.
		if (CommonUtils.isNull(mReqEveryDialog)) {
			return;
		}
		if (mReqEveryDialog.isShowing()) {
			mReqEveryDialog.dismiss();
		}
	}

	/**
	 * 評価に対するダイアログメニューのメニューを振り分ける
	 *
	 * @param inMenu
	 *            メニュー
	 */
	private void dispatchDialogMenu(int inMenu) {
		// カウント数を初期化
		CountUtil.saveShowTopCount(getApplicationContext(), 0);

		// Positions follow the order of getList. 0 opens the store page and stores 1; 1 stores 2,
		// so the prompt returns after ten more displays; 2 stores 1. Every choice first resets the
		// display count to 0.
		switch (inMenu) {
			case 0:
				// PLAYへ飛ばす
				browsePlayPage();
				// 今後表示しない
				AppUtil.saveAppReview(getApplicationContext(), 1);
				break;
			case 1:
				// 起動回数に応じて再表示する
				AppUtil.saveAppReview(getApplicationContext(), 2);
				break;
			case 2:
				// 今後表示しない
				AppUtil.saveAppReview(getApplicationContext(), 1);
				break;
			default:
				break;
		}
	}


	@Override
	public final void onClick(View v) {
		// Each card logs its event before starting its screen; the two middle cards open
		// SelectMagazineActivity in EDIT and ORDER mode.
		switch (v.getId()) {
			case R.id.top_content_menu_0_card:
				// プロダクトタイプ選択画面
				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_SELECT_PRODUCT_TYPE, "-"));
				startActivity(SelectProductTypeActivity.createIntent(getApplicationContext()));
				break;
			case R.id.top_content_menu_1_card:
				// 編集するマガジンを選択
				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_SELECT_MAGAZINE, "-"));
				startActivity(SelectMagazineActivity.createIntent(getApplicationContext(), SelectMagazineActivity.SelectFor.EDIT));
				break;
			case R.id.top_content_menu_2_card:
				// 注文するマガジンを選択
				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_SELECT_ORDER_MAGAZINE, "-"));
				startActivity(SelectMagazineActivity.createIntent(getApplicationContext(), SelectMagazineActivity.SelectFor.ORDER));
				break;
			case R.id.top_content_menu_special_card:
				// プロモーション
				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_PROMOTION, "-"));
				startActivity(PromotionActivity.createIntent(getApplicationContext(), true));
				break;
			default:
				break;
		}

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public final void onPageSelected(int position) {
		// Manual swipes also update mPosition, so auto-scroll continues from the page the user
		// chose.
		mPosition = position;

		// インジケータに影響
		mIndicator.setCurrentPosition(getDummyPosition(position));
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Only MyPage and information are started for a result with REQUEST_TOP; the other items
		// use startActivity, the browser or the mailer. The drawer closes after any item, matched
		// or not, and true marks the selection as handled.
		int id = item.getItemId();
		// ここから振ります。
		if(id == R.id.nav_mypage) { // マイページ
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_MYPAGE, "-"));
			Intent intent = new Intent(getApplicationContext(), MyPageActivity.class);
			startActivityForResult(intent, REQUEST_TOP);
		}
		else if(id == R.id.nav_information) { // お知らせ
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_INFORMATION, "-"));
			Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
			startActivityForResult(intent, REQUEST_TOP);
		}
		else if(id == R.id.nav_cart) { //　カート
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_CART, "-"));
			Intent intent = CartActivity.createIntent(getApplicationContext());
			startActivity(intent);
		}
		else if(id == R.id.nav_reorder) { //　再注文
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_RE_ORDER, "-"));
			Intent intent = ReOrderActivity.createIntent(getApplicationContext(), ReOrderBaseActivity.MODE.REORDER);
			startActivity(intent);
		}
		else if(id == R.id.nav_share) { // みんなで注文
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_EVERYONE_ORDER, "-"));
			Intent intent = EveryoneOrderActivity.createIntent(getApplicationContext());
			startActivity(intent);
		}
		else if(id == R.id.nav_history) {
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_ORDER_HISTORY, "-"));
			startActivity(OrderHistoryActivity.createIntent(getApplicationContext(), true));
		}
		else if(id == R.id.nav_pdf) {
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_PURCHASED_EBOOK_LIST, "-"));
			startActivity(PurchasedEbookListActivity.createIntent(getApplicationContext()));
		}
		else if(id == R.id.nav_start) {
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_SELECT_MAGSINC_JP_START, "-"));
            browseHp(AppSettings.getString(getApplicationContext(), R.string.magsinc_jp_start_url));
		}
		else if(id == R.id.nav_help) {
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_SELECT_MAGSINC_JP_HELP, "-"));
            browseHp(AppSettings.getString(getApplicationContext(), R.string.magsinc_jp_help_url));
		}
		else if(id == R.id.nav_send) { // 送信
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.EXEC_MAILER, "-"));
			sendMail();
		}
		else if(id == R.id.nav_us) { // us
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.MOVE_TO_ABOUT_US, "-"));
			startActivity(SettingActivity.createIntent(getApplicationContext()));
		}

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);
		return true;
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list is stored as a Serializable so showAdPager can restore it without a server
		// call; it is null when init never ran.
		outState.putSerializable(STATE_INTRODUCES, mIntroduceList);
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// mRunnable is null when the pager was never built, as after the account dialogs or before
		// the introduce request answers.
		if (mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		super.onDestroy();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the options menu has no entries.
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Returning false passes every item on to default handling.
		return false;
	}

	/**
	 * ドロワーを閉じる。閉じていれば2回押しでアプリを終了する。
	 */
	@Override
	public final void onBackPressed() {
		// ドロワーメニューの制御を追加
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if(drawer.isDrawerOpen(Gravity.START)) { // ドロワーメニューが開いていたら閉じる
			drawer.closeDrawer(Gravity.START);
			return;
		}

		// A second press while mFinishFlag is set calls finish, which only moves the task back.
		// The first press shows a toast and sets the flag, and a new Handler clears it after 2000
		// ms.
		if (mFinishFlag) {
			//アプリ終了させる
			finish();
		}
		else {

			Toast.makeText(this,
					getText(R.string.S1307),
					Toast.LENGTH_SHORT).show();

			//2秒以内にバックボタンが押されなかった場合、mFinishFlagをfalseに変更します
			mFinishFlag = true;

			Handler handler = new Handler();
			Runnable runnable = new Runnable(){

				@Override
				public void run() {
					mFinishFlag = false;
				}};

			handler.postDelayed(runnable, 2000); //2秒後に処理

		}
	}

	@Override
	public void finish() {
		// Every finish call in this class, including those from the dialogs, moves the whole task
		// to the back and leaves this activity alive; true allows this even when the activity is
		// not the task's root.
		moveTaskToBack(true);
	}

    /** 色味プロファイルのブラックリストをサーバーから同期する。 */
    private void syncColorProfileBlacklist(final Activity activity) {
        // The response is converted to a string, lower-cased and saved to SharedPreferences. An
        // AppException during conversion and any Volley error are ignored, so the stored value is
        // left as it was.
        ColorProfileBlacklistDao.syncGetColorProfileBlacklist(activity, new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject inObject) {
                try {
                    String code = ColorProfileBlacklistDao.convertResponseToStringColorProfileBlacklist(inObject).toLowerCase();
                    ColorProfileBlacklistDao.saveSharedPreferencesColorProfileBlacklist(activity, code);
                } catch (AppException ex) {
                }
            }

            @Override
            public void onErrorResponse(VolleyError inError) {
            }
        });
    }

    /**
	 * viewpager用アダプタ
	 */
	private class PromotionPagerAdapter extends PagerAdapter {
		/**
		 * メンバ変数を設定
		 *
		 * @param inContext
		 *            コンテキスト
		 */
		private PromotionPagerAdapter(Context inContext) {
			// The context is used only to get the layout inflater service.
			mContext = inContext;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {

			// Each page takes the image at getDummyPosition(position), so all 20 copies of an
			// image share one Introduce and its click target.
			final Introduce info = mIntroduceList
					.get(getDummyPosition(position));

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout ll = new LinearLayout(getApplicationContext());

            // With a non-null root, inflate attaches the item layout to the new LinearLayout and
            // returns that LinearLayout; it is the view added to the container and returned as the
            // page's key.
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.top_pager_item, ll);

            ImageView imageView = (ImageView) view.findViewById(R.id.top_pager_item_imageview);

			// The gray square drawable serves as both the placeholder and the error image while
			// the URI loads.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.square_img_gray, R.drawable.square_img_gray);
			mImageLoader.get(info.getImageUri(), listener, imageView.getWidth(), imageView.getHeight());

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TRACKER.send(AnalyticsReport.event(Category.CATEGORY_TOP, Action.SELECT_PROMOTION, info.getName()));
					// execute_uri　からブラウザ操作を決定する
					if (CommonUtils.isEmpty(info.getExecuteUri())) {
						// An item without an execute URI does nothing after the tap is logged.
						return;
					}
					Uri uri = Uri.parse(info.getExecuteUri());
					browseNextPage(uri);
				}
			});

			container.addView(view);

			return view;
		}

        private void browseNextPage(Uri inUri) {
            // 引数のURIのスキームからブラウザかアプリ内の画面かを判断して起動する。
            String scheme = inUri.getScheme();
            // The scheme is compared with string resources: the app scheme opens an in-app screen,
            // the web and secure-web schemes open an ACTION_VIEW intent, and any other scheme does
            // nothing.
            if (scheme.equals(getString(R.string.web_scheme_app))) {
                browseActivity(getClassNameFromUri(inUri));
            } else if (scheme.equals(getString(R.string.web_scheme)) || scheme.equals(getString(R.string.web_scheme_secure))) {
                browseWeb(inUri);
            }
        }

        private String getClassNameFromUri(Uri inUri) {
            String uriString = inUri.getSchemeSpecificPart();
            // Keeps the text after the last occurrence of the split_uri_class string in the
            // scheme-specific part; without that string, lastIndexOf gives -1 and the whole part
            // is kept.
            return uriString.substring(uriString.lastIndexOf(getString(R.string.split_uri_class)) + 1);
        }

        private void browseWeb(Uri inUri) {
            Intent intent = new Intent(Intent.ACTION_VIEW, inUri);
            startActivityForResult(intent, REQUEST_TOP);
        }

        private void browseActivity(String inClassName) {
            // Keeps only the text after the last split_class_package occurrence, and the target
            // becomes this app's package plus ".activity." plus that name, so a URI can only point
            // at activities in that sub-package.
            int index = inClassName.lastIndexOf(getString(R.string.split_class_package)) + 1;

            String packageName = getPackageName();
            String className = inClassName.substring(index);

            Intent intent = new Intent();
            intent.setClassName(packageName, packageName + ".activity." + className);
            startActivityForResult(intent, REQUEST_TOP);
        }

		@Override
		public final void destroyItem(ViewGroup container, int position,
				Object object) {
			// Removes the view that instantiateItem returned as the page's key.
			container.removeView((View) object);
		}

		/**
		 * ダミーを含んだページの数
		 */
		@Override
		public final int getCount() {
			// The page count is 20 times the real list size, the same bounds the auto-scroll
			// runnable uses.
			return getDummyCount();
		}

		@Override
		public final boolean isViewFromObject(View arg0, Object arg1) {
			// Each page uses its own view as its key object, so plain equality matches a page view
			// with its key.
			return arg0.equals(arg1);
		}

		/** コンテキスト */
		private Context mContext;
	}

	/**
	 * リストダイアログのアダプタ
	 */
	private final class ListDialog implements AdapterView.OnItemClickListener {
		/**
		 * コンストラクタ
		 */
		private ListDialog() {

		}

		/**
		 * ダイアログを表示させる
		 */
		private void show() {

			// The dialog cannot be cancelled, so it closes only when the user picks one of the
			// list items.
			mDialog = new MaterialDialog.Builder(TopActivity.this)
					.customView(getView(),
							false).cancelable(false).build();
			mDialog.show();
		}

		/**
		 * アラートダイアログのビューを作成
		 *
		 * @return 表示するビュー
		 */
		private View getView() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(R.layout.dialog_list_setting_screen,
					new FrameLayout(getApplicationContext()));

			((TextView) view
					.findViewById(R.id.dialog_list_setting_screen_explain_title))
					.setText(R.string.S1330);

			((TextView) view
					.findViewById(R.id.dialog_list_setting_screen_explain_content))
					.setText(R.string.S1331);

			ListView listView = (ListView) view
					.findViewById(R.id.dialog_list_setting_screen_list);

			// The adapter receives the three items from getList; their order defines the positions
			// that dispatchDialogMenu switches on.
			ListDialogAdapter adapter = new ListDialogAdapter(
					getApplicationContext(), R.layout.dialog_list_item,
					getList());

			listView.setAdapter(adapter);

			listView.setOnItemClickListener(this);

			return view;
		}

		/**
		 * リストの表示アイテムを設定する。
		 *
		 * @return 表示アイテムのリスト
		 */
		private ArrayList<DialogListItem> getList() {
			// Three centered text rows in fixed order: S1332 at position 0, S1333 at 1 and S1334
			// at 2.
			ArrayList<DialogListItem> list = new ArrayList<>();
			list.add(new DialogListItem(null, getString(R.string.S1332), null,
					DialogListItem.DialogListMode.CENTER));
			list.add(new DialogListItem(null, getString(R.string.S1333), null,
					DialogListItem.DialogListMode.CENTER));
			list.add(new DialogListItem(null, getString(R.string.S1334), null,
					DialogListItem.DialogListMode.CENTER));
			return list;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
								int position, long id) {
			// The tapped position goes straight to dispatchDialogMenu, which also resets the
			// display count, and the dialog closes afterwards.
			dispatchDialogMenu(position);
			mDialog.dismiss();
		}

		/**
		 * 設定用ダイアログ
		 */
		private MaterialDialog mDialog;
	}



}
