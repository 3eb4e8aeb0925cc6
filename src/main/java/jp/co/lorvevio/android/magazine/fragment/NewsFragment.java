/*
 * Shows a grid of TemplateData items for a given item type and last release id, or a no-data
 * message, and passes item taps and long presses on to the host. The type is used twice: first to
 * choose the layout in onCreateView, then to look up the grid view, so the two steps must agree.
 * MUG and FOURFACE use the four-face grid, and OTHERS uses the standard grid. newInstance stores
 * the list, type and release id in the arguments, getData reads them after the view exists, and
 * setGridView hands all three to MyItemFragmentAdapter, whose callbacks go to the
 * NewsFragmentListener taken in onAttach.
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

public class NewsFragment extends Fragment implements MyItemFragmentAdapter.OnClickMyItemListener {
    private NewsFragmentListener mListener;
    private ArrayList<TemplateData> mList;

    /**
     * Passed through to the adapter unchanged; getInt returns 0 if the argument is missing.
     */
    private int mLastReleaseId;
    private MagSettings.MyItemFragmentType mMyItemType;

    public static final String ARG_NEWS_DATA = "arg_news_data";
    public static final String ARG_LAST_RELEASE_ID = "arg_last_release_id";
    public static final String ARG_IS_FOURFACE = "arg_is_fourface";
    public static final String MY_ITEM_TYPE = "arg_my_item_type";

    public NewsFragment() {

    }

    /**
     * The release id is stored with putInt and the type as a Serializable enum, so all three
     * values survive re-creation through the arguments.
     */
    public static NewsFragment newInstance(final ArrayList<TemplateData> myItemData, int lastRelease, final MagSettings.MyItemFragmentType type) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_NEWS_DATA, myItemData);
        args.putSerializable(MY_ITEM_TYPE, type);
        args.putInt(ARG_LAST_RELEASE_ID, lastRelease);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal;

        // The type is read here as well as in getData because the layout has to be chosen before
        // onActivityCreated runs.
        mMyItemType = (MagSettings.MyItemFragmentType) getArguments().getSerializable(MY_ITEM_TYPE);
        // For example, MUG or FOURFACE inflates the four-face layout, and OTHERS inflates
        // fragment_templates_grid.
        Boolean isFourface = mMyItemType.equals(MagSettings.MyItemFragmentType.MUG) || mMyItemType.equals(MagSettings.MyItemFragmentType.FOURFACE);
        if (isFourface) {
            retVal = inflater.inflate(R.layout.fragment_templates_fourface_grid, container, false);
        }else {
            retVal = inflater.inflate(R.layout.fragment_templates_grid, container, false);
        }

        return retVal;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getData();
        makeLayout();
    }

    private void getData() {
        mList = (ArrayList) getArguments().getSerializable(ARG_NEWS_DATA);
        mLastReleaseId = getArguments().getInt(ARG_LAST_RELEASE_ID);
        mMyItemType = (MagSettings.MyItemFragmentType) getArguments().getSerializable(MY_ITEM_TYPE);
    }

    private void makeLayout() {
        TextView noData = getView().findViewById(R.id.fragment_templates_no_data);
        View grid = null;
        // The id looked up here must belong to the layout inflated in onCreateView: MUG and
        // FOURFACE share the four-face grid id, and OTHERS uses the standard grid id.
        switch (mMyItemType) {
            case FOURFACE:
                grid = getView().findViewById(R.id.fragment_templates_fourface_grid);
                break;
            case MUG:
                grid = getView().findViewById(R.id.fragment_templates_fourface_grid);
                break;
            case OTHERS:
                grid = getView().findViewById(R.id.fragment_templates_grid_grid);
                break;
        }

        // A null list and an empty list both show the S3362 message and hide the grid.
        if (CommonUtils.isNull(mList) || mList.isEmpty()) {
            noData.setVisibility(View.VISIBLE);
            noData.setText(R.string.S3362);
            grid.setVisibility(View.GONE);
        }else {
            noData.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            setGridView();
        }
    }

    private void setGridView() {
        GridView gridView = null;
        // Repeats the same type-to-id mapping as makeLayout, but typed as GridView so that an
        // adapter can be set on it.
        switch (mMyItemType) {
            case FOURFACE:
                gridView = getView().findViewById(R.id.fragment_templates_fourface_grid);
                break;
            case MUG:
                gridView = getView().findViewById(R.id.fragment_templates_fourface_grid);
                break;
            case OTHERS:
                gridView = getView().findViewById(R.id.fragment_templates_grid_grid);
                break;
        }
        // Unlike MyItemFragment, this passes the stored release id and the stored type to the
        // adapter.
        MyItemFragmentAdapter adapter = new MyItemFragmentAdapter(getActivity(), 0, mList, mLastReleaseId, mMyItemType);
        adapter.setOnClickMyItemListener(this);
        gridView.setAdapter(adapter);
    }

    @Override
    public final void onClickMyItem(TemplateData data) {
        // Passes the adapter's tap on a grid item unchanged to the host.
        mListener.onClickNewsTemplate(data);
    }

    @Override
    public final void onLongClickMyItem(TemplateData data) {
        mListener.onLongClickNewsTemplate(data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement NewsFragmentListener; otherwise attaching throws at once.
        if (context instanceof NewsFragmentListener) {
            mListener = (NewsFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement NewsFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface NewsFragmentListener {
        void onClickNewsTemplate(TemplateData data);
        void onLongClickNewsTemplate(TemplateData data);
    }
}
