package com.garterio.impulser1.model;

/**
 * Ids stay -1 unless the given value is positive or exactly -100. A null title or artist stays
 * "Unknown".
 */
public class Song {
    private long albumId = -1, id = -1;
    private String title = "Unknown", artist = "Unknown", path;

    public Song(long songID, long albumID, String songTitle, String songArtist) {
        if (songID > 0 || songID == -100)
            this.id = songID;
        if (albumID > 0 || albumID == -100)
            this.albumId = albumID;
        if (songTitle != null) {
            title = songTitle;
        }
        if (songArtist != null) {
            artist = songArtist;
        }
    }

    /**
     * Path-only form: ids remain -1 and title and artist remain "Unknown".
     */
    public Song(String path) {
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
