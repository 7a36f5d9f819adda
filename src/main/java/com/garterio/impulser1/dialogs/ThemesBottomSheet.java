/*
 * Lets the user pick the app's accent color, stored through AppDatabase as the style. A
 * LineColorPicker starts at the stored color, and on every change applyColors shows four shades of
 * that color in the swatch views. The style button saves the picked color, has the host activity
 * refresh its queue UI and reapply its theme, and dismisses the sheet. onCreate records the host
 * activity and increments a themes counter in UsageDatabase. The dialog opens expanded with a peek
 * height of zero and dismisses itself when collapsed or hidden.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.database.UsageDatabase;

import uz.shift.colorpicker.LineColorPicker;
import uz.shift.colorpicker.OnColorChangedListener;

public class ThemesBottomSheet extends BottomSheetDialogFragment {

    /**
     * Preview views, filled from the first four entries of the shade array that applyColors picks.
     */
    View swatch1, swatch2, swatch3, swatch4;

    /**
     * Stays null when the host is not a WorkActivity, because the cast in onCreate catches that
     * exception; the save listener checks for null.
     */
    WorkActivity activity;

    LineColorPicker colorPicker;
    AppCompatButton styleButton;

    BottomSheetBehavior behavior;

    public static ThemesBottomSheet newInstance() {
        Bundle args = new Bundle();
        ThemesBottomSheet fragment = new ThemesBottomSheet();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        final View view = LayoutInflater.from(getContext()).inflate(
                R.layout.bottomsheet_themes, null);
        // Captured by the save listener, which writes the picked color through it.
        final AppDatabase database = new AppDatabase(getActivity());
        colorPicker = view.findViewById(R.id.set_color_picker);
        styleButton = view.findViewById(R.id.set_bt_style_set);
        swatch1 = view.findViewById(R.id.set_v_c1);
        swatch2 = view.findViewById(R.id.set_v_c2);
        swatch3 = view.findViewById(R.id.set_v_c3);
        swatch4 = view.findViewById(R.id.set_v_c4);
        ((TextView)view.findViewById(R.id.set_tv_style_content)).setTypeface(WorkActivity.bodyTypeface);
        styleButton.setTypeface(WorkActivity.bodyTypeface);

        // The swatches follow the color the picker reports after being set to the stored style,
        // not the stored value directly.
        colorPicker.setSelectedColor(database.getStyle());
        applyColors(colorPicker.getColor());

        styleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                database.setStyle(colorPicker.getColor());
                Log.i("STYLE", colorPicker.getColor()+"");

                // With no WorkActivity host, only the stored style changes and no UI is refreshed.
                if (activity != null) {
                    activity.refreshQueueUi();
                    activity.applyColorTheme();
                }

                dismiss();
            }
        });
        colorPicker.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int newColor) {
                applyColors(newColor);
            }
        });

        dialog.setContentView(view);
        // Must come after setContentView, since the sheet container is the parent that
        // setContentView creates for the inflated view.
        behavior = BottomSheetBehavior.from((View) view.getParent());
        if (behavior != null) {
            behavior.setBottomSheetCallback(bottomSheetCallback);
            behavior.setPeekHeight(0);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    // shows the swatch belonging to the picked background color, falling back to teal
    public final void applyColors(int newColor) {
        int swatch[] = null;
        boolean success = false;

        int[] colorArray = getResources().getIntArray(R.array.av_colors_bg);
        // Counting starts at 1: a color equal to the third entry of av_colors_bg gives pos 3 and
        // the av_pink shades.
        int pos = 0;
        for (int color : colorArray) {
            pos++;
            if (color == newColor) {

                if (pos == 1) { swatch = getResources().getIntArray(R.array.av_colors1); success = true; break; }

                else if (pos == 2) { swatch = getResources().getIntArray(R.array.av_red); success = true; break; }
                else if (pos == 3) { swatch = getResources().getIntArray(R.array.av_pink); success = true; break; }
                else if (pos == 4) { swatch = getResources().getIntArray(R.array.av_purple); success = true; break; }
                else if (pos == 5) { swatch = getResources().getIntArray(R.array.av_dpurple); success = true; break; }

                else if (pos == 6) { swatch = getResources().getIntArray(R.array.av_indigo); success = true; break; }
                else if (pos == 7) { swatch = getResources().getIntArray(R.array.av_blue); success = true; break; }
                else if (pos == 8) { swatch = getResources().getIntArray(R.array.av_teal); success = true; break; }
                else if (pos == 9) { swatch = getResources().getIntArray(R.array.av_green); success = true; break; }

                else if (pos == 10) { swatch = getResources().getIntArray(R.array.av_lgreen); success = true; break; }
                else if (pos == 11) { swatch = getResources().getIntArray(R.array.av_amber); success = true; break; }
                else if (pos == 12) { swatch = getResources().getIntArray(R.array.av_orange); success = true; break; }
                else if (pos == 13) { swatch = getResources().getIntArray(R.array.av_dorange); success = true; break; }

                else if (pos == 14) { swatch = getResources().getIntArray(R.array.av_brown); success = true; break; }
                else if (pos == 15) { swatch = getResources().getIntArray(R.array.av_grey); success = true; break; }
                else if (pos == 16) { swatch = getResources().getIntArray(R.array.av_bluegrey); success = true; break; }
                else if (pos == 17) { swatch = getResources().getIntArray(R.array.av_dgrey); success = true; break; }

            }
        }
        // Reached when no entry matches, or when the only match lies beyond position 17; the
        // picker is then also moved to the teal background color.
        if (!success) {
            swatch = getResources().getIntArray(R.array.av_teal);
            colorPicker.setSelectedColor(getResources().getColor(R.color.av_teal_bg));
        }

        // Every shade array needs at least four colors, because indices 0 to 3 are read.
        swatch1.setBackgroundColor(swatch[0]);
        swatch2.setBackgroundColor(swatch[1]);
        swatch3.setBackgroundColor(swatch[2]);
        swatch4.setBackgroundColor(swatch[3]);
    }

    // closes the sheet once it is collapsed or swiped away
    BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if ((newState == BottomSheetBehavior.STATE_COLLAPSED) || (newState == BottomSheetBehavior.STATE_HIDDEN))
                ThemesBottomSheet.this.dismiss();
        }
    };

    /**
     * Shows the sheet through the given fragment manager under a fixed tag.
     */
    public void showSheet(FragmentManager fm) {
        show(fm, "ThemesBottomSheet");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A host that is not a WorkActivity leaves activity null instead of failing here.
        try { activity = (WorkActivity) getActivity(); }
        catch (Exception e) {}

        // Counted on every creation of the fragment, including re-creation by the system, not only
        // when the user opens the sheet.
        new UsageDatabase(getContext()).incrementThemesCount();
    }
}
