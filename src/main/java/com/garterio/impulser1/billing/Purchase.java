package com.garterio.impulser1.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store's purchase screen returns it (INAPP_PURCHASE_DATA, a JSON object).
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String token;

    Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        sku = json.getString("productId");
        developerPayload = json.optString("developerPayload");
        token = json.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    /** The extra data handed to launchPurchaseFlow, as the store returns it. */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    String getToken() {
        return token;
    }
}
