package jp.co.lorvevio.android.lib.common.vo;

/**
 * 概要
 * <pre>
 * 画面やイメージサイズの横サイズ、縦サイズを保持するクラス
 * </pre>
 *
 */
public class Size {

    /**
     * 横サイズ
     */
    private int mWidth;

    /**
     * 縦サイズ
     */
    private int mHeight;

    /**
     * コンストラクタ
     *
     * @param width 横サイズ
     * @param height 縦サイズ
     */
    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * コンストラクタ
     *
     * @param sizes 横サイズ、縦サイズの情報を持った配列
     */
    public Size(int[] sizes) {

        // Only the length is checked. Index 0 is the width and index 1 is the height.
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
    public int getWidth() {
        return mWidth;
    }

    /**
     * 縦サイズを取得する。
     *
     * @return 縦サイズ(px)
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * 横サイズ、縦サイズを指定された値だけ拡縮させる。<br>
     * 注意：Immutableオブジェクトではないので、インスタンス生成の際は気を付けること。
     *
     * @param scale 指定の値
     * @return 横サイズ、縦サイズを拡縮したSize
     */
    public Size scaling(float scale) {

        // This changes this instance in place and truncates toward zero: 101 × 0.5 gives 50. It
        // returns this so calls can chain.
        mWidth = (int) (mWidth * scale);
        mHeight = (int) (mHeight * scale);

        return this;
    }

}
