/*
 * Runs the campaign template selection screen: it checks storage, the account and the passed
 * ClientContent, syncs campaign data in seven tracked stages, then shows the stored templates in a
 * grid. syncAll starts three chains together: template data, need-update data and billing (stage
 * 0), which branches into bulk template download (1) and cover thumbnails (2); font info (3) then
 * font download (4); material info (5) then material download (6). Each stage writes its state to
 * its mApiStatus field and any failure to its mSyncError field, then calls checkSyncResult, which
 * waits until no stage is RUNNING. Taps open, re-download or buy a template, and a billing result
 * triggers a billing resync and redisplay.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.SimpleSelectTemplateAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.FontDao;
import jp.co.lorvevio.android.magazine.dao.MaterialDao;
import jp.co.lorvevio.android.magazine.fragment.LayoutProcessSelectFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.download.DownloadFontTask;
import jp.co.lorvevio.android.magazine.task.download.DownloadMaterialImageTask;
import jp.co.lorvevio.android.magazine.task.download.DownloadThumbnailsTask;
import jp.co.lorvevio.android.magazine.task.worker.UrlBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ThumbnailCache;
import jp.co.lorvevio.android.magazine.vo.ClientContent;
import jp.co.lorvevio.android.magazine.vo.Font;
import jp.co.lorvevio.android.magazine.vo.Material;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * キャンペーンテンプレート選択画面
 */
