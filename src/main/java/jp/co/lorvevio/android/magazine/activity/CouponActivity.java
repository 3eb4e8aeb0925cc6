/*
 * Shows a full-screen list of coupons without a title bar, and copies a tapped coupon's code to
 * the clipboard. The list comes from the Serializable extra written by createIntent on first
 * launch, or from the saved instance state after recreation. It is then handed to
 * CouponListAdapter, which calls back onClickCoupon for a tapped row. onSaveInstanceState writes
 * the same list under STATE_COUPON, so a recreated screen does not depend on the launch Intent.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ListView;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Coupon;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.CouponListAdapter;
import jp.co.lorvevio.android.magazine.util.AppUtil;

/**
 * クーポンのコード一覧を表示するアクティビティークラスです。
 * 
 */
public class CouponActivity extends Activity implements CouponListAdapter.CouponClickListener {
	static {
		// Assigned once when the class loads, from the application singleton, so that instance
		// must already exist the first time this class is touched.
		TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
	}
	private static final Tracker TRACKER;

	// Intentに記載する情報
	public static final String EXTRA_KEY_COUPON_LIST = "extra_coupon_list"; // Serializable

	// State
	private static final String STATE_COUPON = "state_coupon";

	// Fields
	private ArrayList<Coupon> mList;

	/**
	 * コンストラクタ。
	 */
	public CouponActivity() {
		super();
	}

	/**
	 * Intentを作成して返します。
	 * 
	 * @param context Context
	 * @param list クーポンリスト
	 * @return Intent
	 */
	public static Intent createIntent(Context context, ArrayList<Coupon> list) {
		Intent intent = new Intent(context, CouponActivity.class);
		intent.putExtra(EXTRA_KEY_COUPON_LIST, list);
		return intent;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**** 再設定 ****/
		if (!CommonUtils.isNull(savedInstanceState)) {
			// 復旧
			mList = restoreState(savedInstanceState);
		} else {
			// 初回起動の場合
			Intent intent = getIntent();
			// Unchecked cast of the extra that createIntent stored; if the extra is absent, mList
			// stays null and is passed to the adapter as is.
			mList = (ArrayList<Coupon>) intent.getSerializableExtra(EXTRA_KEY_COUPON_LIST);
		}

		/**** レイアウト作成 ****/
		// Windowの重複部分を削除
		setWindowLayout();

		// レイアウトを作成
		makeLayout();

		// コピーの説明
		AppUtil.showToast(this, this.getString(R.string.S2704)).show();
	}

	/**
	 * Windowの重複部分を削除します。
	 */
	private void setWindowLayout() {
		// Titleバーの削除
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setContentView has to follow requestWindowFeature, because window features must be
		// requested before content is added; setLayout then stretches the window to fill the
		// screen.
		this.setContentView(R.layout.coupon);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * レイアウトを作成します。
	 */
	private void makeLayout() {
		// ListView
		CouponListAdapter adapter = new CouponListAdapter(this.getApplicationContext(), R.layout.coupon, mList);
		adapter.setCouponClickListener(this);

		// Needs the layout set in setWindowLayout, which is why onCreate calls makeLayout second.
		ListView listView = (ListView) this.findViewById(R.id.coupon_listview);
		listView.setAdapter(adapter);
	}

	/**
	 * クーポンをクリップボードにコピーします。
	 * @param code コード
	 */
	private void copyToClipboard(String code) {
		ClipboardManager clipboard = (ClipboardManager)
				getSystemService(CLIPBOARD_SERVICE);
		// The label only describes the clip; the coupon code alone is the pasted text.
		ClipData clip = ClipData.newPlainText("LABEL", code);
		clipboard.setPrimaryClip(clip);

		AppUtil.showToast(this, R.string.S2703, code).show();
	}

	@Override
	public final void onClickCoupon(String code) {
		// コードをクリップボードにコピー
		copyToClipboard(code);
	}

	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		// The list goes into the bundle before the superclass saves, under the key that
		// restoreState reads back.
		saveState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * State情報を保存します。
	 *
	 * @param savedInstanceState Bundle
	 */
	private void saveState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable(STATE_COUPON, mList);
	}

	/**
	 * 情報を復旧します。
	 * @param savedInstanceState Bundle
	 * @return クーポンリスト
	 */
	private ArrayList<Coupon> restoreState(Bundle savedInstanceState){
		// Unchecked cast of the list that saveState stored under STATE_COUPON.
		return (ArrayList<Coupon>) savedInstanceState.getSerializable(STATE_COUPON);
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}
}
