/*
 * Keeps playback statistics in the SQLite file ti.db. Table tot holds a play count and a total
 * runtime as key/value rows. Table frt holds per-day play counts keyed by local midnight in epoch
 * milliseconds. Table nft holds notification texts keyed by a date string. Every value is stored
 * as TEXT and parsed back with Long.parseLong, so counts, runtimes and nft keys must be decimal
 * integers. Each public method opens the database, does its work and closes it. onCreate makes no
 * tot rows, so ensureTotals must run before the tot increments can change anything.
 */
package com.garterio.impulser1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garterio.impulser1.R;
import com.garterio.impulser1.model.DateRecord;
import com.garterio.impulser1.model.LogEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class StatsDatabase extends SQLiteOpenHelper
{
    private Context context;

    public StatsDatabase(Context context)
    {
        // The schema version is the integer in the app_version string resource, so raising that
        // resource makes SQLiteOpenHelper call onUpgrade on the next open. A non-numeric resource
        // makes Integer.parseInt throw here, and the helper is never built.
        super(context, "ti.db", null, Integer.parseInt(context.getResources().getString(R.string.app_version)));
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // IF NOT EXISTS lets onUpgrade run this again on an existing file without failing on
        // tables already there and without dropping their rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS tot(context TEXT PRIMARY KEY, value TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS frt(date TEXT PRIMARY KEY, count TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS nft(date TEXT PRIMARY KEY, title TEXT, msg TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Creates any table an older file lacks, then seeds the two tot rows. Upgraded files
        // therefore have every row that incrementPlayCount and addRuntime update.
        onCreate(db);
        initTotals(db);
    }

    /**
     * Inserts 0 for mediaruntime and mediaplaycount only where the key is missing, so totals
     * already counted survive an upgrade.
     */
    private void initTotals(SQLiteDatabase db)
    {
        if(!rowExists(db, "tot", "context", "mediaruntime"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "mediaruntime");
            // The integer 0 is stored as the text '0' under the column's TEXT affinity, which
            // Long.parseLong later reads back as 0.
            cv.put("value", 0);
            db.insert("tot", null, cv);
        }
        if(!rowExists(db, "tot", "context", "mediaplaycount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "mediaplaycount");
            cv.put("value", 0);
            db.insert("tot", null, cv);
        }
    }

    /*
    Creates table entries if they don't exist
     */
    public void ensureTotals()
    {
        // Does the same seeding as initTotals, but on a connection this method opens itself and
        // closes at the end. Call it before incrementPlayCount or addRuntime, because an update on
        // a missing key matches no row.
        SQLiteDatabase db = getWritableDatabase();
        if(!rowExists(db, "tot", "context", "mediaruntime"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "mediaruntime");
            cv.put("value", 0);
            db.insert("tot", null, cv);
        }
        if(!rowExists(db, "tot", "context", "mediaplaycount"))
        {
            ContentValues cv = new ContentValues();
            cv.put("context", "mediaplaycount");
            cv.put("value", 0);
            db.insert("tot", null, cv);
        }
        db.close();
    }

    public void incrementPlayCount()
    {
        // The getter opens and closes its own connection before this write opens another. For
        // example, stored '41' is written back as '42'. With no row, the getter returns 0 and the
        // update matches nothing.
        long oldcount = getPlayCount();

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("value", "" + (oldcount + 1));
        db.update("tot", cv, "context=?", new String[]{"mediaplaycount"});
        db.close();
    }

    public long getPlayCount()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM tot WHERE context=?", new String[]{"mediaplaycount"});
        c.moveToFirst();
        long count;
        // moveToFirst on an empty cursor only returns false, so this count check is what keeps
        // getString from reading a missing row. A missing key yields 0.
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

    public void incrementDailyCount()
    {
        // The day key is today's local midnight in epoch milliseconds, written as a decimal
        // string, so every call on the same calendar day in the device time zone reaches one row.
        Calendar c = Calendar.getInstance();
        // Needs to be midnight
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        String date = Long.toString(c.getTimeInMillis());

        long oldcount = getDailyCount(date);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        // getDailyCount returns -1 for a day without a row, which sends the first call of a day to
        // the insert with count '1'. The next call sees 1 and updates the count to '2'.
        if(oldcount > 0)
        {
            cv.put("count", "" + (oldcount + 1));
            db.update("frt", cv, "date=?", new String[]{date});
        }
        else
        {
            cv.put("date", date);
            cv.put("count", "1");
            db.insert("frt", null, cv);
        }
        db.close();
    }

    /**
     * The key must be written exactly as incrementDailyCount writes it, the decimal midnight
     * millis. The result is -1 when no row matches, unlike the 0 default of the tot getters.
     */
    public long getDailyCount(String date)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT count FROM frt WHERE date=?", new String[]{date});
        c.moveToFirst();
        long count = -1;
        if(c.getCount() > 0)
            count = Long.parseLong(c.getString(0));
        c.close();
        db.close();
        return count;
    }


    public ArrayList<DateRecord> getDailyCounts()
    {
        ArrayList<DateRecord> cnts = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Reads every frt row with no ORDER BY and sorts afterwards in memory. Both columns must
        // parse as long.
        Cursor c = db.query("frt", new String[]{"date", "count"}, null, null, null, null, null);
        c.moveToFirst();
        if(c.getCount() > 0)
        {
            do
            {
                cnts.add(new DateRecord(Long.parseLong(c.getString(0)), Long.parseLong(c.getString(1)), false));
            }
            while (c.moveToNext());
        }

        // Sorts ascending by getTimestamp. Long.compare gives the sign directly, with no overflow
        // from subtracting two longs.
        Collections.sort(cnts, new Comparator<DateRecord>()
        {
            public int compareByDate(DateRecord c1, DateRecord c2)
            {
                return Long.compare(c1.getTimestamp(), c2.getTimestamp());
            }

            @Override
            public int compare(DateRecord first, DateRecord second) {
                return compareByDate(first, second);
            }
        });

        c.close();
        db.close();
        return cnts;
    }


    /**
     * Adds millis to the stored total, so '5000' plus 2500 writes '7500'. A negative argument
     * lowers the total, and with no mediaruntime row the update matches nothing.
     */
    public void addRuntime(long millis)
    {
        long oldtime = getRuntime();

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("value", "" + (oldtime + millis));
        db.update("tot", cv, "context=?", new String[]{"mediaruntime"});
        db.close();
    }

    public long getRuntime()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT value FROM tot WHERE context=?", new String[]{"mediaruntime"});
        c.moveToFirst();
        long time;
        if(c.getCount() > 0)
        {
            time = Long.parseLong(c.getString(0));
        }
        else
            time = 0;
        c.close();
        db.close();
        return time;
    }

    public void saveNotification(String date, String title, String msg)
    {
        // Acts as an upsert by date: an existing row gets the new title and msg, otherwise a row
        // is inserted. The existence check uses its own connection before this one opens.
        boolean exists = notificationExists(date);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("date", date);
        cv.put("title", title);
        cv.put("msg", msg);
        if(exists)
        {
            db.update("nft", cv, "date=?", new String[]{date});
        }
        else
        {
            db.insert("nft", null, cv);
        }
        db.close();
    }

    public ArrayList<LogEntry> getNotifications()
    {
        ArrayList<LogEntry> nfts = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // SELECT * yields the columns in table order date, title, msg. Index 0 is therefore the
        // key, parsed as long, and LogEntry receives title, msg, date. With no ORDER BY, the list
        // keeps whatever order SQLite returns.
        Cursor c = db.rawQuery("SELECT * FROM nft", null);
        c.moveToFirst();
        if(c.getCount() > 0)
        {
            do
            {
                nfts.add(new LogEntry(c.getString(1), c.getString(2), Long.parseLong(c.getString(0))));
            }
            while (c.moveToNext());
        }
        c.close();
        db.close();
        return nfts;
    }

    public LogEntry getNotification(String date)
    {
        LogEntry le = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM nft WHERE date=?", new String[]{date});
        c.moveToFirst();
        // le stays null when no row matches the date, so callers must handle null.
        if(c.getCount() > 0)
        {
            le = new LogEntry(c.getString(1), c.getString(2), Long.parseLong(c.getString(0)));
        }
        c.close();
        db.close();
        return le;
    }

    public void deleteNotification(String date)
    {
        // The writable database opens only when a row matches, so an unknown date leaves the file
        // untouched.
        if(notificationExists(date))
        {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("nft", "date=?", new String[]{date});
            db.close();
        }
    }

    public boolean notificationExists(String date)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM nft WHERE date=?", new String[]{date});
        c.moveToFirst();
        boolean exists;
        if (c.getCount() > 0)
        {
            exists = true;
        }
        else
        {
            exists = false;
        }
        c.close();
        db.close();
        return exists;
    }

    /**
     * Table and column are spliced into the SQL text while the value is bound as an argument. Any
     * exception, such as a missing table, counts as no row. It closes only its cursor and never
     * the db, so callers keep using their connection.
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
