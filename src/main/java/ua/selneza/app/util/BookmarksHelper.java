/*
 * Reads and writes the bookmarks table, where each row holds a journal id, a page and a name. The
 * constructor opens the database for writing and runs DBOpenHelper.update, so the tables exist
 * before any query. Queries return cursors that the caller must close.
 */
package ua.selneza.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookmarksHelper {
    private SQLiteDatabase DB;

    public BookmarksHelper(Context context) {
        DBOpenHelper dbHelper = new DBOpenHelper(context);
        DB = dbHelper.getWritableDatabase();
        dbHelper.update(DB);
    }
    public Cursor getBookmarks() {
        return DB.rawQuery("SELECT * FROM bookmarks ORDER BY id DESC", null);
    }
    public Cursor getUniqueJournals() {
        // One row per jid, newest first by id.
        return DB.rawQuery("SELECT * FROM bookmarks GROUP BY `jid` ORDER BY id DESC", null);
    }
    public Cursor getJournalBookmarks(int jid) {
        return DB.rawQuery("SELECT * FROM bookmarks WHERE `jid` = " + jid + " ORDER BY id DESC", null);
    }
    public int addBookmark(int jid, String name, int page) {
        ContentValues cv = new ContentValues();
        cv.put("jid", jid);
        cv.put("name", name);
        cv.put("page", page);

        // Returns the new row id, or -1 if the insert failed.
        return (int) DB.insert("bookmarks", null, cv);
    }
    public void deleteBookmark(final int id) {
        DB.delete("bookmarks", "id = " + id, null);
    }
    public void close() {
        DB.close();
    }
}
