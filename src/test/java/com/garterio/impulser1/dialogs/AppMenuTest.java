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
        new AppDatabase(app).ensureDefaults();
    }

    WorkActivity start(Intent intent) {
        ServiceHost.freshProcess();
        ServiceHost.playFilesFor(10000);
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class, intent).setup().get();
        ServiceHost.connect(PService.class);
        idle(10);
        return activity;
    }

    WorkActivity startGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return start(null);
    }

    @Test
    public void searchFindsSongsByTitleArtistAndAlbumAndPlaysTheTappedOne() {
        WorkActivity activity = startGranted();
        activity.songList.add(song(1, "Morning Light", "The Samples", "Open Fields"));
        activity.songList.add(song(2, "City Lights", "Night Owls", "Night Drive"));
        activity.songList.add(song(3, "Long Road", "The Samples", "Highway"));
        SearchDialog search = SearchDialog.newInstance();
        search.showDialog(activity.getSupportFragmentManager());
        idle(10);

        EditText query = search.getView().findViewById(R.id.sd_et);
        query.setText("LIGHT");
        assertEquals("Morning Light|City Lights", titles(search));
        query.setText("samples");
        assertEquals("Morning Light|Long Road", titles(search));
        query.setText("night drive");
        assertEquals("City Lights", titles(search));
        assertEquals("Songs : 1", ((TextView) search.getView().findViewById(R.id.sd_tv_info)).getText().toString());
        query.setText("jazz");
        assertEquals("No songs found.", ((TextView) search.getView().findViewById(R.id.sd_tv_info)).getText().toString());

        query.setText("road");
        RecyclerView list = search.getView().findViewById(R.id.sd_rv);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        idle(10);
        assertEquals(3, WorkActivity.playerService.getTrack().getId());
        assertFalse(search.isAdded());
    }

    @Test
    public void topTracksListTheServicesChartMostPlayedFirst() throws Exception {
        File catalogue = folder.newFile("lastfm.tsv");
        Files.write(catalogue.toPath(), ("album\tOpen Fields\tThe Samples\t-\n"
                + "track\tMorning Light\tThe Samples\tOpen Fields\tAmbient\t1200\n"
                + "track\tLong Road\tThe Samples\tOpen Fields\tAmbient\n"
                + "track\tCity Lights\tNight Owls\tNight Drive\tElectronic\t5400\n").getBytes("UTF-8"));
        LastFmServer lastFm = LastFmServer.start(catalogue, 0);
        new AppDatabase(app).setLastFmBase(lastFm.baseUrl());
        WorkActivity activity = startGranted();
        TopPlayingNetworkSheet sheet = TopPlayingNetworkSheet.newInstance();
        sheet.showSheet(activity.getSupportFragmentManager());
        idle(100);
        lastFm.stop();

        Dialog dialog = sheet.getDialog();
        assertEquals("Tracks : 2", ((TextView) dialog.findViewById(R.id.tt_tv_info)).getText().toString());
        RecyclerView list = dialog.findViewById(R.id.tt_rv);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals("1. City Lights", ((TextView) list.getChildAt(0).findViewById(R.id.aral_tv_title)).getText().toString());
        assertEquals("Night Owls - 5400 plays", ((TextView) list.getChildAt(0).findViewById(R.id.aral_tv_stitle)).getText().toString());
        assertEquals("2. Morning Light", ((TextView) list.getChildAt(1).findViewById(R.id.aral_tv_title)).getText().toString());
    }

    @Test
    public void theChangelogShowsAfterAnUpdateOnly() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WorkActivity activity = start(new Intent(app, WorkActivity.class).putExtra("VERSIONCHANGED", true));
        DialogFragment changelog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Changelog");
        RecyclerView list = changelog.getView().findViewById(R.id.changelog);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertTrue(texts(list).contains("Search, settings and the top tracks from the network"));
        changelog.getView().findViewById(R.id.cl_bt_ok).performClick();
        idle(10);
        assertFalse(changelog.isAdded());

        activity = start(new Intent(app, WorkActivity.class).putExtra("VERSIONCHANGED", false));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Changelog"));
    }

    @Test
    public void withoutTheStorageGrantTheNoticeAsksAgainAndTheGrantLoadsTheLibrary() {
        WorkActivity activity = start(null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.perm_bt_request).performClick();
        assertFalse(notice.isShowing());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // refused, but the system may still ask: the notice comes again; then granted
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        systemAnswers(activity, PackageManager.PERMISSION_DENIED);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != notice && again.isShowing());
        again.findViewById(R.id.perm_bt_request).performClick();
        assertFalse(again.isShowing());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        systemAnswers(activity, PackageManager.PERMISSION_GRANTED);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theNoticesExitWhenRefusedAndWhenRefusedForGood() {
        WorkActivity activity = start(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.perm_bt_reject).performClick();
        assertTrue(activity.isFinishing());

        activity = start(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.perm_bt_request).performClick();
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
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    static AudioFile song(long id, String title, String artist, String album) {
        return new AudioFile(id, title, artist, id, album, id, "Pop", null, 10000, 1, 0, new File("/music/" + id + ".mp3"));
    }

    static String titles(SearchDialog search) {
        StringBuilder sb = new StringBuilder();
        for (AudioFile song : search.results)
            sb.append(sb.length() > 0 ? "|" : "").append(song.getTitle());
        return sb.toString();
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
