package com.garterio.impulser1.model;

import java.io.File;

/**
 * Track metadata where unknown values are sentinels: -1 for id, year and duration, "Unknown" for
 * the text fields.
 */
public class AudioFile {
    private long id = -1, size, duration = -1, year = -1, dateAdded = 0, dateModified;
    private File file;
    private String title = "Unknown", artist = "Unknown", album = "Unknown", genre = "Unknown", composer = "Unknown";

    /**
     * Nulls and non-positive numbers fall back to the defaults, so year 0 is stored as -1.
     * dateAdded, size, dateModified and file are stored as given, including zero or null.
     */
    public AudioFile(long id, String title, String artist, long duration, String album, long year, String genre, String composer, long dateAdded, long size, long dateModified, File file) {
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
        this.dateAdded = dateAdded;
        this.size = size;
        this.file = file;
        this.dateModified = dateModified;
        if (composer != null) {
            this.composer = composer;
        }
        if (year > 0) {
            this.year = year;
        }
        if (duration > 0) {
            this.duration = duration;
        }
    }

    /**
     * A null title is stored as null here, unlike in the full constructor. Every other field keeps
     * its default.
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
     * Setters store null as given, without the "Unknown" fallback.
     */
    public void setTitle(String ti) {
        this.title = ti;
    }

    public String getTitle() {
        return title;
    }

    public void setArtist(String ar) {
        this.artist = ar;
    }

    public String getArtist() {
        return artist;
    }

    public void setAlbum(String al) {
        this.album = al;
    }

    public long getDuration() {
        return duration;
    }

    public void setGenre(String ge) {
        this.genre = ge;
    }

    public String getAlbum() {
        return album;
    }

    public long getYear() {
        return year;
    }

    public String getGenre() {
        return genre;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public File getFile() {
        return file;
    }

    public long getDateModified() {
        return dateModified;
    }

    public long getSize() {
        return size;
    }

    public String getComposer() {
        return composer;
    }
}
