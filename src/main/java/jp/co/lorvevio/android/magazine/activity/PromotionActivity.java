/*
 * Builds a screen showing the user's point balance, a coupon summary and a list of promotions.
 * onCreate reads the back-arrow flag, then makeLayout sets the layout and fills the three sections
 * in a fixed order: points, coupons, promotions. When the device is offline, points and promotions
 * come from stored data and the coupon section is hidden. When online, each accessor's sync call
 * hands its result to a listener that updates the views. Promotion rows are inflated into one
 * container, and a fixed account-registration entry goes first for users who are not both
 * registered and logged in.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CouponAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PointAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PromotionAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Coupon;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Point;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Promotion;
import jp.co.lorvevio.android.lib.asunaro.http.volley.ImageLoaderFactory;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.util.AppUtil;

/**
 * <h3>キャンペーン画面アクティビティ(Promotion Screen)</h3>
 * ポイント、クーポン、キャンペーンを表示します。
 */
public class PromotionActivity extends FirebaseAppCompatActivity {
	// =========================================================================
	// ----private static final
	// プロパティー

	/**
	 * 戻る矢印を表示するかどうかを示す拡張データの名前です。
	 */
	private static final String EXTRA_KEY_ARROW = "extra_key_arrow";

	/**
	 * トラッカー。
	 */
	private static final Tracker TRACKER;

	static {
		// Resolved once, when the class loads, from the application singleton, and shared by every
		// instance of this activity.
		TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
	}

	// =========================================================================
	// ----private
	// プロパティー

	/**
	 * 戻る矢印を表示するかどうか。
	 */
	private boolean mArrow;

	/**
	 * Assigned in onCreate and used only by setPromotions to fetch promotion images, so it is
	 * non-null whenever rows with images are built.
	 */
	private ImageLoader mImageLoader;
	
	
	// =========================================================================
	// ----public static
	// メソッド

	/**
	 * このクラスのインテントを作成します。
	 * @param context コンテキスト。
	 * @param arrow 戻る矢印を表示するかどうか。
	 * @return このクラスのインテント。
	 * @throws NullPointerException 渡したコンテキストがnullだった場合に終了
	 */
	public static Intent createIntent(Context context, boolean arrow) {
		Intent intent = new Intent(context ,PromotionActivity.class);
		// onCreate reads this extra back with a default of false, so an intent started without it
		// shows no back arrow.
		intent.putExtra(EXTRA_KEY_ARROW, arrow);
		return intent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//イメージローダーの取得
		mImageLoader = ImageLoaderFactory.defaultImageLoader(getApplicationContext());
		Intent intent = getIntent();
		mArrow = intent.getBooleanExtra(EXTRA_KEY_ARROW, false);
		// makeLayout must run after mArrow is set, because it decides from that flag whether to
		// enable the up arrow.
		makeLayout();
	}

