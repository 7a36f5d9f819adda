package com.garterio.impulser1.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class HistoryCsvWriter {

    /**
     * Truncates csvFile, then writes one unquoted, comma-joined line per record. Each line is
     * preceded by a newline, so the file starts with a blank line and does not end with one. A
     * failed write closes the file and is thrown to the caller.
     */
    public static void writeHistory(File csvFile, ArrayList<PlayRecord> records) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile)))) {
            for (PlayRecord record : records) {
                bw.newLine();
                bw.write(
                        record.getTitle() + "," +
                        record.getAlbum() + "," +
                        record.getArtist() + "," +
                        record.getGenre() + "," +
                        record.getComposer() + "," +
                        record.getDuration() + "," +
                        record.getTrack()
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
