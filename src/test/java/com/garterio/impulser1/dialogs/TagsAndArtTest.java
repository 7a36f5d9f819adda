/*
 * Exercises the tag editor, the track and artist suggestion searches, and the album-art grabber
 * against a LastFmServer. The server is started on a small tab-separated catalogue, and its base
 * URL is stored in AppDatabase before the activity is built. Test tracks are real MP3 files with
 * ID3v2 tags, so after a save each test reads the file back with mp3agic. Dialogs are driven by
 * label: checkboxes are ticked and buttons clicked by their text, and the main looper is idled
 * after each step so posted work lands. AsyncTask background work runs inline on the calling
 * thread.
 */
package com.garterio.impulser1.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garterio.impulser1.PService;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.host.MediaStoreProvider;
import com.garterio.impulser1.host.ServiceHost;
import com.garterio.impulser1.host.ShadowMediaScanner;
import com.garterio.impulser1.host.TaggedMp3;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.standin.LastFmServer;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagsAndArtTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stopped in tearDown so no server outlives a test.
     */
    LastFmServer lastFm;
    /**
     * The bytes of a.png and s.png, compared byte for byte with what ends up in tags and art
     * files.
     */
    byte[] art, smallArt;
    WorkActivity activity;
    FragmentManager fm;
    MediaStoreProvider provider;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        art = "art of Album A".getBytes("UTF-8");
        smallArt = "art of Album S".getBytes("UTF-8");
        Files.write(folder.newFile("a.png").toPath(), art);
        Files.write(folder.newFile("s.png").toPath(), smallArt);
        File catalogue = folder.newFile("lastfm.tsv");
        // The catalogue holds two albums by Artist A with their image files, Album S's marked
        // small, and one track: Song A on Album A, in Rock.
        Files.write(catalogue.toPath(), ("album\tAlbum A\tArtist A\ta.png\n"
                + "album\tAlbum S\tArtist A\ts.png\tsmall\n"
                + "track\tSong A\tArtist A\tAlbum A\tRock\n").getBytes("UTF-8"));
        lastFm = LastFmServer.start(catalogue, 0);
        Context context = RuntimeEnvironment.getApplication();
        AppDatabase settings = new AppDatabase(context);
        settings.ensureDefaults();
        // Points the app's lookups at the local server's base URL.
        settings.setLastFmBase(lastFm.baseUrl());
        ServiceHost.freshProcess();
        // The music folder starts empty; the grabber test writes files into it and scans later.
        provider = MediaStoreProvider.register(folder.newFolder("music"));
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        ServiceHost.connect(PService.class);
        fm = activity.getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        lastFm.stop();
    }

    @Test
    public void handEditIsWrittenToTheFile() throws Exception {
        // Album id 10, as track() derives it.
        AudioFile track = track(1, "Old", "Artist A", "Album A");
        List<AudioFile> told = new ArrayList<>();
        TagEditorSheet editor = openEditor(track);
        // The listener records what the editor reports on save.
        editor.setListener(told::add);
        assertEquals("Old", editor.titleEdit.getText().toString());

        editor.titleEdit.setText("New Title");
        editor.genreEdit.setText("Jazz");
        editor.saveButton.performClick();
        idle(100);

        // Reads the tag back from disk: the untouched album stays, and the edited fields are
        // replaced.
        ID3v2 tag = new Mp3File(track.getFile().getPath()).getId3v2Tag();
        assertEquals("New Title", tag.getTitle());
        assertEquals("Album A", tag.getAlbum());
        assertEquals("Jazz", tag.getGenreDescription());
        // The same AudioFile object is updated in memory and handed to the listener.
        assertEquals("New Title", track.getTitle());
        assertSame(track, told.get(0));
    }

    @Test
    public void trackSuggestionFillsTheEditor() throws Exception {
        // Title and artist match the catalogue's track, but the album does not.
        AudioFile track = track(2, "Song A", "Artist A", "Wrong");
        TagEditorSheet editor = openEditor(track);
        editor.suggestButton.performClick();
        idle(100);

        MatchSheet sheet = (MatchSheet) fm.findFragmentByTag("MatchSheet");
        View row = row(sheet.recyclerView, 0);
        // The match row's subtitle joins album and artist from the catalogue track.
        assertEquals("Album A - Artist A", ((TextView) row.findViewById(com.garterio.impulser1.R.id.aral_tv_stitle)).getText().toString());
        row.performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(texts(choice.getWindow().getDecorView()).contains("Select attributes to copy."));
        // Only the ticked attributes are copied. Title is not ticked and stays Song A, which it
        // already was.
        confirm(choice, "Album", "Genre", "Album-Art");
        idle(100);

        assertEquals("Song A", editor.titleEdit.getText().toString());
        assertEquals("Album A", editor.albumEdit.getText().toString());
        assertEquals("Rock", editor.genreEdit.getText().toString());
        editor.saveButton.performClick();
        idle(100);

        ID3v2 tag = new Mp3File(track.getFile().getPath()).getId3v2Tag();
        assertEquals("Album A", tag.getAlbum());
        assertEquals("Rock", tag.getGenreDescription());
        assertArrayEquals(art, tag.getAlbumImage());
        // Track 2 has album id 20, and saving with art adds one art row for it.
        assertEquals(1, artRow(20).getCount());
    }

    @Test
    public void artistAlbumsReachTheEditorThroughTheAlbumsTracks() throws Exception {
        TagEditorSheet editor = openEditor(track(3, "Something", "Artist A", "Wrong"));
        editor.suggestButton.performClick();
        idle(100);
        MatchSheet sheet = (MatchSheet) fm.findFragmentByTag("MatchSheet");
        // Searches albums by the track's artist, Artist A.
        sheet.artistButton.performClick();
        idle(100);

        // Album S lists only a "small" image, the first and only one
        assertEquals(2, sheet.artistResults.size());
        assertTrue(sheet.artistResults.get(1).getArtUrl().endsWith("/images/s.png"));

        row(sheet.recyclerView, 0).performClick();
        idle(100);
        // This dialog lives in the framework fragment manager, not the support one that fm refers
        // to.
        AlbumSearchDialog tracks = (AlbumSearchDialog) activity.getFragmentManager().findFragmentByTag(AlbumSearchDialog.TAG);
        assertEquals("Album A", tracks.titleView.getText().toString());
        // Row 0 is Song A, the catalogue's only track on Album A.
        row(tracks.recyclerView, 0).performClick();
        confirm(ShadowDialog.getLatestDialog(), "Title", "Album");
        idle(100);

        assertEquals("Song A", editor.titleEdit.getText().toString());
        assertEquals("Album A", editor.albumEdit.getText().toString());
    }

    @Test
    public void anAlbumWithNoSongsShowsAnEmptyList() {
        // An empty list is valid input: the info line reads zero and the adapter has no rows.
        AlbumSearchDialog tracks = AlbumSearchDialog.newInstance();
        tracks.setSongs(new ArrayList<>());
        tracks.showIn(activity.getFragmentManager());
        idle(100);
        assertEquals("Songs : 0", tracks.infoView.getText().toString());
        assertEquals(0, tracks.recyclerView.getAdapter().getItemCount());
    }

    @Test
    @Config(shadows = ShadowMediaScanner.class)
    public void grabberSavesFoundArtAndListsTheMissingAsFailed() throws Exception {
        File music = new File(folder.getRoot(), "music");
        // Song A matches the catalogue and Lost does not, so one album is found and one fails.
        TaggedMp3.write(music, "4", "Song A", "Artist A", "Album A", "Rock", 1, 1, -1);
        TaggedMp3.write(music, "5", "Lost", "Nobody", "Nowhere", "Rock", 1, 1, -1);
        provider.scan(music);
        // Reloads so songList holds both songs; in title order Lost comes before Song A.
        activity.loadLibrary();
        idle(100);
        AudioFile missing = activity.songList.get(0), found = activity.songList.get(1);

        AlbumArtGrabberDialog grabber = AlbumArtGrabberDialog.newInstance();
        grabber.show(fm);
        idle(100);
        click(ShadowDialog.getLatestDialog(), "Proceed");
        // The longer idle lets the grabber's lookups and saves for both songs complete.
        idle(1000);

        assertEquals(1, grabber.successes.size());
        assertSame(missing, grabber.failures.get(0));
        assertArrayEquals(art, new Mp3File(found.getFile().getPath()).getId3v2Tag().getAlbumImage());
        // The art row's _data path names the file the grabber saved, and its bytes must equal
        // a.png's.
        Cursor artRow = artRow(found.getAlbumId());
        artRow.moveToFirst();
        assertArrayEquals(art, Files.readAllBytes(new File(artRow.getString(artRow.getColumnIndex("_data"))).toPath()));
        assertEquals("Fail count : 1", grabber.infoText.getText().toString());

        // a failed row opens the tag editor on its song
        row(grabber.itemList, 0).performClick();
        idle(100);
        assertSame(missing, ((TagEditorSheet) fm.findFragmentByTag("TagEditorSheet")).track);
    }

    // --- helpers

    TagEditorSheet openEditor(AudioFile track) {
        TagEditorSheet editor = TagEditorSheet.newInstance();
        editor.setTrack(track);
        editor.showEditor(fm);
        idle(100);
        return editor;
    }

    /** An MP3 of silent frames with an ID3v2 tag; album id = 10 * id. */
    AudioFile track(long id, String title, String artist, String album) throws Exception {
        File file = TaggedMp3.write(folder.getRoot(), String.valueOf(id), title, artist, album, "Pop", 1, 0.5, -1);
        // Artist id equals the track id and album id is ten times it, so track 2's album is 20.
        return new AudioFile(id, title, artist, id, album, 10 * id, null, null, 1000, 1, 0, file);
    }

    /** The album-art row MediaStore holds for the album. */
    Cursor artRow(long albumId) {
        return activity.getContentResolver().query(ContentUris.withAppendedId(WorkActivity.albumArtUri, albumId), null, null, null, null);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View row(RecyclerView list, int position) {
        // Fixed measure and layout create the view holders; a position that is not laid out gives
        // null and then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Checks the named items of a choice dialog and confirms. */
    static void confirm(Dialog choice, String... items) {
        // Collects the view tree once; a label with no matching CheckBox is skipped without error.
        List<View> views = views(choice.getWindow().getDecorView());
        for (String item : items)
            for (View v : views)
                if (v instanceof CheckBox && ((CheckBox) v).getText().toString().equals(item))
                    ((CheckBox) v).setChecked(true);
        // Confirm is pressed even when nothing was ticked.
        click(choice, "Confirm");
    }

    static void click(Dialog dialog, String label) {
        for (View v : views(dialog.getWindow().getDecorView()))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(label)) {
                v.performClick();
                return;
            }
        // The error lists every text in the dialog, to show which labels were there.
        throw new AssertionError("no " + label + " in " + texts(dialog.getWindow().getDecorView()));
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : views(root))
            if (v instanceof TextView)
                texts.add(((TextView) v).getText().toString());
        return texts;
    }

    static List<View> views(View root) {
        // Pre-order: the root comes first, then each child's subtree in child order.
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }
}
