/*
 * Shows the user's library magazines in a paged grid so one can be picked for a print order, along
 * with a cart button showing the orderable count and a link about printing. The magazine list is
 * loaded once the activity is created and is shared by the pager adapter, the page indicator and
 * the item-click handler. mNowPage ties these together, because the adapter reports clicks as
 * positions within the visible page. The host activity must implement the listener interface,
 * which receives every selection, navigation, error and tracking event.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.activity.SelectMagazineActivity;
import jp.co.lorvevio.android.magazine.adapter.SelectMagazinePagerAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.CartDao;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.view.ViewPagerIndicator;
import jp.co.lorvevio.android.magazine.vo.BrowseMagazineInfo;

/**
 * Acts as the pager's page-change listener, the adapter's item-click receiver and the cart icon's
 * click listener.
 */
public class SelectOrderMagazineFragment extends Fragment implements ViewPager.OnPageChangeListener,
        SelectMagazinePagerAdapter.OnReturnPositionListener, View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach, so every callback below assumes the fragment is
     * attached.
     */
    private SelectOrderMagazineFragmentListener mListener;
    // フラグメント内で現在表示しているViewPagerのページ
    private int mNowPage = 0;
    // 1ページに表示するmagazineの数
    private static final int MAG_COUNT = 6;

    /**
     * Assigned in setIndicator; onPageSelected reads it only when there is more than one page.
     */
    private ViewPagerIndicator mIndicator;

    private ArrayList<BrowseMagazineInfo> mList;

    /**
     * The finish flag of onSelectOrderMagazineError is true when the library cannot be loaded and
     * false for a single broken item.
     */
    public interface SelectOrderMagazineFragmentListener {
        void onSelectedOrderMagazine(BrowseMagazineInfo info);

        void onClickAboutPrint();

        void onClickCart();

        void onSelectOrderMagazineError(int message_id, BaseAppException e, boolean finish);

        void onSelectOrderMagazineTracking(Category category, Action action, String label);
    }

    public static SelectOrderMagazineFragment newInstance() {
        return new SelectOrderMagazineFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Menu
        setHasOptionsMenu(true);
        // Assumes the host is an AppCompatActivity that has a support action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar ab = activity.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.S0144));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_order_magazine, container, false);

        return view;

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 現在ライブラリにあるmagazineが表示されるViewPager
        try {
            // Runs here rather than in onCreateView because createViewPager looks views up through
            // getView(). On failure the error is reported with finish set to true, and the cart
            // button and link are left unset.
            createViewPager();
        } catch (IllegalMagazineException e) {
            mListener.onSelectOrderMagazineError(R.string.ErrMsg, e, true);
            return;
        }

        // カートボタン
        setCartButton();

        // 印刷について
        link();
    }

    private void createViewPager() throws IllegalMagazineException {
        /** ライブラリ情報を取得 */
        mList = getBrowseMagazineInfoList();
        /** ViewPagerをセットする */
        setPager();
    }

    private ArrayList<BrowseMagazineInfo> getBrowseMagazineInfoList() throws IllegalMagazineException {
        MagazineInfo mi = new MagazineInfo();
        // The list comes back sorted by last-modified time, and that order fixes each item's
        // position in the pager.
        ArrayList<BrowseMagazineInfo> list = mi.getMyBrowseMagazineInfoList(getActivity().getApplicationContext(), MagazineInfo.MagazineSort.LAST_MODIFIED);
        return list;
    }

    /**
     * 小さい画面の端末かどうか
     */
    private boolean isSmall() {
        return AppUtil.isSmallXLTab(getActivity())
                || AppUtil.isSmallPhone(getActivity());
    }

    /**
     * 現在選択されているものをセット（ViewPagerのインデックス）
     */
    private void setCurrent(int nowPage) {
        ((ViewPager) getView().findViewById(R.id.fragment_select_order_magazine_pager)).setCurrentItem(nowPage);
        mNowPage = nowPage;
    }

    private void setPager() {
        // SelectMagazineAdapter
        SelectMagazinePagerAdapter adapter = new SelectMagazinePagerAdapter(getContext(), isSmall(), SelectMagazineActivity.SelectFor.ORDER, MAG_COUNT);
        adapter.setList(mList);
        adapter.setOnReturnPositionListener(this);

        ViewPager vp = (ViewPager) getView().findViewById(R.id.fragment_select_order_magazine_pager);
        vp.addOnPageChangeListener(this);
        vp.setAdapter(adapter);
        // Restores the remembered page, which is 0 on the first load.
        vp.setCurrentItem(mNowPage);

        setIndicator();
    }

    private void setIndicator() {
        mIndicator = (ViewPagerIndicator) getView().findViewById(R.id.fragment_select_order_magazine_pager_indicator);

        // The page count is rounded up, so 13 magazines give ceil(13/6) = 3 pages. Six or fewer,
        // including none, show a single page with no change listener and no position set.
        if (mList.size() <= MAG_COUNT) {
            mIndicator.setIndicator(1, "magazine");
        } else {
            mIndicator.setIndicator((int) Math.ceil((double) mList.size() / (double) MAG_COUNT), "magazine");
            mIndicator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    // Each indicator button's tag holds its page index, and setCurrent moves the
                    // pager and mNowPage together.
                    RadioButton rb = (RadioButton) getView().findViewById(id);
                    setCurrent((Integer) rb.getTag());
                }
            });

            mIndicator.setCurrentPosition(mNowPage);
        }
    }

    @Override
    public final void onClickedCopy(int position) {

    }

    @Override
    public final void onClickedDelete(int position) {
    }

    // どのpositionをクリックされたかを受け取る
    @Override
    public final void onClickedItem(int position) {
        // ベージはmNowPageで判別
        // 1ページにMAG_COUNT個表示されている
        int pos = mNowPage * MAG_COUNT + position;

        // Converts the in-page position into an index into the whole list, so position 3 on page 2
        // gives 2*6+3 = 15. A null or broken entry is reported with finish set to false, so the
        // screen stays open.
        BrowseMagazineInfo bmi = mList.get(pos);
        if (CommonUtils.isNull(bmi) || bmi.isBroken()) {
            mListener.onSelectOrderMagazineError(R.string.S0105, new AppException(ErrorCode.E010103), false);
            return;
        }
        // An empty template ID is logged as the literal "NULL" so the tracking label is never
        // blank.
        String id = CommonUtils.isEmpty(bmi.getTemplateId()) ? "NULL" : bmi.getTemplateId();
        mListener.onSelectOrderMagazineTracking(Category.CATEGORY_SELECT_ORDER_MAG, Action.MOVE_TO_PRINT_PREVIEW, "テンプレートID：" + id);
        // 印刷プレビューへ
        mListener.onSelectedOrderMagazine(bmi);
    }

    @Override
    public final void onClickedChangeLabel(int position) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public final void onPageSelected(int position) {
        // 現在選択されているページのインデックスを取得
        mNowPage = ((ViewPager) getView().findViewById(R.id.fragment_select_order_magazine_pager)).getCurrentItem();
        // A single-page indicator was never given a position or listener, so it is left alone.
        if (mList.size() > MAG_COUNT) {
            mIndicator.setCurrentPosition(mNowPage);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Runs on creation and again through updateCartCount. With zero orderable items the icon turns
     * gray and the count is hidden; otherwise the icon turns red and shows the number.
     */
    private void setCartButton() {
        View v = getView().findViewById(R.id.fragment_select_order_magazine_cart_icon);
        v.setOnClickListener(this);

        TextView count = (TextView) getView().findViewById(R.id.fragment_select_order_magazine_cart_count);
        long orderableCount = getOrderableCount();
        if (orderableCount == 0) {
            v.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.background_circle_gray_6));
            count.setVisibility(View.GONE);
        } else {
            v.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.background_circle_red));
            count.setVisibility(View.VISIBLE);
            count.setText(String.valueOf(orderableCount));
        }
    }

    /**
     * Lets the host refresh the badge after the cart changes. It reruns the whole setup, including
     * the database query.
     */
    public final void updateCartCount() {
        setCartButton();
    }

    private long getOrderableCount() {
        // Each call opens the cart DAO and queries the count again, so no count is cached in the
        // fragment.
        CartDao dao = CartDao.getWritable(getContext());
        return dao.getOrderableCount();
    }

    private void link() {
        TextView link = (TextView) getView().findViewById(R.id.fragment_select_order_magazine_about_bookbinding);
        // The S0143 string is formatted with the print-book URL and then rendered as HTML. Taps go
        // through the listener, so the host decides how to open it.
        String url = getString(R.string.S0143, getString(R.string.magsinc_jp_printbook_url));
        link.setText(Html.fromHtml(url));
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onSelectOrderMagazineTracking(Category.CATEGORY_SELECT_ORDER_MAG, Action.SHOW_MAGSINC_JP_PRINTBOOK, "-");
                mListener.onClickAboutPrint();
            }
        });
    }

    /**
     * The cart icon is the only view registered with this listener, so any other id does nothing.
     */
    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fragment_select_order_magazine_cart_icon) {
            mListener.onSelectOrderMagazineTracking(Category.CATEGORY_SELECT_ORDER_MAG, Action.MOVE_TO_CART, "-");
            mListener.onClickCart();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The Up button is logged with the action-bar label and then returns to home. The method
        // returns true for every item, which consumes all menu selections.
        if (item.getItemId() == android.R.id.home) {
            mListener.onSelectOrderMagazineTracking(Category.CATEGORY_SELECT_ORDER_MAG, Action.BACK_TO_TOP, "アクションバー");
            AppUtil.backToHome(getActivity());
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive callbacks, instead of at the first
        // click.
        if (context instanceof SelectOrderMagazineFragmentListener) {
            mListener = (SelectOrderMagazineFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement SelectOrderMagazineFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
