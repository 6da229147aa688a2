/*
 * Checks the login dialog that screens needing a login show before they load, once for a web row
 * and once for the absence screen. logIn fills the newest dialog's account and password fields and
 * presses its positive button. The outcome is then read from the UserSession singleton and from
 * the screen underneath: a failed login leaves no login info and the page unloaded, a cancel goes
 * back to the pager, and a good login lets the absence screen fetch its rows.
 */
package jaltetix.phone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.WebFragment;

/** S6: AppConfig.showLoginDialog before a screen that needs a login (url, absence). */
public class LoginDialogTest extends AppTestBase {

    private static void logIn(String account, String password) {
        // The form is read from the decor view of the newest dialog, so logIn must run while the
        // login dialog is the latest one shown.
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.account)).setText(account);
        ((EditText) form.findViewById(R.id.pw)).setText(password);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aFailedLoginShowsTheServersReasonAndLeavesTheWebPageUnloaded() {
        MainTabActivity tabs = openTab("links");
        // Row 1 of the links list is the web row, which needs a login.
        tapRow(list(tabs), 1);
        WebFragment web = (WebFragment) current(tabs);
        logIn("R001", "wrong");
        assertNull(UserSession.getInstance().getLoginInfo());
        // The server's reason is read from the dialog shown after the attempt.
        String error = dialogText();
        assertTrue(error, error.contains("密碼錯誤"));
        // The WebView has never loaded a URL, so the page was not loaded behind the dialog.
        assertNull(shadowOf((WebView) web.getView().findViewById(R.id.web)).getLastLoadedUrl());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Closing the error dialog goes back to the plain links list.
        assertTrue(current(tabs) instanceof PlainListFragment);
    }

    /** Taps the absence cell on the library tab's second page. */
    private static void openAbsence(MainTabActivity tabs) {
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        // The wait lets the second page's cells be created before cell looks one up.
        idleFor(500);
        cell(tabs, "缺曠通知").performClick();
        idleFor(1000);
        assertEquals("jaltetix.phone.targettype.AbsenceFragment", current(tabs).getClass().getName());
    }

    @Test
    public void absenceScreenIsLeftOnCancelAndLoadsAfterASuccessfulLogin() {
        MainTabActivity tabs = openTab("library");
        openAbsence(tabs);
        // Cancel leaves the absence screen and shows the pager again.
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(current(tabs) instanceof PagerFragment);
        assertNull(UserSession.getInstance().getLoginInfo());

        // The dialog comes back on the second visit because the cancel logged nobody in.
        openAbsence(tabs);
        logIn("R001", "pass1");
        assertEquals("R001", UserSession.getInstance().account);
        // The list has no adapter until the background request ends. The loop below waits at most
        // 20 rounds of 500 ms, about 10 seconds, polling the main looper so that the result posted
        // from the other thread is handled.
        ListView rows = current(tabs).getView().findViewById(R.id.absence_class_listview);
        // the screen asks for its rows on a thread of its own once logged in
        for (int i = 0; i < 20 && rows.getAdapter() == null; i++) {
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(500);
            idleFor(0);
        }
        // This account has exactly one absence row.
        assertEquals(1, rows(rows).size());
    }
}
