/*
 * Downloads one journal's PDF on a background thread into a file named from the journal id with a
 * ".pdf.part" suffix, reporting percent progress and the outcome through a callback.
 * doInBackground runs query, which streams the HTTP body to disk and fills size and total.
 * onPostExecute then checks the returned status and those two counts to decide success. The
 * journal is marked as downloaded in the database after query returns, whatever its result. The
 * callback's onStart is called from onPreExecute and again at the start of doInBackground.
 */
package ua.selneza.app.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ua.selneza.app.FS.FileCache;
import ua.selneza.app.MainActivity;

public class DownloadPDF extends AsyncTask<String, Integer, String> {
    private final Context context;
    private final DownloadPdfJournalCallback callback;
    private final String url;
    /**
     * Length from the Content-Length header, or -1 when the server sends none; total counts the
     * bytes actually read.
     */
    private long size;
    private long total;
    private final int jid;
    /**
     * Last URL passed to query, handed to onFinish even when it was null.
     */
    private String currentUrl;
    private FileCache fileCache;
    private final MainActivity activity;

    @Override
    protected String doInBackground(String... strings) {

        this.callback.onStart();
        String status = this.query(this.url, this.jid + ".pdf.part");
        this.activity.sqlHelper.setDownloaded(this.jid);
        return status;
    }

    public DownloadPDF(MainActivity activity, final String url, final int jid, DownloadPdfJournalCallback callback) {
        this.context = activity.getBaseContext();
        this.activity = activity;
        this.callback = callback;
        this.url = url;
        this.jid = jid;
        this.fileCache = new FileCache(this.context);
    }

    @Override
    protected void onPreExecute() {
        this.callback.onStart();
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        this.callback.onProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(final String result) {
        boolean status = true;
        if (result != null) status = false;
        // An existing file or an unknown length (size -1) never fails this check, so only the
        // result decides in those cases.
        if (this.total < this.size) status = false;
        this.callback.onFinish(status, this.currentUrl);
    }

    protected String query(final String url_file, final String file_name) {
        this.currentUrl = url_file;
        if (url_file == null) return null;
        final File file = this.fileCache.getFileByName(file_name, "" + this.jid);
        // An existing file is kept and treated as done. Nothing is fetched, and total and size
        // stay 0. A failed or cancelled attempt deletes its file, so it is fetched again.
        if (file.exists()) return null;
        try {
            file.createNewFile();
        } catch (final IOException e1) {
            e1.printStackTrace();
        }
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(url_file);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Any status other than 200 removes the empty file created above and returns "error".
            if (connection.getResponseCode() != 200) {
                file.delete();
                return "error";
            }
            input = connection.getInputStream();
            output = new FileOutputStream(file, false);
            this.size = connection.getContentLength();
            final byte data[] = new byte[1024];
            this.total = 0;
            int prg = 0;
            long count;
            while ((count = input.read(data)) != -1) {
                // Cancelling returns null and deletes the bytes read so far.
                if (this.isCancelled()) {
                    input.close();
                    file.delete();
                    return null;
                }
                this.total += count;
                // Percent is integer-divided: with size 3000, 1024 bytes give 34, 2048 give 68 and
                // 3000 give 100. prg publishes each value once, so onProgress sees only 1 to 100,
                // and an unknown size publishes nothing.
                if (this.size > 0) {
                    final long progress = (this.total * 100 / this.size);
                    if (prg < progress) {
                        this.publishProgress((int) progress);
                        prg = (int) progress;
                    }
                }
                // count is at most the 1024-byte buffer, so the int cast keeps its value.
                output.write(data, 0, (int) count);
            }
        } catch (final Exception e) {
            file.delete();
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (final IOException ignored) {
            }
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * onFinish receives the outcome and the last URL queried, and onProgress receives whole
     * percents.
     */
    public interface DownloadPdfJournalCallback {
        void onFinish(boolean status, String url);
        void onProgress(int progress);
        void onStart();
    }
}
