/*
 * Collects a creator's name and email (entered twice), with the country fixed to Japan or picked
 * from a spinner of international countries. getData loads the arguments, and then either the
 * Japan country or the international list through OrderCountryAccessor. setLayout then wires the
 * buttons, prefills the fields when a Creator was passed, and switches between the Japan and
 * international layouts. Next hides the keyboard and validates the fields in a fixed order,
 * showing only the first error in a dialog. When every check passes, it builds a new Creator and
 * hands it to the host through onClickConfirm; Back calls onClickBackToRoot.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderCountryAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Creator;
import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.activity.CreatorRegistActivity.LIVEIN;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.CreatorUtil.CREATOR_DO;
import jp.co.lorvevio.android.magazine.util.ValidateUtil;

/**
 * クリエイター登録入力画面Fragment
 * パラメータは違えど、同じフラグメントクラスによる遷移である
 */
public class CreatorRegistInputFragment extends Fragment {

    private static final Logger LOGGER = Logger.getLogger(CreatorRegistInputFragment.class, false);

    /**
     * Keys written by both newInstance overloads and read in getData.
     */
    private static final String ARG_LIVE_IN = "arg_live_in";
    private static final String ARG_CREATOR_DO = "arg_creator_do";
    private static final String ARG_CREATOR = "arg_creator";

    private LIVEIN mLiveIn;
    private CREATOR_DO mDo;
    private Creator mCreator;
    /**
     * Loaded only when mLiveIn is JAPAN. createCreatorData reads its id for Japanese creators.
     */
    private OrderCountry mJapan;
    /**
     * Loaded only on the non-JAPAN path. It backs the spinner adapter, so spinner positions are
     * indexes into this list.
     */
    private List<OrderCountry> mCountries;

    /**
     * Host bound in onAttach and nulled in onDetach. Both button handlers and the confirm step
     * dereference it.
     */
    private CreatorResistInputListener mListener;

    /**
     * アクティビティから呼ばれるインスタンス生成メソッド。
     * 初回登録時のみ。変更　再登録にはCreatorオブジェクトを引数にしたnewInstance()を使用するため
     * @param liveIn クリエイターの居住地
     * @param creatorDo 登録か変更か
     */
    public static CreatorRegistInputFragment newInstance(LIVEIN liveIn, CREATOR_DO creatorDo) {
        CreatorRegistInputFragment fragment = new CreatorRegistInputFragment();
        //  args start
        Bundle args = new Bundle();
        args.putSerializable(ARG_LIVE_IN, liveIn);
        args.putSerializable(ARG_CREATOR_DO, creatorDo);
        // The creator is stored explicitly as null, so getData reads null and setLayout skips the
        // prefilling branch.
        args.putSerializable(ARG_CREATOR, null);
        fragment.setArguments(args);
        //  args end
        return fragment;
    }

