/*
 * Shows the songs played on one day in a bottom sheet that opens fully expanded and closes as soon
 * as it collapses or hides. The caller builds it with newInstance, passes the day to setDay, then
 * calls show. setDay writes the day into the arguments, and setupDialog rebuilds it from them, so
 * the order matters. setupDialog builds the list with a single placeholder row and starts
 * LoadDetailsTask. That task queries UsageDatabase off the main thread, swaps the results into the
 * adapter, and one second later fades the loading view out and the list in.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.UsageDatabase;
import com.garterio.impulser1.model.DateRecord;
import com.garterio.impulser1.model.HistoryEvent;

import java.util.ArrayList;

public class TimelineDetailsSheet extends BottomSheetDialogFragment{
    TextView dateView;
    CoordinatorLayout rootLayout;
    RelativeLayout loadingLayout;
    LinearLayout contentLayout;
    RecyclerView recyclerView;

    BottomSheetBehavior behavior;

    /**
     * Set by setDay, but replaced in setupDialog by a copy built from the arguments, so the
     * arguments are what count.
     */
    DateRecord day;

    DetailsAdapter adapter;

    /**
     * With peek height 0, collapsing leaves nothing on screen, so this callback closes the sheet
     * once it collapses or hides; every other state is ignored.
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
                    TimelineDetailsSheet.this.dismiss();
                }
                break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    public static TimelineDetailsSheet newInstance()
    {
        // An empty Bundle is attached here because setDay writes into getArguments() and would
        // have none on a sheet made with the plain constructor.
        Bundle args = new Bundle();
        TimelineDetailsSheet sheet = new TimelineDetailsSheet();
        sheet.setArguments(args);
        return sheet;
    }

    /**
     * This must be called before the dialog is set up, because setupDialog rebuilds day from the
     * arguments set here.
     */
    public TimelineDetailsSheet setDay(DateRecord day)
    {
        this.day = day;
        // The id goes under the "count" key, and setupDialog passes it back as the second
        // DateRecord constructor argument.
        getArguments().putLong("date", day.getTimestamp());
        getArguments().putLong("count", day.getId());
        return this;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.bottomsheet_timeline_details, null);

        rootLayout = contentView.findViewById(R.id.root);
        loadingLayout = contentView.findViewById(R.id.tld_rl_root);
        contentLayout = contentView.findViewById(R.id.tld_ll_root);
        dateView = contentView.findViewById(R.id.tld_tv_date);
        recyclerView = contentView.findViewById(R.id.tld_rv);

        // Rebuilt from the arguments, which a sheet recreated by the system (a rotation) keeps.
        day = new DateRecord(getArguments().getLong("date"), getArguments().getLong("count"), false);
        dateView.setText("Songs played on "+day.getDate());
        // The adapter starts empty, so it holds one placeholder row and shows "No Data" until the
        // task replaces it.
        adapter = new DetailsAdapter(new ArrayList<HistoryEvent>());

        recyclerView.setLayoutManager(new LinearLayoutManager(dateView.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        dialog.setContentView(contentView);

        // The dialog wraps contentView in its own sheet container, so the behavior is looked up on
        // the parent, and this only works after setContentView.
        behavior = BottomSheetBehavior.from((View)contentView.getParent());
        if(behavior!=null)
        {
            behavior.setBottomSheetCallback(behaviorCallback);
            behavior.setPeekHeight(0);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        // The task starts last because its onPostExecute uses the adapter and the layouts assigned
        // above.
        new LoadDetailsTask().execute();
    }

    public void show(android.support.v4.app.FragmentManager manager)
    {
        super.show(manager, "TimelineBottomSheet");
    }

    class DetailsAdapter extends RecyclerView.Adapter {

        ArrayList<HistoryEvent> items = new ArrayList<>();
        /**
         * True while items holds only the dummy row, so that bindHolder shows fixed text instead
         * of reading event fields.
         */
        boolean showingPlaceholder = false;

        DetailsAdapter(ArrayList<HistoryEvent> items)
        {
            this.items.addAll(items);
            if(this.items.size()==0)
            {
                // A dummy event with id -1 and null fields gives getItemCount a value of 1, which
                // keeps the one "No Data" row visible.
                this.items.add(new HistoryEvent(-1L, null, null, null, null, null, null, null));
                showingPlaceholder = true;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public DetailsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DetailsHolder)holder, position);
        }

        public void bindHolder(DetailsHolder holder, int position)
        {
            if(showingPlaceholder) {
                // The placeholder branch leaves timeView untouched.
                holder.titleView.setText("No Data");
                holder.subtitleView.setText("Try playing some music to warm things up!");
            } else {
                // This reads the holder's current adapter position rather than the position
                // argument.
                final int selectedPosition = holder.getAdapterPosition();
                HistoryEvent event = items.get(selectedPosition);
                holder.titleView.setText(event.getTitle());
                holder.subtitleView.setText(event.getArtist()+" | "+event.getAlbum());
                holder.timeView.setText(event.getTime());
            }
        }

        public DetailsHolder createHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_use, parent, false);
            return new DetailsHolder(view);
        }
    }

    class DetailsHolder extends RecyclerView.ViewHolder
    {

        TextView titleView, subtitleView, timeView;

        DetailsHolder(View itemView) {
            super(itemView);
            titleView   = itemView.findViewById(R.id.tv_title);
            subtitleView  = itemView.findViewById(R.id.tv_alar);
            timeView    = itemView.findViewById(R.id.tv_time);
            titleView.setTypeface(WorkActivity.bodyTypeface);
            subtitleView.setTypeface(WorkActivity.bodyTypeface);
            timeView.setTypeface(WorkActivity.bodyTypeface);
        }
    }

    class LoadDetailsTask extends AsyncTask<Void, Void, Void>
    {
        ArrayList<HistoryEvent> items;

        LoadDetailsTask()
        {
            items = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread and collects the tracks whose stored value starts with the
            // day's date string into this task's own list.
            items.addAll(new UsageDatabase(dateView.getContext()).getTracksStartingWith(day.getDate()));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // With no results the adapter keeps its placeholder, but the loading view is still
            // swapped out below.
            if(items.size()>0)
            {
                adapter.items.clear();
                // The first notify reports the emptied list before the real rows are added and the
                // placeholder flag is cleared.
                adapter.notifyDataSetChanged();
                adapter.items.addAll(items);
                adapter.showingPlaceholder = false;
                adapter.notifyDataSetChanged();
            }


            final Animation flashIn = AnimationUtils.loadAnimation(dateView.getContext(), android.R.anim.fade_in);
            final Animation flashOut = AnimationUtils.loadAnimation(dateView.getContext(), android.R.anim.fade_out);
            // Waits 1000 ms and then fades the loading layout out and the list in, whether or not
            // anything loaded.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.startAnimation(flashOut);
                    loadingLayout.setVisibility(View.GONE);
                    contentLayout.startAnimation(flashIn);
                    contentLayout.setVisibility(View.VISIBLE);
                    // Once hidden, the loading layout is removed from the root so it no longer
                    // takes part in layout.
                    rootLayout.removeView(loadingLayout);
                }
            }, 1000);
        }
    }
}
