/*
 * Wraps the server's SOAP methods for sessions, sign-in, registration and the journal catalogue
 * behind one callback style. Each public method builds a parameter map, hands it with a remote
 * method name to an Api object, calls execute, and in the Api callback turns the SoapObject reply
 * into a value for an ApiHelperCallback. The session id lives in the default SharedPreferences
 * under "session_id": startSession writes it, logout clears it, and the session-bound requests
 * read it through getSessionId. Methods that need a session check for an empty id and run
 * startSession first, continuing only from its callback so the new id is already stored.
 */
package ua.selneza.app.Api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

import ua.selneza.app.FS.FileCache;
import ua.selneza.app.MainActivity;
import ua.selneza.app.R;
import ua.selneza.app.modals.SignIn;
import ua.selneza.app.models.Journals;

/**
 * Expects the Activity to be a MainActivity, because isDownloaded and needAuthorize cast it; the
 * Context supplies preferences, string resources, the content resolver and the file cache.
 */
public class ApiHelperOld {

    private Context context;
    private final Activity activity;
    /**
     * Holds the id read once at construction; the methods below call getSessionId again each time,
     * so they see a session started after this object was built.
     */
    private final String sesID;
    /**
     * Used by isDownloaded to look for a directory named by the journal id.
     */
    private FileCache fileCache;

    public ApiHelperOld(Activity activity, Context context) {
        this.context = context;
        this.activity = activity;
        this.sesID = getSessionId();
        this.fileCache = new FileCache(context);
    }

    /*
     * Старт сессии
     */
    public void startSession(final ApiHelperCallback callback) {
        // The time is taken and formatted in GMT, so the sent value doesn't depend on the device
        // time zone; Locale.US keeps the digits ASCII whatever the device language is.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date currentLocalTime = cal.getTime();
        DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        String localTime = date.format(currentLocalTime);
        Map<String, String> params = new HashMap<String, String>();
            params.put("3sDateTime", localTime);
            params.put("4sUdid", getAndroidID());
            // Joins the platform string from resources with the Android release, separated by one
            // space.
            params.put("1sOs", context.getString(R.string.app_platform) + " " + android.os.Build.VERSION.RELEASE);
            // Joins platform, app name, app version and the device name, each separated by one
            // space.
            params.put("2sClient", context.getString(R.string.app_platform) + " " + context.getString(R.string.app_name) + " " + context.getString(R.string.app_version) + " " + android.os.Build.DEVICE);

        Api api = new Api(context, "startSession", params, new Api.ApiCallback(){
            @Override
            public void onLoad(SoapObject resp) {
                String session_id = resp.getPropertySafelyAsString("session_id");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                // commit writes synchronously, so when callback.onLoad runs on the next line,
                // getSessionId already returns this id; doAuthorize, doRegistration and
                // checkAuthorize rely on that when they continue from this callback.
                editor.putString("session_id", session_id);
                editor.commit();
                // Callers get null: only the fact that the session is stored matters to them.
                callback.onLoad(null);
            }
        });
        api.execute();
    }
    /*
     * Обновление сессии
     */
    public void refreshSession() {
        // The key is md5(md5(id + salt1 + id) + salt2), where each md5 is a 32-character lowercase
        // hex string; with an empty stored id the inner input is just the first salt text.
        String key = md5(md5(getSessionId()+"SESSION_KEY_SALT_1"+getSessionId())+"SESSION_KEY_SALT_2");
        Map<String, String> params = new HashMap<String, String>();
            params.put("1sRefreshSessionKey", key);
            params.put("2session_id", getSessionId());
        // refreshSession takes no callback, so nothing it learns from the reply reaches its
        // caller.
        Api api = new Api(context, "refreshSession", params, new Api.ApiCallback(){
            @Override
            public void onLoad(SoapObject resp) {
                boolean bResault = !resp.getPropertyAsString("bResault").equals("false");
                if(!bResault) {
                }
            }
        });
        api.execute();
    }

