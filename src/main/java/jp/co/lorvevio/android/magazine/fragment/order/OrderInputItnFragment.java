/*
 * Collects the buyer's address and, optionally, a separate receiver's address for international
 * delivery, then hands both to the listener as a list of OrderAddress objects. onActivityCreated
 * first calls makeLayout, which wires the buttons, radio groups and checkbox, reads the country
 * lists from the arguments and fills the spinners; only after that does it restore saved input or
 * prefill defaults. mCountryList (shippable countries) feeds the receiver spinner, and
 * mAllCountryList (the same countries plus Japan) feeds the buyer spinner and the lookups used
 * during restore. Pressing Next runs validate, which stops at the first failing field and shows
 * its message; when every check passes, finishOrderInput stores the buyer address and passes the
 * list to the listener.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.UserAddressInfoDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.ValidateUtil;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;

/**
 * [Fragment] 国際配送
 */
public class OrderInputItnFragment extends OrderInputBaseFragment {

    /**
     * 出荷可能国一覧
     */
    private List<OrderCountry> mCountryList;

    /**
     * 出荷可能国一覧＋日本
     */
    private List<OrderCountry> mAllCountryList;

    /**
     * Bundle key under which newInstance stores the shippable-country ArrayList and getData reads
     * it back.
     */
    public static final String ARG_COUNTRY_LIST = "arg_country_list";
    /**
     * Bundle key for the single Japan OrderCountry; getData appends it to the end of
     * mAllCountryList.
     */
    public static final String ARG_JAPAN = "arg_japan";

    /**
     * 国際配送用入力フラグメントを生成する
     * @param countryList 出荷可能国一覧
     * @param japan 日本
     * @return 国際配送入力フラグメント
     */
    public static OrderInputItnFragment newInstance(
            final ArrayList<OrderCountry> countryList, final OrderCountry japan) {
        OrderInputItnFragment fragment = new OrderInputItnFragment();
        // Both values go into the fragment arguments as Serializable, not into fields, so getData
        // can read them again whenever the view is rebuilt.
        Bundle args = new Bundle();
        args.putSerializable(ARG_COUNTRY_LIST, countryList);
        args.putSerializable(ARG_JAPAN, japan);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * { コンストラクタ
     * <pre>
     * 処理概要　：　パラメータ無しの空のコンストラクタ。
     * 必ず生成しなければいけない。
     * </pre>
     */
    public OrderInputItnFragment() {
        // 生成処理は無し
    }

    /**
     * { フラグメント画面生成時イベント
     * <pre>
     * 処理概要　：　フラグメント生成時に実行されるイベント。
     * フラグメント画面のViewの生成を担うのでLayout XMLを読み込ませる。
     * </pre>
     * @param inflater XMLを解析可能な形にするためのインフレータ。
     * @param container インフレータをViewに変換する為の親要素のViewGroup。 「container」で指定しても実際の親要素をセットするのはインフレータ要素内で行う。
     * @param savedInstanceState フラグメント切替え時などで値を渡す保持クラス。
     * @return フラグメント画面のViewオブジェクト
     */
    @Override
    public final View onCreateView(
        final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Layout XMLよりView部品を生成する。
        return inflater.inflate(R.layout.order_input_itn, container, false);
    }

    /**
     * { フラグメント生成完了時イベント
     * <pre>
     * 処理概要　：　Viewの生成が完了した時にイベント。
     *
     * Viewの修正などはこのメソッド内で行う。　
     * </pre>
     * @param savedInstanceState フラグメント切替え時などで値を渡す保持クラス。 動作は「onCreateView」に同じ。
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {

        // The base class runs first; mListener and view(), which are used below, belong to it.
        super.onActivityCreated(savedInstanceState);

        closeMessage();

        // The receiver form starts hidden and opens only through the checkbox listener, either
        // when the user checks it or when the restore below checks it.
        closeReceiverAddressContainer();

        // 画面レイアウトを生成する
        makeLayout();

        // A null bundle means this is a fresh start, so the buyer fields are prefilled. Otherwise
        // the addresses saved by onSaveInstanceState are put back, and setDefaultBillingAddress is
        // not called.
        if (CommonUtils.isNull(savedInstanceState)) {
            // 通常起動・再起動時の場合での処理
            try {
                // 購入者情報欄へのデフォルト情報の設定以外に処理は無し
                setDefaultBillingAddress(false);
            } catch (AppException e) {
                // A failure while prefilling defaults is reported through the listener with the
                // generic ErrMsg text, and the screen stays open.
                mListener.onInputException(R.string.ErrMsg, e, true);

            }
        } else {
            // 保持していた入力情報を復元する
            List<OrderAddress> addresses =
                (ArrayList<OrderAddress>) savedInstanceState.getSerializable(
                        "extra_key_addresses");
            // Nothing is restored when the key is missing or the list is empty, so the widgets
            // keep the defaults that makeLayout set.
            if (!CommonUtils.isNull(addresses) && !addresses.isEmpty()) {

                // 順序は購入者、送付先の順で格納されていること
                reflectAddressDataToBillingEditBox(addresses.get(0));

                // A list of two means a receiver address was saved as well, which is the order
                // onSaveInstanceState writes: buyer at index 0, receiver at index 1.
                if (addresses.size() == 2) {
                    // check box を選択
                    CheckBox check = (CheckBox) view().findViewById(R.id.order_input_itn_check);
                    // Checking the box here fires the listener from setCheckBox, which shows the
                    // receiver form before its fields are filled. This is why makeLayout must run
                    // before this branch.
                    check.setChecked(true);

                    reflectAddressDataToShippingEditBox(addresses.get(1));
                }

            }
        }
    }

    /**
     * { 画面生成
     * <pre>
     * 処理概要　：　Viewの生成完了後に画面の生成を行う。
     * 画面要素の動的な処理は全てこの中で行う。
     * 1. Button
     *  - 次へ
     *  - 国内配送フォーム表示ボタン
     *  - 購入情報を開くボタン
     * 2. RadioButton
     *  - 購入者　-> 選択肢生成
     *  - 送り先　-> 選択肢生成
     * 3. CheckBox
     *  - 送り先入力
     * 4. Spinner
     *  - 購入者 国
     *  - 送付先 国
     * 5. データ取得
     *  - 引数から国リストを取得し、各変数へ設定する
     * </pre>
     */
    private void makeLayout() {

        // メッセージ領域の非表示化
        closeMessage();

        // 「次へ」ボタン、「国内配送フォーム表示」ボタン　の生成
        setButton();

        // ラジオボタン　の生成
        setRadioButton();

        // チェックボックス　の生成
        setCheckBox();

        // 必要データの取得
        getData();

        // スピナー　の生成
        setSpinner();
    }

    /**
     * { ボタン
     * <pre>
     * 処理概要　：　各ボタン　の設定。
     * ・「次へ」：購入者情報、送り先情報の入力チェック
     * ・国内配送フォームへの切替え
     * ・送料に関する詳細の表示
     * </pre>
     */
    private void setButton() {

        // [順序 1] [next]ボタン
        View nextButton = view().findViewById(R.id.order_input_itn_next);

        // ボタンイベントの設定
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // Clears any earlier message so that only the result of this validation
                        // run is shown.
                        closeMessage();

                        // 各項目、入力チェックを行う
                        validate();
                    }
                });

