package com.garterio.impulser1;

import android.content.Context;
import android.os.AsyncTask;

import com.garterio.impulser1.data.HistoryCsvWriter;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.database.UsageDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the usage report that UserExperienceSheet asks for.
 */
public class FeedbackReporter {
    Context context;
    WorkActivity activity;

    public FeedbackReporter(Context context, WorkActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Sends the report in the background while reports are switched on (force sends it when they
     * are off too): the usage counters and the time of the last report, and with the media switch
     * on the play history, written as CSV by HistoryCsvWriter. The report goes as a form to the
     * report address (AppDatabase.getReportUrl); once the receiver has taken it, its time becomes
     * the "Last" time of UserExperienceSheet.
     */
    public void sendReport(boolean force) {
        new ReportTask(context.getApplicationContext(), force).execute();
    }

    static class ReportTask extends AsyncTask<Void, Void, Void> {
        final Context context;
        final boolean force;

        ReportTask(Context context, boolean force) {
            this.context = context;
            this.force = force;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            UsageDatabase usageDatabase = new UsageDatabase(context);
            if (!force && !usageDatabase.getMainStatus()) return null;

            StringBuilder form = new StringBuilder();
            try {
                addField(form, "themescount", "" + usageDatabase.getThemesCount());
                addField(form, "eqcount", "" + usageDatabase.getEqCount());
                addField(form, "grabbercount", "" + usageDatabase.getGrabberCount());
                addField(form, "tlcount", "" + usageDatabase.getTlCount());
                addField(form, "id3count", "" + usageDatabase.getId3Count());
                addField(form, "tncount", "" + usageDatabase.getTnCount());
                addField(form, "sdate", "" + usageDatabase.getSessionStart());
                if (usageDatabase.getMediaStatus()) {
                    File csvFile = new File(context.getCacheDir(), "history.csv");
                    HistoryCsvWriter.writeHistory(csvFile, usageDatabase.getPlayRecords());
                    addField(form, "history", readText(csvFile));
                }

                HttpURLConnection connection = (HttpURLConnection) new URL(
                        new AppDatabase(context).getReportUrl()).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code / 100 != 2) return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            usageDatabase.setSessionStart();
            return null;
        }
    }

    static void addField(StringBuilder form, String name, String value) throws IOException {
        if (form.length() > 0) form.append('&');
        form.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        in.close();
        return bytes.toString("UTF-8");
    }
}
