/*
 * Holds product details keyed by product id. Adding details for an id already present replaces the
 * earlier entry, and an unknown id gives null.
 */
package com.garterio.impulser1.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details queryInventory fetched, by product id.
 */
public class Inventory {
    private final Map<String, SkuDetails> details = new HashMap<>();

    Inventory() {
    }

    void addSkuDetails(SkuDetails skuDetails) {
        details.put(skuDetails.getSku(), skuDetails);
    }

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }
}
