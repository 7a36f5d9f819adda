/*
 * Lists WorkActivity's songList in a vertical RecyclerView with a fast scroller and turns taps on
 * each row into player, playlist and media actions. SongAdapter binds each AudioFile to a
 * SongViewHolder and loads its album art with Glide. A row tap replaces the player queue with the
 * whole list and plays from that row. The overflow button opens a popup of per-song actions that
 * go to WorkActivity.playerService, AppDatabase playlists, the share chooser, MediaStore and
 * ringtone settings, or other dialogs in this package. The activity field is set in onCreate,
 * which the fragment lifecycle runs before onCreateView first uses it, and refreshList rebuilds
 * the adapter after the activity's list changes.
 */
package com.garterio.impulser1.dialogs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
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

import com.bumptech.glide.Glide;
import com.garterio.impulser1.Player;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.model.PlaylistInfo;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

import java.util.ArrayList;

public class SongListFragment extends Fragment {

    /**
     * Set in onCreate and read by both the fragment and its adapter for the song list, theme
     * color, fragment manager and content resolver.
     */
    WorkActivity activity;
    RecyclerView recyclerView;
    RecyclerFastScroller scroller;

    public static SongListFragment newInstance() {
        return new SongListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from the container are applied to the
        // root view.
        View root = inflater.inflate(R.layout.fragment_general, null);

        scroller = root.findViewById(R.id.f_fs);
        recyclerView = root.findViewById(R.id.f_rv);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext(),
                LinearLayoutManager.VERTICAL, false));

        // The adapter keeps a reference to the same list object that the activity holds and builds
        // no copy of its own.
        recyclerView.setAdapter(new SongAdapter(activity.songList));

        scroller.attachRecyclerView(recyclerView);

        return root;
    }

    /**
     * Needs onCreateView to have run first, because recyclerView is assigned there. A new adapter
     * is built over the current activity.songList, so even a list replaced by a new object is
     * shown.
     */
    public void refreshList() {
        recyclerView.setAdapter(new SongAdapter(activity.songList));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (WorkActivity) getActivity();
    }

    /**
     * Adapter over one song list; binding, view creation and recycling are delegated to bindSong,
     * buildViewHolder and resetView.
     */
    private class SongAdapter extends RecyclerView.Adapter<SongViewHolder> {

        ArrayList<AudioFile> songs;

        SongAdapter(ArrayList<AudioFile> songs) {
            this.songs = songs;
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return buildViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(SongViewHolder holder, int position) {
            bindSong(holder, position);
        }

        @Override
        public void onViewRecycled(SongViewHolder holder) {
            resetView(holder);
        }

        /**
         * Calls the base recycling hook and makes the row visible again, so a reused row never
         * stays hidden.
         */
        public void resetView(SongViewHolder viewHolder) {
            super.onViewRecycled(viewHolder);
            viewHolder.rootView.setVisibility(View.VISIBLE);
        }

        /**
         * The position comes from holder.getAdapterPosition() at bind time and is captured final
         * by every listener below, so each action targets the song that was at that index when the
         * row was bound.
         */
        public void bindSong(final SongViewHolder holder, int p) {
            final int position = holder.getAdapterPosition();

            final AudioFile song = songs.get(position);

            holder.titleText.setText(song.getTitle());
            // The subtitle reads "Album - Artist"; an album "X" by artist "Y" shows as "X - Y".
            holder.subtitleText.setText(song.getAlbum() + " - " + song.getArtist());

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Item ids 0 to 7 match, in order, the switch cases in the click listener
                    // below.
                    PopupMenu menu = new PopupMenu(getContext(), holder.moreButton);

                    menu.getMenu().add(0,0,0, "Queue");
                    menu.getMenu().add(0,1,0, "Play Song");
                    menu.getMenu().add(0,2,0, "Add to playlist");
                    menu.getMenu().add(0,3,0, "Share");
                    menu.getMenu().add(0,4,0, "Set as Ringtone");
                    menu.getMenu().add(0,5,0, "Edit");
                    menu.getMenu().add(0,6,0, "Delete");
                    menu.getMenu().add(0,7,0, "Properties");

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 0:
                                    WorkActivity.playerService.addTrack(songs.get(position));
                                    // Queue adds the track and starts playback only when the
                                    // player is not already playing.
                                    if (WorkActivity.playerService.getState() != Player.PlaybackState.playing)
                                        WorkActivity.playerService.play();
                                    break;
                                case 1:
                                    // The queue is emptied first so that the single song added
                                    // next sits at index 0.
                                    WorkActivity.playerService.clearQueue();
                                    WorkActivity.playerService.addTrack(songs.get(position));
                                    // Play Song starts at index 0, right after addTrack.
                                    WorkActivity.playerService.playAt(0);
                                    break;
                                case 2:
                                    // get playlists
                                    AppDatabase database = new AppDatabase(getContext());
                                    // Playlists are read each time this entry is chosen, so a
                                    // playlist created meanwhile appears on the next open.
                                    final ArrayList<PlaylistInfo> playlists = database.getPlaylists();

                                    PopupMenu menu = new PopupMenu(getContext(), holder.moreButton);

                                    // add all playlists, add option to create new
                                    for (int i = 0; i < playlists.size(); i++)
                                        menu.getMenu().add(0,i,0, playlists.get(i).getName());
                                    // The menu holds exactly one item per playlist at this point,
                                    // so the create entry gets id playlists.size(). With 3
                                    // playlists the items have ids 0, 1 and 2, and create has 3,
                                    // the value the click handler tests for.
                                    menu.getMenu().add(0,menu.getMenu().size(),0, "Create New Playlist");
                                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            int index = item.getItemId();

                                            // Any smaller id is a direct index into playlists.
                                            if (index == playlists.size()) {
                                                ArrayList<AudioFile> singleSelect = new ArrayList<>();
                                                singleSelect.add(songs.get(position));
                                                CreatePlaylistDialog dialog = CreatePlaylistDialog.newInstance();
                                                dialog.setSongs(singleSelect);
                                                dialog.show(activity.getSupportFragmentManager());
                                            }
                                            else {
                                                AppDatabase database = new AppDatabase(getActivity().getApplicationContext());
                                                database.addToPlaylist(
                                                        playlists.get(item.getItemId()).getId(),
                                                        songs.get(position).getId());

                                                // show confirmation snackbar
                                                Snackbar snackbar = Snackbar.make(WorkActivity.viewPager,
                                                        songs.get(position).getTitle() + " added to "
                                                                + playlists.get(item.getItemId()).getName(),
                                                        Snackbar.LENGTH_SHORT);
                                                snackbar.getView().setBackgroundColor(activity.getThemeColor());
                                                snackbar.show();
                                            }

                                            // Returns false, reporting the click on this second
                                            // popup as not handled.
                                            return false;
                                        }
                                    });
                                    menu.show();

                                    break;
                                case 3:
                                    // The song is shared by its MediaStore content URI, built from
                                    // its id, with read permission granted to whichever app the
                                    // user picks.
                                    Intent sharingIntent = new Intent();
                                    sharingIntent.setAction(Intent.ACTION_SEND);

                                    sharingIntent.putExtra(Intent.EXTRA_STREAM,
                                            ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()));

                                    sharingIntent.setType("audio/*");
                                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                                    break;
                                case 4:
                                    // Since API 23 setting the ringtone needs the write-settings grant:
                                    // without it the user is sent to grant it, as the intro does, and
                                    // nothing is changed.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
                                        startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                                Uri.parse("package:" + activity.getPackageName())));
                                        break;
                                    }
                                    // configure add to ringtone
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.MediaColumns.DATA, song.getFile().getAbsolutePath());
                                    values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
                                    values.put(MediaStore.MediaColumns.SIZE, song.getFile().length());
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                    values.put(MediaStore.Audio.Media.DURATION, song.getDuration());
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                    // The song is re-registered with MediaStore: any existing row
                                    // for the same file path is deleted, a new row with the
                                    // ringtone flag set is inserted, and the URI of the new row
                                    // becomes the default ringtone.
                                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.getFile().getAbsolutePath());
                                    activity.getContentResolver().delete(uri,
                                            MediaStore.MediaColumns.DATA + "=?",
                                            new String[] { song.getFile().getAbsolutePath() });

                                    Uri newUri = activity.getContentResolver().insert(uri, values);

                                    // Since API 23 this call needs the WRITE_SETTINGS grant, checked
                                    // above.
                                    RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(),
                                            RingtoneManager.TYPE_RINGTONE, newUri);
                                    break;
                                case 5:
                                    // show editing fragment
                                    TagEditorSheet tagEditorSheet = TagEditorSheet.newInstance();
                                    // The editor receives the AudioFile object itself, not an id.
                                    tagEditorSheet.setTrack(song);
                                    tagEditorSheet.showEditor(activity.getSupportFragmentManager());
                                    break;
                                case 6:
                                    // show confirmation dialog
                                    final ConfirmDeleteDialog confirmDialog = ConfirmDeleteDialog.newInstance(
                                            song, WorkActivity.MediaCategory.SONGS);

                                    // Only the confirm listener is supplied; it calls startDelete
                                    // on the dialog itself, which is why the dialog reference is
                                    // final.
                                    confirmDialog.setListeners(null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            confirmDialog.startDelete();
                                        }
                                    });

                                    confirmDialog.show(activity.getSupportFragmentManager(),
                                            "ConfirmationDialog");
                                    break;
                                case 7:
                                    // show song properties
                                    InformationDialog infoDialog = InformationDialog.newInstance();
                                    infoDialog.setSong(song);
                                    infoDialog.show(activity.getSupportFragmentManager());
                                    break;
                            }
                            // Returns true so every item click on the first popup counts as
                            // handled.
                            return true;
                        }
                    });

                    menu.show();
                }
            });

            // Art is looked up by album id under WorkActivity.albumArtUri. Glide shows the filler
            // drawable when loading fails, skips animations, and center-crops the image into the
            // row.
            Uri uri = ContentUris.withAppendedId(WorkActivity.albumArtUri, song.getAlbumId());

            Glide.with(activity).loadFromMediaStore(uri).error(R.drawable.ic_filler_4).dontAnimate().centerCrop()
                    .into(holder.artView);

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap replaces the queue with the adapter's whole list and starts
                    // playback at this row's index.
                    WorkActivity.playerService.clearQueue();
                    WorkActivity.playerService.addToQueue(songs);
                    WorkActivity.playerService.playAt(position);
                }
            });
            holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns false, so long presses are not consumed.
                    return false;
                }
            });
        }

        /**
         * Inflates with the parent so its layout params apply, but with attachToRoot false,
         * because RecyclerView attaches item views itself.
         */
        public SongViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_song_v2, parent, false);

            return new SongViewHolder(root);
        }
    }

    /**
     * Looks up the row's views once and sets the body typeface at creation, so binding only sets
     * text, art and listeners.
     */
    private class SongViewHolder extends RecyclerView.ViewHolder {
        TextView titleText, subtitleText;
        ImageButton moreButton;
        ImageView artView;

        View rootView;

        SongViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.aral_tv_title);
            subtitleText = itemView.findViewById(R.id.aral_tv_stitle);
            artView = itemView.findViewById(R.id.aral_iv);
            moreButton = itemView.findViewById(R.id.aral_bt_more);

            titleText.setTypeface(WorkActivity.bodyTypeface);
            subtitleText.setTypeface(WorkActivity.bodyTypeface);

            this.rootView = itemView;
        }
    }
}
