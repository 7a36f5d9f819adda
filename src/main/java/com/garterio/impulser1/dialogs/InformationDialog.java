/*
 * Shows the song given to setSong as one text block built by describe, with a single OK button
 * that dismisses the dialog. setSong must be called before the view is created, because
 * onCreateView formats the song right away and keeps only the resulting text. onStart then widens
 * the window to the full screen width.
 */
package com.garterio.impulser1.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.model.AudioFile;

import java.util.Locale;

/**
 * A song's properties, opened from a song's menu ("Properties"): title, album, artist, genre,
 * composer, duration, track number and the file's path.
 */
public class InformationDialog extends DialogFragment {

    AudioFile song;

    public static InformationDialog newInstance() {
        return new InformationDialog();
    }

    public void setSong(AudioFile song) {
        this.song = song;
    }

    public void show(FragmentManager manager) {
        show(manager, "InformationDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is switched off before the layout is inflated, because a window feature
        // has to be requested before any content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.dialog_information, container);
        TextView title = root.findViewById(R.id.info_tv_title);
        TextView content = root.findViewById(R.id.info_tv_content);
        title.setTypeface(WorkActivity.bodyTypeface);
        content.setTypeface(WorkActivity.bodyTypeface);
        content.setText(describe(song));
        root.findViewById(R.id.info_bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, once the dialog window exists, so the dialog spans the screen width and
        // its height fits the text.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** One line per property; the duration (getDuration, ms) as m:ss, the track is getTrack. */
    static String describe(AudioFile song) {
        // Integer division drops the leftover milliseconds: 185999 ms gives 185 s, printed as
        // 3:05. Minutes are not wrapped into hours, so 3725000 ms prints as 62:05. Locale.US keeps
        // the digits ASCII.
        long seconds = song.getDuration() / 1000;
        return "Title : " + song.getTitle()
                + "\nAlbum : " + song.getAlbum()
                + "\nArtist : " + song.getArtist()
                + "\nGenre : " + song.getGenre()
                + "\nComposer : " + song.getComposer()
                + "\nDuration : " + String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
                + "\nTrack : " + song.getTrack()
                + "\nPath : " + song.getFile().getAbsolutePath();
    }
}
