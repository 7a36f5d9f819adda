/*
 * Stores usage data in the SQLite file use.db. Table opd holds named options as text: six feature
 * counters starting at '0', two on/off flags starting at 'true', and a session start seeded as
 * '-1'. Table pbt holds one row per played track, keyed by its save time in epoch milliseconds.
 * Each public method opens the database, works and closes it, and the increments read through
 * their getter before writing in a second open. onCreate seeds no opd rows, so ensureOptions must
 * run before setters or increments can change anything. Getters fall back to 0, true or -1 when a
 * row is missing.
 */
package com.garterio.impulser1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.garterio.impulser1.R;
import com.garterio.impulser1.data.PlayRecord;
import com.garterio.impulser1.model.AudioFile;
import com.garterio.impulser1.model.HistoryEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class UsageDatabase extends SQLiteOpenHelper
{
    private final Context context;

    public UsageDatabase(Context context)
    {
        // As in the stats database, the version comes from the app_version string resource, so
        // raising it runs onUpgrade on the next open.
        super(context, "use.db", null, Integer.parseInt(context.getResources().getString(R.string.app_version)));
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Both tables use IF NOT EXISTS, so onUpgrade can rerun this on a populated file. Every
        // pbt column is TEXT, including time and duration.
        db.execSQL("CREATE TABLE IF NOT EXISTS opd(context TEXT PRIMARY KEY, value TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS pbt(time TEXT PRIMARY KEY, title TEXT, album TEXT,"
                +" artist TEXT, genre TEXT, composer TEXT, duration TEXT, track TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Adds missing tables and then missing opd keys, leaving stored values as they are.
        onCreate(db);
        initOptions(db);
    }

    /**
     * Seeds each of the nine opd keys only when it is absent: the six counters with '0', sdate
     * with '-1', and mainstatus and mediastatus with 'true'.
     */
    private void initOptions(SQLiteDatabase db)
    {
        if(!rowExists(db, "opd", "context", "themescount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "themescount");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "eqcount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "eqcount");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "grabbercount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "grabbercount");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "id3count"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "id3count");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "tlcount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "tlcount");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "tncount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "tncount");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "sdate"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "sdate");
            cv.put("value", "-1");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "mainstatus"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "mainstatus");
            cv.put("value", "true");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "mediastatus"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "mediastatus");
            cv.put("value", "true");
            db.insert("opd", null, cv);
        }
    }

    /*
    Creates table entries if they don't exist
     */
    public void ensureOptions()
    {
        // Applies the same nine defaults as initOptions, on a connection opened here and closed at
        // the end. Call it before any setter or increment, since an update on a missing key
        // matches no row.
        SQLiteDatabase db = getWritableDatabase();
        if(!rowExists(db, "opd", "context", "themescount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "themescount");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "eqcount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "eqcount");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "grabbercount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "grabbercount");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "id3count"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "id3count");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "tlcount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "tlcount");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "tncount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "tncount");
            cv.put("value", "0");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "sdate"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "sdate");
            cv.put("value", "-1");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "mainstatus"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "mainstatus");
            cv.put("value", "true");
            db.insert("opd", null, cv);
        }
        if(!rowExists(db, "opd", "context", "mediastatus"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "mediastatus");
            cv.put("value", "true");
            db.insert("opd", null, cv);
        }
        db.close();
    }



    /**
     * Every increment below follows one pattern: read the value through its getter, then write
     * value + 1 as text, so '7' becomes '8'. With the key missing, the getter gives 0, but the
     * update changes nothing.
     */
    public void incrementTnCount()
    {
        long oldcount = getTnCount();

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("value", "" + (oldcount + 1));
        db.update("opd", cv, "context=?", new String[]{"tncount"});
        db.close();
    }

    /**
     * Every count getter reads the text for its key and parses it as long. It returns 0 when the
     * key has no row, and a non-numeric value makes Long.parseLong throw.
     */
    public long getTnCount()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM opd WHERE context=?", new String[]{"tncount"});
        c.moveToFirst();
        long count;
        if(c.getCount() > 0)
        {
            count = Long.parseLong(c.getString(0));
        }
        else
            count = 0;
        c.close();
        db.close();
        return count;
    }

    /**
     * Same read-then-write pattern, applied to the id3count key.
     */
    public void incrementId3Count()
    {
        long oldcount = getId3Count();

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("value", "" + (oldcount + 1));
        db.update("opd", cv, "context=?", new String[]{"id3count"});
        db.close();
    }

    public long getId3Count()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM opd WHERE context=?", new String[]{"id3count"});
        c.moveToFirst();
        long count;
        if(c.getCount() > 0)
        {
            count = Long.parseLong(c.getString(0));
        }
        else
            count = 0;
        c.close();
        db.close();
        return count;
    }

    /**
     * Same read-then-write pattern, applied to the eqcount key.
     */
    public void incrementEqCount()
    {
        long oldcount = getEqCount();

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("value", "" + (oldcount + 1));
        db.update("opd", cv, "context=?", new String[]{"eqcount"});
        db.close();
    }

    public long getEqCount()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM opd WHERE context=?", new String[]{"eqcount"});
        c.moveToFirst();
        long count;
        if(c.getCount() > 0)
        {
            count = Long.parseLong(c.getString(0));
        }
        else
            count = 0;
        c.close();
        db.close();
        return count;
    }

    /**
     * Same read-then-write pattern, applied to the themescount key.
     */
    public void incrementThemesCount()
    {
        long oldcount = getThemesCount();

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("value", "" + (oldcount + 1));
        db.update("opd", cv, "context=?", new String[]{"themescount"});
        db.close();
    }

    public long getThemesCount()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM opd WHERE context=?", new String[]{"themescount"});
        c.moveToFirst();
        long count;
        if(c.getCount() > 0)
        {
            count = Long.parseLong(c.getString(0));
        }
        else
            count = 0;
        c.close();
        db.close();
        return count;
    }


    /**
     * Same read-then-write pattern, applied to the grabbercount key.
     */
    public void incrementGrabberCount()
    {
        long oldcount = getGrabberCount();

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("value", "" + (oldcount + 1));
        db.update("opd", cv, "context=?", new String[]{"grabbercount"});
        db.close();
    }

    public long getGrabberCount()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM opd WHERE context=?", new String[]{"grabbercount"});
        c.moveToFirst();
        long count;
        if(c.getCount() > 0)
        {
            count = Long.parseLong(c.getString(0));
        }
        else
            count = 0;
        c.close();
        db.close();
        return count;
    }

    /**
     * Same read-then-write pattern, applied to the tlcount key.
     */
    public void incrementTlCount()
    {
        long oldcount = getTlCount();

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("value", "" + (oldcount + 1));
        db.update("opd", cv, "context=?", new String[]{"tlcount"});
        db.close();
    }

    public long getTlCount()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM opd WHERE context=?", new String[]{"tlcount"});
        c.moveToFirst();
        long count;
        if(c.getCount() > 0)
        {
            count = Long.parseLong(c.getString(0));
        }
        else
            count = 0;
        c.close();
        db.close();
        return count;
    }






    public void setMainStatus(boolean on)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        // Concatenating with "" stores the text 'true' or 'false', which getMainStatus reads back
        // with Boolean.parseBoolean.
        cv.put("value", "" + on);
        db.update("opd", cv, "context=?", new String[]{"mainstatus"});
        db.close();
    }

    public void setMediaStatus(boolean on)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        // Stores 'true' or 'false' as text for the mediastatus key, read back by getMediaStatus.
        cv.put("value", "" + on);
        db.update("opd", cv, "context=?", new String[]{"mediastatus"});
        db.close();
    }

    public boolean getMainStatus()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM opd WHERE context=?", new String[]{"mainstatus"});
        c.moveToFirst();
        // The default is true when the key has no row. Any stored text other than 'true', ignoring
        // case, reads as false.
        boolean b = true;
        if(c.getCount() > 0)
        {
            b = Boolean.parseBoolean(c.getString(0));
        }
        c.close();
        db.close();
        return b;
    }

    public boolean getMediaStatus()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM opd WHERE context=?", new String[]{"mediastatus"});
        c.moveToFirst();
        // As in getMainStatus, a missing row gives true and any text but 'true' gives false.
        boolean b = true;
        if(c.getCount() > 0)
        {
            b = Boolean.parseBoolean(c.getString(0));
        }
        c.close();
        db.close();
        return b;
    }

    public long currentTimeMillis()
    {
        // Wall-clock now in epoch milliseconds. saveTrack uses it as the pbt key.
        return Calendar.getInstance().getTimeInMillis();
    }


    public void setSessionStart()
    {
        // Overwrites sdate with the current time, which isSessionActive then measures against.
        long start = Calendar.getInstance().getTimeInMillis();

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("value", "" + start);
        db.update("opd", cv, "context=?", new String[]{"sdate"});
        db.close();
    }

    /**
     * Active while the stored start is less than one hour old (DateUtils.HOUR_IN_MILLIS, 3,600,000
     * ms). A start at 10:00:00 is active at 10:59:59 and inactive from 11:00:00. A missing row is
     * inactive, and a start later than now gives a negative difference and stays active.
     */
    public boolean isSessionActive()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM opd WHERE context=?", new String[]{"sdate"});
        c.moveToFirst();
        boolean active = true;
        long now = Calendar.getInstance().getTimeInMillis();
        if(c.getCount() > 0)
        {
            long time = Long.parseLong(c.getString(0));
            // With the seeded sdate of '-1', now minus -1 is far above 3,600,000, so a session
            // start that was never set reads as inactive.
            if(now - time >= DateUtils.HOUR_IN_MILLIS)
            {
                active = false;
            }
        }
        else
            active = false;
        c.close();
        db.close();
        return active;
    }

    public long getSessionStart()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM opd WHERE context=?", new String[]{"sdate"});
        c.moveToFirst();
        // -1 comes back both when the row is missing and when setSessionStart has never run, since
        // sdate is seeded with '-1'.
        long start = -1;
        if(c.getCount() > 0)
        {
            start = Long.parseLong(c.getString(0));
        }
        c.close();
        db.close();
        return start;
    }

    public void saveTrack(AudioFile track)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The key is the save time; a save in the same millisecond as another takes the next free
        // one, so no play is lost to the primary key.
        long time = currentTimeMillis();
        while (rowExists(db, "pbt", "time", "" + time))
            time++;
        cv.put("time", Long.toString(time));
        // Concatenating with "" turns a null field into the text 'null' rather than SQL NULL, so
        // readers get that string back.
        cv.put("album", "" + track.getAlbum());
        cv.put("artist", "" + track.getArtist());
        cv.put("title", "" + track.getTitle());
        cv.put("composer", "" + track.getComposer());
        cv.put("duration", "" + track.getDuration());
        cv.put("genre", "" + track.getGenre());
        cv.put("track", "" + track.getTrack());

        // An exception from the insert is printed and not rethrown, so the close below still runs.
        try
        {
            db.insert("pbt", null, cv);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        db.close();
    }

    public ArrayList<HistoryEvent> getAllTracks()
    {
        SQLiteDatabase db = getReadableDatabase();
        // SELECT * gives the columns in table order time, title, album, artist, genre, composer,
        // duration, track, which is the HistoryEvent argument order. With no ORDER BY, the list
        // order is SQLite's.
        Cursor c = db.rawQuery("SELECT * FROM pbt", null);
        c.moveToFirst();
        ArrayList<HistoryEvent> tracks = new ArrayList<>();
        if (c.getCount() > 0) {
            do {
                tracks.add(new HistoryEvent(Long.parseLong(c.getString(0)),
                        c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7)));
            }
            while (c.moveToNext());
        }
        c.close();
        db.close();
        return tracks;
    }

    /**
     * Every saved play in save order, as the records of the usage report's play history.
     */
    public ArrayList<PlayRecord> getPlayRecords()
    {
        SQLiteDatabase db = getReadableDatabase();
        // time is TEXT, so the CAST makes the order numeric. As text '999' would sort after
        // '1000', but as integers it comes first.
        Cursor c = db.rawQuery("SELECT title, album, artist, genre, composer, duration, track FROM pbt"
                + " ORDER BY CAST(time AS INTEGER)", null);
        ArrayList<PlayRecord> records = new ArrayList<>();
        // A fresh cursor sits before the first row, so moveToNext visits each row, and an empty
        // table gives an empty list without a count check.
        while (c.moveToNext())
            records.add(new PlayRecord(c.getString(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getString(4), c.getString(5), c.getString(6)));
        c.close();
        db.close();
        return records;
    }

    /**
     * Loads every pbt row through getAllTracks and keeps those whose getDateText starts with
     * prefix. It then sorts the matches ascending by getTimeMillis.
     */
    public ArrayList<HistoryEvent> getTracksStartingWith(String prefix)
    {
        ArrayList<HistoryEvent> tracks = getAllTracks();
        ArrayList<HistoryEvent> temptracks = new ArrayList<>();
        for(HistoryEvent track : tracks)
            if(track.getDateText().startsWith(prefix))
                temptracks.add(track);

        Collections.sort(temptracks, new Comparator<HistoryEvent>()
        {
            public int compareByTime(HistoryEvent c1, HistoryEvent c2)
            {
                return Long.compare(c1.getTimeMillis(), c2.getTimeMillis());
            }

            @Override
            public int compare(HistoryEvent first, HistoryEvent second) {
                return compareByTime(first, second);
            }
        });
        return temptracks;
    }

    /**
     * Same helper as in the stats database. saveTrack also uses it to probe pbt keys, and the
     * caller's connection stays open.
     */
    private boolean rowExists(SQLiteDatabase db, String table, String column, String value)
    {
        Cursor c;
        try
        {
            c = db.rawQuery("SELECT * FROM " + table + " WHERE " + column + "=?",
                    new String[]{value});
            if (c != null && c.getCount() == 0)
            {
                c.close();
                return (false);
            }
        }
        catch (Exception e)
        {
            return (false);
        }
        c.close();
        return (true);
    }
}
