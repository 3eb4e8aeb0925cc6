/*
 * Holds a coupon read from a web API. It can be built through the public constructor with every
 * value, or through of, which parses a flat JSON object. Resource-defined keys name the eight JSON
 * fields, and all eight are required. Start and end dates are parsed by the library date utility,
 * while the used date is kept as a string. Only getters are exposed, and JSON errors are rethrown
 * as IllegalArgumentException.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クーポン情報
 */
public class Coupon implements Serializable {

    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** コンストラクタ. */
    public Coupon(final String aCouponCode, final String aDiscountType, final long aValue, final String aName,
            final Date aStartDate, final Date aEndDate, final String aStatus, final String aExercisedDate) {

        // The used date arrives here as a string, while the start and end dates are already Date
        // objects.
        mCouponCode = aCouponCode;
        mDiscountType = aDiscountType;
        mValue = aValue;
        mName = aName;
        mStartDate = aStartDate;
        mEndDate = aEndDate;
        mStatus = aStatus;
        mExercisedDate = aExercisedDate;
    }

    /** クーポンコード */
    private String mCouponCode;

    /** 割引き種別 */
    private String mDiscountType;

    /** 値 */
    private long mValue;

    /**タイトル*/
    private String mName;

    /** 有効期限：開始 */
    private Date mStartDate;

    /** 有効期限：終了 */
    private Date mEndDate;

    /**ステータス*/
    private String mStatus;

    /**使用日時*/
    private String mExercisedDate;

    /**
     * ファクトリーメソッド.
     *
     * @param aContext コンテキスト
     * @param aJson JSONオブジェクト
     * @return 生成したクーポン情報
     */
    public static Coupon of(final Context aContext, final JSONObject aJson) {

        // Unlike the account and creator parsers, these keys are read straight from aJson with no
        // nested node.
        final String wCouponCode = AppSettings.getString(aContext, R.string.basis_get_coupon_coupon_code_key);
        final String wDiscountType = AppSettings.getString(aContext, R.string.basis_get_coupon_discount_type_key);
        final String wValue = AppSettings.getString(aContext, R.string.basis_get_coupon_value_key);
        final String wName = AppSettings.getString(aContext, R.string.basis_get_coupon_name_key);
        final String wStartDate = AppSettings.getString(aContext, R.string.basis_get_coupon_start_date_key);
        final String wEndDate = AppSettings.getString(aContext, R.string.basis_get_coupon_end_date_key);
        final String wStatus = AppSettings.getString(aContext, R.string.basis_get_coupon_status_key);
        final String wExercisedDate = AppSettings.getString(aContext, R.string.basis_get_coupon_exercised_date_key);

        // There are no optional fields. Any one of the eight keys missing or mistyped ends the
        // parse in the catch below.
        try {
            // The private no-arg constructor is used only by this factory, which fills the fields
            // directly because there are no setters.
            final Coupon item = new Coupon();

            /*
             * クーポンコード
             */
            item.mCouponCode = aJson.getString(wCouponCode);

            /*
             * 割引き種別
             */
            item.mDiscountType = aJson.getString(wDiscountType);

            /*
             * 値
             */
            item.mValue = aJson.getLong(wValue);

            /*
             * タイトル
             */
            item.mName = aJson.getString(wName);

            /*
             * 有効期限:開始
             */
            item.mStartDate = AsunaroDateUtis.parseJsonDateString(aJson.getString(wStartDate));

            /*
             * 有効期限:終了
             */
            item.mEndDate = AsunaroDateUtis.parseJsonDateString(aJson.getString(wEndDate));

            /*
             * ステータス
             */
            item.mStatus = aJson.getString(wStatus);

            /*
             * 使用日時
             */
            item.mExercisedDate = aJson.getString(wExercisedDate);

            // The used date is returned exactly as the JSON string, with no date parsing, so
            // consumers must interpret it themselves.
            return item;

        } catch (final JSONException e) {
            // The JSON error is kept as the cause, so the failing key can be traced from the
            // stack.
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /** コンストラクタ。インスタンス化禁止. */
    private Coupon() {

    }

    /**
     * @return mCouponCode
     */
    public String getCouponCode() {
        return mCouponCode;
    }

    /**
     * @return 割引き種別
     */
    public String getDiscountType() {
        return mDiscountType;
    }

    /**
     * @return 値
     */
    public Long getValue() {
        // The primitive field is boxed on return, so the result is never null.
        return mValue;
    }

    /**
     * @return mName
     */
    public String getName() {
        return mName;
    }

    /**
     * @return mStartDate
     */
    public Date getStartDate() {
        // The stored Date object itself is returned, with no copy made here.
        return mStartDate;
    }

    /**
     * @return mEndDate
     */
    public Date getEndDate() {
        return mEndDate;
    }

    /**
     * @return mStatus
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @return mExercisedDate
     */
    public String getExercisedDate() {
        return mExercisedDate;
    }
}
