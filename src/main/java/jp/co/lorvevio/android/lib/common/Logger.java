/*
 * Tagged logger over android.util.Log whose instances are created only by getLogger with a fixed
 * debugging flag. When the flag is off, every level method returns 0 before building any text.
 * Otherwise the arguments are joined into "{a, b}" form, and each value is rendered by type:
 * Throwables as stack traces, Dates with a millisecond pattern, arrays element by element,
 * anything else through String.valueOf. Named pairs a label with a value and uses the same
 * rendering. For example, v(Named.of("id", 5), Named.of("value", 3)) logs "{{id: 5}, {value: 3}}".
 */
package jp.co.lorvevio.android.lib.common;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DateUtils;

public final class Logger {

    private static final String DATE_OBJECT_FORMAT =
            "yyyy/MM/dd HH:mm:ss.SSS";

    private String mTag;
    private boolean mIsDebugging;

    private Logger() { }

    public static Logger getLogger(Class<?> clazz, boolean isDebugging) {
        final Logger logger = new Logger();
        // The tag is the simple class name, with no package prefix.
        logger.mTag = clazz.getSimpleName();
        logger.mIsDebugging = isDebugging;
        return logger;
    }

    public int v(Object firstLogValue, Object... restLogValues) {
        if (!mIsDebugging) { return 0; }
        // Returns the byte count from Log, or 0 above when logging is off.
        return Log.v(mTag, toLogMessage(firstLogValue, restLogValues));
    }

    public int d(Object firstLogValue, Object... restLogValues) {
        if (!mIsDebugging) { return 0; }
        return Log.d(mTag, toLogMessage(firstLogValue, restLogValues));
    }

    public int i(Object firstLogValue, Object... restLogValues) {
        if (!mIsDebugging) { return 0; }
        return Log.i(mTag, toLogMessage(firstLogValue, restLogValues));
    }

    public int w(Object firstLogValue, Object... restLogValues) {
        if (!mIsDebugging) { return 0; }
        return Log.w(mTag, toLogMessage(firstLogValue, restLogValues));
    }

    public int e(Object firstLogValue, Object... restLogValues) {
        if (!mIsDebugging) { return 0; }
        return Log.e(mTag, toLogMessage(firstLogValue, restLogValues));
    }

    private static String toLogMessage(final Object first, final Object... values) {
        // A read-only view that puts the first value ahead of the varargs without copying them
        // into a new list.
        final List<Object> list = new AbstractList<Object>() {
            @Override public Object get(int location) {
                return location == 0 ? first : values[location - 1];
            }
            @Override public int size() {
                return 1 + values.length;
            }
          };

        final StringBuilder result = new StringBuilder();
        result.append("{");
        // The delimiter is empty for the first element and ", " afterwards, so no separator leads
        // or trails.
        String delimiter = "";
        for (Object object: list) {
            result.append(delimiter);
            result.append(getStringOf(object));
            delimiter = ", ";
        }
        result.append("}");
        return result.toString();
    }

    private static String getStringOf(final Object object) {
        // null fails every instanceof test and reaches getClassOf, which maps it to Object.class,
        // so it ends up as "null".
        if (object instanceof java.lang.Throwable) {
            return new StringBuilder()
                    .append("\n")
                    .append(Log.getStackTraceString((Throwable) object))
                    .append("\n")
                    .toString();
        }

        if (object instanceof java.util.Date) {
            return DateUtils.getFormattedString((Date) object, DATE_OBJECT_FORMAT);
        }

        if (getClassOf(object).isArray()) {
            // Array.get boxes primitive elements, so int[]{1, 2} prints "[1, 2]". Nested arrays
            // are printed by String.valueOf and are not expanded.
            return String.valueOf(new AbstractList<Object>() {
                @Override public Object get(int location) {
                    return Array.get(object, location);
                }
                @Override public int size() {
                    return Array.getLength(object);
                }
              });
        }

        return String.valueOf(object);
    }

    private static Class<? extends Object> getClassOf(Object object) {
        return CommonUtils.isNull(object) ? Object.class : object.getClass();
    }

    public boolean isDebugging() {
        return mIsDebugging;
    }

    public static final class Named {
        private String mName;
        private Object mValue;

        private Named() { }

        /**
         * Only creation path for Named, so both fields are set once and never changed.
         */
        public static Named of(String name, Object value) {
            final Named named = new Named();
            named.mName = name;
            named.mValue = value;
            return named;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("{").append(mName)
                    .append(": ").append(getStringOf(mValue))
                    .append("}").toString();
        }
    }
}
