/*
 * Shows the creator's registered details and royalty balance, and runs the royalty payout request.
 * onCreate loads the stored creator and, when the payment-country table is empty, syncs it before
 * drawing; showRootLayout then fills the creator panel and fetches the royalty figures over the
 * network. Those figures (remain, total, limit) are captured by the button listeners and carried
 * through the before-request panel, the confirm dialog and the payment request. One layout holds a
 * root container and a request container with before and after sub-panels, switched by visibility;
 * back() and the isShow checks read those visibilities to choose between returning to the root
 * panel and leaving the screen. Failures are reported to Analytics and Firebase, either through
 * handleError or through showRequestErrDialog.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CreatorAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderCountryAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.RoyaltyPaymentAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Creator;
import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.CreatorUtil;

/**
 * クリエイター情報画面
 */
public class CreatorInfoActivity extends FirebaseAppCompatActivity {
	static {
		TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
	}
	// Fields
	private static final Tracker TRACKER;
	private static final Logger LOGGER = Logger.getLogger(CreatorInfoActivity.class, false);

	// 定数
	private static final int REQUEST_CHANGE = 0;

	// データ
	private Creator mCreator;

	/**
	 * Intentを作成して返します。
	 *
	 * @param context Context
	 * @return Intent
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, CreatorInfoActivity.class);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**** レイアウトを作成 ****/
		setContentView(R.layout.creator_info);

