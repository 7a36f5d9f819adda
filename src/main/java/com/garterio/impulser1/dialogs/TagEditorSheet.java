package com.garterio.impulser1.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.database.UsageDatabase;
import com.garterio.impulser1.model.AudioFile;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Edits one song's title, album, artist, genre and album art and writes them into the file's ID3v2
 * tag. "Get Suggestions" opens a MatchSheet on the values being edited, and what is picked there
 * comes back through fillFromTrack. Once saved, the sheets that opened the editor are told.
 */
public class TagEditorSheet extends BottomSheetDialogFragment {

    /** Told once the tags are written, so the sheet that opened the editor can show them. */
    public interface OnSaved {
        void onTagsSaved(AudioFile track);
    }

    static final int PICK_ART = 7;

    AudioFile track;
    OnSaved listener, albumSheet;

    TextView titleText;
    EditText titleEdit, albumEdit, artistEdit, genreEdit;
    ImageView artView;
    AppCompatButton backButton, suggestButton, saveButton;

    /** Art chosen in the editor (by hand or from a suggestion); null keeps the file's art. */
    byte[] newArt;
    String newArtType;

    public static TagEditorSheet newInstance() {
        return new TagEditorSheet();
    }

    public void setTrack(AudioFile track) {
        this.track = track;
    }

    public void setListener(OnSaved listener) {
        this.listener = listener;
    }

    public void setAlbumSheet(OnSaved albumSheet) {
        this.albumSheet = albumSheet;
    }

    public void show(FragmentManager manager) {
        show(manager, "TagEditorSheet");
    }

