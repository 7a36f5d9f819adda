/*
 * Shows overall listening stats in a bottom sheet: the total play count, the total run time, and a
 * Spark line graph of plays per day. onCreate caches the hosting WorkActivity and bumps a counter.
 * setupDialog then builds and styles the views, expands the sheet, and starts LoadTimelineTask.
 * That task reads StatsDatabase in the background and then fills the graph and labels. selectedDay
 * is set by that task and by graph scrubbing, and the details button hands it to
 * TimelineDetailsSheet. As in the details sheet, collapsing or hiding the sheet dismisses it.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.StatsDatabase;
import com.garterio.impulser1.database.UsageDatabase;
import com.garterio.impulser1.model.DateRecord;
import com.robinhood.spark.SparkAdapter;
import com.robinhood.spark.SparkView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimelineSheet extends BottomSheetDialogFragment{
    TextView titleView, mainTitleView, graphTitleView, countView, timeView, bufferView, dateView, playCountView;
    ContentLoadingProgressBar bufferProgress;
    AppCompatButton dismissButton, detailsButton;
    CoordinatorLayout rootLayout;
    RelativeLayout loadingLayout, contentLayout;
    SparkView graph;

    BottomSheetBehavior behavior;

    /**
     * Cast from getActivity() in onCreate, so the host must be a WorkActivity; setupDialog, the
     * details button and the task all depend on it.
     */
    private WorkActivity activity;

    /**
     * Null until LoadTimelineTask finishes, then the first day or the last day scrubbed; it is
     * read only by the details button.
     */
    private DateRecord selectedDay;

    /**
     * Created in onPostExecute around the task's own list of days.
     */
    TimelineAdapter adapter;


    /**
     * Paired with the peek height of 0 set below, so dragging the sheet down closes it instead of
     * leaving a collapsed strip.
     */
    BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            switch(newState)
            {
                default:
                    break;
                case BottomSheetBehavior.STATE_DRAGGING:
                case BottomSheetBehavior.STATE_SETTLING:
                    break;
                case BottomSheetBehavior.STATE_EXPANDED:
                    break;
                // the sheet is closed once it collapses or hides
                case BottomSheetBehavior.STATE_COLLAPSED:
                case BottomSheetBehavior.STATE_HIDDEN:
                    {
                        TimelineSheet.this.dismiss();
                    }
                    break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    public static TimelineSheet newInstance()
    {
        Bundle args = new Bundle();
        TimelineSheet sheet = new TimelineSheet();
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.bottomsheet_timeline, null);
        titleView = contentView.findViewById(R.id.tl_tv_title);
        mainTitleView = contentView.findViewById(R.id.tl_tv_main_title);
        graphTitleView = contentView.findViewById(R.id.tl_tv_graph_title);
        countView = contentView.findViewById(R.id.tl_tv_count);
        timeView = contentView.findViewById(R.id.tl_tv_time);
        bufferView = contentView.findViewById(R.id.tl_tv_buffer);
        dateView = contentView.findViewById(R.id.tl_tv_gdate);
        playCountView = contentView.findViewById(R.id.tl_tv_gcount);

        bufferProgress = contentView.findViewById(R.id.tl_pv_buffer);

        dismissButton = contentView.findViewById(R.id.tl_bt_dismiss);
        detailsButton = contentView.findViewById(R.id.tl_bt_details);

        rootLayout = contentView.findViewById(R.id.tl_root);
        contentLayout = contentView.findViewById(R.id.tl_rl_root1);
        loadingLayout = contentView.findViewById(R.id.tl_rl_root2);

        graph = contentView.findViewById(R.id.tl_graph);
        // activity is assigned in onCreate, so that must run before this point or getThemeColor throws a
        // NullPointerException.
        graph.setLineColor(activity.getThemeColor());
        // The graph line takes the activity's theme color, while the baseline and scrub line use
        // fixed app colors.
        graph.setBaseLineColor(getResources().getColor(R.color.colorPrimaryDark));
        graph.setScrubLineColor(getResources().getColor(R.color.colorAccent));

        titleView.setTypeface(WorkActivity.bodyTypeface);
        graphTitleView.setTypeface(WorkActivity.bodyTypeface);
        mainTitleView.setTypeface(WorkActivity.bodyTypeface);
        countView.setTypeface(WorkActivity.bodyTypeface);
        timeView.setTypeface(WorkActivity.bodyTypeface);
        bufferView.setTypeface(WorkActivity.bodyTypeface);
        playCountView.setTypeface(WorkActivity.bodyTypeface);
        dateView.setTypeface(WorkActivity.bodyTypeface);
        dismissButton.setTypeface(WorkActivity.bodyTypeface);
        detailsButton.setTypeface(WorkActivity.bodyTypeface);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedDay stays null until loading finishes or a point is scrubbed, so an
                // early tap does nothing.
                if(selectedDay != null)
                TimelineDetailsSheet.newInstance().setDay(selectedDay).show(activity.getSupportFragmentManager());
            }
        });

        dialog.setContentView(contentView);

        // Looked up on contentView's parent, the sheet container the dialog creates, so this must
        // follow setContentView.
        behavior = BottomSheetBehavior.from((View)contentView.getParent());
        if(behavior!=null)
        {
            behavior.setBottomSheetCallback(behaviorCallback);
            behavior.setPeekHeight(0);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        // Started last because onPostExecute writes into the graph, labels and layouts assigned
        // above.
        new LoadTimelineTask().execute();
    }

    public void show(android.support.v4.app.FragmentManager manager)
    {
        // Uses the same fragment tag, "TimelineBottomSheet", as TimelineDetailsSheet.show.
        super.show(manager, "TimelineBottomSheet");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity  = (WorkActivity) getActivity();

        // Increments the stored counter on every onCreate, including when the system recreates the
        // fragment.
        new UsageDatabase(getContext()).incrementTlCount();
    }

    class LoadTimelineTask extends AsyncTask<Void, Void, Void>
    {
        ArrayList<DateRecord> days;
        String elapsedText, songCountText;

        LoadTimelineTask()
        {
            days = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // All three queries run on this background thread and fill fields that onPostExecute
            // reads on the main thread.
            StatsDatabase database = new StatsDatabase(activity);
            days.addAll(database.getDailyCounts());
            songCountText = database.getPlayCount()+"";
            long elapsedTime = database.getRuntime();
            // Minutes are not wrapped at 60: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds,
            // "02 Min : 05 Sec", and 3725000 ms gives "62 Min : 05 Sec".
            elapsedText = String.format(Locale.getDefault(), "%02d Min : %02d Sec",
                    TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
                    TimeUnit.MILLISECONDS.toSeconds(elapsedTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime)));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Scrubbing is turned on only when there are at least two days to move between.
            if(days.size()>1) {
                graph.setScrubEnabled(true);
                graph.setScrubListener(new SparkView.OnScrubListener() {
                    @Override
                    public void onScrubbed(Object value) {
                        DateRecord selectedDay = (DateRecord) value;
                        // The value comes from TimelineAdapter.getItem; a null value keeps the
                        // previous selection and labels unchanged.
                        if(selectedDay!=null){
                            TimelineSheet.this.selectedDay = selectedDay;
                            dateView.setText("Date : "+selectedDay.getDate());
                            playCountView.setText("Play Count : "+selectedDay.getPlayCount());
                        }
                    }
                });
            }
            // The adapter keeps this task's list itself, so later changes to days would show in
            // the graph.
            adapter = new TimelineAdapter(days);
            graph.setAdapter(adapter);

            timeView.setText("Net Elapsed Time : "+elapsedText);
            countView.setText("Songs Played : "+songCountText);

            // Before any scrub, the first day in the list is the selection and fills the labels.
            if(days.size()>0){
                selectedDay = days.get(0);
                dateView.setText("Date : "+days.get(0).getDate());
                playCountView.setText("Play Count : "+days.get(0).getPlayCount());
            } else {
                // With no days the details button is disabled and the labels show dashes, so
                // selectedDay stays null.
                detailsButton.setEnabled(false);
                dateView.setText("Date : -");
                playCountView.setText("Play Count : -");
            }

            final Animation flashIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
            final Animation flashOut = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
            // After 1000 ms the loading layout fades out, the content fades in, and the loading
            // layout is removed from the root.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.startAnimation(flashOut);
                    loadingLayout.setVisibility(View.GONE);
                    contentLayout.startAnimation(flashIn);
                    contentLayout.setVisibility(View.VISIBLE);
                    rootLayout.removeView(loadingLayout);
                }
            }, 1000);
        }
    }

    class TimelineAdapter extends SparkAdapter
    {
        /**
         * Holds the same list object it is given, not a copy.
         */
        ArrayList<DateRecord> days;

        TimelineAdapter(ArrayList<DateRecord> days)
        {
            this.days = days;
        }

        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public Object getItem(int index) {
            return getDay(index);
        }

        public DateRecord getDay(int index)
        {
            return days.get(index);
        }

        @Override
        public float getX(int index) {
            // Each point is plotted at the record's day index on x and its play count on y, so the
            // x spacing follows the day index values.
            return days.get(index).getDayIndex();
        }

        @Override
        public float getY(int index) {
            return days.get(index).getPlayCount();
        }

        @Override
        public float getBaseLine() {
            // A baseline at y = 0 is drawn, and hasBaseLine below turns it on.
            return 0;
        }

        @Override
        public boolean hasBaseLine() {
            return true;
        }
    }
}
