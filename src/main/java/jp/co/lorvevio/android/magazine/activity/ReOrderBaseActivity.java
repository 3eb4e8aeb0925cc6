/*
 * Base activity for the re-order screens that holds the shared order state and gives subclasses
 * server calls, thumbnail handling, dialogs and fragment factories. Subclasses start each step and
 * get the result through abstract callbacks. syncPrintProductData ends in
 * finishSyncPrintProductData, getTemplateInfo stores the template and then calls
 * finishGetTemplateData, and getThumbnailUrl parses the response into a page-ordered URL list for
 * successGetThumbnailUrl. getThumbnail either reuses a complete directory or downloads, fills gaps
 * with a placeholder image and runs SaveReOrderImageTask before successGetThumbnail. Each network
 * step checks connectivity first, shows a progress dialog that is dismissed in every callback, and
 * sends failures through handleError. mInfo is static, so all instances share it, and init clears
 * it on each onCreate.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.FileUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.CartDao;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.fragment.EveryoneOrderDetailFragment;
import jp.co.lorvevio.android.magazine.fragment.EveryoneOrderKeyIssueFragment;
import jp.co.lorvevio.android.magazine.fragment.EveryoneOrderKeySendFragment;
import jp.co.lorvevio.android.magazine.fragment.PageImagePreviewFragment;
import jp.co.lorvevio.android.magazine.fragment.ReOrderCompleteFragment;
import jp.co.lorvevio.android.magazine.fragment.ReOrderDetailFragment;
import jp.co.lorvevio.android.magazine.fragment.ReOrderListFragment;
import jp.co.lorvevio.android.magazine.fragment.ReOrderRoyaltyChangeFragment;
import jp.co.lorvevio.android.magazine.fragment.ReOrderUploadFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderSelectPrintTypeFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderSelectQualityFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderSelectSizeFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.SaveReOrderImageTask;
import jp.co.lorvevio.android.magazine.task.download.DownloadMagazineImagesTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.Cart;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;
import jp.co.lorvevio.android.magazine.vo.Royalty;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * おまかせ再注文処理基底クラス.
 *
 */
public abstract class ReOrderBaseActivity extends FirebaseAppCompatActivity {

	/**
	 * リオーダーの種別
	 */
	public enum MODE {
		/**
		 * The mode is passed unchanged into the list and detail fragment factories below.
		 */
		REORDER, EVERYONE, CREATOR
	}

	/** リオーダー情報 */
	protected static ReOrderInfo mInfo;

	/** 通信タイムアウト (ms) */
	protected static final int TIMEOUT_MS = 30000;

	/** テンプレート情報 */
	protected TemplateData mTemplateData;

	/** 全商品データ */
	protected ArrayList<PrintProductData> mAllList;

	/** プリント種別による選択済み商品データ */
	protected ArrayList<PrintProductData> mPrintTypeSelectedList;

	/** 印刷種別とカラーモードによる選択済み商品データ */
	protected ArrayList<PrintProductData> mColorModeSelectedList;

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(ReOrderBaseActivity.class, false);

	/** トラッカー */
	private static final Tracker TRACKER;

	static {
		// The tracker is fetched once, when the class loads, and is shared by every instance;
		// getInstance is called first, ahead of getDefaultTracker.
		AsunaroApplication.getInstance();
		TRACKER = AsunaroApplication.getDefaultTracker();
	}

	/** Fragment : おまかせ再注文のリスト　TAG */
	protected static final String FRAGMENT_TAG_RE_LIST = "tag_re_list";
	/** Fragment : おまかせ再注文の詳細　TAG */
	protected static final String FRAGMENT_TAG_RE_DETAIL = "tag_re_detail";

	/** Fragment : みんなのフォトブックの詳細　TAG */
	protected static final String FRAGMENT_TAG_EVERYONE_DETAIL = "tag_everyone_detail";

	/** Fragment : 印刷種別選択　TAG */
	protected static final String FRAGMENT_TAG_PRINT_TYPE = "tag_print_type";
	/** Fragment : 画質選択　TAG */
	protected static final String FRAGMENT_TAG_QUALITY = "tag_quality";
	/** Fragment : サイズ選択　TAG */
	protected static final String FRAGMENT_TAG_SIZE = "tag_size";

	/** Fragment : おまかせ再注文の画像アップロード　TAG */
	protected static final String FRAGMENT_TAG_RE_UPLOAD = "tag_re_upload";

	/** Fragment : おまかせ再注文の印税変更ページ　TAG */
	protected static final String FRAGMENT_TAG_CHANGE_ROYALTY = "tag_change_royalty";

	/** Fragment : みんなのフォトブックのアクセスキー発行ページ　TAG */
	protected static final String FRAGMENT_TAG_KEY_ISSUE = "tag_key_issue";
	/** Fragment : みんなのフォトブックのアクセスキー送信ページ　TAG */
	protected static final String FRAGMENT_TAG_KEY_SEND = "tag_key_send";

