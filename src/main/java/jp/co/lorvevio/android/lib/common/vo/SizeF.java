package jp.co.lorvevio.android.lib.common.vo;

/**
 * 概要
 * <pre>
 * 画面やイメージサイズの横サイズ、縦サイズを保持するクラス
 * </pre>
 *
 */
public class SizeF {

    /**
     * 横サイズ
     */
    private float mWidth;

    /**
     * 縦サイズ
     */
    private float mHeight;

    /**
     * コンストラクタ
     *
     * @param width 横サイズ
     * @param height 縦サイズ
     */
    public SizeF(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * コンストラクタ
     *
     * @param sizes 横サイズ、縦サイズの情報を持った配列
     */
    public SizeF(float[] sizes) {

        // Only the length is checked. Index 0 is the width and index 1 is the height.
        if (sizes.length != 2) {
            throw new IllegalArgumentException();
        }

        mWidth = sizes[0];
        mHeight = sizes[1];
    }

    /**
     * コンストラクタ
     *
     * @param sizes 横サイズ、縦サイズの情報を持った配列
     */
    public SizeF(int[] sizes) {

        // This takes integer pixel sizes directly, with the same rule: exactly two elements, width
        // first.
        if (sizes.length != 2) {
            throw new IllegalArgumentException();
        }

        mWidth = sizes[0];
        mHeight = sizes[1];
    }

    /**
     * 横サイズを取得する。
     *
     * @return 横サイズ(px)
     */
    public float getWidth() {
        return mWidth;
    }

    /**
     * 縦サイズを取得する。
     *
     * @return 縦サイズ(px)
     */
    public float getHeight() {
        return mHeight;
    }

    /**
     * 横サイズ、縦サイズを指定された値だけ拡縮させる。<br>
     * 注意：Immutableオブジェクトではないので、インスタンス生成の際は気を付けること。
     *
     * @param scale 指定の値
     * @return 横サイズ、縦サイズを拡縮したSize
     */
    public SizeF scaling(float scale) {

        // Unlike Size, there is no truncation: 101 × 0.5 gives 50.5. It still changes this
        // instance and returns this.
        mWidth *= scale;
        mHeight *= scale;

        return this;
    }

}
