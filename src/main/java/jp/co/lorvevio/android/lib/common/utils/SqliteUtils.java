package jp.co.lorvevio.android.lib.common.utils;

import jp.co.lorvevio.android.lib.common.Logger;

/**
 * <h1>概要</h1> <明示なDB用ユーティリティクラス</p>
 * <h1>制約</h1> <p>なし</p>
 *
 */
public final class SqliteUtils {
    /**
     * autoincrementタグの初期化防止の空IDを指す。
     */
    private static final long EMPTY_AUTOINCREMENT_ID = 0;

    /**
     * コンストラクタ
     */
    private SqliteUtils() {

    }

    // ===============================================================
    // Public
    // ===============================================================
    /**
     * autoincrementタグの初期化防止の空IDを返す。
     *
     * @return emptyIncrementId 専用null-idを返す
     */
    public static long emptyAutoincrementId() {
        return EMPTY_AUTOINCREMENT_ID;
    }

    /**
     * autoincrementIdのnullを判定する。
     *
     * @param id
     * @return true -> null id
     */
    public static boolean isIllegalAutoincrementId(long id) {

        // Zero and every negative value count as illegal. That includes the -1 that
        // isInsertSucceed treats as failure.
        return id <= EMPTY_AUTOINCREMENT_ID;
    }

    /**
     * autoincrementTableへの挿入が成功したかを判定する。
     *
     * @param id
     * @return true -> 挿入成功
     */
    public static boolean isInsertSucceed(long id) {

        // Only -1 means failure here. A result of 0 counts as success, even though
        // isIllegalAutoincrementId rejects it.
        return id != -1;
    }

    /**
     * autoincrementIdのnull判定を行う。 nullの場合はExceptionをスローする。
     *
     * @param id
     * @param fieldName IDにセットするフィールド名
     */
    public static void assertIllegalAutoincrementId(long id, String fieldName) {
        // This rejects the same range as isIllegalAutoincrementId, and the message carries both
        // the id and the field name.
        if (isIllegalAutoincrementId(id)) {
            throw new IllegalArgumentException("illegal id"
                    + Logger.Named.of("autoincrement id", id)
                    + Logger.Named.of("field name", fieldName));
        }
    }

}
