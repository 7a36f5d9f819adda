/*
 * Tests the sleep timer sheet against a single long track. It checks the countdown text and wave
 * progress, the start/stop button label, and that playback pauses when the time is up. It also
 * covers cancelling and a timer that keeps running while its sheet is closed. The timer's state
 * lives in activity.timer rather than in the sheet, so a reopened sheet shows a timer already
 * running. All time passes through idle, which advances the main looper's clock.
 */
package com.garterio.impulser1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.garterio.impulser1.dialogs.TimerBottomSheet;
import com.garterio.impulser1.host.ServiceHost;
import com.garterio.impulser1.model.AudioFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import me.itangqi.waveloadingview.WaveLoadingView;
import me.tankery.lib.circularseekbar.CircularSeekBar;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    WorkActivity activity;

    @Before
    public void setUp() {
        ServiceHost.freshProcess();
        // Ten minutes, longer than any idle in these tests, so playback can only pause because of
        // the timer.
        ServiceHost.playFilesFor(600000);
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        ServiceHost.connect(PService.class);
        ArrayList<AudioFile> tracks = new ArrayList<>();
        tracks.add(new AudioFile(1, "Song", "Artist", 600000, "Album", 7, "Pop", null, 0, 1, 0,
                new File("/music/song.mp3")));
        WorkActivity.playerService.addToQueue(tracks);
        WorkActivity.playerService.play();
        idle(10);
    }

    @Test
    public void aOneMinuteTimerCountsDownAndPausesPlayback() {
        Dialog sheet = openSheet();
        // the picker's lowest value is one minute
        ((CircularSeekBar) sheet.findViewById(R.id.bsbt_sb)).setProgress(0);
        assertEquals("01 Min : 00 Sec", text(sheet, R.id.bsbt_tv_info));
        sheet.findViewById(R.id.bsbt_bt_ss).performClick();
        assertEquals("Stop Timer", text(sheet, R.id.bsbt_bt_ss));

        // Half of the one-minute timer has passed, leaving 30 s, and the wave reads 50, the
        // elapsed share in percent.
        idle(30000);
        assertEquals("00 Min : 30 Sec", text(sheet, R.id.bsbt_tv_info));
        assertEquals(50, wave(sheet));
        assertEquals(Player.PlaybackState.playing, WorkActivity.playerService.getState());

        // 60.5 s in total, just past the minute, so the timer has paused playback, stopped itself
        // and reset the button; the wave reads 100.
        idle(30500);
        assertEquals(Player.PlaybackState.paused, WorkActivity.playerService.getState());
        assertFalse(activity.timer.isRunning());
        assertEquals("Start Timer", text(sheet, R.id.bsbt_bt_ss));
        assertEquals(100, wave(sheet));
    }

    @Test
    public void stopCancelsTheTimer() {
        Dialog sheet = openSheet();
        // Started without touching the picker; the asserts in the next test show this default is
        // one minute as well.
        sheet.findViewById(R.id.bsbt_bt_ss).performClick();
        idle(20000);
        sheet.findViewById(R.id.bsbt_bt_ss).performClick();
        assertFalse(activity.timer.isRunning());
        // Twice the one-minute length, so a timer left running would have paused playback.
        idle(120000);
        assertEquals(Player.PlaybackState.playing, WorkActivity.playerService.getState());
    }

    @Test
    public void aClosedSheetLetsTheTimerRunAndAReopenedOneShowsIt() {
        Dialog sheet = openSheet();
        sheet.findViewById(R.id.bsbt_bt_ss).performClick();
        // The back button closes the sheet but leaves the timer running.
        sheet.findViewById(R.id.bsbt_bt_back).performClick();
        idle(20000);
        assertFalse(sheet.isShowing());

        sheet = openSheet();
        assertTrue(activity.timer.isRunning());
        assertEquals("Stop Timer", text(sheet, R.id.bsbt_bt_ss));
        idle(1000);
        // 20 s, plus 0.5 s in openSheet, plus 1 s makes 21.5 s of a one-minute timer, so 38.5 s
        // are left, shown as 39 Sec.
        assertEquals("00 Min : 39 Sec", text(sheet, R.id.bsbt_tv_info));
        sheet.cancel();
        // the ticks and the end reach no closed sheet
        idle(40000);
        // 61.5 s have passed in total, so the timer fired and paused playback with no sheet open.
        assertEquals(Player.PlaybackState.paused, WorkActivity.playerService.getState());
    }

    /**
     * Opens the sheet through the activity and idles 500 ms so the fragment and its dialog are
     * shown, then returns the dialog. The lookup needs the same "TimerBottomSheet" tag the
     * activity uses when it shows the sheet.
     */
    Dialog openSheet() {
        activity.openSleepTimer();
        idle(500);
        TimerBottomSheet sheet = (TimerBottomSheet) activity.getSupportFragmentManager()
                .findFragmentByTag("TimerBottomSheet");
        return sheet.getDialog();
    }

    static String text(Dialog sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    static int wave(Dialog sheet) {
        // The wave's progress value, read as a percentage of the timer elapsed.
        return ((WaveLoadingView) sheet.findViewById(R.id.bsbt_wave_view)).getProgressValue();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
