/*
 * Shows the list of purchased issues for one screen mode. newInstance stores the list and the mode
 * in the arguments, and onActivityCreated reads them and then builds the view. A non-empty list is
 * shown through ReOrderListAdapter; tapping a row first sends a tracking event and then hands the
 * chosen item to the host. A null or empty list hides the list and shows an empty message chosen
 * by mode.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.activity.ReOrderBaseActivity;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.fragment.adapter.ReOrderListAdapter;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;

/**
 * 購入した雑誌の一覧を表示.
 *
 */
public class ReOrderListFragment extends Fragment {
    // フラグメント引数キー
    private static final String ARG_RE_ORDER_LIST = "arg_re_order_list";
    private static final String ARG_RE_ORDER_MODE = "arg_re_order_mode";

    /**
     * ロガーインスタンス生成.
     */
    private static final Logger LOGGER = Logger.getLogger(ReOrderListFragment.class, false);

    // 購入リスト
    private List<ReOrderInfo> mList;
    // リスナー
    private ReOrderListFragment.ReOrderListFragmentListener mListener;
    // モード
    private ReOrderBaseActivity.MODE mMode;

    /**
     * コンストラクタ
     */
    public ReOrderListFragment() {
        // 必須コンストラクタ
        // 引数を設定できないので、new Fragment()方式ではなく、newInstance()を使う
    }

    /**
     * Activityにフラグメントを追加する際に使用する.
     * @param list 配達済みリスト
     * @param mode 配達済みタイプ
     * @return ReOrderListFragment
     */
    public static ReOrderListFragment newInstance(List<ReOrderInfo> list, ReOrderBaseActivity.MODE mode) {
        ReOrderListFragment fragment = new ReOrderListFragment();
        Bundle args = new Bundle();
        // The list is cast to ArrayList so it can be stored as Serializable; callers must pass an
        // ArrayList or this cast throws ClassCastException.
        args.putSerializable(ARG_RE_ORDER_LIST, (ArrayList<ReOrderInfo>)list);
        args.putSerializable(ARG_RE_ORDER_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.order_history_list, container, false);
        return v;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getData();
        setLayout();
    }

    /**
     * フラグメントデータ取得.
     */
    private void getData() {
        // Reads back the list and mode stored by newInstance; this needs the arguments that
        // newInstance sets.
        mList = (ArrayList<ReOrderInfo>) getArguments().getSerializable(ARG_RE_ORDER_LIST);
        mMode = (ReOrderBaseActivity.MODE)getArguments().getSerializable(ARG_RE_ORDER_MODE);
    }

    /**
     * レイアウト設定.
     */
    private void setLayout() {
        // ビュー取得
        TextView textView = (TextView) getView().findViewById(R.id.order_history_list_empty);
        ListView listView = (ListView) getView().findViewById(R.id.order_history_list);
        // A null or empty list both lead to the empty-message branch.
        boolean showList = !CommonUtils.isNull(mList) && !mList.isEmpty();
        if (showList) {
            textView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter gets the application context and the same list instance held in mList.
            ReOrderListAdapter adapter = new ReOrderListAdapter(getActivity().getApplicationContext(), 0, mList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 詳細画面へ
                    ListView lv = (ListView)parent;
                    // The tapped row's item is read from the adapter by its position.
                    ReOrderInfo info = (ReOrderInfo) lv.getItemAtPosition(position);
                    // トラッキングを先に処理する
                    mListener.onReOrderListTracking(Category.CATEGORY_RE_ORDER_LIST,
                            Action.MOVE_TO_RE_ORDER_DETAIL, "-");
                    // リストの選択イベント
                    mListener.onSelected(info);
                }
            });
        } else {
            textView.setVisibility(View.VISIBLE);
            // REORDER mode shows message S4116 when the list is empty; every other mode shows
            // S41113.
            if (mMode == ReOrderBaseActivity.MODE.REORDER) {
                textView.setText(getString(R.string.S4116));
            } else {
                textView.setText(getString(R.string.S41113));
            }
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host context must implement the listener, otherwise attaching fails with
        // ClassCastException.
        if (context instanceof ReOrderListFragment.ReOrderListFragmentListener) {
            mListener = (ReOrderListFragment.ReOrderListFragmentListener)context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement ReOrderListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the item click handler calls through this field.
        mListener = null;
    }

    /**
     * フラグメントとActivityを連携させる用のインターフェイス.
     */
    public interface ReOrderListFragmentListener {
        /**
         * 次の画面へ遷移を処理するためのリスナー
         * @param info 選択されたリスト要素
         */
        void onSelected(ReOrderInfo info);

        /**
         * トラッキングの処理用.
         * @param category Category
         * @param action Action
         * @param label Label
         */
        void onReOrderListTracking(Category category, Action action, String label);
    }
}
