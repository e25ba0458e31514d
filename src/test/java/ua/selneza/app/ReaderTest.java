/*
 * Tests ViewActivity, the tiled page reader, on free issue 101 after downloading it through the
 * "Бесплатные" category. Swipes, the slider, thumbnails and bookmarks do not turn the page in
 * place: they start a new ViewActivity with a "page" extra. restartedOn reads that extra from the
 * next started activity, and open builds the new instance. The tests cover the one-based page
 * label, stopping at the first and last pages, showing and hiding the bars by tapping, the
 * missing-folder case, and bookmarks.
 */
package ua.selneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ua.qozix.tileview.TileView;
import ua.selneza.app.FS.FileCache;
import ua.selneza.app.models.Journals;

public class ReaderTest extends AppHarness {
    /**
     * The newest reader built by open; label, tiles and the other helpers read from it.
     */
    private ViewActivity reader;

    /** Downloads the free pages issue 101 from its journal page, then opens it with "Читать". */
    private void readDownloadedIssue() {
        startApp();
        reader = open(downloadFromItsPageAndRead("Бесплатные", "Вестник науки №1 2026", 101));
    }

    private ViewActivity open(Intent intent) {
        // Checks the target first, so an intent meant for another reader fails here rather than
        // when the activity is built.
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        reader = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
        waitFor(() -> true);
        return reader;
    }

    private String label() {
        return ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString();
    }

    /**
     * Returns the first TileView among the children of R.id.layout, or throws if there is none.
     */
    private TileView tiles() {
        ViewGroup layout = reader.findViewById(R.id.layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TileView) {
                return (TileView) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no TileView");
    }

    /** A quick horizontal finger move over the page. */
    private void swipe(float fromX, float toX) {
        // All three events share down time t and are 10 ms apart at a fixed y of 300. A
        // right-to-left move such as 550 to 50 asks for the next page.
        long t = SystemClock.uptimeMillis();
        TileView view = tiles();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /**
     * Down and up at one point, 50 ms apart, followed by 500 ms of main-looper time so that
     * handling delayed after the tap has run.
     */
    private void tapPage() {
        long t = SystemClock.uptimeMillis();
        tiles().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        tiles().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The page the reader restarted itself on, or null when it stayed. */
    private Integer restartedOn() {
        Intent next = shadowOf(reader).getNextStartedActivity();
        // Gives -1 when the started intent carries no "page" extra.
        return next == null ? null : next.getIntExtra("page", -1);
    }

    @Test
    public void readerShowsTheFirstPageAndTurnsPages() {
        readDownloadedIssue();
        assertEquals("1 из 3 страниц", label());
        assertEquals(600, tiles().getBaseWidth());
        assertTrue(tiles().getScale() > 0);

        // Swiping left from page index 0 starts the reader on index 1, which the label shows as "2
        // из 3 страниц".
        swipe(550, 50);
        Intent second = shadowOf(reader).getNextStartedActivity();
        assertEquals(1, second.getIntExtra("page", -1));
        open(second);
        assertEquals("2 из 3 страниц", label());
        swipe(50, 550);
        // Swiping right from index 1 starts the reader on index 0.
        assertEquals(Integer.valueOf(0), restartedOn());

        // Each open(second) starts again on index 1, because the previous instance only started a
        // new activity and did not move.
        open(second);
        SeekBar slider = reader.findViewById(R.id.pageSlider);
        // Three pages give a slider range of 0 to 2. onStopTrackingTouch is called by hand because
        // setProgress alone does not invoke it.
        assertEquals(2, slider.getMax());
        slider.setProgress(2);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(Integer.valueOf(2), restartedOn());

        open(second);
        reader.findViewById(R.id.previewsBtn).performClick();
        ViewGroup previews = reader.findViewById(R.id.gridView);
        waitFor(() -> previews.getChildCount() == 3);
        previews.getChildAt(2).findViewById(R.id.image).performClick();
        assertEquals(Integer.valueOf(2), restartedOn());

        open(second);
        // The first tap hides the top bar and the second shows it again.
        tapPage();
        assertEquals(View.GONE, reader.findViewById(R.id.topBar).getVisibility());
        tapPage();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.topBar).getVisibility());

        reader.close(null);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void pagesStopAtTheFirstAndTheLast() {
        readDownloadedIssue();
        // Swiping right on the first page starts nothing.
        swipe(50, 550);
        assertNull(restartedOn());
        SeekBar slider = reader.findViewById(R.id.pageSlider);
        // Releasing the slider still at 0 restarts the reader on page 0, even though that is the
        // current page.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(Integer.valueOf(0), restartedOn());

        open(new Intent(reader, ViewActivity.class).putExtra("jid", 101).putExtra("page", 2));
        assertEquals("3 из 3 страниц", label());
        // On the last page, a left swipe starts nothing and the label stays at three of three.
        swipe(550, 50);
        assertNull(restartedOn());
        assertEquals("3 из 3 страниц", label());
    }

    @Test
    public void aReaderWhoseIssueFolderIsGoneSaysSoAndOffersTheDownloadAgain() {
        readDownloadedIssue();
        // The issue folder is deleted through FileCache; opening the reader then finishes it at
        // once with the toast and clears the downloaded flag.
        new FileCache(reader).deleteDir("101");
        open(new Intent(reader, ViewActivity.class).putExtra("jid", 101).putExtra("page", 0)
                .putExtra("position", Journals.getJournalPosition(101)));
        assertTrue(reader.isFinishing());
        assertEquals("Журнал недоступен. Проверьте работоспособность карты памяти", ShadowToast.getTextOfLatestToast());
        assertFalse(Journals.isDownloaded(101));
    }

    @Test
    public void bookmarkAddedForAPageOpensIt() {
        readDownloadedIssue();
        open(new Intent(reader, ViewActivity.class).putExtra("jid", 101).putExtra("page", 1));
        // Passing null stands in for the clicked view, as for an onClick handler.
        reader.addBookmark(null);
        waitFor(() -> true);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.bmName)).setText("Квантовые компьютеры");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Reopened on page 0, the bookmark list shows the saved name first, and choosing it
        // restarts the reader on page index 1.
        open(new Intent(reader, ViewActivity.class).putExtra("jid", 101).putExtra("page", 0));
        reader.openBookmarksList(null);
        waitFor(() -> true);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Квантовые компьютеры", list.getListView().getAdapter().getItem(0));
        shadowOf(list).clickOnItem(0);
        assertEquals(Integer.valueOf(1), restartedOn());
    }
}
