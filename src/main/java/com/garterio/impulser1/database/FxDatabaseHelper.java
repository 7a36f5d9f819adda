/*
 * Stores audio effect settings as text key/value rows in one SQLite table, fxt, in the file fx.db,
 * with the context column as primary key. The keys are eqstatus, eqb1 to eqb5, eqmode, the bass
 * boost, virtualizer and ambience status/value pairs, lsvalue, rsvalue, reverbstatus and
 * reverbpreset. Every getter and setter opens the database, reads or updates the single row for
 * its key, then closes it, so no open handle is shared between calls. onCreate only creates an
 * empty table; rows come from insertDefaults during onUpgrade or from restoreDefaults. Setters
 * only update existing rows, and getters return a fixed fallback when a row is absent.
 */
package com.garterio.impulser1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garterio.impulser1.R;

/**
 * Because this extends SQLiteOpenHelper, the framework calls onCreate or onUpgrade when
 * getReadableDatabase or getWritableDatabase first opens fx.db and finds it new or at an older
 * version.
 */
public class FxDatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    /**
     * The schema version is the integer parsed from the app_version string resource, so
     * Integer.parseInt throws if that string is not a plain number. Raising it makes the next open
     * run onUpgrade, which seeds missing keys; lowering it reaches SQLiteOpenHelper's default
     * onDowngrade, which throws.
     */
    public FxDatabaseHelper(Context context) {
        super(context, "fx.db", null, Integer.parseInt(context.getResources().getString(R.string.app_version)));
        this.context = context;
    }

    /**
     * Seeds each key with its default only when no row for it exists, so values already stored
     * survive an upgrade. Status keys start as the text false, levels and presets as 0, and the
     * two side values as 100. These match the getters' fallbacks for absent rows, except eqmode,
     * which is seeded as 0 while getEqMode falls back to -1.
     */
    private void insertDefaults(SQLiteDatabase db) {
        if(!rowExists(db, "fxt", "context", "eqstatus")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqstatus");
            ipValues.put("value", "false");
            // insert is used rather than update because the key was just found absent, and update
            // would change no rows for a missing key.
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqb1")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqb1");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqb2")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqb2");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqb3")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqb3");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqb4")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqb4");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqb5")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqb5");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqmode")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqmode");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "bbstatus")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "bbstatus");
            ipValues.put("value", "false");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "bbvalue")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "bbvalue");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "vstatus")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "vstatus");
            ipValues.put("value", "false");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "vvalue")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "vvalue");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "astatus")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "astatus");
            ipValues.put("value", "false");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "avalue")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "avalue");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        // The two side values start at 100, unlike every other numeric key, which starts at 0.
        if(!rowExists(db, "fxt", "context", "lsvalue")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "lsvalue");
            ipValues.put("value", "100");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "rsvalue")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "rsvalue");
            ipValues.put("value", "100");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "reverbstatus")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "reverbstatus");
            ipValues.put("value", "false");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "reverbpreset")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "reverbpreset");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
    }

    /**
     * Looks up rows where the named column equals value, binding value as a query argument while
     * the table and column names go into the SQL text. It returns false when the query matches no
     * rows or when the query throws, for example because the table does not exist yet, and true
     * when at least one row matches.
     */
    private boolean rowExists(SQLiteDatabase db, String table, String field, String value) {
        Cursor cursor;
        try {
            cursor = db.rawQuery("SELECT * FROM " + table + " WHERE " + field + "=?", new String[]{value});
            if (cursor != null && cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
        } catch (Exception ignored) {
            // A failed query counts as absent, so the caller goes on to attempt the insert for
            // that key.
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Reads the row named eqb followed by the band number, so band 3 reads eqb3. Seeded rows exist
     * only for bands 1 to 5; any other band number, or an unseeded band, yields 0. A stored value
     * that is not an integer makes Integer.parseInt throw.
     */
    public int getEqBand(int band) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='eqb" + band + "';", null);
        // moveToFirst returns false on an empty cursor, and its result is ignored here; the count
        // check below is what keeps getString from reading a row that is not there.
        cursor.moveToFirst();
        int result = 0;
        if (cursor.getCount() > 0) {
            result = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        // Closing after each call means every getter and setter reopens the database through the
        // helper on its next use.
        database.close();
        return result;
    }

    /**
     * Makes sure the table exists, then inserts the default for each key that has no row. Keys
     * that already have a row keep their current value, so stored settings are not overwritten by
     * this method; it fills in missing keys only.
     */
    public void restoreDefaults() {
        SQLiteDatabase db = this.getWritableDatabase();
        // On a first install onCreate made only an empty table and onUpgrade has not run, so this
        // method and onUpgrade are the only paths in this class that put rows into fxt.
        onCreate(db);
        // limit crashes if table does not exist, then create defaults.
        if(!rowExists(db, "fxt", "context", "eqstatus")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqstatus");
            ipValues.put("value", "false");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqb1")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqb1");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqb2")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqb2");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqb3")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqb3");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqb4")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqb4");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqb5")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqb5");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "eqmode")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "eqmode");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "bbstatus")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "bbstatus");
            ipValues.put("value", "false");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "bbvalue")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "bbvalue");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "vstatus")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "vstatus");
            ipValues.put("value", "false");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "vvalue")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "vvalue");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "astatus")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "astatus");
            ipValues.put("value", "false");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "avalue")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "avalue");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "lsvalue")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "lsvalue");
            ipValues.put("value", "100");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "rsvalue")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "rsvalue");
            ipValues.put("value", "100");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "reverbstatus")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "reverbstatus");
            ipValues.put("value", "false");
            db.insert("fxt", null, ipValues);
        }
        if(!rowExists(db, "fxt", "context", "reverbpreset")) {
            ContentValues ipValues = new ContentValues();
            ipValues.put("context", "reverbpreset");
            ipValues.put("value", "0");
            db.insert("fxt", null, ipValues);
        }
        db.close();
    }

    /**
     * Stores value as decimal text in the row for eqb plus band; for example setEqBand(2, -300)
     * writes "-300" to eqb2, and getEqBand(2) parses it back to -300. No range check is applied.
     * If that key was never seeded, update matches no row and nothing is stored.
     */
    public void setEqBand(int band, int value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "eqb" + band);
        cv.put("value", "" + value);
        // The where clause picks the single row for this key; putting the same key back into
        // context leaves the primary key unchanged.
        database.update("fxt", cv, "context='eqb" + band + "'", null);
        database.close();
    }

    /**
     * String concatenation writes the boolean as the text true or false, which is the form
     * isEqEnabled parses.
     */
    public void setEqStatus(boolean value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "eqstatus");
        cv.put("value", "" + value);
        database.update("fxt", cv, "context='eqstatus'", null);
        database.close();
    }

    /**
     * Same single-row update as the other setters, but the key is passed as a bound argument
     * instead of being written into the where clause.
     */
    public void setEqMode(int mode) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "eqmode");
        cv.put("value", "" + mode);
        database.update("fxt", cv, "context=?", new String[]{"eqmode"});
        database.close();
    }

    public void setBassBoostStatus(boolean value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "bbstatus");
        cv.put("value", "" + value);
        database.update("fxt", cv, "context='bbstatus'", null);
        database.close();
    }

    /**
     * Boolean.parseBoolean yields true only for the text true, in any letter case, so a missing
     * row or any other stored text reads as false.
     */
    public boolean isEqEnabled() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='eqstatus';", null);
        cursor.moveToFirst();
        boolean result = false;
        if (cursor.getCount() > 0) {
            result = Boolean.parseBoolean(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    /**
     * Falls back to -1 when the eqmode row is absent, which differs from the seeded value 0, so a
     * return of -1 means the key has no row.
     */
    public int getEqMode() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context=?", new String[]{"eqmode"});
        cursor.moveToFirst();
        int result = -1;
        if (cursor.getCount() > 0) {
            result = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    /**
     * Any int is stored as given; getBassBoostValue returns it unchanged and returns 0 when the
     * row is missing.
     */
    public void setBassBoostValue(int value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "bbvalue");
        cv.put("value", "" + value);
        database.update("fxt", cv, "context='bbvalue'", null);
        database.close();
    }

    /**
     * Writes true or false to vstatus; like the other setters, it has no effect until that key has
     * a row.
     */
    public void setVirtualizerStatus(boolean value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "vstatus");
        cv.put("value", "" + value);
        database.update("fxt", cv, "context='vstatus'", null);
        database.close();
    }

    public void setVirtualizerValue(int value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "vvalue");
        cv.put("value", "" + value);
        database.update("fxt", cv, "context='vvalue'", null);
        database.close();
    }

    public void setAmbienceStatus(boolean value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "astatus");
        cv.put("value", "" + value);
        database.update("fxt", cv, "context='astatus'", null);
        database.close();
    }

    /**
     * Reads bbstatus the same way isEqEnabled reads eqstatus: only the stored text true gives
     * true.
     */
    public boolean isBassBoostEnabled() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='bbstatus';", null);
        cursor.moveToFirst();
        boolean result = false;
        if (cursor.getCount() > 0) {
            result = Boolean.parseBoolean(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    public int getBassBoostValue() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='bbvalue';", null);
        cursor.moveToFirst();
        int result = 0;
        if (cursor.getCount() > 0) {
            result = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    public void setAmbienceValue(int value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "avalue");
        cv.put("value", "" + value);
        database.update("fxt", cv, "context='avalue'", null);
        database.close();
    }

    public void setReverbEnabled(boolean value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "reverbstatus");
        cv.put("value", "" + value);
        database.update("fxt", cv, "context='reverbstatus'", null);
        database.close();
    }

    /**
     * Stores the left side value as given; both side getters return 100 when their row is missing,
     * the same as the seeded default.
     */
    public void setLeftSideValue(int value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "lsvalue");
        cv.put("value", "" + value);
        database.update("fxt", cv, "context='lsvalue'", null);
        database.close();
    }

    public boolean isVirtualizerEnabled() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='vstatus';", null);
        cursor.moveToFirst();
        boolean result = false;
        if (cursor.getCount() > 0) {
            result = Boolean.parseBoolean(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    /**
     * A missing vvalue row yields 0; a non-numeric stored value makes Integer.parseInt throw.
     */
    public int getVirtualizerValue() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='vvalue';", null);
        cursor.moveToFirst();
        int result = 0;
        if (cursor.getCount() > 0) {
            result = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    public void setRightSideValue(int value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "rsvalue");
        cv.put("value", "" + value);
        database.update("fxt", cv, "context='rsvalue'", null);
        database.close();
    }

    /**
     * Like setEqMode, binds the key as an argument rather than placing it in the where text; the
     * effect is the same single-row update.
     */
    public void setReverbPreset(int value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "reverbpreset");
        cv.put("value", "" + value);
        database.update("fxt", cv, "context=?", new String[]{"reverbpreset"});
        database.close();
    }

    public boolean isAmbienceEnabled() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='astatus';", null);
        cursor.moveToFirst();
        boolean result = false;
        if (cursor.getCount() > 0) {
            result = Boolean.parseBoolean(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    public int getAmbienceValue() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='avalue';", null);
        cursor.moveToFirst();
        int result = 0;
        if (cursor.getCount() > 0) {
            result = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    /**
     * The fallback here is 100 rather than 0, matching the seed for lsvalue.
     */
    public int getLeftSideValue() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='lsvalue';", null);
        cursor.moveToFirst();
        int result = 100;
        if (cursor.getCount() > 0) {
            result = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    public int getRightSideValue() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='rsvalue';", null);
        cursor.moveToFirst();
        int result = 100;
        if (cursor.getCount() > 0) {
            result = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    public boolean isReverbEnabled() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='reverbstatus';", null);
        cursor.moveToFirst();
        boolean result = false;
        if (cursor.getCount() > 0) {
            result = Boolean.parseBoolean(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    /**
     * The fallback 0 equals the seeded reverbpreset value, so an unseeded and a default preset
     * read the same.
     */
    public int getReverbPreset() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT value FROM fxt WHERE context='reverbpreset'", null);
        cursor.moveToFirst();
        int result = 0;
        if (cursor.getCount() > 0) {
            result = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return result;
    }

    /**
     * Creates only the empty table, with context as primary key so each key holds at most one row.
     * No defaults are inserted here; restoreDefaults and onUpgrade also call this so the table
     * exists before they insert.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // limit crashes if table does not exist.
        db.execSQL("CREATE TABLE IF NOT EXISTS fxt" +
                "(" +
                "context TEXT PRIMARY KEY," +
                "value TEXT" +
                ");");
    }

    /**
     * Called when the resource version is higher than the stored one. Re-running onCreate changes
     * nothing if the table already exists, and insertDefaults then adds only keys that have no
     * row, so settings already stored are kept across upgrades.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
        insertDefaults(db);
    }



}
