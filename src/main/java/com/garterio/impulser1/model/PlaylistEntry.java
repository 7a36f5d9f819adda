package com.garterio.impulser1.model;

/**
 * One row of a playlist: the playlist id and the track id it holds.
 */
public class PlaylistEntry {
    private long pid;
    private long sid;

    public PlaylistEntry(long pid, long sid) {
        this.pid = pid;
        this.sid = sid;
    }

    public long getPid() {
        return pid;
    }

    public long getTrackId() {
        return sid;
    }
}
