/*
 * Static helpers for null and empty checks, copying a List into an ArrayList, and testing whether
 * a string parses as a number.
 */
package jp.co.lorvevio.android.lib.common.utils;

import java.util.ArrayList;
import java.util.List;

public final class CommonUtils {
    /** インスタンス化させないクラスなので、privateにします.                        */
    private CommonUtils() { }

    /**
     * チェック対象のオブジェクトが null の場合に true を返します.
     */
    public static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * チェック対象のオブジェクトが空の場合に true を返します.
     */
    public static boolean isEmpty(CharSequence param) {
        // Short-circuit order matters: the null test runs first, so length() is never called on
        // null.
        return isNull(param) || param.length() == 0;
    }

    /**
     * ListをArrayListに変換して返します.
     */
    public static <T> ArrayList<T> toArrayList(List<T> list) {
        final ArrayList<T> ret = new ArrayList<T>();
        // A null list throws NullPointerException; elements are copied in iteration order, nulls
        // included.
        for (final T ent : list) {
            ret.add(ent);
        }
        return ret;
    }

    /**
     * 指定された文字列の数値に変換する.
     * 成功した場合には、trueを返します.
     */
    public static boolean isNumber(String target) {
        try {
            // Accepts whatever Double.parseDouble accepts, e.g. " 1.5 " with surrounding spaces,
            // "1e3" or "NaN". A null argument throws NullPointerException, which this catch does
            // not handle.
            Double.parseDouble(target);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
