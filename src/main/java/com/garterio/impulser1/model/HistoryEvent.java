package com.garterio.impulser1.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Immutable record of one play in the history (a pbt row, in its column order: time, title, album,
 * artist, genre, composer, duration, track). The time and date strings are fixed when it is built,
 * using the default time zone and locale.
 */
public class HistoryEvent {
    private final String album, artist, composer, duration, genre, track, title;
    private final String timeText, dateText;
    private final long timeMillis;

    public HistoryEvent(long time, String title, String album, String artist, String genre, String composer, String duration, String track) {
        this.album = album;
        this.artist = artist;
        this.composer = composer;
        this.duration = duration;
        timeMillis = time;
        this.genre = genre;
        this.track = track;
        this.title = title;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Time and date are kept as separate strings: 24-hour hours:minutes:seconds, and
        // day/month/year.
        timeText = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(calendar.getTime());
        dateText = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(calendar.getTime());
    }

    // Getters
    public long getTimeMillis() {
        return timeMillis;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getDuration() {
        return duration;
    }

    public String getTimeText() {
        return timeText;
    }

    public String getDateText() {
        return dateText;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return getTimeText();
    }
}