    public void showEditor(FragmentManager manager) {
        show(manager);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        @SuppressLint("InflateParams")
        View view = View.inflate(getContext(), R.layout.bottomsheet_tag_editor, null);

        titleText = view.findViewById(R.id.te_tv_title);
        titleEdit = view.findViewById(R.id.te_et_title);
        albumEdit = view.findViewById(R.id.te_et_album);
        artistEdit = view.findViewById(R.id.te_et_artist);
        genreEdit = view.findViewById(R.id.te_et_genre);
        artView = view.findViewById(R.id.te_iv_art);
        backButton = view.findViewById(R.id.te_bt_back);
        suggestButton = view.findViewById(R.id.te_bt_suggest);
        saveButton = view.findViewById(R.id.te_bt_save);

        TextView[] texts = {titleText, titleEdit, albumEdit, artistEdit, genreEdit, backButton, suggestButton, saveButton};
        for (TextView text : texts)
            text.setTypeface(WorkActivity.bodyTypeface);

        titleText.setText(track.getFile().getName());
        titleEdit.setText(track.getTitle());
        albumEdit.setText(track.getAlbum());
        artistEdit.setText(track.getArtist());
        genreEdit.setText(track.getGenre());
        showArt(embeddedArt());

        artView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_ART);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSuggestions();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaveTask().execute();
            }
        });
        dialog.setContentView(view);
    }

    /** Looks the values being edited up online; [0] title, [1] album, [2] artist, [3] genre. */
    void openSuggestions() {
        ArrayList<String> values = new ArrayList<>();
        values.add(titleEdit.getText().toString());
        values.add(albumEdit.getText().toString());
        values.add(artistEdit.getText().toString());
        values.add(genreEdit.getText().toString());
        MatchSheet matchSheet = MatchSheet.newInstance();
        matchSheet.setSearchType(0);
        matchSheet.setSelectedTrack(track);
        matchSheet.setQueryValues(values);
        matchSheet.setListener(this);
        matchSheet.show(getFragmentManager(), "MatchSheet");
    }

    /**
     * Puts the picked values into the editor. Flags: 0 title, 1 album, 2 artist, 3 genre,
     * 4 album art (a saved image in info.getFile()).
     */
    void fillFromTrack(AudioFile info, ArrayList<Boolean> flags) {
        if (flags.get(0))
            titleEdit.setText(info.getTitle());
        if (flags.get(1))
            albumEdit.setText(info.getAlbum());
        if (flags.get(2))
            artistEdit.setText(info.getArtist());
        if (flags.get(3))
            genreEdit.setText(info.getGenre());
        if (flags.get(4) && info.getFile() != null) {
            try {
                setArt(readAll(new FileInputStream(info.getFile())), "image/png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_ART && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            ContentResolver resolver = getContext().getContentResolver();
            try {
                String type = resolver.getType(data.getData());
                setArt(readAll(resolver.openInputStream(data.getData())), type != null ? type : "image/jpeg");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void setArt(byte[] art, String type) {
        newArt = art;
        newArtType = type;
        showArt(art);
    }

    void showArt(byte[] art) {
        if (art != null)
            artView.setImageBitmap(BitmapFactory.decodeByteArray(art, 0, art.length));
        else
            artView.setImageResource(R.drawable.ic_filler_4);
    }

    /** The art in the file's ID3v2 tag, or null. */
    byte[] embeddedArt() {
        try {
            Mp3File mediaFile = new Mp3File(track.getFile().getAbsolutePath());
            return mediaFile.hasId3v2Tag() ? mediaFile.getId3v2Tag().getAlbumImage() : null;
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len = input.read(buffer); len > 0; len = input.read(buffer))
            bytes.write(buffer, 0, len);
        input.close();
        return bytes.toByteArray();
    }

    /**
     * Writes the tag into a copy without the extension, then puts the copy in place of the file
     * (mp3agic cannot save over the file it reads), as the album-art grabber does.
     */
    class SaveTask extends AsyncTask<Void, Void, Boolean> {
        String title, album, artist, genre;
        com.g.a.ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            title = titleEdit.getText().toString();
            album = albumEdit.getText().toString();
            artist = artistEdit.getText().toString();
            genre = genreEdit.getText().toString();
            dialog = new com.g.a.ProgressDialog(saveButton.getContext());
            dialog.setColorRes(R.color.av_color_bg1);
            dialog.setIcon(R.drawable.ic_polymer_white_24dp);
            dialog.setTitle("Saving");
            dialog.setMessage("Writing the tags to the file.\nPlease wait ...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String path = track.getFile().getAbsolutePath();
            try {
                Mp3File mediaFile = new Mp3File(path);
                ID3v2 tag = mediaFile.hasId3v2Tag() ? mediaFile.getId3v2Tag() : new ID3v24Tag();
                tag.setTitle(title);
                tag.setAlbum(album);
                tag.setArtist(artist);
                try {
                    tag.setGenreDescription(genre);
                } catch (IllegalArgumentException e) {
                    // mp3agic writes only the ID3v1 genre names; any other keeps the file's genre
                }
                if (newArt != null)
                    tag.setAlbumImage(newArt, newArtType);
                mediaFile.setId3v2Tag(tag);
                String temp = AlbumArtGrabberDialog.stripExtension(path);
                mediaFile.save(temp);
                track.getFile().delete();
                new File(temp).renameTo(new File(path));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            track.setTitle(title);
            track.setAlbum(album);
            track.setArtist(artist);
            track.setGenre(genre);
            if (newArt != null)
                saveAlbumArt();
            return true;
        }

        /** Gives the album the new art in the media store, the way the album-art grabber does. */
        void saveAlbumArt() {
            File artDir = new File(new File(Environment.getExternalStorageDirectory(), "Impulse"), "images");
            File artFile = new File(artDir, "#ALBUM#" + album + "#ARTIST#" + artist + ".png");
            if (!AlbumArtGrabberDialog.isWithinDir(artDir, artFile))
                return;
            try {
                artDir.mkdirs();
                FileOutputStream output = new FileOutputStream(artFile);
                output.write(newArt);
                output.close();
                ContentResolver resolver = getContext().getContentResolver();
                ContentValues values = new ContentValues();
                values.put("album_id", track.getYear());
                values.put("_data", artFile.getAbsolutePath());
                resolver.delete(ContentUris.withAppendedId(WorkActivity.albumArtUri, track.getYear()), null, null);
                resolver.insert(WorkActivity.albumArtUri, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            dialog.dismiss();
            if (!saved) {
                Toast.makeText(saveButton.getContext(), "Couldn't write the tags to the file.", Toast.LENGTH_SHORT).show();
                return;
            }
            MediaScannerConnection.scanFile(getContext(), new String[]{track.getFile().getAbsolutePath()}, null, null);
            new UsageDatabase(getContext()).incrementId3Count();
            if (listener != null)
                listener.onTagsSaved(track);
            if (albumSheet != null)
                albumSheet.onTagsSaved(track);
            dismiss();
        }
    }
}
