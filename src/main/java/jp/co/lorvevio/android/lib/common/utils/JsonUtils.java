/*
 * Small helpers over org.json. has treats a key as present only when its value is not JSON null.
 * toIterable adapts a JSONObject's key iterator for the enhanced for loop. asList exposes a
 * JSONArray as a read-only List view without copying elements. Both adapters keep the passed
 * object and read it live, so later changes to the JSON show through.
 */
package jp.co.lorvevio.android.lib.common.utils;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON操作のユーティリティクラス
 */
@SuppressWarnings("unchecked")
public final class JsonUtils {

    /**
     * JSONを文字列を持っているか取得する。<br>
     * JSONから取得する要素を利用する場合は、この関数で<br>
     * JSONが持っているかを判変することを推奨する。
     *
     * @param json 判定するJSON
     * @param key 判定する文字列のキー
     * @return 文字列を持っていたら、true.
     */
    public static boolean has(JSONObject json, String key) {
        // A key mapped to JSONObject.NULL is reported as absent, so a caller that checks here
        // first will not get the null sentinel back from a later get.
        return json.has(key) && !json.isNull(key);
    }

    /**
     * 拡張for文などで用いるための{@link Iterable}クラスを生成する。<br>
     *
     * @param json 要素を生成するJSONObject
     * @return {@link Iterable}
     * @throws NullPointerException 引数がnullの場合
     */
    public static Iterable<String> toIterable(final JSONObject json) {

        if (CommonUtils.isNull(json)) {
            throw new NullPointerException("JSONObject is null.");
        }

        return new Iterable<String>() {

            @Override
            public Iterator<String> iterator() {
                // A fresh keys() iterator is made on every call, so the returned Iterable can be
                // looped more than once.
                return json.keys();
            }
        };
    }

    /**
     * JSONArrayをリストに変換する。<br>
     * ArrayListに変換避け、{@link AbstractList}でラップするだけなので<br>
     * パフォーマンス的に優位になる。
     *
     * @param array 変換するJSONArray
     * @return 変換した{@link List}
     * @throws NullPointerException 引数がnullの場合
     */
    public static <T> List<T> asList(final JSONArray array) {

        if (CommonUtils.isNull(array)) {
            throw new NullPointerException("JSONArray is null.");
        }

        // Only get and size are overridden, so add, set and remove keep AbstractList's
        // UnsupportedOperationException and the view stays read-only.
        return new AbstractList<T>() {

            @Override
            public T get(int index) {
                // Indices outside 0..size()-1 fail here with ArrayIndexOutOfBoundsException, a
                // subtype of IndexOutOfBoundsException, before JSONArray.get is reached.
                if ((index < 0) || (this.size() <= index)) {
                    throw new ArrayIndexOutOfBoundsException(index);
                }

                try {

                    // The cast is unchecked, so an element of the wrong type fails with
                    // ClassCastException only where the caller uses it as T.
                    return (T) array.get(index);

                } catch (JSONException e) {

                    // インデックス範囲外の例外は発生しないはずなので
                    // 未検査例外でラップ.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public int size() {
                // Size is read from the array on each call, so the view follows elements appended
                // after asList returned.
                return array.length();
            }
        };
    }

    /**
     * コンストラクタ
     */
    private JsonUtils() {

    }
}
