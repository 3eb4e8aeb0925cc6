/*
 * Spreads a list of magazines across ViewPager pages, placing up to mCount magazines on each page.
 * setList must run before the pager asks for getCount or instantiateItem, since both read mList.
 * instantiateItem picks one of four page layouts, then fills each slot with a label, a
 * down-sampled cover and, for editable non-sample magazines, a popup menu, before adding the page
 * to the container. destroyItem removes the page, and isViewFromObject matches it by the view
 * itself. Taps go to the OnReturnPositionListener with the slot's index within the page.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.activity.SelectMagazineActivity;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.vo.BrowseMagazineInfo;

/**
 * マガジン選択表示用PagerAdapterクラス。<br>
 * <br>
 *
 */
public class SelectMagazinePagerAdapter extends PagerAdapter {
    /**
     * "id"
     */
    private static final String ID = "id";
    /**
     * 各マガジン選択モジュール指定タグ。
     */
    private static final String MAG = "mag0";

    /**
     * データ表示用画像サンプリングサイズ。<br>
     */
    private static final int INSAMPLESIZE = 4;

    /**
     * アダプタに格納するデータリスト。
     */
    private ArrayList<BrowseMagazineInfo> mList;

    /**
     * コンテキスト。
     */
    private Context mContext;

    /**
     * レイアウトインフレータ。
     */
    private LayoutInflater mInflater;

    /**
     * 小さいページレイアウトを使うか。
     *
     * true: 小さいページレイアウト
     */
    private boolean mIsSmall = false;

    /**
     * マガジン選択のためのリスナ。
     */
    private OnReturnPositionListener mListener;

    /**
     * マガジン選択理由。
     */
    private SelectMagazineActivity.SelectFor mSelectFor = SelectMagazineActivity.SelectFor.EDIT;

    /**
     * １ページにおける表示個数。
     */
    private int mCount;

    /**
     * マガジン選択ページアダプタ。
     *
     * マガジン選択画面に渡すデータリストを受け取り、    当クラスにて画面表示を行う。
     *
     * @param context コンテキスト
     * @param isSmall 小さいページレイアウトを使う場合はtrue
     * @param selectFor マガジン選択理由
     * @param count １ページに表示するマガジン数
     */
    public SelectMagazinePagerAdapter(final Context context, final boolean isSmall,
            final SelectMagazineActivity.SelectFor selectFor, final int count) {
        super();
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mIsSmall = isSmall;
        this.mSelectFor = selectFor;
        // count is the number of slots per page; getCount divides the list size by it, and
        // instantiateItem multiplies the page position by it.
        this.mCount = count;
    }

    /**
     * リストの格納。
     *
     * アクティビティから渡されたリストを当アダプタに格納する。
     *
     * @param list リスト。
     */
    public final void setList(final ArrayList<BrowseMagazineInfo> list) {
        this.mList = list;
    }

