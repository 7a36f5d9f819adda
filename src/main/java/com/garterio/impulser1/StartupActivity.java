package com.garterio.impulser1;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.database.FxDatabaseHelper;
import com.garterio.impulser1.database.StatsDatabase;
import com.garterio.impulser1.database.UsageDatabase;
import com.garterio.impulser1.dialogs.ThemesBottomSheet;
import com.garterio.impulser1.dialogs.UserExperienceSheet;
import com.fivehundredpx.android.blur.BlurringView;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * First-launch intro. It builds a pager whose page count depends on the API level and walks
 * through it with the Next and Prev buttons. On later launches it forwards straight to
 * WorkActivity.
 */
public class StartupActivity extends android.support.v7.app.AppCompatActivity {

    //region VARS
    static Typeface titleTypeface;
    /**
     * These are static so the static nested fragments can read them. Each fragment's a(...)
     * applies them, so onCreate must load them before setAdapter creates any page.
     */
    static Typeface bodyTypeface;
    CircleIndicator pageIndicator;
    NonSwipeableViewPager viewPager;
    ImageButton nextButton;

    //Used for startup when theres no usersettings
    IntroPagerAdapter pagerAdapter;
    ImageButton prevButton;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    /** Whether this start ran a new app version's defaults; handed on to WorkActivity. */
    boolean versionChanged;
    //endregion

    /**
     * Seeds the default rows of every database; each call inserts only what is missing, so the
     * setters, which only update rows, have rows to update. Returns whether the version changed.
     */
    static boolean seedDatabases(Context context) {
        AppDatabase database = new AppDatabase(context);
        database.ensureDefaults();
        new FxDatabaseHelper(context).restoreDefaults();
        new StatsDatabase(context).ensureTotals();
        new UsageDatabase(context).ensureOptions();
        return database.wasVersionChanged();
    }

    //region EVENTS
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches startActivityForResult in PermissionSettingsFragment. The storage
        // request also uses 1, but it returns through onRequestPermissionsResult, so the two never
        // meet. resultCode is not consulted; the pager advances to page 4 only if canWrite now
        // reports the grant, and otherwise stays on page 3.
        switch (requestCode) {
            case 1:
                // Settings.System.canWrite exists only from API 23, hence the guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(getApplicationContext())) {
                        PermissionSettingsFragment psi = (PermissionSettingsFragment) pagerAdapter.getFragment(3);
                        psi.setGranted(true);
                        viewPager.setCurrentItem(4);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        //region STARTUP
        //Init components
        setContentView(R.layout.activity_startup);
        viewPager = (NonSwipeableViewPager) findViewById(R.id.st_vp);
        // The limit of 10 is above the six pages used here, so every page stays attached. The
        // navigation code calls animateIn and setGranted on pages that are not on screen yet, and
        // those methods use views assigned in each fragment's a(...). Lowering the limit below the
        // page count can leave those fields unset when they are called.
        viewPager.setOffscreenPageLimit(10);

        pageIndicator = (CircleIndicator) findViewById(R.id.st_indicator);
        nextButton = (ImageButton) findViewById(R.id.st_bt_next);
        prevButton = (ImageButton) findViewById(R.id.st_bt_prev);

        // Next and the page indicator stay hidden until WelcomeFragment reveals them at 2250 ms.
        // Prev first appears on the first forward step.
        prevButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        pageIndicator.setVisibility(View.INVISIBLE);

        //Init fonts
        titleTypeface = Typeface.createFromAsset(this.getAssets(), "BlackJack.otf");
        bodyTypeface = WorkActivity.loadBodyTypeface(this);

        //Init animations
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
        // These two Animation objects are shared by the activity's buttons and by both permission
        // pages' setGranted, so every one of those views restarts the same instances.
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);

