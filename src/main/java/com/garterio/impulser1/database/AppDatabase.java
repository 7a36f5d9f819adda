/*
 * Stores the app's settings, play history and playlists in one SQLite file, and exposes each of
 * them as a small read or write method. Key-value rows live in stt and preft, per-track play
 * counts and last-play times live in frt, playlist names in plnt and playlist membership pairs in
 * plst. The helper's version is the app version resource, so the first open after that number
 * rises runs onUpgrade, which creates any missing tables and seeds any missing rows;
 * ensureDefaults runs the same seeding from outside. Public methods open the database, do one task
 * and close it again. The setters only update rows that already exist, so seeding must happen
 * before they are used.
 */
package com.garterio.impulser1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garterio.impulser1.R;
import com.garterio.impulser1.model.PlaylistInfo;
import com.garterio.impulser1.model.PlayStat;
import com.garterio.impulser1.model.PlaylistEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Set by either seeding pass when the stored version code row is first written or raised, and
     * read through wasVersionChanged. It lives on this instance only, so a new AppDatabase starts
     * false until it seeds again.
     */
    private boolean versionChanged = false;
    /**
     * Used for the version string and the address defaults; the resources are read again on each
     * seeding pass rather than cached.
     */
    private Context appContext;

    public AppDatabase(Context context) {
        // The database version is the integer value of the app_version string resource, so that
        // resource must parse as an int or construction throws NumberFormatException. For example,
        // with stored version 14 and resource 15, the next open calls onUpgrade(db, 14, 15).
        super(context, "st.db", null, Integer.parseInt(context.getResources().getString(R.string.app_version)));
        appContext = context;
    }

    /**
     * Seeding pass run from onUpgrade on the helper's own open database, which is why it never
     * closes sld. Each missing default row is inserted and each existing row is left as it is, so
     * repeated runs change nothing. ensureDefaults repeats the same steps on its own connection.
     */
    private void ensureData(SQLiteDatabase sld) {
        // A missing version row, as on a fresh install, also counts as a version change.
        if (!dataExist(sld, "stt", "context", "versioncode")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "versioncode");
            cv.put("value", appContext.getResources().getString(R.string.app_version));
            sld.insert("stt", null, cv);
            versionChanged = true;
        } else {
            // The row exists on this branch, so readVersionCode does not return its -1 fallback.
            // The stored code only moves up; an equal or higher stored value is left alone and
            // versionChanged stays false.
            int vcode = readVersionCode(sld);
            if (vcode < Integer.parseInt(appContext.getString(R.string.app_version))) {
                ContentValues cv = new ContentValues();
                cv.put("context", "versioncode");
                cv.put("value", appContext.getResources().getString(R.string.app_version));
                // context is the primary key of stt, so this fixed where clause changes at most
                // one row.
                sld.update("stt", cv, "context='versioncode'", null);
                versionChanged = true;
            }
        }
        if (!dataExist(sld, "stt", "context", "launchcount")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "launchcount");
            cv.put("value", "0");
            sld.insert("stt", null, cv);
        }
        if (!dataExist(sld, "stt", "context", "playmode")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "playmode");
            cv.put("value", "0");
            sld.insert("stt", null, cv);
        }
        // Playlist id 0 is reserved for Favourites; containsTrack reads this playlist.
        if (!dataExist(sld, "plnt", "id", "0")) {
            ContentValues cv = new ContentValues();
            cv.put("id", "0");
            cv.put("name", "Favourites");
            sld.insert("plnt", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "style")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "style");
            // Stored as text like every value in these tables; getStyle parses it back with
            // Integer.parseInt.
            cv.put("value", "-13355980");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "tracks_enabled")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "tracks_enabled");
            cv.put("value", "true");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "vis_enabled")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "vis_enabled");
            cv.put("value", "true");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "igrid_enabled")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "igrid_enabled");
            cv.put("value", "true");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "igrid_mode")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "igrid_mode");
            cv.put("value", "false");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "playback_enabled")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "playback_enabled");
            cv.put("value", "true");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "startonheadset_enabled")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "startonheadset_enabled");
            cv.put("value", "false");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "stt", "context", "takepoll")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "takepoll");
            cv.put("value", "true");
            sld.insert("stt", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "igrid_rows")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "igrid_rows");
            cv.put("value", "10");
            sld.insert("preft", null, cv);
        }
        // The seeded column count is 6, while getIgridCols falls back to 10 only when this row is
        // missing.
        if (!dataExist(sld, "preft", "context", "igrid_cols")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "igrid_cols");
            cv.put("value", "6");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "stt", "context", "dbscan")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "dbscan");
            cv.put("value", "true");
            sld.insert("stt", null, cv);
        }
        // Shares the address seeding with ensureDefaults, so both passes insert the same four
        // rows.
        ensureAddressRows(sld);
    }

    /**
     * Table and column names are concatenated into the SQL, so callers pass only fixed names; the
     * value is bound as a parameter. Any exception, such as a missing table, counts as the row
     * being absent.
     */
    private boolean dataExist(SQLiteDatabase sld, String table, String column, String value) {
        Cursor c;
        try {
            c = sld.rawQuery("SELECT * FROM " + table + " WHERE " + column + "=?", new String[]{value});
            // A non-empty result skips this branch and reaches the close and true below.
            if ((c != null) && (c.getCount() == 0)) {
                // This row doesn't exist
                c.close();
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        // This row exist
        c.close();
        return true;
    }

    /**
     * Returns the stored version code, or -1 when the stt row is missing. Calling moveToFirst on
     * an empty cursor is harmless because getString is only reached when getCount is positive. A
     * stored value that is not an integer makes parseInt throw.
     */
    private int readVersionCode(SQLiteDatabase sld) {
        Cursor vc = sld.rawQuery("SELECT value FROM stt WHERE context=?", new String[]{"versioncode"});
        vc.moveToFirst();
        int vi = -1;
        if (vc.getCount() > 0) {
            vi = Integer.parseInt(vc.getString(0));
        }
        vc.close();
        return vi;
    }

    /**
     * Play count for one track id, or 0 when the track has no frt row. The count is kept as text
     * in the number column and parsed here. This method opens and closes its own readable
     * connection, so callers such as recordPlay must open the database again afterwards.
     */
    public long getPlayCount(long sid) {
        SQLiteDatabase sld = this.getReadableDatabase();
        // sid is the text primary key of frt, so at most one row matches.
        Cursor c = sld.rawQuery("SELECT number FROM frt WHERE sid=?", new String[]{sid + ""});
        c.moveToFirst();
        long count = 0;
        if (c.getCount() > 0) {
            count = Long.parseLong(c.getString(0));
        }
        c.close();
        sld.close();
        return count;
    }

    /**
     * Public entry to the seeding pass. getWritableDatabase may run onUpgrade first. For example,
     * with stored version 14 and resource 15, ensureData raises the row to 15 and sets
     * versionChanged; the checks below then find every row present and the version equal, so
     * versionChanged stays true. Unlike ensureData, this method closes the connection when done.
     */
    public void ensureDefaults() {
        SQLiteDatabase sld = this.getWritableDatabase();

        if (!dataExist(sld, "stt", "context", "versioncode")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "versioncode");
            cv.put("value", appContext.getResources().getString(R.string.app_version));
            sld.insert("stt", null, cv);
            versionChanged = true;
        } else {
            int vcode = readVersionCode(sld);
            if (vcode < Integer.parseInt(appContext.getString(R.string.app_version))) {
                ContentValues cv = new ContentValues();
                cv.put("context", "versioncode");
                cv.put("value", appContext.getResources().getString(R.string.app_version));
                sld.update("stt", cv, "context='versioncode'", null);
                versionChanged = true;
            }
        }
        if (!dataExist(sld, "stt", "context", "launchcount")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "launchcount");
            cv.put("value", "0");
            sld.insert("stt", null, cv);
        }
        if (!dataExist(sld, "stt", "context", "playmode")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "playmode");
            cv.put("value", "0");
            sld.insert("stt", null, cv);
        }
        if (!dataExist(sld, "plnt", "id", "0")) {
            ContentValues cv = new ContentValues();
            cv.put("id", "0");
            cv.put("name", "Favourites");
            sld.insert("plnt", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "style")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "style");
            cv.put("value", "-13355980");
            sld.insert("preft", null, cv);
        }
        // Same defaults as ensureData, checked in a slightly different order; the order has no
        // effect because each row is checked and inserted on its own.
        if (!dataExist(sld, "preft", "context", "vis_enabled")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "vis_enabled");
            cv.put("value", "true");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "tracks_enabled")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "tracks_enabled");
            cv.put("value", "true");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "igrid_enabled")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "igrid_enabled");
            cv.put("value", "true");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "igrid_mode")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "igrid_mode");
            cv.put("value", "false");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "playback_enabled")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "playback_enabled");
            cv.put("value", "true");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "startonheadset_enabled")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "startonheadset_enabled");
            cv.put("value", "false");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "stt", "context", "takepoll")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "takepoll");
            cv.put("value", "true");
            sld.insert("stt", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "igrid_rows")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "igrid_rows");
            cv.put("value", "10");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "preft", "context", "igrid_cols")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "igrid_cols");
            cv.put("value", "6");
            sld.insert("preft", null, cv);
        }
        if (!dataExist(sld, "stt", "context", "dbscan")) {
            ContentValues cv = new ContentValues();
            cv.put("context", "dbscan");
            cv.put("value", "true");
            sld.insert("stt", null, cv);
        }
        ensureAddressRows(sld);
        sld.close();
    }

    /**
     * Writes only through update, so nothing is stored if the playmode row was never seeded.
     * Putting context as well is harmless because it equals the where clause.
     */
    public void setPlayMode(int mode) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("context", "playmode");
        cv.put("value", mode + "");
        sld.update("stt", cv, "context=?", new String[]{"playmode"});
        sld.close();
    }

    /**
     * plst has no key, so this lookup is what stops one track being added twice to the same
     * playlist. The ids are inserted as text so that they match the quoted comparison in the
     * lookup.
     */
    public void addToPlaylist(long pid, long sid) {
        SQLiteDatabase sld = this.getWritableDatabase();
        Cursor c = sld.rawQuery("SELECT * FROM plst WHERE pid='" + pid + "' AND " +
                "sid='" + sid + "';", null);
        c.moveToFirst();
        if (c.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("pid", pid + "");
            cv.put("sid", sid + "");
            sld.insert("plst", null, cv);
        }
        c.close();
        sld.close();
    }

    /**
     * Only the id is a key, so two playlists may share the same name.
     */
    public void createPlaylist(String name) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Playlist ids are the creation time in milliseconds, stored as text, so they never equal
        // the seeded id "0". A playlist made in the same millisecond as another takes the next
        // free id.
        long id = System.currentTimeMillis();
        while (dataExist(sld, "plnt", "id", id + ""))
            id++;
        cv.put("id", id + "");
        cv.put("name", name);
        sld.insert("plnt", null, cv);
        sld.close();
    }

    /**
     * Stores "true" or "false" as text, which isVisEnabled reads back with Boolean.parseBoolean.
     * Like every setter here, it only updates an existing row.
     */
    public void setVisEnabled(boolean enabled) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", enabled + "");
        sld.update("preft", cv, "context=?", new String[]{"vis_enabled"});
        sld.close();
    }

    /**
     * Returns 0 when the launchcount row is missing.
     */
    public int getLaunchCount() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor lc = sld.rawQuery("SELECT value FROM stt WHERE context=?", new
                String[]{"launchcount"});
        lc.moveToFirst();
        int lcount = 0;
        if (lc.getCount() > 0) {
            lcount = Integer.parseInt(lc.getString(0));
        }
        lc.close();
        sld.close();
        return lcount;
    }

    /**
     * Stores the int as decimal text, for example -5 becomes "-5", which getStyle parses back.
     */
    public void setStyle(int style) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", style + "");
        sld.update("preft", cv, "context=?", new String[]{"style"});
        sld.close();
    }

    /**
     * Keeps one frt row per track. The old row is read, then deleted, and a new row is inserted
     * with count plus one and the current time in milliseconds. getPlayCount closes its
     * connection, so a writable one is opened here afterwards.
     */
    public void recordPlay(long sid) {
        long pc = getPlayCount(sid);
        SQLiteDatabase sld = this.getWritableDatabase();
        if (pc > 0) {
            // The delete comes before the insert because sid is the primary key and a second row
            // with the same sid would be rejected.
            sld.delete("frt", "sid=?", new String[]{sid + ""});
        }
        ContentValues cv = new ContentValues();
        cv.put("sid", sid + "");
        // For example, a track played twice reads 2 and is stored as "3"; a track never played
        // reads 0 and is stored as "1".
        pc++;
        cv.put("number", pc + "");
        cv.put("time", System.currentTimeMillis() + "");
        sld.insert("frt", null, cv);
        sld.close();
    }

    /**
     * Deletes every row matching the pair; addToPlaylist keeps at most one such row.
     */
    public void removeFromPlaylist(long pid, long sid) {
        SQLiteDatabase sld = this.getWritableDatabase();
        sld.delete("plst", "pid='" + pid + "' AND " +
                "sid='" + sid + "';", null);
        sld.close();
    }

    /**
     * Stored as text; isPlaybackEnabled reads it with Boolean.parseBoolean.
     */
    public void setPlaybackEnabled(boolean enabled) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", enabled + "");
        sld.update("preft", cv, "context=?", new String[]{"playback_enabled"});
        sld.close();
    }

    /**
     * Reads and then writes on separate connections. For example, stored "4" makes getLaunchCount
     * return 4, and 5 is written; the TEXT column keeps it as "5". If the row is missing, the
     * count reads as 0 and the update changes nothing.
     */
    public void incrementLaunchCount() {
        int count = getLaunchCount();
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", count + 1);
        sld.update("stt", cv, "context=?", new String[]{"launchcount"});
        sld.close();
    }

    /**
     * No range check: any int is stored and is returned as it is by getIgridRows.
     */
    public void setIgridRows(int rows) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", rows + "");
        sld.update("preft", cv, "context=?", new String[]{"igrid_rows"});
        sld.close();
    }

    /**
     * Checks the count first, so the writable database is opened only when there is an frt row to
     * delete. Removing the row also resets that track's play count to 0 and drops it from
     * getRecentEntries.
     */
    public void removeFromRecent(long sid) {
        if (getPlayCount(sid) > 0) {
            SQLiteDatabase sld = this.getWritableDatabase();
            sld.delete("frt", "sid=?", new String[]{sid + ""});
            sld.close();
        }
    }

    /**
     * Stored as text; isTracksEnabled reads it with Boolean.parseBoolean.
     */
    public void setTracksEnabled(boolean enabled) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", enabled + "");
        sld.update("preft", cv, "context=?", new String[]{"tracks_enabled"});
        sld.close();
    }

    /**
     * Returns 0 when the row is missing, which matches the seeded value.
     */
    public int getPlayMode() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM stt WHERE context=?", new
                String[]{"playmode"});
        ts.moveToFirst();
        int mode = 0;
        if (ts.getCount() > 0) {
            mode = Integer.parseInt(ts.getString(0));
        }
        ts.close();
        sld.close();
        return mode;
    }

    /**
     * No range check; getIgridCols returns whatever int was last stored.
     */
    public void setIgridCols(int cols) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", cols + "");
        sld.update("preft", cv, "context=?", new String[]{"igrid_cols"});
        sld.close();
    }

    /**
     * Removes the name row and all of its membership rows. Deleting id 0 also removes Favourites
     * until the next seeding pass inserts it again with no entries.
     */
    public void deletePlaylist(long pid) {
        SQLiteDatabase sld = this.getWritableDatabase();
        sld.delete("plnt", "id=?", new String[]{pid + ""});
        sld.delete("plst", "pid=?", new String[]{pid + ""});
        sld.close();
    }

    /**
     * Stored as text; isStartOnHeadset reads it with Boolean.parseBoolean.
     */
    public void setStartOnHeadset(boolean enabled) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", enabled + "");
        sld.update("preft", cv, "context=?", new String[]{"startonheadset_enabled"});
        sld.close();
    }

    /**
     * Maps each track id to its play count. Columns 0 and 1 of SELECT * are sid and number, in the
     * order onCreate declares them, and time is ignored. An empty table gives an empty map.
     */
    public HashMap<Long, Long> getPlayCounts() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor c = sld.rawQuery("SELECT * FROM frt;", null);
        c.moveToFirst();
        HashMap<Long, Long> counts = new HashMap<>();
        if (c.getCount() > 0) {
            do {
                long id = Long.parseLong(c.getString(0));
                long cnt = Long.parseLong(c.getString(1));
                counts.put(id, cnt);
            } while (c.moveToNext());
        }
        c.close();
        sld.close();
        return counts;
    }

    /**
     * Empties a playlist but keeps its plnt row, unlike deletePlaylist.
     */
    public void clearPlaylist(long pid) {
        SQLiteDatabase sld = this.getWritableDatabase();
        sld.delete("plst", "pid='" + pid + "';", null);
        sld.close();
    }

    /**
     * Kept in stt rather than preft, next to the other state rows.
     */
    public void setTakePoll(boolean enabled) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", enabled + "");
        sld.update("stt", cv, "context=?", new String[]{"takepoll"});
        sld.close();
    }

    /**
     * Walks frt from the last row back to the first, relying on the table's row order; recordPlay
     * re-inserts a track's row on every play. Each PlayStat gets the track id and the stored play
     * time in milliseconds. An empty table gives an empty list.
     */
    public ArrayList<PlayStat> getRecentEntries() {
        ArrayList<PlayStat> tracks = new ArrayList<>();
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor c = sld.rawQuery("SELECT sid,time FROM frt;", null);
        c.moveToLast();
        if (c.getCount() > 0) {
            do {
                PlayStat ts = new PlayStat(Long.parseLong(c.getString(0)), Long.parseLong(c.getString(1)));
                tracks.add(ts);
            } while (c.moveToPrevious());
        }
        c.close();
        sld.close();
        return tracks;
    }

    /**
     * Columns 0 and 1 are pid and sid, passed to PlaylistEntry in that order. Rows come back in
     * table order, and an unknown pid gives an empty list.
     */
    public ArrayList<PlaylistEntry> getPlaylistEntries(long pid) {
        ArrayList<PlaylistEntry> tracks = new ArrayList<>();
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor c = sld.rawQuery("SELECT * FROM plst WHERE pid='" + pid + "';", null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                PlaylistEntry t = new PlaylistEntry(Long.parseLong(c.getString(0)), Long.parseLong(c.getString(1)));
                tracks.add(t);
            } while (c.moveToNext());
        }
        c.close();
        sld.close();
        return tracks;
    }

    /**
     * Stored as text; isIgridEnabled reads it back.
     */
    public void setIgridEnabled(boolean enabled) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", enabled + "");
        sld.update("preft", cv, "context=?", new String[]{"igrid_enabled"});
        sld.close();
    }

    /**
     * Lists every plnt row, including the seeded id 0, with each id parsed back from text; a name
     * stored as NULL comes back as null from getString.
     */
    public ArrayList<PlaylistInfo> getPlaylists() {
        SQLiteDatabase sld = this.getReadableDatabase();
        ArrayList<PlaylistInfo> playlists = new ArrayList<>();
        Cursor c = sld.rawQuery("SELECT * FROM plnt;", null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                PlaylistInfo p = new PlaylistInfo(Long.parseLong(c.getString(0)), c.getString(1));
                playlists.add(p);
            } while (c.moveToNext());
        }
        c.close();
        sld.close();
        return playlists;
    }

    /**
     * Stored as text; isIgridMode reads it back.
     */
    public void setIgridMode(boolean enabled) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", enabled + "");
        sld.update("preft", cv, "context=?", new String[]{"igrid_mode"});
        sld.close();
    }

    /**
     * Scans the entries of playlist 0, the seeded Favourites, one at a time, so the cost grows
     * with that playlist's size. An empty or deleted playlist gives false.
     */
    public boolean containsTrack(long sid) {
        ArrayList<PlaylistEntry> t = getPlaylistEntries(0);
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).getTrackId() == sid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when the row is missing; otherwise the seeded or last stored int.
     */
    public int getStyle() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM preft WHERE context=?", new
                String[]{"style"});
        ts.moveToFirst();
        int style = 0;
        if (ts.getCount() > 0) {
            style = Integer.parseInt(ts.getString(0));
        }
        ts.close();
        sld.close();
        return style;
    }

    /**
     * Falls back to true when the row is missing. Boolean.parseBoolean gives true only for "true"
     * in any letter case, so any other stored text reads as false.
     */
    public boolean isVisEnabled() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM preft WHERE context=?", new
                String[]{"vis_enabled"});
        ts.moveToFirst();
        boolean s = true;
        if (ts.getCount() > 0) {
            s = Boolean.parseBoolean(ts.getString(0));
        }
        ts.close();
        sld.close();
        return s;
    }

    /**
     * Falls back to false when the row is missing, even though seeding stores true.
     */
    public boolean isPlaybackEnabled() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM preft WHERE context=?", new
                String[]{"playback_enabled"});
        ts.moveToFirst();
        boolean s = false;
        if (ts.getCount() > 0) {
            s = Boolean.parseBoolean(ts.getString(0));
        }
        ts.close();
        sld.close();
        return s;
    }

    /**
     * Falls back to false when the row is missing, even though seeding stores true.
     */
    public boolean isTracksEnabled() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM preft WHERE context=?", new
                String[]{"tracks_enabled"});
        ts.moveToFirst();
        boolean s = false;
        if (ts.getCount() > 0) {
            s = Boolean.parseBoolean(ts.getString(0));
        }
        ts.close();
        sld.close();
        return s;
    }

    /**
     * Falls back to false when the row is missing, which matches the seeded value.
     */
    public boolean isStartOnHeadset() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM preft WHERE context=?", new
                String[]{"startonheadset_enabled"});
        ts.moveToFirst();
        boolean s = false;
        if (ts.getCount() > 0) {
            s = Boolean.parseBoolean(ts.getString(0));
        }
        ts.close();
        sld.close();
        return s;
    }

    /**
     * True only after this instance's seeding pass inserted or raised the stored version code.
     */
    public boolean wasVersionChanged() {
        return versionChanged;
    }

    /**
     * Kept in stt; falls back to true when the row is missing, which matches the seed.
     */
    public boolean isTakePoll() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM stt WHERE context=?", new
                String[]{"takepoll"});
        ts.moveToFirst();
        boolean s = true;
        if (ts.getCount() > 0) {
            s = Boolean.parseBoolean(ts.getString(0));
        }
        ts.close();
        sld.close();
        return s;
    }

    /**
     * Falls back to true when the row is missing, which matches the seed.
     */
    public boolean isIgridEnabled() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM preft WHERE context=?", new
                String[]{"igrid_enabled"});
        ts.moveToFirst();
        boolean s = true;
        if (ts.getCount() > 0) {
            s = Boolean.parseBoolean(ts.getString(0));
        }
        ts.close();
        sld.close();
        return s;
    }

    /**
     * Runs when the file is first created and again from onUpgrade; IF NOT EXISTS keeps existing
     * tables and their data. It does not seed rows, so a fresh install needs ensureDefaults. Every
     * column is TEXT, so numbers and flags are stored as strings and parsed by the getters. plst
     * has no key, so the uniqueness of pid/sid pairs rests on addToPlaylist.
     */
    @Override
    public void onCreate(SQLiteDatabase sld) {
        sld.execSQL("CREATE TABLE IF NOT EXISTS stt(context TEXT PRIMARY " +
                "KEY, value TEXT);");
        sld.execSQL("CREATE TABLE IF NOT EXISTS frt(sid TEXT PRIMARY KEY," +
                " number TEXT,time TEXT);");
        sld.execSQL("CREATE TABLE IF NOT EXISTS plnt(id TEXT PRIMARY KEY," +
                " name TEXT);");
        sld.execSQL("CREATE TABLE IF NOT EXISTS plst(pid TEXT, sid TEXT);");
        sld.execSQL("CREATE TABLE IF NOT EXISTS srt(context TEXT PRIMARY " +
                "KEY, value TEXT);");
        sld.execSQL("CREATE TABLE IF NOT EXISTS preft(context TEXT " +
                "PRIMARY KEY, value TEXT);");
    }

    /**
     * Ignores both version numbers: it creates any missing table and then seeds missing rows, so
     * stored settings, history and playlists survive every version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sld, int oldVersion, int newVersion) {
        onCreate(sld);
        ensureData(sld);
    }

    /**
     * Falls back to 10 when the row is missing, which matches the seeded value.
     */
    public int getIgridRows() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM preft WHERE context=?", new
                String[]{"igrid_rows"});
        ts.moveToFirst();
        int rows = 10;
        if (ts.getCount() > 0) {
            rows = Integer.parseInt(ts.getString(0));
        }
        ts.close();
        sld.close();
        return rows;
    }

    /**
     * Falls back to 10 when the row is missing, while seeding stores 6.
     */
    public int getIgridCols() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM preft WHERE context=?", new
                String[]{"igrid_cols"});
        ts.moveToFirst();
        int cols = 10;
        if (ts.getCount() > 0) {
            cols = Integer.parseInt(ts.getString(0));
        }
        ts.close();
        sld.close();
        return cols;
    }

    /**
     * Kept in stt; falls back to true when the row is missing, which matches the seed.
     */
    public boolean isDbScan() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM stt WHERE context=?", new
                String[]{"dbscan"});
        ts.moveToFirst();
        boolean s = true;
        if (ts.getCount() > 0) {
            s = Boolean.parseBoolean(ts.getString(0));
        }
        ts.close();
        sld.close();
        return s;
    }

    /**
     * Falls back to false when the row is missing, which matches the seed.
     */
    public boolean isIgridMode() {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM preft WHERE context=?", new
                String[]{"igrid_mode"});
        ts.moveToFirst();
        boolean s = false;
        if (ts.getCount() > 0) {
            s = Boolean.parseBoolean(ts.getString(0));
        }
        ts.close();
        sld.close();
        return s;
    }

    /**
     * Returns the stored value, or the resource default only when the row is absent.
     */
    public String getUpdateUrl() {
        return readAddress("updateurl", R.string.update_source_url);
    }

    /**
     * Writes only through update, so the value is lost if the row has not been seeded yet.
     */
    public void setUpdateUrl(String url) {
        writeAddress("updateurl", url);
    }

    public String getReportUrl() {
        return readAddress("reporturl", R.string.report_url);
    }

    public void setReportUrl(String url) {
        writeAddress("reporturl", url);
    }

    /**
     * A server address kept in stt; the seeded default (a string resource) when the row is
     * missing.
     */
    private String readAddress(String context, int defaultRes) {
        SQLiteDatabase sld = this.getReadableDatabase();
        Cursor ts = sld.rawQuery("SELECT value FROM stt WHERE context=?", new
                String[]{context});
        ts.moveToFirst();
        String s = appContext.getString(defaultRes);
        if (ts.getCount() > 0) {
            s = ts.getString(0);
        }
        ts.close();
        sld.close();
        return s;
    }

    /**
     * Stores the text as given, with no format check, as a bound ContentValues entry. A missing
     * row is not created.
     */
    private void writeAddress(String context, String url) {
        SQLiteDatabase sld = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", url);
        sld.update("stt", cv, "context=?", new String[]{context});
        sld.close();
    }

    /**
     * Seeds the server addresses (update source, usage-report receiver, Last.fm and its key)
     * with their string-resource defaults where a row is missing.
     */
    private void ensureAddressRows(SQLiteDatabase sld) {
        ensureAddressRow(sld, "updateurl", R.string.update_source_url);
        ensureAddressRow(sld, "reporturl", R.string.report_url);
        ensureAddressRow(sld, "lastfm_base", R.string.lastfm_url);
        ensureAddressRow(sld, "lastfm_key", R.string.lastfm_key);
    }

    /**
     * Reads the resource only while seeding, so a later change to the resource does not replace an
     * address that is already stored.
     */
    private void ensureAddressRow(SQLiteDatabase sld, String context, int defaultRes) {
        if (!dataExist(sld, "stt", "context", context)) {
            ContentValues cv = new ContentValues();
            cv.put("context", context);
            cv.put("value", appContext.getString(defaultRes));
            sld.insert("stt", null, cv);
        }
    }

    //region Last.fm address (tag suggestions and the album-art grabber)
    public String getLastFmBase() {
        // Same read path as the other addresses, using its own stt row.
        return readAddress("lastfm_base", R.string.lastfm_url);
    }

    public void setLastFmBase(String base) {
        writeAddress("lastfm_base", base);
    }

    /**
     * Returned exactly as stored in stt, or the resource default when the row is missing.
     */
    public String getLastFmKey() {
        return readAddress("lastfm_key", R.string.lastfm_key);
    }

    public void setLastFmKey(String key) {
        writeAddress("lastfm_key", key);
    }
    //endregion
}
