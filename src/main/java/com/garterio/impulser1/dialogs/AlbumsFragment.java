/*
 * Shows the host WorkActivity's albumList as a two-column card grid with a fast scroller. Each
 * bound card holds one Song from that list, used as an album. Its menu actions walk
 * activity.songList for files whose album id matches the card's id. They hand those files to the
 * static WorkActivity.playerService, to a fresh AppDatabase, to CreatePlaylistDialog or to
 * ConfirmDeleteDialog. Fields set in onCreate and onCreateView are read later, so onCreate must
 * run before onCreateView, and reload() only works once the view exists.
 */
package com.garterio.impulser1.dialogs;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.garterio.impulser1.model.Song;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

import java.util.ArrayList;

/**
 * Two-column grid of albums. Each card has a menu to queue, play, add to a playlist or delete the
 * album, and tapping the card opens MediaBottomSheet for it.
 */
public class AlbumsFragment extends Fragment
{
    /**
     * Assigned in onCreate and read by onCreateView and by every adapter callback, so it is null
     * until onCreate has run.
     */
    WorkActivity activity;
    /**
     * Set only in onCreateView. reload() reads it, so reload() must not be called before the view
     * is built.
     */
    RecyclerView recyclerView;
    RecyclerFastScroller fastScroller;

    /**
     * Takes no arguments because the fragment reads all its data from the host activity, not from
     * a Bundle.
     */
    public static AlbumsFragment newInstance()
    {
        return new AlbumsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // Inflating with a null parent means the root's layout parameters from the XML are not
        // applied against the container.
        View view = inflater.inflate(R.layout.fragment_general,null);

        this.recyclerView = view.findViewById(R.id.f_rv);
        this.fastScroller = view.findViewById(R.id.f_fs);
        // Span count 2, vertical and not reversed, so positions 0 and 1 form the first row, 2 and
        // 3 the second, and so on.
        this.recyclerView.setLayoutManager
                (new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false));
        // activity.albumList must already be filled before the view is built. The adapter keeps a
        // reference to that list, not a copy.
        recyclerView.setAdapter(new AlbumAdapter(activity.albumList));

        // Attached after the layout manager and adapter are set, so the scroller follows this
        // list's scrolling.
        fastScroller.attachRecyclerView(this.recyclerView);

