/*
 * Lets the user enter an optional coupon code, checks it with the server and hands the resulting
 * discount to the host activity. Pressing the apply button hides the keyboard and runs
 * checkCouponCode. An empty box finishes at once with a zero-discount coupon. Otherwise the
 * connectivity and local format checks run before requestCheck sends a GET with the code, the
 * comma-joined print ids and the country id. A result code of 0 becomes an OrderCouponInfo passed
 * to onFinishInputCoupon, and any other code shows an info dialog whose OK clears the box. Country
 * code and print ids come from the arguments set by newInstance.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.http.volley.RequestQueueHolder;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ValidateUtil;
import jp.co.lorvevio.android.magazine.vo.OrderCouponInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInputCouponFragment extends Fragment {
    private static final Logger LOGGER = Logger.getLogger(OrderInputCouponFragment.class, false);

    /**
     * Bundle keys written by newInstance and read back in onActivityCreated.
     */
    private static final String ARG_COUNTRY_CODE = "arg_country_code";
    private static final String ARG_PRINT_IDS = "arg_print_ids";

    private ArrayList<String> mPrintBookIds;
    private long mCountryCode;

    private OrderInputCouponListener mListener;

    /**
     * Values go into the arguments bundle rather than fields because the framework restores
     * arguments when it re-creates the fragment.
     */
    public static OrderInputCouponFragment newInstance(long countryCode, ArrayList<String> bookIds) {
        OrderInputCouponFragment fragment = new OrderInputCouponFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_COUNTRY_CODE, countryCode);
        args.putSerializable(ARG_PRINT_IDS, bookIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_input_coupon, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These must be read before any request, because getPrintIds and the country parameter
        // depend on them.
        mPrintBookIds = (ArrayList<String>)getArguments().getSerializable(ARG_PRINT_IDS);
        mCountryCode = getArguments().getLong(ARG_COUNTRY_CODE);

        getView().findViewById(R.id.order_input_coupon_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                checkCouponCode();
            }
        });

        getView().findViewById(R.id.order_input_coupon_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                mListener.onClickSpecialLink();
            }
        });

        // Tapping anywhere on the root view only dismisses the keyboard.
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
    }

    private void checkCouponCode() {

        if (CommonUtils.isEmpty(getInputCouponCode())) {

            // No coupon entered: finish with an empty coupon
            OrderCouponInfo couponObj = new OrderCouponInfo();
            couponObj.setCouponCode("");
            couponObj.setDiscountCharge(0);
            couponObj.setShippingDiscountCharge(0);
            // A flag of 1 means no shipping type list is attached, matching how
            // convertCouponResponse treats a nonzero flag from the server.
            couponObj.setShippingFreeFlag(1);

            mListener.onFinishInputCoupon(couponObj);
            return;
        }

        // Connectivity is checked before the format, so an offline user with a malformed code sees
        // the network dialog instead.
        if (!NetworkUtils.isConnected(getActivity().getApplicationContext())) {
            showNetWorkErrDialog();
            return;
        }

        String couponCode = getInputCouponCode();
        // A local format failure shows S3082, the same message used for most server rejections.
        if (!checkValidate(couponCode)) {
            showInvalidCouponDialog((getString(R.string.S3082)));
            return;
        }

        requestCheck(couponCode);
    }

    private void requestCheck(final String couponCode) {
        // The dialog is shown before the user lookup, so every later path must dismiss it: the
        // no-user return and both response callbacks.
        final ProgressDialog dialog = showProgressDialog(getString(R.string.S3079));
        dialog.show();

        Context context = getActivity().getApplicationContext();
        RequestQueueHolder.build(context);
        UserAccessor userAccessor = UserAccessor.getWritable(context);
        // No request is sent when no user is stored, and the progress dialog is closed again. The
        // accessor is closed either way.
        try {
            if (CommonUtils.isNull(userAccessor.getUser())) {
                dialog.dismiss();
                return;
            }
        } finally {
            userAccessor.close();
        }

        // The endpoint and all parameter names come from string resources, so they can change
        // without editing this method.
        String url = ServerUriFactory.getString(getString(R.string.root_uri_key), getString(R.string.api_get_coupon_discount));

        Map<String, String> data = AppUtil.buildMagazineApiParameterMap(context);
        data.put(getString(R.string.api_get_coupon_discount_param_coupon_code), couponCode);
        data.put(getString(R.string.api_get_coupon_discount_param_print_id_list), getPrintIds());
        data.put(getString(R.string.api_get_coupon_discount_param_country_id), Long.toString(mCountryCode));

        JsonResponseListener jsonResponseListener = new JsonResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                // Both callbacks dismiss the progress dialog before doing anything else. A
                // fragment that has left its screen has no listener to report to.
                dialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                try {
                    convertResponse(response, couponCode);
                } catch (AppException e) {
                    mListener.onInputCouponException(R.string.ErrMsg, e, true);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                // Transport or server errors are reported as E101001 with showErrMessage false.
                // Parse errors from convertResponse are passed with true.
                mListener.onInputCouponException(R.string.ErrMsg, new AppException(ErrorCode.E101001), false);
            }
        };

        // The call returns before the server answers, and the outcome arrives later through the
        // listener above.
        new JsonRequestExecutor().url(url).data(data).listener(jsonResponseListener).get();
    }

    private void convertResponse(JSONObject response, String couponCode) throws AppException {
        // A null response raises E101003 and JSON problems raise E101002. Both are caught in
        // onResponse and reported through the listener.
        if (CommonUtils.isNull(response)) {
            throw new AppException(ErrorCode.E101003);
        }

        try {
            LOGGER.d("OrderInfoInputFragment", response.toString());

            // Only the result node's code decides the outcome. For example, code 215 shows S3083,
            // while 224, 10 and any other nonzero code show S3082.
            JSONObject resultObj = response.getJSONObject(getString(R.string.api_get_coupon_discount_param_result_node_key));

            int code = resultObj.getInt(getString(R.string.api_get_coupon_discount_param_code_key));
            if (code == 0) {

                // The discount data is read from the list node of the top-level response, not from
                // the result node.
                mListener.onFinishInputCoupon(convertCouponResponse(response, couponCode));
            } else if (code == 215) {

                showInvalidCouponDialog(getString(R.string.S3083));

            } else if (code == 224) {

                showInvalidCouponDialog(getString(R.string.S3082));

            } else if (code == 10) {

                showInvalidCouponDialog(getString(R.string.S3082));
            } else {

                showInvalidCouponDialog(getString(R.string.S3082));
            }


        } catch (JSONException e) {
            // The JSONException is kept as the cause, for example when code 0 arrives without the
            // list node.
            throw new AppException(ErrorCode.E101002, e);
        }
    }

    /**
     * Copies the discount charge, shipping discount and shipping free flag from the list node. The
     * shipping type array is read only when the flag is 0; otherwise the shipping types are not
     * set. Any missing key throws JSONException, which convertResponse wraps.
     */
    private OrderCouponInfo convertCouponResponse (JSONObject response, String couponCode) throws JSONException {

        OrderCouponInfo couponInfo = new OrderCouponInfo();

        couponInfo.setCouponCode(couponCode);

        JSONObject listObj = response.getJSONObject(getString(R.string.api_get_coupon_discount_param_list_node_key));
        couponInfo.setDiscountCharge(listObj.getInt((getString(R.string.api_get_coupon_discount_param_discount_charge_key))));
        couponInfo.setShippingDiscountCharge(listObj.getInt(getString(R.string.api_get_coupon_discount_param_shipping_discount_charge_key)));
        int freeFlag = listObj.getInt(getString(R.string.api_get_coupon_discount_param_shipping_free_flag_key));
        couponInfo.setShippingFreeFlag(freeFlag);
        // Shipping types are only read when shipping is not free
        if (freeFlag == 0) {
            JSONArray shippingTypes = listObj.getJSONArray(getString(R.string.api_get_coupon_discount_param_shipping_type_key));
            ArrayList<Integer> typeList = new ArrayList<>();
            for (int i = 0; i < shippingTypes.length(); i++) {
                typeList.add(shippingTypes.getInt(i));
            }
            couponInfo.setShippingTypes(typeList);
        }
        return couponInfo;
    }

    private void showInvalidCouponDialog(String content) {
        // The dialog cannot be cancelled, so the user must press OK, which empties the box for a
        // new attempt.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.InfoDialogTitle)
                .content(content)
                .positiveText(R.string.OK)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        clearCouponCode();
                    }
                })
                .cancelable(false)
                .show();
    }

    private int getInt(int resId) {
        return getResources().getInteger(resId);
    }

    /**
     * Joins the ids with commas and no trailing separator, so ["a","b","c"] becomes "a,b,c" and an
     * empty list becomes an empty string.
     */
    private String getPrintIds() {
        final StringBuilder idsBuilder = new StringBuilder();

        for (int i = 0; i < mPrintBookIds.size(); i++) {
            idsBuilder.append(mPrintBookIds.get(i));
            if (i != mPrintBookIds.size() - 1) {
                idsBuilder.append(",");
            }
        }
        return idsBuilder.toString();
    }
    /**
     * The text is passed through AppUtil.deleteNewLine. A null Editable yields an empty string,
     * which checkCouponCode treats as no coupon entered.
     */
    private String getInputCouponCode() {
        final EditText editText = (EditText) getView().findViewById(R.id.order_input_coupon_box);
        final Editable text = editText.getText();
        if (CommonUtils.isNull(text)) {
            return "";
        }
        return AppUtil.deleteNewLine(text.toString());
    }

    private void clearCouponCode() {
        final EditText editText = (EditText) getView().findViewById(R.id.order_input_coupon_box);
        editText.setText("");
    }

    private void hideKeyboard() {
        // Moving focus to the root first takes focus away from the coupon box. The keyboard is
        // then hidden using the root's window token.
        getView().findViewById(R.id.order_input_coupon_root).requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                getView().findViewById(R.id.order_input_coupon_root).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Returns false as soon as one rule fails: a length over the configured maximum or a code that
     * is not English alphanumeric. Both must pass for true.
     */
    private boolean checkValidate(String couponCode) {
        boolean result = true;

        if (!ValidateUtil.checkMaxLengthValidate(couponCode, getInt(R.integer.order_coupon_max))) {
            return false;
        }

        if (!ValidateUtil.checkENAlphanumericValidate(couponCode)) {
            return false;
        }

        return result;
    }

    private ProgressDialog showProgressDialog(String message) {
        return AppUtil.createProgressDialog(getActivity(), message);
    }

    private void showNetWorkErrDialog() {
        AppUtil.createInfoDialog(getActivity(), getString(R.string.NetworkErr)).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the coupon callbacks fails when it attaches.
        if (!(context instanceof OrderInputCouponListener)) {
            throw new ClassCastException(context.toString() + " must implement OrderInputCouponListener");
        }
        mListener = (OrderInputCouponListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Because the listener is cleared here, both response callbacks check isAdded before
        // reporting, since a response can arrive after detach.
        mListener = null;
    }

    public interface OrderInputCouponListener {

        void onClickSpecialLink();

        void onFinishInputCoupon(OrderCouponInfo couponInfo);

        void onInputCouponException(int message, BaseAppException e, boolean showErrMessage);
    }
}
