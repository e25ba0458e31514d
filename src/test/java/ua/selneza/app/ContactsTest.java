package ua.selneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ContactsTest extends AppHarness {
    @Test
    public void contactsTabShowsThePageDownloadedFromTheContactLink() throws Exception {
        File contacts = new File(Environment.getExternalStorageDirectory(), "Journals/html/contacts.html");
        startApp();
        waitFor(contacts::exists);
        assertTrue(new String(Files.readAllBytes(contacts.toPath()), "UTF-8").contains("support@press-kiosk.example"));

        tap("Контакты");
        WebView page = view(R.id.webView);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("file://" + contacts.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
    }
}
