package com.garterio.impulser1.model;

/**
 * Pairs an AudioFile with a LibraryCategory tag. Both are stored as given, null included.
 */
public class CategorizedTrack {
    private LibraryCategory category;
    private AudioFile track;

    public CategorizedTrack(LibraryCategory category, AudioFile track) {
        this.category = category;
        this.track = track;
    }

    public LibraryCategory getCategory() {
        return category;
    }

    public AudioFile getTrack() {
        return track;
    }
}
