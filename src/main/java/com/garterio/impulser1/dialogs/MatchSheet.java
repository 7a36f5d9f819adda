package com.garterio.impulser1.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.api.ApiUrls;
import com.garterio.impulser1.api.HttpHandler;
import com.garterio.impulser1.api.MediaQuery;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.model.Song2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A {@link BottomSheetDialogFragment} that generates a list of matches for
 * a given input param from multiple query types.
 */

public class MatchSheet extends BottomSheetDialogFragment {
    //Bottom-Sheet Instances
    BottomSheetBehavior behavior;
    MatchSheet sheetInstance;
    TagEditorSheet listener;

    //Sheet Views
    TextView infoText;
    ViewFlipper viewFlipper;
    AppCompatButton tracksButton, artistButton, backButton;
    RecyclerView recyclerView;
    ProgressBar progressBar;

    static MatchSheet newInstance() {
        return new MatchSheet();
    }

    AudioFile selectedTrack;
    ArrayList<String> queryValues = new ArrayList<>();

    //Display Parameters
    int searchType = 0;//0 for Search Value Based, 1 for Current Track Based
    int mode;
    boolean[] tabLoaded = new boolean[2];

    ArrayList<Song2> trackResults, artistResults;

    //Setters
    void setSearchType(int value) {
        this.searchType = value;
    }

    void setSelectedTrack(AudioFile trackIn) {
        this.selectedTrack = trackIn;
    }

    void setListener(TagEditorSheet listener) {
        this.listener = listener;
    }

    void setQueryValues(ArrayList<String> valuesIn) {
        queryValues.clear();
        queryValues.addAll(valuesIn);
    }

    //Starts the fetch of a track picked in the AlbumSearchDialog
    void startTrackFetch(MediaQuery query, ArrayList<Boolean> flags) {
        new TrackFetchTask(query, flags).execute();
    }


    /**
     * Inflates the sheet layout.
     * <p>
     * Populate the UI with data.
     * <p>
     * Set button click listeners.
     *
     * @param dialog Dialog hosting the sheet.
     * @param style  Style of the dialog.
     */

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        sheetInstance = this;
        ApiUrls.load(getContext());

        //Loading content dialog
        @SuppressLint("InflateParams")
        View contentView = View.inflate(getContext(), R.layout.bottomsheet_general_load, null);

        //Setup tab view items
        infoText = contentView.findViewById(R.id.bsbpl_tv_info);
        TextView loadingText = contentView.findViewById(R.id.bsbpl_tv_loading);
        TextView titleText = contentView.findViewById(R.id.bsbpl_tv_title);
        loadingText.setTypeface(WorkActivity.bodyTypeface);
        titleText.setTypeface(WorkActivity.bodyTypeface);
        infoText.setTypeface(WorkActivity.bodyTypeface);
        progressBar = contentView.findViewById(R.id.bsbpl_pd);
        viewFlipper = contentView.findViewById(R.id.bsbpl_vf);
        recyclerView = contentView.findViewById(R.id.bsbpl_rv);
        backButton = contentView.findViewById(R.id.bsbpl_bt_back);
        tracksButton = contentView.findViewById(R.id.bsbpl_sel_bt_tracks);
        artistButton = contentView.findViewById(R.id.bsbpl_sel_bt_artist);
        backButton.setTypeface(WorkActivity.bodyTypeface);
        artistButton.setTypeface(WorkActivity.bodyTypeface);
        tracksButton.setTypeface(WorkActivity.bodyTypeface);

