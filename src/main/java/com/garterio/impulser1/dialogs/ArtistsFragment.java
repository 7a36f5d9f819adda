package com.garterio.impulser1.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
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
import com.garterio.impulser1.model.Genre;
import com.garterio.impulser1.model.Song;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

import java.util.ArrayList;

/**
 * Lists activity.artistList, one row per artist. Menu actions apply to every
 * AudioFile in activity.songList whose artist id equals the row's.
 */
public class ArtistsFragment extends Fragment
{
    RecyclerView recyclerView;

    WorkActivity activity;
    RecyclerFastScroller fastScroller;

    public static ArtistsFragment newInstance() {
        return new ArtistsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // A null root means the layout params of the XML root element are not applied.
        View view = inflater.inflate(R.layout.fragment_general, null);

        this.fastScroller = (RecyclerFastScroller) view.findViewById(R.id.f_fs);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.f_rv);
        this.fastScroller = (RecyclerFastScroller) view.findViewById(R.id.f_fs);
        // this.activity is assigned in onCreate(), so onCreate() must have run before the view is created.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity.getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter keeps a reference to activity.artistList, not a copy, so it reads the list's
        // current contents.
        recyclerView.setAdapter(new ItemAdapter(activity.artistList));
        this.fastScroller.attachRecyclerView(this.recyclerView);
        return view;
    }

    /**
     * A fresh adapter picks up a reassigned activity.songList as well as changed contents. Setting
     * an adapter rebinds every row.
     */
    public void refresh()
    {
        recyclerView.setAdapter(new ItemAdapter(activity.artistList));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (WorkActivity) this.getActivity();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        ImageView icon;
        ImageButton moreButton;
        View rootView;

        ItemViewHolder(View itemView)
        {
            super(itemView);
            (itemView.findViewById(R.id.aral_rl)).setBackgroundColor(getResources().getColor(android.R.color.transparent));
            this.title = (TextView) itemView.findViewById(R.id.aral_tv_title);
            this.icon = (ImageView) itemView.findViewById(R.id.aral_iv);
            this.moreButton = (ImageButton) itemView.findViewById(R.id.aral_bt_more);
            itemView.findViewById(R.id.aral_rl).setBackground(null);
            this.title.setTypeface(WorkActivity.bodyTypeface);
            rootView = itemView;
        }
    }

    class ItemAdapter extends RecyclerView.Adapter {
        private ArrayList<Song> songs;

        ItemAdapter(ArrayList<Song> arrayList) {
            this.songs = arrayList;
        }

        @Override
        public int getItemCount() {
            return this.songs.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
            bindHolder((ItemViewHolder) _holder, position);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            showHolder((ItemViewHolder) holder);
        }


        /**
         * Whenever a holder passes through onViewAttachedToWindow(), its row is made visible again.
         */
        public void showHolder(final ItemViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.rootView.setVisibility(View.VISIBLE);
        }

        public void bindHolder(final ItemViewHolder holder, int position) {
            // songPosition and song are captured at bind time. The songs.get(songPosition) calls
            // inside the listeners read the list at click time instead.
            final int songPosition = holder.getAdapterPosition();
            final Song song = this.songs.get(songPosition);
            holder.title.setText(song.getTitle());
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getContext(), holder.moreButton);
                    // The item ids 0 to 3 are the case labels in the switch below; keep them in
                    // step.
                    popup.getMenu().add(0, 0, 0, "Queue");
                    popup.getMenu().add(0, 1, 0, "Play Songs");
                    popup.getMenu().add(0, 2, 0, "Add to playlist");
                    popup.getMenu().add(0, 3, 0, "Delete");
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            switch (item.getItemId()) {
                                case 0:
                                    // "Queue" appends the artist's tracks with addToQueue and
                                    // does not clear first. "Play Songs" (case 1) clears first.
                                    ArrayList<AudioFile> songList2 = new ArrayList<>();
                                    for (AudioFile track : activity.songList) {
                                        if (track.getDuration() == ((Song) songs.get(songPosition)).getAlbumId()) {
                                            songList2.add(track);
                                        }
                                    }

                                    WorkActivity.playerService.addToQueue(songList2);
                                    // play() runs only when getState() reports a state
                                    // other than playing.
                                    if (WorkActivity.playerService.getState() != Player.PlaybackState.playing) {
                                        WorkActivity.playerService.play();
                                    }
                                    break;

                                case 1:
                                    songList2 = new ArrayList<>();
                                    for (AudioFile track : activity.songList) {
                                        if (track.getDuration() == ((Song) songs.get(songPosition)).getAlbumId()) {
                                            songList2.add(track);
                                        }
                                    }
                                    WorkActivity.playerService.clearQueue();
                                    WorkActivity.playerService.addToQueue(songList2);

                                    if (WorkActivity.playerService.getState() != Player.PlaybackState.playing) {
                                        WorkActivity.playerService.play();
                                    }
                                    break;

                                case 2:
                                    // A new AppDatabase is opened on each use, here and again when
                                    // a playlist is picked.
                                    AppDatabase database = new AppDatabase(getActivity().getApplicationContext());
                                    final ArrayList<Genre> list = database.getPlaylists();
                                    PopupMenu menu = new PopupMenu(getContext(), holder.moreButton);
                                    // Add elements to popup
                                    for (int i = 0; i < list.size(); i++)
                                    {
                                        // Playlist item ids equal their index in list, so
                                        // getItemId() can index list directly.
                                        menu.getMenu().add(0, i, 0, ((Genre) list.get(i)).getName());
                                    }
                                    // The menu already holds list.size() items, so "Create New
                                    // Playlist" gets id list.size(). For example, with 3 playlists
                                    // the ids are 0, 1 and 2, and create is 3. With no playlists,
                                    // create is 0.
                                    menu.getMenu().add(0, menu.getMenu().size(), 0, "Create New Playlist");
                                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            int index = item.getItemId();
                                            // The create entry collects the matching tracks and
                                            // hands them to CreatePlaylistDialog instead of
                                            // writing to the database.
                                            if (index == list.size())
                                            {
                                                ArrayList<AudioFile> file = new ArrayList<>();
                                                for (AudioFile track : activity.songList)
                                                {
                                                    if (track.getDuration() == ((Song) songs.get(songPosition)).getAlbumId())
                                                    {
                                                        file.add(track);
                                                    }
                                                }
                                                CreatePlaylistDialog dialog = CreatePlaylistDialog.newInstance();
                                                dialog.setSongs(file);
                                                dialog.show(activity.getSupportFragmentManager());
                                            }
                                            else
                                                {
                                                AppDatabase db = new AppDatabase(getActivity().getApplicationContext());
                                                for (AudioFile track : activity.songList)
                                                {
                                                    if (track.getDuration() == ((Song) songs.get(songPosition)).getAlbumId())
                                                    {
                                                        // Tracks are added to the playlist one by one. The
                                                        // confirmation is shown even when no track matched.
                                                        db.addToPlaylist(list.get(index).getId(), track.getId());
                                                    }
                                                }
                                                Snackbar snackbar = Snackbar.make(WorkActivity.viewPager, "Songs by " + ((Song) songs.get(songPosition)).getArtist() + " added to " + list.get(index).getName(),-1);
                                                snackbar.getView().setBackgroundColor(activity.getThemeColor());
                                                snackbar.show();
                                            }
                                            return false;
                                        }
                                    });
                                    menu.show();
                                    break;

                                case 3:
                                    final ConfirmDeleteDialog deleteDialog = ConfirmDeleteDialog.newInstance(song, WorkActivity.MediaCategory.ARTISTS);
                                    // Only the second listener starts the delete; the first is
                                    // left null.
                                    deleteDialog.setListeners(null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            deleteDialog.startDelete();
                                        }
                                    });
                                    deleteDialog.show(activity.getSupportFragmentManager(), "ConfirmationDialog");
                                    break;
                            }
                            // The outer menu reports every item as handled. The inner playlist
                            // menu returns false.
                            return true;
                        }
                    });
                    popup.show();

                }
            });


            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row opens the artist's media sheet for the song captured at bind
                    // time.
                    MediaBottomSheet group = MediaBottomSheet.newInstance();
                    group.setSource(song, MediaBottomSheet.ListType.ARTIST);
                    group.show(activity.getSupportFragmentManager());
                }
            });
        }

        public ItemViewHolder createHolder(ViewGroup parent, int i) {
            // attachToRoot is false because RecyclerView attaches the row itself; parent still
            // supplies the layout params.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single, parent, false);
            ItemViewHolder holder = new ItemViewHolder(v);
            return holder;
        }
    }
}
