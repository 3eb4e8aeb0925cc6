/*
 * Runs the purchase screen for a magazine PDF (e-book). It checks storage, free space and the
 * network, takes the magazine and an optional campaign from saved state or the launching intent,
 * and shows the cover with buttons priced from the loaded tariff. Each button goes through
 * executePurchase: missing page images are checked, the user may be asked twice whether to
 * continue, and a temporary PDF is built. Only after that does payment run: money through
 * BillingService, points through OrderAccessor, or no payment for a free campaign book. Successful
 * paths end in PurchaseMagazinePdfFileTask and the purchased e-book list. mProductId, mMagazine
 * and mTariff are set in onCreate and the tariff callback, and later steps read them.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.Tracker;
import com.tenjin.android.TenjinSDK;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PointAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.ProductAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Order;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Tariff;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.ActivityUtils;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.lib.image.task.AbstractBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.ClientContentDao;
import jp.co.lorvevio.android.magazine.fragment.PageImagePreviewFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.pdf.PageSize;
import jp.co.lorvevio.android.magazine.task.CreateTemporaryMagazinePdfFileTask;
import jp.co.lorvevio.android.magazine.task.PictureExistsCheckTask;
import jp.co.lorvevio.android.magazine.task.PurchaseMagazinePdfFileTask;
import jp.co.lorvevio.android.magazine.task.worker.UnobfuscatedBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.BillingService;
import jp.co.lorvevio.android.magazine.vo.ClientContent;
import jp.co.lorvevio.android.magazine.vo.Ebook;
import jp.co.lorvevio.android.magazine.vo.Magazine;

/**
 * PDF課金アクティビティ
 *
 */
