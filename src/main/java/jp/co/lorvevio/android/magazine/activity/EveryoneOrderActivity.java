/*
 * Runs the "everyone order" flow: a root screen with two buttons, then a series of fragments
 * swapped into one host view for key entry, detail, preview, print type, quality, size, upload and
 * completion. Start-up clears old thumbnails and syncs print product data, and the root layout is
 * only inflated once that sync reports back through finishSyncPrintProductData. The mInfo field
 * carries the order between screens and is replaced or cleared as the user moves; mAllList,
 * mPrintTypeSelectedList and mColorModeSelectedList narrow the product choices step by step.
 * back() and guide() both decide the current screen from the host view's visibility and the
 * fragment type it holds.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.fragment.EveryoneOrderDetailFragment;
import jp.co.lorvevio.android.magazine.fragment.EveryoneOrderKeySendFragment;
import jp.co.lorvevio.android.magazine.fragment.PageImagePreviewFragment;
import jp.co.lorvevio.android.magazine.fragment.ReOrderCompleteFragment;
import jp.co.lorvevio.android.magazine.fragment.ReOrderUploadFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderSelectPrintTypeFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderSelectQualityFragment;
import jp.co.lorvevio.android.magazine.fragment.order.OrderSelectSizeFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.Cart;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;
import jp.co.lorvevio.android.magazine.vo.Royalty;

public class EveryoneOrderActivity extends ReOrderBaseActivity implements EveryoneOrderKeySendFragment.EveryoneOrderKeySendListener, EveryoneOrderDetailFragment.EveryoneOrderDetailListener
		, PageImagePreviewFragment.PageImagePreviewListener, OrderSelectSizeFragment.OrderSizeListener, OrderSelectQualityFragment.OrderQualityListener, OrderSelectPrintTypeFragment.OrderPrintTypeListener, ReOrderUploadFragment.ReOrderUploadFragmentListener
		, ReOrderCompleteFragment.ReOrderCompleteListener {

	private static final Logger LOGGER = Logger.getLogger(EveryoneOrderActivity.class, false);

	/**
	 * Analytics tracker shared by every instance of this activity and fetched once when the class
	 * is initialised; every TRACKER.send below goes through it, alongside the separate fire()
	 * reports.
	 */
	private static final Tracker TRACKER;
	static {
		AsunaroApplication.getInstance();
		TRACKER = AsunaroApplication.getDefaultTracker();
	}

	/**
	 * Builds an explicit intent with no extras; nothing in this activity reads data from its
	 * starting intent.
	 */
	public static Intent createIntent(Context context) {
		final Intent intent = new Intent(context, EveryoneOrderActivity.class);
		return intent;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Thumbnails left over from an earlier run are removed before anything else. No content
		// view is set here: syncPrintProductData ends in finishSyncPrintProductData, which builds
		// the root screen.
		deleteThumbnailDir();
		syncPrintProductData();
	}

	@Override
	protected final void finishSyncPrintProductData() {
		// Called when the print product sync ends; only from here on do the root views that back()
		// and guide() look up exist.
		setRootLayout();
	}

	/**
	 * ルート画面を表示する
	 */
	private void setRootLayout() {

		// init runs each time the root screen is rebuilt, including when onClickOneMoreButton
		// starts another order, so it precedes inflating the layout.
		init();

		setContentView(R.layout.everyone_order_root);
		// The host view is set to GONE here, and that GONE state is how back() and guide() tell
		// that the root screen is showing.
		findViewById(R.id.everyone_order_root_container).setVisibility(View.VISIBLE);
		findViewById(R.id.everyone_order_root_fragment).setVisibility(View.GONE);

		final TextView headTxt = (TextView)findViewById(R.id.everyone_order_root_header_txt);
		headTxt.setMovementMethod(LinkMovementMethod.getInstance());
		// The S4192 text is formatted with the re-order URL and parsed as HTML; the
		// LinkMovementMethod set above makes its links clickable.
		headTxt.setText(Html.fromHtml(getString(R.string.S4192, getString(R.string.magsinc_jp_re_order_url))));

		findViewById(R.id.everyone_order_root_button_re).setVisibility(View.VISIBLE);
		findViewById(R.id.everyone_order_root_button_re).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Creators go to ReOrderActivity in CREATOR mode and everyone else in EVERYONE
				// mode; a missing user profile counts as not a creator.
				if (isCreator()) {
					onClickCreator();
				} else {
					onClickMine();
				}
			}
		});

		findViewById(R.id.everyone_order_root_button_every).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEvery();
			}
		});
	}

	/**
	 * プロフィールを確認し、クリエイターか判断する
	 * @return true: クリエイター, false: 一般ユーザー
	 */
	private boolean isCreator() {
		// Returns false when no user is stored, so a signed-out user takes the shared re-order
		// path.
		final User user = AppUtil.getUser(getApplicationContext());
		if (CommonUtils.isNull(user)) {
			return false;
		}
		return user.isCreator();
	}

	/**
	 * 再注文画面に移る（共有）
	 */
	private void onClickMine() {
		TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.MOVE_TO_RE_ORDER, "共有"));
		fire(Category.CATEGORY_EVERYONE_ORDER, Action.MOVE_TO_RE_ORDER);

		startActivity(ReOrderActivity.createIntent(getApplicationContext(), MODE.EVERYONE));
		// This activity finishes after starting ReOrderActivity, so pressing back there does not
		// return here.
		finish();
	}

	/**
	 * 再注文画面に移る（販売）
	 */
	private void onClickCreator() {
		TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.MOVE_TO_RE_ORDER, "販売"));
		fire(Category.CATEGORY_EVERYONE_ORDER, Action.MOVE_TO_RE_ORDER);

		startActivity(ReOrderActivity.createIntent(getApplicationContext(), MODE.CREATOR));
		finish();
	}

	/**
	 * みんなの注文キー入力画面に移る
	 */
	private void onClickEvery() {
		TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.MOVE_TO_EVERYONE_ORDER_KEY_SEND, "-"));
		fire(Category.CATEGORY_EVERYONE_ORDER, Action.MOVE_TO_EVERYONE_ORDER_KEY_SEND);

		showSendKey();
	}

	/**
	 * サムネイルのURLを取得する
	 */
	private void getThumbnailUrl() {
		// Does nothing before an order has been loaded.
		if (CommonUtils.isNull(mInfo)) {
			return;
		}
		// A null or empty URL list is fetched from the server by print book id, and the result
		// arrives in successGetThumbnailUrl; cached URLs go straight to the image download.
		if (CommonUtils.isNull(mInfo.getThumbnailUrl()) || mInfo.getThumbnailUrl().size() == 0) {
			getThumbnailUrl(mInfo.getPrintBookId());
		} else {
			getThumbnail();
		}
	}

	@Override
	protected final void successGetThumbnailUrl(List<String> thumbUrl) {
		// Stores the fetched URLs on mInfo so that later previews, such as going back from print
		// type selection, skip the URL request.
		mInfo.setThumbnailUrl(thumbUrl);
		getThumbnail();
	}

	/**
	 * サムネイルの取得
	 */
	private void getThumbnail() {
		getThumbnail(mInfo.getThumbnailUrl(), getThumbnailDirUri(), mInfo.getTemplateId());
	}

	@Override
	protected final void successGetThumbnail(String pageImagePath) {
		// The downloaded page image becomes the preview screen, the step between detail and print
		// type selection.
		showPreview(pageImagePath);
	}

	@Override
	protected final void regetThumbnailUrl() {
		// Clearing the cached URLs forces getThumbnailUrl into the fetch branch, so fresh URLs
		// replace ones that could no longer be downloaded.
		mInfo.setThumbnailUrl(null);
		getThumbnailUrl();
	}

	/**
	 * 注文リクエストの送信
	 *
	 * @throws AppException アプリのエラー
	 */
	private void requestOrder() throws AppException {
		// Sends the order for this print book; on success the base class calls successRequestOrder
		// with the cart built here.
		requestEveryoneOrder(mInfo.getPrintBookId(), createCartData());
	}

	/**
	 * 注文情報の作成
	 *
	 * @return 注文情報
	 * @throws AppException アプリのエラー
	 */
	private Cart createCartData() throws AppException {
		final Cart cart = new Cart();
		// The preview id is the current time in milliseconds as text; successRequestOrder later
		// uses it as the key for copying thumbnails into the cart.
		cart.setPreviewId(String.valueOf(System.currentTimeMillis()));

		cart.setTemplateId(mInfo.getTemplateId());
		// A constant text is stored as the magazine id instead of a value from mInfo.
		cart.setMagazineId("no magazine id");
		cart.setLabel(mInfo.getLabel());
		cart.setQty(mInfo.getQty());

		// Product id, label and price come from the print product record chosen in onSelectedSize,
		// not from values held in mInfo.
		final PrintProductData printProductData = getPrintProductData(mInfo.getPrintProductId());
		cart.setPrintProductId(printProductData.getPrintProductId());
		cart.setPrintProductLabel(printProductData.getPrintTypeLabel());
		cart.setPrice(printProductData.getPrice());
		cart.setIsOriginal(false);

		// With royalty data the id and price are read from the database, and a missing record
		// throws E011601; without it the cart gets an empty id and a royalty of 0.
		if (mInfo.hasRoyaltyData()) {
			final Royalty royalty = getRoyalty(mInfo.getRoyaltyId());
			cart.setRoyaltyId(royalty.getRoyaltyId());
			cart.setRoyalty(royalty.getPrice());
		} else {
			cart.setRoyaltyId("");
			cart.setRoyalty(0L);
		}
		return cart;
	}

	/**
	 * 印税情報の取得
	 *
	 * @param royaltyId 印税ID
	 * @return 印税情報
	 * @throws AppException アプリのエラー
	 */
	private Royalty getRoyalty(String royaltyId) throws AppException {
		// Looks up the royalty record by id and turns a null result into an AppException, so
		// callers never get a null royalty.
		final PrintProductDao dao = PrintProductDao.getWritable(getApplicationContext());
		final Royalty royalty = dao.getRoyaltyById(royaltyId);
		if (CommonUtils.isNull(royalty)) {
			throw new AppException(ErrorCode.E011601);
		}
		return royalty;
	}

	@Override
	protected final void successRequestOrder(Cart cart) {
		try {
			// Steps run in order: save the cart, copy the thumbnails under the preview id, show
			// completion, delete the thumbnail dir. A failure shows an error and stops, so if the
			// copy fails the cart entry already exists and the thumbnails are kept.
			insertCartData(cart);
		} catch (AppException e) {
			handleError(R.string.ErrMsg, e, true);
			return;
		}

		try {
			copyThumbnailToCart(getThumbnailDirUri(), cart.getPreviewId());
		} catch (AppException e) {
			handleError(R.string.ErrMsg, e, true);
			return;
		}

		showComplete(cart.getDisplayPrintBookId());
		// The thumbnail dir is removed only after the copy into the cart has succeeded.
		deleteThumbnailDir();
	}

	private void deleteThumbnailDir() {
		deleteDir(getThumbnailDirUri());
	}

	/**
	 * 購入キー入力画面に移動する
	 */
	private void showSendKey() {
		// Every screen change goes through replaceFragment, which hides the root container first.
		replaceFragment(getEveryoneOrderKeySendFragment(), "tag_key_send");
	}

	/**
	 * 詳細画面に移動する
	 */
	private void showDetail() {
		replaceFragment(getEveryoneOrderDetailFragment(mInfo), "tag_everyone_detail");
	}

	/**
	 * プレビュー画面に移動する
	 *
	 * @param pageImagePath プレビューイメージのパス(File Path)
	 */
	private void showPreview(String pageImagePath) {
		replaceFragment(getPageImagePreviewFragment(pageImagePath, true, getString(R.string.S41110), true), "tag_preview");
	}

	/**
	 * 製本仕様選択画面に移動する
	 *
	 * @throws AppException アプリのエラー
	 */
	private void showSelectSize() throws AppException {
		// The royalty is 0 without royalty data; otherwise the database price, cast to int, is
		// passed to the size screen together with the quality choices.
		int royalty = 0;
		if (mInfo.hasRoyaltyData()) {
			royalty = (int)getRoyalty(mInfo.getRoyaltyId()).getPrice();
		}
		// Uses the host id overload directly, since the host view is already visible at this step.
		replaceFragment(R.id.everyone_order_root_fragment, getOrderSizeSelectFragment(mColorModeSelectedList, royalty), "tag_size");
	}

	/**
	 * 画質選択画面に移動する
	 *
	 * @throws AppException アプリのエラー
	 */
	private void showSelectQuality() throws AppException {
		// Same royalty lookup as the size screen, paired here with the print types chosen in the
		// step before.
		int royalty = 0;
		if (mInfo.hasRoyaltyData()) {
			royalty = (int)getRoyalty(mInfo.getRoyaltyId()).getPrice();
		}
		replaceFragment(R.id.everyone_order_root_fragment, getOrderQualitySelectFragment(mPrintTypeSelectedList, royalty), "tag_quality");
	}

	/**
	 * 製本タイプ選択画面に移動する
	 */
	private void showSelectPrintType() {
		// Print type selection starts from the full product list of the template, loaded when the
		// order info arrived.
		replaceFragment(R.id.everyone_order_root_fragment, getOrderSelectPrintTypeFragment(mAllList), "tag_print_type");
	}

	/**
	 * アップロード画面に移動する
	 *
	 * @param info 再注文情報
	 */
	private void showUpload(ReOrderInfo info) {
		// The upload screen edits a ReOrderInfo and hands it back through onSelectedToOrder.
		replaceFragment(R.id.everyone_order_root_fragment, getReOrderUploadFragment(info, true), "tag_re_upload");
	}

	/**
	 * 完了画面に移動する
	 *
	 * @param orderBookId 注文雑誌ID
	 */
	private void showComplete(String orderBookId) {
		replaceFragment(getReOrderCompleteFragment(orderBookId), "tag_complete");
	}

	/**
	 * Hides the root buttons and shows the host view before replacing its fragment; that
	 * visibility switch is what back() and guide() read.
	 */
	private void replaceFragment(Fragment fragment, String tag) {
		findViewById(R.id.everyone_order_root_container).setVisibility(View.GONE);
		findViewById(R.id.everyone_order_root_fragment).setVisibility(View.VISIBLE);
		replaceFragment(R.id.everyone_order_root_fragment, fragment, tag);
	}

	private Uri getThumbnailDirUri() {
		return OrderUtil.getEveryoneOrderThumbnailDirPath(getApplicationContext());
	}

	private void showConfirmBackDialog() {
		// Yes returns to key entry; No only closes the dialog and leaves the screen as it is.
		new MaterialDialog.Builder(this)
				.title(R.string.InfoDialogTitle)
				.content(R.string.S4108)
				.positiveText(R.string.Yes)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						showSendKey();
					}
				})
				.negativeText(R.string.No)
				.show();
	}

	@Override
	public final void onSuccessGetEveryoneOrderInfo(ReOrderInfo info) {
		mInfo = info;
		// The label shown for the order is built from the S4107 text and the author's name.
		mInfo.setLabel(getString(R.string.S4107, mInfo.getAuthorName()));
		try {
			// If the template is not stored locally it is fetched and this method returns;
			// finishGetTemplateData then finishes the same steps.
			if (!checkTemplateData(mInfo.getTemplateId())) {
				getTemplateInfo(mInfo.getTemplateId());
				return;
			}
		} catch (AppException e) {
			handleError(R.string.ErrMsg, e, true);
			return;
		}
		try {
			mTemplateData = getTemplateData();
			// The template's product list is cast to ArrayList and kept as the starting list for
			// print type selection.
			mAllList = (ArrayList<PrintProductData>)mTemplateData.getPrintProductList();
		} catch (AppException e) {
			handleError(R.string.ErrMsg, e, true);
			return;
		}
		showDetail();
	}

	@Override
	public final void onEveryoneKeySendException(int titleMessageId, BaseAppException e, boolean showSupport) {
		handleError(titleMessageId, e, showSupport);
	}

	@Override
	public final void onClickOrderButton(ReOrderInfo info) {
		// Takes the order info from the detail screen and starts the thumbnail chain that ends in
		// the preview screen.
		mInfo = info;

		getThumbnailUrl();
	}

	@Override
	public final void onClickDonot() {
		showConfirmBackDialog();
	}

	@Override
	public final void onClickFooterButton() {
		// The preview footer button is ignored when no order is loaded.
		if (CommonUtils.isNull(mInfo)) {
			return;
		}

		showSelectPrintType();
	}

	@Override
	public final void onPageImagePreviewException(int titleMessageId, BaseAppException e, boolean showSupport) {
		handleError(titleMessageId, e, showSupport);
	}
	@Override
	public void onSelectedPrintType(ArrayList<PrintProductData> dataList) {
		// Keeps the chosen print types, which the quality screen narrows next.
		mPrintTypeSelectedList = dataList;
		try {
			showSelectQuality();
		} catch (AppException e) {
			handleError(R.string.ErrMsg, e, true);
		}
	}
	@Override
	public void onPrintTypeNoData(int titleMessageId, BaseAppException e, boolean showSupport) {
		handleError(titleMessageId, e, showSupport);
	}
	@Override
	public void onSelectedQuality(ArrayList<PrintProductData> dataList) {
		// Keeps the chosen quality entries, which the size screen narrows next.
		mColorModeSelectedList = dataList;
		try {
			showSelectSize();
		} catch (AppException e) {
			handleError(R.string.ErrMsg, e, true);
		}
	}
	@Override
	public void onSelectedToQualityHp() {
		// Opens the help URL in a browser; onSelectedToHp builds the same intent.
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.magsinc_jp_help_url)));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
	}
	@Override
	public void onSelectedSize(PrintProductData data) {
		// The chosen size fixes the print product id that createCartData later reads.
		mInfo.setPrintProductId(data.getPrintProductId());
		showUpload(mInfo);
	}
	@Override
	public void onSelectedToHp() {
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.magsinc_jp_help_url)));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
	}
	@Override
	public void onNoPrintProductData(int titleMessageId, BaseAppException e, boolean showSupport) {
		handleError(titleMessageId, e, showSupport);
	}
	@Override
	public final void onSelectedToOrder(ReOrderInfo info) {
		// The info coming back from the upload screen replaces mInfo before the cart is built.
		// Here the error is shown with showSupport false, unlike the other handlers in this class.
		mInfo = info;
		try {
			requestOrder();
		} catch (AppException e) {
			handleError(R.string.ErrMsg, e, false);
		}
	}

	@Override
	public final void onReOrderUploadException(int titleMessageId, BaseAppException e, boolean showSupport) {
		handleError(titleMessageId, e, showSupport);
	}

	@Override
	public final void onClickToCartButton() {
		// Opens the cart and finishes, so back from the cart does not land on the completion
		// screen.
		execCartActivity();
		finish();
	}

	@Override
	public final void onClickOneMoreButton() {
		// Starts another order from the root screen; the previous order's thumbnails were removed
		// in successRequestOrder.
		setRootLayout();
	}

	@Override
	public void onEveryoneKeySendFire(Category category, Action action) {
		fire(category, action);
	}

	@Override
	protected final String guide() {
		final FragmentManager manager = getSupportFragmentManager();
		// The help text depends on the current screen: root when the host is GONE, otherwise the
		// type of fragment in the host. Each branch also sends a SHOW_HELP event with its own
		// label, and an unmatched fragment gets an empty string.
		if (findViewById(R.id.everyone_order_root_fragment).getVisibility() == View.GONE) {
			// ルート画面ガイド
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.SHOW_HELP, "ルート"));
			return getString(R.string.S4177);
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof EveryoneOrderKeySendFragment) {
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.SHOW_HELP, "キー入力"));
			return getString(R.string.S4178);
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof EveryoneOrderDetailFragment) {
			// 詳細画面ガイド
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.SHOW_HELP, "詳細表示"));
			return getString(R.string.S4179);
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof PageImagePreviewFragment) {
			// The preview has two help texts, one while the image is zoomed and one for the normal
			// view.
			if (((PageImagePreviewFragment)manager.findFragmentById(R.id.everyone_order_root_fragment)).isPhotoView()) {
				// プレビュー画面ガイド（拡大時）
				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.SHOW_HELP, "プレビュー(拡大中)"));
				return getString(R.string.S4165);
			} else {
				// プレビュー画面ガイド（通常時）
				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.SHOW_HELP, "プレビュー(通常)"));
				return getString(R.string.S4166);
			}
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof OrderSelectSizeFragment) {
			// 製本仕様選択
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.SHOW_HELP, "製本仕様選択"));
			return getString(R.string.S41112);
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof OrderSelectQualityFragment) {
			// 画質選択
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.SHOW_HELP, "画質選択"));
			return getString(R.string.S41114);
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof OrderSelectPrintTypeFragment) {
			// 商品選択
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.SHOW_HELP, "商品選択"));
			return getString(R.string.S41115);
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof ReOrderUploadFragment) {
			// アップロード画面ガイド
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.SHOW_HELP, "製本仕様・冊数選択"));
			return getString(R.string.S4191);
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof ReOrderCompleteFragment) {
			// 完了画面ガイド
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EVERYONE_ORDER, Action.SHOW_HELP, "注文登録完了"));
			return getString(R.string.S4180);
		}
		return "";
	}

	@Override
	protected final void back() {
		final FragmentManager manager = getSupportFragmentManager();

		// The root screen goes home; leaving key entry clears mInfo and rebuilds the root.
		if (findViewById(R.id.everyone_order_root_fragment).getVisibility() == View.GONE) {
			// ルート画面
			AppUtil.backToHome(this);
			return;
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof EveryoneOrderKeySendFragment) {
			// キー入力画面
			mInfo = null;
			setRootLayout();
			return;
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof EveryoneOrderDetailFragment) {
			// 詳細画面
			mInfo = null;
			// mInfo is cleared before the dialog opens, whatever button is then pressed.
			showConfirmBackDialog();
			return;
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof PageImagePreviewFragment) {
			// プレビュー画面
			final PageImagePreviewFragment fragment = (PageImagePreviewFragment)manager.findFragmentById(R.id.everyone_order_root_fragment);
			// A zoomed preview first goes back to the normal preview; otherwise back goes to the
			// detail screen when an order is loaded, or to the root screen when none is.
			if (fragment.isPhotoView()) {
				// 拡大中はプレビューに戻す
				fragment.closePhotoView();
				return;
			} else if (!CommonUtils.isNull(mInfo)) {
				// 詳細画面に戻る
				showDetail();
				return;
			} else {
				// Without order info, the root screen is shown again.
				setRootLayout();
				return;
			}
		}

		// This second chain is reached for all screens not handled above.
		if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof OrderSelectPrintTypeFragment) {
			// From print type selection, back shows the preview again by downloading the
			// thumbnails from the URLs already cached on mInfo; without an order it goes home.
			if (!CommonUtils.isNull(mInfo)) {
				// プレビュー
				getThumbnail();
			} else {
				AppUtil.backToHome(this);
			}
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof OrderSelectQualityFragment) {
			// 製本タイプ選択画面
			if (CommonUtils.isNull(mInfo)) {
				AppUtil.backToHome(this);
			} else {
				showSelectPrintType();
			}
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof OrderSelectSizeFragment) {
			if (CommonUtils.isNull(mInfo)) {
				AppUtil.backToHome(this);
			} else {
				// 画質選択画面
				try {
					showSelectQuality();
				} catch (AppException e) {
					handleError(R.string.ErrMsg, e, true);
				}
			}
		} else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof ReOrderUploadFragment) {
			// サイズ選択画面
			try {
				// From upload, back re-opens size selection, recomputing the royalty from mInfo.
				showSelectSize();
			} catch (AppException e) {
				handleError(R.string.ErrMsg, e, true);
			}
		}else if (manager.findFragmentById(R.id.everyone_order_root_fragment) instanceof ReOrderCompleteFragment) {
			// 完了画面
			mInfo = null;
			AppUtil.backToHome(this);
		} else {
			mInfo = null;
			AppUtil.backToHome(this);
		}
	}

	@Override
	public final void onDeleteThumbnail() {
		// A delete request is ignored when no order is loaded, so the directory is left alone.
		if (CommonUtils.isNull(mInfo)) {
			return;
		}
		deleteThumbnailDir();
	}

	@Override
	public void onEveryoneOrderDetailTracking(Category category, Action action, String label) {
		// The tracking callbacks from the detail, key entry and completion screens all send their
		// event through the shared TRACKER.
		TRACKER.send(AnalyticsReport.event(category, action, label));
	}

	@Override
	public void onEveryoneKeySendTracking(Category category, Action action, String label) {
		TRACKER.send(AnalyticsReport.event(category, action, label));
	}

	@Override
	public void onReOrderCompleteTracking(Category category, Action action, String label) {
		TRACKER.send(AnalyticsReport.event(category, action, label));
	}
	@Override
	protected final void finishGetTemplateData() {
		try {
			// Runs once a template missing in onSuccessGetEveryoneOrderInfo has been fetched, then
			// finishes the same steps and opens the detail screen.
			mTemplateData = getTemplateData();
			mAllList = (ArrayList<PrintProductData>)mTemplateData.getPrintProductList();
		} catch (AppException e) {
			handleError(R.string.ErrMsg, e, true);
			return;
		}
		showDetail();
	}
}
