/*
 * Robolectric tests of the dialogs opened from the main screen: the apps menu, settings and the
 * screens it opens, the theme and album-grid sheets, search, top tracks, the changelog and the
 * storage permission notices. start builds WorkActivity from a given intent after resetting
 * ServiceHost, storing defaults and a Last.fm base that gets no answer; it then connects PService.
 * startGranted grants storage first, so no notice appears. AsyncTasks run in place, and idle moves
 * the main looper so dialog transactions and posted work finish. systemAnswers delivers the result
 * of the storage request directly to the activity.
 */
package com.garterio.impulser1.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.garterio.grid.ImageGrid;
import com.garterio.impulser1.Player;
import com.garterio.impulser1.SoundFX;
import com.garterio.impulser1.host.MediaStoreProvider;
import com.garterio.impulser1.host.TaggedMp3;
import com.garterio.impulser1.social.FacebookDialog;

import java.util.ArrayList;

import uz.shift.colorpicker.LineColorPicker;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garterio.impulser1.PService;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.host.ServiceHost;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.standin.LastFmServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Defaults are stored before every test, and start stores them again, since some tests
        // start the activity twice.
        new AppDatabase(app).ensureDefaults();
    }

    WorkActivity start(Intent intent) {
        // Reset on every start, so a second start in the same test begins with the same process
        // state as the first.
        ServiceHost.freshProcess();
        ServiceHost.playFilesFor(10000);
        // Last.fm's address points at this machine, where nothing answers
        new AppDatabase(app).ensureDefaults();
        // No test reaches a real service unless it stores its own base afterwards, as the top
        // tracks test does.
        new AppDatabase(app).setLastFmBase("http://127.0.0.1:9/");
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class, intent).setup().get();
        // Connecting after setup gives WorkActivity.playerService a service that the tests can
        // drive and query.
        ServiceHost.connect(PService.class);
        idle(10);
        return activity;
    }

    WorkActivity startGranted() {
        // Granting before the activity starts stops the storage notice from appearing over the
        // screens under test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return start(null);
    }

    @Test
    public void eachMenuEntryOpensItsScreenAndClosesTheMenu() {
        WorkActivity activity = startGranted();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Rows and dialog tags are paired by index; each entry must close the menu and show its
        // own dialog.
        int[] rows = {R.id.rl_sh, R.id.rl_set, R.id.rl_web, R.id.rl_fb};
        String[] screens = {"SearchDialog", "SettingsSheet", "TopPlayingNetworkSheet", "FacebookDialog"};
        for (int i = 0; i < rows.length; i++) {
            // The menu is opened again each round, because every entry closes it.
            activity.findViewById(R.id.work_bt_apps).performClick();
            idle(10);
            ((DialogFragment) fm.findFragmentByTag("AppsFragment")).getView().findViewById(rows[i]).performClick();
            idle(10);
            assertNull(fm.findFragmentByTag("AppsFragment"));
            DialogFragment screen = (DialogFragment) fm.findFragmentByTag(screens[i]);
            assertTrue(screens[i], screen.getDialog().isShowing());
            // Dismissing the screen leaves no dialog behind before the next round opens the menu.
            screen.dismiss();
            idle(10);
        }

        // the Facebook entry shares the app's store page
        FacebookDialog.newInstance().showDialog(fm);
        idle(10);
        ((DialogFragment) fm.findFragmentByTag("FacebookDialog")).getView().findViewById(R.id.fb_bt_share).performClick();
        // Sharing goes through a chooser, so the post is the intent wrapped in the chooser's
        // EXTRA_INTENT.
        Intent post = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, post.getAction());
        // The shared text ends with this package's store id, whatever comes before it.
        assertTrue(post.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + app.getPackageName()));
    }

    @Test
    public void withoutANetworkTheTopTracksEntryOnlyLeavesANote() {
        WorkActivity activity = startGranted();
        // A null active network makes the device look offline to the menu's check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.openAppsMenu();
        idle(10);
        FragmentManager fm = activity.getSupportFragmentManager();
        ((DialogFragment) fm.findFragmentByTag("AppsFragment")).getView().findViewById(R.id.rl_web).performClick();
        idle(100);
        assertNull(fm.findFragmentByTag("TopPlayingNetworkSheet"));
        assertTrue(((DialogFragment) fm.findFragmentByTag("AppsFragment")).getDialog().isShowing());
        // The note is found by collecting every TextView's text under the window, and the menu
        // stays open behind it.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("This feature requires an active internet connection ..."));
    }

    @Test
    public void settingsAreStoredAndTheHeadsetOneStartsPlayback() {
        WorkActivity activity = startGranted();
        FragmentManager fm = activity.getSupportFragmentManager();
        SettingsSheet.newInstance().showSettingsSheet(fm);
        idle(10);
        Dialog sheet = ((DialogFragment) fm.findFragmentByTag("SettingsSheet")).getDialog();
        // Each row is clicked once; afterwards the stored values read false for visualisation and
        // playback, and true for starting on headset.
        sheet.findViewById(R.id.ss_rl_vis).performClick();
        sheet.findViewById(R.id.ss_rl_pause).performClick();
        sheet.findViewById(R.id.ss_rl_headset).performClick();
        AppDatabase database = new AppDatabase(app);
        assertFalse(database.isVisEnabled());
        assertFalse(database.isPlaybackEnabled());
        assertTrue(database.isStartOnHeadset());

        ArrayList<AudioFile> queue = new ArrayList<>();
        queue.add(song(1, "Morning Light", "The Samples", "Open Fields"));
        WorkActivity.playerService.addToQueue(queue);
        // A state of 1 in ACTION_HEADSET_PLUG means a headset was plugged in. With start on
        // headset stored and one song queued, this starts playback.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(10);
        assertEquals(Player.PlaybackState.playing, WorkActivity.playerService.getState());
    }

    @Test
    public void settingsRowsOpenTheOtherSettingsScreens() {
        WorkActivity activity = startGranted();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Seven rows are paired with the tags of the screens they open; each must also close the
        // settings sheet, which is why the sheet is shown again every round.
        int[] rows = {R.id.ss_tv_themes, R.id.ss_tv_grid, R.id.ss_tv_timer, R.id.ss_tv_grabber, R.id.ss_tv_ux,
                R.id.ss_tv_perms, R.id.ss_tv_donate};
        String[] screens = {"ThemesBottomSheet", "AlbumGridBottomSheet", "TimerBottomSheet", "GrabberDialog",
                "UserExperience", "PermissionsExplained", "Donate"};
        for (int i = 0; i < rows.length; i++) {
            SettingsSheet.newInstance().showSettingsSheet(fm);
            idle(10);
            ((DialogFragment) fm.findFragmentByTag("SettingsSheet")).getDialog().findViewById(rows[i]).performClick();
            idle(10);
            assertNull(fm.findFragmentByTag("SettingsSheet"));
            assertNotNull(screens[i], fm.findFragmentByTag(screens[i]));
        }
        SettingsSheet.newInstance().showSettingsSheet(fm);
        idle(10);
        ((DialogFragment) fm.findFragmentByTag("SettingsSheet")).getDialog().findViewById(R.id.ss_tv_fx).performClick();
        assertEquals(SoundFX.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theThemeColourIsStoredAndRepaintsTheMainScreen() {
        WorkActivity activity = startGranted();
        ThemesBottomSheet.newInstance().showSheet(activity.getSupportFragmentManager());
        idle(10);
        Dialog sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ThemesBottomSheet")).getDialog();
        // The second entry of the app's background colour array is chosen, so the picker holds a
        // colour it offers.
        int red = app.getResources().getIntArray(R.array.av_colors_bg)[1];
        ((LineColorPicker) sheet.findViewById(R.id.set_color_picker)).setSelectedColor(red);
        sheet.findViewById(R.id.set_bt_style_set).performClick();
        idle(10);
        assertEquals(red, new AppDatabase(app).getStyle());
        // The colour is both stored and applied at once to the main screen's root background.
        assertEquals(red, ((ColorDrawable) activity.findViewById(R.id.work_root).getBackground()).getColor());
    }

    @Test
    public void theGridSwitchRemovesAndRestoresTheGridAndSaveResizesIt() throws Exception {
        File music = folder.newFolder("music");
        // One tagged file is registered so the library has an album to fill the grid.
        TaggedMp3.write(music, "01", "Morning Light", "The Samples", "Open Fields", "Ambient", 1, 1, 0xE53935);
        MediaStoreProvider.register(music);
        WorkActivity activity = startGranted();
        ViewGroup holder = activity.findViewById(R.id.work_grid);
        assertTrue(holder.getChildAt(0) instanceof ImageGrid);
        AlbumGridBottomSheet.newInstance().showSheet(activity.getSupportFragmentManager());
        idle(10);
        Dialog sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AlbumGridBottomSheet")).getDialog();

        // Switching the grid off stores the choice, empties the holder and disables the size
        // button. The second click switches it back on.
        sheet.findViewById(R.id.set_rl_igrid).performClick();
        assertFalse(new AppDatabase(app).isIgridEnabled());
        assertEquals(0, holder.getChildCount());
        assertFalse(sheet.findViewById(R.id.set_bt_grid_set).isEnabled());
        sheet.findViewById(R.id.set_rl_igrid).performClick();
        assertTrue(new AppDatabase(app).isIgridEnabled());

        ((NumberPicker) sheet.findViewById(R.id.set_np_rows)).setValue(3);
        ((NumberPicker) sheet.findViewById(R.id.set_np_cols)).setValue(4);
        // Saving stores 3 rows and 4 columns, and the grid in the holder afterwards has those
        // sizes.
        sheet.findViewById(R.id.set_bt_grid_set).performClick();
        assertEquals(3, new AppDatabase(app).getIgridRows());
        assertEquals(4, new AppDatabase(app).getIgridCols());
        ImageGrid grid = (ImageGrid) holder.getChildAt(0);
        assertEquals(3, grid.getGridRows());
        assertEquals(4, grid.getGridColumns());
    }

    @Test
    public void searchFindsSongsByTitleArtistAndAlbumAndPlaysTheTappedOne() {
        WorkActivity activity = startGranted();
        // Songs are added straight to songList, which the search dialog reads. The ids 1 to 3 let
        // the played track be identified later.
        activity.songList.add(song(1, "Morning Light", "The Samples", "Open Fields"));
        activity.songList.add(song(2, "City Lights", "Night Owls", "Night Drive"));
        activity.songList.add(song(3, "Long Road", "The Samples", "Highway"));
        SearchDialog search = SearchDialog.newInstance();
        search.showDialog(activity.getSupportFragmentManager());
        idle(10);

        EditText query = search.getView().findViewById(R.id.sd_et);
        // "LIGHT" matches two titles ignoring case, listed in songList order.
        query.setText("LIGHT");
        assertEquals("Morning Light|City Lights", titles(search));
        // "samples" matches the artist of songs 1 and 3.
        query.setText("samples");
        assertEquals("Morning Light|Long Road", titles(search));
        // The whole phrase matches only the album "Night Drive". "Night Owls" holds "night" but
        // not "night drive", so one result remains.
        query.setText("night drive");
        assertEquals("City Lights", titles(search));
        assertEquals("Songs : 1", ((TextView) search.getView().findViewById(R.id.sd_tv_info)).getText().toString());
        query.setText("jazz");
        assertEquals("No songs found.", ((TextView) search.getView().findViewById(R.id.sd_tv_info)).getText().toString());

        query.setText("road");
        RecyclerView list = search.getView().findViewById(R.id.sd_rv);
        // Measuring and laying out the list makes the RecyclerView create its rows, which do not
        // exist before layout.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        idle(10);
        // The tapped row is Long Road, so the service now holds track 3, and the dialog has closed
        // itself.
        assertEquals(3, WorkActivity.playerService.getTrack().getId());
        assertFalse(search.isAdded());
    }

    @Test
    public void topTracksListTheServicesChartMostPlayedFirst() throws Exception {
        File catalogue = folder.newFile("lastfm.tsv");
        // Tab-separated lines: one album and three tracks. Only the tracks with a trailing play
        // count, 1200 and 5400, are asserted; Long Road has none, and the sheet counts two tracks.
        Files.write(catalogue.toPath(), ("album\tOpen Fields\tThe Samples\t-\n"
                + "track\tMorning Light\tThe Samples\tOpen Fields\tAmbient\t1200\n"
                + "track\tLong Road\tThe Samples\tOpen Fields\tAmbient\n"
                + "track\tCity Lights\tNight Owls\tNight Drive\tElectronic\t5400\n").getBytes("UTF-8"));
        LastFmServer lastFm = LastFmServer.start(catalogue, 0);
        WorkActivity activity = startGranted();
        // Stored after start, which had set the address that gets no answer, so the sheet asks
        // this server.
        new AppDatabase(app).setLastFmBase(lastFm.baseUrl());
        TopPlayingNetworkSheet sheet = TopPlayingNetworkSheet.newInstance();
        sheet.showSheet(activity.getSupportFragmentManager());
        idle(100);
        // The server can stop here, because the sheet's request already ran in place during show
        // and idle.
        lastFm.stop();

        Dialog dialog = sheet.getDialog();
        assertEquals("Tracks : 2", ((TextView) dialog.findViewById(R.id.tt_tv_info)).getText().toString());
        RecyclerView list = dialog.findViewById(R.id.tt_rv);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Rows are numbered from 1 and ordered by play count, so City Lights with 5400 plays comes
        // before Morning Light with 1200.
        assertEquals("1. City Lights", ((TextView) list.getChildAt(0).findViewById(R.id.aral_tv_title)).getText().toString());
        assertEquals("Night Owls - 5400 plays", ((TextView) list.getChildAt(0).findViewById(R.id.aral_tv_stitle)).getText().toString());
        assertEquals("2. Morning Light", ((TextView) list.getChildAt(1).findViewById(R.id.aral_tv_title)).getText().toString());
    }

    @Test
    public void theChangelogShowsAfterAnUpdateOnly() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // VERSIONCHANGED set to true makes the activity show the Changelog dialog.
        WorkActivity activity = start(new Intent(app, WorkActivity.class).putExtra("VERSIONCHANGED", true));
        DialogFragment changelog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Changelog");
        RecyclerView list = changelog.getView().findViewById(R.id.changelog);
        list.measure(0, 0);
        // Taller than the search list so that enough changelog rows are laid out for the asserted
        // line to exist.
        list.layout(0, 0, 1000, 2000);
        assertTrue(texts(list).contains("Search, settings and the top tracks from the network"));
        changelog.getView().findViewById(R.id.cl_bt_ok).performClick();
        idle(10);
        assertFalse(changelog.isAdded());

        // With the extra false, a second start shows no changelog.
        activity = start(new Intent(app, WorkActivity.class).putExtra("VERSIONCHANGED", false));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Changelog"));
    }

    @Test
    public void withoutTheStorageGrantTheNoticeAsksAgainAndTheGrantLoadsTheLibrary() throws Exception {
        // Without the storage grant the library stays empty, and a notice dialog is shown.
        WorkActivity activity = start(null);
        assertEquals(0, activity.songList.size());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.perm_bt_request).performClick();
        assertFalse(notice.isShowing());
        // The request button closes the notice and asks for storage with request code 2, the code
        // systemAnswers replies with.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // refused, but the system may still ask: the notice comes again; then granted
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        systemAnswers(activity, PackageManager.PERMISSION_DENIED);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != notice && again.isShowing());
        again.findViewById(R.id.perm_bt_request).performClick();
        assertFalse(again.isShowing());

        File music = folder.newFolder("music");
        TaggedMp3.write(music, "01", "Morning Light", "The Samples", "Open Fields", "Ambient", 1, 1, -1);
        // Files are registered before the grant so the library loaded by the grant has a song to
        // show.
        MediaStoreProvider.register(music);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        systemAnswers(activity, PackageManager.PERMISSION_GRANTED);
        // The grant closes the latest notice, and the library loads during the following idle.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle(100);
        assertEquals("Morning Light", activity.songList.get(0).getTitle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theNoticesExitWhenRefusedAndWhenRefusedForGood() {
        WorkActivity activity = start(null);
        // Rejecting from the first notice finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.perm_bt_reject).performClick();
        assertTrue(activity.isFinishing());

        activity = start(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.perm_bt_request).performClick();
        // The rationale flag is left unset here, so a refusal counts as final. The dialog that
        // follows has no request button, only an exit that finishes the activity.
        systemAnswers(activity, PackageManager.PERMISSION_DENIED);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertNull(refused.findViewById(R.id.perm_bt_request));
        assertFalse(activity.isFinishing());
        refused.findViewById(R.id.perm_bt_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The system's answer to the storage request (it also ends the request it keeps open). */
    static void systemAnswers(WorkActivity activity, int result) {
        ReflectionHelpers.setField(android.app.Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        // Request code 2 matches the code the activity used for its storage request.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    static AudioFile song(long id, String title, String artist, String album) {
        // The id is passed in three positions and also names the file, so id 3 gives /music/3.mp3.
        return new AudioFile(id, title, artist, id, album, id, "Pop", null, 10000, 1, 0, new File("/music/" + id + ".mp3"));
    }

    static String titles(SearchDialog search) {
        StringBuilder sb = new StringBuilder();
        for (AudioFile song : search.results)
            sb.append(sb.length() > 0 ? "|" : "").append(song.getTitle());
        return sb.toString();
    }

    static String texts(View view) {
        // Collects the text of every TextView depth first, each followed by a line break, so
        // callers can check whether a line appears anywhere under the view.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due, such as
        // fragment transactions and posted callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
