/*
 * Shows a product-type menu: six fixed header rows, one per product type, above a list of
 * activated, valid client content records loaded from the local DAO in onCreate. Tapping a header
 * sends an analytics event and opens either the four-face category screen or the template screen,
 * passing the type's product IDs through AppUtil.convertListToString. Tapping a content row's
 * image looks up its template list type. An unknown type brings up a dialog offering to open
 * Google Play, and LIST_WITH_HEADER opens the campaign template screen. If loading fails, the
 * screen shows an error dialog, reports the exception and builds itself from an empty list so the
 * headers still appear.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.ClientContentDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.worker.UrlBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.ClientContent;

/**
 * 商品カテゴリ選択画面.
 */
public class SelectProductTypeActivity extends FirebaseAppCompatActivity {
	/** ロガー */
	private static final Logger LOGGER = Logger.getLogger(SelectProductTypeActivity.class, false);
	/** トラッカー */
	private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

	/**
	 * コンストラクタ
	 */
	public SelectProductTypeActivity() {
		super();
	}

	/**
	 * インテントの生成
	 * @param context コンテキスト
	 * @return インテント
	 */
	public static Intent createIntent(final Context context) {
		// The intent carries no extras because this screen loads all of its own data in onCreate.
		Intent intent = new Intent(context, SelectProductTypeActivity.class);
		return intent;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before makeLayout, which finds the ListView in this layout by its ID.
		setContentView(R.layout.match_listview);
		// ActionBar有効化
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On AppException the error dialog is shown with isFinish false, so the screen stays open
		// with an empty list: the six product-type headers still appear and only the content rows
		// are missing.
		List<ClientContent> list = null;
		try {
			//	有効なClientContentをすべて取得する
			list = getValidClientContentData();
		} catch (AppException e) {
			// エラー表示&ログ送信
			handleError(R.string.ErrMsg, e, false);
			// メニューリストの作成
			list = new ArrayList<>();
		}
		//	レイアウト作成
		makeLayout(list);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		// Only the action bar's home button is handled. It is logged, then the user is sent to the
		// home screen, and the method returns true for every item.
		if (item.getItemId() == android.R.id.home) {
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SELECT_PRODUCT_CATEGORY, Action.BACK_TO_TOP, "\u30a2\u30af\u30b7\u30e7\u30f3\u30d0\u30fc"));	// Google Analytics
			AppUtil.backToHome(this);
		}
		return true;
	}

	/**
	 * 有効なClientContentをすべて取得する
	 * @return 有効なClientContent一覧
	 * @throws AppException 検索での例外
	 */
	private List<ClientContent> getValidClientContentData() throws AppException {
		// clientcontentよりメニューリストを生成
		return ClientContentDao.getWritable(getApplicationContext()).getActivatedValidClientContentList();
	}

	/**
	 * メインコンテンツレイアウト作成
	 * @param list リストデータ
	 */
	private void makeLayout(final List<ClientContent> list) {
		// Headers are added before setAdapter, as older ListView versions require. Their order
		// here fixes the on-screen order of the product types, so header rows take list positions
		// 0 to 5 and the first content row is position 6.
		ListView listView = (ListView) findViewById(R.id.match_listview_list);
		listView.addHeaderView(getHeaderMenu(MagSettings.ProductType.PHOTOBOOK));
		listView.addHeaderView(getHeaderMenu(MagSettings.ProductType.FOURFACE_PHOTOBOOK));
		listView.addHeaderView(getHeaderMenu(MagSettings.ProductType.SIZE2L));
		listView.addHeaderView(getHeaderMenu(MagSettings.ProductType.CALENDAR));
		listView.addHeaderView(getHeaderMenu(MagSettings.ProductType.DISPLAY_PANEL));
		listView.addHeaderView(getHeaderMenu(MagSettings.ProductType.MUG));
		// The resource argument 0 is never used for inflation, because getView is overridden and
		// inflates its own layout.
		listView.setAdapter(new SelectProductTypeAdapter(getApplicationContext(), 0, list));
	}

	/**
	 * カテゴリヘッダの作成
	 * @param productType 商品カテゴリ
	 * @return 生成したビュー
	 */
	private View getHeaderMenu(final MagSettings.ProductType productType) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because a root is given, inflate attaches the template to a new RelativeLayout and
		// returns that wrapper, which becomes the header view.
		View view = inflater.inflate(R.layout.select_template_product_type_item, new RelativeLayout(getApplicationContext()));
		View itemLayout = view.findViewById(R.id.select_product_type_item_container);
		ImageView itemIcon = (ImageView) view.findViewById(R.id.select_product_type_item_icon);
		TextView itemTitle = (TextView) view.findViewById(R.id.select_product_type_item_title);
		ImageView arrowImage = (ImageView) view.findViewById(R.id.select_product_type_item_arrow);

		// The icon and label both come from the enum constant, so every ProductType shown here
		// must define both.
		itemIcon.setImageDrawable(getResources().getDrawable(productType.getProductImage()));
		itemTitle.setText(productType.getProductLabel());
		arrowImage.setVisibility(View.VISIBLE);
		// The click listener sits on the inner container rather than relying on ListView item
		// clicks for the header.
		itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Google Analytics
				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SELECT_PRODUCT_CATEGORY, Action.MOVE_TO_SELECT_TEMPLATE, productType.getProductLabel()));

				//	カテゴリに対応する商品ID(複数)を引き継いでカテゴリ選択画面またはテンプレート選択画面へ遷移。
				if (productType.equals(MagSettings.ProductType.FOURFACE_PHOTOBOOK)
						|| productType.equals(MagSettings.ProductType.MUG)) {
					startSelectCategoryActivity(productType.getProductIds());
				} else {
					startSelectTemplateActivity(productType.getProductIds());
				}

				LOGGER.d("select product type:", productType.getProductLabel());
			}
		});
		return view;

	}

	/**
	 * テンプレート選択画面へ遷移
	 * @param selectedCategoryProductIds 商品ID(複数) 商品IDが必要な画面へ値を引き継ぐ
	 */
	private void startSelectTemplateActivity(final List<Integer> selectedCategoryProductIds) {
		// The product IDs travel as the string built by AppUtil.convertListToString, so the
		// receiving screen must read that same format.
		startActivity(SelectTemplateActivity.createIntent(getApplicationContext(), AppUtil.convertListToString(selectedCategoryProductIds)));
	}

	/**
	 * フォーフェイスのカテゴリ選択画面へ遷移
	 * @param selectedCategoryProductIds 商品ID(複数)
	 */
	private void startSelectCategoryActivity(final List<Integer> selectedCategoryProductIds) {
		startActivity(SelectFourfaceCategoryActivity.createIntent(getApplicationContext(), AppUtil.convertListToString(selectedCategoryProductIds)));
	}

	/**
	 * ブラウザを開く.
	 * @param uri uri
	 */
	private void browseWeb(final Uri uri) {
		Intent browseWebIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(browseWebIntent);
	}

	/**
	 * コンテンツ選択時の処理
	 * 未対応のタイプの場合はGoogle Playへの誘導ダイアログを表示
	 * @param item メニューアイテムデータ
	 */
	private void onClickedColumn(final ClientContent item) {
		// The stored template list type is mapped to an enum constant, and a null result is
		// treated as unsupported content.
		final MagSettings.TemplateListType listType = MagSettings.TemplateListType.getListType(item.getTemplateListType());
		if (CommonUtils.isNull(listType)) {
			//	コンテンツごとのタイプ設定が未対応の場合、Google Playへの誘導ダイアログを表示
			new MaterialDialog.Builder(this)
			.title(R.string.InfoDialogTitle)
			.content(R.string.S5003)
			.positiveText(R.string.S5004)
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(final MaterialDialog dialog, final DialogAction which) {
					// Google Analytics
					TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SELECT_PRODUCT_CATEGORY, Action.MOVE_TO_GOOGLE_PLAY, "\u30b3\u30f3\u30c6\u30f3\u30c4ID\uff1a" + String.valueOf(item.getContentId())));

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(AppSettings.getString(getApplicationContext(), R.string.play_url)));
					// Setting the package to com.android.vending makes the Play Store app handle
					// the URL. finish() then closes this screen after the store is launched.
					intent.setPackage("com.android.vending");
					startActivity(intent);
					finish();

				}
			})
			.negativeText(R.string.No)
			.show();
			// This return keeps a null listType out of the switch, where switching on a null enum
			// would throw a NullPointerException.
			return;
		}
		// Only LIST_WITH_HEADER navigates; any other known type does nothing when tapped.
		switch (listType) {
		case LIST_WITH_HEADER:
			startActivity(CampaignSelectTemplateActivity.createIntent(getApplicationContext(), null, item));
			break;
		default:
		}
	}

	/**
	 * エラーダイアログ表示
	 * @param msg エラーメッセージ
	 * @param exception exception
	 * @param isFinish 処理後の画面 TOP / 終了 の分岐
	 */
	private void handleError(final int msg, final BaseAppException exception, final boolean isFinish) {
		// The dialog is shown first, then the exception goes to analytics and to errFire from the
		// base activity.
		AppUtil.showAlertDialog(this, getString(msg), exception, isFinish);

		//	エラーログ送信
		TRACKER.send(Report.exception(exception));
		errFire(exception);

	}

	/**
	 * SelectProductTypeAdapter
	 */
	class SelectProductTypeAdapter extends ArrayAdapter<ClientContent> {
		/** インフレーター */
		private LayoutInflater mInflater;
		/** プレースホルダー */
		private final Bitmap mPlaceHolder;

		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param resource リソース
		 * @param objects オブジェクト
		 */
		private SelectProductTypeAdapter(final Context context, final int resource, final List<ClientContent> objects) {
			super(context, resource, objects);
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The placeholder is decoded once per adapter and shared by every row while that row's
			// image loads.
			this.mPlaceHolder = BitmapFactory.decodeResource(getResources(), R.drawable.product_type_holder);
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			// A recycled row reuses the holder kept in its tag, so child views are looked up only
			// when a row is first inflated.
			View v = convertView;
			ViewHolder holder = new ViewHolder();
			if (CommonUtils.isNull(v)) {
				v = this.mInflater.inflate(R.layout.select_template_campaign_item, new RelativeLayout(getApplicationContext()));
				holder.img = (ImageView) v.findViewById(R.id.select_product_type_item_icon);
				holder.title = (TextView) v.findViewById(R.id.select_product_type_item_title);
				holder.arrow = (ImageView) v.findViewById(R.id.select_product_type_item_arrow);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			final ClientContent item = getItem(position);
			// The title is set on every bind, so a recycled row does not keep the previous item's
			// text.
			holder.title.setText((CommonUtils.isEmpty(item.getMenuTitle()))? "" : item.getMenuTitle());

			// The image is loaded from the item's URL in the background, and the shared
			// placeholder shows until it arrives.
			UrlBitmapWorkerTask.loadBitmapAsync(getApplicationContext(), item.getMenuImgUrl(), holder.img, this.mPlaceHolder, null);
			// A new listener is set on each bind and captures the current item, so a recycled
			// image view opens the content it now shows.
			holder.img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					onClickedColumn(item);
				}
			});

			return v;
		}

		@Override
		public final boolean isEnabled(final int position) {
			// Every content row is disabled as a list item, so ListView item clicks and highlights
			// don't apply. Taps act only through the image listener set in getView.
			return false;
		}
	}

	/**
	 * ビューホルダ
	 */
	static class ViewHolder {
		/** 画像 */
		ImageView img = null;
		/** タイトル */
		TextView title = null;
		/** ラベル */
		TextView label = null;
		/** アロー */
		ImageView arrow = null;
	}
}
