/*
 * Lays out magazine pages as spreads in a list. The first row shows page 0 alone, the last row
 * shows the last page alone, and each row between them shows two facing pages side by side. The
 * row count is half the page count plus one, kept as the length of an array of null entries.
 * getView picks single or two-page binding by row position, and the binding value decides which of
 * a spread's two page indexes goes in the left column. Images load asynchronously against one
 * shared placeholder, replace icons appear only for pages whose configuration has an option and
 * report that page's index, and changeImage swaps an entry used on later binds.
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
 * 見開きテンプレートビューアダプタ
 */
public class BrowseSpreadTemplateAdapter extends ArrayAdapter<Integer> {

    /**
     * リスナ
     */
    public interface BrowseSpreadTemplateAdapterListener {
        /**
         * 差し替えアイコンのクリックリスナ
         *
         * @param position ページ位置
         */
        void onClickPageReplace(int position);
    }

    /** リスナ */
    private BrowseSpreadTemplateAdapterListener mListener = null;

    /** インフレータ */
    private LayoutInflater mInflater = null;

    /** 画像リスト */
    private List<UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap> mImages = null;

    /** ページコンフィグリスト */
    private List<MagazinePageConf> mPageConfList = null;

    /** とじしろ */
    private int mBinding = 0;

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
     * @param binding    とじしろ
     * @param size       カラムのサイズ
     * @param listner    リスナ
     */
    public BrowseSpreadTemplateAdapter(Context context, int resource, List<MagazinePageConf> pageConf, List<UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap> images, int binding, int[] size, BrowseSpreadTemplateAdapterListener listner) {
        // The row count is size / 2 + 1 with integer division. For example, 10 pages give 6 rows:
        // page 0, four spreads covering pages 1 to 8, then page 9. The array elements stay null,
        // and only its length matters.
        super(context, resource, new Integer[pageConf.size() / 2 + 1]);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPageConfList = pageConf;
        mImages = images;
        // Read only by getLeftPageIndex and getRightPageIndex. A value of 0 puts the even index on
        // the left, and any other value puts it on the right.
        mBinding = binding;
        // size must hold the width at index 0 and the height at index 1. One ARGB_4444 bitmap of
        // that size is built once below and shared by every async load as the placeholder.
        mColumnSize = size;
        mListener = listner;

        // プレースホルダー
        mPlaceHolder = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_4444);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // This fresh holder is kept only when a new row is inflated. A recycled view supplies its
        // own holder through its tag instead.
        ViewHolder holder = new ViewHolder();

        if (view == null) {
            // Because a non-null root is passed, LayoutInflater attaches the layout to this new
            // RelativeLayout and returns that wrapper as the row view.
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

        // カラムの取得
        int count = this.getCount();
        // Worked example with 10 pages and binding 0: row 0 binds page 0, row 5 binds page 9, and
        // row 2 binds left page 4 and right page 3.
        if (position == 0) {
            // 先頭
            getSingleColumn(position, holder);
        } else if(position == count - 1) {
            // 末尾
            getSingleColumn(mPageConfList.size() - 1, holder);
        } else {
            // 中央
            getTwoPageColumn(getLeftPageIndex(position),getRightPageIndex(position), holder);
        }

        return view;
    }

