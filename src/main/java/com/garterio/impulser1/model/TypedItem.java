package com.garterio.impulser1.model;

/**
 * Pairs an AudioFile with a MediaType tag. Both are stored as given, null included.
 */
public class TypedItem {
    private MediaType type;
    private AudioFile item;

    public TypedItem(MediaType t, AudioFile i) {
        type = t;
        item = i;
    }

    public MediaType getType() {
        return type;
    }

    public AudioFile getItem() {
        return item;
    }
}
