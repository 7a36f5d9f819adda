/*
 * Shows a menu dialog with no title bar and routes each tapped row to another dialog or sheet.
 * onCreate() caches the host as a WorkActivity, onCreateView() removes the title and inflates the
 * layout, and onViewCreated() applies the shared body typeface and attaches one click listener per
 * row. Every listener reaches the next screen through the cached activity's support fragment
 * manager, and the web row checks activity.isNetworkAvailable() first. A show listener shrinks the
 * window to its content once the dialog appears.
 */
package com.garterio.impulser1.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.social.FacebookDialog;

/**
 * Menu dialog with four entries. Each entry opens another dialog or sheet through the hosting
 * WorkActivity's fragment manager and then calls dismiss(). The web entry calls dismiss() only when a network
 * is available.
 */
public class AppsDialog extends DialogFragment
{
    /**
     * Holds getActivity() cast to WorkActivity, so hosting this fragment in any other activity
     * type throws ClassCastException in onCreate().
     */
    private WorkActivity           activity;

    /**
     * The arguments are an empty Bundle, and no values are passed in through it.
     */
    public static AppsDialog newInstance()
    {
        Bundle         args   =new Bundle();
        AppsDialog     fragment     = new AppsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The title feature is removed before DialogFragment installs the inflated view as the
        // dialog's content, since a window feature can only be requested before content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_apps, container);
    }

    public void showDialog(FragmentManager fm)
    {

        // The tag "AppsFragment" identifies this instance within fm, for example for
        // findFragmentByTag().
        this.show(fm, "AppsFragment");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout facebook = view.findViewById(R.id.rl_fb);
        RelativeLayout settings = view.findViewById(R.id.rl_set);
        RelativeLayout web = view.findViewById(R.id.rl_web);
        RelativeLayout search = view.findViewById(R.id.rl_sh);
        TextView titleText = view.findViewById(R.id.tv_title);
        TextView searchText = view.findViewById(R.id.tv_1);
        TextView settingsText = view.findViewById(R.id.tv_2);
        TextView webText = view.findViewById(R.id.tv_3);
        TextView facebookText = view.findViewById(R.id.tv_4);
        // All five labels share WorkActivity.bodyTypeface, a static field read directly from the
        // class.
        titleText.setTypeface(WorkActivity.bodyTypeface);
        searchText.setTypeface(WorkActivity.bodyTypeface);
        settingsText.setTypeface(WorkActivity.bodyTypeface);
        webText.setTypeface(WorkActivity.bodyTypeface);
        facebookText.setTypeface(WorkActivity.bodyTypeface);

     search.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // activity is only assigned in onCreate(), so these listeners depend on onCreate() having run before
            // any click.
            SearchDialog.newInstance().showDialog(activity.getSupportFragmentManager());
             // dismiss() runs after show() has been called for the next screen, so the new dialog
             // is already committed to the fragment manager when this one closes.
             dismiss();
         }
     });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsSheet.newInstance().showSettingsSheet(activity.getSupportFragmentManager());
                dismiss();
            }
        });
        web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // When there is no network, dismiss() is not called and the dialog stays open. The
                // message is anchored to WorkActivity.viewPager, not to this dialog's view.
                if(activity.isNetworkAvailable())
                {
                    TopPlayingNetworkSheet.newInstance().showSheet(activity.getSupportFragmentManager());
                    dismiss();
                }else {
                    Snackbar snackbar = Snackbar.make(WorkActivity.viewPager, "This feature requires an active internet connection ...",Snackbar.LENGTH_SHORT);
                    // The snackbar background takes the activity's theme color from
                    // getThemeColor().
                    snackbar.getView().setBackgroundColor(activity.getThemeColor());
                    snackbar.show();
                }
            }
        });
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookDialog.newInstance().showDialog(activity.getSupportFragmentManager());
                dismiss();
            }
        });
        // The window is resized each time the dialog is shown. WRAP_CONTENT in both directions
        // makes it fit the inflated rows instead of the default dialog width.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onCreate() runs before onCreateView() and onViewCreated() in the fragment lifecycle, so
        // the listeners built there see a non-null activity.
        activity = ((WorkActivity) getActivity());
    }
}
