/*
 * Represents one printed book offered for ordering again, built by one of two factories from
 * different API payloads. of reads the re-order list format: IDs, title, cover URL, three dates
 * parsed from strings and a payment status. of2 reads the public order format: IDs, cover URL,
 * author name and an optional author comment. Both factories fix the quantity at 1 and store an
 * empty string when the royalty ID is missing, which hasRoyaltyData then reports as absent. Fields
 * a factory does not read keep Java defaults, and the thumbnail list is set only through its
 * setter.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable, so every field is written out with the object; the Date fields
 * serialize, while the thumbnail list serializes only if the List given to setThumbnailUrl does.
 */
public class ReOrderInfo implements Serializable {
    /** シリアライズ用ID. */
    private static final long serialVersionUID = 1L;

    /** 印刷ID. */
    private String mPrintBookId;

    /** テンプレートID. */
    private String mTemplateId;

    /** 印刷商品ID. */
    private String mPrintProductId;

    /** 数量. */
    private int mQty;

    /** タイトル. */
    private String mLabel;

    /** カバーURL. */
    private String mCoverUrl;

    /** 登録日. */
    private Date mOrderedDate;

    /** 最終ご注文日. */
    private Date mLastOrderedDate;

    /** 有効期限. */
    private Date mExpireDate;

    /** 支払状態. */
    private int mPaymentStatus;

    /** ロイヤリティID. */
    private String mRoyaltyId;

    /** 著者名. */
    private String mAuthorName;

    /** 著者コメント. */
    private String mAuthorComment;

    /** サムネイル. */
    private List<String> mThumbnailUrl;