public class BillingEbookActivity extends FirebaseAppCompatActivity implements
		PageImagePreviewFragment.PageImagePreviewListener {
	/** ロガー */
	@SuppressWarnings("unused")
	private static final Logger LOGGER = Logger.getLogger(
		BillingEbookActivity.class, false);

	/** {@link AsunaroApplication#getDefaultTracker()} */
	private static final Tracker TRACKER;

	static {
		// The tracker is fetched once, when the class loads, and every instance shares it for
		// analytics and exception reports.
		AsunaroApplication.getInstance();
		TRACKER = AsunaroApplication.getDefaultTracker();
	}

	/** Extra内キー/雑誌 */
	private static final String EXTRA_KEY_MAGAZINE = "extra_key_magazine";

	/** Extra内キー/キャンペーン */
	private static final String EXTRA_KEY_CAMPAIGN = "extra_key_campaign";

	/** 課金サービス */
	private BillingService mBillingService;

	/** 商品ID */
	private String mProductId;

	/** 雑誌 */
	private Magazine mMagazine;

	/** キャンペーン */
	private ClientContent mCampaign;

	/** 料金設定 */
	private Tariff mTariff;

	/**
	 * インテントを生成する。
	 *
	 * @param context 呼び出し元コンテキスト
	 * @param magazine 雑誌
	 * @param campaign キャンペーン
	 * @return PDF課金インテント
	 */
	public static Intent createIntent(final Context context,
			final Magazine magazine, final ClientContent campaign) {
		// Both values go in as Serializable extras under the same keys onCreate reads back. The
		// campaign may be null, which isCampaignData then treats as a non-campaign book.
		final Intent intent = new Intent(context, BillingEbookActivity.class);
		intent.putExtra(EXTRA_KEY_MAGAZINE, magazine);
		intent.putExtra(EXTRA_KEY_CAMPAIGN, campaign);
		return intent;
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルを非表示にする。
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// レイアウトを設定する。
		setContentView(R.layout.billing_ebook);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		// 外部ストレージが書き込み可能ではない場合
		if (!DeviceUtils.isExternalStorageWriteable()) {
			// The checks run in order: writable storage, then free space, then network. Any
			// failure shows a dialog that closes the activity and returns at once, so makeLayout
			// never runs and mProductId stays unset.
			handleError(R.string.S2501,
				new AppException(ErrorCode.E012501), true);
			return;
		}

		// 領域が足りない場合
		if (!hasEnoughAvailableSpace()) {
			handleError(R.string.S2517,
				new AppException(ErrorCode.E012510), true);
			return;
		}

		// ネットワークに接続されていない場合
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			handleError(R.string.NetworkErr,
				new AppException(ErrorCode.E012502), true);
			return;
		}

		// 商品IDを設定する。
		mProductId = AppSettings.getString(getApplicationContext(),
			R.string.product_id_ebooks);

		// 状態が保存されている場合
		if (!CommonUtils.isNull(savedInstanceState)) {
			// パラメータを設定する。
			mMagazine = (Magazine) savedInstanceState
				.getSerializable(EXTRA_KEY_MAGAZINE);
			// Saved state takes precedence over the intent, so a recreated activity keeps the
			// values it had instead of rereading the extras.
			mCampaign = (ClientContent) savedInstanceState
				.getSerializable(EXTRA_KEY_CAMPAIGN);
		// 状態が保存されていない場合
		} else {
			// パラメータを設定する。
			mMagazine = (Magazine) getIntent().getSerializableExtra(
				EXTRA_KEY_MAGAZINE);
			mCampaign = (ClientContent) getIntent().getSerializableExtra(
				EXTRA_KEY_CAMPAIGN);
		}

		// 雑誌がnullの場合
		if (CommonUtils.isNull(mMagazine)) {
			// Without a magazine nothing can be shown or purchased, so the activity is closed
			// before any layout work.
			handleError(R.string.ErrMsg, new AppException(ErrorCode.E012503), true);
			return;
		}

		// レイアウトを作成する。
		makeLayout();
	}

	/**
	 * Writes the same two keys that onCreate looks for in savedInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		// パラメータを保存する。
		outState.putSerializable(EXTRA_KEY_MAGAZINE, mMagazine);
		outState.putSerializable(EXTRA_KEY_CAMPAIGN, mCampaign);
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		// mBillingService is created only when a money purchase starts, so it is still null if the
		// user never chose that path.
		if (mBillingService != null) {
			mBillingService.destroy();
		}
	}

	/**
	 * レイアウトを作成する。
	 */
	private void makeLayout() {
		// タイトルを設定する。
		final TextView title = ActivityUtils.findView(
			this, R.id.billing_ebook_title);
		// Fills the title and cover, wires the three purchase buttons, then loads the tariff. The
		// buttons are made visible only inside the tariff success callback.
		title.setText(mMagazine.getLabel());

		// 表紙画像を設定する。
		final ImageView image = ActivityUtils.findView(
			this, R.id.billing_ebook_image);
		final ViewGroup.LayoutParams imageParams = image.getLayoutParams();
		// The cover is half the display width, for example 540 px on a 1080 px wide screen, and
		// AppUtil.calcPageHeight derives the height from that width.
		imageParams.width = DeviceUtils.getDispSize(getApplicationContext())[0] / 2;
		imageParams.height = AppUtil.calcPageHeight(imageParams.width);
		final Bitmap failedBitmap =
			BitmapFactory.decodeResource(getResources(), R.drawable.square_img_gray, null);
		final Uri magazineUri = Uri.withAppendedPath(AppUtil.getSaveMagazineDirPath(
			getApplicationContext()), String.valueOf(mMagazine.getId()));
		// The cover is the file named "0" inside the directory named after the magazine id under
		// the saved-magazine directory.
		final Uri pageUri = Uri.withAppendedPath(magazineUri, String.valueOf(0));
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 halves each dimension, so a quarter of the pixels are decoded, and
		// RGB_565 stores each pixel in 2 bytes.
		options.inSampleSize = 2;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		final UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap unobfuscatedBitmap =
			new UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap(pageUri.getPath(), options);
		final Uri previewUri = magazineUri;
		UnobfuscatedBitmapWorkerTask.loadBitmapAsync(
				getApplicationContext(), unobfuscatedBitmap,
				image, failedBitmap, new AbstractBitmapWorkerTask.BitmapWorkerTaskEventListener() {
					// Tapping the cover opens the preview only after the image has been displayed.
					// The preview receives the magazine directory, not the single page file.
					@Override
					public void onDisplayed(Bitmap bitmap) {
						// 表示後にプレビューを有効にする。
						image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								showPreview(previewUri.getPath());
							}
						});
					}
				});

		// 課金ボタン（円）を設定する。
		final View billingButton = findViewById(R.id.billing_ebook_button);

		// Each button passes its PayBy value, which createTemporaryMagazinePdfFile later uses to
		// choose the payment step.
		billingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				executePurchase(PayBy.MONEY);
			}
		});

		// 課金ボタン（ポイント）を設定する。
		final View billingButtonPoint = findViewById(R.id.billing_ebook_button_1);

		billingButtonPoint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				executePurchase(PayBy.POINT);
			}
		});

		// 無料ボタンを設定する。
		final View freeButton = findViewById(R.id.billing_ebook_button_2);
		freeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				executePurchase(PayBy.FREE);
			}
		});

		final ProductAccessor productAccessor = ProductAccessor.getWritable(getApplicationContext());
		try {
			// On success mTariff is stored. confirmConsumePoint and the money path read it later
			// for the point amount and the charge.
			productAccessor.tariff(mProductId, new ProductAccessor.TariffEventListener() {
				@Override
				public void onSuccessful(Tariff tariff) {
					mTariff = tariff;
					// The charge is formatted with the default-locale NumberFormat, so 1200
					// appears as "1,200" in locales that group digits with commas.
					final String text = AppSettings.getString(getApplicationContext(),
						R.string.S2507, // 購入ボタンテキスト/(円)
						NumberFormat.getInstance().format(mTariff.getCharge()));
					// 購入ボタンテキストを変更する。
					final TextView billingButton =
						ActivityUtils.findView(BillingEbookActivity.this, R.id.billing_ebook_button);
					billingButton.setText(text);
					// ポイント購入ボタンテキストを変更する。
					String text1 = AppSettings.getString(
						getApplicationContext(),
						R.string.S2519,
						NumberFormat.getInstance().format(mTariff.getPoint()));
					final TextView billingButton1 =
							ActivityUtils.findView(BillingEbookActivity.this, R.id.billing_ebook_button_1);
					billingButton1.setText(text1);
					// 無料ボタンテキストを変更する。
					final TextView freeButton =
						ActivityUtils.findView(BillingEbookActivity.this, R.id.billing_ebook_button_2);
					freeButton.setText(getString(R.string.S2522));
					// 進捗バーを閉じる。
					final ProgressBar progressBar =
						ActivityUtils.findView(BillingEbookActivity.this, R.id.billing_ebook_loading);
					progressBar.setVisibility(View.GONE);
					final TextView explainText = ActivityUtils.findView(BillingEbookActivity.this, R.id.billing_ebook_explain);
					explainText.setVisibility(View.VISIBLE);
					// A free campaign book shows only the free button. Any other book shows both
					// the money and point buttons, never all three.
					try {
						// 無料ブック判定
						if (isFree()) {
							// 無料ボタンのみ有効化する。
							freeButton.setVisibility(View.VISIBLE);
						// 無料ブックではない
						} else {
							// 購入ボタンのみ有効化する。
							billingButton.setVisibility(View.VISIBLE);
							billingButton1.setVisibility(View.VISIBLE);
						}
					} catch (AppException e) {
						// A failure while looking up the campaign content closes the activity,
						// just as a failed tariff load does.
						handleError(R.string.ErrMsg, e, true);
					}
				}
				@Override
				public void onFailed() {
					// 更新エラーダイアログを表示後、アクティビティを終了する。
					handleError(R.string.ErrMsg,
						new AppException(ErrorCode.E012504), true);
				}
			});
		} finally {
			productAccessor.close();
		}
	}

	/**
	 * プレビューを表示する。
	 *
	 * @param magazineDirPath 雑誌格納ディレクトリパス
	 */
	private void showPreview(final String magazineDirPath) {
		// The preview replaces the contents of the fragment container and is added to the back
		// stack, so Back removes it and returns to this screen.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.billing_ebook_fragment,
				PageImagePreviewFragment.newInstance(magazineDirPath, 0, 1.0f, false, null,false),
				"preview")
			.addToBackStack("preview")
			.commit();
	}

	/**
	 * 無料ブックか判断する。
	 *
	 * @return (true:無料ブック, false:無料ブックではない)
	 * @throws AppException 例外発生時
	 */
	private boolean isFree() throws AppException {
		// Non-campaign books are never free. For a campaign, the stored client content with the
		// same client and content ids decides.
		if (!isCampaignData()) {
			return false;
		}

		return ClientContentDao.getWritable(getApplicationContext())
			.getClientContentById(mCampaign.getClientId(),
				mCampaign.getContentId()).isFreePdf();
	}

	/**
	 * キャンペーンデータか判断する。
	 *
	 * @return (true:キャンペーンコンテンツ, false:キャンペーンコンテンツではない)
	 */
	private boolean isCampaignData() {
		// A campaign counts only when it is non-null and both its client id and content id are
		// non-zero.
		return !CommonUtils.isNull(mCampaign)
			&& mCampaign.getClientId() != 0
			&& mCampaign.getContentId() != 0;
	}

	/**
	 * カスタムブックを購入する。
	 */
	private void executePurchase(final PayBy payby) {
		// 外部ストレージが書き込み可能ではない場合
		if (!DeviceUtils.isExternalStorageWriteable()) {
			// Storage and network are checked again because they can change after onCreate. A
			// failure here also closes the activity.
			handleError(R.string.S2501,
				new AppException(ErrorCode.E012501), true);
			return;
		}

		// ネットワークに接続されていない場合
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			handleError(R.string.NetworkErr,
				new AppException(ErrorCode.E012502), true);
			return;
		}

		// 進捗ダイアログを作成する。
		final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, null);
		// The progress dialog stays up until PictureExistsCheckTask reports back, and both
		// callbacks dismiss it only if it is still showing.
		progressDialog.show();

		// 画像未取得チェッククラスを生成して実行する。
		final PictureExistsCheckTask pedTask = new PictureExistsCheckTask(
			this, new PictureExistsCheckTask.PictureExistsCheckTaskListener() {
				@Override
				public void onCompleted(final Magazine magazine,
						final List<Integer> lackPageNo) {
					// 進捗ダイアログが表示されている場合
					if (progressDialog.isShowing()) {
						// 進捗ダイアログを閉じる。
						progressDialog.dismiss();
					}
					// 画像が削除されているページが存在しない場合
					if (lackPageNo.isEmpty()) {
						// 仮雑誌PDFを生成する。
						createTemporaryMagazinePdfFile(payby);
					// 画像が削除されているページが存在する場合
					} else {
						// 購入確認ダイアログを表示する。
						confirmBillingContinue(lackPageNo, payby);
					}
			}
			@Override
			public void onFailed(final BaseAppException e) {
				// 進捗ダイアログが表示されている場合
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				handleError(R.string.ErrMsg, e, false);
			}
		});
		// The check runs on mMagazine. An empty result goes straight to PDF creation; otherwise
		// the user is asked about the missing pages.
		pedTask.execute(mMagazine);
	}

	/**
	 * 購入確認ダイアログを表示する。
	 *
	 * @param lackPageNo 不足ページ番号
	 */
	private void confirmBillingContinue(final List<Integer> lackPageNo, final PayBy payby) {
		// 確認ダイアログを表示する。
		final MaterialDialog dialog = new MaterialDialog.Builder(this)
			.title(R.string.InfoDialogTitle)
			.content(getString(R.string.S2504,
				getLackPageNo(lackPageNo)))
			.positiveText(R.string.S2505)
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				// Choosing to go back returns the missing pages to the caller. Declining opens a
				// second confirmation instead of proceeding at once.
				@Override
				public void onClick(MaterialDialog dialog,
									DialogAction which) {
					// 雑誌参照アクティビティに戻る。
					backToBrowseMagazine(lackPageNo);
				}
			})
			.negativeText(R.string.S2506)
			.onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog,
									DialogAction which) {
					// 継続確認ダイアログを表示する。
					reConfirmPrintContinue(lackPageNo, payby);
				}
			})
			.cancelable(true)
			.show();
	}

	/**
	 * 不足ページ番号文字列を取得する。
	 *
	 * @param lackPageNo 不足ページ番号
	 * @return 不足ページ番号文字列を取得する。
	 */
	private String getLackPageNo(final List<Integer> lackPageNo) {
		// The list must be non-empty, and callers reach this only from the non-empty branch of
		// executePurchase. For [3, 5] the builder holds "3,5," and the result is "3,5".
		final StringBuilder builder = new StringBuilder();
		for (final Integer pageNo : lackPageNo) {
			builder.append(pageNo.intValue());
			builder.append(",");
		}
		// Removes the trailing comma. On an empty list the end index would be -1 and substring
		// would throw.
		return builder.substring(0, builder.length() - 1);
	}

	/**
	 * 継続確認ダイアログを表示後、PDF作成処理を継続する。
	 *
	 * @param lackPageNo 不足ページ番号
	 */
	private void reConfirmPrintContinue(final List<Integer> lackPageNo, final PayBy payby) {
		// 確認ダイアログを表示する。
		final MaterialDialog dialog = new MaterialDialog.Builder(this)
			.title(R.string.InfoDialogTitle)
			.content(R.string.S2518)
			.positiveText(R.string.S2505)
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog,
									DialogAction which) {
					// 雑誌参照アクティビティに戻る。
					backToBrowseMagazine(lackPageNo);
				}
			})
			.negativeText(R.string.S2506)
			.onNegative(new MaterialDialog.SingleButtonCallback() {
				// Only this second refusal to go back lets PDF creation continue despite the
				// missing pages.
				@Override
				public void onClick(MaterialDialog dialog,
									DialogAction which) {
					// 仮雑誌PDFを生成する。
					createTemporaryMagazinePdfFile(payby);
				}
			})
			.cancelable(true)
			.show();
	}

	/**
	 * 雑誌参照アクティビティに戻る。
	 * <p>
	 * 不足ページ番号を渡す。
	 * </p>
	 *
	 * @param lackPageNo 不足ページ番号
	 */
	private void backToBrowseMagazine(final List<Integer> lackPageNo) {
		final List<Integer> removePageNos = new ArrayList<Integer>();
		for (final Integer pageNo : lackPageNo) {
			// Each reported page number is shifted down by one before being handed back, so [3, 5]
			// becomes [2, 4].
			removePageNos.add(pageNo - 1);
		}

		// The result intent carries the magazine, the "loss_img" marker and the shifted page
		// numbers to whatever started this activity, and then this screen closes.
		setResult(Activity.RESULT_OK, BrowseMagazineActivity.createIntent(
			getApplicationContext(), mMagazine,
			"loss_img", removePageNos));
		finish();
	}

	/**
	 * 仮雑誌PDF生成タスクを実行する。
	 */
	private void createTemporaryMagazinePdfFile(final PayBy payby) {
		final CreateTemporaryMagazinePdfFileTask task =
			new CreateTemporaryMagazinePdfFileTask(
				this, getPageSize(), new EventListener<Void>() {
					@Override
					public void onSuccess(final Void result) {
						// With no payment kind the temporary PDF is left as it is and nothing else
						// happens.
						if (CommonUtils.isNull(payby)) {
							return;
						}
						// Money starts the Play billing flow, points ask for confirmation first,
						// and the free case skips payment and finishes the purchase directly.
						if (payby==PayBy.MONEY) {
							startRequestPurchase();
						}else if (payby==PayBy.POINT){
							confirmConsumePoint();
						}else{
							// 購入完了処理タスクを起動する。
							execPurchaseMagazinePdfFileTask();
							// The free path reports its analytics here because no payment callback
							// follows it.
							TRACKER.send(AnalyticsReport.event(
								Category.CATEGORY_BILLING_PDF,
								Action.BILLING_FREE,
								"テンプレートID:" + mMagazine.getTemplateId())
							);
							fire(Category.CATEGORY_BILLING_PDF,
									Action.BILLING_FREE,
									getString(R.string.f_template_id),
									mMagazine.getTemplateId()
							);
						}
					}
					@Override
					public void onFailed(final BaseAppException e) {
						// エラーダイアログを表示する。
						handleError(R.string.ErrMsg, e, false);
					}
		});
		task.execute(mMagazine);
	}

	/**
	 * ページサイズを取得する。
	 *
	 * @return ページサイズ
	 */
	private PageSize getPageSize() {
		// Derives the PDF page size from the cover's aspect ratio and falls back to A5_VERTICAL
		// when the cover cannot be loaded or has no size.
		try {
			final BitmapFactory.Options options =
				new BitmapFactory.Options();
			final Bitmap bitmap = mMagazine.getCoverPageBitmap(
				getApplicationContext(), options);

			final int imageWidth = bitmap.getWidth();
			final int imageHeight = bitmap.getHeight();

			// 画像サイズが0の場合
			if (imageWidth <= 0 || imageHeight <= 0) {
				return PageSize.A5_VERTICAL;
			}

			// 画像の縦横比から用紙サイズを計算する。
			final float paperWidth = 420;
			// Width is fixed at 420 and height keeps the cover ratio: a 600x800 cover gives 420 /
			// 600 * 800 = 560.
			final float paperHeight = paperWidth / imageWidth * imageHeight;

			// 用紙サイズを作成して返却する。
			return new PageSize(paperWidth, paperHeight);
		} catch (final AppException e) {
			return PageSize.A5_VERTICAL;
		}
	}

	/**
	 * ポイント消費を確認する。
	 */
	private void confirmConsumePoint() {
		// 確認ダイアログを表示する。
		new MaterialDialog.Builder(this)
				.title(R.string.InfoDialogTitle)
				.content(getString(R.string.S2521,
						String.valueOf(mTariff.getPoint())))
				.positiveText(R.string.OK)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					// Only OK spends points; Cancel just closes the dialog and the temporary PDF
					// stays unpurchased.
					@Override
					public void onClick(MaterialDialog dialog,
										DialogAction which) {
						payByPoint();
					}
				})
				.negativeText(R.string.Cancel)
				.show();
	}

	/**
	 * ポイント消費処理を実行する。
	 */
	private void payByPoint() {
		final OrderAccessor orderAccessor = OrderAccessor.getWritable(
			getApplicationContext());
		try {
			// The order text carries the template id so the recorded order can be matched to the
			// book.
			final Order order = Order.payByPoint(mProductId, 1L);
			final String freeText = "テンプレートID=" + mMagazine.getTemplateId();
			order.setFreeText(freeText);
			// 商品を購入する。
			orderAccessor.subscribe(order,
					new OrderAccessor.SubscribeEventListener() {
				// If the screen is already finishing, the follow-up steps are skipped, including
				// the purchase task, the point sync and analytics.
				@Override
				public void onSuccessful() {
					// 画面が終了中の場合
					if (isFinishing()) {
						// アクティビティを終了する。
						finish();
						return;
					}
					// 「購入完了」を表示する。
					showToast(R.string.S2515);
					// 購入完了処理タスクを起動する。
					execPurchaseMagazinePdfFileTask();

					// Points are synced again after spending so the locally held balance reflects
					// the deduction.
					PointAccessor.getWritable(getApplicationContext()).sync(null);

					// Analytics情報送信
					TRACKER.send(
						AnalyticsReport.event(Category.CATEGORY_BILLING_PDF,
							Action.BILLING_POINT, "テンプレートID:" + mMagazine.getTemplateId()));
					fire(Category.CATEGORY_BILLING_PDF,
							Action.BILLING_POINT, getString(R.string.f_template_id), mMagazine.getTemplateId()
					);

				}
				@Override
				public void onPointShortaged() {
					// ポイント不足メッセージを表示する。
					showToast(R.string.S2520);
				}
				@Override
				public void onFailed() {
					// 「購入失敗」を表示する。
					showToast(R.string.S2513);
				}
			});
		} finally {
			orderAccessor.close();
		}
	}

	/**
	 * 商品課金処理を実行する。
	 */
	private void complateBillingMagazinePdfFile() {
		final OrderAccessor orderAccessor = OrderAccessor.getWritable(
			getApplicationContext());
		try {
			// Records the Play purchase as an order. This runs only after the Play purchase has
			// been consumed, or when Play reports the item as already owned.
			final Order order = Order.payByGooglePlay(mProductId, 1L);
			final String freeText = "テンプレートID=" + mMagazine.getTemplateId();
			order.setFreeText(freeText);
			// 商品を購入する。
			orderAccessor.subscribe(order,
					new OrderAccessor.SubscribeEventListener() {
				@Override
				public void onSuccessful() {
					// 画面が終了中の場合
					if (isFinishing()) {
						// アクティビティを終了する。
						finish();
						return;
					}
					// 「購入完了」を表示する。
					showToast(R.string.S2515);
					// 購入完了処理タスクを起動する。
					execPurchaseMagazinePdfFileTask();
				}
				// Point shortage has no meaning for a Google Play order, so the callback does
				// nothing here.
				@Override
				public void onPointShortaged() {
					// 処理なし
				}
				@Override
				public void onFailed() {
					// 「購入失敗」を表示する。
					showToast(R.string.S2513);
				}
			});
		} finally {
			orderAccessor.close();
		}
	}

	/**
	 * カスタムブック購入完了処理タスクを起動する。
	 */
	private void execPurchaseMagazinePdfFileTask() {
		// Finishes the purchase for mMagazine. On success a dialog's OK button opens the e-book
		// list; on failure an error is shown but the activity stays open.
		final PurchaseMagazinePdfFileTask task =
				new PurchaseMagazinePdfFileTask(
						this, new EventListener<Ebook>() {
							@Override
							public void onSuccess(final Ebook result) {
								// 購入完了ダイアログを表示後、Eブック一覧を表示する。
								new MaterialDialog.Builder(BillingEbookActivity.this)
										.title(R.string.InfoDialogTitle)
										.content(R.string.S2516)
										.positiveText(R.string.OK)
										.onPositive(new MaterialDialog.SingleButtonCallback() {
											@Override
											public void onClick(MaterialDialog dialog,
																DialogAction which) {
												// eブック一覧を表示する。
												execPurchasedEbookListActivity();
											}
										})
										.show();
							}
							@Override
							public void onFailed(final BaseAppException e) {
								handleError(R.string.C0001, e, false);
							}
				});
				task.execute(mMagazine);
	}

	/**
	 * eブック一覧を表示する。
	 */
	private void execPurchasedEbookListActivity() {
		final Intent packetIntent = new Intent(
				getApplicationContext(), PurchasedEbookListActivity.class);
		// The activity closes after starting the list, so Back from the list does not return to
		// this purchase screen.
		startActivity(packetIntent);
		// アクティビティを終了する。
		finish();
	}

	/**
	 * 空き容量に十分な領域があるかどうか。
	 *
	 * @return boolean
	 */
	private boolean hasEnoughAvailableSpace() {
		// Compares the free external-storage size with the configured requirement; both come from
		// helpers, so their units must match.
		return (DeviceUtils.getExternalStorageAvailableSize()
			>= AppSettings.getInteger(getApplicationContext(),
				R.integer.required_disk_size_for_create_ebook));
	}

	/**
	 * トーストを表示する。
	 *
	 * @param resourceId リソース識別ID
	 */
	private void showToast(final int resourceId) {
		AppUtil.showToast(this, getString(resourceId)).show();
	}

	/**
	 * 指定のエラーコードをもとにエラー処理を行う。
	 *
	 * @param resourceId エラーメッセージリソースID
	 * @param e 例外(nullの場合、第1引数のみダイアログ表示)
	 * @param isCloseActivity アクティビティを終了するか(true:終了する/false:終了しない)
	 */
	private void handleError(final int resourceId,
			final BaseAppException e, final boolean isCloseActivity) {
		// Shows the message dialog, which closes the activity when isCloseActivity is true, and
		// then sends the exception to both the tracker and errFire.
		AppUtil.showAlertDialog(this, getString(resourceId), e, isCloseActivity);
		TRACKER.send(Report.exception(e));
		errFire(e);
	}

	/**
	 * 課金開始
	 */
	private void startRequestPurchase() {
		// 課金サービスを開始する。
		mBillingService = new BillingService(this,
		new BillingService.OnSetupFinishedListener() {
			@Override
			public void onSetupFinished() {
				// Once setup finishes, the product is requested. A purchase update is consumed
				// first, and only the consume callback reports analytics and records the order.
				mBillingService.queryInappProducts(
					mProductId, new BillingService.OnPurchasesFinishedListener() {
					@Override
					public void onPurchasesUpdateFinished(
							final Purchase purchase) {
						// 商品を消費する。その後は、消費処理完了リスナーが呼び出される。
						mBillingService.handleConsumePurchase(purchase);
					}
					@Override
					public void onConsumeFinished(final Purchase purchase) {
						// Analytics情報送信
						TRACKER.send(
							AnalyticsReport.event(Category.CATEGORY_BILLING_PDF,
								Action.BILLING_MONEY, "テンプレートID:" + mMagazine.getTemplateId())
						);

						fire(Category.CATEGORY_BILLING_PDF,
								Action.BILLING_MONEY,
								getString(R.string.f_template_id),
								mMagazine.getTemplateId()
						);

						// The Tenjin transaction uses the first SKU, currency "JPY", quantity 1,
						// the tariff charge and Play's purchase JSON and signature.
						TenjinSDK tj = TenjinSDK.getInstance(getApplicationContext(), getString(R.string.tenjin_api_key));
						tj.transaction(
							purchase.getSkus().get(0),
							"JPY",
							1,
							mTariff.getCharge(),
							purchase.getOriginalJson(),
							purchase.getSignature()
						);

						// The order is recorded only after consumption has completed.
						complateBillingMagazinePdfFile();
					}
					@Override
					public void onSkuAsyncFinished() {
						// 処理なし
					}
					@Override
					public void onFailed(final int resultCode) {
						// An already-owned item is treated as paid and recorded. A user cancel is
						// ignored silently, and any other code shows an error while keeping the
						// activity open.
						if (resultCode ==
								BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
							// 商品を購入完了後処理
							complateBillingMagazinePdfFile();
						} else if (resultCode
								!= BillingClient.BillingResponseCode.USER_CANCELED) {
							// 課金失敗メッセージを表示する。
							handleError(R.string.S2513,
								new AppException(ErrorCode.E012507), false);
						}
					}
				});
			}
			// If the billing client cannot be set up, the activity is closed, because no money
			// purchase is possible.
			@Override
			public void onFailed(final int resultCode) {
				// 初期化失敗ダイアログを表示する。
				handleError(R.string.S2512,
					new AppException(ErrorCode.E012506), true);
			}
		});
	}

	/**
	 * The payment kind chosen by the button, carried through the check, the confirmation dialogs
	 * and temporary PDF creation.
	 */
	private enum PayBy {
		MONEY, POINT, FREE
	}

	/**
	 * A failure inside the preview fragment closes the whole purchase screen.
	 */
	@Override
	public void onPageImagePreviewException(int index, BaseAppException exception, boolean finish) {
		// エラーダイアログを表示する。
		handleError(R.string.ErrMsg, exception, true);

	}

	@Override
	public void onClickFooterButton() {

	}
}
