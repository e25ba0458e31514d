/*
 * Reads and writes bookmark rows (journal id, page, name) in the bookmarks table that DBOpenHelper
 * creates. Each instance opens one writable connection in its constructor, and callers close it
 * with close() once any cursors they got from it have been read.
 */
package com.artifex.mupdfdemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookmarksHelper {
    private SQLiteDatabase DB;
    public BookmarksHelper(Context context) {
        DBOpenHelper dbHelper = new DBOpenHelper(context);
        DB = dbHelper.getWritableDatabase();
        // update runs on every construction, and any error it hits is caught inside DBOpenHelper.
        dbHelper.update(DB);
    }

    public Cursor getBookmarks() {
        return DB.rawQuery("SELECT * FROM bookmarks ORDER BY id DESC", null);
    }

    public Cursor getUniqueJournals() {
        // Grouping by jid yields one row per journal that has at least one bookmark.
        return DB.rawQuery("SELECT * FROM bookmarks GROUP BY `jid` ORDER BY id DESC", null);
    }

    public Cursor getJournalBookmarks(int jid) {
        return DB.rawQuery("SELECT * FROM bookmarks WHERE `jid` = " + jid + " ORDER BY id DESC", null);
    }

    public void close() {
        DB.close();
    }

    public int addBookmark(int jid, String name, int page) {
        ContentValues cv = new ContentValues();
        cv.put("jid", jid);
        cv.put("name", name);
        cv.put("page", page);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, narrowed here to int.
        return (int) DB.insert("bookmarks", null, cv);
    }

}
