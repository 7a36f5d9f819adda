// Stand-in written for this project: the store's billing service, as the store app on a device
// would hand it to a bound client. It sells the products whose prices it is given, and its
// purchase screen answers every purchase unpaid, except one that a test's own setPurchase call
// has paid for. Nothing is signed: the store's answers carry an empty signature.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StoreBillingService extends IInAppBillingService.Stub {
    /** The intent a client binds the store's billing service with. */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, String> prices = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<String, String> owned = new HashMap<>();
    private int orders;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    /** Puts a product on sale at this price (the text the store shows, currency included). */
    public synchronized void setPrice(String sku, String price) {
        prices.put(sku, price);
    }

    /** Pays for the next purchase of this product: only a test's own call does this. */
    public synchronized void setPurchase(String sku) {
        paid.add(sku);
    }

    /** Whether a bought product is still owned, that is, not consumed yet. */
    public synchronized boolean owns(String sku) {
        return owned.containsValue(sku);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (!prices.containsKey(sku)) continue;
            try {
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", prices.get(sku)).put("title", sku).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        if (!prices.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4);
        } else if (owned.containsValue(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
        } else {
            Intent screen = new Intent(PURCHASE_SCREEN).setPackage(STORE_PACKAGE)
                    .putExtra("packageName", packageName).putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++orders, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return answer;
    }

    /**
     * What the purchase screen started with this intent hands back: a purchase when the product
     * was paid for by setPurchase, otherwise RESPONSE_CODE 1 (not paid).
     */
    public synchronized Intent answer(Intent purchaseScreen) {
        String sku = purchaseScreen.getStringExtra("sku");
        Intent answer = new Intent();
        if (!paid.remove(sku)) {
            answer.putExtra("RESPONSE_CODE", 1);
            return answer;
        }
        String token = "token." + (++orders) + "." + sku;
        owned.put(token, sku);
        try {
            answer.putExtra("RESPONSE_CODE", 0);
            answer.putExtra("INAPP_PURCHASE_DATA", new JSONObject()
                    .put("orderId", "order." + orders)
                    .put("packageName", purchaseScreen.getStringExtra("packageName"))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", purchaseScreen.getStringExtra("developerPayload"))
                    .put("purchaseToken", token).toString());
            answer.putExtra("INAPP_DATA_SIGNATURE", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    /** The activity result code that goes with an answer: OK for a purchase, else canceled. */
    public static int resultCode(Intent answer) {
        return answer.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
