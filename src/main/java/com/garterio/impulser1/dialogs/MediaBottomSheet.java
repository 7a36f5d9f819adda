/*
 * Shows a bottom sheet listing the tracks of one album, artist, genre or stored playlist, and lets
 * the user play the whole list or act on single tracks through a popup menu. A caller creates it
 * with newInstance, sets the list kind with setSource or setPlaylist, optionally sets the two
 * listeners, then calls show. setupDialog builds the views and starts LoadSongsTask, which picks
 * files from the activity's songList on a background thread, either by album, artist or genre or
 * by the track ids of stored playlist entries. The task fills the header on the UI thread and
 * hands the rows to SongAdapter. Row menus drive WorkActivity.playerService, edit playlists
 * through AppDatabase and open the tag editor, delete, create-playlist and information dialogs; a
 * saved tag edit comes back through onTagsSaved and reloads the list.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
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
import com.garterio.impulser1.model.PlaylistEntry;
import com.garterio.impulser1.model.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Bottom sheet fragment that also receives the tag editor's save event; it shows one list kind at
 * a time, chosen by listType.
 */
public class MediaBottomSheet extends BottomSheetDialogFragment implements TagEditorSheet.OnSaved {

    /**
     * Optional; when set, it is asked to reload suggestions after reload() and is closed before
     * the whole list or a tapped row starts playing.
     */
    SuggestionsDialog callback;
    /**
     * Optional; refreshed after reload() and dismissed, like callback, before the whole list or a
     * tapped row starts playing.
     */
    MediaListSheet refreshListener;

    /**
     * Selects which getter fills the list in LoadSongsTask and how header and rows are shown;
     * PLAYLIST is set only through setPlaylist.
     */
    public enum ListType {ALBUM,ARTIST,GENRE,PLAYLIST}

    /**
     * Must be set before show: LoadSongsTask switches on it, and a switch on a null enum throws
     * NullPointerException.
     */
    ListType listType;
    /**
     * Song whose ids or genre choose the tracks for ALBUM, ARTIST and GENRE lists; the PLAYLIST
     * path reads playlist instead.
     */
    Song source;
    PlaylistInfo playlist;
    /**
     * Set in setupDialog; its songList is the pool every list is drawn from.
     */
    WorkActivity activity;
    /**
     * Refers to this sheet so anonymous listeners, where this means the listener itself, can hand
     * the sheet to the tag editor and the delete dialog.
     */
    MediaBottomSheet owner;

    TextView titleView, subtitleView;
    ImageView artView;
    Button playButton;
    RecyclerView recyclerView;
    /**
     * Replaced by a fresh adapter when a row is deleted from a non-playlist list.
     */
    SongAdapter adapter;

