/*
 * Builds a royalty payment record from a web API JSON response and answers whether that payment is
 * paid or canceled. The static of method finds a nested request payment object, copies its id,
 * amount, status and dates into a new instance, and turns any JSON error into
 * IllegalArgumentException. The getters and setters just read and replace those fields. inPayed
 * and isCanceled read only the integer status.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ロイヤリティの送金情報.
 */
public class RoyaltyPayment implements Serializable {
    /**
     * シリアル.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 送金ID.
     */
    private int mRoyaltyPaymentId;
    /**
     * 送金申請額.
     */
    private int mRequested;
    /**
     * 送金ステータス.
     */
    private int mStatus;
    /**
     * 送金申請日時.
     */
    private Date mRequestedDate;
    /**
     * 送金完了日時.
     */
    private Date mPayedDate;

    /**
     * JSONObjectからRoyaltyPaymentクラスを生成します.
     * 
     * @param pContext コンテキスト
     * @param pJsonObject Jsonオブジェクト
     * @return 送金情報クラス
     */
    public static RoyaltyPayment of(final Context pContext, final JSONObject pJsonObject) {

        // プロパティ名を取得
        final String requestPayment = AppSettings.getString(pContext, R.string.basis_get_royalty_info_request_payment_node_key);
        // Each JSON key comes from an app settings string resource rather than a literal, so the
        // parser follows whatever key names the settings define.
        final String royaltyPaymentId = AppSettings.getString(pContext, R.string.basis_get_royalty_info_royalty_payment_id_key);
        final String requested = AppSettings.getString(pContext, R.string.basis_get_royalty_info_requested_key);
        final String status = AppSettings.getString(pContext, R.string.basis_get_royalty_info_status_key);
        final String requestedDate = AppSettings.getString(pContext, R.string.basis_get_royalty_info_requested_date_key);
        final String payedDate = AppSettings.getString(pContext, R.string.basis_get_royalty_info_payed_date_key);

        try {
            // Every value is read from this nested object, not from the top level; if the node is
            // missing or isn't an object, getJSONObject throws and the caller gets
            // IllegalArgumentException.
            final JSONObject request_payment_ = pJsonObject.getJSONObject(requestPayment);

            final RoyaltyPayment result = new RoyaltyPayment();

            // プロパティを設定
            result.mRoyaltyPaymentId = request_payment_.getInt(royaltyPaymentId);
            // The id, amount, status and requested date are required: a missing key, or a value
            // that getInt can't convert to a number, throws JSONException.
            result.mRequested = request_payment_.getInt(requested);
            result.mStatus = request_payment_.getInt(status);
            result.mRequestedDate = AsunaroDateUtis.parseJsonDateString(request_payment_.getString(requestedDate));

            // The completion date is the only optional value; when its key is absent mPayedDate
            // stays null, so getPayedDate can return null.
            if (JsonUtils.has(request_payment_, payedDate)) {
                result.mPayedDate = AsunaroDateUtis.parseJsonDateString(request_payment_.getString(payedDate));
            }
            return result;
        } catch (final JSONException e) {
            // The JSONException is rethrown unchecked with its cause attached, so callers of of
            // need not catch a checked exception.
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /**
     * 送金ID.
     * 
     * @return 送金ID
     */
    public final int getRoyaltyPaymentId() {
        return this.mRoyaltyPaymentId;
    }

    /**
     * 送金ID.
     * 
     * @param pRoyaltyPaymentId 送金ID
     */
    public final void setRoyaltyPaymentId(final int pRoyaltyPaymentId) {
        this.mRoyaltyPaymentId = pRoyaltyPaymentId;
    }

    /**
     * 送金申請額.
     * 
     * @return 送金申請額
     */
    public final int getRequested() {
        return this.mRequested;
    }

    /**
     * 送金申請額.
     * 
     * @param pRequested 送金申請額
     */
    public final void setRequested(final int pRequested) {
        this.mRequested = pRequested;
    }

    /**
     * 送金ステータス.
     * 
     * @return 送金ステータス
     */
    public final int getStatus() {
        return this.mStatus;
    }

    /**
     * 送金ステータス.
     * 
     * @param pStatus 送金ステータス
     */
    public final void setStatus(final int pStatus) {
        this.mStatus = pStatus;
    }

    /**
     * 送金申請日時.
     * 
     * @return 送金申請日時
     */
    public final Date getRequestedDate() {
        return this.mRequestedDate;
    }

    /**
     * 送金申請日時.
     * 
     * @param pRequestedDate 送金申請日時
     */
    public final void setRequestedDate(final Date pRequestedDate) {
        this.mRequestedDate = pRequestedDate;
    }

    /**
     * 送金完了日時.
     * 
     * @return 送金完了日時
     */
    public final Date getPayedDate() {
        return this.mPayedDate;
    }

    /**
     * 送金完了日時.
     * 
     * @param pPayedDate 送金完了日時
     */
    public final void setPayedDate(final Date pPayedDate) {
        this.mPayedDate = pPayedDate;
    }

    /**
     * 振込済み可否を返します.
     * 
     * @return true: 振り込み済み、false：まだ振り込みしていない
     */
    public final boolean inPayed() {

        // Only status 3 counts as paid; any other value returns false.
        return this.mStatus == 3;
    }

    /**
     * キャンセルされたかどうかを返します.
     * 
     * @return true: キャンセル, false: 非キャンセル
     */
    public final boolean isCanceled() {

        // Either 98 or 99 counts as canceled, so a status such as 1 makes both this method and
        // inPayed return false.
        return this.mStatus == 98 || this.mStatus == 99;
    }
}
