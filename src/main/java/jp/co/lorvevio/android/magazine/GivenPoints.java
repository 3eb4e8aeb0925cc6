/*
 * Defines the fixed point awards as constants, each pairing a code string with an amount in a
 * long, such as 300 for the first launch. The private constructor stops instances.
 */
package jp.co.lorvevio.android.magazine;

import jp.co.lorvevio.android.lib.asunaro.app.vo.Point;

@SuppressWarnings("unused")
public final class GivenPoints {
    private GivenPoints() {}

    /**
     * The codes run from P0001 to P0010 with P0009 absent, and amounts range from 10 to 500.
     */
    public static final Point INSTALL	= Point.valueOf("P0001", 300L); // 初回起動
    public static final Point SIGNUP	= Point.valueOf("P0002", 500L); // 新規会員登録
    public static final Point INVITED	= Point.valueOf("P0003", 400L); // 招待された
    public static final Point INVITING	= Point.valueOf("P0004", 400L); // 招待した
    public static final Point RATEAPP	= Point.valueOf("P0005", 200L); // アプリレビュー
    public static final Point CREATE_MAG= Point.valueOf("P0006", 10L ); // マガジン新規作成
    public static final Point SHARE		= Point.valueOf("P0007", 10L ); // 本のシェア
    public static final Point BOOKBINDING= Point.valueOf("P0008", 500L); // 製本
    public static final Point PUBLICITY	= Point.valueOf("P0010", 200L); // 本をレスポンシブに公開
}
