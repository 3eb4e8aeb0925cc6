/*
 * Shows each magazine page as a one-page row in a list, with the page image loaded asynchronously
 * into the center column. The adapter's item array holds one null entry per page configuration, so
 * only its length sets the row count, and the row position is used as the page index. getView
 * reuses a shared three-column layout, hides the left and right columns and binds the center
 * through getSingleColumn. A replace icon is shown only for pages whose configuration has an
 * option, and clicking it reports the page index to the listener. changeImage swaps the bitmap
 * entry that later binds read.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.task.worker.UnobfuscatedBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.vo.MagazinePageConf;

/**
 * シングルテンプレートビューアダプタ
 */
public class BrowseSingleTemplateAdapter extends ArrayAdapter<Integer> {

    /**
     * リスナ
     */
    public interface BrowseSingleTemplateAdapterListener {
        /**
         * 差し替えアイコンのクリックリスナ
         *
         * @param position ページ位置
         */
        void onClickPageReplace(int position);
    }

    /** リスナ */
    private BrowseSingleTemplateAdapterListener mListener = null;

    /** インフレータ */
    private LayoutInflater mInflater = null;

    /** 画像リスト */
    private List<UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap> mImages = null;

    /** ページコンフィグリスト */
    private List<MagazinePageConf> mPageConfList = null;

    /** カラムサイズ */
    private int[] mColumnSize = null;

    /** プレースホルダー */
    private Bitmap mPlaceHolder = null;

    /**
     * コンストラクタ
     *
     * @param context    コンテキスト
     * @param resource   リソースID
     * @param pageConf   ページコンフィグリスト
     * @param images     画像リスト
     * @param size       カラムのサイズ
     * @param listner    リスナ
     */
    public BrowseSingleTemplateAdapter(Context context, int resource, List<MagazinePageConf> pageConf, List<UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap> images, int[] size, BrowseSingleTemplateAdapterListener listner) {
        // The array only fixes the row count at one row per page configuration. Its elements stay
        // null and are never read, so ArrayAdapter's getItem returns null for every row.
        super(context, resource, new Integer[pageConf.size()]);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPageConfList = pageConf;
        mImages = images;
        // size must hold the width at index 0 and the height at index 1. One ARGB_4444 bitmap of
        // that size is built once below and passed as the placeholder to every async load.
        mColumnSize = size;
        mListener = listner;

        // プレースホルダー
        mPlaceHolder = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_4444);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // This fresh holder is kept only when a new row is inflated. For a recycled view it is
        // replaced by the holder stored in the view's tag, so every row view given back must have
        // been built here.
        ViewHolder holder = new ViewHolder();

        if (view == null) {
            // Because a non-null root is passed, LayoutInflater attaches the layout to this new
            // RelativeLayout and returns that wrapper, which becomes the row view.
            view = mInflater.inflate(R.layout.browse_template_column, new RelativeLayout(getContext()));
            holder.leftColumn = (View) view.findViewById(R.id.temp_area_01_root); // 左ページカラム
            holder.rightColumn = (View) view.findViewById(R.id.temp_area_02_root); // 右ページカラム
            holder.centerColumn = (View) view.findViewById(R.id.temp_area_03_root); // 中央ページカラム
            holder.leftImage = (ImageView) view.findViewById(R.id.temp_area_01); // 左ページ
            holder.rightImage = (ImageView) view.findViewById(R.id.temp_area_02); // 右ページ
            holder.centerImage = (ImageView) view.findViewById(R.id.temp_area_03); // 中央ページ
            holder.leftIcon = (ImageView) view.findViewById(R.id.temp_area_01_replace); // 左ページ差し替えアイコン
            holder.rightIcon = (ImageView) view.findViewById(R.id.temp_area_02_replace); // 右ページ差し替えアイコン
            holder.centerIcon = (ImageView) view.findViewById(R.id.temp_area_03_replace); // 中央ページ差し替えアイコン
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The row position is used directly as the page index.
        getSingleColumn(position, holder);
        // For the final row, the center column is bound again with the last page index. While the
        // row count equals the page count, that index is the same as position, so the row keeps
        // showing the same page.
        if (position == this.getCount() - 1) {
            // 最後のカラム
            getSingleColumn(mPageConfList.size() - 1, holder);
        }

        return view;
    }