        //Adds button listeners
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        tracksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
            }
        });
        artistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });


        recyclerView.setLayoutManager(new LinearLayoutManager(backButton.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new ResultAdapter(new ArrayList<Song2>()));
        dialog.setContentView(contentView);

        tabLoaded[0] = false;
        tabLoaded[1] = false;
        selectTab(0);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            this.behavior = ((BottomSheetBehavior) behavior);
            this.behavior.setBottomSheetCallback(bottomSheetCallback);
            this.behavior.setPeekHeight((int) getResources().getDimension(R.dimen.suggestionsPeekHeight));
            this.behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }


    BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                MatchSheet.this.dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };


    void selectTab(int option) {
        mode = option;
        switch (mode) {
            case 0: {
                artistButton.setTextColor(getResources().getColor(R.color.secondaryText));
                tracksButton.setTextColor(getResources().getColor(R.color.text1));

                artistButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                tracksButton.setBackgroundColor(getResources().getColor(R.color.av_0));

                if (!tabLoaded[0]) {
                    tabLoaded[0] = true;
                    infoText.setText("Based on Track's title");
                    viewFlipper.setDisplayedChild(0);
                    new TrackSearchTask().execute();
                } else {
                    infoText.setText("Based on Track's title");
                    recyclerView.setAdapter(new ResultAdapter(trackResults));
                    viewFlipper.setDisplayedChild(1);
                }
            }
            break;
            case 1: {
                tracksButton.setTextColor(getResources().getColor(R.color.secondaryText));
                artistButton.setTextColor(getResources().getColor(R.color.text1));

                artistButton.setBackgroundColor(getResources().getColor(R.color.av_0));
                tracksButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                if (!tabLoaded[1]) {
                    tabLoaded[1] = true;
                    infoText.setText("Based on Track's artist");
                    viewFlipper.setDisplayedChild(0);
                    new ArtistAlbumsTask().execute();
                } else {
                    infoText.setText("Based on Track's artist");
                    recyclerView.setAdapter(new ResultAdapter(artistResults));
                    viewFlipper.setDisplayedChild(1);
                }
            }
            break;
        }
    }

    /**
     * A {@link RecyclerView.ViewHolder} for the
     * {@link ResultAdapter}.
     * <p>
     * <p>
     * Contains an ImageView for the art,
     * a TextView for the title,
     * a TextView for the subtitle
     * and an ImageButton for the options menu, kept invisible.
     */
    class ResultHolder extends RecyclerView.ViewHolder {
        View rowView;
        TextView titleText, subtitleText;
        ImageView coverImage;
        ImageButton moreButton;

        ResultHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.aral_tv_title);
            subtitleText = itemView.findViewById(R.id.aral_tv_stitle);
            coverImage = itemView.findViewById(R.id.aral_iv);
            titleText.setTypeface(WorkActivity.bodyTypeface);
            subtitleText.setTypeface(WorkActivity.bodyTypeface);

            moreButton = itemView.findViewById(R.id.aral_bt_more);
            moreButton.setVisibility(View.INVISIBLE);
            this.rowView = itemView;

        }
    }

    class ResultAdapter extends RecyclerView.Adapter {
        private ArrayList<Song2> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder currHolder, int position) {
            bindItem((ResultHolder) currHolder, position);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder currHolder) {
            onItemAttached((ResultHolder) currHolder);
        }

        public void onItemAttached(final ResultHolder currHolder) {
            super.onViewAttachedToWindow(currHolder);
            currHolder.rowView.setVisibility(View.VISIBLE);
        }

        ResultAdapter(ArrayList<Song2> results) {
            if(results!=null)
                items = results;

            // An empty list shows a single "no results" row
            if (items.size() == 0) {
                items.add(new Song2(null, null, null));
            }
        }

        public void bindItem(final ResultHolder currHolder, int pos) {

            int adapterPos = currHolder.getAdapterPosition();
            final Song2 result = items.get(adapterPos);

            if (getItemCount() == 1 && result.getAlbum() == null && result.getArtist() == null && result.getArtUrl() == null) {
                currHolder.titleText.setText("Search yielded no results.");
                currHolder.subtitleText.setText("Try changing the In-Edit values and try again.");
                Glide.with(MatchSheet.this.getActivity()).load(result.getArtUrl()).error(R.drawable.ic_filler_4).dontAnimate().centerCrop().into(currHolder.coverImage);
            } else {

                switch (mode) {
                    case 0: {
                        currHolder.titleText.setText(result.getTitle());
                        currHolder.subtitleText.setText(result.getAlbum() + " - " + result.getArtist());
                    }
                    break;
                    case 1: {
                        currHolder.titleText.setText(result.getAlbum());
                        currHolder.subtitleText.setText(result.getArtist());
                    }
                    break;
                }

                Glide.with(MatchSheet.this.getActivity()).load(result.getArtUrl()).error(R.drawable.ic_filler_4).dontAnimate().centerCrop().into(currHolder.coverImage);
                currHolder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (mode) {
                            case 0: {
                                new com.g.a.ChoiceDialog(tracksButton.getContext()).setTitle(result.getTitle())
                                        .setMessage((CharSequence) "Select attributes to copy.")
                                        .setColor(MatchSheet.this.getResources().getColor(R.color.colorPrimaryDark))
                                        .setIcon(R.drawable.ic_library_music_white_24dp)
                                        .setItems(new String[]{"Title", "Album", "Artist", "Genre", "Album-Art"}, new com.g.a.ChoiceDialog.OnChoiceListener<String>() {
                                            @Override
                                            public void onChoice(List<Integer> which, List<String> text) {
                                                ArrayList<Boolean> flags = new ArrayList<>();
                                                for (int index = 0; index < 5; index++) {
                                                    flags.add(false);
                                                }
                                                for (int pos : which) {
                                                    flags.set(pos, true);
                                                }
                                                sheetInstance.dismiss();
                                                new TrackFetchTask(new MediaQuery(result.getArtist(), result.getTitle(), -1, -1), flags).execute();
                                            }
                                        }).setButtonText("Confirm").show();
                            }
                            break;
                            case 1: {
                                new AlbumSearchTask(new MediaQuery(result.getArtist(), result.getAlbum(), result.getArtUrl())).execute();
                            }
                        }

                    }
                });
            }
        }


        @NonNull
        public ResultHolder createHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
            return new ResultHolder(item);
        }
    }


    /**
     * Downloads the album art and saves it to the disk,
     * unless a saved copy already exists. A failed download
     * leaves no file behind.
     *
     * @param albumArtURL art url of album art image.
     * @param albumIn     info of the album, used for the file name.
     * @return the disk file, or null if the download failed.
     */
    File saveAlbumArt(String albumArtURL, MediaQuery albumIn) {
        File baseDir = new File(Environment.getExternalStorageDirectory(), "Impulse");
        File artDir = new File(baseDir, "images");
        if (!artDir.exists())
            artDir.mkdirs();
        File artFile = new File(artDir, "#ALBUM#" + albumIn.getTitle() + "#ARTIST#" + albumIn.getArtist() + ".png");
        if (!artFile.exists()) {
            try {
                okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient();
                okhttp3.Request request = new okhttp3.Request.Builder().url(albumArtURL).build();
                try (okhttp3.Response fileResponse = httpClient.newCall(request).execute();
                     InputStream inputStream = new BufferedInputStream(fileResponse.body().byteStream(), 1024);
                     OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(artFile), 1024)) {
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = inputStream.read(data)) > 0) {
                        outputStream.write(data, 0, count);
                    }
                }
            } catch (Exception e) {
                artFile.delete();
                artFile = null;
            }
        }
        return artFile;
    }

    /**
     * Fetches track information and picks
     * the largest available album art.
     *
     * @param albumIn     info used to build the request url
     *
     * @return the album title and the art url, only the title
     *         if parsing failed after it, or null.
     */
    ArrayList<String> fetchAlbumDetails(MediaQuery albumIn) {

        ArrayList<String> details = null;
        String urlSrc = ApiUrls.trackInfoUrl(albumIn);

        String finalAlbumArt = null, foundAlbum = null;

        try {
            HttpHandler httpHandler = new HttpHandler();

            String responseStr = httpHandler.fetch(urlSrc);
            Document songXML = httpHandler.toDocument(responseStr);
            foundAlbum = ((Element) songXML.getElementsByTagName("album").item(0)).getElementsByTagName("title").item(0).getTextContent();

            if (foundAlbum == null)
                return null;


            NodeList imageNodeList = ((Element) songXML.getElementsByTagName("album").item(0)).getElementsByTagName("image");

            ArrayList<String> sizes = new ArrayList<>();
            sizes.add("small");
            sizes.add("medium");
            sizes.add("large");
            sizes.add("extralarge");

            int sizeIndex = sizes.size() - 1;

            // Look for the largest size, falling back to smaller ones
            for (int pos = 0; pos < imageNodeList.getLength(); pos++) {
                Element image = (Element) imageNodeList.item(pos);
                if (image.getAttribute("size").contentEquals(sizes.get(sizeIndex))) {
                    finalAlbumArt = image.getTextContent();
                    break;
                } else {
                    if (pos == imageNodeList.getLength() - 1) {
                        if (sizeIndex - 1 > -1) {
                            sizeIndex--;
                            pos = -1;
                        }
                    }
                }
            }

        } catch (Exception e) {

            if (foundAlbum != null) {
                details = new ArrayList<>();
                details.add(foundAlbum);
                return details;
            } else
                e.printStackTrace();
        }

        if (foundAlbum != null) {
            details = new ArrayList<>();
            details.add(foundAlbum);
            details.add(finalAlbumArt);
        }

        return details;
    }

    /**
     * A {@link AsyncTask} that fetches the tracks
     * of an album and offers them for selection.
     */
    class AlbumSearchTask extends AsyncTask<Void, Void, Void> {
        MediaQuery album;
        com.g.a.ProgressDialog dialog;
        ArrayList<Song2> results;

        AlbumSearchTask(MediaQuery albumIn) {
            results = new ArrayList<>();
            this.album = albumIn;
        }

        @Override
        public void onPreExecute() {
            this.dialog = new com.g.a.ProgressDialog(backButton.getContext());
            this.dialog.setColorRes(R.color.av_color_bg1);
            this.dialog.setIcon(R.drawable.ic_polymer_white_24dp);
            this.dialog.setTitle("Crunching Data");
            this.dialog.setMessage("Retrieving album information.\nPlease wait ...");
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        public Void doInBackground(Void[] params) {

            //Build the album info url.
            String urlSrc = ApiUrls.albumInfoUrl(album);
            results = parseAlbumTracks(urlSrc);
            return null;

        }

        @Override
        public void onPostExecute(Void result) {

                /*
                 * Display Track Search Result list if available.
                 * */


            if (results != null && results.size() > 0) {
                AlbumSearchDialog albumSearchDialog = AlbumSearchDialog.newInstance();
                albumSearchDialog.setListener(sheetInstance);
                albumSearchDialog.setSongs(results);
                albumSearchDialog.showIn(getActivity().getFragmentManager());
            } else {
                new com.g.a.ChoiceDialog(tracksButton.getContext()).setTitle(album.getTitle())
                        .setMessage((CharSequence) ("Sorry, couldn't find any tracks for this album.\n\n" +
                                "Still want to select available attributes ?"))
                        .setColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setIcon(R.drawable.ic_library_music_white_24dp)
                        .setItems(new String[]{"Album", "Artist", "Album-Art"}, new com.g.a.ChoiceDialog.OnChoiceListener<String>() {
                            @Override
                            public void onChoice(List<Integer> which, List<String> text) {
                                ArrayList<Boolean> flags = new ArrayList<>();
                                for (int index = 0; index < 5; index++) {
                                    flags.add(false);
                                }

                                // Map the choices onto the editor's attribute slots
                                for (int pos : which) {
                                    switch (pos) {
                                        case 0:
                                            flags.set(1, true);
                                            break;
                                        case 1:
                                            flags.set(2, true);
                                            break;
                                        case 2:
                                            flags.set(4, true);
                                            break;
                                    }
                                }


                                new AlbumFetchTask(album, flags).execute();
                            }
                        }).setButtonText("Confirm").show();
            }

            dialog.dismiss();
        }
    }

    /**
     * A {@link AsyncTask} that fetches album
     * information and inserts it into the
     * editor.
     */
    class AlbumFetchTask extends AsyncTask<Void, Void, Void> {
        MediaQuery album;
        com.g.a.ProgressDialog dialog;
        AudioFile info;
        ArrayList<Boolean> flags;

        AlbumFetchTask(MediaQuery albumIn, ArrayList<Boolean> flagsIn) {
            this.album = albumIn;
            this.flags = flagsIn;
        }

        @Override
        public void onPreExecute() {
            this.dialog = new com.g.a.ProgressDialog(backButton.getContext());
            this.dialog.setColorRes(R.color.av_color_bg1);
            this.dialog.setIcon(R.drawable.ic_polymer_white_24dp);
            this.dialog.setTitle("Crunching Data");
            this.dialog.setMessage("Retrieving selected information.\nPlease wait ...");
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        public Void doInBackground(Void[] params) {

            File songArt = null;

            if (flags.get(4) && album.getArtUrl() != null)
                songArt = saveAlbumArt(album.getArtUrl(), album);

            info = new AudioFile(-1, null, album.getArtist(),
                    -1, album.getTitle(),
                    -1, null, null, 0, -1, 0, songArt);

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            this.dialog.dismiss();
            sheetInstance.dismiss();
            listener.fillFromTrack(info, flags);
        }
    }

    /**
     * A {@link AsyncTask} that fetches track
     * information and inserts it into the
     * editor.
     */
    class TrackFetchTask extends AsyncTask<Void, Void, Void> {
        MediaQuery query;
        com.g.a.ProgressDialog dialog;
        AudioFile info;
        ArrayList<Boolean> flags;

        TrackFetchTask(MediaQuery queryIn, ArrayList<Boolean> flagsIn) {
            this.query = queryIn;
            this.flags = flagsIn;
        }

        @Override
        public void onPreExecute() {
            this.dialog = new com.g.a.ProgressDialog(backButton.getContext());
            this.dialog.setColorRes(R.color.av_color_bg1);
            this.dialog.setIcon(R.drawable.ic_polymer_white_24dp);
            this.dialog.setTitle("Crunching Data");
            this.dialog.setMessage("Retrieving track information.\nPlease wait ...");
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        public Void doInBackground(Void[] params) {

            //Build the track info url.
            String urlSrc = ApiUrls.trackInfoUrl(query);
            ArrayList<String> results = parseTrackInfo(urlSrc);
            if (results == null)
                return null;

            File songArt = null;
            if (flags.get(4)) {
                if (results.get(4) != null)
                    songArt = new File(results.get(4));
            }

            if (results.get(4) == null && query.getArtUrl() != null)
                songArt = saveAlbumArt(query.getArtUrl(),
                        new MediaQuery(query.getArtist(), query.getTitle(), -1, -1));

            info = new AudioFile(-1, results.get(0), results.get(2) == null ? query.getArtist() : results.get(2),
                    -1, results.get(1) == null ? query.getTitle() : results.get(1),
                    -1, results.get(3), null, 0, -1, 0, songArt);

            return null;

        }

        @Override
        public void onPostExecute(Void result) {

            if (info != null)
                listener.fillFromTrack(info, flags);
            dialog.dismiss();
            sheetInstance.dismiss();
        }
    }

    /**
     * A {@link AsyncTask} that fetches a list
     * albums with the highest number of plays
     * that match the given artist.
     */
    class ArtistAlbumsTask extends AsyncTask<Void, Void, Void> {
        ArrayList<Song2> results;

        ArtistAlbumsTask() {
            results = new ArrayList<>();
        }

        @Override
        public Void doInBackground(Void[] params) {

            //Build the top albums url
            // from the artist name.
            String artistName = (searchType == 1) ?
                    selectedTrack.getArtist() : queryValues.get(2);
            String urlSrc = ApiUrls.topAlbumsUrl(artistName);
            parseTopAlbums(results, artistName, urlSrc);

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            artistResults = new ArrayList<>(results);
            recyclerView.setAdapter(new ResultAdapter(results));
            viewFlipper.setDisplayedChild(1);

            if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * A {@link AsyncTask} that fetches a list
     * of popular matches related to the current
     * search query.
     */
    class TrackSearchTask extends AsyncTask<Void, Void, Void> {
        ArrayList<Song2> results;

        TrackSearchTask() {
            results = new ArrayList<>();
        }

        @Override
        public Void doInBackground(Void[] params) {

            //Build the track search url
            // from the track title.
            String title = (searchType == 1) ?
                    selectedTrack.getTitle() : queryValues.get(0);
            String urlSrc = ApiUrls.trackSearchUrl(title);
            parseTrackMatches(results, urlSrc);

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            trackResults = new ArrayList<>(results);
            recyclerView.setAdapter(new ResultAdapter(results));
            viewFlipper.setDisplayedChild(1);

            if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

        }
    }


    /**
     * A parser that parses the
     * resulting XML API response
     * and stores the results in a
     * sequential order.
     */

    void parseTrackMatches(ArrayList<Song2> results, String urlString) {
        try {
            HttpHandler httpHandler = new HttpHandler();

            String responseStr = httpHandler.fetch(urlString);
            Document songXML = httpHandler.toDocument(responseStr);

            NodeList matchesList = songXML.getElementsByTagName("trackmatches");

            NodeList songNodeList = ((Element) matchesList.item(0)).getElementsByTagName("track");

            for (int index = 0; index < songNodeList.getLength(); index++) {
                Element trackElement = (Element) songNodeList.item(index);

                String songTitle = trackElement.getElementsByTagName("name").item(0).getTextContent();
                String songArtist = trackElement.getElementsByTagName("artist").item(0).getTextContent();

                ArrayList<String> infoStrings = fetchAlbumDetails(new MediaQuery(songArtist, songTitle, -1, -1));
                if (songTitle != null && songArtist != null && infoStrings != null)
                    results.add(new Song2(songTitle, infoStrings.get(0), songArtist, infoStrings.size() == 2 ? infoStrings.get(1) : null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A parser that parses the
     * resulting XML API response
     * and stores the results in a
     * sequential order.
     */
    void parseTopAlbums(ArrayList<Song2> results, String artistName, String urlString) {
        try {
            HttpHandler httpHandler = new HttpHandler();

            String responseStr = httpHandler.fetch(urlString);
            Document songXML = httpHandler.toDocument(responseStr);

            NodeList topAlbumsList = songXML.getElementsByTagName("topalbums");
            String artist = ((Element) topAlbumsList.item(0)).getAttribute("artist");

            NodeList albumNodeList = songXML.getElementsByTagName("album");

            for (int index = 0; index < albumNodeList.getLength(); index++) {
                if (albumNodeList.item(index).getNodeType() == Document.ELEMENT_NODE) {
                    Element albumElement = (Element) albumNodeList.item(index);

                    String albumTitle = albumElement.getElementsByTagName("name").item(0).getTextContent();
                    NodeList imageNodeList = albumElement.getElementsByTagName("image");
                    String finalAlbumArt = null;

                    ArrayList<String> sizes = new ArrayList<>();
                    sizes.add("small");
                    sizes.add("medium");
                    sizes.add("large");
                    sizes.add("extralarge");

                    int sizeIndex = sizes.size() - 1;

                    for (int pos = 0; pos < imageNodeList.getLength(); pos++) {
                        Element image = (Element) imageNodeList.item(pos);
                        if (image.getAttribute("size").contentEquals(sizes.get(sizeIndex))) {
                            finalAlbumArt = image.getTextContent();
                            break;
                        } else {
                            if (pos == imageNodeList.getLength() - 1) {
                                if (sizeIndex - 1 > -1) {
                                    sizeIndex--;
                                    pos = -1;
                                }
                            }
                        }
                    }

                    if (albumTitle != null)
                        results.add(new Song2(albumTitle, artist, finalAlbumArt));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A parser that parses the
     * resulting XML API response
     * and stores the results in a
     * sequential order.
     */
    ArrayList<String> parseTrackInfo(String urlString) {
        ArrayList<String> results = new ArrayList<>();
        try {
            HttpHandler httpHandler = new HttpHandler();

            String responseStr = httpHandler.fetch(urlString);
            Document songXML = httpHandler.toDocument(responseStr);

            String songName = songXML.getElementsByTagName("name").item(0).getTextContent();
            NodeList albumList = songXML.getElementsByTagName("album");

            String albumName = null;
            if (albumList != null && albumList.getLength() > 0) {
                NodeList albumNameList = ((Element) albumList.item(0)).getElementsByTagName("title");
                if (albumNameList != null && albumNameList.getLength() > 0)
                    albumName = albumNameList.item(0).getTextContent();
            }

            String artistName = null;
            NodeList artistList = songXML.getElementsByTagName("artist");
            if (artistList != null && artistList.getLength() > 0) {
                NodeList artistNameList = ((Element) artistList.item(0)).getElementsByTagName("name");
                if (artistNameList != null && artistNameList.getLength() > 0)
                    artistName = artistNameList.item(0).getTextContent();
            }

            String genreName = null;
            NodeList genreList = songXML.getElementsByTagName("toptags");
            if (genreList != null && genreList.getLength() > 0) {
                NodeList genreNameList = ((Element) genreList.item(0)).getElementsByTagName("name");
                if (genreNameList != null && genreNameList.getLength() > 0)
                    genreName = genreNameList.item(0).getTextContent();
            }

            String finalAlbumArt = null;
            if (albumList != null && albumList.getLength() > 0) {
                NodeList imageNodeList = ((Element) albumList.item(0)).getElementsByTagName("image");
                if (imageNodeList != null && imageNodeList.getLength() > 0) {
                    ArrayList<String> sizes = new ArrayList<>();
                    sizes.add("small");
                    sizes.add("medium");
                    sizes.add("large");
                    sizes.add("extralarge");

                    int sizeIndex = sizes.size() - 1;

                    for (int pos = 0; pos < imageNodeList.getLength(); pos++) {
                        Element image = (Element) imageNodeList.item(pos);
                        if (image.getAttribute("size").contentEquals(sizes.get(sizeIndex))) {
                            finalAlbumArt = image.getTextContent();
                            break;
                        } else {
                            if (pos == imageNodeList.getLength() - 1) {
                                if (sizeIndex - 1 > -1) {
                                    sizeIndex--;
                                    pos = -1;
                                }
                            }
                        }
                    }
                }
            }

            results.add(songName);
            results.add(albumName);
            results.add(artistName);
            results.add(genreName);

            File albumImage = null;
            if (finalAlbumArt != null)
                albumImage = saveAlbumArt(finalAlbumArt,
                        new MediaQuery(artistName, albumName, -1, -1));

            if (albumImage != null)
                results.add(albumImage.getAbsolutePath());
            else
                results.add(null);

        } catch (Exception e) {
            e.printStackTrace();
            results = null;
        }
        return results;
    }

    /**
     * A parser that parses the
     * resulting XML API response
     * and stores the results in a
     * sequential order.
     */
    ArrayList<Song2> parseAlbumTracks(String urlString) {
        ArrayList<Song2> album = null;
        try {
            HttpHandler httpHandler = new HttpHandler();

            String responseStr = httpHandler.fetch(urlString);
            Document songXML = httpHandler.toDocument(responseStr);

            String albumTitle = null;
            NodeList nameNodeList = songXML.getElementsByTagName("name");
            if (nameNodeList != null && nameNodeList.getLength() > 0) {
                Element nameElement = (Element) nameNodeList.item(0);
                if (nameElement != null)
                    albumTitle = nameElement.getTextContent();
            }


            String albumArtist = null;
            NodeList artistNodeList = songXML.getElementsByTagName("artist");
            if (artistNodeList != null && artistNodeList.getLength() > 0) {
                Element artistElement = (Element) artistNodeList.item(0);
                if (artistElement != null)
                    albumArtist = artistElement.getTextContent();
            }


            String finalAlbumArt = null;
            ArrayList<String> sizes = new ArrayList<>();
            sizes.add("small");
            sizes.add("medium");
            sizes.add("large");
            sizes.add("extralarge");

            int sizeIndex = sizes.size() - 1;

            NodeList imageNodeList = songXML.getElementsByTagName("image");
            if (imageNodeList != null && imageNodeList.getLength() > 0) {

                for (int pos = 0; pos < imageNodeList.getLength(); pos++) {
                    Element image = (Element) imageNodeList.item(pos);
                    if (image.hasAttribute("size") &&
                            image.getAttribute("size").contentEquals(sizes.get(sizeIndex))) {
                        finalAlbumArt = image.getTextContent();
                        break;
                    } else {
                        if (pos == imageNodeList.getLength() - 1) {
                            if (sizeIndex - 1 > -1) {
                                sizeIndex--;
                                pos = -1;
                            }
                        }
                    }
                }
            }

            album = new ArrayList<>();
            NodeList tracksList = songXML.getElementsByTagName("tracks");
            if (tracksList != null && tracksList.getLength() > 0) {
                NodeList trackList = ((Element) tracksList.item(0)).getElementsByTagName("track");
                if (trackList != null && trackList.getLength() > 0) {
                    for (int pos = 0; pos < trackList.getLength(); pos++) {
                        Element trackElement = (Element) trackList.item(pos);

                        String trackTitle = null;
                        NodeList trackTitleList = trackElement.getElementsByTagName("name");
                        if (trackTitleList != null && trackTitleList.getLength() > 0) {
                            trackTitle = trackTitleList.item(0).getTextContent();
                        }

                        String trackArtist = null;
                        NodeList trackArtistList = trackElement.getElementsByTagName("artist");
                        if (trackArtistList != null && trackArtistList.getLength() > 0) {
                            NodeList artistNameList = ((Element) trackArtistList.item(0)).getElementsByTagName("name");
                            if (artistNameList != null && artistNameList.getLength() > 0)
                                trackArtist = artistNameList.item(0).getTextContent();
                        }

                        album.add(new Song2(trackTitle, trackArtist, albumTitle, albumArtist, finalAlbumArt));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            album = null;
        }
        return album;
    }
}
