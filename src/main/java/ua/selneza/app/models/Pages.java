/*
 * Holds the state of the journal that is currently open (its id, list position, current page and
 * view) in static fields. It relays download progress and completion to a single registered
 * callback. addCallback replaces any earlier callback, and setProgress and finish do nothing while
 * no callback is set.
 */
package ua.selneza.app.models;

import android.view.View;

public class Pages {
    protected static int jid = 0;
    protected static View item = null;
    private static PagesCallback callback;
    protected static int page = 0;
    protected static int position = 0;

    /**
     * Resets every field except the current page.
     */
    public static void empty() {
        jid = 0;
        item = null;
        callback = null;
        position = 0;
    }
    public static void setJournalId (int id) {
        jid = id;
    }
    public static int getJournalId () {
        return jid;
    }
    public static Boolean isJournal (int id) {
        return jid == id;
    }
    public static void setPosition(int pos) { position = pos; }
    public static int getPosition() { return position; }
    public static void setProgress (int prgrss) {
        if (callback != null) callback.onProgress(prgrss);
    }
    public static void setCurrentPage(int p) { page = p; }
    public static int getCurrentPage() { return page; }
    public static void setItem(View i) { item = i; }
    public static View getItem() { return item; }
    public static void finish() {
        if (callback != null) callback.onDownload();
    }
    public static void addCallback(PagesCallback cbk) {
        callback = cbk;
    }

    public interface PagesCallback {
        public void onProgress(int progress);
        public void onDownload();
    }
}
