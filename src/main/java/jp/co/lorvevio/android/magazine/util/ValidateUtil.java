package jp.co.lorvevio.android.magazine.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * ValidateUtil
 */
public final class ValidateUtil {

    /**
     * コンストラクタ<br>
     * インスタンスの生成が出来ないようにする為、privateとする.
     */
    private ValidateUtil() {
    }

    /**
     * 入力必須チェック
     * @param value チェック対象の文字列
     * @return true:正常　false:異常
     */
    public static boolean checkRequiredValidate(final String value) {

        // CommonUtils.isEmpty decides, and an empty string fails.
        if (CommonUtils.isEmpty(value)) {
            return false;
        }

        return true;
    }

    /**
     * 最小文字数チェック
     * @param value チェック対象の文字列
     * @param length 文字数
     * @return true:正常　false:異常
     */
    public static boolean checkMinLengthValidate(final String value, final int length) {

        // The bound is inclusive, so "abc" with length 3 passes. value must not be null.
        if (length <= value.length()) {
            return true;
        }

        return false;
    }

    /**
     * 最大文字数チェック
     * @param value チェック対象の文字列
     * @param maxLength 文字数
     * @return true:正常　false:異常
     */
    public static boolean checkMaxLengthValidate(final String value, final int maxLength) {

        if (value.length() <= maxLength) {
            return true;
        }

        return false;
    }

    /**
     * 全角文字チェック
     * @param value チェック対象の文字列
     * @return true:正常　false:異常
     */
    public static boolean checkEMValidate(final String value) {

        // 半角以外かチェック
        if (value.matches("^[^ -~｡-ﾟ]*$")) {
            // Excludes printable ASCII (space to ~) and half-width katakana (｡ to ﾟ). The empty
            // string passes.
            return true;
        }

        return false;
    }

    /**
     * 半角英数記号チェック
     * @param value チェック対象の文字列
     * @return true:正常　false:異常
     */
    public static boolean checkENAlphanumericSymbolValidate(final String value) {

        // The four punctuation ranges plus letters and digits cover all printable ASCII. The empty
        // string passes.
        if (value.matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]*$")) {
            return true;
        }

        return false;
    }

    /**
     * 半角英数チェック
     * @param value チェック対象の文字列
     * @return true:正常　false:異常
     */
    public static boolean checkENAlphanumericValidate(final String value) {

        // The * lets the empty string pass.
        if (value.matches("^[0-9a-zA-Z]*$")) {
            return true;
        }

        return false;
    }

    /**
     * 半角数値チェック
     * @param value チェック対象の文字列
     * @return true:正常　false:異常
     */
    public static boolean checkENNumericValidate(final String value) {

        // The * lets the empty string pass.
        if (value.matches("^[0-9]*$")) {
            return true;
        }

        return false;
    }

    /**
     * メールアドレス形式チェック
     * @param value チェック対象の文字列
     * @return true:正常　false:異常
     */
    public static boolean checkEMailFormatValidate(final String value) {

        if (value.matches("[A-Za-z0-9_%+-]+(\\.[A-Za-z0-9_%+-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}")) {
            return true;
        }

        return false;
    }

    /**
     * 番地の数字含有チェック
     * @param value チェック対象の文字列
     * @return true:数字（半角・全角）を含む　false:含まない
     */
    public static boolean checkContainAddressNumber(final String value) {

        final String ZENKAKU_NUMBER_STRING = "０１２３４５６７８９";

        // 半角数字または全角数字
        final String regEx = "[0-9" + ZENKAKU_NUMBER_STRING + "]+";

        final Pattern pattern = Pattern.compile(regEx);

        final Matcher matcher = pattern.matcher(value);
        // Uses find, so one digit anywhere is enough: "3丁目" passes and "三丁目" fails.
        if (matcher.find()) {
            // 番地に数字を含んでいる場合
            return true;
        }

        return false;
    }
}
