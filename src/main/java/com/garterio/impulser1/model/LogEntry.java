/*
 * Keeps one log message with its epoch-millisecond time and a "dd/MM/yyyy - HH:mm:ss" string fixed
 * at construction in the default time zone and locale.
 */
package com.garterio.impulser1.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LogEntry {
    private long timeMillis;
    private String title, body, formattedDate;

    public LogEntry(String title, String body, long timeMillis) {
        this.title = title;
        this.body = body;
        this.timeMillis = timeMillis;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        formattedDate = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.getDefault()).format(calendar.getTime());

    }

    /**
     * Empty form: title, body and formattedDate stay null and timeMillis stays 0.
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
