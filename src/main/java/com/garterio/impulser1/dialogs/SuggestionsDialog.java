package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.content.ContentUris;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.TextView;

import com.garterio.imagecarousel.ImageCarousel;
import com.garterio.imagecarousel.ImageItem;
import com.garterio.imagecarousel.OnImageClickListener;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.model.Song;

import java.util.ArrayList;

/**
 * Bottom sheet that shows a carousel of suggestions of one kind, picked by the "TYPE" argument set
 * in newInstance.
 */
public class SuggestionsDialog extends android.support.design.widget.BottomSheetDialogFragment {

    TextView titleView;
    WorkActivity activity;
    SuggestionsDialog dialog;
    final String title = "Suggestions";
    BottomSheetBehavior behavior;

    ImageCarousel carousel;
    // 0 = albums, 1 = artists, 2 = songs
    int type = -1;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        final View view = View.inflate(getContext(), R.layout.bottomsheet_songs_suggestions, null);
        activity = (WorkActivity) getActivity();
        this.dialog = this;
        // Must be read before the title switch and before the load task starts, since both branch
        // on it. A value other than 0, 1 or 2 leaves the title unset and the carousel empty.
        type = getArguments().getInt("TYPE");

        titleView = view.findViewById(R.id.bsbsg_tv_title);
        carousel = view.findViewById(R.id.bsbsg_ic);
        view.findViewById(R.id.bsb_ssug_root).setBackgroundColor(activity.getThemeColor());

        titleView.setTypeface(WorkActivity.bodyTypeface);

        switch (type) {
            case 0:
                titleView.setText("Album Suggestions");
                break;
            case 1:
                titleView.setText("Artist Suggestions");
                break;
            case 2:
                titleView.setText("Songs Suggestions");
                break;
        }

        // The task reads type, activity, carousel and dialog, so it must start only after they are
        // assigned above.
        new LoadSuggestionsTask().execute();


        // The sheet's parent view, and so the layout params read next, exist only once the content
        // view is set, so this must come first.
        dialog.setContentView(view);
        CoordinatorLayout.Behavior parentBehavior = ((CoordinatorLayout.LayoutParams) ((View) view.getParent())
                .getLayoutParams()).getBehavior();
        // Peek height and initial state are applied only when the parent uses a
        // BottomSheetBehavior; otherwise the sheet keeps its defaults.
        if (parentBehavior != null && parentBehavior instanceof BottomSheetBehavior) {
            behavior = (BottomSheetBehavior) parentBehavior;
            behavior.setBottomSheetCallback(bottomSheetCallback);
            behavior.setPeekHeight((int) getResources().getDimension(R.dimen.suggestionsSongsPeekHeight));
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

    }

    /**
     * Reacts only to the hidden state; other state changes and sliding are ignored.
     */
    BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                SuggestionsDialog.this.dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Use this factory rather than the constructor so the type travels in the arguments bundle,
     * which setupDialog reads under "TYPE".
     */
    public static SuggestionsDialog newInstance(int type) {

        Bundle args = new Bundle();
        args.putInt("TYPE", type);
        SuggestionsDialog fragment = new SuggestionsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each call starts a separate task, and whichever finishes last sets the items shown.
     */
    void loadSuggestions() {
        new LoadSuggestionsTask().execute();
    }

    /**
     * Closes the suggestions; a sheet opened from them calls this when it starts playback.
     */
    void closeSheet() {
        dismiss();
    }


    /**
     * Builds the carousel items off the main thread, then posts them to the UI thread, because the
     * views may only be changed there.
     */
    class LoadSuggestionsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            switch (type) {
                case 0: {
                    // The click handler maps a carousel position back with songs.get(position), so
                    // items must stay one per entry and in the same order.
                    final ArrayList<Song> songs = activity.getRecommendedSongs(25);
                    final ArrayList<ImageItem> items = new ArrayList<>();
                    for (Song s : songs) {
                        items.add(new ImageItem(ContentUris.withAppendedId(WorkActivity.albumArtUri, s.getId()), s.getTitle()));
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Items and listener are set in the same UI step so the listener
                            // always indexes the list this task built.
                            carousel.setItems(items);
                            carousel.setOnImageClickListener(new OnImageClickListener() {
                                @Override
                                public void onImageClick(ImageItem item, int position) {
                                    MediaBottomSheet sheet = MediaBottomSheet.newInstance();
                                    sheet.setSource(songs.get(position), MediaBottomSheet.ListType.ALBUM);
                                    sheet.setCallback(dialog);
                                    sheet.show(activity.getSupportFragmentManager());
                                }
                            });
                        }
                    });
                    break;
                }

                case 1: {
                    final ArrayList<Song> songs = activity.getRecommendedAlbums(25);
                    final ArrayList<ImageItem> items = new ArrayList<>();
                    for (Song s : songs) {
                        // Artist items use a fixed placeholder image instead of artwork.
                        items.add(new ImageItem(R.drawable.ic_filler_4, s.getArtist()));
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            carousel.setItems(items);
                            carousel.setOnImageClickListener(new OnImageClickListener() {
                                @Override
                                public void onImageClick(ImageItem item, int position) {
                                    MediaBottomSheet sheet = MediaBottomSheet.newInstance();
                                    sheet.setSource(songs.get(position), MediaBottomSheet.ListType.ARTIST);
                                    sheet.setCallback(dialog);
                                    sheet.show(activity.getSupportFragmentManager());
                                }
                            });
                        }
                    });
                    break;
                }

                case 2: {
                    final ArrayList<AudioFile> songs = activity.getRecommendedTracks(25);
                    final ArrayList<ImageItem> items = new ArrayList<>();

                    for (AudioFile s : songs) {
                        items.add(new ImageItem(ContentUris.withAppendedId(WorkActivity.albumArtUri, s.getYear()), s.getTitle()));
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            carousel.setItems(items);
                            carousel.setOnImageClickListener(new OnImageClickListener() {
                                @Override
                                public void onImageClick(ImageItem item, int position) {
                                    // The old queue is cleared before the new list is set.
                                    // Playback then starts at the clicked index, which matches the
                                    // list because items were built in the same order.
                                    dialog.dismiss();
                                    WorkActivity.playerService.clearQueue();
                                    WorkActivity.playerService.addToQueue(songs);
                                    WorkActivity.playerService.playAt(position);
                                }
                            });
                        }
                    });
                    break;
                }
            }


            return null;
        }
    }
}
