/*
 * Reads a journal's bookmarks into plain arrays, closes the database, then builds a dialog either
 * listing the names or showing an empty-list layout, with a Close button in both cases.
 */
package ua.selneza.app.modals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import ua.selneza.app.R;
import ua.selneza.app.ViewActivity;
import ua.selneza.app.util.BookmarksHelper;

/**
 * The bookmarks of one journal in the page reader, newest first; a tap opens its page.
 */
public class BookmarksListModal {
    public static void show(final ViewActivity activity, int jid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Закладки");
        builder.setNegativeButton("Закрыть", null);

        // Columns: 0 id, 1 jid, 2 page, 3 name.
        BookmarksHelper bmHelper = new BookmarksHelper(activity);
        Cursor bookmarks = bmHelper.getJournalBookmarks(jid);
        // Both arrays are sized from the cursor's row count before reading, and the cursor starts
        // before its first row, so the loop fills indices 0 to count-1.
        final String[] names = new String[bookmarks.getCount()];
        final int[] pages = new int[bookmarks.getCount()];
        for (int i = 0; bookmarks.moveToNext(); i++) {
            names[i] = bookmarks.getString(3);
            pages[i] = bookmarks.getInt(2);
        }
        // The cursor and helper are closed before the dialog shows; the listener uses the copied
        // arrays, so a later tap does not need the database.
        bookmarks.close();
        bmHelper.close();

        if (names.length > 0) {
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item which is the row at that index, so pages[which] is its page; for
                    // example a tap on the second name opens pages[1].
                    activity.openPage(pages[which]);
                }
            });
        } else {
            // With no bookmarks no items are set, and the empty layout is shown instead.
            builder.setView(activity.getLayoutInflater().inflate(R.layout.bookmark_list_empty, null));
        }
        builder.show();
    }
}
