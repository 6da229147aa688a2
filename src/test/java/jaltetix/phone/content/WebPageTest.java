/*
 * Checks the web-page row: its WebView loads nothing until the login dialog is answered. A correct
 * account and password load the page and show the toolbar. A wrong password leaves the page blank,
 * and the back menu item then stays on the same fragment. The last test opens the info tab's local
 * HTML page, checks that its template token was filled in, and taps two of its links. A telephone
 * link starts a dial intent, and an app-scheme link opens a target fragment inside the app.
 */
package jaltetix.phone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeFragment;
import jaltetix.phone.targettype.WebFragment;

/** C10: the web page (url), which asks for a login first; C9: the local HTML page. */
public class WebPageTest extends LinksTabTestBase {

    @Test
    public void webPageAsksForLoginThenOpensWithToolbar() {
        MainTabActivity tabs = openRow(ROW_URL);
        WebFragment web = (WebFragment) current(tabs);
        // A null last URL shows that the page waits for the dialog instead of loading first.
        assertNull(shadowOf((android.webkit.WebView) web.getView().findViewById(R.id.web)).getLastLoadedUrl());
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(login.isShowing());
        ((EditText) login.findViewById(R.id.account)).setText("R001");
        ((EditText) login.findViewById(R.id.pw)).setText("pass1");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(1000);
        assertTrue(webPage(web.getView()), webPage(web.getView()).endsWith("/ct?id=P002"));
        assertEquals(View.VISIBLE, web.getView().findViewById(R.id.webToolbar).getVisibility());
    }

    @Test
    public void webPageAfterAFailedLoginStaysBlankAndItsBackItemDoesNothing() {
        MainTabActivity tabs = openRow(ROW_URL);
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.account)).setText("R001");
        ((EditText) login.findViewById(R.id.pw)).setText("wrong");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(1000);
        // With no page loaded there is no history, so the back item neither goes back in the page
        // nor leaves the fragment.
        tapMenu(tabs, "上一頁");
        assertTrue(current(tabs) instanceof WebFragment);
        assertNull(webPage(current(tabs).getView()));
    }

    @Test
    public void localHtmlPageShowsAndFollowsItsLinks() {
        MainTabActivity tabs = openTab("info");
        android.widget.ListView rows = current(tabs).getView().findViewById(R.id.listView);
        tapRow(rows, 0);
        View root = current(tabs).getView();
        String html = webPage(root);
        // The raw template token must not survive, which shows the HTML was filled in before it
        // was displayed.
        assertTrue(html, html.contains("示範市立圖書館提供借閱") && !html.contains("{$$version$$}"));
        tapLink(root, "tel:07-5360238");
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        tapLink(root, "mobilegip://cp?icuitem=P004");
        assertTrue(current(tabs) instanceof TargetTypeFragment);
    }
}
