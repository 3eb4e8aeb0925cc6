/*
 * Runs a reorder screen flow inside one fragment container. onCreate fixes the mode and starts
 * syncPrintProductData, and its completion hook lays out the screen and syncs the reorder list
 * from ReOrderDao. Picking an entry stores it in mInfo, which every later step reads and updates:
 * detail, thumbnail preview, royalty change, key issue, and the order chain of print type,
 * quality, size, upload, request and complete. mList caches the last synced list so later returns
 * to the list skip the network. back() picks the previous screen by the type of fragment in the
 * container, and sMode switches titles, help texts, preview options and the DAO sync flag.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.ReOrderDao;
import jp.co.lorvevio.android.magazine.fragment.EveryoneOrderKeyIssueFragment;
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
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.Cart;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;

import org.json.JSONObject;

/**
 * Acts as the listener for every fragment it shows, so each fragment reports choices, errors and
 * analytics events back here and this class decides which screen replaces it.
 */
public class ReOrderActivity extends ReOrderBaseActivity implements ReOrderListFragment.ReOrderListFragmentListener, ReOrderDetailFragment.ReOrderDetailFragmentListener,
    ReOrderRoyaltyChangeFragment.ReOrderRoyaltyChangeFragmentListener, PageImagePreviewFragment.PageImagePreviewListener, ReOrderUploadFragment.ReOrderUploadFragmentListener,
    ReOrderCompleteFragment.ReOrderCompleteListener, EveryoneOrderKeyIssueFragment.EveryoneOrderKeyIssueListener, OrderSelectSizeFragment.OrderSizeListener,
    OrderSelectQualityFragment.OrderQualityListener, OrderSelectPrintTypeFragment.OrderPrintTypeListener{

  private static final Logger LOGGER = Logger.getLogger(ReOrderActivity.class, false);
  /**
   * Fetched once when the class loads, from the application singleton, and shared by every
   * analytics event sent here.
   */
  private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
  /**
   * Mode is kept in a static field and also carried in the Intent; onCreate restores the field from
   * the Intent when present. A null value takes the non-REORDER branch in every comparison below.
   */
  private static MODE sMode;
  /**
   * Intent extra key for the MODE value; onCreate reads it back as a Serializable.
   */
  private static final String EXTRA_MODE = "extra_re_order_mode";
  /**
   * Reorder entries from the last successful sync; null until then, and cleared when back() leaves
   * the list for home in REORDER mode.
   */
  private List<ReOrderInfo> mList;

  /**
   * Sets the mode twice, in the static field and in the Intent extra; onCreate prefers the extra
   * whenever it is present.
   */
  public static Intent createIntent(Context packageContext, MODE mode) {
    Intent intent = new Intent(packageContext, ReOrderActivity.class);

    sMode = mode;
    intent.putExtra(EXTRA_MODE, mode);

    return intent;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    // Restored before super.onCreate so that sMode already matches this launch while the base
    // onCreate runs.
    MODE intentMode = (MODE) getIntent().getSerializableExtra(EXTRA_MODE);
    if (intentMode != null)
      sMode = intentMode;
    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    if (sMode == MODE.REORDER)
      actionBar.setTitle(R.string.S4100);
    else
      actionBar.setTitle(R.string.S4159);

    // Drops any selection left over, so the flow starts with nothing chosen.
    mInfo = null;

    // Product data must load first; the base class then calls finishSyncPrintProductData, which
    // builds the layout and fetches the list.
    syncPrintProductData();
  }

  @Override
  protected final void finishSyncPrintProductData() {
    // The fragment container exists only after this layout is set, so it must come before any
    // show* call.
    setLayout();
    syncReOrderData(true);
  }

  private void setLayout() {
    setContentView(R.layout.match_fragment);
  }

  /**
   * With showList true, shows the list and reuses the cache when one exists; with false, always
   * refetches and then re-opens the detail for mInfo, which changeRoyalty uses after a successful
   * update.
   */
  private void syncReOrderData(boolean showList) {

    // The cache is skipped when showList is false, so a refresh after a server change always
    // reaches the network.
    if (showList && !CommonUtils.isNull(mList)) {
      showList(mList);
      return;
    }

    if (!NetworkUtils.isConnected(getApplicationContext())) {
      showInfoDialog(getString(R.string.NetworkErr));
      return;
    }

    final ProgressDialog dialog = AppUtil.createProgressDialog(ReOrderActivity.this, getString(R.string.S4106));
    dialog.show();

    // Each failure callback closes the dialog and exits with its own error code: E011501 for a
    // plain failure, E011502 for a network error, or the exception the DAO supplied.
    ReOrderDao.getWritable(getApplicationContext()).syncReOrderInfo(new ReOrderDao.SyncReOrderInfoListener() {
      @Override
      public void onSuccessful(List<ReOrderInfo> reOrderInfoList, List<String> invalidPrintBookIdList) {
        dialog.dismiss();

        mList = reOrderInfoList;
        if (showList)
          showList(mList);
        else
          finishSyncReOrderData();

        // Runs after the screen update; directories named by the invalid print book ids are
        // removed in the background.
        deleteInvalidThumbnail(invalidPrintBookIdList);
      }

      @Override
      public void onFailed() {
        dialog.dismiss();

        handleError(R.string.ErrMsg, new AppException(ErrorCode.E011501), true);
      }

      @Override
      public void onFailed(BaseAppException exception) {
        dialog.dismiss();

        handleError(R.string.ErrMsg, exception, true);
      }

      @Override
      public void onVolleyError() {
        dialog.dismiss();

        handleError(R.string.ErrMsg, new AppException(ErrorCode.E011502), true);
      }
    }, sMode == MODE.REORDER);
  }

  /**
   * Swaps mInfo for the refreshed entry with the same print book id, so the detail shows updated
   * data. If no entry matches, the old mInfo stays. mInfo must be non-null here.
   */
  private void finishSyncReOrderData() {
    for (ReOrderInfo eachInfo : mList) {
      if (mInfo.getPrintBookId().equals(eachInfo.getPrintBookId())) {
        mInfo = eachInfo;
        break;
      }
    }

    showDetail(mInfo);
  }

  /**
   * Every show* method replaces the single container with a new fragment; back() and guide() then
   * tell screens apart by fragment type, not by tag.
   */
  private void showList(List<ReOrderInfo> list) {
    Fragment fragment = getReOrderListFragment(list, sMode);
    replaceFragment(R.id.match_fragment_fragment, fragment, "tag_re_list");
  }

  private void showDetail(ReOrderInfo info) {
    Fragment fragment = getReOrderDetailFragment(info, sMode);
    replaceFragment(R.id.match_fragment_fragment, fragment, "tag_re_detail");
  }

  private void showChangeRoyalty(ReOrderInfo info) {
    Fragment fragment = getReOrderRoyaltyChangeFragment(info);
    replaceFragment(R.id.match_fragment_fragment, fragment, "tag_change_royalty");
  }

  private void showPreview(String fullPath, boolean dto, String fileName) {
    Fragment fragment = getPageImagePreviewFragment(fullPath, dto, fileName, true);
    replaceFragment(R.id.match_fragment_fragment, fragment, "tag_preview");
  }

  private void showUpload(ReOrderInfo info) {
    Fragment fragment = getReOrderUploadFragment(info, false);
    replaceFragment(R.id.match_fragment_fragment, fragment, "tag_re_upload");
  }

  private void showSelectSize() {
    // Size choices come from the list that onSelectedQuality stored.
    Fragment fragment = getOrderSizeSelectFragment(mColorModeSelectedList, 0);
    replaceFragment(R.id.match_fragment_fragment, fragment, "tag_size");
  }

  private void showSelectQuality() {
    // Quality choices come from the list that onSelectedPrintType stored.
    Fragment fragment = getOrderQualitySelectFragment(mPrintTypeSelectedList, 0);
    replaceFragment(R.id.match_fragment_fragment, fragment, "tag_quality");
  }

  private void showSelectPrintType() {
    // The print type screen takes the full product list that onClickFooterButton loaded.
    Fragment fragment = getOrderSelectPrintTypeFragment(mAllList);
    replaceFragment(R.id.match_fragment_fragment, fragment, "tag_print_type");
  }

  private void showComplete(String displayPrintBookId) {
    Fragment fragment = getReOrderCompleteFragment(displayPrintBookId);
    replaceFragment(R.id.match_fragment_fragment, fragment, "tag_complete");
  }

  private void showKeyIssue(ReOrderInfo info) {
    Fragment fragment = getEveryoneOrderKeyIssueFragment(info);
    replaceFragment(R.id.match_fragment_fragment, fragment, "tag_key_issue");
  }

  /**
   * Reads the product list of the current template; getTemplateData can throw AppException.
   */
  private List<PrintProductData> getPrintProductDataList() throws AppException {
    return getTemplateData().getPrintProductList();
  }

  /**
   * A null entry is ignored. With no thumbnail URLs yet, URLs are requested by print book id and
   * the result comes back through successGetThumbnailUrl; otherwise the images are downloaded
   * straight away and successGetThumbnail opens the preview.
   */
  private void getThumbnailUrl(ReOrderInfo info) {
    if (CommonUtils.isNull(info))
      return;

    if (CommonUtils.isNull(info.getThumbnailUrl()) || (info.getThumbnailUrl().size() == 0))
      getThumbnailUrl(info.getPrintBookId());
    else
      getThumbnail(info);
  }

  private void getThumbnail(ReOrderInfo info) {
    // Images are stored in a directory per print book id, the same one that onDeleteThumbnail,
    // deleteInvalidThumbnail and successRequestOrder use.
    getThumbnail(info.getThumbnailUrl(), getThumbnailDirUri(info.getPrintBookId()), info.getTemplateId());
  }


  /**
   * The server result comes back through successRequestOrder, which stores the returned cart.
   */
  private void requestOrder(ReOrderInfo info) throws AppException {
    requestReOrder(info.getPrintBookId(), createCartData(info));
  }

  /**
   * Builds the cart line for a reorder. Quantity, label and template come from the entry. Product
   * id, label and price come from the product matching the entry's printProductId, which
   * onSelectedSize set. Royalty fields are reset to not original, an empty id and zero.
   */
  private Cart createCartData(ReOrderInfo info) throws AppException {
    Cart returnCart = new Cart();

    // カート情報作成
    returnCart.setPreviewId(String.valueOf(System.currentTimeMillis()));
    returnCart.setTemplateId(info.getTemplateId());
    returnCart.setMagazineId("no magazine id");
    returnCart.setLabel(info.getLabel());
    returnCart.setQty(info.getQty());

    PrintProductData productData = getPrintProductData(info.getPrintProductId());
    returnCart.setPrintProductId(productData.getPrintProductId());
    returnCart.setPrintProductLabel(productData.getPrintTypeLabel());
    returnCart.setPrice(productData.getPrice());

    returnCart.setIsOriginal(false);
    returnCart.setRoyaltyId("");
    returnCart.setRoyalty(0L);

    return returnCart;
  }

  /**
   * Sends the share text as a plain-text ACTION_SEND intent, started without a chooser.
   */
  private void keyShare(String key, Date exist) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, getShareMessage(key, exist));
    startActivity(intent);
  }

  /**
   * Fills S4181 with the key, the expiry date formatted with the order-history date pattern in
   * local time, and the site URL.
   */
  private String getShareMessage(String key, Date exist) {
    return getString(R.string.S4181, key, AsunaroDateUtis.getLocalFormattedDateString(exist, getString(R.string.order_history_browse_date_format)), getString(R.string.magsinc_jp_url));
  }

  private void copyToClipboard(String key) {
    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    // Replaces the primary clip with the key as plain text, then a short toast confirms the copy.
    clipboard.setPrimaryClip(ClipData.newPlainText("LABEL", key));
    Toast.makeText(getApplicationContext(), getString(R.string.S1902), Toast.LENGTH_SHORT).show();
  }

  /**
   * Deletes the directories on a background thread, one per id, so the UI does not wait on file
   * I/O. The Boolean result is never read, and an empty list does nothing.
   */
  private void deleteInvalidThumbnail(List<String> invalidList) {
    new AsyncTask<List<String>, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(List<String>... params) {
        List<String> param = params[0];
        for (String eachId : param) {
          deleteDir(getThumbnailDirUri(eachId));
        }

        return true;
      }
    }.execute(invalidList);
  }

  private Uri getThumbnailDirUri(String printBookId) {
    return OrderUtil.getReOrderThumbnailDirPath(getApplicationContext(), printBookId);
  }

  /**
   * Posts the royalty change for mInfo's print book id and shows a progress dialog. On success it
   * refetches the list with showList false, so the detail reopens with fresh data. Failures report
   * E011503 or E011504 without closing the activity.
   */
  private void changeRoyalty(String royaltyId) {
    if (!NetworkUtils.isConnected(getApplicationContext())) {
      showInfoDialog(getString(R.string.NetworkErr));
      return;
    }

    String url = ServerUriFactory.getString(AppSettings.getString(getApplicationContext(), R.string.root_uri_key), AppSettings.getString(getApplicationContext(), R.string.api_request_set_royalty));
    Map<String, String> parameter = AppUtil.buildMagazineApiParameterMap(getApplicationContext());
    parameter.put(AppSettings.getString(getApplicationContext(), R.string.api_request_set_royalty_printbook_id_key), mInfo.getPrintBookId());

    // The value "dummy" means no royalty id is sent. For example, "dummy" sends only the print
    // book id, while any other id also adds the royalty id parameter.
    if (!"dummy".equals(royaltyId))
      parameter.put(AppSettings.getString(getApplicationContext(), R.string.api_request_set_royalty_royalty_id_key), royaltyId);

    JsonRequestExecutor executor = new JsonRequestExecutor();
    final ProgressDialog progress = AppUtil.createProgressDialog(this, null);
    progress.show();

    executor.url(url)
        .data(parameter)
        .listener(new JsonResponseListener() {
          @Override
          public void onResponse(JSONObject response) {
            progress.dismiss();

            // レスポンスコードで処理を決定
            LOGGER.i("set royalty response", response);

            // Success is decided by the result node parsed from the JSON body, not by the HTTP
            // status alone, so an HTTP 200 can still end in E011503.
            AsunaroResultNode resultNode = AsunaroResultNode.of(getApplicationContext(), response);
            if (!resultNode.isSuccess()) {
              handleError(R.string.ErrMsg, new AppException(ErrorCode.E011503), false);
              return;
            }

            syncReOrderData(false);
          }

          @Override
          public void onErrorResponse(VolleyError error) {
            progress.dismiss();

            handleError(R.string.ErrMsg, new AppException(ErrorCode.E011504, error), false);
          }
        }).post();
  }

  /**
   * Stores the URLs on mInfo so a later preview of the same entry skips the URL request, then
   * downloads the images. Does nothing if the selection was cleared meanwhile.
   */
  @Override
  protected final void successGetThumbnailUrl(List<String> urlList) {
    if (CommonUtils.isNull(mInfo))
      return;

    mInfo.setThumbnailUrl(urlList);
    getThumbnail(mInfo);
  }

  @Override
  protected final void successGetThumbnail(String fullPath) {
    // Only REORDER mode passes the dto flag and the S4162 file name to the preview.
    if (sMode == MODE.REORDER)
      showPreview(fullPath, true, getString(R.string.S4162));
    else
      showPreview(fullPath, false, null);
  }

  /**
   * Clearing the URLs forces getThumbnailUrl down its request branch, so fresh URLs are fetched.
   */
  @Override
  protected final void regetThumbnailUrl() {
    mInfo.setThumbnailUrl(null);
    getThumbnailUrl(mInfo);
  }

  /**
   * Stores the cart and then copies the entry's thumbnail under the cart's preview id. This order
   * matters, since a failed insert stops before any copy. Each failure exits through handleError
   * and skips the completion screen.
   */
  @Override
  protected final void successRequestOrder(Cart cart) {
    if (CommonUtils.isNull(mInfo))
      return;

    try {
      insertCartData(cart);
    } catch (AppException e) {
      handleError(R.string.ErrMsg, e, true);
      return;
    }

    try {
      copyThumbnailToCart(getThumbnailDirUri(mInfo.getPrintBookId()), cart.getPreviewId());
    } catch (AppException e) {
      handleError(R.string.ErrMsg, e, true);
      return;
    }

    showComplete(cart.getDisplayPrintBookId());
  }

  /**
   * Reached after onSelected had to fetch a template that was not stored locally.
   */
  @Override
  protected final void finishGetTemplateData() {
    showDetail(mInfo);
  }

  /**
   * Returns the help text for whichever screen fills the container and logs one analytics event
   * naming it. List and detail texts depend on the mode. Preview and key-issue texts depend on the
   * fragment's state. Any other content yields an empty string and no event.
   */
  @Override
  protected final String guide() {
    String returnStr = "";
    FragmentManager fm = getSupportFragmentManager();
    if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof ReOrderListFragment) {
      TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "リスト表示"));
      if (sMode == MODE.REORDER)
        returnStr = getString(R.string.S4163);
      else
        returnStr = getString(R.string.S4183);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof ReOrderDetailFragment) {
      TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "詳細表示"));
      if (sMode == MODE.REORDER)
        returnStr = getString(R.string.S4164);
      else
        returnStr = getString(R.string.S4182);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof ReOrderRoyaltyChangeFragment) {
      TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "ロイヤリティ変更"));
      returnStr = getString(R.string.S41109);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof PageImagePreviewFragment) {
      PageImagePreviewFragment frag = (PageImagePreviewFragment) fm.findFragmentById(R.id.match_fragment_fragment);
      // The zoomed state gets its own help text.
      if (frag.isPhotoView()) {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "プレビュー(拡大中)"));
        returnStr = getString(R.string.S4165);
      }
      else {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "プレビュー(通常)"));
        returnStr = getString(R.string.S4166);
      }
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof OrderSelectSizeFragment) {
      TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "製本仕様選択"));
      returnStr = getString(R.string.S41112);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof OrderSelectQualityFragment) {
      TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "画質選択"));
      returnStr = getString(R.string.S41114);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof OrderSelectPrintTypeFragment) {
      TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "商品選択"));
      returnStr = getString(R.string.S41115);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof ReOrderUploadFragment) {
      TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "冊数選択"));
      returnStr = getString(R.string.S4191);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof ReOrderCompleteFragment) {
      TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "注文登録完了"));
      returnStr = getString(R.string.S4167);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof EveryoneOrderKeyIssueFragment) {
      // Help before and after the key is issued differs.
      boolean isIssue = ((EveryoneOrderKeyIssueFragment)fm.findFragmentById(R.id.match_fragment_fragment)).isFinishIssueKey();
      if (!isIssue) {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "キー払い出し(払い出し前)"));
        returnStr = getString(R.string.S4168);
      }
      else {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_RE_ORDER, Action.SHOW_HELP, "キー払い出し(払い出し後)"));
        returnStr = getString(R.string.S4169);
      }
    }

    return returnStr;
  }

  /**
   * With no stored template, it fetches one and finishGetTemplateData opens the detail. With a
   * stored template but failed product data, it exits with E011505. Otherwise it shows the detail
   * at once. Template errors also exit.
   */
  @Override
  public final void onSelected(ReOrderInfo info) {
    mInfo = info;
    try {
      if (!checkTemplateData(mInfo.getTemplateId()))
        getTemplateInfo(mInfo.getTemplateId());
      else {
        if (!checkProductData())
          handleError(R.string.ErrMsg, new AppException(ErrorCode.E011505), true);
        else
          showDetail(mInfo);
      }
    } catch (AppException e) {
      handleError(R.string.ErrMsg, e, true);
    }

  }

  /**
   * Starts the thumbnail chain that ends in successGetThumbnail opening the preview.
   */
  @Override
  public final void onSelectedToPreview(ReOrderInfo info) {
    mInfo = info;
    getThumbnailUrl(mInfo);
  }

  @Override
  public final void onSelectedToEveryoneOrder(ReOrderInfo info) {
    mInfo = info;
    showKeyIssue(mInfo);
  }

  @Override
  public final void onSelectedChangeRoyalty(ReOrderInfo info) {
    mInfo = info;
    showChangeRoyalty(mInfo);
  }

  /**
   * Removes the selected entry's thumbnail directory by calling deleteDir directly on the calling
   * thread, unlike the background deletion after a sync.
   */
  @Override
  public final void onDeleteThumbnail() {
    if (CommonUtils.isNull(mInfo))
      return;

    deleteDir(getThumbnailDirUri(mInfo.getPrintBookId()));
  }

  @Override
  public final void onReOrderDetailException(int msg, BaseAppException exception, boolean isExit) {
    handleError(msg, exception, isExit);
  }

  /**
   * Sets the selection before changeRoyalty, which reads the print book id from mInfo.
   */
  @Override
  public final void onSelectedToChange(ReOrderInfo info, String royaltyId) {
    mInfo = info;
    changeRoyalty(royaltyId);
  }

  @Override
  public final void onSelectedCancelToDetail(ReOrderInfo info) {
    mInfo = info;
    showDetail(mInfo);
  }

  @Override
  public final void onReOrderRoyaltyChangeException(int msg, BaseAppException exception, boolean isExit) {
    handleError(msg, exception, isExit);
  }

  /**
   * Starts the order chain. It loads the template and its product list into the base fields that
   * the print type, quality and size screens read, and exits on failure. The product list is cast
   * to ArrayList.
   */
  @Override
  public final void onClickFooterButton() {
    if (CommonUtils.isNull(mInfo))
      return;

    try {
      mTemplateData = getTemplateData();
      mAllList = (ArrayList<PrintProductData>) mTemplateData.getPrintProductList();
    } catch (AppException e) {
      handleError(R.string.ErrMsg, e, true);
      return;
    }

    showSelectPrintType();
  }

  /**
   * Orders the stored mInfo, which carries the product id chosen on the size screen, rather than
   * the passed entry. Failures do not close the activity.
   */
  @Override
  public final void onSelectedToOrder(ReOrderInfo info) {
    if (CommonUtils.isNull(mInfo))
      return;

    try {
      requestOrder(mInfo);
    } catch (AppException e) {
      handleError(R.string.ErrMsg, e, false);
    }
  }

  @Override
  public final void onReOrderUploadException(int msg, BaseAppException exception, boolean isExit) {
    handleError(msg, exception, isExit);
  }

  @Override
  public final void onPageImagePreviewException(int msg, BaseAppException exception, boolean isExit) {
    handleError(msg, exception, isExit);
  }

  /**
   * Leaves this flow for the cart; finish() removes this activity from the back stack.
   */
  @Override
  public final void onClickToCartButton() {
    startActivity(CartActivity.createIntent(getApplicationContext()));
    finish();
  }

  /**
   * Starts another reorder from the completion screen: the cached list, or a fresh sync if none is
   * cached.
   */
  @Override
  public final void onClickOneMoreButton() {

    if (!CommonUtils.isNull(mList))
      showList(mList);
    else
      syncReOrderData(true);
  }

  @Override
  public final void onSelectedShareKey(String key, Date exist) {
    keyShare(key, exist);
  }

  @Override
  public final void onSelectedCopyKey(String key) {
    copyToClipboard(key);
  }

  @Override
  public final void onSelectedBack(ReOrderInfo info) {
    mInfo = info;
    showDetail(mInfo);
  }

  @Override
  public final void onEveryoneOrderKeyIssueException(int msg, BaseAppException exception, boolean isExit) {
    handleError(msg, exception, isExit);
  }

  /**
   * Writes the chosen product id into mInfo, which createCartData later uses to look up price and
   * labels; mInfo must be set.
   */
  @Override
  public final void onSelectedSize(PrintProductData data) {
    mInfo.setPrintProductId(data.getPrintProductId());
    showUpload(mInfo);
  }

  /**
   * Opens the help page in an external browser; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
   */
  @Override
  public final void onSelectedToHp() {
    Uri uri = Uri.parse(getString(R.string.magsinc_jp_help_url));

    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    startActivity(intent);
  }

  @Override
  public final void onNoPrintProductData(int msg, BaseAppException exception, boolean isExit) {
    handleError(msg, exception, isExit);

  }

  @Override
  public void onSelectedQuality(ArrayList<PrintProductData> list) {
    mColorModeSelectedList = list;
    showSelectSize();
  }

  @Override
  public void onSelectedToQualityHp() {
    Uri uri = Uri.parse(getString(R.string.magsinc_jp_help_url));

    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    startActivity(intent);
  }

  @Override
  public void onSelectedPrintType(ArrayList<PrintProductData> list) {
    mPrintTypeSelectedList = list;
    showSelectQuality();
  }

  @Override
  public void onPrintTypeNoData(int msg, BaseAppException exception, boolean isExit) {
    handleError(msg, exception, isExit);
  }

  @Override
  public void onEveryoneOrderKeyIssueTracking(Category category, Action action, String from) {
    TRACKER.send(AnalyticsReport.event(category, action, from));
  }

  @Override
  public void onReOrderCompleteTracking(Category category, Action action, String from) {
    TRACKER.send(AnalyticsReport.event(category, action, from));
  }

  @Override
  public void onReOrderDetailTracking(Category category, Action action, String from) {
    TRACKER.send(AnalyticsReport.event(category, action, from));
  }

  @Override
  public void onReOrderListTracking(Category category, Action action, String from) {
    TRACKER.send(AnalyticsReport.event(category, action, from));
  }

  @Override
  public void onEveryoneOrderKeyIssueFire(Category category, Action action) {
    // Forwards to the base class fire method with the same category and action.
    fire(category, action);
  }

  /**
   * Navigates one step back based on the current fragment. Most screens return to the detail,
   * falling back to the list and then to home when the selection or the cache is missing. The
   * order chain steps back one screen at a time, and going back from the print type screen
   * downloads the thumbnail again to reopen the preview.
   */
  @Override
  protected final void back() {
    FragmentManager fm = getSupportFragmentManager();
    if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof ReOrderListFragment) {
      // In REORDER mode the list is the first screen, so state is cleared and the app goes home.
      // In the other mode it returns to EveryoneOrderActivity and finishes this one.
      if (sMode == MODE.REORDER) {
        mInfo = null;
        mList = null;
        AppUtil.backToHome(ReOrderActivity.this);
      }
      else {
        startActivity(EveryoneOrderActivity.createIntent(getApplicationContext()));
        finish();
      }
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof ReOrderDetailFragment) {
      // The selection is cleared, so the next screen chosen from the list starts fresh.
      mInfo = null;
      if (!CommonUtils.isNull(mList))
        showList(mList);
      else
        AppUtil.backToHome(ReOrderActivity.this);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof ReOrderRoyaltyChangeFragment) {
      if (!CommonUtils.isNull(mInfo))
        showDetail(mInfo);
      else {
        if (!CommonUtils.isNull(mList))
          showList(mList);
        else
          AppUtil.backToHome(ReOrderActivity.this);
      }
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof PageImagePreviewFragment) {
      PageImagePreviewFragment frag = (PageImagePreviewFragment) fm.findFragmentById(R.id.match_fragment_fragment);
      // A zoomed preview closes its zoom first; only an unzoomed preview leaves the screen.
      if (frag.isPhotoView())
        frag.closePhotoView();
      else {
        if (!CommonUtils.isNull(mInfo))
          showDetail(mInfo);
        else {
          if (!CommonUtils.isNull(mList))
            showList(mList);
          else
            AppUtil.backToHome(ReOrderActivity.this);
          }
      }
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof OrderSelectPrintTypeFragment) {
      // プレビューまたはTOP
      if (!CommonUtils.isNull(mInfo))
        getThumbnail(mInfo);
      else
        AppUtil.backToHome(ReOrderActivity.this);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof OrderSelectQualityFragment) {
      // 商品一覧
      if (!CommonUtils.isNull(mInfo))
        showSelectPrintType();
      else
        AppUtil.backToHome(ReOrderActivity.this);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof OrderSelectSizeFragment) {
      // 画質選択
      if (!CommonUtils.isNull(mInfo))
        showSelectQuality();
      else
        AppUtil.backToHome(ReOrderActivity.this);
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof ReOrderUploadFragment) {
      // 製本仕様選択
      showSelectSize();
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof ReOrderCompleteFragment) {
      // After a completed order, back returns to the ordered entry's detail.
      if (!CommonUtils.isNull(mInfo))
        showDetail(mInfo);
      else {
        if (!CommonUtils.isNull(mList))
          showList(mList);
        else
          AppUtil.backToHome(ReOrderActivity.this);
      }
    }
    else if (fm.findFragmentById(R.id.match_fragment_fragment) instanceof EveryoneOrderKeyIssueFragment) {
      // Back from key issue returns to the entry's detail.
      if (!CommonUtils.isNull(mInfo))
        showDetail(mInfo);
      else {
        if (!CommonUtils.isNull(mList))
          showList(mList);
        else
          AppUtil.backToHome(ReOrderActivity.this);
      }
    }
    else {
      // Unknown container content, such as a screen before the layout is ready, clears all state
      // and goes home.
      mInfo = null;
      mList = null;
      AppUtil.backToHome(ReOrderActivity.this);

    }
  }
}
