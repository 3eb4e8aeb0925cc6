/*
 * Stand-in for the Tenjin attribution SDK, which no registry serves: only the members that the
 * app calls. There is no attribution service here; each event is written to the log.
 */
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

public class TenjinSDK {

    private final String apiKey;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static TenjinSDK getInstance(Context context, String apiKey) {
        return new TenjinSDK(apiKey);
    }

    public void connect() {
        Log.d("TenjinSDK", "connect " + apiKey);
    }

    public void eventWithNameAndValue(String name, String value) {
        Log.d("TenjinSDK", "event " + name + "=" + value);
    }

    public void transaction(String productId, String currency, int quantity, double unitPrice,
            String purchaseData, String dataSignature) {
        Log.d("TenjinSDK", "transaction " + productId + " " + quantity + " x " + unitPrice + " " + currency);
    }
}
