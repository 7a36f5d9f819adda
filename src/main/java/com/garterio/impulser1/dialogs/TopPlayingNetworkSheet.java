/*
 * Shows a bottom sheet listing the chart's top tracks, fetched and parsed off the main thread.
 * setupDialog builds the list and its adapter, opens the sheet fully expanded, and starts
 * TopTracksTask. The task downloads the XML reply, and parse turns each track element into a
 * TopTrack. On the main thread, onPostExecute appends the results to the shared tracks list, which
 * TrackAdapter reads, and updates the info line with either the count or a failure message.
 * Dragging the sheet down dismisses it instead of leaving it collapsed.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.api.ApiUrls;
import com.garterio.impulser1.api.HttpHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * The most played tracks on Last.fm (chart.getTopTracks at the settings' Last.fm address): title,
 * artist, play count and art, most played first. AppsDialog opens it only with a network.
 */
public class TopPlayingNetworkSheet extends BottomSheetDialogFragment {

    /**
     * Filled only by parse; artUrl stays null when a track has no image element.
     */
    static class TopTrack {
        String title, artist, artUrl;
        long playcount;
    }

    TextView infoText;
    /**
     * Written only by onPostExecute and read by TrackAdapter, both on the main thread.
     */
    final ArrayList<TopTrack> tracks = new ArrayList<>();
    /**
     * Kept as a field so onPostExecute can notify it once the tracks arrive.
     */
    RecyclerView.Adapter adapter;

    public static TopPlayingNetworkSheet newInstance() {
        TopPlayingNetworkSheet fragment = new TopPlayingNetworkSheet();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void showSheet(FragmentManager manager) {
        show(manager, "TopPlayingNetworkSheet");
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bottomsheet_top_tracks, null);
        infoText = view.findViewById(R.id.tt_tv_info);
        ((TextView) view.findViewById(R.id.tt_tv_title)).setTypeface(WorkActivity.bodyTypeface);
        infoText.setTypeface(WorkActivity.bodyTypeface);
        RecyclerView list = view.findViewById(R.id.tt_rv);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TrackAdapter();
        list.setAdapter(adapter);

        dialog.setContentView(view);
        // The parent only exists after setContentView above, so these two calls must stay in this
        // order.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
        // With a peek height of 0, a collapsed sheet has no visible height, so the callback below
        // closes the dialog instead.
        behavior.setPeekHeight(0);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN)
                    dismiss();
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // load runs before topTracksUrl so the address is read after the settings are loaded.
        ApiUrls.load(getContext());
        new TopTracksTask().execute(ApiUrls.topTracksUrl());
    }

    /** The tracks of a chart.getTopTracks reply, in its order; the art is the largest image given. */
    static ArrayList<TopTrack> parse(Document reply) {
        ArrayList<TopTrack> found = new ArrayList<>();
        // getElementsByTagName matches descendants at any depth, in document order.
        NodeList trackNodes = reply.getElementsByTagName("track");
        for (int i = 0; i < trackNodes.getLength(); i++) {
            Element node = (Element) trackNodes.item(i);
            TopTrack track = new TopTrack();
            // item(0) is the first name among all descendants, which is the track's own only when
            // it comes before the name nested in artist. A missing element gives null and throws,
            // and so does a non-numeric playcount below; doInBackground catches either, so one bad
            // track fails the whole list.
            track.title = node.getElementsByTagName("name").item(0).getTextContent();
            track.artist = ((Element) node.getElementsByTagName("artist").item(0))
                    .getElementsByTagName("name").item(0).getTextContent();
            // trim lets padded text such as " 1234 " parse as 1234.
            track.playcount = Long.parseLong(node.getElementsByTagName("playcount").item(0).getTextContent().trim());
            NodeList images = node.getElementsByTagName("image");
            // The last image in document order is used; with four images this is item(3).
            if (images.getLength() > 0)
                track.artUrl = images.item(images.getLength() - 1).getTextContent();
            found.add(track);
        }
        return found;
    }

    class TopTracksTask extends AsyncTask<String, Void, ArrayList<TopTrack>> {
        @Override
        protected ArrayList<TopTrack> doInBackground(String... urls) {
            try {
                HttpHandler handler = new HttpHandler();
                // Only the first URL is used; a null return tells onPostExecute that the fetch or
                // parse failed.
                return parse(handler.toDocument(handler.fetch(urls[0])));
            } catch (Exception e) {
                // no answer, or not a chart
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<TopTrack> result) {
            // On failure the list stays empty and only the message changes.
            if (result == null) {
                infoText.setText("Unable to fetch the top tracks.");
                return;
            }
            // Runs on the main thread, so the list the adapter reads changes on the same thread
            // that draws it.
            tracks.addAll(result);
            adapter.notifyDataSetChanged();
            infoText.setText("Tracks : " + tracks.size());
        }
    }

    /**
     * Reuses SearchDialog's holder with the item_song layout, setting its title, subtitle and art
     * views.
     */
    class TrackAdapter extends RecyclerView.Adapter<SearchDialog.ResultHolder> {
        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public SearchDialog.ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SearchDialog.ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
        }

        @Override
        public void onBindViewHolder(SearchDialog.ResultHolder holder, int position) {
            TopTrack track = tracks.get(position);
            // The rank comes from the position, so position 0 shows as "1. " followed by the
            // title.
            holder.titleText.setText((position + 1) + ". " + track.title);
            holder.subtitleText.setText(track.artist + " - " + track.playcount + " plays");
            // Loads are tied to the activity; a failed load shows ic_filler_4.
            Glide.with(getActivity()).load(track.artUrl).error(R.drawable.ic_filler_4).dontAnimate().centerCrop()
                    .into(holder.artImage);
        }
    }
}
