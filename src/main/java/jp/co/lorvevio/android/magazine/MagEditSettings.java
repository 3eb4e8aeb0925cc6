/*
 * Holds constants for auto-filled text in magazine editing. It defines integer type ids,
 * placeholder tokens written in %name% form, and the format strings used for the nombre.
 */
package jp.co.lorvevio.android.magazine;

/**
 * マガジン編集で利用する定数などの設定値を持つクラス
 */
public class MagEditSettings {

    // ------------------------------ 自動配置種別
    /**
     * 自動配置の種別として独自採番したテキストの種別
     */
    public static final int AUTOFILL_TYPE_NONE   = 0;
    /**
     * Type ids run from 0 (none) to 5 as plain ints, so any int outside 0–5 corresponds to no
     * defined type.
     */
    public static final int AUTOFILL_TYPE_DATE   = 1;
    public static final int AUTOFILL_TYPE_NOMBRE = 2;
    public static final int AUTOFILL_TYPE_TITLE  = 3;
    public static final int AUTOFILL_TYPE_START_END_DATE = 4;
    public static final int AUTOFILL_TYPE_SUBTITLE = 5;

    /**
     * 自動配置の文言
     */
    public static final String AUTOFILL_VALUE_NOMBRE = "%nombre%";
    public static final String AUTOFILL_VALUE_TITLE  = "%title%";
    public static final String AUTOFILL_VALUE_SUBTITLE = "%subtitle%";
    public static final String AUTOFILL_VALUE_START_DATE = "%start_date%";
    public static final String AUTOFILL_VALUE_END_DATE   = "%end_date%";
    /**
     * The photo date token has no matching AUTOFILL_TYPE constant, unlike title, subtitle and
     * nombre.
     */
    public static final String AUTOFILL_VALUE_PHOTO_DATE = "%photo_date%";

    /**自動挿入の書式（ノンブル）**/
    public static final String AUTOFILL_FORMAT_NOMBRE_N = "N";
    /**
     * The two nombre formats are told apart by these exact strings, N and NN.
     */
    public static final String AUTOFILL_FORMAT_NOMBRE_NN = "NN";

}
