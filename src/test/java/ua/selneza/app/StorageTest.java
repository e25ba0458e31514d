package ua.selneza.app;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;

/** The app's database and files as the main screen and the readers keep them. */
public class StorageTest extends AppHarness {
    @Test
    public void anUpgradeRemakesTheJournalsTableAndKeepsTheBookmarks() {
        startApp();
        activity.bookmarksHelper.addBookmark(101, "Квантовые компьютеры", 1);
        for (SQLiteOpenHelper helper : new SQLiteOpenHelper[]{
                new ua.selneza.app.util.DBOpenHelper(activity), new com.artifex.mupdfdemo.DBOpenHelper(activity)}) {
            SQLiteDatabase db = helper.getWritableDatabase();
            helper.onUpgrade(db, 1, 2);
            assertEquals(0, db.rawQuery("SELECT * FROM journals", null).getCount());
            assertEquals(1, activity.bookmarksHelper.getBookmarks().getCount());
        }
    }
}
