/*
 * Collects a domestic order address from the user and, when a checkbox is ticked, a separate
 * receiver address. newInstance stores the mug-in-cart flag, and onActivityCreated then hides the
 * message and receiver areas, wires the buttons, checkbox and prefecture spinners through
 * makeLayout, and fills the orderer fields either from defaults or from the list saved in
 * onSaveInstanceState. The Next button runs validate, which stops at the first failing field; on
 * success finishOrderInput may ask for confirmation before finishInput stores the orderer address
 * and passes the address list to mListener. The postal search buttons check the postal code and
 * then fetch prefecture, city and street asynchronously into the matching field set. The checkbox
 * state, read by isCheckedCheckBox, decides throughout whether the receiver fields count.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderCountryAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PostalCodeAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagOrderSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.PrefecturesSpinnerAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.UserAddressInfoDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ValidateUtil;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;

/**
 * 国内住所入力画面Fragment
 * <p>
 * 国内住所における注文者、受注者の住所をユーザが入力するためのFragment
 */
public class OrderInputJpnFragment extends OrderInputBaseFragment {

    /** コンテキストオブジェクト */
    private Context mContext;

    /** マグカップ購入フラグ */
    private Boolean mIsIncludeMugInCarts = false;

    /**
     * 新規インスタンス生成処理
     *
     * @param isIncludeMugInCarts マグカップ購入フラグ
     * @return インスタンス
     */
    public static OrderInputJpnFragment newInstance(Boolean isIncludeMugInCarts) {
        // The flag is written straight into the new instance's field, so it must be set here
        // before the fragment reaches onActivityCreated, where makeLayout and setButton read it.
        OrderInputJpnFragment orderInputJpnFragment = new OrderInputJpnFragment();
        // false hides the mug notice and makes the switch-to-international text clickable; true
        // greys that text and leaves it without a click listener.
        orderInputJpnFragment.mIsIncludeMugInCarts = isIncludeMugInCarts;

        return orderInputJpnFragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the view itself; all later lookups
        // go through view() once this layout exists.
        View view = inflater.inflate(R.layout.order_input_jpn, container, false);

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // The order that follows matters: makeLayout installs the checkbox listener and the
        // spinner adapters before any saved address is written, because setTextToSpinner selects a
        // position in the adapter and setChecked relies on the listener to reveal the receiver
        // block.
        super.onActivityCreated(savedInstanceState);

        // メッセージを非表示にする
        closeMessage();

        // 受注者住所欄を非表示にする
        closeReceiverAddressContainer();

        // レイアウトを変更する
        makeLayout();

        // savedInstanceStateが無い場合
        if (CommonUtils.isNull(savedInstanceState)) {
            // Only a first creation fills the orderer fields from the base class defaults; a
            // recreated fragment uses the saved list in the else branch instead.
            try {
                // 注文者住所情報(注文者情報からの初期値)
                setDefaultBillingAddress(true);
            } catch (AppException e) {
                // 異常処理を通知する(本アプリで例外が発生するとMVO注文システム呼び出しができないため、アプリ強制終了)
                mListener.onInputException(R.string.ErrMsg, e, true);
            }

        // Activity破棄前の画面状態がある場合
        } else {
            // 注文者、受注者の順で画面内容が保存されている
            List<OrderAddress> addresses = (ArrayList<OrderAddress>)
                    savedInstanceState.getSerializable("extra_key_addresses");

            // With no saved list, or an empty one, the form keeps its blank fields and the
            // receiver block stays hidden from the earlier closeReceiverAddressContainer call.
            if (CommonUtils.isNull(addresses) || addresses.isEmpty()) {
                // The early return leaves the checkbox as laid out, so validate and
                // createOrderAddressList treat the form as orderer only unless the user ticks it.
                return;
            }

            // 注文者情報を設定(常に設定されている想定)
            reflectAddressDataToBillingEditBox(addresses.get(0));

            // 受注者情報がある場合、受注者情報を表示
            if (addresses.size() == 2) {
                // チェックボックスはチェック状態
                CheckBox checkBox = (CheckBox) view().findViewById(R.id.order_input_jpn_check);
                // Ticking the box goes through the listener from setCheckBox, which shows the
                // receiver container; a saved list of size 2 therefore comes back with the
                // receiver fields visible and filled.
                checkBox.setChecked(true);

                // 受注者情報を設定
                reflectAddressDataToShippingEditBox(addresses.get(1));
            }
        }
    }

    /**
     * 入力画面のレイアウトを変更する
     */
    private void makeLayout() {
        // カートにマグカップが含まれない場合
        if (mIsIncludeMugInCarts == false) {
            // 「マグカップは海外発送不可」というメッセージを非表示とする
            view().findViewById(R.id.order_input_jpn_mugs_cannot_be_shipped_to_overseas_message)
                    .setVisibility(View.GONE);

        // カートにマグカップが含まれる場合
        } else {
            // 「海外発送に変更する」テキストの文字色を変更
            TextView ChangeInternationalButton = (TextView) view().findViewById(R.id.order_input_jpn_change_screen);
            // No listener is attached to this text in setButton when mugs are in the cart, so the
            // colour change is the only sign that switching is unavailable.
            ChangeInternationalButton.setTextColor(getResources().getColor(R.color.app_text_color_blue_inactive));
        }

        // メッセージを非表示にする
        closeMessage();

        // ボタンを設定する
        setButton();

        // チェックボックスを設定する
        setCheckBox();

        // 都道府県のspinnerを設定する
        setSpinner();
    }

