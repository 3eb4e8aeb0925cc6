package jp.co.lorvevio.android.lib.image.edit.filter;

import android.graphics.Bitmap;

/**
 * 概要<br>
 * <pre>
 * フィルタリングを行う共通Interface
 * 
 * 以下注意事項
 * 1. 新しくフィルターを追加する場合は、当共通Interfaceを実装する。
 * 2. フィルターのパラメータは実装インスタンス内に保持する。
 * 3. flyweightパターンにて対応。
 *
 */
public interface Filter {
    /**
     * フィルターを実行します。
     * 
     * @param input フィルター対象画像
     * @return フィルターを施したBitmap
     */
    Bitmap execute(Bitmap input);
}
