/*
 * Drives the library screens of WorkActivity under Robolectric, against a media store that holds
 * three tagged MP3s. The tests check the player service queue, the AppDatabase playlists,
 * media-store rows and the shown views. Each test taps rows on a pager page or in a bottom sheet,
 * picks items from the row's popup menu, and advances the main looper so posted work lands before
 * it asserts. AsyncTask background work runs inline on the calling thread unless a test swaps the
 * executor. As the asserted titles show, page 0 lists playlists, 1 albums, 2 artists, 3 genres and
 * 4 songs.
 */
package com.garterio.impulser1.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garterio.impulser1.PService;
import com.garterio.impulser1.Player;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.host.MediaStoreProvider;
import com.garterio.impulser1.host.ServiceHost;
import com.garterio.impulser1.host.TaggedMp3;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.model.PlaylistInfo;
import com.garterio.impulser1.model.PlaylistEntry;
import com.garterio.impulser1.model.Song;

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

/** The song-list sheet, the song menus, playlists and delete, on the library of three tagged MP3s. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySheetsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Replaced on every start(), so the helpers always read the newest activity.
     */
    WorkActivity activity;
    FragmentManager fm;
    AppDatabase db;

    /**
     * The files are written and registered before start(), so the activity built there loads this
     * library.
     */
    @Before
    public void setUp() throws Exception {
        ServiceHost.freshProcess();
        // Runs each AsyncTask's background half directly on the calling thread, so the work has
        // finished when the click returns; the result step still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File music = folder.newFolder("music");
        // In title order the songs are alpha, Beta, Gamma. Album First holds alpha (track 1) and
        // Gamma (track 2), both by Ann in Rock. Beta alone makes up album Second, artist Bob and
        // genre Jazz.
        TaggedMp3.write(music, "01", "Gamma", "Ann", "First", "Rock", 2, 1, 0xE53935);
        TaggedMp3.write(music, "02", "alpha", "Ann", "First", "Rock", 1, 1, 0xE53935);
        TaggedMp3.write(music, "03", "Beta", "Bob", "Second", "Jazz", 1, 1, -1);
        MediaStoreProvider.register(music);
        db = new AppDatabase(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        ServiceHost.playFilesFor(10000);
        ServiceHost.connect(PService.class);
    }

    /**
     * Builds and sets up a new WorkActivity and refreshes fm. Calling it again after writing to
     * the database gives pages built from the new data.
     */
    void start() {
        activity = Robolectric.buildActivity(WorkActivity.class, new Intent().putExtra("STARTDONE", true)).setup().get();
        fm = activity.getSupportFragmentManager();
        // Runs what the activity posted during setup, so the pages' RecyclerViews have rows to
        // tap.
        idle(500);
    }

    @Test
    public void albumSheetListsItsSongsByTrackAndPlayPlaysThemAll() {
        // Album page, first row: album First.
        MediaBottomSheet sheet = openSheet(1, 0);
        assertEquals("First", sheet.titleView.getText().toString());
        assertEquals("2 Songs", sheet.subtitleView.getText().toString());
        // Rows come in track order, alpha (track 1) before Gamma (track 2), though Gamma's file is
        // written first.
        assertEquals(Arrays.asList("alpha", "Gamma"), titles(sheet.adapter.songs));
        sheet.playButton.performClick();
        idle(100);
        assertEquals(Arrays.asList("alpha", "Gamma"), titles(queue()));
        assertEquals("alpha", WorkActivity.playerService.getTrack().getTitle());
        // Play also dismisses the sheet.
        assertNull(fm.findFragmentByTag("GeneralBottomSheet"));
    }

    @Test
    public void aRowTapPlaysTheArtistsSongsFromThatRow() {
        MediaBottomSheet sheet = openSheet(2, 0);
        assertEquals("Ann", sheet.titleView.getText().toString());
        // Tapping row 1 queues all of Ann's songs but starts at the tapped one, Gamma, and
        // playback begins.
        sheetRow(sheet, 1).performClick();
        idle(100);
        assertEquals(Arrays.asList("alpha", "Gamma"), titles(queue()));
        assertEquals("Gamma", WorkActivity.playerService.getTrack().getTitle());
        assertEquals(Player.PlaybackState.playing, WorkActivity.playerService.getState());
    }

    @Test
    public void queueAndPlayFromASongsMenu() {
        // Genre page row 0 is Jazz, whose only song is Beta.
        MediaBottomSheet sheet = openSheet(3, 0);
        menu(sheetRow(sheet, 0), "Queue");
        // Queueing into an empty queue also starts playback.
        assertEquals(Arrays.asList("Beta"), titles(queue()));
        assertEquals(Player.PlaybackState.playing, WorkActivity.playerService.getState());
        // The confirmation text may sit in the activity window or in the sheet's dialog window, so
        // both are searched.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Beta added to queue")
                || texts(sheet.getDialog().getWindow().getDecorView()).contains("Beta added to queue"));
        // Genre row 1 is Rock; inside it, row 1 is Gamma.
        sheet = openSheet(3, 1);
        menu(sheetRow(sheet, 1), "Queue");
        assertEquals(Arrays.asList("Beta", "Gamma"), titles(queue()));
        // Queueing appends without changing the current track.
        assertEquals("Beta", WorkActivity.playerService.getTrack().getTitle());
        // Play replaces the whole queue with just that song.
        menu(sheetRow(sheet, 0), "Play");
        assertEquals(Arrays.asList("alpha"), titles(queue()));
        assertEquals("alpha", WorkActivity.playerService.getTrack().getTitle());
    }

    @Test
    public void addToAPlaylistOrANewOneThatThePlaylistsPageShows() {
        // The database already holds Favourites, so Road is the second playlist.
        db.createPlaylist("Road");
        WorkActivity.viewPager.setCurrentItem(1);
        idle(100);
        MediaBottomSheet sheet = openSheet(1, 0);
        menu(sheetRow(sheet, 0), "Add to playlist", "Road");
        assertEquals(Arrays.asList("alpha"), titles(entries("Road")));

        // The second menu level offers Create New Playlist, which opens CreatePlaylistDialog
        // instead of adding at once.
        menu(sheetRow(sheet, 1), "Add to playlist", "Create New Playlist");
        CreatePlaylistDialog create = (CreatePlaylistDialog) fm.findFragmentByTag("CreatePlaylist");
        // An empty name shows a prompt and creates nothing, leaving two playlists.
        create.createButton.performClick();
        idle(100);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Enter new playlist name"));
        assertEquals(2, db.getPlaylists().size());
        // The padded name is trimmed: entries("Night") matches by exact name, and Gamma lands
        // there.
        create.nameInput.setText(" Night ");
        create.createButton.performClick();
        idle(100);
        assertEquals(Arrays.asList("Gamma"), titles(entries("Night")));
        WorkActivity.viewPager.setCurrentItem(0);
        idle(100);
        // The playlists page lists them after Favourites in creation order.
        assertEquals(Arrays.asList("Favourites", "Road", "Night"), pageTitles(0, R.id.is_title));
    }

    @Test
    public void setAsRingtoneLeavesOneRingtoneRowForTheFile() {
        MediaBottomSheet sheet = openSheet(3, 0);
        String path = sheet.adapter.songs.get(0).getFile().getAbsolutePath();
        menu(sheetRow(sheet, 0), "Set as Ringtone");
        // Looks up the media-store rows by file path; the menu action must leave exactly one.
        Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{path}, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex("is_ringtone")));
        assertEquals(0, row.getInt(row.getColumnIndex("is_music")));
        // Column 0 of the row is taken as its id, and the default ringtone must point at that
        // row's content URI.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(path), row.getLong(0)),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        row.close();
    }

    @Test
    public void setAsRingtoneOnTheSongsPageAsksForTheWriteSettingsGrantFirst() {
        String path = activity.songList.get(0).getFile().getAbsolutePath();
        // With the write-settings app-op denied, the first attempt should send the user to the
        // system settings screen.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        menu(row(4, 0), "Set as Ringtone");
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // A denied attempt changes nothing: there is no default ringtone and the row is still
        // flagged as music.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{path}, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex("is_music")));
        row.close();

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        menu(row(4, 0), "Set as Ringtone");
        // getNextStartedActivity consumes the intent it returns, so null here means the allowed
        // attempt started no new activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{path}, null);
        row.moveToFirst();
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(path), row.getLong(0)),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        row.close();
    }

    @Test
    public void shareHandsOnTheSongsMediaStoreEntryWithReadAccess() {
        AudioFile song = activity.songList.get(0);
        menu(row(4, 0), "Share");
        // The started activity is a chooser; the share intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The receiving app gets read access to the content URI through this flag.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deletingASongTakesItsFileQueueEntryPlaylistsAndGroups() {
        // Tapping Beta on the songs page queues all three songs and plays Beta.
        row(4, 1).performClick();
        idle(100);
        AudioFile beta = WorkActivity.playerService.getTrack();
        // Playlist 0 is Favourites, so the delete must also remove this entry.
        db.addToPlaylist(0, beta.getId());
        MediaBottomSheet sheet = openSheet(3, 0);
        menu(sheetRow(sheet, 0), "Delete");
        // From here the background half runs on its own thread and is joined, so the click returns
        // after it; results still need idle().
        ShadowPausedAsyncTask.overrideExecutor(LibrarySheetsTest::onWorker);
        click(R.id.conf_bt_delete);
        // the worker only finds the songs; the lists the pages read and the queue change on the main thread
        assertEquals(3, activity.songList.size());
        assertEquals(3, queue().size());
        idle(100);

        // Once the looper has run, the file, list rows, queue entry and playlist entry are all
        // gone.
        assertFalse(beta.getFile().exists());
        assertEquals(Arrays.asList("alpha", "Gamma"), titles(activity.songList));
        assertEquals(Arrays.asList("alpha", "Gamma"), titles(queue()));
        assertFalse(db.containsTrack(beta.getId()));
        // Deleting the playing track stops playback.
        assertEquals(Player.PlaybackState.stopped, WorkActivity.playerService.getState());
        // Album Second and artist Bob held only Beta, so each list drops to one.
        assertEquals(1, activity.albumList.size());
        assertEquals(1, activity.artistList.size());
        WorkActivity.viewPager.setCurrentItem(3);
        idle(100);
        assertEquals(Arrays.asList("Rock"), pageTitles(3, R.id.aral_tv_title));
    }

    @Test
    public void deletingAnAlbumTakesItsSongsAndOnlyItsOwnArt() {
        // Albums sort First, then Second, and each gets its own art row in the media store.
        Song first = activity.albumList.get(0), second = activity.albumList.get(1);
        for (Song album : activity.albumList) {
            ContentValues art = new ContentValues();
            art.put("album_id", album.getId());
            art.put("_data", "/art/" + album.getTitle());
            activity.getContentResolver().insert(WorkActivity.albumArtUri, art);
        }
        WorkActivity.viewPager.setCurrentItem(1);
        idle(100);
        // Album page row 0 is First.
        menu(row(1, 0), "Delete");
        click(R.id.conf_bt_delete);
        // another delete dialog opened before the first one's task ends
        ConfirmDeleteDialog.newInstance(second, WorkActivity.MediaCategory.ALBUMS);
        idle(100);

        assertEquals(Arrays.asList("Beta"), titles(activity.songList));
        assertEquals(Arrays.asList("Second"), pageTitles(1, R.id.aral_tv_title));
        // Only First's art row goes; Second's is kept.
        assertEquals(0, artRows(first));
        assertEquals(1, artRows(second));
    }

    @Test
    public void playlistsPageQueuesAndClearsAPlaylistAndTheFavouriteButtonFollows() {
        // Playlist 0 is Favourites. songList is in title order, so index 2 is Gamma and index 0 is
        // alpha.
        db.addToPlaylist(0, activity.songList.get(2).getId());
        db.addToPlaylist(0, activity.songList.get(0).getId());
        menu(row(0, 0), "Queue");
        // Gamma was added first, yet the queue comes out alpha, Gamma.
        assertEquals(Arrays.asList("alpha", "Gamma"), titles(queue()));
        assertEquals("alpha", WorkActivity.playerService.getTrack().getTitle());
        // alpha is in Favourites, so the favourite button shows the on icon.
        assertEquals(R.drawable.ic_i_fav_on, favIcon());

        menu(row(0, 0), "Clear list");
        assertTrue(db.getPlaylistEntries(0).isEmpty());
        // Clearing Favourites while its track plays turns the button off.
        assertEquals(R.drawable.ic_fav_off, favIcon());
    }

    @Test
    public void clearingFavouritesWhileNothingPlays() {
        // The same clear as above, but before anything has been played or queued.
        db.addToPlaylist(0, activity.songList.get(0).getId());
        menu(row(0, 0), "Clear list");
        assertTrue(db.getPlaylistEntries(0).isEmpty());
    }

    @Test
    public void removingFromAPlaylistActsOnTheRowsOwnSongAndOnlyFavouritesTurnsTheButtonOff() {
        db.createPlaylist("Road");
        // Index 1 is Road, after Favourites; its id feeds addToPlaylist.
        long road = db.getPlaylists().get(1).getId();
        for (AudioFile song : activity.songList) {
            db.addToPlaylist(road, song.getId());
            db.addToPlaylist(0, song.getId());
        }
        // Rebuilds the activity so the pages load the playlists just written, and connects the
        // service again as setUp does.
        start();
        ServiceHost.connect(PService.class);
        row(4, 0).performClick();
        idle(100);
        assertEquals(R.drawable.ic_i_fav_on, favIcon());

        // Playlists page row 1 is Road.
        MediaBottomSheet sheet = openSheet(0, 1);
        assertEquals("Songs from Road", sheet.titleView.getText().toString());
        menu(sheetRow(sheet, 0), "Remove from Road");
        // Removing the playing alpha from Road leaves the button on, because only Favourites
        // drives it.
        assertEquals(R.drawable.ic_i_fav_on, favIcon());
        // the row that moved up removes its own song
        menu(sheetRow(sheet, 0), "Remove from Road");
        assertEquals(Arrays.asList("Gamma"), titles(entries("Road")));

        sheet.dismiss();
        sheet = openSheet(0, 0);
        // Favourites row 0 is alpha, the playing track, so this removal turns the button off.
        menu(sheetRow(sheet, 0), "Remove from Favourites");
        assertEquals(R.drawable.ic_fav_off, favIcon());
    }

    @Test
    public void playlistPickerAddsTheCurrentTrackToThePickedPlaylist() {
        db.createPlaylist("Road");
        row(4, 1).performClick();
        idle(100);
        // A long click on the favourite button opens the playlist picker for the current track,
        // Beta.
        activity.favButton.performLongClick();
        idle(100);
        PlaylistPickerSheet picker = (PlaylistPickerSheet) fm.findFragmentByTag("PlaylistPickerSheet");
        // Rows are Favourites, Road, then the create entry at position 2.
        assertEquals("Create new playlist...", ((TextView) listRow(picker.list, 2).findViewById(R.id.bsb_item_text_tv)).getText().toString());
        listRow(picker.list, 1).performClick();
        idle(100);
        assertEquals(Arrays.asList("Beta"), titles(entries("Road")));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("1 song(s) added to Road"));
        // Beta went to Road, not Favourites, so the button stays off.
        assertEquals(R.drawable.ic_fav_off, favIcon());

        activity.favButton.performLongClick();
        idle(100);
        picker = (PlaylistPickerSheet) fm.findFragmentByTag("PlaylistPickerSheet");
        // Row 0 is Favourites, and picking it turns the button on.
        listRow(picker.list, 0).performClick();
        idle(100);
        assertTrue(db.containsTrack(WorkActivity.playerService.getTrack().getId()));
        assertEquals(R.drawable.ic_i_fav_on, favIcon());
    }

    @Test
    public void propertiesOfASongOnTheSongsPage() {
        menu(row(4, 0), "Properties");
        InformationDialog info = (InformationDialog) fm.findFragmentByTag("InformationDialog");
        String text = ((TextView) info.getDialog().findViewById(R.id.info_tv_content)).getText().toString();
        // Passing text as the message shows the whole dialog body when the check fails; lines
        // between Genre and Duration are not checked.
        assertTrue(text, text.startsWith("Title : alpha\nAlbum : First\nArtist : Ann\nGenre : Rock\n"));
        assertTrue(text, text.contains("\nDuration : 0:00\nTrack : 1\nPath : " + activity.songList.get(0).getFile().getAbsolutePath()));
    }

    @Test
    public void savedTagsShowInTheSheetTheEditorWasOpenedFrom() {
        MediaBottomSheet sheet = openSheet(3, 0);
        // Genre row 0 is Jazz, and its row 0 is Beta.
        menu(sheetRow(sheet, 0), "Edit");
        TagEditorSheet editor = (TagEditorSheet) fm.findFragmentByTag("TagEditorSheet");
        editor.titleEdit.setText("Bravo");
        editor.saveButton.performClick();
        idle(100);
        // The row is re-read from the same open sheet, so the save must refresh the sheet that
        // launched the editor.
        assertEquals("Bravo", ((TextView) sheetRow(sheet, 0).findViewById(R.id.aral_tv_title)).getText().toString());
    }

    @Test
    public void topAndRecentListsSkipPlaysOfATrackNoLongerInTheLibrary() {
        // songList index 1 is Beta, and id 9999 belongs to no song.
        db.recordPlay(activity.songList.get(1).getId());
        db.recordPlay(9999);
        // Each of the three lists must hold only the entry from Beta's play: album Second for
        // TALBUMS, and Beta itself otherwise.
        for (MediaListSheet.ListType type : new MediaListSheet.ListType[]{MediaListSheet.ListType.TALBUMS,
                MediaListSheet.ListType.TSONGS, MediaListSheet.ListType.RPLAYED}) {
            MediaListSheet sheet = MediaListSheet.newInstance();
            sheet.setListType(type);
            sheet.show(fm, "MediaListSheet");
            idle(100);
            assertEquals(1, sheet.recyclerView.getAdapter().getItemCount());
            assertEquals(type == MediaListSheet.ListType.TALBUMS ? "Second" : "Beta",
                    ((TextView) listRow(sheet.recyclerView, 0).findViewById(R.id.aral_tv_title)).getText().toString());
            sheet.dismiss();
            // Lets the dismissal finish before the next sheet is shown under the same tag.
            idle(100);
        }
    }

    // --- helpers

    MediaBottomSheet openSheet(int page, int i) {
        // Returns null if the tap opened no sheet under the GeneralBottomSheet tag.
        row(page, i).performClick();
        idle(100);
        return (MediaBottomSheet) fm.findFragmentByTag("GeneralBottomSheet");
    }

    View row(int page, int i) {
        // getChildAt counts laid-out child views, not adapter positions, so i matches position i
        // only while the list sits at its top.
        RecyclerView list = WorkActivity.pagerAdapter.getItem(page).getView().findViewById(R.id.f_rv);
        return list.getChildAt(i);
    }

    List<String> pageTitles(int page, int id) {
        RecyclerView list = WorkActivity.pagerAdapter.getItem(page).getView().findViewById(R.id.f_rv);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    static View sheetRow(MediaBottomSheet sheet, int position) {
        return listRow(sheet.recyclerView, position);
    }

    static View listRow(RecyclerView list, int position) {
        // Measuring and laying out at a fixed 1000 by 2000 creates the view holders.
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // reading itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's menu and picks the items with these titles, one menu after another. */
    static void menu(View row, String... titles) {
        // Rows that have aral_bt_more use it; otherwise is_bt_more is pressed.
        View more = row.findViewById(R.id.aral_bt_more);
        (more != null ? more : row.findViewById(R.id.is_bt_more)).performClick();
        for (String title : titles) {
            // Each pick reads the newest popup, so the search runs in the submenu that the
            // previous pick opened.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView list = (ListView) find(popup.getContentView(), ListView.class);
            int i = 0;
            // A title absent from the menu runs the index past the adapter's end and throws.
            while (!((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title))
                i++;
            // Position and id are both i, and no item view is passed.
            list.performItemClick(null, i, i);
            // Lets the picked action and any popup it opens finish before the next title.
            idle(100);
        }
    }

    /** Presses the button with the id in the dialog on top. */
    void click(int id) {
        // Idling first lets a dialog opened by the last action appear, so getLatestDialog returns
        // it.
        idle(100);
        find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), id).performClick();
    }

    static View find(View view, Object what) {
        // A Class matches by instance test; anything else is unboxed as an Integer view id. The
        // search is depth-first, the first match wins, and it returns null if nothing matches.
        if (what instanceof Class ? ((Class<?>) what).isInstance(view) : view.getId() == (int) what)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), what);
            if (found != null)
                return found;
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Buttons and EditTexts extend TextView, so their text is collected too, in depth-first
        // order.
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    void setWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the app-op for this process's uid and package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    /** Runs an AsyncTask's background half on a thread of its own, as on a device, and waits for it. */
    static void onWorker(Runnable task) {
        // Joining before returning keeps the test in order: the background half ends before
        // execute returns, while its result still goes through the main looper.
        Thread worker = new Thread(task);
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            // An interrupt fails the test.
            throw new AssertionError(e);
        }
    }

    int favIcon() {
        // Reads the resource id the current drawable was made from, so tests can compare it with
        // R.drawable ids.
        return shadowOf(((ImageView) activity.favButton).getDrawable()).getCreatedFromResId();
    }

    static List<AudioFile> queue() {
        return WorkActivity.playerService.getTracks();
    }

    List<AudioFile> entries(String playlist) {
        List<AudioFile> songs = new ArrayList<>();
        // Every playlist with that exact name contributes. Each entry's track id is mapped through
        // the activity's trackMap, so an id missing from it adds null.
        for (PlaylistInfo p : db.getPlaylists())
            if (p.getName().equals(playlist))
                for (PlaylistEntry entry : db.getPlaylistEntries(p.getId()))
                    songs.add(activity.trackMap.get(entry.getTrackId()));
        return songs;
    }

    int artRows(Song album) {
        Cursor c = activity.getContentResolver().query(ContentUris.withAppendedId(WorkActivity.albumArtUri, album.getId()),
                null, null, null, null);
        // Closed before returning, so each call releases its cursor.
        int n = c.getCount();
        c.close();
        return n;
    }

    static List<String> titles(List<AudioFile> songs) {
        List<String> titles = new ArrayList<>();
        for (AudioFile song : songs)
            titles.add(song.getTitle());
        return titles;
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then, including
        // AsyncTask results and posted view work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
