package jaltetix.phone.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/** Library screens reached from the launcher as a user reaches them: grid home, tab, cell or menu row. */
public abstract class LibraryTestBase extends AppTestBase {
    static final int ACCOUNT_LOGIN = 0, ACCOUNT_CARD = 2, ACCOUNT_MY_QR = 3, ACCOUNT_BORROW = 4, ACCOUNT_EBOOK_HISTORY = 5;

    @Before
    public void loggedOut() {
        UserSession.getInstance().logout();
    }


    /** The library tab's page cell with the given text. */
    MainTabActivity openLibraryCell(String text) {
        MainTabActivity tabs = openTab("library");
        List<View> cells = new ArrayList<>();
        find(tabs.findViewById(R.id.realtabcontent), ImageButton.class, cells);
        for (View b : cells) {
            if (b.getTag() instanceof org.w3c.dom.Element && text.equals(((org.w3c.dom.Element) b.getTag()).getAttribute("text"))) {
                b.performClick();
                idleFor(1000);
                return tabs;
            }
        }
        throw new AssertionError("no cell " + text);
    }

    /** The "我的帳號" list of the info tab, then its row. */
    MainTabActivity openAccountRow(int row) {
        MainTabActivity tabs = openTab("info");
        ((TabHost) tabs.findViewById(R.id.TabHost01)).setCurrentTabByTag("info_account");
        idleFor(500);
        tapRow(tabs, 0);
        tapRow(tabs, row);
        return tabs;
    }

    /** Fills the login page shown and agrees to the use statement. */
    void login(MainTabActivity tabs, String id, String pw) {
        EditText account = tabs.findViewById(R.id.edit_account);
        account.requestFocus();
        account.setText(id);
        ((EditText) tabs.findViewById(R.id.edit_pwd)).setText(pw);
        tabs.findViewById(R.id.btn_login).performClick();
        idleFor(1000);
        // the use statement (a progress dialog shows above it while its page loads)
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) {
                android.support.v7.app.AlertDialog statement = (android.support.v7.app.AlertDialog) d;
                if (statement.getButton(DialogInterface.BUTTON_NEGATIVE) != null && tabs.getString(R.string.common_refuse)
                        .contentEquals(statement.getButton(DialogInterface.BUTTON_NEGATIVE).getText())) {
                    statement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
        }
        idleFor(1000);
    }

    /** Types into the field, which has the focus as the user's tap gives it. */
    static EditText type(MainTabActivity tabs, int id, String text) {
        EditText edit = tabs.findViewById(id);
        edit.requestFocus();
        shadowOf(tabs).setCurrentFocus(edit);
        edit.setText(text);
        return edit;
    }

    /** Makes the other program answer intents of the given action, as if it were installed. */
    void install(String action, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    static Fragment current(MainTabActivity tabs) {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The last ListView shown in the tab content. */
    static ListView list(MainTabActivity tabs) {
        List<View> out = new ArrayList<>();
        find(tabs.findViewById(R.id.realtabcontent), ListView.class, out);
        return (ListView) out.get(out.size() - 1);
    }

    static void tapRow(MainTabActivity tabs, int row) {
        tapRow(list(tabs), row);
    }

    static void find(View v, Class<?> c, List<View> out) {
        if (c.isInstance(v) && v.isShown()) out.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, out);
        }
    }

    /** The text shown in the tab content (the list rows laid out), one line per TextView. */
    static String screen(MainTabActivity tabs) {
        return texts(tabs.findViewById(R.id.realtabcontent));
    }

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

    /** The message of the alert dialog shown last. */
    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idleFor(1000);
    }

    /** The toolbar's menu item with the given title (the fragment's actions). */
    static android.view.MenuItem menuItem(MainTabActivity tabs, String title) {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) tabs.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle() != null && title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    static void select(MainTabActivity tabs, String title) {
        tabs.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menuItem(tabs, title));
        idleFor(1000);
    }
}
