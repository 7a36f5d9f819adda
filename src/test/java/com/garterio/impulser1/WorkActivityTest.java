/*
 * Robolectric tests of the main screen's library pages and player bar. Three tagged MP3 files in a
 * temporary folder are registered with MediaStoreProvider, and WorkActivity is built with the
 * STARTDONE extra. The tests read row texts from the five ViewPager pages, play songs through
 * PService once ServiceHost connects it, and remove playlists through a row's popup menu. They
 * also step the play modes and check that AppDatabase stores them. The helpers read visible rows,
 * drawable resource ids and popup menu items, and idle moves the main looper's clock so that
 * progress updates and track ends happen.
 */
package com.garterio.impulser1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garterio.impulser1.database.AppDatabase;

import com.garterio.impulser1.host.MediaStoreProvider;
import com.garterio.impulser1.host.ServiceHost;
import com.garterio.impulser1.host.TaggedMp3;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File music;
    WorkActivity activity;

    @Before
    public void setUp() throws Exception {
        ServiceHost.freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        music = folder.newFolder("music");
        // Two songs share Ann's album "First" and one is Bob's "Second". The title "alpha" is
        // lower case, so the song page's order shows whether sorting ignores case.
        TaggedMp3.write(music, "01", "Gamma", "Ann", "First", "Rock", 2, 1, 0xE53935);
        TaggedMp3.write(music, "02", "alpha", "Ann", "First", "Rock", 1, 1, 0xE53935);
        TaggedMp3.write(music, "03", "Beta", "Bob", "Second", "Jazz", 1, 1, -1);
        MediaStoreProvider.register(music);
        activity = Robolectric.buildActivity(WorkActivity.class,
                new Intent().putExtra("STARTDONE", true)).setup().get();
        // Half a second of looper time lets the library load from the registered files and fill
        // every page before any test reads rows.
        idle(500);
    }

    @Test
    public void libraryFromTaggedFilesFillsEachPage() {
        // Page 0 lists playlists, and only Favourites exists before a test creates more.
        assertEquals(Arrays.asList("Favourites"), rows(0, R.id.is_title));
        assertEquals(Arrays.asList("First", "Second"), rows(1, R.id.aral_tv_title));
        assertEquals(Arrays.asList("Ann", "Bob"), rows(1, R.id.aral_tv_stitle));
        assertEquals(Arrays.asList("Ann", "Bob"), rows(2, R.id.aral_tv_title));
        // Genres come sorted, so Jazz precedes Rock even though Rock's files were written first.
        assertEquals(Arrays.asList("Jazz", "Rock"), rows(3, R.id.aral_tv_title));
        // Songs sort by title ignoring case, giving alpha, Beta, Gamma rather than the Beta,
        // Gamma, alpha that plain string order would give.
        assertEquals(Arrays.asList("alpha", "Beta", "Gamma"), rows(4, R.id.aral_tv_title));
        // Each song's subtitle is album, a dash, then artist, following the sorted song order.
        assertEquals(Arrays.asList("First - Ann", "Second - Bob", "First - Ann"), rows(4, R.id.aral_tv_stitle));
        assertEquals(5, activity.viewPager.getAdapter().getCount());
    }

    @Test
    public void aTapOnASongPlaysItThroughTheService() {
        // The seek bar maximum of 10000 asserted in the next test matches this value passed to
        // ServiceHost.
        ServiceHost.playFilesFor(10000);
        ServiceHost.connect(PService.class);
        // Row 1 of the song page is Beta after sorting, so the tapped row is the one whose title
        // is expected.
        row(4, 1).performClick();
        idle(100);
        assertEquals("Beta", activity.trackMap.get(activity.currentTrackId).getTitle());
        assertEquals(Player.PlaybackState.playing, WorkActivity.playerService.getState());
        assertEquals("Beta", text(R.id.work_tv_title));
        assertEquals("Second - Bob", text(R.id.work_tv_stitle));
        // the whole list is queued, so next plays the following row
        activity.findViewById(R.id.work_bt_next).performClick();
        idle(100);
        assertEquals("Gamma", text(R.id.work_tv_title));
    }

    @Test
    public void thePlayerBarFollowsTheResultCodes() {
        ServiceHost.playFilesFor(10000);
        ServiceHost.connect(PService.class);
        row(4, 0).performClick();
        // Two seconds of play time are run, and the check only needs 1500, leaving room for
        // however often the bar updates.
        idle(2000);
        assertEquals("alpha", text(R.id.work_tv_title));
        assertEquals(android.R.drawable.ic_media_pause, icon(R.id.work_bt_play));
        assertTrue(activity.seekBar.getProgress() >= 1500);
        assertEquals(10000, activity.seekBar.getMax());

        activity.findViewById(R.id.work_bt_play).performClick();
        idle(100);
        assertEquals(Player.PlaybackState.paused, WorkActivity.playerService.getState());
        assertEquals(android.R.drawable.ic_media_play, icon(R.id.work_bt_play));

        // The favourite button stores the current track in the database and switches the icon to
        // the on state.
        activity.favButton.performClick();
        assertTrue(new AppDatabase(activity).containsTrack(activity.currentTrackId));
        assertEquals(R.drawable.ic_i_fav_on, icon(R.id.work_bt_fav));

        // Stopping through the service, not the bar, shows that the bar follows the service's
        // state by clearing the title, the favourite icon and the progress.
        WorkActivity.playerService.stop();
        idle(100);
        assertEquals("Nothing playing", text(R.id.work_tv_title));
        assertEquals(R.drawable.ic_fav_off, icon(R.id.work_bt_fav));
        assertEquals(0, activity.seekBar.getProgress());
    }

    @Test
    public void removingAPlaylistLeavesTheRowsAfterItOnTheirOwnPlaylists() {
        AppDatabase database = new AppDatabase(activity);
        database.createPlaylist("Road");
        database.createPlaylist("Night");
        // A new activity is built so that the playlists just added to the database are read into
        // page 0.
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        idle(500);
        assertEquals(Arrays.asList("Favourites", "Road", "Night"), rows(0, R.id.is_title));

        // Row 1 is Road; removing it makes Night move up into row 1.
        row(0, 1).findViewById(R.id.is_bt_more).performClick();
        pick("Remove playlist");
        idle(500);
        assertEquals(Arrays.asList("Favourites", "Night"), rows(0, R.id.is_title));
        // the row that moved up acts on its own playlist
        row(0, 1).findViewById(R.id.is_bt_more).performClick();
        pick("Remove playlist");
        // The second removal hit Night, not the already removed Road, so only Favourites remains.
        assertEquals(1, database.getPlaylists().size());
        assertEquals("Favourites", database.getPlaylists().get(0).getName());
    }

    @Test
    public void theModeButtonStepsThroughThePlayModesAndTheServiceFollows() {
        ServiceHost.playFilesFor(10000);
        ServiceHost.connect(PService.class);
        assertEquals("Repeat all", text(R.id.work_bt_mode));
        // Each tap moves one step through Repeat all, Repeat one and Shuffle, and back to Repeat
        // all. The stored play modes are 0, 1 and 2 in that order.
        activity.findViewById(R.id.work_bt_mode).performClick();
        assertEquals("Repeat one", text(R.id.work_bt_mode));
        assertEquals(PService.RepeatMode.REPEATONE, WorkActivity.playerService.getRepeatMode());
        assertEquals(1, new AppDatabase(activity).getPlayMode());
        // the end of a track plays it again
        row(4, 0).performClick();
        // 10100 ms runs past the end of the 10000 ms track, so Repeat one restarts alpha and its
        // progress is back under one second.
        idle(10100);
        assertEquals("alpha", text(R.id.work_tv_title));
        assertEquals(Player.PlaybackState.playing, WorkActivity.playerService.getState());
        assertTrue(WorkActivity.playerService.getProgress().get(0) < 1000);
        activity.findViewById(R.id.work_bt_mode).performClick();
        assertEquals(PService.RepeatMode.SHUFFLE, WorkActivity.playerService.getRepeatMode());
        assertEquals(2, new AppDatabase(activity).getPlayMode());

        // a new start shows the stored mode and its player applies it
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        assertEquals("Shuffle", text(R.id.work_bt_mode));
        ServiceHost.connect(PService.class);
        assertEquals(PService.RepeatMode.SHUFFLE, WorkActivity.playerService.getRepeatMode());
        activity.findViewById(R.id.work_bt_mode).performClick();
        assertEquals("Repeat all", text(R.id.work_bt_mode));
        assertEquals(PService.RepeatMode.REPEATALL, WorkActivity.playerService.getRepeatMode());
        assertEquals(0, new AppDatabase(activity).getPlayMode());
    }

    View row(int page, int i) {
        RecyclerView list = WorkActivity.pagerAdapter.getItem(page).getView().findViewById(R.id.f_rv);
        // getChildAt counts only the rows the RecyclerView has laid out, so i is a position among
        // visible rows.
        return list.getChildAt(i);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int icon(int id) {
        // Returns the resource id the image view's drawable was created from, so icons can be
        // compared to R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Picks the item with the title in the popup menu on screen. */
    static void pick(String title) {
        // Uses the most recent popup window the application shows, so it must be called right
        // after the tap that opens the menu.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // Clicks the matching row, then idles 100 ms so the chosen action's posted work
                // runs before returning.
                list.performItemClick(null, i, i);
                idle(100);
                return;
            }
        // Reached only when no item has exactly this title.
        throw new AssertionError("no menu item " + title);
    }

    static ListView find(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        // Searches children depth first and returns the first ListView found. A view that is not a
        // ViewGroup ends the loop at once, so a leaf with no match gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    /** The text of the view with the id in each row of page i. */
    List<String> rows(int page, int id) {
        RecyclerView list = WorkActivity.pagerAdapter.getItem(page).getView().findViewById(R.id.f_rv);
        List<String> texts = new ArrayList<>();
        // Only rows currently laid out are read, so the lists checked in these tests must fit on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
