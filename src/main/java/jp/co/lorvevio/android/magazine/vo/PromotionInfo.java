package jp.co.lorvevio.android.magazine.vo;

import android.net.Uri;

/** プロモーション情報. */
public class PromotionInfo {

    /** 名前. */
    private String mName;

    /** 画像URL. */
    private String mImageUrl;

    /** i3LINK URI. */
    private Uri mUri;

    /** 順序. */
    private int mOrder;

    /**
     * Constractor.
     *
     * @param title 名前
     * @param imageUrl 画像URL
     * @param uri i3LINK URI
     * @param order 順序
     */
    public PromotionInfo(String title, String imageUrl, Uri uri, int order) {
        // All four values are fixed here, and the class has no setters. The title argument is what
        // getName returns.
        mName = title;
        mImageUrl = imageUrl;
        mUri = uri;
        mOrder = order;
    }

    /** 名前を取得します. */
    public final String getName() {
        return mName;
    }

    /** 画像URLを取得します. */
    public final String getImageUrl() {
        return mImageUrl;
    }

    /** i3LINK URIを取得します. */
    public final Uri getUri() {
        return mUri;
    }

    /** 順序を取得します. */
    public final int getOrder() {
        return mOrder;
    }
}
