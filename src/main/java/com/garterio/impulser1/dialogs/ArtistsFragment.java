/*
 * Shows the host's artist list in a RecyclerView with a fast scroller and turns each row into
 * entry points for playback, playlists, deletion and a detail sheet. onCreate() caches the host
 * WorkActivity, onCreateView() connects ArtistAdapter to activity.artistList, and ArtistAdapter
 * builds ArtistHolder rows from item_single. Each row's more button opens a popup whose actions
 * collect matching tracks from activity.songList. They hand those tracks to the static
 * WorkActivity.playerService, an AppDatabase playlist, CreatePlaylistDialog or
 * ConfirmDeleteDialog. Feedback snackbars are anchored to WorkActivity.viewPager, and refresh()
 * swaps in a new adapter after the list changes.
 */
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
import com.garterio.impulser1.model.PlaylistInfo;
import com.garterio.impulser1.model.Song;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

import java.util.ArrayList;

/**
 * Lists activity.artistList, one row per artist. Menu actions apply to every
 * AudioFile in activity.songList whose artist id equals the row's.
 */
public class ArtistsFragment extends Fragment
{
    /**
     * Assigned only in onCreateView(), so it is null until the view exists.
     */
    RecyclerView recyclerView;

    /**
     * Cached in onCreate(). Every listener and adapter call reaches the host's lists, fragment
     * manager and theme color through it.
     */
    WorkActivity activity;
    RecyclerFastScroller fastScroller;

    /**
     * Takes no arguments, and all data comes from the host activity once it is attached.
     */
    public static ArtistsFragment newInstance() {
        return new ArtistsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated with a null root, so the view is not attached here. The fragment machinery adds
        // the returned view to its container.
        View view = inflater.inflate(R.layout.fragment_general, null);

        this.fastScroller = view.findViewById(R.id.f_fs);
        this.recyclerView = view.findViewById(R.id.f_rv);
        // this.activity is assigned in onCreate(), so onCreate() must have run before the view is created.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity.getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter keeps a reference to activity.artistList, not a copy, so it reads the list's
        // current contents.
        recyclerView.setAdapter(new ArtistAdapter(activity.artistList));
        // attachRecyclerView() links the scroller to this list, so dragging the scroller scrolls
        // recyclerView.
        this.fastScroller.attachRecyclerView(this.recyclerView);
        return view;
    }

    /**
     * A fresh adapter picks up a reassigned activity.artistList as well as changed contents. Setting
     * an adapter rebinds every row.
     */
    public void refresh()
    {
        // recyclerView is set only in onCreateView(), so calling refresh() before the view exists
        // throws NullPointerException.
        recyclerView.setAdapter(new ArtistAdapter(activity.artistList));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast makes any host other than WorkActivity throw ClassCastException. onCreate()
        // runs before onCreateView(), which reads this field.
        this.activity = (WorkActivity) this.getActivity();
    }

    /**
     * Caches the views a row needs, so bindHolder() does not search the layout on every bind.
     */
    class ArtistHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        ImageView icon;
        ImageButton moreButton;
        View rootView;

