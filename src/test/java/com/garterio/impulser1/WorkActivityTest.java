package com.garterio.impulser1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garterio.impulser1.host.MediaStoreProvider;
import com.garterio.impulser1.host.TaggedMp3;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File music;
    WorkActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        music = folder.newFolder("music");
        TaggedMp3.write(music, "01", "Gamma", "Ann", "First", "Rock", 2, 1, 0xE53935);
        TaggedMp3.write(music, "02", "alpha", "Ann", "First", "Rock", 1, 1, 0xE53935);
        TaggedMp3.write(music, "03", "Beta", "Bob", "Second", "Jazz", 1, 1, -1);
        MediaStoreProvider.register(music);
        activity = Robolectric.buildActivity(WorkActivity.class,
                new Intent().putExtra("STARTDONE", true)).setup().get();
        idle(500);
    }

    @Test
    public void libraryFromTaggedFilesFillsEachPage() {
        assertEquals(Arrays.asList("Favourites"), rows(0, R.id.is_title));
        assertEquals(Arrays.asList("First", "Second"), rows(1, R.id.aral_tv_title));
        assertEquals(Arrays.asList("Ann", "Bob"), rows(1, R.id.aral_tv_stitle));
        assertEquals(Arrays.asList("Ann", "Bob"), rows(2, R.id.aral_tv_title));
        assertEquals(Arrays.asList("Jazz", "Rock"), rows(3, R.id.aral_tv_title));
        assertEquals(Arrays.asList("alpha", "Beta", "Gamma"), rows(4, R.id.aral_tv_title));
        assertEquals(Arrays.asList("First - Ann", "Second - Bob", "First - Ann"), rows(4, R.id.aral_tv_stitle));
        assertEquals(5, activity.viewPager.getAdapter().getCount());
    }

    /** The text of the view with the id in each row of page i. */
    List<String> rows(int page, int id) {
        RecyclerView list = WorkActivity.pagerAdapter.getItem(page).getView().findViewById(R.id.f_rv);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
