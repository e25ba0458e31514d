/*
 * Creates and migrates the SQLite database that holds the journals and bookmarks tables. onCreate
 * builds both tables when the database is first opened. update is run by SqlHelper and
 * BookmarksHelper after every open and re-applies the table and column definitions, ignoring the
 * errors raised when these already exist.
 */
package ua.selneza.app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "journals";
    private static final int DB_VERSION = 1;
    /**
     * Readers such as Journals.getDBJournals fetch columns by index, so this column order must be
     * kept.
     */
    private static final String CREATE_TABLE = "CREATE  TABLE journals ('id' INTEGER PRIMARY KEY , 'jid' INTEGER , 'name' VARCHAR NOT NULL , 'logo' VARCHAR NOT NULL , 'download' INTEGER DEFAULT 0, 'position' INTEGER DEFAULT 0 , 'format' VARCHAR NOT NULL , 'price' INTEGER DEFAULT 0 , 'fullname' VARCHAR NOT NULL )";
    private static final String CREATE_TABLE_BM = "CREATE  TABLE bookmarks ('id' INTEGER PRIMARY KEY , 'jid' INTEGER , 'page' INTEGER, 'name' TEXT NOT NULL )";

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        Log.v("sqlite", "6");
        db.execSQL(CREATE_TABLE);
        Log.v("sqlite", "7");
        db.execSQL(CREATE_TABLE_BM);
        Log.v("sqlite", "8");
    }

    public void update(SQLiteDatabase db) {
        Log.v("sqlite", "1");
        // Each statement is wrapped separately, so a failure such as a table that is already
        // present does not stop the later statements.
        try { db.execSQL(CREATE_TABLE); } catch (Exception e) {}
        Log.v("sqlite", "2");
        try { db.execSQL(CREATE_TABLE_BM); } catch (Exception e) {}
        Log.v("sqlite", "3");
        // Older rows get the format 'pages' by default. Format goes before price, as in CREATE_TABLE.
        try { db.execSQL("ALTER TABLE `journals` ADD COLUMN 'format' VARCHAR DEFAULT 'pages'"); } catch (Exception e) {}
        Log.v("sqlite", "4");
        try { db.execSQL("ALTER TABLE `journals` ADD COLUMN 'price' INTEGER DEFAULT 0"); } catch (Exception e) {}
        Log.v("sqlite", "5");
        // Added without NOT NULL, so a migrated table can hold rows with no fullname.
        try { db.execSQL("ALTER TABLE `journals` ADD COLUMN 'fullname' VARCHAR"); } catch (Exception e) {}
        Log.v("sqlite", "6");
    }

    /**
     * Runs only when DB_VERSION is raised above the stored version. Only journals is dropped and
     * made again here; bookmarks stays.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS journals");
        db.execSQL(CREATE_TABLE);
    }
}
