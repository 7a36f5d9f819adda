package com.garterio.impulser1.model;

/**
 * One row of a playlist: the playlist id and the track id it holds.
 */
public class PlaylistEntry {
    private long playlistId;
    private long trackId;

    public PlaylistEntry(long playlistId, long trackId) {
        this.playlistId = playlistId;
        this.trackId = trackId;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public long getTrackId() {
        return trackId;
    }
}
