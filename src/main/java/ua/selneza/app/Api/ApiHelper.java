/*
 * Wraps each server operation used by the app in a method that builds numbered parameters, runs an
 * Api task and turns the SOAP reply into plain values, maps or lists for an ApiHelperCallback. The
 * session id is kept in the default SharedPreferences under session_id, and an empty string there
 * means no session. startSession stores it, getSessionId reads it afresh on each call, and logout
 * clears it. checkAuthorize, doAuthorize and doRegistration start a session first when none is
 * stored and continue from its callback. Each reply handler runs on the UI thread and is reached
 * only when Api reports success.
 */
package ua.selneza.app.Api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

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

public class ApiHelper
{
    private Context context;
    private final Activity activity;
    private final String sesID;
    /**
     * Used by isDownloaded to look for a journal's cached directory.
     */
    private FileCache fileCache;

    public ApiHelper(Activity activity, Context context)
    {
        this.context = context;
        this.activity = activity;
        this.sesID = getSessionId();
        this.fileCache = new FileCache(context);
    }

    public void startSession(final ApiHelperCallback callback)
    {
        // Get time and date UTC
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date currentLocalTime = cal.getTime();
        DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        String localTime = date.format(currentLocalTime);

        Map<String, String> params = new HashMap<String, String>();
        // The os and client_name texts join string resources and build fields with single spaces;
        // getContactLink sends the same two values.
        params.put("1os", context.getString(R.string.app_platform) + " " + android.os.Build.VERSION.RELEASE);
        params.put("2client_name", context.getString(R.string.app_platform) + " " +
                context.getString(R.string.app_name) + " " + context.getString(R.string.app_version) + " " + android.os.Build.DEVICE);
        params.put("3date_time", localTime);
        // The guid is the digest from getAndroidID, not the raw device id.
        params.put("4guid", getAndroidID());

        new Api(context, "startSession", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                String session_id = response.getPropertySafelyAsString("session_id");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                // commit() writes synchronously, so the calls chained after startSession already
                // read the new id through getSessionId.
                editor.putString("session_id", session_id);
                editor.commit();
                // The caller gets null and must read the stored id itself if it needs it.
                callback.onLoad(null);
            }
        }).execute();
    }

    public void refreshSession()
    {
        // The key is md5(md5(id + first fixed string + id) + second fixed string), and each md5
        // step yields 32 lowercase hex characters.
        String key = getSessionId() + "SALT_PLACEHOLDER_1" + getSessionId(); //получен session_id при авторизации/ инициализации сессии
        key = md5(key);
        key = key + "SALT_PLACEHOLDER_2";
        key = md5(key);

        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());
        params.put("2sRefreshSessionKey", key);

        new Api(context, "refreshSession", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                // true/false
                if(response.getPropertyAsString("bResault").equals("false"))
                {

                }
            }
        }).execute();
    }

    public void checkAuthorize(final ApiHelperCallback callback)
    {
        // refresh session
        refreshSession();

        // With no stored id a session is started first, and the authorization query runs from its
        // callback after the new id has been saved.
        if("".equals(getSessionId()))
        {
            startSession(new ApiHelperCallback() {
                public void onLoad(Object response) {
                    isUserAuthorized(callback);
                }
            });
        }
        else
        {
            isUserAuthorized(callback);
        }
    }

    protected void isUserAuthorized(final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());

        new Api(context, "isUserAuthorized", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                // true/false
                String result = response.getPropertySafelyAsString("bResault");

                Log.v("auth", result);

                // Only the exact text true counts; any other value, including an empty one,
                // reports false to the caller as a Boolean.
                if(result.equals("true"))
                {
                    callback.onLoad(true);
                }
                else
                {
                    callback.onLoad(false);
                }
            }
        }).execute();
    }

    public void doLogout()
    {
        // Sends the request only when a session id is stored, and ignores the reply.
        if(!"".equals(getSessionId()))
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("1session_id", getSessionId());

            new Api(context, "doLogout", params, new Api.ApiCallback() {
                @Override
                public void onLoad(SoapObject response) {
                }
            }).execute();
        }
    }

    public void doAuthorize(final String login, final String password, final ApiHelperCallback callback)
    {
        // Same pattern as checkAuthorize: authorize runs at once when an id exists, or after a new
        // session has been stored.
        if("".equals(getSessionId()))
        {
            startSession(new ApiHelperCallback() {
                public void onLoad(Object response) {
                    authorize(login, password, callback);
                }
            });
        }
        else
        {

            authorize(login, password, callback);
        }
    }

    public void doRegistration(final String email, final String password, final String passwordConfirm, final ApiHelperCallback callback)
    {
        // Registration also needs a session, so one is started first when none is stored and
        // registration follows from its callback.
        if("".equals(getSessionId()))
        {
            startSession(new ApiHelperCallback() {
                public void onLoad(Object response) {
                    registration(email, password, passwordConfirm, callback);
                }
            });
        }
        else
        {
            registration(email, password, passwordConfirm, callback);
        }
    }

    protected void registration(String email, String password, String passwordConfirm, final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        String[] loginA = email.split("@");
        String login = loginA[0];
        params.put("1session_id", getSessionId());
        params.put("2sLogin", login);
        params.put("3sPassword", password);
        params.put("4sPasswordConfirm", passwordConfirm);
        params.put("5sEmail", email);

        new Api(context, "doRegistration", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                // The raw bResault text goes to the caller, which has to interpret it.
                callback.onLoad(response.getPropertySafelyAsString("bResault"));
            }
        }).execute();
    }

    protected void authorize(String login, String password, final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());
        params.put("2sLogin", login);
        params.put("3sPassword", password);

        new Api(context, "doAuthorize", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                // As with registration, the caller receives bResault as text rather than a
                // Boolean.
                callback.onLoad(response.getPropertySafelyAsString("bResault"));
            }
        }).execute();
    }

    public void findJournal(int jid, final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());
        params.put("2iId", String.valueOf(jid));

        new Api(context, "findJournal", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                // The cast requires the journal property to be a SoapObject, which the caller
                // receives unchanged.
                SoapObject journal = (SoapObject) response.getPropertySafely("journal");
                callback.onLoad(journal);
            }
        }).execute();
    }

    public void getPurchasedJournalsList(final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());
        params.put("2guid", getAndroidID());

        new Api(context, "getPurchasedJournalsList", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                ArrayList<Map<String, String>> journals = new ArrayList<Map<String, String>>();
                // The cast requires journalList to be a SoapObject whose properties are themselves
                // SoapObjects, one per journal.
                SoapObject list = (SoapObject) response.getPropertySafely("journalList");

                // Попробовать переделать через проверку целостности объекта
                for(int i = 0; i < list.getPropertyCount(); i++)
                {
                    Map<String, String> journal = new HashMap<String, String>();
                    SoapObject current = (SoapObject) list.getProperty(i);
                    String name = current.getPropertySafelyAsString("name");
                    String onlyname = current.getPropertySafelyAsString("onlyname");
                    // The number is what remains of name once onlyname and a space are removed:
                    // name Garden 12 with onlyname Garden gives 12. replace removes every
                    // occurrence, and a name without that text is kept whole.
                    String number = name.replace(onlyname + " ", "");
                    // The cast needs id to arrive as an Integer object; any other type throws
                    // ClassCastException.
                    int id = (Integer) current.getPropertySafely("id");

                    journal.put("id", String.valueOf(id));
                    journal.put("name", onlyname);
                    journal.put("fullname", name);
                    journal.put("number", number);
                    journal.put("logo", current.getPropertySafelyAsString("logo"));
                    journal.put("price", current.getPropertySafelyAsString("price"));
                    journal.put("format", current.getPropertySafelyAsString("format"));
                    // Marked 1 only when isDownloaded finds both the cache directory and the
                    // database entry for this id.
                    journal.put("downloaded", isDownloaded(id) ? "1" : "0");
                    journals.add(journal);
                }

                // добавляем в БД
                Journals.addJournals(journals);

                callback.onLoad(journals);
            }
        }).execute();
    }

    public void getPurchasedJournalPdf(int jid, final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());
        params.put("2jid", String.valueOf(jid));
        params.put("3guid", getAndroidID());

        new Api(context, "getPurchasedJournalPdf", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {

                // The cast requires pdfInfo to be a SoapObject.
                SoapObject pdf = (SoapObject) response.getPropertySafely("pdfInfo");
                callback.onLoad(pdf);
            }
        }).execute();
    }

    public void getPurchasedJournalPages(int jid, final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());
        params.put("2jid", String.valueOf(jid));
        params.put("3guid", getAndroidID());

        new Api(context, "getPurchasedJournalPages", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                // Unlike getPurchasedJournalPdf, pdfInfo is passed on without a cast, so the
                // caller must check its type.
                Object object = response.getPropertySafely("pdfInfo");
                callback.onLoad(object);
            }
        }).execute();
    }

    public void getAllLatestUniqueJournalList(final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());

        new Api(context, "getAllLatestUniqueJournalList", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                // Same mapping as getPurchasedJournalsList but without format or downloaded, and
                // the list is not passed to Journals.
                ArrayList<Map<String, String>> journals = new ArrayList<Map<String, String>>();
                SoapObject list = (SoapObject) response.getPropertySafely("journalList");

                for(int i = 0; i < list.getPropertyCount(); i++)
                {
                    Map<String, String> journal = new HashMap<String, String>();
                    SoapObject current = (SoapObject) list.getProperty(i);
                    String name = current.getPropertySafelyAsString("name");
                    String onlyname = current.getPropertySafelyAsString("onlyname");
                    String number = name.replace(onlyname + " ", "");

                    journal.put("id", String.valueOf(((Integer)current.getPropertySafely("id")).intValue()));
                    journal.put("name", onlyname);
                    journal.put("fullname", name);
                    journal.put("number", number);
                    journal.put("logo", current.getPropertySafelyAsString("logo"));
                    journal.put("price", current.getPropertySafelyAsString("price"));
                    journals.add(journal);
                }

                callback.onLoad(journals);
            }
        }).execute();
    }

    public void getCategoryList(final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());

        new Api(context, "getCategoryList", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                ArrayList<Map<String, String>> categories = new ArrayList<Map<String, String>>();
                SoapObject list = (SoapObject) response.getPropertySafely("journalsCategoryList");

                // Попробовать переделать через проверку целостности объекта
                for(int i = 0; i < list.getPropertyCount(); i++)
                {
                    Map<String, String> category = new HashMap<String, String>();
                    SoapObject current = (SoapObject) list.getProperty(i);

                    category.put("id", String.valueOf(((Integer)current.getPropertySafely("id")).intValue()));
                    category.put("name", current.getPropertySafelyAsString("name"));
                    // Every category from this call is tagged child, which getSubCategoryList also
                    // uses for its server entries.
                    category.put("type", "child");
                    categories.add(category);
                }

                callback.onLoad(categories);
            }
        }).execute();
    }

    public void getSubCategoryList(final int parent_id, final String parent_title, final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());
        params.put("2iCategoryId", parent_id + "");

        new Api(context, "getSubCategoryList", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                ArrayList<Map<String, String>> categories = new ArrayList<Map<String, String>>();

                // Add first element
                Map<String, String> fcategory = new HashMap<String, String>();
                fcategory.put("id", String.valueOf(parent_id));
                fcategory.put("name", "Смотреть все");
                fcategory.put("type", "parent");
                fcategory.put("parent_title", parent_title);
                categories.add(fcategory);

                // Subcategories are read from the same property name as in getCategoryList, and
                // are mapped the same way.
                SoapObject list = (SoapObject) response.getPropertySafely("journalsCategoryList");

                // Попробовать переделать через проверку целостности объекта
                for(int i = 0; i < list.getPropertyCount(); i++)
                {
                    Map<String, String> category = new HashMap<String, String>();
                    SoapObject current = (SoapObject) list.getProperty(i);

                    category.put("id", String.valueOf(((Integer)current.getPropertySafely("id")).intValue()));
                    category.put("name", current.getPropertySafelyAsString("name"));
                    category.put("type", "child");
                    categories.add(category);
                }

                callback.onLoad(categories);
            }
        }).execute();
    }

    public void getJournalListFromCategory(int cat_id, final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());
        params.put("2iCategoryId", cat_id + "");

        new Api(context, "getJournalListFromCategory", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                ArrayList<Map<String, String>> journals = new ArrayList<Map<String, String>>();
                // Same mapping as getAllLatestUniqueJournalList, filtered by the category id sent
                // above.
                SoapObject list = (SoapObject) response.getPropertySafely("journalList");

                // Попробовать переделать через проверку целостности объекта
                for(int i = 0; i < list.getPropertyCount(); i++)
                {
                    Map<String, String> journal = new HashMap<String, String>();
                    SoapObject current = (SoapObject) list.getProperty(i);
                    String name = current.getPropertySafelyAsString("name");
                    String onlyname = current.getPropertySafelyAsString("onlyname");
                    String number = name.replace(onlyname + " ", "");

                    journal.put("id", String.valueOf(((Integer)current.getPropertySafely("id")).intValue()));
                    journal.put("name", onlyname);
                    journal.put("fullname", name);
                    journal.put("number", number);
                    journal.put("logo", current.getPropertySafelyAsString("logo"));
                    journal.put("price", current.getPropertySafelyAsString("price"));
                    journals.add(journal);
                }

                callback.onLoad(journals);
            }
        }).execute();
    }

    public void getJournalListFromArchive(int aid, final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());
        params.put("2alid", aid + "");

        new Api(context, "getJournalListFromArchive", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                ArrayList<Map<String, String>> journals = new ArrayList<Map<String, String>>();
                // Same mapping again, filtered by the id sent as alid.
                SoapObject list = (SoapObject) response.getPropertySafely("journalList");

                // Попробовать переделать через проверку целостности объекта
                for(int i = 0; i < list.getPropertyCount(); i++)
                {
                    Map<String, String> journal = new HashMap<String, String>();
                    SoapObject current = (SoapObject) list.getProperty(i);
                    String name = current.getPropertySafelyAsString("name");
                    String onlyname = current.getPropertySafelyAsString("onlyname");
                    String number = name.replace(onlyname + " ", "");

                    journal.put("id", String.valueOf(((Integer)current.getPropertySafely("id")).intValue()));
                    journal.put("name", onlyname);
                    journal.put("fullname", name);
                    journal.put("number", number);
                    journal.put("logo", current.getPropertySafelyAsString("logo"));
                    journal.put("price", current.getPropertySafelyAsString("price"));
                    journals.add(journal);
                }

                callback.onLoad(journals);
            }
        }).execute();
    }

    public void getContactLink(final ApiHelperCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("1session_id", getSessionId());
        params.put("2os", context.getString(R.string.app_platform) + " " + android.os.Build.VERSION.RELEASE);
        params.put("3client_name", context.getString(R.string.app_platform) + " " +
                context.getString(R.string.app_name) + " " + context.getString(R.string.app_version) + " " + android.os.Build.DEVICE);
        params.put("4guid", getAndroidID());

        new Api(context, "getContactLink", params, new Api.ApiCallback() {
            @Override
            public void onLoad(SoapObject response) {
                // The caller receives the link as text; a missing property gives whatever
                // getPropertySafelyAsString returns.
                callback.onLoad(response.getPropertySafelyAsString("link"));
            }
        }).execute();
    }

    /**
     * Read on each call rather than cached, so a session started or cleared since construction is
     * seen.
     */
    public String getSessionId()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("session_id", "");
    }

    public void logout()
    {
        // doLogout reads the id while building its parameters, so it has to run before the id is
        // cleared below. The clearing does not wait for the server's reply.
        this.doLogout();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("session_id", "");
        editor.commit();
    }

    public String getAndroidID()
    {
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.v("androidID", android_id);
        // Two 32-character hex digests are joined into 64 characters, so the server receives a
        // digest rather than the id itself.
        return md5(android_id) + md5(md5(android_id));
    }

    protected void needAuthorize()
    {
        // get session
        startSession(new ApiHelperCallback() {
            public void onLoad(Object response) {
                // The cast requires the activity given to the constructor to be a MainActivity,
                // and the sign-in screen appears only after the new session has been stored.
                SignIn.show((MainActivity) activity);
            }
        });
    }

    /**
     * The payload type depends on the method: null, a Boolean, a String, a SoapObject, another
     * reply object or a list of maps.
     */
    public interface ApiHelperCallback
    {
        // здесь можно возвращать любые данные
        public void onLoad(Object response);
    }

    // md5
    protected String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // Hashes the UTF-8 bytes, so the same text gives the same digest on any device.
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte b : messageDigest) {
                // Masking turns the signed byte into 0 to 255, so -1 becomes 255 and prints as ff.
                int intVal = b & 0xff;
                // Values below 16 get a leading zero, so 10 prints as 0a and every digest is 32
                // characters long.
                if (intVal < 0x10)
                    hexString.append('0');
                hexString.append(Integer.toHexString(intVal));
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions become unchecked ones, so callers of md5 do not have to
            // handle them.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * isDownloaded
     * @param   jid
     * @return  Boolean
     */
    protected Boolean isDownloaded(int jid)
    {
        // A journal counts as downloaded only when a cache directory named by its id exists and
        // the activity's database also reports the journal; the activity must be a MainActivity.
        boolean fs = fileCache.isExistsDirectory(jid + "");
        boolean db = ((MainActivity) activity).sqlHelper.issetJournal(jid);
        return fs && db;
    }
}
