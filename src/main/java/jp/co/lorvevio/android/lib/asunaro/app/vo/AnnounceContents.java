package jp.co.lorvevio.android.lib.asunaro.app.vo;

import java.io.Serializable;

/**
 * アナウンス情報
 */
public class AnnounceContents implements Serializable {

    /**SerialVersionUID*/
    private static final long serialVersionUID = 1L;

    /** アナウンスヘッダー情報 */
    private String mHeader;

    /** 画像リソースID */
    private int mResourceId;

    /** アナウンスメイン情報 */
    private String mMainText;

    /**
     * mHeaderの取得.
     * @return the Header
     */
    public String getHeader() {
        // This is a plain serializable holder with no checks, so fields stay null or 0 until set.
        // An incompatible field change with an unchanged serialVersionUID makes older serialized
        // forms fail to load.
        return mHeader;
    }

    /**
     * mHeaderの設定.
     * @param aHeader the Header を設定
     */
    public void setHeader(final String aHeader) {
        this.mHeader = aHeader;
    }

    /**
     * mResourceIdの取得.
     * @return the ResourceId
     */
    public int getResourceId() {
        return mResourceId;
    }

    /**
     * mResourceIdの設定.
     * @param aResourceId the ResourceId を設定
     */
    public void setResourceId(final int aResourceId) {
        this.mResourceId = aResourceId;
    }

    /**
     * mMainTextの取得.
     * @return the MainText
     */
    public String getMainText() {
        return mMainText;
    }

    /**
     * mMainTextの設定.
     * @param aMainText the MainText を設定
     */
    public void setMainText(final String aMainText) {
        this.mMainText = aMainText;
    }
}