	/** Fragment : 再注文完了(カート)ページ　TAG */
	protected static final String FRAGMENT_TAG_COMPLETE = "tag_complete";

	/** Fragment : 商品サンプルプレビュー */
	protected static final String FRAGMENT_TAG_PREVIEW = "tag_preview";

	/**
	 * Runs super first, then enables the up arrow and resets state, so a subclass's onCreate sees
	 * cleared fields after calling super.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which sends the user
		// home rather than calling back().
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		init();
	}

	/**
	 * Clears every order field; because mInfo is static, this also drops the info left by any
	 * earlier instance of a re-order screen.
	 */
	protected void init() {
		mInfo = null;
		mTemplateData = null;
		mAllList = null;
		mPrintTypeSelectedList = null;
		mColorModeSelectedList = null;
	}

	/**
	 * The only back handling: onBackPressed is final and delegates here, and replaceFragment adds
	 * nothing to the back stack.
	 */
	protected abstract void back();

	/**
	 * 印刷商品情報の再同期完了時処理
	 */
	protected abstract void finishSyncPrintProductData();

	/**
	 * 詳細用のサムネイル画像のURLを取得完了した後の処理
	 *
	 * @param urlList 詳細用サムネイル画像のURL
	 */
	protected abstract void successGetThumbnailUrl(List<String> urlList);

	/**
	 * サムネイル画像の取得完了後の処理.
	 *
	 * @param savePath 画像保存先
	 */
	protected abstract void successGetThumbnail(String savePath);

	/**
	 * おまかせ再注文依頼完了後の処理.
	 *
	 * @param cart 完了時のカート情報
	 */
	protected abstract void successRequestOrder(Cart cart);

	/**
	 * サムネイルの取得再リトライ
	 */
	protected abstract void regetThumbnailUrl();

	/**
	 * Text shown in an info dialog when any options item other than home is selected.
	 */
	protected abstract String guide();

	/**
	 * テンプレート情報取得完了後の処理.
	 */
	protected abstract void finishGetTemplateData();

