/*
 * Lists the recommended template categories passed in through the arguments, or shows a no-data
 * message when there are none. onActivityCreated reads the list and then shows either the message
 * or a list backed by CategoryFragmentAdapter. The fragment registers itself as the adapter's
 * click listener and passes each label tap, template tap and long tap unchanged to the host
 * activity, which must implement RecommendFragmentListener.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.fragment.adapter.CategoryFragmentAdapter;
import jp.co.lorvevio.android.magazine.vo.TemplateCategory;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class RecommendFragment extends Fragment
        implements CategoryFragmentAdapter.OnClickSelectedTmpListener
{

    /**
     * Public key under which newInstance stores the category list as a Serializable and getData
     * reads it back.
     */
    public static final String ARG_RECOMMEND_DATA = "arg_recommend_data";

    private RecommendFragmentListener mListener;

    /**
     * Category list from the arguments; it may be null or empty, and makeLayout handles both
     * cases.
     */
    private ArrayList<TemplateCategory> mList;

    public RecommendFragment() {
    }

    public static RecommendFragment newInstance(
            @NonNull ArrayList<TemplateCategory> templateList
    ) {
        RecommendFragment fragment = new RecommendFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RECOMMEND_DATA, templateList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        return inflater.inflate(R.layout.fragment_template_category, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        
        getData();

        makeLayout();
    }

    private void getData() {

        Bundle args = getArguments();
        // The cast is unchecked and relies on newInstance having stored an ArrayList of
        // TemplateCategory.
        mList = (ArrayList<TemplateCategory>) args.getSerializable(ARG_RECOMMEND_DATA);
    }

    private void makeLayout() {

        TextView noData = getView().findViewById(R.id.fragment_template_category_no_data);
        View list = getView().findViewById(R.id.fragment_template_category_list);

        // A missing or empty list shows S3362 and hides the list view; returning early also skips
        // building an adapter.
        if (CommonUtils.isNull(mList) || mList.isEmpty()) {
            noData.setVisibility(View.VISIBLE);
            noData.setText(R.string.S3362);
            list.setVisibility(View.GONE);
            return;
        }

        noData.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        setListView();
    }

    private void setListView() {
        ListView listView = getView().findViewById(R.id.fragment_template_category_list);

        // The adapter is built on the application context and shows mList directly.
        CategoryFragmentAdapter adapter = new CategoryFragmentAdapter(
                getActivity().getApplicationContext(),
                0,
                mList
        );
        // The adapter's click events come back to the three callbacks below, which pass them on to
        // the host.
        adapter.setOnClickSelectedTmpListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public final void onClickCategoryLabel(
            @NonNull List<TemplateData> mList
    ) {
        // The parameter name hides the mList field; it is the tapped category's template list, not
        // the category list.
        mListener.onClickRecommendLabel(mList);
    }

    @Override
    public final void onClickSelectedTmp(
            @NonNull TemplateData selectedTmp
    ) {
        mListener.onClickRecommendTemplate(selectedTmp);
    }

    @Override
    public final void onLongClickSelectedTmp(@NonNull TemplateData selectedTmp) {
        mListener.onLongClickRecommendTemplate(selectedTmp);
    }

    /**
     * Keeps the saved state bundle from being empty.
     * @param outState bundle
     */
    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when the superclass saved nothing, so any existing saved state is left as
        // it is.
        if (outState.isEmpty()) {
            outState.putBoolean("save_key", true);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // The host activity must implement the listener; any other context fails at once with
        // ClassCastException.
        if (context instanceof RecommendFragmentListener) {
            mListener = (RecommendFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement RecommendFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * object contract to pass listener methods to activities.
     */
    public interface RecommendFragmentListener {

        /**
         * @param categoryMagazines template list.
         */
        void onClickRecommendLabel(
                @NonNull List<TemplateData> categoryMagazines);

        /**
         * Called on a tap on a single template in a category row.
         */
        void onClickRecommendTemplate(
                @NonNull TemplateData selectedTmp);

        /**
         * Called on a long press on a single template, forwarded from onLongClickSelectedTmp.
         */
        void onLongClickRecommendTemplate(
                @NonNull TemplateData selectedTmp);
    }
}
