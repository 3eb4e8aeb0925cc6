package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * ページ生成設定.
 */
public class MagazinePageConf implements Serializable {

    /** シリアルバージョンUID. */
    private static final long serialVersionUID = 1L;

    /** テンプレートデータ指定. */
    private int mIndex;

    /** 選択時表示ページ指定. */
    private int mDefaultPage;

    /** 代替指定. */
    private List<Integer> mOptions;

    /** 見開きページ設定. */
    private List<Integer> mSpreadPage;

    /**
     * コンストラクタ.
     *
     * @param index テンプレートデータ指定
     * @param defaultPage 選択時表示ページ指定
     * @param options 代替指定
     */
    public MagazinePageConf(int index, int defaultPage, List<Integer> options) {
        // This form leaves the spread-page list null, so hasSpreadPage is false.
        mIndex = index;
        mDefaultPage = defaultPage;
        mOptions = options;
    }

    /**
     * コンストラクタ.
     *
     * @param spreadPages 見開きページ
     */
    public MagazinePageConf(List<Integer> spreadPages) {
        // This form leaves index and default page at 0 and options null, so hasOption is false. An
        // instance carries either template settings or spread pages, never both through a
        // constructor.
        mSpreadPage = spreadPages;
    }

    /**
     * テンプレートデータ指定を取得.
     *
     * @return テンプレートデータ指定
     */
    public final int getIndex() {
        return mIndex;
    }

    /**
     * 選択時表示ページ指定を取得.
     *
     * @return 選択時表示ページ指定
     */
    public final int getDefaultPage() {
        return mDefaultPage;
    }

    /**
     * 代替指定を取得.
     *
     * @return 代替指定
     */
    public final List<Integer> getOptions() {
        return mOptions;
    }

    /**
     * 見開きページを取得.
     *
     * @return 見開きページ
     */
    public final List<Integer> getSpreadPage() {
        return mSpreadPage;
    }

    /**
     * 代替指定の有無.
     *
     * @return OKの場合True
     */
    public final boolean hasOption() {
        // A null list and an empty list both mean there are no alternatives.
        return !CommonUtils.isNull(mOptions) && !mOptions.isEmpty();
    }

    /**
     * 見開きページの有無.
     *
     * @return OKの場合True
     */
    public final boolean hasSpreadPage() {
        return !CommonUtils.isNull(mSpreadPage) && !mSpreadPage.isEmpty();
    }
}
