package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garterio.impulser1.Player;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.api.ApiUrls;
import com.garterio.impulser1.api.HttpHandler;
import com.garterio.impulser1.api.MediaQuery;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.database.UsageDatabase;
import com.garterio.impulser1.model.AudioFile;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.itangqi.waveloadingview.WaveLoadingView;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Non-cancelable dialog that walks workActivity.songList on a background task. It gives each song
 * album art from its tag or from the album-info URL, rewrites the file and rescans it. It then
 * lists failed and succeeded songs in two tabs.
 */
public class AlbumArtGrabberDialog extends android.support.v4.app.DialogFragment implements TagEditorSheet.OnSaved {
  AlbumArtGrabberDialog dialogController;
  WorkActivity workActivity;
  
  ViewFlipper viewFlipper;
  TextView titleText, infoText, progressTitleText, progressInfoText, progressText;
  WaveLoadingView waveView;
  RecyclerView itemList;
  AppCompatButton  backButton, failedButton, succeededButton;
  /**
   * Set once any file is rewritten or a song is marked succeeded; onDismiss reloads the library
   * only when it is true.
   */
  Boolean dataChanged;
  ArrayList<AudioFile> failures, successes;
  /**
   * currentTab is 0 for the failed list and 1 for the succeeded list, and the adapter reads it at
   * bind time. scanCompletedCount counts media-scanner callbacks and is never reset.
   */
  int currentTab, scanCompletedCount;
  
  public AlbumArtGrabberDialog() {
    this.currentTab = 0;
    this.scanCompletedCount = 0;
    this.dataChanged = false;
  }
  
  static AlbumArtGrabberDialog newInstance() {
    return new AlbumArtGrabberDialog();
  }
  
  /**
   * Canonical paths resolve "..", so an album or artist name such as "../x" cannot place the file
   * outside dir. The trailing separator keeps a sibling such as "images2/a.png" from matching
   * "images". If either path cannot be resolved, the file counts as outside.
   */
  static boolean isWithinDir(File dir, File file) {
    try {
      String dirPath = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(dirPath);
    } catch (IOException e) {
      return false;
    }
  }
  
  /**
   * Cuts at the last dot, so "song.mp3" gives "song". Input with no dot is returned unchanged, and
   * null gives null.
   */
  static String stripExtension(String filename) {
    if (filename == null) return null;
    int index = filename.lastIndexOf(".");
    if (index != -1)
      return filename.substring(0, index);
    else return filename;
  }
  
