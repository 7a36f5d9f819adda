/*
 * Rebuilds the result list from the host activity's songList on every edit of the query field.
 * afterTextChanged clears results, refills it through search and notifies the adapter, which reads
 * results directly. results is the single list shared by the watcher, the adapter and the row
 * taps, and only the watcher changes it, on the UI thread. The info line stays blank for a blank
 * query and otherwise shows the match count. When the dialog is shown, its window is stretched to
 * fill the screen.
 */
package com.garterio.impulser1.dialogs;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.model.AudioFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches the library (WorkActivity.songList) while the query is typed: a song matches when its
 * title, artist or album contains the query, ignoring case. Tapping a match plays it.
 */
public class SearchDialog extends DialogFragment {

    WorkActivity activity;
    EditText queryInput;
    TextView infoText;
    /**
     * Final, so the adapter and the click listeners always refer to the same list object while its
     * contents change in place.
     */
    final ArrayList<AudioFile> results = new ArrayList<>();
    RecyclerView.Adapter adapter;

    public static SearchDialog newInstance() {
        SearchDialog fragment = new SearchDialog();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void showDialog(FragmentManager manager) {
        show(manager, "SearchDialog");
    }

    /** The songs whose title, artist or album contains query (ignoring case); none for a blank query. */
    static ArrayList<AudioFile> search(List<AudioFile> songs, String query) {
        ArrayList<AudioFile> found = new ArrayList<>();
        // Both the query and the fields (in contains) are lowercased with Locale.ROOT, so matching
        // does not depend on the device language. Outer spaces are trimmed, so " beat " matches
        // the title "Beat It".
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty())
            return found;
        // Each song is added at most once and in songList order, even when more than one of its
        // fields matches.
        for (AudioFile song : songs)
            if (contains(song.getTitle(), q) || contains(song.getArtist(), q) || contains(song.getAlbum(), q))
                found.add(song);
        return found;
    }

    private static boolean contains(String field, String q) {
        // A null field never matches, so a song with a missing tag can still be found through its
        // other fields.
        return field != null && field.toLowerCase(Locale.ROOT).contains(q);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast here because afterTextChanged and the art loads in the rows both need the activity.
        activity = (WorkActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The title feature is requested before inflation, since a window feature must be set
        // before content is added.
        return inflater.inflate(R.layout.dialog_search, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        queryInput = view.findViewById(R.id.sd_et);
        infoText = view.findViewById(R.id.sd_tv_info);
        TextView backButton = view.findViewById(R.id.sd_bt_back);
        ((TextView) view.findViewById(R.id.sd_tv_title)).setTypeface(WorkActivity.bodyTypeface);
        queryInput.setTypeface(WorkActivity.bodyTypeface);
        infoText.setTypeface(WorkActivity.bodyTypeface);
        backButton.setTypeface(WorkActivity.bodyTypeface);

        RecyclerView list = view.findViewById(R.id.sd_rv);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ResultAdapter();
        list.setAdapter(adapter);

        queryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                results.clear();
                // The search runs on the UI thread over the whole library on every keystroke.
                results.addAll(search(activity.songList, s.toString()));
                adapter.notifyDataSetChanged();
                // Blank for a blank query, which search leaves with no results; otherwise "No
                // songs found." or a count such as "Songs : 3".
                infoText.setText(s.toString().trim().isEmpty() ? ""
                        : results.isEmpty() ? "No songs found." : "Songs : " + results.size());
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The full-screen size is applied when the dialog is shown, once its window is laid out.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });
    }

    /** A row of item_song without its menu button; TopPlayingNetworkSheet's rows too. */
    static class ResultHolder extends RecyclerView.ViewHolder {
        TextView titleText, subtitleText;
        ImageView artImage;

        ResultHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.aral_tv_title);
            subtitleText = itemView.findViewById(R.id.aral_tv_stitle);
            artImage = itemView.findViewById(R.id.aral_iv);
            // Hiding the menu button leaves a tap on the row as its only action.
            itemView.findViewById(R.id.aral_bt_more).setVisibility(View.GONE);
            titleText.setTypeface(WorkActivity.bodyTypeface);
            subtitleText.setTypeface(WorkActivity.bodyTypeface);
        }
    }

    class ResultAdapter extends RecyclerView.Adapter<ResultHolder> {
        @Override
        public int getItemCount() {
            return results.size();
        }

        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
        }

        @Override
        public void onBindViewHolder(final ResultHolder holder, int position) {
            AudioFile song = results.get(position);
            holder.titleText.setText(song.getTitle());
            // The subtitle puts the album first, then the artist, joined by " - ".
            holder.subtitleText.setText(song.getAlbum() + " - " + song.getArtist());
            // Art is looked up in the media store by the song's album id. The filler drawable is
            // shown when that load fails, and dontAnimate turns off the fade-in.
            Glide.with(activity).loadFromMediaStore(ContentUris.withAppendedId(WorkActivity.albumArtUri, song.getAlbumId()))
                    .error(R.drawable.ic_filler_4).dontAnimate().centerCrop().into(holder.artImage);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // plays the tapped song alone, as a song row's "Play Song" does
                    WorkActivity.playerService.clearQueue();
                    // The song is looked up again by the holder's position at tap time, not by the
                    // position used for binding, because results may have been refilled since
                    // then.
                    WorkActivity.playerService.addTrack(results.get(holder.getAdapterPosition()));
                    WorkActivity.playerService.playAt(0);
                    // The dialog closes after playback has started.
                    dismiss();
                }
            });
        }
    }
}
