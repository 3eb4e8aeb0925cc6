/*
 * Shows the user's cart of print orders and routes every change to it through CartDao. onCreate
 * loads three cart lists (all, normal mode, high mode) and hands the full list to a CartFragment.
 * That fragment calls back here for delete, preview, update, quality switch and print-type switch.
 * Each change that alters rows writes through the DAO, then reloads the lists and rebuilds the
 * fragment. Ordering first flags orderable carts whose magazine changed after they were added,
 * then shows a confirmation that lists orderable IDs by color mode, then opens OrderActivity.
 * Failures go to handleError, which can wipe the whole cart.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.CartDao;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.fragment.CartFragment;
import jp.co.lorvevio.android.magazine.fragment.PageImagePreviewFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.Cart;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * The three cart lists are snapshots taken by getData; they are not kept in sync with the
 * database, so any change must be followed by getData before they are read again. Only mAll is
 * displayed, while mNormals and mHighs feed the order confirmation text.
 */
public class CartActivity extends FirebaseAppCompatActivity implements CartFragment.CartListener, PageImagePreviewFragment.PageImagePreviewListener {

    // Logger
    private static final Logger LOGGER = Logger.getLogger(CartActivity.class, false);

    // CartInfo (すべて)
    private ArrayList<Cart> mAll;
    // CartInfo (ノーマル)
    private ArrayList<Cart> mNormals;
    // CartInfo (ハイ)
    private ArrayList<Cart> mHighs;

    // 注文情報更新 TAG
    private static final String TAG_CART = "tag_cart";
    // プレビュー表示 TAG
    private static final String TAG_PREVIEW = "tag_preview";
    /**
     * Fetched once when the class loads and shared by every instance; used for the preview,
     * back-to-top and exception reports.
     */
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

    /**
     * インテント取得.
     *
     * @param context アプリケーションコンテキスト
     * @return Intent
     */
    public static Intent createIntent(final Context context) {
        Intent intent = new Intent(context, CartActivity.class);
        return intent;
    }

    /******************************************************************************************************/
    /** 起動処理
     /******************************************************************************************************/

    /**
     * {@inheritDoc}
     * <ul>
     *     <li>画面表示。</li>
     *     <li>印刷品一覧画面を表示。</li>
     * </ul>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart);
        // Enables the action-bar Up arrow; onOptionsItemSelected handles it by returning to the
        // home screen rather than finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        link();

        // On a load failure the error dialog is raised with cart deletion enabled, and the
        // fragment below is still shown with whatever lists getData assigned before it threw.
        try {
            // 注文情報取得
            getData();
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
        }
        showTabFragment();
    }

    private void link() {
        TextView textView = (TextView)findViewById(R.id.cart_bulk_link);
        // The formatted string is parsed as HTML so its anchor becomes a span; LinkMovementMethod
        // is what makes that span react to taps.
        String text = getString(R.string.S3839, getString(R.string.magsinc_jp_order_bulk_url));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(text));
    }

    /**
     * 注文情報をタブ表示。
     */
    private void showTabFragment() {
        // Despite the tab naming, only the all-carts list is ever shown; the normal and high lists
        // never get their own view here.
        showAll();
    }

    /**
     * 注文情報をタブ表示。(すべて).
     */
    private void showAll() {
        setCartFragment(mAll);
    }

    /**
     * 注文情報取得。.
     *
     * @throws AppException DB例外
     */
    private void getData() throws AppException {
        // Three separate queries in this order; if one throws, the fields after it keep their
        // previous values.
        mNormals = getNormalCartInfo();
        mHighs = getHighCartInfo();
        mAll = getCartInfo();
    }

    /**
     *
     * モード別ノーマルのカートを取得します。
     *
     * @return List<Cart> CartDto
     * @throws AppException DB アクセス失敗
     */
    private ArrayList<Cart> getNormalCartInfo() throws AppException {
        // The cast requires the DAO to return an ArrayList; any other List type would throw
        // ClassCastException here.
        ArrayList<Cart> list = (ArrayList<Cart>) CartDao.getWritable(getApplicationContext()).getNormal();
        return list;
    }

