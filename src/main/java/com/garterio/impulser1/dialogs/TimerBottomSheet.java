/*
 * Shows a bottom sheet where the user picks a countdown of 1 to 120 minutes on a circular dial and
 * starts or stops the timer held by the hosting WorkActivity. The remaining time is shown as "MM
 * Min : SS Sec" text and as a wave that drains from 100 to 0. setupDialog builds the views, tints
 * the wave with the color from AppDatabase, wires the dial and buttons, and then attaches the
 * sheet to activity.timer. The timer then drives updateProgress and resetView. Both of those use
 * the view fields set in setupDialog, so they only work after it has run. Closing the sheet by
 * dismissal or by a swipe to hidden detaches it from the timer.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.itangqi.waveloadingview.WaveLoadingView;
import me.tankery.lib.circularseekbar.CircularSeekBar;

import mehdi.sakout.fancybuttons.FancyButton;

public class TimerBottomSheet extends BottomSheetDialogFragment {

    /**
     * The hosting activity, set in setupDialog. Its timer field is the state this sheet reads,
     * creates, starts, stops, attaches to and detaches from.
     */
    private WorkActivity activity;
    private WaveLoadingView waveView;
    private TextView infoText;
    private CircularSeekBar seekBar;
    private AppCompatButton backButton;
    private FancyButton startButton;
    private RelativeLayout timerLayout;

    private BottomSheetBehavior sheetBehavior;
    /**
     * When the sheet is swiped fully hidden, this detaches it from the timer and dismisses it. The
     * dismissal then reaches onDismiss, so detach runs twice on this path.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if(newState == BottomSheetBehavior.STATE_HIDDEN){
                        activity.timer.detach();
                        TimerBottomSheet.this.dismiss();
                    }
                }
            };

    /**
     * Holds this fragment once setupDialog has run, so the timer can be given the sheet from
     * inside setupDialog.
     */
    private TimerBottomSheet self;

    public TimerBottomSheet(){
    }

    public static TimerBottomSheet newInstance() {
        return new TimerBottomSheet();
    }

    /**
     * However the sheet closes (Back, the back key, an outside tap, a swipe), it stops taking
     * the timer's ticks, which would otherwise reach a sheet with no context.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        activity.timer.detach();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // getActivity() must return a WorkActivity here, or this cast throws ClassCastException.
        activity = (WorkActivity) getActivity();
        self = this;
        View contentView = View.inflate(getContext(), R.layout.bottomsheet_timer, null);

        infoText = contentView.findViewById(R.id.bsbt_tv_info);
        waveView = contentView.findViewById(R.id.bsbt_wave_view);
        seekBar = contentView.findViewById(R.id.bsbt_sb);
        backButton = contentView.findViewById(R.id.bsbt_bt_back);
        startButton = contentView.findViewById(R.id.bsbt_bt_ss);
        timerLayout = contentView.findViewById(R.id.bsbt_rl_1);

        ((TextView)contentView.findViewById(R.id.bsbt_tv_min)).setTypeface(WorkActivity.bodyTypeface);
        infoText.setTypeface(WorkActivity.bodyTypeface);
        backButton.setTypeface(WorkActivity.bodyTypeface);


        // The stored style color is used for both the wave fill and its border.
        int styleColor = new AppDatabase(getActivity()).getStyle();
        waveView.setWaveColor(styleColor);
        waveView.setBorderColor(styleColor);
        // The wave starts full, meaning the whole countdown is still left.
        waveView.setProgressValue(100);

        // The maximum is 119 minutes in milliseconds (7,140,000). Every read of the dial adds
        // 60,000, so the chosen length runs from 1 minute at progress 0 up to 120 minutes.
        seekBar.setMax(120 * 60 * 1000 - 60 * 1000);
        seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(CircularSeekBar seekBar, float progress, boolean fromUser) {
                // The float progress is truncated to whole milliseconds and one minute is added.
                // For example, progress 90,000 becomes 150,000, shown as "02 Min : 30 Sec": 150
                // seconds minus 120 for the two whole minutes.
                int time = (int) progress + 60 * 1000;
                infoText.setText(String.format(Locale.getDefault(), "%02d Min : %02d Sec",
                        TimeUnit.MILLISECONDS.toMinutes(time),
                        TimeUnit.MILLISECONDS.toSeconds(time) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
                ));
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The onDismiss path runs after this and detaches the sheet from the timer.
                dismiss();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running timer makes this button act as Stop and bring the picker back.
                // Otherwise it acts as Start and hides the picker.
                if(activity.timer.isRunning()) {
                    Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
                    Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    // A wave at or below 50 means the halfway recolor to primaryText has been
                    // applied. So the text and button fade out, get their text1 colors back after
                    // 400 ms, and fade in again with the picker. Above 50 only the picker has to
                    // reappear.
                    if(waveView.getProgressValue() <= 50) {
                        infoText.startAnimation(fadeOut);
                        infoText.setVisibility(View.INVISIBLE);
                        startButton.startAnimation(fadeOut);
                        startButton.setVisibility(View.INVISIBLE);
                        try{
                            // The no-argument Handler posts to the looper of the calling thread,
                            // which is the UI thread in this click handler. The try only covers
                            // the posting; anything thrown later inside run() happens outside it.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    infoText.setTextColor(getResources().getColor(R.color.text1));
                                    startButton.setTextColor(getResources().getColor(R.color.text1));
                                    startButton.setBorderColor(getResources().getColor(R.color.text1));
                                    startButton.setFocusBackgroundColor(getResources().getColor(R.color.text2));

                                    startButton.setText("Start Timer");
                                    timerLayout.startAnimation(fadeIn);
                                    timerLayout.setVisibility(View.VISIBLE);
                                    infoText.startAnimation(fadeIn);
                                    infoText.setVisibility(View.VISIBLE);
                                    startButton.startAnimation(fadeIn);
                                    startButton.setVisibility(View.VISIBLE);
                                }
                            }, 400);
                        }
                        catch (Exception e)
                        {

                        }
                    }
                    else{
                        timerLayout.startAnimation(fadeIn);
                        timerLayout.setVisibility(View.VISIBLE);
                    }
                    // The wave and label are reset to the dial's current value before the timer
                    // stops, so the sheet already shows the length a new Start would use.
                    waveView.setProgressValue(100);
                    int time = (int) seekBar.getProgress() + 60 * 1000;
                    infoText.setText(String.format(Locale.getDefault(), "%02d Min : %02d Sec",
                            TimeUnit.MILLISECONDS.toMinutes(time),
                            TimeUnit.MILLISECONDS.toSeconds(time) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
                    ));
                    startButton.setText("Start Timer");
                    activity.timer.stop();
                }
                else{
                    Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    timerLayout.startAnimation(fadeOut);
                    timerLayout.setVisibility(View.INVISIBLE);
                    startButton.setText("Stop Timer");
                    // The new timer's length is the dial value plus one minute, for example 60,000
                    // ms when the dial is at 0. It is started right after it is created.
                    activity.createTimer((long)((int) seekBar.getProgress() + 60 * 1000));
                    activity.timer.start();
                }
            }
        });

        // Reopening the sheet while a timer runs skips the picker and restores the running look.
        // The percentage uses the same formula as updateProgress, with times.get(0) as elapsed and
        // times.get(1) as length. For example, [90000, 120000] gives 100 - 75 = 25, which takes
        // the recolor branch. The wave itself stays at 100 until the next updateProgress call.
        if(activity.timer != null && activity.timer.isRunning()) {
            Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            final Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            timerLayout.startAnimation(fadeOut);
            timerLayout.setVisibility(View.INVISIBLE);

            ArrayList<Long> times = activity.timer.getTimes();
            int percentage =  100 - (int)((float)times.get(0) / (float)times.get(1) * 100);

            // At or below half left, the delayed runnable switches the text and button to
            // primaryText colors, matching what updateProgress does on crossing 50.
            if(percentage <= 50)
            {
                final Animation fadeIn1 = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
                Animation fadeOut1 = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                infoText.startAnimation(fadeOut1);
                infoText.setVisibility(View.INVISIBLE);
                startButton.startAnimation(fadeOut1);
                startButton.setVisibility(View.INVISIBLE);
                try{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            infoText.setTextColor(getResources().getColor(R.color.primaryText));
                            startButton.setText("Stop Timer");

                            startButton.setTextColor(getResources().getColor(R.color.primaryText));
                            startButton.setBorderColor(getResources().getColor(R.color.primaryText));
                            startButton.setFocusBackgroundColor(getResources().getColor(R.color.secondaryText));

                            infoText.startAnimation(fadeIn1);
                            infoText.setVisibility(View.VISIBLE);
                            startButton.startAnimation(fadeIn1);
                            startButton.setVisibility(View.VISIBLE);
                        }
                    }, 400);
                }
                catch (Exception e)
                {

                }
            }
            else {
                // Above half left, the colors stay as they are, and only the button fades out, is
                // relabeled and fades back in after 400 ms.
                startButton.startAnimation(fadeOut);
                startButton.setVisibility(View.INVISIBLE);
                startButton.setText("Stop Timer");
                try{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startButton.startAnimation(fadeIn);
                            startButton.setVisibility(View.VISIBLE);
                        }
                    }, 400);
                }
                catch (Exception e)
                {

                }
            }
        }
        else {
            // With no timer yet, a one-minute timer is created, which matches the dial at progress
            // 0. This gives the attach call below a target even before Start is pressed.
            if (activity.timer == null) {
                activity.createTimer((long) 1 * 60 * 1000);
            }
            // The label shows the dial's current length, which is one minute on a freshly opened
            // sheet.
            int time = (int) seekBar.getProgress() + 60 * 1000;
            infoText.setText(String.format(Locale.getDefault(), "%02d Min : %02d Sec",
                    TimeUnit.MILLISECONDS.toMinutes(time),
                    TimeUnit.MILLISECONDS.toSeconds(time) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
            ));
        }
        // Every branch above reaches this line with a timer present, so the sheet is registered
        // for ticks on each opening.
        activity.timer.attach(self);
        // Set dialog content
        dialog.setContentView(contentView);

        // Get BottomSheetBehavior from CoordinatorLayout
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent())
                .getLayoutParams())
                .getBehavior();

        // Installing the callback is what makes a swipe to hidden detach the sheet. Forcing the
        // expanded state shows the whole layout without the user dragging it up.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            sheetBehavior = ((BottomSheetBehavior) behavior);
            sheetBehavior.setBottomSheetCallback(sheetCallback);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Returns the sheet to its picker state whatever the wave level: the wave goes back to full,
     * and after 400 ms the text1 colors, the "Start Timer" label and the picker reappear. Unlike
     * the Stop button path, it leaves infoText showing its last text.
     */
    public void resetView(){
        final Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        waveView.setProgressValue(100);

        infoText.startAnimation(fadeOut);
        infoText.setVisibility(View.INVISIBLE);
        startButton.startAnimation(fadeOut);
        startButton.setVisibility(View.INVISIBLE);
        try{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    infoText.setTextColor(getResources().getColor(R.color.text1));
                    startButton.setTextColor(getResources().getColor(R.color.text1));
                    startButton.setBorderColor(getResources().getColor(R.color.text1));
                    startButton.setFocusBackgroundColor(getResources().getColor(R.color.text2));

                    startButton.setText("Start Timer");
                    timerLayout.startAnimation(fadeIn);
                    timerLayout.setVisibility(View.VISIBLE);
                    infoText.startAnimation(fadeIn);
                    infoText.setVisibility(View.VISIBLE);
                    startButton.startAnimation(fadeIn);
                    startButton.setVisibility(View.VISIBLE);
                }
            }, 400);
        }
        catch (Exception e)
        {

        }
        // The timer is stopped at once, before the delayed runnable restores the views.
        activity.timer.stop();
    }

    /**
     * The wave value is 100 - (elapsed / length * 100), and the label shows length - elapsed. For
     * example, elapsed 30,000 and length 120,000 give 75 and "01 Min : 30 Sec".
     */
    public void updateProgress(long elapsed, long length){
        // Float division followed by an int cast truncates toward zero. For example, elapsed 1,000
        // and length 120,000 give 0.83, cast to 0, so progress is 100 until a full percent has
        // passed.
        int progress =  100 - (int)((float)elapsed / (float)length * 100);
        // The shown value is read before it is overwritten, so the halfway check below can tell
        // the first tick at 50 from later ones.
        int shownProgress = waveView.getProgressValue();
        waveView.setProgressValue(progress);
        // The amplitude changes only on ticks whose progress is exactly 75, 50 or 25, stepping
        // from 16 to 12 to 8 as time runs down. A tick that skips one of these values leaves the
        // amplitude at its earlier setting.
        switch (progress){
            case 25:
                waveView.setAmplitudeRatio(8);
                break;
            case 50:
                waveView.setAmplitudeRatio(12);
                break;
            case 75:
                waveView.setAmplitudeRatio(16);
                break;

        }
        infoText.setText(String.format(Locale.getDefault(), "%02d Min : %02d Sec",
                TimeUnit.MILLISECONDS.toMinutes(length - elapsed),
                TimeUnit.MILLISECONDS.toSeconds(length - elapsed) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(length -  elapsed))
        ));
        // The recolor to primaryText runs once, on the first tick that lands on exactly 50. Ticks
        // that jump from above 50 to below it never trigger it.
        if(progress == 50 && shownProgress != 50){
            final Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            infoText.startAnimation(fadeOut);
            infoText.setVisibility(View.INVISIBLE);
            startButton.startAnimation(fadeOut);
            startButton.setVisibility(View.INVISIBLE);
            try{
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        infoText.setTextColor(getResources().getColor(R.color.primaryText));
                        startButton.setTextColor(getResources().getColor(R.color.primaryText));
                        startButton.setBorderColor(getResources().getColor(R.color.primaryText));
                        startButton.setFocusBackgroundColor(getResources().getColor(R.color.secondaryText));
                        infoText.startAnimation(fadeIn);
                        infoText.setVisibility(View.VISIBLE);
                        startButton.startAnimation(fadeIn);
                        startButton.setVisibility(View.VISIBLE);
                    }
                }, 400);
            }
            catch (Exception e)
            {

            }
        }
    }

    public void show(FragmentManager fragmentManager) {
        // Uses a fixed fragment tag for every instance.
        show(fragmentManager, "TimerBottomSheet");
    }
}
