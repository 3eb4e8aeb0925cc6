/*
 * Shows the details of one purchased issue. newInstance packs a ReOrderInfo and a screen mode into
 * the fragment arguments. onActivityCreated reads them back, loads the template and royalty
 * through the DAOs, and then fills in the cover, the dates, one price line per product, the
 * royalty area and the order button. The mode decides which labels, lines, royalty area and button
 * are shown, and in CREATOR mode the royalty price is added to every product price. Clicks and
 * load errors go to the host activity through the listener that onAttach requires the host to
 * implement.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import jp.co.lorvevio.android.lib.asunaro.http.volley.ImageLoaderFactory;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.activity.ReOrderBaseActivity;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;
import jp.co.lorvevio.android.magazine.vo.Royalty;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 配達済みの誌面の詳細情報を表示するフラグメント
 *
 */
public class ReOrderDetailFragment extends Fragment {

    /**
     * Decoded in getData and passed as the placeholder while a locally saved cover file loads
     * asynchronously in getCover.
     */
    private Bitmap mPlaceHolder;
    private ReOrderInfo mInfo;
    private TemplateData mTemplate;
    /**
     * Either looked up by the info's royalty id or, when the info has no royalty data, created
     * with Royalty.createDummy(); in CREATOR mode its price is added to each product price and
     * shown on its own.
     */
    private Royalty mRoyalty;
    /**
     * Assigned in onAttach and set back to null in onDetach; every click handler and the error
     * path in onActivityCreated call through it.
     */
    private ReOrderDetailFragment.ReOrderDetailFragmentListener mListener;
    /**
     * Read from the arguments; REORDER and CREATOR are the values that change labels, lines,
     * buttons and prices.
     */
    private ReOrderBaseActivity.MODE mMode;
    private ImageLoader mImageLoader;

    // フラグメント引数キー
    private static final String ARG_RE_ORDER_INFO = "arg_re_order_info";
    private static final String ARG_SCREEN_MODE = "arg_screen_mode";

    /**
     * ロガーインスタンス生成.
     */
    private static final Logger LOGGER = Logger.getLogger(ReOrderDetailFragment.class, false);

    /**
     * コンストラクタ
     */
    public ReOrderDetailFragment() {
        // 必須コンストラクタ
        // 引数を設定できないので、new Fragment()方式ではなく、newInstance()を使う
    }

