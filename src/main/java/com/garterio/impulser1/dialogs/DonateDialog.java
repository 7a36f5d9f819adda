/*
 * Shows a donation dialog that sets up an in-app billing helper, fetches localized prices for four
 * donation products and lets the user buy one. onViewCreated builds the helper on the host
 * activity, and its setup callback leads to loadProducts, which either shows an error or starts
 * ProductLoadTask. That task fills skuList off the main thread and then fills the spinner with
 * prices in the same order, so a spinner index picks the matching product. The donate button
 * starts the purchase flow with a payload, checks the returned purchase against it and consumes it
 * before thanking the user. The helper and the progress dialog are fields of the activity, shared
 * with it, and onDestroy disposes the helper.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.StringCipher;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.billing.BillingHelper;
import com.garterio.impulser1.billing.BillingResult;
import com.garterio.impulser1.billing.Inventory;
import com.garterio.impulser1.billing.Purchase;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;

/**
 * Cannot be cancelled by the back key or an outside touch; it closes through its Back button, the
 * Ok button of an error alert, or a missing network when shown.
 */
public class DonateDialog extends android.support.v4.app.DialogFragment {

    /**
     * Host activity, cast in onCreateView; every later step reads and writes the billing helper
     * and the progress dialog through it, so onCreateView has to run before any of them.
     */
    WorkActivity activity;
    MaterialSpinner amountSpinner;
    AppCompatButton backButton, donateButton;
    final String sku10 = "com.garterio.impulse.d10";
    final String sku58 = "com.garterio.impulse.d58";
    final String sku100 = "com.garterio.impulse.d100";
    final String sku500 = "com.garterio.impulse.d500";
    final String sku1000 = "com.garterio.impulse.d1000";
    /**
     * Stays false until the billing setup callback reports success; loadProducts refuses to query
     * products while it is false.
     */
    boolean billingReady = false;
    /**
     * Empty until ProductLoadTask fills it; its order must match the price list handed to the
     * spinner, since the donate handler picks from it by spinner index.
     */
    ArrayList<String> skuList = new ArrayList<>();


    public static DonateDialog newInstance() {
        return new DonateDialog();
    }

