/*
 * Downloads a journal given as a SOAP object with one property per page, saving tiled images, a
 * logo, a preview sample and info files in per-page folders under the journal id. doInBackground
 * fetches page 1 in full first. It then writes the logo and info for every other page and a titles
 * file, and signals onFirstDownload. Only after that does it fetch the remaining tiles page by
 * page. Progress is split evenly across pages through progressStep, while static calls on Pages
 * record the journal id, current page and progress. The journal is marked downloaded only when
 * every page's tiles succeed.
 */
package ua.selneza.app.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import ua.selneza.app.FS.FileCache;
import ua.selneza.app.MainActivity;
import ua.selneza.app.Utils;
import ua.selneza.app.models.Pages;

public class DownloadPages extends AsyncTask<String, Integer, String> {
    private final Context context;
    private final DownloadJournalCallback callback;
    private final SoapObject journal;
    /**
     * Share of the 0 to 100 progress range given to one page; 4 pages give 25.
     */
    private double progressStep;
    private final int jid;
    /**
     * Last URL passed to query, including logo and preview requests, reported to onFinish.
     */
    private String currentUrl;
    private FileCache fileCache;
    private final MainActivity activity;

    public DownloadPages(MainActivity activity, final SoapObject journal, final int jid, DownloadJournalCallback callback) {
        this.context = activity.getBaseContext();
        this.activity = activity;
        this.callback = callback;
        this.journal = journal;
        this.jid = jid;
        this.fileCache = new FileCache(this.context);
    }

    @Override
    protected String doInBackground(String... strings) {
        // m is a double so 100 / m keeps its fraction: 3 pages give a step of 33.33.
        final double m = this.journal.getPropertyCount();
        Pages.setJournalId(this.jid);
        this.progressStep = 100 / m;
        final SoapObject currentPageSoap = (SoapObject) this.journal.getProperty(0);
        // If page 1's tiles fail, nothing else runs and that error is returned.
        String status = this.processPage(1, currentPageSoap, true);
        if (status == null) {
            // Pages 2 to m get only their folder, logo and an info.txt of title, width and height
            // lines here. Their tiles come in the second loop, and logo failures are ignored.
            for (int i = 1; i < m; i++) {
                final int r = i + 1;
                final File dir = this.fileCache.getFileByName(r + "", this.jid + "");
                if (!dir.exists()) dir.mkdir();
                // Page logo
                final SoapObject currentPage = (SoapObject) this.journal.getProperty(i);
                String logo = currentPage.getPropertySafelyAsString("logo");
                this.query(logo, r + "/logo");

                final String title = currentPage.getPropertySafelyAsString("title");
                final int width = Integer.parseInt(currentPage.getPropertySafelyAsString("width"));
                final int height = Integer.parseInt(currentPage.getPropertySafelyAsString("height"));

                final String info = title + "\n" + width + "\n" + height;
                this.fileCache.saveFile(info, this.jid + "/" + r + "/info.txt");
            }
            this.saveTitles();
            // Called on the worker thread once page 1, every logo, every info file and titles.txt
            // are on disk.
            this.callback.onFirstDownload();

            status = null;
            // The first page whose tiles fail stops the loop, and later pages are left unfetched.
            for (int i = 1; i < m; i++) {
                final int r = i + 1;
                final SoapObject page = (SoapObject) this.journal.getProperty(i);
                status = this.processPage(r, page, false);
                if (status != null) {
                    status = "error";
                    break;
                }
            }
            // Set to the page count whether or not the loop stopped early.
            Pages.setCurrentPage((int) m);
            if(status == null) {
                Pages.finish();
                this.activity.sqlHelper.setDownloaded(this.jid);
            }
            // The download is over, so a reader opened from now on counts every page folder.
            Pages.empty();
        }
        return status;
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
        this.callback.onFinish(status, this.currentUrl);
    }