        return view;
    }

    /**
     * Builds a new adapter that reads activity.albumList again, which covers the case where the
     * activity replaced the list object.
     */
    public void reload()
    {
        // Setting a new adapter drops the old one and rebinds every visible card.
        this.recyclerView.setAdapter(new AlbumAdapter(activity.albumList));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The host must be a WorkActivity, or this cast throws ClassCastException. onCreate runs
        // before onCreateView in the fragment lifecycle, so the field is ready when the view is
        // built.
        activity = (WorkActivity) getActivity();
    }

    /**
     * Looks up each card's child views once, when the card is inflated, so binding only sets their
     * contents.
     */
    class AlbumHolder extends RecyclerView.ViewHolder
    {
        TextView titleView,subtitleView;
        ImageView artView;
        ImageButton moreButton;
        View rootView;

        AlbumHolder(View view)
        {
            super(view);
            this.titleView = view.findViewById(R.id.aral_tv_title);
            this.subtitleView = view.findViewById(R.id.aral_tv_stitle);
            this.artView = view.findViewById(R.id.aral_iv);
            this.moreButton = view.findViewById(R.id.aral_bt_more);

            // Both text views share the static body typeface set on WorkActivity.
            titleView.setTypeface(WorkActivity.bodyTypeface);
            subtitleView.setTypeface(WorkActivity.bodyTypeface);
            // The whole card, used both to restore visibility and to catch taps that open the
            // bottom sheet.
            this.rootView = view;
        }
    }

    /**
     * Binds Song objects as albums: getTitle() is the album name, getArtist() the subtitle and
     * getId() the album id used for art and song matching.
     */
    class AlbumAdapter extends RecyclerView.Adapter<AlbumHolder>
    {
        private ArrayList<Song> albums;

        /**
         * Stores the caller's list itself, so any change to activity.albumList's contents shows up
         * here.
         */
        AlbumAdapter(ArrayList<Song> albums)
        {
            this.albums = albums;
        }

        @Override
        public int getItemCount()
        {
            // The item count is the list's size at the moment RecyclerView asks.
            return albums.size();
        }

        @Override
        public void onViewAttachedToWindow(final AlbumHolder holder)
        {
            super.onViewAttachedToWindow(holder);
            // Each time a card is attached it is set visible again, so a card hidden while in use
            // comes back visible when reused.
            holder.rootView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBindViewHolder(final AlbumHolder holder, int dataPos)
        {
            // position is captured as final, so the menu callbacks below act on the album that was
            // bound at that moment.
            final int position = holder.getAdapterPosition();
            // Reads the holder's adapter position rather than the dataPos argument.
            final Song album = albums.get(position);

            holder.titleView.setText(album.getTitle());
            holder.subtitleView.setText(album.getArtist());

            // A new listener replaces the old one on every bind, so a reused card's button acts on
            // the album bound last.
            holder.moreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Items 0 to 3 are identified by these ids, and the switch below dispatches on
                    // them. Renumbering the entries means updating the cases to match.
                    PopupMenu popupMenu = new PopupMenu(AlbumsFragment.this.getContext(), holder.moreButton);

                    popupMenu.getMenu().add(Menu.NONE,0,Menu.NONE,"Queue");
                    popupMenu.getMenu().add(Menu.NONE,1,Menu.NONE,"Play Album");
                    popupMenu.getMenu().add(Menu.NONE,2,Menu.NONE,"Add to playlist");
                    popupMenu.getMenu().add(Menu.NONE,3,Menu.NONE,"Delete");

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Cases 0 to 2 each rebuild the song list from activity.songList at
                            // click time rather than at bind time.
                            switch (item.getItemId())
                            {
                                case 0:
                                    ArrayList<AudioFile> toQueue = new ArrayList<>();
                                    for (AudioFile audioFile : activity.songList)
                                    {
                                        // A song belongs to the album when its getAlbumId() equals
                                        // the album's getId(). The same match is repeated in every
                                        // case below.
                                        if(audioFile.getAlbumId() == albums.get(position).getId())
                                            toQueue.add(audioFile);
                                    }
                                    // Queue adds the album's songs to whatever is already queued
                                    // and does not clear it first.
                                    WorkActivity.playerService.addToQueue(toQueue);

                                    // Playback starts whenever getState() returns anything other
                                    // than playing.
                                    if(WorkActivity.playerService.getState() != Player.PlaybackState.playing)
                                        WorkActivity.playerService.play();
                                    break;
                                case 1:
                                    ArrayList<AudioFile> toPlay = new ArrayList<>();
                                    for (AudioFile audioFile : activity.songList)
                                    {
                                        if(audioFile.getAlbumId() == albums.get(position).getId())
                                            toPlay.add(audioFile);
                                    }
                                    // Play Album clears the queue first, so only this album's
                                    // songs are queued before play() may be called.
                                    WorkActivity.playerService.clearQueue();

                                    WorkActivity.playerService.addToQueue(toPlay);

                                    if(WorkActivity.playerService.getState() != Player.PlaybackState.playing)
                                        WorkActivity.playerService.play();
                                    break;
                                case 2:
                                    // Opens a new AppDatabase on the application context each time
                                    // this item is picked.
                                    AppDatabase database =
                                            new AppDatabase(AlbumsFragment.this.getActivity().getApplicationContext());
                                    // Declared final so the inner menu listener can read it. The
                                    // list is fetched once, when this submenu opens.
                                    final ArrayList<PlaylistInfo> playlists = database.getPlaylists();

                                    PopupMenu playlistMenu;
                                    playlistMenu = new PopupMenu(AlbumsFragment.this.getContext(), holder.moreButton);

                                    // Each playlist entry's id is its index, so item id i selects
                                    // playlists.get(i).
                                    for (int i = 0; i < playlists.size(); i++)
                                        playlistMenu.getMenu().add(Menu.NONE,i,Menu.NONE,playlists.get(i).getName());
                                    // The last entry, with id equal to the playlist count, creates a new playlist
                                    playlistMenu.getMenu().add(Menu.NONE,playlistMenu.getMenu().size(),Menu.NONE,"Create New Playlist");

                                    playlistMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                                    {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item)
                                        {
                                            // The item id is either an index into playlists or,
                                            // when it equals playlists.size(), the create entry.
                                            int index = item.getItemId();

                                            // With three playlists, ids 0 to 2 add the album to
                                            // those playlists. Id 3 opens CreatePlaylistDialog
                                            // with the album's songs.
                                            if(index == playlists.size())
                                            {
                                                ArrayList<AudioFile> newList = new ArrayList<>();
                                                for (AudioFile audioFile : activity.songList)
                                                {
                                                    if(audioFile.getAlbumId() == albums.get(position).getId())
                                                        newList.add(audioFile);
                                                }

                                                CreatePlaylistDialog createPlaylistDialog =
                                                        CreatePlaylistDialog.newInstance();

                                                createPlaylistDialog.setSongs(newList);
                                                createPlaylistDialog.show(activity.getSupportFragmentManager());
                                            }
                                            else
                                            {
                                                // A second AppDatabase instance, separate from the
                                                // one that listed the playlists.
                                                AppDatabase appDatabase =
                                                        new AppDatabase(AlbumsFragment.this.getActivity().getApplicationContext());
                                                for (AudioFile audioFile : activity.songList)
                                                {
                                                    // Matching songs are added one call at a time. The
                                                    // snackbar below is shown once afterwards, even if
                                                    // no song matched.
                                                    if(audioFile.getAlbumId() == albums.get(position).getId())
                                                        appDatabase.addToPlaylist
                                                                (playlists.get(index).getId(),audioFile.getId());
                                                }

                                                // The snackbar is anchored on the static
                                                // WorkActivity.viewPager and tinted with the
                                                // activity's theme colour.
                                                Snackbar snackbar = Snackbar.make(WorkActivity.viewPager,"Songs from "+
                                                        albums.get(position).getTitle() +
                                                        " added to "+playlists.get(index).getName(), Snackbar.LENGTH_SHORT);
                                                snackbar.getView().setBackgroundColor(activity.getThemeColor());
                                                snackbar.show();
                                            }
                                            // The playlist submenu returns false for both
                                            // branches, unlike the outer menu.
                                            return false;
                                        }
                                    });
                                    playlistMenu.show();
                                    break;
                                case 3:
                                    // Deleting goes through a confirmation dialog. Only its second
                                    // listener starts the delete, and the first is passed as null.
                                    final ConfirmDeleteDialog confirmDialog ;
                                    // The dialog receives the album Song itself and the ALBUMS
                                    // category.
                                    confirmDialog = ConfirmDeleteDialog.
                                            newInstance(album, WorkActivity.MediaCategory.ALBUMS);

                                    confirmDialog .setListeners(null, new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // The delete begins only when the confirming button is
                                            // clicked, not when the dialog opens.
                                            confirmDialog .startDelete();
                                        }
                                    });
                                    confirmDialog .show(activity.getSupportFragmentManager(),
                                            "ConfirmationDialog");
                                    break;
                            }
                            // Every outer menu item, including any id outside 0 to 3, is reported
                            // as handled.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
            // The art URI is the album art base URI with the album id appended, so id 42 becomes
            // albumArtUri/42.
            Uri artURI = ContentUris.withAppendedId(WorkActivity.albumArtUri, album.getId());

            // Glide.with(activity) ties the load to the activity's lifecycle. The filler drawable
            // appears when no art loads, dontAnimate skips the fade-in, and centerCrop fills the
            // card's image view.
            Glide.with(activity)
                    .loadFromMediaStore(artURI).error(R.drawable.ic_filler_4)
                    .dontAnimate().centerCrop().into(holder.artView);

            // Tapping anywhere on the card opens the album's bottom sheet.
            holder.rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MediaBottomSheet mediaBottomSheet = MediaBottomSheet.newInstance();

                    // Uses the album captured at bind time, with ListType.ALBUM so the sheet
                    // treats the Song as an album.
                    mediaBottomSheet.setSource(album, MediaBottomSheet.ListType.ALBUM);

                    mediaBottomSheet.show(activity.getSupportFragmentManager());
                }
            });
        }

        @Override
        public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated with the parent so the card's layout params apply, but attachToRoot is
            // false because RecyclerView adds the view itself.
            final View view = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.item_card, parent, false);

            return new AlbumHolder(view);
        }
    }
}