  void showRetrieveWarning() {
    com.g.a.StandardDialog dialog = new com.g.a.StandardDialog(backButton.getContext());
    dialog.setTitle("Retrieve Album-Art");
    dialog.setMessage("WARNING : Please don't switch off your device or kill the application.\n" +
             "Doing so may result in corrupted media files.\n\n" +
             "Proceed with caution.");
    dialog.setIcon(R.drawable.ic_info_outline_white_24dp);
    dialog.setColor(getResources().getColor(R.color.av_orange_bg));
    dialog.setPositiveButton("Proceed", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new ArtFetchTask().execute();
      }
    });
    dialog.setNegativeButton("Back", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialogController.dismiss();
      }
    });
    dialog.show();
  }
  
  void showSuggestionDialog() {
    com.g.a.InfoDialog dialog = new com.g.a.InfoDialog(backButton.getContext());
    dialog.setIcon(R.drawable.ic_info_outline_white_24dp);
    dialog.setColor(getResources().getColor(R.color.av_bluegrey_bg));
    dialog.setTitle("Suggestion");
    dialog.setMessage("Failed to fetch Album-Art for some song(s)?\n\n" +
             "Search by editing the ID3-Tags and use the 'Get Suggestions' feature in the editor!");
    dialog.show();
  }
  
  boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager) workActivity.getSystemService(Context.CONNECTIVITY_SERVICE); 
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return inflater.inflate(R.layout.dialog_art_grabber, container);
  }
  
  /**
   * Returns the existing file for this album and artist without downloading again. Returns null
   * when the name would leave the images folder or when the request or the write throws, after
   * deleting any partly written file. The size argument does not change the file name.
   */
  File downloadArt(String url, MediaQuery query, String size) {
    File baseDir = new File(Environment.getExternalStorageDirectory(), "Impulse");
    File artDir = new File(baseDir, "images");
    if (!artDir.exists())
      artDir.mkdirs();
    // For album "X" and artist "Y" the name is "#ALBUM#X#ARTIST#Y.png". updateMediaStore and the
    // tag export in ArtFetchTask build the same name, so all three must stay in sync.
    File artFile = new File(artDir, "#ALBUM#" + query.getAlbum()
                                  + "#ARTIST#" + query.getArtist() + ".png");
    if (!isWithinDir(artDir, artFile)) {
      return null;
    }
    if (artFile.exists()) {
      return artFile;
    } else {
      okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
      okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
      try (okhttp3.Response response = client.newCall(request).execute();
           BufferedInputStream input = new BufferedInputStream(response.body().byteStream(), 1024);
           BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(artFile), 1024)) {
        
        byte bytes[] = new byte[1024];
        // read returns -1 at end of stream, which ends the loop.
        for (int len = input.read(bytes); len > 0; len = input.read(bytes))
          output.write(bytes, 0, len);
        
        return artFile;
      } catch (Exception e) {
        artFile.delete();
        return null;
      }
    }
  }
  
  /**
   * Returns the text of the first image element whose size attribute exactly matches size,
   * case-sensitive. A missing element, blank text, or any fetch or parse error gives null.
   */
  String findArtUrl(String url, String size) {
    try {
      HttpHandler parser = new HttpHandler();
      NodeList images = parser.toDocument(parser.fetch(url)).getElementsByTagName("image");
      String baseUrl = null;
      for (int i = 0; i < images.getLength(); i++) {
        Element image = (Element) images.item(i);
        if (image.getAttribute("size").contentEquals(size)) {
          baseUrl = image.getTextContent();
          break;
        }
      }
      if (baseUrl != null) {
          return baseUrl.trim().length() == 0 ? null : baseUrl;
      } else return null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * currentTab is set before the adapter so rows bind with the matching status text, color and
   * click handling. Any index other than 0 or 1 only changes currentTab.
   */
  void showTab(int index) {
    currentTab = index;
    switch (index) {
      case 0 : {
        failedButton.setTextColor(getResources().getColor(R.color.text1));
        succeededButton.setTextColor(getResources().getColor(R.color.secondaryText));
        failedButton.setBackgroundColor(getResources().getColor(R.color.av_0));
        succeededButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        itemList.setAdapter(new ArtItemAdapter(failures));
        infoText.setText("Fail count : " + failures.size());
        break;
      }
      case 1 : {
        succeededButton.setTextColor(getResources().getColor(R.color.text1));
        failedButton.setTextColor(getResources().getColor(R.color.secondaryText));
        succeededButton.setBackgroundColor(getResources().getColor(R.color.av_0));
        failedButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        itemList.setAdapter(new ArtItemAdapter(successes));
        infoText.setText("Success count : " + successes.size());
        break;
      }
    }
  }
  
  void show(android.support.v4.app.FragmentManager manager) {
    show(manager, "GrabberDialog");
  }
  
  /**
   * Touch and back cannot cancel the dialog. The tab buttons stay disabled until onPostExecute
   * enables them, because failures and successes are null until then.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    Dialog dialog = getDialog();
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    
    viewFlipper = view.findViewById(R.id.ag_vp);  
    titleText = view.findViewById(R.id.ag_tv_title);
    infoText = view.findViewById(R.id.ag_tv_info);
    progressTitleText = view.findViewById(R.id.ag_tv_ptitle);
    progressInfoText = view.findViewById(R.id.ag_tv_pinfo);
    progressText = view.findViewById(R.id.ag_tv_pprogress);
    
    waveView = view.findViewById(R.id.ag_pv_wave);
    itemList = view.findViewById(R.id.ag_rv);
    
    backButton = view.findViewById(R.id.ag_bt_back);
    failedButton = view.findViewById(R.id.ag_bt_failed);
    succeededButton = view.findViewById(R.id.ag_bt_succeeded);
    
    titleText.setTypeface(WorkActivity.bodyTypeface);
    infoText.setTypeface(WorkActivity.bodyTypeface);
    progressInfoText.setTypeface(WorkActivity.bodyTypeface);
    progressTitleText.setTypeface(WorkActivity.bodyTypeface);
    progressText.setTypeface(WorkActivity.bodyTypeface);
    backButton.setTypeface(WorkActivity.bodyTypeface);
    failedButton.setTypeface(WorkActivity.bodyTypeface);
    succeededButton.setTypeface(WorkActivity.bodyTypeface);
    
    AppDatabase appDatabase = new AppDatabase(getActivity());
    int style = appDatabase.getStyle();   

    waveView.setWaveColor(style);
    
    itemList.setLayoutManager(new LinearLayoutManager(backButton.getContext(), LinearLayoutManager.VERTICAL, false));
    itemList.setAdapter(new ArtItemAdapter(new ArrayList<AudioFile>()));
    
    infoText.setSelected(true);
    
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    
    failedButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTab(0);
      }
    });
    
    succeededButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTab(1);
      }
    });
    
    failedButton.setEnabled(false);
    succeededButton.setEnabled(false);
    
    // These checks run when the dialog is shown. No network ends in an error that closes it,
    // active playback asks first, and otherwise the retrieve warning appears. The task only starts
    // from that warning's Proceed.
    getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!isNetworkAvailable()) {
          com.g.a.StandardDialog dialog = new com.g.a.StandardDialog(backButton.getContext());
          dialog.setTitle("Sorry");
          dialog.setMessage("This feature requires an active Internet connection.\n\n" +
                   "Try again later.");
          dialog.setIcon(R.drawable.ic_error_outline_white_24dp);
          dialog.setColor(getResources().getColor(android.R.color.holo_red_dark));
          dialog.setPositiveButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialogController.dismiss();
            }
          });
          dialog.show();
        } else if (WorkActivity.playerService.getState() != Player.PlaybackState.stopped) {
          com.g.a.StandardDialog dialog = new com.g.a.StandardDialog(backButton.getContext());
          dialog.setTitle("Note");
          dialog.setMessage("Music playback will be stopped on proceeding!");  
          dialog.setIcon(R.drawable.ic_info_outline_white_24dp);
          dialog.setColor(getResources().getColor(R.color.av_orange_bg));
          dialog.setPositiveButton("Proceed", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              WorkActivity.playerService.clearQueue();
              workActivity.updatePlayerUi();
              showRetrieveWarning();
            }
          });
          dialog.setNegativeButton("Back", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialogController.dismiss();
            }
          });
          dialog.show();
        } else 
          showRetrieveWarning();
      }
    });
  }
  
  /**
   * If the file cannot be opened or its tags read, it returns without adding the song to either
   * list. When id3v2Tag exists, the art is added to it in place. writeTags runs only after the tag
   * is attached, and its errors are only logged.
   */
  void embedArt(AudioFile song, File artFile, ArrayList<String> savedPaths, ArrayList<AudioFile> succeeded) {
    Mp3File mediaFile;
    ID3v1 id3v1Tag = null;
    ID3v2 id3v2Tag = null;
    
    try {
      mediaFile = new Mp3File(song.getFile().getAbsolutePath());
      if (mediaFile.hasId3v1Tag())
        id3v1Tag = mediaFile.getId3v1Tag();
      if (mediaFile.hasId3v2Tag())
        id3v2Tag = mediaFile.getId3v2Tag();
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    // Only an ID3v1 tag: copy its fields into a new ID3v2 tag carrying the art
    if ((id3v1Tag != null) && (id3v2Tag == null)) {
      ID3v2 newTag = new ID3v24Tag();
      
      newTag.setTitle(id3v1Tag.getTitle());
      newTag.setAlbum(id3v1Tag.getAlbum());
      newTag.setArtist(id3v1Tag.getArtist());
      newTag.setTrack(id3v1Tag.getTrack());
      
      newTag.setGenre(id3v1Tag.getGenre());
      newTag.setGenreDescription(id3v1Tag.getGenreDescription());
      newTag.setYear(id3v1Tag.getYear());
      newTag.setComment(id3v1Tag.getComment());
      
      newTag.setAlbumImage(readBytes(artFile), "image/png");
      mediaFile.removeId3v1Tag();
      mediaFile.setId3v2Tag(newTag);
    }
    if (id3v2Tag != null) {
      id3v2Tag.setAlbumImage(readBytes(artFile), "image/png");
      mediaFile.removeId3v2Tag();
      mediaFile.setId3v2Tag(id3v2Tag);
    }
    
    try {
      writeTags(mediaFile, song, savedPaths, succeeded);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * A missing art URL or a failed download puts the song in failed. A downloaded file goes to
   * embedArt, which records success through writeTags.
   */
  void processSong(AudioFile song, ArrayList<String> savedPaths, ArrayList<AudioFile> succeeded, ArrayList<AudioFile> failed) {
    MediaQuery query = new MediaQuery(song.getArtist(), song.getAlbum(), song.getDuration(), song.getYear());
    
    String mega = findArtUrl(ApiUrls.albumInfoUrl(query), "mega");
    File artFile = null;
    if (mega != null)
      artFile = downloadArt(mega, query, "mega");
    if (artFile == null)
      failed.add(song);
  
    if (artFile != null) {
      embedArt(song, artFile, savedPaths, succeeded);
    }
  }
  
  // Saves to the path without extension, then replaces the original file with it
  void writeTags(Mp3File mediaFile, AudioFile song, ArrayList<String> savedPaths, ArrayList<AudioFile> succeeded) throws NotSupportedException, IOException {
    // Order matters. The new file is written under the extensionless name first, so a save that
    // throws leaves the original and its MediaStore row untouched. Only then are the original and
    // its row removed and the temp renamed over it. For "/m/song.mp3" the temp is "/m/song". The
    // path is recorded so onPostExecute rescans it into a new MediaStore row.
    mediaFile.save(stripExtension(song.getFile().getAbsolutePath()));
    song.getFile().delete();
    Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
    workActivity.getContentResolver().delete(deleteUri, null, null);
    File temp = new File(stripExtension(song.getFile().getAbsolutePath()));
    temp.renameTo(new File(song.getFile().getAbsolutePath()));
    savedPaths.add(song.getFile().getAbsolutePath());
    succeeded.add(song);
  }
  
  /**
   * Must run after the scan, because loadSongs only returns songs that MediaStore already lists at
   * the saved paths. The album-art row is keyed by song.getYear(), the same key ArtFetchTask uses
   * for its lookup. The old row is deleted before the insert so one row remains per key.
   */
  void updateMediaStore(ArrayList<String> savedPaths) {
    ContentResolver resolver = workActivity.getContentResolver();
    for (AudioFile song : loadSongs(savedPaths)) {
      File baseDir = new File(Environment.getExternalStorageDirectory(), "Impulse");
      File artDir = new File(baseDir, "images");
      File artFile = new File(artDir, "#ALBUM#" + song.getAlbum()
                                    + "#ARTIST#" + song.getArtist() + ".png");
      if (artFile.exists() && isWithinDir(artDir, artFile)) {
        ContentValues values = new ContentValues();
        values.put("album_id", Long.valueOf(song.getYear()));
        values.put("_data", artFile.getAbsolutePath());
        resolver.delete(ContentUris.withAppendedId(WorkActivity.albumArtUri, song.getYear()), null, null);
        resolver.insert(WorkActivity.albumArtUri, values);
      }
    }
  }
  
  /**
   * Any exception while opening or reading the file counts as no embedded art.
   */
  boolean hasEmbeddedArt(AudioFile song) {
    try {
      Mp3File mediaFile = new Mp3File(song.getFile().getAbsolutePath());
      if (mediaFile.hasId3v2Tag()) {
        ID3v2 id3v2Tag = mediaFile.getId3v2Tag();
        if (id3v2Tag.getAlbumImage() != null && id3v2Tag.getAlbumImage().length > 0)
          return true;
        else return false;
      } else return false;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Reads in 1 KB chunks. Returns null if opening or reading throws, since bytes is only set after
   * the whole file has been read.
   */
  byte[] readBytes(File file) {
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    byte[] bytes = null;
    
    try (InputStream inputStream = new FileInputStream(file)) {
      
      byte[] buffer = new byte[1024];
      int len = inputStream.read(buffer);
      while (len > 0) {
        byteBuffer.write(buffer, 0, len);
        len = inputStream.read(buffer);
      }
      bytes = byteBuffer.toByteArray();
      byteBuffer.close();
    } catch (Exception ex) {
      return bytes;
    }
    return bytes;
  }
  
  /**
   * Scans every external audio row and keeps only those whose path equals one in pathsList and
   * whose file exists. The cost is rows times paths, plus one genre query per row. Rows whose
   * date-added value does not parse as a long are dropped by the empty catch; a missing track number
   * reads as 0. A null or empty cursor gives an empty list.
   */
  ArrayList<AudioFile> loadSongs(ArrayList<String> pathsList) {
    ContentResolver musicResolver = getContext().getContentResolver();
    Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);
    ArrayList<AudioFile> songsList = new ArrayList<AudioFile>();
    if(musicCursor != null && musicCursor.moveToFirst()){
      int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
      int trackColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
      int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
      int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
      int albumColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
      int durationColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
      int albumIdColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
      int artistIdColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
      int composerColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
      int dataColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
      int dateAddedColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
      
      do {
        long thisId = musicCursor.getLong(idColumn);
        
        Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) thisId);
        Cursor genresCursor = getContext().getContentResolver().query(uri, null, null, null, null);
        int id = -1;
        if(genresCursor != null) {
          id = genresCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
        }
        String genre = null;
        // Only the first genre row is used.
        if(genresCursor != null && genresCursor.moveToFirst() && id > -1) {
          genre = genresCursor.getString(id);
        } 
        if (genresCursor != null)
          genresCursor.close();
        try {
          AudioFile song = new AudioFile(musicCursor.getLong(idColumn),
                                         musicCursor.getString(titleColumn),
                                         musicCursor.getString(artistColumn),
                                         musicCursor.getLong(artistIdColumn),
                                         musicCursor.getString(albumColumn),
                                         musicCursor.getLong(albumIdColumn),
                                         genre,
                                         musicCursor.getString(composerColumn),
                                         musicCursor.getLong(durationColumn),
                                         musicCursor.getLong(trackColumn),
                                         Long.parseLong(musicCursor.getString(dateAddedColumn)),
                                         new File(musicCursor.getString(dataColumn)));
          for (String path : pathsList)
            if (path.contentEquals(song.getFile().getAbsolutePath()) && song.getFile().exists()) {
              songsList.add(song);
              break;
            }
        } catch (Exception e) { }
      } while (musicCursor.moveToNext());
    }
    if (musicCursor != null)
      musicCursor.close();
    return songsList;
  }
  
  /**
   * workActivity and dialogController are set here, so the host must be a WorkActivity. The
   * grabber counter rises every time this runs.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    workActivity = (WorkActivity) getActivity();
    dialogController = this;
    new UsageDatabase(getContext()).incrementGrabberCount();
    ApiUrls.load(getContext());
  }
  
  /**
   * Breaking right after the remove keeps the for-each loop from throwing
   * ConcurrentModificationException. Only the first failure with the same absolute path is
   * removed.
   */
  void markSucceeded(AudioFile song) {
    dataChanged = true;
    for (AudioFile item : failures) {
      if (item.getFile().getAbsolutePath()
          .contentEquals(song.getFile().getAbsolutePath())) {
        failures.remove(item);
        break;
      }
    }
    successes.add(song);
    itemList.setAdapter(new ArtItemAdapter(failures));
    infoText.setText("Failed Count : " + failures.size());
  }
  
  /** The tag editor opened on a failed row saved it. */
  @Override
  public void onTagsSaved(AudioFile song) {
    markSucceeded(song);
  }
  
  @Override
  public void onDismiss(DialogInterface dialog) {
    if (dataChanged)
      workActivity.loadLibrary();
    dismiss();
  }
  
  class ArtFetchTask extends AsyncTask<Void, Void, Void> {
    ArrayList<String> savedPaths;
    ArrayList<AudioFile> failedItems, successItems;
    int processedCount;
    
    ArtFetchTask() {
      this.savedPaths = new ArrayList<String>();
      this.failedItems = new ArrayList<AudioFile>();
      this.successItems = new ArrayList<AudioFile>();
      this.processedCount = 0;
    }

    /**
     * Back presses are swallowed while files are being rewritten. onPostExecute later installs a
     * listener that returns false to release them.
     */
    @Override
    protected void onPreExecute() {
      getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
          } else return false;
        }
      });
      viewFlipper.setDisplayedChild(0);
      waveView.setProgressValue(0);
    }

    /**
     * Runs off the UI thread, so all view updates go through runOnUiThread. The posted runnable
     * reads processedCount when it runs, so the shown count may already be ahead of the song
     * named.
     */
    @Override
    protected Void doInBackground(Void... params) {
      
      for (AudioFile song : workActivity.songList) {
        workActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The float cast avoids integer division, which would show 0 until the end. With 12
            // songs, 3 processed gives 25. The amplitude changes only on exact values, so small
            // libraries can miss them: 3 songs give 0, 33 and 66.
            int progressValue = (int) (((float) processedCount / workActivity.songList.size()) * 100);
            waveView.setProgressValue(progressValue);
            switch (progressValue) {
              case 25 : {
                waveView.setAmplitudeRatio(8);
                break;
              }
              case 50 : {
                waveView.setAmplitudeRatio(12);
                break;
              }
              case 75 : {
                waveView.setAmplitudeRatio(16);
                break;
              }
              case 95 : {
                waveView.setAmplitudeRatio(20);
                break;
              }
            }
            progressTitleText.setText("Processing : " + song.getTitle());
            progressText.setText("Progress : " + processedCount + " of " + workActivity.songList.size());
          }
        });
        // song.getYear() is the album-art key here and in updateMediaStore; the two must match.
        Uri embeddedArtUri = ContentUris.withAppendedId(WorkActivity.albumArtUri, song.getYear());
        // Control flow runs on exceptions. openInputStream throws FileNotFoundException, an
        // IOException, when no art row exists. Without embedded art, that reaches the outer catch
        // and the song is fetched online. With embedded art, the inner catch takes it, so those
        // songs never reach processSong.
        try {
          if (!hasEmbeddedArt(song)) {
            InputStream inputStream = getContext().getContentResolver().openInputStream(embeddedArtUri);
            inputStream.available();
            inputStream.close();
          } else try {
            InputStream inputStream = getContext().getContentResolver().openInputStream(embeddedArtUri);
            inputStream.available();
            inputStream.close();
          } catch (Exception e) {
            // Art only in the tag: export it to the images folder and rewrite the file
            try {
              // Uses the same file name as downloadArt so updateMediaStore finds the exported art.
              // Errors here are dropped and the song lands in neither list.
              Mp3File mediaFile = new Mp3File(song.getFile().getAbsolutePath());
              ID3v2 id3v2Tag = mediaFile.getId3v2Tag();
              if (id3v2Tag.getAlbumImage() != null) {
                File baseDir = new File(Environment.getExternalStorageDirectory(), "Impulse");
                File artDir = new File(baseDir, "images");
                artDir.mkdirs();
                File artFile = new File(artDir, "#ALBUM#" + song.getAlbum()
                                              + "#ARTIST#" + song.getArtist() + ".png");
                if (isWithinDir(artDir, artFile)) {
                  FileOutputStream fos = new FileOutputStream(artFile);
                  fos.write(id3v2Tag.getAlbumImage());
                  fos.close();
                  writeTags(mediaFile, song, savedPaths, successItems);
                }
              }
            } catch (Exception e1) {  }
          }
        } catch (IOException e) {
          processSong(song, savedPaths, successItems, failedItems);
        } finally {
          // Counted for every song, whichever branch ran or failed.
          processedCount++;
        }
      }
      return null;
    }

    /**
     * Runs on the UI thread. Child 1 is shown before child 0 is removed, so the progress page
     * cannot come back.
     */
    @Override
    protected void onPostExecute(Void result) {
      failedButton.setEnabled(true);
      succeededButton.setEnabled(true);
      String[] scanPaths = new String[savedPaths.size()];
      for (int i = 0; i < savedPaths.size(); i++)
        scanPaths[i] = savedPaths.get(i);
      viewFlipper.setDisplayedChild(1);
      viewFlipper.removeViewAt(0);
      
      com.g.a.ProgressDialog progressDialog = new com.g.a.ProgressDialog(failedButton.getContext());
      progressDialog.setColorRes(R.color.av_color_bg1);
      progressDialog.setIcon(R.drawable.ic_polymer_white_24dp);
      progressDialog.setTitle("Processing");
      progressDialog.setMessage("Saving tags to files, please wait ...");
      progressDialog.setCancelable(false);
      progressDialog.show();
      
      // Only the failed list is sorted, by title ignoring case.
      Collections.sort(failedItems, new Comparator<AudioFile>() {
        public int compare(AudioFile o1, AudioFile o2) {
          return o1.getTitle().compareToIgnoreCase(o2.getTitle());
        }
      });
      failures = failedItems;
      successes = successItems;
      
      // dataChanged is set here only when at least one file was rewritten. updateMediaStore waits
      // until every saved path has reported, as counted by scanCompletedCount.
      if (scanPaths.length > 0) {
        dataChanged = true;
        MediaScannerConnection.scanFile(workActivity, scanPaths, null, new MediaScannerConnection.OnScanCompletedListener() {
          @Override
          public void onScanCompleted(String path, Uri uri) {
            scanCompletedCount++;
            if (scanCompletedCount == savedPaths.size()) {
              updateMediaStore(savedPaths);
              // Scanner callbacks do not arrive on the UI thread, so view work is posted back to
              // it.
              workActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Both branches wait 500 ms before releasing the back key and showing the failed
                  // tab.
                  new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                          return false;
                        }
                      });
                      showTab(0);
                      progressDialog.dismiss();
                      if (failedItems.size() > 0)
                        showSuggestionDialog();
                    }
                  }, 500);
                }
              });
            }
          }
        });
      } else new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              return false;
            }
          });
          showTab(0);
          progressDialog.dismiss();
          if (failures.size() > 0)
            showSuggestionDialog();
        }
      }, 500);
    }
  }
  
  class ArtItemViewHolder extends RecyclerView.ViewHolder {
    TextView titleView, subtitleView, statusView;
    ImageView artView;
    View rootView;

    ArtItemViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.aral_tv_title);
      subtitleView = itemView.findViewById(R.id.aral_tv_stitle);
      statusView = itemView.findViewById(R.id.aral_tv_sstitle);
      artView = itemView.findViewById(R.id.aral_iv);
      titleView.setTypeface(WorkActivity.bodyTypeface);
      subtitleView.setTypeface(WorkActivity.bodyTypeface);
      statusView.setTypeface(WorkActivity.bodyTypeface);
      rootView = itemView;
    }
  }
  
  class ArtItemAdapter extends RecyclerView.Adapter {
    ArrayList<AudioFile> items;
    
    /**
     * Copies the list, so later changes to failures or successes do not reach an adapter already
     * set. markSucceeded and showTab set a new adapter instead.
     */
    ArtItemAdapter(ArrayList<AudioFile> items) {
      this.items = new ArrayList<AudioFile>();
      this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_grabber, parent, false);
      return new ArtItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ArtItemViewHolder itemHolder = (ArtItemViewHolder) holder;
      int pos = itemHolder.getAdapterPosition();
      final AudioFile song = items.get(pos);
      itemHolder.titleView.setTypeface(WorkActivity.bodyTypeface);
      itemHolder.subtitleView.setTypeface(WorkActivity.bodyTypeface);
      itemHolder.statusView.setTypeface(WorkActivity.bodyTypeface);
      itemHolder.titleView.setText(song.getTitle());
      itemHolder.subtitleView.setText(song.getAlbum() + " - " + song.getArtist());
      // Status text, color and click handling follow currentTab at bind time, and only rows in the
      // failed tab get the tag-editor click.
      itemHolder.statusView.setText(currentTab == 0 ? "Failed" : "Success");
      itemHolder.statusView.setTextColor(AlbumArtGrabberDialog.this.getResources().getColor(currentTab == 0 ? android.R.color.holo_red_light : R.color.secondaryText));
      if (currentTab == 0)
        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              TagEditorSheet dialog = TagEditorSheet.newInstance();
              dialog.setTrack(song);
              dialog.setListener(dialogController);
              dialog.setAlbumSheet(workActivity.getAlbumSheet());
              dialog.showEditor(workActivity.getSupportFragmentManager());
          }
        });
    }
    
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
      ArtItemViewHolder itemHolder = (ArtItemViewHolder) holder;
      super.onViewAttachedToWindow(itemHolder);
      itemHolder.rootView.setVisibility(View.VISIBLE);
    }
  }
}
