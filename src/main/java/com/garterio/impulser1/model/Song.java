package com.garterio.impulser1.model;

/**
 * One entry of the album, artist or genre list (WorkActivity.albumList, artistList, genreList).
 * Ids stay -1 unless the given value is positive or exactly -100. A null title or artist stays
 * "Unknown".
 */
public class Song {
    private long albumId = -1, id = -1;
    private String title = "Unknown", artist = "Unknown", genre;

    public Song(long id, long albumId, String name, String artistName) {
        if (id > 0 || id == -100)
            this.id = id;
        if (albumId > 0 || albumId == -100)
            this.albumId = albumId;
        if (name != null) {
            title = name;
        }
        if (artistName != null) {
            artist = artistName;
        }
    }

    /**
     * Genre form: ids remain -1 and title and artist remain "Unknown".
     */
    public Song(String genre) {
        this.genre = genre;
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

    public String getGenre() {
        return genre;
    }
}