        //Button listeners
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Page indices on API 23 and up are 0 Welcome, 1 Features, 2 Storage
                    // permission, 3 Write settings permission, 4 Settings and 5 Finish. They
                    // follow the order of the addFragment calls in onCreate. Inserting a page
                    // means renumbering every case here and in the Prev listener,
                    // onActivityResult, onRequestPermissionsResult and PermissionCheckTask.
                    switch (viewPager.getCurrentItem()) {
                        case 0: //Intro nav, forward goto features
                            FeaturesFragment ff = (FeaturesFragment) pagerAdapter.getFragment(1);

                            // Checked so the fade-in plays only when Prev actually changes from
                            // hidden to shown, not on every forward step.
                            if (prevButton.getVisibility() == View.INVISIBLE) {
                                prevButton.startAnimation(fadeInAnimation);
                                prevButton.setVisibility(View.VISIBLE);
                            }

                            // Each page's sequence plays once. The flag keeps a Back-then-Next
                            // from replaying it.
                            if (!ff.isAnimated())
                                ff.animateIn();

                            viewPager.setCurrentItem(1);
                            break;
                        case 1: //Features nav, forward goto storage permission
                            PermissionStorageFragment psf = (PermissionStorageFragment) pagerAdapter.getFragment(2);
                            if (prevButton.getVisibility() == View.INVISIBLE) {
                                prevButton.startAnimation(fadeInAnimation);
                                prevButton.setVisibility(View.VISIBLE);
                            }

                            if (!psf.isAnimated())
                                psf.animateIn();

                            viewPager.setCurrentItem(2);
                            break;
                        case 2: // storage permission, forward to write settings permission
                            PermissionSettingsFragment psi = (PermissionSettingsFragment) pagerAdapter.getFragment(3);
                            if (prevButton.getVisibility() == View.INVISIBLE) {
                                prevButton.startAnimation(fadeInAnimation);
                                prevButton.setVisibility(View.VISIBLE);
                            }

                            if (!psi.isAnimated())
                                psi.animateIn();

                            viewPager.setCurrentItem(3);
                            break;
                        case 3: // write settings permission, forward to extra settings
                            // No grant is checked here. Both grants are checked only when leaving
                            // page 4.
                            viewPager.setCurrentItem(4);
                            break;
                        case 4: // extra settings, forward to finish (check permissions)
                            // The page change is left to PermissionCheckTask. It moves to Finish
                            // (5) only if both grants are present; otherwise it returns to the
                            // first permission page that still lacks one.
                            PermissionCheckTask permCheck = new PermissionCheckTask(true);
                            permCheck.execute();
                            break;
                    }
                } else {
                    // Below API 23 the two permission pages are not added, so the indices shrink
                    // to 0 Welcome, 1 Features, 2 Settings and 3 Finish.
                    switch (viewPager.getCurrentItem()) {
                        case 0: //Intro nav, forward goto features
                            FeaturesFragment ff = (FeaturesFragment) pagerAdapter.getFragment(1);

                            if (prevButton.getVisibility() == View.INVISIBLE) {
                                prevButton.startAnimation(fadeInAnimation);
                                prevButton.setVisibility(View.VISIBLE);
                            }

                            if (!ff.isAnimated())
                                ff.animateIn();

                            viewPager.setCurrentItem(1);
                            break;
                        case 1: //Features nav, forward goto extra settings
                            viewPager.setCurrentItem(2);
                            break;
                        case 2: // extra settings, forward to finish
                            // Below API 23, Finish is page 3. animateIn sets its animated flag on
                            // the first call, so the guarded call below has no further effect.
                            FinishFragment fif = (FinishFragment) pagerAdapter.getItem(3);
                            fif.animateIn();

                            //Animate next button and hide it
                            nextButton.startAnimation(fadeOutAnimation);
                            nextButton.setVisibility(View.INVISIBLE);

                            if (!fif.isAnimated())
                                fif.animateIn();

                            viewPager.setCurrentItem(3);
                            break;
                    }
                }

            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    switch (viewPager.getCurrentItem()) {
                        case 1: //Features nav, back goto intro
                            // Page 0 has nothing before it, so Prev is hidden again. The forward
                            // cases show it again only while it is INVISIBLE.
                            prevButton.startAnimation(fadeOutAnimation);
                            prevButton.setVisibility(View.INVISIBLE);
                            viewPager.setCurrentItem(0);
                            break;
                        case 2: //Storage permission, back goto features
                            viewPager.setCurrentItem(1);
                            break;
                        case 3: //Settings permission, back goto storage permission
                            viewPager.setCurrentItem(2);
                            break;
                        case 4: //Extra settings, back goto settings permission
                            viewPager.setCurrentItem(3);
                            break;
                        case 5: //Finish, back goto extra settings
                            // Finish hid the Next button, so stepping back from it shows Next
                            // again.
                            nextButton.startAnimation(fadeInAnimation);
                            nextButton.setVisibility(View.VISIBLE);
                            viewPager.setCurrentItem(4);
                            break;
                    }
                } else {
                    switch (viewPager.getCurrentItem()) {
                        case 1: //Features nav, back goto intro
                            prevButton.startAnimation(fadeOutAnimation);
                            prevButton.setVisibility(View.INVISIBLE);
                            viewPager.setCurrentItem(0);
                            break;
                        case 2: //Extra settings, back goto features
                            viewPager.setCurrentItem(1);
                            break;
                        case 3: //Finish, back goto extra settings
                            nextButton.startAnimation(fadeInAnimation);
                            nextButton.setVisibility(View.VISIBLE);
                            viewPager.setCurrentItem(2);
                            break;
                    }
                }
            }
        });

        // Show the intro on first launch, otherwise go straight to WorkActivity
        versionChanged = seedDatabases(getApplicationContext());
        AppDatabase database = new AppDatabase(getApplicationContext());
        // Only a count of zero builds the intro. In this file the count is raised only by the
        // Finish page's start button, so leaving the intro before that shows it again on the next
        // launch. On the other path pagerAdapter is never assigned and the activity finishes at
        // once.
        if (database.getLaunchCount() == 0) {
            // INIT FRAGMENTS
            pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addFragment(WelcomeFragment.newInstance(), "Welcome");
            pagerAdapter.addFragment(FeaturesFragment.newInstance(), "Features");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pagerAdapter.addFragment(PermissionStorageFragment.newInstance(), "Permission Storage");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pagerAdapter.addFragment(PermissionSettingsFragment.newInstance(), "Permission Settings");
            }
            pagerAdapter.addFragment(SettingsFragment.newInstance(), "Settings");
            pagerAdapter.addFragment(FinishFragment.newInstance(), "End");

            pagerAdapter.notifyDataSetChanged();

            viewPager.setAdapter(pagerAdapter);

            pageIndicator.setViewPager(viewPager);

            // WelcomeFragment.animateIn reads views set in that fragment's a(...). Posting the
            // call defers it until after onCreate returns, which gives the pager time to create
            // the page first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WelcomeFragment wf = (WelcomeFragment) pagerAdapter.getFragment(0);
                    wf.animateIn();
                }
            }, 50);
        } else {
            // Not a first launch: go straight to WorkActivity with STARTDONE set. finish() removes
            // this activity, so Back does not return to the intro.
            Intent intent = new Intent(getApplicationContext(), WorkActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("STARTDONE", true);
            intent.putExtra("VERSIONCHANGED", versionChanged);
            startActivity(intent);
            finish();
        }
        //endregion
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the storage request that PermissionStorageFragment makes through the activity,
        // so the answer arrives here rather than in the fragment.
        switch (requestCode) {
            case 1: {
                // Results are empty when the request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionStorageFragment psf = (PermissionStorageFragment) pagerAdapter.getFragment(2);
                    psf.setGranted(true);

                    // The 500 ms is longer than the 300 ms button swap that setGranted(true) has
                    // just started on the storage page. That swap therefore ends before the write
                    // settings card starts fading in, and the page change follows 150 ms after
                    // that.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PermissionSettingsFragment psi = (PermissionSettingsFragment) pagerAdapter.getFragment(3);
                            if (!psi.isAnimated())
                                psi.animateIn();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewPager.setCurrentItem(3);
                                }
                            }, 150);
                        }
                    }, 500);
                }

                // A denied or cancelled request leaves the storage page as it was, with its button
                // still enabled for another try.
                return;
            }
        }
    }
    //endregion

    //region INNER CLASSES

    class PermissionCheckTask extends AsyncTask<Void, Void, Void> {

        /**
         * Checks the storage and write settings grants off the UI thread. It then either advances
         * to Finish or returns to the first page lacking a grant and shows a note listing what is
         * needed. showUi, set from the constructor, gates both the progress dialog and the note.
         */
        boolean showUi = true;
        com.g.a.ProgressDialog progressDialog;

        /**
         * Only runtime permissions belong here. Write settings is granted through a system screen
         * and is checked separately with Settings.System.canWrite.
         */
        String[] requiredPermissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        /**
         * The slot layout is fixed. Indices below requiredPermissions.length mirror that array,
         * and the slot after them is the write settings flag, hard-coded as index 1. With the
         * single entry above, slot 0 is storage and slot 1 is write settings. Adding a second
         * runtime permission needs a third slot and a new write settings index, or the two would
         * share slot 1.
         */
        boolean[] grantedFlags = new boolean[2];
        /**
         * An AsyncTask instance executes only once, and the Next handler builds a new task per
         * click, so this list starts empty on every check.
         */
        ArrayList<String> missingPermissions = new ArrayList<>();

        PermissionCheckTask(boolean showProgressDialog) {
            showUi = showProgressDialog;
        }

        /**
         * Runs on the AsyncTask worker thread through doInBackground and only fills
         * missingPermissions. All view work is left to showResult, which runs on the UI thread.
         */
        Void checkPermissions(Void... voids) {
            //Reset flags, then check the runtime permissions and the write settings permission
            for (int i = 0; i < grantedFlags.length; i++)
                grantedFlags[i] = false;

            for (int i = 0; i < requiredPermissions.length; i++)
                if (ContextCompat.checkSelfPermission(getApplicationContext(), requiredPermissions[i]) == PackageManager.PERMISSION_GRANTED)
                    grantedFlags[i] = true;


            // canWrite exists only from API 23; below that the slot stays false. In this file the
            // task is started only from the API 23 branch of the Next handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(getApplicationContext())) {
                grantedFlags[1] = true;
            }

            // Turns each false slot back into a permission name. For example, neither grant gives
            // [WRITE_EXTERNAL_STORAGE, WRITE_SETTINGS], and storage alone granted gives
            // [WRITE_SETTINGS].
            for (int i = 0; i < grantedFlags.length; i++)
                if (!grantedFlags[i]) {
                    if (i < requiredPermissions.length)
                        missingPermissions.add(requiredPermissions[i]);
                    else
                        missingPermissions.add(Manifest.permission.WRITE_SETTINGS);
                }
            return null;
        }

        void showResult(Void result) {
            if (showUi) progressDialog.dismiss();
            // Absent grants only hold the user back when showUi is true. With showUi false, the
            // else branch advances to Finish whatever was found.
            if (missingPermissions.size() > 0 && showUi) {
                nextButton.startAnimation(fadeInAnimation);
                nextButton.setVisibility(View.VISIBLE);

                // Show dialog
                ArrayList<String> messages = new ArrayList<>();
                String dialogMessage = "The following permissions are required for this application to function normally.\n";
                // Only storage is matched here, and it sends the pager back to page 2.
                // WRITE_SETTINGS entries fall through because write settings is re-checked
                // directly with canWrite below.
                for (int i = 0; i < missingPermissions.size(); i++)
                    switch (missingPermissions.get(i)) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            viewPager.setCurrentItem(2);
                            // Lines are numbered from the current list size plus one. With both
                            // grants absent the note reads "1. Access External Storage" then "2.
                            // Write System Settings".
                            messages.add("\n" + (messages.size() + 1) + ". Access External Storage");
                            break;
                    }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
                    // Storage takes precedence: the pager goes to the write settings page only
                    // when no storage line was added before it.
                    if (messages.size() == 0) viewPager.setCurrentItem(3);
                    messages.add("\n" + (messages.size() + 1) + ". Write System Settings");
                }
                for (String s_perm : messages)
                    dialogMessage += s_perm;

                com.g.a.NoticeDialog dialog = new com.g.a.NoticeDialog(nextButton.getContext());
                dialog.setColor(getResources().getColor(android.R.color.holo_red_dark));
                dialog.setIcon(R.drawable.ic_error_outline_white_24dp);
                dialog.setTitle("Note");
                dialog.setMessage(dialogMessage);
                dialog.show();
            } else {
                // Finish is page 5 on API 23 and up. The animated flag makes the second, guarded
                // animateIn call below do nothing.
                FinishFragment ff = (FinishFragment) pagerAdapter.getItem(5);
                ff.animateIn();

                //Animate next button and hide it
                nextButton.startAnimation(fadeOutAnimation);
                nextButton.setVisibility(View.INVISIBLE);

                if (!ff.isAnimated())
                    ff.animateIn();

                viewPager.setCurrentItem(5);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return checkPermissions(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is built on every run, but the calls on it here and in
            // showResult are gated on showUi.
            progressDialog = new com.g.a.ProgressDialog(nextButton.getContext());
            progressDialog.setColor(getResources().getColor(R.color.av_teal_bg));
            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setMessage("Finalizing things ...");
            progressDialog.setCancelable(false);
            if (showUi) progressDialog.show();
        }
    }

    /**
     * Holds pages in addFragment order, and that order defines the indices used throughout the
     * activity.
     */
    class IntroPagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();


        IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions past the end give null. Negative positions are not checked and make get
            // throw.
            return (fragments.size() > position) ? fragments.get(position) : null;
        }

        /**
         * fragments and titles grow together, so index n in one matches index n in the other.
         */
        void addFragment(Fragment f, String t) {
            fragments.add(f);
            titles.add(t);
        }

        @Override
        public int getCount() {
            // The page count is the list size: 6 on API 23 and up, 4 below.
            return fragments.size();
        }

        Fragment getFragment(int pos) {
            return (pos < fragments.size()) ? fragments.get(pos) : null;
        }

    }

    public static class FinishFragment extends Fragment {

        FancyButton startButton;
        ImageView imageView;
        StartupActivity activity;
        TextView titleView;
        boolean animated = false;

        public static FinishFragment newInstance() {
            return new FinishFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            activity = (StartupActivity) getActivity();
            View rootView = inflater.inflate(R.layout.fragment_intro_finish, null);

            titleView = (TextView) rootView.findViewById(R.id.fin_ftv_title);
            imageView = (ImageView) rootView.findViewById(R.id.fin_fiv);
            startButton = (FancyButton) rootView.findViewById(R.id.fin_fbt_start);

            titleView.setTypeface(bodyTypeface);

            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The count is raised before leaving, so the next StartupActivity.onCreate
                    // skips the intro.
                    AppDatabase database = new AppDatabase(getActivity());
                    database.incrementLaunchCount();

                    Intent intent = new Intent(activity.getApplicationContext(), WorkActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("STARTDONE", true);
                    intent.putExtra("VERSIONCHANGED", activity.versionChanged);
                    startActivity(intent);
                    activity.finish();
                }
            });
            return rootView;
        }

        void animateIn() {
            if (!animated) {
                animated = true;
                final Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
                // The image and title fade in together at 500 ms, and the start button at 1400 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.startAnimation(fadeInAnimation);
                        imageView.setVisibility(View.VISIBLE);

                        titleView.startAnimation(fadeInAnimation);
                        titleView.setVisibility(View.VISIBLE);
                    }
                }, 500);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startButton.startAnimation(fadeInAnimation);
                        startButton.setVisibility(View.VISIBLE);
                    }
                }, 1400);
            }
        }

        public boolean isAnimated() {
            return animated;
        }
    }

    public static class SettingsFragment extends Fragment {


        AppCompatButton gridButton;
        SwitchCompat visualizerSwitch, pauseSwitch, headsetSwitch, gridSwitch;
        NumberPicker rowsPicker, colsPicker;
        RelativeLayout visualizerRow, pauseRow, headsetRow, gridRow, uxRow, themesRow;

        public static SettingsFragment newInstance() {
            return new SettingsFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_intro_settings, null);

            //Init layouts
            visualizerRow = (RelativeLayout) rootView.findViewById(R.id.set_rl_visualizer_switch);
            pauseRow = (RelativeLayout) rootView.findViewById(R.id.set_rl_pause_switch);
            headsetRow = (RelativeLayout) rootView.findViewById(R.id.set_rl_startheadset_switch);
            gridRow = (RelativeLayout) rootView.findViewById(R.id.set_rl_igrid);
            uxRow = (RelativeLayout) rootView.findViewById(R.id.set_rl_ux);
            themesRow = (RelativeLayout) rootView.findViewById(R.id.set_rl_themes);

            //Init switches
            visualizerSwitch = (SwitchCompat) rootView.findViewById(R.id.set_sw_vis);
            pauseSwitch = (SwitchCompat) rootView.findViewById(R.id.set_sw_pause);
            headsetSwitch = (SwitchCompat) rootView.findViewById(R.id.set_sw_startheadset);
            gridSwitch = (SwitchCompat) rootView.findViewById(R.id.set_sw_igrid);

            //Init buttons
            gridButton = (AppCompatButton) rootView.findViewById(R.id.set_bt_grid_set);

            //Init pickers
            colsPicker = (NumberPicker) rootView.findViewById(R.id.set_np_cols);
            rowsPicker = (NumberPicker) rootView.findViewById(R.id.set_np_rows);


            // Init fonts

            ((TextView) rootView.findViewById(R.id.set_tv_title)).setTypeface(bodyTypeface);

            ((TextView) rootView.findViewById(R.id.set_tv_vis_title)).setTypeface(bodyTypeface);
            ((TextView) rootView.findViewById(R.id.set_tv_vis_content)).setTypeface(bodyTypeface);

            ((TextView) rootView.findViewById(R.id.set_tv_pause_title)).setTypeface(bodyTypeface);
            ((TextView) rootView.findViewById(R.id.set_tv_pause_content)).setTypeface(bodyTypeface);

            ((TextView) rootView.findViewById(R.id.set_tv_startheadset_title)).setTypeface(bodyTypeface);
            ((TextView) rootView.findViewById(R.id.set_tv_startheadset_content)).setTypeface(bodyTypeface);

            ((TextView) rootView.findViewById(R.id.set_tv_imagegrid_title)).setTypeface(bodyTypeface);
            ((TextView) rootView.findViewById(R.id.set_tv_imagegrid_content)).setTypeface(bodyTypeface);

            ((TextView) rootView.findViewById(R.id.set_tv_ig_rows)).setTypeface(bodyTypeface);
            ((TextView) rootView.findViewById(R.id.set_tv_ig_cols)).setTypeface(bodyTypeface);

            ((TextView) rootView.findViewById(R.id.set_tv_ux_title)).setTypeface(bodyTypeface);
            ((TextView) rootView.findViewById(R.id.set_tv_ux_content)).setTypeface(bodyTypeface);

            ((TextView) rootView.findViewById(R.id.set_tv_style_title)).setTypeface(bodyTypeface);
            ((TextView) rootView.findViewById(R.id.set_tv_style_content)).setTypeface(bodyTypeface);

            gridButton.setTypeface(bodyTypeface);

            // Check settings and initialize switches
            final AppDatabase database = new AppDatabase(getActivity());
            // Switch states are set from the database before their listeners are attached further
            // down, so this initial state is not written back.
            visualizerSwitch.setChecked(database.isVisEnabled());
            pauseSwitch.setChecked(database.isPlaybackEnabled());
            headsetSwitch.setChecked(database.isStartOnHeadset());
            gridSwitch.setChecked(database.isIgridEnabled());
            // The grid controls follow the stored grid flag here; afterwards the grid switch
            // listener keeps them in step.
            gridButton.setEnabled(database.isIgridEnabled());
            colsPicker.setEnabled(database.isIgridEnabled());
            rowsPicker.setEnabled(database.isIgridEnabled());


            //Init listeners

            themesRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ThemesBottomSheet.newInstance().showSheet(getActivity().getSupportFragmentManager());
                }
            });

            uxRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserExperienceSheet.newInstance().showUserExperience(getActivity().getSupportFragmentManager());
                }
            });

            // Tapping a row flips its switch. That fires the switch's listener, which stores the
            // new value.
            visualizerRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    visualizerSwitch.setChecked(!visualizerSwitch.isChecked());
                }
            });

            pauseRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pauseSwitch.setChecked(!pauseSwitch.isChecked());
                }
            });

            headsetRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    headsetSwitch.setChecked(!headsetSwitch.isChecked());
                }
            });

            gridRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gridSwitch.setChecked(!gridSwitch.isChecked());
                }
            });

            visualizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    database.setVisEnabled(isChecked);
                }
            });

            pauseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    database.setPlaybackEnabled(isChecked);
                }
            });

            headsetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    database.setStartOnHeadset(isChecked);
                }
            });

            // Turning the grid off disables the Set button and both pickers, so rows and columns
            // cannot be saved while it is off.
            gridSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    database.setIgridEnabled(isChecked);
                    gridButton.setEnabled(isChecked);
                    colsPicker.setEnabled(isChecked);
                    rowsPicker.setEnabled(isChecked);
                }
            });

            gridButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows and columns are stored only when this button is pressed; moving the
                    // pickers alone saves nothing.
                    database.setIgridRows(rowsPicker.getValue());
                    database.setIgridCols(colsPicker.getValue());
                }
            });

            // Init pickers
            rowsPicker.setMinValue(1);
            // The 1 to 20 range is set before setValue, since the picker keeps its value within
            // the range that is current at the time.
            rowsPicker.setMaxValue(20);
            colsPicker.setMinValue(1);
            colsPicker.setMaxValue(20);

            rowsPicker.setValue(database.getIgridRows());
            colsPicker.setValue(database.getIgridCols());

            return rootView;
        }
    }

    public static class FeaturesFragment extends Fragment {

        ScrollView scrollView;
        TextView titleView, minTitle, orgTitle, visTitle, eqTitle, aagTitle, searchTitle, adsTitle, moreText, timerTitle, timelineTitle;
        RelativeLayout featureRow1, featureRow2, featureRow3, featureRow4, featureRow5, featureRow6, featureRow7, featureRow8, featureRow9;
        View featureView1, featureView2, featureView3, featureView4, featureView5, featureView6, featureView8, featureView9;

        StartupActivity activity;
        /**
         * Set by the first animateIn and never cleared, so the sequence plays at most once per
         * fragment instance.
         */
        boolean animated = false;

        public static FeaturesFragment newInstance() {
            return new FeaturesFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            activity = (StartupActivity) getActivity();
            View rootView = inflater.inflate(R.layout.fragment_intro_features, null);

            titleView = (TextView) rootView.findViewById(R.id.fin_ftv_title);
            minTitle = (TextView) rootView.findViewById(R.id.fin_ftv_mintitle);
            orgTitle = (TextView) rootView.findViewById(R.id.fin_ftv_orgtitle);
            visTitle = (TextView) rootView.findViewById(R.id.fin_ftv_vistitle);
            eqTitle = (TextView) rootView.findViewById(R.id.fin_ftv_eqtitle);
            aagTitle = (TextView) rootView.findViewById(R.id.fin_ftv_aagtitle);
            searchTitle = (TextView) rootView.findViewById(R.id.fin_ftv_searchtitle);
            adsTitle = (TextView) rootView.findViewById(R.id.fin_ftv_adstitle);
            moreText = (TextView) rootView.findViewById(R.id.fin_ftv_more);
            timerTitle = (TextView) rootView.findViewById(R.id.fin_ftv_timertitle);
            timelineTitle = (TextView) rootView.findViewById(R.id.fin_ftv_tlinetitle);

            scrollView = (ScrollView) rootView.findViewById(R.id.fin_fsv_1);

            featureRow1 = (RelativeLayout) rootView.findViewById(R.id.fin_frl_1);
            featureRow2 = (RelativeLayout) rootView.findViewById(R.id.fin_frl_2);
            featureRow3 = (RelativeLayout) rootView.findViewById(R.id.fin_frl_3);
            featureRow4 = (RelativeLayout) rootView.findViewById(R.id.fin_frl_4);
            featureRow5 = (RelativeLayout) rootView.findViewById(R.id.fin_frl_5);
            featureRow6 = (RelativeLayout) rootView.findViewById(R.id.fin_frl_6);
            featureRow7 = (RelativeLayout) rootView.findViewById(R.id.fin_frl_7);
            featureRow8 = (RelativeLayout) rootView.findViewById(R.id.fin_frl_8);
            featureRow9 = (RelativeLayout) rootView.findViewById(R.id.fin_frl_9);

            featureView1 = rootView.findViewById(R.id.fin_fv_1);
            featureView2 = rootView.findViewById(R.id.fin_fv_2);
            featureView3 = rootView.findViewById(R.id.fin_fv_3);
            featureView4 = rootView.findViewById(R.id.fin_fv_4);
            featureView5 = rootView.findViewById(R.id.fin_fv_5);
            featureView6 = rootView.findViewById(R.id.fin_fv_6);
            featureView8 = rootView.findViewById(R.id.fin_fv_8);
            featureView9 = rootView.findViewById(R.id.fin_fv_9);

            titleView.setTypeface(bodyTypeface);
            minTitle.setTypeface(bodyTypeface);
            orgTitle.setTypeface(bodyTypeface);
            visTitle.setTypeface(bodyTypeface);
            eqTitle.setTypeface(bodyTypeface);
            aagTitle.setTypeface(bodyTypeface);
            searchTitle.setTypeface(bodyTypeface);
            adsTitle.setTypeface(bodyTypeface);
            moreText.setTypeface(bodyTypeface);
            timerTitle.setTypeface(bodyTypeface);
            timelineTitle.setTypeface(bodyTypeface);

            return rootView;
        }


        /**
         * Reveals one step every 700 ms: a row, then the view after it. That gives 18 steps from 0
         * to 11900 ms (17 × 700). Rows appear in the order 1 to 6, 8, 7 and 9, then the more text.
         * The digits in the names do not give the display order, and there is no featureView7.
         */
        void animateIn() {
            if (!animated) {
                animated = true;
                // One Animation is shared by every step, and each step starts it on a new view.
                final Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);

                //Animate first row
                featureRow1.startAnimation(fadeInAnimation);
                featureRow1.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureView1.startAnimation(fadeInAnimation);
                        featureView1.setVisibility(View.VISIBLE);
                    }
                }, 700);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureRow2.startAnimation(fadeInAnimation);
                        featureRow2.setVisibility(View.VISIBLE);
                    }
                }, 1400);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureView2.startAnimation(fadeInAnimation);
                        featureView2.setVisibility(View.VISIBLE);
                    }
                }, 2100);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureRow3.startAnimation(fadeInAnimation);
                        featureRow3.setVisibility(View.VISIBLE);
                    }
                }, 2800);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureView3.startAnimation(fadeInAnimation);
                        featureView3.setVisibility(View.VISIBLE);
                    }
                }, 3500);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureRow4.startAnimation(fadeInAnimation);
                        featureRow4.setVisibility(View.VISIBLE);
                    }
                }, 4200);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureView4.startAnimation(fadeInAnimation);
                        featureView4.setVisibility(View.VISIBLE);
                    }
                }, 4900);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureRow5.startAnimation(fadeInAnimation);
                        featureRow5.setVisibility(View.VISIBLE);

                        // From row 5 on, the list scrolls to each newly shown element. The scroll
                        // is posted so getBottom is read on a later pass of the UI thread, after
                        // the visibility change.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.smoothScrollTo(0, featureRow5.getBottom());
                            }
                        });
                    }
                }, 5600);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureView5.startAnimation(fadeInAnimation);
                        featureView5.setVisibility(View.VISIBLE);
                    }
                }, 6300);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureRow6.startAnimation(fadeInAnimation);
                        featureRow6.setVisibility(View.VISIBLE);

                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.smoothScrollTo(0, featureRow6.getBottom());
                            }
                        });
                    }
                }, 7000);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureView6.startAnimation(fadeInAnimation);
                        featureView6.setVisibility(View.VISIBLE);
                    }
                }, 7700);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureRow8.startAnimation(fadeInAnimation);
                        featureRow8.setVisibility(View.VISIBLE);

                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.smoothScrollTo(0, featureRow8.getBottom());
                            }
                        });
                    }
                }, 8400);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureView8.startAnimation(fadeInAnimation);
                        featureView8.setVisibility(View.VISIBLE);
                    }
                }, 9100);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureRow7.startAnimation(fadeInAnimation);
                        featureRow7.setVisibility(View.VISIBLE);

                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.smoothScrollTo(0, featureRow7.getBottom());
                            }
                        });
                    }
                }, 9800);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureView9.startAnimation(fadeInAnimation);
                        featureView9.setVisibility(View.VISIBLE);
                    }
                }, 10500);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        featureRow9.startAnimation(fadeInAnimation);
                        featureRow9.setVisibility(View.VISIBLE);

                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.smoothScrollTo(0, featureRow9.getBottom());
                            }
                        });
                    }
                }, 11200);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moreText.startAnimation(fadeInAnimation);
                        moreText.setVisibility(View.VISIBLE);

                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.smoothScrollTo(0, moreText.getBottom());
                            }
                        });
                    }
                }, 11900);
            }
        }

        public boolean isAnimated() {
            return animated;
        }
    }

    public static class PermissionSettingsFragment extends Fragment {

        BlurringView blurView;
        TextView titleView, contentView;
        ImageView imageView;
        FancyButton showButton;
        StartupActivity activity;
        CardView card;
        boolean animated = false;

        public static PermissionSettingsFragment newInstance() {
            return new PermissionSettingsFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            activity = (StartupActivity) getActivity();
            View rootView = inflater.inflate(R.layout.fragment_intro_perm_settings, null);

            titleView = (TextView) rootView.findViewById(R.id.fin_pstv_title);
            contentView = (TextView) rootView.findViewById(R.id.fin_pstv_content);

            showButton = (FancyButton) rootView.findViewById(R.id.fin_psbt_show);
            imageView = (ImageView) rootView.findViewById(R.id.fin_piv);
            card = (CardView) rootView.findViewById(R.id.fin_cv_1);
            blurView = (BlurringView) rootView.findViewById(R.id.fin_bv);

            // The blur is drawn from imageView, so it is attached once both views are found.
            blurView.setBlurredView(imageView);
            blurView.invalidate();


            titleView.setTypeface(bodyTypeface);
            contentView.setTypeface(bodyTypeface);

            // Shows a grant that already exists when the page is built. canWrite exists only from
            // API 23, and this page is added only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(getContext())) {
                setGranted(true);
            } else {
                setGranted(false);
            }

            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(getContext())) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // "package:" plus this app's package name opens the write settings
                            // screen for this app rather than the general list.
                            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                            // Started on the activity, so the result reaches
                            // StartupActivity.onActivityResult with code 1. That method marks this
                            // page granted and advances to page 4.
                            activity.startActivityForResult(intent, 1);
                        }
                    }
                }
            });

            return rootView;
        }

        /**
         * true fades the button out, then 300 ms later turns it into a disabled green "Permission
         * Granted" button and fades it back in. false shows an enabled red "Grant Permission"
         * button at once. It uses the activity's shared animations, so activity must already be
         * set in a(...).
         */
        void setGranted(Boolean grant) {
            if (grant) {
                showButton.startAnimation(activity.fadeOutAnimation);
                showButton.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showButton.setBorderColor(getResources().getColor(R.color.av_green_bg));
                        showButton.setText("Permission Granted");
                        showButton.setEnabled(false);

                        showButton.startAnimation(activity.fadeInAnimation);
                        showButton.setVisibility(View.VISIBLE);
                    }
                }, 300);
            } else {
                showButton.setBorderColor(getResources().getColor(R.color.av_red_bg));
                showButton.setText("Grant Permission");
                showButton.setEnabled(true);
            }
        }


        /**
         * The card fades in at 500 ms and the button at 1400 ms, once per instance through
         * animated.
         */
        void animateIn() {
            if (!animated) {
                animated = true;
                final Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        card.startAnimation(fadeInAnimation);
                        card.setVisibility(View.VISIBLE);
                    }
                }, 500);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showButton.startAnimation(fadeInAnimation);
                        showButton.setVisibility(View.VISIBLE);
                    }
                }, 1400);
            }
        }

        public boolean isAnimated() {
            return animated;
        }
    }

    public static class PermissionStorageFragment extends Fragment {

        BlurringView blurView;
        TextView titleView, contentView;
        ImageView imageView;
        FancyButton showButton;
        StartupActivity activity;
        CardView card;
        boolean animated = false;

        public static PermissionStorageFragment newInstance() {
            return new PermissionStorageFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            activity = (StartupActivity) getActivity();
            View rootView = inflater.inflate(R.layout.fragment_intro_perm_storage, null);

            titleView = (TextView) rootView.findViewById(R.id.fin_pstv_title);
            contentView = (TextView) rootView.findViewById(R.id.fin_pstv_content);

            showButton = (FancyButton) rootView.findViewById(R.id.fin_psbt_show);
            imageView = (ImageView) rootView.findViewById(R.id.fin_piv);
            card = (CardView) rootView.findViewById(R.id.fin_cv_1);

            blurView = (BlurringView) rootView.findViewById(R.id.fin_bv);

            blurView.setBlurredView(imageView);
            blurView.invalidate();

            titleView.setTypeface(bodyTypeface);
            contentView.setTypeface(bodyTypeface);

            // Shows a storage grant that already exists when the page is built.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setGranted(true);
            } else {
                setGranted(false);
            }

            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Activity.requestPermissions exists only from API 23, hence the guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Requested through the activity, so the answer comes to
                            // StartupActivity.onRequestPermissionsResult with code 1, not to this
                            // fragment.
                            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    }
                }
            });

            return rootView;
        }

        /**
         * true fades the button out, then 300 ms later shows it as a disabled green "Permission
         * Granted" button. false shows an enabled red "Grant Permission" button at once.
         */
        void setGranted(Boolean grant) {
            if (grant) {
                showButton.startAnimation(activity.fadeOutAnimation);
                showButton.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showButton.setBorderColor(getResources().getColor(R.color.av_green_bg));
                        showButton.setText("Permission Granted");
                        showButton.setEnabled(false);

                        showButton.startAnimation(activity.fadeInAnimation);
                        showButton.setVisibility(View.VISIBLE);
                    }
                }, 300);
            } else {
                showButton.setBorderColor(getResources().getColor(R.color.av_red_bg));
                showButton.setText("Grant Permission");
                showButton.setEnabled(true);
            }
        }

        void animateIn() {
            if (!animated) {
                animated = true;
                final Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        card.startAnimation(fadeInAnimation);
                        card.setVisibility(View.VISIBLE);
                    }
                }, 500);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showButton.startAnimation(fadeInAnimation);
                        showButton.setVisibility(View.VISIBLE);
                    }
                }, 1400);
            }
        }

        public boolean isAnimated() {
            return animated;
        }
    }

    public static class WelcomeFragment extends Fragment {


        TextView titleView, subtitleView;
        ImageView logoView;
        StartupActivity activity;
        boolean animated = false;

        public static WelcomeFragment newInstance() {
            return new WelcomeFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            activity = (StartupActivity) getActivity();
            View rootView = inflater.inflate(R.layout.fragment_intro_welcome, null);

            titleView = (TextView) rootView.findViewById(R.id.fin_wtv_title);
            subtitleView = (TextView) rootView.findViewById(R.id.fin_wtv_stitle);
            logoView = (ImageView) rootView.findViewById(R.id.fin_wiv);

            titleView.setTypeface(titleTypeface);
            subtitleView.setTypeface(bodyTypeface);

            return rootView;
        }

        /**
         * The logo appears at once, the title at 750 ms and the subtitle at 1500 ms. At 2250 ms
         * the activity's Next button and page indicator appear, and only then can the user move
         * on.
         */
        void animateIn() {
            if (!animated) {
                animated = true;
                final Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
                logoView.startAnimation(fadeInAnimation);
                logoView.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        titleView.startAnimation(fadeInAnimation);
                        titleView.setVisibility(View.VISIBLE);
                    }
                }, 750);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitleView.startAnimation(fadeInAnimation);
                        subtitleView.setVisibility(View.VISIBLE);
                    }
                }, 1500);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the activity's shared fadeInAnimation rather than the local one.
                        activity.nextButton.startAnimation(activity.fadeInAnimation);
                        activity.nextButton.setVisibility(View.VISIBLE);

                        activity.pageIndicator.startAnimation(activity.fadeInAnimation);
                        activity.pageIndicator.setVisibility(View.VISIBLE);
                    }
                }, 2250);
            }
        }
    }
    //endregion
}
