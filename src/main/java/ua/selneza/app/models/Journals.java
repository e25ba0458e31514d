/*
 * Keeps the app's journal catalogue as a static in-memory list of string maps, loaded from the
 * SQLite journals table through SqlHelper and pushed to the activity with setData. init must run
 * first, because every other method uses the activity, SqlHelper, ApiHelper and FileCache it
 * stores. Catalogue syncs go through addJournals, which rewrites the table and reloads the list.
 * Each map's "downloaded" value holds the journal's state: "0" for not downloaded, "2" for
 * downloading and "1" for downloaded. Changes to that state are passed to listeners registered per
 * list position. Status and progress setters take a list position, while lookups take a journal
 * id.
 */
package ua.selneza.app.models;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

import ua.selneza.app.Api.ApiHelper;
import ua.selneza.app.FS.FileCache;
import ua.selneza.app.MainActivity;
import ua.selneza.app.util.SqlHelper;

public class Journals {
    private static MainActivity activity;
    private static Context context;
    private static ApiHelper apiHelper;
    private static SqlHelper sqlHelper;
    private static FileCache fileCache;

    /**
     * Shared list read by every lookup. loadFormDB and clearJournals replace it whole, so
     * positions held elsewhere stay valid only until the next reload.
     */
    protected static ArrayList<Map<String, String>> journals = new ArrayList<>();
    /**
     * Several listeners can share one key, and nothing here removes them. Each journalSet method
     * looks up its listeners by the same position-derived key.
     */
    private static Map<String, ArrayList<journalCallback>> callbackMap = new HashMap<>();

