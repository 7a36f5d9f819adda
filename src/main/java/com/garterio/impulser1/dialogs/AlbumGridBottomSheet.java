/*
 * Lets the user turn an album-art grid in WorkActivity on or off and set its size, with the on
 * flag, rows and columns stored through AppDatabase. setupDialog loads the stored values into a
 * switch and two number pickers and wires their listeners. The switch saves the flag at once and
 * then creates or destroys the grid. The save button writes rows and columns and rebuilds the
 * grid. If the grid is switched on while the database reports igrid mode, the user is first asked
 * whether to clear cached art; ClearCacheTask deletes it off the main thread and then creates the
 * grid. The sheet opens fully expanded and dismisses itself when collapsed or hidden.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.g.a.ProgressDialog;
import com.g.a.StandardDialog;

import java.io.File;

public class AlbumGridBottomSheet extends BottomSheetDialogFragment {

    /**
     * Host activity, cast in setupDialog; the listeners and ClearCacheTask call its grid and theme
     * methods, so a host that is not a WorkActivity fails that cast.
     */
    private WorkActivity activity;
    /**
     * Fragment tag passed to show by showSheet.
     */
    public static String TAG = "AlbumGridBottomSheet";

    AppCompatButton saveButton;
    NumberPicker rowPicker, colPicker;
    SwitchCompat gridSwitch;
    RelativeLayout toggleRow;

    /**
     * Set only when the sheet container's layout params carry a BottomSheetBehavior; otherwise it
     * stays null and no callback or state is applied.
     */
    BottomSheetBehavior behavior;

    /**
     * The argument bundle is empty and is not read back anywhere in this class.
     */
    public static AlbumGridBottomSheet newInstance() {
        Bundle args = new Bundle();
        AlbumGridBottomSheet fragment = new AlbumGridBottomSheet();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The whole UI is built here rather than in onCreateView. The view becomes the dialog content
     * only after every listener is wired, and the behavior lookup must follow setContentView,
     * because the container it reads exists only then.
     */
    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        final View view = View.inflate(getContext(),
                R.layout.bottomsheet_albumgrid, null);
        activity = (WorkActivity) getActivity();

        toggleRow = view.findViewById(R.id.set_rl_igrid);
        gridSwitch = view.findViewById(R.id.set_sw_igrid);
        saveButton = view.findViewById(R.id.set_bt_grid_set);
        colPicker = view.findViewById(R.id.set_np_cols);
        rowPicker = view.findViewById(R.id.set_np_rows);
        ((TextView)view.findViewById(R.id.set_tv_ig_rows)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView)view.findViewById(R.id.set_tv_ig_cols)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView)view.findViewById(R.id.set_tv_imagegrid_title)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView)view.findViewById(R.id.set_tv_imagegrid_content)).setTypeface(WorkActivity.bodyTypeface);
        saveButton.setTypeface(WorkActivity.bodyTypeface);

        // This single database instance is captured by the switch and save listeners below.
        final AppDatabase database = new AppDatabase(getContext());

        // The stored state is restored before the switch listener is attached, so this call
        // neither writes the flag back nor creates or destroys the grid.
        gridSwitch.setChecked(database.isIgridEnabled());

        // The pickers and the save button are usable only while the grid is on; the switch
        // listener keeps them in step after this.
        saveButton.setEnabled(database.isIgridEnabled());
        colPicker.setEnabled(database.isIgridEnabled());
        rowPicker.setEnabled(database.isIgridEnabled());

        // Both pickers accept 1 to 20; NumberPicker pins a stored value outside that range to the
        // nearest bound, so a stored 25 shows as 20.
        rowPicker.setMinValue(1);
        rowPicker.setMaxValue(20);
        colPicker.setMinValue(1);
        colPicker.setMaxValue(20);
        // need to show current rows/cols
        rowPicker.setValue(database.getIgridRows());
        colPicker.setValue(database.getIgridCols());

        // A tap anywhere on the row flips the switch, which then runs the switch listener exactly
        // as a direct toggle would.
        toggleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridSwitch.setChecked(!gridSwitch.isChecked());
            }
        });
        gridSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The flag is saved before any dialog is shown, so it persists whichever button
                // the user later picks and without pressing save.
                database.setIgridEnabled(isChecked);

                saveButton.setEnabled(isChecked);
                colPicker.setEnabled(isChecked);
                rowPicker.setEnabled(isChecked);

                if (isChecked) {
                    // In igrid mode the user picks between clearing cached art first or reusing
                    // it; both buttons end in createArtGrid, the clear one only after
                    // ClearCacheTask finishes.
                    if (database.isIgridMode()) {
                        StandardDialog dialog = new StandardDialog(saveButton.getContext());

                        dialog.setColor(activity.getThemeColor());
                        dialog.setIcon(R.drawable.ic_polymer_white_24dp);

                        dialog.setMessage("Clear cache and download new art?");
                        dialog.setCancelable(false);

                        dialog.setPositiveButton("Clear", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new ClearCacheTask().execute();
                            }
                        });
                        dialog.setNegativeButton("No", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.createArtGrid();
                            }
                        });

                        dialog.show();
                    }
                    else activity.createArtGrid();
                }
                else {
                    activity.destroyArtGrid();
                }

            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the size is written here, since the switch already saved the flag. The grid
                // is destroyed and then created so that it is rebuilt with the new rows and
                // columns.
                database.setIgridRows(rowPicker.getValue());
                database.setIgridCols(colPicker.getValue());

                activity.destroyArtGrid();
                activity.createArtGrid();
            }
        });

        dialog.setContentView(view);

        // The container that holds the inflated view is its parent, which setContentView creates;
        // that parent's CoordinatorLayout params carry the sheet behavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            this.behavior = (BottomSheetBehavior) behavior;
            this.behavior.setBottomSheetCallback(bottomSheetCallback);
            // With a peek height of 0 and the expanded state, the sheet opens at full height. Any
            // drag down to collapsed or hidden reaches the callback, which dismisses the sheet.
            this.behavior.setPeekHeight(0);
            this.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    // closes the sheet once it is collapsed or swiped away
    BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if ((newState == BottomSheetBehavior.STATE_COLLAPSED) || (newState == BottomSheetBehavior.STATE_HIDDEN))
                AlbumGridBottomSheet.this.dismiss();
        }
    };

    /**
     * Shows the sheet under TAG through the given fragment manager.
     */
    public void showSheet(FragmentManager fm) {
        show(fm, TAG);
    }


    /**
     * Deletes the cached art files off the main thread behind a non-cancelable progress dialog,
     * then builds the grid once the deletion is done.
     */
    private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(saveButton.getContext());

            progressDialog.setColor(activity.getThemeColor());
            progressDialog.setCancelable(false);
            progressDialog.setIcon(R.drawable.ic_polymer_white_24dp);
            progressDialog.setTitle("WIP");
            progressDialog.setMessage("Clearing cache ...");

            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            File appDirectory = new File(Environment.getExternalStorageDirectory(), "Impulse");
            // Both directories are created when missing, so listFiles normally lists a real
            // directory; it still returns null if the path is not a directory or cannot be read,
            // which the check below covers.
            if (!appDirectory.exists()) appDirectory.mkdirs();
            File artDirectory = new File(appDirectory, "tart");
            if (!artDirectory.exists()) artDirectory.mkdirs();

            File[] cacheFiles = artDirectory.listFiles();

            if (cacheFiles != null) {
                // Only entries directly inside the art directory are deleted; File.delete removes
                // no non-empty subdirectory, and its false result is not checked.
                for (File file : cacheFiles)
                    file.delete();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground returns, so it can dismiss the dialog
            // and touch the activity's views.
            progressDialog.dismiss();
            activity.createArtGrid();
        }
    }


}
