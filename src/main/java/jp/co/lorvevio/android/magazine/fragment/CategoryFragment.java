/*
 * Shows a list of template categories handed in through the fragment arguments, or a message in
 * place of the list when there are none. newInstance stores the list in the arguments, and
 * onActivityCreated reads it back and builds the view once the inflated layout exists.
 * CategoryFragmentAdapter reports clicks to this fragment, which forwards each one unchanged to
 * the host activity. The host is bound in onAttach and released in onDetach.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.fragment.adapter.CategoryFragmentAdapter;
import jp.co.lorvevio.android.magazine.vo.TemplateCategory;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 他のユーザーの身近デザイナーのデザインFragment
 */
public class CategoryFragment extends Fragment implements CategoryFragmentAdapter.OnClickSelectedTmpListener {

    /**
     * Bundle key shared by newInstance, which writes the list, and getData, which reads it back,
     * so both must use this same constant.
     */
    public static final String ARG_CATEGORY_DATA = "arg_category_data";

    /**
     * Host activity bound in onAttach and set to null in onDetach. The three forwarding callbacks
     * dereference it, so they rely on the fragment being attached.
     */
    private CategoryFragmentListener mListener;

    /**
     * Keeping the list as a Serializable in the arguments lets it survive the framework
     * re-creating the fragment, where constructor parameters would be lost.
     */
    public static CategoryFragment newInstance(ArrayList<TemplateCategory> arrayList) {
        CategoryFragment fragment = new CategoryFragment();
        //  args start
        Bundle args = new Bundle();
        args.putSerializable(ARG_CATEGORY_DATA, arrayList);
        fragment.setArguments(args);
        //  args end
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //  レイアウト情報をセット
        return inflater.inflate(R.layout.fragment_template_category, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getData must run before makeLayout, because makeLayout branches on mList. Both run here
        // because getView() only returns the layout after onCreateView.
        getData();
        makeLayout();
    }

    private ArrayList<TemplateCategory> mList;

    private void getData() {
        mList = (ArrayList<TemplateCategory>) getArguments().getSerializable(ARG_CATEGORY_DATA);
    }

    /**
     * Listに表示させるデザインがない場合のメッセージ
     */
    private void makeLayout() {
        TextView noData = (TextView) getView().findViewById(R.id.fragment_template_category_no_data);
        View listContener = getView().findViewById(R.id.fragment_template_category_list);
        // A null list and an empty list are treated the same. For example, an empty ArrayList
        // makes the message visible with its text set, and the list GONE.
        if(CommonUtils.isNull(mList) || mList.isEmpty() == true) {
            noData.setVisibility(View.VISIBLE);
            noData.setText(R.string.S3362);
            listContener.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.GONE);
            listContener.setVisibility(View.VISIBLE);
            setListView();
        }
    }

    private void setListView() {
        ListView listView = (ListView) getView().findViewById(R.id.fragment_template_category_list);
        CategoryFragmentAdapter adapter = new CategoryFragmentAdapter(getActivity().getApplicationContext(), 0, mList);
        // Registering this fragment as the listener is what routes taps from the list items to the
        // overrides below, and from there to the host.
        adapter.setOnClickSelectedTmpListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public final void onClickCategoryLabel(List<TemplateData> list) {
        mListener.onClickCategoryLabel(list);
    }

    @Override
    public final void onClickSelectedTmp(TemplateData selectedItem) {
        mListener.onClickCategoryTemplate(selectedItem);
    }

    @Override
    public final void onLongClickSelectedTmp(TemplateData selectedItem) {
        mListener.onLongClickCategoryTemplate(selectedItem);
    }

    public interface CategoryFragmentListener {
        void onClickCategoryLabel(List<TemplateData> list);
        void onClickCategoryTemplate(TemplateData selectedItem);
        void onLongClickCategoryTemplate(TemplateData selectedItem);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the callback interface, instead of
        // failing later on the first click.
        if (!(context instanceof CategoryFragmentListener)) {
            throw new ClassCastException( context.toString() + " must implement CategoryFragmentListener");
        }
        mListener = (CategoryFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


}
