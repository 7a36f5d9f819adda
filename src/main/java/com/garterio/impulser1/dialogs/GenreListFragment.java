/*
 * Shows one row per entry of the host WorkActivity's genreList and finds a genre's songs by
 * scanning the activity's songList. onCreate must run before onCreateView, because the view setup
 * reads the activity captured there, and refreshAdapter needs the recyclerView that onCreateView
 * sets. Each GenreAdapter keeps the list it was built with, so changes to genreList appear only
 * after refreshAdapter builds a new adapter. Both row listeners capture the bound Song, and
 * songsOf runs at click time, so queue actions use the song list as it is at that moment.
 */
package com.garterio.impulser1.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garterio.impulser1.Player;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.model.Song;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

import java.util.ArrayList;

/**
 * Lists activity.genreList (the genre name is each entry's getGenre()). Tapping a row opens
 * MediaBottomSheet for the genre; its menu queues, plays or deletes the genre's songs.
 */
public class GenreListFragment extends Fragment {

    /**
     * The host activity, cast in onCreate; the list data and the fragment manager for every dialog
     * shown here come from it.
     */
    WorkActivity activity;
    RecyclerView recyclerView;

    public static GenreListFragment newInstance() {
        return new GenreListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (WorkActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root params are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.fragment_general, null);
        recyclerView = view.findViewById(R.id.f_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new GenreAdapter(activity.genreList));
        ((RecyclerFastScroller) view.findViewById(R.id.f_fs)).attachRecyclerView(recyclerView);
        return view;
    }

    /** Rebinds every row from activity.genreList. */
    public void refreshAdapter() {
        // Replaces the adapter instead of notifying the old one, so a change to the activity's
        // list is shown even if genreList now points to a new list object. It must be called only
        // after onCreateView has set recyclerView.
        recyclerView.setAdapter(new GenreAdapter(activity.genreList));
    }

    /** The songs whose genre is the row's, in library order. */
    ArrayList<AudioFile> songsOf(Song genre) {
        // Scans the whole song list on each call. Matching ignores case, so songs tagged "rock"
        // and "Rock" both belong to a genre row named "Rock". When nothing matches, the result is
        // an empty list rather than null.
        ArrayList<AudioFile> songs = new ArrayList<>();
        for (AudioFile audioFile : activity.songList)
            if (audioFile.getGenre().equalsIgnoreCase(genre.getGenre()))
                songs.add(audioFile);
        return songs;
    }

    class GenreHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageButton moreButton;

        GenreHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.aral_rl).setBackground(null);
            title = itemView.findViewById(R.id.aral_tv_title);
            moreButton = itemView.findViewById(R.id.aral_bt_more);
            title.setTypeface(WorkActivity.bodyTypeface);
        }
    }

    class GenreAdapter extends RecyclerView.Adapter<GenreHolder> {
        /**
         * The list passed in is held by reference, so the row count follows later edits to that
         * same list object.
         */
        private ArrayList<Song> genres;

        GenreAdapter(ArrayList<Song> genres) {
            this.genres = genres;
        }

        @Override
        public int getItemCount() {
            return genres.size();
        }

        @Override
        public GenreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GenreHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_single, parent, false));
        }

        @Override
        public void onBindViewHolder(final GenreHolder holder, int position) {
            // The Song is read once here and captured by both listeners below, so a tap acts on
            // the genre that was bound to the row.
            final Song genre = genres.get(holder.getAdapterPosition());
            holder.title.setText(genre.getGenre());

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is rebuilt on every tap of the more button; the item ids 0, 1 and 2
                    // are the keys the switch below dispatches on.
                    PopupMenu popup = new PopupMenu(getContext(), holder.moreButton);
                    popup.getMenu().add(0, 0, 0, "Queue");
                    popup.getMenu().add(0, 1, 0, "Play Songs");
                    popup.getMenu().add(0, 2, 0, "Delete");
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 0:
                                    // Queue adds the genre's songs after the existing queue and
                                    // starts playback only when the player is not already playing,
                                    // so the current song is not interrupted.
                                    WorkActivity.playerService.addToQueue(songsOf(genre));
                                    if (WorkActivity.playerService.getState() != Player.PlaybackState.playing)
                                        WorkActivity.playerService.play();
                                    break;
                                case 1:
                                    // Clearing first makes the genre's songs the whole queue, so
                                    // playAt(0) starts with the genre's first song in library
                                    // order.
                                    WorkActivity.playerService.clearQueue();
                                    WorkActivity.playerService.addToQueue(songsOf(genre));
                                    WorkActivity.playerService.playAt(0);
                                    break;
                                case 2:
                                    // Only the second listener is set, and it starts the delete;
                                    // the first is passed as null.
                                    final ConfirmDeleteDialog deleteDialog =
                                            ConfirmDeleteDialog.newInstance(genre, WorkActivity.MediaCategory.GENRES);
                                    deleteDialog.setListeners(null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            deleteDialog.startDelete();
                                        }
                                    });
                                    deleteDialog.show(activity.getSupportFragmentManager(), "ConfirmationDialog");
                                    break;
                            }
                            // Every item is reported as handled, including ids outside 0 to 2.
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet receives the genre Song with the GENRE list type and is shown on
                    // the activity's fragment manager.
                    MediaBottomSheet sheet = MediaBottomSheet.newInstance();
                    sheet.setSource(genre, MediaBottomSheet.ListType.GENRE);
                    sheet.show(activity.getSupportFragmentManager());
                }
            });
        }
    }
}