    /**
     * Builds an instance from a re-order list entry, reading every key name through AppSettings
     * from string resources; the author fields and the thumbnail list stay null.
     */
    public static ReOrderInfo of(Context context, JSONObject json) {
        final String printIdKey =
                AppSettings.getString(context, R.string.api_get_re_order_list_print_id_key);
        final String templateIdKey =
                AppSettings.getString(context, R.string.api_get_re_order_list_template_id_key);
        final String printProductIdKey =
                AppSettings.getString(context, R.string.api_get_re_order_list_print_product_id_key);
        final String titleKey =
                AppSettings.getString(context, R.string.api_get_re_order_list_title_key);
        final String coverUrlKey =
                AppSettings.getString(context, R.string.api_get_re_order_list_cover_url_key);
        final String orderDateKey =
                AppSettings.getString(context, R.string.api_get_re_order_list_ordered_date_key);
        final String lastOrderDateKey =
                AppSettings.getString(context, R.string.api_get_re_order_list_last_ordered_date_key);
        final String expireDateKey =
                AppSettings.getString(context, R.string.api_get_re_order_list_expire_date_key);
        final String paymentStatusKey =
                AppSettings.getString(context, R.string.api_get_re_order_list_payment_status_key);
        final String royaltyIdKey =
                AppSettings.getString(context, R.string.api_get_re_order_list_royalty_id_key);

        // Every key except the royalty ID is mandatory; a missing or mistyped one raises
        // JSONException, which is rethrown below as IllegalArgumentException.
        try {
            final ReOrderInfo self = new ReOrderInfo();

            self.setPrintBookId(json.getString(printIdKey));
            self.setTemplateId(json.getString(templateIdKey));
            self.setPrintProductId(json.getString(printProductIdKey));
            // The quantity is not read from JSON; each new instance starts at one copy, and
            // callers change it through setQty.
            self.setQty(1);
            self.setLabel(json.getString(titleKey));
            self.setCoverUrl(json.getString(coverUrlKey));
            // Dates arrive as strings and are converted by AsunaroDateUtis.parseJsonDateString
            // before storage.
            self.setOrderedDate(AsunaroDateUtis.parseJsonDateString(json.getString(orderDateKey)));
            self.setLastOrderedDate(AsunaroDateUtis.parseJsonDateString(json.getString(lastOrderDateKey)));
            self.setExpireDate(AsunaroDateUtis.parseJsonDateString(json.getString(expireDateKey)));
            self.setPaymentStatus(json.getInt(paymentStatusKey));

            // The royalty ID is optional; when JsonUtils.has reports the key absent, an empty
            // string is stored instead of null, so hasRoyaltyData returns false.
            if (JsonUtils.has(json, royaltyIdKey)) {
                self.setRoyaltyId(json.getString(royaltyIdKey));
            } else {
                self.setRoyaltyId("");
            }

            return self;
        } catch (final JSONException e) {
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /**
     * Builds an instance from a public order info payload. It reads no title, dates or payment
     * status, so objects built here return null from getLabel and the date getters and 0 from
     * getPaymentStatus.
     */
    public static ReOrderInfo of2(Context context, JSONObject json) {
        final String printIdKey =
                AppSettings.getString(context, R.string.api_get_public_order_info_print_id_key);
        final String templateIdKey =
                AppSettings.getString(context, R.string.api_get_public_order_info_template_id_key);
        final String printProductIdKey =
                AppSettings.getString(context, R.string.api_get_public_order_info_print_product_id_key);
        final String coverUrlKey =
                AppSettings.getString(context, R.string.api_get_public_order_info_cover_url_key);
        final String authorNameKey =
                AppSettings.getString(context, R.string.api_get_public_order_info_author_name_key);
        final String authorCommentKey =
                AppSettings.getString(context, R.string.api_get_public_order_info_author_comment_key);
        // The royalty key name is the re-order list resource that of also uses, so both payload
        // formats are searched with the same key name.
        final String royaltyIdKey =
                AppSettings.getString(context, R.string.api_get_re_order_list_royalty_id_key);

        try {
            final ReOrderInfo self = new ReOrderInfo();

            self.setPrintBookId(json.getString(printIdKey));
            self.setTemplateId(json.getString(templateIdKey));
            self.setPrintProductId(json.getString(printProductIdKey));
            self.setQty(1);
            self.setCoverUrl(json.getString(coverUrlKey));
            self.setAuthorName(json.getString(authorNameKey));

            // The author comment is optional and becomes an empty string when absent, while the
            // author name is required.
            if (JsonUtils.has(json, authorCommentKey)) {
                self.setAuthorComment(json.getString(authorCommentKey));
            } else {
                self.setAuthorComment("");
            }

            if (JsonUtils.has(json, royaltyIdKey)) {
                self.setRoyaltyId(json.getString(royaltyIdKey));
            } else {
                self.setRoyaltyId("");
            }

            return self;
        } catch (final JSONException e) {
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /** 印刷IDを取得します. */
    public final String getPrintBookId() {
        return mPrintBookId;
    }

    /** 印刷IDを設定します. */
    public final void setPrintBookId(String printBookId) {
        mPrintBookId = printBookId;
    }

    /** 表示用印刷IDを取得します. */
    public final String getDisplayPrintBookId() {
        // Drops the first 11 characters of the stored print ID, so a 15-character ID leaves its
        // last 4. An ID shorter than 11 characters makes substring throw
        // StringIndexOutOfBoundsException, and a null ID throws NullPointerException.
        return mPrintBookId.substring(11);
    }

    /** テンプレートIDを取得します. */
    public final String getTemplateId() {
        return mTemplateId;
    }

    /** テンプレートIDを設定します. */
    public final void setTemplateId(String templateId) {
        mTemplateId = templateId;
    }

    /** 商品IDを取得します. */
    public final String getPrintProductId() {
        return mPrintProductId;
    }

    /** 商品IDを設定します. */
    public final void setPrintProductId(String printProductId) {
        mPrintProductId = printProductId;
    }

    /** 数量を取得します. */
    public final int getQty() {
        return mQty;
    }

    /** 数量を設定します. */
    public final void setQty(int qty) {
        // No range check is applied, so any int, including zero or a negative value, is stored.
        mQty = qty;
    }

    /** タイトルを取得します. */
    public final String getLabel() {
        return mLabel;
    }

    /** タイトルを設定します. */
    public final void setLabel(String label) {
        mLabel = label;
    }

    /** カバーURLを取得します. */
    public final String getCoverUrl() {
        return mCoverUrl;
    }

    /** カバーURLを設定します. */
    public final void setCoverUrl(String coverUrl) {
        mCoverUrl = coverUrl;
    }

    /** 登録日を取得します. */
    public final Date getOrderedDate() {
        return mOrderedDate;
    }

    /** 登録日を設定します. */
    public final void setOrderedDate(Date orderedDate) {
        mOrderedDate = orderedDate;
    }

    /** 最終ご注文日を取得します. */
    public final Date getLastOrderedDate() {
        return mLastOrderedDate;
    }

    /** 最終ご注文日を設定します. */
    public final void setLastOrderedDate(Date lastOrderedDate) {
        mLastOrderedDate = lastOrderedDate;
    }

    /** 有効期限を取得します. */
    public final Date getExpireDate() {
        return mExpireDate;
    }

    /** 有効期限を設定します. */
    public final void setExpireDate(Date expireDate) {
        mExpireDate = expireDate;
    }

    /** 支払ステータスを取得します. */
    public final int getPaymentStatus() {
        return mPaymentStatus;
    }

    /** 支払ステータスを設定します. */
    public final void setPaymentStatus(int paymentStatus) {
        mPaymentStatus = paymentStatus;
    }

    /** ロイヤリティIDを取得します. */
    public final String getRoyaltyId() {
        return mRoyaltyId;
    }

    /** ロイヤリティIDを設定します. */
    public final void setRoyaltyId(String royaltyId) {
        mRoyaltyId = royaltyId;
    }

    /** ロイヤリティデータがあるか返します. */
    public final boolean hasRoyaltyData() {
        // True only for a royalty ID that CommonUtils.isEmpty does not judge empty; both factories
        // store an empty string when the key is missing, so such objects report false.
        return !CommonUtils.isEmpty(mRoyaltyId);
    }

    /** 著者名を取得します. */
    public final String getAuthorName() {
        return mAuthorName;
    }

    /** 著者名を設定します. */
    public final void setAuthorName(String authorName) {
        mAuthorName = authorName;
    }

    /** 著者コメントを取得します. */
    public final String getAuthorComment() {
        return mAuthorComment;
    }

    /** 著者コメントを設定します. */
    public final void setAuthorComment(String authorComment) {
        mAuthorComment = authorComment;
    }

    /** サムネイルURLを取得します. */
    public final List<String> getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /** サムネイルURLを設定します. */
    public final void setThumbnailUrl(List<String> thumbUrl) {
        // Stores the given list reference itself, so later changes the caller makes to that list
        // show through getThumbnailUrl.
        mThumbnailUrl = thumbUrl;
    }
}
