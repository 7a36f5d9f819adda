/*
 * Drives the SoundFX screen as a user would and checks that each control reaches the service's
 * audio effects and player volume. It also checks that each control's value is stored through
 * FxDatabaseHelper and applied again to the player after a later start. Presets and their band
 * levels come from ShadowDeviceEqualizer, so expected levels are read from its tables rather than
 * written out. Bars move through real touch events and spinners through clicks on their list rows,
 * so the screen's own listeners do the work. The player's left and right volume is read through
 * reflection on the service.
 */
package com.garterio.impulser1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.audiofx.PresetReverb;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.garterio.impulser1.database.FxDatabaseHelper;
import com.garterio.impulser1.host.ServiceHost;
import com.garterio.impulser1.host.ShadowDeviceEqualizer;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundFxTest {

    /**
     * The spinner index expected for Custom, one past the last preset.
     */
    static final int CUSTOM = ShadowDeviceEqualizer.PRESETS.length;
    /**
     * LEVELS[p][b] is the level of equalizer band b under preset p.
     */
    static final short[][] LEVELS = ShadowDeviceEqualizer.PRESET_LEVELS;

    WorkActivity activity;
    PService service;
    FxDatabaseHelper fx;

    @Before
    public void setUp() {
        startApp();
        // Reads back the values the screen stores.
        fx = new FxDatabaseHelper(activity);
    }

    @Test
    public void effectsReachTheServiceAndOutliveARestart() {
        SoundFX screen = openSoundFx();
        screen.eqSwitch.performClick();
        // The switch is clicked first, so the equalizer is on when preset 2 is picked.
        pick(screen.eqSpinner, 2);
        assertTrue(service.getEqualizer().getEnabled());
        assertEquals(2, service.getEqualizer().getCurrentPreset());
        assertEquals(2, fx.getEqMode());
        // Stored band numbers start at 1 while equalizer band indexes start at 0, so stored band 2
        // holds preset 2's level for band index 1.
        assertEquals(LEVELS[2][1], fx.getEqBand(2));
        // a band set by hand makes the equalizer Custom
        tap(screen.band1Seek, 1f);
        // A tap at the far right sets band index 0 to the bar's top level, 1500.
        assertEquals(1500, service.getEqualizer().getBandLevel((short) 0));
        assertEquals(CUSTOM, screen.eqSpinner.getSelectedIndex());
        assertEquals(1500, fx.getEqBand(1));
        assertEquals(CUSTOM, fx.getEqMode());

        screen.bassSwitch.performClick();
        tap(screen.bassSeek, 1f);
        assertTrue(service.getBassBoost().getEnabled());
        // A full bass bar gives strength 1000, shown as 100%.
        assertEquals(1000, service.getBassBoost().getRoundedStrength());
        assertEquals("100%", screen.bassPercent.getText().toString());
        screen.virtSwitch.performClick();
        tap(screen.virtSeek, 0.5f);
        // The bar's progress times 10 is the strength, so whatever value the half-width tap lands
        // on is checked on both the effect and the stored value.
        int strength = screen.virtSeek.getProgress() * 10;
        assertEquals(strength, service.getVirtualizer().getRoundedStrength());
        assertEquals(strength, fx.getVirtualizerValue());
        screen.ampSwitch.performClick();
        tap(screen.ampSeek, 1f);
        // A full amplifier bar gives a target gain of 1500.
        assertEquals(1500f, service.getLoudnessEnhancer().getTargetGain(), 0f);
        screen.reverbSwitch.performClick();
        // Reverb spinner index 4 selects the medium hall preset.
        pick(screen.reverbSpinner, 4);
        assertEquals(PresetReverb.PRESET_MEDIUMHALL, service.getReverb().getPreset());
        // A left bar at zero silences the left channel and leaves the right one at full volume.
        tap(screen.volLeftSeek, 0f);
        assertEquals(0f, volume().getLeftVolume(), 0f);
        assertEquals(1f, volume().getRightVolume(), 0f);
        screen.finish();

        // the next start: the new player applies what the screen stored
        activity.finish();
        idle(10);
        // A fresh process and a new service, so the asserts below check what was applied again
        // from storage.
        startApp();
        assertTrue(service.getEqualizer().getEnabled());
        assertEquals(1500, service.getEqualizer().getBandLevel((short) 0));
        // Band index 1 still has preset 2's level, stored when that preset was picked, while band
        // index 0 keeps the hand-set 1500.
        assertEquals(LEVELS[2][1], service.getEqualizer().getBandLevel((short) 1));
        assertEquals(1000, service.getBassBoost().getRoundedStrength());
        assertTrue(service.getVirtualizer().getEnabled());
        assertEquals(1500f, service.getLoudnessEnhancer().getTargetGain(), 0f);
        assertEquals(PresetReverb.PRESET_MEDIUMHALL, service.getReverb().getPreset());
        assertEquals(0f, volume().getLeftVolume(), 0f);
        screen = openSoundFx();
        assertTrue(screen.eqSwitch.isChecked());
        assertEquals(CUSTOM, screen.eqSpinner.getSelectedIndex());
        // 1500 is the top of the band range, so the bar sits at its maximum.
        assertEquals(screen.band1Seek.getMax(), screen.band1Seek.getProgress());
        assertEquals("100%", screen.bassPercent.getText().toString());
        assertEquals(4, screen.reverbSpinner.getSelectedIndex());
        assertEquals("0%", screen.volLeftPercent.getText().toString());
    }

    @Test
    public void switchingTheEqualizerBackOnRestoresTheStoredChoice() {
        SoundFX screen = openSoundFx();
        screen.eqSwitch.performClick();
        // The equalizer is on and band index 2 is tapped down to its lowest level, -1500, which is
        // stored.
        tap(screen.band3Seek, 0f);
        screen.eqSwitch.performClick();
        assertFalse(service.getEqualizer().getEnabled());
        // Switching the equalizer off also disables the band bars.
        assertFalse(screen.band3Seek.isEnabled());
        // the bands as stored, not a preset
        service.getEqualizer().setBandLevel((short) 2, (short) 0);
        screen.eqSwitch.performClick();
        // Switching it back on rewrites band index 2 from storage, undoing the direct change.
        assertEquals(-1500, service.getEqualizer().getBandLevel((short) 2));

        // Preset 5 is picked while the equalizer is on, then the live preset is changed directly
        // while it is off; switching on restores the stored preset 5 and its band levels.
        pick(screen.eqSpinner, 5);
        screen.eqSwitch.performClick();
        service.getEqualizer().usePreset((short) 0);
        screen.eqSwitch.performClick();
        assertEquals(5, service.getEqualizer().getCurrentPreset());
        assertEquals(LEVELS[5][2], service.getEqualizer().getBandLevel((short) 2));
    }

    void startApp() {
        ServiceHost.freshProcess();
        ServiceHost.playFilesFor(10000);
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        service = ServiceHost.connect(PService.class);
    }

    SoundFX openSoundFx() {
        activity.openSoundFx();
        SoundFX screen = Robolectric.buildActivity(SoundFX.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle(10);
        return screen;
    }

    /** Opens the spinner and picks an item by finger; its list leaves out the selected one. */
    static void pick(MaterialSpinner spinner, int index) {
        spinner.expand();
        // The expanded list leaves out the current selection, so items after it shift up one row.
        // With item 2 selected, index 5 is row 4 and index 1 stays row 1.
        int row = index > spinner.getSelectedIndex() ? index - 1 : index;
        spinner.getListView().performItemClick(null, row, row);
    }

    /** A finger's tap on a bar at a fraction of its width. */
    static void tap(SeekBar bar, float fraction) {
        // Fractions 0 and 1 land on the bar's outer edges, so the extremes are reached whatever
        // the padding; other fractions fall proportionally within the padded track. Example: width
        // 200 and padding 10 on each side, fraction 0.5 gives 10 + 0.5 × 180 = 100.
        float x = fraction <= 0 ? 0 : fraction >= 1 ? bar.getWidth() : bar.getPaddingLeft()
                + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a single tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1, 0));
    }

    ShadowMediaPlayer volume() {
        // Reads the service's private player field, then that object's mediaPlayer field; both
        // names must match those fields.
        Player player = ReflectionHelpers.getField(service, "player");
        return shadowOf(ReflectionHelpers.<MediaPlayer>getField(player, "mediaPlayer"));
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