	/**
	 * 商品情報の同期.
	 */
	protected final void syncPrintProductData() {
		// With no network, a dialog is shown whose Yes button finishes the activity (isBackScreen
		// true), and no sync is attempted.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			showNetWorkErrDialog(true);
		} else {
			// The dialog is dismissed in each of the four listener branches before the result is
			// handled, so no path leaves it showing.
			final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, getString(R.string.S4106));
			progressDialog.show();
			final PrintProductDao printProductDao = PrintProductDao
					.getWritable(getApplicationContext());
			// The sync writes product data through the DAO; on success only the subclass callback
			// runs, and checkProductData can then verify the stored rows.
			printProductDao.syncProductsData(new NetworkEventListener<Void>() {
				@Override
				public void onSuccessful(Void response) {
					progressDialog.dismiss();
					finishSyncPrintProductData();
				}

				@Override
				public void onFailed() {
					LOGGER.d("sync products failed");
					progressDialog.dismiss();
					// A failure with no exception is reported as E011412, a Volley error as
					// E011413, and a failure with an exception passes it through; all three use
					// the finishing flag true.
					handleError(R.string.ErrMsg, new AppException(ErrorCode.E011412), true);
				}

				@Override
				public void onFailed(BaseAppException e) {
					LOGGER.d("sync products failed");
					progressDialog.dismiss();
					handleError(R.string.ErrMsg, e, true);
				}

				@Override
				public void onVolleyError() {
					LOGGER.d("sync products failed");
					progressDialog.dismiss();
					handleError(R.string.ErrMsg, new AppException(ErrorCode.E011413), true);
				}
			});
		}
	}

	/**
	 * 詳細用のサムネイル画像のURLを取得する。
	 *
	 * @param printId 印刷済みフォトブックID
	 */
	protected final void getThumbnailUrl(final String printId) {
		// Offline, only an info dialog appears and no callback runs, so the subclass must let the
		// user retry.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			showInfoDialog(getString(R.string.NetworkErr));
			return;
		}

		// URL構築
		String urlBase = AppSettings.getString(getApplicationContext(), R.string.root_uri_key);
		String apiName = AppSettings.getString(getApplicationContext(), R.string.api_get_thumbnail_url);
		// Builds the endpoint from the configured root URI and API name.
		String requestUrl = ServerUriFactory.getString(urlBase, apiName);

		String nodeKey = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_print_book_list_node_key);
		String printBookNode = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_print_book_node_key, 0);
		String printIdKey = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_print_id_key, 0);

		// 送信データ構築
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.putAll(AppUtil.buildMagazineApiParameterMap(getApplicationContext()));
		// LinkedHashMap keeps insertion order: the common API parameters first, then the list node
		// and book node keys sent with empty values, then the print id.
		parameters.put(nodeKey, "");
		parameters.put(printBookNode, "");
		parameters.put(printIdKey, printId);

		// 通信実行
		final JsonRequestExecutor executor = new JsonRequestExecutor();
		final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, getString(R.string.S4101));
		progressDialog.show();
		// Sent as POST with the 30 s timeout; both callbacks dismiss the progress dialog first.
		executor.url(requestUrl).data(parameters)
				.listener(new JsonResponseListener() {
					@Override
					public void onResponse(final JSONObject response) {
						progressDialog.dismiss();
						LOGGER.i("get re_order thumbnail url response", response);
						// アプリ独自のエラー判定
						AsunaroResultNode resultNode = AsunaroResultNode.of(getApplicationContext(), response);
						// An HTTP success that the app's result node marks as failed is reported
						// as E011401, without finishing the screen.
						if (!resultNode.isSuccess()) {
							handleError(R.string.ErrMsg, new AppException(ErrorCode.E011401), false);
							return;
						}

						// サムネイルのURLを取得するために結果をパース
						List<String> urlList = convertUrlResponse(printId, response);
						// Null (parse error or no matching book) and an empty list (no book list
						// node) both end as E011402; only a non-empty list reaches the subclass.
						if (CommonUtils.isNull(urlList) || urlList.size() == 0) {
							// サムネイルURLが取得できなかった
							handleError(R.string.ErrMsg, new AppException(ErrorCode.E011402), false);
						} else {
							successGetThumbnailUrl(urlList);
						}
					}

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						progressDialog.dismiss();
						// Network-level failures are wrapped with the VolleyError as cause and
						// reported as E011403.
						handleError(R.string.ErrMsg, new AppException(ErrorCode.E011403, volleyError), false);
					}
		}).post(TIMEOUT_MS);
	}

	/**
	 * サムネイルURLを取得する為にレスポンスをパース
	 *
	 * @param printId フォトブックID
	 * @param response サーバレスポンス
	 * @return URLリスト
	 */
	private List<String> convertUrlResponse(final String printId, final JSONObject response) {
		// The book list key is the same setting used as the node key in the request; the other
		// names come from response-specific settings.
		String printBook = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_print_book_list_node_key);
		String printBookNode = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_res_print_book_node_key);
		String printIdKey = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_res_print_id_key);
		String thumbnailList = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_thumbnail_list_node_key);
		String thumbnailNode = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_thumbnail_node_key);
		String pageKey = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_page_key);
		String urlKey = AppSettings.getString(getApplicationContext(),
				R.string.api_get_thumbnail_url_url_key);

		List<String> urlList = new ArrayList<>();

		// レスポンスにPrintBookListが存在するかチェック (無ければ空リストを返す。基本的にはありえない。)
		if (!JsonUtils.has(response, printBook)) return urlList;

		// Returns an empty list when the book list node is absent, null when no book matches or
		// the JSON is malformed, and otherwise one URL per thumbnail entry.
		try {
			// 該当するPrintIdのみを抜き出す。
			JSONObject printBookNodeObj = null;
			JSONArray printBookJSONArray = response.getJSONArray(printBook);
			List<JSONObject> printBookList = JsonUtils.asList(printBookJSONArray);
			// The first book whose id equals printId wins; later entries with the same id are
			// ignored.
			for (JSONObject jsonObject : printBookList) {
				JSONObject node = jsonObject.getJSONObject(printBookNode);
				if (printId.equals(node.getString(printIdKey))) {
					// 該当するため抜ける。
					printBookNodeObj = node;
					break;
				}
			}

			// 期待したデータは基本ありえないが、nullは返却
			if (CommonUtils.isNull(printBookNodeObj)) return null;

			// ThumbnailListからURLを抜き出す。
			List<JSONObject> thumbnailListArray = JsonUtils.asList(printBookNodeObj.getJSONArray(thumbnailList));
			// The array is sized by entry count and filled by each entry's page value, so entries
			// may arrive in any order: pages 1→"b", 0→"a" give the list ["a","b"].
			int maxPage = thumbnailListArray.size();
			String[] urls = new String[maxPage];
			for (JSONObject jsonObject : thumbnailListArray) {
				// ページ情報とURL情報をセットで配列にセット
				JSONObject thumbnailJson = jsonObject.getJSONObject(thumbnailNode);
				urls[thumbnailJson.getInt(pageKey)] = thumbnailJson.getString(urlKey);
			}
			// URLの抜き出しが完了したので、リストに設定しなおす。
			for (int i = 0; i < maxPage; i++) {
				urlList.add(urls[i]);
			}
		} catch (JSONException e) {
			// The parse error is reported here and null is returned, which getThumbnailUrl turns
			// into E011402.
			TRACKER.send(Report.exception(e));
			errFire(e);
			return null;
		}

		return urlList;
	}

	/**
	 * 詳細用のサムネイル画像を取得する。
	 *
	 * @param urlList サムネイルURL
	 * @param apiPath 画像保存先
	 * @param templateId テンプレートID
	 */
	protected final void getThumbnail(
			List<String> urlList, Uri apiPath, String templateId) {
		// まずは期待するファイル数を決定する。
		int maxPage = ((urlList.size() - 2) / 2) + 2;
		// The expected file count before this block is ((n − 2) / 2) + 2 with integer division: 10
		// URLs give 6 files, 11 URLs also give 6. Four-face photobooks and display panels expect
		// one file per URL instead.
		try {
			// 四方化フォトブックと展示品パネルについては対象範囲を絞らず取得
			if (MagSettings.ProductType.FOURFACE_PHOTOBOOK.getProductIds().contains(getTemplateData().getProductType())
					|| MagSettings.ProductType.DISPLAY_PANEL.getProductIds().contains(getTemplateData().getProductType())) {
				maxPage = urlList.size();
			}
		} catch (AppException e) {
			// getTemplateData fails when the template for mInfo is not stored locally; the error
			// finishes the screen and nothing is downloaded.
			handleError(R.string.ErrMsg, e, true);
			return;
		}

		// サムネイル用ディレクトリの判定と初期化
		if (checkThumbnailDirContents(apiPath, maxPage)) {
			// A directory that already holds exactly maxPage entries is reused without network; a
			// directory with any other count was deleted by the check, forcing a fresh download.
			successGetThumbnail(apiPath.getPath());
			return;
		}

		// The connectivity check comes after the cache check, so a complete cached directory works
		// offline.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			showInfoDialog(getString(R.string.NetworkErr));
			return;
		}

		final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, getString(R.string.S4102));
		progressDialog.show();
		// On success the task reports the names it could not fetch, which are then filled with a
		// placeholder.
		DownloadMagazineImagesTask task = new DownloadMagazineImagesTask(
				getApplicationContext(), templateId, urlList,
				new EventListener<List<String>>() {
					@Override
					public void onSuccess(List<String> result) {
						progressDialog.dismiss();
						compensatingMissingThumbnail(apiPath, result, templateId);
					}

					@Override
					public void onFailed(BaseAppException e) {
						progressDialog.dismiss();
						// A download failure shows no error; the subclass is asked to fetch the
						// URL list again.
						regetThumbnailUrl();
					}
			});
		// The target directory path is the only task argument.
		task.execute(apiPath.getPath());
	}

	/**
	 * テンプレートデータの確認
	 *
	 * @param templateId テンプレートID
	 * @return true:データあり
	 * @throws AppException 想定外のエラー
	 */
	protected final boolean checkTemplateData(String templateId) throws AppException {
		// Local DB lookup only; true when a template with this id is stored.
		TemplateData templateData = TemplateDao.getWritable(getApplicationContext()).getTemplateDataById(templateId);
		return !CommonUtils.isNull(templateData);
	}

	/**
	 * 製品情報データの確認
	 *
	 * @return true:データあり
	 * @throws AppException
	 */
	protected final boolean checkProductData() throws AppException {
		// True only when both products and royalties are non-null and non-empty; either list
		// missing gives false.
		PrintProductDao dao = PrintProductDao.getWritable(getApplicationContext());
		List<PrintProductData> products = dao.getAllProductData(true);
		List<Royalty> royalties = dao.getAllRoyaltyData(true);
		return !(CommonUtils.isNull(products) || CommonUtils.isNull(royalties)
				|| products.isEmpty() || royalties.isEmpty());
	}

	/**
	 * テンプレートデータを取得する。
	 *
	 * @param templateId テンプレートID
	 */
	protected final void getTemplateInfo(String templateId) {
		// Offline, only an info dialog appears and finishGetTemplateData is never called.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			showInfoDialog(getString(R.string.NetworkErr));
			return;
		}

		final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, getString(R.string.S4103));
		progressDialog.show();
		TemplateDao templateDao = TemplateDao.getWritable(getApplicationContext());
		templateDao.syncTemplateDataById(templateId, new NetworkEventListener<TemplateData>() {
			@Override
			public void onSuccessful(TemplateData templateData) {
				progressDialog.dismiss();
				// A successful sync that yields no template is E011411 and finishes the screen.
				if (CommonUtils.isNull(templateData)) {
					handleError(R.string.ErrMsg,
							new AppException(ErrorCode.E011411), true);
				} else {
					// 取得したテンプレートデータを保存
					final TemplateDao templateDao = TemplateDao.getWritable(getApplicationContext());
					try {
						// The template is stored before the subclass callback so that later local
						// lookups such as checkTemplateData and getTemplateData find it; a store
						// failure skips the callback.
						templateDao.storeTemplateData(templateData);
					} catch (AppException e) {
						handleError(R.string.ErrMsg, e, true);
						return;
					}
					finishGetTemplateData();
				}
			}

			@Override
			public void onFailed(BaseAppException e) {
				progressDialog.dismiss();
				handleError(R.string.ErrMsg, e, true);
			}

			@Override
			public void onFailed() {
				progressDialog.dismiss();
				// A failure with no exception is E011404, a Volley error is E011405; both finish
				// the screen.
				handleError(R.string.ErrMsg,
						new AppException(ErrorCode.E011404), true);
			}

			@Override
			public void onVolleyError() {
				progressDialog.dismiss();
				handleError(R.string.ErrMsg,
						new AppException(ErrorCode.E011405), true);
			}
		});
	}

	/**
	 * 欠けたサムネイル画像の補填とリオーダー画像の合成処理を開始.
	 *
	 * @param saveDirPath saveDirPath
	 * @param missingObfuscatedThumbs 欠けている難読化サムネイル画像名リスト
	 * @param templateId テンプレートID
	 */
	private void compensatingMissingThumbnail(final Uri saveDirPath,
            final List<String> missingObfuscatedThumbs, final String templateId) {
		// With nothing missing, synthesis starts at once and no extra progress dialog is shown.
		if (missingObfuscatedThumbs.isEmpty()) {
			// 不足画像なし
			execSynthesisReOrderImageTask(saveDirPath.getPath(), templateId);
			return;
		}

		// 一部画像を取得できなかったので失敗画像を補填する
		final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, getString(R.string.S4102));
		progressDialog.show();

		// 不足画像を補填
		new AsyncTask<String, Void, Integer>() {
			// Written on the worker thread when a save fails, then read in onPostExecute on the
			// main thread to pick the outcome.
			private BaseAppException mException = null;

			@Override
			protected Integer doInBackground(String... params) {
				// 補填画像(予め保存済み画像ファイル)を取得し、Bitmapに展開
				final Bitmap missingBmp = BitmapFactory.decodeResource(getResources(), R.drawable.thumbnail_not_found);

				// 不足画像を補填
				for (String obfuscatedName : missingObfuscatedThumbs) {
					// The placeholder bitmap is decoded once and written as JPEG under each
					// missing name inside the thumbnail directory, so the file count matches
					// again.
					File file = new File(saveDirPath.getPath(), obfuscatedName);
					try {
						ImageUtil.saveObfuscatedData(missingBmp, file, Bitmap.CompressFormat.JPEG);
					} catch (AppException e) {
						// 画像保存処理失敗
						mException = e;
						// The bitmap is recycled on the failure path too; the returned 0 is not
						// used by onPostExecute.
						ImageUtil.recycleBitmap(missingBmp);
						return 0;
					}
				}

				// リソース解放
				ImageUtil.recycleBitmap(missingBmp);
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				progressDialog.dismiss();

				// On a save failure the whole directory is deleted so the next getThumbnail sees
				// no cache and downloads again; the error does not finish the screen.
				if (!CommonUtils.isNull(mException)) {
					// ディレクトリを削除して再取得させる
					deleteDir(saveDirPath);
					handleError(R.string.ErrMsg, mException, false);
				} else {
					// リオーダー用画像合成処理開始
					execSynthesisReOrderImageTask(saveDirPath.getPath(), templateId);
				}
			}
		}.execute("");
	}

	/**
	 * リオーダー用画像合成処理
	 *
	 * @param saveDirPath 保存パス
	 * @param templateId テンプレートID
	 */
	private void execSynthesisReOrderImageTask(final String saveDirPath,
            final String templateId) {
		// The synthesis task also gets the display width; its result reaches the subclass only
		// through this listener.
		final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, getString(R.string.S4104));
		progressDialog.show();

		// リオーダー用画像合成処理開始
		new SaveReOrderImageTask(getApplicationContext(), templateId,
				AppUtil.getDisplayWidth(this),
				new EventListener<Void>() {
					@Override
					public void onSuccess(Void result) {
						// Passes the same directory path that getThumbnail passes when it reuses a
						// cached directory, so the subclass sees one callback either way.
						progressDialog.dismiss();
						// 成功
						successGetThumbnail(saveDirPath);
					}

					@Override
					public void onFailed(BaseAppException e) {
						progressDialog.dismiss();
						// A synthesis failure finishes the screen, unlike a placeholder save
						// failure.
						handleError(R.string.ErrMsg, e, true);
					}
				}).execute(saveDirPath);
	}

	/**
	 * おまかせ再注文をリクエストする。
	 *
	 * @param printId PrintId
	 * @param cart カート情報
	 */
	protected final void requestReOrder(final String printId, final Cart cart) {
		// Order type 1 is the standard re-order.
		requestReOrder(printId, cart, 1);
	}

	/**
	 * みんなのフォトブックの再注文をリクエストする。
	 *
	 * @param printId PrintId
	 * @param cart カート情報
	 */
	protected final void requestEveryoneOrder(final String printId, final Cart cart) {
		// Order type 2 is the everyone photobook re-order; both public entry points share one
		// implementation.
		requestReOrder(printId, cart, 2);
	}

	/**
	 * おまかせ再注文の実処理.
	 *
	 * @param printId PrintId
	 * @param cart カート情報
	 * @param orderType 注文種別：1：おまかせ再注文、2：みんなの再注文
	 */
	private void requestReOrder(final String printId, final Cart cart, final int orderType) {
		// Offline, only an info dialog appears and successRequestOrder is not called.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			showInfoDialog(getString(R.string.NetworkErr));
			return;
		}

		// URL構築
		String urlBase = AppSettings.getString(getApplicationContext(), R.string.root_uri_key);
		String apiName = AppSettings.getString(getApplicationContext(), R.string.api_request_reorder);
		String requestUrl = ServerUriFactory.getString(urlBase, apiName);

		// 送信データ構築
		Map<String, String> parameters = AppUtil.buildMagazineApiParameterMap(getApplicationContext());
		// Adds the original print id and the order type to the common API parameters.
		parameters.put(
				AppSettings.getString(getApplicationContext(), R.string.api_request_reorder_original_print_id_key),
				printId);
		parameters.put(
				AppSettings.getString(getApplicationContext(), R.string.api_request_reorder_order_type_key),
				String.valueOf(orderType));

		// 通信実行
		final JsonRequestExecutor executor = new JsonRequestExecutor();
		final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, getString(R.string.S4105));
		progressDialog.show();
		// Sent as GET, unlike the thumbnail URL request, with the same 30 s timeout.
		executor.url(requestUrl).data(parameters)
				.listener(new JsonResponseListener() {
					@Override
					public void onResponse(final JSONObject response) {
						progressDialog.dismiss();
						LOGGER.i("get re_order regist response", response);
						// アプリ独自のエラー判定
						AsunaroResultNode resultNode = AsunaroResultNode
								.of(getApplicationContext(), response);
						// A result node failure and a malformed body both report E011406 and leave
						// the screen open.
						if (!resultNode.isSuccess()) {
							handleError(R.string.ErrMsg,
									new AppException(ErrorCode.E011406), false);
							return;
						}

						// 再注文完了用にパース
						Cart resultCart;
						try {
							// The passed cart is updated in place and the same object reaches
							// successRequestOrder.
							resultCart = convertReOrderResponse(response, cart);
						} catch (IllegalArgumentException e) {
							handleError(R.string.ErrMsg,
									new AppException(ErrorCode.E011406, e), false);
							return;
						}
						successRequestOrder(resultCart);
					}

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						progressDialog.dismiss();
						// Network-level failures are wrapped with the VolleyError as cause and
						// reported as E011407.
						handleError(R.string.ErrMsg,
								new AppException(ErrorCode.E011407, volleyError), false);
					}
				}).get(TIMEOUT_MS);
	}

	/**
	 * 再注文する為にレスポンスをパース
	 *
	 * @param response サーバレスポンス
	 * @param reOrderCart 再注文Cart
	 * @return カート情報
	 */
	private Cart convertReOrderResponse(final JSONObject response, final Cart reOrderCart) {
		// The response's print id key is a different setting from the request's original print id
		// key; it holds the id of the new print book.
		String nodePrintIdKey = AppSettings.getString(getApplicationContext(),
				R.string.api_request_reorder_print_id_key);
		String nodeExpireKey = AppSettings.getString(getApplicationContext(),
				R.string.api_request_reorder_expire_cart_key);

		try {
			// getString and getLong throw when a key is absent, which ends in the catch below.
			String printId = response.getString(nodePrintIdKey);
			long expireSec = response.getLong(nodeExpireKey);

			// カートデータのexpireと更新日時設定
			Date modifyDate = new Date();
			// The expiry is given in seconds from now: 3600 becomes now + 3,600,000 ms. Upload and
			// modified dates share one Date instance.
			Date expireDate = new Date(System.currentTimeMillis() + (expireSec * 1000));

			reOrderCart.setPrintBookId(printId);
			reOrderCart.setUploadDate(modifyDate);
			reOrderCart.setModifiedDate(modifyDate);
			reOrderCart.setExpireDate(expireDate);

			return reOrderCart;
		} catch (JSONException e) {
			// A response missing the print id or expire key ends here with an unchecked exception.
			// The caller reports it through handleError.
			throw new IllegalArgumentException("illegal json.", e);
		}
	}

	/**
	 * カートデータ登録.
	 *
	 * @param cart カート情報
	 * @throws AppException DB関連エラー時
	 */
	protected final void insertCartData(Cart cart) throws AppException {
		// Writes the cart through the DAO; DB errors surface as AppException to the caller.
		CartDao.getWritable(getApplicationContext()).insert(cart);
	}

	/**
	 * サムネイルをカートディレクトリ配下にコピーする。
	 *
	 * @param srcDir コピー元
	 * @param cartId カートID
	 * @throws AppException 異常時：E011408=指定されたディレクトリが存在しない　E011409=ファイル操作エラー
	 */
	protected final void copyThumbnailToCart(Uri srcDir, final String cartId) throws AppException {
		// Only checks that the directory exists; a missing or non-directory path is E011408.
		if (!checkThumbnailDirContents(srcDir)) {
			throw new AppException(ErrorCode.E011408);
		}
		// Files are copied into the cart preview directory under names taken from their listing
		// index: three files become "0", "1" and "2". listFiles gives no guaranteed order, so the
		// name-to-page match follows whatever order it returns.
		File[] thumbList = new File(srcDir.getPath()).listFiles();
		Uri cartPath = OrderUtil.getCartPreviewDirPath(getApplicationContext(), cartId);
		try {
			Uri dist;
			for (int i = 0; i < thumbList.length; i++) {
				dist = Uri.withAppendedPath(cartPath, String.valueOf(i));
				FileUtils.copyFile(thumbList[i], new File(dist.getPath()));
			}
		} catch (IOException e) {
			// Any copy error is reported as E011409; files copied before the error stay in the
			// cart directory.
			throw new AppException(ErrorCode.E011409);
		}
	}

	/**
	 * カートへ遷移する。
	 */
	protected final void execCartActivity() {
		// Opens the cart screen without finishing this activity.
		startActivity(CartActivity.createIntent(getApplicationContext()));
	}

	/**
	 * フラグメントの表示切替.
	 *
	 * @param id 領域ID
	 * @param fragment フラグメントオブジェクト
	 * @param tag タグ
	 */
	protected final void replaceFragment(int id, Fragment fragment, String tag) {
		// The fragment is replaced without being added to the back stack, so back navigation
		// relies on back().
		getSupportFragmentManager()
				.beginTransaction()
				.replace(id, fragment, tag)
				.commit();
	}

	protected final EveryoneOrderKeySendFragment getEveryoneOrderKeySendFragment() {
		return EveryoneOrderKeySendFragment.newInstance();
	}

	protected final EveryoneOrderDetailFragment getEveryoneOrderDetailFragment(ReOrderInfo info) {
		return EveryoneOrderDetailFragment.newInstance(info);
	}

	protected final PageImagePreviewFragment getPageImagePreviewFragment(final String path,final boolean isSpread,
			final String title, final boolean isReOrder) {
		// The preview is built with fixed arguments 0 and 1.0f; only the path, spread flag, title
		// and re-order flag vary.
		return PageImagePreviewFragment.newInstance(path, 0, 1.0f, isSpread, title, isReOrder);
	}

	/**
	 * サイズ選択フラグメントを生成する.
	 *
	 * @param productList 商品データリスト
	 * @param selectedType 選択済み種別
	 * @return サイズ選択フラグメント
	 */
	protected final OrderSelectSizeFragment getOrderSizeSelectFragment(ArrayList<PrintProductData> productList,
			int selectedType) {
		// The list passed in decides which sizes are offered; the subclass narrows it by earlier
		// choices.
		return OrderSelectSizeFragment.newInstance(productList, selectedType);
	}

	/**
	 * 画質選択フラグメントを生成する.
	 *
	 * @param productList 商品データリスト
	 * @param selectedType 選択済み種別
	 * @return 画質選択フラグメント
	 */
	protected final OrderSelectQualityFragment getOrderQualitySelectFragment(ArrayList<PrintProductData> productList,
			int selectedType) {
		return OrderSelectQualityFragment.newInstance(productList, selectedType);
	}

	protected final OrderSelectPrintTypeFragment getOrderSelectPrintTypeFragment(ArrayList<PrintProductData> productList) {
		// Precondition: mTemplateData must be assigned by the subclass first, since init sets it
		// to null.
		return OrderSelectPrintTypeFragment.newInstance(mTemplateData.getProductType(), productList);
	}

	protected final ReOrderUploadFragment getReOrderUploadFragment(ReOrderInfo info, boolean isStartFromTheTop) {
		return ReOrderUploadFragment.newInstance(info, isStartFromTheTop);
	}

	protected final ReOrderCompleteFragment getReOrderCompleteFragment(String printId) {
		return ReOrderCompleteFragment.newInstance(printId);
	}

	protected final ReOrderListFragment getReOrderListFragment(List<ReOrderInfo> reOrders, MODE mode) {
		return ReOrderListFragment.newInstance(reOrders, mode);
	}

	protected final ReOrderDetailFragment getReOrderDetailFragment(ReOrderInfo reOrderInfo, MODE mode) {
		return ReOrderDetailFragment.newInstance(reOrderInfo, mode);
	}

	protected final ReOrderRoyaltyChangeFragment getReOrderRoyaltyChangeFragment(ReOrderInfo info) {
		return ReOrderRoyaltyChangeFragment.newInstance(info);
	}

	protected final EveryoneOrderKeyIssueFragment getEveryoneOrderKeyIssueFragment(ReOrderInfo info) {
		return EveryoneOrderKeyIssueFragment.newInstance(info);
	}

	/**
	 * 製品データの取得を行う。
	 *
	 * @param productId 製品ID
	 * @return 製品データ
	 * @throws AppException 異常時：E011410=該当製品データが取得できない。
	 */
	protected final PrintProductData getPrintProductData(String productId) throws AppException {
		PrintProductDao dao = PrintProductDao.getWritable(getApplicationContext());
		// A product id with no stored data is E011410, so callers never receive null.
		PrintProductData data = dao.getProductDataById(productId);
		if (CommonUtils.isNull(data)) {
			throw new AppException(ErrorCode.E011410);
		}
		return data;
	}

	/**
	 * テンプレート情報の取得を行う。
	 *
	 * @return テンプレート情報
	 * @throws AppException 異常時：E100201=テンプレートが存在しない
	 */
	protected final TemplateData getTemplateData() throws AppException {
		TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
		// Precondition: mInfo must be set; the template id is read from this shared static info,
		// not passed in.
		TemplateData data = dao.getTemplateDataById(mInfo.getTemplateId());
		if (CommonUtils.isNull(data)) {
			throw new AppException(ErrorCode.E100201);
		}
		return data;
	}

	/**
	 * サムネイル画像が格納されたディレクトリの中身を確認.
	 *
	 * @param thumbnailDir サムネイル画像が格納されたディレクトリ
	 * @param fileCount 期待するファイル数(ページ数)
	 * @return {@code true}:ディレクトリ内も正常、{@code false}:異状ありのため削除
	 */
	protected final boolean checkThumbnailDirContents(Uri thumbnailDir, int fileCount) {
		// まずディレクトリの存在チェック
		if (!checkThumbnailDirContents(thumbnailDir)) {
			return false;
		}

		// ファイルカウントチェック
		File[] files = new File(thumbnailDir.getPath()).listFiles();
		if (fileCount != files.length) {
			// 欠損があるため、サムネイルのディレクトリ自体を初期化
			deleteDir(thumbnailDir);
			return false;
		}

		return true;
	}

	/**
	 * サムネイル画像ディレクトリが存在する場合は中身を正常とみなす.
	 *
	 * @param thumbnailDir サムネイル画像が格納されたディレクトリ
	 * @return {@code true}:ディレクトリ存在、{@code false}:ディレクトリ無し or 異状ありのため削除
	 */
	protected final boolean checkThumbnailDirContents(Uri thumbnailDir) {
		// A null URI or a missing path is false with nothing deleted; a path that exists but is
		// not a directory is deleted and also gives false.
		if (CommonUtils.isNull(thumbnailDir)) {
			return false;
		}

		// フォルダ存在確認
		File dirFile = new File(thumbnailDir.getPath());
		if (!dirFile.exists()) {
			return false;
		}

		// ファイルではなくディレクトリであることを確認
		if (dirFile.isFile() || !dirFile.isDirectory()) {
			dirFile.delete();
			return false;
		}

		return true;
	}

	/**
	 * ディレクトリを削除する。
	 *
	 * @param dirUri ディレクトリパス
	 */
	protected final void deleteDir(Uri dirUri) {
		// A null URI is ignored; otherwise AppUtil removes the directory tree.
		if (CommonUtils.isNull(dirUri)) return;
		AppUtil.deleteDir(new File(dirUri.getPath()));
	}

	/**
	 * A single OK button with no action; the screen stays as it is.
	 */
	protected final void showInfoDialog(String content) {
		new MaterialDialog.Builder(this)
				.title(R.string.InfoDialogTitle)
				.content(content)
				.positiveText(R.string.OK)
				.show();
	}

	/**
	 * With isBackScreen true the Yes button finishes the activity; with false it only closes the
	 * dialog.
	 */
	protected final void showNetWorkErrDialog(final boolean isBackScreen) {
		new MaterialDialog.Builder(this)
				.title(R.string.InfoDialogTitle)
				.content(R.string.NetworkErr)
				.positiveText(R.string.Yes)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog,
										DialogAction dialogAction) {
						if (isBackScreen) {
							finish();
						}
					}
				})
				.show();
	}

	/**
	 * Shows the alert first, then sends an exception report to the tracker and to errFire;
	 * isFinished is handed to AppUtil.showAlertDialog.
	 */
	protected final void handleError(int messageId, BaseAppException e, boolean isFinished) {
		AppUtil.showAlertDialog(this, getString(messageId), e, isFinished);
		TRACKER.send(Report.exception(e));
		errFire(e);
	}

	@Override
	public final void onBackPressed() {
		back();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the re_order menu; every item except home leads to the guide dialog.
		getMenuInflater().inflate(R.menu.re_order, menu);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Home sends an analytics event and returns to the home screen without calling back();
		// both branches return false.
		if (item.getItemId() == android.R.id.home) {
			TRACKER.send(AnalyticsReport.event(
					Category.CATEGORY_RE_EVERYONE_ORDER,
					Action.BACK_TO_TOP,
					"\u30a2\u30af\u30b7\u30e7\u30f3\u30d0\u30fc"));
			AppUtil.backToHome(this);
			return false;
		}
		showInfoDialog(guide());
		return false;
	}

	@Override
	protected final void onResume() {
		// Final and only calls super, so subclasses cannot hook onResume.
		super.onResume();
	}
}