        ArtistHolder(View itemView)
        {
            super(itemView);
            this.title = itemView.findViewById(R.id.aral_tv_title);
            this.icon = itemView.findViewById(R.id.aral_iv);
            this.moreButton = itemView.findViewById(R.id.aral_bt_more);
            // The row container's background drawable is removed, so the row shows no background
            // of its own from item_single.
            itemView.findViewById(R.id.aral_rl).setBackground(null);
            this.title.setTypeface(WorkActivity.bodyTypeface);
            rootView = itemView;
        }
    }

    /**
     * This is a raw Adapter type. Bind and attach cast each holder to ArtistHolder, which holds
     * because onCreateViewHolder() returns only createHolder() results.
     */
    class ArtistAdapter extends RecyclerView.Adapter {
        private ArrayList<Song> artists;

        ArtistAdapter(ArrayList<Song> artists) {
            this.artists = artists;
        }

        @Override
        public int getItemCount() {
            return this.artists.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // bindHolder() ignores position and reads holder.getAdapterPosition() instead.
            bindHolder((ArtistHolder) holder, position);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            // Routes to showHolder(), which also calls the superclass handler.
            showHolder((ArtistHolder) holder);
        }


        /**
         * Whenever a holder passes through onViewAttachedToWindow(), its row is made visible again.
         */
        public void showHolder(final ArtistHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.rootView.setVisibility(View.VISIBLE);
        }

        public void bindHolder(final ArtistHolder holder, int position) {
            // artistPosition and artist are captured at bind time. The artists.get(artistPosition)
            // calls inside the listeners read the list at click time instead.
            final int artistPosition = holder.getAdapterPosition();
            final Song artist = this.artists.get(artistPosition);
            holder.title.setText(artist.getTitle());
            // A fresh PopupMenu is built on every tap. Item ids 0 to 3 are the switch cases below.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getContext(), holder.moreButton);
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
                                    ArrayList<AudioFile> artistSongs = new ArrayList<>();
                                    // Each track in activity.songList is kept when its
                                    // getArtistId() equals the row Song's getAlbumId(). With no
                                    // match, artistSongs stays empty and addToQueue() receives an
                                    // empty list.
                                    for (AudioFile track : activity.songList) {
                                        if (track.getArtistId() == artists.get(artistPosition).getAlbumId()) {
                                            artistSongs.add(track);
                                        }
                                    }

                                    WorkActivity.playerService.addToQueue(artistSongs);
                                    // play() runs only when getState() reports a state
                                    // other than playing.
                                    if (WorkActivity.playerService.getState() != Player.PlaybackState.playing) {
                                        WorkActivity.playerService.play();
                                    }
                                    break;

                                case 1:
                                    artistSongs = new ArrayList<>();
                                    for (AudioFile track : activity.songList) {
                                        if (track.getArtistId() == artists.get(artistPosition).getAlbumId()) {
                                            artistSongs.add(track);
                                        }
                                    }
                                    WorkActivity.playerService.clearQueue();
                                    WorkActivity.playerService.addToQueue(artistSongs);

                                    if (WorkActivity.playerService.getState() != Player.PlaybackState.playing) {
                                        WorkActivity.playerService.play();
                                    }
                                    break;

                                case 2:
                                    // A new AppDatabase is constructed for each use, here and
                                    // again inside the playlist listener.
                                    AppDatabase database = new AppDatabase(getActivity().getApplicationContext());
                                    // playlists is final so the nested listener can index it. It
                                    // is read once, when this menu is built.
                                    final ArrayList<PlaylistInfo> playlists = database.getPlaylists();
                                    PopupMenu playlistMenu = new PopupMenu(getContext(), holder.moreButton);
                                    // Add elements to popup
                                    for (int i = 0; i < playlists.size(); i++)
                                    {
                                        // Playlist item ids equal their index in playlists, so
                                        // getItemId() can index playlists directly.
                                        playlistMenu.getMenu().add(0, i, 0, playlists.get(i).getName());
                                    }
                                    // The menu already holds playlists.size() items, so "Create New
                                    // Playlist" gets id playlists.size(). For example, with 3 playlists
                                    // the ids are 0, 1 and 2, and create is 3. With no playlists,
                                    // create is 0.
                                    playlistMenu.getMenu().add(0, playlistMenu.getMenu().size(), 0, "Create New Playlist");
                                    playlistMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            int index = item.getItemId();
                                            // This branch tests for the create id. With 2
                                            // playlists, tapping id 2 opens CreatePlaylistDialog,
                                            // while id 0 or 1 adds the tracks to that stored
                                            // playlist.
                                            if (index == playlists.size())
                                            {
                                                // Tracks are collected at click time and handed to
                                                // the dialog with setSongs() before show().
                                                ArrayList<AudioFile> songs = new ArrayList<>();
                                                for (AudioFile track : activity.songList)
                                                {
                                                    if (track.getArtistId() == artists.get(artistPosition).getAlbumId())
                                                    {
                                                        songs.add(track);
                                                    }
                                                }
                                                CreatePlaylistDialog dialog = CreatePlaylistDialog.newInstance();
                                                dialog.setSongs(songs);
                                                dialog.show(activity.getSupportFragmentManager());
                                            }
                                            else
                                                {
                                                AppDatabase db = new AppDatabase(getActivity().getApplicationContext());
                                                for (AudioFile track : activity.songList)
                                                {
                                                    if (track.getArtistId() == artists.get(artistPosition).getAlbumId())
                                                    {
                                                        // Each matching track is written with its own
                                                        // addToPlaylist() call, using the chosen playlist's
                                                        // id and the track's id.
                                                        db.addToPlaylist(playlists.get(index).getId(), track.getId());
                                                    }
                                                }
                                                // The message names the row's artist via getArtist()
                                                // and the chosen playlist's name.
                                                Snackbar snackbar = Snackbar.make(WorkActivity.viewPager, "Songs by " + artists.get(artistPosition).getArtist() + " added to " + playlists.get(index).getName(), Snackbar.LENGTH_SHORT);
                                                snackbar.getView().setBackgroundColor(activity.getThemeColor());
                                                snackbar.show();
                                            }
                                            // Returning false marks this click as not consumed,
                                            // whereas the outer listener returns true.
                                            return false;
                                        }
                                    });
                                    playlistMenu.show();
                                    break;

                                case 3:
                                    // Deletion goes through a confirmation dialog built from the
                                    // bound artist and the category ARTISTS. Only its second
                                    // listener is set, and that listener starts the delete.
                                    final ConfirmDeleteDialog deleteDialog = ConfirmDeleteDialog.newInstance(artist, WorkActivity.MediaCategory.ARTISTS);
                                    // deleteDialog is final so this listener calls startDelete()
                                    // on the same instance that is shown.
                                    deleteDialog.setListeners(null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            deleteDialog.startDelete();
                                        }
                                    });
                                    // The tag "ConfirmationDialog" identifies the shown fragment
                                    // in the manager.
                                    deleteDialog.show(activity.getSupportFragmentManager(), "ConfirmationDialog");
                                    break;
                            }
                            // Every item, including an id with no matching case, is reported as
                            // handled.
                            return true;
                        }
                    });
                    popup.show();

                }
            });


            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row opens the media sheet of the artist captured at bind
                    // time.
                    MediaBottomSheet sheet = MediaBottomSheet.newInstance();
                    sheet.setSource(artist, MediaBottomSheet.ListType.ARTIST);
                    sheet.show(activity.getSupportFragmentManager());
                }
            });
        }

        public ArtistHolder createHolder(ViewGroup parent, int i) {
            // attachToRoot is false because RecyclerView adds the row view itself. parent still
            // supplies layout params for item_single's root.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single, parent, false);
            return new ArtistHolder(v);
        }
    }
}
