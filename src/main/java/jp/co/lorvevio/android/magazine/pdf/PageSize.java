package jp.co.lorvevio.android.magazine.pdf;

/**
 * PDF のページサイズ定義 クラス
 *
 * 本クラスは、PDF のページ作成時に使用するページサイズ(幅・高さ)を保持します。
 *
 */
public final class PageSize {
    /**
     * PDF の標準ページ幅
     * 単位:pt
     *
     * PDF(LibHaru)のサイズ単位は pt(1pt=1/72インチ)です。
     */
    public static final float STANDARD_WIDTH = 420.0f;

    /**
     * A5 縦向きのページ PDF 定義
     */
    public static final PageSize A5_VERTICAL = new PageSize(STANDARD_WIDTH, 595.0f);

    /** 横方向の長さ */
    private final float mWidth;

    /** 縦方向の長さ */
    private final float mHeight;

    /**
     * コンストラクタ
     *
     * @param width 横方向の長さ
     * @param height 縦方向の長さ
     */
    public PageSize(float width, float height) {
        // Values are in pt and are not checked. Example: A5_VERTICAL is 420/72 ≈ 5.83 in ≈ 148 mm
        // wide and 595/72 ≈ 8.26 in ≈ 210 mm high.
        mWidth = width;
        mHeight = height;
    }

    /**
     * 横方向の長さを取得する
     *
     * @return 横方向の長さ
     */
    public float getWidth() {
        return mWidth;
    }

    /**
     * 縦方向の長さを取得する
     *
     * @return 縦方向の長さ
     */
    public float getHeight() {
        return mHeight;
    }
}
