package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;
import java.util.Date;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * カート情報クラス
 *
 */
public class Cart implements Serializable {

    /** シリアルバージョンUID */
    private static final long serialVersionUID = 1L;

    /** カートID */
    private long mId;

    /** ラベル */
    private String mLabel;

    /** プリントブックID */
    private String mPrintBookId;

    /** テンプレートID */
    private String mTemplateId;

    /** マガジンID */
    private String mMagazineId;

    /** 販売商品ID */
    private String mPrintProductId;

    /** 販売商品ラベル */
    private String mPrintProductLabel;

    /** 金額 */
    private int mPrice;

    /** 数量 */
    private int mQty;

    /** アップロード日 */
    private Date mUploadDate;

    /** 更新日 */
    private Date mModifiedDate;

    /** 有効期限 */
    private Date mExpireDate;

    /** プレビューID */
    private String mPreviewId;

    /** オリジナルフラグ */
    private boolean mIsOriginal;

    /** 印税ID */
    private String mRoyaltyId;

    /** 印税 */
    private long mRoyalty;


    /**
     * カート情報IDを取得する。
     *
     * @return カートID
     */
    public final long getId() {
        return mId;
    }

    /**
     * カート情報IDをセットする。
     *
     * @param id カート情報ID
     */
    public final void setId(long id) {
        this.mId = id;
    }

    /**
     * カート情報のラベルを取得する。
     *
     * @return ラベル
     */
    public final String getLabel() {
        return mLabel;
    }

    /**
     * カート情報のラベルをセットする。
     *
     * @param label カートラベル
     */
    public final void setLabel(String label) {
        this.mLabel = label;
    }

    /**
     * プリントブックIDを取得する。
     *
     * @return プリントブックID
     */
    public final String getPrintBookId() {
        return mPrintBookId;
    }

    /**
     * 表示用プリントブックID(先頭11文字を除いたもの)を取得する。
     *
     * @return 表示用プリントブックID
     */
    public final String getDisplayPrintBookId() {
        // The first 11 characters are dropped; for example, "ABCDEFGHIJK123" gives "123" and an ID
        // of exactly 11 characters gives "". A shorter ID throws StringIndexOutOfBoundsException,
        // and a null ID throws NullPointerException.
        return mPrintBookId.substring(11);
    }

