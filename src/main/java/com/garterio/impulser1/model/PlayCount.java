/*
 * Holds a track id and its count, both set once by the constructor and only read back through
 * getters.
 */
package com.garterio.impulser1.model;

/**
 * How often one track was played.
 */
public class PlayCount {
    private long trackId;
    private long count;

    public PlayCount(long trackId, long count) {
        this.trackId = trackId;
        this.count = count;
    }

    public long getTrackId() {
        return trackId;
    }

    public long getCount() {
        return count;
    }
}
