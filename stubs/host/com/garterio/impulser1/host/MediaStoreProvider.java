/*
 * Stand-in written for this project: the device's media provider (authority "media"), which
 * Robolectric does not have. It answers the MediaStore queries the app makes from a folder of MP3
 * files whose tags it reads with mp3agic: the audio media table and its columns, the genres of an
 * audio id, and album art (the file saved under albumart, else the picture in the tag). The app's
 * inserts, updates and deletes change its tables as they would on a device.
 */
package com.garterio.impulser1.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    /** The provider registered last; the media scanner (ShadowMediaScanner) scans files into it. */
    static MediaStoreProvider current;

    /** Registers a provider for the authority "media" that serves the MP3 files in the folder. */
    public static MediaStoreProvider register(File folder) {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.scan(folder);
        current = provider;
        return provider;
    }

    private SQLiteDatabase db;
    private final Map<Long, byte[]> embeddedArt = new HashMap<>();
    /** "column:value" → the id every row with that artist or album gets, kept when rows go. */
    private final Map<String, Long> keys = new HashMap<>();

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                database.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, artist TEXT, artist_id INTEGER, album TEXT,"
                        + " album_id INTEGER, composer TEXT, duration INTEGER, track INTEGER, year INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, _size INTEGER, mime_type TEXT,"
                        + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
                database.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                database.execSQL("CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)");
                database.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** Adds a row for each MP3 file in the folder, in name order. */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File file : files)
            if (file.getName().toLowerCase().endsWith(".mp3"))
                add(file);
    }

    /** Reads the file's tags into its row, as the media scanner does: a new row, or its own again. */
    void add(File file) {
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file.getAbsolutePath());
        } catch (Exception e) {
            return;
        }
        ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
        String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
        String artist = tag != null && tag.getArtist() != null ? tag.getArtist() : "<unknown>";
        String album = tag != null && tag.getAlbum() != null ? tag.getAlbum() : file.getParentFile().getName();

        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("title", tag != null && tag.getTitle() != null ? tag.getTitle() : name);
        values.put("artist", artist);
        values.put("artist_id", key("artist", artist));
        values.put("album", album);
        values.put("album_id", key("album", album));
        values.put("composer", mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getComposer() : null);
        values.put("duration", mp3.getLengthInMilliseconds());
        values.put("track", tag != null ? number(tag.getTrack()) : 0);
        values.put("year", tag != null ? number(tag.getYear()) : 0);
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("_size", file.length());
        values.put("mime_type", "audio/mpeg");
        long id;
        try (Cursor c = db.rawQuery("SELECT _id FROM audio WHERE _data = ?", new String[]{file.getAbsolutePath()})) {
            id = c.moveToFirst() ? c.getLong(0) : -1;
        }
        if (id == -1) {
            id = db.insert("audio", null, values);
        } else {
            db.update("audio", values, "_id = ?", new String[]{String.valueOf(id)});
            db.delete("audio_genres_map", "audio_id = ?", new String[]{String.valueOf(id)});
        }

        String genre = tag != null ? tag.getGenreDescription() : null;
        if (genre != null) {
            ContentValues g = new ContentValues();
            g.put("name", genre);
            db.insertWithOnConflict("genres", null, g, SQLiteDatabase.CONFLICT_IGNORE);
            db.execSQL("INSERT INTO audio_genres_map SELECT ?, _id FROM genres WHERE name = ?",
                    new Object[]{id, genre});
        }
        if (mp3.hasId3v2Tag() && mp3.getId3v2Tag().getAlbumImage() != null)
            embeddedArt.put(values.getAsLong("album_id"), mp3.getId3v2Tag().getAlbumImage());
    }

    /** The id shared by every row with the same value in the column, new values numbered on. */
    private long key(String column, String value) {
        if (!keys.containsKey(column + ":" + value)) {
            long next = 1;
            for (Map.Entry<String, Long> known : keys.entrySet())
                if (known.getKey().startsWith(column + ":"))
                    next = Math.max(next, known.getValue() + 1);
            keys.put(column + ":" + value, next);
        }
        return keys.get(column + ":" + value);
    }

    /** "3/12" → 3; text that is no number → 0. */
    private static long number(String text) {
        if (text == null)
            return 0;
        String digits = text.trim().split("/")[0].trim();
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** [volume, "audio", table, id?, "genres"?] of a content://media/... address. */
    private static List<String> parts(Uri uri) {
        return uri.getPathSegments();
    }

    private static boolean audio(List<String> p) {
        return p.size() >= 3 && p.get(1).equals("audio") && p.get(2).equals("media");
    }

    private static boolean art(List<String> p) {
        return p.size() >= 3 && p.get(1).equals("audio") && p.get(2).equals("albumart");
    }

    /** The caller's selection, narrowed to the row an address ending in an id names. */
    private static String selection(List<String> p, String column, String selection) {
        if (p.size() != 4)
            return selection;
        return selection == null || selection.isEmpty() ? column + " = ?" : "(" + selection + ") AND " + column + " = ?";
    }

    /** The caller's arguments, and the address's id for the added condition. */
    private static String[] args(List<String> p, String[] selectionArgs) {
        if (p.size() != 4)
            return selectionArgs;
        String[] all = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        all[all.length - 1] = p.get(3);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> p = parts(uri);
        if (audio(p) && p.size() == 5 && p.get(4).equals("genres"))
            return db.rawQuery("SELECT genres._id AS _id, genres.name AS name FROM genres"
                    + " JOIN audio_genres_map ON genres._id = genre_id WHERE audio_id = ?", new String[]{p.get(3)});
        if (audio(p) && p.size() <= 4)
            return db.query("audio", projection, selection(p, "_id", selection), args(p, selectionArgs),
                    null, null, sortOrder);
        if (art(p))
            return db.query("album_art", projection, selection(p, "album_id", selection), args(p, selectionArgs),
                    null, null, sortOrder);
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> p = parts(uri);
        if (audio(p)) {
            long id = db.insert("audio", null, values);
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }
        if (art(p)) {
            long id = db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return id < 0 ? null : ContentUris.withAppendedId(uri, values.getAsLong("album_id"));
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> p = parts(uri);
        if (audio(p))
            return db.update("audio", values, selection(p, "_id", selection), args(p, selectionArgs));
        if (art(p))
            return db.update("album_art", values, selection(p, "album_id", selection), args(p, selectionArgs));
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> p = parts(uri);
        if (audio(p))
            return db.delete("audio", selection(p, "_id", selection), args(p, selectionArgs));
        if (art(p)) {
            if (p.size() == 4)
                embeddedArt.remove(Long.parseLong(p.get(3)));
            return db.delete("album_art", selection(p, "album_id", selection), args(p, selectionArgs));
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return art(parts(uri)) ? "image/*" : "audio/mpeg";
    }

    /** albumart/<album id>: the file saved for the album, else the picture in its files' tags. */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> p = parts(uri);
        if (!art(p) || p.size() != 4)
            throw new FileNotFoundException(uri.toString());
        long albumId = Long.parseLong(p.get(3));
        try (Cursor c = db.rawQuery("SELECT _data FROM album_art WHERE album_id = ?",
                new String[]{String.valueOf(albumId)})) {
            if (c.moveToFirst() && c.getString(0) != null && new File(c.getString(0)).exists())
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        byte[] picture = embeddedArt.get(albumId);
        if (picture == null)
            throw new FileNotFoundException(uri.toString());
        File file = new File(getContext().getCacheDir(), "albumart-" + albumId);
        if (file.length() != picture.length) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(picture);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