    /**
     * 変更登録の場合のnewInstance()メソッド
     * @param liveIn
     * @param creatorDo
     * @param creator
     */
    public static CreatorRegistInputFragment newInstance(LIVEIN liveIn, CREATOR_DO creatorDo, Creator creator) {
        // A non-null creator here makes setLayout prefill the name and both email fields, and
        // makes the spinner preselect its country.
        CreatorRegistInputFragment fragment = new CreatorRegistInputFragment();
        //  args start
        Bundle args = new Bundle();
        args.putSerializable(ARG_LIVE_IN, liveIn);
        args.putSerializable(ARG_CREATOR_DO, creatorDo);
        args.putSerializable(ARG_CREATOR, creator);
        fragment.setArguments(args);
        //  args end
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //  レイアウト情報をセット
        return inflater.inflate(R.layout.creator_regist_input, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getData must come first: setLayout reads mCreator, and setCountrySpinner needs
        // mCountries already loaded.
        getData();
        setLayout();
    }

    private void getData() {
        mLiveIn = (LIVEIN) getArguments().getSerializable(ARG_LIVE_IN);
        mDo = (CREATOR_DO) getArguments().getSerializable(ARG_CREATOR_DO);
        mCreator = (Creator) getArguments().getSerializable(ARG_CREATOR);

        // Any value other than JAPAN, including null, takes the international path and loads the
        // country list.
        if(mLiveIn == LIVEIN.JAPAN) {
            getJapanData();
        } else {
            getCountriesData();
        }
    }

    private void getJapanData() {
        OrderCountryAccessor accessor = OrderCountryAccessor.getWritable(getActivity().getApplicationContext());
        mJapan = accessor.getJapan();
    }

    private void getCountriesData() {
        OrderCountryAccessor accessor = OrderCountryAccessor.getWritable(getActivity().getApplicationContext());
        mCountries = accessor.getInternational();
    }

    private void setLayout() {
        setLabels();
        // The keyboard is closed before validation, so an error dialog is not covered by the
        // keyboard.
        view().findViewById(R.id.creator_regist_input_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSoftwareKeyboard();
                checkInputDataValidate();
            }
        });
        view().findViewById(R.id.creator_regist_input_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSoftwareKeyboard();
                mListener.onClickBackToRoot();
            }
        });
        // Both email fields receive the same stored address, so an unchanged prefilled form passes
        // the equality check in checkEmails.
        if(!CommonUtils.isNull(mCreator)) {
            setName();
            setEmail0();
            setEmail1();
        }
        if(mLiveIn == LIVEIN.JAPAN) {
            setJapanLayout();
        } else {
            setInternationalLayout();
        }
    }

    private void setLabels() {
        if(CREATOR_DO.REGIST == mDo) {
            ((TextView)view().findViewById(R.id.creator_regist_input_title)).setText(R.string.S4225);
        } else {
            ((TextView)view().findViewById(R.id.creator_regist_input_title)).setText(R.string.S4226);
        }
    }

    private void setName() {
        setTextToEditText(R.id.creator_regist_input_name, mCreator.getName());
    }

    private void setEmail0() {
        setTextToEditText(R.id.creator_regist_input_email_0, mCreator.getEmail());
    }

    private void setEmail1() {
        setTextToEditText(R.id.creator_regist_input_email_1, mCreator.getEmail());
    }

    private void setTextToEditText(int viewId, String text) {
        View view = view().findViewById(viewId);
        // Ids that do not resolve to an EditText are skipped silently, without throwing.
        if(!CommonUtils.isNull(view) && EditText.class.isInstance(view)) {
            ((EditText)view).setText(text);
        }
    }

    /**
     * Japanese creators get a fixed payment label, see the pass section, and have no country to
     * choose, since createCreatorData uses mJapan.
     */
    private void setJapanLayout() {
        ((TextView)view().findViewById(R.id.creator_regist_input_paytype)).setText("CASH POST");
        view().findViewById(R.id.creator_regist_input_pass_container).setVisibility(View.VISIBLE);
        view().findViewById(R.id.creator_regist_input_country_container).setVisibility(View.GONE);
    }

    /**
     * International creators get the other fixed label, no pass section, and a country spinner,
     * which is filled only on this path.
     */
    private void setInternationalLayout() {
        ((TextView)view().findViewById(R.id.creator_regist_input_paytype)).setText("PayPal");
        view().findViewById(R.id.creator_regist_input_pass_container).setVisibility(View.GONE);
        view().findViewById(R.id.creator_regist_input_country_container).setVisibility(View.VISIBLE);
        setCountrySpinner();
    }

    private void closeSoftwareKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs a window token, taken here from the scroll view.
        // HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED in place.
        imm.hideSoftInputFromWindow(view().findViewById(R.id.creator_regist_input_scroll).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private Creator createCreatorData() {
        // A fresh Creator is built each time, and a prefilled mCreator is not modified. Only name,
        // email, remittance and country id are set, so other fields of mCreator are not carried
        // over.
        Creator creator = new Creator();
        creator.setName(getName());
        creator.setEmail(getEmail0());
        // The remittance is 1 for JAPAN and 0 otherwise. The confirm fragment shows its pass
        // section only for JAPAN with remittance 1.
        if(mLiveIn == LIVEIN.JAPAN) {
            creator.setRemittance(1);
            creator.setCountryId((int)mJapan.getCountryId());
        } else {
            creator.setRemittance(0);
            creator.setRemittance(0);
            // The country id comes from the spinner's current selection and is cast to int for
            // setCountryId.
            creator.setCountryId((int)getCountryFromSpinner().getCountryId());
        }
        return creator;
    }

    /**
     * 入力データを検証し、問題なければ入力内容から生成したクリエイターで確認へ進む
     */
    private void checkInputDataValidate() {
        //  クリエイター名
        String nameException = checkNameValidate(getName());
        // The checks stop at the first failure, in this order: name, first email, second email,
        // then equality. For example, an empty name shows only the name message, even if both
        // emails are also invalid.
        if(!CommonUtils.isEmpty(nameException)) {
            validateError(nameException);
        } else {
            //  メールアドレス(1)
            String email0Exception = checkEmailValidate(getEmail0());
            if(!CommonUtils.isEmpty(email0Exception)) {
                validateError(email0Exception);
            } else {
                //  メールアドレス(2)
                String email1Exception = checkEmailValidate(getEmail1());
                if(!CommonUtils.isEmpty(email1Exception)) {
                    validateError(email1Exception);
                } else {
                    //  メールアドレス同一性
                    String emailsException = checkEmails();
                    // Equality is checked only after each address is valid on its own, so a
                    // mismatch message never hides a format error.
                    if(!CommonUtils.isEmpty(emailsException)) {
                        validateError(emailsException);
                    } else {
                        // Reached only when all four checks return an empty string.
                        mListener.onClickConfirm(createCreatorData());
                    }
                }
            }
        }
    }

    private void validateError(String message) {
        AppUtil.createInfoDialog(getActivity(), message).show();
    }

    /**
     * Returns "" on success and a message on failure; callers test the result with
     * CommonUtils.isEmpty. The required check runs before the length check, so an empty name gets
     * the required message. The maximum comes from an integer resource and is inserted into the
     * message as its format argument.
     */
    private String checkNameValidate(String name) {
        if(!ValidateUtil.checkRequiredValidate(name)) {
            return getString(R.string.S4233);
        }
        if(!ValidateUtil.checkMaxLengthValidate(name, getInt(R.integer.creator_name_max))) {
            return getString(R.string.S4234, String.valueOf(getInt(R.integer.creator_name_max)));
        }
        return "";
    }

    /**
     * The checks run in this order: required, maximum length from a resource, then format. Only
     * the first failing check's message is returned.
     */
    private String checkEmailValidate(String email) {
        if(!ValidateUtil.checkRequiredValidate(email)) {
            return getString(R.string.S4235);
        }
        if(!ValidateUtil.checkMaxLengthValidate(email, getInt(R.integer.creator_email_max))) {
            return getString(R.string.S4236, String.valueOf(getInt(R.integer.creator_email_max)));
        }
        if(!ValidateUtil.checkEMailFormatValidate(email)) {
            return getString(R.string.S4237);
        }
        return "";
    }

    private String checkEmails() {
        if(!getEmail0().equals(getEmail1())) {
            return getString(R.string.S4241);
        }
        return "";
    }

    private String getName() {
        return getTextFromEditText(R.id.creator_regist_input_name);
    }

    private String getEmail0() {
        return getTextFromEditText(R.id.creator_regist_input_email_0);
    }

    private String getEmail1() {
        return getTextFromEditText(R.id.creator_regist_input_email_1);
    }

    /**
     * Returns "" when the id does not resolve to an EditText or the Editable is null. Otherwise
     * the text passes through AppUtil.deleteNewLine, so all validation and the built Creator see
     * the text in that form.
     */
    private String getTextFromEditText(int viewId) {
        View view = view().findViewById(viewId);
        if(!CommonUtils.isNull(view) && EditText.class.isInstance(view)) {
            Editable editable = ((EditText)view).getText();
            if(CommonUtils.isNull(editable)) {
                return "";
            }
            return AppUtil.deleteNewLine(editable.toString());
        } else {
            return "";
        }
    }

    /**
     * Reads an integer resource. Here it supplies the maximum lengths used by validation and
     * inserted into the messages.
     */
    private int getInt(int id) {
        return getResources().getInteger(id);
    }

    /**
     * Adapter that shows each country's name. The closed spinner uses spinner_label_item and the
     * open dropdown uses spinner_list_item.
     */
    private final class SpinnerAdapter extends ArrayAdapter<OrderCountry> {

        private List<OrderCountry> mList;
        private LayoutInflater mInflater;

        private SpinnerAdapter(Context context, int resource, List<OrderCountry> objects) {
            super(context, resource, objects);
            mList = objects;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getListItemView(position, R.layout.spinner_label_item, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getListItemView(position, R.layout.spinner_list_item, parent);
        }

        private View getListItemView(int position, int resource, ViewGroup parent) {
            // A new row is inflated on every call, with no parent and without using convertView,
            // and its android.R.id.text1 is then filled.
            View convertView = mInflater.inflate(resource, null);
            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            text1.setText(mList.get(position).getCountryName());
            return convertView;
        }

        /**
         * Returns items from the same list given to super, so the Spinner's getSelectedItem yields
         * an OrderCountry.
         */
        @Override
        public OrderCountry getItem(int position) {
            return mList.get(position);
        }
    }

    private void setCountrySpinner() {
        Spinner spinner = (Spinner)view().findViewById(R.id.creator_regist_input_country_spinner);
        spinner.setAdapter(new SpinnerAdapter(getActivity().getApplicationContext(), R.layout.spinner_list_item, mCountries));
        spinner.setSelection(getCountrySpinnerSelectedPosition());
    }

    /**
     * Finds the index whose country id equals the creator's. No creator, or no match, keeps 0, and
     * when several entries match the last one wins. For example, ids [10, 20, 30] with a creator
     * of id 20 give position 1.
     */
    private int getCountrySpinnerSelectedPosition() {
        int position = 0;
        if(!CommonUtils.isNull(mCreator)) {
            int countryId = mCreator.getCountryId();
            for(int i = 0; i < mCountries.size(); i++) {
                if(mCountries.get(i).getCountryId() == countryId) {
                    position = i;
                }
            }
        }
        return position;
    }

    private OrderCountry getCountryFromSpinner() {
        Spinner spinner = (Spinner)view().findViewById(R.id.creator_regist_input_country_spinner);
        // The cast relies on the adapter set in setCountrySpinner holding OrderCountry items.
        return (OrderCountry) spinner.getSelectedItem();
    }

    public interface CreatorResistInputListener {
        void onClickBackToRoot();
        void onClickConfirm(Creator creator);
    }

    /**
     * Shorthand for getView(). It is only non-null between onCreateView and the view's
     * destruction, which covers onActivityCreated and the click handlers.
     */
    private View view() {
        return getView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time surfaces a host without the interface immediately, instead of on
        // the first button tap.
        if (!(context instanceof CreatorResistInputListener)) {
            throw new ClassCastException( context.toString() + " must implement CreatorResistInputListener");
        }
        mListener = (CreatorResistInputListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment no longer references the departed activity.
        mListener = null;
    }

}