	/**
	 * レイアウト作成
	 */
	private void makeLayout() {
		// The content view must be set before the get*Data calls below, since each of them looks
		// up its views by id in this layout.
		setContentView(R.layout.promotion);
		if(mArrow) {
			// Shown only when the caller asked for it; a tap on the arrow reaches
			// onOptionsItemSelected as android.R.id.home.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		getPointData();
		getCouponData();
		getPromotionData();
	}

	/**
	 * ポイント情報取得.
	 */
	private void getPointData() {
		UserAccessor userAccessor = UserAccessor.getWritable(getApplicationContext());
		PointAccessor pointAccessor = PointAccessor.getWritable(getApplicationContext());

		//オフラインであれば保存済みポイントを表示
		if(!NetworkUtils.isConnected(getApplicationContext())) {
			// Offline path: shows the stored point using the default locale's number grouping,
			// e.g. 12345 becomes "12,345" in an English locale, then closes both accessors before
			// returning.
			Point point = pointAccessor.getPoint();
			TextView pointTextView = (TextView)findViewById(R.id.promotion_point_label);
			pointTextView.setText(getString(R.string.S4901, NumberFormat.getInstance().format(point.getPoint())));
			userAccessor.close();
			pointAccessor.close();
			return;
		}

		//ポイント取得
		//現在ログインしているユーザーのポイントを取得
		try {
			// The listener ignores results flagged as conflicting and otherwise writes the
			// server's point to the label. The stored point is written right after sync returns,
			// so the label ends up showing whichever of the two writes runs last.
			pointAccessor.sync(new PointAccessor.PointSyncListener() {

				@Override
				public void onSync(Point point, boolean isConflict) {
					//サーバ上のポイントを表示
					if (isConflict) {
						return;
					}
					setPointLayout(point);
				}
			});
			//現在の値を表示
			setPointLayout(pointAccessor.getPoint());
		} finally {
			// Closing in finally releases both accessors even if sync or getPoint throws.
			userAccessor.close();
			pointAccessor.close();
		}
	}

	/**
	 * ポイント表示のレイアウト設定.
	 * @param point ポイント
	 */
	private void setPointLayout(final Point point) {
		// Shared by the sync listener and the immediate display of the stored value; the offline
		// branch above writes the same text inline.
		TextView pointTextView = (TextView)findViewById(R.id.promotion_point_label);
		pointTextView.setText(getString(R.string.S4901, NumberFormat.getInstance().format(point.getPoint())));
	}

	/**
	 * クーポン情報取得.
	 */
	private void getCouponData() {
		// No stored coupons are used offline, so the whole coupon section is hidden instead.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			View couponTextView = findViewById(R.id.promotion_coupon_container);
			couponTextView.setVisibility(View.GONE);
			return;
		}
		CouponAccessor couponAcessor = CouponAccessor.getWritable(getApplicationContext());
		// The container is made visible only from onSuccess and hidden again on failure, so the
		// section appears only after a successful sync.
		couponAcessor.sync(new CouponAccessor.CouponSyncListener(){
			//クーポンが取得できた
			@Override
			public void onSuccess(ArrayList<Coupon> list) {
				View couponTextView = findViewById(R.id.promotion_coupon_container);
				couponTextView.setVisibility(View.VISIBLE);
				setCouponLayout(list);
			}
			//クーポンの取得に失敗
			@Override
			public void onFailedToGet() {
				View couponTextView = findViewById(R.id.promotion_coupon_container);
				couponTextView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * クーポン表示のレイアウト設定.
	 */
	private void setCouponLayout(final ArrayList<Coupon> coupons) {
		// The total is summed in a long. For example, coupons worth 500 and 300 give a count of 2
		// and a total of 800, which fill the two placeholders of S4902. The list must be non-null,
		// because the loop iterates it directly.
		long couponTotalValue = 0;
		int couponCount = 0;
		for(Coupon coupon : coupons) {
			couponCount += 1;
			couponTotalValue += coupon.getValue();
		}
		TextView couponTextView = (TextView)findViewById(R.id.promotion_coupon_label);
		couponTextView.setText(getString(R.string.S4902,
				NumberFormat.getInstance().format(couponTotalValue),
				String.valueOf(couponCount)));
		// An empty list still shows the label with 0 and 0, but it hides the jump icon and
		// attaches no click listener, so the container cannot be tapped.
		if(coupons.isEmpty()) {
			findViewById(R.id.promotion_coupon_jump_icon).setVisibility(View.GONE);
		} else {
			findViewById(R.id.promotion_coupon_jump_icon).setVisibility(View.VISIBLE);
			//遷移
			View couponContainer = findViewById(R.id.promotion_coupon_container);
			couponContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The captured coupon list is passed straight to CouponActivity, so that
					// screen shows the same coupons this summary counted.
					startActivity(CouponActivity.createIntent(getApplicationContext(), coupons));
				}
			});
		}
	}

	/**
	 * キャンペーン情報取得.
	 */
	private void getPromotionData() {
		//非通信なら保存されたキャンペーンを表示
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			// Offline path: stored promotions are shown without a progress dialog, and the
			// accessor is closed as soon as they are read.
			PromotionAccessor promotionAccessor = PromotionAccessor.getWritable(getApplicationContext());
			setPromotions(promotionAccessor.get());
			promotionAccessor.close();
			return;
		}
		// The dialog is dismissed only inside onCompleted, so it stays on screen until the sync
		// listener runs.
		final ProgressDialog dialog = AppUtil.createProgressDialog(this, getString(R.string.ProgressLoadingMessage));
		dialog.show();
		PromotionAccessor promotionAccessor = PromotionAccessor.getWritable(getApplicationContext());
		promotionAccessor.sync(new PromotionAccessor.PromotionSyncListener() {

			@Override
			public void onCompleted(List<Promotion> promotions) {
				dialog.dismiss();
				setPromotions(promotions);
			}
		});

	}

