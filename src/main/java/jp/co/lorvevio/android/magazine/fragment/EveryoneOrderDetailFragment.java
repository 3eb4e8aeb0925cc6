/*
 * Shows one re-order record's author name, author comment and cover thumbnail, and hands taps on
 * it to the hosting activity. newInstance stores the ReOrderInfo in the argument bundle.
 * onCreateView creates the image loader and inflates the layout. onActivityCreated then reads the
 * record back and binds the views, so binding runs only once the view and the loader exist. The
 * host must implement EveryoneOrderDetailListener: onAttach checks this, and onDetach clears the
 * reference.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;

import jp.co.lorvevio.android.lib.asunaro.http.volley.ImageLoaderFactory;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;

/**
 * エブリワン詳細説明画面
 */
public class EveryoneOrderDetailFragment extends Fragment {

    /*
     * constants.
     */
    private static final Logger LOGGER = Logger.getLogger(EveryoneOrderDetailFragment.class, false);

    /** 引数のkey:再注文からの情報 */
    private static final String ARG_RE_ORDER_INFO = "arg_re_order_info";

    /*
     * variables.
     */
    /** リスナ */
    private EveryoneOrderDetailFragment.EveryoneOrderDetailListener mListener;

    /** 再注文情報。 */
    private ReOrderInfo mInfo;

    /** 画像読み込みクラス */
    private ImageLoader mImageLoader;

    /**
     * constructor.
     */
    public EveryoneOrderDetailFragment() {
    }

    /**
     * @param info 再注文履歴
     * @return fragment
     */
    public static EveryoneOrderDetailFragment newInstance(ReOrderInfo info) {
        // Building through newInstance puts the record in the arguments bundle, which the
        // framework keeps when it recreates the fragment; a constructor field would be lost.
        EveryoneOrderDetailFragment fragment = new EveryoneOrderDetailFragment();
        Bundle args = new Bundle();

        // getData reads this same key back and casts the value to ReOrderInfo.
        args.putSerializable(ARG_RE_ORDER_INFO, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loader must exist before setLayout runs, because getThumbnail uses it.
        mImageLoader = ImageLoaderFactory.defaultImageLoader(getActivity());

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.everyone_order_detail, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getData must run first, because every binding in setLayout reads mInfo.
        getData();

        setLayout();
    }

    private void getData() {
        // 表示対象データの取得
        mInfo = (ReOrderInfo) getArguments().getSerializable(ARG_RE_ORDER_INFO);
    }

    private void setLayout() {
        // 投稿者（名前）
        ((TextView) getView().findViewById(R.id.everyone_order_detail_author_name)).setText(mInfo.getAuthorName());

        // 投稿者（コメント）
        ((TextView) getView().findViewById(R.id.everyone_order_detail_comment)).setText(mInfo.getAuthorComment());

        // 注文ボタン
        getView().findViewById(R.id.everyone_order_detail_button_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracking event is sent before the record is handed over, so it is logged
                // even if the host leaves the screen.
                mListener.onEveryoneOrderDetailTracking(Category.CATEGORY_EVERYONE_ORDER_DETAIL, Action.MOVE_TO_PRINT_PREVIEW, "-");
                mListener.onClickOrderButton(mInfo);
            }
        });

        // 詳しく知らないボタン
        getView().findViewById(R.id.everyone_order_detail_button_donot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button takes no record and sends no tracking event.
                mListener.onClickDonot();
            }
        });

        // サムネイル
        getView().findViewById(R.id.everyone_order_detail_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the thumbnail does exactly what the order button does.
                mListener.onEveryoneOrderDetailTracking(Category.CATEGORY_EVERYONE_ORDER_DETAIL, Action.MOVE_TO_PRINT_PREVIEW, "-");
                mListener.onClickOrderButton(mInfo);
            }
        });

        // サムネイルを長押し
        getView().findViewById(R.id.everyone_order_detail_img).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mListener.onDeleteThumbnail();
                // Returning true consumes the long press, so the click listener on the same view
                // does not also fire and start an order.
                return true;
            }
        });

        // サムネイル取得
        getThumbnail();
    }

    /**
     * サムネイル取得
     */
    private void getThumbnail() {
        // URL取得
        String url = mInfo.getCoverUrl();

        // 表示先の取得
        ImageView imageView = (ImageView) getView().findViewById(R.id.everyone_order_detail_img);

        // With no cover URL, no request is made and the image view keeps whatever the layout gives
        // it.
        if (CommonUtils.isEmpty(url)) {
            return;
        }

        // デフォルト画像の指定
        int defaultImageId = R.drawable.preparation_cover;
        // The same drawable serves as the image shown while loading and as the image shown on
        // error.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, defaultImageId, defaultImageId);

        // The view's current size caps the decoded size; if the view is not laid out yet both
        // values are 0, and Volley then decodes at full size.
        mImageLoader.get(url, listener, imageView.getWidth(), imageView.getHeight());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface fails at attach time, not later on the first tap.
        if (context instanceof EveryoneOrderDetailFragment.EveryoneOrderDetailListener) {
            mListener = (EveryoneOrderDetailFragment.EveryoneOrderDetailListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement EveryoneOrderDetailListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the detached fragment from holding on to the activity.
        mListener = null;
    }

    /**
     * {@link FragmentActivity} must implement
     * this interface to receive events from {@link EveryoneOrderDetailFragment}.
     */
    public interface EveryoneOrderDetailListener {

        /**
         * 「注文する」ボタン押下
         * @param reOrderInfo 再注文情報
         */
        void onClickOrderButton(ReOrderInfo reOrderInfo);

        /**
         * 「詳しく知らない」ボタン押下
         */
        void onClickDonot();

        /**
         * サムネイル長押し
         */
        void onDeleteThumbnail();

        /**
         * トラッキング
         * @param category カテゴリ
         * @param action アクション
         * @param label ラベル
         */
        void onEveryoneOrderDetailTracking(Category category, Action action, String label);
    }
}
