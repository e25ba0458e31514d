/*
 * Manages the journals table: it lists journals in display order, looks one up by journal id,
 * inserts, deletes and sets its download flag. Like BookmarksHelper, each instance opens a
 * writable database and runs DBOpenHelper.update first.
 */
package com.artifex.mupdfdemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SqlHelper {
    private SQLiteDatabase DB;
    public SqlHelper(Context context) {
        DBOpenHelper dbHelper = new DBOpenHelper(context);
        DB = dbHelper.getWritableDatabase();
        dbHelper.update(DB);


    }

    public Cursor getJournals() {
        // Ascending position gives the order in which journals are listed.
        return DB.rawQuery("SELECT * FROM journals ORDER BY position ASC", null);
    }

    public Cursor getJournal(int jid) {
        // LIMIT 0, 1 returns at most one row, starting at offset 0.
        return DB.rawQuery("SELECT * FROM journals WHERE jid=" + jid + " LIMIT 0, 1", null);
    }

    public int addJournal(int id, String name, String logo, int pos, String format) {
        ContentValues cv = new ContentValues();
        cv.put("jid", id);
        cv.put("name", name);
        cv.put("logo", logo);
        cv.put("format", format);
        cv.put("position", pos);
        // download is not set, so a new row takes its column default of 0.
        return (int) DB.insert("journals", null, cv);
    }

    public void deleteJournal(int id) {
        DB.delete("journals", "jid = " + id, null);
    }

    /**
     * Deletes every journal except those whose download flag is 1.
     */
    public void clearJournals() { DB.delete("journals", "download != 1", null); }

    /**
     * Sets the flag that clearJournals keeps, and setDownload below puts it back to 0.
     */
    public void setDownloaded(int id) {
        ContentValues cv = new ContentValues();
        cv.put("download", 1);
        DB.update("journals", cv, "jid = " + id, null);
    }

    public void setDownload(int id) {
        ContentValues cv = new ContentValues();
        cv.put("download", 0);
        DB.update("journals", cv, "jid = " + id, null);
    }

    public String getJournalType(int jid) {
        Cursor cursor = getJournal(jid);
        // A journal with this jid must exist, because with no row the column read that follows
        // throws.
        cursor.moveToFirst();
        String format = cursor.getString(cursor.getColumnIndex("format"));
        cursor.close();
        return format;
    }

    public boolean issetJournal(int jid) {
        Cursor res = DB.rawQuery("SELECT * FROM journals WHERE jid = " + jid, null);
        // Any number of matching rows above zero counts as present.
        int count = res.getCount();
        res.close();
        if (count > 0) {
            return true;
        }
        return false;
    }
}
