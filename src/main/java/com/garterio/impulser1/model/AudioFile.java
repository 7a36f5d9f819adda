/*
 * Holds one track's metadata; the full constructor fills missing values with sentinel defaults,
 * while the title-only constructor and the setters store what they get without checks.
 */
package com.garterio.impulser1.model;

import java.io.File;

/**
 * Track metadata where unknown values are sentinels: -1 for id, album id and artist id, "Unknown" for
 * the text fields.
 */
public class AudioFile {
    /**
     * track and dateAdded have no initializer, so they start at 0, as duration does.
     */
    private long id = -1, track, artistId = -1, albumId = -1, duration = 0, dateAdded;
    private File file;
    private String title = "Unknown", artist = "Unknown", album = "Unknown", genre = "Unknown", composer = "Unknown";

    /**
     * Nulls and non-positive numbers fall back to the defaults, so album id 0 is stored as -1.
     * duration, track, dateAdded and file are stored as given, including zero or null.
     */
    public AudioFile(long id, String title, String artist, long artistId, String album, long albumId, String genre, String composer, long duration, long track, long dateAdded, File file) {
        // For example, id 0 leaves -1 in place, while id 7 is stored as 7.
        if (id > 0)
            this.id = id;
        if (title != null) {
            this.title = title;
        }
        if (artist != null) {
            this.artist = artist;
        }

        if (album != null) {
            this.album = album;
        }

        if (genre != null) {
            this.genre = genre;
        }
        this.duration = duration;
        this.track = track;
        this.file = file;
        this.dateAdded = dateAdded;
        if (composer != null) {
            this.composer = composer;
        }
        if (albumId > 0) {
            this.albumId = albumId;
        }
        if (artistId > 0) {
            this.artistId = artistId;
        }
    }

    /**
     * Title-only form: the title is stored even if null, and every other field keeps its default,
     * with ids -1, numbers 0, text "Unknown" and file null.
     */
    public AudioFile(String title) {
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Unlike the constructor, setters store null as given, so setTitle(null) makes getTitle return
     * null.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getGenre() {
        return genre;
    }

    public long getDuration() {
        return duration;
    }

    public File getFile() {
        return file;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public long getTrack() {
        return track;
    }

    public String getComposer() {
        return composer;
    }
}
