/*
 * Checks the Bookmarks screen reached from My: bookmarks grouped per journal, each row opening the
 * reader that fits the issue's format at its page, groups folding with their animation, and
 * deletion down to the empty state. openBookmarks builds the same data for each test, two journals
 * with one bookmark each, and tapGroup clicks group rows the way the list itself would.
 */
package ua.selneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.artifex.mupdfdemo.MuPDFActivity;
import ua.selneza.app.models.Journals;
import ua.selneza.app.views.AnimatedExpandableListView;

public class BookmarksTest extends AppHarness {
    /**
     * A mutable copy in the shape Journals.addJournal reads; fullname joins name and number, e.g.
     * "Вестник науки №1 2026", and price "0" makes the issue free.
     */
    private static Map<String, String> issue(String id, String name, String number, String format) {
        return new HashMap<>(Map.of("id", id, "name", name, "fullname", name + " " + number, "logo", "",
                "format", format, "price", "0"));
    }

    /** Bookmarks of a downloaded pages issue and of a PDF issue, then the Bookmarks screen from My. */
    private AnimatedExpandableListView openBookmarks() {
        startApp();
        // Only the pages issue is downloaded; the PDF issue is just added, yet its bookmark still
        // opens MuPDFActivity below.
        Journals.addJournal(issue("101", "Вестник науки", "№1 2026", "pages"));
        activity.downloadJournal(101);
        waitFor(() -> Journals.isDownloaded(101));
        Journals.addJournal(issue("402", "Код и железо", "№8 2026", "pdf"));
        activity.bookmarksHelper.addBookmark(101, "Квантовые компьютеры", 1);
        activity.bookmarksHelper.addBookmark(402, "Сервер", 2);

        tap("Мои");
        view(R.id.openBookmarks).performClick();
        waitFor(() -> "Bookmarks".equals(currentPage()) && view(R.id.listView) != null);
        return view(R.id.listView);
    }

    /** Taps a group's row as a finger would, and lets its animation end. */
    private void tapGroup(AnimatedExpandableListView list, int group) {
        waitFor(() -> list.getChildCount() > 0);
        // The flat position minus the first visible position gives the row's index among the drawn
        // children.
        int flat = list.getFlatListPosition(AnimatedExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, group);
        // 300 ms outlasts the 250 ms fade, so an expanded group's rows are drawn and a collapse
        // posted after the fade has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void bookmarksAreGroupedPerJournalAndOpenTheReaderAtTheirPage() {
        AnimatedExpandableListView list = openBookmarks();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // The journal of bookmark 402 comes first, so group 0 is "Код и железо" and group 1 is
        // "Вестник науки".
        assertEquals(List.of("Код и железо", "Вестник науки"), texts(list));

        tapGroup(list, 1);
        assertTrue(list.isGroupExpanded(1));
        // Group 1 holds only the page-1 bookmark, whose hint reads "Страница: 2".
        waitFor(() -> find(list, "Страница: 2") != null);
        tap("Квантовые компьютеры");
        Intent pages = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), pages.getComponent().getClassName());
        // The pages issue opens ViewActivity at the stored page 1.
        assertEquals(1, pages.getIntExtra("page", -1));

        tapGroup(list, 0);
        waitFor(() -> find(list, "Сервер") != null);
        tap("Сервер");
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), pdf.getComponent().getClassName());
        // The PDF issue opens MuPDFActivity at its stored page 2.
        assertEquals(2, pdf.getIntExtra("page", -1));

        // Tapping an expanded group collapses it once its fade ends.
        tapGroup(list, 1);
        assertFalse(list.isGroupExpanded(1));
        tap("Назад");
        waitFor(() -> "My".equals(currentPage()));
    }

    @Test
    public void deletingTheLastBookmarksLeavesTheNoDataText() {
        AnimatedExpandableListView list = openBookmarks();
        // Group 0 is used both times: after "Сервер" is gone its journal's group disappears and
        // "Вестник науки" moves to position 0.
        for (String title : new String[]{"Сервер", "Квантовые компьютеры"}) {
            tapGroup(list, 0);
            waitFor(() -> find(list, title) != null);
            View row = find(list, title);
            ((View) row.getParent()).findViewById(R.id.delete).performClick();
            waitFor(() -> true);
        }
        // With no bookmarks left the list has no groups, the no-data text shows and the database
        // holds no rows.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, view(R.id.notData).getVisibility());
        assertEquals(0, activity.bookmarksHelper.getBookmarks().getCount());
    }
}
