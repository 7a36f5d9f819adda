/*
 * Robolectric tests of the update check that WorkActivity runs when it starts. A local
 * StandInServer answers the version file whose address setUp stores in AppDatabase, and each test
 * checks which sheet appears. A newer version with no url shows UpdateBottomSheet, which opens the
 * store page. A url shows BoxUpdate, which downloads the package and hands it to the installer. An
 * older version shows nothing. Sheets must also survive a recreated screen. AsyncTasks run in
 * place, so the check and any download finish before the main looper is idled.
 */
package com.garterio.impulser1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.standin.StandInServer;

import org.junit.After;
import com.garterio.impulser1.host.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

/**
 * Each test builds its own WorkActivity through start() or an ActivityController after setUp has
 * pointed the check at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    Application app;
    StandInServer source;

    @Before
    public void setUp() throws Exception {
        ServiceHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // Runs every AsyncTask on the calling thread, so network work finishes inside the call
        // that starts it and idling only has to drain posted UI work.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        source = new StandInServer();
        StartupActivity.seedDatabases(app);
        // The update address is written after seeding, so the activity's check asks this test's
        // server for /version.json.
        new AppDatabase(app).setUpdateUrl(source.url("/version.json"));
    }

    @After
    public void tearDown() {
        // Closes the server each test opened, so no listener outlives its test.
        source.close();
    }

    @Test
    public void aNewerVersionShowsTheUpdateSheetWithItsChanges() {
        // The assertions show "1.10" counting as newer than the installed version and "0.9.5" as
        // older, so versions are not compared as plain text.
        source.answer("/version.json", "{\"version\":\"1.10\",\"changes\":\"Faster search\"}");
        WorkActivity activity = start();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UpdateBottomSheet");
        TextView status = sheet.getDialog().findViewById(R.id.upd_tv_status);
        // The sheet's status text starts with a line break, then the version, a "Changes" heading,
        // a blank line and the notes.
        assertEquals("\nNew Version : 1.10\nChanges\n\nFaster search", status.getText().toString());

        sheet.getDialog().findViewById(R.id.upd_bt_update).performClick();
        // getNextStartedActivity returns the intent the update button started, here a view of the
        // store page for this package.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.garterio.impulser1", store.getDataString());
    }

    @Test
    public void aPackageToDownloadIsFetchedAndHandedToTheInstaller() throws Exception {
        byte[] apk = {1, 2, 3, 4};
        source.answer("/app.apk", apk);
        // A url in the answer selects the download path, so BoxUpdate is shown instead of
        // UpdateBottomSheet.
        source.answer("/version.json", "{\"version\":\"2.0\",\"changes\":\"New look\",\"url\":\"" + source.url("/app.apk") + "\"}");
        WorkActivity activity = start();
        DialogFragment box = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BoxUpdate");
        assertEquals("Release notes : \nNew look", ((TextView) box.getDialog().findViewById(R.id.upd_tv_status)).getText().toString());

        box.getDialog().findViewById(R.id.upd_bt_update).performClick();
        // Running the looper delivers the finished download's result, which clears updating and
        // starts the installer.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.updating);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a content URI under the app's updates authority rather than a
        // file path.
        assertEquals("com.garterio.impulser1.updates", install.getData().getAuthority());
        // The downloaded bytes are written to update.apk in the cache directory; comparing them
        // shows the body was saved whole.
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
    }

    @Test
    public void aRecreatedScreenKeepsTheUpdateSheetsNotesAndLink() throws Exception {
        source.answer("/version.json", "{\"version\":\"1.10\",\"changes\":\"Faster search\"}");
        ActivityController<WorkActivity> controller = Robolectric.buildActivity(WorkActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // rotated with the sheet showing; the new screen's own check finds a package to download
        byte[] apk = {5, 6, 7};
        source.answer("/app.apk", apk);
        source.answer("/version.json", "{\"version\":\"2.0\",\"changes\":\"New look\",\"url\":\"" + source.url("/app.apk") + "\"}");
        // The fragment manager restores the open sheet with its old notes, while the new screen's
        // own check sees version 2.0 and adds BoxUpdate.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("UpdateBottomSheet");
        assertEquals("\nNew Version : 1.10\nChanges\n\nFaster search",
                ((TextView) sheet.getDialog().findViewById(R.id.upd_tv_status)).getText().toString());

        // rotated again with the download sheet showing; nothing newer this time
        source.answer("/version.json", "{\"version\":\"0.9.5\",\"changes\":\"Old\"}");
        // The old version answer makes this screen's check show nothing, so any BoxUpdate found
        // afterwards can only be the one restored from the previous screen.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        WorkActivity activity = controller.get();
        DialogFragment box = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BoxUpdate");
        assertEquals("Release notes : \nNew look", ((TextView) box.getDialog().findViewById(R.id.upd_tv_status)).getText().toString());
        // the download runs at the tap (the tasks run in place); its hand-over to the installer is
        // the test above
        box.getDialog().findViewById(R.id.upd_bt_update).performClick();
        // The last request the server received was for the package, so the restored sheet kept the
        // download link and fetched it at the tap.
        assertEquals("/app.apk", source.received().get(source.received().size() - 1).path);
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
    }

    @Test
    public void anOlderVersionShowsNothing() {
        source.answer("/version.json", "{\"version\":\"0.9.5\",\"changes\":\"Old\"}");
        WorkActivity activity = start();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("UpdateBottomSheet"));
        // Only the version file was requested; an older version starts no download.
        assertEquals(1, source.received().size());
    }

    WorkActivity start() {
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // the sheet's fragment transaction and any posted work run.
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