public class CampaignSelectTemplateActivity extends SelectTemplateBaseActivity implements
		LayoutProcessSelectFragment.LayoutProcessSelectFragmentListener {

	/** クライアントコンテンツ */
	public static final String EXTRA_KEY_CLIENT_CONTENT = "extra_key_client_content";

	/** テンプレート商品リクエストコード */
	public static final int REQUEST_BILLING_TEMPLATE = 0;

	/** 素材：画像のディレクトリパス */
	protected static String sMaterialImageDirPath;

	/** 素材：サムネイルのディレクトリパス */
	protected static String sMaterialThumbDirPath;

	/** トラッカーインスタンス */
	private static final Tracker TRACKER;

	/** ロガーインスタンス */
	private static final Logger LOGGER;

	/** 準同期処理が一段目 */
	private MagSettings.ApiStatus mApiStatus0;

	/** 準同期処理が二段目 */
	private MagSettings.ApiStatus mApiStatus1;

	/** 準同期処理が三段目 */
	private MagSettings.ApiStatus mApiStatus2;

	/** 準同期処理が四段目 */
	private MagSettings.ApiStatus mApiStatus3;

	/** 準同期処理が五段目 */
	private MagSettings.ApiStatus mApiStatus4;

	/** 準同期処理が六段目 */
	private MagSettings.ApiStatus mApiStatus5;

	/** 準同期処理が七段目 */
	private MagSettings.ApiStatus mApiStatus6;

	/** 準同期処理エラー */
	private BaseAppException mSyncError0;

	/** 準同期処理エラー */
	private BaseAppException mSyncError1;

	/** 準同期処理エラー */
	private BaseAppException mSyncError2;

	/** 準同期処理エラー */
	private BaseAppException mSyncError3;

	/** 準同期処理エラー */
	private BaseAppException mSyncError4;

	/** 準同期処理エラー */
	private BaseAppException mSyncError5;

	/** 準同期処理エラー */
	private BaseAppException mSyncError6;

	/** 全テンプレートデータ */
	private List<TemplateData> mAllTemplate;

	/** レイアウト処理選択フラグメント */
	private DialogFragment mLayoutProcessSelectFragment;

	/**
	 * 静的初期化処理
	 */
	static {
		// getInstance is called first and its return value is dropped, so the application
		// singleton exists before the default tracker is read from it.
		AsunaroApplication.getInstance();
		TRACKER = AsunaroApplication.getDefaultTracker();
		LOGGER = Logger.getLogger(CampaignSelectTemplateActivity.class, false);
	}

	/**
	 * Intent作成処理
	 *
	 * @param from            コンストラクタ呼び出し元
	 * @param action          アクション
	 * @param clientContent   クライアントコンテンツ
	 * @return Intent Intent
	 */
	public static Intent createIntent(Context from, String action, ClientContent clientContent) {
		// The ClientContent travels as a Serializable extra, and onCreate reads it back under the
		// same key. The action string is kept so that fromCampaign can later decide whether
		// leaving this screen goes to TopActivity.
		Intent intent = new Intent(from, CampaignSelectTemplateActivity.class);
		intent.putExtra(EXTRA_KEY_CLIENT_CONTENT, clientContent);
		intent.setAction(action);
		return intent;
	}

	/**
	 * OnCreate
	 *
	 * @param savedInstanceState 保存情報
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The checks run in a fixed order: storage, then account, then client content. Each
		// failing check returns before any sync starts, and before the static directory paths that
		// the download and delete helpers depend on are set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.campaign_select_template);
		// ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// 外部ストレージ書き込み可能check
		if (DeviceUtils.isExternalStorageWriteable() == false) {
			handleError(R.string.S3301, new AppException(ErrorCode.E015201), true);
			return;
		}
		// アカウントを持つかどうかcheck処理
		if (hasAccount() == false) {
			// アカウント無しダイアログ表示
			showNoAccountDialog();
			return;
		}
		// クライアントコンテンツチェック
		mClientContent = (ClientContent) this.getIntent().getSerializableExtra(EXTRA_KEY_CLIENT_CONTENT);
		// A missing extra leaves mClientContent null. Nearly every later step reads client and
		// content ids from it, so the screen stops here with an error.
		if (CommonUtils.isNull(mClientContent)) {
			handleError(R.string.ErrMsg, new AppException(ErrorCode.E015202), true);
			return;
		}
		// 素材：画像
		sMaterialImageDirPath = AppUtil.getSaveMaterialOriginalDirPath(getApplicationContext()).getPath();
		// 素材：サムネイル
		sMaterialThumbDirPath = AppUtil.getSaveMaterialThumbnailDirPath(getApplicationContext()).getPath();
		// ヘッダー表示
		showHeader();
		// 同期処理
		if (NetworkUtils.isConnected(getApplicationContext())) {
			// Offline, no stage runs and no progress is shown; the grid is built only from what
			// the database already holds.
			syncAll();
		} else {
			// ネットワークがつながらないためDB情報のみ表示
			showDisplay();
		}
	}

	/**
	 * ヘッダー表示処理
	 */
	private void showHeader() {
		// The banner is hidden when there is no image URL. Otherwise the image loads
		// asynchronously over a placeholder, and a tap opens the promotion URL only when one is
		// set.
		ImageView banner = (ImageView) findViewById(R.id.campaign_select_template_banner);
		if (CommonUtils.isEmpty(mClientContent.getBannerImgUrl())) {
			banner.setVisibility(View.GONE);
			return;
		}
		banner.setVisibility(View.VISIBLE);
		// The placeholder bitmap is decoded on every call and handed to the loader, which shows it
		// until the remote image arrives.
		Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.product_type_holder);
		UrlBitmapWorkerTask.loadBitmapAsync(getApplicationContext(), mClientContent.getBannerImgUrl(), banner,
				placeholder, null);
		// With an empty promotion URL no click listener is set, so the banner is just an image.
		if (CommonUtils.isEmpty(mClientContent.getPromotionUrl()) == false) {
			banner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL is read from mClientContent at tap time rather than captured when
					// the listener is set.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mClientContent.getPromotionUrl()));
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * 全データ同期処理
	 */
	private void syncAll() {
		// ＡＰＩステータスの情報を初期化
		mApiStatus0 = MagSettings.ApiStatus.UN_EXECUTE;
		// Every stage starts as UN_EXECUTE. checkSyncResult only waits on RUNNING, so a stage that
		// has not been reached yet does not hold back the final check.
		mApiStatus1 = MagSettings.ApiStatus.UN_EXECUTE;
		mApiStatus2 = MagSettings.ApiStatus.UN_EXECUTE;
		mApiStatus3 = MagSettings.ApiStatus.UN_EXECUTE;
		mApiStatus4 = MagSettings.ApiStatus.UN_EXECUTE;
		mApiStatus5 = MagSettings.ApiStatus.UN_EXECUTE;
		mApiStatus6 = MagSettings.ApiStatus.UN_EXECUTE;
		// The three chains are started one after another on this thread. Each chain marks its own
		// first stage RUNNING before its first callback can fire. The progress shown here is
		// dismissed only by checkSyncResult.
		LOGGER.d("start all sync");
		// プログレス表示の開始
		showProgress(getString(R.string.S3342));
		// テンプレートデータ同期
		syncTemplateData();
		// フォントデータ同期
		syncFontData();
		// 素材データ同期
		syncMaterialData();
	}

	/**
	 * 同期処理段目０：テンプレートデータ同期処理
	 */
	private void syncTemplateData() {
		LOGGER.d("start syncTemplateData");
		// Stage 0 stays RUNNING across three API calls in sequence (all templates, need-update
		// templates, billing). Only the billing success marks it RESULT_SUCCESS; any step that
		// fails records the error and ends the chain.
		mApiStatus0 = MagSettings.ApiStatus.RUNNING;
		// ネットワークチェック
		if (NetworkUtils.isConnected(getApplicationContext()) == false) {
			LOGGER.d("failed syncTemplateData");
			mApiStatus0 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError0 = new AppException(ErrorCode.E015203);
			checkSyncResult();
			return;
		}
		// API通信
		syncAllTemplateData(new EventListener<Void>() {
			@Override
			public void onSuccess(Void entity) {
				LOGGER.d("success syncTemplateData");
				// A success here moves on to the need-update sync. Stage 0 is still RUNNING at
				// this point, so other stages that finish now will not end the sync early.
				syncNeedUpdateTemplateData();
			}

			@Override
			public void onFailed(BaseAppException e) {
				LOGGER.d("failed syncTemplateData");
				mApiStatus0 = MagSettings.ApiStatus.RESULT_ERROR;
				mSyncError0 = e;
				checkSyncResult();
			}
		});
	}

	/**
	 * 同期処理段目０：要更新テンプレートデータ同期処理
	 */
	private void syncNeedUpdateTemplateData() {
		LOGGER.d("start syncNeedUpdateTemplateData");
		// ネットワークチェック
		if (NetworkUtils.isConnected(getApplicationContext()) == false) {
			LOGGER.d("failed syncNeedUpdateTemplateData");
			mApiStatus0 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError0 = new AppException(ErrorCode.E015204);
			checkSyncResult();
			return;
		}
		// API通信
		syncNeedUpdateTemplateData(new EventListener<Void>() {
			@Override
			public void onSuccess(Void entity) {
				LOGGER.d("success syncNeedUpdateTemplateData");
				// Both calls start from this callback: billing finishes stage 0 and then leads to
				// stage 1, while the cover check starts stage 2 at the same time.
				syncBillingData();
				checkTemplateCover();
			}

			@Override
			public void onFailed(BaseAppException e) {
				LOGGER.d("failed syncNeedUpdateTemplateData");
				mApiStatus0 = MagSettings.ApiStatus.RESULT_ERROR;
				mSyncError0 = e;
				checkSyncResult();
			}
		});
	}

	/**
	 * 同期処理段目０：課金情報同期処理
	 */
	private void syncBillingData() {
		LOGGER.d("start syncBillingData");
		// ネットワークチェック
		if (NetworkUtils.isConnected(getApplicationContext()) == false) {
			LOGGER.d("failed syncBillingData");
			mApiStatus0 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError0 = new AppException(ErrorCode.E015205);
			checkSyncResult();
			return;
		}
		// API通信
		syncBillingData(new EventListener<Void>() {
			@Override
			public void onSuccess(Void entity) {
				LOGGER.d("success syncBillingData");
				// Stage 0 becomes RESULT_SUCCESS and downloadTemplateData immediately sets stage 1
				// to RUNNING, with no checkSyncResult call in between. That way the result check
				// never sees both stages idle during the hand-over.
				mApiStatus0 = MagSettings.ApiStatus.RESULT_SUCCESS;
				// 課金情報を更新した、テンプレートの一括ダウンロード処理を開始
				downloadTemplateData();
			}

			@Override
			public void onFailed(BaseAppException e) {
				LOGGER.d("failed syncBillingData");
				mApiStatus0 = MagSettings.ApiStatus.RESULT_ERROR;
				mSyncError0 = e;
				checkSyncResult();
			}
		});
	}

	/**
	 * 同期処理段目１：テンプレートの一括ダウンロード処理
	 */
	private void downloadTemplateData() {
		LOGGER.d("start downloadTemplateData");
		mApiStatus1 = MagSettings.ApiStatus.RUNNING;
		// 一括ダウンロードか判定
		if (mClientContent.isBulkDownloadCampaign() == false) {
			// A campaign that is not a bulk-download campaign skips the template download entirely
			// and counts stage 1 as a success.
			LOGGER.d("not downloadTemplateData");
			mApiStatus1 = MagSettings.ApiStatus.RESULT_SUCCESS;
			checkSyncResult();
			return;
		}
		// ネットワークチェック
		if (NetworkUtils.isConnected(getApplicationContext()) == false) {
			LOGGER.d("failed downloadTemplateData");
			mApiStatus1 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError1 = new AppException(ErrorCode.E015206);
			checkSyncResult();
			return;
		}
		// DBからダウンロド対象のテンプレートデータを取得
		List<TemplateData> dlTarget;
		try {
			// A database error ends stage 1 and keeps the original exception for handleApiError.
			dlTarget = getDLTargetTemplate();
		} catch (AppException l_apex) {
			LOGGER.d("failed downloadTemplateData");
			mApiStatus1 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError1 = l_apex;
			checkSyncResult();
			return;
		}
		// テンプレートの一括ダウンロード処理
		downloadTemplates(dlTarget, new EventListener<Void>() {
			@Override
			public void onSuccess(Void entity) {
				LOGGER.d("success downloadTemplateData");
				mApiStatus1 = MagSettings.ApiStatus.RESULT_SUCCESS;
				checkSyncResult();
			}

			@Override
			public void onFailed(BaseAppException e) {
				LOGGER.d("failed downloadTemplateData");
				mApiStatus1 = MagSettings.ApiStatus.RESULT_ERROR;
				mSyncError1 = e;
				checkSyncResult();
			}
		});
	}

	/**
	 * 同期処理段目２：テンプレートサムネイル取得処理
	 */
	private void checkTemplateCover() {
		LOGGER.d("start checkTemplateCover");
		mApiStatus2 = MagSettings.ApiStatus.RUNNING;

		// Here the templates are read with false as the second argument, while the download and
		// display paths pass true.
		List<TemplateData> templates = null;
		try {
			// サムネイル用のテンプレート情報を取得
			templates = getAllTemplatesFromDB(null, false);
		} catch (AppException e) {
			LOGGER.d("failed checkTemplateCover");
			mApiStatus2 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError2 = e;
			checkSyncResult();
			return;
		}
		// サムネイルが無いテンプレートリストの取得
		checkLackedTemplateCover(templates, new EventListener<List<String>>() {
			// The result is the list of template ids whose cover is missing, and it is passed on
			// to the thumbnail sync.
			@Override
			public void onSuccess(List<String> targets) {
				LOGGER.d("success checkTemplateCover");
				syncTemplateCovers(targets);
			}

			@Override
			public void onFailed(BaseAppException e) {
				// サムネイル取得処理は実行しない
				LOGGER.d("skip syncTemplateCovers");
				// A failed lack-check is treated as success. Missing covers alone never show an
				// error; the thumbnail fetch is just skipped.
				mApiStatus2 = MagSettings.ApiStatus.RESULT_SUCCESS;
				checkSyncResult();
			}
		});
	}

	/**
	 * 同期処理段目２：テンプレートサムネイル同期処理
	 *
	 * @param targets ダウンロード対象のテンプレートリスト
	 */
	private void syncTemplateCovers(final List<String> targets) {
		LOGGER.d("start syncTemplateCovers");
		// ネットワークチェック
		if (NetworkUtils.isConnected(getApplicationContext()) == false) {
			LOGGER.d("failed syncTemplateCovers");
			mApiStatus2 = MagSettings.ApiStatus.RESULT_ERROR;
			// The no-network case at this point is still recorded as an error for stage 2, unlike
			// a failed lack-check.
			mSyncError2 = new AppException(ErrorCode.E015207);
			checkSyncResult();
			return;
		}
		// API通信
		syncTemplateCovers(targets, new EventListener<Void>() {
			@Override
			public void onSuccess(Void entity) {
				LOGGER.d("success syncTemplateCovers");
				mApiStatus2 = MagSettings.ApiStatus.RESULT_SUCCESS;
				checkSyncResult();
			}

			@Override
			public void onFailed(BaseAppException e) {
				LOGGER.d("failed syncTemplateCovers");
				mApiStatus2 = MagSettings.ApiStatus.RESULT_ERROR;
				mSyncError2 = e;
				checkSyncResult();
			}
		});
	}

	/**
	 * 同期処理段目３：フォントデータ同期処理
	 */
	private void syncFontData() {
		LOGGER.d("start syncFontData");
		mApiStatus3 = MagSettings.ApiStatus.RUNNING;
		// ネットワークチェック
		if (NetworkUtils.isConnected(getApplicationContext()) == false) {
			LOGGER.d("failed syncFontData");
			mApiStatus3 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError3 = new AppException(ErrorCode.E015208);
			checkSyncResult();
			return;
		}
		// API通信
		FontDao writableFontDao = FontDao.getWritable(getApplicationContext());
		// The font listener has three failure callbacks. A plain failure maps to E015209, a
		// network library error to E015210, and a BaseAppException is kept as it is. In every case
		// stage 3 ends with RESULT_ERROR.
		writableFontDao.syncFontInfo(mClientContent.getClientId(), mClientContent.getContentId(),
				new NetworkEventListener<Void>() {
					@Override
					public void onSuccessful(Void entity) {
						LOGGER.d("success syncFontData");
						// Stage 3 is closed before stage 4 starts, but downloadFontData sets stage
						// 4 to RUNNING right away, so there is no idle gap.
						mApiStatus3 = MagSettings.ApiStatus.RESULT_SUCCESS;
						// フォントの一括ダウンロードへ
						downloadFontData();
					}

					@Override
					public void onFailed() {
						LOGGER.d("failed syncFontData");
						mApiStatus3 = MagSettings.ApiStatus.RESULT_ERROR;
						mSyncError3 = new AppException(ErrorCode.E015209);
						checkSyncResult();
					}

					@Override
					public void onFailed(BaseAppException e) {
						LOGGER.d("failed syncFontData");
						mApiStatus3 = MagSettings.ApiStatus.RESULT_ERROR;
						mSyncError3 = e;
						checkSyncResult();
					}

					@Override
					public void onVolleyError() {
						LOGGER.d("failed syncFontData");
						mApiStatus3 = MagSettings.ApiStatus.RESULT_ERROR;
						mSyncError3 = new AppException(ErrorCode.E015210);
						checkSyncResult();
					}
				});
	}

	/**
	 * 同期処理段目４：フォントの一括ダウンロード処理
	 */
	private void downloadFontData() {
		LOGGER.d("start downloadFontData");
		mApiStatus4 = MagSettings.ApiStatus.RUNNING;
		// 一括ダウンロードか判定
		if (mClientContent.isBulkDownloadCampaign() == false) {
			// A campaign that is not a bulk-download campaign marks stage 4 as a success without
			// checking any font files.
			LOGGER.d("not downloadFontData");
			mApiStatus4 = MagSettings.ApiStatus.RESULT_SUCCESS;
			checkSyncResult();
			return;
		}
		// ネットワークチェック
		if (NetworkUtils.isConnected(getApplicationContext()) == false) {
			LOGGER.d("failed downloadFontData");
			mApiStatus4 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError4 = new AppException(ErrorCode.E015211);
			checkSyncResult();
			return;
		}
		// DBからダウンロド対象のフォントを取得
		final List<Font> fonts;
		try {
			// Unlike the template stage, a database error here is replaced by its own code,
			// E015212, and the caught exception is dropped.
			fonts = getDLTargetFonts();
		} catch (AppException l_apex) {
			LOGGER.d("failed downloadFontData");
			mApiStatus4 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError4 = new AppException(ErrorCode.E015212);
			checkSyncResult();
			return;
		}
		// ダウンロード対象が無い場合は成功
		if (fonts.isEmpty()) {
			// An empty target list needs no delete and no download, so stage 4 succeeds at once.
			LOGGER.d("success downloadFontData");
			mApiStatus4 = MagSettings.ApiStatus.RESULT_SUCCESS;
			checkSyncResult();
			return;
		}
		// 再ダウンロード前に処理対象を削除
		deleteFonts(fonts);
		// ダウンロード実行
		new DownloadFontTask(getApplicationContext(), new EventListener<List<Font>>() {
			// By the time this runs, deleteFonts has already removed the thumbnails and font files
			// of every target, so each one is fetched fresh. On success the records are saved, and
			// then the thumbnails are fetched into the font thumbnail directory.
			@Override
			public void onSuccess(List<Font> entities) {
				// The thumbnail list is built from the original fonts targets, not from the
				// returned entities.
				FontDao writableFontDao = FontDao.getWritable(getApplicationContext());
				try {
					// 保存
					writableFontDao.saveReDownloadedList(entities);
				} catch (AppException l_apex) {
					// A failed save is reported and passed to errFire, but the flow still goes on
					// to the thumbnail download. Only that download's result decides stage 4.
					TRACKER.send(Report.exception(l_apex));
					errFire(l_apex);
				}

				// サムネイル取得処理へ
				new DownloadThumbnailsTask(getThumbnailDLList(fonts), new EventListener<Void>() {
					@Override
					public void onSuccess(Void entity) {
						LOGGER.d("success downloadFontData");
						mApiStatus4 = MagSettings.ApiStatus.RESULT_SUCCESS;
						checkSyncResult();
					}

					@Override
					public void onFailed(BaseAppException e) {
						LOGGER.d("failed downloadFontData");
						mApiStatus4 = MagSettings.ApiStatus.RESULT_ERROR;
						mSyncError4 = e;
						checkSyncResult();
					}
				}).execute(AppUtil.getFontThumbnailDirPath(getApplicationContext()).getPath());
			}

			@Override
			public void onFailed(BaseAppException e) {
				LOGGER.d("failed downloadFontData");
				mApiStatus4 = MagSettings.ApiStatus.RESULT_ERROR;
				mSyncError4 = e;
				checkSyncResult();
			}
		}).execute(fonts);
	}

	/**
	 * 同期処理段目５：素材同期処理
	 */
	private void syncMaterialData() {
		LOGGER.d("start syncMaterialData");
		// This is the only stage of the material chain that is set RUNNING from syncAll. Stage 6
		// is set RUNNING only after the info sync succeeds.
		mApiStatus5 = MagSettings.ApiStatus.RUNNING;
		// ネットワークチェック
		if (NetworkUtils.isConnected(getApplicationContext()) == false) {
			LOGGER.d("failed syncMaterialData");
			mApiStatus5 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError5 = new AppException(ErrorCode.E015213);
			checkSyncResult();
			return;
		}
		// API通信
		MaterialDao writableMaterialDao = MaterialDao.getWritable(getApplicationContext());
		// The list of ids given to onSuccessful is not used; downloadMaterialData reads its
		// targets back from the database instead. The three failure callbacks map to errors the
		// same way as in the font sync.
		writableMaterialDao.syncMaterialInfo(mClientContent.getClientId(), mClientContent.getContentId(),
				new NetworkEventListener<List<Integer>>() {
					@Override
					public void onSuccessful(List<Integer> entity) {
						LOGGER.d("success syncMaterialData");
						mApiStatus5 = MagSettings.ApiStatus.RESULT_SUCCESS;
						downloadMaterialData();
					}

					@Override
					public void onFailed() {
						LOGGER.d("failed syncMaterialData");
						mApiStatus5 = MagSettings.ApiStatus.RESULT_ERROR;
						mSyncError5 = new AppException(ErrorCode.E015214);
						checkSyncResult();
					}

					@Override
					public void onFailed(BaseAppException e) {
						LOGGER.d("failed syncMaterialData");
						mApiStatus5 = MagSettings.ApiStatus.RESULT_ERROR;
						mSyncError5 = e;
						checkSyncResult();
					}

					@Override
					public void onVolleyError() {
						LOGGER.d("failed syncMaterialData");
						mApiStatus5 = MagSettings.ApiStatus.RESULT_ERROR;
						mSyncError5 = new AppException(ErrorCode.E015215);
						checkSyncResult();
					}
				});
	}

	/**
	 * 同期処理段目６：素材の一括ダウンロード処理
	 */
	private void downloadMaterialData() {
		LOGGER.d("start downloadMaterialData");
		mApiStatus6 = MagSettings.ApiStatus.RUNNING;
		// 一括ダウンロードか判定
		if (mClientContent.isBulkDownloadCampaign() == false) {
			// A campaign that is not a bulk-download campaign skips both material passes and
			// counts stage 6 as a success.
			LOGGER.d("not downloadMaterialData");
			mApiStatus6 = MagSettings.ApiStatus.RESULT_SUCCESS;
			checkSyncResult();
			return;
		}
		// ネットワークチェック
		if (NetworkUtils.isConnected(getApplicationContext()) == false) {
			LOGGER.d("failed downloadMaterialData");
			mApiStatus6 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError6 = new AppException(ErrorCode.E015216);
			checkSyncResult();
			return;
		}
		// DBからダウンロド対象の素材を取得
		final List<Material> materials;
		try {
			// As in the font stage, a database error is replaced by its own code, E015217.
			materials = getDLTargetMaterials();
		} catch (AppException l_apex) {
			LOGGER.d("failed downloadMaterialData");
			mApiStatus6 = MagSettings.ApiStatus.RESULT_ERROR;
			mSyncError6 = new AppException(ErrorCode.E015217);
			checkSyncResult();
			return;
		}

		// ダウンロード対象が無い場合は成功
		if (materials.isEmpty()) {
			// With nothing to fetch, no files are deleted and stage 6 succeeds at once.
			LOGGER.d("success downloadMaterialData");
			mApiStatus6 = MagSettings.ApiStatus.RESULT_SUCCESS;
			checkSyncResult();
			return;
		}
		// 再ダウンロード対象の素材サムネイルを削除
		deleteMaterialThumbnails(materials);
		// 再ダウンロード対象の素材画像を削除
		deleteMaterialImages(materials);
		// 素材画像ダウンロード後の処理
		DownloadMaterialImageTask.DownloadMaterialThumbnailListener listener =
				new DownloadMaterialImageTask.DownloadMaterialThumbnailListener() {
			// This is the first pass, with the flag false, which writes into the image directory.
			// After the records are saved, a second pass with the flag true fetches the same
			// materials list into the thumbnail directory. Only the second pass decides stage 6.
			@Override
			public void onSuccess(List<Material> entities, List<Material> sdCardMaterials) {
				// DBだけ更新
				MaterialDao writableMaterialDao = MaterialDao.getWritable(getApplicationContext());
				try {
					writableMaterialDao.saveReDownloadedList(entities);
				} catch (AppException l_apex) {
					// A failed save is reported but does not stop the thumbnail pass.
					TRACKER.send(Report.exception(l_apex));
					errFire(l_apex);
				}
				// サムネイル取得処理へ
				new DownloadMaterialImageTask(true, materials, new DownloadMaterialImageTask.DownloadMaterialThumbnailListener() {
					@Override
					public void onSuccess(List<Material> materials, List<Material> sdCardMaterials) {
						LOGGER.d("success downloadMaterialData");
						mApiStatus6 = MagSettings.ApiStatus.RESULT_SUCCESS;
						checkSyncResult();
					}

					@Override
					public void onFailed(BaseAppException e) {
						LOGGER.d("failed downloadMaterialData");
						mApiStatus6 = MagSettings.ApiStatus.RESULT_ERROR;
						mSyncError6 = e;
						checkSyncResult();
					}
				}).execute(sMaterialThumbDirPath);
			}

			@Override
			public void onFailed(BaseAppException e) {
				LOGGER.d("failed downloadMaterialData");
				mApiStatus6 = MagSettings.ApiStatus.RESULT_ERROR;
				mSyncError6 = e;
				checkSyncResult();
			}
		};
		// 素材画像の一括ダウンロード処理
		new DownloadMaterialImageTask(false, materials, listener).execute(sMaterialImageDirPath);
	}

	/**
	 * 全処理結果の確認処理
	 */
	private void checkSyncResult() {
		// This is called after every stage ends, from the callbacks of all three chains. It does
		// nothing while any stage is RUNNING; the last stage to finish triggers the dismissal and
		// the display.
		LOGGER.d("start checkSyncResult");
		// 全処理が実行中で無いかCheck
		if (mApiStatus0 == MagSettings.ApiStatus.RUNNING || mApiStatus1 == MagSettings.ApiStatus.RUNNING
				|| mApiStatus2 == MagSettings.ApiStatus.RUNNING || mApiStatus3 == MagSettings.ApiStatus.RUNNING
				|| mApiStatus4 == MagSettings.ApiStatus.RUNNING || mApiStatus5 == MagSettings.ApiStatus.RUNNING
				|| mApiStatus6 == MagSettings.ApiStatus.RUNNING) {
			// If stage 2 is done, for example, while stage 4 is still downloading, the check
			// returns here and the progress stays on screen.
			LOGGER.d("checkSyncResult: RUNNING");
			return;
		}
		// プログレス表示の終了
		dismissProgress();
		// キャンセルやエラーの状態チェック
		if (mApiStatus0 == MagSettings.ApiStatus.RESULT_ERROR || mApiStatus1 == MagSettings.ApiStatus.RESULT_ERROR
				|| mApiStatus2 == MagSettings.ApiStatus.RESULT_ERROR || mApiStatus3 == MagSettings.ApiStatus.RESULT_ERROR
				|| mApiStatus4 == MagSettings.ApiStatus.RESULT_ERROR || mApiStatus5 == MagSettings.ApiStatus.RESULT_ERROR
				|| mApiStatus6 == MagSettings.ApiStatus.RESULT_ERROR) {
			// Any single failed stage shows the errors and still shows what the database holds, so
			// a partial sync still fills the grid.
			LOGGER.d("checkSyncResult: RESULT_ERROR");
			// エラー
			handleApiError();
			// データ表示
			showDisplay();
			return;
		}
		// 成功状態チェック
		if (mApiStatus0 == MagSettings.ApiStatus.RESULT_SUCCESS && mApiStatus1 == MagSettings.ApiStatus.RESULT_SUCCESS
				&& mApiStatus2 == MagSettings.ApiStatus.RESULT_SUCCESS
				&& mApiStatus3 == MagSettings.ApiStatus.RESULT_SUCCESS
				&& mApiStatus4 == MagSettings.ApiStatus.RESULT_SUCCESS
				&& mApiStatus5 == MagSettings.ApiStatus.RESULT_SUCCESS
				&& mApiStatus6 == MagSettings.ApiStatus.RESULT_SUCCESS) {
			// The grid is shown here only when all seven stages succeeded. If none failed but some
			// stage is still UN_EXECUTE, neither branch runs and only the progress is dismissed.
			LOGGER.d("checkSyncResult: RESULT_SUCCESS");
			// DataBaseを読み込んでデータ表示
			showDisplay();
			return;
		}
	}

	/**
	 * API通信エラーハンドリング処理
	 */
	private void handleApiError() {
		// Each non-null error gets its own handleError call, so two failed stages lead to two
		// reports.
		if (CommonUtils.isNull(mSyncError0) == false) {
			handleError(R.string.ErrMsg, mSyncError0, false);
		}
		if (CommonUtils.isNull(mSyncError1) == false) {
			handleError(R.string.ErrMsg, mSyncError1, false);
		}
		if (CommonUtils.isNull(mSyncError2) == false) {
			handleError(R.string.ErrMsg, mSyncError2, false);
		}
		if (CommonUtils.isNull(mSyncError3) == false) {
			handleError(R.string.ErrMsg, mSyncError3, false);
		}
		if (CommonUtils.isNull(mSyncError4) == false) {
			handleError(R.string.ErrMsg, mSyncError4, false);
		}
		if (CommonUtils.isNull(mSyncError5) == false) {
			handleError(R.string.ErrMsg, mSyncError5, false);
		}
		if (CommonUtils.isNull(mSyncError6) == false) {
			handleError(R.string.ErrMsg, mSyncError6, false);
		}
		// syncAll resets the status fields but not these error fields. Clearing them here keeps an
		// old error from being shown again after a later sync.
		mSyncError0 = null;
		mSyncError1 = null;
		mSyncError2 = null;
		mSyncError3 = null;
		mSyncError4 = null;
		mSyncError5 = null;
		mSyncError6 = null;
	}

	/**
	 * テンプレートデータ表示処理
	 */
	private void showDisplay() {
		// The task's success callback reads mAllTemplate, which getTemplateDataFromDB fills, and
		// builds the grid from it. A database error sends the user to the top screen.
		SelectTemplateBaseActivity.GetDBTemplateDataTask task = new SelectTemplateBaseActivity.GetDBTemplateDataTask(new EventListener<Void>() {
			@Override
			public void onSuccess(Void entity) {
				// A null or empty list shows a dialog that cannot be cancelled and whose only
				// button finishes the screen. Because finish is overridden, that goes to
				// TopActivity when the screen was opened with the campaign action.
				if (CommonUtils.isNull(mAllTemplate) || mAllTemplate.isEmpty()) {
					new MaterialDialog.Builder(CampaignSelectTemplateActivity.this)
							.title(R.string.InfoDialogTitle)
							.content(R.string.S5201)
							.positiveText(R.string.OK)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									finish();
								}
							}).cancelable(false).show();
					return;
				}
				// テンプレート内容表示
				SimpleSelectTemplateAdapter templateAdapter = new SimpleSelectTemplateAdapter(getApplicationContext(),
						0, mAllTemplate, new SimpleSelectTemplateAdapter.SimpleSelectTemplateAdapterListener() {
					@Override
					public void onClickTemplate(TemplateData templateData) {
						// A normal tap goes to the open, re-download or buy decision; a long tap
						// opens a ListDialog for that template.
						onSelectTemplate(templateData);
					}
					@Override
					public void onLongClickTemplate(TemplateData templateData) {
						new ListDialog(templateData).show();
					}
				});
				// The adapter is replaced on every showDisplay call, so a refresh after a template
				// is deleted or bought rebuilds the whole grid.
				GridView gridView = (GridView) findViewById(R.id.campaign_select_template_contents);
				gridView.setAdapter(templateAdapter);
			}
			@Override
			public void onFailed(BaseAppException e) {
				// An error loading templates from the database leaves this screen through
				// handleErrorToTop.
				handleErrorToTop(R.string.ErrMsg, e);
			}
		});
		task.execute();
	}

	/**
	 * テンプレート選択時処理
	 *
	 * @param templateData テンプレートデータ
	 */
	private void onSelectTemplate(TemplateData templateData) {
		// A template that already has its files is opened, or first offered for re-download when
		// it is flagged for one. A template without files is treated as not owned and is sent to
		// the billing screen.
		if (checkTemplateExist(templateData.getTemplateId())) {
			// テンプレートが存在する場合：ブラウズ画面へ
			if (templateData.isRequiredReDownload()) {
				// 再DL
				showConfirmReDownloadDialog(templateData, null);
			} else {
				startBrowseTemplate(templateData);
			}
		} else {
			// テンプレートが存在しない場合：
			// 未選択通常テンプレートの選択画面へ遷移
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_CAMPAIGN_SELECT_TEMPLATE,
					Action.MOVE_TO_BILLING_TEMPLATE, "テンプレートID：" + templateData.getTemplateId()));
			// The event goes to TRACKER and also to fire, which takes the template id under the
			// f_template_id label.
			fire(Category.CATEGORY_CAMPAIGN_SELECT_TEMPLATE, Action.MOVE_TO_BILLING_TEMPLATE,
					getString(R.string.f_template_id), templateData.getTemplateId());
			// The result of this request code comes back in onActivityResult, which resyncs
			// billing and redraws the grid.
			startBillingActivity(templateData, "action_usual_template",
					REQUEST_BILLING_TEMPLATE);
		}
	}

	/**
	 * テンプレートブラウズ画面開始処理
	 *
	 * @param template 選択したテンプレートデータ
	 */
	private void startBrowseTemplate(final TemplateData template) {
		// The event is sent before the 2L branch, so it is logged even when the layout choice
		// dialog appears instead of the browse screen.
		TRACKER.send(AnalyticsReport.event(Category.CATEGORY_CAMPAIGN_SELECT_TEMPLATE, Action.MOVE_TO_BROWSE_MAG,
				"テンプレートID：" + template.getTemplateId()));
		// Only product types listed for SIZE2L go through the layout choice; every other type goes
		// straight to BrowseTemplateActivity.
		if (MagSettings.ProductType.SIZE2L.getProductIds().contains(template.getProductType())) {
			// 2Lサイズならばレイアウト処理選択フラグメント表示
			showSelectLayoutProcessDialog(template);
			return;
		}
		// ブラウズ画面へ
		startActivity(BrowseTemplateActivity.createIntent(getApplicationContext(), template));
	}

	/**
	 * レイアウト処理選択フラグメント表示
	 *
	 * @param template テンプレートデータ
	 */
	private void showSelectLayoutProcessDialog(TemplateData template) {
		// The reference is kept so that onAutoLayoutSelected can dismiss this dialog.
		mLayoutProcessSelectFragment = LayoutProcessSelectFragment.newInstance(template);
		mLayoutProcessSelectFragment.show(getSupportFragmentManager(), "");
	}

	/**
	 * レイアウト処理選択：オートレイアウト選択時
	 *
	 * @param template テンプレートデータ
	 */
	@Override
	public void onAutoLayoutSelected(TemplateData template) {
		// The null check covers a callback that arrives when no dialog was opened from this
		// instance; the field is cleared either way.
		if (CommonUtils.isNull(mLayoutProcessSelectFragment) == false) {
			mLayoutProcessSelectFragment.dismiss();
		}
		mLayoutProcessSelectFragment = null;
		startAutoLayout(template);
	}

	/**
	 * オートレイアウト処理開始
	 *
	 * @param template テンプレートデータ
	 */
	private void startAutoLayout(TemplateData template) {
		// The client and content ids come from mClientContent, so the auto layout runs within this
		// campaign. The analytics event uses the general template category, not the campaign one.
		Intent intent = AutoLayoutActivity.createIntent(getApplicationContext(),
				template.getTemplateId(), mClientContent.getClientId(), mClientContent.getContentId());
		startActivity(intent);
		TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.MOVE_TO_AUTO_LAYOUT,
				"テンプレートID：" + template.getTemplateId()));
	}

	/**
	 * 課金処理画面処理遷移
	 *
	 * @param template テンプレートデータ
	 * @param action   アクション
	 * @param requestCode テンプレート商品リクエストコード
	 */
	private void startBillingActivity(TemplateData template, String action, int requestCode) {
		// The preview URL is built as the server root plus the template_preview path, then the
		// template id as a path segment, then a locale query. For example, template id T100 gives
		// <root>/<preview>/T100?locale=<device locale>.
		Uri parse = Uri.parse(ServerUriFactory.getString(
				getString(R.string.root_uri_key), getString(R.string.template_preview)));
		String url = Uri.withAppendedPath(parse, template.getTemplateId()).toString();
		StringBuilder builder = new StringBuilder(url);
		builder.append("?");
		builder.append("locale=");
		builder.append(AsunaroUtils.getLocaleString(getApplicationContext()));
		Intent intent = BillingTemplateActivity.createIntent(getApplicationContext(), action, builder.toString(),
				template);
		// The result is delivered to onActivityResult under REQUEST_BILLING_TEMPLATE.
		startActivityForResult(intent, requestCode);
	}

	/**
	 * DBからダウンロド対象のテンプレートデータを取得
	 *
	 * @return ダウンロト対象のデータ
	 * @throws  AppException            DB取得エラー
	 */
	private List<TemplateData> getDLTargetTemplate() throws AppException {
		// DBから全テンプレートデータを取得
		List<TemplateData> allTemplate = getAllTemplatesFromDB(null, true);
		List<TemplateData> dLTarget = new ArrayList<>();
		// A template is a target only when no file with its id exists in the template directory
		// and it is free. A missing paid template is never bulk-downloaded.
		for (int i = 0; i < allTemplate.size(); i++) {
			TemplateData template = allTemplate.get(i);
			// テンプレートが無いかつ無料の場合はダウンロード対象
			if (existTemplate(template.getTemplateId()) == false
					&& template.isFree()) {
				dLTarget.add(template);
			}
		}
		return dLTarget;
	}

	/**
	 * テンプレートファイルの存在チェック
	 *
	 * @param templateId テンプレートId
	 * @return 存在フラグ
	 */
	private boolean existTemplate(String templateId) {
		// The template is present when a file or directory named by its id exists in the save
		// directory.
		Uri dirUri = AppUtil.getSaveTemplateDirPath(getApplicationContext());
		Uri fileUri = Uri.withAppendedPath(dirUri, templateId);
		File file = new File(fileUri.getPath());
		return file.exists();
	}

	/**
	 * DBからダウンロド対象のフォントを取得
	 *
	 * @return ダウンロト対象のデータ
	 * @throws  AppException            DB取得エラー
	 */
	private List<Font> getDLTargetFonts() throws AppException {
		// A font is a target when its font file is missing, or else when its thumbnail is missing,
		// or else when its file version differs from its downloaded version. The checks run in
		// that order and each font is added at most once.
		FontDao writableFontDao = FontDao.getWritable(getApplicationContext());
		// DBから全フォントデータを取得
		List<Font> allFonts = writableFontDao.getFonts(mClientContent.getClientId(), mClientContent.getContentId());
		List<Font> dLTarget = new ArrayList<>();
		// A null or empty list from the DAO gives an empty target list, which downloadFontData
		// treats as success.
		if (CommonUtils.isNull(allFonts) == false && allFonts.isEmpty() == false) {
			for (Font font : allFonts) {
				// フォントファイルが無い、もしくはサムネイルが無い場合もしくはバージョンが異なる場合はダウンロード対象
				if (font.hasFontFile(getApplicationContext()) == false) {
					dLTarget.add(font);
				} else if (checkExistFontThumbnail(font.getFontId()) == false) {
					dLTarget.add(font);
				} else {
					// For example, file version 3 against downloaded version 2 makes the font a
					// target even though both its files exist.
					if (font.getFileVersion() != font.getDLFileVersion()) {
						dLTarget.add(font);
					}
				}
			}
		}
		return dLTarget;
	}

	/**
	 * フォントのサムネイルがあるかチェック
	 *
	 * @param fontId フォントId
	 * @return サムネイルが存在ならtrue、無ければfalse
	 */
	private boolean checkExistFontThumbnail(int fontId) {
		File file = new File(getFontThumbnailFilePath(fontId));
		return file.exists();
	}

	/**
	 * フォントのサムネイルファイルパスの取得処理
	 *
	 * @param fontId フォントId
	 * @return フォントのサムネイルファイルパス
	 */
	private String getFontThumbnailFilePath(int fontId) {
		// The font id is turned into its decimal string before the path is resolved, so the
		// existence check, the delete and the thumbnail list all use the same path.
		return AppUtil.getFontThumbnailFilePath(getApplicationContext(), String.valueOf(fontId)).getPath();
	}

	/**
	 * フォントの削除処理
	 *
	 * @param fonts フォントリスト
	 */
	private void deleteFonts(List<Font> fonts) {
		// The deletes run before the download task starts, so a download that fails leaves these
		// fonts without files.
		for (Font font : fonts) {
			deleteFont(font);
		}
	}

	/**
	 * フォントの削除処理
	 *
	 * @param font フォント
	 */
	private void deleteFont(Font font) {
		// サムネイル
		File thumbnail = new File(getFontThumbnailFilePath(font.getFontId()));
		// The cache entry is removed only when the thumbnail file existed, and it is keyed by the
		// same thumbnail path.
		if (thumbnail.exists()) {
			// ファイル削除
			thumbnail.delete();
			ThumbnailCache.defaultThumbnailCache(getApplicationContext()).remove(
					getFontThumbnailFilePath(font.getFontId()));
		}
		// A system font has only a thumbnail file here. Its regular, bold and italic files are
		// never deleted.
		if (font.isSystemFont()) {
			// Font本体が無い場合はここで終了
			return;
		}
		// Font本体
		File regular = getFileStreamPath(font.getRegularFileName());
		// The font files sit in the app's private files directory, resolved by name through
		// getFileStreamPath. The regular file is always tried; the other styles are tried only
		// when the font declares them.
		if (regular.exists()) {
			regular.delete();
		}
		if (font.hasBold()) {
			File bold = getFileStreamPath(font.getBoldFileName());
			if (bold.exists()) {
				bold.delete();
			}
		}
		if (font.hasItalic()) {
			File italic = getFileStreamPath(font.getItalicFileName());
			if (italic.exists()) {
				italic.delete();
			}
		}
		if (font.hasBoldItalic()) {
			File boldItalic = getFileStreamPath(font.getBoldItalicFileName());
			if (boldItalic.exists()) {
				boldItalic.delete();
			}
		}
	}

	/**
	 * フォントのサムネイルダウンロードリスト取得処理
	 *
	 * @param fonts フォントリスト
	 * @return フォントのサムネイルダウンロードリスト
	 */
	private LinkedHashMap<String, String> getThumbnailDLList(List<Font> fonts) {
		// The map is keyed by thumbnail URL and keeps the order of insertion. If two fonts share a
		// URL, only the later font's path is kept, so one download for that URL.
		LinkedHashMap<String, String> dlList = new LinkedHashMap<>();
		for (Font font : fonts) {
			dlList.put(font.getThumbnailUrl(), getFontThumbnailFilePath(font.getFontId()));
		}
		return dlList;
	}


	/**
	 * ダウンロド対象の素材を取得
	 *
	 * @return ダウンロト対象の素材データ
	 * @throws  AppException            DB取得エラー
	 */
	private List<Material> getDLTargetMaterials() throws AppException {
		// The rules match the font ones: a missing image, else a missing thumbnail, else a version
		// mismatch makes a material a target. Unlike the font helper, the list from the DAO is
		// iterated without a null check.
		MaterialDao writableMaterialDao = MaterialDao.getWritable(getApplicationContext());
		// DBから全素材データを取得
		List<Material> allMaterials = writableMaterialDao.getMaterials(mClientContent.getClientId(), mClientContent.getContentId());
		List<Material> dLTarget = new ArrayList<>();
		for (Material material : allMaterials) {
			if (checkExistMaterialImage(material.getMaterialId()) == false) {
				// 素材画像がない場合はダウンロード対象
				dLTarget.add(material);
			} else if (checkExistMaterialThumbnail(material.getMaterialId()) == false) {
				// サムネイルがない場合はダウンロード対象
				dLTarget.add(material);
			} else {
				// バージョンが異なる場合はダウンロード対象
				if (material.getFileVersion() != material.getDLFileVersion()) {
					dLTarget.add(material);
				}
			}
		}
		return dLTarget;
	}

	/**
	 * 素材画像ファイルの存在チェック
	 *
	 * @param materialId 素材Id
	 * @return 素材画像ファイルの存在チェック
	 */
	private boolean checkExistMaterialImage(int materialId) {
		// The image path comes from AppUtil using the material id.
		File file = new File(getMaterialImageFilePath(materialId));
		return file.exists();
	}

	/**
	 * 素材のサムネイルの存在チェック
	 *
	 * @param materialId 素材Id
	 * @return 存在ならtrue、無ければfalse
	 */
	private boolean checkExistMaterialThumbnail(int materialId) {
		File file = new File(getMaterialThumbnailFilePath(materialId));
		return file.exists();
	}

	/**
	 * 素材の画像ファイルパスの取得処理
	 *
	 * @param materialId 素材Id
	 * @return 素材の画像ファイルパス
	 */
	private String getMaterialImageFilePath(int materialId) {
		return AppUtil.getSaveMaterialOriginalFilePath(getApplicationContext(), materialId).getPath();
	}

	/**
	 * 素材のサムネイルファイルパスの取得処理
	 *
	 * @param materialId 素材Id
	 * @return 素材のサムネイルファイルパス
	 */
	private String getMaterialThumbnailFilePath(int materialId) {
		return AppUtil.getSaveMaterialThumbnailFilePath(getApplicationContext(), materialId).getPath();
	}

	/**
	 * 素材サムネイル削除処理
	 *
	 * @param materials 素材リスト
	 */
	private void deleteMaterialThumbnails(List<Material> materials) {
		for (Material material : materials) {
			deleteMaterialThumbnail(material.getMaterialId());
		}
	}

	/**
	 * 素材サムネイル削除処理
	 *
	 * @param materialId 素材Id
	 */
	private void deleteMaterialThumbnail(int materialId) {
		// The file is built from sMaterialThumbDirPath and the id. The cache entry is removed
		// whether or not the file existed, using the path from getMaterialThumbnailFilePath.
		File file = new File(sMaterialThumbDirPath, String.valueOf(materialId));
		if (file.exists()) {
			file.delete();
		}
		// キャッシュも削除
		ThumbnailCache.defaultThumbnailCache(getApplicationContext()).remove(
				getMaterialThumbnailFilePath(materialId));
	}

	/**
	 * 素材画像削除処理
	 *
	 * @param materials 素材リスト
	 */
	private void deleteMaterialImages(List<Material> materials) {
		for (Material material : materials) {
			deleteMaterialImage(material.getMaterialId());
		}
	}

	/**
	 * 素材画像削除処理
	 *
	 * @param materialId 素材Id
	 */
	private void deleteMaterialImage(int materialId) {
		// This mirrors the thumbnail delete, using the image directory and the image path as the
		// cache key.
		File file = new File(sMaterialImageDirPath, String.valueOf(materialId));
		if (file.exists()) {
			file.delete();
		}
		// キャッシュも削除
		ThumbnailCache.defaultThumbnailCache(getApplicationContext()).remove(
				getMaterialImageFilePath(materialId));
	}

	/**
	 * テンプレート同期完了後の処理
	 *
	 * @param template テンプレートデータ
	 */
	@Override
	protected void afterSyncTemplate(TemplateData template) {
		// Once a re-download sync completes, the template opens the same way as a normal tap,
		// including the 2L layout choice.
		startBrowseTemplate(template);
	}

	/**
	 * テンプレート同期やり直し拒否後の処理
	 *
	 * @param template テンプレートデータ
	 */
	@Override
	protected void refusedSyncTemplate(TemplateData template) {
		// When the user declines the re-download, the existing local copy is opened anyway.
		startBrowseTemplate(template);
	}

	/**
	 * テンプレート削除後の処理
	 */
	@Override
	protected void templateDeleted() {
		// After a delete the grid is rebuilt from the database, so the deleted template no longer
		// appears.
		showDisplay();
	}

	/**
	 * テンプレートデータの取得処理
	 *
	 * @throws AppException DB取得エラー
	 */
	@Override
	protected void getTemplateDataFromDB() throws AppException {
		// The list is read with true as the second argument, the same as in getDLTargetTemplate,
		// and showDisplay's callback reads mAllTemplate.
		mAllTemplate = getAllTemplatesFromDB(null, true);
	}

	/**
	 * ActivityResult
	 *
	 * @param requestCode             リクエストコード
	 * @param resultCode              結果
	 * @param data                    データ
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ネットワークチェック
		if (requestCode == REQUEST_BILLING_TEMPLATE && NetworkUtils.isConnected(getApplicationContext())) {
			// Only the billing return is handled, and only when online. Success or failure both
			// redraw the grid so that a purchase shows up. Offline, nothing is redrawn.
			syncBillingData(new EventListener<Void>() {
				@Override
				public void onSuccess(Void entity) {
					showDisplay();
				}
				@Override
				public void onFailed(BaseAppException e) {
					// エラーが出ても表示はさせる。
					showDisplay();
				}
			});
		}
	}

	/**
	 * finish()
	 */
	@Override
	public void finish() {
		// A screen opened with the campaign action never just closes; it opens TopActivity first.
		// This also applies to the finish call from the empty-template dialog.
		if (fromCampaign()) {
			finishToTop();
		} else {
			super.finish();
		}
	}

	/**
	 * Actionからのフラグを持っているか
	 * @return true：持っている | false：持っていない
	 */
	private boolean fromCampaign() {
		// This is true only when the launching intent's action is exactly
		// action_activate_campaign. A null or empty action gives false.
		return ((CommonUtils.isEmpty(this.getIntent().getAction()) == false)
				&& ("action_activate_campaign".equals(this.getIntent().getAction())));
	}

	/**
	 * TOP画面へ遷移して終了する処理
	 */
	private void finishToTop() {
		// TopActivity is started before this activity is finished with the base finish, which
		// avoids recursing into the overridden finish.
		Intent intent = new Intent(this, TopActivity.class);
		startActivity(intent);
		super.finish();
	}

	/**
	 * ActionBar
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Both paths send the same BACK_TO_TOP event. The campaign action leads to TopActivity;
		// otherwise AppUtil.backToHome handles the navigation.
		if (item.getItemId() == android.R.id.home) {
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_CAMPAIGN_SELECT_TEMPLATE,
					Action.BACK_TO_TOP, "アクションバー"));
			if (fromCampaign()) {
				finishToTop();
			} else {
				AppUtil.backToHome(this);
			}
		}
		// true is returned for every item, home or not, so no menu item falls through to the base
		// handling.
		return true;
	}
}
