package com.garterio.impulser1.model;

public class Genre {
    private String name = "Unknown";
    private long id = -1;

    /**
     * Both fields are overwritten, so a null name is kept instead of "Unknown".
     */
    public Genre(long i, String name) {
        id = i;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
