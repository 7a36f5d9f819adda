/*
 * Presents an update offer as a fully expanded bottom sheet that shows release notes and a button
 * that starts a download through the host WorkActivity. Callers create it with newInstance(),
 * which supplies an empty arguments Bundle, then call setReleaseNotes() and setDownloadUrl()
 * before showDialog(). The setters write into that Bundle, and onCreate() reads both values back,
 * so they survive the fragment being recreated. setupDialog() builds the view from those fields,
 * and bottomSheetCallback closes the sheet when it is dragged down.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;

public class BoxUpdateDialog extends BottomSheetDialogFragment {

    BottomSheetBehavior behavior;
    TextView statusText;
    AppCompatButton updateButton;
    private WorkActivity activity;
    /**
     * Both strings mirror the arguments Bundle, and onCreate() overwrites them from it.
     */
    String releaseNotes;
    String downloadUrl;

    public static BoxUpdateDialog newInstance()
    {
        Bundle         args    = new Bundle();
        BoxUpdateDialog fragment = new BoxUpdateDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns false when there is no active network, not just when it is disconnected.
     */
    public boolean isNetworkAvailable()
    {
        // activity must already be set, so this works only after onCreate() has run.
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo        info    = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Inflated with a null root because setContentView() below places the view into the sheet.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.bottomsheet_box_update, null);
        statusText = contentView.findViewById(R.id.upd_tv_status);
        updateButton = contentView.findViewById(R.id.upd_bt_update);
        ((TextView) contentView.findViewById(R.id.upd_tv_title)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView) contentView.findViewById(R.id.upd_tv_content)).setTypeface(WorkActivity.bodyTypeface);
        statusText.setTypeface(WorkActivity.bodyTypeface);
        updateButton.setTypeface(WorkActivity.bodyTypeface);
        // setupDialog() runs after onCreate(), so releaseNotes has already been restored from the
        // arguments. If none was set, the concatenation prints "null".
        statusText.setText("Release notes : \n"+releaseNotes);
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The updating check comes first so a second tap does not start another download
                // while one is running. Every branch ends in dismiss().
                if (activity.updating) {
                    Snackbar snackbar = Snackbar.make(updateButton, "Download in progress ...", Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(activity.getThemeColor());
                    snackbar.show();
                    dismiss();
                } else if (!isNetworkAvailable()) {
                    Snackbar snackbar = Snackbar.make(updateButton, "Error connecting to the Internet ...", Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(activity.getThemeColor());
                    snackbar.show();
                    dismiss();
                } else {
                    // downloadUpdate() receives downloadUrl as read in onCreate(). This sheet
                    // never sets activity.updating itself.
                    activity.downloadUpdate(downloadUrl);
                    Snackbar snackbar = Snackbar.make(updateButton, "Downloading update ...", Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(activity.getThemeColor());
                    snackbar.show();
                    dismiss();
                }
            }
        });
        dialog.setContentView(contentView);
        // The content view has a parent only after setContentView(), so the behavior is looked up
        // afterwards.
        behavior = BottomSheetBehavior.from((View) contentView.getParent());
        if (behavior != null) {
            behavior.setBottomSheetCallback(bottomSheetCallback);
            // A peek height of 0 together with STATE_EXPANDED opens the sheet fully. A drag down
            // that lands in the collapsed state dismisses it through bottomSheetCallback.
            behavior.setPeekHeight(0);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

    }

    public void showDialog(FragmentManager fm)
    {
        this.show(fm, "BoxUpdate");
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = ((WorkActivity) getActivity());
        // getArguments() is non-null when the fragment came from newInstance(), and a missing key
        // yields null.
        releaseNotes = getArguments().getString("releaseNotes");
        downloadUrl = getArguments().getString("downloadUrl");
    }

    /**
     * Field initializers run during construction, so this callback exists before setupDialog()
     * registers it.
     */
    BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Only collapsed and hidden call dismiss(); every other state is ignored.
            switch (newState) {
                case BottomSheetBehavior.STATE_COLLAPSED:
                case BottomSheetBehavior.STATE_HIDDEN:
                    // This calls dismiss() on the enclosing fragment, so the fragment itself is
                    // removed from its manager.
                    BoxUpdateDialog.this.dismiss();
                    break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
        // Writing into the arguments Bundle keeps the value across recreation. This assumes the
        // fragment came from newInstance(); otherwise getArguments() is null.
        getArguments().putString("releaseNotes", releaseNotes);
    }

    public void setDownloadUrl(String url) {
        this.downloadUrl = url;
        getArguments().putString("downloadUrl", url);
    }
}
