/*
 * Placeholders written for this project, kept only while the real classes are still in pom.xml's
 * compiler <excludes>: the sheets and dialogs that the library pages open (issue 5: MediaBottomSheet,
 * ConfirmDeleteDialog, CreatePlaylistDialog, InformationDialog). Each has
 * just the members the pages call, and opens nothing. The issue that brings a real class in deletes
 * its placeholder here (the build fails on the duplicate class until it does).
 */
package com.garterio.impulser1.dialogs;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.model.Genre;
import com.garterio.impulser1.model.Song;

import java.util.ArrayList;

class MediaBottomSheet {
    enum ListType {ALBUM, ARTIST, GENRE, PLAYLIST}

    static MediaBottomSheet newInstance() {
        return new MediaBottomSheet();
    }

    void setSource(Song source, ListType type) {
    }

    void setPlaylist(Genre playlist) {
    }

    void show(FragmentManager manager) {
    }
}

class ConfirmDeleteDialog {
    static ConfirmDeleteDialog newInstance(Object item, WorkActivity.MediaCategory type) {
        return new ConfirmDeleteDialog();
    }

    ConfirmDeleteDialog setListeners(View.OnClickListener cancel, View.OnClickListener confirm) {
        return this;
    }

    void startDelete() {
    }

    void show(FragmentManager manager, String tag) {
    }
}

class CreatePlaylistDialog {
    static CreatePlaylistDialog newInstance() {
        return new CreatePlaylistDialog();
    }

    void setSongs(ArrayList<AudioFile> songs) {
    }

    void show(FragmentManager manager) {
    }
}

class InformationDialog {
    static InformationDialog newInstance() {
        return new InformationDialog();
    }

    void setSong(AudioFile song) {
    }

    void show(FragmentManager manager) {
    }
}
