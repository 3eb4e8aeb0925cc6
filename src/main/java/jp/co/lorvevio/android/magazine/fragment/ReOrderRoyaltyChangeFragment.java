/*
 * Lets the user pick a different royalty for a reorder and shows each product's price before and
 * after the change. onActivityCreated first loads the reorder info from the arguments, then the
 * template's product list, the royalty master and the current royalty, and only then builds the
 * screen. If any lookup fails, the host listener is told and no layout is built. The before
 * section is drawn once, while the after section is redrawn from the spinner's current selection
 * whenever it changes. The confirm button opens a dialog whose Yes answer sends either a cancel or
 * a change request to the host activity, which must implement the listener interface.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.NumberFormat;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;
import jp.co.lorvevio.android.magazine.vo.Royalty;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class ReOrderRoyaltyChangeFragment extends Fragment {

    private static final Logger LOGGER = Logger.getLogger(ReOrderRoyaltyChangeFragment.class, false);

    /**
     * Bundle key shared by newInstance, which writes the reorder info, and getData, which reads it
     * back.
     */
    private static final String ARG_RE_ORDER_INFO = "arg_re_order_info";

    /**
     * Host activity, set in onAttach and cleared in onDetach; button results and load errors are
     * reported through it.
     */
    private ReOrderRoyaltyChangeFragmentListener mListener;
    private ReOrderInfo mInfo;
    /**
     * Royalty currently on the order, or a dummy when the order has none. Its price is added to
     * every product price in the before section, and its id is compared with the spinner selection
     * on confirm.
     */
    private Royalty mBeforeRoyalty;
    private TemplateData mTemplate;
    private List<PrintProductData> mPrintProductDatas;
    /**
     * Royalty master with a dummy entry inserted at index 0; the same list backs the spinner
     * adapter.
     */
    private List<Royalty> mRoyalties;

    public ReOrderRoyaltyChangeFragment() {
    }

    /**
     * Stores the reorder info in the argument bundle as a Serializable, so getData can read it
     * from there, including after the system recreates the fragment.
     */
    public static ReOrderRoyaltyChangeFragment newInstance(final ReOrderInfo info) {
        ReOrderRoyaltyChangeFragment fragment = new ReOrderRoyaltyChangeFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RE_ORDER_INFO, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.re_order_royalty_change, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A failure in any lookup stops here. The host is asked to show ErrMsg and finish (true),
        // and setLayout is skipped because the fields it reads may not be set.
        try {
            getData();
        } catch (AppException e) {
            mListener.onReOrderRoyaltyChangeException(R.string.ErrMsg, e, true);
            return;
        }

        setLayout();

    }

    /**
     * Order matters: mInfo must be read first, because the template and royalty lookups take their
     * ids from it.
     */
    private void getData() throws AppException {

        Bundle args = getArguments();
        mInfo = (ReOrderInfo) args.getSerializable(ARG_RE_ORDER_INFO);
        mTemplate = getTemplateData();
        mPrintProductDatas = mTemplate.getPrintProductList();
        mRoyalties = getRoyaltyMaster();
        // Orders without royalty data get a dummy, so the before section can still add a price and
        // the spinner preselection can still compare ids.
        if (mInfo.hasRoyaltyData()) {
            mBeforeRoyalty = getBeforeRoyalty();
        } else {
            mBeforeRoyalty = Royalty.createDummy();
        }
    }

    private TemplateData getTemplateData() throws AppException {
        TemplateDao dao = TemplateDao.getWritable(getContext());
        TemplateData template = dao.getTemplateDataById(mInfo.getTemplateId());
        return template;
    }

    private List<Royalty> getRoyaltyMaster() throws AppException {
        PrintProductDao dao = PrintProductDao.getWritable(getContext());
        List<Royalty> royalties = dao.getAllRoyaltyData(true);
        // A missing or empty master is treated as error E100301, so the spinner is never built
        // with only the dummy entry.
        if (CommonUtils.isNull(royalties) || royalties.isEmpty()) {
            throw new AppException(ErrorCode.E100301);
        }

        // The list returned by the DAO is changed in place. The entry at index 0 is the no-royalty
        // choice, which getLabel shows with its fixed text.
        royalties.add(0, Royalty.createDummy());
        return royalties;
    }

    private Royalty getBeforeRoyalty() throws AppException {
        PrintProductDao dao = PrintProductDao.getWritable(getContext());
        return dao.getRoyaltyById(mInfo.getRoyaltyId());
    }

    private void setLayout() {

        // setSpinnerLayout must run before setAfterLayout, because setAfterLayout reads the
        // royalty price from the spinner's selected item.
        setBeforeLayout();
        setSpinnerLayout();
        setAfterLayout();
        setButton();
    }

    private void setBeforeLayout() {
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);;

        for (int i = 0; i < mPrintProductDatas.size(); i++) {
            // The same container is looked up on each pass, and dividers and rows are appended to
            // it in product order.
            LinearLayout containerProduct =
                    getView().findViewById(R.id.re_order_royalty_change_product_container_0);

            PrintProductData productData = mPrintProductDatas.get(i);
            // A dashed divider goes between neighbouring products whose print type values are not
            // ==, so rows are visually grouped by print type.
            if (i != 0) {
                PrintProductData prevProductData = mPrintProductDatas.get(i - 1);
                if (prevProductData.getPrintTypeData()
                        != productData.getPrintTypeData()) {
                    LinearLayout dashLine = (LinearLayout) inflater.inflate(R.layout.re_order_detail_dash, containerProduct, false);
                    containerProduct.addView(dashLine);
                }
            }

            LinearLayout itemContainer = (LinearLayout) inflater.inflate(R.layout.re_order_detail_item, containerProduct, false);
            TextView productLabel = itemContainer.findViewById(R.id.re_order_detail_item_label);
            TextView productPrice = itemContainer.findViewById(R.id.re_order_detail_item_price);

            productLabel.setText(productData.getName() + " " + productData.getPrintSizeLabel());

            // Each row shows the product price plus the current royalty. For example, 1000 + 200
            // is formatted as "1,200" inside S4194.
            productPrice.setText(getString(
                    R.string.S4194,
                    getFormattedPrice(productData.getPrice()
                            + mBeforeRoyalty.getPrice())));

            containerProduct.addView(itemContainer);
        }

        // Below the rows, the current royalty price is shown on its own.
        TextView royaltyPrice = getView().findViewById(R.id.re_order_royalty_change_before_royalty_price);
        royaltyPrice.setText(getString(R.string.S4194, getFormattedPrice(mBeforeRoyalty.getPrice())));
    }

    private void setSpinnerLayout() {
        Spinner spinner = (Spinner) getView().findViewById(R.id.re_order_royalty_change_spinner);
        SpinnerAdapter spinnerAdapter =
                new SpinnerAdapter(getActivity().getApplicationContext(), R.layout.spinner_list_item, mRoyalties);
        spinner.setAdapter(spinnerAdapter);
        // Every change of selection redraws the after section, including the one triggered by
        // setSelection below.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setAfterLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preselects the entry whose id equals the current royalty's id. If none matches, the
        // spinner stays on its default first item, the dummy.
        for (int i = 0; i < mRoyalties.size(); i++) {
            Royalty royalty = mRoyalties.get(i);
            if (royalty.getRoyaltyId().equals(mBeforeRoyalty.getRoyaltyId())) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Rebuilds the after section for the royalty now selected. It runs from setLayout and again
     * from each selection change, so it must be safe to repeat.
     */
    private void setAfterLayout() {

        Royalty royalty = getSelectedRoyalty();

        ViewGroup containerProduct =
                getView().findViewById(R.id.re_order_royalty_change_product_container_1);
        // Clearing first stops repeated redraws from stacking duplicate rows.
        containerProduct.removeAllViews();
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < mPrintProductDatas.size(); i++) {
            LinearLayout containerProductLinear =
                    getView().findViewById(R.id.re_order_royalty_change_product_container_1);

            PrintProductData productData = mPrintProductDatas.get(i);

            // Uses the same divider rule as the before section, so both sections line up product
            // by product.
            if (i != 0) {
                PrintProductData prevProductData = mPrintProductDatas.get(i - 1);
                if (prevProductData.getPrintTypeData()
                        != productData.getPrintTypeData()) {
                    LinearLayout dashLine = (LinearLayout) inflater.inflate(R.layout.re_order_detail_dash, containerProductLinear, false);
                    containerProductLinear.addView(dashLine);
                }
            }

            LinearLayout itemContainer = (LinearLayout) inflater.inflate(R.layout.re_order_detail_item, containerProductLinear, false);
            TextView productLabel = itemContainer.findViewById(R.id.re_order_detail_item_label);
            TextView productPrice = itemContainer.findViewById(R.id.re_order_detail_item_price);

            productLabel.setText(productData.getName() + " " + productData.getPrintSizeLabel());
            productPrice.setText(getString(
                    R.string.S4194,
                    getFormattedPrice(productData.getPrice() + royalty.getPrice())));

            containerProductLinear.addView(itemContainer);
        }

        TextView royaltyPrice = getView().findViewById(R.id.re_order_royalty_change_after_royalty_price);
        // The after royalty price comes from the selected royalty, so it updates with each
        // selection.
        royaltyPrice.setText(getString(R.string.S4194, getFormattedPrice(royalty.getPrice())));
    }

    /**
     * button_0 asks for confirmation of the selected royalty. button_1 returns to the detail
     * screen with the reorder info unchanged.
     */
    private void setButton() {

        View button0 = getView().findViewById(R.id.re_order_royalty_change_button_0);
        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });

        View button1 = getView().findViewById(R.id.re_order_royalty_change_button_1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSelectedCancelToDetail(mInfo);
            }
        });
    }

    private void showConfirmDialog() {
        // The selection is read when the dialog opens, so the answer applies to that royalty even
        // if the spinner changes later.
        final Royalty selected = getSelectedRoyalty();

        new MaterialDialog.Builder(getActivity())
                .title(R.string.InfoDialogTitle)
                .content(getString(R.string.S41105, getLabel(selected))
                ).positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which)
                    {
                        // Choosing Yes with the same id as before is handled as a cancel; any
                        // other id is sent to the host as the new royalty. No just closes the
                        // dialog.
                        if (mBeforeRoyalty.getRoyaltyId().equals(selected.getRoyaltyId())) {
                            mListener.onSelectedCancelToDetail(mInfo);
                        } else {
                            mListener.onSelectedToChange(mInfo, selected.getRoyaltyId());
                        }
                    }
                })
                .negativeText(R.string.No)
                .show();
    }

    /**
     * Returns the spinner's current item, which SpinnerAdapter.getItem takes from mRoyalties.
     */
    private Royalty getSelectedRoyalty() {
        Spinner spinner = (Spinner) getView().findViewById(R.id.re_order_royalty_change_spinner);
        Royalty royalty = (Royalty) spinner.getSelectedItem();
        return royalty;
    }

    /**
     * Uses the default locale's grouping. For example, 1234567 becomes "1,234,567" in locales that
     * group with commas.
     */
    private String getFormattedPrice(long price) {
        return NumberFormat.getInstance().format(price);
    }

    /**
     * Uses spinner_label_item for the closed spinner and spinner_list_item for the dropdown rows;
     * both are labelled through getLabel.
     */
    private final class SpinnerAdapter extends ArrayAdapter<Royalty> {

        private List<Royalty> mList;
        private LayoutInflater mInflater;

        private SpinnerAdapter(@NonNull Context context, int resource, @NonNull List<Royalty> list) {
            super(context, resource, list);
            mList = list;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getListItemView(position, R.layout.spinner_label_item, parent);
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getListItemView(position, R.layout.spinner_list_item, parent);
        }

        /**
         * Inflates a new view on every call without reusing convertView, and writes the label into
         * the android.R.id.text1 view, which both layouts must contain.
         */
        private View getListItemView(int position, int resourceId, ViewGroup parent) {
            View view = mInflater.inflate(resourceId, null);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);

            textView.setText(getLabel(mList.get(position)));
            return view;
        }

        @Override
        public Royalty getItem(int position) {
            return mList.get(position);
        }
    }

    /**
     * The entry whose id is "dummy" gets the fixed text S41106. Every other royalty shows its
     * formatted price inside S41107.
     */
    private String getLabel(Royalty royalty) {
        if ("dummy".equals(royalty.getRoyaltyId())) {
            return getString(R.string.S41106);
        } else {
            return getString(R.string.S41107, String.valueOf(getFormattedPrice(royalty.getPrice())));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; any other context fails at once with
        // ClassCastException.
        if (context instanceof ReOrderRoyaltyChangeFragmentListener) {
            mListener = (ReOrderRoyaltyChangeFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement ReOrderRoyaltyChangeFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * onSelectedToChange carries the newly chosen royalty id, and onSelectedCancelToDetail returns
     * without a change. onReOrderRoyaltyChangeException reports load errors with a flag telling
     * the host whether to finish.
     */
    public interface ReOrderRoyaltyChangeFragmentListener {

        void onSelectedToChange(
                @NonNull ReOrderInfo info,
                @NonNull String royaltyId);

        void onSelectedCancelToDetail(
                @NonNull ReOrderInfo info);

        void onReOrderRoyaltyChangeException(int stringResId,
                                             BaseAppException exception, boolean shoudFinishActivity);
    }
}