    /**
     * 各ページの生成。
     *
     * 各引数から該当ページビューを選択し、そこに各データをセットしていく。
     *
     * @param container ComtainerView
     * @param position 生成位置。
     * @return 生成したページビュー
     */
    @Override
    public final Object instantiateItem(final ViewGroup container, final int position) {
        // The EDIT purpose uses the select_magazine_page layouts, while a null or any other
        // purpose uses the select_order_magazine_page layouts. mIsSmall picks the small variant of
        // either.
        @SuppressLint("InflateParams")
        View view = (null != this.mSelectFor) && (this.mSelectFor == SelectMagazineActivity.SelectFor.EDIT) ?
                (this.mIsSmall ?
                        this.mInflater.inflate(R.layout.select_magazine_page_small, null) :
                        this.mInflater.inflate(R.layout.select_magazine_page, null)) :
                (this.mIsSmall ?
                        this.mInflater.inflate(R.layout.select_order_magazine_page_small, null) :
                        this.mInflater.inflate(R.layout.select_order_magazine_page, null));
        LinearLayout linearLayout;
        TextView tv;
        ImageView iv;
        for (int j = 0; j <= this.mCount - 1; j++) {
            // i is the index into the whole list: with mCount 4, page 2 slot 1 gives i = 9. On the
            // last page the loop stops at the first slot past the end of the list, and the
            // remaining slots are left as the layout defines them.
            final int i = position * this.mCount + j;
            if (i > this.mList.size() - 1) {
                break;
            }
            // idx is the slot index within the page, not i, and every listener callback for this
            // slot receives it.
            final int idx = j;
            // The slot container is found by a name built at run time from MAG and j (slot 1 gives
            // mag01), looked up as an id in the app's package. The layout must therefore declare
            // one such id for each slot from 0 to mCount - 1.
            linearLayout = (LinearLayout) view.findViewById(this.mContext.getResources().getIdentifier(MAG + j, ID, this.mContext.getPackageName()));
            BrowseMagazineInfo info = this.mList.get(i);
            final View menuButton = linearLayout.findViewById(R.id.select_magazine_item_menu);
            tv = (TextView) linearLayout.findViewById(R.id.select_magazine_item_label);
            // A null entry shows the S0104 string as its label.
            String name = this.mContext.getResources().getString(R.string.S0104);
            if (!CommonUtils.isNull(info)) {
                name = info.getLabel();
            }
            tv.setText(name);

            Bitmap coverPageBitmap;
            // データ対象の画像をロードする
            BitmapFactory.Options options = new BitmapFactory.Options();

            // サンプリングサイズを設定
            options.inSampleSize = INSAMPLESIZE;

            // RGB_565 uses two bytes per pixel instead of four. Combined with an inSampleSize of 4
            // on each side, each cover needs about 1/32 of the memory a full decode would.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // The cover is read only for a non-null, unbroken entry. A null or broken entry, or an
            // AppException while reading, gets the gray placeholder decoded with the same options.
            if (!CommonUtils.isNull(info) && (!info.isBroken())) {
                try {
                    coverPageBitmap = info.getCoverPageBitmap(this.mContext, options); //表紙画像の取得
                } catch (final AppException e) {
                    coverPageBitmap = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.square_img_gray, options);
                }

            } else {
                coverPageBitmap = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.square_img_gray, options);
            }
            iv = (ImageView) linearLayout.findViewById(R.id.select_magazine_item_cover);
            iv.setImageBitmap(coverPageBitmap);
            iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View arg0) {
                    // mListener is called without a null check, so setOnReturnPositionListener
                    // must run before a cover can be tapped.
                    mListener.onClickedItem(idx);
                }
            });

            // 注文用またはサンプルの場合はメニューボタンを隠す
            if ((this.mSelectFor != SelectMagazineActivity.SelectFor.ORDER) && !CommonUtils.isNull(info) && (!info.isSample())) {
                final String label1 = this.mContext.getString(R.string.S0136);
                final String label2 = this.mContext.getString(R.string.S0137);
                final String label3 = this.mContext.getString(R.string.S0138);

                String[] menuItems;
                String[] menuItemsBroken;

                menuItems = new String[] {label1, label2, label3};

                menuItemsBroken = new String[] {label3};


                // A broken magazine offers only the third action, which leads to onClickedDelete.
                // Other magazines offer all three: change label, copy and delete.
                final String[] menuItemsFinal = info.isBroken() ? menuItemsBroken : menuItems;
                final ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(this.mContext,
                        R.layout.select_magazine_popup, menuItemsFinal);

                final ListPopupWindow menuPopup = new ListPopupWindow(this.mContext);
                menuPopup.setAdapter(menuAdapter);
                menuPopup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.mContext, R.color.app_back_color)));
                menuPopup.setModal(true);
                final float density = this.mContext.getResources().getDisplayMetrics().density;
                // The width is 500 pixels. The height is 48 x 0.875 x 3 = 126 dp scaled by
                // density, for example 252 pixels at density 2.
                menuPopup.setWidth(500);
                menuPopup.setHeight((int) (48.0f * 0.875f * density * 3.0f));
                menuPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // The chosen row is mapped back to an action by comparing its text with
                        // the three labels. Each action can be reached only if the three strings
                        // are distinct.
                        String item = menuAdapter.getItem(position);
                        menuPopup.dismiss();

                        if (item.equals(label1)) {
                            mListener.onClickedChangeLabel(idx);
                        } else if (item.equals(label2)) {
                            mListener.onClickedCopy(idx);
                        } else if (item.equals(label3)) {
                            mListener.onClickedDelete(idx);
                        }
                    }
                });

                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is anchored to the tapped button before each show.
                        menuPopup.setAnchorView(v);
                        menuPopup.show();
                    }
                });
            } else {
                menuButton.setVisibility(View.GONE);
            }
            // Only slots that received a magazine are made visible.
            linearLayout.setVisibility(View.VISIBLE);
        }
        // The page must be added to the container here, and isViewFromObject later matches it
        // against the view returned below.
        container.addView(view);

        //最後に、生成したView自身を返す。
        return view;
    }

    /**
     * 不要ページの破棄。
     *
     * 不要になった各ページは破棄してメモリの確保を行う。
     *
     * @param container ComtainerView。
     * @param position 破棄位置。
     * @param object ページObject。
     */
    @Override
    public final void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
    }

    /**
     * ページ数の取得。
     *
     * @return ページ数
     */
    @Override
    public final int getCount() {
        // Page counts round up: 10 magazines with mCount 4 give ceil(2.5) = 3 pages, with two
        // magazines on the last one.
        return (int) Math.ceil((double) this.mList.size() / this.mCount);
    }

    /**
     * viewとobjectの結びつけ。
     *
     * @param view View
     * @param object Object
     * @return 結びつけられたviewとobject
     */
    @Override
    public final boolean isViewFromObject(final View view, final Object object) {
        return view.equals(object);
    }

    /**
     * リスナの設定。
     *
     * @param listener リスナ
     */
    public final void setOnReturnPositionListener(final OnReturnPositionListener listener) {
        this.mListener = listener;
    }

    /**
     * リスナ。<br>
     * <br>
     *
     */
    public interface OnReturnPositionListener {
        /**
         * マガジン選択を返す。
         * 
         * @param position 位置
         */
        void onClickedItem(final int position);

        /**
         * マガジンラベル変更を返す。
         *
         * @param position ラベル変更を行うマガジンの表紙リスト表示内部における位置。
         */
        void onClickedChangeLabel(final int position);

        /**
         * マガジン複製を返す。
         *
         * @param position 複製を行うマガジンの表紙リスト表示内部における位置。
         */
        void onClickedCopy(final int position);

        /**
         * マガジン削除を返す。
         *
         * @param position 削除を行うマガジンの表紙リスト表示内部における位置。
         */
        void onClickedDelete(final int position);

    }

}