    /*
     * Получения статуса авторизации
     */
    public void checkAuthorize(final ApiHelperCallback callback)
    {
        // The refresh is started without waiting for its reply, so it is not ordered against the
        // startSession or isUserAuthorized request that follows.
        refreshSession();
        // An empty id means no session was started or logout cleared it; isUserAuthorized then
        // runs from startSession's callback so it sends the freshly committed id.
        if("".equals(getSessionId()))
            startSession(new ApiHelperCallback(){
                public void onLoad(Object bool) {
                    isUserAuthorized(callback);
                }
            });
        else
            isUserAuthorized(callback);
    }

    /**
     * Gives Boolean true only when bResault is exactly the string "true"; any other text,
     * including "True" or an empty string, gives false.
     */
    protected void isUserAuthorized(final ApiHelperCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
            params.put("1sSessionId", getSessionId());
        Api api = new Api(context, "isUserAuthorized", params, new Api.ApiCallback(){
            @Override
            public void onLoad(SoapObject resp) {
                String bResault = resp.getPropertySafelyAsString("bResault");
                if(bResault.equals("true")) {
                    callback.onLoad(true);
                } else {
                    callback.onLoad(false);
                }
            };
        });
        api.execute();
    }

    /**
     * Same start-session-first pattern as checkAuthorize, without the refresh call.
     */
    public void doAuthorize(final String login,final String password,final ApiHelperCallback callback)
    {
        if("".equals(getSessionId()))
            startSession(new ApiHelperCallback() {
                public void onLoad(Object bool) {
                    authorize(login, password, callback);
                }
            });
        else
            authorize(login, password, callback);
    }

    /**
     * Follows the doAuthorize pattern, creating a session first when the stored id is empty.
     */
    public void doRegistration(final String email,final String password,final String passwordConfirm,final ApiHelperCallback callback)
    {
        if("".equals(getSessionId()))
            startSession(new ApiHelperCallback() {
                public void onLoad(Object bool) {
                    registration(email, password, passwordConfirm, callback);
                }
            });
        else
            registration(email, password, passwordConfirm, callback);
    }

