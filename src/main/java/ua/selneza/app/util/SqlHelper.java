/*
 * Wraps the journals table for the catalogue model. Queries return cursors ordered by position,
 * and writes go through ContentValues. Rows are looked up by jid, while id is the table's own key.
 * The constructor opens the database for writing and runs DBOpenHelper.update first, so every call
 * can assume the tables and columns exist.
 */
package ua.selneza.app.util;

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
        return DB.rawQuery("SELECT * FROM journals ORDER BY position ASC", null);
    }
    public Cursor getJournals(String name) {
        return DB.rawQuery("SELECT * FROM journals WHERE name = ? ORDER BY position ASC", new String[]{name});
    }
    public Cursor getJournal(int jid) {
        // Returns at most the first row for jid; the cursor is empty when no row matches.
        return DB.rawQuery("SELECT * FROM journals WHERE jid=" + jid + " LIMIT 0, 1", null);
    }
    public int addJournal(int jid, String name, String fullname, String logo, int pos, String format, String price) {
        return addJournal(0, jid, name, fullname, logo, pos, format, price);
    }
    /**
     * When id is above 0, updates that row by primary key and returns the number of rows changed.
     * Otherwise it inserts a row and returns the new row id, or -1 on failure.
     */
    public int addJournal(int id, int jid, String name, String fullname, String logo, int pos, String format, String price) {
        ContentValues cv = new ContentValues();
        cv.put("jid", jid);
        cv.put("name", name);
        cv.put("fullname", fullname);
        cv.put("logo", logo);
        cv.put("price", price);
        cv.put("format", format);
        cv.put("position", pos);

        return (id > 0) ? DB.update("journals", cv, "id=?", new String[]{id + ""}) : (int) DB.insert("journals", null, cv);
    }
    /**
     * Inserts a new row with the given id stored as jid and returns the new row id.
     */
    public int updateJournal(int id, String name, String fullname, String logo, int pos, String format, String price) {
        ContentValues cv = new ContentValues();
        cv.put("jid", id);
        cv.put("name", name);
        cv.put("fullname", fullname);
        cv.put("logo", logo);
        cv.put("price", price);
        cv.put("format", format);
        cv.put("position", pos);

        return (int) DB.insert("journals", null, cv);
    }
    public void deleteJournal(int id) {
        DB.delete("journals", "jid = " + id, null);
    }
    public void clearJournals() {
        clearJournals(false);
    }
    public void clearJournals(boolean all) {
        // An empty where clause deletes every row. The default keeps rows that are downloaded or
        // free. Rows with a NULL download or price also stay, because a comparison with NULL is
        // never true.
        if (all) DB.delete("journals", "", null);
        else DB.delete("journals", "download != 1 AND price != 0", null);
    }
    /**
     * Sets download to 1 on every row with that jid.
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
    /**
     * Expects a row for jid. With none, moveToFirst fails and reading the column throws.
     */
    public String getJournalType(final int jid) {
        Cursor cursor = getJournal(jid);
        cursor.moveToFirst();
        String format = cursor.getString(cursor.getColumnIndex("format"));
        cursor.close();
        return format;
    }
    public boolean issetJournal(int jid) {
        Cursor res = DB.rawQuery( "SELECT id FROM journals WHERE jid = " + jid, null);

        try {
            return res.getCount() > 0;
        } finally {
            res.close();
        }
    }
    public String[] getUniqueJournals () {
        Cursor c = DB.rawQuery("SELECT name FROM journals GROUP BY name", null);
        c.moveToFirst();

        // Slot 0 holds a fixed label for all journals, so the distinct names start at index 1.
        // Names A and B give an array of length 3.
        String [] names = new String[c.getCount() + 1];
        names[0] = "Все журналы";

        for (int i =0; i < c.getCount(); i++) {
            names[i + 1] = c.getString(0);
            c.moveToNext();
        }

        c.close();

        return names;
    }
}
