package com.garterio.impulser1.model;

/**
 * One recently played entry: the track id and when it was played (ms).
 */
public class PlayStat {
    private long trackId;
    private long playedAt;

    public PlayStat(long trackId, long playedAt) {
        this.trackId = trackId;
        this.playedAt = playedAt;
    }

    public long getTrackId() {
        return trackId;
    }

    public long getPlayedAt() {
        return playedAt;
    }
}
