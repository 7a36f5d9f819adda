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

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garterio.impulser1.PService;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
