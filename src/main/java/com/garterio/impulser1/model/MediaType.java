package com.garterio.impulser1.model;

/**
 * Kinds of media that a TypedItem can be tagged with.
 */
public enum MediaType {
    ALBUM,
    ARTIST,
    GENRE,
    SONG,
    PLAYLIST
}
