/*
 * Builds the whole sheet in setupDialog: it applies the body font to the labels, loads three
 * stored flags from a new AppDatabase, and wires the switches and rows before setting the view as
 * the dialog content. bindSwitch and onRow are the two wiring helpers. Each switch's listener
 * writes its flag back to the database, so a change is stored as soon as it is made, with no
 * separate save step. The sheet opens fully expanded with no peek height and dismisses itself once
 * dragged down to collapsed or hidden.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;

/**
 * The settings sheet of the app menu: the switches AppDatabase stores (visualizer, resume after an
 * interruption, start on headset) and rows that open the other settings screens (theme, album-art
 * grid, sound effects, sleep timer, album-art grabber, usage reports, permissions, donation). A row
 * closes this sheet after opening its screen.
 */
public class SettingsSheet extends BottomSheetDialogFragment {

    WorkActivity activity;
    SwitchCompat visualizerSwitch, pauseSwitch, headsetSwitch;

    public static SettingsSheet newInstance() {
        SettingsSheet fragment = new SettingsSheet();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void showSettingsSheet(FragmentManager manager) {
        show(manager, "SettingsSheet");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (WorkActivity) getActivity();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bottomsheet_settings, null);
        // Every label that receives the body font; a label left out of this array keeps the font
        // set in the layout.
        int[] texts = {R.id.ss_tv_title, R.id.ss_tv_vis_title, R.id.ss_tv_vis_content, R.id.ss_tv_pause_title,
                R.id.ss_tv_pause_content, R.id.ss_tv_headset_title, R.id.ss_tv_headset_content, R.id.ss_tv_themes,
                R.id.ss_tv_grid, R.id.ss_tv_fx, R.id.ss_tv_timer, R.id.ss_tv_grabber, R.id.ss_tv_ux,
                R.id.ss_tv_perms, R.id.ss_tv_donate};
        for (int id : texts)
            ((TextView) view.findViewById(id)).setTypeface(WorkActivity.bodyTypeface);

        // One database object, shared through this final local by the three switch listeners
        // below.
        final AppDatabase database = new AppDatabase(getContext());
        // bindSwitch sets the stored value before any listener is attached, so loading a value
        // does not write it back.
        visualizerSwitch = bindSwitch(view, R.id.ss_rl_vis, R.id.ss_sw_vis, database.isVisEnabled());
        pauseSwitch = bindSwitch(view, R.id.ss_rl_pause, R.id.ss_sw_pause, database.isPlaybackEnabled());
        headsetSwitch = bindSwitch(view, R.id.ss_rl_headset, R.id.ss_sw_headset, database.isStartOnHeadset());
        visualizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                database.setVisEnabled(isChecked);
            }
        });
        pauseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                database.setPlaybackEnabled(isChecked);
            }
        });
        headsetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                database.setStartOnHeadset(isChecked);
            }
        });

        // Taken from the activity captured in onCreate, which runs before setupDialog in the
        // fragment lifecycle.
        final FragmentManager fm = activity.getSupportFragmentManager();
        onRow(view, R.id.ss_tv_themes, new Runnable() {
            public void run() { ThemesBottomSheet.newInstance().showSheet(fm); }
        });
        onRow(view, R.id.ss_tv_grid, new Runnable() {
            public void run() { AlbumGridBottomSheet.newInstance().showSheet(fm); }
        });
        onRow(view, R.id.ss_tv_fx, new Runnable() {
            public void run() { activity.openSoundFx(); }
        });
        onRow(view, R.id.ss_tv_timer, new Runnable() {
            public void run() { activity.openSleepTimer(); }
        });
        onRow(view, R.id.ss_tv_grabber, new Runnable() {
            public void run() { AlbumArtGrabberDialog.newInstance().show(fm); }
        });
        onRow(view, R.id.ss_tv_ux, new Runnable() {
            public void run() { UserExperienceSheet.newInstance().showUserExperience(fm); }
        });
        onRow(view, R.id.ss_tv_perms, new Runnable() {
            public void run() { PermissionsExplainedDialog.newInstance().showExplained(fm); }
        });
        onRow(view, R.id.ss_tv_donate, new Runnable() {
            public void run() { DonateDialog.newInstance().show(fm, "Donate"); }
        });

        // The content view must be set before BottomSheetBehavior.from, which reads the parent
        // that setContentView gives the view.
        dialog.setContentView(view);
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
        // With a zero peek height, the collapsed state shows nothing, so the callback below treats
        // collapsing as closing.
        behavior.setPeekHeight(0);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Dragging the sheet down ends the dialog instead of leaving an empty collapsed or
                // hidden sheet on screen.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN)
                    dismiss();
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    /** Shows the stored value; tapping the row flips the switch, whose listener stores it. */
    private SwitchCompat bindSwitch(View view, int rowId, int switchId, boolean value) {
        final SwitchCompat toggle = view.findViewById(switchId);
        toggle.setChecked(value);
        view.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the checked state from code still fires the switch's change listener,
                // and that is how a row tap reaches the database.
                toggle.setChecked(!toggle.isChecked());
            }
        });
        return toggle;
    }

    private void onRow(View view, int rowId, final Runnable open) {
        view.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's screen is requested first, and then this sheet is dismissed, whichever
                // screen the row opens.
                open.run();
                dismiss();
            }
        });
    }
}
