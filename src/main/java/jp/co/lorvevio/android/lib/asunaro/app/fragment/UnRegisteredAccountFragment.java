/*
 * Shows the account panel: the profile code, the point balance, and the signup, signin, invite and
 * privilege-code buttons. onActivityCreated wires the button handlers first and then fills in the
 * contents. Each handler sends an analytics event and then passes a key to the listener set
 * through setOnUnRegisteredClickListener. The contents depend on UserAccessor.hasAccount. With no
 * account, the fields are reset and the buttons hidden. With an account, the profile code and
 * points are shown, and the privilege container appears only for users who have no invited id.
 */
package jp.co.lorvevio.android.lib.asunaro.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PointAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.Action;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.AnalyticsReport;
import jp.co.lorvevio.android.lib.asunaro.app.analytics.Category;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Point;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

public class UnRegisteredAccountFragment extends Fragment {

	private static final Logger LOGGER = Logger.getLogger(
			RegisteredAccountFragment.class, false);

	/**
	 * Stays null until setOnUnRegisteredClickListener is called. The click handlers call it
	 * without a null check, so it must be set before the user can tap a button.
	 */
	private OnUnRegisteredClickListener mListener;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		return inflater.inflate(R.layout.account_un_registered, container, false);
	}

	/**
	 * Runs after onCreateView, so getView() is non-null in both helpers. makeLayout attaches
	 * handlers to views that setContents may then hide.
	 */
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		makeLayout();

		setContents();
	}

	/**
	 * Each of the four handlers sends an event labelled "-" and then forwards one key. POINT is
	 * never sent from here.
	 */
	private void makeLayout() {
		getView().findViewById(R.id.un_registered_information_signup).
				setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						TRACKER.send(AnalyticsReport.event(Category.ASUNARO_CATEGORY_UNREGISTERED_ACCOUNT,
								Action.ASUNARO_BUTTON_SIGNUP, "-"));
						mListener.onUnRegisteredClick(UnRegisteredClickKey.SIGNUP);
					}
				});


		getView().findViewById(R.id.un_registered_information_signin)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						TRACKER.send(AnalyticsReport.event(Category.ASUNARO_CATEGORY_UNREGISTERED_ACCOUNT,
								Action.ASUNARO_BUTTON_SIGNIN, "-"));
						mListener.onUnRegisteredClick(UnRegisteredClickKey.SIGNIN);
					}
				});

		getView().findViewById(R.id.un_registered_invite_button)
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				TRACKER.send(AnalyticsReport.event(Category.ASUNARO_CATEGORY_UNREGISTERED_ACCOUNT,
						Action.ASUNARO_BUTTON_INVITE, "-"));
				mListener.onUnRegisteredClick(UnRegisteredClickKey.INVITE);
			}
		});

		getView().findViewById(R.id.un_registered_privilege_button)
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				TRACKER.send(AnalyticsReport.event(Category.ASUNARO_CATEGORY_REGISTERED_ACCOUNT,
						Action.ASUNARO_BUTTON_INPUT_CODE, "-"));
				mListener.onUnRegisteredClick(UnRegisteredClickKey.PRIVILEGE);
			}
		});
	}

	/**
	 * A user with no account gets cleared fields and hidden controls, then returns early. For any
	 * other user the profile code, the privilege container and the points are filled from stored
	 * data.
	 */
	private void setContents() {
		final View privilegeContainer = getView().findViewById(R.id.un_registered_privilege_container);
		if (!hasAccount()) {
			// 未登録ユーザ
			UserAccessor accessor = UserAccessor.getWritable(getActivity().getApplicationContext());
			try {
				((TextView) getView().findViewById(R.id.un_registered_profile_code_string))
				.setText("");
				((TextView) getView().findViewById(R.id.un_registered_point))
				.setText("0");
				getView().findViewById(R.id.un_registered_information_signup).setVisibility(View.GONE);
				getView().findViewById(R.id.un_registered_information_signin).setVisibility(View.GONE);
				getView().findViewById(R.id.un_registered_information_text).setVisibility(View.GONE);
				getView().findViewById(R.id.un_registered_invite_button).setVisibility(View.GONE);
				privilegeContainer.setVisibility(View.GONE);
				// Returning here skips the registered-user steps below. The finally block still
				// closes the accessor.
				return;
			} finally {
				accessor.close();
			}
		}

		// 登録ユーザ
		Account account = getData().getAccount();

		// プロファイルコード
		((TextView) getView().findViewById(R.id.un_registered_profile_code_string))
			.setText(account.getInvitationId());

		// The privilege-code entry is offered only while the stored invited id is empty.
		if (CommonUtils.isEmpty(account.getInvitedId())) {
			privilegeContainer.setVisibility(View.VISIBLE);
		} else {
			privilegeContainer.setVisibility(View.GONE);
		}

		// ポイント
		setPoint();

	}

	/**
	 * 所持ポイントをセットします。
	 */
	private void setPoint() {

		// Accessorを取得
		UserAccessor userAccessor = UserAccessor.getWritable(getActivity());

		// A sync callback is registered first, and then the stored point is shown at once. If the
		// callback later runs without error, its value replaces the label, formatted the same way.
		PointAccessor accessor = PointAccessor.getWritable(getActivity());
		try {
			// 所持ポイントをセットする
			accessor.sync(new PointAccessor.PointSyncListener() {

				@Override public void onSync(
						final Point data, final boolean hasError) {
					// The callback can arrive after the fragment has left the screen. Touching
					// getView() or getString() then would fail, so it returns early.
					if (CommonUtils.isNull(getActivity()) || getActivity().isFinishing() || getView() == null) {
						// 画面が存在しない・画面を閉じようとしている場合は何もせずに返す
						return;
					}

					if (hasError) {
						// エラーが発生した場合は何も行わない
						return;
					}
					// ポイントをセットしラベルを表示する
					((TextView) getView().findViewById(R.id.un_registered_point))
							.setText(getString(
									R.string.asunaroF02_05,
									NumberFormat.getInstance().format(data.getPoint())));
				}
			});

			// 現在の所持ポイントを取得
			Point point = accessor.getPoint();

			((TextView) getView().findViewById(R.id.un_registered_point))
					.setText(getString(
							R.string.asunaroF02_05,
							NumberFormat.getInstance().format(point.getPoint())));

		} finally {
			// Both accessors are closed in finally, even if getPoint or the label update throws.
			userAccessor.close();
			accessor.close();
		}

	}
	/**
	 * 保存されているデータを返します。
	 *
	 * @return データ
	 */
	private User getData() {
		// Opens a fresh accessor for each call and closes it before returning, so the returned
		// User is read once per call.
		UserAccessor accessor = UserAccessor.getWritable(getActivity());

		try {
			return accessor.getUser();
		} finally {
			accessor.close();
		}
	}

	/**
	 * アカウントを所持しているか確認し結果を返します。
	 *
	 * @return 確認結果
	 */
	private boolean hasAccount() {
		// Like getData, this uses its own short-lived accessor. Each call to setContents therefore
		// opens and closes several accessors.
		UserAccessor accessor = UserAccessor.getWritable(getActivity());

		try {
			return accessor.hasAccount();
		} finally {
			accessor.close();
		}
	}

	/**
	 * Set once when the class loads. AsunaroApplication.getInstance() is called before the default
	 * tracker is fetched, and every handler shares this one tracker.
	 */
	private static final Tracker TRACKER;
	static {
	  AsunaroApplication.getInstance();
	  TRACKER = AsunaroApplication.getDefaultTracker();
	}

	/**
	 * Must be called before the view becomes interactive, because the handlers use mListener
	 * directly.
	 */
	public final void setOnUnRegisteredClickListener(final OnUnRegisteredClickListener listener) {
		mListener = listener;
	}

	/**
	 * The set of keys a listener can receive. This class sends SIGNUP, SIGNIN, INVITE and
	 * PRIVILEGE.
	 */
	public enum UnRegisteredClickKey {
		SIGNUP, SIGNIN, POINT, INVITE, PRIVILEGE
	}

	public interface OnUnRegisteredClickListener {
		void onUnRegisteredClick(UnRegisteredClickKey key);
	}



}
