/*
 * Shared base for order address input screens. Subclasses supply the form-specific hooks: filling
 * billing fields, building address objects, showing and closing messages, focus and scrolling.
 * This class supplies the common steps built on those hooks. Validation returns a message string
 * instead of throwing, and a caller that gets a non-empty string can pass it to validateError,
 * which runs the hooks in a fixed order. The hosting activity must implement OrderInputListener,
 * which is bound in onAttach and cleared in onDetach, so mListener is only usable while the
 * fragment is attached.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.UserAddressInfoDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ValidateUtil;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;

public abstract class OrderInputBaseFragment extends Fragment {
    protected static final String EXTRA_KEY_ADDRESSES = "extra_key_addresses";

    /**
     * Looks up the stored address for the given region and copies it into the billing fields
     * through the subclass hook. When nothing is stored, the fields are left as they are. Needs an
     * attached activity, since it reads the application context from it.
     */
    protected final void setDefaultBillingAddress(boolean isJapan) throws AppException {

        OrderAddress orderAddress = UserAddressInfoDao.getWritable(getActivity().getApplicationContext()).get(isJapan);

        if (CommonUtils.isNull(orderAddress)) {
            return;
        }

        reflectAddressDataToBillingEditBox(orderAddress);
    }

    protected abstract void reflectAddressDataToBillingEditBox(OrderAddress orderAddress);

    protected abstract OrderAddress createOrderAddressObj();

    protected abstract OrderAddress createReceiveAddressObj();

    protected abstract boolean isCheckedCheckBox();

    protected abstract void showMessage(String errMessage);

    protected abstract void closeSoftwareKeyboard();

    protected abstract void clearFocusEditText();

    protected abstract void goPageScrollTop();

    protected abstract void closeMessage();

    /**
     * Checks run in the order required, maximum length, format, and the first failure's message is
     * returned. An empty string means all passed. isJapan only picks between the two message sets,
     * and the length message is formatted with the configured maximum.
     */
    protected final String checkEmailValidate(String input, boolean isJapan) {

        if (!ValidateUtil.checkRequiredValidate(input)) {

            return getString((isJapan ? R.string.S3024 : R.string.S3154));
        }

        if (!ValidateUtil.checkMaxLengthValidate(input, getInt(R.integer.order_email_max))) {

            return getString((isJapan ? R.string.S3025 : R.string.S3155), getInt(R.integer.order_email_max));
        }

        if (!ValidateUtil.checkEMailFormatValidate(input)) {

            return getString((isJapan ? R.string.S3026 : R.string.S3156));
        }

        return "";
    }

    /**
     * The message is shown first, then the keyboard and focus are cleared and the page scrolls to
     * the top so the message is in view.
     */
    protected final void validateError(String errorMessage) {
        showMessage(errorMessage);
        closeSoftwareKeyboard();
        clearFocusEditText();
        goPageScrollTop();
    }

    /**
     * The billing address is always the first entry. A receiving address is added only when the
     * checkbox hook returns true, so the list holds one or two entries.
     */
    protected final ArrayList<OrderAddress> createOrderAddressList() {
        ArrayList<OrderAddress> orderAddressList = new ArrayList<OrderAddress>();
        orderAddressList.add(createOrderAddressObj());
        if (isCheckedCheckBox()) {
            orderAddressList.add(createReceiveAddressObj());
        }
        return orderAddressList;
    }

    /**
     * Returns an empty string when the id does not resolve to an EditText or its text is null.
     * Otherwise line breaks are replaced with spaces through AppUtil.
     */
    protected String getTextFromEditText(int editTextResourceId) {
        final View view = view().findViewById(editTextResourceId);
        if (CommonUtils.isNull(view) || !(view instanceof EditText)) {
            return "";
        }
        final Editable text = ((EditText) view).getText();
        if (CommonUtils.isNull(text)) {
            return "";
        }
        return AppUtil.replaceNewLineToSpace(text.toString());
    }

    /**
     * Does nothing when the id does not resolve to an EditText.
     */
    protected final void setTextToEditText(int editTextResourceId, String message) {
        final View view = view().findViewById(editTextResourceId);
        if (CommonUtils.isNull(view) || !(view instanceof EditText)) {
            return;
        }
        ((EditText) view).setText(message);
    }

    protected OrderInputListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here catches a host without the callbacks as soon as it attaches, not at the
        // first callback.
        if (!(context instanceof OrderInputListener)) {
            throw new ClassCastException(context.toString() + " must implement OrderInputListener");
        }
        mListener = (OrderInputListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is null, so any code still running later must not call it.
        mListener = null;
    }


    public enum InputMode {
        JAPAN,
        INTERNATIONAL,
    }

    protected final ProgressDialog showProgressDialog(String message) {
        return AppUtil.createProgressDialog(getActivity(), message);
    }

    protected final void showNetWorkErrDialog() {
        AppUtil.createInfoDialog(getActivity(), getString(R.string.NetworkErr)).show();
    }

    protected final int getInt(int resId) {
        return getResources().getInteger(resId);
    }

    /**
     * getView() is null before the view is created and after it is destroyed, so the EditText
     * helpers only work between those points.
     */
    protected final View view() {
        return getView();
    }

    public interface OrderInputListener {

        void onChangeView(InputMode nextInputMode);

        void onInputFinish(ArrayList<OrderAddress> orderAddressList);

        void onOrderInputTracking(Category category, Action action, String label);

        void onOrderInputErrTracking(Throwable t);

        void onInputException(int dialogMessageId, BaseAppException e, boolean showErrorMessage);
        void onClickToShippingInfo();
    }
}
