/*
 * Serializable description of a magazine: template id, magazine id, label and a broken flag. Page
 * images are loaded through AppUtil by magazine id and page index, with page 0 as the cover. The
 * page count is looked up through the MagazineInfo DAO. The nested sample subclass instead loads
 * pages from drawable resources, reports a fixed page count and answers true to isSample.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.util.AppUtil;

/**
 * マガジン情報
 *
 */
public class BrowseMagazineInfo implements Serializable {

    /** シリアルバージョンUID */
    private static final long serialVersionUID = 1L;

    /** テンプレートID */
    private String mTemplateId;

    /** マガジンID */
    private String mMagazineId;

    /** マガジンラベル */
    private String mMagazineLabel;

    /** 破損マガジンフラグ */
    private boolean mIsBroken;


    /**
     * コンストラクタ
     *
     * @param templateId テンプレートID
     * @param magazineId マガジンID
     * @param magazineName ラベル
     */
    public BrowseMagazineInfo(String templateId, String magazineId, String magazineName) {
        mTemplateId = templateId;
        mMagazineId = magazineId;
        mMagazineLabel = magazineName;
        // A magazine built from all three values starts out not broken.
        mIsBroken = false;
    }


    /**
     * コンストラクタ
     *
     * @param magazineId マガジンID
     */
    public BrowseMagazineInfo(String magazineId) {
        // Used for a magazine that is marked broken: only its id is kept, the template id is null
        // and the label is "error".
        mTemplateId = null;
        mMagazineId = magazineId;
        mMagazineLabel = "error";
        mIsBroken = true;
    }


    /**
     * カバーページ画像を取得する。
     *
     * @param context Context
     * @return Bitmap
     * @throws AppException 該当カバーページなし例外
     */
    public final Bitmap getCoverPageBitmap(Context context, BitmapFactory.Options opts)
            throws AppException {
        // The cover is page index 0, and it is loaded through getPageBitmap so the sample
        // subclass's override also applies to covers.
        int pageIndex = 0;
        return getPageBitmap(context, pageIndex, opts);
    }


    /**
     * マガジンページ画像を取得する。
     *
     * @param context Context
     * @param pageIndex ページ番号(0：カバーページ)
     * @return Bitmap
     * @throws AppException 該当ページなし例外
     */
    public Bitmap getPageBitmap(Context context, int pageIndex, BitmapFactory.Options opts)
            throws AppException {
        // Passes the magazine id, page index and decode options to AppUtil, and any AppException
        // from that call reaches the caller.
        return AppUtil.getMagazinePageBitmap(context, String.valueOf(getId()), pageIndex, opts);
    }


    /**
     * マガジンページ数を取得する。
     *
     * @param context Context
     * @return マガジンページ数
     * @throws IllegalMagazineException 該当マガジンなし例外
     */
    public int getPageNum(Context context) throws IllegalMagazineException {
        // Asks a new MagazineInfo DAO on each call; the count is not cached here.
        MagazineInfo info = new MagazineInfo();
        return info.getPageNum(context, mMagazineId);
    }


    /**
     * テンプレートIDを取得する。
     *
     * @return テンプレートID
     */
    public final String getTemplateId() {
        return mTemplateId;
    }


    /**
     * マガジンIDを取得する。
     *
     * @return マガジンID
     */
    public final String getId() {
        return mMagazineId;
    }


    /**
     * マガジンラベルをセットする。
     *
     * @param magazineName マガジンラベル
     */
    public final void setLabel(String magazineName) {
        mMagazineLabel = magazineName;
    }


    /**
     * マガジンラベルを取得する。
     *
     * @return マガジンラベル
     */
    public final String getLabel() {
        return mMagazineLabel;
    }


    /**
     * 破損マガジンの判定を行う。
     *
     * @return 破損マガジンか否か(true：破損している)
     */
    public final boolean isBroken() {
        return mIsBroken;
    }


    /**
     * ブラウズ用マガジンサンプルクラスを生成する。
     *
     * @return SampleBrowseMagazineInfo
     */
    public static SampleBrowseMagazineInfo getSample() {
            // Each call returns a new sample instance.
            return new SampleBrowseMagazineInfo();
    }


    /**
     * ブラウズ用マガジンサンプルクラス
     *
     */
    public static class SampleBrowseMagazineInfo extends BrowseMagazineInfo {
        /** シリアルバージョンUID */
        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         *
         */
        SampleBrowseMagazineInfo() {
            // The sample has no template id, uses "sample" as its id and "Sample" as its label,
            // and is not broken.
            super(null, "sample", "Sample");
        }

        @Override
        public final Bitmap getPageBitmap(Context context, int pageIndex, BitmapFactory.Options opts) {
            // The drawable name is the id followed by the index; for example, page 3 looks up
            // "sample3" in this package's drawables.
            int drawableId = context.getResources().getIdentifier(
                    this.getId() + pageIndex, "drawable", context.getPackageName());
            Bitmap decodedPageBitmap =
                    BitmapFactory.decodeResource(context.getResources(),
                            drawableId, opts);
            return decodedPageBitmap;
        }

        @Override
        public final int getPageNum(Context context) {
            // A fixed count of 7, so page indexes 0 through 6 map to drawables sample0 through
            // sample6.
            return 7;
        }

        @Override
        public boolean isSample() {
            return true;
        }

    }

    /**
     * Returns false here; only the sample subclass overrides it to return true.
     */
    public boolean isSample() {
        return false;
    }
}
