package com.garterio.impulser1.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class SettingsCsvWriter {

    /**
     * Truncates csvFile, then writes one unquoted, comma-joined line per record. Each line is
     * preceded by a newline, so the file starts with a blank line and does not end with one. A
     * failed write closes the file and is thrown to the caller.
     */
    public static void writeSettings(File csvFile, ArrayList<UserDataRecord> userDataRecords) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile)))) {
            for (UserDataRecord record : userDataRecords) {
                bw.newLine();
                bw.write(
                        record.firstColumn() + "," +
                        record.secondColumn() + "," +
                        record.thirdColumn() + "," +
                        record.fourthColumn() + "," +
                        record.fifthColumn() + "," +
                        record.sixthColumn() + "," +
                        record.seventhColumn()
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
