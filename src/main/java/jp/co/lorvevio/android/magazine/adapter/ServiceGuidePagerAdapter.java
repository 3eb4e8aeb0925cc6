/*
 * Supplies one ViewPager page per ServiceGuideInfo entry, each holding an image requested from the
 * entry's getRes value. setList must run before the pager asks for getCount or instantiateItem,
 * since both read mList. instantiateItem creates a page and adds it to the container, destroyItem
 * removes it, and isViewFromObject matches a page to its view by identity.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.task.worker.ResNameBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.vo.ServiceGuideInfo;

/**
 * サービスガイド表示用PagerAdapterクラス。<br>
 * <br>
 *
 */
public class ServiceGuidePagerAdapter extends PagerAdapter {
    /**
     * アダプタに格納するデータリスト。
     */
    private ArrayList<ServiceGuideInfo> mList;

    /**
     * コンテキスト。
     */
    private Context mContext;

    /**
     * レイアウトインフレータ。
     */
    private LayoutInflater mInflater;

    /**
     * サービスガイドページアダプタ。
     *
     * @param context コンテキスト
     */
    public ServiceGuidePagerAdapter(final Context context) {
        super();
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * リストの格納。
     *
     * アクティビティから渡されたリストを当アダプタに格納する。
     *
     * @param list リスト。
     */
    public final void setList(final ArrayList<ServiceGuideInfo> list) {
        this.mList = list;
    }

    /**
     * 各ページの生成。
     *
     * 該当位置のガイド画像を非同期で読み込んだページビューを生成する。
     *
     * @param container ComtainerView
     * @param position 生成位置。
     * @return 生成したページビュー
     */
    @Override
    public final Object instantiateItem(final ViewGroup container, final int position) {

        LinearLayout linearLayout = (LinearLayout) this.mInflater.inflate(R.layout.splash_first_page_item, null);

        ImageView iv = (ImageView) linearLayout.findViewById(R.id.splash_page_view);
        // The image is requested through loadBitmapAsync, so the page can be added and returned
        // before its image is set.
        ResNameBitmapWorkerTask.loadBitmapAsync(this.mContext, this.mList.get(position).getRes(), iv, null);

        container.addView(linearLayout);

        //最後に、生成したView自身を返す。
        return linearLayout;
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
        // The object is the view that instantiateItem added and returned, so removing it undoes
        // that addView.
        container.removeView((View) object);
    }

    /**
     * ページ数の取得。
     *
     * @return ページ数
     */
    @Override
    public final int getCount() {
        // The page count equals the list size, so an empty list gives no pages.
        return this.mList.size();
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
}
