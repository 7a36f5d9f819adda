/*
 * Bottom sheet that shows a newer app version and its change notes, with a button that opens the
 * app's Google Play page. newInstance gives it an empty argument bundle. setUpdateInfo writes the
 * version and changes into that bundle, and onCreate rebuilds the VersionInfo from those
 * arguments, so the text survives the fragment being recreated. setupDialog builds the view from
 * that info, opens the sheet fully expanded with zero peek height, and dismisses it once it is
 * collapsed or hidden.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;

public class UpdateSheet extends BottomSheetDialogFragment
{
    com.robohorse.gpversionchecker.VersionInfo updateInfo;
    TextView statusView;
    AppCompatButton updateButton;
    WorkActivity activity;
    BottomSheetBehavior behavior;

    public static UpdateSheet newInstance()
    {
        // The empty bundle gives setUpdateInfo arguments to write into; without it, getArguments()
        // would return null.
        Bundle bundle = new Bundle();
        UpdateSheet updateSheet = new UpdateSheet();
        updateSheet.setArguments(bundle);
        return updateSheet;
    }

    public UpdateSheet setUpdateInfo(com.robohorse.gpversionchecker.VersionInfo updateInfo)
    {
        this.updateInfo = updateInfo;
        // onCreate reads these arguments back, not the field, so the values must go here.
        getArguments().putString("version", updateInfo.getNewVersion());
        getArguments().putString("changes", updateInfo.getChanges());
        return this;
    }

    /**
     * With a peek height of 0 a collapsed sheet shows nothing, so both collapsed and hidden count
     * as closed.
     */
    BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback()
    {
        @Override
        public void onStateChanged(View bottomSheet, int newState)
        {
            // Dismiss once the sheet is hidden or collapsed
            if (newState == BottomSheetBehavior.STATE_HIDDEN ||
                    newState ==BottomSheetBehavior.STATE_COLLAPSED)
            {
                UpdateSheet.this.dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) { }
    };

    @Override
    public void setupDialog(Dialog dialog, int style)
    {
        super.setupDialog(dialog,style);

        View contentView = View.inflate(getContext(), R.layout.bottomsheet_update, null);

        this.statusView = contentView.findViewById(R.id.upd_tv_status);
        this.updateButton = contentView.findViewById(R.id.upd_bt_update);
        ((TextView)contentView.findViewById(R.id.upd_tv_title)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView)contentView.findViewById(R.id.upd_tv_content)).setTypeface(WorkActivity.bodyTypeface);
        statusView.setTypeface(WorkActivity.bodyTypeface);
        updateButton.setTypeface(WorkActivity.bodyTypeface);

        // Builds a blank line, the version line, a "Changes" heading and another blank line,
        // followed by the change notes.
        statusView.setText("\nNew Version : "+updateInfo.getNewVersion()+"\n"+"Changes\n\n"+updateInfo.getChanges());

        updateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The store URL is the gpvch_google_play_url string with this app's package name
                // appended.
                final String appPackageName = activity.getApplicationContext().getPackageName();
                final String googlePlayUrl = activity.getApplicationContext()
                        .getString(R.string.gpvch_google_play_url) + appPackageName;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
        dialog.setContentView(contentView);

        // The behavior belongs to the sheet container, which becomes the content view's parent
        // only after setContentView, so this has to come after it.
        behavior = BottomSheetBehavior.from((View) contentView.getParent());
        if (behavior != null)
        {
            behavior.setBottomSheetCallback(behaviorCallback);
            // A zero peek height and the expanded state open the sheet at full height; dragging it
            // down then reaches the collapsed state that dismisses it.
            behavior.setPeekHeight(0);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public void showUpdateSheet(FragmentManager manager)
    {
        show(manager,"UpdateBottomSheet");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = (WorkActivity) getActivity();
        // Rebuilt from the arguments on every create, replacing the field; if setUpdateInfo never
        // ran, both strings are null.
        updateInfo = new com.robohorse.gpversionchecker.VersionInfo(getArguments().getString("version"),
                getArguments().getString("changes"));
    }
}