	/**
	 * キャンペーンのセットと表示.
	 * @param promotions プロモーション
	 */
	private void setPromotions(List<Promotion> promotions) {
		// Rows are appended to the container without clearing it, so each call adds to the rows
		// already there.
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout parent = (LinearLayout)findViewById(R.id.promotion_promotion_container);
		//ログインしていない場合は固定のキャンペーンを最初に表示
		if(!checkStatus()) {
			// The account entry is built from string resources and takes the same row layout with
			// its image hidden. Its title is plain text, while its detail is rendered as HTML.
			Promotion accountPromotion = getAccountPromotion();
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.promotion_item, parent, false);
			layout.findViewById(R.id.promotion_item_img).setVisibility(View.GONE);
			//タイトル
			TextView titlTextView = (TextView) layout.findViewById(R.id.promotion_item_title);
			titlTextView.setText(accountPromotion.getTitle());
			titlTextView.setVisibility(View.VISIBLE);
			//本文
			String detailRet = accountPromotion.getDetail().replaceAll("\n", "<br/>");
			TextView contentTextView = (TextView) layout.findViewById(R.id.promotion_item_detail);
			// LinkMovementMethod makes links inside the HTML detail tappable.
			contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
			contentTextView.setText(Html.fromHtml(detailRet));
			contentTextView.setVisibility(View.VISIBLE);
			//遷移
			contentTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the detail opens MyPageActivity and finishes this screen, so Back
					// from there does not return here.
					startActivity(new Intent(getApplicationContext(), MyPageActivity.class));
					finish();
				}
			});
			parent.addView(layout);
		}

		// A null or empty list stops here, but only after the account entry has been added, so a
		// user who is not logged in still sees it.
		if (CommonUtils.isNull(promotions) || promotions.isEmpty()) {
			return;
		}

		for(final Promotion promotion : promotions) {
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.promotion_item, parent, false);
			//タイトル
			if (promotion.hasTitle()) {
				// Newlines are turned into <br/> because Html.fromHtml treats a plain line break
				// as whitespace. For example, "A\nB" renders on two lines instead of as "A B".
				String ret = promotion.getTitle().replaceAll("\n", "<br/>");
				TextView titlTextView = (TextView) layout.findViewById(R.id.promotion_item_title);
				titlTextView.setMovementMethod(LinkMovementMethod.getInstance());
				titlTextView.setText(Html.fromHtml(ret));
				titlTextView.setVisibility(View.VISIBLE);
			} else {
				layout.findViewById(R.id.promotion_item_title).setVisibility(View.GONE);
			}
			//本文
			if (promotion.hasDetail()) {
				String ret = promotion.getDetail().replaceAll("\n", "<br/>");
				TextView contentTextView = (TextView) layout.findViewById(R.id.promotion_item_detail);
				contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
				contentTextView.setText(Html.fromHtml(ret));
				contentTextView.setVisibility(View.VISIBLE);
			} else {
				layout.findViewById(R.id.promotion_item_detail).setVisibility(View.GONE);
			}
			//画像
			if (promotion.hasImage()) {
				layout.findViewById(R.id.promotion_item_img).setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView)layout.findViewById(R.id.promotion_item_img);
				ImageLoader.ImageListener listener =
						ImageLoader.getImageListener(imageView, R.drawable.square_img_gray, R.drawable.square_img_gray);
				// キャンペーンイメージを読込
				mImageLoader.get(promotion.getImageUrl(), listener, imageView.getWidth(), imageView.getHeight());
			} else {
				layout.findViewById(R.id.promotion_item_img).setVisibility(View.GONE);
			}
			//遷移
			if (promotion.hasImageJump()) {
				// The jump listener is attached to the image view only, so when hasImage is false
				// that view is gone and the jump cannot be triggered.
				layout.findViewById(R.id.promotion_item_img).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						browseHp(promotion.getImageStartUrl());
					}
				});
			}
			parent.addView(layout);
		}
	}

	/**
	 * アカウント登録の促し説明のプロモーション.
	 * @return AccountPromotion プロモーション
	 */
	private Promotion getAccountPromotion() {
		// Builds a Promotion that is not saved anywhere; only its title and detail are set, which
		// is all setPromotions reads for the account entry.
		Promotion accountPromotion = new Promotion();
		accountPromotion.setTitle(getString(R.string.S4903));
		accountPromotion.setDetail(getString(R.string.S4904));
		return accountPromotion;
	}

	/**
	 * アカウント登録とログインをチェック.
	 * @return 登録済みかつログイン済みならtrue
	 */
	private boolean checkStatus() {
		UserAccessor userAccessor = UserAccessor.getWritable(getApplicationContext());
		try {
			// Returns true only when hasAccount and isLoggedIn both hold. The finally block closes
			// the accessor on every return path.
			boolean isAccountRegistered = false;
			//アカウント未登録
			if(!userAccessor.hasAccount()) {
				return isAccountRegistered;
			}
			//ログインしていなければ
			if (!userAccessor.isLoggedIn()) {
				return isAccountRegistered;
			}
			return true;
		} finally {
			userAccessor.close();
		}
	}

	/**
	 * 遷移
	 */
	private void browseHp(String url) {
		// If no installed app can handle the URL, startActivity throws ActivityNotFoundException.
		// FLAG_ACTIVITY_NEW_TASK opens the browser in its own task.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		//「ブラウザカテゴリ」を指定
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		//「新しくタスクを起動」を指定
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		// Every item returns true and so counts as consumed, but only the home item logs an event
		// and navigates.
		if (item.getItemId() == android.R.id.home) {
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_PROMOTION, Action.BACK_TO_TOP, "アクションバー"));
		    AppUtil.backToHome(this);
		}
		return true;
	}
}
