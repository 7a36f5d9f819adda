/*
 * Lists the saved playlists in a RecyclerView with a fast scroller and acts on them through row
 * taps and a popup menu. The adapter starts empty. LoadPlaylistsTask reads the playlists on a
 * background thread, then swaps them into the adapter's list on the main thread. Tapping a row
 * opens a MediaBottomSheet for that playlist. The row's more button offers Queue, Play, Clear list
 * and, for any playlist whose id is not 0, Remove playlist. Queue and Play match the playlist's
 * entries by track id against activity.songList and pass the matches to the static player service.
 * The adapter's list is the single shared copy that the load task, the menu actions and the row
 * binding all work on.
 */
package com.garterio.impulser1.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garterio.impulser1.Player;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.model.PlaylistInfo;
import com.garterio.impulser1.model.PlaylistEntry;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

import java.util.ArrayList;

public class PlaylistsFragment extends Fragment {

    RecyclerFastScroller scroller;
    RecyclerView list;
    WorkActivity activity;

    public static PlaylistsFragment newInstance(){
        return new PlaylistsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the fragment manager attaches the returned
        // view.
        View v = inflater.inflate(R.layout.fragment_general,null);
        list=v.findViewById(R.id.f_rv);
        scroller=v.findViewById(R.id.f_fs);

        // Relies on activity having been assigned in onCreate() before this runs; otherwise it throws
        // NullPointerException.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity.getApplicationContext(),LinearLayoutManager.VERTICAL,false);
        list.setLayoutManager(layoutManager);
        // The empty adapter lets the list and the fast scroller attach at once. LoadPlaylistsTask
        // fills this same adapter later instead of replacing it.
        list.setAdapter(new PlaylistsAdapter(new ArrayList<PlaylistInfo>()));
        scroller.attachRecyclerView(list);
        // AsyncTask runs doInBackground off the main thread and then onPostExecute on the main
        // thread, so the list views are touched only there.
        new LoadPlaylistsTask().execute();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity=(WorkActivity)getActivity();
    }

    /**
     * The playlists field passes the results between the two threads. AsyncTask runs onPostExecute
     * only after doInBackground has returned.
     */
    class LoadPlaylistsTask extends AsyncTask<Void,Void,Void>{
        ArrayList<PlaylistInfo> playlists = new ArrayList<>();


        @Override
        protected Void doInBackground(Void... voids) {
            // The fragment's activity is looked up from the background thread at the moment the
            // database is opened.
            AppDatabase database = new AppDatabase(getActivity().getApplicationContext());
            playlists.addAll(database.getPlaylists());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The fetched playlists replace the contents of the existing adapter's list.
            // notifyDataSetChanged then rebinds every row.
            PlaylistsAdapter adapter = (PlaylistsAdapter)list.getAdapter();
            adapter.playlists.clear();
            adapter.playlists.addAll(playlists);
            adapter.notifyDataSetChanged();
        }
    }

    class PlaylistHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageButton moreButton;
        ImageView favIcon;

        View rootView;

