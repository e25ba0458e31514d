/*
 * Hosts the app's single screen: one container whose page is swapped by fragment transactions,
 * plus a header, a search bar, a top bar and footer tabs whose visibility each navigation call
 * sets. Each navigation to a new page pushes it onto History, and onBackPressed pops it and
 * restores the bars for the page revealed. A string-keyed map shared with the pages caches their
 * lists and adapters, and it is handed to the next instance through BundleStore. Journal downloads
 * go from an ApiHelper callback into DownloadPages or DownloadPDF, report progress to Journals and
 * one notification, and end in finishDownload. Reading opens a reader activity chosen by the
 * journal's format.
 */
package ua.selneza.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

import ua.selneza.app.Api.ApiHelper;
import ua.selneza.app.FS.FileCache;
import ua.selneza.app.download.DownloadHTML;
import ua.selneza.app.download.DownloadPDF;
import ua.selneza.app.download.DownloadPages;
import ua.selneza.app.fragments.All;
import ua.selneza.app.fragments.Bookmarks;
import ua.selneza.app.fragments.Buy;
import ua.selneza.app.fragments.Categories;
import ua.selneza.app.fragments.Category;
import ua.selneza.app.fragments.Journal;
import ua.selneza.app.fragments.JournalsFragment;
import ua.selneza.app.fragments.Mail;
import ua.selneza.app.fragments.My;
import ua.selneza.app.fragments.Search;
import ua.selneza.app.fragments.SubCategory;
import ua.selneza.app.modals.SignIn;
import ua.selneza.app.modals.SignUp;
import ua.selneza.app.models.Journals;
import ua.selneza.app.util.BookmarksHelper;
import ua.selneza.app.util.FragmentsCache;
import ua.selneza.app.util.History;
import ua.selneza.app.util.SqlHelper;
import ua.selneza.app.util.Tracker;
import ua.selneza.app.views.FooterButton;

public class MainActivity extends ActionBarActivity implements JournalsFragment.OnFragmentInteractionListener {

    /**
     * Set to true only when checkAuthorize answers "true", and cleared by showUserMenu; BuyJournal
     * reads it to choose between the sign-in dialog and the purchase page.
     */
    public boolean authorized = false;

    public ApiHelper apiHelper;
    public BookmarksHelper bookmarksHelper;

    /**
     * Replaced on each buildUserMenu call; openUserMenu shows whichever dialog was built last, so
     * buildUserMenu must run before the first openUserMenu (onCreate does this).
     */
    private AlertDialog userDialog;

    /**
     * Set by createProgressNotification; setProgressNotificationValue, setClickableNotification
     * and releaseNotification use them, so a download must call createProgressNotification first,
     * as downloadJournal does.
     */
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Assigned by openJournalBuy from the current page and read again inside its findJournal
     * callback to get the journal id.
     */
    public Journal currentOpenJournal;

    public EditText searchField;

    /**
     * Set when Buy is tapped while signed out; it switches the user dialog's header, and
     * afterAutorize clears it and goes on to the purchase page.
     */
    public boolean journalBuyClicked = false;

    public SqlHelper sqlHelper;

    /**
     * Page cache with keys such as All.KEY, Search.KEY, "Journals", "myjournals_adapter" and
     * per-subcategory keys; entries whose key contains "_adapter" hold adapters.
     */
    private Map<String,Object> data;

