/*
 * The app's host for the README's start command: Robolectric stands in for the device. It starts
 * the manifest's launcher activity as a fresh install would and saves a picture of what shows.
 * The device's music is the folder named by -Dmusic.dir (MP3 files; without it, a few tagged
 * sample files are made under target/sample-music), served by MediaStoreProvider. It then starts
 * the app again as a later launch, which opens the main screen, saves a picture of each page,
 * then taps the first song and saves a picture of it playing. Other starts (the tests below) show
 * the other parts of the app as a returning user meets them.
 */
package com.garterio.impulser1.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.BassBoost;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.view.MenuItem;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.android.vending.billing.StoreBillingService;
import com.garterio.impulser1.PService;
import com.garterio.impulser1.R;
import com.garterio.impulser1.SoundFX;
import com.garterio.impulser1.StartupActivity;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.dialogs.DonateDialog;
import com.garterio.impulser1.dialogs.TagEditorSheet;
import com.garterio.impulser1.dialogs.UserExperienceSheet;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.standin.LastFmServer;
import com.garterio.impulser1.standin.StandInServer;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uz.shift.colorpicker.LineColorPicker;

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

        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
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

    /**
     * A returning user's start with a track playing: the effects screen switches bass boost on
     * (fx.png) and the next start's player applies it again; a one-minute sleep timer (timer.png)
     * pauses playback when it runs out.
     */
    @Test
    public void soundEffectsAndSleepTimer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppDatabase settings = new AppDatabase(context);
        settings.ensureDefaults();
        settings.incrementLaunchCount();
        ServiceHost.playFilesFor(600000);
        WorkActivity activity = startReturning(context);
        ArrayList<AudioFile> tracks = new ArrayList<>();
        tracks.add(new AudioFile(1, "Song", "Artist", 600000, "Album", 7, "Pop", null, 0, 1, 0,
                new File("/music/song.mp3")));
        WorkActivity.playerService.addToQueue(tracks);
        WorkActivity.playerService.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

        activity.openSoundFx();
        Activity fx = Robolectric.buildActivity(SoundFX.class,
                shadowOf((Application) context).getNextStartedActivity()).setup().get();
        fx.findViewById(R.id.bass_switch).performClick();
        System.out.println("Bass boost of the playing service: " + bassBoost().getEnabled());
        save(fx, "fx.png");
        fx.finish();
        activity.finish();
        activity = startReturning(context);
        System.out.println("Bass boost after a new start: " + bassBoost().getEnabled());

        WorkActivity.playerService.addToQueue(tracks);
        WorkActivity.playerService.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        activity.openSleepTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog timer = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TimerBottomSheet")).getDialog();
        timer.findViewById(R.id.bsbt_bt_ss).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        save(timer.getWindow().getDecorView(), "timer.png");
        System.out.println("Sleep timer at " + ((TextView) timer.findViewById(R.id.bsbt_tv_info)).getText()
                + ", playback " + WorkActivity.playerService.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        System.out.println("Sleep timer ran out, playback " + WorkActivity.playerService.getState());
    }

    static PService service;

    static WorkActivity startReturning(Context context) {
        ServiceHost.freshProcess();
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(StartupActivity.class).setup();
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class,
                shadowOf((Application) context).getNextStartedActivity()).setup().get();
        service = ServiceHost.connect(PService.class);
        return activity;
    }

    static BassBoost bassBoost() {
        return ReflectionHelpers.getField(service, "bassBoost");
    }

    /**
     * A returning user's start with Last.fm as a stand-in on 127.0.0.1 (the host writes its address
     * into the settings, AppDatabase.setLastFmBase): a song's tags are edited by hand and from the
     * suggestions (tags.png), saved and read back from the file, and the album-art grabber saves art
     * for a song whose album the stand-in knows and lists the others (grabber.png). The host writes
     * the songs as MP3 files, which the media provider lists and the main screen loads, and opens
     * the editor and the grabber as the song menu and the settings would.
     */
    @Test
    @Config(shadows = ShadowMediaScanner.class)
    public void tagsAndArt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LastFmServer lastFm = LastFmServer.start(new File("stubs/server/catalogue/lastfm.tsv"), 0);
        AppDatabase settings = new AppDatabase(context);
        settings.ensureDefaults();
        settings.incrementLaunchCount();
        settings.setLastFmBase(lastFm.baseUrl());
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceHost.freshProcess();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        TaggedMp3.write(music, "Morning Lite", "Morning Lite", "The Samples", "Unknown", "Pop", 1, 1, -1);
        TaggedMp3.write(music, "Long Road", "Long Road", "The Samples", "Open Fields", "Pop", 1, 1, -1);
        TaggedMp3.write(music, "Lost Song", "Lost Song", "Nobody", "Nowhere", "Pop", 1, 1, -1);
        TaggedMp3.write(music, "Far Shore", "Far Shore", "Mira Vale", "Far Shore", "Folk", 1, 1, -1);
        MediaStoreProvider.register(music);
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        ServiceHost.connect(PService.class);
        AudioFile edited = null;
        for (AudioFile song : activity.songList)
            if (song.getTitle().equals("Morning Lite"))
                edited = song;
        FragmentManager fm = activity.getSupportFragmentManager();

        TagEditorSheet editor = TagEditorSheet.newInstance();
        editor.setTrack(edited);
        editor.showEditor(fm);
        idle();
        Dialog sheet = editor.getDialog();
        ((EditText) sheet.findViewById(R.id.te_et_title)).setText("Morning Light");
        sheet.findViewById(R.id.te_bt_suggest).performClick();
        idle();
        RecyclerView matches = ((DialogFragment) fm.findFragmentByTag("MatchSheet")).getDialog().findViewById(R.id.bsbpl_rv);
        matches.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        matches.layout(0, 0, 1000, 1000);
        matches.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        for (View v : views(choice.getWindow().getDecorView()))
            if (v instanceof CheckBox && Arrays.asList("Album", "Genre", "Album-Art").contains(((CheckBox) v).getText().toString()))
                ((CheckBox) v).setChecked(true);
        click(choice, "Confirm");
        idle();
        save(sheet.getWindow().getDecorView(), "tags.png");
        sheet.findViewById(R.id.te_bt_save).performClick();
        idle();
        ID3v2 tag = new Mp3File(edited.getFile().getPath()).getId3v2Tag();
        System.out.println("Tags read back from " + edited.getFile().getName() + ": " + tag.getTitle() + " / "
                + tag.getAlbum() + " / " + tag.getArtist() + " / " + tag.getGenreDescription() + ", art "
                + tag.getAlbumImage().length + " bytes");

        Object grabber = ReflectionHelpers.callStaticMethod(Class.forName("com.garterio.impulser1.dialogs.AlbumArtGrabberDialog"), "newInstance");
        ReflectionHelpers.callInstanceMethod(grabber, "show", ReflectionHelpers.ClassParameter.from(FragmentManager.class, fm));
        idle();
        click(ShadowDialog.getLatestDialog(), "Proceed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(((DialogFragment) grabber).getDialog().getWindow().getDecorView(), "grabber.png");
        for (AudioFile song : activity.songList) {
            byte[] art = new Mp3File(song.getFile().getPath()).getId3v2Tag().getAlbumImage();
            System.out.println("Album art in " + song.getFile().getName() + ": " + (art == null ? "none" : art.length + " bytes"));
        }
        lastFm.stop();
    }

    /**
     * A returning user plays a few songs from the Songs page, then opens each entry of the player
     * bar's stats menu: the top played albums and songs, recently played and added (top-albums.png,
     * top-songs.png, recently-played.png, recently-added.png), the album, artist and song
     * suggestions (suggest-albums.png, suggest-artists.png, suggest-songs.png) and the timeline
     * (timeline.png) with today's plays (timeline-details.png).
     */
    @Test
    public void listeningStats() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaStoreProvider.register(musicFolder());
        AppDatabase settings = new AppDatabase(context);
        settings.ensureDefaults();
        settings.incrementLaunchCount();
        ServiceHost.playFilesFor(60000);
        WorkActivity activity = startReturning(context);
        settle(500);
        RecyclerView songs = WorkActivity.pagerAdapter.getItem(4).getView().findViewById(R.id.f_rv);
        for (int row : new int[]{2, 0, 2, 4, 2, 1, 0}) {
            songs.getChildAt(row % songs.getChildCount()).performClick();
            settle(200);
            System.out.println("Played " + WorkActivity.playerService.getTrack().getTitle());
        }
        String[][] entries = {{"Top Played Albums", "MediaListSheet", "top-albums.png"},
                {"Top Played Songs", "MediaListSheet", "top-songs.png"},
                {"Recently Played", "MediaListSheet", "recently-played.png"},
                {"Recently Added", "MediaListSheet", "recently-added.png"},
                {"Album Suggestions", "SuggestionsDialog", "suggest-albums.png"},
                {"Artist Suggestions", "SuggestionsDialog", "suggest-artists.png"},
                {"Songs Suggestions", "SuggestionsDialog", "suggest-songs.png"},
                {"Timeline", "TimelineBottomSheet", "timeline.png"}};
        FragmentManager fm = activity.getSupportFragmentManager();
        for (String[] entry : entries) {
            activity.findViewById(R.id.work_bt_stats).performClick();
            ListView menu = (ListView) views(shadowOf((Application) context).getLatestPopupWindow().getContentView())
                    .stream().filter(v -> v instanceof ListView).findFirst().get();
            for (int i = 0; i < menu.getAdapter().getCount(); i++)
                if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(entry[0]))
                    menu.performItemClick(null, i, i);
            settle(1500);
            DialogFragment sheet = (DialogFragment) fm.findFragmentByTag(entry[1]);
            saveAfterFading(sheet.getDialog().getWindow().getDecorView(), entry[2]);
            if (entry[1].equals("TimelineBottomSheet")) {
                sheet.getDialog().findViewById(R.id.tl_bt_details).performClick();
                settle(1500);
                DialogFragment details = (DialogFragment) fm.getFragments().get(fm.getFragments().size() - 1);
                saveAfterFading(details.getDialog().getWindow().getDecorView(), "timeline-details.png");
                details.dismiss();
            }
            sheet.dismiss();
            settle(100);
        }
    }

    /**
     * Saves a sheet whose loading view faded out and was removed. Robolectric runs a fade by
     * itself and never tells the parent that it ended, so the removed view would stay drawn over
     * the sheet; a device's draw ends it, and so does this before the picture.
     */
    static void saveAfterFading(View root, String name) throws Exception {
        for (View view : views(root)) {
            List<View> fading = view instanceof ViewGroup ? ReflectionHelpers.getField(view, "mDisappearingChildren") : null;
            for (View child : fading == null ? new ArrayList<View>() : new ArrayList<>(fading))
                ReflectionHelpers.callInstanceMethod(ViewGroup.class, view, "finishAnimatingView",
                        ReflectionHelpers.ClassParameter.from(View.class, child),
                        ReflectionHelpers.ClassParameter.from(Animation.class, null));
        }
        save(root, name);
    }

    /**
     * A returning user's start after an update, with the sample library and Last.fm as a stand-in
     * on 127.0.0.1: the changelog shows (changelog.png); the main screen's menu button opens the
     * app menu (menu.png) and its entries: the search (search.png), the settings (settings.png)
     * with the theme (theme.png, then the repainted main screen in themed.png), the album-art grid
     * (grid.png, then a 2x3 grid behind the pages in grid-main.png) and the permissions explained
     * (permissions.png), the top tracks of the stand-in (top-tracks.png) and Facebook
     * (facebook.png). Then a start without the storage grant shows its notice (notice.png); asked
     * again and refused for good, the notice that only exits (refused.png).
     */
    @Test
    public void appMenuAndNotices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaStoreProvider.register(musicFolder());
        LastFmServer lastFm = LastFmServer.start(new File("stubs/server/catalogue/lastfm.tsv"), 0);
        AppDatabase settings = new AppDatabase(context);
        settings.ensureDefaults();
        settings.incrementLaunchCount();
        settings.setLastFmBase(lastFm.baseUrl());
        // an update: the version stored is older than the app's
        settings.getWritableDatabase().execSQL("UPDATE stt SET value=? WHERE context=?", new Object[]{"0", "versioncode"});
        settings.close();
        WorkActivity activity = startReturning(context);
        FragmentManager fm = activity.getSupportFragmentManager();
        settle(1500);
        save(((DialogFragment) fm.findFragmentByTag("Changelog")).getDialog().getWindow().getDecorView(), "changelog.png");
        ((DialogFragment) fm.findFragmentByTag("Changelog")).getView().findViewById(R.id.cl_bt_ok).performClick();

        Dialog menu = openMenu(activity, "menu.png");
        menu.findViewById(R.id.rl_sh).performClick();
        idle();
        Dialog search = ((DialogFragment) fm.findFragmentByTag("SearchDialog")).getDialog();
        ((EditText) search.findViewById(R.id.sd_et)).setText("blue");
        settle(1000);
        save(search.getWindow().getDecorView(), "search.png");
        search.dismiss();

        openSettings(activity, "settings.png").findViewById(R.id.ss_tv_themes).performClick();
        idle();
        Dialog themes = ((DialogFragment) fm.findFragmentByTag("ThemesBottomSheet")).getDialog();
        ((LineColorPicker) themes.findViewById(R.id.set_color_picker)).setSelectedColor(
                context.getResources().getIntArray(R.array.av_colors_bg)[6]);
        settle(500);
        save(themes.getWindow().getDecorView(), "theme.png");
        themes.findViewById(R.id.set_bt_style_set).performClick();
        settle(500);
        save(activity, "themed.png");

        openSettings(activity, null).findViewById(R.id.ss_tv_grid).performClick();
        idle();
        Dialog grid = ((DialogFragment) fm.findFragmentByTag("AlbumGridBottomSheet")).getDialog();
        ((NumberPicker) grid.findViewById(R.id.set_np_rows)).setValue(2);
        ((NumberPicker) grid.findViewById(R.id.set_np_cols)).setValue(3);
        settle(500);
        save(grid.getWindow().getDecorView(), "grid.png");
        grid.findViewById(R.id.set_bt_grid_set).performClick();
        grid.dismiss();
        settle(2000);
        save(activity, "grid-main.png");

        openSettings(activity, null).findViewById(R.id.ss_tv_perms).performClick();
        settle(500);
        save(((DialogFragment) fm.findFragmentByTag("PermissionsExplained")).getDialog().getWindow().getDecorView(), "permissions.png");
        ((DialogFragment) fm.findFragmentByTag("PermissionsExplained")).dismiss();

        openMenu(activity, null).findViewById(R.id.rl_web).performClick();
        settle(2000);
        save(((DialogFragment) fm.findFragmentByTag("TopPlayingNetworkSheet")).getDialog().getWindow().getDecorView(), "top-tracks.png");
        ((DialogFragment) fm.findFragmentByTag("TopPlayingNetworkSheet")).dismiss();
        lastFm.stop();

        openMenu(activity, null).findViewById(R.id.rl_fb).performClick();
        settle(500);
        Dialog facebook = ((DialogFragment) fm.findFragmentByTag("FacebookDialog")).getDialog();
        save(facebook.getWindow().getDecorView(), "facebook.png");
        facebook.findViewById(R.id.fb_bt_share).performClick();
        Intent post = shadowOf((Application) context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("Shared on Facebook: " + post.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf((Application) context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceHost.freshProcess();
        activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        settle(500);
        Dialog notice = ShadowDialog.getLatestDialog();
        save(notice.getWindow().getDecorView(), "notice.png");
        notice.findViewById(R.id.perm_bt_request).performClick();
        // the system's answer: refused, and it will not ask again
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle(500);
        Dialog refused = ShadowDialog.getLatestDialog();
        save(refused.getWindow().getDecorView(), "refused.png");
        refused.findViewById(R.id.perm_bt_exit).performClick();
        System.out.println("After Exit the main screen is finishing: " + activity.isFinishing());
    }

    /** Taps the main screen's menu button; saves the menu when a name is given. */
    static Dialog openMenu(WorkActivity activity, String picture) throws Exception {
        activity.findViewById(R.id.work_bt_apps).performClick();
        settle(300);
        Dialog menu = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AppsFragment")).getDialog();
        if (picture != null)
            save(menu.getWindow().getDecorView(), picture);
        return menu;
    }

    /** The menu's Settings entry; saves the sheet when a name is given. */
    static Dialog openSettings(WorkActivity activity, String picture) throws Exception {
        openMenu(activity, null).findViewById(R.id.rl_set).performClick();
        settle(500);
        Dialog sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsSheet")).getDialog();
        if (picture != null)
            save(sheet.getWindow().getDecorView(), picture);
        return sheet;
    }

    /**
     * A returning user's start on a copy of the music folder (the delete acts on the copy): an
     * album's song list (sheet.png) and a song's menu (song-menu.png), then each menu action (queue,
     * play, add to a playlist, a new playlist, set as ringtone, properties (properties.png),
     * remove from a playlist, delete) and the playlists page's queue and clear, the playlist
     * picker on the favourite button, printing the queue, the database rows, the files and the
     * pages each leaves.
     */
    @Test
    public void songListsAndPlaylists() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File music = new File("target", "sheet-music");
        if (music.listFiles() != null)
            for (File f : music.listFiles())
                f.delete();
        music.mkdirs();
        for (File f : musicFolder().listFiles())
            if (f.getName().toLowerCase().endsWith(".mp3"))
                java.nio.file.Files.copy(f.toPath(), new File(music, f.getName()).toPath());
        MediaStoreProvider.register(music);
        AppDatabase db = new AppDatabase(context);
        db.ensureDefaults();
        db.incrementLaunchCount();
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceHost.playFilesFor(60000);
        WorkActivity work = startReturning(context);
        FragmentManager fm = work.getSupportFragmentManager();
        settle(500);

        WorkActivity.viewPager.setCurrentItem(1, false);
        settle(500);
        page(1).getChildAt(0).performClick();
        settle(1000);
        Dialog sheet = ((DialogFragment) fm.findFragmentByTag("GeneralBottomSheet")).getDialog();
        save(sheet.getWindow().getDecorView(), "sheet.png");
        RecyclerView rows = sheet.findViewById(R.id.bsbg_rv);
        System.out.println("Sheet: " + ((TextView) sheet.findViewById(R.id.bsbg_tv_title)).getText() + ", "
                + ((TextView) sheet.findViewById(R.id.bsbg_tv_stitle)).getText() + ": " + texts(rows, R.id.aral_tv_title));
        View first = rows.getChildAt(0), last = rows.getChildAt(rows.getChildCount() - 1);
        first.findViewById(R.id.aral_bt_more).performClick();
        settle(300);
        View menu = shadowOf((Application) context).getLatestPopupWindow().getContentView().getRootView();
        save(menu, "song-menu.png");
        pick("Queue");
        System.out.println("Queue: " + titles(WorkActivity.playerService.getTracks()) + ", playing " + WorkActivity.playerService.getTrack().getTitle());
        last.findViewById(R.id.aral_bt_more).performClick();
        pick("Play");
        System.out.println("Play: queue " + titles(WorkActivity.playerService.getTracks()) + ", playing " + WorkActivity.playerService.getTrack().getTitle());
        first.findViewById(R.id.aral_bt_more).performClick();
        pick("Add to playlist");
        pick("Favourites");
        last.findViewById(R.id.aral_bt_more).performClick();
        pick("Add to playlist");
        pick("Create New Playlist");
        Dialog create = ((DialogFragment) fm.findFragmentByTag("CreatePlaylist")).getDialog();
        ((EditText) create.findViewById(R.id.cp_et)).setText("Road trip");
        settle(300);
        save(create.getWindow().getDecorView(), "create.png");
        create.findViewById(R.id.cp_bt_create).performClick();
        settle(300);
        for (com.garterio.impulser1.model.Genre playlist : db.getPlaylists())
            System.out.println("Playlist " + playlist.getName() + ": " + entries(work, db, playlist.getId()));
        first.findViewById(R.id.aral_bt_more).performClick();
        pick("Set as Ringtone");
        android.net.Uri ringtone = android.media.RingtoneManager.getActualDefaultRingtoneUri(context, android.media.RingtoneManager.TYPE_RINGTONE);
        try (android.database.Cursor row = context.getContentResolver().query(ringtone, null, null, null, null)) {
            row.moveToFirst();
            System.out.println("Ringtone " + ringtone + ": " + row.getString(row.getColumnIndex("title")) + ", is_ringtone "
                    + row.getInt(row.getColumnIndex("is_ringtone")) + ", is_music " + row.getInt(row.getColumnIndex("is_music")));
        }
        first.findViewById(R.id.aral_bt_more).performClick();
        pick("Properties");
        Dialog info = ((DialogFragment) fm.findFragmentByTag("InformationDialog")).getDialog();
        settle(300);
        save(info.getWindow().getDecorView(), "properties.png");
        System.out.println(((TextView) info.findViewById(R.id.info_tv_content)).getText());
        info.dismiss();
        sheet.dismiss();
        settle(300);

        WorkActivity.viewPager.setCurrentItem(0, false);
        settle(500);
        page(0).getChildAt(page(0).getChildCount() - 1).performClick();
        settle(1000);
        sheet = ((DialogFragment) fm.findFragmentByTag("GeneralBottomSheet")).getDialog();
        rows = sheet.findViewById(R.id.bsbg_rv);
        rows.getChildAt(0).findViewById(R.id.aral_bt_more).performClick();
        pick("Remove from Road trip");
        System.out.println("Road trip after a removal: " + entries(work, db, db.getPlaylists().get(db.getPlaylists().size() - 1).getId()));
        sheet.dismiss();
        settle(300);
        page(0).getChildAt(0).findViewById(R.id.is_bt_more).performClick();
        pick("Queue");
        System.out.println("Favourites queued: " + titles(WorkActivity.playerService.getTracks()));
        page(0).getChildAt(0).findViewById(R.id.is_bt_more).performClick();
        pick("Clear list");
        System.out.println("Favourites cleared: " + entries(work, db, 0));

        work.favButton.performLongClick();
        settle(500);
        Dialog picker = ((DialogFragment) fm.findFragmentByTag("PlaylistPickerSheet")).getDialog();
        RecyclerView playlists = picker.findViewById(R.id.bsbpl_rv);
        System.out.println("Picker: " + texts(playlists, R.id.bsb_item_text_tv));
        playlists.getChildAt(0).performClick();
        settle(300);
        System.out.println("Picked Favourites for " + WorkActivity.playerService.getTrack().getTitle() + ": "
                + entries(work, db, 0) + ", favourite button on: " + db.containsTrack(WorkActivity.playerService.getTrack().getId()));

        WorkActivity.viewPager.setCurrentItem(4, false);
        settle(500);
        AudioFile doomed = work.songList.get(0);
        page(4).getChildAt(0).findViewById(R.id.aral_bt_more).performClick();
        pick("Delete");
        settle(300);
        save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "delete.png");
        ShadowDialog.getLatestDialog().findViewById(R.id.conf_bt_delete).performClick();
        settle(1000);
        System.out.println("Deleted " + doomed.getTitle() + ": file exists " + doomed.getFile().exists() + ", songs "
                + titles(work.songList) + ", Songs page " + texts(page(4), R.id.aral_tv_title) + ", queue "
                + titles(WorkActivity.playerService.getTracks()));
        save(work, "deleted.png");
    }

    static RecyclerView page(int i) {
        return WorkActivity.pagerAdapter.getItem(i).getView().findViewById(R.id.f_rv);
    }

    /** Picks the item with the title in the popup menu on screen. */
    static void pick(String title) throws InterruptedException {
        settle(200);
        android.widget.ListView list = null;
        for (View v : views(shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()))
            if (v instanceof android.widget.ListView)
                list = (android.widget.ListView) v;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                list.performItemClick(null, i, i);
                settle(300);
                return;
            }
        throw new IllegalStateException("no menu item " + title);
    }

    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    static List<String> titles(List<AudioFile> songs) {
        List<String> titles = new ArrayList<>();
        for (AudioFile song : songs)
            titles.add(song.getTitle());
        return titles;
    }

    static List<String> entries(WorkActivity work, AppDatabase db, long playlist) {
        List<String> titles = new ArrayList<>();
        for (com.garterio.impulser1.model.PlaylistEntry entry : db.getPlaylistEntries(playlist))
            titles.add(work.trackMap.get(entry.getTrackId()).getTitle());
        return titles;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void click(Dialog dialog, String label) {
        for (View v : views(dialog.getWindow().getDecorView()))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(label)) {
                v.performClick();
                return;
            }
        throw new IllegalStateException("no " + label);
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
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
