package com.garterio.impulser1.model;

/**
 * One playlist (a plnt row): its id and name.
 */
public class PlaylistInfo {
    private String name = "Unknown";
    private long id = -1;

    /**
     * Both fields are overwritten, so a null name is kept instead of "Unknown".
     */
    public PlaylistInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