    /**
     * プリントブックIDをセットする。
     *
     * @param bookid プリントブックID
     */
    public final void setPrintBookId(String bookid) {
        this.mPrintBookId = bookid;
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
     * テンプレートIDをセットする。
     *
     * @param templeteid テンプレートID
     */
    public final void setTemplateId(String templeteid) {
        this.mTemplateId = templeteid;
    }

    /**
     * マガジンIDを取得する。
     *
     * @return マガジンID
     */
    public final String getMagazineId() {
        return mMagazineId;
    }

    /**
     * マガジンIDをセットする。
     *
     * @param magazineId マガジンID
     */
    public final void setMagazineId(String magazineId) {
        this.mMagazineId = magazineId;
    }

    /**
     * 商品IDを取得する。
     *
     * @return 商品ID
     */
    public final String getPrintProductId() {
        return mPrintProductId;
    }

    /**
     * 商品IDをセットする。
     *
     * @param printProductId 商品ID
     */
    public final void setPrintProductId(String printProductId) {
        this.mPrintProductId = printProductId;
    }

    /**
     * 商品ラベルを取得する。
     *
     * @return 商品ラベル
     */
    public final String getPrintProductLabel() {
        return mPrintProductLabel;
    }

    /**
     * 商品ラベルをセットする。
     *
     * @param printProductLabel 商品ラベル
     */
    public final void setPrintProductLabel(String printProductLabel) {
        this.mPrintProductLabel = printProductLabel;
    }

    /**
     * 金額を取得する。
     *
     * @return 金額
     */
    public final int getPrice() {
        return mPrice;
    }

    /**
     * 金額をセットする。
     *
     * @param price 金額
     */
    public final void setPrice(int price) {
        this.mPrice = price;
    }

    /**
     * 数量を取得する。
     *
     * @return 数量
     */
    public final int getQty() {
        return mQty;
    }

    /**
     * 数量をセットする。
     *
     * @param qty 数量
     */
    public final void setQty(int qty) {
        this.mQty = qty;
    }

    /**
     * アップロード日を取得する。
     *
     * @return アップロード日
     */
    public final Date getUploadDate() {
        return mUploadDate;
    }

    /**
     * アップロード日をセットする。
     *
     * @param uploadDate アップロード日
     */
    public final void setUploadDate(Date uploadDate) {
        this.mUploadDate = uploadDate;
    }

    /**
     * 更新日を取得する。
     *
     * @return 更新日
     */
    public final Date getModifiedDate() {
        return mModifiedDate;
    }

    /**
     * 更新日をセットする。
     *
     * @param modifiedDate 更新日
     */
    public final void setModifiedDate(Date modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }

    /**
     * 有効期限を取得する。
     *
     * @return 有効期限
     */
    public final Date getExpireDate() {
        return mExpireDate;
    }

    /**
     * 有効期限をセットする。
     *
     * @param expireDate 有効期限
     */
    public final void setExpireDate(Date expireDate) {
        this.mExpireDate = expireDate;
    }

    /**
     * プレビューIDを取得する。
     *
     * @return プレビューID
     */
    public final String getPreviewId() {
        return mPreviewId;
    }

    /**
     * プレビューIDをセットする。
     *
     * @param previewId プレビューID
     */
    public final void setPreviewId(String previewId) {
        this.mPreviewId = previewId;
    }

    /**
     * オリジナルフラグを取得する。
     *
     * @return オリジナルフラグ
     */
    public final boolean isOriginal() {
        return mIsOriginal;
    }

    /**
     * オリジナルフラグをセットする。
     *
     * @param isOriginal オリジナルフラグ
     */
    public final void setIsOriginal(boolean isOriginal) {
        this.mIsOriginal = isOriginal;
    }

    /**
     * 印税IDを取得する。
     *
     * @return 印税ID
     */
    public final String getRoyaltyId() {
        return mRoyaltyId;
    }

    /**
     * 印税IDをセットする。
     *
     * @param royaltyId 印税ID
     */
    public final void setRoyaltyId(String royaltyId) {
        this.mRoyaltyId = royaltyId;
    }

    /**
     * 印税を取得する。
     *
     * @return 印税
     */
    public final long getRoyalty() {
        return mRoyalty;
    }

    /**
     * 印税をセットする。
     *
     * @param royalty 印税
     */
    public final void setRoyalty(long royalty) {
        this.mRoyalty = royalty;
    }


    /**
     * 印税データを持っているか否かを返す。
     *
     * @return 印税データを持っている場合はtrue
     */
    public final boolean hasRoyaltyData() {
        // Only the royalty ID decides this. The royalty amount is not checked, and it stays 0
        // until set.
        return !CommonUtils.isEmpty(mRoyaltyId);
    }


    /**
     * 印税込価格を取得する。
     *
     * @return 印税込価格
     */
    public final long getRoyalPrice() {
        // The int price is widened to long before the addition, so the sum cannot overflow int;
        // for example, 1500 + 200 = 1700. mQty is not applied.
        return this.mPrice + this.mRoyalty;
    }

    /**
     * 購入可能か否かを取得。
     *
     * @return 購入可能か否かを取得
     */
    public final boolean isOrderable() {
        // mExpireDate must be set, or this throws NullPointerException. The comparison is in
        // milliseconds against the device clock.
        long expire = mExpireDate.getTime();
        Date currentDate = new Date();
        long current = currentDate.getTime();
        // The check is inclusive, so an expiry equal to the current millisecond still counts as
        // orderable.
        if (expire >= current) {
            // 有効期限が現在時刻以降の場合のみ購入可能
            return true;
        }
        return false;
    }

}
