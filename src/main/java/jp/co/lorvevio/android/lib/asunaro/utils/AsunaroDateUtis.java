/*
 * Formats and parses date strings in a slash pattern, a dash pattern and a day-only pattern.
 * Methods that go through DateUtils use the device's default time zone; the others set Asia/Tokyo
 * or GMT on their own SimpleDateFormat. Two methods format in the default zone and read the text
 * back as Tokyo time, which shifts the instant by the gap between the two zones. Each call builds
 * a new formatter, so none is shared between threads.
 */
package jp.co.lorvevio.android.lib.asunaro.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DateUtils;

public final class AsunaroDateUtis {
    /**
     * 利用者に問い合わせフォーマット.
     */
    private static final String QUERY_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    
    /**
     * JSONの日付けのフォーマット.
     */
    private static final String JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    
    /**
     * 問い合わせ用のフォーマットの日付け(yyyy/MM/dd HH:mm:ss)
     * のデフォルトのタイムゾーンでの文字列取得.
     */
    public static String getQueryDateString(Date date) {
        // Locale.ENGLISH fixes the field text whatever the device language is, while the zone is
        // whatever TimeZone.getDefault() returns at call time.
        return DateUtils
                .getFormattedString(date, QUERY_DATE_FORMAT, Locale.ENGLISH);
    }

    /**
     * 問い合わせ用のフォーマットの日付け(yyyy/MM/dd HH:mm:ss)
     * の日本時間文字列取得.
     */
    public static String getQueryJPNDateString(Date date) {
        final TimeZone timeZone = TimeZone.getTimeZone("Asia/Tokyo");
        final SimpleDateFormat dateFormat =
                new SimpleDateFormat(QUERY_DATE_FORMAT, Locale.ENGLISH);
        // The zone must be set before format. An instant shown as 15:00:00 in GMT prints here as
        // 00:00:00 of the next day, nine hours ahead.
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    /**
     * 問い合わせ用のフォーマットの日付け(yyyy/MM/dd HH:mm:ss)
     * のGMT時間文字列取得.
     */
    public static String getQueryGMTDateString(Date date) {
        final TimeZone timeZone = TimeZone.getTimeZone("GMT");
        final SimpleDateFormat dateFormat =
                new SimpleDateFormat(QUERY_DATE_FORMAT, Locale.ENGLISH);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    /**
     * JSONの日付けの文字列取得.
     */
    public static String getJsonDateString(Date date) {
        // No locale is passed, so both the default locale and the default zone apply.
        return DateUtils.getFormattedString(date, JSON_DATE_FORMAT);
    }
    
    /**
     * JSONの日付け文字列をパース.
     */
    public static Date parseJsonDateString(String date) {
        // Gives null for null, empty or unparseable text, and the wall-clock text is read in the
        // default zone.
        return DateUtils.parseToDate(date, JSON_DATE_FORMAT);
    }

    /**
     * フォーマット指定でのローカルの日時文字列の取得.
     * フォーマットに対応していない場合は空文字を返却します.
     */
    public static String getLocalFormattedDateString(Date date, String pattern) {
        final SimpleDateFormat dateFormatLocalizeable =
                new SimpleDateFormat(pattern, Locale.ENGLISH);
        // Round trip: the default-zone text is read again as Tokyo time. With a GMT default, an
        // instant at 00:00 prints as 00:00, reads back as 15:00 GMT of the previous day, and the
        // last format prints 15:00.
        final Date inData = getLocalDate(dateFormatLocalizeable.format(date), pattern);
        // Null only when the formatted text does not parse back with the same pattern.
        if (CommonUtils.isNull(inData)) {
            return "";
        }
        return dateFormatLocalizeable.format(inData);
    }

    /**
     * フォーマット指定でのローカルの日時を取得する.
     * パースされる日付は、Asia/Tokyoとする.
     * フォーマットに対応していない場合はnullを返却します.
     */
    private static Date getLocalDate(String date, String pattern) {
        final SimpleDateFormat dateFormatParseable =
                new SimpleDateFormat(pattern, Locale.ENGLISH);
        dateFormatParseable.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            return dateFormatParseable.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
    
    /**
     * yyyyMMddの日付に変換.
     * 変換に失敗した場合はnullを返却します.
     */
    public static Date getLocalDate(Date date) {
        final SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // The calendar day is taken in the default zone and read back as midnight Tokyo time,
            // so the time of day is dropped.
            return dateFormat.parse(DateUtils.getFormattedString(date, "yyyyMMdd"));
        } catch (ParseException e) {
            return null;
        }
    }
    
    /** 何もしないコンストラクタ. */
    private AsunaroDateUtis() {
    }
}
