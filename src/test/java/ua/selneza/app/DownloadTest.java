/*
 * Tests of issue downloads. The harness server marks issues as bought, the reader signs in, and
 * the "Мои" tab shows one grid row per issue, with download, progress and read views. The tests
 * check the files written under Journals/<id> on external storage, the Journals model and database
 * state, the shared download notification and its reader intent, and the release of the wake lock.
 * They also cover deletion by long press, failure while the server withholds files and a later
 * retry of two downloads at once, and refusal of a paid issue that was not bought.
 */
package ua.selneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import com.artifex.mupdfdemo.MuPDFActivity;
import ua.selneza.app.models.Journals;

public class DownloadTest extends AppHarness {
    /**
     * Resolves a path under Journals on external storage; for example, "103/1/image-0_0" becomes
     * Journals/103/1/image-0_0.
     */
    private static File journalFile(String path) {
        return new File(Environment.getExternalStorageDirectory(), "Journals/" + path);
    }

    /** Signs in as the catalogue's reader, who has bought the given issues, and opens My. */
    private void openMyAsReader(int... bought) {
        // Purchases are recorded on the server before the app starts, so they are already present
        // when My first loads.
        for (int jid : bought) {
            server.markBought("reader", jid);
        }
        startApp();
        fillUserMenu(true, 0, "reader", "secret");
        waitFor(() -> activity.authorized);
        tap("Мои");
        // Waits until My shows exactly one row per bought id, so ids passed twice would make it
        // wait for a count that never comes.
        waitFor(() -> listCount(R.id.grid) == bought.length);
    }

    /** The grid row of My that shows the title, looked up afresh as the grid rebuilds its rows. */
    private View row(String title) {
        // Returns the first grid child whose subtree holds the title. If there is none, it throws
        // AssertionError naming the title.
        ViewGroup grid = view(R.id.grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (find(grid.getChildAt(i), title) != null) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The download notification, which every download shares (id 0). */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(0);
    }

    /**
     * Gives the visibility of a child view inside the row for the title.
     */
    private int shownIn(String title, int id) {
        return row(title).findViewById(id).getVisibility();
    }

    @Test
    public void myListsTheUsersIssuesAndFiltersThemByTitle() {
        openMyAsReader(103, 202);
        assertEquals(View.VISIBLE, view(R.id.openBookmarks).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.refreshMy).getVisibility());
        assertEquals(View.VISIBLE, shownIn("Вестник науки №3 2026", R.id.download));

        // With two bought issues, the filter holds three entries: "Все журналы" first and "Мир
        // путешествий" at position 2. Choosing that entry leaves one row.
        Spinner filter = view(R.id.spinner1);
        assertEquals(3, filter.getCount());
        assertEquals("Все журналы", filter.getItemAtPosition(0));
        assertEquals("Мир путешествий", filter.getItemAtPosition(2));
        filter.setSelection(2);
        waitFor(() -> listCount(R.id.grid) == 1);
        assertTrue(texts(view(R.id.grid)).contains("Мир путешествий №2 2026"));

        // Refresh must fetch the purchased list again, so waitForCall waits for the second call
        // after the one made when My opened.
        view(R.id.refreshMy).performClick();
        waitForCall("getPurchasedJournalsList", 2);
        // Switching to "Все" hides the bookmarks button that My shows.
        tap("Все");
        assertEquals(View.GONE, view(R.id.openBookmarks).getVisibility());
    }

