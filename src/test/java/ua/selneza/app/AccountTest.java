/*
 * Drives sign-in, sign-up, logout and buying through the app's own screens against the server
 * started by AppHarness, counting the SOAP requests that server receives. Each test launches the
 * app fresh with startApp, then opens the user menu and fills its dialog with fillUserMenu, where
 * item 0 is sign-in (login, password) and item 1 is sign-up (email, password, confirmation).
 * Replies arrive from background work, so results are awaited with waitFor rather than asserted at
 * once.
 */
package ua.selneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppHarness {
    /**
     * Opens the user menu with loginBtn first, then picks the item and fills its dialog.
     */
    private AlertDialog fill(int item, String... fields) {
        return fillUserMenu(true, item, fields);
    }

    /**
     * Toasts follow the server's reply, so this polls the latest toast instead of reading it once.
     */
    private void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signInShowsLogoutAndTheUsersJournals() {
        // The purchase is recorded before the app starts, so the first My list after sign-in
        // already contains it.
        server.markBought("reader", 202);
        startApp();
        AlertDialog dialog = fill(0, "reader", "secret");
        waitFor(() -> view(R.id.logoutBtn).getVisibility() == View.VISIBLE);
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, view(R.id.loginBtn).getVisibility());

        tap("Мои");
        waitFor(() -> listCount(R.id.grid) == 1);
        assertTrue(texts(view(R.id.grid)).contains("Мир путешествий №2 2026"));
    }

    @Test
    public void wrongPasswordKeepsTheDialog() {
        startApp();
        AlertDialog dialog = fill(0, "reader", "wrong");
        waitForToast("Неправильный логин или пароль");
        // A refused sign-in leaves the dialog open for another try.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, view(R.id.loginBtn).getVisibility());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        startApp();
        // These refusals happen before any request, so the toast is checked at once; the
        // still-open sign-in dialog is dismissed so the next menu is the latest one.
        fill(0, "reader", "").dismiss();
        assertEquals("Логин и/или пароль пусты!", ShadowToast.getTextOfLatestToast());
        fill(1, "new@example.com", "pw", "");
        assertEquals("Email и/или пароль пусты!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requests("soap:doAuthorize") + server.requests("soap:doRegistration"));
    }

    @Test
    public void signUpRegistersAndSignsIn() {
        startApp();
        AlertDialog dialog = fill(1, "anna@example.com", "pw1", "pw1");
        waitFor(() -> view(R.id.logoutBtn).getVisibility() == View.VISIBLE);
        assertFalse(dialog.isShowing());
        assertEquals(1, server.requests("soap:doRegistration"));

        // Signed in as after a sign-in: an issue bought for her (login "anna") shows in My once refreshed.
        server.markBought("anna", 202);
        tap("Мои");
        // The purchase was recorded after sign-in, so My is refreshed to fetch it.
        view(R.id.refreshMy).performClick();
        waitFor(() -> listCount(R.id.grid) == 1);
    }

    @Test
    public void signUpWithUnequalPasswordsIsRefused() {
        startApp();
        AlertDialog dialog = fill(1, "anna@example.com", "pw1", "pw2");
        waitForToast("Некорректно заполнены поля");
        assertTrue(dialog.isShowing());
        // Neither a registration nor a sign-in follows the refused form.
        assertEquals(0, server.requests("soap:doAuthorize"));
    }

    @Test
    public void logoutEndsTheSessionAndHidesPurchases() {
        server.markBought("reader", 202);
        startApp();
        fill(0, "reader", "secret");
        waitFor(() -> view(R.id.logoutBtn).getVisibility() == View.VISIBLE);
        tap("Мои");
        waitFor(() -> listCount(R.id.grid) == 1);

        tap("Выход");
        waitForCall("doLogout", 1);
        // The label may not exist until My is redrawn, hence the null check.
        waitFor(() -> view(R.id.noAuthLabel) != null && view(R.id.noAuthLabel).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.loginBtn).getVisibility());
        assertEquals(View.GONE, view(R.id.logoutBtn).getVisibility());
        assertEquals(0, listCount(R.id.grid));
    }

    @Test
    public void buyingSignedOutAsksToSignInThenOpensThePaymentPage() {
        startApp();
        tap("Все");
        // The All tab lists four issues; issue 202 is then opened from it.
        waitFor(() -> listCount(R.id.grid) == 4);
        tap("Мир путешествий №2 2026");
        waitFor(() -> view(R.id.buy) != null && view(R.id.name) != null && "Мир путешествий".contentEquals(
                ((android.widget.TextView) view(R.id.name)).getText()));
        view(R.id.buy).performClick();

        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(menu.getWindow().getDecorView(), "Чтобы купить журнал, войдите или зарегистрируйтесь"));
        // The menu is already open from the buy button, so it is not opened again through
        // loginBtn.
        fillUserMenu(false, 0, "reader", "secret");
        waitFor(() -> "Buy".equals(currentPage()) && view(R.id.webView) != null);
        String link = shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
        assertTrue(link, link.startsWith("http://api.press-kiosk.example/pay?jid=202&"));
        // Once the payment page has opened, the activity's journalBuyClicked flag is false.
        assertFalse(activity.journalBuyClicked);
    }
}
