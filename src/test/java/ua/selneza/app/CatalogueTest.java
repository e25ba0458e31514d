/*
 * Robolectric tests that drive the main screen's catalogue by tapping views by their text and
 * polling with waitFor until the page name and the row count of the list or grid reach the
 * expected values. They cover moving from categories to subcategories and issue grids, back
 * navigation through history, the "Все" tab and its prices, logo caching, search, the journal page
 * with its archive, recreation and restore after process death, and the offline case. Most tests
 * begin with startApp. The two restore tests build their own ActivityController and reassign the
 * activity field to each new instance before looking up views in it.
 */
package ua.selneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CatalogueTest extends AppHarness {
    /**
     * Casts whatever view the id resolves to into a TextView, so an id of another view type fails
     * with ClassCastException rather than a failed assertion.
     */
    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Returns the raw visibility constant, which the tests compare against View.VISIBLE or
     * View.GONE.
     */
    private int shown(int id) {
        return view(id).getVisibility();
    }

    /**
     * Four is the number of titles in the served catalogue, since "Все" lists one latest issue per
     * title (see allTabListsTheLatestIssueOfEachTitle).
     */
    private void openAll() {
        tap("Все");
        waitFor(() -> listCount(R.id.grid) == 4);
    }

    @Test
    public void categoryOpensItsSubcategoriesAndASubcategoryItsJournals() {
        startApp();
        tap("Наука и техника");
        // A category opens as three rows: the "Смотреть все" row first, then its two
        // subcategories, in the order the next assertion checks.
        waitFor(() -> "Category".equals(currentPage()) && listCount(R.id.list) == 3);
        assertEquals("Наука и техника", text(R.id.catName));
        assertEquals(List.of("Смотреть все", "Научно-популярные", "Компьютеры"), texts(view(R.id.list)));

        tap("Компьютеры");
        waitFor(() -> listCount(R.id.grid) == 2);
        assertEquals("Компьютеры", text(R.id.catName));
        assertTrue(texts(view(R.id.grid)).containsAll(List.of("Код и железо №7 2026", "Код и железо №8 2026")));

        // "Назад" from the subcategory grid goes back to the same Category page, which is
        // recognised by its three rows coming back.
        tap("Назад");
        waitFor(() -> listCount(R.id.list) == 3);
        assertEquals("Category", currentPage());
    }

    @Test
    public void backToAnEarlierSubcategoryShowsItsOwnJournals() {
        startApp();
        tap("Наука и техника");
        waitFor(() -> listCount(R.id.list) == 3);
        tap("Компьютеры");
        waitFor(() -> listCount(R.id.grid) == 2);
        tap("Категории");
        waitFor(() -> "Categories".equals(currentPage()) && listCount(R.id.list) == 3);
        tap("Досуг");
        waitFor(() -> "Category".equals(currentPage()) && listCount(R.id.list) == 3);
        tap("Путешествия");
        waitFor(() -> listCount(R.id.grid) == 2);
        assertTrue(texts(view(R.id.grid)).contains("Мир путешествий №1 2026"));

        // The history here is Category, SubCategory "Компьютеры", Categories, Category "Досуг",
        // SubCategory "Путешествия". Three back presses therefore land on "Компьютеры", and its
        // grid must show its own two issues rather than the travel issues loaded last.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor(() -> "SubCategory".equals(currentPage()) && listCount(R.id.grid) == 2);
        assertEquals("Компьютеры", text(R.id.catName));
        assertTrue(texts(view(R.id.grid)).containsAll(List.of("Код и железо №7 2026", "Код и железо №8 2026")));
    }

    @Test
    public void viewAllRowAndTheFreeCategoryListTheirIssues() {
        startApp();
        tap("Наука и техника");
        waitFor(() -> listCount(R.id.list) == 3);
        // "Смотреть все" opens a grid of all five issues in the category, and the grid keeps the
        // category's name as its heading.
        tap("Смотреть все");
        waitFor(() -> listCount(R.id.grid) == 5);
        assertEquals("Наука и техника", text(R.id.catName));

        // Id -1 skips the Category page; its free issues show no price.
        tap("Назад");
        // The first tap leaves the full grid for the Category page, and the second reaches the
        // Categories list.
        tap("Назад");
        waitFor(() -> "Categories".equals(currentPage()));
        tap("Бесплатные");
        waitFor(() -> listCount(R.id.grid) == 4);
        // The free category opens straight into a grid, so the page is SubCategory even though the
        // tap came from Categories.
        assertEquals("SubCategory", currentPage());
        assertTrue(!texts(view(R.id.grid)).contains("Бесплатно"));
    }

    @Test
    public void allTabListsTheLatestIssueOfEachTitle() {
        startApp();
        openAll();
        // The grid's texts mix issue titles with price labels, so one containsAll checks both. The
        // list is passed as the failure message to show what actually appeared.
        List<String> shown = texts(view(R.id.grid));
        assertTrue(shown.toString(), shown.containsAll(List.of("Вестник науки №3 2026", "25₴", "Мир путешествий №2 2026",
                "40₴", "Домашний сад №5 2026", "Код и железо №8 2026", "Бесплатно")));
        // The activated "tall" button marks the "Все" tab as the current one.
        assertTrue(((android.widget.Button) view(R.id.tall)).isActivated());
    }

    @Test
    public void logosReachTheirViewsAndComeFromTheCacheFileTheSecondTime() {
        startApp();
        openAll();
        ViewGroup grid = view(R.id.grid);
        // Logos load asynchronously, so the test first waits for the first row's ImageView to get
        // a drawable.
        waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.logo)).getDrawable() != null);
        // The grid may have asked for a logo more than once; wait until those loads are over.
        int fetched;
        // Samples the request count for the logo, lets 300 ms of wall-clock time pass, and loops
        // until two samples match. For example, counts of 1 then 2 repeat the loop, while 2 then 2
        // stop it.
        do {
            fetched = server.requests("/logo/103.png");
            long until = System.currentTimeMillis() + 300;
            waitFor(() -> System.currentTimeMillis() > until);
        } while (fetched != server.requests("/logo/103.png"));
        // At least one network fetch must have happened for the cache to be tested at all.
        assertTrue(fetched > 0);

        // The journal page shows the same logo, and an unchanged request count afterwards means it
        // was read from the cache file rather than fetched.
        tap("Вестник науки №3 2026");
        waitFor(() -> view(R.id.journalLogo) != null && ((ImageView) view(R.id.journalLogo)).getDrawable() != null);
        assertEquals(fetched, server.requests("/logo/103.png"));
    }

    @Test
    public void searchNarrowsTheGridByNameInAnyCase() throws Exception {
        startApp();
        openAll();
        // Entering search swaps the normal header for the search header while the grid keeps its
        // four issues.
        tap("Поиск");
        assertEquals(View.VISIBLE, shown(R.id.searchHeader));
        assertEquals(View.GONE, shown(R.id.header));
        waitFor(() -> listCount(R.id.grid) == 4);

        ((EditText) view(R.id.searchField)).setText("КОД");
        waitFor(() -> listCount(R.id.grid) == 1);
        assertTrue(texts(view(R.id.grid)).contains("Код и железо №8 2026"));

        // The clear button empties the query and brings back all four issues.
        view(R.id.clearSearchField).performClick();
        waitFor(() -> listCount(R.id.grid) == 4);

        // "Отмена" returns to the All page and restores the normal header.
        tap("Отмена");
        waitFor(() -> "All".equals(currentPage()));
        assertEquals(View.VISIBLE, shown(R.id.header));
        assertEquals(View.GONE, shown(R.id.searchHeader));

        // Opened again, the search page keeps one watcher on the field, not one per visit.
        tap("Поиск");
        waitFor(() -> listCount(R.id.grid) == 4);
        assertEquals(1, watchers(view(R.id.searchField)));
    }

    /**
     * Reads TextView's private mListeners list by reflection to count the attached text watchers.
     * It depends on that framework field name, and getDeclaredField throws NoSuchFieldException
     * where it is absent.
     */
    private static int watchers(TextView field) throws Exception {
        Field listeners = TextView.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(field)).size();
    }

    @Test
    public void journalPageShowsTheIssueAndItsArchive() {
        startApp();
        openAll();
        tap("Вестник науки №3 2026");
        // The waitFor also checks that the archive view exists, because the journal page is built
        // asynchronously. Its three entries are the title's issues.
        waitFor(() -> view(R.id.archive) != null && ((LinearLayout) view(R.id.archive)).getChildCount() == 3);
        // The top bar stays hidden for as long as the journal page is shown.
        assertEquals(View.GONE, shown(R.id.top_layout));
        assertEquals("Вестник науки", text(R.id.name));
        assertEquals("№3 2026", text(R.id.number));
        assertEquals("Цена за выпуск: 25₴", text(R.id.price));
        assertEquals("Большой выпуск об энергетике будущего.", text(R.id.desc));

        // Tapping an archive entry reloads the page for that issue, and the archive keeps its
        // three entries.
        tap("№1 2026");
        waitFor(() -> "№1 2026".equals(text(R.id.number)) && ((LinearLayout) view(R.id.archive)).getChildCount() == 3);
        // A free issue shows "Бесплатно" as its price and offers "Загрузить" on its button.
        assertEquals("Цена за выпуск: Бесплатно", text(R.id.price));
        assertEquals("Загрузить", text(R.id.buy));
        assertEquals("Открытия месяца: космос, медицина и новые материалы.", text(R.id.desc));
        // The description arrives as a Spanned with exactly one StyleSpan, and that span covers
        // just the word "космос".
        Spanned desc = (Spanned) ((TextView) view(R.id.desc)).getText();
        StyleSpan[] bold = desc.getSpans(0, desc.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("космос", desc.subSequence(desc.getSpanStart(bold[0]), desc.getSpanEnd(bold[0])).toString());

        // Closing steps back one issue at a time: the first close returns to №3, and the second
        // leaves the journal page for All with both bars visible.
        view(R.id.closeBtn).performClick();
        waitFor(() -> "№3 2026".equals(text(R.id.number)));
        view(R.id.closeBtn).performClick();
        waitFor(() -> "All".equals(currentPage()) && listCount(R.id.grid) == 4);
        assertEquals(View.VISIBLE, shown(R.id.top_layout));
        assertEquals(View.VISIBLE, shown(R.id.header));
    }

    @Test
    public void backKeyWalksHistoryAndRestoresTheBars() {
        startApp();
        openAll();
        tap("Поиск");
        waitFor(() -> listCount(R.id.grid) == 4);
        // Opening an issue from the search grid hides the top bar for the journal page.
        tap("Домашний сад №5 2026");
        waitFor(() -> "Journal".equals(currentPage()) && view(R.id.name) != null);
        assertEquals(View.GONE, shown(R.id.top_layout));

        // Back from the journal returns to Search with the top bar and search header restored.
        activity.onBackPressed();
        waitFor(() -> "Search".equals(currentPage()) && listCount(R.id.grid) == 4);
        assertEquals(View.VISIBLE, shown(R.id.top_layout));
        assertEquals(View.VISIBLE, shown(R.id.searchHeader));
        assertEquals(View.GONE, shown(R.id.header));

        activity.onBackPressed();
        waitFor(() -> "All".equals(currentPage()));
        assertEquals(View.VISIBLE, shown(R.id.header));
        assertEquals(View.GONE, shown(R.id.searchHeader));

        // A third back press goes from All to the Categories start page.
        activity.onBackPressed();
        waitFor(() -> "Categories".equals(currentPage()) && listCount(R.id.list) == 3);
    }

    @Test
    public void closingAJournalOpenedFromSearchReturnsToSearchAndOneCancelLeavesIt() {
        startApp();
        openAll();
        tap("Поиск");
        waitFor(() -> listCount(R.id.grid) == 4);
        tap("Вестник науки №3 2026");
        waitFor(() -> view(R.id.archive) != null && ((LinearLayout) view(R.id.archive)).getChildCount() == 3);
        tap("№1 2026");
        waitFor(() -> "№1 2026".equals(text(R.id.number)));

        // From an archive issue, the first close returns to №3 with the top bar still hidden. The
        // second close returns to Search, not All.
        view(R.id.closeBtn).performClick();
        waitFor(() -> "№3 2026".equals(text(R.id.number)));
        assertEquals(View.GONE, shown(R.id.top_layout));
        view(R.id.closeBtn).performClick();
        waitFor(() -> "Search".equals(currentPage()) && listCount(R.id.grid) == 4);
        assertEquals(View.VISIBLE, shown(R.id.top_layout));
        assertEquals(View.VISIBLE, shown(R.id.searchHeader));

        // A single "Отмена" is enough to leave search, even after the journal visits.
        tap("Отмена");
        waitFor(() -> "All".equals(currentPage()) && listCount(R.id.grid) == 4);
        assertEquals(View.VISIBLE, shown(R.id.header));
        assertEquals(View.GONE, shown(R.id.searchHeader));
    }

    @Test
    public void aRecreatedMainScreenLightsItsTabAndTapsStillOpenPages() {
        // Builds its own controller instead of calling startApp, because recreate needs the
        // controller.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> listCount(R.id.list) > 0);
        openAll();

        // The recreated activity must reload the All grid and re-activate its tab. The taps that
        // follow check that journal and category pages still open from the new instance.
        activity = controller.recreate().get();
        waitFor(() -> listCount(R.id.grid) == 4);
        assertTrue(((android.widget.Button) view(R.id.tall)).isActivated());
        tap("Мир путешествий №2 2026");
        waitFor(() -> "Journal".equals(currentPage()) && "№2 2026".equals(text(R.id.number)));

        tap("Категории");
        waitFor(() -> listCount(R.id.list) == 3);
        tap("Досуг");
        waitFor(() -> "Category".equals(currentPage()) && listCount(R.id.list) == 3);
    }

    @Test
    public void aMainScreenRestoredInANewProcessLoadsItsPageAfresh() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> listCount(R.id.list) > 0);
        openAll();
        Bundle saved = new Bundle();
        // Pause, save and stop follow the order the framework uses before a process is killed.
        controller.pause().saveInstanceState(saved).stop();

        // The system keeps the saved state as bytes while the process is gone.
        Parcel parcel = Parcel.obtain();
        // After writing the Bundle, setDataPosition(0) rewinds the parcel so it can be read back.
        // The class loader is set so the app's own Parcelable values can be unmarshalled.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        restored.setClassLoader(MainActivity.class.getClassLoader());
        newProcess();

        // setup(restored) passes the bundle to onCreate, and the restored screen must load the All
        // page and its four issues afresh.
        activity = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        waitFor(() -> "All".equals(currentPage()) && listCount(R.id.grid) == 4);
        assertTrue(((android.widget.Button) view(R.id.tall)).isActivated());
    }

    @Test
    public void offlineListShowsNoDataAndTheOfflineToast() {
        startApp();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityManager report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap("Все");
        // The "no data" view is checked straight after the tap without waiting. The toast may
        // arrive later, so it is polled, and the grid stays empty.
        assertEquals(View.VISIBLE, shown(R.id.notData));
        waitFor(() -> "Нет подключения к интернету".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, listCount(R.id.grid));
    }
}
