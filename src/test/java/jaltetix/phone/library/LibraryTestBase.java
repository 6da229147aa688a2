package jaltetix.phone.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/** Library screens reached from the launcher as a user reaches them: grid home, tab, cell or menu row. */
public abstract class LibraryTestBase extends AppTestBase {
    static final int ACCOUNT_LOGIN = 0, ACCOUNT_CARD = 2, ACCOUNT_MY_QR = 3, ACCOUNT_BORROW = 4, ACCOUNT_EBOOK_HISTORY = 5;

    /** The library tab's page cell with the given text. */
    MainTabActivity openLibraryCell(String text) {
        MainTabActivity tabs = openTab("library");
        tapCell(tabs, text);
        return tabs;
    }

    /** The "我的帳號" list of the info tab, then its row. */
    MainTabActivity openAccountRow(int row) {
        MainTabActivity tabs = openAccountMenu();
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

    /** Makes the other program answer intents of the given action, as if it were installed. */
    void install(String action, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    /** The text shown in the tab content (the list rows laid out), one line per TextView. */
    static String screen(MainTabActivity tabs) {
        return texts(tabs.findViewById(R.id.realtabcontent));
    }

    /** The message of the alert dialog shown last. */
    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }
}
