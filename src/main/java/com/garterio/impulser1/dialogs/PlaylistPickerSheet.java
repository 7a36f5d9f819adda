/*
 * Shows a bottom sheet that lists the saved playlists, plus a final "Create new playlist..." row,
 * for a set of songs given to newInstance. Tapping a playlist row writes every song into that
 * playlist in the database, shows a snackbar with the count, and may switch on the activity's
 * favourite icon. Tapping the final row passes the same songs to CreatePlaylistDialog. setupDialog
 * builds the view and adapter and then opens the sheet fully expanded. sheetCallback and the back
 * button both end in dismiss().
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.model.PlaylistInfo;

import java.util.ArrayList;

public class PlaylistPickerSheet extends BottomSheetDialogFragment {
    RecyclerView list;
    /**
     * This field is static, so every instance reads the list from the most recent newInstance
     * call.
     */
    private static ArrayList<AudioFile> songs;
    Button backButton;

    public static PlaylistPickerSheet newInstance(ArrayList<AudioFile> songs){
        // The songs are stored before the sheet is created, because setupDialog and the click
        // handlers read this field rather than any per-instance state.
        PlaylistPickerSheet.songs=songs;
        return new PlaylistPickerSheet();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.bottomsheet_general,null);
        list=view.findViewById(R.id.bsbpl_rv);
        backButton=view.findViewById(R.id.bsbpl_bt_back);
        backButton.setTypeface(WorkActivity.bodyTypeface);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaylistPickerSheet.this.dismiss();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);

        list.setLayoutManager(layoutManager);
        // The list is read from the database each time the sheet's dialog is set up.
        ArrayList<PlaylistInfo> playlists = new AppDatabase(getContext()).getPlaylists();
        // The added entry has id -1 and is always appended last. bindHolder recognises it only by
        // that last position, not by its id.
        playlists.add(new PlaylistInfo(-1L,"Create new playlist..."));
        list.setAdapter(new PlaylistAdapter(playlists));

        dialog.setContentView(view);

        // The view's parent exists only after setContentView. It is the sheet container whose
        // CoordinatorLayout params carry the BottomSheetBehavior.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams()).getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior)behavior).setBottomSheetCallback(sheetCallback);
            ((BottomSheetBehavior)behavior).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * This is a field initializer, so the callback already exists when setupDialog attaches it.
     */
    BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View bottomSheet, float slideOffset) { }

        // Reaching STATE_HIDDEN calls the same dismiss() as the back button.
        @Override
        public void onStateChanged(View bottomSheet, int newState) { if (newState == BottomSheetBehavior.STATE_HIDDEN) { PlaylistPickerSheet.this.dismiss(); } }
    };

    class PlaylistAdapter extends RecyclerView.Adapter {
        ArrayList<PlaylistInfo> playlists = new ArrayList<>();

        /**
         * The adapter copies the entries into its own list, so later changes to the caller's list
         * do not reach the rows.
         */
        PlaylistAdapter(ArrayList<PlaylistInfo> playlists){
            this.playlists.addAll(playlists);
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
            bindHolder((PickerItemHolder) holder, position);
        }

        public PickerItemHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bottomsheet,parent,false);
            return new PickerItemHolder(v);
        }

        public void bindHolder(PickerItemHolder holder, int position) {
            // The position is read once, at bind time, and the click listener below uses that
            // captured value.
            final int adapterPosition = holder.getAdapterPosition();
            holder.titleText.setText(playlists.get(adapterPosition).getName());
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WorkActivity activity = (WorkActivity) PlaylistPickerSheet.this.getActivity();
                    // the last entry is "Create new playlist..."
                    if (adapterPosition != playlists.size() - 1) {
                        AppDatabase database = new AppDatabase(PlaylistPickerSheet.this.getContext());
                        // Each song in the list leads to one addToPlaylist call, including any
                        // duplicates the list contains.
                        for(AudioFile song:songs){
                            database.addToPlaylist(playlists.get(adapterPosition).getId(),song.getId());
                        }
                        // For example, three songs added to a playlist named "Road" produce the
                        // text "3 song(s) added to Road".
                        Snackbar snackbar = Snackbar.make(WorkActivity.viewPager, songs.size()+" song(s) added to "+playlists.get(adapterPosition).getName(), Snackbar.LENGTH_SHORT);
                        snackbar.getView().setBackgroundColor(activity.getThemeColor());
                        snackbar.show();
                        AudioFile track = WorkActivity.playerService.getTrack();
                        // The icon is switched on only if the playlist is Favourites (id 0) and
                        // the current track is among the added songs; the loop stops at the first
                        // match.
                        for (AudioFile song:songs) {
                            if (playlists.get(adapterPosition).getId() == 0 && song.getId() == track.getId()) {
                                activity.favButton.setImageResource(R.drawable.ic_i_fav_on);
                                break;
                            }
                        }
                    } else {
                        // The new-playlist dialog receives the same static song list, so it can
                        // add those songs once it creates the playlist.
                        CreatePlaylistDialog dialog = CreatePlaylistDialog.newInstance();
                        dialog.setSongs(songs);
                        dialog.show(activity.getSupportFragmentManager());
                    }
                    // The sheet closes after either branch, whether songs were added or the create
                    // dialog was opened.
                    PlaylistPickerSheet.this.dismiss();
                }
            });
        }


        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
            // A row is made visible each time it is attached to the window, whether the holder is
            // new or recycled.
            showRow((PickerItemHolder) viewHolder);
        }

        public void showRow(PickerItemHolder holder){
            super.onViewAttachedToWindow(holder);
            holder.rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each row holds its root view, for the click listener and visibility, and one title text in
     * the shared body typeface.
     */
    class PickerItemHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        View rootView;

        PickerItemHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleText=itemView.findViewById(R.id.bsb_item_text_tv);
            titleText.setTypeface(WorkActivity.bodyTypeface);
        }
    }
}