    protected void registration(String email, String password, String passwordConfirm, final ApiHelperCallback callback){
        Map<String, String> params = new HashMap<String, String>();
        // The login is the text before the first "@": "name@host" gives "name"; an email with no
        // "@" is used whole, and an empty email gives an empty login.
        String[] loginA = email.split("@");
        String login = loginA[0];
        params.put("1sLogin", login);
        params.put("2sPassword", password);
        params.put("3sPasswordConfirm", passwordConfirm);
        params.put("4sEmail", email);
        params.put("5session_id", getSessionId());
        Api api = new Api(context, "doRegistration", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject resp) {
                // Unlike isUserAuthorized, the raw bResault string is passed on, so callers
                // compare the text themselves.
                callback.onLoad(resp.getPropertySafelyAsString("bResault"));
            }
        });
        api.execute();
    }

    protected void authorize(String login, String password, final ApiHelperCallback callback){
        Map<String, String> params = new HashMap<String, String>();
        params.put("1sLogin", login);
        params.put("2sPassword", password);
        params.put("3session_id", getSessionId());
        Api api = new Api(context, "doAuthorize", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject resp) {
                // The raw bResault text is handed over unchanged, as in registration.
                callback.onLoad(resp.getPropertySafelyAsString("bResault"));
            }
        });
        api.execute();
    }

    public void findJournal(int jid , final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
            params.put("1session_id", getSessionId());
            params.put("2iId", String.valueOf(jid));
        Api api = new Api(context, "findJournal", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject resp) {
                // The journal element is cast to SoapObject and passed on as-is for the caller to
                // read.
                SoapObject journal = (SoapObject) resp.getPropertySafely("journal");
                callback.onLoad(journal);
            }
        });
        api.execute();
    }

    public void getPurchasedJournalsList(final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
            params.put("1session_id", getSessionId());
            params.put("2sUdid", getAndroidID());
        Api api = new Api(context, "getPurchasedJournalsList", params, new Api.ApiCallback(){
            @Override
            public void onLoad(SoapObject resp) {
                // Each purchased journal becomes a map of strings: id, name, number, logo, price,
                // format and a downloaded flag.
                ArrayList<Map<String, String>> journals = new ArrayList<Map<String, String>>();
                SoapObject journalList = (SoapObject) resp.getPropertySafely("journalList");
                for(int i=0; i<journalList.getPropertyCount(); i++) {
                    Map<String,String> journal = new HashMap<String, String>();
                    SoapObject cj = (SoapObject) journalList.getProperty(i);
                    String name = cj.getPropertySafelyAsString("name");
                    String onlyname = cj.getPropertySafelyAsString("onlyname");
                    // The issue number is what is left of the full name after removing the short
                    // name and one space: name "Mag 12" with onlyname "Mag" gives "12"; if name
                    // doesn't contain that prefix, the whole name is kept.
                    String number = name.replace(onlyname+" ","");
                    // The id property must hold an Integer, since this cast unboxes the Object;
                    // any other type throws ClassCastException.
                    int id = (int) cj.getPropertySafely("id");
                    journal.put("id", String.valueOf(id));
                    journal.put("name", onlyname);
                    journal.put("number", number);
                    journal.put("logo", cj.getPropertySafelyAsString("logo"));
                    journal.put("price", cj.getPropertySafelyAsString("price"));
                    journal.put("format", cj.getPropertySafelyAsString("format"));
                    // Stored as "1" or "0", and "1" only when both the cache directory and the
                    // database record exist.
                    journal.put("downloaded", isDownloaded(id) ? "1" : "0");
                    journals.add(journal);
                }
                // Journals.addJournals runs before the callback, so whatever it records is in
                // place when the caller continues.
                Journals.addJournals(journals);
                callback.onLoad(journals);
            };
        });
        api.execute();
    }

    public void getPurchasedJournalPdf(int jid, final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
            params.put("1jid", String.valueOf(jid));
            params.put("2session_id", getSessionId());
            params.put("3sUdid", getAndroidID());
        Api api = new Api(context, "getPurchasedJournalPdf", params, new Api.ApiCallback(){
            @Override
            public void onLoad(SoapObject resp) {
                SoapObject pdfInfo = (SoapObject) resp.getPropertySafely("pdfInfo");
                callback.onLoad(pdfInfo);
            }
        });
        api.execute();
    }

    public void getPurchasedJournalPages(int jid, final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
            params.put("1jid", String.valueOf(jid));
            params.put("2session_id", getSessionId());
            params.put("3sUdid", getAndroidID());
        Api api = new Api(context, "getPurchasedJournalPages", params, new Api.ApiCallback(){
            @Override
            public void onLoad(SoapObject resp) {
                // Unlike getPurchasedJournalPdf, pdfInfo is passed as a plain Object without a
                // cast, so the caller decides its type.
                Object pdfInfo = resp.getPropertySafely("pdfInfo");
                callback.onLoad(pdfInfo);
            }
        });
        api.execute();
    }

    /**
     * Sends no session id; entries carry id, name, number, logo and price, but no format or
     * downloaded flag as purchased journals do.
     */
    public void getAllLatestUniqueJournalList(final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        Api api = new Api(context, "getAllLatestUniqueJournalList", params, new Api.ApiCallback(){
            @Override
            public void onLoad(SoapObject resp) {
                ArrayList<Map<String, String>> journals = new ArrayList<Map<String, String>>();
                SoapObject journalsList = (SoapObject) resp.getPropertySafely("journalList");
                for(int i=0; i<journalsList.getPropertyCount(); i++) {
                    Map<String,String> journal = new HashMap<String, String>();
                    SoapObject cj = (SoapObject) journalsList.getProperty(i);
                    String name = cj.getPropertySafelyAsString("name");
                    String onlyname = cj.getPropertySafelyAsString("onlyname");
                    String number = name.replace(onlyname+" ","");
                    // The same Integer unboxing as in getPurchasedJournalsList: a non-Integer id
                    // throws ClassCastException.
                    journal.put("id", String.valueOf((int) cj.getPropertySafely("id")));
                    journal.put("name", onlyname);
                    journal.put("number", number);
                    journal.put("logo", cj.getPropertySafelyAsString("logo"));
                    journal.put("price", cj.getPropertySafelyAsString("price"));
                    journals.add(journal);
                }
                callback.onLoad(journals);
            };
        });
        api.execute();
    }

    public void getCategoryList(final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        Api api = new Api(context, "getCategoryList", params, new Api.ApiCallback(){
            @Override
            public void onLoad(SoapObject resp) {
                ArrayList<Map<String, String>> categories = new ArrayList<Map<String, String>>();
                SoapObject categoriesList = (SoapObject) resp.getPropertySafely("journalsCategoryList");
                for(int i=0; i<categoriesList.getPropertyCount(); i++) {
                    Map<String,String> category = new HashMap<String, String>();
                    SoapObject c = (SoapObject) categoriesList.getProperty(i);
                    category.put("id", String.valueOf((int) c.getPropertySafely("id")));
                    category.put("name", c.getPropertySafelyAsString("name"));
                    // "child" marks a real category; getSubCategoryList puts one "parent" entry in
                    // front of such entries.
                    category.put("type", "child");
                    categories.add(category);
                }
                callback.onLoad(categories);
            };
        });
        api.execute();
    }

    public void getSubCategoryList(final int parent_id, final String parent_title,final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        // The id is sent as decimal text; "" + parent_id gives the same string as String.valueOf.
        params.put("iCategoryId", ""+parent_id);
        Api api = new Api(context, "getSubCategoryList", params, new Api.ApiCallback(){
            @Override
            public void onLoad(SoapObject resp) {
                ArrayList<Map<String, String>> categories = new ArrayList<Map<String, String>>();
                // The first entry is a fixed "view all" item pointing back at the parent category,
                // with the parent title so the caller can label the list; it is added even when
                // the server returns no subcategories.
                Map<String,String> fcategory = new HashMap<String, String>();
                    fcategory.put("id", String.valueOf(parent_id));
                    fcategory.put("name", "Смотреть все");
                    fcategory.put("type", "parent");
                    fcategory.put("parent_title", parent_title);
                    categories.add(fcategory);
                // The reply uses the same journalsCategoryList element as getCategoryList, so the
                // loop below matches that method.
                SoapObject categoriesList = (SoapObject) resp.getPropertySafely("journalsCategoryList");
                for(int i=0; i<categoriesList.getPropertyCount(); i++) {
                    Map<String,String> category = new HashMap<String, String>();
                    SoapObject c = (SoapObject) categoriesList.getProperty(i);
                    category.put("id", String.valueOf((int) c.getPropertySafely("id")));
                    category.put("name", c.getPropertySafelyAsString("name"));
                    category.put("type", "child");
                    categories.add(category);
                }
                callback.onLoad(categories);
            };
        });
        api.execute();
    }

    public void getJournalListFromCategory(final int cat_id,final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("iCategoryId", ""+cat_id);
        // Journal entries here get the same five fields as getAllLatestUniqueJournalList.
        Api api = new Api(context, "getJournalListFromCategory", params, new Api.ApiCallback(){
            @Override
            public void onLoad(SoapObject resp) {
                ArrayList<Map<String, String>> journals = new ArrayList<Map<String, String>>();
                SoapObject journalsList = (SoapObject) resp.getPropertySafely("journalList");
                for(int i=0; i<journalsList.getPropertyCount(); i++) {
                    Map<String,String> journal = new HashMap<String, String>();
                    SoapObject cj = (SoapObject) journalsList.getProperty(i);
                    String name = cj.getPropertySafelyAsString("name");
                    String onlyname = cj.getPropertySafelyAsString("onlyname");
                    String number = name.replace(onlyname+" ","");
                    journal.put("id", String.valueOf((int) cj.getPropertySafely("id")));
                    journal.put("name", onlyname);
                    journal.put("number", number);
                    journal.put("logo", cj.getPropertySafelyAsString("logo"));
                    journal.put("price", cj.getPropertySafelyAsString("price"));
                    journals.add(journal);
                }
                callback.onLoad(journals);
            };
        });
        api.execute();
    }

    public void getJournalListFromArchive(final int aid,final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        // The archive id goes out under the key "alid"; no session id is sent.
        params.put("alid", ""+aid);
        Api api = new Api(context, "getJournalListFromArchive", params, new Api.ApiCallback(){
            @Override
            public void onLoad(SoapObject resp) {
                ArrayList<Map<String, String>> journals = new ArrayList<Map<String, String>>();
                SoapObject journalsList = (SoapObject) resp.getPropertySafely("journalList");
                for(int i=0; i<journalsList.getPropertyCount(); i++) {
                    Map<String,String> journal = new HashMap<String, String>();
                    SoapObject cj = (SoapObject) journalsList.getProperty(i);
                    String name = cj.getPropertySafelyAsString("name");
                    String onlyname = cj.getPropertySafelyAsString("onlyname");
                    String number = name.replace(onlyname+" ","");
                    journal.put("id", String.valueOf((int) cj.getPropertySafely("id")));
                    journal.put("name", onlyname);
                    journal.put("number", number);
                    journal.put("logo", cj.getPropertySafelyAsString("logo"));
                    journal.put("price", cj.getPropertySafelyAsString("price"));
                    journals.add(journal);
                }
                callback.onLoad(journals);
            };
        });
        api.execute();
    }

    public String getSessionId()
    {
        // Returns "" when nothing is stored, and every caller in this class treats "" as having no
        // session.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("session_id", "");
    }

    public void logout() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores "" rather than removing the key; getSessionId returns "" either way, so the next
        // doAuthorize or doRegistration starts a new session.
        editor.putString("session_id", "");
        editor.commit();
    }

    public String getAndroidID()
    {
        // The result is 64 hex characters: md5 of ANDROID_ID followed by md5 of that hash; these
        // methods send only this form, not the raw id, and md5 needs a non-null id.
        String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        return md5(android_id)+md5(md5(android_id));
    }

    protected void needAuthorize() {
        // Starts a new session, which replaces the stored id, and only then shows the SignIn
        // dialog; the activity must be a MainActivity or the cast throws ClassCastException.
        startSession(new ApiHelperCallback(){
            public void onLoad(Object bool) {
                SignIn.show((MainActivity)activity);
            }
        });
    }

    protected Boolean isDownloaded(int jid){
        // A journal counts as downloaded only when its cache directory exists and the database in
        // MainActivity also has a record for it; either alone gives false.
        boolean fs = fileCache.isExistsDirectory("" + jid);
        boolean db =  ((MainActivity)activity).sqlHelper.issetJournal(jid);
        return fs && db;
    }

    // Функция md5
    protected String md5(String string) {
        byte[] hash;
        try {
            // Hashes the UTF-8 bytes of the string; both checked exceptions are rethrown
            // unchecked, since every Java platform must provide MD5 and UTF-8.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Pads bytes below 0x10 with a leading zero so each byte gives exactly two characters:
            // byte 0x0A becomes "0a" rather than "a", and a 16-byte digest always yields 32
            // characters.
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * One callback type serves every method; the Object is null, a Boolean, a String, a
     * SoapObject, whatever pdfInfo holds, or an ArrayList of string maps, depending on which
     * method calls it.
     */
    public interface ApiHelperCallback {
        void onLoad(Object o);
    }
}
