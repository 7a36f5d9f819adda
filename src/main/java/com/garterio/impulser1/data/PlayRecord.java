package com.garterio.impulser1.data;

/**
 * One saved play (a pbt row without its time key), in the column order HistoryCsvWriter writes:
 * title, album, artist, genre, composer, duration, track.
 */
public class PlayRecord {
    private final String title, album, artist, genre, composer, duration, track;

    public PlayRecord(String title, String album, String artist, String genre, String composer,
                          String duration, String track) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.genre = genre;
        this.composer = composer;
        this.duration = duration;
        this.track = track;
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

    public String getGenre() {
        return genre;
    }

    public String getComposer() {
        return composer;
    }

    public String getDuration() {
        return duration;
    }

    public String getTrack() {
        return track;
    }
}
