/*
 * Runs the confirm-then-delete flow for one album, artist, genre or song. newInstance stores the
 * target and its category in static fields, so the latest newInstance call decides what any
 * instance shows in onViewCreated and what startDelete removes. DeleteTask collects matching songs
 * off the UI thread and posts their removal back to it. removeSong, for each song, edits the
 * player queue, the activity's song, album, artist and genre lists, the track map, the playlists,
 * the recent list and the file itself. onPostExecute then redraws the queue and the visible pager
 * page, and calls back any registered sheets.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.model.PlaylistInfo;
import com.garterio.impulser1.model.Song;

import java.util.ArrayList;

/**
 * Confirms deleting an album, artist, genre or single song, then finds every matching song on a
 * background task, deletes them on the UI thread and refreshes the visible lists.
 */
public class ConfirmDeleteDialog extends android.support.v4.app.DialogFragment{

    /**
     * Static, so they outlive the instance and are shared by every ConfirmDeleteDialog;
     * onViewCreated and startDelete both read them rather than reading fragment arguments.
     */
    static Object item;
    static WorkActivity.MediaCategory type;
    WorkActivity activity;
    /**
     * Both callbacks are optional and checked for null before use in onPostExecute; deleteCallback
     * is reloaded before refreshCallback is refreshed.
     */
    MediaListSheet refreshCallback;
    MediaBottomSheet deleteCallback;
    AppCompatButton cancelButton, deleteButton;
    View.OnClickListener cancelListener, confirmListener;
    TextView messageText, titleText;
    ImageView artImage;

    /**
     * Only the static fields are set; the returned fragment itself carries no arguments.
     */
    public static ConfirmDeleteDialog newInstance(Object item, WorkActivity.MediaCategory type){

        ConfirmDeleteDialog.item = item;
        ConfirmDeleteDialog.type = type;

        return new ConfirmDeleteDialog();
    }

    /**
     * Must run on the UI thread, because it edits the service queue and the activity lists that
     * the screens read.
     */
    private void removeSong(AudioFile song){
        ArrayList<AudioFile> queue = WorkActivity.playerService.getTracks();
        // Every queue entry with this id is removed through the service, which takes it out of
        // this live list and keeps the queue position; i-- rechecks the entry that shifted into
        // that slot.
        for (int i = 0; i< queue.size(); i++){
            if (queue.get(i).getId() == song.getId()){
                WorkActivity.playerService.removeTrackQuietly(i);
                i--;
            }
        }

        // The song is still in songList here, so a count of 1 means it is the last one of its group
        int albumSongs = 0;
        for (AudioFile s : activity.songList) {
            // Songs belong to an album when getAlbumId() equals the album entry's getId(); the same
            // key selects album art below.
            if (s.getAlbumId() == song.getAlbumId())
                albumSongs++;
        }

        // The album entry is dropped only when this song is its last one; with two songs left in
        // album 7, albumSongs is 2 and the album stays listed.
        if (albumSongs == 1) {
            for (int i = 0; i < activity.albumList.size(); i++) {
                if (activity.albumList.get(i).getId() == song.getAlbumId()) {
                    activity.albumList.remove(i);
                    break;
                }
            }
        }

        // Songs belong to an artist when getArtistId() equals the artist entry's getAlbumId().
        int artistSongs = 0;
        for (AudioFile a : activity.songList) {
            if (a.getArtistId() == song.getArtistId())
                artistSongs++;
        }

        // Unlike the album and genre loops, this one keeps scanning with i-- after a removal, so
        // every artist entry with that key is removed, not only the first.
        if (artistSongs == 1) {
            for (int i = 0; i < activity.artistList.size(); i++) {
                if (activity.artistList.get(i).getAlbumId() == song.getArtistId()) {
                    activity.artistList.remove(i);
                    i--;
                }
            }
        }

        int genreSongs = 0;
        for (AudioFile s : activity.songList){
            // Genres match by exact, case-sensitive text.
            if (s.getGenre().contentEquals(song.getGenre()))
                genreSongs++;
        }

        if (genreSongs == 1){
                for (int i = 0; i < activity.genreList.size(); i++) {
                    if (activity.genreList.get(i).getGenre().contentEquals(song.getGenre())) {
                        activity.genreList.remove(i);
                        break;
                    }
                }
        }

        // The song itself leaves songList only now, after all three counts have been taken.
        for (int i = 0; i<activity.songList.size(); i++){
            if (activity.songList.get(i).getId() == song.getId()){
                activity.songList.remove(i);
                i--;
            }
        }

        activity.trackMap.remove(song.getId());

        // The song id is removed from every stored playlist and from the recent list, so no saved
        // list keeps pointing at the deleted file.
        AppDatabase db = new AppDatabase(activity.getApplicationContext());
        for (PlaylistInfo playlist : db.getPlaylists()){
            db.removeFromPlaylist(playlist.getId(), song.getId());
        }
        db.removeFromRecent(song.getId());

        song.getFile().delete();

    }