    protected String query(final String url_file, final String file_name) {
        this.currentUrl = url_file;

        // A null URL counts as success, and an existing file is skipped without a request. A failed
        // request deletes its file, so a retry fetches it again.
        if (url_file == null) return null;
        File file = this.fileCache.getFileByName(file_name, "" + this.jid);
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
            if (connection.getResponseCode() != 200) {
                file.delete();
                return "error";
            }
            input = connection.getInputStream();
            output = new FileOutputStream(file, false);
            Utils.CopyStream(input, output);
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
     * Fetches the tile grid of page r by appending the tile index to the mosaic URL. i runs from 0
     * through w*h inclusive, so w*h+1 requests are made. w must be positive, since i % w divides
     * by it.
     */
    protected String savePage(String url, int w, int h, int r) {
        final File dir = this.fileCache.getFileByName(r + "", this.jid + "");
        if (!dir.exists()) dir.mkdir();

        int wh = 0;
        final double m = w * h + 1;
        double mp = m + 1;
        String status = null;

        for (int i = 0; i < m; i++) {
            String link = url + i;
            final int wi = i % w;
            // Tiles are named image-column_row: with w=2, i from 0 to 4 gives 0_0, 1_0, 0_1, 1_1,
            // 0_2.
            if (wi == 0 && i != 0) wh++;

            String res = this.query(link, r + "/image-" + wi + "_" + wh);
            // mp is one more than the request count, so a page's last tile stays just under its
            // full share. With 4 pages (step 25), r=2 and w=h=2, mp is 6, and i=2 gives p=50 and
            // gp=25+12.5=37.5, published as 37.
            double p = (100.00 / mp) * (i + 1);
            double gp = (r - 1) * this.progressStep + this.progressStep / 100 * p;
            this.publishProgress((int) gp);
            // Each tile is counted in progress before its result is checked, and the first failure
            // ends the page.
            if (res != null) {
                status = "error";
                break;
            }
        }
        return status;
    }

    /**
     * Fetches page i's tiles, its preview sample, and for the first page also its logo and
     * info.txt, then records i as progress in Pages. Only the tile result is returned; logo and
     * sample failures are ignored.
     */
    protected String processPage(final int i, final SoapObject page, final Boolean first) {
        Pages.setCurrentPage(i);
        final String tiles = page.getPropertySafelyAsString("mosaic");
        final int w = Integer.parseInt(page.getPropertySafelyAsString("countw"));
        final int h = Integer.parseInt(page.getPropertySafelyAsString("counth"));

        final String status = this.savePage(tiles, w, h, i);
        final String title = page.getPropertySafelyAsString("title");
        final int width = Integer.parseInt(page.getPropertySafelyAsString("width"));
        final int height = Integer.parseInt(page.getPropertySafelyAsString("height"));

        if (first) {
            String logo = page.getPropertySafelyAsString("logo");
            this.query(logo, i + "/logo");
        }
        final String preview;
        final float sh;
        // sh is the preview height. It is 2044 when the grid has at least as many rows as columns,
        // otherwise 2044 scaled by height/width: width 3000, height 2000, w=3, h=2 give 1362.67,
        // truncated to 1362.
        if (w > h) {
            sh = (float) height / width * 2044;
        } else {
            sh = 2044;
        }
        String logo = page.getPropertySafelyAsString("logo");
        // If the logo URL lacks "&JTL=0", replace changes nothing and the logo URL itself is
        // fetched and stored as the sample.
        preview = logo.replace("&JTL=0", "&HEI=" + (int) sh + "&CVT=jpeg");
        this.query(preview, i + "/sample");
        if (first) {
            final String info = title + "\n" + width + "\n" + height;
            this.fileCache.saveFile(info, this.jid + "/" + i + "/info.txt");
        }
        Pages.setProgress(i);
        return status;
    }

    /**
     * Writes every page title, page 1 included, one per line in property order, to titles.txt in
     * the journal folder.
     */
    protected void saveTitles() {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < this.journal.getPropertyCount(); i++) {
            SoapObject page = (SoapObject) this.journal.getProperty(i);
            String title = page.getPropertySafelyAsString("title");
            titles.add(title);
        }
        String titlesContent = TextUtils.join("\n", titles.toArray(new String[titles.size()]));
        this.fileCache.saveFile(titlesContent, this.jid + "/titles.txt");
    }

    /**
     * onStart, onProgress and onFinish arrive on the UI thread through the AsyncTask hooks, while
     * onFirstDownload is called directly from doInBackground on the worker thread.
     */
    public interface DownloadJournalCallback {
        void onFinish(boolean status, String url);
        void onProgress(int progress);
        void onStart();
        void onFirstDownload();
    }
}