    /**
     * ボタンを設定する
     */
    private void setButton() {
        // 「次へ」ボタン設定
        View nextButton = view().findViewById(R.id.order_input_jpn_next);
        // Each tap first hides any earlier message, so only the error from this validation pass is
        // on screen.
        nextButton.setOnClickListener(new View.OnClickListener() {
            // validate either shows the first error through validateError or continues into
            // finishOrderInput.
            public void onClick(View v) {
                // メッセージは非表示とする
                closeMessage();

                // 入力項目のバリデーションチェックを行う
                validate();
            }
        });

        // カートにマグカップが含まれる場合は「海外発送に変更する」ボタンにリスナーを設置しない(クリック不可状態)
        if (mIsIncludeMugInCarts == false) {
            // 「海外発送に変更する」ボタン設定
            View goOverseasShipping = view().findViewById(R.id.order_input_jpn_change_screen);
            // This branch runs only when the cart has no mug, so a cart with a mug never leaves
            // this screen through this text.
            goOverseasShipping.setOnClickListener(new View.OnClickListener() {
                // The listener is asked to switch to the international input mode before the
                // tracking event is sent.
                public void onClick(View v) {
                    // 海外発送画面へ遷移する
                    OrderInputJpnFragment.this.mListener.onChangeView(OrderInputBaseFragment.InputMode.INTERNATIONAL);

                    // 海外発送画面へ遷移するボタンを押したタイミングで計測し発行する
                    mListener.onOrderInputTracking(Category.CATEGORY_ORDER_INPUT_JPN, Action.MOVE_TO_ORDER_INPUT_EMS, "-");
                }
            });
        }

        // 「注文者住所検索」ボタン設定
        View ordererAddressSearch = view().findViewById(R.id.order_input_jpn_orderer_postal_search);
        // The orderer search reads the postal field through the space-stripping
        // getTextFromEditText override, so the lookup uses the same text that validate checks.
        ordererAddressSearch.setOnClickListener(new View.OnClickListener() {
            // Passing true sends the fetched address to the orderer fields in refrectAddress.
            public void onClick(View v) {
                // 郵便番号を取得する
                String postalCode = OrderInputJpnFragment.this.getTextFromEditText(R.id.order_input_jpn_orderer_postal);

                // 郵便番号の入力チェックを行う
                OrderInputJpnFragment.this.validateForGetAddress(postalCode, true);
            }
        });

        // 「受注者住所検索」ボタン設定
        View receiverAddressSearch = view().findViewById(R.id.order_input_jpn_receiver_postal_search);
        // The receiver search can be tapped only while its container is visible, which follows the
        // checkbox.
        receiverAddressSearch.setOnClickListener(new View.OnClickListener() {
            // Passing false routes the fetched address to the receiver fields.
            public void onClick(View v) {
                // 郵便番号を取得する
                String postalCode = OrderInputJpnFragment.this.getTextFromEditText(R.id.order_input_jpn_receiver_postal);

                // 郵便番号の入力チェックを行う
                OrderInputJpnFragment.this.validateForGetAddress(postalCode, false);
            }
        });
    }

