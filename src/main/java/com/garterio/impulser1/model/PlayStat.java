package com.garterio.impulser1.model;

/**
 * One recently played entry: the track id and when it was played (ms).
 */
public class PlayStat {
    private long sid;
    private long time;

    public PlayStat(long sid, long time) {
        this.sid = sid;
        this.time = time;
    }

    public long getTrackId() {
        return sid;
    }

    public long getPlayedAt() {
        return time;
    }
}
