package com.garterio.impulser1.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The date text is formatted once at construction, in the default time zone and locale, as
 * day/month/year - 24-hour hours:minutes:seconds.
 */
public class LogEntry {
    private long timeMillis;
    private String title, body, formattedDate;

    public LogEntry(String ti, String bo, long ti_mi) {
        title = ti;
        body = bo;
        timeMillis = ti_mi;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ti_mi);
        formattedDate = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.getDefault()).format(calendar.getTime());

    }

    /**
     * Leaves every field null or zero, including the formatted date.
     */
    public LogEntry() {

    }

    // Getters
    public long getTimeMillis() {
        return timeMillis;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }
}