    /**
     * チェックボックスを設定する
     */
    private void setCheckBox() {
        // 「異なる受取人の住所を入力する」チェックボックスの設置
        CheckBox check = (CheckBox) view().findViewById(R.id.order_input_jpn_check);
        // The checkbox is the single switch for the receiver address: isCheckedCheckBox reads it
        // in validate, checkAddressNumber and the base class, so hiding the container here also
        // removes the receiver from validation.
        check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            // Unchecking only hides the receiver fields; their text is kept and returns if the box
            // is ticked again.
            public void onCheckedChanged(CompoundButton buttonView, boolean chk) {
                if (chk) {
                    // 受注者住所欄を表示する
                    showReceiverAddressContainer();
                } else {
                    // 受注者住所欄を非表示にする
                    closeReceiverAddressContainer();
                }
            }
        });
    }

    /**
     * 入力項目のバリデーションチェックを行う
     */
    private void validate() {
        // Each check helper returns an empty string for valid input and a message otherwise, so a
        // non-empty message means stop. The order is orderer name, postal code, city, street,
        // building, phone and email, then the receiver's fields without email. Only the first
        // error is shown; for example, a blank orderer name yields S3008 and no later field is
        // checked.
        String message = null;
        /*-----------------------------------------------------
         * 注文者情報
         -----------------------------------------------------*/
        // 注文者名
        message = checkNameValidate(getTextFromEditText(R.id.order_input_jpn_orderer_name));
        // validateError is inherited; returning right after it keeps finishOrderInput from running
        // while an error is pending.
        if (CommonUtils.isEmpty(message) == false) {
            // エラーの時の処理
            validateError(message);
            return;
        }

        // 注文者郵便番号
        message = checkZipValidate(getTextFromEditText(R.id.order_input_jpn_orderer_postal));
        if (CommonUtils.isEmpty(message) == false) {
            // エラーの時の処理
            validateError(message);
            return;
        }

        // 注文者市区町村
        message = checkCityValidate(getTextFromEditText(R.id.order_input_jpn_orderer_city));
        if (CommonUtils.isEmpty(message) == false) {
            // エラーの時の処理
            validateError(message);
            return;
        }

        // 注文者地番・番地
        message = checkAddressValidate(getTextFromEditText(R.id.order_input_jpn_orderer_address));
        if (CommonUtils.isEmpty(message) == false) {
            // エラーの時の処理
            validateError(message);
            return;
        }

        // 注文者建物名・部屋番号
        message = checkBuildingValidate(getTextFromEditText(R.id.order_input_jpn_orderer_building));
        if (CommonUtils.isEmpty(message) == false) {
            // エラーの時の処理
            validateError(message);
            return;
        }


        // 注文者電話番号
        message = checkPhoneValidate(getTextFromEditText(R.id.order_input_jpn_orderer_tel0),
                                     getTextFromEditText(R.id.order_input_jpn_orderer_tel1),
                                     getTextFromEditText(R.id.order_input_jpn_orderer_tel2));
        if (CommonUtils.isEmpty(message) == false) {
            // エラーの時の処理
            validateError(message);
            return;
        }

        // 注文者メールアドレス
        message = checkEmailValidate(getTextFromEditText(R.id.order_input_jpn_orderer_email), true);
        // Email is checked only for the orderer; createReceiveAddressObj sets the receiver email
        // to an empty string because the receiver has no email field.
        if (CommonUtils.isEmpty(message) == false) {
            // エラーの時の処理
            validateError(message);
            return;
        }

        /*-----------------------------------------------------
         * 受注者情報
         -----------------------------------------------------*/
        // 受取人住所情報が存在するかどうか
        if (isCheckedCheckBox()) {
            // 受注者情報も存在する場合

            // 受注者名
            message = checkNameValidate(getTextFromEditText(R.id.order_input_jpn_receiver_name));
            if (CommonUtils.isEmpty(message) == false) {
                // エラーの時の処理
                validateError(message);
                return;
            }

            // 受注者郵便番号
            message = checkZipValidate(getTextFromEditText(R.id.order_input_jpn_receiver_postal));
            if (CommonUtils.isEmpty(message) == false) {
                // エラーの時の処理
                validateError(message);
                return;
            }

            // 受注者市区町村
            message = checkCityValidate(getTextFromEditText(R.id.order_input_jpn_receiver_city));
            if (CommonUtils.isEmpty(message) == false) {
                // エラーの時の処理
                validateError(message);
                return;
            }

            // 受注者地番・番地
            message = checkAddressValidate(getTextFromEditText(R.id.order_input_jpn_receiver_address));
            if (CommonUtils.isEmpty(message) == false) {
                // エラーの時の処理
                validateError(message);
                return;
            }

            // 受注者建物名・部屋番号
            message = checkBuildingValidate(getTextFromEditText(R.id.order_input_jpn_receiver_building));
            if (CommonUtils.isEmpty(message) == false) {
                // エラーの時の処理
                validateError(message);
                return;
            }

            // 受注者電話番号
            message = checkPhoneValidate(getTextFromEditText(R.id.order_input_jpn_receiver_tel0),
                                         getTextFromEditText(R.id.order_input_jpn_receiver_tel1),
                                         getTextFromEditText(R.id.order_input_jpn_receiver_tel2));
            if (CommonUtils.isEmpty(message) == false) {
                // エラーの時の処理
                validateError(message);
                return;
            }
        }

        // バリデート完了
        finishOrderInput();
    }

    /**
     * 注文者名の入力チェック<br>
     *
     * @param name 注文者名
     * @return 処理結果 (エラーの場合は何らかのエラーメッセージ)
     */
    private String checkNameValidate(String name) {

        // 注文者名の必須入力チェックを行う
        if (ValidateUtil.checkRequiredValidate(name) == false) {
            // Required comes first, so an empty name reports S3008 rather than a length or
            // character error.
            return getString(R.string.S3008);
        }

        // 注文者名の最大文字数チェックを行う
        if (ValidateUtil.checkMaxLengthValidate(name, getInt(R.integer.order_name_max)) == false) {
            // The limit comes from R.integer.order_name_max and is inserted into the message as
            // text, so changing the resource changes both the check and the wording.
            return getString(R.string.S3009, String.valueOf(getInt(R.integer.order_name_max)));
        }

        // 注文者名にEMコードがあるかチェックを行う
        if (ValidateUtil.checkEMValidate(name) == false) {
            // The EM check runs last and only on names that are present and within the length
            // limit.
            return getString(R.string.S3010);
        }

        // 問題ないのでエラーは無し
        return "";
    }


    /**
     * 注文者郵便番号の入力チェック<br>
     *
     * @param zip 注文者郵便番号
     * @return 処理結果 (エラーの場合は何らかのエラーメッセージ)
     */
    private String checkZipValidate(String zip) {

        // 注文者郵便番号の必須入力チェックを行う
        if (ValidateUtil.checkRequiredValidate(zip) == false) {
            // The same helper serves the Next button and both postal searches, so all of them
            // apply identical postal code rules.
            return getString(R.string.S3014);
        }

        // 注文者郵便番号の最小文字数チェックを行う
        if (ValidateUtil.checkMinLengthValidate(zip, getInt(R.integer.order_zip_min)) == false) {
            // Too short and too long both use S3015; only the inserted number differs,
            // order_zip_min here and order_zip_max below.
            return getString(R.string.S3015, String.valueOf(getInt(R.integer.order_zip_min)));
        }

        // 注文者郵便番号の最大文字数チェックを行う
        if (ValidateUtil.checkMaxLengthValidate(zip, getInt(R.integer.order_zip_max)) == false) {
            return getString(R.string.S3015, String.valueOf(getInt(R.integer.order_zip_max)));
        }

        // 注文者郵便番号に全角文字が使用されていないかチェックを行う
        if (ValidateUtil.checkENNumericValidate(zip) == false) {
            // The character check runs after the length checks, so a string of the wrong length
            // reports its length before its characters.
            return getString(R.string.S3016);
        }
        // 問題ないのでエラーは無し
        return "";
    }

    /**
     * 注文者市区町村の入力チェック<br>
     *
     * @param city 注文者市区町村
     * @return 処理結果 (エラーの場合は何らかのエラーメッセージ)
     */
    private String checkCityValidate(String city) {
        // 注文者市区町村の必須入力チェックを行う
        if (ValidateUtil.checkRequiredValidate(city) == false) {
            // City is required for both orderer and receiver, with the limit taken from
            // order_city_max.
            return getString(R.string.S3017);
        }

        // 注文者市区町村の最大文字数チェックを行う
        if (ValidateUtil.checkMaxLengthValidate(city, getInt(R.integer.order_city_max)) == false) {
            return getString(R.string.S3018, String.valueOf(getInt(R.integer.order_city_max)));
        }

        // 問題ないのでエラーは無し
        return "";
    }

    /**
     * 注文者地番・番地の入力チェック<br>
     *
     * @param address 注文者地番・番地
     * @return 処理結果 (エラーの場合は何らかのエラーメッセージ)
     */
    private String checkAddressValidate(String address) {
        // 注文者地番・番地の入力チェックを行う。但し、空の場合はチェック行わない
        if (CommonUtils.isEmpty(address)) {
            // Street is optional: an empty value passes at once and only non-empty text is
            // measured against order_address_max.
            return "";
        }

        // 注文者地番・番地の最大文字数チェックを行う
        if (ValidateUtil.checkMaxLengthValidate(address, getInt(R.integer.order_address_max)) == false) {
            return getString(R.string.S3019, String.valueOf(getInt(R.integer.order_address_max)));
        }

        // 問題ないのでエラーは無し
        return "";
    }

    /**
     * 注文者建物名・号室の入力チェック<br>
     *
     * @param building 注文者建物名・号室
     * @return 処理結果 (エラーの場合は何らかのエラーメッセージ)
     */
    private String checkBuildingValidate(String building) {
        // 注文者建物名・号室の入力チェックを行う。但し、空の場合はチェック行わない
        if (CommonUtils.isEmpty(building)) {
            // Building is also optional, and it shares the order_address_max limit with the street
            // field while reporting S30102 instead of S3019.
            return "";
        }

        // 注文者建物名・号室の最大文字数チェックを行う
        if (ValidateUtil.checkMaxLengthValidate(building, getInt(R.integer.order_address_max)) == false) {
            return getString(R.string.S30102, String.valueOf(getInt(R.integer.order_address_max)));
        }

        // 問題ないのでエラーは無し
        return "";
    }

    /**
     * 注文者電話番号の入力チェック<br>
     *
     * @param tel0 注文者電話番号 市外局番
     * @param tel1 注文者電話番号 市内局番
     * @param tel2 注文者電話番号 加入者番号
     * @return 処理結果 (エラーの場合は何らかのエラーメッセージ)
     */
    private String checkPhoneValidate(String tel0, String tel1, String tel2) {
        // 注文者電話番号(市外局番)の必須入力チェックを行う
        if (ValidateUtil.checkRequiredValidate(tel0) == false) {
            // All three phone parts are required, and a missing part in any position gives the
            // same S3020 message.
            return getString(R.string.S3020);
        }

        // 注文者電話番号(市内局番)の必須入力チェックを行う
        if (ValidateUtil.checkRequiredValidate(tel1) == false) {
            return getString(R.string.S3020);
        }

        // 注文者電話番号(加入者番号)の必須入力チェックを行う
        if (ValidateUtil.checkRequiredValidate(tel2) == false) {
            return getString(R.string.S3020);
        }

        // The lengths of the individual parts are never checked; only the joined string is. For
        // example, "03", "1234" and "5678" become "0312345678", ten characters, which are compared
        // against order_phone_min and order_phone_max.
        String tel = tel0 + tel1 + tel2;

        // 注文者電話番号の最小文字数チェックを行う
        if (ValidateUtil.checkMinLengthValidate(tel, getInt(R.integer.order_phone_min)) == false) {
            // Min is checked before max, so an over-long number of non-numeric characters reports
            // its length first.
            return getString(R.string.S3021, String.valueOf(getInt(R.integer.order_phone_min)));
        }

        // 注文者電話番号の最大文字数チェックを行う
        if (ValidateUtil.checkMaxLengthValidate(tel, getInt(R.integer.order_phone_max)) == false) {
            return getString(R.string.S3022, String.valueOf(getInt(R.integer.order_phone_max)));
        }

        // 注文者電話番号に全角文字が使用されていないかチェックを行う
        if (ValidateUtil.checkENNumericValidate(tel) == false) {
            // Checking the joined string means a non-digit in any one part fails the whole number
            // with S3023.
            return getString(R.string.S3023);
        }

        // 問題ないのでエラーは無し
        return "";
    }

    /**
     * 郵便番号の入力チェックを行う
     * 問題なければ住所の取得処理を行う
     *
     * @param postalCode 郵便番号
     * @param isOrderer 注文者の郵便番号かどうか
     */
    private void validateForGetAddress(String postalCode, boolean isOrderer) {
        // 郵便番号の入力チェックを行う
        String message = checkZipValidate(postalCode);
        // A postal search reports a bad code as a short Toast rather than through validateError,
        // so the message area and scroll position stay unchanged.
        if (CommonUtils.isEmpty(message) == false) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            return;
        }

        // 問題なければ住所を取得する
        getAddress(postalCode, isOrderer);
    }

    /**
     * 郵便番号での住所の取得処理を行う
     *
     * @param postalCode 郵便番号
     * @param isOrderer 注文者の郵便番号かどうか
     */
    private void getAddress(String postalCode, final boolean isOrderer) {
        // ネットワークに接続されていない場合
        if (NetworkUtils.isConnected(getActivity().getApplicationContext()) == false) {
            // ネットワークエラーダイアログ表示
            showNetWorkErrDialog();

            // When there is no connection, the method returns before the progress dialog is
            // created, so no dialog is left waiting for a callback.
            return;
        }

        // プログレスダイアログ表示
        final ProgressDialog progress = showProgressDialog(getString(R.string.ProgressDialogMessage));
        // The dialog stays up until one of the two callbacks below dismisses it.
        progress.show();

        // 郵便番号から住所を取得する
        PostalCodeAccessor.getWritable(getActivity().getApplicationContext())
                .getAddress(new PostalCodeAccessor.PostalCodeGetAddressListener() {
                    // The lookup returns prefecture, city and street separately, and each value
                    // goes into its own field.
                    @Override
                    public void onSuccess(String prefecture, String city, String address) {
                        // プログレスダイアログの解除
                        progress.dismiss();
                        // A fragment that has left its screen has no views to fill.
                        if (!isAdded()) {
                            // The dialog is dismissed before this guard, so it closes even when
                            // the fields are no longer there to fill.
                            return;
                        }

                        // 取得した住所を入力欄に反映する
                        refrectAddress(prefecture, city, address, isOrderer);
                    }

                    // On failure no field changes; the user keeps whatever was typed.
                    @Override
                    public void onFailed() {
                        // プログレスダイアログの解除
                        progress.dismiss();
                        // getString and getActivity need an attached fragment, so the error Toast
                        // is skipped once the fragment has left its screen.
                        if (!isAdded()) {
                            return;
                        }

                        // システムエラーが発生
                        Toast.makeText(getActivity(), getString(R.string.ErrMsg), Toast.LENGTH_SHORT).show();
                    }
                }, postalCode);
    }

    /**
     * 取得した住所を入力欄に反映する
     *
     * @param prefecture 都道府県
     * @param city 市区町村
     * @param address 地番・番地
     * @param isOrderer 注文者の郵便番号かどうか
     */
    private void refrectAddress(String prefecture, String city, String address, boolean isOrderer) {
        // Only prefecture, city and street are replaced; the building and phone fields keep their
        // current text.
        if (isOrderer) {
            // 注文者の住所を設定する
            setTextToSpinner(R.id.order_input_jpn_orderer_prefecture , prefecture);
            setTextToEditText(R.id.order_input_jpn_orderer_city   , city);
            setTextToEditText(R.id.order_input_jpn_orderer_address, address);

        } else {
            // 受注者の住所を設定する
            setTextToSpinner(R.id.order_input_jpn_receiver_prefecture , prefecture);
            setTextToEditText(R.id.order_input_jpn_receiver_city   , city);
            setTextToEditText(R.id.order_input_jpn_receiver_address, address);
        }
    }

    /**
     * Spinnerに、テキストを設定する
     *
     * @param id リソースID
     * @param text テキスト文字列
     */
    private void setTextToSpinner(int id, String text) {
        // A missing view or a non-Spinner id is ignored, so callers can pass any id without a
        // crash.
        View view = view().findViewById(id);
        if (CommonUtils.isNull(view) || !(view instanceof Spinner)) {
            return;
        }

        Spinner spinner = (Spinner) view;

        // The index from MagOrderSettings.Prefectures.indexOf is used directly as the adapter
        // position, so it depends on the prefecture order matching the list that setSpinner passes
        // to each adapter. A null or unknown name yields -1, which becomes 0.
        int selection = MagOrderSettings.Prefectures.indexOf(text);
        if (-1 == selection) {
            selection = 0;
        }
        // 都道府県の選択項目をセットする(該当なしの場合は先頭)
        spinner.setSelection(selection);
    }

    /**
     * Spinnerを設定する
     */
    private void setSpinner() {
        // Each spinner gets its own adapter over the same prefecture list. getTextFromSpinner
        // casts the selected item to MagOrderSettings.Prefectures, so the adapter items must be of
        // that type.
        Spinner orderSpinner = (Spinner) view().findViewById(R.id.order_input_jpn_orderer_prefecture);
        // 都道府県一覧をセットする
        orderSpinner.setAdapter(
                new PrefecturesSpinnerAdapter(
                        getContext(), R.layout.spinner_list_item, MagOrderSettings.Prefectures.getPrefectures()));

        Spinner receiverSpinner = (Spinner) view().findViewById(R.id.order_input_jpn_receiver_prefecture);
        // 都道府県一覧をセットする
        receiverSpinner.setAdapter(
                new PrefecturesSpinnerAdapter(
                        getContext(), R.layout.spinner_list_item, MagOrderSettings.Prefectures.getPrefectures()));
    }

    /**
     * 受注者住所入力項目を表示する
     */
    private void showReceiverAddressContainer() {
        // 「異なる受取人...」と「上記入力項目」の間の線
        view().findViewById(R.id.order_input_jpn_receiver_line).setVisibility(View.VISIBLE);

        // 注文者情報とほぼ同じ項目
        view().findViewById(R.id.order_input_jpn_receiver_container).setVisibility(View.VISIBLE);
    }

    /**
     * 受注者住所入力項目を表示させないようにする
     */
    private void closeReceiverAddressContainer() {
        // 「異なる受取人...」と「上記入力項目」の間の線
        view().findViewById(R.id.order_input_jpn_receiver_line).setVisibility(View.GONE);

        // 注文者情報とほぼ同じ項目
        view().findViewById(R.id.order_input_jpn_receiver_container).setVisibility(View.GONE);
    }

    /**
     * 国家情報を取得する
     *
     * @return 国家
     */
    private OrderCountry getCountry() {

        // 国内国家情報を取得
        OrderCountry jpn = OrderCountryAccessor.getWritable(getActivity()
                .getApplicationContext()).getJapan();
        // nullチェック
        if (CommonUtils.isNull(jpn)) {
            // [国家異常] 本アプリで例外が発生するとMVO注文システム呼び出しができないため、異常処理を呼び出して、アプリ強制終了とする
            mListener.onInputException(R.string.ErrMsg, new AppException(ErrorCode.E101202), true);

            // This null is stored as the country of the OrderAddress being built;
            // createOrderAddressObj and createReceiveAddressObj carry on after onInputException
            // has been called.
            return null;
        }

        // The country is looked up anew on each call, so a form with a receiver looks it up once
        // per address object.
        return jpn;
    }

    /**
     * Spinnerからテキストを取得する
     *
     * @param id リソースID
     * @return テキスト
     */
    private String getTextFromSpinner(int id) {
        // Returns an empty string when the id is not a Spinner, so createOrderAddressObj then
        // stores an empty prefecture.
        View view = view().findViewById(id);
        if (CommonUtils.isNull(view) || !(view instanceof Spinner)) {
            return "";
        }

        Spinner spinner = (Spinner) view;
        MagOrderSettings.Prefectures prefecturs = (MagOrderSettings.Prefectures) spinner.getSelectedItem();
        // An empty selection also gives an empty string rather than null.
        if (CommonUtils.isNull(prefecturs)) {
            return "";
        }

        // The stored prefecture is the name from getPrefName, which setTextToSpinner later matches
        // through indexOf when a saved address is restored.
        return prefecturs.getPrefName();
    }

    /**
     * 操作完了処理
     */
    private void finishOrderInput() {
        // キーボードが出ている場合は閉じる
        InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden through the root view's window token before any confirmation
        // dialog appears.
        inputManager.hideSoftInputFromWindow(this.view().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // 住所に番地が含まれているか確認する
        boolean isCheckAddressNumber = checkAddressNumber();

        // 注文者または受注者の住所が番地を含む場合
        if (isCheckAddressNumber) {
            // An address containing a number goes straight on to saving and notifying the listener
            // without a dialog.
            finishInput();
        }
        // 含まない場合
        else {
            // Without a number, the user must confirm in the dialog; cancelling leaves the form as
            // it is and nothing is saved.
            showConfirmAddressDialog();
        }
    }

    /**
     * 注文者、受注者の住所が番地を含んでいるかチェックする
     *
     * @return true：含んでいる/false:含んでいない
     */
    private boolean checkAddressNumber() {
        // Only one street field is checked: the receiver's when the box is ticked, otherwise the
        // orderer's. For example, with the box ticked, a receiver street of "1-2-3" passes
        // regardless of what the orderer's street contains.
        String address;

        // 受注者住所があるか否か
        // あった場合
        if (isCheckedCheckBox()) {
            address = getTextFromEditText(R.id.order_input_jpn_receiver_address);
        }
        // 無かった場合
        else {
            address = getTextFromEditText(R.id.order_input_jpn_orderer_address);
        }

        // 入力されていない場合
        if (CommonUtils.isEmpty(address)) {
            // An empty street counts as having no number, so leaving the optional street blank
            // always brings up the confirmation dialog.
            return false;
        }

        // 番地が含まれているかチェックする
        boolean isContainNumber = ValidateUtil.checkContainAddressNumber(address);

        return isContainNumber;
    }

    /**
     * 住所にマンション名や部屋番号が入力されているか確認するダイアログを表示する
     */
    private void showConfirmAddressDialog() {
        // ダイアログを表示する
        new MaterialDialog.Builder(getActivity())
                .title(R.string.InfoDialogTitle)
                .content(R.string.S30104)
                .positiveText(R.string.OK)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    // Only the positive button has a callback; the negative button just closes the
                    // dialog, so the order does not continue.
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // finishInput runs here with the form values as they are when OK is
                        // tapped.
                        finishInput();
                    }
                })
                .negativeText(R.string.Cancel)
                .show();
    }

    /**
     * 入力完了処理を行う
     * ・注文者住所の保存処理を行う
     * ・注文入力完了通知
     */
    private void finishInput() {
        // 住所情報(入力フォームからの取得)を作成する
        ArrayList<OrderAddress> addresses = createOrderAddressList();

        // 入力情報を「ユーザ住所情報保存領域」に保存する
        UserAddressInfoDao userAddressInfoDao =
                UserAddressInfoDao.getWritable(getActivity().getApplicationContext());

        // Only the orderer address, index 0, is stored as the domestic user address after the
        // previous domestic entry is deleted; the receiver is never stored. An AppException from
        // either call is reported to tracking, and the flow still continues to onInputFinish with
        // the full list.
        try {
            // 国内のユーザ住所情報を削除する
            userAddressInfoDao.delete(UserAddressInfoDao.DomesticFlag.DOMESTIC);

            // 注文者住所を国内のユーザ住所情報として登録する
            userAddressInfoDao.insert(addresses.get(0), UserAddressInfoDao.DomesticFlag.DOMESTIC);
        } catch (AppException e) {
            // 国内用のデータ保存処理に例外が発生したが続行には影響がないため、処理を続ける
            // データ保存例外処理をトラッキング情報として収集する
            mListener.onOrderInputErrTracking(e);
        }

        // 購入確認画面へ遷移するボタンを押したタイミングで計測し発行する
        mListener.onOrderInputTracking(Category.CATEGORY_ORDER_INPUT_JPN, Action.MOVE_TO_ORDER_CONFIRM, "-");
        // 入力完了を通知する
        mListener.onInputFinish(addresses);
    }

    /**
     * 注文者住所入力情報オブジェクトを画面情報から生成する
     * <p>
     * 画面に入力された情報をOrderAddressオブジェクトに設定する
     *
     * @return 注文者住所情報
     */
    @Override
    protected OrderAddress createOrderAddressObj() {
        // 新規生成
        OrderAddress address = new OrderAddress();

        // 住所タイプ(注文者)
        address.setAddressType(1);

        // [性別] 未設定
        address.setGender(0);

        // [名前] 画面から取得して設定
        address.setName(getTextFromEditText(R.id.order_input_jpn_orderer_name));

        // 国情報を設定
        address.setOrderCountry(getCountry());

        // [郵便番号]
        address.setZip(getTextFromEditText(R.id.order_input_jpn_orderer_postal));

        // [国内のみ] 都道府県
        address.setAddress1(getTextFromSpinner(R.id.order_input_jpn_orderer_prefecture));

        // [国内のみ] 市区町村
        address.setAddress2(getTextFromEditText(R.id.order_input_jpn_orderer_city));

        // [国内のみ] 地番・番地
        address.setAddress3(getTextFromEditText(R.id.order_input_jpn_orderer_address));

        // [国内のみ] 建物名・部屋番号
        address.setAddress4(getTextFromEditText(R.id.order_input_jpn_orderer_building));

        // [共通] 電話番号(市外局番)取得・設定
        address.setPhone0(getTextFromEditText(R.id.order_input_jpn_orderer_tel0));

        //  [共通] 電話番号(市内局番)
        address.setPhone1(getTextFromEditText(R.id.order_input_jpn_orderer_tel1));

        // [共通] 電話番号(加入者番号)
        address.setPhone2(getTextFromEditText(R.id.order_input_jpn_orderer_tel2));

        // [共通] メールアドレス
        address.setEmail(getTextFromEditText(R.id.order_input_jpn_orderer_email));

        // The object is built from the current field values: address type 1, gender 0, the
        // prefecture name or an empty string from the spinner, and space-stripped text from the
        // edit fields.
        return address;
    }

    /**
     * 受注者住所入力情報オブジェクトを画面情報から生成する
     * <p>
     * 画面に入力された情報をOrderAddressオブジェクトに設定する
     *
     * @return 受注者住所情報
     */
    @Override
    protected OrderAddress createReceiveAddressObj() {
        // 新規生成
        OrderAddress address = new OrderAddress();

        // 住所タイプ(受注者)
        address.setAddressType(2);

        // [性別] 未設定
        address.setGender(0);

        // [名前] 画面から取得して設定
        address.setName(getTextFromEditText(R.id.order_input_jpn_receiver_name));

        // 国情報を設定
        address.setOrderCountry(getCountry());

        // [郵便番号]
        address.setZip(getTextFromEditText(R.id.order_input_jpn_receiver_postal));

        // [国内のみ] 都道府県
        address.setAddress1(getTextFromSpinner(R.id.order_input_jpn_receiver_prefecture));

        // [国内のみ] 市区町村
        address.setAddress2(getTextFromEditText(R.id.order_input_jpn_receiver_city));

        // [国内のみ] 地番・番地
        address.setAddress3(getTextFromEditText(R.id.order_input_jpn_receiver_address));

        // [国内のみ] 建物名・部屋番号
        address.setAddress4(getTextFromEditText(R.id.order_input_jpn_receiver_building));

        // [共通] 電話番号(市外局番)取得・設定
        address.setPhone0(getTextFromEditText(R.id.order_input_jpn_receiver_tel0));

        //  [共通] 電話番号(市内局番)
        address.setPhone1(getTextFromEditText(R.id.order_input_jpn_receiver_tel1));

        // [共通] 電話番号(加入者番号)
        address.setPhone2(getTextFromEditText(R.id.order_input_jpn_receiver_tel2));

        // [メールアドレス] 受注者は入力欄が無いため空文字
        address.setEmail("");

        // The receiver uses address type 2 and an empty email; otherwise it mirrors the orderer
        // object field for field.
        return address;
    }

    /**
     * 異なる受け取り人の住所入力チェックボックスがチェックされているか確認する<br>
     * true：チェックされている/false:チェックされていない
     *
     * @return チェック状態
     */
    @Override
    protected boolean isCheckedCheckBox() {
        // This reads the live checkbox each time, so the result follows the current state rather
        // than the state when the form was filled.
        CheckBox receiver = (CheckBox) view().findViewById(R.id.order_input_jpn_check);
        return receiver.isChecked();
    }

    /**
     * メッセージ設定
     * <p>
     * スーパークラスより、継承される
     *
     * @param message 表示するテキスト
     */
    @Override
    protected void showMessage(String message) {

        // エラーメッセージ設定
        ((TextView) view().findViewById(R.id.order_input_jpn_message)).setText(message);

        // 表示に切り替え
        view().findViewById(R.id.order_input_jpn_message).setVisibility(View.VISIBLE);
    }

    /**
     * メッセージを非表示にする
     */
    @Override
    protected void closeMessage() {
        // Hiding uses GONE, so the message takes no space until showMessage makes it visible
        // again.
        view().findViewById(R.id.order_input_jpn_message).setVisibility(View.GONE);
    }

    /**
     * ソフトウェアキーボードを閉じる
     */
    @Override
    protected void closeSoftwareKeyboard() {
        // 表示されているIMEキーボードを隠す
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This uses the scroll view's window token, while finishOrderInput uses the root view's
        // token; both are views in the same window.
        imm.hideSoftInputFromWindow(view().findViewById(R.id.order_input_jpn_scroll).getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 画面内のEditTextからフォーカスを外す
     */
    @Override
    protected void clearFocusEditText() {
        // フォーカスを外す
        view().findViewById(R.id.order_input_jpn_scroll).requestFocus();
    }

    /**
     * ページの一番上までスクロールさせる
     */
    @Override
    protected void goPageScrollTop() {
        // The scroll is posted so it runs after pending layout work, such as a message that has
        // just become visible changing the content height.
        final ScrollView scrollView = (ScrollView) view().findViewById(R.id.order_input_jpn_scroll);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // FOCUS_UP scrolls to the top of the content.
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    /**
     * 注文者住所情報を注文者欄に表示する
     *
     * @param orderAddress 表示する住所情報
     */
    @Override
    protected void reflectAddressDataToBillingEditBox(OrderAddress orderAddress) {
        // [名前]
        setTextToEditText(R.id.order_input_jpn_orderer_name, orderAddress.getName());
        // [郵便番号]
        setTextToEditText(R.id.order_input_jpn_orderer_postal, orderAddress.getZip());

        // [国内のみ] 都道府県
        setTextToSpinner(R.id.order_input_jpn_orderer_prefecture, orderAddress.getAddress1());

        // [国内のみ] 市区町村
        setTextToEditText(R.id.order_input_jpn_orderer_city, orderAddress.getAddress2());

        // [国内のみ] 地番・番地
        setTextToEditText(R.id.order_input_jpn_orderer_address, orderAddress.getAddress3());

        // [国内のみ] 建物名・部屋番号
        setTextToEditText(R.id.order_input_jpn_orderer_building, orderAddress.getAddress4());

        // [共通] 電話番号(市外局番)
        setTextToEditText(R.id.order_input_jpn_orderer_tel0, orderAddress.getPhone0());
        // [共通] 電話番号(市内局番)
        setTextToEditText(R.id.order_input_jpn_orderer_tel1, orderAddress.getPhone1());
        // [共通] 電話番号(加入者番号)
        setTextToEditText(R.id.order_input_jpn_orderer_tel2, orderAddress.getPhone2());
        // [共通] メールアドレス
        setTextToEditText(R.id.order_input_jpn_orderer_email, orderAddress.getEmail());
    }

    /**
     * 受注者住所情報を受注者欄に表示する
     *
     * @param orderAddress 表示する住所情報
     */
    private void reflectAddressDataToShippingEditBox(OrderAddress orderAddress) {
        // [名前]
        setTextToEditText(R.id.order_input_jpn_receiver_name, orderAddress.getName());
        // [郵便番号]
        setTextToEditText(R.id.order_input_jpn_receiver_postal, orderAddress.getZip());

        // [国内のみ] 都道府県
        setTextToSpinner(R.id.order_input_jpn_receiver_prefecture, orderAddress.getAddress1());

        // [国内のみ] 市区町村
        setTextToEditText(R.id.order_input_jpn_receiver_city, orderAddress.getAddress2());

        // [国内のみ] 地番・番地
        setTextToEditText(R.id.order_input_jpn_receiver_address, orderAddress.getAddress3());

        // [国内のみ] 建物名・部屋番号
        setTextToEditText(R.id.order_input_jpn_receiver_building, orderAddress.getAddress4());

        // [共通] 電話番号(市外局番)
        setTextToEditText(R.id.order_input_jpn_receiver_tel0, orderAddress.getPhone0());
        // [共通] 電話番号(市内局番)
        setTextToEditText(R.id.order_input_jpn_receiver_tel1, orderAddress.getPhone1());
        // [共通] 電話番号(加入者番号)
        setTextToEditText(R.id.order_input_jpn_receiver_tel2, orderAddress.getPhone2());
    }

    /**
     * テキストを取得する(半角スペースは除去する)
     *
     * @param id リソースID
     * @return テキスト文字列
     */
    @Override
    protected String getTextFromEditText(int id) {
        // Every field read in this fragment goes through this override, so validation, postal
        // searches, the saved state and the OrderAddress objects all see the text after
        // AppUtil.deleteHankakuSpace.
        String text = super.getTextFromEditText(id);
        text = AppUtil.deleteHankakuSpace(text);
        return text;
    }

    /**
     * 画面情報保存
     * <p>
     * Activity画面非表示時に自動的に呼び出される
     *
     * @param outState Activity再生成時に受け渡すオブジェクト
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // 画面に入力された住所情報のリスト(注文者、受注者の順)
        ArrayList<OrderAddress> addresses = createOrderAddressList();

        // The list holds the orderer first and the receiver second when present; onActivityCreated
        // reads it back from this key and treats a size of 2 as meaning the checkbox was ticked.
        outState.putSerializable("extra_key_addresses", addresses);
    }
}
