package com.garterio.impulser1.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Immutable record of one history event. The time and date strings are fixed when it is built,
 * using the default time zone and locale.
 */
public class HistoryEvent {
    private final String name, artist, album, mimeType, path, extra, kind;
    private final String timeText, dateText;
    private final long timeMillis;

    public HistoryEvent(long time, String kind_, String name, String artist, String path_, String album, String mimeType, String extra_) {
        this.name = name;
        this.artist = artist;
        this.album = album;
        this.mimeType = mimeType;
        timeMillis = time;
        path = path_;
        extra = extra_;
        kind = kind_;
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

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTimeText() {
        return timeText;
    }

    public String getDateText() {
        return dateText;
    }

    public String getKind() {
        return kind;
    }
}
