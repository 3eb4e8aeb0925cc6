/*
 * Lists past orders passed in as a serialized ArrayList, or shows an empty-state text when there
 * are none. onCreateView reads the list from saved state or arguments, and onActivityCreated sets
 * up the ListView once getView() is available. Tapping a row hands that OrderInfo to the host
 * activity, which onAttach requires to implement OrderHistorySelectedListener.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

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

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.fragment.adapter.OrderHistoryListAdapter;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;

public class OrderHistoryListFragment extends Fragment {

    // ********************************************************************
    // 外部インターフェースの定義
    // ********************************************************************
    /**
     * OrderHistoryListFragmentを利用するActivityは本interfaceを必ず実装すること。
     */
    public interface OrderHistorySelectedListener {

        /**
         * Receives the OrderInfo of the tapped row.
         */
        void onOrderHistoryDetail(OrderInfo info);
    }

    // ********************************************************************
    // private定数
    // ********************************************************************
    private static final Logger LOGGER = Logger.getLogger(OrderHistoryListFragment.class, false);
    /**
     * Key for both the arguments and the saved state, so one lookup serves both.
     */
    private static final String ARG_ORDER_INFO = "arg_order_info";

    // ********************************************************************
    // private変数
    // ********************************************************************
    private ArrayList<OrderInfo> mOrderInfoList;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OrderHistorySelectedListener mListener;

    // ********************************************************************
    // Fragmentのpublicメソッド
    // ********************************************************************
    /**
     * インスタンスを生成する。
     *
     * @return fragment
     */
    public static OrderHistoryListFragment newInstance(ArrayList<OrderInfo> orderInfoList) {
        OrderHistoryListFragment fragment = new OrderHistoryListFragment();
        Bundle args = new Bundle();
        // The list is stored as Serializable, so OrderInfo must be serializable too.
        args.putSerializable(ARG_ORDER_INFO, orderInfoList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_history_list, container, false);
        // A non-null saved state takes precedence over the arguments. onSaveInstanceState here
        // writes the list under this key.
        if(!CommonUtils.isNull(savedInstanceState)) {
            mOrderInfoList = (ArrayList<OrderInfo>)savedInstanceState.getSerializable(ARG_ORDER_INFO);
        } else {
            mOrderInfoList = (ArrayList<OrderInfo>)getArguments().getSerializable(ARG_ORDER_INFO);
        }
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because makeListViewLayout looks up views through
        // getView().
        makeListViewLayout();
    }

    private void makeListViewLayout() {
        TextView emptyView = (TextView) getView().findViewById(R.id.order_history_list_empty);
        ListView listView = (ListView)getView().findViewById(R.id.order_history_list);
        // A null or empty list shows only the empty text, and no adapter or click listener is set.
        if(CommonUtils.isNull(mOrderInfoList) || mOrderInfoList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Built with the application context and a resource id of 0, and backed directly by
            // mOrderInfoList.
            listView.setAdapter(new OrderHistoryListAdapter(getActivity().getApplicationContext(), 0, mOrderInfoList));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ListView listView = (ListView) parent;
                    // The item is read back through the adapter at the tapped position.
                    OrderInfo info = (OrderInfo)listView.getItemAtPosition(position);
                    mListener.onOrderHistoryDetail(info);
                }
            });
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null, so a restore then shows the empty state.
        outState.putSerializable(ARG_ORDER_INFO, mOrderInfoList);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OrderHistorySelectedListener) {
            mListener = (OrderHistorySelectedListener) context;
        } else {
            // The check fails fast at attach time, because row clicks call mListener directly.
            throw new ClassCastException(context.toString() + " must implement OrderHistorySelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it has left.
        mListener = null;
    }
}
