/*
 * Robolectric tests of FeedbackReporter sending a usage report to a receiver that records each
 * request body. setUp seeds the databases, points the report URL at the receiver, records one
 * equalizer use and one history track. The first test sends twice from UserExperienceSheet: first
 * with the play history, then after the media row is tapped, without it, checking that the first
 * send stored a session start that the second one carries. The second test turns the main status
 * off and expects no request and no stored session start.
 */
package com.garterio.impulser1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.database.UsageDatabase;
import com.garterio.impulser1.dialogs.UserExperienceSheet;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.standin.StandInServer;

import org.junit.After;
import com.garterio.impulser1.host.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackReporterTest {

    Application app;
    StandInServer receiver;
    UsageDatabase usage;

    @Before
    public void setUp() throws Exception {
        ServiceHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The receiver records each request; tearDown closes it.
        receiver = new StandInServer();
        StartupActivity.seedDatabases(app);
        new AppDatabase(app).setReportUrl(receiver.url("/report"));
        usage = new UsageDatabase(app);
        // One increment, so the report's eqcount field reads "1".
        usage.incrementEqCount();
        // The expected history line below is built from this track's fields.
        usage.saveTrack(new AudioFile(7, "Song A", "Artist A", 3, "Album A", 4, "Rock", "Composer A", 200000, 5, 0, null));
    }

    @After
    public void tearDown() {
        receiver.close();
    }

    @Test
    public void sendSendsTheCountersWithThePlayHistoryAndWithoutItOnceMediaIsOff() throws Exception {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        UserExperienceSheet.newInstance().showUserExperience(activity.getSupportFragmentManager());
        idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UserExperience");

        sheet.getDialog().findViewById(R.id.ux_bt_send).performClick();
        idle();
        Map<String, String> report = form(receiver.received().get(0).body);
        assertEquals("1", report.get("eqcount"));
        // No session start is stored yet, so -1 is sent; the send then stores one, which
        // getSessionStart returns below.
        assertEquals("-1", report.get("sdate"));
        // Each history entry begins with a newline, so a single track gives "\n" followed by its
        // comma-separated fields.
        assertEquals("\nSong A,Album A,Artist A,Rock,Composer A,200000,5", report.get("history"));
        long sent = usage.getSessionStart();
        assertNotEquals(-1, sent);

        // Tapping the media row switches the history off for the next send.
        sheet.getDialog().findViewById(R.id.ux_rl_media).performClick();
        sheet.getDialog().findViewById(R.id.ux_bt_send).performClick();
        idle();
        report = form(receiver.received().get(1).body);
        // The second report carries the session start stored by the first send.
        assertEquals("" + sent, report.get("sdate"));
        assertFalse(report.containsKey("history"));
    }

    @Test
    public void nothingIsSentWhileReportsAreSwitchedOff() {
        usage.setMainStatus(false);
        new FeedbackReporter(app, null).sendReport(false);
        idle();
        assertTrue(receiver.received().isEmpty());
        // Besides sending nothing, the switched-off reporter leaves the session start at -1.
        assertEquals(-1, usage.getSessionStart());
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Splits an x-www-form-urlencoded body on "&" and then on the first "=", decoding only the
     * values; for example "a=1&h=%0Ax" gives a=1 and h="\nx". A pair without "=" throws.
     */
    static Map<String, String> form(String body) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }
}
