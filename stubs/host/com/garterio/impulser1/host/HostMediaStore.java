/*
 * Part of the app's host (Robolectric stands in for the device): a small MediaStore for the
 * album-art grabber and the tag editor. It lists the songs it is given, has no album art until
 * some is inserted, and keeps the inserted album-art rows. Register it with
 * Robolectric.setupContentProvider(HostMediaStore.class, "media").
 */
package com.garterio.impulser1.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.garterio.impulser1.model.AudioFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class HostMediaStore extends ContentProvider {
    /** The audio rows: the library the host lists. */
    public static List<AudioFile> songs = new ArrayList<>();
    /** Album-art rows inserted (album_id, _data). */
    public static final List<ContentValues> albumArt = new ArrayList<>();

    @Override
    public boolean onCreate() {
        albumArt.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.getPath().endsWith("/genres"))
            return new MatrixCursor(new String[]{MediaStore.Audio.Genres.NAME});
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATA});
        for (AudioFile s : songs)
            cursor.addRow(new Object[]{s.getId(), s.getTitle(), s.getArtist(), s.getDuration(), s.getAlbum(),
                    s.getYear(), null, s.getDateAdded(), s.getSize(), s.getDateModified(), s.getFile().getPath()});
        return cursor;
    }

    /** An album's art file, once a row names one. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String albumId = uri.getLastPathSegment();
        for (ContentValues row : albumArt)
            if (albumId.equals(row.getAsString("album_id")))
                return ParcelFileDescriptor.open(new File(row.getAsString("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        albumArt.add(values);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
