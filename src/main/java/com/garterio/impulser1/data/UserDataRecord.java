package com.garterio.impulser1.data;

/**
 * One saved play (a pbt row without its time key), in the column order SettingsCsvWriter writes:
 * title, album, artist, genre, composer, duration, track.
 */
public class UserDataRecord {
    private final String title, album, artist, genre, composer, duration, track;

    public UserDataRecord(String title, String album, String artist, String genre, String composer,
                          String duration, String track) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.genre = genre;
        this.composer = composer;
        this.duration = duration;
        this.track = track;
    }

    public String firstColumn() {
        return title;
    }

    public String secondColumn() {
        return album;
    }

    public String thirdColumn() {
        return artist;
    }

    public String fourthColumn() {
        return genre;
    }

    public String fifthColumn() {
        return composer;
    }

    public String sixthColumn() {
        return duration;
    }

    public String seventhColumn() {
        return track;
    }
}
