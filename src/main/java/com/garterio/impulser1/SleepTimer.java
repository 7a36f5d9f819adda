package com.garterio.impulser1;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.garterio.impulser1.dialogs.TimerBottomSheet;

import java.util.ArrayList;

/**
 * The sleep timer behind TimerBottomSheet (WorkActivity.timer). While it runs it tells the
 * attached sheet the elapsed and total time once a second; when the time is up it resets the sheet
 * and pauses playback.
 */
public class SleepTimer {

    private static final long TICK = 1000;

    private final long length;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    private long elapsed;
    private long next;
    private boolean running;
    private TimerBottomSheet sheet;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            elapsed = next;
            if (elapsed >= length) {
                if (sheet != null) {
                    // resetView stops this timer
                    sheet.resetView();
                }
                stop();
                if (WorkActivity.playerService != null) {
                    WorkActivity.playerService.pause();
                }
            } else {
                if (sheet != null) {
                    sheet.updateProgress(elapsed, length);
                }
                schedule();
            }
        }
    };

    public SleepTimer(long length) {
        this.length = length;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        elapsed = 0;
        running = true;
        schedule();
    }

    /** Ticks fall on whole seconds from the start (a late one shifts none after it). */
    private void schedule() {
        next = Math.min(elapsed + TICK, length);
        handler.postAtTime(tick, startTime + next);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void attach(TimerBottomSheet sheet) {
        this.sheet = sheet;
    }

    public void detach() {
        sheet = null;
    }

    TimerBottomSheet getSheet() {
        return sheet;
    }

    /** [0] the elapsed time, [1] the timer's length, both in ms. */
    public ArrayList<Long> getTimes() {
        ArrayList<Long> times = new ArrayList<>();
        times.add(SystemClock.uptimeMillis() - startTime);
        times.add(length);
        return times;
    }
}
