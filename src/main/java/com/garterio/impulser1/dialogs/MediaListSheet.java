/*
 * Shows one of four play-statistics lists in a bottom sheet: most played albums, most played
 * songs, recently added tracks or recently played tracks. The list is picked with setListType
 * before the dialog is set up. setupDialog binds the views, installs an empty QueueAdapter and
 * starts DataLoadTask. That task builds the list in the background from the database and the
 * activity's trackMap, songList and albumList, then posts the title, subtitle and adapter to the
 * UI thread. The play button runs SongLoadTask, which rebuilds the same list as tracks and makes
 * it the player queue. Tag edits and deletions made from row menus come back through refresh,
 * which reruns DataLoadTask.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garterio.impulser1.Player;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.model.PlaylistInfo;
import com.garterio.impulser1.model.PlayCount;
import com.garterio.impulser1.model.PlayStat;
import com.garterio.impulser1.model.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Implements TagEditorSheet.OnSaved so the sheet can hand itself to the tag editor as the list to
 * reload. The same instance is also given to delete dialogs and to MediaBottomSheet as their
 * refresh target.
 */
public class MediaListSheet extends BottomSheetDialogFragment implements TagEditorSheet.OnSaved
{
    // Number of entries shown in each list
    static final int MAX_LIST_SIZE = 20;

    /**
     * Read by the switch in both tasks' doInBackground. A switch on a null enum throws
     * NullPointerException, so setListType must be called before the dialog is set up, and before
     * any refresh or press of the play button.
     */
    ListType listType;

    // Activity reference
    WorkActivity activity;

    // Dialog properties
    TextView titleView;
    TextView subtitleView;
    RecyclerView recyclerView;
    ImageView coverView;
    Button playButton;

    /**
     * Stays null when the sheet's parent has no BottomSheetBehavior. In that case no callback is
     * attached and the sheet is not forced open at full height.
     */
    BottomSheetBehavior behavior;

    // Adapters
    QueueAdapter queueAdapter;

    /**
     * Holds this instance so anonymous listeners and inner adapters can pass the sheet to
     * TagEditorSheet, ConfirmDeleteDialog and MediaBottomSheet; inside those listeners a plain
     * this would mean the listener object.
     */
    MediaListSheet sheet;

    /**
     * setupDialog sets the peek height to zero, so a collapsed sheet shows nothing. Collapsing and
     * hiding are therefore both treated as the user closing the sheet, and the fragment is
     * dismissed.
     */
    BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback()
    {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState)
        {
            // Close the sheet once it is collapsed or hidden
            switch (newState)
            {
                case BottomSheetBehavior.STATE_COLLAPSED :
                case BottomSheetBehavior.STATE_HIDDEN :
                    MediaListSheet.this.dismiss();
                    break;
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset)
        {}
    };

    // Instance Methods
    public static MediaListSheet newInstance()
    {
        Bundle args = new Bundle();

        MediaListSheet f = new MediaListSheet();
        f.setArguments(args);

        return f;
    }

