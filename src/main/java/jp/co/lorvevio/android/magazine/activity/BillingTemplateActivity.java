/*
 * Shows a template's web page in an embedded fragment, with purchase buttons chosen from the
 * template's free flag, billing value, price and point cost. A click then leads to one of four
 * paths: a confirmed free download, a confirmed point payment, a free-billing order, or a Google
 * Play purchase that is reported to the server. Each successful path hands the template to
 * downloadTemplate, and the afterSyncTemplate override then finishes the screen with a result.
 * makeLayout sets mTemplateData, and every click handler reads it. onCreate must build the window
 * and content view before it looks up the fragment and buttons.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.Tracker;
import com.tenjin.android.TenjinSDK;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Objects;

import jp.co.lorvevio.android.lib.asunaro.app.ActivityStatus;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PointAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.fragment.WebviewFragment;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Order;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.BillingService;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 課金テンプレート画面
 *
 */
public class BillingTemplateActivity extends SyncTemplateBaseActivity implements View.OnClickListener, WebviewFragment.WebviewFragmentListener {

	/** ログ */
	private static final Logger LOGGER = Logger.getLogger(ActivityStatus.class, false);

	/** 計測ツール */
	private static final Tracker TRACKER;

	/** インテント Action: テンプレート選択画面からの遷移 */
	public static final String ACTION_BIZ_TEMPLATE = "action_biz_template";

	/** インテント Action: その他の画面からの遷移 */
	public static final String ACTION_USUAL_TEMPLATE = "action_usual_template";

	/** テンプレート情報 */
	public static final String EXTRA_KEY_TEMPLATE_DATA = "extra_key_template_data";

	/** 読み込むURL */
	public static final String EXTRA_URL_TO_LOAD = "url_to_load";

	/** 送信するポストパラメーター */
	public static final String EXTRA_POST_PARAMETER = "post_parameter";

	/** 課金 */
	private BillingService mBillingService;

	/** 計測開始時刻 */
	private long mStart = 0;

	/** テンプレートデータ */
	private TemplateData mTemplateData;

	/** ボタンレイアウトパターン */
	private enum ButtonLayoutKey {

		/** 通常・無料 */
		NORMAL_FREE,

		/** 通常・無料以外 */
		NORMAL_BILLING,

		/** 現金のみ */
		MONEY_ONLY,

		/** ポイントのみ */
		POINT_ONLY,

		/** 特殊:無料テンプレートが誤って有料扱いになっている */
		FREE_BILLING

	}

	static {
		// The tracker is read once when the class loads, so every instance sends all of its
		// analytics events through the same object.
		AsunaroApplication.getInstance();
		TRACKER = AsunaroApplication.getDefaultTracker();
	}

