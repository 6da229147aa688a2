package jaltetix.phone.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/** Opens the reader's screens from the launcher, as a user reaches them, and reads what they show. */
public abstract class AccountTestBase extends AppTestBase {

    /** The session lives for the process, as on a device; each test starts logged out. */
    @Before
    public void loggedOut() {
        UserSession.getInstance().logout();
    }


    /** The "info" tab's "我的帳號" segment -> its menu list (the account Node of menu.xml). */
    MainTabActivity openAccountMenu() {
        MainTabActivity tabs = openTab("info");
        accountMenu(tabs);
        return tabs;
    }

    static void accountMenu(MainTabActivity tabs) {
        ((android.widget.TabHost) tabs.findViewById(R.id.TabHost01)).setCurrentTabByTag("info_account");
        idleFor(500);
        tapRow(tabs, 0);
    }

    /** Taps the page cell whose menu.xml text is given (the "library" tab's icon grid). */
    static void tapCell(MainTabActivity tabs, String text) {
        for (View b : find(tabs.findViewById(R.id.realtabcontent), android.widget.ImageButton.class)) {
            if (text.equals(((org.w3c.dom.Element) b.getTag()).getAttribute("text"))) {
                b.performClick();
                idleFor(1000);
                return;
            }
        }
        throw new AssertionError("no cell " + text);
    }

    static Fragment current(MainTabActivity tabs) {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The last ListView shown in the tab content. */
    static ListView list(MainTabActivity tabs) {
        List<View> lists = find(tabs.findViewById(R.id.realtabcontent), ListView.class);
        return (ListView) lists.get(lists.size() - 1);
    }

    static void tapRow(MainTabActivity tabs, int row) {
        tapRow(list(tabs), row);
    }

    static List<View> find(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        find(v, type, out);
        return out;
    }

    private static void find(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v) && v.isShown()) out.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** All text shown under the view, one line per visible TextView (the list rows laid out). */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof AdapterView) {
            for (View row : shownRows((AdapterView<?>) v)) collect(row, sb);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The text of the dialog on top (the last one shown that is still showing), or "". */
    static String dialogText() {
        Dialog top = topDialog();
        return top == null ? "" : texts(top.getWindow().getDecorView());
    }

    static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Lets the WebView in a shown dialog finish loading its page, as the device's WebView reports it. */
    static void finishDialogPage() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            for (View v : find(d.getWindow().getDecorView(), android.webkit.WebView.class)) {
                android.webkit.WebView web = (android.webkit.WebView) v;
                shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            }
        }
        idleFor(100);
    }

    /** Taps the toolbar action with the given title, as a user taps it. */
    static void tapMenu(MainTabActivity tabs, String title) {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) tabs.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                idleFor(1000);
                return;
            }
        }
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) titles.append(menu.getItem(i).getTitle()).append(',');
        throw new AssertionError("no menu item " + title + " in " + titles);
    }

    /** Taps the button of the top dialog (DialogInterface.BUTTON_POSITIVE / NEGATIVE). */
    static void tapDialog(int which) {
        Dialog d = topDialog();
        View button = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
        idleFor(1000);
    }
}
