/*
 * Formats and parses dates with SimpleDateFormat, and reads, adds to or resets Calendar fields.
 * Every method uses the default time zone and, unless a locale is given, the default locale,
 * building a new formatter or Calendar per call. Calendar-based methods turn the Date into a
 * Calendar, adjust or read fields, and return a new Date.
 */
package jp.co.lorvevio.android.lib.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class DateUtils {

    public static String getFormattedString(Date date, String pattern) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        // The Object cast selects Format.format(Object), which also accepts a Number of
        // milliseconds.
        return dateFormat.format((Object) date);
    }

    public static String getFormattedString(Date date, String pattern,
            Locale locale) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
        return dateFormat.format((Object) date);
    }

    public static String getFormattedString(long time, String pattern) {
        final Date date = new Date(time);
        return getFormattedString(date, pattern);
    }

    /**
     * 文字列から日時に解析する.
     * 解析に問題が合った場合は例外は発生せず、nullを返却します.
     */
    public static Date parseToDate(String dateString, String pattern) {
        // Null or empty input returns null before any formatter is built.
        if (CommonUtils.isEmpty(dateString)) {
            return null;
        }
        final SimpleDateFormat date = new SimpleDateFormat(pattern);
        try {
            // parse stops at the end of the pattern and ignores trailing text. Leniency is on by
            // default, so a month of 13 rolls into the next year.
            return date.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    public static int compareMonths(final Date base, final Date target) {
        final Calendar calOfBase = Calendar.getInstance();
        calOfBase.setLenient(false);
        calOfBase.setTime(base);
        // MONTH runs from 0 to 11, so year*100+month keeps chronological order. Year 10 in
        // December gives 1011 and year 11 in January gives 1100. The day and time are ignored.
        final Integer monthOfBase = calOfBase.get(Calendar.YEAR) * 100
                + calOfBase.get(Calendar.MONTH);

        final Calendar calOfTarget = Calendar.getInstance();
        calOfTarget.setLenient(false);
        calOfTarget.setTime(target);
        final Integer monthOfTarget = calOfTarget.get(Calendar.YEAR) * 100
                + calOfTarget.get(Calendar.MONTH);

        // Integer.compareTo returns a negative, zero or positive result for earlier, same or later
        // months of base against target.
        return monthOfBase.compareTo(monthOfTarget);
    }

    public static int getCalendarField(final Date date, int field) {
        final Calendar cal = Calendar.getInstance();
        cal.setLenient(false);
        cal.setTime(date);
        // field is a Calendar constant, and values follow Calendar's conventions, e.g. MONTH
        // starts at 0.
        return cal.get(field);
    }

    public static Date addCalendarField(final Date date, int fieldId, int fieldValue) {
        final Map<Integer, Integer> fields = new HashMap<Integer, Integer>();
        fields.put(fieldId, fieldValue);
        return addCalendarFields(date, fields);
    }

    public static Date addCalendarFields(final Date date,
            final Map<Integer, Integer> fields) {
        final Calendar cal = Calendar.getInstance();
        cal.setLenient(false);
        cal.setTime(date);

        final Set<Entry<Integer, Integer>> entrySet = fields.entrySet();
        // Adds run in the map's iteration order, which is not insertion order for a HashMap. When
        // a day clamps at month end, a different order can land on a different date.
        for (final Entry<Integer, Integer> ent : entrySet) {
            cal.add(ent.getKey(), ent.getValue());
        }
        return cal.getTime();
    }

    public static Date getFirstDateTimeOfMonth(Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setLenient(false);
        cal.setTime(date);
        // Day 1 at 00:00:00.000 in the default zone, keeping the year and month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date getFirstTimeOfDay(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setLenient(false);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date getLastTimeOfDay(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setLenient(false);
        cal.setTime(date);
        // 23:59:59.999 is the last millisecond of the same day, making an inclusive upper bound
        // paired with getFirstTimeOfDay.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    private DateUtils() { }
}