    /**
     * Helpers are built before the branch, because Journals.init in both branches takes sqlHelper,
     * and the network calls at the end need apiHelper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The support action bar is hidden; the header, search bar and top bar from the layout are
        // used instead.
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        

        Utils.setActivity(this);
        Tracker.setActivity(this);

        searchField = (EditText) findViewById(R.id.searchField);

        sqlHelper = new SqlHelper(getBaseContext());

        bookmarksHelper = new BookmarksHelper(getBaseContext());
        apiHelper = new ApiHelper(this, getBaseContext());

        // On a fresh start the Categories tab becomes the first History entry and is cached under
        // "categories", so changeTab later shows this same instance.
        if(savedInstanceState == null) {
            setActiveButton(R.id.tcat);
            Categories fragment = new Categories();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

            History.push(fragment);
            FragmentsCache.saveFragment(fragment, "categories");

            // The cache starts empty here; on restore it comes from the bundle instead.
            data = new HashMap<String, Object>();

            Journals.init(this, getBaseContext(), sqlHelper);
        } else {
            BundleStore bundleStore = (BundleStore)savedInstanceState.getParcelable("bundleStore");
            data = bundleStore.getData();

            // Cached adapters hold the activity that was destroyed, so the pages build new ones.
            for(Iterator<String> keys = data.keySet().iterator(); keys.hasNext();) {
                if(keys.next().contains("_adapter")) keys.remove();
            }
            // A new process has no page history: it starts at the page the fragment manager restored.
            if (History.getCurrentFragment() == null) {
                History.push((JournalsFragment) getSupportFragmentManager().findFragmentById(R.id.container));
            }
            // The footer highlight follows whichever page is current after the restore.
            History.getCurrentFragment().setActiveButton();

            // A journal list cached under "Journals" is put back directly with setJournals, after
            // an init call with false; with no cached list the plain init runs, as on a fresh
            // start.
            Object journals = getData("Journals");
            if(journals != null) {
                Journals.init(this, getBaseContext(), sqlHelper, false);
                Journals.setJournals((ArrayList)journals);
            } else {
                Journals.init(this, getBaseContext(), sqlHelper);
            }
        }

        if(Utils.isOnline() && "" != apiHelper.getSessionId()) {
            loadMyJournals();
        }

        Log.v("session_id", apiHelper.getSessionId());

        // The contact link is requested only inside the authorization callback, so the two
        // requests run one after the other. Boolean.parseBoolean gives true only for "true" in any
        // case, so a reply such as "1" leaves authorized false.
        apiHelper.checkAuthorize(new ApiHelper.ApiHelperCallback() {
            @Override
            public void onLoad(Object response) {
                boolean result = Boolean.parseBoolean(response.toString());

                if (result) {
                    // hideUserMenu swaps the login button for logout and loads purchased journals;
                    // authorized is set right after it.
                    hideUserMenu();
                    authorized = true;
                }

                apiHelper.getContactLink(new ApiHelper.ApiHelperCallback() {
                    @Override
                    public void onLoad(Object response) {
                        // A link different from the stored one is saved and the contacts HTML is
                        // downloaded from it.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        if(!prefs.getString("contact_link", "").equals(response.toString())) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("contact_link", response.toString());
                            editor.commit();

                            loadContacts();
                        }

                        // This check is independent of the link comparison: a missing contacts
                        // file also starts a download, so when the link changed and the file is
                        // missing, both calls run.
                        if(!new FileCache(MainActivity.this).isExistsDirectory("html/contacts.html")) {
                            loadContacts();
                        }
                    }
                });
            }
        });

        // Built here so openUserMenu has a dialog to show before any sign-in.
        buildUserMenu();

        searchField.setCompoundDrawablePadding(10);
        searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_field_icon, 0, 0, 0);

        final ImageButton clearSearchField = (ImageButton)findViewById(R.id.clearSearchField);
        // Only the text is cleared; what the search page does with an empty field is left to it.
        clearSearchField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                searchField.setText("");
            }
        });
    }

    /**
     * Pages are matched by simple class name, so renaming the Search or Journal classes changes
     * which bars are shown. A null from History.back means nothing is left below, and the default
     * back handling runs.
     */
    @Override
    public void onBackPressed() {
        String fragmentName = History.getCurrentFragmentName();

        // The bars of the page being left are undone first, so that those of the page shown
        // below win.
        if(fragmentName.equals("Search")) {
            hideSearchBar();
        }

        if(fragmentName.equals("Journal")) {
            showTopBar();
        }

        // Pops the current page and returns the one that becomes current, or null.
        JournalsFragment fragment = History.back();
        if(fragment == null) {
            super.onBackPressed();
        } else {
            if(fragment.getClass().getSimpleName().equals("Search")) {
                showSearchBar();
            }

            if(fragment.getClass().getSimpleName().equals("Journal")) {
                hideTopBar();
            }

            // The popped-to page is shown again with its own footer highlight.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            fragment.setActiveButton();
        }
    }