        PlaylistHolder(View itemView) {
            super(itemView);
            titleText=itemView.findViewById(R.id.is_title);
            moreButton=itemView.findViewById(R.id.is_bt_more);
            favIcon=itemView.findViewById(R.id.is_iv);

            titleText.setTypeface(WorkActivity.bodyTypeface);
            rootView=itemView;
        }
    }

    class PlaylistsAdapter extends RecyclerView.Adapter {
        /**
         * The adapter keeps the list passed to it rather than a copy. LoadPlaylistsTask and
         * playlist removal change this same object.
         */
        ArrayList<PlaylistInfo> playlists;

        PlaylistsAdapter(ArrayList<PlaylistInfo> playlists){
            this.playlists=playlists;
        }

        @Override
        public int getItemCount() {
            return playlists.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((PlaylistHolder) holder, position);
        }

        public PlaylistHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist,parent,false);
            return new PlaylistHolder(v);
        }

        public void bindHolder(final PlaylistHolder holder, int position) {
            // Read at bind time for the row's name and icon. The listeners below read the
            // position again when tapped: removing a playlist shifts the rows after it.
            final int adapterPosition = holder.getAdapterPosition();
            final PlaylistInfo playlist = playlists.get(adapterPosition);

            // Holders are recycled, so the icon is cleared for every playlist other than id 0;
            // otherwise a reused row could keep the favourite icon.
            if(playlist.getId()==0)
                holder.favIcon.setImageResource(R.drawable.ic_fav);
            else
                holder.favIcon.setImageDrawable(null);

            holder.titleText.setText(playlist.getName());

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read again when the button is tapped, so the menu acts on
                    // the playlist the row shows now.
                    final int adapterPosition = holder.getAdapterPosition();
                    final PlaylistInfo playlist = playlists.get(adapterPosition);
                    PopupMenu menu = new PopupMenu(PlaylistsFragment.this.getContext(),holder.moreButton);
                    menu.getMenu().add(0,0,0,"Queue");
                    menu.getMenu().add(0,1,1,"Play");
                    menu.getMenu().add(0,2,2, "Clear list");
                    // The playlist with id 0 gets no remove option, so that playlist can only be
                    // cleared.
                    if (playlists.get(adapterPosition).getId() != 0)
                        menu.getMenu().add(0,3,3,"Remove playlist");
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The cases match the item ids passed to add(): 0 Queue, 1 Play, 2
                            // Clear list, 3 Remove playlist.
                            switch (menuItem.getItemId()){
                                case 0:
                                    AppDatabase db = new AppDatabase(PlaylistsFragment.this.getContext());
                                        ArrayList<PlaylistEntry> entries=db.getPlaylistEntries(playlists.get(adapterPosition).getId());
                                        ArrayList<AudioFile> songs = new ArrayList<>();

                                        // The matches keep the order of activity.songList, not the
                                        // playlist's order. The break adds each track at most
                                        // once, and entries with no matching track are skipped.
                                        // For example, songList [A(5), B(7), C(9)] and entry track
                                        // ids [9, 5] give [A, C].
                                        for (AudioFile track:activity.songList) {
                                            for(PlaylistEntry entry:entries) {
                                                if (entry.getTrackId() == track.getId()) {
                                                    songs.add(track);
                                                    break;
                                                }
                                            }
                                        }

                                    // Unlike Play, Queue calls addToQueue even when no songs
                                    // matched, and starts playback only when it is not
                                    // running.
                                    WorkActivity.playerService.addToQueue(songs);
                                    if(WorkActivity.playerService.getState()!= Player.PlaybackState.playing)
                                        WorkActivity.playerService.play();
                                    break;
                                case 1:
                                    AppDatabase db1 = new AppDatabase(PlaylistsFragment.this.getContext());
                                    ArrayList<PlaylistEntry> entries1=db1.getPlaylistEntries(playlists.get(adapterPosition).getId());
                                    ArrayList<AudioFile> songs1 = new ArrayList<>();

                                    for (AudioFile track:activity.songList) {
                                        for(PlaylistEntry entry:entries1) {
                                            if (entry.getTrackId() == track.getId()) {
                                                songs1.add(track);
                                                break;
                                            }
                                        }
                                    }

                                    // Play replaces the queue and starts at index 0 only when at
                                    // least one track matched. Otherwise the queue is left as it
                                    // is and a snackbar says the playlist is empty.
                                    if(songs1.size()>0) {
                                        WorkActivity.playerService.clearQueue();
                                        WorkActivity.playerService.addToQueue(songs1);
                                        WorkActivity.playerService.playAt(0);
                                    }
                                    else {
                                        Snackbar snackbar = Snackbar.make(WorkActivity.viewPager, "Playlist empty", Snackbar.LENGTH_SHORT);
                                        snackbar.getView().setBackgroundColor(activity.getThemeColor());
                                        snackbar.show();
                                    }
                                    break;
                                case 2:
                                    AppDatabase db2 = new AppDatabase(PlaylistsFragment.this.getContext());
                                    // The entries are read before clearPlaylist below, because the
                                    // favourite check needs the playlist's contents as they were
                                    // before clearing.
                                    ArrayList<PlaylistEntry> entries2  = db2.getPlaylistEntries(playlist.getId());
                                    AudioFile track = WorkActivity.playerService.getTrack();
                                    // the first playlist is the favourites list
                                    if(adapterPosition == 0){
                                        for(PlaylistEntry entry2:entries2){
                                            // The favourite icon is switched off only when a track
                                            // is current and it was in the favourites list. The
                                            // loop stops at the first match.
                                            if(track != null && track.getId()==entry2.getTrackId()) {
                                                activity.favButton.setImageResource(R.drawable.ic_fav_off);
                                                break;
                                            }
                                        }
                                    }
                                    AppDatabase db0 = new AppDatabase(PlaylistsFragment.this.getActivity().getApplicationContext());
                                    // Only the entries are deleted. The playlist row stays in the
                                    // adapter, so no notify call is needed.
                                    db0.clearPlaylist(playlist.getId());
                                    Snackbar snackbar1 = Snackbar.make(WorkActivity.viewPager, "Playlist cleared", Snackbar.LENGTH_SHORT);
                                    snackbar1.getView().setBackgroundColor(activity.getThemeColor());
                                    snackbar1.show();
                                    break;

                                case 3:
                                    AppDatabase db3 = new AppDatabase(PlaylistsFragment.this.getActivity().getApplicationContext());
                                    // The playlist is deleted from the database first, then
                                    // removed from the shared list. notifyItemRemoved then shifts
                                    // every later row up by one position.
                                    db3.deletePlaylist(playlists.get(adapterPosition).getId());
                                    playlists.remove(adapterPosition);
                                    notifyItemRemoved(adapterPosition);
                                    Snackbar snackbar3 = Snackbar.make(WorkActivity.viewPager, "Playlist deleted", Snackbar.LENGTH_SHORT);
                                    snackbar3.getView().setBackgroundColor(activity.getThemeColor());
                                    snackbar3.show();
                                    break;
                            }
                            // Returning true marks every menu click as handled, including ids that
                            // match no case.
                            return true;
                        }
                    });
                    menu.show();
                }
            });
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the sheet for the playlist the row shows now.
                    final int adapterPosition = holder.getAdapterPosition();
                    // The sheet is given the PlaylistInfo object itself, taken from the adapter's
                    // list.
                    MediaBottomSheet bottomSheet = MediaBottomSheet.newInstance();
                    bottomSheet.setPlaylist(playlists.get(adapterPosition));
                    bottomSheet.show(PlaylistsFragment.this.getFragmentManager());
                }
            });
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
            // A row is made visible each time it is attached to the window, whether the holder is
            // new or recycled.
            showRow((PlaylistHolder) viewHolder);
        }

        public void showRow(PlaylistHolder holder){
            super.onViewAttachedToWindow(holder);
            holder.rootView.setVisibility(View.VISIBLE);
        }
    }
}
