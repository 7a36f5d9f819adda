/*
 * Asks for a playlist name, then creates a playlist in AppDatabase and adds every song handed over
 * through setSongs to it. A blank or space-only name keeps the dialog open and shows a Snackbar.
 * After creation the Playlists page's list is refilled from the database, the dialog closes and a
 * Snackbar reports the count. setSongs has to be called before Create is pressed, because the loop
 * reads the list.
 */
package com.garterio.impulser1.dialogs;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.model.AudioFile;

import java.util.ArrayList;

public class CreatePlaylistDialog extends android.support.v4.app.DialogFragment {

    AppCompatEditText nameInput;
    AppCompatButton cancelButton, createButton;
    TextView titleText;
    ArrayList<AudioFile> songs;
    WorkActivity activity;

    public static CreatePlaylistDialog newInstance(){

        Bundle arguments = new Bundle();

        CreatePlaylistDialog frag = new CreatePlaylistDialog();
        frag.setArguments(arguments);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return inflater.inflate(R.layout.dialog_create_playlist, container);
    }

    /**
     * Shows the dialog under the fixed tag "CreatePlaylist".
     */
    public void show(android.support.v4.app.FragmentManager fmgr){
        show(fmgr,"CreatePlaylist");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameInput = view.findViewById(R.id.cp_et);
        titleText = view.findViewById(R.id.cp_tv_title);
        cancelButton = view.findViewById(R.id.cp_bt_cancel);
        createButton = view.findViewById(R.id.cp_bt_create);

        nameInput.setTypeface(WorkActivity.bodyTypeface);

        createButton.setTypeface(WorkActivity.bodyTypeface);

        cancelButton.setTypeface(WorkActivity.bodyTypeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Names are trimmed, so "  " counts as empty; "  Mix " is saved as "Mix".
                if (nameInput.getText().toString().trim().length() == 0) {
                    Snackbar sb = Snackbar.make(WorkActivity.viewPager, "Enter new playlist name", Snackbar.LENGTH_SHORT);
                    sb.getView().setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
                    sb.show();
                } else {

                    AppDatabase db = new AppDatabase(getContext());
                    db.createPlaylist(nameInput.getText().toString().trim());

                    // The newly created playlist is the last one in the database
                    for (AudioFile song : songs){

                        // The id is looked up again for every song, from the last entry of
                        // getPlaylists(); with four playlists after creation, index 3 is used.
                        db.addToPlaylist(db.getPlaylists().get(db.getPlaylists().size() - 1).getId(), song.getId());
                    }

                    // The Playlists page's adapter is refilled whenever the page has been built:
                    // the pager keeps every page, so one off screen would show the old list on
                    // return.
                    if (((PlaylistsFragment)WorkActivity.pagerAdapter.getFragmentByTitle("Playlists")).list != null) {
                        PlaylistsFragment.PlaylistsAdapter adapter = (PlaylistsFragment.PlaylistsAdapter) ((PlaylistsFragment)WorkActivity.pagerAdapter.getFragmentByTitle("Playlists")).list.getAdapter();
                        adapter.playlists.clear();
                        adapter.playlists.addAll(db.getPlaylists());
                        adapter.notifyDataSetChanged();
                    }

                    dismiss();
                    // Built on the pager rather than on the dialog, so the message stays visible
                    // after dismiss(); three songs and the name "Mix" give "3 song(s) added to
                    // Mix".
                    Snackbar sb = Snackbar.make(WorkActivity.viewPager, songs.size() + " song(s) added to " + nameInput.getText().toString().trim(), Snackbar.LENGTH_SHORT);
                    sb.getView().setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
                    sb.show();

                }

            }
        });
    }

    /**
     * The list is stored as given and is read only when Create is pressed.
     */
    public void setSongs(ArrayList<AudioFile> songs){
        this.songs = songs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (WorkActivity) getActivity();
    }
}