	/**
	 * 課金テンプレート画面の起動Intentを作成します.
	 *
	 * @param context {@link Context}
	 * @param action インテント アクション（ACTION_XXX）
	 * @param urlToLoad 読み込むURL
	 * @param templateData テンプレートデータ
	 * @return Intent
	 * @throws IllegalArgumentException if argument is null or empty
	 */
	public static Intent createIntent(Context context, String action, String urlToLoad,
			TemplateData templateData) {
		// The action, the URL and the template data are required, and a missing one fails fast.
		// The post parameter is never put into the intent here, so an intent built only by this
		// method makes setFragment use a plain GET load.
		if (CommonUtils.isEmpty(action) || CommonUtils.isEmpty(urlToLoad) || CommonUtils.isNull(templateData)) {
			throw new IllegalArgumentException("extra action and url_to_load and extra_key_template_data must not be null");
		}
		Intent intent = new Intent(context, BillingTemplateActivity.class);
		intent.putExtra(EXTRA_URL_TO_LOAD, urlToLoad);
		intent.putExtra(EXTRA_KEY_TEMPLATE_DATA, templateData);
		// The action decides the shape of the result that finishThisActivity returns to the
		// caller.
		intent.setAction(action);
		return intent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returning early skips setting the content view, so setFragment and makeLayout never run
		// and mTemplateData stays null.
		if (!DeviceUtils.isExternalStorageWriteable()) {
			AppUtil.showAlertDialog(this, getString(R.string.S0121), new AppException(ErrorCode.E011305), true);
			return;
		}
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			handleError(R.string.NetworkErr, new AppException(ErrorCode.E011303), true);
			return;
		}
		// The order matters. requestWindowFeature must come before setContentView, and setFragment
		// and makeLayout look up views that exist only once the layout is set.
		setWindowLayout();
		setFragment();
		makeLayout();
	}

	/**
	 * ウインドウのレイアウトを設定します.
	 */
	private void setWindowLayout() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.billing_template);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * フラグメントを設定します.
	 */
	private void setFragment() {
		// The fragment is declared in the billing_template layout, not added in code, so it exists
		// only after setWindowLayout. A non-empty post parameter switches the load from GET to
		// POST.
		WebviewFragment fragment = (WebviewFragment) getSupportFragmentManager().findFragmentById(R.id.billing_template_fragment_webview);
		String urlToLoad = getIntent().getStringExtra(EXTRA_URL_TO_LOAD);
		String postParameter = getIntent().getStringExtra(EXTRA_POST_PARAMETER);
		if (CommonUtils.isEmpty(postParameter)) {
			fragment.loadUrl(urlToLoad);
		} else {
			fragment.postUrl(urlToLoad, postParameter);
		}
	}

	/**
	 * レイアウトを制御します.
	 * <p>無料ならダウンロードボタン、有料ならポイントのみ、お金のみ、通常の３パターンのボタン配置を決定します.</p>
	 */
	private void makeLayout() {

		// 所持ポイントラベルを表示させる
		((TextView) findViewById(R.id.billing_template_current_point)).setText(getString(R.string.S1104, getPoint()));

		// ボタンレイアウトを決定
		mTemplateData = (TemplateData) getIntent().getSerializableExtra(EXTRA_KEY_TEMPLATE_DATA);

		ButtonLayoutKey layoutPattern;
		// The order of checks matters. A billing value of 1 counts as free whatever the price is.
		// The both-zero case must be tested before the single-zero cases, or it would fall into
		// MONEY_ONLY. For example, price 500 and point 0 gives MONEY_ONLY, price 0 and point 300
		// gives POINT_ONLY, and 500 and 300 gives NORMAL_BILLING. Price and point are Long values
		// that are unboxed by the comparisons, so they must be non-null here.
		if (mTemplateData.isFree() || mTemplateData.getBilling() == 1) {
			layoutPattern = ButtonLayoutKey.NORMAL_FREE;
		} else if (mTemplateData.getPrice() == 0 && mTemplateData.getPoint() == 0) {
			// テンプレートのフリー、課金設定が誤って無料テンプレートが有料扱いになっているレアケース
			layoutPattern = ButtonLayoutKey.FREE_BILLING;
		} else if (mTemplateData.getPoint() == 0) {
			layoutPattern = ButtonLayoutKey.MONEY_ONLY;
		} else if (mTemplateData.getPrice() == 0) {
			layoutPattern = ButtonLayoutKey.POINT_ONLY;
		} else {
			layoutPattern = ButtonLayoutKey.NORMAL_BILLING;
		}

		setButtonLayout(layoutPattern);
	}

	/**
	 * ボタンを設定します.
	 * @param layoutPattern ボタンレイアウトパターン
	 */
	private void setButtonLayout(final ButtonLayoutKey layoutPattern) {
		// Each pattern makes only its own container visible and attaches listeners only to its own
		// buttons, and onClick dispatches on those button ids.
		switch (layoutPattern) {
			case NORMAL_FREE: setDownloadButton(); break;
			case MONEY_ONLY: setMoneyOnlyButton(mTemplateData); break;
			case POINT_ONLY: setPointOnlyButton(mTemplateData); break;
			case NORMAL_BILLING: setNormalBillingButton(mTemplateData); break;
			case FREE_BILLING: setFreeBillingButton(); break;
		default:
			break;
		}
	}

	/**
	 * ダウンロードボタンを設定します.
	 */
	private void setDownloadButton() {
		// The listener goes on the button id that onClick matches, while the visibility change
		// goes on its enclosing container.
		findViewById(R.id.billing_template_billing_dounload).setOnClickListener(this);
		findViewById(R.id.billing_template_dounload).setVisibility(View.VISIBLE);
	}

	/**
	 * お金のみ課金ボタンを設定します.
	 * @param templateData テンプレートデータ
	 */
	private void setMoneyOnlyButton(final TemplateData templateData) {
		// The point view is hidden so that only the money button remains. NumberFormat uses the
		// default locale, so a price of 1200 shows as "1,200" in locales that group digits.
		findViewById(R.id.billing_template_billing).setVisibility(View.VISIBLE);
		findViewById(R.id.billing_template_billing_point).setVisibility(View.GONE);

		Button buttonAsMoney = (Button) findViewById(R.id.billing_template_billing_money);
		buttonAsMoney.setText(getString(R.string.S1107, NumberFormat.getInstance().format(templateData.getPrice())));
		buttonAsMoney.setVisibility(View.VISIBLE);

		buttonAsMoney.setOnClickListener(this);
	}

	/**
	 * ポイントのみ課金ボタンを設定します.
	 * @param templateData テンプレートデータ
	 */
	private void setPointOnlyButton(final TemplateData templateData) {
		// The point TextView itself serves as the clickable point button, and the money button is
		// hidden.
		findViewById(R.id.billing_template_billing).setVisibility(View.VISIBLE);

		TextView pointTextView = (TextView) findViewById(R.id.billing_template_billing_point);
		pointTextView.setText(getString(R.string.S1106, NumberFormat.getInstance().format(templateData.getPoint())));

		Button buttonAsMoney = (Button) findViewById(R.id.billing_template_billing_money);
		buttonAsMoney.setVisibility(View.GONE);

		pointTextView.setOnClickListener(this);
	}

	/**
	 * 通常の課金ボタンを設定します.
	 * @param templateData テンプレートデータ
	 */
	private void setNormalBillingButton(final TemplateData templateData) {
		// Both views get labels and listeners, but their visibility is left as the layout defines
		// it. Only the shared container is shown.
		TextView pointTextView = (TextView) findViewById(R.id.billing_template_billing_point);
		pointTextView.setText(getString(R.string.S1106, NumberFormat.getInstance().format(templateData.getPoint())));

		Button buttonAsMoney = (Button) findViewById(R.id.billing_template_billing_money);
		buttonAsMoney.setText(getString(R.string.S1107, NumberFormat.getInstance().format(templateData.getPrice())));

		pointTextView.setOnClickListener(this);
		buttonAsMoney.setOnClickListener(this);

		findViewById(R.id.billing_template_billing).setVisibility(View.VISIBLE);
	}

	/**
	 * 無料ボタンを設定します.
	 */
	private void setFreeBillingButton() {
		// The listener goes on billing_template_billing_free, which onClick routes to
		// pointFreeBilling, while the container billing_template_free_billing is what becomes
		// visible.
		findViewById(R.id.billing_template_billing_free).setOnClickListener(this);
		findViewById(R.id.billing_template_free_billing).setVisibility(View.VISIBLE);
	}

	/**
	 * 所持ポイントを返却します.
	 *
	 * @return 所持ポイント
	 */
	private String getPoint() {
		// With no stored user the label shows "0". Otherwise the balance is formatted with the
		// same grouping as the prices.
		User user = AppUtil.getUser(getApplicationContext());
		if (CommonUtils.isNull(user)) {
			return "0";
		}
		return NumberFormat.getInstance().format(user.getPoint().getPoint());
	}

	/**
	 * 消費ポイント（このテンプレートをポイントで購入する場合のポイント）を返します.
	 * @return 消費ポイント
	 */
	private Long getConsumePoint() {
		// The point cost is returned as a Long, and the dialog and toast texts turn it into a
		// string with Long.toString.
		return mTemplateData.getPoint();
	}

	/**
	 * ボタンクリックイベントをキャッチします.
	 *
	 * @param view {@link View}
	 */
	@Override
	public final void onClick(final View view) {

		// Prerequire
		if (!checkFreeDiskSize()) {
			// Disk space and network are checked on every click before dispatch. These calls pass
			// false as the last argument to handleError, where the onCreate checks pass true.
			handleError(R.string.S1124, new AppException(ErrorCode.E011302), false);
			return;
		}
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			handleError(R.string.NetworkErr, new AppException(ErrorCode.E011301), false);
			return;
		}

		// ロジック
		switch (view.getId()) {
			// Each id matches one button that setButtonLayout may wire up. A view from any other
			// id falls through to default and does nothing.
			case R.id.billing_template_billing_dounload:		// 無料ボタン
				confirmTemplateDownload();
				break;
			case R.id.billing_template_billing_free:			// 特殊ボタン: 無料購読する
				pointFreeBilling();
				break;
			case R.id.billing_template_billing_money:			// 現金ボタン
				startRequestPurchase();
				break;
			case R.id.billing_template_billing_point:			// ポイントボタン
				confirmConsumePoint();
				break;
			default:
				break;
		}
	}

	/**
	 * ダウンロードするテンプレートのサイズ＜空きディスクサイズ ならtrue
	 * @return boolean
	 */
	private boolean checkFreeDiskSize() {
		// The comparison is strict, so a template whose size exactly equals the free space counts
		// as not fitting.
		return mTemplateData.getRequiredDiskSize() < DeviceUtils.getExternalStorageAvailableSize();
	}

	/**
	 * 確認ダイアログを表示します.
	 */
	private void confirmConsumePoint() {
		// Only Yes leads to payByPoint. No and a back or outside-touch cancel both send the same
		// "キャンセル" event and dismiss the dialog.
		new MaterialDialog.Builder(this).title(R.string.InfoDialogTitle).content(
				getString(R.string.S1118, Long.toString(getConsumePoint()))).positiveText(R.string.Yes).onPositive(
				new MaterialDialog.SingleButtonCallback() {
					/**
					 * {@inheritDoc}
					 */
					@Override
					public void onClick(final MaterialDialog dialog, final DialogAction which) {
						payByPoint();
					}
				}).negativeText(R.string.No).onNegative(
				new MaterialDialog.SingleButtonCallback() {
					/**
					 * {@inheritDoc}
					 */
					@Override
					public void onClick(final MaterialDialog dialog, final DialogAction which) {
						TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BILLING_TEMPLATE, Action.BILLING_POINT, "キャンセル"));
						dialog.dismiss();
					}
				}).cancelable(true).cancelListener(
				new DialogInterface.OnCancelListener() {
					/**
					 * {@inheritDoc}
					 */
					@Override
					public void onCancel(final DialogInterface dialog) {
						TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BILLING_TEMPLATE, Action.BILLING_POINT, "キャンセル"));
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * ポイントで支払います.
	 */
	private void payByPoint() {
		// 決済結果を取得します
		OrderAccessor accessor = OrderAccessor.getWritable(getApplicationContext());
		try {
			// The order asks for quantity 1 of the template's product id, and the listener
			// callbacks decide the outcome. The accessor is closed in finally as soon as subscribe
			// returns.
			accessor.subscribe(Order.payByPoint(mTemplateData.getProductId(), 1L), new OrderAccessor.SubscribeEventListener() {
				@Override
				public void onSuccessful() {
					// 購読完了
					if (isFinishing()) {
						// If the screen is already finishing, it still returns its result but
						// skips the toast, the download and the point refresh.
						finishThisActivity();
						return;
					}
					// テンプレートのダウンロードへ移行
					AppUtil.showToast(BillingTemplateActivity.this, R.string.S1119, Long.toString(getConsumePoint())).show();
					// The download starts before the displayed point balance is refreshed.
					downloadTemplate(mTemplateData);

					// 所持ポイントを反映させる
					PointAccessor pointAccessor = PointAccessor.getWritable(getApplicationContext());
					// The label is rewritten right after sync is called, from whatever user data
					// getPoint reads at that moment.
					pointAccessor.sync(null);
					((TextView) findViewById(R.id.billing_template_current_point)).setText(
							getString(R.string.S1104, getPoint()));

					// アナリティクス
					TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BILLING_TEMPLATE, Action.BILLING_POINT,
							"テンプレートID:" + mTemplateData.getTemplateId()));
					// Each success is reported twice: once through the shared Tracker and once
					// through fire, which carries the template id under the f_template_id label.
					fire(Category.CATEGORY_BILLING_TEMPLATE, Action.BILLING_POINT, getString(R.string.f_template_id), mTemplateData.getTemplateId());
				}
				// A point shortage shows a message and nothing else, so no download starts.
				@Override
				public void onPointShortaged() {
					// ポイントが不足しています
					showToast(R.string.S1120);
				}
				@Override
				public void onFailed() {
					// ポイント購入に失敗しました
					showToast(R.string.ErrMsg);
				}
			});
		} finally {
			accessor.close();
		}
	}

	/**
	 * 無料ボタンを使い、特殊課金購読
	 */
	private void pointFreeBilling() {
		// 決済結果を取得します
		OrderAccessor accessor = OrderAccessor.getWritable(getApplicationContext());
		try {
			// This sends the same point order as payByPoint but without a confirm dialog, an
			// isFinishing check or a point sync. A shortage callback is ignored.
			accessor.subscribe(Order.payByPoint(mTemplateData.getProductId(), 1L), new OrderAccessor.SubscribeEventListener() {
				@Override
				public void onSuccessful() {
					// テンプレートのダウンロードへ移行
					downloadTemplate(mTemplateData);
					// 所持ポイントを反映させる
					((TextView) findViewById(R.id.billing_template_current_point)).setText(
							getString(R.string.S1104, getPoint()));

					// アナリティクス
					TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BILLING_TEMPLATE, Action.BILLING_FREE,
							"テンプレートID:" + mTemplateData.getTemplateId()));
					fire(Category.CATEGORY_BILLING_TEMPLATE, Action.BILLING_FREE, getString(R.string.f_template_id), mTemplateData.getTemplateId());
				}
				@Override
				public void onPointShortaged() {
				}
				@Override
				public void onFailed() {
					// ポイント購入に失敗しました
					showToast(R.string.ErrMsg);
				}
			});
		} finally {
			accessor.close();
		}
	}

	/**
	 * 確認ダイアログを表示します.
	 */
	private void confirmTemplateDownload() {
		// Only Yes sends the download event with the template id and starts the download. No and
		// cancel log "キャンセル" under Action.DOWNLOAD.
		new MaterialDialog.Builder(this).title(R.string.InfoDialogTitle).content(R.string.S1111).positiveText(R.string.Yes)
				.onPositive(
						new MaterialDialog.SingleButtonCallback() {
							/**
							 * {@inheritDoc}
							 */
							@Override
							public void onClick(final MaterialDialog dialog, final DialogAction which) {
								// テンプレートのダウンロードへ移行
								TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BILLING_TEMPLATE, Action.DOWNLOAD, "テンプレートID:" + mTemplateData.getTemplateId()));
								fire(Category.CATEGORY_BILLING_TEMPLATE, Action.DOWNLOAD, getString(R.string.f_template_id), mTemplateData.getTemplateId());
								downloadTemplate(mTemplateData);
							}
						}).negativeText(R.string.No).onNegative(
						new MaterialDialog.SingleButtonCallback() {
							/**
							 * {@inheritDoc}
							 */
							@Override
							public void onClick(final MaterialDialog dialog, final DialogAction which) {
								TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BILLING_TEMPLATE, Action.DOWNLOAD, "キャンセル"));
								dialog.dismiss();
							}
						}).cancelable(true).cancelListener(
						new DialogInterface.OnCancelListener() {
							/**
							 * {@inheritDoc}
							 */
							@Override
							public void onCancel(final DialogInterface dialog) {
								TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BILLING_TEMPLATE, Action.DOWNLOAD, "キャンセル"));
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * テンプレートの同期後に本画面を終了させます.
	 */
	@Override
	protected void afterSyncTemplate(TemplateData templateData) {
		// Every path that reaches this callback ends the screen through finishThisActivity, so the
		// caller always gets RESULT_OK.
		finishThisActivity();
	}

	/**
	 * テンプレートの同期を拒否されたときコールバックする
	 */
	@Override
	protected void refusedSyncTemplate(TemplateData templateData) {
	}

	/**
	 * 本画面を終了させます。
	 * <p>もし、テンプレート選択画面より起動した場合、setResult処理を行います</p>
	 */
	private void finishThisActivity() {
		// When the screen was opened from template selection, the result intent carries the
		// template and its product type as a one-element list converted to a string. Any other
		// action returns RESULT_OK with no data.
		if (!CommonUtils.isNull(getIntent()) && Objects.equals(getIntent().getAction(), BillingTemplateActivity.ACTION_BIZ_TEMPLATE)) {
			setResult(Activity.RESULT_OK, SelectTemplateActivity.createIntent(getApplicationContext(), mTemplateData, AppUtil.convertListToString(Arrays.asList(mTemplateData.getProductType()))));
		} else {
			setResult(Activity.RESULT_OK);
		}
		finish();
	}

	/**
	 * トーストを表示します.
	 *
	 * @param resid リソースID
	 */
	private void showToast(final int resid) {
		AppUtil.showToast(this, getString(resid)).show();
	}

	/**
	 * 支払を開始します.
	 */
	private void startRequestPurchase() {
		// GooglePlayのセットアップ
		LOGGER.d("課金リクエストを送信します");
		// Setup is asynchronous. The chain runs: setup finished, then a query of the product id,
		// then handleNonConsumePurchase on an unconsumed purchase, then onConsumeFinished, which
		// ends in purchaseFinish(true). mBillingService holds the service from the latest money
		// click, and onDestroy releases it.
		mBillingService = new BillingService(this, new BillingService.OnSetupFinishedListener() {
			@Override
			public void onSetupFinished() {
				// setupは成功
				// サーバー側で管理するGooglePlayの製品IDを指定
				mBillingService.queryInappProducts(mTemplateData.getProductId(), new BillingService.OnPurchasesFinishedListener() {
					/**
					 * 未消費購入確認完了
					 */
					@Override
					public void onPurchasesUpdateFinished(Purchase purchase) {

						// 消費する
						mBillingService.handleNonConsumePurchase(purchase);
					}

					/**
					 * 購入消費完了
					 */
					@Override
					public void onConsumeFinished(Purchase purchase) {
						TRACKER.send(AnalyticsReport.event(Category.CATEGORY_BILLING_TEMPLATE, Action.BILLING_MONEY, "テンプレートID:" + mTemplateData.getTemplateId()));
						fire(Category.CATEGORY_BILLING_TEMPLATE, Action.BILLING_MONEY, getString(R.string.f_template_id), mTemplateData.getTemplateId());

						// 分析ツールTenjin
						TenjinSDK tenjin = TenjinSDK.getInstance(getApplicationContext(), getString(R.string.tenjin_api_key));
						// The first SKU of the purchase is reported to Tenjin as a single JPY
						// item, priced from the template data rather than from the purchase.
						String itemSku = purchase.getSkus().get(0);
						String currency = "JPY";
						int quantity = 1;
						Long price = mTemplateData.getPrice();
						String purchaseData = purchase.getOriginalJson();
						String signature = purchase.getSignature();
						tenjin.transaction(itemSku, currency, quantity, price, purchaseData, signature);

						// 購入完了
						purchaseFinish(true);
					}

					@Override
					public void onFailed(int billingResponseCode) {
						// An already-owned item still goes through purchaseFinish(false), so the
						// server order is sent and the template is downloaded. A user cancel is
						// silent, and any other code shows S1126.
						if (billingResponseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
							// 購入済みのアイテムの支払をしようとした場合
							purchaseFinish(false);
						} else if (billingResponseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
							// キャンセル以外
							handleError(R.string.S1126, new AppException(ErrorCode.E011307), false);
						}
					}

					@Override
					public void onSkuAsyncFinished() {
					}
				});
			}

			// Setup failures pass true to handleError, unlike the false used for query failures. A
			// disconnected service gets its own message, S1127.
			@Override
			public void onFailed(int billingResponseCode) {
				// setupで失敗
				if (billingResponseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
					// サービスが接続されていない
					handleError(R.string.S1127, new AppException(ErrorCode.E011303), true);
				} else {
					// その他のエラー
					handleError(R.string.S1125, new AppException(ErrorCode.E011306), true);
				}
			}
		});
	}

	/**
	 * 購入(購読)完了
	 * テンプレートをダウンロードします
	 *
	 * @param whatFinished 初回購入か、再購入かを示す
	 */
	protected final void purchaseFinish(final boolean whatFinished) {
		// The Google Play order is registered with the server before any download, using the same
		// product id and quantity 1 as the point orders.
		OrderAccessor accessor = OrderAccessor.getWritable(getApplicationContext());
		try {
			// サーバーに購入情報を送信
			Order order = Order.payByGooglePlay(mTemplateData.getProductId(), 1L);
			// The free text is explicitly cleared before the order is sent.
			order.setFreeText(null);
			accessor.subscribe(order, new OrderAccessor.SubscribeEventListener() {
				@Override
				public void onSuccessful() {
					// On this path a finishing screen calls finish() directly, without the
					// setResult that finishThisActivity performs.
					if (isFinishing()) {
						finish();
						return;
					}

					// トースト
					showToast(whatFinished ? R.string.S1123 : R.string.S1128);

					// テンプレートのダウンロード
					downloadTemplate(mTemplateData);
				}

				@Override
				public void onFailed() {
					// 購入失敗
					showToast(R.string.S2513);
				}

				@Override
				public void onPointShortaged() {
				}
			});
		} finally {
			accessor.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void onStart() {
		super.onStart();

		// This check repeats on every start, including a return from another screen, but it does
		// not stop the lifecycle the way the onCreate check returns early.
		if (!DeviceUtils.isExternalStorageWriteable()) {
			AppUtil.showAlertDialog(this, getString(R.string.S0121), new AppException(ErrorCode.E011305), true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void onResume() {
		super.onResume();
	}

	/**
	 * {@inheritDoc}
	 * <p>課金サービスを破棄します.</p>
	 */
	@Override
	protected final void onDestroy() {
		super.onDestroy();

		// 課金サービスを破棄
		if (!CommonUtils.isNull(mBillingService)) {
			// The service exists only if the money button was pressed. Otherwise mBillingService
			// is still null and nothing is released.
			mBillingService.destroy();
		}
	}

	/**
	 * 読み込み開始時間を測定します.
	 */
	@Override
	public final void onStartReading() {
		// The start time is kept in mStart, and onEndReading subtracts it to get the load time.
		mStart = System.currentTimeMillis();
	}

	/**
	 * 読み込み時間を測定します.
	 */
	@Override
	public final void onEndReading() {
		long end = System.currentTimeMillis();
		long speed = end - mStart;
		// A zero mStart means onStartReading never ran, and a non-positive difference is
		// discarded. For example, a start at 1000 and an end at 1350 sends 350 ms.
		if (mStart != 0 && speed > 0) {
			TRACKER.send(AnalyticsReport.speed(Category.CATEGORY_SPEED_BILLING_TEMPLATE, Action.SPEED_COMPLETE_TEMPLATE_DETAIL, "-", speed));
		}
	}

}