		// ActionBarに戻るボタンを表示する
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The only AppException here is a missing stored creator, and isFinish is true so the
		// alert closes the screen.
		try {
			// 全データ取得
			getData();
		} catch (final AppException e) {
			handleError(R.string.ErrMsg, e, true);
		}
	}

	/**
	 * 全データを取得し、表示します。
	 * @throws AppException アプリでの例外
	 */
	private void getData() throws AppException {
		// クリエイター情報を取得
		mCreator = getCreatorInfo();
		// Without countries the root panel is drawn only after the sync completes, because the
		// creator panel looks up country names in that table.
		if (!hasCountries()) {
			// 支払い国データが無い場合、同期
			syncOrderCountry();
		} else {
			// 画面表示
			showRootLayout();
		}
	}

	/**
	 * 基本画面を表示します。
	 */
	private void showRootLayout() {
		// Switches from either request sub-panel back to the details view; back() relies on these
		// visibilities.
		findViewById(R.id.creator_info_creator_root_container).setVisibility(View.VISIBLE);
		findViewById(R.id.creator_info_request_container).setVisibility(View.GONE);

		// クリエイター情報Container
		showCreatorLayout();

		// ロイヤリティ情報Container
		getRoyaltyInfo();
	}

	/**
	 * クリエイター情報Containerを表示します。
	 */
	private void showCreatorLayout() {
		((TextView) findViewById(R.id.creator_info_creator_name)).setText(mCreator.getName());
		((TextView) findViewById(R.id.creator_info_creator_mail)).setText(mCreator.getEmail());
		((TextView) findViewById(R.id.creator_info_creator_remittance)).setText(mCreator.getRemittanceLabel());

		// 振込先が0の場合はパスワードを表示しない
		if (mCreator.getRemittance() == 0) {
			// A remittance value of 0 hides the password row; any other value shows it with the
			// stored password.
			findViewById(R.id.creator_info_creator_pass_container).setVisibility(View.GONE);
		} else {
			findViewById(R.id.creator_info_creator_pass_container).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.creator_info_creator_pass)).setText(mCreator.getPass());
		}


		// 日本以外への振込は国を表示
		if (isJapanese()) {
			// Hidden when the creator's country matches the stored Japan row; otherwise the
			// country name is looked up by id.
			findViewById(R.id.creator_info_creator_country_container).setVisibility(View.GONE);
		} else {
			findViewById(R.id.creator_info_creator_country_container).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.creator_info_creator_country)).setText(getCountryById(mCreator.getCountryId()).getCountryName());
		}

		// 申請処理中、未払いがある場合、変更不可
		if (isChanging() || (hasUnPaid())){
			// 申請中、未払いがある場合
			Button button = (Button) findViewById(R.id.creator_info_creator_change_button);
			// Disabled while a change is pending or a payout is unpaid: grey background, no
			// listener, not clickable.
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_2));
			button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_back_color_gray_4));
			button.setOnClickListener(null);
			button.setClickable(false);
		} else {
			// 変更ボタン有効
			Button button = (Button) findViewById(R.id.creator_info_creator_change_button);
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_0));
			button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_text_color_white));
			// setOnClickListener also marks the view clickable again, which undoes
			// setClickable(false) from an earlier disabled pass.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On RESULT_OK onActivityResult redraws the root panel, so the edited details
					// and button states refresh.
					startActivityForResult(CreatorRegistActivity.createIntent(getApplicationContext(), CreatorUtil.CREATOR_DO.CHANGE), REQUEST_CHANGE);
				}
			});
		}
	}

	/**
	 * ロイヤリティ情報Containerを表示します。
	 * @param remain 残高
	 * @param total 総額
	 * @param limit 下限
	 */
	private void showRoyaltyLayout(final int remain, final int total, final int limit) {
		// Called only from a successful royalty sync; the no-data placeholder gives way to the
		// figures.
		findViewById(R.id.creator_info_royalty_no_data).setVisibility(View.GONE);
		findViewById(R.id.creator_info_royalty_container).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.creator_info_royalty_total)).setText(getString(R.string.S4414, getFormattedPrice(total)));
		((TextView) findViewById(R.id.creator_info_royalty_remain)).setText(getString(R.string.S4414, getFormattedPrice(remain)));
		((TextView) findViewById(R.id.creator_info_royalty_text)).setText(getString(R.string.S4413, getFormattedPrice(limit)));

		// remain and limit decide whether the request button is enabled and are captured by its
		// listener.
		setRequestButton(remain, limit);

		// 支払い履歴画面
		findViewById(R.id.creator_info_request_royalty_list_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(RoyaltyPaymentHistoryActivity.createIntent(getApplicationContext()));
			}
		});
	}

	/**
	 * 残高に応じた申請ボタンを設定します。
	 * @param remain 残高
	 * @param limit 下限
	 */
	private void setRequestButton(final int remain, final int limit) {
		Button button = (Button) findViewById(R.id.creator_info_royalty_request_button);
		// Disabled when the balance is below the minimum (for example remain 800, limit 1000),
		// when a payout is unpaid, or when a change is pending.
		if ((remain < limit) || (hasUnPaid()) || (isChanging())) {
			// 申請不可
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_2));
			button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_back_color_gray_4));
			button.setOnClickListener(null);
			button.setClickable(false);
		} else {
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_0));
			button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_text_color_white));
			button.setClickable(true);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 申請表示
					showBeforeRequestLayout(remain, limit);
				}
			});
		}
	}

	/**
	 * 申請画面を表示します。（申請前画面）
	 * @param remain 残高
	 * @param limit 下限
	 */
	private void showBeforeRequestLayout(final int remain, final int limit) {
		// Replaces the details view with the request container, showing its before sub-panel;
		// isShowRequest checks exactly this pair.
		findViewById(R.id.creator_info_creator_root_container).setVisibility(View.GONE);
		findViewById(R.id.creator_info_request_container).setVisibility(View.VISIBLE);
		findViewById(R.id.creator_info_request_before_container).setVisibility(View.VISIBLE);
		findViewById(R.id.creator_info_request_after_container).setVisibility(View.GONE);

		// 申請前画面
		((TextView) findViewById(R.id.creator_info_request_before_text)).setText(
				getString(R.string.S4418, getFormattedPrice(limit), getFormattedPrice(remain)));
		((TextView) findViewById(R.id.creator_info_request_before_rem)).setText(mCreator.getRemittanceLabel());
		TextView attentionTextView = (TextView) findViewById(R.id.creator_info_request_before_attention);
		attentionTextView.setText(Html.fromHtml(getString(R.string.S4419)));
		attentionTextView.setMovementMethod(LinkMovementMethod.getInstance());
		// リンク
		TextView linkTextView = (TextView) findViewById(R.id.creator_info_request_before_link);
		// 申請案内
		linkTextView.setText(Html.fromHtml(getString(R.string.S4432, getString(R.string.magsinc_jp_creator_royalty_url))));
		linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// button_0 goes on to validation with the amounts captured at fetch time; button_1 only
		// returns to the root panel.
		findViewById(R.id.creator_info_request_before_button_0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmRequestRoyalty(remain, limit);
			}
		});
		findViewById(R.id.creator_info_request_before_button_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 戻る
				showRootLayout();
			}
		});
	}

	/**
	 * ロイヤリティ支払いの最終確認を促します。
	 * @param remain 残額
	 * @param limit 下限
	 */
	private void confirmRequestRoyalty(final int remain, final int limit) {
		// ロイヤリティ請求額
		final int inputted = getIntFromEditText();

		// 妥当性のチェック
		if (!checkRequestLimit(remain, limit, inputted)) {
			// A rejected amount shows the same minimum and balance text as the before panel and
			// leaves the panel open for another entry.
			AppUtil.createInfoDialog(CreatorInfoActivity.this, getString(R.string.S4418, getFormattedPrice(limit), getFormattedPrice(remain))).show();
			return;
		}

		// 申請額を確定
		showConfirmDialog(inputted);

		// キーボードを閉じる
		closeSoftwareKeyboard();
	}

	/**
	 * 申請額を確認します。
	 * @param inputted ロイヤリティ額
	 */
	private void showConfirmDialog(final int inputted) {
		// 申請額を確定
		new MaterialDialog.Builder(this)
				.title(R.string.InfoDialogTitle)
				.content(getString(R.string.S4425, getFormattedPrice(inputted), mCreator.getRemittanceLabel()))
				.positiveText(R.string.Yes)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						requestRoyaltyPayment(inputted);
					}
				})
				.negativeText(R.string.No)
				.show();
	}

	/**
	 * ソフトウェアキーボードを閉じます。
	 */
	private void closeSoftwareKeyboard() {
		// Hides the keyboard of whichever view currently has focus, which is normally the amount
		// box after the dialog opens.
		InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * EditText内の値を整数値として取得します。
	 * @return 変換された整数値、不正な文字列の場合は「0」を返します。
	 */
	private int getIntFromEditText() {
		Editable textEdit = ((EditText) findViewById(R.id.creator_info_request_before_box)).getText();
		// Null text means no amount, which becomes 0.
		if (CommonUtils.isNull(textEdit)) {
			return 0;
		}

		int parsed = 0;
		try {
			// Empty input, non-digits and values beyond int range (for example "3000000000") throw
			// NumberFormatException, so parsed stays 0. "-5" parses, but checkRequestLimit rejects
			// it whenever limit is not negative.
			parsed = Integer.valueOf(textEdit.toString());
		} catch (NumberFormatException e) {
		}
		return parsed;
	}

	/**
	 * 申請画面を表示します。（申請後画面）
	 */
	private void showAfterRequestLayout(final int requested) {
		// Reached only after the server accepts the request; isShowCompleteRequest checks this
		// visibility pair.
		findViewById(R.id.creator_info_creator_root_container).setVisibility(View.GONE);
		findViewById(R.id.creator_info_request_container).setVisibility(View.VISIBLE);
		findViewById(R.id.creator_info_request_before_container).setVisibility(View.GONE);
		findViewById(R.id.creator_info_request_after_container).setVisibility(View.VISIBLE);

		// 申請後画面
		((TextView) findViewById(R.id.creator_info_request_after_text)).setText(
				getString(R.string.S4423, getFormattedPrice(requested), mCreator.getRemittanceLabel()));
		TextView attentionTextView = (TextView) findViewById(R.id.creator_info_request_after_attention);
		attentionTextView.setText(Html.fromHtml(getString(R.string.S4419)));
		attentionTextView.setMovementMethod(LinkMovementMethod.getInstance());
		// リンク
		TextView linkTextView = (TextView) findViewById(R.id.creator_info_request_after_link);
		// 申請案内
		linkTextView.setText(Html.fromHtml(getString(R.string.S4433, getString(R.string.magsinc_jp_creator_royalty_url))));
		linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// Returning to the root panel fetches the royalty figures again, so the new balance and
		// the unpaid state show up.
		findViewById(R.id.creator_info_request_after_button_0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 戻る
				showRootLayout();
			}
		});
	}

	/**
	 * OrderCountryデータを同期します。
	 */
	private void syncOrderCountry() {
		// Offline with no country data the screen cannot be drawn, so the dialog is told to finish
		// the activity.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			// ネットが無い場合、なにもできない
			showNetWorkErrDialog(true);
			return;
		}
		// Both sync callbacks dismiss this dialog before doing anything else.
		final ProgressDialog progress = AppUtil.createProgressDialog(this, null);
		progress.show();

		OrderCountryAccessor.getWritable(getApplicationContext()).sync(new OrderCountryAccessor.OrderCountrySyncListener() {
			@Override
			public void onException() {
				// ネットがつながらない場合
				progress.dismiss();
				// A sync failure is treated as fatal (isFinish true), like the offline case.
				handleError(R.string.ErrMsg, new AppException(ErrorCode.E011901), true);
			}

			@Override
			public void onComplete(List<OrderCountry> orderCountryList) {
				progress.dismiss();
				showRootLayout();
			}
		});
	}

	/**
	 * 支払い国データを保持しているかどうかを返します。
	 * @return 保持している場合はtrue、そうでない場合はfalse
	 */
	private boolean hasCountries() {
		// Any stored row counts; an empty table triggers syncOrderCountry.
		return 0 < OrderCountryAccessor.getWritable(getApplicationContext()).getCount();
	}

	/**
	 * クリエイターの国が日本かどうかを返します。
	 * @return 日本の場合はtrue、そうでない場合はfalse
	 */
	private boolean isJapanese() {
		OrderCountry countryJapan = OrderCountryAccessor.getWritable(getApplicationContext()).getJapan();
		// If there is no Japan row this returns false, so the country row is shown. Japan's id is
		// cast to int before comparing it with the creator's id.
		return !CommonUtils.isNull(countryJapan) && mCreator.getCountryId() == (int) countryJapan.getCountryId();
	}

	/**
	 * 国IDから国情報を取得します。
	 * @param countryId 取得したい国ID
	 * @return OrderCountry
	 */
	private OrderCountry getCountryById(final int countryId) {
		return OrderCountryAccessor.getWritable(getApplicationContext()).getByCountryId(countryId);
	}


	/**
	 * クリエイター情報を取得します。
	 * @return Creator
	 * @exception AppException アプリでの例外
	 */
	private Creator getCreatorInfo() throws AppException {
		Creator creator = CreatorAccessor.getWritable(getApplicationContext()).getCreator();
		// A missing creator becomes E011902, which onCreate turns into a closing error dialog.
		if (CommonUtils.isNull(creator)) {
			throw new AppException(ErrorCode.E011902);
		}
		return creator;
	}

	/**
	 * 残高やロイヤリティポイントの累計金額などの情報を取得します。
	 */
	private void getRoyaltyInfo() {
		// Offline shows the no-data placeholder silently, without an error dialog.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			// ネットが無い場合、なにもできない
			findViewById(R.id.creator_info_royalty_no_data).setVisibility(View.VISIBLE);
			findViewById(R.id.creator_info_royalty_container).setVisibility(View.GONE);
			return;
		}
		final ProgressDialog progress = AppUtil.createProgressDialog(this, null);
		progress.show();

		// On success the creator panel is redrawn after the figures, so its change button is
		// re-evaluated once the royalty sync has finished.
		RoyaltyPaymentAccessor.getWritable(getApplicationContext()).syncRoyaltyInfo(new RoyaltyPaymentAccessor.GetRoyaltyInfoListener() {
			@Override
			public void onSuccess(final int remain, final int total, final int limit) {
				progress.dismiss();
				// 成功
				showRoyaltyLayout(remain, total, limit);

				// クリエイター情報Containerを表示
				showCreatorLayout();
			}

			@Override
			public void onFailed() {
				progress.dismiss();
				// ネットがつながらない場合
				findViewById(R.id.creator_info_royalty_no_data).setVisibility(View.VISIBLE);
				findViewById(R.id.creator_info_royalty_container).setVisibility(View.GONE);
				// A royalty fetch failure is reported but not fatal (isFinish false); the details
				// stay usable.
				handleError(R.string.ErrMsg, new AppException(ErrorCode.E011903), false);
			}
		});
	}

	/**
	 * ロイヤリティの支払いを申請します。
	 * @param inputted ロイヤリティ請求額
	 */
	private void requestRoyaltyPayment(final int inputted) {
		// Offline only informs the user; the screen stays open on the before panel.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			// ネットが無い場合、なにもできない
			showNetWorkErrDialog(false);
			return;
		}
		final ProgressDialog progress = AppUtil.createProgressDialog(this, null);
		progress.show();

		// Each of the four callbacks dismisses the progress first. Success shows the after panel
		// with the submitted amount; each failure passes its own message and error code to
		// showRequestErrDialog.
		RoyaltyPaymentAccessor.getWritable(getApplicationContext()).requestRoyaltyPayment(inputted, new RoyaltyPaymentAccessor.RequestRoyaltyPaymentListener() {
			@Override
			public void onSuccess() {
				// 正常終了
				progress.dismiss();

				// 完了画面表示
				showAfterRequestLayout(inputted);
			}

			@Override
			public void onDuplicateRequest() {
				// 重複申請エラー
				progress.dismiss();

				// エラーダイアログを表示
				showRequestErrDialog(getString(R.string.S4426), new AppException(ErrorCode.E011904));
			}

			@Override
			public void onInsufficientFunds() {
				// 残高不足エラー
				progress.dismiss();

				// エラーダイアログを表示
				showRequestErrDialog(getString(R.string.S4427), new AppException(ErrorCode.E011905));
			}

			@Override
			public void onFailed() {
				// ネットがつながらない場合(または、その他失敗)
				progress.dismiss();

				// エラーダイアログを表示
				showRequestErrDialog(getString(R.string.ErrMsg), new AppException(ErrorCode.E011906));
			}
		});
	}

	/**
	 * エラーを表示します。
	 * @param message メッセージ
	 * @param e エラー
	 */
	private void showRequestErrDialog(final String message, final BaseAppException e) {
		// The error is reported to Analytics and Firebase before the dialog, and the title
		// includes the exception message.
		TRACKER.send(Report.exception(e));
		errFire(e);

		new MaterialDialog.Builder(this)
				.title(getString(R.string.ErrorDialogTitle, e.getMessage()))
				.content(message)
				.positiveText(R.string.OK)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// Confirming the error returns to the root panel, which refetches the
						// balance.
						showRootLayout();
					}
				})
				.show();
	}

	/**
	 * 現在、申請中で未払いのロイヤリティ支払いがあるかどうかを返します。
	 * @return 申請中で未払いのロイヤリティ支払いがある場合はtrue、そうでない場合はfalse
	 */
	private boolean hasUnPaid() {
		return RoyaltyPaymentAccessor.getWritable(getApplicationContext()).hasUnPaid();
	}

	/**
	 * 現在、情報を変更中(申請中)かどうかを返します。
	 * @return 申請中の場合はtrue、そうでない場合はfalse
	 */
	private boolean isChanging() {
		return CreatorUtil.isChanging(getApplicationContext());
	}

	/**
	 * 申請額が下限以上かつ残高以下かどうかを返します。
	 * @return 範囲内の場合はtrue、そうでない場合はfalse
	 */
	private boolean checkRequestLimit(int remain, int limit, int req) {
		// Both bounds are inclusive: with limit 1000 and remain 5000, 1000 and 5000 pass while 999
		// and 5001 fail.
		if((limit > req) || (req > remain)) {
			return false;
		}
		return true;
	}

	/**
	 * 値を物理的に表現するフォーマット形式に変換します。
	 * @param original 変換したい数値
	 * @return 変換後の数値
	 */
	private String getFormattedPrice(final int original) {
		// Uses the default locale's grouping, for example 12345 becomes "12,345" in an English
		// locale.
		return NumberFormat.getInstance().format(original);
	}

	/**
	 * ネットワークエラーダイアログを表示します。
	 * @param isFinish 完了有無
	 */
	private void showNetWorkErrDialog(final boolean isFinish) {
		new MaterialDialog.Builder(this)
				.title(R.string.InfoDialogTitle)
				.content(R.string.NetworkErr)
				.positiveText(R.string.Yes)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// Only when isFinish is true does confirming close the activity; otherwise
						// the current panel stays.
						if (isFinish) {
							finish();
						}
					}
				})
				.show();
	}

	/**
	 * エラー処理を行います。
	 *
	 * @param resId タイトル
	 * @param e エラー
	 * @param isFinish エラー後に、アクティビティーを終了するかどうか
	 */
	private void handleError(final int resId, final BaseAppException e, final boolean isFinish) {
		// The alert is shown first, then the same exception is sent to Analytics and to Firebase.
		AppUtil.showAlertDialog(this, getString(resId), e, isFinish);

		// GA
		TRACKER.send(Report.exception(e));
		// Firebase
		errFire(e);
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed child results are ignored and the current panel stays as it is.
		if (resultCode != RESULT_OK) {
			// エラー
			return;
		}

		if (requestCode == REQUEST_CHANGE) {
			// クリエイター情報変更後
			showRootLayout();
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled, yet true is returned for every item.
		switch (item.getItemId()) {
			// 戻るボタンが押された場合
			case android.R.id.home:
				// GA
				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_CREATOR_INFO, Action.BACK_TO_TOP, "アクションバー"));

				// バックボタンが押された場合の処理
				AppUtil.backToHome(this);
				break;
		}

		return true;
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	public final void onBackPressed() {
		back();
	}

	/**
	 * 適切な前画面に戻ります。
	 */
	private void back() {
		// From either request sub-panel, back returns to the root panel; from the root panel it
		// sets RESULT_OK and lets the superclass finish the screen.
		if (isShowRequest() || isShowCompleteRequest()) {
			// 申請画面から
			showRootLayout();
		}
		else {
			// メイン画面へ
			setResult(RESULT_OK);
			super.onBackPressed();
		}
	}

	/**
	 * 申請画面を表示しているかどうかを返します。
	 * @return 申請画面を表示している場合はtrue、そうでない場合はfalse
	 */
	private boolean isShowRequest() {
		// Both the request container and the before sub-panel must be visible, because the after
		// sub-panel shares the container.
		return (findViewById(R.id.creator_info_request_container).getVisibility() == View.VISIBLE
				&& findViewById(R.id.creator_info_request_before_container).getVisibility() == View.VISIBLE);
	}

	/**
	 * 申請完了画面を表示しているかどうかを返します。
	 * @return 申請完了画面を表示している場合はtrue、そうでない場合はfalse
	 */
	private boolean isShowCompleteRequest() {
		return (findViewById(R.id.creator_info_request_container).getVisibility() == View.VISIBLE
				&& findViewById(R.id.creator_info_request_after_container).getVisibility() == View.VISIBLE);
	}
}
