/*
 * The app's host for the README's start command: Robolectric stands in for the device. It starts
 * the manifest's launcher activity as a fresh install would and saves a picture of what shows.
 * The device's music is the folder named by -Dmusic.dir (MP3 files; without it, a few tagged
 * sample files are made under target/sample-music), served by MediaStoreProvider. It then starts
 * the app again as a later launch, which opens the main screen, saves a picture of each page,
 * then taps the first song and saves a picture of it playing.
 */
package com.garterio.impulser1.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;

import com.android.vending.billing.StoreBillingService;
import com.garterio.impulser1.PService;
import com.garterio.impulser1.R;
import com.garterio.impulser1.StartupActivity;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.dialogs.DonateDialog;
import com.garterio.impulser1.dialogs.UserExperienceSheet;
import com.garterio.impulser1.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File music = musicFolder();
        System.out.println("Music from " + music.getAbsolutePath());
        MediaStoreProvider.register(music);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(context, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        save(activity, "start.png");

        // A later launch goes straight to the main screen.
        new AppDatabase(context).incrementLaunchCount();
        Activity again = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        Intent main = shadowOf(again).getNextStartedActivity();
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class, main).setup().get();
        for (int i = 0; i < 50 && work.songList.isEmpty(); i++)
            settle(100);
        System.out.println(work.songList.size() + " songs");
        for (int i = 0; i < WorkActivity.pagerAdapter.getCount(); i++) {
            WorkActivity.viewPager.setCurrentItem(i, false);
            settle(1500);
            save(work, "page-" + (i + 1) + "-" + WorkActivity.pagerAdapter.getPageTitle(i) + ".png");
        }

        // A tap on the first song plays it through the service (each file plays for a minute).
        ServiceHost.playFilesFor(60000);
        ServiceHost.connect(PService.class);
        RecyclerView songs = WorkActivity.pagerAdapter.getItem(4).getView().findViewById(R.id.f_rv);
        songs.getChildAt(0).performClick();
        settle(3000);
        save(work, "playing.png");
    }

    /** -Dmusic.dir, or a few tagged sample files made under target/sample-music. */
    static File musicFolder() throws Exception {
        String dir = System.getProperty("music.dir");
        if (dir != null && !dir.isEmpty())
            return new File(dir);
        File samples = new File("target", "sample-music");
        TaggedMp3.write(samples, "01", "Morning Light", "The Lanterns", "Harbour", "Pop", 1, 3, 0x1E88E5);
        TaggedMp3.write(samples, "02", "Low Tide", "The Lanterns", "Harbour", "Pop", 2, 3, 0x1E88E5);
        TaggedMp3.write(samples, "03", "Northbound", "Mira Vale", "Open Roads", "Folk", 1, 3, 0x43A047);
        TaggedMp3.write(samples, "04", "Blue Hour", "Quiet Room", "Blue Hour", "Jazz", 1, 3, 0x8E24AA);
        TaggedMp3.write(samples, "05", "Static", "Quiet Room", "Blue Hour", "Jazz", 2, 3, 0x8E24AA);
        return samples;
    }

    /** Lets background work (the library load, album art) finish and the main thread catch up. */
    static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * A returning user's start with the app's servers as stand-ins on 127.0.0.1: the update
     * source offers a newer version (update.png), the store's billing service lists the donation
     * prices (donate.png) and answers a purchase unpaid (purchase.png), and Send hands the usage
     * report to the receiver (report.png shows its new "Last" time).
     */
    @Test
    public void donationUpdateAndReport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StandInServer server = new StandInServer();
        server.answer("/version.json", "{\"version\":\"1.1\",\"changes\":\"Faster library loading\"}");
        AppDatabase settings = new AppDatabase(context);
        settings.ensureDefaults();
        settings.incrementLaunchCount();
        settings.setUpdateUrl(server.url("/version.json"));
        settings.setReportUrl(server.url("/report"));
        StoreBillingService store = new StoreBillingService(context);
        String[] skus = {"d58", "d100", "d500", "d1000"}, prices = {"$0.99", "$1.99", "$4.99", "$9.99"};
        for (int i = 0; i < 4; i++) store.setPrice("com.garterio.impulse." + skus[i], prices[i]);
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StoreBillingService.BIND_ACTION).setPackage(StoreBillingService.STORE_PACKAGE),
                new ComponentName(StoreBillingService.STORE_PACKAGE, "StoreBillingService"), store);

        Robolectric.buildActivity(StartupActivity.class).setup();
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class,
                shadowOf((Application) context).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        save(((DialogFragment) fm.findFragmentByTag("UpdateBottomSheet")).getDialog().getWindow().getDecorView(), "update.png");
        ((DialogFragment) fm.findFragmentByTag("UpdateBottomSheet")).dismiss();

        DonateDialog.newInstance().show(fm, "Donate");
        shadowOf(Looper.getMainLooper()).idle();
        save(((DialogFragment) fm.findFragmentByTag("Donate")).getDialog().getWindow().getDecorView(), "donate.png");
        ((DialogFragment) fm.findFragmentByTag("Donate")).getDialog().findViewById(R.id.don_bt_donate).performClick();
        Intent answer = store.answer(shadowOf((Application) context).getNextStartedActivity());
        shadowOf(activity).callOnActivityResult(1101, StoreBillingService.resultCode(answer), answer);
        shadowOf(Looper.getMainLooper()).idle();
        save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "purchase.png");

        UserExperienceSheet.newInstance().showUserExperience(fm);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) fm.findFragmentByTag("UserExperience")).getDialog().findViewById(R.id.ux_bt_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Report receiver got: " + server.received().get(server.received().size() - 1).body);
        ((DialogFragment) fm.findFragmentByTag("UserExperience")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        UserExperienceSheet.newInstance().showUserExperience(fm);
        shadowOf(Looper.getMainLooper()).idle();
        save(((DialogFragment) fm.findFragmentByTag("UserExperience")).getDialog().getWindow().getDecorView(), "report.png");
        server.close();
    }

    /** Draws the activity's window into a PNG under target/. */
    static void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    /** Draws a window's view into a PNG under target/. */
    static void save(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
