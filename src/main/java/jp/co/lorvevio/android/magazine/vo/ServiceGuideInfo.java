package jp.co.lorvevio.android.magazine.vo;

/** サービス案内情報.  */
public class ServiceGuideInfo {

    /** リソース. */
    private String mResource;

    /**
     * コンストラクタ.
     *
     * @param resource リソース
     */
    public ServiceGuideInfo(String resource) {
        // Stored as given, and no setter changes it later.
        mResource = resource;
    }

    /** リソースを取得します. */
    public final String getRes() {
        return mResource;
    }
}
