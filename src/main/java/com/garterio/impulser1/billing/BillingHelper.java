package com.garterio.impulser1.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3): binds it, reads product prices,
 * starts the store's purchase screen and consumes what was bought. The purchase screen answers
 * through the activity's onActivityResult, which must hand it to handleActivityResult.
 */
public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own codes
    static final int REMOTE_EXCEPTION = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int SEND_INTENT_FAILED = -1004;
    static final int USER_CANCELLED = -1005;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String STORE_PACKAGE = "com.android.vending";

    private final Context context;
    // The store's key for this app, as the caller hands it over. It is kept for the store's
    // signature; this helper neither reads nor checks it.
    private final String publicKey;
    private boolean debugLogging = false;
    private String debugTag = "BillingHelper";
    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean disposed = false;
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLogging = enable;
        debugTag = tag;
    }

    /**
     * Binds the store's billing service. The listener hears on the main thread, always after this
     * call has returned, whether the store sells in-app items to this app.
     */
    public void startSetup(final SetupListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                if (service == null) {
                    response = RESULT_BILLING_UNAVAILABLE;
                } else {
                    try {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    } catch (RemoteException e) {
                        response = REMOTE_EXCEPTION;
                    }
                }
                BillingResult result = new BillingResult(response, "Billing setup");
                logDebug("Setup finished: " + result);
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            connection = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!disposed)
                        listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE,
                                "Billing service unavailable on device"));
                }
            });
        }
    }

    /**
     * Reads the store's details of these products. Blocks, so it runs off the main thread; an
     * answer other than success leaves the inventory without details.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus)
            throws RemoteException, JSONException {
        if (service == null) throw new IllegalStateException("Billing is not set up");
        Inventory inventory = new Inventory();
        if (!querySkuDetails || moreSkus == null || moreSkus.isEmpty()) return inventory;

        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = responseCode(details);
        logDebug("Product details: response " + response);
        if (response != RESULT_OK || !details.containsKey("DETAILS_LIST")) return inventory;
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return inventory;
    }

    /**
     * Starts the store's purchase screen for this product; its answer reaches the listener
     * through handleActivityResult with the same request code. extraData comes back as the
     * purchase's developer payload.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) {
        if (service == null) {
            listener.onPurchaseFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing is not set up"), null);
            return;
        }
        try {
            Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = responseCode(buyIntent);
            if (response != RESULT_OK) {
                logDebug("No purchase screen for " + sku + ": response " + response);
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's answer. Returns false when the request code is not the one of
     * the purchase in progress, so the activity handles the result itself. A failed or canceled
     * purchase reaches the listener with a null purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        int response = responseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        logDebug("Purchase result: activity result " + resultCode + ", response " + response);
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
            Purchase purchase;
            try {
                if (purchaseData == null) throw new JSONException("No purchase data");
                purchase = new Purchase(purchaseData);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Failed to parse purchase data"), null);
                return true;
            }
            listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item"), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(USER_CANCELLED, "Purchase canceled"), null);
        }
        return true;
    }

    /** Consumes the purchase in the background; the listener hears on the main thread. */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        new AsyncTask<Void, Void, BillingResult>() {
            @Override
            protected BillingResult doInBackground(Void... voids) {
                if (service == null) return new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing is not set up");
                try {
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    return new BillingResult(response, "Consume " + purchase.getSku());
                } catch (RemoteException e) {
                    return new BillingResult(REMOTE_EXCEPTION, "Remote exception while consuming");
                }
            }

            @Override
            protected void onPostExecute(BillingResult result) {
                logDebug("Consume finished: " + result);
                listener.onConsumeFinished(purchase, result);
            }
        }.execute();
    }

    /** Unbinds the store's service; the helper is not used after this. */
    public void dispose() {
        disposed = true;
        purchaseListener = null;
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
    }

    private static int responseCode(Bundle bundle) {
        // The store leaves RESPONSE_CODE out when it is 0
        return bundle == null ? RESULT_OK : bundle.getInt("RESPONSE_CODE", RESULT_OK);
    }

    private void logDebug(String message) {
        if (debugLogging) Log.d(debugTag, message);
    }
}
