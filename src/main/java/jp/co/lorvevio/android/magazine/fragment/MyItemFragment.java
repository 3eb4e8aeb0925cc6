/*
 * Shows a grid of TemplateData items passed in at creation, or a no-data message when the list is
 * absent or empty, and forwards taps and long presses on grid items to the host activity.
 * newInstance stores the list in the argument bundle, and onActivityCreated reads it back and
 * builds the view, so the list is kept when the framework recreates the fragment from its
 * arguments. The adapter calls back into this fragment, which passes each event unchanged to the
 * MyItemFragmentListener captured in onAttach.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.fragment.adapter.MyItemFragmentAdapter;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class MyItemFragment extends Fragment implements MyItemFragmentAdapter.OnClickMyItemListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; the click relays go through it, so
     * they depend on the fragment being attached.
     */
    private MyItemFragmentListener mListener;
    private ArrayList<TemplateData> mList;

    /**
     * Bundle key under which newInstance stores the list and getData reads it back.
     */
    public static final String ARG_MY_ITEM_DATA = "arg_my_item_data";

    public MyItemFragment() {

    }

    /**
     * The list goes into the arguments as a Serializable instead of a constructor parameter, so
     * the framework can restore it when it recreates the fragment with the no-arg constructor.
     */
    public static MyItemFragment newInstance(final ArrayList<TemplateData> myItemData) {
        MyItemFragment fragment = new MyItemFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MY_ITEM_DATA, myItemData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal;

        retVal = inflater.inflate(R.layout.fragment_templates_grid, container, false);

        return retVal;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Data must be loaded before makeLayout, because makeLayout tests mList to choose between
        // the grid and the no-data text.
        getData();
        makeLayout();
    }

    private void getData() {
        // Unchecked cast: whatever Serializable was stored under the key is treated as the list,
        // and makeLayout handles a null result.
        mList = (ArrayList) getArguments().getSerializable(ARG_MY_ITEM_DATA);
    }

    private void makeLayout() {
        TextView noData = getView().findViewById(R.id.fragment_templates_no_data);
        View grid = getView().findViewById(R.id.fragment_templates_grid_grid);

        // A null list and an empty list are handled the same way: the S3340 message is shown and
        // the grid is hidden.
        if (CommonUtils.isNull(mList) || mList.isEmpty()) {
            noData.setVisibility(View.VISIBLE);
            noData.setText(R.string.S3340);
            grid.setVisibility(View.GONE);
        }else {
            noData.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            setGridView();
        }
    }

    private void setGridView() {
        GridView gridView = getView().findViewById(R.id.fragment_templates_grid_grid);
        // This screen always passes the OTHERS type with -1 in the release slot, while
        // NewsFragment passes its stored values.
        MyItemFragmentAdapter adapter = new MyItemFragmentAdapter(getActivity(), 0, mList, -1, MagSettings.MyItemFragmentType.OTHERS);
        // Registers this fragment so that adapter clicks arrive in onClickMyItem and
        // onLongClickMyItem.
        adapter.setOnClickMyItemListener(this);
        gridView.setAdapter(adapter);
    }

    @Override
    public final void onClickMyItem(TemplateData data) {
        mListener.onClickMyItemTemplate(data);
    }

    @Override
    public final void onLongClickMyItem(TemplateData data) {
        mListener.onLongClickMyItemTemplate(data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive the click callbacks.
        if (context instanceof MyItemFragmentListener) {
            mListener = (MyItemFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement MyItemFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface MyItemFragmentListener {
        void onClickMyItemTemplate(TemplateData data);
        void onLongClickMyItemTemplate(TemplateData data);
    }
}
