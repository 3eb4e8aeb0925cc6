/*
 * Shows page-spread preview bitmaps in a list; each row has its image, page-number labels and
 * optional quality-alert icons on the left and right. The owner passes in the bitmap list and may
 * call setBinding to choose which side gets the odd page number. It may also call setAlerts with
 * one PreviewAlert per bitmap and register a PreviewListAdapterListener; getView reads all of
 * these on each call. Taps reach the owner only through the listener, because isEnabled reports
 * every row as disabled. The listener is checked for null at click time, so it can be set after
 * rows already exist.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;

/**
 * プレビューリストアダプタクラス。<br>
 * <br>
 *
 */
public class PreviewListAdapter extends ArrayAdapter<Bitmap> {
    /**
     * プレビューアラートクラス。<br>
     * <br>
     *
     */
    public static class PreviewAlert {
        /**
         * コンストラクタ。<br>
         * @param leftPosition
         * @param rightPosition
         * @param visibleL
         * @param visibleR
         * @param redL
         * @param redR
         */
        public PreviewAlert(final int leftPosition, final int rightPosition,
                final boolean visibleL, final boolean visibleR,
                final boolean redL, final boolean redR) {
            // For one row, holds the positions reported back when each alert icon is tapped,
            // whether each icon shows, and whether it uses the red drawable instead of the yellow
            // one.
            this.mLeftPosition = leftPosition;
            this.mRightPosition = rightPosition;
            this.mVisibleL = visibleL;
            this.mVisibleR = visibleR;
            this.mRedL = redL;
            this.mRedR = redR;
        }
        /**
         * 左ポジション。
         */
        private final int mLeftPosition;
        /**
         * 右ポジション。
         */
        private final int mRightPosition;
        /**
         * 左表示。
         */
        private final boolean mVisibleL;
        /**
         * 右表示。
         */
        private final boolean mVisibleR;
        /**
         * 左赤色。
         */
        private final boolean mRedL;
        /**
         * 右赤色。
         */
        private final boolean mRedR;

        /**
         * @return mLeftPosition
         */
        public final int getLeftPosition() {
            return mLeftPosition;
        }
        /**
         * @return mRightPosition
         */
        public final int getRightPosition() {
            return mRightPosition;
        }
        /**
         * @return mVisibleL
         */
        public final boolean isVisibleL() {
            return mVisibleL;
        }
        /**
         * @return mVisibleR
         */
        public final boolean isVisibleR() {
            return mVisibleR;
        }
        /**
         * @return mRedL
         */
        public final boolean isRedL() {
            return mRedL;
        }
        /**
         * @return mRedR
         */
        public final boolean isRedR() {
            return mRedR;
        }

    }

    /**
     * プレビューリストアダプタリスナ。
     */
    public interface PreviewListAdapterListener {
        /**
         * プレビューアイテムクリック処理。
         * @param pos ポジション
         */
        void onClickPreviewItem(final int pos);
        /**
         * アラートアイテムクリック処理。
         * @param pos ポジション
         */
        void onClickAlert(final int pos);
    }

    /**
     * インフレータ。
     */
    private LayoutInflater mInflater;

    /**
     * プレビューイメージリスト。
     */
    private List<Bitmap> mList;

    /**
     * 綴じ方。
     */
    private int mBinding;

    /**
     * プレビューアラートリスト。
     */
    private List<PreviewAlert> mAlerts;

    /**
     * リスナ。
     */
    private PreviewListAdapterListener mListener;

    /**
     * ページインデックスを表示する場合。
     */
    private boolean mShowPageIndex = true;

    /**
     * プレビューリストアダプタコンストラクタ。
     *
     * 表示アイテムは、"preview_image.xml"。
     *
     * @param context コンテキスト
     * @param resource リソースID
     * @param list プレビューイメージリスト
     */
    public PreviewListAdapter(final Context context, final int resource,
            final List<Bitmap> list) {
        // Delegates with showPageIndex set to true, so page numbers are shown by default.
        this(context, resource, list, true);
    }

