/*
 * Walks the StartupActivity intro pager from first launch to WorkActivity and checks its
 * permission and settings pages. Pages count from 0: page 2 asks for storage access, page 3 for
 * the write-settings grant, page 4 holds settings and page 5 the Finish button. Leaving page 4
 * with a grant missing sends the pager back to that grant's page, with a note naming it. The
 * settings and report sheets write to AppDatabase and UsageDatabase, which a later launch reads
 * back. AsyncTasks run inline and the write-settings grant is set through the AppOpsManager
 * shadow, so both grants are under the test's control.
 */
package com.garterio.impulser1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import android.support.v4.app.DialogFragment;

import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.database.UsageDatabase;

import com.garterio.impulser1.host.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import uz.shift.colorpicker.LineColorPicker;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    Context context;

    @Before
    public void setUp() {
        ServiceHost.freshProcess();
        // The application context, used for database reads and the app-ops setting apart from any
        // activity.
        context = RuntimeEnvironment.getApplication();
        // Runs every AsyncTask at once on the calling thread, so its work is finished before the
        // next assert.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every test starts with the write-settings grant refused.
        setWriteSettings(false);
    }

    @Test
    public void introRunsToWorkActivityAndLaterLaunchesSkipIt() {
        StartupActivity activity = launch();
        // There are six pages, and the Next button stays hidden until 2500 ms have passed.
        assertEquals(6, activity.pagerAdapter.getCount());
        assertEquals(View.INVISIBLE, activity.nextButton.getVisibility());
        idle(2500);
        assertEquals(View.VISIBLE, activity.nextButton.getVisibility());

        activity.nextButton.performClick();
        activity.nextButton.performClick();
        // Two Next clicks from page 0 reach the storage page, index 2.
        assertEquals(2, activity.viewPager.getCurrentItem());

        // Storage page: the button asks for the permission; the grant turns it into "Permission Granted"
        activity.findViewById(R.id.fin_psbt_show).performClick();
        // The storage request uses request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No system dialog answers the request, so the grant is set on the application shadow and
        // the result callback is called by hand.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(1000);
        // A second after the grant, the pager has moved itself on to the write-settings page.
        assertEquals(3, activity.viewPager.getCurrentItem());
        // The storage page, now off screen, shows the granted state and can no longer be pressed.
        TextView storageButton = (TextView) activity.pagerAdapter.getFragment(2).getView().findViewById(R.id.fin_psbt_show);
        assertEquals("Permission Granted", storageButton.getText().toString());
        assertFalse(storageButton.isEnabled());

        // Write-settings page: the button opens the system screen; back with the grant, the pager moves on
        activity.pagerAdapter.getFragment(3).getView().findViewById(R.id.fin_psbt_show).performClick();
        // The button starts the system write-settings screen for a result.
        Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsIntent.getAction());
        setWriteSettings(true);
        // With the grant set first, returning with request code 1 moves straight to the settings
        // page, without an idle.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(4, activity.viewPager.getCurrentItem());

        // Both grants are present, so leaving the settings page goes on to Finish at index 5.
        activity.nextButton.performClick();
        idle(100);
        assertEquals(5, activity.viewPager.getCurrentItem());
        idle(2000);
        activity.findViewById(R.id.fin_fbt_start).performClick();
        // Finish starts WorkActivity with STARTDONE set, finishes the intro and records one
        // launch.
        Intent work = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), work.getComponent().getClassName());
        assertTrue(work.getBooleanExtra("STARTDONE", false));
        assertTrue(activity.isFinishing());
        assertEquals(1, new AppDatabase(context).getLaunchCount());

        StartupActivity second = launch();
        // A second launch after a completed intro finishes at once, starts WorkActivity and leaves
        // pagerAdapter null.
        assertTrue(second.isFinishing());
        assertEquals(WorkActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, second.pagerAdapter);
    }

    @Test
    public void leavingSettingsChecksBothGrants() {
        // both missing: back to the storage page, the note names both
        StartupActivity activity = atSettingsPage();
        // With neither grant, the pager returns to the storage page and the note lists both.
        activity.nextButton.performClick();
        idle(100);
        assertEquals(2, activity.viewPager.getCurrentItem());
        String note = text(ShadowDialog.getLatestDialog());
        assertTrue(note.contains("1. Access External Storage"));
        assertTrue(note.contains("2. Write System Settings"));

        // storage granted, write settings missing: the write-settings page and one line
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each case returns to page 4 and presses Next again, with one grant changed.
        activity.viewPager.setCurrentItem(4);
        activity.nextButton.performClick();
        idle(100);
        assertEquals(3, activity.viewPager.getCurrentItem());
        note = text(ShadowDialog.getLatestDialog());
        assertTrue(note.contains("1. Write System Settings"));
        assertFalse(note.contains("Storage"));

        // write settings granted, storage missing
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is revoked and write settings granted, so only storage is missing.
        setWriteSettings(true);
        activity.viewPager.setCurrentItem(4);
        activity.nextButton.performClick();
        idle(100);
        assertEquals(2, activity.viewPager.getCurrentItem());
        note = text(ShadowDialog.getLatestDialog());
        assertTrue(note.contains("1. Access External Storage"));
        assertFalse(note.contains("Write System Settings"));

        // both granted: on to Finish
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.viewPager.setCurrentItem(4);
        activity.nextButton.performClick();
        idle(100);
        assertEquals(5, activity.viewPager.getCurrentItem());
    }

    @Test
    public void settingsSurviveARestart() {
        StartupActivity activity = atSettingsPage();
        AppDatabase database = new AppDatabase(context);
        // Defaults before any change: visualizer on, start on headset off, grid on.
        assertTrue(database.isVisEnabled());
        assertFalse(database.isStartOnHeadset());
        assertTrue(database.isIgridEnabled());

        View page = activity.pagerAdapter.getFragment(4).getView();
        // Clicking a row toggles its switch and stores the new value at once.
        page.findViewById(R.id.set_rl_visualizer_switch).performClick();
        page.findViewById(R.id.set_rl_startheadset_switch).performClick();
        ((NumberPicker) page.findViewById(R.id.set_np_rows)).setValue(7);
        ((NumberPicker) page.findViewById(R.id.set_np_cols)).setValue(3);
        // The grid size is stored before the grid row is switched off, as switching it off
        // disables the set button.
        page.findViewById(R.id.set_bt_grid_set).performClick();
        page.findViewById(R.id.set_rl_igrid).performClick();
        assertFalse(page.findViewById(R.id.set_bt_grid_set).isEnabled());

        assertFalse(database.isVisEnabled());
        assertTrue(database.isStartOnHeadset());
        assertFalse(database.isIgridEnabled());
        assertEquals(7, database.getIgridRows());
        assertEquals(3, database.getIgridCols());
        activity.finish();

        // A new launch builds the settings page from the stored values.
        View again = atSettingsPage().pagerAdapter.getFragment(4).getView();
        assertFalse(((CompoundButton) again.findViewById(R.id.set_sw_vis)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.set_sw_startheadset)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.set_sw_igrid)).isChecked());
        assertEquals(7, ((NumberPicker) again.findViewById(R.id.set_np_rows)).getValue());
        assertEquals(3, ((NumberPicker) again.findViewById(R.id.set_np_cols)).getValue());
    }

    @Test
    public void settingsRowsOpenThemesAndReportSheets() {
        StartupActivity activity = atSettingsPage();
        View page = activity.pagerAdapter.getFragment(4).getView();
        // The color the test picks in the themes sheet.
        int teal = activity.getResources().getColor(R.color.av_teal_bg);

        page.findViewById(R.id.set_rl_themes).performClick();
        idle(100);
        DialogFragment themes = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ThemesBottomSheet");
        ((LineColorPicker) themes.getDialog().findViewById(R.id.set_color_picker)).setSelectedColor(teal);
        // The set button stores the picked color as the style.
        themes.getDialog().findViewById(R.id.set_bt_style_set).performClick();
        assertEquals(teal, new AppDatabase(context).getStyle());

        page.findViewById(R.id.set_rl_ux).performClick();
        idle(100);
        DialogFragment report = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UserExperience");
        // The report sheet hides its send button, and the main status starts true.
        assertEquals(View.GONE, report.getDialog().findViewById(R.id.ux_bt_send).getVisibility());
        assertTrue(new UsageDatabase(context).getMainStatus());
        // Turning the main row off stores false and disables the media row.
        report.getDialog().findViewById(R.id.ux_rl_main).performClick();
        assertFalse(new UsageDatabase(context).getMainStatus());
        assertFalse(report.getDialog().findViewById(R.id.ux_rl_media).isEnabled());
    }

    StartupActivity launch() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    /**
     * Waits the 2500 ms the intro holds Next back, then jumps straight to the settings page,
     * skipping the permission pages.
     */
    StartupActivity atSettingsPage() {
        StartupActivity activity = launch();
        idle(2500);
        activity.viewPager.setCurrentItem(4);
        return activity;
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sets the write-settings app op for this app's uid and package; the intro reads MODE_ALLOWED
     * as granted and MODE_ERRORED as refused.
     */
    void setWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Fails unless a dialog is showing, then returns all of its text.
     */
    static String text(Dialog dialog) {
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return text(dialog.getWindow().getDecorView());
    }

    /**
     * Collects text depth first: each TextView, buttons included, adds its text and a newline,
     * groups add their children's text in order, and any other view adds nothing.
     */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(text(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
