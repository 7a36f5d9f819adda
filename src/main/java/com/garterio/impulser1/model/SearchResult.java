package com.garterio.impulser1.model;

/**
 * One online search result: a track, an album of an artist, or a track of an album.
 */
public class SearchResult {
    private String title, album, artist, albumArtist, artUrl;

    /** An album of an artist. */
    public SearchResult(String album, String artist, String artUrl) {
        this.album = album;
        this.artist = artist;
        this.artUrl = artUrl;
    }

    /** A track found by title. */
    public SearchResult(String title, String album, String artist, String artUrl) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.artUrl = artUrl;
    }

    /** A track of an album, with the track's own artist and the album's. */
    public SearchResult(String title, String artist, String album, String albumArtist, String artUrl) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumArtist = albumArtist;
        this.artUrl = artUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getArtUrl() {
        return artUrl;
    }

    /** The album's cover, the same address as getArtUrl. */
    public String getCover() {
        return artUrl;
    }

    /** The track's artist, or the album's when the track names none. */
    public String getSubtitle() {
        return artist != null ? artist : albumArtist;
    }
}
