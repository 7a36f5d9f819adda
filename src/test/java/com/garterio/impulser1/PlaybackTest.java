/*
 * Drives the music player service from outside and checks what the activity and binder report
 * back. It covers queue playback, pause, skip, seek and repeat through the binder, then queue
 * edits, notification actions and media-button intents, and pauses caused by headset unplugging
 * and audio focus. Each test starts from setUp's state: a connected service with tracks 1 to 3
 * queued and the first one playing. Time passes only through idle, which advances the main
 * looper's clock, so track endings happen exactly when a test idles past a track's 10000 ms
 * length. Most asserts follow an idle(10) so that posted updates to the activity's fields have
 * run.
 */
package com.garterio.impulser1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.garterio.impulser1.database.AppDatabase;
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

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    WorkActivity activity;
    PService service;
    /**
     * Ids 1, 2 and 3 in queue order, so the track at zero-based position p has id p + 1; every
     * currentTrackId assert relies on this mapping.
     */
    ArrayList<AudioFile> tracks = new ArrayList<>();

    @Before
    public void setUp() {
        ServiceHost.freshProcess();
        // The 10000 ms matches the duration given to each AudioFile below and the length
        // getProgress reports; the end-of-track timings in the tests are worked out from it.
        ServiceHost.playFilesFor(10000);
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        // Connected after the activity is built; the tests then reach the service both through the
        // static WorkActivity.playerService binder and through this direct reference.
        service = ServiceHost.connect(PService.class);
        for (int i = 1; i <= 3; i++)
            tracks.add(new AudioFile(i, "Song " + i, "Artist", 10000, "Album", 7, "Pop", null, 0, i, 0,
                    new File("/music/song" + i + ".mp3")));
        // "Play" on a list: clear, add, play
        WorkActivity.playerService.clearQueue();
        WorkActivity.playerService.addToQueue(tracks);
        WorkActivity.playerService.play();
        // Lets the play call and its callbacks run, so each test begins with track 1 playing.
        idle(10);
    }

    @Test
    public void aQueuePlaysThroughTheBinder() {
        ServiceBinder binder = WorkActivity.playerService;
        assertEquals(1, activity.currentTrackId);
        assertTrue(activity.playing);
        assertEquals(Player.PlaybackState.playing, binder.getState());

        // Pause and resume both show in the activity's playing flag and in the binder's state.
        binder.pause();
        idle(10);
        assertFalse(activity.playing);
        assertEquals(Player.PlaybackState.paused, binder.getState());
        binder.play();
        idle(10);
        assertTrue(activity.playing);

        // next moves from id 1 to id 2, and playPrevious returns to id 1.
        binder.next();
        idle(10);
        assertEquals(2, activity.currentTrackId);
        binder.playPrevious();
        idle(10);
        assertEquals(1, activity.currentTrackId);
        // getProgress returns a list of position then duration; the position may have moved a few
        // ms past 4000 during the idle, hence the >=.
        binder.seek(4000);
        idle(10);
        assertTrue(binder.getProgress().get(0) >= 4000);
        assertEquals(10000, (int) binder.getProgress().get(1));

        // end of a track: repeat all moves on, repeat one plays it again
        idle(6100);
        // 4000 ms into track 1 plus 6100 ms of play is 10100 ms, 100 ms past its end, so the queue
        // has moved on to id 2.
        assertEquals(2, activity.currentTrackId);
        binder.setRepeatMode(PService.RepeatMode.REPEATONE);
        // 10100 ms covers one whole 10000 ms track; with repeat one, track 2 starts again at the
        // same zero-based position 1.
        idle(10100);
        assertEquals(2, activity.currentTrackId);
        assertEquals(1, binder.getPosition());
        binder.setRepeatMode(PService.RepeatMode.REPEATALL);
        idle(10100);
        // From id 2, one more track length reaches id 3, the last in the queue; the next length
        // wraps to id 1.
        assertEquals(3, activity.currentTrackId);
        idle(10100);
        assertEquals(1, activity.currentTrackId);

        // playAt takes a zero-based position, so 2 is id 3.
        binder.playAt(2);
        idle(10);
        assertEquals(3, activity.currentTrackId);
        binder.stop();
        idle(10);
        // After stop, the activity reports -1 as its track id and the binder has no progress list
        // at all.
        assertEquals(-1, activity.currentTrackId);
        assertFalse(activity.playing);
        assertEquals(null, binder.getProgress());
    }

    @Test
    public void queueEditsKeepTheCurrentTrack() {
        ServiceBinder binder = WorkActivity.playerService;
        // The queue is [1,2,3] with id 2 current at position 1.
        binder.next();
        idle(10);
        // Swapping positions 1 and 2 gives [1,3,2]; the current track keeps id 2 although it now
        // sits at position 2.
        binder.swapTracks(1, 2);
        assertEquals(3, binder.getTracks().get(1).getId());
        assertEquals(2, binder.getTrack().getId());
        // Removing position 0 gives [3,2] and leaves id 2 current; these edits take effect without
        // an idle.
        binder.removeTrack(0);
        assertEquals(2, binder.getTracks().size());
        assertEquals(2, binder.getTrack().getId());
        // removing the current track plays the next one
        binder.removeTrack(binder.getPosition());
        idle(10);
        // The queue is now [3]; with id 2 gone, id 3 is playing.
        assertEquals(1, binder.getTracks().size());
        assertEquals(3, activity.currentTrackId);
        // emptying the queue, then adding to it, makes the added track the current one
        binder.removeTrack(0);
        // Adding to the empty queue sets the current track at once, with no idle in between.
        binder.addTrack(tracks.get(0));
        assertEquals(1, binder.getTrack().getId());
    }

    @Test
    public void notificationAndMediaKeysReachThePlayer() {
        // The foreground notification may be posted only after some delay, so it is polled for.
        Notification notification = waitForNotification();
        assertEquals("Song 1", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's text joins album and artist with " | ".
        assertEquals("Album | Artist", notification.extras.getString(Notification.EXTRA_TEXT));
        // As the sends below show, action 0 goes back, action 1 pauses and action 2 skips forward.
        assertEquals(3, notification.actions.length);

        ServiceHost.send(service, notification.actions[2].actionIntent);
        idle(10);
        assertEquals(2, activity.currentTrackId);
        ServiceHost.send(service, notification.actions[0].actionIntent);
        idle(10);
        assertEquals(1, activity.currentTrackId);
        ServiceHost.send(service, notification.actions[1].actionIntent);
        idle(10);
        assertFalse(activity.playing);

        // The receiver is called directly, with the activity as its context, rather than through a
        // broadcast.
        RemoteControlReceiver keys = new RemoteControlReceiver();
        keys.onReceive(activity, mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY));
        idle(10);
        assertTrue(activity.playing);
        keys.onReceive(activity, mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT));
        // the key's release skips no further
        keys.onReceive(activity, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        idle(10);
        // Only the ACTION_DOWN event skipped, so the press moved from id 1 to id 2 once.
        assertEquals(2, activity.currentTrackId);
        keys.onReceive(activity, mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        idle(10);
        assertEquals(1, activity.currentTrackId);
        keys.onReceive(activity, mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE));
        idle(10);
        assertEquals(Player.PlaybackState.paused, WorkActivity.playerService.getState());
        keys.onReceive(activity, mediaKey(KeyEvent.KEYCODE_MEDIA_STOP));
        idle(10);
        assertEquals(Player.PlaybackState.stopped, WorkActivity.playerService.getState());
    }

    @Test
    public void headsetAndAudioFocus() {
        // Headset state 0 is an unplug, which pauses playback.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(10);
        assertEquals(Player.PlaybackState.paused, WorkActivity.playerService.getState());
        // plugging in starts playback only with the start-on-headset setting
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(10);
        assertEquals(Player.PlaybackState.paused, WorkActivity.playerService.getState());
        // Writes the setting through a new database object; the next plug event already reads it,
        // with no restart.
        new AppDatabase(activity).setStartOnHeadset(true);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(10);
        assertEquals(Player.PlaybackState.playing, WorkActivity.playerService.getState());

        // A transient focus loss pauses playback and regaining focus resumes it.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(10);
        assertEquals(Player.PlaybackState.paused, WorkActivity.playerService.getState());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(10);
        assertEquals(Player.PlaybackState.playing, WorkActivity.playerService.getState());

        // without the resume setting, a regained focus leaves playback paused
        new AppDatabase(activity).setPlaybackEnabled(false);
        // The loss and the regain arrive back to back, with no idle between them.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(10);
        assertEquals(Player.PlaybackState.paused, WorkActivity.playerService.getState());
    }

    /**
     * Polls for the service's foreground notification up to 500 times, each round advancing the
     * looper 10 ms and sleeping 10 real ms.
     */
    Notification waitForNotification() {
        for (int i = 0; i < 500; i++) {
            Notification n = shadowOf(service).getLastForegroundNotification();
            if (n != null) return n;
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when no notification appeared; this assert always throws, so the return
        // below never hands null to a caller.
        assertNotNull(null);
        return null;
    }

    /**
     * Wraps an ACTION_DOWN key event for the given key code in a media-button intent.
     */
    static Intent mediaKey(int code) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    void idle(long ms) {
        // Runs every main-looper task that falls due as the simulated clock moves ms milliseconds
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