    /**
     * シングルカラムのViewを取得する
     *
     * @param position ポジション
     * @param holder   ビューホルダー
     */
    private void getSingleColumn(final int position, ViewHolder holder) {
        // The same layout serves the spread adapter, so the left and right parts are hidden on
        // every bind to clear anything a recycled row carries. The center parts are made visible
        // here, and the icon's final state is decided at the end of this method.
        holder.leftIcon.setVisibility(View.GONE);
        holder.leftImage.setVisibility(View.GONE);
        holder.leftColumn.setVisibility(View.GONE);

        holder.rightIcon.setVisibility(View.GONE);
        holder.rightImage.setVisibility(View.GONE);
        holder.rightColumn.setVisibility(View.GONE);

        holder.centerIcon.setVisibility(View.VISIBLE);
        holder.centerImage.setVisibility(View.VISIBLE);
        holder.centerColumn.setVisibility(View.VISIBLE);

        // 中央カラムに差し替えが必要なページを設定する

        ViewGroup.LayoutParams lparam = holder.centerImage.getLayoutParams();
        // The center image gets the column width and height before the async load starts.
        lparam.width = mColumnSize[0];
        lparam.height = mColumnSize[1];
        holder.centerImage.setLayoutParams(lparam);

        // This reads the current entry of the image list, so a bitmap swapped in by changeImage is
        // used the next time this page's row is bound.
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(getContext(), mImages.get(position), holder.centerImage, mPlaceHolder);

        // 差し替えアイコン
        holder.centerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured as final, and the listener is replaced on every bind, so a
                // recycled row reports the page it currently shows.
                mListener.onClickPageReplace(position);
            }
        });

        // ページコンフィグのオプション有無で差し替えアイコンを表示するか判断
        if (hasPageConfOption(position)) {
            // The icon was made visible above, and this sets its final state. For example, a page
            // whose config has an option keeps the icon, while a page without one, or beyond the
            // config list, hides it.
            holder.centerIcon.setVisibility(View.VISIBLE);
        } else {
            holder.centerIcon.setVisibility(View.GONE);
        }
    }

    /**
     * ページ設定にオプションが存在するかを確認する
     *
     * @param position 確認するページの位置
     * @return true:オプションあり
     */
    private boolean hasPageConfOption(int position) {

        // Returns false instead of failing when the config list is null or the index is past its
        // end, so an image list longer than the config list still binds, with the icon hidden.
        if (CommonUtils.isNull(mPageConfList)) {
            return false;
        }

        if (mPageConfList.size() <= position) {
            return false;
        }

        return mPageConfList.get(position).hasOption();
    }

    /**
     * イメージを変更する
     *
     * @param position イメージポジション
     * @param image    イメージ
     */
    public void changeImage(int position, UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap image) {
        // Out-of-range positions are ignored. Only the list entry is replaced and no refresh is
        // triggered here, so the new image is used when the row is next bound.
        if (mImages.size() <= position) {
            return;
        }
        mImages.set(position, image);
    }

    /**
     * カラムVo
     */
    private static class ViewHolder {
        /**
         * Holds the root, the image and the replace icon of each of the three columns, found once
         * at inflate time. This adapter shows only the center set and keeps the others hidden.
         */
        public View leftColumn = null;
        public View rightColumn = null;
        public View centerColumn = null;
        public ImageView leftImage = null;
        public ImageView rightImage = null;
        public ImageView centerImage = null;
        public ImageView leftIcon = null;
        public ImageView rightIcon = null;
        public ImageView centerIcon = null;
    }
}