    /**
     * An absent active network gives null, which counts as offline just like a network that exists
     * but is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // Key material for the string cipher: 2 * i + 'C' for each position
    private char[] buildKey() {
        char[] key;
        // 128 entries whose values rise by two per position; the largest, at position 127, stays
        // well inside the char range.
        key = new char[128];
        for(int i = 0;i < key.length; i++) {

            key[i] = (char) (((i*1) + 'C') + i);

        }
        return key;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast assumes the host is a WorkActivity; any other host throws ClassCastException
        // here.
        activity = (WorkActivity) getActivity();
        // The no-title feature has to be requested before the window's content is set, which is
        // why it happens before the layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return inflater.inflate(R.layout.dialog_donate, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The decrypted text becomes the public key that the billing helper receives a few lines
        // below.
        StringCipher cipher = new StringCipher(getContext(), buildKey());
        String base64EncodedPublicKey = cipher.decrypt("yZYJhJMlV3b6G48NiNsgfNwNEm3I0Nr+YXVcP84gg4c7" +
                "QNuHkcmW0dNsLvorHGhDaO2gpSCJnsSo\nHijZ8dwOmk/MeSVEkHebyeisuh0PIwLXGrr14zUyUyUzHcx8" +
                "iQ1+ipds2LEchNmou/ANoGd17ffL\noFCWJhElRPjPKSN+L3IgiDyhqqX5GnWAfm0zGL9e8J+b7ikpYEbTRZ" +
                "DJ9JIfLDZjfsrct2wr+rHD\nZQw/th9v2CmbggXTk7s5nW5ibVseAI9aGl1J/By1dHQL63UXObQ+u5Xa7cPq" +
                "vJRRP0/R/KS1KBkN\n8X5uZtmBJdMgpNbLZnlMlsn/rY9bNXlhzUvB2P4CQBHchOErdxyX+yVskqVMXc3rtxbT3E5" +
                "qxbTG\nN7wNG72kf5DDFN1YfNmVRPeBouSgv5gnJb9YgILH4AQ1j/Zb6sRns+H1ZqNx7rOBuPAPHDLfpsXo\n1M" +
                "xoZfEbfOn87KgUh7XmsyeCne2jW2yYubaNu3uj9fLKSphLVvaB+LF2NXjvTxfgKaSG5Cc08R77\nBQ==\ni91B" +
                "kxHstgw=\nP11EdOiVkCuWOpJq9N6y3A==\n");

        // Stored on the activity rather than in this dialog, so the purchase callbacks and
        // onDestroy all reach the same helper instance.
        activity.syncHelper = new BillingHelper(getContext(), base64EncodedPublicKey);

        activity.syncHelper.enableDebugLogging(true, "IABDEBUG");

        // Setup answers through a callback; whatever its outcome, loadProducts runs afterwards and
        // decides whether the dialog can go on.
        activity.syncHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if(result.isSuccess()) {
                    billingReady = true;
                }
                // The products load only now that setup has answered.
                loadProducts();
            }
        });

        Dialog dialog = getDialog();

        // With both flags off, only the explicit dismiss() calls in this class close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Runs once the window is visible: it widens the dialog to the full screen width and
        // closes it at once if the device has gone offline.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if(!isNetworkAvailable()) {
                    dismiss();
                }
            }
        });


        // The spinner gets its items only from ProductLoadTask.onPostExecute.
        amountSpinner = view.findViewById(R.id.don_spinner_amounts);
        backButton = view.findViewById(R.id.don_bt_back);
        donateButton = view.findViewById(R.id.don_bt_donate);

        ((TextView) view.findViewById(R.id.don_tv_title)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView) view.findViewById(R.id.don_tv_amount)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView) view.findViewById(R.id.don_tv_donate_via)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView) view.findViewById(R.id.don_tv_content)).setTypeface(WorkActivity.bodyTypeface);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });



        // Opens a blocking progress dialog, then starts the purchase for the product whose price
        // is selected and handles the outcome in nested callbacks.
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An earlier instance in activity.loadingDialog goes through dismiss() before the field
                // is replaced.
                if(activity.loadingDialog!=null) {
                    activity.loadingDialog.dismiss();
                }

                activity.loadingDialog = new com.g.a.ProgressDialog(getDialog().getContext());
                activity.loadingDialog.setCancelable(false);
                activity.loadingDialog.setIcon(R.drawable.ic_info_outline_white_24dp);
                activity.loadingDialog.setColor(getResources().getColor(R.color.av_color_bg1));
                activity.loadingDialog.setTitle("Please wait");
                activity.loadingDialog.setMessage("Transaction in progress ...");
                activity.loadingDialog.show();

                // Spinner index 0 maps to the first skuList entry, index 1 to the second and so
                // on, because both lists are filled in the same order.
                final String selectedSku = skuList.get(amountSpinner.getSelectedIndex());

                // Reference value for the purchase payload; a slice of it is sent with the purchase
                final String key = "yZYJhJMlV3b6G48NiNsgfNwNEm3I0Nr+YXVcP84gg4c7" +
                        "QNuHkcmW0dNsLvorHGhDaO2gpSCJnsSo\nHijZ8dwOmk/MeSVEkHebyeisuh0PIwLXGrr14zUyUyUzHcx8" +
                        "iQ1+ipds2LEchNmou/ANoGd17ffL\noFCWJhElRPjPKSN+L3IgiDyhqqX5GnWAfm0zGL9e8J+b7ikpYEbTRZ" +
                        "DJ9JIfLDZjfsrct2wr+rHD\nZQw/th9v2CmbggXTk7s5nW5ibVseAI9aGl1J/By1dHQL63UXObQ+u5Xa7cPq" +
                        "vJRRP0/R/KS1KBkN\n8X5uZtmBJdMgpNbLZnlMlsn/rY9bNXlhzUvB2P4CQBHchOErdxyX+yVskqVMXc3rtxbT3E5" +
                        "qxbTG\nN7wNG72kf5DDFN1YfNmVRPeBouSgv5gnJb9YgILH4AQ1j/Zb6sRns+H1ZqNx7rOBuPAPHDLfpsXo\n1M" +
                        "xoZfEbfOn87KgUh7XmsyeCne2jW2yYubaNu3uj9fLKSphLVvaB+LF2NXjvTxfgKaSG5Cc08R77\nBQ==\ni91B" +
                        "kxHstgw=\nP11EdOiVkCuWOpJq9N6y3A==\n";
                // The payload is the 47 characters from index 10 up to, but not including, index
                // 57 of the string above; the same value is sent with the purchase and compared
                // against the purchase that comes back.
                final String payload = key.substring(10, 57);

                activity.syncHelper.launchPurchaseFlow(activity, selectedSku, 1101,
                        new BillingHelper.PurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(BillingResult result, Purchase purchase) {

                        // The progress dialog closes first, whatever the outcome.
                        activity.loadingDialog.dismiss();

                        // With no helper left on the activity, the callback stops before showing
                        // or consuming anything.
                        if(activity.syncHelper == null) return;
                        // A failed purchase comes without a purchase, so the result is read first; a
                        // purchase counts only with the payload it was sent with.
                        if(result.isFailure() || purchase.getDeveloperPayload().contentEquals(payload)) {

                            if(result.isFailure()) {
                                com.g.a.NoticeDialog alert = new com.g.a.NoticeDialog(backButton.getContext());
                                alert.setTitle("Sorry");
                                alert.setMessage("Transaction Failed ...");
                                alert.setIcon(R.drawable.ic_error_outline_white_24dp);
                                alert.setColor(getResources().getColor(android.R.color.holo_red_dark));
                                alert.show();

                            } else if(purchase.getSku().contentEquals(selectedSku)
                                    && purchase.getDeveloperPayload().contentEquals(payload)) {
                                // The thank-you notice is built inside the consume callback, so it
                                // appears only after the consume step has reported back.
                                activity.syncHelper.consumeAsync(purchase,
                                        new BillingHelper.ConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, BillingResult result) {

                                        com.g.a.NoticeDialog alert = new com.g.a.NoticeDialog(backButton.getContext());
                                        alert.setTitle("Transaction Successful");
                                        alert.setMessage("Thank you for your generosity!");
                                        alert.setIcon(R.drawable.ic_info_outline_white_24dp);
                                        alert.setColor(getResources().getColor(R.color.av_green_bg));
                                        alert.show();
                                    }
                                });
                            }
                        }
                    }
                }, payload);
            }
        });

    }

    /**
     * Runs once billing setup has finished, so billingReady holds the setup's result.
     */
    private void loadProducts() {

        // Either a failed setup or a lost connection ends here, with an alert whose Ok button also
        // closes this dialog.
        if(!billingReady || !isNetworkAvailable()) {

            com.g.a.StandardDialog alert = new com.g.a.StandardDialog(backButton.getContext());
            alert.setTitle("Sorry");
            alert.setMessage("This feature is not available on your device at this moment.");
            alert.setIcon(R.drawable.ic_error_outline_white_24dp);
            alert.setColor(getResources().getColor(android.R.color.holo_red_dark));
            alert.setCancelable(false);
            alert.setPositiveButton("Ok", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            alert.show();
        } else {
            // The inventory query runs on the AsyncTask worker thread, and the prices reach the
            // spinner back on the main thread in onPostExecute.
            new ProductLoadTask().execute();
        }

    }


    @Override
    public void onDestroy() {

        // The helper is stored on the activity, so it is disposed when this dialog reaches onDestroy();
        // the null check skips the call when no helper exists.
        if(activity.syncHelper != null) activity.syncHelper.dispose();

        super.onDestroy();
    }

    /**
     * Inner class, so it reaches skuList, the spinner and the activity directly; onPreExecute
     * shows a progress dialog, doInBackground queries the four products, and onPostExecute fills
     * the spinner or shows an error and then closes the progress dialog.
     */
    class ProductLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null when the query throws, and failed records that case.
         */
        Inventory inventory;
        boolean failed = false;

        @Override
        protected Void doInBackground(Void... aVoid) {

            // Clearing first keeps a repeated run from adding the four products twice.
            skuList.clear();
            skuList.add("com.garterio.impulse.d58");
            skuList.add("com.garterio.impulse.d100");
            skuList.add("com.garterio.impulse.d500");
            skuList.add("com.garterio.impulse.d1000");

            try {
                inventory = activity.syncHelper.queryInventory(true, skuList);

            } catch(Exception e) {
                // Any exception from the query, of any kind, turns into the error alert in
                // onPostExecute.
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            ArrayList<String> dataset = new ArrayList<>();

            // failed is tested first, so the short-circuit never calls hasDetails on a null
            // inventory; if any one of the four products lacks details, the error is shown.
            if(failed
                    || !inventory.hasDetails("com.garterio.impulse.d58")
                    || !inventory.hasDetails("com.garterio.impulse.d100")
                    || !inventory.hasDetails("com.garterio.impulse.d500")
                    || !inventory.hasDetails("com.garterio.impulse.d1000")) {

                com.g.a.StandardDialog alert = new com.g.a.StandardDialog(backButton.getContext());
                alert.setTitle("Sorry");
                alert.setMessage("Unable to fetch details from the server.");
                alert.setIcon(R.drawable.ic_error_outline_white_24dp);
                alert.setColor(getResources().getColor(android.R.color.holo_red_dark));
                alert.setCancelable(false);
                alert.setPositiveButton("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
                alert.show();
            } else {

                // Added in the same order as skuList, so dataset index i holds the price of
                // skuList entry i.
                dataset.add(inventory.getSkuDetails("com.garterio.impulse.d58").getPrice());
                dataset.add(inventory.getSkuDetails("com.garterio.impulse.d100").getPrice());
                dataset.add(inventory.getSkuDetails("com.garterio.impulse.d500").getPrice());
                dataset.add(inventory.getSkuDetails("com.garterio.impulse.d1000").getPrice());
                amountSpinner.setItems(dataset);
                // Selects the first price, so a donate press has a valid index from the start.
                amountSpinner.setSelectedIndex(0);
            }

            // Runs after both branches and closes the progress dialog opened in onPreExecute.
            activity.loadingDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {

            // This replaces the field without calling dismiss() on any earlier instance.
            activity.loadingDialog = new com.g.a.ProgressDialog(getDialog().getContext());
            activity.loadingDialog.setIcon(R.drawable.ic_info_outline_white_24dp);
            activity.loadingDialog.setColor(getResources().getColor(R.color.av_color_bg1));
            activity.loadingDialog.setTitle("Fetching details");
            activity.loadingDialog.setMessage("Please wait ...");
            activity.loadingDialog.setCancelable(false);
            activity.loadingDialog.show();
        }
    }
}
