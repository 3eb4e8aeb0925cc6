/*
 * Holds a royalty entry made of an ID, an amount and a valid flag. Instances are either decoded
 * from JSON by of or created as a placeholder by createDummy, whose ID and amount come from the
 * DONOT_SET constants.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.magazine.R;

import org.json.JSONException;
import org.json.JSONObject;

/** ロイヤルティ. */
public class Royalty implements Serializable {
    /** シリアライズ用ID. */
    private static final long serialVersionUID = 1L;

    /** ロイヤルティ未設定値用のロイヤリティID. */
    public static final String DONOT_SET_ID = "dummy";

    /** ロイヤルティ未設定値用の金額. */
    public static final long DONOT_SET_PRICE = 0L;

    /** ロイヤルティID. */
    private String mRoyaltyId;

    /** 金額. */
    private long mPrice;

    /** 有効フラグ. */
    private int mValidFlag;

    /**
     * Reads the three fields using key names from string resources; any missing or mistyped key
     * ends in IllegalArgumentException with the JSONException as its cause.
     */
    public static Royalty of(Context context, JSONObject json) {
        final String royaltyIdKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_royalty_id_key);
        final String priceKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_royalty_price_key);
        final String validFlagKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_royalty_valid_flag_key);

        try {
            final Royalty self = new Royalty();
            self.setRoyaltyId(json.getString(royaltyIdKey));
            // The amount is read as an int and widened to the long field by setPrice.
            self.setPrice(json.getInt(priceKey));
            self.setValidFlag(json.getInt(validFlagKey));

            return self;

        } catch (final JSONException e) {
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /** ロイヤルティダミーを作成します. */
    public static Royalty createDummy() {
        // The placeholder carries ID DONOT_SET_ID, amount 0 and valid flag 0, so it can be told
        // apart from decoded entries by comparing its ID with DONOT_SET_ID.
        final Royalty royaltyDummy = new Royalty();
        royaltyDummy.setRoyaltyId(DONOT_SET_ID);
        royaltyDummy.setPrice(DONOT_SET_PRICE);
        royaltyDummy.setValidFlag(0);

        return royaltyDummy;
    }

    /** ロイヤルティIDを取得します. */
    public final String getRoyaltyId() {
        return mRoyaltyId;
    }

    /** ロイヤルティIDを設定します. */
    public final void setRoyaltyId(String royaltyId) {
        mRoyaltyId = royaltyId;
    }

    /** 金額を取得します. */
    public final long getPrice() {
        return mPrice;
    }

    /** 金額を設定します. */
    public final void setPrice(long price) {
        mPrice = price;
    }

    /** 有効フラグを取得します. */
    public final int getValidFlag() {
        return mValidFlag;
    }

    /** 有効フラグを設定します.  */
    public final void setValidFlag(int validFlag) {
        mValidFlag = validFlag;
    }
}
