/*
 * Represents a purchase: a product id, a quantity, a billing method, and an order id when the
 * order is read back from history. Outgoing orders are made by payByGooglePlay or payByPoint,
 * which leave the order id at 0. of() rebuilds a past order from a JSON entry whose key names come
 * through AppSettings. Neither the factories nor of() sets the free text, which is filled only
 * through its setter.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import android.content.Context;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class Order {
    
    /**
     * Each constant carries a fixed integer, and of() matches the JSON bill type field against
     * these integers.
     */
    public enum BillType {
        
        ANY(0),
        GOOGLE_PLAY(1),
        POINT(2),
        PAYGENT(3),
        NETPROTECTIONS(4),
        ;
        
        private final int mValue;
        
        private BillType(final int value) {
            mValue = value;
        }
        
        public int intValue() {
            return mValue;
        }
        
        /**
         * Searches the constants one by one by their integer, not by name, and overloads the
         * generated valueOf(String). Example: 2 returns POINT, while 5 matches nothing and throws
         * an IllegalArgumentException with the message illegal bill type value(5).
         */
        public static BillType valueOf(final int value) {
            for (final BillType billType : values()) {
                if (billType.intValue() == value) {
                    return billType;
                }
            }
            throw new IllegalArgumentException("illegal bill type value(" + value + ")");
        }
    }

    private long     mOrderId;
    private String   mProductId;
    private long     mQuantity;
    private BillType mBillType;
    private String   mFreeText;
    
    /**
     * Only product, quantity and bill type are set, so the order id stays 0 and the free text
     * stays null.
     */
    public static Order payByGooglePlay(final String productId, final long quantity) {
        
        final Order order = new Order();
        
        order.mProductId = productId;
        order.mQuantity = quantity;
        order.mBillType = BillType.GOOGLE_PLAY;
        
        return order;
    }
    
    public static Order payByPoint(final String productId, final long quantity) {
        
        final Order order = new Order();
        
        order.mProductId = productId;
        order.mQuantity = quantity;
        order.mBillType = BillType.POINT;
        
        return order;
    }
    
    public String getProductId() {
        return mProductId;
    }
    
    public long getQuantity() {
        return mQuantity;
    }
    
    public BillType getBillType() {
        return mBillType;
    }
    
    public long getOrderId() {
        return mOrderId;
    }
    
    /**
     * Order id, bill type, product id and quantity are all required; a missing key throws
     * JSONException, which becomes an IllegalArgumentException. An unknown bill type integer
     * throws an IllegalArgumentException directly from BillType.valueOf, with no JSON cause
     * attached.
     */
    public static Order of(final Context context, final JSONObject jsonObject) {
        
        final String prOrderId     = AppSettings.getString(context, R.string.basis_order_history_order_id_key);
        final String prBilltype    = AppSettings.getString(context, R.string.basis_order_history_bill_type_key);
        final String prProductId   = AppSettings.getString(context, R.string.basis_order_history_product_id_key);
        final String prQty         = AppSettings.getString(context, R.string.basis_order_history_qty_key);
        
        try {
            
            final Order order = new Order();
            
            order.mOrderId    = jsonObject.getLong(prOrderId);
            order.mBillType   = BillType.valueOf(jsonObject.getInt(prBilltype));
            order.mProductId  = jsonObject.getString(prProductId);
            order.mQuantity   = jsonObject.getLong(prQty);
            
            return order;
            
        } catch (final JSONException exception) {
            throw new IllegalArgumentException("illegal json.", exception);
        }
    }

    public String getFreeText() {
        return mFreeText;
    }

    public void setFreeText(String freeText) {
        mFreeText = freeText;
    }
    
}
