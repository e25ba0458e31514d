package ua.selneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.List;

import org.junit.Test;

import ua.selneza.app.views.FooterButton;

public class StartTest extends AppHarness {
    @Test
    public void launcherShowsTheCategoriesFromTheServer() {
        startApp();

        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(((FooterButton) view(R.id.tcat)).isActivated());
        assertFalse(((FooterButton) view(R.id.tall)).isActivated());
        List<String> shown = texts(view(R.id.list));
        assertEquals(List.of("Бесплатные", "Наука и техника", "Досуг"), shown);
    }

    @Test
    public void everyPageNamesItsScreenToAnalytics() {
        startApp();
        // The taps run in this order because each one replaces the value that the previous page
        // left.
        assertEquals("Категории", ua.selneza.app.util.Tracker.getTracker().get("&cd"));
        tap("Все");
        assertEquals("Все журналы", ua.selneza.app.util.Tracker.getTracker().get("&cd"));
        tap("Контакты");
        assertEquals("Контакты", ua.selneza.app.util.Tracker.getTracker().get("&cd"));
    }
}