    /**
     * Downloads the HTML at the stored link. Whatever the status, if a Mail page is current when
     * it ends, a new Mail page replaces it so the page is built again; this one is not pushed, so
     * History keeps the earlier Mail instance.
     */
    public void loadContacts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String link = prefs.getString("contact_link", "");

        new DownloadHTML(this, link, new DownloadHTML.DownloadHTMLCallback() {
            @Override
                        public void onFinish(boolean status) {
                if(History.getCurrentFragmentName().equals("Mail")) {
                    Mail fragment = new Mail();

                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                }
            }
        }).execute();
    }

    /**
     * Each tab shows one cached instance per key, created on its first visit. An id matching no
     * case leaves fragment null: nothing is pushed and the bars are left alone, but the view is
     * still marked selected.
     */
    public void changeTab(View v) {
        JournalsFragment fragment = null;

        switch(v.getId()) {
            case R.id.tcat: {
                setActiveButton(R.id.tcat);

                if(!FragmentsCache.hasFragment("categories")) {
                    fragment = new Categories();
                    FragmentsCache.saveFragment(fragment, "categories");
                } else {
                    fragment = FragmentsCache.getFragment("categories");
                }


                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

                break;
            }
            case R.id.tall: {
                setActiveButton(R.id.tall);

                if(!FragmentsCache.hasFragment("all")) {
                    fragment = new All();
                    FragmentsCache.saveFragment(fragment, "all");
                } else {
                    fragment = FragmentsCache.getFragment("all");
                }

                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                break;
            }
            case R.id.tmy: {
                setActiveButton(R.id.tmy);

                if(!FragmentsCache.hasFragment("my")) {
                    fragment = new My();
                    FragmentsCache.saveFragment(fragment, "my");
                } else {
                    fragment = FragmentsCache.getFragment("my");
                }

                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                break;
            }
            case R.id.tmail: {
                setActiveButton(R.id.tmail);

                if(!FragmentsCache.hasFragment("mail")) {
                    fragment = new Mail();
                    FragmentsCache.saveFragment(fragment, "mail");
                } else {
                    fragment = FragmentsCache.getFragment("mail");
                }

                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

                break;
            }
        }

        // Switching tabs leaves search mode and brings the top bar back, since a tab can be tapped
        // while the search or journal page has them changed.
        if(fragment != null) {
            History.push(fragment);
            hideSearchBar();
            showTopBar();
        }

        v.setSelected(true);
    }

    /**
     * The view is not used; BuyJournal passes null.
     */
    public void openUserMenu(View v) {
        userDialog.show();
    }

    public void logout(View v) {
        // The server logout comes first; showUserMenu then restores the signed-out buttons and
        // clears authorized.
        apiHelper.logout();

        showUserMenu();
    }

    public void openBookmarks(View v) {
        // A new Bookmarks page each time; the footer highlight is left as it was.
        JournalsFragment fragment = Bookmarks.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        History.push(fragment);
    }

    public void openSearch(View v) {
        showSearchBar();

        // When the All list has loaded, the same object is stored under Search.KEY too (Map.put
        // stores the reference), so the search page starts with it.
        if(hasData(All.KEY)) {
            setData(Search.KEY, getData(All.KEY));
        }

        JournalsFragment fragment = new Search();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        History.push(fragment);

        EditText sv = (EditText)findViewById(R.id.searchField);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only an implicit request for the keyboard on the search field.
        imm.showSoftInput(sv, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The keyboard is hidden first, while the field's window token is still at hand. onBackPressed
     * then pops the Search page; it also calls hideSearchBar when the current page is Search.
     */
    public void closeSearch(View v) {
        EditText sv = (EditText)findViewById(R.id.searchField);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sv.getWindowToken(), 0);

        hideSearchBar();

        onBackPressed();
    }

    /**
     * The search header takes the place of the main header; hideSearchBar reverses both.
     * top_layout is not touched here.
     */
    public void showSearchBar() {
        RelativeLayout header = (RelativeLayout)findViewById(R.id.header);
        LinearLayout searchHeader = (LinearLayout)findViewById(R.id.searchHeader);

        searchHeader.setVisibility(View.VISIBLE);
        header.setVisibility(View.GONE);
    }

    public void hideSearchBar() {
        RelativeLayout header = (RelativeLayout)findViewById(R.id.header);
        LinearLayout searchHeader = (LinearLayout)findViewById(R.id.searchHeader);

        header.setVisibility(View.VISIBLE);
        searchHeader.setVisibility(View.GONE);
    }

    public void closeCategory(View v) {
        onBackPressed();
    }

    public void closeBookmarks(View v) {
        onBackPressed();
    }

    /**
     * The header and top_layout are shown and hidden together; hideTopBar is used for the journal
     * page.
     */
    public void showTopBar() {
        RelativeLayout header = (RelativeLayout)findViewById(R.id.header);
        LinearLayout top_layout = (LinearLayout)findViewById(R.id.top_layout);

        header.setVisibility(View.VISIBLE);
        top_layout.setVisibility(View.VISIBLE);
    }

    public void hideTopBar() {
        RelativeLayout header = (RelativeLayout)findViewById(R.id.header);
        LinearLayout top_layout = (LinearLayout)findViewById(R.id.top_layout);

        header.setVisibility(View.GONE);
        top_layout.setVisibility(View.GONE);
    }

	/**
	 * The bookmarks and refreshMy buttons always change visibility as a pair.
	 */
	public void showBookmarkButton() {
		ImageButton openBookmarks = (ImageButton)findViewById(R.id.openBookmarks);
		ImageButton refreshMy = (ImageButton)findViewById(R.id.refreshMy);

	    openBookmarks.setVisibility(View.VISIBLE);
		refreshMy.setVisibility(View.VISIBLE);
	}

	public void hideBookmarkButton() {
		ImageButton openBookmarks = (ImageButton)findViewById(R.id.openBookmarks);
		ImageButton refreshMy = (ImageButton)findViewById(R.id.refreshMy);

	    openBookmarks.setVisibility(View.GONE);
		refreshMy.setVisibility(View.GONE);
	}

	public void closeJournalPage(String from, Map<String,Object> data) {				        	
        // This pops the journal page; onBackPressed restores the bars of the page under it.
        onBackPressed();
	}

    /**
     * The bars stay hidden while the journal page is on top; onBackPressed and changeTab show them
     * again.
     */
    public void openJournalPage(int id, String from, int cat_id, String cat_title) {
        JournalsFragment fragment = Journal.newInstance(id, from, cat_id, cat_title);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        History.push(fragment);

        hideTopBar();
    }

    /**
     * Does something only when the purchase started the sign-in: the flag is cleared, the dialog
     * is rebuilt with its normal header, and the purchase page opens. authorized is not changed
     * here.
     */
    public void afterAutorize() {
        if(journalBuyClicked) {
            journalBuyClicked = false;
            buildUserMenu();

            openJournalBuy();
        }
    }

    /**
     * Signed out: the flag is set before buildUserMenu so the rebuilt dialog shows the purchase
     * header, and afterAutorize can continue the purchase.
     */
    public void BuyJournal(View v) {
        if(!authorized) {
            journalBuyClicked = true;

            buildUserMenu();
            openUserMenu(null);
        } else {
            openJournalBuy();
        }
    }

    /**
     * The current page must be a Journal, or the cast throws ClassCastException. The Buy page gets
     * the journal id and the "magiclink" property of the findJournal reply.
     */
    public void openJournalBuy() {
        currentOpenJournal = (Journal)History.getCurrentFragment();
        apiHelper.findJournal(currentOpenJournal.getJournalId(), new ApiHelper.ApiHelperCallback() {
            @Override
            public void onLoad(Object response) {
                SoapObject journal = (SoapObject) response;

                JournalsFragment fragment = Buy.newInstance(currentOpenJournal.getJournalId(), journal.getPropertyAsString("magiclink"));
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                History.push(fragment);
            }
        });
    }

    public void openCategory(int id, String title) {
        // The id -1 goes to openSubCategory with the same id and title instead of to a Category
        // page.
        if(-1 == id) {
            openSubCategory(id, title);
        }  else {
            JournalsFragment fragment = Category.newInstance(id, title);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            History.push(fragment);
        }
    }

    /**
     * For id 5 the keys dropped are SubCategory.KEY + "_5" and SubCategory.KEY + "_adapter_5";
     * removing a missing key does nothing.
     */
    public void openSubCategory(int id, String title) {
        // This category's cached list and adapter are dropped so the page opened loads afresh.
        emptyData(SubCategory.KEY + "_" + id);
        emptyData(SubCategory.KEY + "_adapter_" + id);
        JournalsFragment fragment = SubCategory.newInstance(id, title);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        History.push(fragment);
    }

    /**
     * The notification is created before either path, since their progress callbacks use mBuilder.
     * Any format other than "pdf" is downloaded as pages.
     */
    public void downloadJournal(final int jid) {
        String format = Journals.getJournalFormat(jid);

        createProgressNotification();

        if (format.equals("pdf")) {
            downloadJournalPDF(jid);
        } else {
            downloadJournalPages(jid);
        }
    }

    public void downloadJournalPages(final int jid) {
        apiHelper.getPurchasedJournalPages(jid, new ApiHelper.ApiHelperCallback() {
            @Override
            public void onLoad(Object response) {
                SoapObject journal = (SoapObject) response;

                // The list position is looked up once, when the reply arrives, and each callback
                // below updates that position.
                final int pos = Journals.getJournalPosition(jid);

                new DownloadPages(MainActivity.this, journal, jid, new DownloadPages.DownloadJournalCallback() {
                    @Override
                    public void onStart() {
                        Journals.journalSetDownloading(pos);
                        Journals.journalSetProgress(pos, 0);
                    }

                    @Override
                    public void onFirstDownload() {

                    }

                    @Override
                    public void onProgress(int p) {
                        Journals.journalSetProgress(pos, p);
                        setProgressNotificationValue(p);
                    }

                    @Override
                    public void onFinish(boolean status, String lastUrl) {
                        // Both download paths end in finishDownload with the same position and id.
                        finishDownload(pos, jid, status);
                    }
                }).execute();
            }
        });
    }

    public void downloadJournalPDF(final int jid) {
        apiHelper.getPurchasedJournalPdf(jid, new ApiHelper.ApiHelperCallback() {
            @Override
            public void onLoad(Object response) {
                SoapObject journal = (SoapObject) response;

                // As with pages, one position lookup serves every callback of this download.
                final int pos = Journals.getJournalPosition(jid);

                new DownloadPDF(MainActivity.this, journal.getPropertySafelyAsString("file"), jid, new DownloadPDF.DownloadPdfJournalCallback() {
                    @Override
                    public void onStart() {
                        Journals.journalSetDownloading(pos);
                        Journals.journalSetProgress(pos, 0);
                    }

                    @Override
                    public void onProgress(int p) {
                        Journals.journalSetProgress(pos, p);
                        setProgressNotificationValue(p);
                    }

                    @Override
                    public void onFinish(boolean status, String lastUrl) {
                        if(status) {
                            // The file is downloaded under a ".part" name and renamed once complete
                            FileCache fileCache = new FileCache(getBaseContext());
                            // For jid 42 the file "42.pdf.part" in folder "42" is renamed to
                            // "42.pdf" in the same folder.
                            File file = fileCache.getFileByName(jid+".pdf.part", ""+jid);
                            File nfile = fileCache.getFileByName(jid+".pdf", ""+jid);

                            file.renameTo(nfile);
                        }

                        // Runs on failure too, so the state and notification are reset either way.
                        finishDownload(pos, jid, status);
                    }
                }).execute();
            }
        });
    }

    /**
     * Ends a download of either format. Progress is forced to 100 on both outcomes; the status then
     * decides between the reading state and the download state, and the notification's final text.
     */
    private void finishDownload(int pos, int jid, boolean status) {
        // Progress is set before the state so the list shows a full bar at the moment it switches.
        Journals.journalSetProgress(pos, 100);

        String statusMsg;

        if(status) {
            Journals.journalSetReading(pos);

            // The tap action is added before releaseNotification, so its final notify includes it.
            setClickableNotification(jid);
            statusMsg = "Загрузка успешно завершена!";
        } else {
            Journals.journalSetDownload(pos);
            statusMsg = "Ошибка при загрузке!";
        }

        releaseNotification(statusMsg);
    }


    /**
     * All download notifications share id 0, so a new download replaces the previous one. mBuilder
     * is replaced on each call; mWakeLock is made once and acquired on each call.
     */
    public void createProgressNotification() {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is removed so the finished notification of an earlier download goes away.
        mNotifyManager.cancel(0);

        mBuilder = new NotificationCompat.Builder(this);

        mBuilder.setContentTitle("Загрузка журнала..")
                .setContentText("")
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(largeIcon);

        // Auto-cancel makes a tap dismiss the notification.
        mBuilder.setAutoCancel(true);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, until
        // releaseNotification releases it. One counted lock serves every download: each acquires
        // it once and releases it once, so a second download does not lose the first one's hold.
        if (mWakeLock == null) mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
                .getName());
        mWakeLock.acquire();
    }

    /**
     * Shows progress as text and as a bar of 100; for p = 37 the text is "37%". Any exception is
     * swallowed so a failed update does not interrupt the download callback.
     */
    public void setProgressNotificationValue(int p) {
        try {
            mBuilder.setContentInfo(p + "%");
            mBuilder.setProgress(100, p, false);
            mNotifyManager.notify(0, mBuilder.build());
        } catch (Exception ex) {

        }
    }

    /**
     * Opens the reader at page 0. Building the intent runs the same checks as reading: for the
     * page format, a missing folder shows the toast and resets the journal's state.
     */
    public void setClickableNotification(int jid) {
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0,
                getReaderIntent(jid, 0), 1);

        mBuilder.setContentIntent(pendingIntent);
    }

    /**
     * The wake lock is released only if still held. setProgress(0, 0, false) removes the bar, and
     * notifying with id 0 replaces the progress notification with the final text.
     */
    public void releaseNotification(String status) {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        mBuilder.setContentText(status)
                .setProgress(0, 0, false).setContentInfo("");

        mNotifyManager.notify(0, mBuilder.build());
    }

    public void readJournal(int jid) {
        // Opens at the first page.
        readJournal(jid, 0);
    }

    public void readJournal(int jid, int page) {
        Intent intent = getReaderIntent(jid, page);

        // Only the page format can give null, since getPdfReaderIntent always builds an intent; a
        // failure to start the activity is swallowed.
        if(intent != null) {
            try {
                startActivity(intent);
            } catch(Exception e) {}
        } else {
            int position = Journals.getJournalPosition(jid);
            Journals.journalSetDownload(position);

            Toast.makeText(getBaseContext(), "Журнал недоступен. Проверьте работоспособность карты памяти", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same format test as downloadJournal: anything but "pdf" uses the page reader.
     */
    public Intent getReaderIntent(int jid, int page) {
        String format = Journals.getJournalFormat(jid);

        return (format.equals("pdf")) ?
                getPdfReaderIntent(jid, page) :
                getPagesReaderIntent(jid, page);
    }

    /**
     * The intent exists only when the journal's folder is found in the file cache; otherwise the
     * state goes back to download and null is returned.
     */
    public Intent getPagesReaderIntent(int jid, int page) {
        FileCache fileCache = new FileCache(getBaseContext());
        Intent intent;

        int position = Journals.getJournalPosition(jid);

        if(fileCache.isExistsDirectory(String.valueOf(jid))) {
            // The reader gets the id, the list position, a download flag and the start page;
            // FLAG_ACTIVITY_NEW_TASK is set because the notification also starts it.
            intent = new Intent(this, ViewActivity.class);
            intent.putExtra("jid", jid);
            intent.putExtra("position", position);
            intent.putExtra("download", true);
            intent.putExtra("page", page);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            Journals.journalSetDownload(position);
            Toast.makeText(getBaseContext(), "Журнал недоступен. Проверьте работоспособность карты памяти", Toast.LENGTH_LONG).show();
            intent = null;
        }

        return intent;
    }

    public Intent getPdfReaderIntent(int jid, int page) {
        // For jid 42 the path is the external storage root followed by /Journals/42/42.pdf;
        // nothing here checks that the file exists.
        String filePath = Environment.getExternalStorageDirectory() + "/Journals/"+jid+"/"+jid+".pdf";

        Uri uri = Uri.parse(filePath);

        Intent intent = new Intent(this, MuPDFActivity.class);

        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("jid", jid);
        intent.putExtra("page", page);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        return intent;
    }

    /**
     * The click handler relies on the order of options: index 0 opens SignIn, 1 opens SignUp, and
     * 2 does nothing beyond closing the dialog. Call this after changing journalBuyClicked, as the
     * header is chosen when the dialog is built.
     */
    public void buildUserMenu() {
        String[] option = {"Вход", "Регистрация", "Отмена"};

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.user_menu_item, option);

        View title = getLayoutInflater().inflate(R.layout.user_menu_header, null);

        TextView menuTitle = (TextView)title.findViewById(R.id.textView1);
        TextView buyTitle = (TextView)title.findViewById(R.id.textView2);

        if(journalBuyClicked) {
            menuTitle.setVisibility(View.GONE);
            buyTitle.setVisibility(View.VISIBLE);
        } else {
            menuTitle.setVisibility(View.VISIBLE);
            buyTitle.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(title);
        final MainActivity activity = this;
        // The activity is passed on so the sign-in and sign-up dialogs can call back into it.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {

                if (which == 0) {
                    SignIn.show(activity);
                } else if(1 == which)  {
                    SignUp.show(activity);
                }
            }
        });
        userDialog = builder.create();
    }

    /**
     * The no-argument form does not rebuild the My page after the load.
     */
    public void hideUserMenu() { hideUserMenu(false); }

    /**
     * Does not set authorized itself; the checkAuthorize callback sets it after this call.
     */
    public void hideUserMenu(Boolean reloadMy) {
        ImageButton login = (ImageButton)findViewById(R.id.loginBtn);
        Button logout = (Button)findViewById(R.id.logoutBtn);

        login.setVisibility(View.GONE);
        logout.setVisibility(View.VISIBLE);

        loadMyJournals(reloadMy);
    }

    /**
     * The signed-out state: authorized is cleared and the cached My adapter is dropped, and if My
     * is current it is rebuilt without that adapter.
     */
    public void showUserMenu() {
        ImageButton login = (ImageButton)findViewById(R.id.loginBtn);
        Button logout = (Button)findViewById(R.id.logoutBtn);

        login.setVisibility(View.VISIBLE);
        logout.setVisibility(View.GONE);

        authorized = false;

        setData("myjournals_adapter", null);

        if(History.getCurrentFragmentName().equals("My")) {
            My fragment = new My();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    /**
     * All four footer buttons are cleared before one is activated, so exactly one stays
     * highlighted; the id must belong to a FooterButton or the cast fails.
     */
    public void setActiveButton(int id) {
        FooterButton tcat = (FooterButton)findViewById(R.id.tcat);
        FooterButton tall = (FooterButton)findViewById(R.id.tall);
        FooterButton tmy = (FooterButton)findViewById(R.id.tmy);
        FooterButton tmail = (FooterButton)findViewById(R.id.tmail);

        tcat.setActivated(false);
        tall.setActivated(false);
        tmy.setActivated(false);
        tmail.setActivated(false);

        ((FooterButton)findViewById(id)).setActivated(true);
    }

    /**
     * No argument: reloadMy false, onAuth true.
     */
    public void loadMyJournals() { loadMyJournals(false); }

    /**
     * The refresh button: reloadMy true and onAuth false, so the My page is rebuilt after the
     * reply without its onAuth call.
     */
    public void loadMyJournals(View v) { loadMyJournals(true, false); }

    /**
     * onAuth is always true in this form.
     */
    public void loadMyJournals(boolean reloadMy) { loadMyJournals(reloadMy, true); }

    /**
     * With My current and onAuth true, the page's onAuth runs at once, before the request. In the
     * reply, the list is merged into Journals and the My adapter dropped; the page is rebuilt only
     * if My is still current and reloadMy is true.
     */
    public void loadMyJournals(Boolean reloadMy, boolean onAuth) {
        if(History.getCurrentFragmentName().equals("My") && onAuth) {
            final My fragment = (My)History.getCurrentFragment();
            fragment.onAuth();
        }

        apiHelper.getPurchasedJournalsList(new ApiHelper.ApiHelperCallback() {
            @Override
            public void onLoad(Object response) {
                ArrayList<Map<String, String>> journals = (ArrayList<Map<String, String>>)response;

                Journals.addJournals(journals);

                setData("myjournals_adapter", null);

                if(History.getCurrentFragmentName().equals("My") && reloadMy) {
                    My fragment = new My();

                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                }
            }
        });
    }

    public void deleteJournal(final int jid, String name, final View v){
        // Only downloaded journals can be deleted; for others no dialog appears.
        if(!Journals.isDownloaded(jid)) { return; }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Удаление журнала");
        alertDialogBuilder.setMessage("Удалить журнал " + name + "?");
        alertDialogBuilder.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The position is looked up when the user confirms. The row view v must contain
                // the read and download buttons, which are switched so the row offers a download
                // again.
                final int pos = Journals.getJournalPosition(jid);
                Journals.deleteJournal(jid, pos);
                Button read = (Button)v.findViewById(R.id.read);
                Button download = (Button)v.findViewById(R.id.download);

                read.setVisibility(View.GONE);
                download.setVisibility(View.VISIBLE);
            }
        });
        alertDialogBuilder.setNegativeButton("Отмена",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }



    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * A null value still counts as present: after setData("myjournals_adapter", null), hasData
     * returns true and getData returns null, the same as for a missing key.
     */
    public void setData(String key, Object data) {
        this.data.put(key, data);
    }

    public Object getData(String key) {
        if(this.data.containsKey(key)) {
            return this.data.get(key);
        }

        return null;
    }

    /**
     * Removes the key, so hasData becomes false; a missing key is left alone.
     */
    public void emptyData(String key) {
        if(this.data.containsKey(key)) {
            this.data.remove(key);
        }
    }

    public boolean hasData(String key) {
        return this.data.containsKey(key);
    }

    /**
     * The map goes in by reference, so the next instance works on this same map and removes its
     * adapter entries in onCreate.
     */
    @Override
     protected void onSaveInstanceState(Bundle outState) {
        BundleStore bundleStore = new BundleStore();
        bundleStore.addData(data);

        outState.putParcelable("bundleStore", bundleStore);

        super.onSaveInstanceState(outState);
    }

    /**
     * Carries the page cache through the saved state under "bundleStore"; writeToParcel writes an
     * empty map.
     */
    static class BundleStore implements Parcelable {
        private Map<String,Object> data;

        @Override
        public int describeContents() {
            // The parcel holds no file descriptors.
            return 0;
        }

        /**
         * Needed by Parcel to rebuild a BundleStore after a process restart.
         */
        final public static Creator CREATOR = new Creator() {

            @Override
            public BundleStore createFromParcel(Parcel in) {
                return new BundleStore(in);
            }

            @Override
            public BundleStore[] newArray(int size) {
                return new BundleStore[size];
            }
        };

        public BundleStore(Parcel in) {
            // Reads back the map that writeToParcel wrote, which is always empty.
            data = in.readHashMap(null);
        }

        public BundleStore() {}

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The cached pages, lists and adapters cannot be parcelled. A process started again
            // reads an empty map, and its pages load afresh.
            parcel.writeMap(new HashMap<String, Object>());
        }

        /**
         * Keeps a reference, not a copy, so later changes to the map show through.
         */
        public void addData(Map<String,Object> data) {
            this.data = data;
        }

        public Map<String, Object> getData() {
            return this.data;
        }
    }
}
