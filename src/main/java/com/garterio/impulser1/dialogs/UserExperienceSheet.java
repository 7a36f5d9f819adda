/*
 * Bottom sheet for two usage-reporting preferences, a main switch and a media switch, plus a
 * button that sends a report on demand. setupDialog reads the last session start and both stored
 * flags from a UsageDatabase and shows them. It then wires listeners that write each change back
 * and keep the media switch, its row and the send button enabled only while the main switch is on.
 * Turning the main switch on, or pressing send, runs a FeedbackReporter with the hosting
 * WorkActivity; when onCreate could not get that activity, the button is hidden and switching on
 * sends nothing. The sheet opens fully expanded and dismisses itself when collapsed or hidden.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garterio.impulser1.FeedbackReporter;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.UsageDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UserExperienceSheet extends BottomSheetDialogFragment
{
    TextView titleView, contentView, mainTitleView,
            mainContentView, mediaTitleView, mediaContentView,lastUpdatedView;
    AppCompatButton sendButton;
    SwitchCompat mainSwitch,mediaSwitch;
    RelativeLayout mainLayout,mediaLayout;
    WorkActivity activity;
    BottomSheetBehavior behavior;

    public static UserExperienceSheet newInstance()
    {
        Bundle bundle = new Bundle();
        UserExperienceSheet userExperienceSheet = new UserExperienceSheet();
        userExperienceSheet.setArguments(bundle);
        return userExperienceSheet;
    }

    BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback()
    {
        @Override
        public void onStateChanged(View bottomSheet, int newState)
        {
            // Dismiss once the sheet is hidden or collapsed
            if (newState == BottomSheetBehavior.STATE_HIDDEN ||
                    newState ==BottomSheetBehavior.STATE_COLLAPSED)
            {
                UserExperienceSheet.this.dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) { }
    };

    @Override
    public void setupDialog(Dialog dialog, int style)
    {
        super.setupDialog(dialog,style);

        View contentView = View.inflate(getContext(), R.layout.bottomsheet_user_experience, null);

        this.titleView = contentView.findViewById(R.id.ux_tv_title);
        this.contentView = contentView.findViewById(R.id.ux_tv_content);
        this.mainTitleView = contentView.findViewById(R.id.ux_tv_main_title);
        this.mainContentView = contentView.findViewById(R.id.ux_tv_main_content);
        this.mediaTitleView = contentView.findViewById(R.id.ux_tv_media_title);
        this.mediaContentView = contentView.findViewById(R.id.ux_tv_media_content);
        this.lastUpdatedView = contentView.findViewById(R.id.ux_tv_lupd);
        this.sendButton = contentView.findViewById(R.id.ux_bt_send);
        this.mainSwitch = contentView.findViewById(R.id.ux_sw_main);
        this.mediaSwitch = contentView.findViewById(R.id.ux_sw_media);
        this.mainLayout = contentView.findViewById(R.id.ux_rl_main);
        this.mediaLayout = contentView.findViewById(R.id.ux_rl_media);
        
        this.sendButton.setTypeface(WorkActivity.bodyTypeface);
        this.titleView.setTypeface(WorkActivity.bodyTypeface);
        this.lastUpdatedView.setTypeface(WorkActivity.bodyTypeface);
        this.contentView.setTypeface(WorkActivity.bodyTypeface);
        this.mediaTitleView.setTypeface(WorkActivity.bodyTypeface);
        this.mediaContentView.setTypeface(WorkActivity.bodyTypeface);
        this.mainTitleView.setTypeface(WorkActivity.bodyTypeface);
        this.mainContentView.setTypeface(WorkActivity.bodyTypeface);

        // One database instance is shared by every listener below.
        final UsageDatabase usageDatabase = new UsageDatabase(getContext());

        // Any value of -1 or below means no session start has been recorded, shown as "Never".
        long timestamp = usageDatabase.getSessionStart();
        if(timestamp > -1)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            // Formatted as day/month/four-digit year, then 24-hour time with seconds, using the
            // default time zone.
            lastUpdatedView.setText("Last : " + new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss").format(calendar.getTime()));
        }
        else lastUpdatedView.setText("Last : Never");

        // Stored state is loaded before the change listeners are attached, so these setChecked
        // calls neither write back nor send a report.
        mainSwitch.setChecked(usageDatabase.getMainStatus());
        mediaSwitch.setChecked(usageDatabase.getMediaStatus());
        // The media switch, its row and the send button start enabled only if the main switch is
        // stored as on.
        mediaSwitch.setEnabled(mainSwitch.isChecked());
        mediaLayout.setEnabled(mainSwitch.isChecked());
        sendButton.setEnabled(mainSwitch.isChecked());
        // A null activity means onCreate could not get a WorkActivity; reporting needs one, so the
        // button is hidden.
        if(activity == null) sendButton.setVisibility(View.GONE);

        // Tapping a whole row toggles its switch, and that fires the switch's change listener
        // below.
        mediaLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mediaSwitch.setChecked(!mediaSwitch.isChecked());
            }
        });
        mainLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mainSwitch.setChecked(!mainSwitch.isChecked());
            }
        });
        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Stores the new value, then enables or disables the dependent controls; turning
                // the main switch off leaves the stored media flag as it was.
                usageDatabase.setMainStatus(isChecked);
                mediaLayout.setEnabled(isChecked);
                mediaSwitch.setEnabled(isChecked);
                sendButton.setEnabled(isChecked);

                // A report is sent only when switching on, and only if an activity is present.
                if(isChecked && activity != null) new FeedbackReporter(getContext(),activity).sendReport(false);
            }
        });
        mediaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                usageDatabase.setMediaStatus(isChecked);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Snackbar snackbar = Snackbar.make(sendButton,
                        "Sending in background ...", Snackbar.LENGTH_SHORT);
                // The activity is non-null here, because the button is hidden when it is null.
                snackbar.getView().setBackgroundColor(activity.getThemeColor());
                snackbar.show();

                // Same report call that turning on the main switch makes.
                new FeedbackReporter(getContext(),activity).sendReport(false);
            }
        });
        dialog.setContentView(contentView);

        // Looked up after setContentView, once the content has a parent container.
        behavior = BottomSheetBehavior.from((View) contentView.getParent());
        if (behavior != null)
        {
            behavior.setBottomSheetCallback(behaviorCallback);
            behavior.setPeekHeight(0);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public void showUserExperience(FragmentManager manager)
    {
        show(manager,"UserExperience");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any failure to get or cast the activity is swallowed, leaving it null; setupDialog
        // checks for that.
        try{activity = (WorkActivity) getActivity();}
        catch (Exception e){}
    }
}