    /**
     * Activityにフラグメントを追加する際に使用する.
     * @param info 購入情報
     * @param type 配達済みタイプ
     * @return ReOrderDetailFragment
     */
    public static ReOrderDetailFragment newInstance(ReOrderInfo info, ReOrderBaseActivity.MODE type) {
        // The values go into the argument Bundle as Serializable so the framework can recreate the
        // fragment through the no-argument constructor and getData can still read them.
        ReOrderDetailFragment fragment = new ReOrderDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RE_ORDER_INFO, info);
        args.putSerializable(ARG_SCREEN_MODE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.re_order_detail, container, false);
        return v;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If getData throws, the host is given ErrMsg with redirect set to true, and setLayout is
        // skipped, so the inflated layout is left unfilled.
        try {
            getData();
        } catch (AppException e) {
            mListener.onReOrderDetailException(R.string.ErrMsg, e, true);
            return;
        }
        setLayout();
    }

    /**
     * フラグメントのデータ取得.
     * @throws AppException 次画面遷移のエラーコード
     */
    private void getData() throws AppException {
        // mInfo must be read first because getTemplateData and the royalty check below both use
        // it.
        mInfo = (ReOrderInfo) getArguments().getSerializable(ARG_RE_ORDER_INFO);
        mMode = (ReOrderBaseActivity.MODE) getArguments().getSerializable(ARG_SCREEN_MODE);
        // 表紙用のセットアップ
        mImageLoader = ImageLoaderFactory.defaultImageLoader(getContext());
        mPlaceHolder = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.preparation_cover);
        // 出版物情報の取得
        mTemplate = getTemplateData();
        // Only infos that report royalty data trigger a DAO lookup; the others get a dummy royalty
        // instead.
        if (mInfo.hasRoyaltyData()) {
            mRoyalty = getRoyaltyData(mInfo.getRoyaltyId());
        } else {
            mRoyalty = Royalty.createDummy();
        }
    }
    /**
     * テンプレートデータ取得
     * @return TemplateData テンプレートデータ
     * @throws AppException 次画面遷移のエラーコード
     */
    private TemplateData getTemplateData() throws AppException {
        // Fetches the template whose id is stored in the purchase info; setPriceLayout later reads
        // its product list.
        TemplateDao templateDao = TemplateDao.getWritable(getContext());
        TemplateData data = templateDao.getTemplateDataById(mInfo.getTemplateId());
        return data;
    }

    /**
     * ロイヤリティデータ取得
     * @param royaltyId ロイヤリティID
     * @return ロイヤリティデータ
     * @throws AppException 次画面遷移のエラーコード
     */
    private Royalty getRoyaltyData(String royaltyId) throws AppException {
        final PrintProductDao dao = PrintProductDao.getWritable(getContext());
        return dao.getRoyaltyById(royaltyId);
    }

    /**
     * レイアウト設定
     */
    private void setLayout() {
        // All three steps look views up through getView(), so this runs only after onCreateView;
        // setPriceLayout also fills the royalty area.
        setOrderLayout();
        setPriceLayout();
        setOrderButtonLayout();
    }

    /**
     * 購入商品エリアのレイアウト設定
     */
    private void setOrderLayout() {
        // 配達済みエリアのオブジェクトを取得
        ImageView coverIv = (ImageView)getView().findViewById(R.id.re_order_detail_img);
        TextView cancelledTv = (TextView) getView().findViewById(R.id.re_order_detail_cancelled);
        TextView expireDateTv = (TextView) getView().findViewById(R.id.re_order_detail_expire_date);
        final TextView printIdTv
                = (TextView) getView().findViewById(R.id.re_order_detail_print_id);
        TextView labelTv = (TextView) getView().findViewById(R.id.re_order_detail_label);
        TextView firstDateTv = (TextView)getView().findViewById(R.id.re_order_detail_first_date);
        TextView firstDateLabelTv = (TextView)getView().findViewById(R.id.re_order_detail_first_date_label);
        TextView lastDateTv = (TextView)getView().findViewById(R.id.re_order_detail_last_date);

        // モードに応じたライン設定
        if (mMode != ReOrderBaseActivity.MODE.REORDER) {
            firstDateLabelTv.setText(getString(R.string.S4195));
            // 購入日の下のラインは非表示
            View lastDateLine = getView().findViewById(R.id.re_order_detail_last_date_line);
            lastDateLine.setVisibility(View.GONE);
        } else {
            firstDateLabelTv.setText(getString(R.string.S4154));
            // 購入日の下のラインは表示
            getView().findViewById(R.id.re_order_detail_last_date_line).setVisibility(View.VISIBLE);
        }

        // コンテンツの設定
        // 表紙画像の表示
        getCover(coverIv, mInfo.getCoverUrl(), mInfo.getPrintBookId());

        // 支払いステータスによるキャンセル表示の切り替え
        if (mInfo.getPaymentStatus() == 8) {
            // A payment status of 8 hides the cancelled label, and any other status shows it.
            cancelledTv.setVisibility(View.GONE);
        } else {
            cancelledTv.setVisibility(View.VISIBLE);
        }
        // 期限表示
        expireDateTv.setText(getString(R.string.S4153,
                AsunaroDateUtis.getLocalFormattedDateString(mInfo.getExpireDate(),
                        getContext().getString(R.string.order_history_browse_date_format))));
        // 購入日の表示
        firstDateTv.setText(AsunaroDateUtis
                .getLocalFormattedDateString(mInfo.getOrderedDate(),
                        getContext().getString(R.string.order_history_browse_date_format)));
        // 再注文日の表示
        lastDateTv.setText(AsunaroDateUtis
                .getLocalFormattedDateString(mInfo.getLastOrderedDate(),
                        getContext().getString(R.string.order_history_browse_date_format)));

        // 購入番号の表示
        printIdTv.setText(mInfo.getDisplayPrintBookId());

        // タイトル表示
        labelTv.setText(mInfo.getLabel());

        // 表紙をクリックした際にプレビュー画面に画面遷移する処理を設定
        coverIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the cover hands the whole info to the host for the preview screen.
                mListener.onSelectedToPreview(mInfo);
            }
        });
        // 表紙を長押しした場合にサムネイルを削除する処理を設定
        coverIv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mListener.onDeleteThumbnail();
                // Returning true consumes the long press, so the normal click (preview) is not
                // also delivered.
                return true;
            }
        });
    }

    /**
     * 製品代金の明細エリアのレイアウト設定
     */
    private void setPriceLayout() {
        // 商品リストを取得して画面に表示
        List<PrintProductData> products = mTemplate.getPrintProductList();
        // The layout inflater is obtained from the activity and used for both the dashed
        // separators and the product rows.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each product becomes one row in the container, and a dashed separator goes before any
        // product whose print type differs from the previous one; for example, types A, A, B give
        // row, row, dash, row.
        for (int i = 0; i < products.size(); i++) {
            // コンテナ設定
            LinearLayout container
                    = (LinearLayout) getView().findViewById(R.id.re_order_detail_product_container);

            // 点線の表示判定
            if (i != 0) {
                // The print types are compared with ==; equal means the same group as the previous
                // row, so no separator is added.
                boolean isFirst = (products.get(i - 1).getPrintTypeData()
                        == products.get(i).getPrintTypeData());
                if (!isFirst) {
                    LinearLayout line = (LinearLayout) inflater
                            .inflate(R.layout.re_order_detail_dash, container, false);
                    container.addView(line);
                }
            }

            // レイアウトの追加
            LinearLayout item = (LinearLayout) inflater
                    .inflate(R.layout.re_order_detail_item, container, false);
            TextView labelTv = (TextView) item.findViewById(R.id.re_order_detail_item_label);
            TextView priceTv = (TextView) item.findViewById(R.id.re_order_detail_item_price);
            // The row label is the product name, then a space, then its print size label.
            labelTv.setText(products.get(i).getName() + " "
                    + products.get(i).getPrintSizeLabel());
            // When the default locale's country is Japan, S41116 is filled with the tax-included
            // price and the base price. Otherwise S4194 gets only the base price. For example, in
            // CREATOR mode with price 1000 and royalty 200, getPriceForTax gives 1200 for
            // AppUtil.getTaxInclPrice and getPrice gives "1,200".
            if (Locale.JAPAN.getCountry().equals(Locale.getDefault().getCountry())) {
                priceTv.setText(
                        getString(R.string.S41116,
                                getFormattedPrice(AppUtil.getTaxInclPrice(getContext(),
                                        getPriceForTax(products.get(i).getPrice()))),
                                getPrice(products.get(i).getPrice())));
            } else {
                priceTv.setText(getString(R.string.S4194, getPrice(products.get(i).getPrice())));
            }
            // Rows are appended to the container after any views it already holds.
            container.addView(item);
        }

        // ロイヤリティの設定
        setRoyaltyLayout();
    }

    /**
     * ロイヤリティエリアのレイアウト設定
     */
    private void setRoyaltyLayout() {
        // 役割でロイヤリティの表示是非を切り分ける
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.re_order_detail_royalty);
        View below = getView().findViewById(R.id.re_order_detail_royalty_border);
        TextView priceTv
                = (TextView) getView().findViewById(R.id.re_order_detail_product_royalty_price);
        Button button = (Button) getView().findViewById(R.id.re_order_detail_button_change_royalty);

        // Only CREATOR mode shows the royalty area, its border and the change-royalty button;
        // every other mode hides all three and returns.
        if (mMode != ReOrderBaseActivity.MODE.CREATOR) {
            // 企画者以外の場合は非表示設定
            layout.setVisibility(View.GONE);
            below.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            return;
        } else {
            // 企画者用の設定
            layout.setVisibility(View.VISIBLE);
            // Shows the royalty price on its own, formatted with grouping, without any product
            // price added.
            priceTv.setText(getString(R.string.S4194, getFormattedPrice(mRoyalty.getPrice())));
            // ラインは表示
            below.setVisibility(View.VISIBLE);
            // ロイヤリティ変更ボタンを表示
            button.setVisibility(View.VISIBLE);
            // ロイヤリティ変更ボタンの処理を設定
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The change-royalty button passes the current info to the host.
                    mListener.onSelectedChangeRoyalty(mInfo);
                }
            });
        }
    }

    /**
     * 注文ボタンレイアウト
     */
    private void setOrderButtonLayout() {
        // 役割によって表示するボタンを切り分け
        Button reOrder
                = (Button) getView().findViewById(R.id.re_order_detail_button_re);
        Button everyoneOrder
                = (Button) getView().findViewById(R.id.re_order_detail_button_everyone);
        // In REORDER mode only the re-order button is shown; it sends a MOVE_TO_PRINT_PREVIEW
        // tracking event and then opens the preview. In every other mode only the everyone-order
        // button is shown; it sends MOVE_TO_RE_ORDER_KEY_ISSUE and then calls
        // onSelectedToEveryoneOrder. In both, tracking is sent before navigation.
        if (mMode == ReOrderBaseActivity.MODE.REORDER) {
            // 再注文モードの場合
            // 注文をするボタンを表示する
            everyoneOrder.setVisibility(View.GONE);
            reOrder.setVisibility(View.VISIBLE);
            reOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onReOrderDetailTracking(Category.CATEGORY_EVERYONE_ORDER_DETAIL,
                            Action.MOVE_TO_PRINT_PREVIEW, "-");
                    mListener.onSelectedToPreview(mInfo);
                }
            });

        } else {
            // 再注文モードではない場合
            // 読者に注文をお願いするボタンを表示する
            reOrder.setVisibility(View.GONE);
            everyoneOrder.setVisibility(View.VISIBLE);
            everyoneOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onReOrderDetailTracking(Category.CATEGORY_EVERYONE_ORDER_DETAIL,
                            Action.MOVE_TO_RE_ORDER_KEY_ISSUE, "-");
                    mListener.onSelectedToEveryoneOrder(mInfo);
                }
            });
        }
    }

    /**
     * 製品一個当たりの値段を取得.
     * @param price 製品の値段
     * @return 値段（ロイヤリティを含む）
     */
    private String getPrice(int price) {
        // In CREATOR mode the royalty is added before formatting, for example 1000 + 200 gives
        // "1,200"; other modes format the price alone.
        if (mMode == ReOrderBaseActivity.MODE.CREATOR) {
            // ロイヤリティを足す
            return getFormattedPrice(price + mRoyalty.getPrice());
        } else {
            return getFormattedPrice(price);
        }
    }

    /**
     * 税を計算する場合の製品一個当たりの値段を取得する.
     * @param price 値段
     * @return 値段（ロイヤリティを含む）
     */
    private int getPriceForTax(int price) {
        // Same rule as getPrice, but it returns a number for the tax calculation; the sum is
        // narrowed to int by the cast.
        if (mMode == ReOrderBaseActivity.MODE.CREATOR) {
            // ロイヤリティを足す
            return (int)(price + mRoyalty.getPrice());
        } else {
            return price;
        }
    }

    /**
     * フォーマット付きの製品の値段を取得.
     * @param price Price
     * @return フォーマット付きPrice
     */
    private String getFormattedPrice(long price) {
        // NumberFormat.getInstance uses the default locale, so grouping follows it; for example,
        // 1200 becomes "1,200" in a Japanese locale.
        NumberFormat format = NumberFormat.getInstance();
        return format.format(price);
    }

    /**
     * 購入履歴の表紙取得.
     * @param view 表紙を表示するView
     * @param url 誌面URL
     * @param bookId 購入ID
     */
    private void getCover(ImageView view, String url, String bookId) {
        // 保存済み表紙ファイルのパス
        File coverDir = new File(OrderUtil.getSaveHistoryCoverDirPath(getContext()).getPath());
        // A saved cover is stored under the history cover directory, named by the purchase book
        // id.
        String path = coverDir.getPath() + "/" + bookId;

        // ローカルのファイルがあるか判定
        boolean isFile = checkFile(path);

        // A saved local cover is preferred and decoded asynchronously with the placeholder.
        // Otherwise the cover is fetched from the URL through Volley, with preparation_cover as
        // both the default and the error image, sized to the view's current width and height. An
        // empty URL leaves the view as it is.
        if (isFile) {
            FilePathBitmapWorkerTask.loadBitmapAsync(getContext(), path, view, mPlaceHolder, null);
        } else {
            if (CommonUtils.isEmpty(url)) {
                return;
            }
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(view, R.drawable.preparation_cover, R.drawable.preparation_cover);
            mImageLoader.get(url, listener, view.getWidth(), view.getHeight());
        }

    }

    /**
     * ローカルのファイルチェック.
     * @param path ファイルパス
     * @return true：ファイルあり
     */
    private boolean checkFile(String path) {
        // Nullチェック
        if (CommonUtils.isEmpty(path)) {
            // An empty path counts as no file.
            return false;
        }
        // ファイル存在チェック
        File file = new File(path);
        // A directory at the path does not count; only an existing regular file returns true.
        boolean isFile = (file.exists() && file.isFile());
        return isFile;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host context must implement the listener, otherwise attaching fails with
        // ClassCastException.
        if (context instanceof ReOrderDetailFragmentListener) {
            mListener = (ReOrderDetailFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement ReOrderDetailFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the detached activity.
        mListener = null;
    }

    /**
     * フラグメントとActivityを連携させるためのリスナー
     */
    public interface ReOrderDetailFragmentListener {
        /**
         * 画像削除の処理
         */
        void onDeleteThumbnail();

        /**
         * 次の画面へ遷移リスナー
         * @param info 選択されたリスト要素
         */
        void onSelectedToPreview(ReOrderInfo info);

        /**
         * 読者に注文をお願いする処理
         * @param info 注文情報
         */
        void onSelectedToEveryoneOrder(ReOrderInfo info);

        /**
         * トラッキングの処理用.
         * @param category Category
         * @param action Action
         * @param label Label
         */
        void onReOrderDetailTracking(Category category, Action action, String label);

        /**
         * 注文情報をロイヤリティ変更へ遷移
         * @param info 選択された注文情報
         */
        void onSelectedChangeRoyalty(ReOrderInfo info);

        /**
         * 例外発生時のイベント.
         * データ処理で発生した例外情報
         * @param msgId 表示させるメッセージ
         * @param e BaseAppException
         * @param isRedirect 遷移先
         */
        void  onReOrderDetailException(int msgId, BaseAppException e, boolean isRedirect);
    }

}
