package com.garterio.impulser1.api;

/**
 * What one Last.fm lookup asks about: an artist and a title. The title is a track for
 * track.getInfo and an album for album.getInfo and the saved art's file name.
 */
public class MediaQuery {
    private String artist, title, artUrl;
    private long artistId = -1, albumId = -1;

    public MediaQuery(String artist, String title, long artistId, long albumId) {
        this.artist = artist;
        this.title = title;
        this.artistId = artistId;
        this.albumId = albumId;
    }

    public MediaQuery(String artist, String title, String artUrl) {
        this.artist = artist;
        this.title = title;
        this.artUrl = artUrl;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    /** The title, for callers that ask about an album. */
    public String getAlbum() {
        return title;
    }

    public String getArtUrl() {
        return artUrl;
    }

    public long getArtistId() {
        return artistId;
    }

    public long getAlbumId() {
        return albumId;
    }
}
