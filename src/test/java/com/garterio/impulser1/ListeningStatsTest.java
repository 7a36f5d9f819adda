/*
 * Robolectric tests of the listening statistics that the player bar's stats menu opens. setUp
 * writes four tagged MP3s with modification times 60 s apart, registers the folder, starts
 * WorkActivity, idles, and connects PService through ServiceHost. play taps a song row on the
 * Songs page by title. open picks a stats menu entry and returns the dialog of the fragment with
 * the given tag. rows and text read what the dialogs show. The tests cover the top and recent
 * lists, suggestions, the timeline graph and a day's details, sheets closed or recreated mid-load,
 * the 20-song cap, and recent plays sorted by time.
 */
package com.garterio.impulser1;

import static com.garterio.impulser1.WorkActivityTest.idle;
import static com.garterio.impulser1.WorkActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.database.StatsDatabase;
import com.garterio.impulser1.database.UsageDatabase;
import com.garterio.impulser1.host.MediaStoreProvider;
import com.garterio.impulser1.host.ServiceHost;
import com.garterio.impulser1.host.TaggedMp3;
import com.garterio.impulser1.model.AudioFile;
import com.robinhood.spark.SparkView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ListeningStatsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ActivityController<WorkActivity> screen;
    WorkActivity activity;

    @Before
    public void setUp() throws Exception {
        ServiceHost.freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // TemporaryFolder deletes the folder after each test.
        File music = folder.newFolder("music");
        // added oldest first: alpha, Gamma, Beta, Delta
        long added = 1_600_000_000_000L;
        TaggedMp3.write(music, "02", "alpha", "Ann", "First", "Rock", 1, 2, -1).setLastModified(added);
        TaggedMp3.write(music, "01", "Gamma", "Ann", "First", "Rock", 2, 3, -1).setLastModified(added + 60_000);
        TaggedMp3.write(music, "03", "Beta", "Bob", "Second", "Jazz", 1, 4, -1).setLastModified(added + 120_000);
        TaggedMp3.write(music, "04", "Delta", "Cid", "Third", "Rock", 1, 5, -1).setLastModified(added + 180_000);
        MediaStoreProvider.register(music);
        screen = Robolectric.buildActivity(WorkActivity.class,
                new Intent().putExtra("STARTDONE", true)).setup();
        activity = screen.get();
        idle(500);
        ServiceHost.playFilesFor(10000);
        ServiceHost.connect(PService.class);
    }

    /** Taps the song (Songs page: alpha, Beta, Delta, Gamma) as a user would. */
    void play(String title) {
        // Page 4 of the pager is the Songs page; only rows currently laid out are searched, and
        // every row with a matching title is clicked.
        RecyclerView songs = WorkActivity.pagerAdapter.getItem(4).getView().findViewById(R.id.f_rv);
        for (int i = 0; i < songs.getChildCount(); i++)
            if (((TextView) songs.getChildAt(i).findViewById(R.id.aral_tv_title)).getText().toString().equals(title))
                songs.getChildAt(i).performClick();
        idle(100);
    }

    /** Opens the entry of the player bar's stats menu and returns the dialog it shows. */
    Dialog open(String entry, String tag) {
        activity.findViewById(R.id.work_bt_stats).performClick();
        pick(entry);
        idle(100);
        // Lookup is by tag, so an earlier sheet with the same tag must be closed before another is
        // opened.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Reads only laid-out children, so a list taller than the screen would come back cut short.
     */
    static List<String> rows(Dialog sheet, int list, int id) {
        RecyclerView rows = sheet.findViewById(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void playsShowInTheTopAndRecentLists() throws Exception {
        // Six plays: Beta 3, alpha 2, Gamma 1.
        for (String title : new String[]{"Beta", "alpha", "Beta", "Gamma", "Beta", "alpha"})
            play(title);
        // resuming a paused song is no new play
        WorkActivity.playerService.pause();
        WorkActivity.playerService.play();
        idle(100);
        assertEquals(6, new StatsDatabase(activity).getPlayCount());

        Dialog top = open("Top Played Songs", "MediaListSheet");
        assertEquals("Top Played Songs", text(top, R.id.bsbg_tv_title));
        assertEquals("Songs : 3", text(top, R.id.bsbg_tv_stitle));
        // Ranked by count, descending; the count column reads 3, 2, 1 and the number column reads
        // 1, 2, 3.
        assertEquals(Arrays.asList("Beta", "alpha", "Gamma"), rows(top, R.id.bsbg_rv, R.id.aral_tv_title));
        assertEquals(Arrays.asList("3", "2", "1"), rows(top, R.id.bsbg_rv, R.id.aral_tv_count));
        assertEquals(Arrays.asList("1", "2", "3"), rows(top, R.id.bsbg_rv, R.id.aral_tv_number));
        // Play queues the list and closes the sheet
        top.findViewById(R.id.bsbg_bt_play).performClick();
        // The Play button queues the list in its shown order, starts at its first entry and closes
        // the sheet.
        idle(100);
        assertFalse(top.isShowing());
        List<String> queue = new ArrayList<>();
        for (AudioFile track : WorkActivity.playerService.getTracks())
            queue.add(track.getTitle());
        assertEquals(Arrays.asList("Beta", "alpha", "Gamma"), queue);
        assertEquals("Beta", WorkActivity.playerService.getTrack().getTitle());

        Dialog recent = open("Recently Played", "MediaListSheet");
        // Each played title appears once, however many times it was played.
        assertEquals(Arrays.asList("Beta", "alpha", "Gamma"), rows(recent, R.id.bsbg_rv, R.id.aral_tv_title));
        // Both this list and the next use the tag "MediaListSheet", so this one is closed first.
        recent.dismiss();
        Dialog albums = open("Top Played Albums", "MediaListSheet");
        // Only albums that were played appear: Second holds Beta, and First holds alpha and Gamma.
        assertEquals(Arrays.asList("Second", "First"), rows(albums, R.id.bsbg_rv, R.id.aral_tv_title));
        assertEquals("Albums : 2", text(albums, R.id.bsbg_tv_stitle));
        // a row's menu: Play Album
        ((RecyclerView) albums.findViewById(R.id.bsbg_rv)).getChildAt(1).findViewById(R.id.aral_bt_more).performClick();
        // Row 1 is First; playing it starts with alpha.
        pick("Play Album");
        assertEquals("alpha", WorkActivity.playerService.getTrack().getTitle());
        albums.dismiss();
        Dialog added = open("Recently Added", "MediaListSheet");
        // Sorted by modification time, newest first, and independent of plays, so Delta leads
        // though it was never played.
        assertEquals(Arrays.asList("Delta", "Beta", "Gamma", "alpha"), rows(added, R.id.bsbg_rv, R.id.aral_tv_title));
    }

    @Test
    @Config(qualifiers = "w900dp")
    public void suggestionsFollowTheArtistsAndGenresPlayed() throws Exception {
        play("alpha");
        play("alpha");
        // Ann's songs (her plays and Rock's) before Cid's (Rock's); nothing of Bob or Jazz
        Dialog songs = open("Songs Suggestions", "SuggestionsDialog");
        assertEquals("Songs Suggestions", text(songs, R.id.bsbsg_tv_title));
        // alpha was played twice, yet Gamma comes first; Delta at index 2 is tapped below, which
        // starts it and closes the dialog.
        assertEquals(Arrays.asList("Gamma", "alpha", "Delta"), rows(songs, R.id.bsbsg_ic, R.id.textView));
        RecyclerView carousel = songs.findViewById(R.id.bsbsg_ic);
        carousel.getChildAt(2).performClick();
        idle(100);
        assertFalse(songs.isShowing());
        assertEquals("Delta", WorkActivity.playerService.getTrack().getTitle());

        // Bob's album Second is left out, as Bob and Jazz were never played.
        assertEquals(Arrays.asList("First", "Third"),
                rows(open("Album Suggestions", "SuggestionsDialog"), R.id.bsbsg_ic, R.id.textView));
        assertEquals(Arrays.asList("Ann", "Cid"),
                rows(open("Artist Suggestions", "SuggestionsDialog"), R.id.bsbsg_ic, R.id.textView));
    }

    @Test
    public void theTimelineGraphsEachDayAndListsADaysPlays() throws Exception {
        // a day with three plays before today's two
        Calendar day = Calendar.getInstance();
        // Midnight two days back, stored as a string of milliseconds directly in StatsDatabase.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -2);
        ContentValues past = new ContentValues();
        past.put("date", "" + day.getTimeInMillis());
        past.put("count", "3");
        new StatsDatabase(activity).getWritableDatabase().insert("frt", null, past);
        play("Gamma");
        play("Beta");

        Dialog timeline = open("Timeline", "TimelineBottomSheet");
        // Waits for the graph and totals to load.
        idle(1100);
        // Sums the durations of Gamma and Beta, today's two plays; for example, 125000 ms would
        // show as "02 Min : 05 Sec".
        long runtime = activity.trackMap.values().stream().filter(t -> !t.getTitle().equals("alpha")
                && !t.getTitle().equals("Delta")).mapToLong(AudioFile::getDuration).sum();
        assertEquals("Songs Played : 2", text(timeline, R.id.tl_tv_count));
        assertEquals(String.format(Locale.getDefault(), "Net Elapsed Time : %02d Min : %02d Sec",
                TimeUnit.MILLISECONDS.toMinutes(runtime), TimeUnit.MILLISECONDS.toSeconds(runtime) % 60),
                text(timeline, R.id.tl_tv_time));
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // Before any touch, the graph shows the inserted day and its count of 3.
        assertEquals("Date : " + format.format(day.getTime()), text(timeline, R.id.tl_tv_gdate));
        assertEquals("Play Count : 3", text(timeline, R.id.tl_tv_gcount));

        // scrubbing to the right end picks today
        SparkView graph = timeline.findViewById(R.id.tl_graph);
        long now = SystemClock.uptimeMillis();
        // A down and up at the right edge (width - 1) selects the last point, which is today.
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, graph.getWidth() - 1, 10, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, graph.getWidth() - 1, 10, 0));
        assertEquals("Date : " + format.format(Calendar.getInstance().getTime()), text(timeline, R.id.tl_tv_gdate));
        assertEquals("Play Count : 2", text(timeline, R.id.tl_tv_gcount));

        timeline.findViewById(R.id.tl_bt_details).performClick();
        idle(1100);
        // The details sheet is found as the most recently added fragment, not by tag.
        Dialog details = ((DialogFragment) activity.getSupportFragmentManager().getFragments()
                .get(activity.getSupportFragmentManager().getFragments().size() - 1)).getDialog();
        assertEquals("Songs played on " + format.format(Calendar.getInstance().getTime()), text(details, R.id.tld_tv_date));
        assertEquals(Arrays.asList("Gamma", "Beta"), rows(details, R.id.tld_rv, R.id.tv_title));
        // Each row reads "artist | album".
        assertEquals(Arrays.asList("Ann | First", "Bob | Second"), rows(details, R.id.tld_rv, R.id.tv_alar));
        // The time text shown for a row comes from the usage database's track entry.
        assertEquals(new UsageDatabase(activity).getAllTracks().get(0).getTimeText(),
                rows(details, R.id.tld_rv, R.id.tv_time).get(0));
    }

    @Test
    public void theTimelineOrADaysDetailsClosedBeforeTheyLoadLeaveTheScreenRunning() {
        play("Gamma");
        FragmentManager fm = activity.getSupportFragmentManager();
        // closed before the load's result reaches the sheet
        activity.openTimeline();
        fm.executePendingTransactions();
        DialogFragment timeline = (DialogFragment) fm.findFragmentByTag("TimelineBottomSheet");
        timeline.dismiss();
        fm.executePendingTransactions();
        idle(1100);
        assertFalse(timeline.isAdded());

        Dialog shown = open("Timeline", "TimelineBottomSheet");
        idle(1100);
        shown.findViewById(R.id.tl_bt_details).performClick();
        fm.executePendingTransactions();
        DialogFragment details = (DialogFragment) fm.getFragments().get(fm.getFragments().size() - 1);
        // The same check for a day's details, dismissed before its load arrives.
        details.dismiss();
        fm.executePendingTransactions();
        idle(1100);
        assertFalse(details.isAdded());
        // Closing the details leaves the timeline showing.
        assertTrue(shown.isShowing());
    }

    @Test
    public void aDaysDetailsSurviveARecreatedScreen() {
        play("Gamma");
        Dialog timeline = open("Timeline", "TimelineBottomSheet");
        idle(1100);
        timeline.findViewById(R.id.tl_bt_details).performClick();
        idle(1100);
        // rotated with the details showing
        screen.recreate();
        idle(1100);
        FragmentManager fm = screen.get().getSupportFragmentManager();
        Dialog details = ((DialogFragment) fm.getFragments().get(fm.getFragments().size() - 1)).getDialog();
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
        assertEquals("Songs played on " + today, text(details, R.id.tld_tv_date));
        assertEquals(Arrays.asList("Gamma"), rows(details, R.id.tld_rv, R.id.tv_title));
    }

    @Test
    public void topSongsHoldTwentyAndRecentPlaysSortByTimeAcrossWeeks() {
        AppDatabase database = new AppDatabase(activity);
        // Twenty-five songs, ids 1000 to 1024, each recorded once; the top list holds only 20, and
        // its header counts the 20 shown.
        for (long id = 1000; id < 1025; id++) {
            activity.trackMap.put(id, new AudioFile(id, "Song " + id, "Eve", 9, "Far", 9, "Pop", null, 1000, 1, 0, null));
            database.recordPlay(id);
        }
        Dialog top = open("Top Played Songs", "MediaListSheet");
        assertEquals(20, ((RecyclerView) top.findViewById(R.id.bsbg_rv)).getAdapter().getItemCount());
        assertEquals("Songs : 20", text(top, R.id.bsbg_tv_stitle));
        top.dismiss();

        // recorded last but played 30 days before the others
        ContentValues old = new ContentValues();
        old.put("time", "" + (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));
        // Moves song 1024's play 30 days back; with 1024 now the oldest, 1023 leads the recent
        // list and 1024 is not listed.
        database.getWritableDatabase().update("frt", old, "sid=?", new String[]{"1024"});
        Dialog recent = open("Recently Played", "MediaListSheet");
        List<String> titles = rows(recent, R.id.bsbg_rv, R.id.aral_tv_title);
        assertEquals("Song 1023", titles.get(0));
        assertFalse(titles.contains("Song 1024"));
    }

    @Test
    public void anEmptyTopListCountsNoAlbums() {
        Dialog albums = open("Top Played Albums", "MediaListSheet");
        // With no plays, the header counts 0 while the list shows one prompt row.
        assertEquals("Albums : 0", text(albums, R.id.bsbg_tv_stitle));
        assertEquals(Arrays.asList("Play any song to start with."), rows(albums, R.id.bsbg_rv, R.id.aral_tv_title));
    }
}
