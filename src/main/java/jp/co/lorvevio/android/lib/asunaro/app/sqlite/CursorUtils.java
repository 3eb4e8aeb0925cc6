package jp.co.lorvevio.android.lib.asunaro.app.sqlite;

import android.database.Cursor;

import java.util.Date;

/**
 * カーソルユーティリティクラス
 */
public final class CursorUtils {

    /**
     * 値取得(日付)
     * @param aCursor カーソル
     * @param aColumIndex カラムインデックス
     * @return 値
     */
    public static Date getValueAsDate(final Cursor aCursor, final int aColumIndex) {
        // The column holds epoch milliseconds, so 0 gives 1970-01-01T00:00:00Z.
        return new Date(aCursor.getLong(aColumIndex));
    }

    /**
     * 値取得(Boolean)
     * @param aCursor カーソル
     * @param aColumIndex カラムインデックス
     * @return 値
     */
    public static boolean getValueAsBoolean(final Cursor aCursor, final int aColumIndex) {
        // Any non-zero value reads as true; for example, 2 is true.
        return aCursor.getInt(aColumIndex) != 0;
    }

    /** コンストラクタ。インスタンス化禁止. */
    private CursorUtils() {

    }
}
