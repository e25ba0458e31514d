/*
 * Checks that the "Контакты" tab shows, in its WebView, the contacts page the app saved at start
 * under Journals/html on external storage, with the progress bar hidden.
 */
package ua.selneza.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class ContactsTest extends AppHarness {
    @Test
    public void contactsTabShowsThePageDownloadedFromTheContactLink() throws Exception {
        File contacts = new File(Environment.getExternalStorageDirectory(), "Journals/html/contacts.html");
        startApp();
        // The app may still be writing the file (it downloads the page twice at start): wait for the page itself.
        waitFor(() -> read(contacts).contains("support@press-kiosk.example"));

        tap("Контакты");
        WebView page = view(R.id.webView);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("file://" + contacts.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
    }

    /**
     * Returns an empty string while the file cannot be read, so the waitFor keeps polling instead
     * of failing on an IOException.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