        // [change_screen]ボタンの設定
        View change = view().findViewById(R.id.order_input_itn_change_screen);

        change.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // Hands control back to the listener to switch to the domestic input mode.
                        // The tracking event below is sent after the switch request.
                        mListener.onChangeView(InputMode.JAPAN);
                        mListener.onOrderInputTracking(Category.CATEGORY_ORDER_INPUT_EMS,
                                Action.MOVE_TO_ORDER_INPUT_JPN, "-");
                    }
                });

        // [shipping_information]ボタンの設定
        View shippingInfoBtn =
            view().findViewById(R.id.order_input_itn_shipping_information);

        shippingInfoBtn.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // 送料に関する詳細を表示
                    mListener.onClickToShippingInfo();

                    // Logs the move to the shipping-information screen under the same EMS category
                    // as the other actions here.
                    mListener.onOrderInputTracking(Category.CATEGORY_ORDER_INPUT_EMS,
                            Action.MOVE_TO_SHIPPING_INFORMATION, "-");
                }
            }
        );
    }

    /**
     * { ラジオボタン
     * <pre>
     * 処理概要　：　ラジオボタン（性別）の設定。
     * 購入者用と送り先用の両方を初期化。
     * </pre>
     */
    private void setRadioButton() {

        // Both gender groups start on Mr. Without a default, getCheckedRadioButtonId would return
        // -1, and createOrderAddressObj and createReceiveAddressObj would map that to gender 2.
        RadioGroup receiverGender =
            (RadioGroup) view().findViewById(R.id.order_input_itn_orderer_select_gender);

        // 送り先
        RadioGroup orderGender =
            (RadioGroup) view().findViewById(R.id.order_input_itn_receiver_select_gender);

        // 性別のラジオボタン、Mrを選択状態にする
        receiverGender.check(R.id.order_input_itn_orderer_select_gender_mr);

        // 性別のラジオボタン、Mrを選択状態にする
        orderGender.check(R.id.order_input_itn_receiver_select_gender_mr);
    }

    /**
     * { チェックボックス
     * <pre>
     * 処理概要　：　チェックボックス　の設定。
     * ・選択した場合　-＞　送り先を表示。
     * </pre>
     */
    private void setCheckBox() {

        // 送り先入力チェックボックス
        CheckBox box = (CheckBox) view().findViewById(R.id.order_input_itn_check);

        // Showing or hiding the receiver form is tied to the checked state, so any code path that
        // calls setChecked also changes its visibility.
        box.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(
                            final CompoundButton buttonView, final boolean isChecked) {
                        if (isChecked) {
                            // 送り先情報の入力フォームを表示
                            showReceiverAddressContainer();
                        } else {
                            // 送り先情報の入力フォームを非表示
                            closeReceiverAddressContainer();
                        }
                    }
                });

        // スピナーに連動するため、初期は選択可能状態にする。
        box.setClickable(true);
    }

    /**
     * { スピナー
     * <pre>
     * 処理概要　：　購入者用、送り先用の国リスト　を生成する。
     * また、連動して変更されるチェックボックスも更新する。
     * 【選択時の処理】
     * ・国内発送
     * -> チェックボックスにチェック、ロック処理
     *
     * ・国際発送
     * -> チェックボックスロック解除
     * </pre>
     */
    private void setSpinner() {

        // 国選択スピナー（購入者用）
        Spinner orderCountry =
            (Spinner) view().findViewById(R.id.order_input_itn_orderer_country);

        // 国選択スピナー（送り先用）
        Spinner receiverCountry =
            (Spinner) view().findViewById(R.id.order_input_itn_receiver_country);

        // 全ての国リスト（購入者向け）
        orderCountry.setAdapter(
                new SpinnerAdapter(
                        getActivity().getApplicationContext(), R.layout.spinner_list_item,
                        mAllCountryList));

        // 出荷可能国リスト（送り先向け）
        receiverCountry.setAdapter(
                new SpinnerAdapter(
                        getActivity().getApplicationContext(), R.layout.spinner_list_item,
                        mCountryList));

        // 購入者の国選択時の処理
        orderCountry.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    /**
                     * アイテムが選択された時にイベントが発生。
                     * @param parent スピナー
                     * @param view 選択されたビュー部品
                     * @param position アイテムの配列内のポジション
                     * @param id 選択されたアイテムの行ID
                     */
                    @Override
                    public void onItemSelected(
                            final AdapterView<?> parent, final View view, final int position,
                            final long id) {

                        // 国際or国内を判定
                        OrderCountry country = (OrderCountry) ((Spinner) parent).getSelectedItem();

                        // 送り先情報を表示するかのチェックボックス
                        CheckBox check =
                            (CheckBox) view().findViewById(R.id.order_input_itn_check);

                        // The backing view behind the checkbox is greyed out while the box is
                        // locked and returned to the normal colour when it is unlocked.
                        View checkBack = view().findViewById(R.id.order_input_itn_check_back);


                        // A flag of 0 forces the receiver form on: setChecked(true) shows it
                        // through the checkbox listener, and setClickable(false) stops the user
                        // from unticking it. Receiver fields are therefore validated, and the
                        // receiver country can only come from mCountryList. Any other flag unlocks
                        // the box but leaves its checked state as it was.
                        if (country.getDomesticFlag() == 0) {
                            // 国内の場合->「チェック」&「ロック」をする。

                            // 送り先にチェック
                            check.setChecked(true);

                            // 選択不可能にロック
                            check.setClickable(false);

                            // 色をグレーに設定する
                            checkBack.setBackgroundColor(
                                ContextCompat.getColor(getContext(), R.color.app_back_color_gray_3));
                        } else {
                            // 選択可能にロック解除
                            check.setClickable(true);

                            // 色を元に戻す。
                            checkBack.setBackgroundColor(
                                    ContextCompat.getColor(getContext(), R.color.app_back_color));
                        }
                    }

                    /**
                     * 未選択状態のイベント
                     * => チェックボックスのロックを解除する。
                     * @param parent スピナー
                     */
                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {

                        // 送り先情報を表示するかのチェックボックス
                        CheckBox check =
                            (CheckBox) view().findViewById(R.id.order_input_itn_check);

                        // When nothing is selected the box is unlocked in the same way as in the
                        // non-zero flag branch, and its checked state is left unchanged.
                        View checkBack = view().findViewById(R.id.order_input_itn_check_back);

                        // クリック可能にする。
                        check.setClickable(true);

                        // 色を元に戻す。
                        checkBack.setBackgroundColor(
                            ContextCompat.getColor(getContext(), R.color.app_back_color));
                    }
                });
    }

    /**
     * { 入力チェック
     * <pre>
     * 処理概要　：　国際配送用の入力を元に全項目の入力チェックを行う。
     * ・1. 購入者関連
     * ・2. 配送先関連
     * -> メッセージ欄へ、エラーメッセージの表示を行う。
     * </pre>
     */
    private void validate() {

        // 購入者に関する項目の検証
        // 購入者：氏名
        String orderName = checkNameValidate(getTextFromEditText(R.id.order_input_itn_orderer_name));

        // Each check helper returns "" on success or a ready-made message on failure. The first
        // non-empty result is shown by validateError, and the method returns, so later fields are
        // not checked until this one passes.
        if (!CommonUtils.isEmpty(orderName)) {
            // エラーメッセージをセット
            validateError(orderName);
            return;
        }

        // 購入者：郵便番号
        String orderZip =
            checkZipValidate(getTextFromEditText(R.id.order_input_itn_orderer_postal));

        // The buyer fields are checked in this order: name, postal code, address 3, address 2,
        // address 1, phone, e-mail. A user with several mistakes sees them one at a time in this
        // order.
        if (!CommonUtils.isEmpty(orderZip)) {
            validateError(orderZip);
            return;
        }

        // 購入者：住所
        // 住所3
        String orderAdd3 =
            checkNotNullAddressValidate(getTextFromEditText(R.id.order_input_itn_orderer_address3),
                getString(R.string.S3107));
        if (!CommonUtils.isEmpty(orderAdd3)) {
            validateError(orderAdd3);
            return;
        }

        // 住所2
        String orderAdd2 =
            checkAddressValidate(getTextFromEditText(R.id.order_input_itn_orderer_address2),
                getString(R.string.S3108));

        // Address 2 goes through checkAddressValidate directly, so it skips the required check
        // that addresses 3 and 1 get from checkNotNullAddressValidate.
        if (!CommonUtils.isEmpty(orderAdd2)) {
            validateError(orderAdd2);
            return;
        }

        // 住所1
        String orderAdd1 =
            checkNotNullAddressValidate(getTextFromEditText(R.id.order_input_itn_orderer_address1),
                getString(R.string.S3109));

        if (!CommonUtils.isEmpty(orderAdd1)) {
            validateError(orderAdd1);
            return;
        }

        // 購入者：電話番号
        String orderTel =
            checkPhoneValidate(getTextFromEditText(R.id.order_input_itn_orderer_tel));

        if (!CommonUtils.isEmpty(orderTel)) {
            validateError(orderTel);
            return;
        }

        // 購入者：Eメール
        String orderEmail =
            checkEmailValidate(
                getTextFromEditText(R.id.order_input_itn_orderer_email), false);

        // Passes false as the second argument of checkEmailValidate, which is a base-class check.
        // Only the buyer has an e-mail field; the receiver block below has none.
        if (!CommonUtils.isEmpty(orderEmail)) {
            validateError(orderEmail);
            return;
        }

        // 送り先の検証＜送り先と購入者が異なる場合のみ＞
        if (isCheckedCheckBox()) {

            // 送り先：氏名
            String receiverName =
                checkNameValidate(getTextFromEditText(R.id.order_input_itn_receiver_name));

            // The receiver block runs only when the checkbox is ticked, and it uses the same
            // helpers and order as the buyer block, without e-mail.
            if (!CommonUtils.isEmpty(receiverName)) {
                // エラーメッセージをセット
                validateError(receiverName);
                return;
            }

            // 送り先：郵便番号
            String receiverZip =
                checkZipValidate(getTextFromEditText(R.id.order_input_itn_receiver_postal));

            if (!CommonUtils.isEmpty(receiverZip)) {
                // エラーメッセージをセット
                validateError(receiverZip);
                return;
            }

            // 送り先：住所
            // 住所3
            String receiverAdd3 =
                checkNotNullAddressValidate(
                    getTextFromEditText(R.id.order_input_itn_receiver_address3),
                    getString(R.string.S3107));
            if (!CommonUtils.isEmpty(receiverAdd3)) {
                validateError(receiverAdd3);
                return;
            }


            // 住所2
            String receiverAdd2 =
                checkAddressValidate(getTextFromEditText(R.id.order_input_itn_receiver_address2),
                    getString(R.string.S3108));
            if (!CommonUtils.isEmpty(receiverAdd2)) {
                validateError(receiverAdd2);
                return;
            }

            // 住所1
            String receiverAdd1 =
                checkNotNullAddressValidate(
                    getTextFromEditText(R.id.order_input_itn_receiver_address1),
                    getString(R.string.S3109));
            if (!CommonUtils.isEmpty(receiverAdd1)) {
                validateError(receiverAdd1);
                return;
            }

            // 送り先：電話番号
            String receiverTel =
                checkPhoneValidate(getTextFromEditText(R.id.order_input_itn_receiver_tel));
            if (!CommonUtils.isEmpty(receiverTel)) {
                validateError(receiverTel);
                return;
            }
        }

        // 最後に国を正しく選択しているかを調べる
        OrderCountry country = getCountryFromSpinner(R.id.order_input_itn_receiver_country);

        // 異常な場合はエラーとする
        if (CommonUtils.isNull(country)) {
            // A null here means the receiver spinner has no selected item, for example when its
            // adapter list is empty. The check runs even when the receiver form is hidden, and it
            // reports E101303 through the listener instead of the message area.
            mListener.onInputException(R.string.ErrMsg, new AppException(
                    ErrorCode.E101303), true);
            return;
        }

        // Reached only after every field check returned "" and a receiver country is present.
        finishOrderInput();
    }

    /** 検証、名前　-> 半角英数記号のみ
     * 処理概要　：　-
     * デフォルトでは購入者、送り先の
     * 1. 必須チェック
     * 2. 桁数チェック
     * 3. 半角英数記号のみチェック
     * @param name 名前
     * @return 検証結果
     */
    private String checkNameValidate(final String name) {

        // 必須チェック
        if (!ValidateUtil.checkRequiredValidate(name)) {
            // An empty or missing name fails first, so the length and character checks never see
            // it.
            return getString(R.string.S3124);
        }

        // 文字数チェック
        int maxLen = getInt(R.integer.international_order_name_max);
        if (!ValidateUtil.checkMaxLengthValidate(name, maxLen)) {
            // The limit comes from an integer resource and is also inserted into the message. For
            // example, a limit of 40 and a 41-character name give S3147 formatted with "40".
            return getString(R.string.S3147, String.valueOf(maxLen));
        }

        // 半角英数 + 記号チェック
        if (!ValidateUtil.checkENAlphanumericSymbolValidate(name)) {
            // The name may contain only single-byte letters, digits and symbols, as ValidateUtil
            // decides them.
            return getString(R.string.S3130);
        }

        // An empty string means the value passed; callers test the result with
        // CommonUtils.isEmpty.
        return "";
    }

    /** 検証、郵便番号　-> 半角英数のみ
     * 処理概要　：　-
     * デフォルトでは購入者、送り先の
     * 1. 必須チェック
     * 2. 桁数チェック
     * 3. 半角英数のみチェック
     * @param zip 郵便番号
     * @return 検証結果
     */
    private String checkZipValidate(final String zip) {

        // 郵便番号が未入力の場合
        if (!ValidateUtil.checkRequiredValidate(zip)) {
            return getString(R.string.S3126);
        }

        // 文字数チェック
        int maxLen = getInt(R.integer.international_order_zip_max);

        if (!ValidateUtil.checkMaxLengthValidate(zip, maxLen)) {
            // Same pattern as the name check, but with its own length resource and message S3148.
            return getString(R.string.S3148, String.valueOf(maxLen));
        }

        // 半角英数チェック
        if (!ValidateUtil.checkENAlphanumericValidate(zip)) {
            // Unlike the name, the postal code may not contain symbols, because it goes through
            // checkENAlphanumericValidate rather than the symbol variant.
            return getString(R.string.S3129);
        }

        return "";
    }

    /** 検証、住所（必須）　-> 半角英数記号のみ
     * 処理概要　：　-
     * デフォルトでは購入者、送り先の
     * 1. 未入力チェック
     * 2. 桁数チェック
     * 3. 半角英数記号のみチェック
     * @param add 住所
     * @param category カテゴリ　例「住所2」
     * @return 検証結果
     */
    private String checkNotNullAddressValidate(final String add, final String category) {

        // 未入力の場合のみエラー
        if (!ValidateUtil.checkRequiredValidate(add)) {
            // Only the required check lives here. The category label, such as the S3107 text for
            // address 3, is inserted into the message so the user can see which address line
            // failed.
            return getString(R.string.S3149, category);
        }

        // Once the value is present, the length and character checks are shared with the optional
        // address 2 path.
        return checkAddressValidate(add, category);
    }

    /** 検証、住所　-> 半角英数記号のみ
     * 処理概要　：　-
     * デフォルトでは購入者、送り先の
     * 1. 桁数チェック
     * 2. 文字種別チェック　半角英数+記号まで
     * @param add 住所
     * @param category カテゴリ　例「住所2」
     * @return 検証結果
     */
    private String checkAddressValidate(final String add, final String category) {

        // 文字数
        int maxLen = getInt(R.integer.international_order_address_max);
        if (!ValidateUtil.checkMaxLengthValidate(add, maxLen)) {
            // Takes two format arguments, the category label and then the maximum length as a
            // string.
            return getString(R.string.S3150, category, String.valueOf(maxLen));
        }

        // 文字種別
        if (!ValidateUtil.checkENAlphanumericSymbolValidate(add)) {
            // The character-set failure names the same category label as the other address
            // messages.
            return getString(R.string.S3127, category);
        }

        return "";
    }

    /** 検証、電話番号　-> 半角英数記号のみ
     * 処理概要　：　-
     * デフォルトでは購入者、送り先の
     * 1. 未入力チェック
     * 2. 桁数チェック
     * 3. 半角英数記号のみチェック
     * @param phone 電話番号
     * @return 検証結果
     */
    private String checkPhoneValidate(final String phone) {

        // 電話番号が未入力の場合
        if (!ValidateUtil.checkRequiredValidate(phone)) {
            return getString(R.string.S3125);
        }

        // 文字数チェック
        int maxLen = getInt(R.integer.international_order_phone_max);
        if (!ValidateUtil.checkMaxLengthValidate(phone, maxLen)) {
            // The phone length limit has its own resource and message, S3151, so it can differ
            // from the name and address limits.
            return getString(R.string.S3151, String.valueOf(maxLen));
        }

        // 半角英数 記号
        if (!ValidateUtil.checkENAlphanumericSymbolValidate(phone)) {
            // The phone check uses the symbol-allowing variant, so characters accepted by that
            // ValidateUtil check, besides digits, pass.
            return getString(R.string.S3128);
        }

        return "";
    }

    /**
     * 入力完了時の処理
     */
    private void finishOrderInput() {

        // キーボードを閉じる
        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the root view's window token; HIDE_NOT_ALWAYS leaves the keyboard open only if it
        // was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(view().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // 住所情報リストを生成する
        ArrayList<OrderAddress> addresses = createOrderAddressList();

        // 国際配送の住所情報を削除し、購入者情報をDBに保存する
        UserAddressInfoDao dao = UserAddressInfoDao.getWritable(getActivity().getApplicationContext());
        // delete and insert share one try block, so if delete throws, the insert is skipped.
        // Either failure is only sent to error tracking, and the method still goes on to
        // onInputFinish.
        try {
            dao.delete(UserAddressInfoDao.DomesticFlag.INTERNATIONAL);
            // Only index 0, the buyer address, is stored under the INTERNATIONAL flag; the
            // receiver address is passed on but not written here.
            dao.insert(addresses.get(0), UserAddressInfoDao.DomesticFlag.INTERNATIONAL);
        } catch (AppException e) {
            // 保存に失敗してもエラーを記録して処理を続行する
            mListener.onOrderInputErrTracking(e);
        }

        // The confirmation tracking event is sent before the list is handed over in onInputFinish.
        mListener.onOrderInputTracking(Category.CATEGORY_ORDER_INPUT_EMS, Action.MOVE_TO_ORDER_CONFIRM, "-");
        // 住所情報リストを呼び出し元へ送る
        mListener.onInputFinish(addresses);
    }

    /**
     * データ取得
     * => パラメータから国リストを取得する。
     */
    private void getData() {

        // 出荷可能国の国リスト
        mCountryList = (ArrayList<OrderCountry>) getArguments()
                .getSerializable(ARG_COUNTRY_LIST);

        // 出荷可能国リスト
        List<OrderCountry> allCountryList =
            new ArrayList<OrderCountry>((ArrayList<OrderCountry>) getArguments()
                    .getSerializable(ARG_COUNTRY_LIST));

        // 日本
        OrderCountry jpn = (OrderCountry) getArguments().getSerializable(ARG_JAPAN);

        // 全リスト（出荷可能国リスト ＋ 日本）
        mAllCountryList = allCountryList;

        // allCountryList was built as a new ArrayList from the argument list, so appending Japan
        // here grows only mAllCountryList. For example, three shippable countries give
        // mCountryList size 3 and mAllCountryList size 4, with Japan at index 3.
        mAllCountryList.add(jpn);
    }

    /**
     * 送り先住所入力フォームを表示する
     */
    private void showReceiverAddressContainer() {
        // 入力フォームの外枠を表示する
        view().findViewById(R.id.order_input_itn_receiver_line).setVisibility(View.VISIBLE);
        // 入力フォームを表示する
        view().findViewById(R.id.order_input_itn_receiver_container).setVisibility(View.VISIBLE);
    }

    /**
     * 送り先住所入力フォームを閉じる
     */
    private void closeReceiverAddressContainer() {
        // 入力フォームの外枠を非表示する
        view().findViewById(R.id.order_input_itn_receiver_line).setVisibility(View.GONE);
        // 入力フォームを非表示する
        view().findViewById(R.id.order_input_itn_receiver_container).setVisibility(View.GONE);
    }

    /**
     * スピナーから選択されている国を取得する
     * @param spinnerId 対象とするスピナーのID
     * @return 選択されている国
     */
    private OrderCountry getCountryFromSpinner(final int spinnerId) {

        View spinnerObj = view().findViewById(spinnerId);

        // Returns null both when no view has this id and when the view is not a Spinner, so
        // callers handle the two cases the same way.
        if (!CommonUtils.isNull(spinnerObj)
                && spinnerObj instanceof Spinner) {

            // The cast holds because SpinnerAdapter.getItem returns OrderCountry elements. An
            // empty adapter gives a null selected item.
            return (OrderCountry) ((Spinner) spinnerObj).getSelectedItem();
        }
        return null;
    }

    /**
     * 指定されたラジオボタンを設定する
     * @param radioId 設定したいラジオボタンのID
     * @param mrId 男ラジオボタンID
     * @param msId 女ラジオボタンID
     * @param gender 性別
     */
    private void setSelectionToSelectBox(final int radioId, final int mrId, final int msId,
            final int gender) {

        View radioObj = view().findViewById(radioId);

        // Only the value 2 selects the Ms button; any other gender value, including 0 or an
        // unexpected number, selects Mr.
        if (!CommonUtils.isNull(radioObj) && radioObj instanceof RadioGroup) {
            // 2 は女性
            if (gender == 2) {
                ((RadioGroup) radioObj).check(msId);
            } else {
                ((RadioGroup) radioObj).check(mrId);
            }
        }
    }

    /**
     * 指定されたスピナーに指定された国を選択させる
     * @param spinnerId 設定したいスピナーのID
     * @param country 設定したい国
     */
    private void setTextToSpinner(final int spinnerId, final OrderCountry country) {

        View spinnerObj = view().findViewById(spinnerId);

        if (!CommonUtils.isNull(spinnerObj)
                && spinnerObj instanceof Spinner) {

            // The index is looked up in mAllCountryList for both spinners. Because that list
            // starts with mCountryList's elements in the same order, a shippable country has the
            // same position in either adapter.
            int index = mAllCountryList.indexOf(country);
            // A country that indexOf cannot find gives -1, which is mapped to 0, so the spinner
            // falls back to its first entry instead of receiving an invalid position.
            index = -1 == index ? 0 : index;

            ((Spinner) spinnerObj).setSelection(index);
        }
    }

    /**
     * 国IDから国を取得する。見つからない場合は先頭の国を返す
     * @param countryId 国ID
     * @return OrderCountryオブジェクト
     */
    private OrderCountry getCountryFromId(final long countryId) {

        for (OrderCountry obj : mAllCountryList) {
            // Countries are matched by numeric id, not by object equality, so a restored copy
            // still finds the list's own instance.
            if (countryId == obj.getCountryId()) {
                return obj;
            }
        }

        // After getData the list always holds at least the appended Japan entry, so get(0) has an
        // element whenever the id is not found.
        return mAllCountryList.get(0);
    }

    /**
     * 画面データをシリアライズして渡す
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saves buyer and receiver in the key and order that onActivityCreated reads back: buyer
        // first, receiver second when present.
        outState.putSerializable("extra_key_addresses", createOrderAddressList());
    }

    /**
     * 購入者情報を収集し、OrderAddressを生成する
     * @return 住所情報
     */
    @Override
    protected OrderAddress createOrderAddressObj() {
        OrderAddress address = new OrderAddress();

        // 住所タイプ：購入者
        address.setAddressType(1);
        
        RadioGroup orderGender =
            (RadioGroup) view().findViewById(R.id.order_input_itn_orderer_select_gender);

        // 性別（1: 男性、2: 女性）
        int id = orderGender.getCheckedRadioButtonId();
        // Any checked id other than Mr, including -1 when nothing is checked, is stored as 2.
        if (id == R.id.order_input_itn_orderer_select_gender_mr) {
            address.setGender(1);
        } else {
            address.setGender(2);
        }

        // 氏名
        address.setName(getTextFromEditText(R.id.order_input_itn_orderer_name));
        // 国際発送はお名前フリガナは空文字
        address.setNameKana("");

        // 郵便番号
        address.setZip(getTextFromEditText(R.id.order_input_itn_orderer_postal));

        // With no buyer country selected, the error E101301 is reported and null is returned
        // instead of a half-filled address.
        if (CommonUtils.isNull(getCountryFromSpinner(R.id.order_input_itn_orderer_country))) {
            mListener.onInputException(R.string.ErrMsg, new AppException(
                    ErrorCode.E101301), true);
            // Callers of this override receive null in that case, so they must not assume a
            // complete buyer address.
            return null;
        }

        // 国名
        address.setOrderCountry(getCountryFromSpinner(R.id.order_input_itn_orderer_country));

        // 住所3
        address.setAddress3(getTextFromEditText(R.id.order_input_itn_orderer_address3));

        // 住所2
        address.setAddress2(getTextFromEditText(R.id.order_input_itn_orderer_address2));

        // 住所1
        address.setAddress1(getTextFromEditText(R.id.order_input_itn_orderer_address1));

        // 電話番号
        address.setPhone0(getTextFromEditText(R.id.order_input_itn_orderer_tel));

        // メールアドレス
        address.setEmail(getTextFromEditText(R.id.order_input_itn_orderer_email));

        return address;
    }

    /**
     * 送付先情報を収集し、OrderAddressを生成する
     * @return 住所情報
     */
    @Override
    protected OrderAddress createReceiveAddressObj() {
        // Builds the receiver counterpart of createOrderAddressObj. It uses address type 2, reads
        // the receiver widgets, and leaves e-mail empty.
        OrderAddress address = new OrderAddress();

        // 住所タイプ：送付先
        address.setAddressType(2);

        RadioGroup receiverGender =
            (RadioGroup) view().findViewById(R.id.order_input_itn_receiver_select_gender);

        // 性別（1: 男性、2: 女性）
        int id = receiverGender.getCheckedRadioButtonId();
        if (id == R.id.order_input_itn_receiver_select_gender_mr) {
            address.setGender(1);
        } else {
            address.setGender(2);
        }

        // 氏名
        address.setName(getTextFromEditText(R.id.order_input_itn_receiver_name));

        // 国際発送はお名前フリガナは空文字
        address.setNameKana("");

        // 郵便番号
        address.setZip(getTextFromEditText(R.id.order_input_itn_receiver_postal));

        // 国名
        if (CommonUtils.isNull(getCountryFromSpinner(R.id.order_input_itn_receiver_country))) {
            // Uses its own error code, E101302, so a missing receiver country can be told apart
            // from a missing buyer country (E101301).
            mListener.onInputException(R.string.ErrMsg, new AppException(
                    ErrorCode.E101302), true);
            // Returns null without setting country, addresses or phone.
            return null;
        }

        address.setOrderCountry(getCountryFromSpinner(R.id.order_input_itn_receiver_country));
        // 住所3
        address.setAddress3(getTextFromEditText(R.id.order_input_itn_receiver_address3));

        // 住所2
        address.setAddress2(getTextFromEditText(R.id.order_input_itn_receiver_address2));

        // 住所1
        address.setAddress1(getTextFromEditText(R.id.order_input_itn_receiver_address1));

        // 電話番号
        address.setPhone0(getTextFromEditText(R.id.order_input_itn_receiver_tel));

        // 送付先のメールアドレスは空文字
        address.setEmail("");

        return address;
    }

    /**
     * チェックボックスがチェックされているかどうかを取得する。
     * @return チェックされている── true
     */
    @Override
    protected boolean isCheckedCheckBox() {
        // 送り先入力チェックボックス
        CheckBox box = (CheckBox) view().findViewById(R.id.order_input_itn_check);
        // The same checkbox state decides whether validate checks the receiver fields.
        return box.isChecked();
    }

    /**
     * メッセージ表示
     * @param message メッセージ
     */
    @Override
    protected void showMessage(final String message) {
        // 入力チェックやエラーメッセージを表示する
        TextView text = (TextView) view().findViewById(R.id.order_input_itn_message);
        text.setText(message);

        // The message view is looked up again to make it visible; closeMessage sets it to GONE, so
        // it takes no space while hidden.
        view().findViewById(R.id.order_input_itn_message).setVisibility(View.VISIBLE);

    }

    /** メッセージ非表示
     */
    @Override
    protected void closeMessage() {
        // エラーメッセージ表示部分を非表示にする
        view().findViewById(R.id.order_input_itn_message).setVisibility(View.GONE);
        
    }

    /** キーボード非表示
     */
    @Override
    protected void closeSoftwareKeyboard() {
        // キーボードを閉じる
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The scroll view's token is used here, while finishOrderInput uses the root view's token;
        // both views are part of this fragment's layout.
        imm.hideSoftInputFromWindow(view().findViewById(R.id.order_input_itn_scroll).getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        
    }

    /**
     * EditTextからフォーカスを外す
     */
    @Override
    protected void clearFocusEditText() {
        // Moves focus to the scroll view so that no edit text keeps it.
        view().findViewById(R.id.order_input_itn_scroll).requestFocus();
    }

    /**
     * 購入情報の先頭にスクロールさせる
     */
    @Override
    protected void goPageScrollTop() {
        final ScrollView scroll = (ScrollView) view().findViewById(R.id.order_input_itn_scroll);
        // Posting delays the scroll until the view's message queue runs it, so it happens after
        // any pending layout; fullScroll with FOCUS_UP then jumps to the top.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }


    /**
     * 購入情報を表示
     * @param address 住所情報
     */
    @Override
    protected void reflectAddressDataToBillingEditBox(final OrderAddress address) {
        // 購入者情報の性別を設定
        setSelectionToSelectBox(R.id.order_input_itn_orderer_select_gender,
                R.id.order_input_itn_orderer_select_gender_mr,
                R.id.order_input_itn_orderer_select_gender_ms, address.getGender());

        // 名前
        setTextToEditText(R.id.order_input_itn_orderer_name, address.getName());
        // 郵便番号
        setTextToEditText(R.id.order_input_itn_orderer_postal, address.getZip());
        // 住所3
        setTextToEditText(R.id.order_input_itn_orderer_address3, address.getAddress3());
        // 住所2
        setTextToEditText(R.id.order_input_itn_orderer_address2, address.getAddress2());

        // 住所1
        setTextToEditText(R.id.order_input_itn_orderer_address1, address.getAddress1());

        // 国名（国IDからリスト内の国を取得する）
        OrderCountry oc = getCountryFromId(address.getOrderCountry().getCountryId());
        // The spinner is given the list's own instance, found by id through getCountryFromId, so
        // the indexOf in setTextToSpinner can match it. An unknown id ends up on the first entry.
        setTextToSpinner(R.id.order_input_itn_orderer_country, oc);

        // 電話番号
        setTextToEditText(R.id.order_input_itn_orderer_tel, address.getPhone0());

        // メールアドレス
        setTextToEditText(R.id.order_input_itn_orderer_email, address.getEmail());
    }

    /**
     * 配送情報を表示
     * @param address 住所情報
     */
    private void reflectAddressDataToShippingEditBox(final OrderAddress address) {
        // 配送情報の性別を設定
        setSelectionToSelectBox(R.id.order_input_itn_receiver_select_gender,
                R.id.order_input_itn_receiver_select_gender_mr,
                R.id.order_input_itn_receiver_select_gender_ms,
                address.getGender());

        // 名前
        setTextToEditText(R.id.order_input_itn_receiver_name, address.getName());
        // 郵便番号
        setTextToEditText(R.id.order_input_itn_receiver_postal, address.getZip());

        // 住所3
        setTextToEditText(R.id.order_input_itn_receiver_address3, address.getAddress3());

        // 住所2
        setTextToEditText(R.id.order_input_itn_receiver_address2, address.getAddress2());

        // 住所1
        setTextToEditText(R.id.order_input_itn_receiver_address1, address.getAddress1());

        // 国名
        OrderCountry oc = address.getOrderCountry();
        // Unlike the buyer path, the address's own country object is passed straight through, so
        // selecting it depends on indexOf finding an equal element; a miss selects index 0.
        setTextToSpinner(R.id.order_input_itn_receiver_country, oc);

        // 電話番号
        setTextToEditText(R.id.order_input_itn_receiver_tel, address.getPhone0());
    }

    
    /**
     * 国選択スピナー
     */
    private final class SpinnerAdapter extends ArrayAdapter<OrderCountry> {

        /**
         * リスト
         */
        private List<OrderCountry> mList;

        /**
         * インフレータ
         */
        private LayoutInflater mInflater = null;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param textViewResourceId レイアウトID
         * @param objects 国リスト
         */
        private SpinnerAdapter(Context context, int textViewResourceId, List<OrderCountry> objects) {
            super(context, textViewResourceId, objects);
            // Keeps the same list that was given to ArrayAdapter, so getItem and the row text read
            // the list that the adapter counts.
            mList = objects;
            // The inflater comes from the context passed in, which here is the application
            // context.
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // The closed spinner shows spinner_label_item, while the open list uses
            // spinner_list_item; both layouts must contain android.R.id.text1.
            return getListItemView(position, R.layout.spinner_label_item, parent);
        }

        @Override
        public View getDropDownView(int position, View v, ViewGroup parent) {
            return getListItemView(position, R.layout.spinner_list_item, parent);
        }

        private View getListItemView(final int position, final int layout, final ViewGroup parent) {
            // A new row is inflated on every call and the recycled view argument is ignored, so
            // each row shows only the country name from mList.
            View view = mInflater.inflate(layout, null);
            ((TextView) view.findViewById(android.R.id.text1)).setText(mList.get(position)
                    .getCountryName());
            return view;
        }

        @Override
        public OrderCountry getItem(int position) {
            // Returns the OrderCountry element, which is what getSelectedItem hands back to the
            // selection listener and getCountryFromSpinner.
            return mList.get(position);
        }
    }


}