    /**
     * 表紙・裏表紙用のシングルカラムのViewを取得する
     *
     * @param position ポジション
     * @param holder   ビューホルダー
     */
    private void getSingleColumn(final int position, ViewHolder holder) {
        // Hides the left and right columns so that a row recycled from a spread shows only the
        // center. The center parts are made visible here, and the icon's final state is set at the
        // end.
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
        // The center image gets the full column width and height before the async load starts.
        lparam.width = mColumnSize[0];
        lparam.height = mColumnSize[1];
        holder.centerImage.setLayoutParams(lparam);

        // This reads the current image list entry, so an image swapped in by changeImage is used
        // on the next bind.
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(getContext(), mImages.get(position), holder.centerImage, mPlaceHolder);

        // 差し替えアイコンのイベント
        holder.centerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured per bind, so a recycled row reports the page it currently
                // shows.
                mListener.onClickPageReplace(position);
            }
        });

        // ページコンフィグのオプション有無で差し替えアイコンを表示するか判断
        if (hasPageConfOption(position)) {
            // Sets the icon's final state. It stays visible only when hasPageConfOption finds an
            // option for this page index.
            holder.centerIcon.setVisibility(View.VISIBLE);
        } else {
            holder.centerIcon.setVisibility(View.GONE);
        }
    }

    /**
     * ２カラム（見開き）のViewを取得する
     *
     * @param left   左ページ
     * @param right  右ページ
     * @param holder ビューホルダー
     */
    private void getTwoPageColumn(final int left, final int right, ViewHolder holder) {
        // Mirrors getSingleColumn. Both side columns are shown and the center is hidden, undoing
        // whatever a recycled single-page row left behind.
        holder.leftIcon.setVisibility(View.VISIBLE);
        holder.leftImage.setVisibility(View.VISIBLE);
        holder.leftColumn.setVisibility(View.VISIBLE);

        holder.rightIcon.setVisibility(View.VISIBLE);
        holder.rightImage.setVisibility(View.VISIBLE);
        holder.rightColumn.setVisibility(View.VISIBLE);

        holder.centerIcon.setVisibility(View.GONE);
        holder.centerImage.setVisibility(View.GONE);
        holder.centerColumn.setVisibility(View.GONE);

        // 左右カラムに差し替えの必要なページを設定する

        ViewGroup.LayoutParams lparam = holder.leftImage.getLayoutParams();
        // The same LayoutParams object taken from the left image is also set on the right image.
        // Both pages therefore get the full column width and height, so each image is one column
        // in size, not half of one.
        lparam.width = mColumnSize[0];
        lparam.height = mColumnSize[1];
        holder.leftImage.setLayoutParams(lparam);
        holder.rightImage.setLayoutParams(lparam);

        // The two sides load independently. For example, with 10 pages and binding 0, row 4 loads
        // index 8 on the left and index 7 on the right.
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(getContext(), mImages.get(left), holder.leftImage, mPlaceHolder);
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(getContext(), mImages.get(right), holder.rightImage, mPlaceHolder);

        // 差し替えアイコンのイベント
        holder.leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // left and right are captured per bind, so each icon reports its own page index
                // even after the row is recycled.
                mListener.onClickPageReplace(left);
            }
        });
        holder.rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickPageReplace(right);
            }
        });

        // ページコンフィグのオプション有無で差し替えアイコンを表示するか判断
        if (hasPageConfOption(left)) {
            // Each side's icon is decided on its own, so a spread can show one icon, both or none.
            holder.leftIcon.setVisibility(View.VISIBLE);
        } else {
            holder.leftIcon.setVisibility(View.GONE);
        }

        if (hasPageConfOption(right)) {
            holder.rightIcon.setVisibility(View.VISIBLE);
        } else {
            holder.rightIcon.setVisibility(View.GONE);
        }

    }

    /**
     * 見開きの左ページのインデックスを取得する
     *
     * @param position ポジション
     * @return 見開き左ページインデックス
     */
    private int getLeftPageIndex(int position) {

        // With binding 0, the left column gets the even index 2 * position (row 1 gives 2, row 3
        // gives 6). Otherwise it gets the odd index 2 * position - 1 (row 1 gives 1, row 3 gives
        // 5). getView calls this only for middle rows, where both formulas give at least 1.
        if (mBinding == 0) {
            return position * 2;
        } else {
            return position * 2 - 1;
        }
    }

    /**
     * 見開きの右ページのインデックスを取得する
     *
     * @param position ポジション
     * @return 見開き右ページインデックス
     */
    private int getRightPageIndex(int position) {

        // This is the complement of getLeftPageIndex, so each middle row covers indexes 2 *
        // position - 1 and 2 * position. For example, row 2 covers pages 3 and 4, with the binding
        // only swapping their sides.
        if (mBinding == 0) {
            return position * 2 - 1;
        } else {
            return position * 2;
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
        // end, which hides that page's icon.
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
        // Out-of-range positions are ignored. Only the list entry changes and no refresh is
        // triggered, so the new image is used when that page's row is next bound.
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
         * Holds the root, image and replace icon of the left, right and center columns, found once
         * at inflate time. Single rows use only the center set, and spreads use only the side
         * sets.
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