    @Override
    public void setupDialog(final Dialog dialog, int sheetStyle)
    {
        super.setupDialog(dialog, sheetStyle);

        // Inflated without a parent because dialog.setContentView attaches it further down. Until
        // then getParent() returns null, which is why the behaviour lookup comes after
        // setContentView.
        View contentView = View.inflate(getContext(), R.layout.bottomsheet_general_media, null);
        // The host must be a WorkActivity, or this cast throws ClassCastException. Every loader
        // and adapter reads trackMap, songList or albumList from it.
        activity = (WorkActivity) getActivity();
        sheet = this;

        // The views are bound before DataLoadTask starts, because its UI-thread runnables write to
        // titleView, subtitleView, recyclerView and queueAdapter.
        titleView = contentView.findViewById(R.id.bsbg_tv_title);
        subtitleView = contentView.findViewById(R.id.bsbg_tv_stitle);
        recyclerView = contentView.findViewById(R.id.bsbg_rv);
        coverView = contentView.findViewById(R.id.bsbg_iv);
        playButton = contentView.findViewById(R.id.bsbg_bt_play);
        // Each click starts a separate SongLoadTask that runs the query for the current listType
        // again rather than reusing the rows shown. The queue therefore reflects the database at
        // the moment of the click.
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SongLoadTask task = new SongLoadTask();
                task.execute();
            }
        });

        titleView.setTypeface(WorkActivity.bodyTypeface);
        subtitleView.setTypeface(WorkActivity.bodyTypeface);
        playButton.setTypeface(WorkActivity.bodyTypeface);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter starts with an empty list. For RADDED and RPLAYED, DataLoadTask fills this
        // same adapter; for the top-played types it sets another adapter on the view.
        queueAdapter = new QueueAdapter(new ArrayList<AudioFile>());
        recyclerView.setAdapter(queueAdapter);

        // None of the list types uses the sheet-level cover image, so it stays hidden.
        coverView.setVisibility(View.GONE);

        dialog.setContentView(contentView);

        // The query runs off the main thread, and the list stays empty until the task posts its
        // runnable.
        DataLoadTask loadTask = new DataLoadTask();
        loadTask.execute();

        /** Attach callbacks **/
        View parent = (View) contentView.getParent();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) (parent).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior)
        {
            this.behavior = (BottomSheetBehavior) behavior;
            this.behavior.setBottomSheetCallback(sheetCallback);
            // A zero peek height together with the expanded state opens the sheet at full height.
            // Any drag down to the collapsed state then ends in dismissal through sheetCallback.
            this.behavior.setPeekHeight(0);
            this.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Only stores the value. A change after the sheet is shown affects the next refresh and the
     * play button, not the rows already displayed.
     */
    public void setListType(ListType type)
    {
        listType = type;
    }

    /**
     * Starts a new DataLoadTask for the current listType. For the top-played types this installs a
     * new adapter; for the recent types it refills queueAdapter in place. Tag edits, delete
     * dialogs and MediaBottomSheet reach this method through the sheet reference.
     */
    public void refresh()
    {
        new DataLoadTask().execute();
    }

    /**
     * A song edited from this list (or while it is open) shows its new tags.
     */
    @Override
    public void onTagsSaved(AudioFile track)
    {
        // The track argument is not used. The whole list is reloaded, because an edit can change
        // titles, artists or album links shown in any row.
        refresh();
    }

    /**
     * The activity holds this sheet for the tag editor only while it is open.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Clears the activity's reference only while it still points at this sheet, so a different
        // sheet registered in the meantime keeps its place.
        if(activity != null && activity.getAlbumSheet() == this)
            activity.albumSheet = null;
    }

    /**
     * Returns albums in the order of their most played track. Play counts are sorted highest
     * first, and the first 20 tracks still in trackMap are examined. Each track's album is looked
     * up in albumList and added unless it is already present. For example, top tracks A1 (album
     * 5), A2 (album 5) and B1 (album 9) give albums 5 then 9 and use three of the twenty places.
     */
    ArrayList<Song> getTopAlbums()
    {
        ArrayList<Song> topAlbums = new ArrayList<>();
        HashMap<Long,Long> countById = new AppDatabase(activity).getPlayCounts();
        ArrayList<PlayCount> counts = new ArrayList<>();
        for(Long id : countById.keySet())
            counts.add(new PlayCount(id,countById.get(id)));
        // Sorts highest count first: for counts 7 and 3 the comparator returns 3 − 7 = −4, so 7 is
        // placed first. Collections.sort is stable, so equal counts keep the iteration order of
        // the HashMap keys, which has no defined order.
        Collections.sort(counts, new Comparator()
        {
            int compareCounts(PlayCount pc1, PlayCount pc2)
            {
                return (int) (pc2.getCount() - pc1.getCount());
            }

            @Override
            public int compare(Object o1, Object o2) { return compareCounts((PlayCount)o1,(PlayCount)o2);}
        });

        int num = 0;
        for(PlayCount pc : counts)
        {
            // The limit counts the library tracks examined, not the albums added, so tracks from
            // an album already listed still use up places.
            if(num>= MAX_LIST_SIZE)
                break;
            // Play records for tracks no longer in trackMap are skipped and do not count towards
            // the limit.
            if(!activity.trackMap.containsKey(pc.getTrackId()))
                continue;
            // A track is tied to its album by comparing the track's getAlbumId() value with the
            // album's getId(). The same pairing is used in getAlbumSongs, the album menu actions
            // and the album art lookups, so all of them must change together.
            long id = activity.trackMap.get(pc.getTrackId()).getAlbumId();
            ArrayList<Song> albums = activity.albumList;
            // Linear scan of albumList for the album whose id matches. A track whose album id
            // matches no album adds nothing but still uses a place, and an album found again is
            // skipped by the alreadyAdded check.
            for(Song album : albums)
            {
                boolean alreadyAdded = false;
                for(Song added : topAlbums)
                    if(added.getId()==id)
                    {
                        alreadyAdded = true;
                        break;
                    }
                if(album.getId()==id && !alreadyAdded)
                {
                    topAlbums.add(album);
                    break;
                }
            }
            num++;
        }
        return topAlbums;
    }

    /**
     * Returns play counts highest first, with one entry per track id known to the database and
     * still in the library.
     */
    ArrayList<PlayCount> getTopSongs()
    {
        ArrayList<PlayCount> topSongs = new ArrayList<>();
        HashMap<Long,Long> countById = new AppDatabase(activity).getPlayCounts();
        ArrayList<PlayCount> counts = new ArrayList<>();
        for(Long id : countById.keySet())
            counts.add(new PlayCount(id,countById.get(id)));
        // Same highest-first ordering as getTopAlbums.
        Collections.sort(counts, new Comparator()
        {
            int compareCounts(PlayCount pc1, PlayCount pc2)
            {
                return (int) (pc2.getCount() - pc1.getCount());
            }

            @Override
            public int compare(Object o1, Object o2) { return compareCounts((PlayCount)o1,(PlayCount)o2);}
        });

        // Here the library check comes before the limit check, so only tracks found in trackMap
        // use up places. The loop ends when the 21st such track is reached, which gives exactly 20
        // entries when enough tracks remain.
        int num = 0;
        for(PlayCount playCount : counts)
        {
            if(!activity.trackMap.containsKey(playCount.getTrackId()))
                continue;
            if(num==MAX_LIST_SIZE)
                break;
            num++;
            topSongs.add(playCount);
        }
        return topSongs;
    }

    /**
     * Returns the most recently played tracks, newest first, up to MAX_LIST_SIZE. One entry is
     * made per play record of a track still in the library, so a track played three times can
     * appear three times.
     */
    ArrayList<AudioFile> getRecentlyPlayed()
    {
        // One PlayStat per recorded play. Each one is resolved against trackMap below, and the
        // database is opened afresh on every call.
        ArrayList<PlayStat> stats = new AppDatabase(activity).getRecentEntries();
        ArrayList<AudioFile> list = new ArrayList<>();
        // Sorts the list returned by getRecentEntries in place, newest getPlayedAt first.
        Collections.sort(stats, new Comparator()
        {
            int compareStats(PlayStat ps1, PlayStat ps2)
            {
                // Long.compare with the arguments swapped gives newest first: a play at 500 is
                // placed before one at 300.
                return Long.compare(ps2.getPlayedAt(), ps1.getPlayedAt());
            }

            @Override
            public int compare(Object o1, Object o2)
            {return compareStats((PlayStat)o1,(PlayStat)o2);}
        });

        int num = 0;
        for(PlayStat stat : stats)
        {
            if(!activity.trackMap.containsKey(stat.getTrackId()))
                continue;
            // The post-increment compares the value before adding one. Entries are added while num
            // runs from 0 to 19, and the 21st library entry sees 20 and ends the loop, so at most
            // 20 tracks are returned. Entries skipped by the check above never reach this counter.
            if(num++==MAX_LIST_SIZE)
                break;
            list.add(activity.trackMap.get(stat.getTrackId()));
        }
        return list;
    }

    /**
     * Returns up to MAX_LIST_SIZE tracks, newest getDateAdded first. An empty track list gives
     * an empty result.
     */
    ArrayList<AudioFile> getRecentlyAdded()
    {
        // Sorted on a copy so the activity's songList keeps its own order.
        ArrayList<AudioFile> list = new ArrayList (activity.songList);
        Collections.sort(list, new Comparator()
        {
            int compareByDateAdded(AudioFile af1, AudioFile af2)
            {
                // compare(older, newer) returns newer − older, a positive number, so the newer
                // track is placed first. For dates 100 and 200 the result is 100.
                return (int) (af2.getDateAdded() - af1.getDateAdded());
            }

            @Override
            public int compare(Object o1, Object o2)
            {return compareByDateAdded((AudioFile)o1,(AudioFile)o2);}
        });

        ArrayList<AudioFile> top20 = new ArrayList<>();
        // Takes the first 20 tracks, or the whole list when it is shorter.
        for(int i=0;i<MAX_LIST_SIZE&&i<list.size();i++)
            top20.add(list.get(i));

        return top20;
    }

    /**
     * Returns the album's tracks, meaning those whose getAlbumId() equals album.getId(), ordered by
     * getTrack() ascending. A track id seen twice is kept only once, using its first occurrence in
     * songList.
     */
    ArrayList<AudioFile> getAlbumSongs(Song album)
    {
        HashMap<Long,Boolean> map = new HashMap<>();
        ArrayList<AudioFile> temp = new ArrayList<>();
        ArrayList<AudioFile> songs = new ArrayList<>();

        // A single pass filters by album and drops repeats. A track id already in map is skipped,
        // so a later copy of the same id is never added.
        for(AudioFile audioFile : activity.songList)
            if(!map.containsKey(audioFile.getId())&&audioFile.getAlbumId()==album.getId())
            {
                map.put(audioFile.getId(),true);
                temp.add(audioFile);
            }

        // The filtered tracks are copied into an array for Arrays.sort. Arrays.sort on objects is
        // stable, so tracks with the same getTrack() keep their songList order.
        AudioFile[] files = new AudioFile[temp.size()];
        int i=0;
        for(AudioFile audioFile : temp)
            files[i++] = audioFile;

        Arrays.sort(files, new Comparator()
        {
            int compareByTrack(AudioFile sf1, AudioFile sf2)
            {
                // For track numbers 3, 1 and 2 the differences order them 1, 2, 3.
                return (int)(sf1.getTrack()-sf2.getTrack());
            }

            @Override
            public int compare(Object o1, Object o2) { return compareByTrack((AudioFile)o1,(AudioFile)o2); }
        });
        Collections.addAll(songs, files);

        return songs;
    }

    /**
     * Builds the track list for the current listType in the background and hands it to the player
     * service on the main thread. doInBackground fills the songs field, and only onPostExecute
     * reads it; AsyncTask runs onPostExecute after doInBackground has returned.
     */
    class SongLoadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Created and shown in onPreExecute, which runs on the main thread before doInBackground,
         * and dismissed at the start of onPostExecute.
         */
        com.g.a.ProgressDialog progressDialog;
        ArrayList<AudioFile> songs = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params)
        {
            switch (listType)
            {
                case TALBUMS :
                    // Albums stay in rank order, and each one adds its tracks in getTrack() order.
                    // Album 5 with three tracks followed by album 9 with two gives five tracks in
                    // that order.
                    ArrayList<Song> albums = getTopAlbums();
                    for(Song album : albums)
                        songs.addAll(getAlbumSongs(album));
                    break;

                case TSONGS :
                    // Every PlayCount returned by getTopSongs had its track in trackMap when it
                    // was checked, so this maps the ranking to tracks in the same order.
                    ArrayList<PlayCount> playCounts = getTopSongs();
                    for(PlayCount pc : playCounts)
                        songs.add(activity.trackMap.get(pc.getTrackId()));
                    break;

                case RADDED :
                    // These two branches replace the songs field with the helper's list, which is
                    // already limited to 20 entries.
                    songs = getRecentlyAdded();
                    break;

                case RPLAYED :
                    songs = getRecentlyPlayed();
                    break;
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new com.g.a.ProgressDialog(getContext());
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Crunching Data");
            progressDialog.setMessage("Please wait...");
            progressDialog.setIcon(R.drawable.ic_polymer_white_24dp);
            progressDialog.setColorRes(R.color.av_dpurple_bg);
            progressDialog.show();
        }

        /**
         * Runs on the main thread. With no songs the player is left untouched and only a Snackbar
         * is shown. Otherwise the whole list becomes the queue and playback starts at index
         * 0.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            progressDialog.dismiss();

            if(songs.size()==0)
            {
                Snackbar snackbar = Snackbar.make(playButton, "No songs found", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(activity.getThemeColor());
                snackbar.show();
            }
            else
            {
                // Clearing first makes the queue hold this list only. playAt(0) then starts from
                // the first entry, which is the highest ranked or newest track.
                WorkActivity.playerService.clearQueue();
                WorkActivity.playerService.addToQueue(songs);
                WorkActivity.playerService.playAt(0);

                // The sheet closes only when something was queued. With no songs it stays open
                // under the Snackbar.
                MediaListSheet.this.dismiss();
            }
        }
    }

    /**
     * Computes the displayed list for the current listType and applies it from inside
     * doInBackground with runOnUiThread; there is no onPostExecute. Each runnable reads the task
     * field that was assigned just before it was posted.
     */
    class DataLoadTask extends AsyncTask<Void, Void, Void>
    {
        ArrayList<AudioFile> songs = new ArrayList<>();
        ArrayList<PlayCount> songCounts = new ArrayList<>();
        ArrayList<Song> albums = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params)
        {
            switch (listType)
            {
                case TALBUMS :
                    // The subtitle written in the runnable below is overwritten right away by the
                    // AlbumAdapter constructor, which writes "Albums : " with the same count.
                    albums = getTopAlbums();
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            titleView.setText("Top Played Albums");
                            subtitleView.setText(albums.size() + " Albums");
                            // AlbumAdapter counts the albums, then adds the empty-list placeholder
                            // Song("-1") itself.
                            recyclerView.setAdapter(new AlbumAdapter(albums));
                        }
                    });
                    break;

                case TSONGS :
                    // As with albums, SongCountAdapter's constructor replaces this subtitle with
                    // "Songs : " and the same count.
                    songCounts = getTopSongs();
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            titleView.setText("Top Played Songs");
                            subtitleView.setText(songCounts.size() + " Songs");
                            // SongCountAdapter counts the songs, then adds the placeholder
                            // PlayCount (-1, -1) that it checks for.
                            recyclerView.setAdapter(new SongCountAdapter(songCounts));
                        }
                    });
                    break;

                case RADDED :
                    songs = getRecentlyAdded();
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            titleView.setText("Recently Added");
                            // The count is written before the placeholder is added, so an empty
                            // list shows "0 Songs".
                            subtitleView.setText(songs.size() + " Songs");
                            // Placeholder entry for an empty list
                            if(songs.size()==0)
                                songs.add(new AudioFile("#EMPTY"));
                            // For the recent types the adapter on screen is queueAdapter, set
                            // either in setupDialog or by the delete action. Replacing its list
                            // contents and notifying it redraws the rows without setting a new
                            // adapter.
                            queueAdapter.songs.clear();
                            queueAdapter.songs.addAll(songs);
                            queueAdapter.notifyDataSetChanged();
                        }
                    });
                    break;

                case RPLAYED :
                    songs = getRecentlyPlayed();
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            titleView.setText("Recently Played");
                            subtitleView.setText(songs.size() + " Songs");
                            if(songs.size()==0)
                                songs.add(new AudioFile("#EMPTY"));
                            queueAdapter.songs.clear();
                            queueAdapter.songs.addAll(songs);
                            queueAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
            }
            return null;
        }
    }

    // Adapters
    class SongCountAdapter extends RecyclerView.Adapter<SongCountHolder>
    {
        ArrayList<PlayCount> songCounts;
        /**
         * One database helper per adapter; bindItem uses it to read each row's play count again.
         */
        AppDatabase database = new AppDatabase(activity.getApplicationContext());

        /**
         * The count in the header is taken before the placeholder is added for an empty list. The
         * list is kept by reference, not copied, so removals made through this adapter also
         * change the caller's list.
         */
        public SongCountAdapter(ArrayList<PlayCount> songCounts)
        {
            this.songCounts = songCounts;
            subtitleView.setText("Songs : " + songCounts.size());
            if(this.songCounts.size()==0)
                this.songCounts.add(new PlayCount(-1,-1));
        }

        @Override
        public int getItemCount()
        {
            return songCounts.size();
        }

        @Override
        public SongCountHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createItem(parent,viewType);
        }

        @Override
        public void onBindViewHolder(SongCountHolder holder, int position)
        {
            bindItem(holder,position);
        }

        /**
         * Each row is made visible again whenever it is attached to the window.
         */
        @Override
        public void onViewAttachedToWindow(SongCountHolder holder)
        {
            showItem(holder);
        }

        public void showItem(SongCountHolder holder)
        {
            super.onViewAttachedToWindow(holder);
            holder.itemView.setVisibility(View.VISIBLE);
        }

        /**
         * Rows are read through holder.getAdapterPosition() rather than the position parameter. pos is captured by
         * every listener set below, so a menu action uses the index the row had when it was bound.
         */
        public void bindItem(final SongCountHolder holder, final int position)
        {
            final int pos = holder.getAdapterPosition();

            // The placeholder is recognised by both fields being -1, which is what the constructor
            // adds for an empty list.
            if(songCounts.get(pos).getTrackId()==-1&&songCounts.get(pos).getCount()==-1)
            {
                holder.moreButton.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.GONE);
                holder.titleView.setText("Play any song to start with.");
                holder.subtitleView.setVisibility(View.GONE);
                holder.countView.setVisibility(View.GONE);
                holder.numberView.setVisibility(View.GONE);
                return;
            }

            final AudioFile audioFile = activity.trackMap.get(songCounts.get(pos).getTrackId());
            holder.titleView.setText(audioFile.getTitle());
            holder.subtitleView.setText(audioFile.getAlbum() + " - " + audioFile.getArtist());
            // The count shown is read from the database at bind time. It can be higher than the
            // count the list was sorted by if the track has been played since the list was loaded.
            holder.countView.setText("" + database.getPlayCount(audioFile.getId()));
            // Ranks are shown from one, so the first row shows 1.
            holder.numberView.setText("" + (pos+1));

            /** Bind OnClickListener for the more button of each dialog_song item **/
            holder.moreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The menu item ids 0 to 7 are the case labels of the switch below, so adding
                    // or reordering entries must keep the two in step.
                    PopupMenu popup = new PopupMenu(activity, holder.moreButton);
                    popup.getMenu().add(0, 0, 0, "Queue");
                    popup.getMenu().add(0, 1, 0, "Play Song");
                    popup.getMenu().add(0,2, 0, "Add to playlist");
                    popup.getMenu().add(0, 3, 0, "Share");
                    popup.getMenu().add(0, 4, 0, "Set as Ringtone");
                    popup.getMenu().add(0, 5, 0, "Edit");
                    popup.getMenu().add(0, 6, 0, "Delete");
                    popup.getMenu().add(0, 7, 0, "Properties");

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // listen for item clicks
                            switch (item.getItemId())
                            {
                                case 0 /** Queue Option **/:
                                    // Add current song to the queue
                                    WorkActivity.playerService.addTrack(audioFile);
                                    // Appends to the existing queue. play() is called only when
                                    // the player is not already playing, so a running track is not
                                    // interrupted.
                                    if(WorkActivity.playerService.getState()!= Player.PlaybackState.playing)
                                        WorkActivity.playerService.play();
                                    break;

                                case 1 /** Play Song Option **/:
                                    // Replaces the queue with this single track, so index 0 is
                                    // that track.
                                    WorkActivity.playerService.clearQueue();
                                    WorkActivity.playerService.addTrack(audioFile);
                                    WorkActivity.playerService.playAt(0);
                                    break;

                                case 2 /** Add to Playlist Option **/:
                                    final ArrayList<PlaylistInfo> playlists = new AppDatabase(activity).getPlaylists();
                                    final PopupMenu menu = new PopupMenu(activity, holder.moreButton);
                                    // Submenu ids are the playlist indexes 0 to n−1, and the extra
                                    // entry gets id n, the menu size at that moment. With three
                                    // playlists the ids are 0, 1 and 2, and "Create New Playlist"
                                    // is 3, which the listener detects by comparing with
                                    // playlists.size().
                                    for(int i=0;i<playlists.size();i++)
                                        menu.getMenu().add(0,i,0,playlists.get(i).getName());
                                    menu.getMenu().add(0,menu.getMenu().size(),0,"Create New Playlist");
                                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                                    {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item)
                                        {
                                            int id = item.getItemId();
                                            if(id==playlists.size())
                                            {
                                                ArrayList<AudioFile> songs = new ArrayList<>();
                                                songs.add(audioFile);
                                                CreatePlaylistDialog createPlaylistDialog = CreatePlaylistDialog.newInstance();
                                                createPlaylistDialog.setSongs(songs);
                                                createPlaylistDialog.show(activity.getSupportFragmentManager());
                                            }
                                            else
                                            {
                                                // Adds the track id of the entry at the index
                                                // captured when the row was bound.
                                                new AppDatabase(activity).addToPlaylist(playlists.get(id).getId(),songCounts.get(pos).getTrackId());
                                                Snackbar snackbar = Snackbar.make(WorkActivity.viewPager,audioFile.getTitle() + " added to " + playlists.get(id).getName(), Snackbar.LENGTH_SHORT);
                                                snackbar.getView().setBackgroundColor(activity.getThemeColor());
                                                snackbar.show();
                                            }
                                            return false;
                                        }
                                    });
                                    menu.show();
                                    break;

                                case 3 /** Share Option **/:
                                    // Share the song file
                                    Intent share = new Intent();
                                    share.setAction(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_TITLE, audioFile.getTitle());
                                    share.putExtra(Intent.EXTRA_TEXT, audioFile.getAlbum() + " - " + audioFile.getArtist());
                                    // The stream is the MediaStore content URI for the track id.
                                    // The read-grant flag lets the app chosen in the chooser read
                                    // that URI.
                                    share.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioFile.getId()));
                                    share.setType("audio/*");
                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    activity.startActivity(Intent.createChooser(share, "Share"));
                                    break;

                                case 4 /** Set as ringtone Option **/:
                                    // Since API 23 setting the ringtone needs the write-settings grant: without
                                    // it the user is sent to grant it, as the intro does, and nothing is changed.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
                                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                                Uri.parse("package:" + activity.getPackageName())));
                                        break;
                                    }
                                    // Set as device ringtone
                                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(audioFile.getFile().getAbsolutePath());
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.MediaColumns.DATA, audioFile.getFile().getAbsolutePath());
                                    values.put(MediaStore.MediaColumns.TITLE, audioFile.getTitle());
                                    values.put(MediaStore.MediaColumns.SIZE, audioFile.getFile().length());
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                    values.put(MediaStore.Audio.Media.DURATION, audioFile.getDuration());
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                    activity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{audioFile.getFile().getAbsolutePath()});
                                    Uri newUri = activity.getContentResolver().insert(uri, values);
                                    RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
                                    break;

                                case 5 /** Edit Song Option **/:
                                    // The tag editor is given this sheet, which implements
                                    // TagEditorSheet.OnSaved; its onTagsSaved reloads this list.
                                    TagEditorSheet sheet = TagEditorSheet.newInstance();
                                    sheet.setAlbumSheet(MediaListSheet.this.sheet);
                                    sheet.setTrack(audioFile);
                                    sheet.showEditor(activity.getSupportFragmentManager());
                                    break;

                                case 6 /** Delete Song Option **/:
                                    // Delete Song after showing dialog
                                    final ConfirmDeleteDialog confirmDialog = ConfirmDeleteDialog.newInstance(audioFile, WorkActivity.MediaCategory.SONGS);
                                    confirmDialog.setRefreshCallback(MediaListSheet.this.sheet);
                                    confirmDialog.setListeners(null,new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            songCounts.remove(pos);
                                            recyclerView.setAdapter(new SongCountAdapter(songCounts));
                                            confirmDialog.startDelete();
                                        }
                                    });
                                    confirmDialog.show(activity.getSupportFragmentManager(), "ConfirmationDialog");
                                    break;

                                case 7 /** Song Properties Option **/:
                                    // Show song properties
                                    InformationDialog informationDialog = InformationDialog.newInstance();
                                    informationDialog.setSong(audioFile);
                                    informationDialog.show(activity.getSupportFragmentManager());
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            // Load Album Art
            Uri imageUri = ContentUris.withAppendedId(WorkActivity.albumArtUri, audioFile.getAlbumId());
            // The cover comes from the album-art content URI plus the track's album id. Glide
            // shows the filler drawable when no art loads.
            if(imageUri != null)
                Glide.with(activity).loadFromMediaStore(imageUri).error(R.drawable.ic_filler_4).dontAnimate().centerCrop().into(holder.coverView);

            /** Bind OnClickListener for each dialog_song item **/
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The full ranking becomes the queue, and playback starts at the tapped row's
                    // bound index, so the tracks ranked below it play next.
                    WorkActivity.playerService.clearQueue();

                    ArrayList<AudioFile> queue = new ArrayList<>();
                    for(PlayCount playCount : songCounts)
                        queue.add(activity.trackMap.get(playCount.getTrackId()));

                    WorkActivity.playerService.addToQueue(queue);
                    WorkActivity.playerService.playAt(pos);

                    MediaListSheet.this.dismiss();
                }
            });
        }

        /**
         * Inflated with attachToRoot false, because RecyclerView attaches the row itself.
         */
        public SongCountHolder createItem(final ViewGroup parent, final int viewType)
        {
            /** Inflate the item layout **/
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_count, parent, false);

            return new SongCountHolder(v);
        }
    }

    /**
     * Shows the top albums with title, artist, cover and an album menu. Tapping a row opens the
     * album's tracks in MediaBottomSheet. Like SongCountAdapter, it keeps and changes the list it
     * was given.
     */
    class AlbumAdapter extends RecyclerView.Adapter<AlbumHolder>
    {
        private ArrayList<Song> albums;

        /**
         * The list is kept by reference; the count in the header is taken before the placeholder
         * is added for an empty list.
         */
        AlbumAdapter(ArrayList<Song> albums)
        {
            this.albums = albums;
            subtitleView.setText("Albums : " + albums.size());
            if(this.albums.size()==0)
                this.albums.add(new Song("-1"));
        }

        @Override
        public int getItemCount()
        {
            return albums.size();
        }

        @Override
        public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createItem(parent,viewType);
        }

        @Override
        public void onBindViewHolder(AlbumHolder holder, int position)
        {
            bindItem(holder,position);
        }

        public void bindItem(final AlbumHolder holder, final int position)
        {
            final int pos = holder.getAdapterPosition();
            final Song album = albums.get(pos);

            // The placeholder is the album whose genre is "-1". getGenre() is checked for null
            // before contentEquals is called on it.
            if(album.getGenre()!=null&&album.getGenre().contentEquals("-1"))
            {
                holder.moreButton.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.GONE);
                holder.titleView.setText("Play any song to start with.");
                holder.subtitleView.setVisibility(View.GONE);
                return;
            }
            // Holders are recycled, so one last used for the placeholder has its views hidden.
            // They are shown again for every real album.
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.coverView.setVisibility(View.VISIBLE);
            holder.titleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setVisibility(View.VISIBLE);

            /** Bind views with values **/
            holder.titleView.setText(album.getTitle());
            holder.subtitleView.setText(album.getArtist());

            holder.moreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PopupMenu popup = new PopupMenu(activity, holder.moreButton);
                    popup.getMenu().add(0, 0, 0, "Queue");
                    popup.getMenu().add(0, 1, 0, "Play Album");
                    popup.getMenu().add(0,2, 0, "Add to playlist");
                    popup.getMenu().add(0, 3, 0, "Delete");
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            switch (item.getItemId())
                            {
                                // Queues every track of the album in songList order, not in the
                                // size order that getAlbumSongs uses.
                                case 0:
                                    // Matches getAlbumId() against the album's id. No track-number
                                    // sort or removal of repeated ids is done here.
                                    ArrayList<AudioFile> audioFiles = new ArrayList<>();
                                    for(AudioFile audioFile : activity.songList)
                                        if(audioFile.getAlbumId()==albums.get(pos).getId())
                                            audioFiles.add(audioFile);
                                    WorkActivity.playerService.addToQueue(audioFiles);
                                    if(WorkActivity.playerService.getState()!= Player.PlaybackState.playing)
                                        WorkActivity.playerService.play();
                                    break;

                                case 1 /** Play Album Option **/:
                                    ArrayList<AudioFile> songs = new ArrayList<>();
                                    for(AudioFile audioFile : activity.songList)
                                        if(audioFile.getAlbumId()==albums.get(pos).getId())
                                            songs.add(audioFile);
                                    // The queue is cleared and then filled, but play() is called
                                    // only when nothing is playing, and playAt is not used.
                                    WorkActivity.playerService.clearQueue();

                                    WorkActivity.playerService.addToQueue(songs);
                                    if(WorkActivity.playerService.getState()!= Player.PlaybackState.playing)
                                        WorkActivity.playerService.play();
                                    break;

                                case 2 /** Add to Playlist Option **/:
                                    // Uses the same submenu id scheme as the song menu: playlist
                                    // indexes first, then the playlist count for "Create New
                                    // Playlist".
                                    final ArrayList<PlaylistInfo> playlists = new AppDatabase(activity.getApplicationContext()).getPlaylists();
                                    final PopupMenu menu = new PopupMenu(activity, holder.moreButton);
                                    for(int i=0;i<playlists.size();i++)
                                        menu.getMenu().add(0,i,0,playlists.get(i).getName());
                                    menu.getMenu().add(0,menu.getMenu().size(),0,"Create New Playlist");
                                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                                    {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item1)
                                        {
                                            int id = item1.getItemId();
                                            if(id==playlists.size())
                                            {
                                                ArrayList<AudioFile> audioFiles = new ArrayList<>();
                                                for(AudioFile audioFile : activity.songList)
                                                    if(audioFile.getAlbumId()==albums.get(pos).getId())
                                                        audioFiles.add(audioFile);
                                                CreatePlaylistDialog createPlaylistDialog = CreatePlaylistDialog.newInstance();
                                                createPlaylistDialog.setSongs(audioFiles);
                                                createPlaylistDialog.show(activity.getSupportFragmentManager());
                                            }
                                            else
                                            {
                                                AppDatabase database = new AppDatabase(activity);
                                                // Each track of the album is added with its own
                                                // addToPlaylist call on one database helper.
                                                for(AudioFile audioFile : activity.songList)
                                                    if(audioFile.getAlbumId()==albums.get(pos).getId())
                                                        database.addToPlaylist(playlists.get(id).getId(), audioFile.getId());
                                                Snackbar snackbar = Snackbar.make(WorkActivity.viewPager,"Songs from " + albums.get(pos).getTitle() + " added to " + playlists.get(id).getName(), Snackbar.LENGTH_SHORT);
                                                snackbar.getView().setBackgroundColor(activity.getThemeColor());
                                                snackbar.show();
                                            }
                                            return false;
                                        }
                                    });
                                    menu.show();
                                    break;

                                case 3:
                                    // Confirms and deletes the album through the same flow as
                                    // songs, with the ALBUMS category. On confirmation the row is
                                    // removed from the shared list before startDelete is called.
                                    final ConfirmDeleteDialog deleteDialog = ConfirmDeleteDialog.newInstance(album, WorkActivity.MediaCategory.ALBUMS);
                                    deleteDialog.setRefreshCallback(MediaListSheet.this.sheet);
                                    deleteDialog.setListeners(null, new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            albums.remove(pos);
                                            recyclerView.setAdapter(new AlbumAdapter(albums));
                                            deleteDialog.startDelete();
                                        }
                                    });
                                    deleteDialog.show(activity.getSupportFragmentManager(), "ConfirmationDialog");
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            // Load Album Art
            Uri imageUri = ContentUris.withAppendedId(WorkActivity.albumArtUri, album.getId());
            // The art is keyed by the album's own id, the same value its tracks return from
            // getAlbumId().
            Glide.with(activity).loadFromMediaStore(imageUri).error(R.drawable.ic_filler_4).dontAnimate().centerCrop().into(holder.coverView);

            /** Bind OnClickListener for each album item **/
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the album's track list, with this sheet as the refresh listener, so
                    // changes made there can reload this list.
                    MediaBottomSheet mediaBottomSheet = MediaBottomSheet.newInstance();
                    mediaBottomSheet.setSource(album, MediaBottomSheet.ListType.ALBUM);
                    mediaBottomSheet.setRefreshListener(sheet);
                    mediaBottomSheet.show(activity.getSupportFragmentManager());
                }
            });
        }

        public AlbumHolder createItem(final ViewGroup parent, final int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
            return new AlbumHolder(v);
        }
    }

    /**
     * Shows plain tracks for the two recent lists, numbered from one, with a per-track menu;
     * tapping a row queues the whole list. Unlike the other adapters, its constructor copies the
     * given list into its own songs, so refilling or removing entries changes only the adapter's
     * list.
     */
    class QueueAdapter extends RecyclerView.Adapter<QueueHolder>
    {
        ArrayList<AudioFile> songs = new ArrayList<>();

        QueueAdapter (ArrayList<AudioFile> songList)
        {
            songs.addAll(songList);
        }

        @Override
        public int getItemCount()
        {
            return songs.size();
        }

        @Override
        public QueueHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createItem(parent,viewType);
        }

        @Override
        public void onBindViewHolder(QueueHolder holder, int position)
        {
            bindItem(holder,position);
        }

        @Override
        public void onViewAttachedToWindow(QueueHolder holder)
        {
            showItem(holder);
        }

        public void showItem(QueueHolder holder)
        {
            super.onViewAttachedToWindow(holder);
            holder.itemView.setVisibility(View.VISIBLE);
        }

        public void bindItem(final QueueHolder holder, int position)
        {
            final int pos = holder.getAdapterPosition();
            final AudioFile audioFile = songs.get(pos);

            // A single "#EMPTY" entry marks an empty list
            if(songs.size()==1&&audioFile.getTitle().contentEquals("#EMPTY"))
            {
                holder.moreButton.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.GONE);
                holder.titleView.setText("Play any song to start with.");
                holder.subtitleView.setVisibility(View.GONE);
                holder.numberView.setVisibility(View.GONE);
                return;
            }

            /** Bind views with values **/
            holder.titleView.setText(audioFile.getTitle());
            holder.subtitleView.setText(audioFile.getArtist());
            holder.numberView.setText(""+(pos+1));

            /** Bind OnClickListener for the more button of each song item **/
            holder.moreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PopupMenu popup = new PopupMenu(titleView.getContext(), holder.moreButton);
                    popup.getMenu().add(0, 0, 0, "Queue");
                    popup.getMenu().add(0, 1, 0, "Play");
                    popup.getMenu().add(0,2, 0, "Add to playlist");
                    popup.getMenu().add(0, 3, 0, "Share");
                    popup.getMenu().add(0, 4, 0, "Set as Ringtone");
                    popup.getMenu().add(0, 5, 0, "Edit");
                    popup.getMenu().add(0, 6, 0, "Delete");
                    popup.getMenu().add(0, 7, 0, "Properties");

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // listen for item clicks
                            switch (item.getItemId())
                            {
                                case 0 /** Queue Option **/:
                                    // Add current song to the queue
                                    WorkActivity.playerService.addTrack(audioFile);
                                    if(WorkActivity.playerService.getState()!= Player.PlaybackState.playing)
                                        WorkActivity.playerService.play();

                                    // The Snackbar is anchored on titleView, so it appears inside
                                    // the sheet.
                                    Snackbar snackbar = Snackbar.make(titleView,audioFile.getTitle() + " added to queue", Snackbar.LENGTH_SHORT);
                                    snackbar.getView().setBackgroundColor(activity.getThemeColor());
                                    snackbar.show();
                                    break;

                                case 1 /** Play Song Option **/:
                                    WorkActivity.playerService.clearQueue();
                                    // Reads the track from the adapter's list at click time,
                                    // whereas audioFile was read when the row was bound.
                                    WorkActivity.playerService.addTrack(songs.get(pos));
                                    WorkActivity.playerService.playAt(0);
                                    break;

                                case 2 /** Add to Playlist Option **/:
                                    final ArrayList<PlaylistInfo> playlists = new AppDatabase(activity).getPlaylists();
                                    final PopupMenu menu = new PopupMenu(activity, holder.moreButton);
                                    for(int i=0;i<playlists.size();i++)
                                        menu.getMenu().add(0,i,0,playlists.get(i).getName());
                                    menu.getMenu().add(0,menu.getMenu().size(),0,"Create New Playlist");
                                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                                    {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item)
                                        {
                                            int id = item.getItemId();
                                            if(id==playlists.size())
                                            {
                                                // This local songs hides the adapter field, which is
                                                // why the field is reached as
                                                // QueueAdapter.this.songs.
                                                ArrayList<AudioFile> songs = new ArrayList<>();
                                                songs.add(QueueAdapter.this.songs.get(pos));
                                                CreatePlaylistDialog createPlaylistDialog = CreatePlaylistDialog.newInstance();
                                                createPlaylistDialog.setSongs(songs);
                                                createPlaylistDialog.show(activity.getSupportFragmentManager());
                                            }
                                            else
                                            {
                                                new AppDatabase(activity).addToPlaylist(playlists.get(id).getId(), QueueAdapter.this.songs.get(pos).getId());
                                                Snackbar snackbar = Snackbar.make(titleView, QueueAdapter.this.songs.get(pos).getTitle() + " added to " + playlists.get(id).getName(), Snackbar.LENGTH_SHORT);
                                                snackbar.getView().setBackgroundColor(activity.getThemeColor());
                                                snackbar.show();
                                            }
                                            return false;
                                        }
                                    });
                                    menu.show();
                                    break;

                                case 3 /** Share Option **/:
                                    // Share the song file
                                    Intent share = new Intent();
                                    share.setAction(Intent.ACTION_SEND);
                                    // Only the stream is attached here; no title or text extras
                                    // are added.
                                    share.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioFile.getId()));
                                    share.setType("audio/*");
                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    activity.startActivity(Intent.createChooser(share, "Share"));
                                    break;

                                case 4 /** Set as ringtone Option **/:
                                    // Since API 23 setting the ringtone needs the write-settings grant: without
                                    // it the user is sent to grant it, as the intro does, and nothing is changed.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
                                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                                Uri.parse("package:" + activity.getPackageName())));
                                        break;
                                    }
                                    // Set as device ringtone
                                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(audioFile.getFile().getAbsolutePath());
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.MediaColumns.DATA, audioFile.getFile().getAbsolutePath());
                                    values.put(MediaStore.MediaColumns.TITLE, audioFile.getTitle());
                                    values.put(MediaStore.MediaColumns.SIZE, audioFile.getFile().length());
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                    values.put(MediaStore.Audio.Media.DURATION, audioFile.getDuration());
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                    activity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{audioFile.getFile().getAbsolutePath()});
                                    Uri newUri = activity.getContentResolver().insert(uri, values);
                                    RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
                                    break;

                                case 5 /** Edit Song Option **/:
                                    // This local named sheet hides the outer field, which is why
                                    // the outer field is reached as MediaListSheet.this.sheet.
                                    final TagEditorSheet sheet = TagEditorSheet.newInstance();
                                    sheet.setTrack(audioFile);
                                    sheet.setAlbumSheet(MediaListSheet.this.sheet);
                                    sheet.showEditor(activity.getSupportFragmentManager());
                                    break;

                                case 6 /** Delete Song Option **/:
                                    // Delete Song after showing dialog
                                    final ConfirmDeleteDialog confirmDialog = ConfirmDeleteDialog.newInstance(audioFile, WorkActivity.MediaCategory.SONGS);
                                    confirmDialog.setRefreshCallback(MediaListSheet.this.sheet);
                                    confirmDialog.setListeners(null,new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // Removes from this adapter's list by the index
                                            // captured at bind time. A new adapter is then built
                                            // from a copy of that list (and refresh fills that
                                            // one), and only after that is startDelete called.
                                            songs.remove(pos);
                                            recyclerView.setAdapter(queueAdapter = new QueueAdapter(songs));
                                            confirmDialog.startDelete();
                                        }
                                    });
                                    confirmDialog.show(activity.getSupportFragmentManager(), "ConfirmationDialog");
                                    break;

                                case 7 /** Song Properties Option **/:
                                    // Show song properties
                                    InformationDialog informationDialog = InformationDialog.newInstance();
                                    informationDialog.setSong(audioFile);
                                    informationDialog.show(activity.getSupportFragmentManager());
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            // Load Album Art
            Uri imageUri = ContentUris.withAppendedId(WorkActivity.albumArtUri, audioFile.getAlbumId());
            // Loaded with Glide's plain load and without center crop, falling back to the filler
            // drawable on error.
            Glide.with(MediaListSheet.this.getActivity()).load(imageUri).error(R.drawable.ic_filler_4).dontAnimate().into(holder.coverView);

            /** Bind OnClickListener for each song item **/
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The queue is the whole displayed list. For RPLAYED it can hold the same
                    // track more than once.
                    WorkActivity.playerService.clearQueue();
                    WorkActivity.playerService.addToQueue(songs);
                    WorkActivity.playerService.playAt(pos);

                    MediaListSheet.this.dismiss();
                }
            });
        }

        public QueueHolder createItem(final ViewGroup parent, final int viewType)
        {
            /** Inflate the item layout **/
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_queue_dark, parent, false);
            return new QueueHolder(v);
        }
    }

    // ViewHolders
    class SongCountHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;
        TextView subtitleView;
        TextView countView;
        TextView numberView;

        ImageView coverView;
        ImageButton moreButton;

        View itemView;

        SongCountHolder(View v)
        {
            super(v);
            titleView = v.findViewById(R.id.aral_tv_title);
            subtitleView = v.findViewById(R.id.aral_tv_stitle);
            countView = v.findViewById(R.id.aral_tv_count);
            numberView = v.findViewById(R.id.aral_tv_number);
            coverView = v.findViewById(R.id.aral_iv);
            moreButton = v.findViewById(R.id.aral_bt_more);

            titleView.setTypeface(WorkActivity.bodyTypeface);
            subtitleView.setTypeface(WorkActivity.bodyTypeface);
            countView.setTypeface(WorkActivity.bodyTypeface);
            numberView.setTypeface(WorkActivity.bodyTypeface);
            itemView = v;
        }
    }

    /**
     * Binds the aral_* views from item_song. It has no count or number views, and only the title
     * and subtitle get the body typeface.
     */
    class AlbumHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;
        TextView subtitleView;
        ImageView coverView;
        ImageButton moreButton;

        View itemView;

        AlbumHolder(View v)
        {
            super(v);
            titleView = v.findViewById(R.id.aral_tv_title);
            subtitleView = v.findViewById(R.id.aral_tv_stitle);
            coverView = v.findViewById(R.id.aral_iv);
            moreButton = v.findViewById(R.id.aral_bt_more);

            titleView.setTypeface(WorkActivity.bodyTypeface);
            subtitleView.setTypeface(WorkActivity.bodyTypeface);
            itemView = v;
        }
    }

    /**
     * Binds the aral_* views from item_queue_dark: title, subtitle, number, more button and cover.
     */
    class QueueHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;
        TextView subtitleView;
        TextView numberView;

        ImageView coverView;
        ImageButton moreButton;

        View itemView;

        QueueHolder(View v)
        {
            super(v);
            titleView = v.findViewById(R.id.aral_tv_title);
            subtitleView = v.findViewById(R.id.aral_tv_stitle);
            numberView = v.findViewById(R.id.aral_tv_number);
            moreButton = v.findViewById(R.id.aral_bt_more);
            coverView = v.findViewById(R.id.aral_iv);

            titleView.setTypeface(WorkActivity.bodyTypeface);
            subtitleView.setTypeface(WorkActivity.bodyTypeface);
            numberView.setTypeface(WorkActivity.bodyTypeface);

            itemView = v;
        }
    }

    /**
     * TALBUMS and TSONGS select the most played albums and songs, RPLAYED the recently played
     * tracks and RADDED the recently added ones, as mapped by the switches in both tasks.
     */
    public enum ListType
    {
        TALBUMS,TSONGS,RPLAYED,RADDED
    }
}
