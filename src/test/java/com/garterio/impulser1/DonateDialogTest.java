/*
 * Robolectric tests of DonateDialog against an in-process StoreBillingService. setUp runs
 * AsyncTasks inline and gives each of the four SKUs a price. installStore registers the service
 * for the store's bind intent; without that call the dialog reports that donating is not
 * available. open shows the dialog and idles the main looper. storeAnswers plays the purchase
 * screen the dialog started and returns the store's reply to the activity.
 */
package com.garterio.impulser1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.android.vending.billing.StoreBillingService;
import com.garterio.impulser1.dialogs.DonateDialog;
import com.jaredrummler.materialspinner.MaterialSpinner;

import com.garterio.impulser1.host.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DonateDialogTest {

    /**
     * Paired by index with the prices in setUp, so SKUS[i] costs prices[i].
     */
    static final String[] SKUS = {"com.garterio.impulse.d58", "com.garterio.impulse.d100",
            "com.garterio.impulse.d500", "com.garterio.impulse.d1000"};

    Application app;
    StoreBillingService store;

    @Before
    public void setUp() {
        ServiceHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs inline on the calling thread, so it has finished before the looper
        // is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        store = new StoreBillingService(app);
        String[] prices = {"$0.99", "$1.99", "$4.99", "$9.99"};
        for (int i = 0; i < SKUS.length; i++) store.setPrice(SKUS[i], prices[i]);
    }

    @Test
    public void pricesShowAnUnpaidPurchaseIsRefusedAndAPaidOneConsumedAndThanked() {
        installStore();
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        DialogFragment donate = open(activity);

        MaterialSpinner amounts = donate.getView().findViewById(R.id.don_spinner_amounts);
        // The list is compared in order, so the spinner must keep SKU order; index 1 is "$1.99",
        // which is SKUS[1].
        assertEquals(Arrays.asList("$0.99", "$1.99", "$4.99", "$9.99"), amounts.getItems());

        // No purchase is set for SKUS[1] yet, so the store's reply leads the dialog to show a
        // failure.
        amounts.setSelectedIndex(1);
        donate.getView().findViewById(R.id.don_bt_donate).performClick();
        storeAnswers(activity);
        assertTrue(StartupActivityTest.text(ShadowDialog.getLatestDialog()).contains("Transaction Failed ..."));

        // After setPurchase the same click succeeds; the later assertFalse on owns shows that the
        // dialog consumed the purchase.
        store.setPurchase(SKUS[1]);
        donate.getView().findViewById(R.id.don_bt_donate).performClick();
        storeAnswers(activity);
        String thanks = StartupActivityTest.text(ShadowDialog.getLatestDialog());
        assertTrue(thanks.contains("Transaction Successful"));
        assertTrue(thanks.contains("Thank you for your generosity!"));
        assertFalse(store.owns(SKUS[1]));
    }

    @Test
    public void withoutTheStoresServiceTheDialogSaysItIsNotAvailable() {
        // installStore is not called, so the bind intent has no service to reach.
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        open(activity);
        assertTrue(StartupActivityTest.text(ShadowDialog.getLatestDialog())
                .contains("This feature is not available on your device at this moment."));
    }

    void installStore() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StoreBillingService.BIND_ACTION).setPackage(StoreBillingService.STORE_PACKAGE),
                new ComponentName(StoreBillingService.STORE_PACKAGE, "StoreBillingService"), store);
    }

    DialogFragment open(WorkActivity activity) {
        DonateDialog donate = DonateDialog.newInstance();
        donate.show(activity.getSupportFragmentManager(), "Donate");
        // Idling runs the show transaction and whatever the dialog posts to the main thread during
        // setup.
        shadowOf(Looper.getMainLooper()).idle();
        return donate;
    }

    /** Plays the store's purchase screen: its answer comes back to the activity. */
    void storeAnswers(WorkActivity activity) {
        // The next started activity is the purchase screen the dialog launched; store.answer turns
        // it into the reply intent.
        Intent screen = shadowOf(app).getNextStartedActivity();
        Intent answer = store.answer(screen);
        // The reply goes to the activity with request code 1101 and the result code the store
        // derives from it; idling then lets the resulting dialog appear.
        shadowOf(activity).callOnActivityResult(1101, StoreBillingService.resultCode(answer), answer);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
