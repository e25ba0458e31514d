/*
 * Opens the SQLite database named "journals". On first use it creates a journals table, holding
 * entries with logo, list position, format and a download flag, and a bookmarks table.
 * BookmarksHelper and SqlHelper each build one of these, take its writable database and then call
 * update on it.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "journals";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on devices that already have the
     * database, the next time it is opened.
     */
    private static final int DB_VERSION = 1;

    private static final String CREATE_TABLE =
            "CREATE  TABLE journals ('id' INTEGER PRIMARY KEY , 'jid' INTEGER , " +
                    "'name' VARCHAR NOT NULL , 'logo' VARCHAR NOT NULL , " +
                    "'download' INTEGER DEFAULT 0, 'position' INTEGER DEFAULT 0 , " +
                    "'format' VARCHAR NOT NULL )";

    private static final String CREATE_TABLE_BM =
            "CREATE  TABLE bookmarks ('id' INTEGER PRIMARY KEY , 'jid' INTEGER , " +
                    "'page' INTEGER, " +
                    "'name' TEXT NOT NULL )";


    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // onCreate runs only when the database file does not exist yet, so both tables are created
        // together then.
        sqLiteDatabase.execSQL(CREATE_TABLE);
        sqLiteDatabase.execSQL(CREATE_TABLE_BM);
    }

    /**
     * Any exception from the ALTER statement is caught and dropped, so the helpers' constructors
     * go on whether or not the column was added.
     */
    public void update(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("ALTER TABLE `journals` ADD COLUMN 'format' VARCHAR DEFAULT 'pages' IF NOT EXISTS");
        } catch (Exception e) {

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // DB_NAME is also the name of the journals table, so this drops and remakes only that
        // table; the bookmarks table and its rows stay.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DB_NAME);
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }
}