    /**
     * プレビューリストアダプタコンストラクタ。
     *
     * 表示アイテムは、"preview_image.xml"。
     *
     * @param context コンテキスト
     * @param resource リソースID
     * @param list プレビューイメージリスト
     * @param showPageIndex ページインデックスを表示する場合はtrue
     */
    public PreviewListAdapter(final Context context, final int resource,
            final List<Bitmap> list, final boolean showPageIndex) {

        super(context, resource, list);

        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mList = list;
        // Binding 0 is the default; the page-index helpers treat 0 as one layout and any other
        // value as the mirrored one.
        this.mBinding = 0;

        // ページインデックス表示状態。
        this.mShowPageIndex = showPageIndex;
    }

    /**
     * プレビューアラートリスト一括設定。
     * @param alerts プレビューアラートリスト
     */
    public void setAlerts(final List<PreviewAlert> alerts) {
        // getView indexes mAlerts with the same position as the bitmap list, so a list of a
        // different size is not kept. After a mismatch mAlerts is null, and getView skips the
        // alert icons for every row.
        if (this.mList.size() != alerts.size()) {
            // 画像とアラートの数が違う場合は無視
            this.mAlerts = null;
        } else {
            this.mAlerts = alerts;
        }
    }

    /**
     * アイテムビューを取得する。
     *
     * プレビュー画像、ページ番号、アラートアイコンを設定したビューを返す。
     *
     * @param position 表示位置。
     * @param convertView
     * @param parent
     * @return　ビュー
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        View view = convertView;

        // A new row is inflated only when no recycled view is passed in, and its child views are
        // stored in a ViewHolder set as the tag. A recycled row takes the holder from its tag
        // instead of looking the views up again.
        if (CommonUtils.isNull(convertView)) {

            view = this.mInflater.inflate(R.layout.preview_image, null);
            holder.iv = (ImageView) view.findViewById(R.id.preview_image_img);
            holder.leftIcon = (ImageView) view.findViewById(R.id.preview_image_left_icon);
            holder.rightIcon = (ImageView) view.findViewById(R.id.preview_image_right_icon);
            holder.leftPageNo = (TextView) view.findViewById(R.id.preview_img_page_num_left);
            holder.rightPageNo = (TextView) view.findViewById(R.id.preview_img_page_num_right);
            holder.centerPageNo = (TextView) view.findViewById(R.id.preview_img_page_num_center);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Bitmap bitmap = this.mList.get(position);
        holder.iv.setImageBitmap(bitmap);

        // page number
        final int lastPos = this.mList.size() - 1;
        // All three page-number views are hidden first, because a recycled row may still show
        // labels set for another position.
        holder.leftPageNo.setVisibility(View.GONE);
        holder.rightPageNo.setVisibility(View.GONE);
        holder.centerPageNo.setVisibility(View.GONE);
        if (!this.mShowPageIndex) {
            /* なにもしない */
        } else if ((position != 0) && (position != lastPos)) {
            holder.centerPageNo.setVisibility(View.GONE);
            holder.leftPageNo.setVisibility(View.VISIBLE);
            holder.rightPageNo.setVisibility(View.VISIBLE);
            holder.leftPageNo.setText(getContext().getString(R.string.S3613, String.valueOf(getLeftPageIndex(position))));
            holder.rightPageNo.setText(getContext().getString(R.string.S3613, String.valueOf(getRightPageIndex(position))));
        } else {
            holder.centerPageNo.setText((position == 0) ? this.getContext().getString(R.string.S3614) : this.getContext().getString(R.string.S3615));
            holder.centerPageNo.setVisibility(View.VISIBLE);
        }

        // イベントリスナ設定
        holder.iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (!CommonUtils.isNull(PreviewListAdapter.this.mListener)) {
                    PreviewListAdapter.this.mListener.onClickPreviewItem(position);
                }
            }
        });

        // Without an alert list, the alert icons are not set up for this row.
        if (CommonUtils.isNull(this.mAlerts)) {
            return view;
        }

        // The alert is read at the same position as the bitmap; setAlerts ensured that the two
        // lists were the same size when it was called.
        final PreviewAlert alert = this.mAlerts.get(position);

        // アラートの表・裏アイコンを設定
        if (alert.isVisibleL()) {
            // Yellow is the default drawable, and the red flag switches to the red one. A tap
            // reports the alert's left position, which need not equal the row position.
            int resid = R.drawable.quality_alert_yellow;
            if (alert.isRedL()) {
                resid = R.drawable.quality_alert_red;
            }

            holder.leftIcon.setImageResource(resid);
            holder.leftIcon.setVisibility(View.VISIBLE);
            holder.leftIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View arg0) {
                    if (!CommonUtils.isNull(PreviewListAdapter.this.mListener)) {
                        PreviewListAdapter.this.mListener.onClickAlert(alert.getLeftPosition());
                    }
                }
            });
        } else {
            holder.leftIcon.setVisibility(View.GONE);
        }
        // The right icon follows the same rules as the left, reporting the alert's right position.
        // A hidden icon is set to GONE so that a recycled row does not keep another row's icon.
        if (alert.isVisibleR()) {
            int resid = R.drawable.quality_alert_yellow;
            if (alert.isRedR()) {
                resid = R.drawable.quality_alert_red;
            }
            holder.rightIcon.setImageResource(resid);
            holder.rightIcon.setVisibility(View.VISIBLE);
            holder.rightIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View arg0) {
                    if (!CommonUtils.isNull(PreviewListAdapter.this.mListener)) {
                        PreviewListAdapter.this.mListener.onClickAlert(alert.getRightPosition());
                    }
                }
            });
        } else {
            holder.rightIcon.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * 左ページインデックス取得。
     * @param position ポジション
     * @return 　左ページインデックス
     */
    private int getLeftPageIndex(final int position) {
        // With binding 0 the left page gets the odd number: position 3 gives left 7 and right 6.
        // Any other binding swaps the two sides, giving left 6 and right 7.
        if (this.mBinding == 0) {
            return (2 * position) + 1;
        } else {
            return 2 * position;
        }

    }

    /**
     * 右ページインデックス取得。
     * @param position ポジション
     * @return 　右ページインデックス
     */
    private int getRightPageIndex(final int position) {
        // This mirrors getLeftPageIndex, so the two pages of a row always differ by one and
        // together cover 2 * position and 2 * position + 1.
        if (this.mBinding == 0) {
            return 2 * position;
        } else {
            return (2 * position) + 1;
        }
    }

    /**
     * 綴じ方設定
     * @param binding 綴じ方
     */
    public void setBinding(final int binding) {
        // Only stores the value; rows already on screen change at their next getView call.
        this.mBinding = binding;
    }

    /**
     * ビューホルダインナークラス。
     */
    private static class ViewHolder {
        /**
         * プレビューイメージビュー。
         */
        ImageView iv = null;
        /**
         * 左アラートアイコン。
         */
        ImageView leftIcon = null;
        /**
         * 右アラートアイコン。
         */
        ImageView rightIcon = null;
        /** 左ページ番号表示 */
        TextView leftPageNo = null;
        /** 右ページ番号表示 */
        TextView rightPageNo = null;
        /**
         * カバーページ(中央)番号表示。<br>
         */
        TextView centerPageNo = null;
    }

    /**
     * リスナを設定する。<br>
     * @param listener リスナ
     */
    public final void setPreviewListAdapterListener(final PreviewListAdapterListener listener) {
        this.mListener = listener;
    }

    /**
     * クリックイベントに対する処理。<br>
     * 
     * @param position 表示位置
     * @return 対象アイテムの編集可否
     */
    @Override
    public final boolean isEnabled(final int position) {
        // Every row is reported as disabled, so the list never handles a row tap itself. Taps
        // reach the owner only through the image and icon listeners set in getView.
        return false;
    }
}