    public static void init(MainActivity act, Context ctx, SqlHelper helper) {
        init(act, ctx, helper, true);
    }
    /**
     * With loadData false only the helpers are set, and the list keeps its old contents until
     * loadFormDB runs.
     */
    public static void init(MainActivity act, Context ctx, SqlHelper helper, boolean loadData) {
        activity = act;
        context = ctx;
        apiHelper = new ApiHelper(activity, context);
        sqlHelper = helper;
        fileCache = new FileCache(ctx);

        if (loadData) loadFormDB();
    }
    public static void loadFormDB() {
        loadFormDB(null);
    }
    /**
     * A non-null nm narrows the list to rows whose name equals it. With null, all rows are loaded,
     * ordered by position.
     */
    public static void loadFormDB(String nm) {
        journals = getDBJournals(nm);
        setJournals(journals);
    }
    /**
     * Reads columns by index, so it relies on the column order id, jid, name, logo, download,
     * position, format, price, fullname. Index 0, the row key, is skipped. Progress always starts
     * at "0".
     */
    public static ArrayList<Map<String, String>> getDBJournals(String nm) {
        Cursor c;
        if (nm != null) c = sqlHelper.getJournals(nm);
        else c = sqlHelper.getJournals();

        c.moveToFirst();

        ArrayList<Map <String, String>> journals = new ArrayList<>();

        for (int i = 0; i < c.getCount(); i++) {
            // A null jid makes parseInt throw NumberFormatException.
            int jid = Integer.parseInt(c.getString(1));
            String name = c.getString(2);
            String logo = c.getString(3);
            String read = c.getString(4);
            String position = c.getString(5);
            String format = c.getString(6);
            String price = c.getString(7);
            String fullname = c.getString(8);

            Map<String, String> journal = new HashMap<>();
            journal.put("id", String.valueOf(jid));
            journal.put("name", name);
            journal.put("fullname", fullname);
            journal.put("logo", logo);
            // The table's download column becomes the "downloaded" status value.
            journal.put("downloaded", read);
            journal.put("progress", "0");
            journal.put("position", position);
            journal.put("format", format);
            journal.put("price", price);

            journals.add(journal);

            c.moveToNext();
        }
        c.close();

        return journals;
    }
    public static void setJournals(ArrayList<Map<String, String>> journals) {
        Journals.journals = journals;
        activity.setData("Journals", journals);
    }
    /**
     * Throws IndexOutOfBoundsException when jid is not in the list, because getJournalPosition
     * then returns -1.
     */
    public static Map<String, String> getJournal(int jid) {
        int pos = getJournalPosition(jid);
        return journals.get(pos);
    }
    public static void clearJournals () {
        journals = new ArrayList<>();
    }
    /**
     * Syncs a fetched catalogue. It first deletes rows that are paid and not downloaded. It then
     * writes each entry with its list index as position, updating a kept row in place or inserting
     * a new one, and finally reloads the list.
     */
    public static void addJournals(ArrayList<Map<String, String>> jrnls) {
        sqlHelper.clearJournals();
        for (int i = 0; i < jrnls.size(); i++) {
            int jid = Integer.parseInt(jrnls.get(i).get("id"));

            String format = "pdf";
            // Any format string that contains pdf counts as pdf: "pdf,jpg" gives pdf and "jpg"
            // gives pages.
            if (-1 == jrnls.get(i).get("format").indexOf("pdf")) format = "pages";

            if (! sqlHelper.issetJournal(jid)) {
                sqlHelper.addJournal(jid, jrnls.get(i).get("name"), jrnls.get(i).get("fullname"), jrnls.get(i).get("logo"), i, format, jrnls.get(i).get("price"));
            }
            else {
                // Column 0 of the matched row is its primary key. The eight-argument addJournal
                // therefore updates that row instead of inserting a second one.
                Cursor c = sqlHelper.getJournal(jid);
                c.moveToFirst();

                sqlHelper.addJournal(c.getInt(0), jid, jrnls.get(i).get("name"), jrnls.get(i).get("fullname"), jrnls.get(i).get("logo"), i, format, jrnls.get(i).get("price"));
                c.close();
            }
        }

        loadFormDB();
    }
    public static void addJournal(Map<String, String> jrnl) {
        // When authorized, this is the shared list itself, so the add also changes journals before
        // addJournals reloads it.
        ArrayList<Map<String, String>> jrnls = getJournals();
        jrnls.add(jrnl);
        addJournals(jrnls);
    }
    public static ArrayList<Map<String, String>> getJournals() {
        ArrayList<Map<String, String>> list;

        // Guests see only journals with status "1", and in that case the result is a new list.
        if (!activity.authorized) {
            list = new ArrayList<>();

            for (int i = 0; i < journals.size(); i++) {
                Map<String, String> journal = journals.get(i);

                if (journal != null && journal.get("downloaded") != null && journal.get("downloaded").equals("1"))
                    list.add(journal);
            }
        }
        else list = journals;

        return list;
    }
    /**
     * Runs asynchronously through the API lookup and only inserts a new table row at the given
     * position; the in-memory list is not reloaded. The response's onlyname becomes name, and its
     * name becomes fullname.
     */
    public static void saveJournal(final int jid, final int position) {
        apiHelper.findJournal(jid, new ApiHelper.ApiHelperCallback() {
            @Override
            public void onLoad(Object response) {
                SoapObject journal = (SoapObject) response;
                sqlHelper.addJournal(jid, journal.getPropertySafelyAsString("onlyname"), journal.getPropertySafelyAsString("name"), journal.getPropertySafelyAsString("logo"), position, journal.getPropertySafelyAsString("format"), journal.getPropertySafelyAsString("price"));
            }
        });
    }
    /**
     * Stores the progress on the list entry, then calls onProgress on each listener registered for
     * that position.
     */
    public static void journalSetProgress(int position, int progress) {
        Map<String, String> journal = journals.get(position);
        journal.put("progress", "" + progress);

        int i = position + 1001;

        if (callbackMap.containsKey(i + "")) {
            ArrayList<journalCallback> cbList = callbackMap.get(i + "");

            for (int k = 0; k < cbList.size(); k++) {
                journalCallback callback = cbList.get(k);
                if (callback != null) callback.onProgress(progress);
            }
        }
    }
    public static int journalGetProgress(int position) {
        String progress = journals.get(position).get("progress");
        return (progress != null) ? Integer.parseInt(progress) : -1;
    }
    /**
     * Marks the entry as not downloaded both in memory and in the table, then calls onSetDownload
     * on the position's listeners.
     */
    public static void journalSetDownload(int position) {
        Map<String, String> journal = journals.get(position);
        journal.put("downloaded", "0");
        sqlHelper.setDownload(Integer.parseInt(journal.get("id")));

        int i = position + 1001;

        if (callbackMap.containsKey(i + "")) {
            ArrayList<journalCallback> cbList = callbackMap.get(i + "");

            for (int k = 0; k < cbList.size(); k++) {
                journalCallback callback = cbList.get(k);
                if (callback != null) callback.onSetDownload();
            }
        }
    }
    /**
     * Status "2" is kept in memory only; the table is not touched.
     */
    public static void journalSetDownloading(int position) {
        Map<String, String> journal = journals.get(position);
        journal.put("downloaded", "2");

        int i = position + 1001;

        if (callbackMap.containsKey(i + "")) {
            ArrayList<journalCallback> cbList = callbackMap.get(i + "");

            for (int k = 0; k < cbList.size(); k++) {
                journalCallback callback = cbList.get(k);
                if (callback != null) callback.onStart();
            }
        }
    }
    /**
     * Sets status "1" in memory only and leaves the table's download column as it is.
     */
    public static void journalSetReading(int position) {
        Map<String, String> journal = journals.get(position);
        journal.put("downloaded", "1");

        int i = position + 1001;

        if (callbackMap.containsKey(i + "")) {
            ArrayList<journalCallback> cbList = callbackMap.get(i + "");

            for (int k = 0; k < cbList.size(); k++) {
                journalCallback callback = cbList.get(k);
                if (callback != null) callback.onSetRead();
            }
        }
    }
    /**
     * Returns false for a jid that is not in the list or that has no status.
     */
    public static boolean isDownloading(int jid) {
        int pos = getJournalPosition(jid);
        boolean downloading = false;

        if (-1 < pos) {
            Map<String, String> journal = journals.get(pos);
            if (journal != null && journal.get("downloaded") != null)
                downloading = journal.get("downloaded").equals("2");
        }

        return downloading;
    }
    public static boolean isDownloaded(int jid) {
        boolean downloaded = false;

        Log.v("journals", journals.toString());

        int pos = getJournalPosition(jid);

        if (-1 < pos) {
            Map<String, String> journal = journals.get(pos);
            if (journal != null && journal.get("downloaded") != null)
                downloaded = journal.get("downloaded").equals("1");
        }

        return downloaded;
    }
    /**
     * position must be the list index of jid. The in-memory status is reset by position, while the
     * files and bookmarks are removed by jid. The cache directory is named after the jid.
     */
    public static void deleteJournal(int jid, int position) {
        fileCache.deleteDir(jid + "");
        journalSetDownload(position);
        sqlHelper.setDownload(jid);

        Cursor bkmrks = activity.bookmarksHelper.getJournalBookmarks(jid);
        bkmrks.moveToFirst();
        // Column 0 of each bookmark row is its id, and each bookmark is deleted with its own call.
        for (int r = 0; r < bkmrks.getCount(); r++) {
            int id = Integer.parseInt(bkmrks.getString(0));
            activity.bookmarksHelper.deleteBookmark(id);
            bkmrks.moveToNext();
        }
        bkmrks.close();
    }
    /**
     * Linear scan that skips entries which are null or have no id. Returns -1 when nothing
     * matches.
     */
    public static int getJournalPosition(int jid) {
        for (int i = 0; i < journals.size(); i++) {
            if (journals.get(i) != null && journals.get(i).get("id") != null && jid == Integer.parseInt(journals.get(i).get("id")))
                return i;
        }

        return -1;
    }
    /**
     * Journals not in the list default to pdf.
     */
    public static String getJournalFormat (int jid) {
        int pos = getJournalPosition(jid);
        Map<String, String> journal = (-1 < pos) ? journals.get(pos) : null;

        return (journal != null) ? journal.get("format") : "pdf";
    }
    public static boolean isMyJournal (int jid) {
        int pos = getJournalPosition(jid);
        return -1 < pos;
    }
    public static void addProgressCallback(int pos, journalCallback callback) {
        // callbacks are keyed by list position shifted by 1001
        int i = pos + 1001;
        ArrayList<journalCallback> cbList = callbackMap.get(i + "");
        if (cbList == null) cbList = new ArrayList<>();

        cbList.add(callback);

        callbackMap.put(i + "", cbList);
    }
    /**
     * Listener for status changes at one list position, registered through addProgressCallback.
     */
    public interface journalCallback {
        public void onProgress(int progress);
        public void onStart();
        public void onSetDownload();
        public void onSetRead();
    }
}
