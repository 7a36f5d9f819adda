/*
 * Placeholders written for this project, kept only while the real classes are still in pom.xml's
 * compiler <excludes>: the two sheets that open MediaBottomSheet and are told when it plays or
 * deletes (MediaListSheet and SuggestionsDialog). Each has just the members MediaBottomSheet and
 * ConfirmDeleteDialog call, and does nothing. The issue that brings a real class in deletes its
 * placeholder here (the build fails on the duplicate class until it does).
 */
package com.garterio.impulser1.dialogs;

class MediaListSheet {
    public void refresh() {
    }

    public void dismiss() {
    }
}

class SuggestionsDialog {
    void loadSuggestions() {
    }

    void closeSheet() {
    }
}
