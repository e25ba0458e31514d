package ua.selneza.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.KioskServer;
import ua.selneza.app.models.Pages;
import ua.selneza.app.models.Journals;
import ua.selneza.app.util.FragmentsCache;
import ua.selneza.app.util.History;

/**
 * Starts the stand-in server and the app as the launcher does, and waits for the app's background
 * work through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected KioskServer server;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f9a1c07d2b84e65");
        server = KioskServer.start();
    }

    @After
    public void stopServer() throws Exception {
        // Requests and downloads still queued would answer into the next test: let them end here.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** The app keeps its pages and journals in static fields, which a new process starts without. */
    protected static void newProcess() throws Exception {
        setStatic(History.class, "history", new ArrayList<>());
        setStatic(FragmentsCache.class, "cache", new HashMap<>());
        setStatic(Journals.class, "journals", new ArrayList<>());
        setStatic(Journals.class, "callbackMap", new HashMap<>());
        Pages.empty();
        Pages.setCurrentPage(0);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Launches MainActivity and waits until the Categories list is filled. */
    protected MainActivity startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> listCount(R.id.list) > 0);
        return activity;
    }

    /** Runs the main looper until the condition holds; the app's own threads go on meanwhile. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the server has answered the SOAP operation n times in all. */
    protected void waitForCall(String operation, int n) {
        waitFor(() -> server.requests("soap:" + operation) >= n);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected int listCount(int id) {
        View list = activity.findViewById(id);
        return list == null ? 0 : ((android.widget.AdapterView<?>) list).getCount();
    }

    /** Clicks the nearest clickable view around the shown text, as a finger would. */
    protected void tap(String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) {
            fail("not on the screen: " + text + " in " + texts(activity.getWindow().getDecorView()));
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        waitFor(() -> true);
    }

    protected static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Picks the item of the user menu (opened already, or by loginBtn), fills the fields of the
     * dialog it opens (login, pass, passConfirm) and presses its positive button.
     */
    protected AlertDialog fillUserMenu(boolean open, int item, String... fields) {
        if (open) {
            view(R.id.loginBtn).performClick();
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        waitFor(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.login, R.id.pass, R.id.passConfirm};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Downloads a free issue with its page's "Загрузить" button, from the grid of the tab, then
     * presses its "Читать" and returns the reader's intent.
     */
    protected Intent downloadFromItsPageAndRead(String tab, String title, int jid) {
        tap(tab);
        waitFor(() -> listCount(R.id.grid) == 4);
        tap(title);
        waitFor(() -> view(R.id.buy) != null && "Загрузить".contentEquals(((TextView) view(R.id.buy)).getText()));
        view(R.id.buy).performClick();
        waitFor(() -> Journals.isDownloaded(jid));
        tap(title);
        waitFor(() -> "Читать".contentEquals(((TextView) view(R.id.buy)).getText()));
        view(R.id.buy).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    protected String currentPage() {
        return History.getCurrentFragmentName();
    }

    /** Every text shown under the view, depth first. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
