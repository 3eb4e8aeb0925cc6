/*
 * Shows the completion screen after a reorder, with the print id passed at creation and two
 * buttons that lead to the cart or to ordering again. newInstance rejects an empty print id and
 * stores it in the arguments, and onActivityCreated reads it back and wires the buttons. Each
 * button first reports an analytics event through the host's ReOrderCompleteListener, then asks
 * the host to navigate.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;

public class ReOrderCompleteFragment extends Fragment {
    /**
     * Read from the arguments in getData and shown through the S4115 format string.
     */
    private String mPrintId;
    private ReOrderCompleteListener mListener;

    private static final Logger LOGGER = Logger.getLogger(ReOrderCompleteFragment.class, false);
    private static final String ARG_PRINT_ID = "arg_print_id";

    public ReOrderCompleteFragment() {

    }

    /**
     * An id that CommonUtils.isEmpty rejects throws here, so the screen always has an id to show.
     */
    public static ReOrderCompleteFragment newInstance(final String printId) {
        if (CommonUtils.isEmpty(printId)) {
            throw new IllegalArgumentException("argument " + ARG_PRINT_ID + " must not be null");
        } else {
            ReOrderCompleteFragment fragment = new ReOrderCompleteFragment();
            Bundle args = new Bundle();
            args.putString(ARG_PRINT_ID, printId);
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal;

        retVal = inflater.inflate(R.layout.re_order_complete, container, false);

        return retVal;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getData must run first because setLayout formats mPrintId into the text.
        getData();
        setLayout();
    }

    private void getData() {
        mPrintId = getArguments().getString(ARG_PRINT_ID);
    }

    private void setLayout() {
        TextView printId = getView().findViewById(R.id.re_order_complete_print_id);
        // getString with an argument fills the S4115 format string with the print id.
        printId.setText(getString(R.string.S4115, mPrintId));

        View cartButton = getView().findViewById(R.id.re_order_complete_button_cart);
        cartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // The tracking event is sent before the navigation callback; both buttons use the
                // order-complete category with "-" as the label.
                mListener.onReOrderCompleteTracking(Category.CATEGORY_EVERYONE_ORDER_COMPLETE, Action.MOVE_TO_CART, "-");
                mListener.onClickToCartButton();
            }
        });

        View oneMoreButton = getView().findViewById(R.id.re_order_complete_button_onemore);
        oneMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Same sequence as the cart button, but with the MOVE_TO_EVERYONE_ORDER action
                // followed by onClickOneMoreButton.
                mListener.onReOrderCompleteTracking(Category.CATEGORY_EVERYONE_ORDER_COMPLETE, Action.MOVE_TO_EVERYONE_ORDER, "-");
                mListener.onClickOneMoreButton();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ReOrderCompleteListener, since both buttons call it; otherwise
        // attaching throws.
        if (context instanceof ReOrderCompleteListener) {
            mListener = (ReOrderCompleteListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement ReOrderCompleteListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference on detach means the button handlers rely on the fragment
        // being attached when they run.
        mListener = null;
    }

    public interface ReOrderCompleteListener {
        void onReOrderCompleteTracking(Category category, Action action, String label);
        void onClickToCartButton();
        void onClickOneMoreButton();
    }
}
