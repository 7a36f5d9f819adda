package com.garterio.impulser1.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateRecord {

    private long timestamp, id;
    private String formattedDate;

    /**
     * timeMillis is epoch milliseconds. showTime appends the 24-hour time after the
     * day/month/year date.
     */
    public DateRecord(long timeMillis, long id, boolean showTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        this.id = id;
        timestamp = timeMillis;
        formattedDate = new SimpleDateFormat("dd/MM/yyyy" + (showTime ? " - HH:mm:ss" : ""), Locale.getDefault()).format(calendar.getTime());
    }

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    /** The day as "dd/MM/yyyy" (the daily counts are built without the time). */
    public String getDate() {
        return getFormattedDate();
    }

    /** The daily counts keep the day's play count in id. */
    public long getPlayCount() {
        return getId();
    }

    /** Days since the epoch, the day's place on the timeline's x axis. */
    public float getDayIndex() {
        return timestamp / 86400000f;
    }
}
