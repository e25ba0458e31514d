/*
 * Runs one HTTP GET on the AsyncTask background thread and hands a single true or false to the
 * callback on the main thread. Any exception, from connecting to writing the file, ends as false.
 */
package ua.selneza.app.download;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ua.selneza.app.FS.FileCache;
import ua.selneza.app.MainActivity;
import ua.selneza.app.Utils;

/**
 * Downloads the contacts page into html/contacts.html, where the Mail page reads it. The file is
 * written only when the whole page has arrived, so a failed download keeps the previous one.
 */
public class DownloadHTML extends AsyncTask<String, Integer, Boolean> {
    private final String link;
    private final DownloadHTMLCallback callback;
    private final FileCache fileCache;

    public DownloadHTML(MainActivity activity, String link, DownloadHTMLCallback callback) {
        this.link = link;
        this.callback = callback;
        this.fileCache = new FileCache(activity.getBaseContext());
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // The link comes from the constructor; the execute arguments are not read.
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            try {
                // Any status but 200 returns false before anything is read or written; the finally
                // block still disconnects.
                if (connection.getResponseCode() != 200) {
                    return false;
                }
                InputStream input = connection.getInputStream();
                // The whole body is gathered in memory first because a FileOutputStream empties
                // its file when opened, so it is opened only after the read succeeded.
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                Utils.CopyStream(input, page);
                input.close();

                OutputStream output = new FileOutputStream(fileCache.getFileByName("contacts.html", "html"));
                page.writeTo(output);
                output.close();
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean status) {
        // Runs on the main thread after doInBackground, so the callback may touch views directly.
        callback.onFinish(status);
    }

    public interface DownloadHTMLCallback {
        void onFinish(boolean status);
    }
}
