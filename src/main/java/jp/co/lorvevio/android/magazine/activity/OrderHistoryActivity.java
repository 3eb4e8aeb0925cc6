/*
 * Shows the user's order history from the local database, then syncs it with the server and fills
 * in missing cover thumbnails. onCreate may first wipe the stored history and cover folder on a
 * background task, and init runs only after that finishes. init builds the layout, shows the list
 * from the DAO, and calls syncHistoryData, whose success path redraws the list and hands the data
 * to pickThumbnails. pickThumbnails looks for cover files that are missing, asks the thumbnail API
 * for their URLs, downloads them and writes the URLs back to the DAO, retrying once on download
 * failure. Errors from every step go through handleError, which uses mBackToTop to pick between a
 * return-to-home dialog and a plain alert.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.ActivityStatus;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.AlertBackToTopDialogHelper;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.OrderHistoryInfoDao;
import jp.co.lorvevio.android.magazine.fragment.order.OrderHistoryDetailFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderHistoryListFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.download.DownloadMagazineCoversTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注文履歴表示をするアクティビティ
 *
 */
public class OrderHistoryActivity extends FirebaseAppCompatActivity
		implements OrderHistoryListFragment.OrderHistorySelectedListener, OrderHistoryDetailFragment.OrderHistoryDetailListener {
	/**
	 * ロガー
	 */
	private static final Logger LOGGER = Logger.getLogger(OrderHistoryActivity.class, false);

	/**
	 * トラッカー
	 */
	private static final Tracker TRACKER;
	static {
		// Only the default tracker read on the next line is kept; this call's return value is
		// discarded.
		AsunaroApplication.getInstance();
		TRACKER = AsunaroApplication.getDefaultTracker();
	}

	/**
	 * 履歴リストフラグメントタグ
	 */
	private static final String TAG_LIST = "tag_list";

	/**
	 * 履歴詳細フラグメントタグ
	 */
	private static final String TAG_DETAIL = "tag_detail";

	/**
	 * ホーム画面へ戻るかどうかの切替フラグ
	 */
	private boolean mBackToTop;

	/**
	 * 表紙URL再取得済みフラグ
	 */
	private boolean mCoverRetried;

	/** ホーム画面へ戻る切替フラグパラメータ */
	public static final String EXTRA_BACK_TO_TOP = "extra_back_to_top";

	/**
	 * コンストラクタ
	 */
	public OrderHistoryActivity() {
		// Do nothing
	}

	/**
	 * インテントを生成します。
	 *
	 * @param context アプリケーションコンテキスト
	 * @param backToTop ホーム画面へ戻る切替フラグ
	 * @return インテント
	 */
	public static Intent createIntent(Context context, boolean backToTop) {
		Intent intent = new Intent(context, OrderHistoryActivity.class);
		intent.putExtra(EXTRA_BACK_TO_TOP, backToTop);
		return intent;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing extra defaults to true, so on back or on a finishing error the activity
		// returns to the home screen.
		mBackToTop = intent.getBooleanExtra(EXTRA_BACK_TO_TOP, true);

		// 初回表示時のみの処理
		final boolean isDBVerUp = ActivityStatus.isFirstDisplay(this, 0);
		if (isDBVerUp) {
			// 同期前に履歴データを一旦削除
			deleteHistory();
			// Returning is required because deleteHistory calls init itself once deletion
			// finishes. Calling init here as well would load the list twice, the first time before
			// the old rows are gone.
			return;
		}

		init();
	}

	/**
	 * 初期表示処理を行う
	 */
	private void init() {
		// レイアウト生成
		makeLayout();

		// フラグメントマネージャーの設定
		fragmentManagerSetting();

		// 履歴リストの取得
		final List<OrderInfo> orderInfoList;
		try {
			orderInfoList = getOrderHistory();
		} catch (AppException e) {
			// A failed database read shows an error that finishes the activity on close, and the
			// server sync is skipped.
			handleError(R.string.ErrMsg, e, true);
			return;
		}

		// 履歴リストを表示
		showListFragment(orderInfoList);

		// 履歴の同期
		syncHistoryData();
	}

	/**
	 * レイアウトを設定します。
	 */
	private void makeLayout() {
		setContentView(R.layout.match_fragment);
		// ホームボタン有効
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 戻るボタンを追加
	}

	/**
	 * FragmentManagerの設定を行う
	 */
	private void fragmentManagerSetting(){
		// アクションバーのタイトル設定
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			// バックスタックに変更があったらそれに応じた処理を行う
			@Override
			public void onBackStackChanged() {
				int entryCounnt = getSupportFragmentManager().getBackStackEntryCount();
				// Only showDetailFragment adds to the back stack, so a non-zero count means the
				// detail view is showing. For example, opening a detail gives count 1 and title
				// S2901, and going back gives 0 and title S2900.
				if(entryCounnt != 0) {
					setActionBarTitle(getString(R.string.S2901));
				} else {
					setActionBarTitle(getString(R.string.S2900));
				}
			}
		});
	}

	/**
	 * アクションバーにタイトルを設定する
	 * @param title						タイトル
	 */
	private void setActionBarTitle(String title){
		ActionBar actionBar = getSupportActionBar();
		// AppCompat returns null when the current theme has no action bar, so in that case the
		// title is left unchanged.
		if (CommonUtils.isNull(actionBar)) {
			return ;
		}
		actionBar.setTitle(title);
	}

	/**
	 * 履歴リストを表示する。
	 *
	 * @param orderInfoList 注文商品リスト
	 */
	private void showListFragment(List<OrderInfo> orderInfoList) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// 詳細のFragmentが表示されていたらリスト表示には戻さない
		if (fragmentManager.findFragmentById(R.id.match_fragment_fragment) instanceof OrderHistoryDetailFragment) {
			// The sync callback can arrive after the user has opened a detail, and this keeps the
			// fresh list from replacing the detail on screen.
			return;
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 入れ替え
		transaction.replace(R.id.match_fragment_fragment, OrderHistoryListFragment.newInstance((ArrayList<OrderInfo>) orderInfoList), TAG_LIST);
		// Commits even after the state is saved, so a late network callback does not throw
		// IllegalStateException. The replacement may then be lost if the activity is recreated.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * 履歴詳細を表示する
	 *
	 * @param orderInfo 注文商品情報
	 */
	private void showDetailFragment(OrderInfo orderInfo){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 入れ替え
		transaction.replace(R.id.match_fragment_fragment, OrderHistoryDetailFragment.newInstance(orderInfo), TAG_DETAIL);
		// バックスタックへ積む
		transaction.addToBackStack(null);
		// A plain commit is used because this runs only from a user tap on the list, while the
		// activity is in the foreground.
		transaction.commit();
	}

	/**
	 * DBから取得した履歴データをリスト形式で取得する
	 *
	 * @return List<OrderInfo> ソート済みDataList
	 * @throws AppException
	 */
	private List<OrderInfo> getOrderHistory() throws AppException {
		OrderHistoryInfoDao orderHistoryInfoDao = OrderHistoryInfoDao.getWritable(
				getApplicationContext());

		return orderHistoryInfoDao.getAllOrderInfo();
	}

	/**
	 * サーバからの注文履歴データと同期する
	 */
	private void syncHistoryData(){
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			// Offline, the list already loaded from the database stays visible; false means
			// closing the dialog does not leave the screen.
			showNetWorkErrDialog(false);

			return;
		}

		final ProgressDialog dialog = getProgressDialog();
		dialog.show();

		OrderHistoryInfoDao orderHistoryInfoDao = OrderHistoryInfoDao.getWritable(
				getApplicationContext());

		// Every callback dismisses the progress dialog first, so the dialog never outlives the
		// request.
		orderHistoryInfoDao.syncOrderHistory(new NetworkEventListener<List<OrderInfo>>() {
			@Override
			public void onSuccessful(List<OrderInfo> dataList) {
				dialog.dismiss();

				// リストの再表示
				showListFragment(dataList);

				// Covers are checked only after a successful sync, against the freshly synced
				// list.
				pickThumbnails(dataList);

			}

			@Override
			public void onFailed(BaseAppException exception) {
				dialog.dismiss();
				handleError(R.string.ErrMsg, exception, true);
			}

			@Override
			public void onFailed() {
				// This failure variant carries no exception, so it only closes the dialog and
				// shows no error.
				dialog.dismiss();
			}

			@Override
			public void onVolleyError() {
				// A network-level failure is mapped to E012901 and is treated as fatal for the
				// screen.
				dialog.dismiss();
				// ネットワークエラー時の処理
				handleError(R.string.ErrMsg, new AppException(ErrorCode.E012901), true);
			}
		});
	}

	/**
	 * サムネイル保存処理を行う
	 * @param orderInfoList 注文データリスト
	 */
	private void pickThumbnails(List<OrderInfo> orderInfoList) {
		if (CommonUtils.isNull(orderInfoList) || orderInfoList.isEmpty()) {
			return ;
		}

		// Collects every product's print book id across all orders, keeping duplicates. For
		// example, orders with products A,B and B,C give A,B,B,C.
		List<String> bookIdList = new ArrayList<>();
		for (OrderInfo orderInfo : orderInfoList) {
			// 所持すべき表紙IDリストを作成
			List<OrderProduct> orderProductList = orderInfo.getOrderProducts();
			for (OrderProduct orderProduct : orderProductList) {
				bookIdList.add(orderProduct.getPrintBookId());
			}
		}

		String coverDirPath = OrderUtil.getSaveHistoryCoverDirPath(getApplicationContext()).getPath();

		// Continuing the example, if only file B exists, the missing list is A,C.
		List<String> notSaveCoverBookIds = pick(coverDirPath, bookIdList);

		if (CommonUtils.isNull(notSaveCoverBookIds) || notSaveCoverBookIds.isEmpty()) {
			return ;
		}

		// 保存されていないサムネイルの再取得
		regetCoverThumbnailUrl(orderInfoList, notSaveCoverBookIds);
	}

	/**
	 * 指定ID群でサムネイルの保存が成功しているかを調べる
	 * @param coverDirPath	表紙格納ディレクトリ
	 * @param bookIdList	表紙IDリスト
	 * @return	表紙IDリスト
	 */
	private List<String> pick(String coverDirPath, List<String> bookIdList) {
		List<String> notSaveCoverBookIds = new ArrayList<>();

		for (String bookId : bookIdList) {
			// Each cover is stored as a file named exactly by its print book id, with no
			// extension, directly inside the cover directory.
			File coverFile = new File(coverDirPath + "/" + bookId);
			if (coverFile.exists()) {
				continue;
			}

			// 存在しないものを保持
			notSaveCoverBookIds.add(bookId);
		}

		// The order of bookIdList is kept, so the request indexes below follow the order of the
		// orders.
		return notSaveCoverBookIds;
	}

	/**
	 * サムネイルURLを再取得する
	 *
	 * @param orderInfoList 注文商品リスト
	 * @param printBookIds 表紙IDリスト
	 */
	private void regetCoverThumbnailUrl(final List<OrderInfo> orderInfoList, final List<String> printBookIds) {
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			// Offline, no cover URLs are requested; the list stays and closing the dialog does not
			// finish the activity.
			showNetWorkErrDialog(false);

			return;
		}

		final String url = ServerUriFactory.getString(
				AppSettings.getString(getApplicationContext(), R.string.root_uri_key),
				AppSettings.getString(getApplicationContext(), R.string.api_get_thumbnail_url));
		final String pbLstKey = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_print_book_list_node_key);

		// LinkedHashMap keeps insertion order: shared API parameters first, then the list node
		// key, then each entry's keys.
		final LinkedHashMap<String, String> param = new LinkedHashMap<>();
		param.putAll(AppUtil.buildMagazineApiParameterMap(getApplicationContext()));
		// The list node key is sent with an empty value.
		param.put(pbLstKey, "");

		// Each id gets three keys formatted with its index i. With ids A and C, index 0 gets A and
		// index 1 gets C, and both have pages set to "0".
		for (int i = 0; i < printBookIds.size(); i++) {
			final String pbNodeKey = AppSettings.getString(getApplicationContext(),
					R.string.api_get_thumbnail_url_print_book_node_key, i);
			final String pbIdKey = AppSettings.getString(getApplicationContext(),
					R.string.api_get_thumbnail_url_print_id_key, i);
			final String pagesKey = AppSettings.getString(getApplicationContext(),
					R.string.api_get_thumbnail_url_pages_key, i);

			param.put(pbNodeKey, "");
			param.put(pbIdKey, printBookIds.get(i));
			param.put(pagesKey, "0");
		}

		final JsonRequestExecutor executor = new JsonRequestExecutor();
		final ProgressDialog progressDialog = getProgressDialog();
		progressDialog.show();

		// The request is posted asynchronously; both callbacks dismiss the progress dialog before
		// handling the result.
		executor.url(url).data(param).listener(new JsonResponseListener() {

			@Override
			public void onResponse(JSONObject response) {
				progressDialog.dismiss();
				LOGGER.i("get re_order thumbnail url response", response);

				if (!AsunaroResultNode.of(getApplicationContext(), response).isSuccess()) {
					// A result node that is not a success is reported as E012902 without
					// finishing, so the list stays usable.
					handleError(R.string.ErrMsg, new AppException(ErrorCode.E012902), false);
					return;
				}

				// bookID=>URL のマップを作成
				HashMap<String, String> reOrderCoverMap = convertUrlResponse(response);

				// Null means the JSON could not be parsed, and empty means no usable URL came
				// back; both cases report E012903.
				if (CommonUtils.isNull(reOrderCoverMap) || reOrderCoverMap.size() == 0) {
					handleError(R.string.ErrMsg, new AppException(ErrorCode.E012903), false);
					return;
				}

				// サムネイルダウンロードを実行しに行く
				execDownloadCoversTask(orderInfoList, reOrderCoverMap, OrderUtil.getSaveHistoryCoverDirPath(getApplicationContext())
						.getPath());

				// 再保存した分をDBに反映する
				try {
					updateHistoryCoverUrlData(reOrderCoverMap);
				} catch (AppException e) {
					// Only the error code E012904 is shown here; the list stays open.
					handleError(R.string.ErrMsg, new AppException(ErrorCode.E012904),
							false);
				}
			}
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				// The VolleyError is wrapped as the cause of E012905, and the error does not
				// finish the activity.
				handleError(R.string.ErrMsg, new AppException(ErrorCode.E012905,
						error), false);
			}
		}).post();
	}

	/**
	 * 取得したJSONを表紙マップへ変換する
	 * @param response	表紙URL取得APIレスポンス結果
	 * @return	マップ
	 */
	private HashMap<String, String> convertUrlResponse(JSONObject response) {
		// The list key is the same one used in the request, while the node and id keys use the
		// separate response resources.
		final String pbLstKey = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_print_book_list_node_key);
		final String pbNodeKey = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_res_print_book_node_key);
		final String pbIdKey = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_res_print_id_key);
		final String sheetListKey = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_thumbnail_list_node_key);
		final String sheetNodeKey = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_thumbnail_node_key);
		final String urlKey = AppSettings.getString(getApplicationContext(), R.string.api_get_thumbnail_url_url_key);

		HashMap<String, String> reOrderCoverMap = new HashMap<>();
		if (!JsonUtils.has(response, pbLstKey)) {
			// A response without the list node yields an empty map, which the caller reports as
			// E012903.
			return reOrderCoverMap;
		}

		try {
			JSONArray pbArray = response.getJSONArray(pbLstKey);

			for (Object printBookObj : JsonUtils.asList(pbArray)) {
				JSONObject printBook = (JSONObject) printBookObj;
				// プリントブックノードの取得
				JSONObject pbObj = printBook.getJSONObject(pbNodeKey);
				// PrintID
				final String printId = pbObj.getString(pbIdKey);
				// URL取得(先頭のサムネイルのみとする)
				final JSONArray sheetArray = pbObj.getJSONArray(sheetListKey);
				// Print books with no thumbnails are left out of the map instead of failing the
				// whole parse.
				if (sheetArray.length() == 0) {
					continue;
				}
				// Only the first thumbnail's URL is used as the cover; if a print id appears
				// twice, the later one overwrites the earlier.
				final String urlStr = ((JSONObject) JsonUtils.asList(sheetArray).get(0))
						.getJSONObject(sheetNodeKey).getString(urlKey);
				reOrderCoverMap.put(printId, urlStr);
			}

		} catch (JSONException e) {
			TRACKER.send(Report.exception(e));
			errFire(e);
			// Any JSONException discards partial results and returns null after reporting the
			// exception.
			return null;
		}
		return reOrderCoverMap;
	}

	/**
	 * 表紙URLをDBに保存する
	 * @param reoderMap	表紙URLマップ
	 * @throws AppException	DB追加失敗例外
	 */
	private void updateHistoryCoverUrlData(HashMap<String, String> reoderMap) throws AppException {
		OrderHistoryInfoDao orderHistoryInfoDao = OrderHistoryInfoDao.getWritable(
				getApplicationContext());

		// 取得してきた書籍IDの情報をDBに入れる
		orderHistoryInfoDao.updateToProductTable(reoderMap);
	}


	/**
	 * 特定のbookIDでJSONを受け取って表紙の取得・保存をする
	 * @param orderInfoList		注文商品リスト
	 * @param reOrderCoverMap	表紙URLマップ
	 * @param parentPath		表紙保存ディレクトリ
	 */
	private void execDownloadCoversTask(
			final List<OrderInfo> orderInfoList, HashMap<String, String> reOrderCoverMap, String parentPath) {
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			// Offline, the downloads are skipped, but the caller still writes the URLs to the
			// database.
			showNetWorkErrDialog(false);

			return;
		}

		AsyncTask<String, ?, ?> downloadTask = new DownloadMagazineCoversTask(reOrderCoverMap,
				new DownloadMagazineCoversTask.DownloadMagazineCoversListener() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailed(List<String> failedCoverList, BaseAppException exception) {
						// 1件でも取得できていなければURL再取得
						if (!failedCoverList.isEmpty() && !isFinishing() && !mCoverRetried) {
							mCoverRetried = true;
							regetCoverThumbnailUrl(orderInfoList, failedCoverList);
						}
					}
				});
		// The cover directory path is passed as the task's single execute argument.
		downloadTask.execute(parentPath);
	}

	/**
	 * DBの同期前処理として既存データの削除を行う
	 */
	private void deleteHistory(){

		final ProgressDialog dialog = getProgressDialog();
		dialog.show();

		// データ削除メソッドを呼び、履歴表示実行
		new AsyncTask<String, Void, Integer>() {

			// Runs off the main thread, deleting the DAO rows and then the cover folder, so the
			// next cover check finds no files.
			@Override
			protected Integer doInBackground(String... params) {
				OrderHistoryInfoDao orderHistoryInfoDao = OrderHistoryInfoDao.getWritable(getApplicationContext());
				orderHistoryInfoDao.deleteAll();

				// 履歴表紙保存フォルダも削除
				deleteHistoryCover();

				// The returned count is unused; onPostExecute only needs the work to be done.
				return 0;
			}

			@Override
			protected void onPostExecute(Integer deletedCount) {
				super.onPostExecute(deletedCount);
				dialog.dismiss();

				// Runs on the main thread once deletion completes, so init reads an emptied
				// database and the sync refills it.
				init();
			}

		}.execute("");
	}

	/**
	 * 履歴表紙保存フォルダを削除する
	 */
	private void deleteHistoryCover(){
		Uri deleteDir = OrderUtil.getSaveHistoryCoverDirPath(getApplicationContext());

		// Without a directory Uri there is nothing to delete, and the deletion quietly does
		// nothing.
		if (CommonUtils.isNull(deleteDir)) {
			return;
		}

		File saveDir = new File(deleteDir.getPath());
		AppUtil.deleteDir(saveDir);
	}

	/**
	 * プログレスダイアログを取得する。
	 *
	 * @return プログレスダイアログ
	 */
	private ProgressDialog getProgressDialog() {
		return AppUtil.createProgressDialog(this, null);
	}

	/**
	 * ネットワークが切れている場合にインターネットに接続してくださいダイアログを出す。
	 */
	private void showNetWorkErrDialog(final boolean finishFlag) {
		// Every call in this class passes false, so here the dialog only informs the user and
		// closes.
		new MaterialDialog.Builder(this)
		.title(R.string.InfoDialogTitle)
		.content(R.string.NetworkErr)
		.positiveText(R.string.Yes)
		.onPositive(new MaterialDialog.SingleButtonCallback() {

			@Override
			public void onClick(MaterialDialog paramMaterialDialog, DialogAction paramDialogAction) {
				// The dialog is dismissed without action unless finishFlag is true; then
				// mBackToTop picks between going home and simply finishing.
				if (finishFlag) {
					if (mBackToTop) {
						AppUtil.backToHome(OrderHistoryActivity.this);
					} else {
						finish();
					}
				}
			}
		}).show();
	}


	/**
	 * 例外ダイアログを表示。メッセージはリソースから取得したIDをセットしたものになる。
	 *
	 * @param resId リソースID
	 * @param exception アプリケーション例外
	 * @param isFinishOnClose finishするかどうか
	 */
	private void handleError(int resId, BaseAppException exception, boolean isFinishOnClose) {
		// ホーム画面に戻るフラグをonにしていて、最上層から例外が発生した場合のみ、ホーム画面からのダイアログ表示にする
		if (mBackToTop && isFinishOnClose) {
			// The home-return dialog is used only when both mBackToTop and isFinishOnClose are
			// set; otherwise the plain alert below gets the finish flag.
			handleErrorToTop(resId, exception);
			return;
		}
		AppUtil.showAlertDialog(OrderHistoryActivity.this,
				getString(resId), exception, isFinishOnClose);
		// Each error is sent to the tracker and to errFire in both branches.
		TRACKER.send(Report.exception(exception));
		errFire(exception);
	}

	/**
	 * 例外アラートダイアログを出して、ホーム画面に遷移する。
	 * @param respId			メッセージソースID
	 * @param exception 例外
	 */
	private void handleErrorToTop(int respId, BaseAppException exception) {
		// The exception message is formatted into the title resource, and the caller's resource
		// supplies the body.
		String title = getString(R.string.ErrorDialogTitle, exception.getMessage());
		String content = getString(respId);
		// ホーム画面へ戻るダイアログ表示処理
		AlertBackToTopDialogHelper.show(this, title, content);

		TRACKER.send(Report.exception(exception));
		errFire(exception);
	}

	@Override
	public final void onOrderHistoryDetail(OrderInfo orderInfo) {
		// 注文詳細を表示
		showDetailFragment(orderInfo);
	}

	/**
	 * Errors raised inside the detail fragment go through the same handling as the activity's own
	 * errors.
	 */
	@Override
	public final void onDetailException(int resId, BaseAppException exception, boolean isFinishOnClose) {
		handleError(resId, exception, isFinishOnClose);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// ホームボタンの処理
		case android.R.id.home:
			// 戻るボタン
			// アナリティクス
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_ORDER_HISTORY,
					Action.BACK_TO_TOP, "アクションバー"));
			// The up button always goes home, even when a detail is on the back stack, unlike the
			// back key.
			AppUtil.backToHome(this);
			break;
		default:
			break;
		}

		// Returning true marks every menu item as handled, including ones that fall to default.
		return true;
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	public final void onBackPressed() {
		// バックスタックが無いときはホーム画面に戻る
		FragmentManager fragmentManager = getSupportFragmentManager();

		// With no detail on the stack and mBackToTop set, back goes home; otherwise the default
		// pops the detail or finishes the activity.
		if ((fragmentManager.getBackStackEntryCount() == 0) && mBackToTop) {
			// ホーム画面に戻る
			AppUtil.backToHome(this);
		} else {
			super.onBackPressed(); // 終了
		}
	}
}