    /**
     * Arguments stay empty; the list kind is set afterwards with setSource or setPlaylist, before
     * show.
     */
    public static MediaBottomSheet newInstance() {
        Bundle arguments=new Bundle();
        MediaBottomSheet fragment=new MediaBottomSheet();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Loads the rows again on a new task, then lets the suggestions and list listeners refresh
     * their own data; execute returns at once, so the listeners are called without waiting for the
     * new rows.
     */
    public void reload(){
        new LoadSongsTask().execute();
        if(callback!=null)
            callback.loadSuggestions();
        if(refreshListener!=null)
            refreshListener.refresh();
    }

    /**
     * The tag editor opened from a row saved its track, so the list is loaded again.
     */
    @Override
    public void onTagsSaved(AudioFile track){
        reload();
    }

    /**
     * Fills the list off the UI thread: doInBackground builds songs and posts header text through
     * runOnUiThread, and onPostExecute copies songs into the adapter on the UI thread.
     */
    class LoadSongsTask extends AsyncTask<Void,Void,Void> {

        /**
         * Replaced by a getter's result for ALBUM, ARTIST and GENRE; appended to for PLAYLIST.
         */
        ArrayList<AudioFile> songs=new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // Views are touched only inside the runOnUiThread runnables, since this method runs on
            // a worker thread.
            switch (listType){
                case ALBUM:
                    songs=getAlbumSongs(source);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // In album mode source's getId() is the album id, the same value
                            // getAlbumSongs matches, so it also selects the header art; on a load
                            // error the filler drawable is shown.
                            Glide.with(activity).load(ContentUris.withAppendedId(WorkActivity.albumArtUri, source.getId())).error(R.drawable.ic_filler_4).dontAnimate().into(artView);

                            titleView.setText(source.getTitle());
                            // The count is read when the runnable runs; songs was already assigned
                            // before the post, so twelve matching tracks show "12 Songs".
                            subtitleView.setText(songs.size()+" Songs");
                        }
                    });
                    break;
                case ARTIST:
                    // Selection goes through getArtistSongs, which compares each file's artist id
                    // with source's getAlbumId().
                    songs=getArtistSongs(source);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            titleView.setText(source.getArtist());
                            subtitleView.setText(songs.size()+" Songs");
                        }
                    });
                    break;
                case GENRE:
                    songs=getGenreSongs(source);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The genre name is read from getGenre(), the same field getGenreSongs
                            // matches against.
                            titleView.setText(source.getGenre());
                            subtitleView.setText(songs.size()+" Songs");
                        }
                    });
                    break;
                case PLAYLIST:
                    // A new AppDatabase is opened for each playlist load.
                    AppDatabase db=new AppDatabase(activity);
                    List<PlaylistEntry> entries=db.getPlaylistEntries(playlist.getId());
                    // For each entry, in stored order, the first songList file with that track id
                    // is added; entries whose track is absent from songList are skipped, and an
                    // entry stored twice adds the file twice. Cost grows with entries times
                    // songList size.
                    for(PlaylistEntry entry:entries)
                        for(AudioFile file:activity.songList)
                            if(file.getId()==entry.getTrackId()) {
                                songs.add(file);
                                break;
                            }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Header title is built from the playlist name, so a playlist named
                            // Workout shows "Songs from Workout".
                            titleView.setText("Songs from "+playlist.getName());
                            subtitleView.setText(songs.size()+" Songs");
                            // placeholder entry so the adapter can show the empty-playlist message
                            if(songs.size()==0)
                                songs.add(new AudioFile("#EMPTY"));
                        }
                    });
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Clears and refills the adapter's own list instead of swapping it, so the adapter
            // object and its RecyclerView binding stay the same; a placeholder added by the
            // runnable above is copied in with the rest.
            adapter.songs.clear();
            adapter.songs.addAll(songs);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setupDialog(final Dialog dialog, int style){
        super.setupDialog(dialog,style);
        View contentView= View.inflate(getContext(), R.layout.bottomsheet_general_media,null);
        // The host must be a WorkActivity; the cast fails otherwise.
        activity=(WorkActivity)getActivity();
        owner=this;

        titleView=contentView.findViewById(R.id.bsbg_tv_title);
        subtitleView=contentView.findViewById(R.id.bsbg_tv_stitle);
        recyclerView=contentView.findViewById(R.id.bsbg_rv);
        artView=contentView.findViewById(R.id.bsbg_iv);
        playButton=contentView.findViewById(R.id.bsbg_bt_play);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single row titled #EMPTY is the empty-playlist placeholder; playing it is
                // refused with a snackbar in the theme colour.
                if(adapter.songs.size()==1&&adapter.songs.get(0).getTitle().contentEquals("#EMPTY")) {
                    Snackbar snackbar = Snackbar.make(playButton, "List is empty", Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(activity.getThemeColor());
                    snackbar.show();
                }else {
                    // Parent sheets are closed first, then the queue is replaced by the full list,
                    // playback starts at its first track and this sheet closes.
                    if (callback != null)
                        callback.closeSheet();
                    if (refreshListener != null)
                        refreshListener.dismiss();
                    WorkActivity.playerService.clearQueue();
                    WorkActivity.playerService.addToQueue(adapter.songs);
                    WorkActivity.playerService.playAt(0);
                    dismiss();
                }
            }
        });

        titleView.setTypeface(WorkActivity.bodyTypeface);
        subtitleView.setTypeface(WorkActivity.bodyTypeface);
        playButton.setTypeface(WorkActivity.bodyTypeface);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));

        // Starts empty; LoadSongsTask fills it once the rows are found.
        adapter=new SongAdapter(new ArrayList<AudioFile>());
        recyclerView.setAdapter(adapter);

        // Only album lists show header art; for the other kinds the view is removed from the
        // layout.
        if(listType!=ListType.ALBUM)
            artView.setVisibility(View.GONE);

        // Must come before the parent lookup below: the content view gets its coordinator parent
        // only once it is set as the dialog's content.
        dialog.setContentView(contentView);

        // Runs after the adapter exists, since onPostExecute writes into adapter.songs.
        new LoadSongsTask().execute();

        // The behaviour comes from the layout params of the sheet's parent inside the
        // CoordinatorLayout.
        CoordinatorLayout.Behavior behaviour = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();
        // instanceof already rules out null; when another behaviour is found nothing below is set
        // and behavior stays null.
        if (behaviour != null && behaviour instanceof BottomSheetBehavior) {
            behavior=((BottomSheetBehavior) behaviour);
            behavior.setBottomSheetCallback(behaviorCallback);
            // With peek height 0 the collapsed state leaves nothing visible, and behaviorCallback
            // dismisses the sheet on collapse, so dragging it down closes it.
            behavior.setPeekHeight(0);
            // Opens fully expanded instead of at the peek height.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Holds its own list of rows; every menu action and tap reads from it.
     */
    class SongAdapter extends RecyclerView.Adapter<SongViewHolder>{

        ArrayList<AudioFile> songs=new ArrayList<>();

        SongAdapter(ArrayList<AudioFile> list) {
            // Copies the given list, so the caller's list and the adapter's can change apart; the
            // delete path relies on this when it passes songs to a new adapter.
            songs.addAll(list);
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(SongViewHolder holder, int position) {
            bindHolder(holder,position);
        }

        public SongViewHolder inflateHolder(ViewGroup parent, int viewType) {
            // Every row uses the same layout; attachToRoot false leaves adding the view to the
            // RecyclerView.
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_queue_dark,parent,false);
            return new SongViewHolder(view);
        }

        /**
         * pos is read again from the holder when a menu opens or the row is tapped: removing a row
         * moves the rows below it without binding them again.
         */
        public void bindHolder(final SongViewHolder holder, final int position){
            final int pos=holder.getAdapterPosition();
            final AudioFile audioFile=songs.get(pos);

            // Only a list of exactly one #EMPTY row counts as the placeholder; a real track with
            // that title among others is shown normally.
            if(songs.size()==1&&audioFile.getTitle().contentEquals("#EMPTY")){
                // Only PLAYLIST sets a message; other kinds keep the layout's title text.
                switch (listType){
                    case PLAYLIST:
                        holder.titleView.setText("Playlist is empty.");
                        break;
                }
                // The placeholder shows only its message, so the other row views are hidden.
                holder.subtitleView.setVisibility(View.GONE);
                holder.numberView.setVisibility(View.GONE);
                holder.artView.setVisibility(View.GONE);
                holder.moreButton.setVisibility(View.GONE);
            }else {

                holder.titleView.setText(audioFile.getTitle());
                holder.subtitleView.setText(audioFile.getArtist());
                // Numbers are 1-based from the position at bind time, so pos 0 shows 1.
                holder.numberView.setText("" + (pos + 1));
                // Album rows hide their own art because the header already shows it. Other lists
                // load art per row from albumArtUri with the file's getAlbumId() value appended.
                if (listType != ListType.ALBUM)
                    Glide.with(MediaBottomSheet.this.getActivity()).load(ContentUris.withAppendedId(WorkActivity.albumArtUri, audioFile.getAlbumId())).error(R.drawable.ic_filler_4).dontAnimate().into(holder.artView);
                else
                    holder.artView.setVisibility(View.GONE);

                // Non-playlist rows get a menu with playlist adding and tag editing; playlist
                // rows, in the else branch, get removal from the playlist instead.
                if(listType!=ListType.PLAYLIST)
                    holder.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Position is read at click time so it matches the row after earlier
                            // removals.
                            final int pos=holder.getAdapterPosition();
                            PopupMenu popupMenu = new PopupMenu(titleView.getContext(), holder.moreButton);
                            // Item ids 0 to 7 are the switch cases below.
                            popupMenu.getMenu().add(0, 0, 0, "Queue");
                            popupMenu.getMenu().add(0, 1, 0, "Play");
                            popupMenu.getMenu().add(0, 2, 0, "Add to playlist");
                            popupMenu.getMenu().add(0, 3, 0, "Share");
                            popupMenu.getMenu().add(0, 4, 0, "Set as Ringtone");
                            popupMenu.getMenu().add(0, 5, 0, "Edit");
                            popupMenu.getMenu().add(0, 6, 0, "Delete");
                            popupMenu.getMenu().add(0, 7, 0, "Properties");
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case 0:
                                            // Queues the bound track and starts playback only when
                                            // the player is not already playing.
                                            WorkActivity.playerService.addTrack(audioFile);
                                            if (WorkActivity.playerService.getState() != Player.PlaybackState.playing)
                                                WorkActivity.playerService.play();
                                            Snackbar addedSnackbar = Snackbar.make(titleView, audioFile.getTitle() + " added to queue"
                                                    , Snackbar.LENGTH_SHORT);
                                            addedSnackbar.getView().setBackgroundColor(activity.getThemeColor());
                                            addedSnackbar.show();
                                            break;
                                        case 1:
                                            // Replaces the queue with just this track and plays
                                            // it.
                                            WorkActivity.playerService.clearQueue();
                                            WorkActivity.playerService.addTrack(songs.get(pos));
                                            WorkActivity.playerService.playAt(0);
                                            break;
                                        case 2:
                                            AppDatabase db = new AppDatabase(activity);
                                            final ArrayList<PlaylistInfo> playlists = db.getPlaylists();
                                            final PopupMenu popupPlaylistsMenu = new PopupMenu(activity, holder.moreButton);
                                            // Playlist i gets item id i, and the create entry gets
                                            // the next id, equal to playlists.size(): with three
                                            // playlists the ids are 0, 1, 2 and 3 for create.
                                            for (int i = 0; i < playlists.size(); i++)
                                                popupPlaylistsMenu.getMenu().add(0, i, 0, playlists.get(i).getName());
                                            popupPlaylistsMenu.getMenu().add(0, popupPlaylistsMenu.getMenu().size(), 0, "Create New Playlist");
                                            popupPlaylistsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    int id = item.getItemId();
                                                    // The create entry opens CreatePlaylistDialog seeded
                                                    // with this one track; any other id indexes
                                                    // playlists.
                                                    if (id == playlists.size()) {
                                                        // This local list shadows the adapter's songs, hence
                                                        // SongAdapter.this.songs below.
                                                        ArrayList<AudioFile> songs = new ArrayList<AudioFile>();
                                                        songs.add(SongAdapter.this.songs.get(pos));
                                                        CreatePlaylistDialog playlistDialog = CreatePlaylistDialog.newInstance();
                                                        playlistDialog.setSongs(songs);
                                                        playlistDialog.show(activity.getSupportFragmentManager());
                                                    } else {
                                                        AppDatabase db = new AppDatabase(activity);
                                                        // Adds the track id to the chosen playlist in the
                                                        // database; the open list is not reloaded.
                                                        db.addToPlaylist(playlists.get(id).getId(), SongAdapter.this.songs.get(pos).getId());
                                                        Snackbar snackbar = Snackbar.make(titleView, SongAdapter.this.songs.get(pos).getTitle() + " added to " + playlists.get(id).getName(), Snackbar.LENGTH_SHORT);
                                                        snackbar.getView().setBackgroundColor(activity.getThemeColor());
                                                        snackbar.show();
                                                    }
                                                    return false;
                                                }
                                            });
                                            popupPlaylistsMenu.show();
                                            break;
                                        case 3:
                                            // Shares a MediaStore content URI built from the track
                                            // id, with read permission granted to the receiving
                                            // app.
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_SEND);
                                            intent.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioFile.getId()));
                                            intent.setType("audio/*");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            activity.startActivity(Intent.createChooser(intent, "Share"));
                                            break;
                                        case 4:
                                            // Since API 23 setting the ringtone needs the write-settings grant: without
                                            // it the user is sent to grant it, as the intro does, and nothing is changed.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
                                                activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                                        Uri.parse("package:" + activity.getPackageName())));
                                                break;
                                            }
                                            // getContentUriForPath picks the MediaStore table that
                                            // matches the file's path.
                                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(audioFile.getFile().getAbsolutePath());
                                            // The row values mark the file as a ringtone only, not
                                            // as notification, alarm or music.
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
                                            // Rows with the same path are deleted first so the
                                            // insert below creates one fresh row carrying these
                                            // flags.
                                            activity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{audioFile.getFile().getAbsolutePath()});
                                            Uri newUri = activity.getContentResolver().insert(uri, values);
                                            // The new row's URI becomes the default phone
                                            // ringtone.
                                            RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
                                            break;
                                        case 5:
                                            TagEditorSheet editorSheet = TagEditorSheet.newInstance();
                                            // owner is registered so a save calls onTagsSaved and
                                            // reloads the list.
                                            editorSheet.setListener(owner);
                                            editorSheet.setTrack(audioFile);
                                            editorSheet.show(activity.getSupportFragmentManager());
                                            break;
                                        case 6:
                                            final ConfirmDeleteDialog deleteDialog = ConfirmDeleteDialog.newInstance(audioFile, WorkActivity.MediaCategory.SONGS);
                                            // The sheet itself is given to the dialog as its
                                            // delete callback.
                                            deleteDialog.setDeleteCallback(owner);
                                            deleteDialog.setListeners(null, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // On confirm the row is removed and a new adapter is
                                                    // built from the remaining list, so every row is
                                                    // bound again and renumbered; the file delete starts
                                                    // afterwards.
                                                    songs.remove(pos);
                                                    adapter=new SongAdapter(songs);
                                                    recyclerView.setAdapter(adapter);
                                                    deleteDialog.startDelete();
                                                }
                                            });
                                            deleteDialog.show(activity.getSupportFragmentManager(), "ConfirmationDialog");
                                            break;
                                        case 7:
                                            InformationDialog infoDialog = InformationDialog.newInstance();
                                            infoDialog.setSong(audioFile);
                                            infoDialog.show(activity.getSupportFragmentManager());
                                            break;
                                    }
                                    return false;
                                }
                            });
                            popupMenu.show();
                        }
                    });
                else
                    holder.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final int pos=holder.getAdapterPosition();
                            // Playlist row menu: ids 0 to 6 match the switch below, and id 2
                            // removes the track from this playlist only.
                            PopupMenu popupMenu=new PopupMenu(subtitleView.getContext(), holder.moreButton);
                            popupMenu.getMenu().add(0,0,0,"Queue");
                            popupMenu.getMenu().add(0,1,0,"Play Song");
                            popupMenu.getMenu().add(0,2,0,"Remove from "+playlist.getName());
                            popupMenu.getMenu().add(0,3,0,"Share");
                            popupMenu.getMenu().add(0,4,0,"Set as Ringtone");
                            popupMenu.getMenu().add(0,5,0,"Delete");
                            popupMenu.getMenu().add(0,6,0,"Properties");
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()){
                                        case 0:
                                            // Same queue action as in the non-playlist menu.
                                            WorkActivity.playerService.addTrack(audioFile);
                                            if(WorkActivity.playerService.getState()!= Player.PlaybackState.playing)
                                                WorkActivity.playerService.play();
                                            Snackbar snackbar = Snackbar.make(recyclerView, audioFile.getTitle()+" added to queue", Snackbar.LENGTH_SHORT);
                                            snackbar.getView().setBackgroundColor(activity.getThemeColor());
                                            snackbar.show();
                                            break;
                                        case 1:
                                            WorkActivity.playerService.clearQueue();
                                            WorkActivity.playerService.addTrack(songs.get(pos));
                                            WorkActivity.playerService.playAt(0);
                                            break;
                                        case 2:
                                            // Current player track, compared by id with this row's
                                            // track.
                                            AudioFile track=WorkActivity.playerService.getTrack();
                                            // If the song leaves Favourites (playlist 0) while
                                            // the player holds it, the activity's favourite
                                            // icon is switched off.
                                            if(playlist.getId()==0&&audioFile.getId()==track.getId())
                                                activity.favButton.setImageResource(R.drawable.ic_fav_off);
                                            // The removal is stored first, then the row leaves the
                                            // adapter with an animated remove; rows below keep
                                            // their old numbers until bound again.
                                            AppDatabase db=new AppDatabase(activity);
                                            db.removeFromPlaylist(playlist.getId(),songs.get(pos).getId());
                                            songs.remove(pos);
                                            notifyItemRemoved(pos);
                                            // The subtitle switches to a "Songs : n" form here, so
                                            // removing one of five shows "Songs : 4".
                                            subtitleView.setText("Songs : "+songs.size());
                                            // When the last row is removed the sheet closes
                                            // instead of showing an empty list.
                                            if(songs.size()==0)
                                                MediaBottomSheet.this.dismiss();
                                            break;
                                        case 3:
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_SEND);
                                            intent.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioFile.getId()));
                                            intent.setType("audio/*");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            activity.startActivity(Intent.createChooser(intent, "Share"));
                                            break;
                                        case 4:
                                            // Since API 23 setting the ringtone needs the write-settings grant: without
                                            // it the user is sent to grant it, as the intro does, and nothing is changed.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
                                                activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                                        Uri.parse("package:" + activity.getPackageName())));
                                                break;
                                            }
                                            Uri uri= MediaStore.Audio.Media.getContentUriForPath(audioFile.getFile().getAbsolutePath());
                                            ContentValues values=new ContentValues();
                                            values.put(MediaStore.MediaColumns.DATA, audioFile.getFile().getAbsolutePath());
                                            values.put(MediaStore.MediaColumns.TITLE, audioFile.getTitle());
                                            values.put(MediaStore.MediaColumns.SIZE, audioFile.getFile().length());
                                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                            values.put(MediaStore.Audio.Media.DURATION, audioFile.getDuration());
                                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                            activity.getContentResolver().delete(uri,MediaStore.MediaColumns.DATA + "=?",new String[]{audioFile.getFile().getAbsolutePath()});
                                            Uri newUri=activity.getContentResolver().insert(uri,values);
                                            RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(),RingtoneManager.TYPE_RINGTONE,newUri);
                                            break;
                                        case 5:
                                            // Unlike the other menu, no delete callback is set and
                                            // the adapter is kept: the delete starts first, then
                                            // the row is removed with notifyItemRemoved.
                                            final ConfirmDeleteDialog deleteDialog = ConfirmDeleteDialog.newInstance(audioFile, WorkActivity.MediaCategory.SONGS);
                                            deleteDialog.setListeners(null, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    deleteDialog.startDelete();
                                                    songs.remove(pos);
                                                    notifyItemRemoved(pos);
                                                }
                                            });
                                            deleteDialog.show(activity.getSupportFragmentManager(), "ConfirmationDialog");
                                            break;
                                        case 6:
                                            InformationDialog infoDialog=InformationDialog.newInstance();
                                            infoDialog.setSong(audioFile);
                                            infoDialog.show(activity.getSupportFragmentManager());
                                            break;
                                    }
                                    return false;
                                }
                            });
                            popupMenu.show();
                        }
                    });

                // Tapping a row queues the whole list in order and starts at the tapped position,
                // so the third row plays index 2.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final int pos=holder.getAdapterPosition();
                        // Parent sheets close first, as with the play button.
                        if (callback != null)
                            callback.closeSheet();
                        if (refreshListener != null)
                            refreshListener.dismiss();
                        WorkActivity.playerService.clearQueue();
                        WorkActivity.playerService.addToQueue(songs);
                        WorkActivity.playerService.playAt(pos);
                        MediaBottomSheet.this.dismiss();
                    }
                });
            }
        }

        /**
         * Makes each row visible whenever it is attached to the window.
         */
        public void attachHolder(SongViewHolder holder){
            holder.itemView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onViewAttachedToWindow(SongViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            attachHolder(holder);
        }
    }

    /**
     * Row views are found once per inflated row of item_queue_dark.
     */
    class SongViewHolder extends RecyclerView.ViewHolder{

        TextView titleView;
        TextView subtitleView;
        TextView numberView;
        ImageButton moreButton;
        ImageView artView;
        /**
         * Holds the same view the base ViewHolder receives, assigned at the end of the
         * constructor.
         */
        View itemView;

        SongViewHolder(View itemView) {
            super(itemView);
            titleView=itemView.findViewById(R.id.aral_tv_title);
            subtitleView=itemView.findViewById(R.id.aral_tv_stitle);
            numberView=itemView.findViewById(R.id.aral_tv_number);
            moreButton=itemView.findViewById(R.id.aral_bt_more);
            artView=itemView.findViewById(R.id.aral_iv);

            titleView.setTypeface(WorkActivity.bodyTypeface);
            subtitleView.setTypeface(WorkActivity.bodyTypeface);
            numberView.setTypeface(WorkActivity.bodyTypeface);

            this.itemView=itemView;
        }
    }

    /**
     * Shows the sheet under the fixed tag GeneralBottomSheet.
     */
    void show(android.support.v4.app.FragmentManager manager){
        show(manager,"GeneralBottomSheet");
    }

    /**
     * Set in setupDialog only when the parent's behaviour is a BottomSheetBehavior; null
     * otherwise.
     */
    BottomSheetBehavior behavior;
    /**
     * Attached in setupDialog; a drag that ends collapsed or hidden closes the fragment, and slide
     * progress is ignored.
     */
    BottomSheetBehavior.BottomSheetCallback behaviorCallback=new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // dismiss once the sheet is collapsed or hidden
            if(newState==BottomSheetBehavior.STATE_COLLAPSED || newState==BottomSheetBehavior.STATE_HIDDEN)
                MediaBottomSheet.this.dismiss();
        }
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {}
    };

    void setRefreshListener(MediaListSheet listener){
        this.refreshListener=listener;
    }

    void setCallback(SuggestionsDialog callback) {
        this.callback = callback;
    }

    /**
     * type decides how source is read: for ALBUM its getId() is the album id, for ARTIST its
     * getAlbumId() is compared with artist ids, for GENRE its genre string is matched.
     */
    void setSource(Song source,ListType type){
        this.source=source;
        this.listType=type;
    }

    /**
     * Also forces listType to PLAYLIST, so no setSource call is needed for playlists.
     */
    void setPlaylist(PlaylistInfo playlist){
        this.playlist=playlist;
        this.listType=ListType.PLAYLIST;
    }

    /**
     * Returns songList files whose getAlbumId() equals the song's getId(). The ids map keeps only the
     * first file with each id, and an empty result gives an empty list. Files are sorted by
     * getTrack() ascending.
     */
    ArrayList<AudioFile> getAlbumSongs(Song song){
        HashMap<Long,Boolean> ids=new HashMap<>();
        ArrayList<AudioFile> tempFiles=new ArrayList<>();
        ArrayList<AudioFile> files=new ArrayList<>();
        // The album id that each file's getAlbumId() must equal.
        long id=song.getId();

        // Scans the whole songList once; a file whose id was already seen is skipped even when it
        // matches.
        for(AudioFile file:activity.songList)
            if(!ids.containsKey(file.getId())&&file.getAlbumId()==id) {
                ids.put(file.getId(), true);
                tempFiles.add(file);
            }
        // Copies into an array for Arrays.sort, then back into a fresh list.
        AudioFile[] fileArray=new AudioFile[tempFiles.size()];
        int i=0;
        for(AudioFile file:tempFiles)
            fileArray[i++]=file;
        // Orders by track number: tracks 3 and 1 give 3 - 1 = 2, positive, so track 1 comes first.
        Arrays.sort(fileArray, new Comparator<AudioFile>() {
            @Override
            public int compare(AudioFile o1, AudioFile o2) {
                return (int) (o1.getTrack() - o2.getTrack());
            }
        });
        Collections.addAll(files, fileArray);
        return files;
    }

    /**
     * Returns songList files whose genre equals the song's getGenre(), ignoring case, with each id
     * kept once. All matches share that genre ignoring case, and Arrays.sort on objects is stable,
     * so the result keeps songList order.
     */
    ArrayList<AudioFile> getGenreSongs(Song song){
        HashMap<Long,Boolean> ids=new HashMap<>();
        ArrayList<AudioFile> tempFiles=new ArrayList<>();
        ArrayList<AudioFile> files=new ArrayList<>();
        String genre=song.getGenre();

        for(AudioFile file:activity.songList)
            if(!ids.containsKey(file.getId())&&file.getGenre().equalsIgnoreCase(genre)) {
                ids.put(file.getId(), true);
                tempFiles.add(file);
            }
        AudioFile[] fileArray=new AudioFile[tempFiles.size()];
        int i=0;
        for(AudioFile file:tempFiles)
            fileArray[i++]=file;
        Arrays.sort(fileArray, new Comparator<AudioFile>() {
            @Override
            public int compare(AudioFile o1, AudioFile o2) {
                return o1.getGenre().compareToIgnoreCase(o2.getGenre());
            }
        });
        Collections.addAll(files, fileArray);
        return files;
    }

    /**
     * Returns songList files whose getArtistId() equals the song's getAlbumId(), with each id kept
     * once, sorted by title ignoring case.
     */
    ArrayList<AudioFile> getArtistSongs(Song song){
        HashMap<Long,Boolean> ids=new HashMap<>();
        ArrayList<AudioFile> tempFiles=new ArrayList<>();
        ArrayList<AudioFile> files=new ArrayList<>();
        long id=song.getAlbumId();

        for(AudioFile file:activity.songList)
            if(!ids.containsKey(file.getId())&&file.getArtistId()==id) {
                ids.put(file.getId(), true);
                tempFiles.add(file);
            }
        AudioFile[] fileArray=new AudioFile[tempFiles.size()];
        int i=0;
        for(AudioFile file:tempFiles)
            fileArray[i++]=file;
        // Titles compare ignoring case, so "apple" sorts before "Banana".
        Arrays.sort(fileArray, new Comparator<AudioFile>() {
            @Override
            public int compare(AudioFile file1, AudioFile file2) {
                return file1.getTitle().compareToIgnoreCase(file2.getTitle());
            }
        });
        Collections.addAll(files, fileArray);
        return files;
    }
}
