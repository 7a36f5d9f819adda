package com.garterio.impulser1.model;

/**
 * The library's categories that a CategorizedTrack can be tagged with.
 */
public enum LibraryCategory {
    ALBUM,
    ARTIST,
    GENRE,
    SONG,
    PLAYLIST
}