    /**
     * Deletes whatever the static item and type hold at call time; the view must already exist,
     * because onPreExecute builds its progress dialog from cancelButton's context.
     */
    public void startDelete(){
        new DeleteTask(item, type).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (WorkActivity) getActivity();

        // requestFeature has to come before the window content is set, so it runs before the
        // layout is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return inflater.inflate(R.layout.dialog_confirm_delete, container);
    }

    /**
     * Either argument may be null; both fallbacks call dismiss(). This must run before the view is
     * set up, since the listeners are attached there. Returns this for chaining.
     */
    public ConfirmDeleteDialog setListeners(View.OnClickListener cancel, View.OnClickListener confirm){

        if (cancel != null)
            cancelListener = cancel;
        else
            cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };

        if (confirm != null)
            confirmListener = confirm;
        else
            confirmListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };

        return this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        // With both off, back presses and outside taps do nothing, so only the two buttons can
        // close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        artImage = view.findViewById(R.id.conf_iv_aa);
        messageText = view.findViewById(R.id.conf_tv_content);
        titleText = view.findViewById(R.id.conf_tv_title);
        cancelButton = view.findViewById(R.id.conf_bt_cancel);
        deleteButton = view.findViewById(R.id.conf_bt_delete);

        messageText.setTypeface(WorkActivity.bodyTypeface);
        titleText.setTypeface(WorkActivity.bodyTypeface);

        cancelButton.setTypeface(WorkActivity.bodyTypeface);
        deleteButton.setTypeface(WorkActivity.bodyTypeface);

        cancelButton.setOnClickListener(cancelListener);
        deleteButton.setOnClickListener(confirmListener);

        // The width is set on show, once the window exists, so the dialog spans the screen while
        // its height follows the content.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        // Albums, artists and genres arrive as Song group entries, and single songs as AudioFile;
        // any other category closes the dialog at once.
        if (type == WorkActivity.MediaCategory.ALBUMS){

        /**
         * Handle Albums
         */
            Song selectedAlbum = (Song) item;
            titleText.setText("Delete '" + selectedAlbum.getTitle() + "' album?");
            messageText.setText("Warning!!\n\nThis action is irreversible.\nProceed with caution.\n\nPress delete to confirm.");
            // Album art is keyed by the album entry's own getId(); a value of 7 loads albumArtUri
            // with "/7" appended, and the launcher icon is shown if none exists.
            Uri art = ContentUris.withAppendedId(WorkActivity.albumArtUri, selectedAlbum.getId());
            Glide.with(activity).loadFromMediaStore(art).error(R.drawable.ic_launcher).dontAnimate().centerCrop().into(artImage);

        } else if (type == WorkActivity.MediaCategory.ARTISTS){

        /**
         * Handle Artists
         */
            Song selectedArtist = (Song) item;
            titleText.setText("Delete '" + selectedArtist.getArtist()+ "'s' songs?");
            messageText.setText("Warning!!\n\nThis action is irreversible.\nProceed with caution.\n\nPress delete to confirm.");

        } else if (type == WorkActivity.MediaCategory.GENRES){

        /**
         * Handle Genres
         */
            Song selectedGenre = (Song) item;
            titleText.setText("Delete '" + selectedGenre.getGenre() + "' genre?");
            messageText.setText("Warning!!\n\nThis action is irreversible.\nProceed with caution.\n\nPress delete to confirm.");

        } else if (type == WorkActivity.MediaCategory.SONGS){

        /**
         * Handle Songs
         */
            AudioFile selectedSong = (AudioFile) item;

            titleText.setText("Delete '" + selectedSong.getTitle() + "' song?");
            messageText.setText("Warning!!\n\nThis action is irreversible.\nProceed with caution.\n\nPress delete to confirm.");
            // Art is keyed by the song's getAlbumId(); a value of 42 loads albumArtUri with "/42"
            // appended.
            Uri art = ContentUris.withAppendedId(WorkActivity.albumArtUri, selectedSong.getAlbumId());
            Glide.with(activity).loadFromMediaStore(art).error(R.drawable.ic_launcher).dontAnimate().centerCrop().into(artImage);

        } else {
            dismiss();
        }
    }

    public void setRefreshCallback(MediaListSheet instance) {
        this.refreshCallback = instance;
    }

    public void setDeleteCallback(MediaBottomSheet instance) {
        this.deleteCallback = instance;
    }

    private class DeleteTask extends AsyncTask<Void,Void,Void>{

        com.g.a.ProgressDialog progressDialog;
        AudioFile song;
        WorkActivity.MediaCategory category;
        Song group;

        /**
         * Group categories fill group, SONGS fills song, and any other category marks the task
         * cancelled, so AsyncTask calls onCancelled instead of onPostExecute.
         */
        DeleteTask(Object obj, WorkActivity.MediaCategory category){

            this.category = category;

            if (category == WorkActivity.MediaCategory.ALBUMS){

                group = (Song) obj;

            } else if (category == WorkActivity.MediaCategory.ARTISTS){

                group = (Song) obj;

            } else if (category == WorkActivity.MediaCategory.GENRES) {

                group = (Song) obj;

            } else if (category == WorkActivity.MediaCategory.SONGS) {

                song = (AudioFile) obj;

            } else {
                cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, so it stays until onPostExecute dismisses
            // it.
            progressDialog = new com.g.a.ProgressDialog(cancelButton.getContext());
            progressDialog.setColor(getResources().getColor(R.color.av_purple_bg));
            progressDialog.setIcon(R.drawable.ic_dashboard_white_48dp);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Deleting");
            progressDialog.setMessage("Please wait ...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            final ArrayList<AudioFile> toDelete = new ArrayList<>();

            // Only the selection runs off the UI thread. For an album with getId() 7 and songs
            // with album ids 7, 3 and 7, toDelete gets the two songs with album id 7.
            if (category == WorkActivity.MediaCategory.ALBUMS) {

                for (AudioFile a : activity.songList) {
                    if (a.getAlbumId() == group.getId())
                        toDelete.add(a);
                }

            } else if (category == WorkActivity.MediaCategory.ARTISTS) {

                for (AudioFile a : activity.songList) {
                    if (a.getArtistId() == group.getAlbumId())
                        toDelete.add(a);
                }

            } else if (category == WorkActivity.MediaCategory.GENRES) {

                for (AudioFile a : activity.songList) {
                    if (a.getGenre().contentEquals(group.getGenre()))
                        toDelete.add(a);
                }

            } else if (category == WorkActivity.MediaCategory.SONGS) {

                toDelete.add(song);

            }

            // The lists and the queue are read by the UI thread too, so they are edited there;
            // this runs before onPostExecute, which is posted after it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toDelete.size() > 0) {
                        for (AudioFile s : toDelete) {

                            // Already on the UI thread, so the stop runs at once, before removeSong.
                            if (WorkActivity.playerService.getTrack() != null && WorkActivity.playerService.getTrack().getId() == s.getId()) {

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WorkActivity.playerService.stop();
                                    }
                                });
                            }
                            removeSong(s);
                        }
                    }
                }
            });

            // Posted after the delete runnable, so the title changes only once removal has
            // finished on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setTitle("Refreshing UI");
                    progressDialog.setMessage("Please wait ...");
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Redraws the queue if any tracks remain after the deletions; otherwise the activity's
            // empty-queue path runs instead.
            if (WorkActivity.playerService.getTracks().size() > 0)
                activity.refreshQueueUi();
            else
                activity.onQueueEmptied();

            // Every section is flagged first. Then only the page on screen is reloaded and
            // unflagged. pageStale needs at least six slots.
            for (int i = 0 ; i < activity.pageStale.length; i++)
                activity.pageStale[i] = true;

            // Only pages 1 to 4 have a reload call; pages 0 and 5 are just unflagged. On page 2,
            // for example, the Artists fragment refreshes and pageStale[2] becomes false, while
            // the other five stay true.
            switch (WorkActivity.viewPager.getCurrentItem()){
                case 0:
                    activity.pageStale[0] = false;
                break;
                case 1:
                    ((AlbumsFragment) WorkActivity.pagerAdapter.getFragmentByTitle("Albums")).reload();
                    activity.pageStale[1] = false;
                    break;
                case 2:
                    ((ArtistsFragment) WorkActivity.pagerAdapter.getFragmentByTitle("Artists")).refresh();
                    activity.pageStale[2] = false;
                    break;
                case 3:
                    ((GenreListFragment) WorkActivity.pagerAdapter.getFragmentByTitle("Genres")).refreshAdapter();
                    activity.pageStale[3] = false;
                    break;
                case 4:
                    ((SongListFragment) WorkActivity.pagerAdapter.getFragmentByTitle("Songs")).refreshList();
                    activity.pageStale[4] = false;
                break;
                case 5:
                    activity.pageStale[5] = false;
                break;
            }

            // Only a deleted album also loses its album-art entry in the content provider; any
            // exception from that delete is swallowed, so the rest of the cleanup still runs.
            switch (category){
                case ALBUMS:

                    // Remove the album art entry of the deleted album
                    ContentResolver res = activity.getContentResolver();
                    try {
                        Uri uri = ContentUris.withAppendedId(WorkActivity.albumArtUri, group.getId());
                        res.delete(uri, null, null);
                    } catch (Exception ignore){

                    }

                break;
            }

            if (deleteCallback != null)
                deleteCallback.reload();

            if (refreshCallback != null){
                refreshCallback.refresh();
            }

            // The progress dialog closes first, then the confirm dialog itself.
            progressDialog.dismiss();
            dismiss();
        }
    }

}