    @Test
    public void pagesIssueDownloadsItsTilesAndEndsInRead() {
        openMyAsReader(103);
        row("Вестник науки №3 2026").findViewById(R.id.download).performClick();
        // The progress layout is visible straight after the click, before any waiting.
        assertEquals(View.VISIBLE, shownIn("Вестник науки №3 2026", R.id.progressLayout));
        // When the download ends, read replaces both the progress layout and the download button.
        waitFor(() -> shownIn("Вестник науки №3 2026", R.id.read) == View.VISIBLE);
        assertEquals(View.GONE, shownIn("Вестник науки №3 2026", R.id.progressLayout));
        assertEquals(View.GONE, shownIn("Вестник науки №3 2026", R.id.download));

        // Each of the three pages must have four image tiles plus sample, logo and info.txt, and
        // every one of them must be non-empty.
        for (int page = 1; page <= 3; page++) {
            for (String name : new String[]{"image-0_0", "image-1_0", "image-0_1", "image-1_1", "sample", "logo", "info.txt"}) {
                assertTrue(page + "/" + name, journalFile("103/" + page + "/" + name).length() > 0);
            }
        }
        assertTrue(journalFile("103/titles.txt").exists());
        // The model flag and a database row for the title are both updated by a finished download.
        assertTrue(Journals.isDownloaded(103));
        assertTrue(activity.sqlHelper.getJournals("Вестник науки").moveToFirst());

        Notification done = notification();
        assertEquals("Загрузка успешно завершена!", shadowOf(done).getContentText());
        // The notification's content intent opens ViewActivity for issue 103 and carries 103 as
        // the "jid" extra.
        Intent reader = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(ViewActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(103, reader.getIntExtra("jid", 0));
        // The wake lock taken for the download must be released once it is done.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void freePdfIssueDownloadsFromItsPageWithANotificationThatOpensTheReader() {
        startApp();
        downloadFromItsPageAndRead("Все", "Код и железо №8 2026", 402);
        // The PDF issue ends as a single 402.pdf file, and no .part file is left behind.
        assertTrue(journalFile("402/402.pdf").length() > 0);
        assertFalse(journalFile("402/402.pdf.part").exists());

        Notification done = notification();
        assertEquals("Загрузка успешно завершена!", shadowOf(done).getContentText());
        Intent reader = shadowOf(done.contentIntent).getSavedIntent();
        // For a PDF issue, the notification opens MuPDFActivity instead of ViewActivity.
        assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(402, reader.getIntExtra("jid", 0));
    }

    @Test
    public void deletingADownloadedIssueRemovesItsFilesAndBookmarks() {
        openMyAsReader(103);
        row("Вестник науки №3 2026").findViewById(R.id.download).performClick();
        waitFor(() -> shownIn("Вестник науки №3 2026", R.id.read) == View.VISIBLE);
        // A bookmark is added directly through the helper, so the test can check that deletion
        // clears it.
        activity.bookmarksHelper.addBookmark(103, "Энергетика", 1);

        // A long press asks for confirmation, and the positive button confirms the deletion.
        row("Вестник науки №3 2026").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertFalse(journalFile("103").exists());
        assertFalse(Journals.isDownloaded(103));
        // Deletion removes the issue folder, the model flag and the issue's bookmarks, and the row
        // goes back to offering the download.
        assertEquals(0, activity.bookmarksHelper.getJournalBookmarks(103).getCount());
        assertEquals(View.VISIBLE, shownIn("Вестник науки №3 2026", R.id.download));
        assertEquals(View.GONE, shownIn("Вестник науки №3 2026", R.id.read));
    }

    @Test
    public void aDownloadWhoseFilesAreMissingReturnsTheRowToDownload() {
        openMyAsReader(103, 202);
        // While the server withholds files, each download must fail back to the download button,
        // with progress and read hidden and the error text in the notification.
        server.setFilesAvailable(false);
        for (String title : new String[]{"Вестник науки №3 2026", "Мир путешествий №2 2026"}) {
            row(title).findViewById(R.id.download).performClick();
            waitFor(() -> shownIn(title, R.id.download) == View.VISIBLE && shownIn(title, R.id.progressLayout) == View.GONE);
            assertEquals(View.GONE, shownIn(title, R.id.read));
            assertEquals("Ошибка при загрузке!", shadowOf(notification()).getContentText());
        }
        // A failed PDF download leaves no 202.pdf file behind.
        assertFalse(journalFile("202/202.pdf").exists());

        // Tried again, both at once once the files are back, they fetch what failed before.
        server.setFilesAvailable(true);
        row("Вестник науки №3 2026").findViewById(R.id.download).performClick();
        // Keeps the lock taken by the first click; it must be released once both downloads finish.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        row("Мир путешествий №2 2026").findViewById(R.id.download).performClick();
        waitFor(() -> shownIn("Вестник науки №3 2026", R.id.read) == View.VISIBLE
                && shownIn("Мир путешествий №2 2026", R.id.read) == View.VISIBLE);
        assertTrue(journalFile("103/1/image-0_0").length() > 0);
        assertTrue(journalFile("202/202.pdf").length() > 0);
        assertFalse(first.isHeld());
    }

    @Test
    public void aPaidIssueNotBoughtIsRefusedWithTheErrorToast() {
        startApp();
        // Registers 202 in the model as a paid PDF issue priced 40 without marking it bought, so
        // the server refuses the download. The map is copied into a HashMap because Map.of is
        // immutable.
        Journals.addJournal(new java.util.HashMap<>(java.util.Map.of("id", "202", "name", "Мир путешествий",
                "fullname", "Мир путешествий №2 2026", "logo", "", "format", "pdf", "price", "40")));
        activity.downloadJournal(202);
        waitFor(() -> "Произошла ошибка, попробуйте ещё раз".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(journalFile("202/202.pdf").exists());
    }
}
