/*
 * Records one track's play counts keyed by date, alongside its name, album, artist and genre, and
 * renders them as text in date order.
 */
package com.garterio.impulser1.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PlayHistory {
    private HashMap<Long, Long> playCounts = new HashMap<>();
    private String name, album, artist, genre;

    public PlayHistory(String name, String album, String artist, String genre) {
        this.album = album;
        this.genre = genre;
        this.artist = artist;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlayCount(Long date, Long count) {
        // A repeated date replaces the earlier count; it is not added to it.
        playCounts.put(date, count);
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getGenre() {
        return genre;
    }

    public HashMap<Long, Long> getPlayCounts() {
        // Returns the live map, so changes made by callers change this record.
        return playCounts;
    }

    @Override
    public String toString() {
        String answer = name + "\n" + album + "\n" + artist + "\n" + genre;
        ArrayList<Long> sortedDates = new ArrayList<>(playCounts.keySet());
        // Keys sort in ascending order; for example, dates 300 and 100 print 100 first, and a null
        // count prints as "null".
        Collections.sort(sortedDates);
        for (Long date : sortedDates) {
            Long count = playCounts.get(date);
            answer += "\nDate : " + date + " Count : " + String.valueOf(count);
        }


        return answer;
    }
}
