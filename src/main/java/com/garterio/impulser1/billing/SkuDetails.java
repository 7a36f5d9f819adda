package com.garterio.impulser1.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details from the store (an entry of DETAILS_LIST, a JSON object).
 */
public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.getString("productId");
        price = object.getString("price");
    }

    String getSku() {
        return sku;
    }

    /** The price as the store formats it for the user, currency included. */
    public String getPrice() {
        return price;
    }
}