    /**
     *
     * モード別ハイのカートを取得します。
     *
     * @return List<Cart> CartDto
     * @throws AppException DB アクセス失敗
     */
    private ArrayList<Cart> getHighCartInfo() throws AppException {
        ArrayList<Cart> list = (ArrayList<Cart>) CartDao.getWritable(getApplicationContext()).getHigh();
        return list;
    }

    /**
     * カート一覧を取得.
     *
     * @return ArrayList<Cart> オーダー一覧
     * @throws AppException
     */
    private ArrayList<Cart> getCartInfo() throws AppException {
        ArrayList<Cart> list = (ArrayList<Cart>) CartDao.getWritable(getApplicationContext()).get();
        return list;
    }

    /**
     * 注文情報更新フラグメントを表示.
     *
     * @param cartList 表示する注文情報のリスト
     */
    private void setCartFragment(ArrayList<Cart> cartList) {
        // A new fragment built from the current list replaces the old one each time; it is not
        // added to the back stack, so Back never restores an earlier list.
        CartFragment fragment = CartFragment.newInstance(cartList);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.cart_fragment, fragment, TAG_CART)
                .commit();
    }

    /**
     * プレビューフラグメントをセット.
     *
     * @param cart プレビュー表示するCart
     */
    private void setPreviewFragment(Cart cart) {

        // The preview goes into the back stack, but back() hides it by detaching, because
        // onBackPressed is overridden and never reaches the default back-stack pop.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.cart_match_fragment, getPageImagePreviewFragment(cart), TAG_PREVIEW)
                .addToBackStack(TAG_PREVIEW)
                .commit();
        // The overlay's visibility is the flag back() reads to decide whether a preview is open.
        // Making it clickable lets it take the touches meant for the cart list underneath.
        findViewById(R.id.cart_match_fragment_root).setVisibility(View.VISIBLE);
        findViewById(R.id.cart_match_fragment_root).setClickable(true);
    }

    /**
     * ページ画像プレビューフラグメントを取得.
     *
     * @param cart プレビュー表示するCart
     * @return PageImagePreviewFragment ページ画像プレビューフラグメント
     */
    private PageImagePreviewFragment getPageImagePreviewFragment(Cart cart) {

        // Preview images are looked up in a per-cart directory keyed by the cart's preview ID.
        String dirPath = OrderUtil.getCartPreviewDirPath(getApplicationContext(), cart.getPreviewId()).getPath();
        // Fixed preview settings: open on page 0, density 1, no recalculation, no size key, and
        // watermark shown.
        int startPage = 0;
        float density = 1;
        boolean recalculate = false;
        String sizeKey = null;
        boolean hasWatermark = true;
        return PageImagePreviewFragment.newInstance(dirPath, startPage, density, recalculate, sizeKey, hasWatermark);
    }

    /**
     * 削除確認。.
     *
     * @param cart 削除するCartInfo
     */
    private void confirmDeleteDialog(final Cart cart) {
        // Nothing happens on No. On Yes the steps are delete, reload, redraw, and each failing
        // step returns early, so the list is never redrawn from stale data after an error.
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S3808)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        try {
                            deleteCartItem(cart);
                        } catch (AppException e) {
                            handleError(R.string.ErrMsg, e, true);
                            return;
                        }
                        try {
                            // Reload is required because the three list fields still hold the
                            // deleted cart.
                            getData();
                        } catch (AppException e) {
                            handleError(R.string.ErrMsg, e, true);
                            return;
                        }
                        showTabFragment();
                    }
                })
                .negativeText(R.string.No)
                .show();
    }

    /**
     * 注文削除。.
     *
     * @param cart 削除するCart
     */
    private void deleteCartItem(final Cart cart) throws AppException {
        // The database row goes first; if remove throws, the preview files are left in place.
        deleteOrder(cart);
        deletePreview(cart);
    }

    /**
     * オーダー削除。.
     *
     * @param cart 削除するCart
     */
    private void deleteOrder(final Cart cart) throws AppException {
        CartDao.getWritable(getApplicationContext()).remove(cart);
    }

    /**
     * プレビュー削除。.
     *
     * @param cart 削除するCart
     */
    private void deletePreview(final Cart cart) {
        String previewId = cart.getPreviewId();
        Uri previewDir = OrderUtil.getCartPreviewDirPath(getApplicationContext(), previewId);
        // A null directory Uri means there is nothing to remove, and the method returns quietly.
        if (CommonUtils.isNull(previewDir)) {
            return;
        }
        File dir = new File(previewDir.getPath());
        AppUtil.deleteDir(dir);
    }

    /**
     * 注文チェック後に、注文確認ダイアログを表示.
     *
     * @throws AppException
     */
    private void showUpdateCheckDialog() throws AppException {
        // With no updated carts the user goes straight to the order confirmation. Otherwise a
        // warning lists them first, and only Yes continues to the confirmation.
        final ArrayList<Cart> updateList = checkUpdateData();
        if (updateList.isEmpty()) {
            showConfirmDialog();
        } else {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.InfoDialogTitle)
                    .content(getUpdateCheckText(updateList))
                    .positiveText(R.string.Yes)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            try {
                                showConfirmDialog();
                            } catch (AppException e) {
                                handleError(R.string.ErrMsg, e, true);
                            }
                        }
                    })
                    .negativeText(R.string.No)
                    .show();
        }
    }

    /**
     * 注文確認ダイアログ表示。.
     */
    private void showConfirmDialog() throws AppException {

        // The text is built before the dialog, so a DAO failure in getConfirmText propagates out
        // of this method. Yes starts OrderActivity without finishing this screen.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(getConfirmText())
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        startActivity(OrderActivity.createIntent(getApplicationContext()));
                    }
                })
                .negativeText(R.string.No)
                .show();
    }

    /**
     * 確認ダイアログ文言取得。.<br>
     *
     * @return String 確認ダイアログ文言
     */
    private String getConfirmText() throws AppException {

        // Only carts whose display ID appears among the orderable carts are listed under each mode
        // heading.
        List<String> ids = getOrderablePrintIds();

        String orderNaviText = getString(R.string.S3825);
        StringBuilder builder = new StringBuilder();
        builder.append(orderNaviText);
        // Example: mNormals holds carts A and B, and only A is orderable. The text gets the CMYK
        // heading followed by "\n・ A". The heading is appended whenever the mode list is
        // non-empty, even if none of its carts is orderable.
        if (!mNormals.isEmpty()) {
            // モード別
            builder.append(getString(R.string.S3841, getString(PrintProductData.ColorMode.CMYK.getColorModeLabel())));
            for (int i = 0; i < mNormals.size(); i++) {
                if (ids.contains(mNormals.get(i).getDisplayPrintBookId())) {
                    builder.append("\n・ " + mNormals.get(i).getDisplayPrintBookId());
                }
            }
        }

        if (!mHighs.isEmpty()) {
            // モード別
            builder.append(getString(R.string.S3841, getString(PrintProductData.ColorMode.RGB.getColorModeLabel())));
            for (int i = 0; i < mHighs.size(); i++) {
                if (ids.contains(mHighs.get(i).getDisplayPrintBookId())) {
                    builder.append("\n・ " + mHighs.get(i).getDisplayPrintBookId());
                }
            }
        }

        return builder.toString();
    }

    /**
     * 更新データがあった場合のダイアログ文言取得。.<br>
     *
     * @return String 更新文言
     */
    private String getUpdateCheckText(final ArrayList<Cart> results) {
        StringBuilder builder = new StringBuilder();
        // Example: IDs X, Y, Z give "・ X\n・ Y\n・ Z", with the separator skipped after the last
        // entry. The caller only passes a non-empty list.
        builder.append("・ ");

        for (int i = 0; i < results.size(); i++) {
            builder.append(results.get(i).getDisplayPrintBookId());
            if (i != results.size() - 1) {
                builder.append("\n・ ");
            }
        }

        return getString(R.string.S3835, builder.toString());
    }

    /**
     * テンプレートデータの更新をチェック。.<br>
     *
     * @return カート登録後に更新されたカートのリスト
     * @throws AppException
     */
    private ArrayList<Cart> checkUpdateData() throws AppException {
        // Only orderable carts are checked; the rest are never flagged.
        ArrayList<Cart> orderableData = getOrderableData();
        ArrayList<Cart> updateCartList = new ArrayList<Cart>();

        MagazineInfo magazineInfo = new MagazineInfo();

        for (Cart cart : orderableData) {
            String magazineId = cart.getMagazineId();
            // The cart's upload date stands for the moment it was added and is compared with the
            // magazine's current modified date.
            Date cartModifiedDate = cart.getUploadDate(); // カート登録時の日時
            Date serverModifiedDate = null;
            try {
                // A magazine that cannot be resolved throws IllegalMagazineException, and its cart
                // is skipped, so it never appears in the warning.
                serverModifiedDate = magazineInfo.getModifiedDate(getApplicationContext(), magazineId); // 現在の日時
            } catch (IllegalMagazineException e) {
                // インポートしていない場合は比較できないため
                continue;
            }

            // Only a strictly later magazine date flags the cart; equal dates count as unchanged.
            if (serverModifiedDate.compareTo(cartModifiedDate) > 0) {
                updateCartList.add(cart);
            }
        }

        return updateCartList;
    }

    /**
     * 印刷製品IDセット(同じこともある).<br>
     *
     * @return List<String> 印刷製品IDセット
     * @throws AppException
     */
    private List<String> getOrderablePrintIds() throws AppException {

        // The list can repeat an ID when several carts share it; callers only use contains().
        ArrayList<Cart> carts = getOrderableData();

        List<String> ids = new ArrayList<String>();
        for (Cart cart : carts) {
            ids.add(cart.getDisplayPrintBookId());
        }
        return ids;
    }

    /**
     * オーダー可能リストを取得。.
     *
     * @return オーダー可能リスト
     */
    private ArrayList<Cart> getOrderableData() throws AppException {
        // The rows are copied into a fresh ArrayList, so callers get that type whatever the DAO
        // returns.
        List<Cart> list = CartDao.getWritable(getApplicationContext()).getOrderableData();
        ArrayList<Cart> result = new ArrayList<Cart>();
        for (Cart dto : list) {
            result.add(dto);
        }
        return result;
    }

    /**
     * テンプレートデータ取得。.
     *
     * @param templateId テンプレートID
     * @return テンプレートデータ
     * @throws AppException
     */
    private TemplateData getTemplate(final String templateId) throws AppException {
        return TemplateDao.getWritable(getApplicationContext()).getTemplateDataById(templateId);
    }

    /**
     * 注文変更。.
     *
     * @param cart 変更するCartInfo
     */
    private long changeOrder(final Cart cart) throws AppException {
        // Returns the DAO's update count; the quality and print-type handlers treat 0 as no change
        // and skip the reload.
        return CartDao.getWritable(getApplicationContext()).update(cart);
    }

    /******************************************************************************************************/
    /** コールバック
     /******************************************************************************************************/

    @Override
    public void onClickFooterButton() {

    }

    /**
     * {@inheritDoc}
     * <ul>
     *     <li>印刷品リストを表示する。</li>
     * </ul>
     */
    @Override
    public void onClickedCartOrder() {

        // カート一覧を再表示
        showTabFragment();

        // An empty orderable list gives an info dialog; otherwise the update check and
        // confirmation flow starts.
        ArrayList<Cart> list;
        try {
            list = getOrderableData();
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
            return;
        }
        if (list.isEmpty()) {
            AppUtil.createInfoDialog(this, getString(R.string.S3824)).show();
        } else {
            try {
                showUpdateCheckDialog();
            } catch (AppException e) {
                handleError(R.string.ErrMsg, e, true);
            }
        }
    }

    /**
     * 注文情報更新フラグメントの削除ボタン処理.
     *
     * @param cart 削除する注文情報
     */
    @Override
    public void onClickCartDelete(Cart cart) {
        // Deletion waits for the user's answer in the confirmation dialog.
        confirmDeleteDialog(cart);
    }

    /**
     * 注文情報更新フラグメントのプレビューボタン処理.
     *
     * @param cart プレビュー表示する注文情報
     */
    @Override
    public void onClickCartPreview(Cart cart) {

        // Sends a cart-category preview event with "-" as its label before opening the preview.
        TRACKER.send(AnalyticsReport.event(
                Category.CATEGORY_CART
                , Action.MOVE_TO_CART_PREVIEW
                , "-"
        ));
        setPreviewFragment(cart);
    }

    /**
     * 注文情報更新フラグメントの変更ボタン処理.
     *
     * @param cart 変更する注文情報
     */
    @Override
    public void onUpdateCart(Cart cart) {
        // Unlike the quality and print-type handlers, this write is followed by no reload or
        // redraw.
        try {
            changeOrder(cart);
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
        }
    }

    /**
     * 注文情報更新フラグメントの品質変更ボタン処理.
     *
     * @param cart 変更する注文情報
     */
    @Override
    public void onChangeQuality(Cart cart) {

        // The color mode is flipped (CMYK to RGB or back). Products are drawn from the cart's
        // template that share the current product's print type, then narrowed to the new mode. The
        // same size is preferred, otherwise the first match. Example: a CMYK A5 product on a
        // template offering RGB A4 and RGB A5 moves to RGB A5. If only RGB A4 exists, it moves to
        // that.
        try {
            // 現在の印刷製品
            String currentId = cart.getPrintProductId();
            PrintProductData current = getPrintProductData(currentId);
            PrintProductData.ColorMode currentQuality = current.getColorMode();

            // 品質変更後の印刷製品の品質
            PrintProductData.ColorMode newQuality = currentQuality == PrintProductData.ColorMode.CMYK
                    ? PrintProductData.ColorMode.RGB : PrintProductData.ColorMode.CMYK;

            // 現在の印刷製品のサイズ
            PrintProductData.PrintSize currentSize = current.getPrintSize();

            // 商品一覧取得
            List<PrintProductData> list = getPrintProductListByTemplateIdAndPrintType(cart.getTemplateId(), currentId);
            // No template product shares the current print type.
            if (list.isEmpty()) {
                throw new AppException(ErrorCode.E013806);
            }
            // 同じプロダクト且つ現在と異なる品質の商品を抽出
            List<PrintProductData> coList = new ArrayList<PrintProductData>();
            for (PrintProductData data : list) {
                if (newQuality == data.getColorMode()) {
                    coList.add(data);
                }
            }
            // The print type exists but has no product in the other color mode, so quality cannot
            // change.
            if (coList.isEmpty()) {
                throw new AppException(ErrorCode.E013802);
            }

            // サイズが同じものを抽出。無ければ先頭を選ぶ
            PrintProductData coData = null;
            // Sizes are matched by identity (==), and the first same-size product in list order
            // wins.
            for (PrintProductData data : coList) {
                if (data.getPrintSize() == currentSize) {
                    coData = data;
                    break;
                }
            }
            // No same-size product, so the first product in the new mode is used.
            if (CommonUtils.isNull(coData)) {
                coData = coList.get(0);
            }
            // 印刷製品情報更新
            cart.setPrintProductId(coData.getPrintProductId());
            // The ID, price and label are copied into the in-memory cart before the write. They
            // stay set even if the update count comes back 0.
            cart.setPrice(coData.getPrice());
            cart.setPrintProductLabel(coData.getPrintTypeLabel());

            // 更新
            long count = changeOrder(cart);
            // A count of 0 means no row changed, so the lists and fragment are left as they were.
            if (count != 0) {
                getData();
                showTabFragment();
            }

        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
        }
    }

    /**
     * 印刷製品IDから印刷製品情報を取得.
     *
     * @param printProductId 印刷製品ID
     * @return PrintProductData 印刷製品データ
     * @throws AppException
     */
    private PrintProductData getPrintProductData(String printProductId) throws AppException {

        // A missing product becomes AppException E013803, so callers never receive null.
        PrintProductData data = PrintProductDao.getWritable(getApplicationContext()).getProductDataById(printProductId);
        if (CommonUtils.isNull(data)) {
            throw new AppException(ErrorCode.E013803);
        }

        return data;
    }

    /**
     * 注文情報更新フラグメントの印刷タイプ変更ボタン処理.
     *
     * @param cart      変更する注文情報
     * @param printType 変更する印刷タイプ
     */
    @Override
    public void onChangePrintType(Cart cart, int printType) {

        // Same selection scheme as the quality switch, but the print type is given and the current
        // color mode is kept when possible. Products are filtered to the requested type, then to
        // the current mode. If none match the mode, every product of that type is kept. Then the
        // same size is preferred, otherwise the first product.
        try {
            // 現在の印刷製品
            String currentId = cart.getPrintProductId();
            PrintProductData current = getPrintProductData(currentId);

            // 現在の印刷製品の品質
            PrintProductData.ColorMode currentQuality = current.getColorMode();

            // 現在の印刷製品のサイズ
            PrintProductData.PrintSize currentSize = current.getPrintSize();

            // The template is loaded so its product type can be checked.
            TemplateData template = getTemplate(cart.getTemplateId());

            // 4面フォトブックの場合はサイズ固定
            if (MagSettings.ProductType.getProductType(template.getProductType()).equals(MagSettings.ProductType.FOURFACE_PHOTOBOOK)) {
                // Only the size object's image is changed here; the object itself, and so the
                // identity match below, stays the same.
                currentSize.setSizeImage(R.drawable.size_4face_a5);
            }

            // 商品一覧取得
            List<PrintProductData> list = getPrintProductListByTemplateIdAndPrintType(cart.getTemplateId(), printType);
            // The template offers no product of the requested print type.
            if (list.isEmpty()) {
                throw new AppException(ErrorCode.E013805);
            }
            // 現在と同じ品質のものを抽出。無ければ全件を対象とする
            List<PrintProductData> typeList = new ArrayList<PrintProductData>();
            // Example: the current product is RGB and the type offers CMYK A4 and RGB A5. Only RGB
            // A5 remains; with no RGB product at all, both are kept.
            for (PrintProductData data : list) {
                if (currentQuality == data.getColorMode()) {
                    typeList.add(data);
                }
            }
            if (!typeList.isEmpty()) {
                list = typeList;
            }

            // サイズが同じものを抽出。無ければ先頭を選ぶ
            PrintProductData typeData = null;
            for (PrintProductData data : list) {
                if (data.getPrintSize() == currentSize) {
                    typeData = data;
                    break;
                }
            }
            if (CommonUtils.isNull(typeData)) {
                // No size match in the remaining list, so its first entry is used.
                typeData = list.get(0);
            }
            // 印刷製品情報更新
            cart.setPrintProductId(typeData.getPrintProductId());
            cart.setPrice(typeData.getPrice());
            cart.setPrintProductLabel(typeData.getPrintTypeLabel());

            // 更新
            long count = changeOrder(cart);
            // As in onChangeQuality, the reload and redraw run only when a row was actually
            // updated.
            if (count != 0) {
                getData();
                showTabFragment();
            }

        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
        }
    }

    /**
     * テンプレートに紐づく印刷製品を印刷タイプで判別し取得.
     *
     * @param tempalteId     テンプレートID
     * @param printProductId 印刷製品ID(対象とする印刷タイプを選ぶために使用)
     * @return List<PrintProductData> 印刷製品データリスト
     * @throws AppException
     */
    private ArrayList<PrintProductData> getPrintProductListByTemplateIdAndPrintType(String tempalteId, String printProductId) throws AppException {
        // Resolves the print type from the given product, which throws E013803 if that product is
        // missing, and delegates to the int overload.
        return getPrintProductListByTemplateIdAndPrintType(tempalteId
                , getPrintProductData(printProductId).getPrintTypeData());
    }

    /**
     * テンプレートに紐づく印刷製品を印刷タイプで判別し取得.
     *
     * @param tempalteId テンプレートID
     * @param printType  印刷タイプ
     * @return List<PrintProductData> 印刷製品データリスト
     * @throws AppException
     */
    private ArrayList<PrintProductData> getPrintProductListByTemplateIdAndPrintType(String tempalteId, int printType) throws AppException {

        // The cast requires the template's product list to be an ArrayList; the loop keeps
        // products whose print type equals printType, in their original order.
        ArrayList<PrintProductData> list = (ArrayList<PrintProductData>) getTemplate(tempalteId).getPrintProductList();

        ArrayList<PrintProductData> taegets = new ArrayList<PrintProductData>();
        for (PrintProductData data : list) {
            if (printType == data.getPrintTypeData()) {
                taegets.add(data);
            }
        }
        return taegets;
    }

    @Override
    public void onCartError(int messageId, BaseAppException e, boolean isDeleteInMagBox) {
        // The fragment decides whether the error should also clear the cart.
        handleError(messageId, e, isDeleteInMagBox);
    }

    @Override
    public void onPageImagePreviewException(int messageId, BaseAppException e, boolean isDeleteInMagBox) {
        handleError(messageId, e, isDeleteInMagBox);
    }

    @Override
    public void onCannotChange(String message) {
        // The fragment's message is inserted into a formatted string and shown as an info dialog.
        AppUtil.createInfoDialog(this, getString(R.string.S3838, message)).show();
    }

    /**
     * エラーハンドリング。.
     *
     * @param messageId      表示するメッセージID
     * @param e              例外
     * @param isDeleteInBook カート情報を削除するかのフラグ
     */
    private void handleError(int messageId, BaseAppException e, boolean isDeleteInBook) {

        // The alert is shown, the exception is reported to analytics, and errFire is called, in
        // that order, before any deletion.
        AppUtil.showAlertDialog(this, getString(messageId), e, isDeleteInBook);
        TRACKER.send(Report.exception(e));
        errFire(e);

        if (isDeleteInBook) {
            // Clears every cart row, not just the one involved, then removes the whole cart
            // directory. If the directory Uri is null, only the rows are deleted.
            CartDao.getWritable(getApplicationContext()).deleteCart();

            Uri cartDir = OrderUtil.getCartDirPath(getApplicationContext());
            if (CommonUtils.isNull(cartDir)) {
                return;
            }
            File dir = new File(cartDir.getPath());
            AppUtil.deleteDir(dir);
        }
    }

    /******************************************************************************************************/
    /** 終了処理
     /******************************************************************************************************/

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onResume() {
        // Only delegates to the superclass; final keeps subclasses from changing this.
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // オプションアイテムが選択された時に呼び出される
        switch (item.getItemId()) {

            // 戻るボタン押下処理
            case android.R.id.home:
                // Up sends a back-to-top event labelled with the action bar as its source.
                TRACKER.send(AnalyticsReport.event(
                        Category.CATEGORY_CART
                        , Action.BACK_TO_TOP
                        , "アクションバー"
                ));
                // Up leaves for the home screen instead of finishing this activity. The method
                // returns true for every item, including ones it does not handle.
                AppUtil.backToHome(this);
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onBackPressed() {

        // The default back handling is never called, so back() alone decides between closing the
        // preview and finishing.
        back();
    }

    /**
     * 戻るボタン押下処理
     */
    private void back() {

        FragmentManager fragMgr = getSupportFragmentManager();
        // プレビュー表示されている場合
        if (findViewById(R.id.cart_match_fragment_root).getVisibility() == View.VISIBLE) {
            // The fragment in the preview container is cast directly; this relies on
            // setPreviewFragment having placed a PageImagePreviewFragment there.
            PageImagePreviewFragment previewFragment = (PageImagePreviewFragment) fragMgr.findFragmentById(R.id.cart_match_fragment);
            // An open photo view is closed first, so leaving the preview can take two presses.
            if (previewFragment.isPhotoView()) {
                previewFragment.closePhotoView();
            } else {
                // Detaching keeps the fragment registered with the manager, and hiding the root
                // clears the flag read above. The next preview's replace swaps in a new fragment.
                fragMgr.beginTransaction().detach(previewFragment).commit();
                findViewById(R.id.cart_match_fragment_root).setVisibility(View.GONE);
            }
        } else {
            // With no preview open, Back closes the cart screen.
            finish();
        }
    }
}
