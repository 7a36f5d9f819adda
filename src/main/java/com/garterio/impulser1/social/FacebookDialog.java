/*
 * Shows a title-less dialog with Back and Share buttons. onViewCreated applies the body typeface,
 * wires both buttons and widens the window once it is shown. Share builds a plain-text send
 * intent, starts it through a chooser, and then closes the dialog.
 */
package com.garterio.impulser1.social;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;

/**
 * The app menu's social entry: Share hands a post about the app (its name and store page) to the
 * apps that share text, Facebook among them, through the system's chooser. No sign-in of its own.
 */
public class FacebookDialog extends DialogFragment {

    public static FacebookDialog newInstance() {
        FacebookDialog fragment = new FacebookDialog();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void showDialog(FragmentManager manager) {
        show(manager, "FacebookDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before content is added, which is why this comes
        // ahead of the inflate.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_facebook, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All four ids are cast to TextView, so the two buttons must be TextView subclasses.
        int[] texts = {R.id.fb_tv_title, R.id.fb_tv_content, R.id.fb_bt_back, R.id.fb_bt_share};
        for (int id : texts)
            ((TextView) view.findViewById(id)).setTypeface(WorkActivity.bodyTypeface);
        view.findViewById(R.id.fb_bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.fb_bt_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package name is appended directly to the URL string, with no separator added
                // here.
                Intent post = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " "
                                + getString(R.string.gpvch_google_play_url) + getContext().getPackageName());
                // The chooser lists every app that accepts plain text, and the dialog closes right
                // after it opens.
                startActivity(Intent.createChooser(post, "Share on Facebook"));
                dismiss();
            }
        });
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Width is set to the full screen once the dialog is shown; height follows the
                // content.
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
    }
}
