package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.c_2;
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
import com.garterio.impulser1.model.Genre;

import java.util.ArrayList;

/**
 * Bottom sheet that lists saved playlists plus a trailing "Create new playlist..." entry. Picking
 * a playlist adds every song from newInstance to it.
 */
public class PlaylistPickerSheet extends c_2 {
    RecyclerView list;
    /**
     * Static, so every instance sees the list from the most recent newInstance call.
     */
    private static ArrayList<AudioFile> songs;
    Button backButton;

    public static PlaylistPickerSheet newInstance(ArrayList<AudioFile> songs){
        // Stored by reference, not copied, so changes the caller makes before a click affect what
        // gets added.
        PlaylistPickerSheet.songs=songs;
        return new PlaylistPickerSheet();
    }

    @Override
    public void a(Dialog dialog, int style) {
        super.a(dialog, style);
        View view = View.inflate(j(), R.layout.bottomsheet_general,null);
        list=view.findViewById(R.id.bsbpl_rv);
        backButton=view.findViewById(R.id.bsbpl_bt_back);
        backButton.setTypeface(WorkActivity.bodyTypeface);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaylistPickerSheet.this.a();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(j(),LinearLayoutManager.VERTICAL,false);

        list.setLayoutManager(layoutManager);
        ArrayList<Genre> playlists = new AppDatabase(j()).getPlaylists();
        // The id -1 entry is appended last. The click handler recognises it by position (size -
        // 1), not by id, so it must remain the final entry.
        playlists.add(new Genre(-1L,"Create new playlist..."));
        list.setAdapter(new PlaylistAdapter(playlists));

        // Must run before the parent lookup below. The view was inflated with no parent and gets
        // one only when placed in the dialog.
        dialog.setContentView(view);

        // The behavior comes from the parent's layout params. Without a BottomSheetBehavior,
        // neither sheetCallback nor STATE_EXPANDED is applied.
        CoordinatorLayout.a_2 layoutParams = ((CoordinatorLayout.d) ((View) view.getParent()).getLayoutParams()).b();
        if (layoutParams != null && layoutParams instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior)layoutParams).a(sheetCallback);
            ((BottomSheetBehavior)layoutParams).b(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    BottomSheetBehavior.a_2 sheetCallback = new BottomSheetBehavior.a_2() {
        @Override
        public void a(View bottomSheet, float slideOffset) { }

        // Reaching STATE_HIDDEN calls the same a() as the back button.
        @Override
        public void a(View bottomSheet, int newState) { if (newState == BottomSheetBehavior.STATE_HIDDEN) { PlaylistPickerSheet.this.a(); } }
    };

    class PlaylistAdapter extends RecyclerView.a_2 {
        ArrayList<Genre> playlists = new ArrayList<>();

        PlaylistAdapter(ArrayList<Genre> playlists){
            // Entries are copied, so later changes to the caller's list do not reach the adapter.
            this.playlists.addAll(playlists);
        }

        @Override
        public int a() {
            return playlists.size();
        }

        @Override
        public RecyclerView.w a(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void a(RecyclerView.w holder, int position) {
            bindHolder((PickerItemHolder) holder, position);
        }

        public PickerItemHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bottomsheet,parent,false);
            return new PickerItemHolder(v);
        }

        public void bindHolder(PickerItemHolder holder, int position) {
            // Captured at bind time and reused by the click listener below.
            final int adapterPosition = holder.e();
            holder.titleText.setText(playlists.get(adapterPosition).getName());
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WorkActivity activity = (WorkActivity) PlaylistPickerSheet.this.k();
                    // the last entry is "Create new playlist..."
                    if (adapterPosition != playlists.size() - 1) {
                        AppDatabase database = new AppDatabase(PlaylistPickerSheet.this.j());
                        // One addToPlaylist call per song. An empty song list adds nothing, yet
                        // the Snackbar still reports "0 song(s)".
                        for(AudioFile song:songs){
                            database.addToPlaylist(playlists.get(adapterPosition).getId(),song.getId());
                        }
                        Snackbar snackbar = Snackbar.a(WorkActivity.viewPager, songs.size()+" song(s) added to Favourites", Snackbar.LENGTH_SHORT);
                        snackbar.a().setBackgroundColor(activity.getThemeColor());
                        snackbar.b();
                        AudioFile track = WorkActivity.playerService.getTrack();
                        // The icon is switched on only if the current track is among the added
                        // songs; the loop stops at the first match.
                        for (AudioFile song:songs) {
                            if (song.getId() == track.getId()) {
                                activity.favButton.setImageResource(R.drawable.ic_i_fav_on);
                                break;
                            }
                        }
                    } else {
                        CreatePlaylistDialog dialog = CreatePlaylistDialog.newInstance();
                        dialog.setSongs(songs);
                        dialog.show(activity.e());
                    }
                    // Runs in both branches, after the create dialog has been shown.
                    PlaylistPickerSheet.this.a();
                }
            });
        }


        @Override
        public void c(RecyclerView.w viewHolder) {
            showMoreButton((PickerItemHolder) viewHolder);
        }

        public void showMoreButton(PickerItemHolder holder){
            super.c(holder);
            holder.rootView.setVisibility(View.VISIBLE);
        }
    }

    class PickerItemHolder extends RecyclerView.w {
        TextView titleText;
        View rootView;

        PickerItemHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // item_bottomsheet must contain bsb_item_text_tv.
            titleText=itemView.findViewById(R.id.bsb_item_text_tv);
            titleText.setTypeface(WorkActivity.bodyTypeface);
        }
    }
}
