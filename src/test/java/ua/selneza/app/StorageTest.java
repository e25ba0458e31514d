/*
 * Exercises the app's SQLite storage and its folders on external storage. Both DBOpenHelper
 * classes must empty the journals table on an upgrade while the bookmarks survive. A version-1
 * journals table without format and price columns must still be readable after start-up. Folder
 * listings must handle a missing folder and one with 501 entries.
 */
package ua.selneza.app;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ua.selneza.app.FS.FileCache;
import ua.selneza.app.FS.JournalDir;
import ua.selneza.app.models.Journals;

/** The app's database and files as the main screen and the readers keep them. */
public class StorageTest extends AppHarness {
    @Test
    public void anUpgradeRemakesTheJournalsTableAndKeepsTheBookmarks() {
        startApp();
        activity.bookmarksHelper.addBookmark(101, "Квантовые компьютеры", 1);
        for (SQLiteOpenHelper helper : new SQLiteOpenHelper[]{
                new ua.selneza.app.util.DBOpenHelper(activity), new com.artifex.mupdfdemo.DBOpenHelper(activity)}) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // onUpgrade is called directly from 1 to 2 on the open database, so no real version
            // bump is needed; the bookmark count is checked after each helper in turn.
            helper.onUpgrade(db, 1, 2);
            assertEquals(0, db.rawQuery("SELECT * FROM journals", null).getCount());
            assertEquals(1, activity.bookmarksHelper.getBookmarks().getCount());
        }
    }

    @Test
    public void anOlderJournalsTableGainsItsColumnsInTheOrderTheyAreRead() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("journals", 0, null);
        db.execSQL("CREATE TABLE journals ('id' INTEGER PRIMARY KEY , 'jid' INTEGER , 'name' VARCHAR NOT NULL , "
                + "'logo' VARCHAR NOT NULL , 'download' INTEGER DEFAULT 0, 'position' INTEGER DEFAULT 0 )");
        db.execSQL("INSERT INTO journals (jid, name, logo, download) VALUES (101, 'Вестник науки', '', 1)");
        // Version 1, together with a table lacking the format and price columns, is what startApp
        // then finds on disk.
        db.setVersion(1);
        db.close();

        startApp();
        assertEquals("pages", Journals.getJournal(101).get("format"));
        assertEquals("0", Journals.getJournal(101).get("price"));
        // 999 has no row, so this checks the format that getJournalFormat falls back to.
        assertEquals("pdf", Journals.getJournalFormat(999));
    }

    @Test
    public void missingAndLargeFoldersAreListed() throws Exception {
        FileCache files = new FileCache(RuntimeEnvironment.getApplication());
        assertEquals(0, files.getFilesFromDir("none").length);
        assertEquals(0, files.getFilesCountFromDir("none"));
        File journals = new File(Environment.getExternalStorageDirectory(), "Journals");
        assertEquals(0, new JournalDir(new File(journals, "none").getPath()).getDirectoriesList().length);

        for (int i = 0; i < 501; i++) new File(journals, "big/" + i).mkdirs();
        assertEquals(501, files.getFilesFromDir("big").length);
        assertEquals(501, new JournalDir(new File(journals, "big").getPath()).getDirectoriesList().length);
    }
}
