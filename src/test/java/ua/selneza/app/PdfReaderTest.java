/*
 * Tests the PDF reader, MuPDFActivity, on free issue 402 after downloading it through the
 * catalogue. The first test covers the page counter, the thumbnail grid and its files, jumping to
 * a page, and adding and opening a bookmark. The second test writes a 7×9 PNG as a stored
 * thumbnail and checks that the grid shows that image.
 */
package ua.selneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.artifex.mupdfdemo.MuPDFActivity;

public class PdfReaderTest extends AppHarness {
    /**
     * Set by open, and read by readerView and previews, so open must come first.
     */
    private MuPDFActivity reader;

    /** Downloads the free PDF issue 402 from its journal page and returns its "Читать" intent. */
    private Intent downloadAndRead() {
        startApp();
        return downloadFromItsPageAndRead("Все", "Код и железо №8 2026", 402);
    }

    private void open(Intent intent) {
        reader = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
        waitFor(() -> true);
    }

    /**
     * Finds a view by its text anywhere in the reader window, and fails with the text as the
     * message when there is none.
     */
    private View readerView(String text) {
        View v = find(reader.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        return v;
    }

    /**
     * Takes the thumbnail grid to be the last child of the content root's first child, so a change
     * to the reader's layout breaks this lookup.
     */
    private GridView previews() {
        ViewGroup root = (ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        return (GridView) root.getChildAt(root.getChildCount() - 1);
    }

    private static BitmapDrawable picture(View thumbnail) {
        return (BitmapDrawable) ((ImageView) thumbnail.findViewById(R.id.image)).getDrawable();
    }

    @Test
    public void pdfReaderOpensPreviewsAndBookmarks() {
        Intent read = downloadAndRead();
        assertEquals(MuPDFActivity.class.getName(), read.getComponent().getClassName());
        open(read);
        assertNotNull(readerView("1 из 3"));

        readerView("Страницы").performClick();
        waitFor(() -> previews().getChildCount() == 3 && picture(previews().getChildAt(2)) != null);
        // Showing the thumbnails writes one file per page under Journals/402/previews, named by
        // zero-based index; 2 is the third page.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Journals/402/previews/2").exists());
        // Clicking the third thumbnail jumps to "3 из 3" and hides the grid.
        previews().getChildAt(2).findViewById(R.id.image).performClick();
        assertNotNull(readerView("3 из 3"));
        assertEquals(View.GONE, previews().getVisibility());

        readerView("В закладки").performClick();
        waitFor(() -> true);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.bmName)).setText("Сервер");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Moves to the first page, so opening the bookmark must bring the reader back to "3 из 3".
        reader.openPage(0);
        readerView("Закладки").performClick();
        waitFor(() -> true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNotNull(readerView("3 из 3"));
    }

    @Test
    public void aStoredThumbnailIsReadFromDisk() throws Exception {
        Intent read = downloadAndRead();
        // File "1" holds the thumbnail for the second page, which is why the reader is opened with
        // page extra 1 and shows "2 из 3".
        File stored = new File(Environment.getExternalStorageDirectory(), "Journals/402/previews/1");
        stored.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(7, 9, BufferedImage.TYPE_INT_RGB), "png", stored);

        open(read.putExtra("page", 1));
        assertNotNull(readerView("2 из 3"));
        readerView("Страницы").performClick();
        waitFor(() -> previews().getChildCount() == 3 && picture(previews().getChildAt(1)) != null);
        // The 7 by 9 pixel size proves the grid shows the planted file rather than a rendered
        // page.
        assertEquals(7, picture(previews().getChildAt(1)).getBitmap().getWidth());
        assertEquals(9, picture(previews().getChildAt(1)).getBitmap().getHeight());
    }
}
