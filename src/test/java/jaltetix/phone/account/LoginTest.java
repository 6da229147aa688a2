/*
 * Drives the login page inside the tab activity as a user would, under Robolectric: typeLogin
 * fills the account, the password and the remember switch, then taps login, and each test answers
 * the dialogs that follow. Results are read from the UserSession singleton, the encrypted tmp.data
 * file in the app's files directory and the views shown. That state carries from step to step
 * within a test, so the order of logins, dialog answers and logouts inside each test matters.
 */
package jaltetix.phone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.fragments.AddAccountFragment;
import jaltetix.phone.targettype.fragments.LoginFragment3;
import jaltetix.phone.utils.FileCrypto;

/** L5 reader login (LoginFragment) and L7 the login tab (nsc LoginModule: LoginFragment3). */
public class LoginTest extends AccountTestBase {

    /** Types into the login page as a user does (the account field clears itself when focused). */
    static void typeLogin(MainTabActivity tabs, String account, String password, boolean remember) {
        EditText accountEdit = tabs.findViewById(R.id.edit_account);
        // Focus comes before the text so that the text set next survives the field's
        // clear-on-focus; setting it first would leave the field empty.
        accountEdit.requestFocus();
        accountEdit.setText(account);
        ((EditText) tabs.findViewById(R.id.edit_pwd)).setText(password);
        ((Switch) tabs.findViewById(R.id.switch_save_account)).setChecked(remember);
        // The tap only starts the login; one second of idling lets the reply arrive before
        // finishDialogPage and before the caller reads any dialog.
        tabs.findViewById(R.id.btn_login).performClick();
        idleFor(1000);
        finishDialogPage();
    }

    @Test
    public void loginTabLogsInRemembersTheReaderAndShowsTheirFunctions() {
        // The account is typed in lower case on purpose: the session check below expects R001, so
        // the login is expected to hand it back upper-cased.
        MainTabActivity tabs = openTab("login");
        assertTrue(current(tabs) instanceof LoginFragment3);
        typeLogin(tabs, "r001", "pass1", true);

        // first login of this account: the use statement, then the welcome with the server's message
        assertTrue(dialogText(), dialogText().contains(tabs.getString(R.string.common_agree)));
        // Agreeing to the statement is what moves the login on to the welcome dialog.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The welcome text opens with the reader's name as returned by the server for R001.
        assertTrue(dialogText(), dialogText().startsWith("Hello ~ 王小明\n王小明 您好，目前借閱"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // UserSession is one shared instance, so its account and login info show whether the
        // reader is logged in right now.
        UserSession session = UserSession.getInstance();
        assertEquals("R001", session.account);
        assertTrue(session.getLoginInfo() != null);
        // texts gathers every text under the tab's content area; the reader's loan and reservation
        // functions appear there only after a login.
        String shown = texts(tabs.findViewById(R.id.realtabcontent));
        assertTrue(shown, shown.contains("我的借閱") && shown.contains("我的預約"));
        // remember me: the encrypted credentials file reads back as the same account and password
        File saved = new File(tabs.getFilesDir(), "tmp.data");
        // The file holds account and password joined by a comma and encrypted with FileCrypto, so
        // decrypting it must give back exactly R001,pass1, with the upper-cased account.
        assertEquals("R001,pass1", new String(FileCrypto.decrypt(FileCrypto.readFileBytes(saved))));
    }

    @Test
    public void rememberedReaderIsFilledInAndAnAgreedStatementIsNotAskedAgain() {
        // Row 0 of the account menu is the login row while logged out and logs out once logged in,
        // as the second tap on it below shows.
        MainTabActivity tabs = openAccountMenu();
        tapRow(tabs, 0);
        // Remember is on, so this login stores R002 and pass2 in tmp.data for the check further
        // down.
        typeLogin(tabs, "R002", "pass2", true);
        tapDialog(DialogInterface.BUTTON_POSITIVE); // agree
        tapDialog(DialogInterface.BUTTON_POSITIVE); // welcome
        // back on the menu: the login row logs out
        tapRow(tabs, 0);
        assertNull(UserSession.getInstance().account);

        // The menu is opened again so that row 0 is back to being the login row.
        accountMenu(tabs);
        tapRow(tabs, 0);
        // With the reader logged out, the fields and the switch are filled from the remembered
        // credentials.
        assertEquals("R002", ((EditText) tabs.findViewById(R.id.edit_account)).getText().toString());
        assertEquals("pass2", ((EditText) tabs.findViewById(R.id.edit_pwd)).getText().toString());
        assertTrue(((Switch) tabs.findViewById(R.id.switch_save_account)).isChecked());
        // No agree dialog this time: R002 agreed earlier in this test, so the first dialog after
        // the login is already the welcome.
        tabs.findViewById(R.id.btn_login).performClick();
        idleFor(1000);
        assertTrue(dialogText(), dialogText().startsWith("Hello ~ "));
        assertEquals("R002", UserSession.getInstance().account);
    }

    @Test
    public void emptyWrongAndRefusedLoginsLeaveTheReaderLoggedOut() {
        MainTabActivity tabs = openTab("login");
        // Empty fields stop at a toast, before any login request or dialog.
        typeLogin(tabs, "", "", false);
        assertEquals("帳號或密碼未填", ShadowToast.getTextOfLatestToast());

        // A wrong password gives an error dialog and leaves no login info in the session.
        typeLogin(tabs, "R001", "wrong", false);
        assertTrue(dialogText(), dialogText().contains("密碼錯誤"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(UserSession.getInstance().getLoginInfo());

        // refusing the use statement logs out again and goes to the home tab
        typeLogin(tabs, "R001", "pass1", false);
        // The negative button refuses the statement, which logs the reader out and switches to tab
        // 0.
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(UserSession.getInstance().account);
        assertEquals(0, MainTabActivity.tabHost.getCurrentTab());
        // Remember was off and the login was refused, so no credentials file may exist.
        assertFalse(new File(tabs.getFilesDir(), "tmp.data").exists());
    }

    @Test
    public void addedAccountIsSavedAndPickedAndForgotPasswordOpensTheLibraryPage() {
        MainTabActivity tabs = openTab("login");
        // The add-account button replaces the login page with AddAccountFragment in the same tab.
        tabs.findViewById(R.id.btn_add_account).performClick();
        idleFor(500);
        assertTrue(current(tabs) instanceof AddAccountFragment);
        // Saving with an empty account field only raises a toast and stays on the page.
        tabs.findViewById(R.id.btn_save_account).performClick();
        assertEquals("請輸入帳號", ShadowToast.getTextOfLatestToast());
        ((EditText) tabs.findViewById(R.id.edit_account)).setText("R003");
        ((EditText) tabs.findViewById(R.id.edit_nickname)).setText("家裡的證");
        // A valid save returns to the login page and fills the account field with the new account.
        tabs.findViewById(R.id.btn_save_account).performClick();
        idleFor(500);
        // back on the login page with the new account filled in
        assertEquals("R003", ((EditText) tabs.findViewById(R.id.edit_account)).getText().toString());

        ((EditText) tabs.findViewById(R.id.edit_account)).setText("");
        // The field is cleared first, and the select button then shows the list of saved accounts.
        tabs.findViewById(R.id.btn_select_account).performClick();
        idleFor(500);
        android.support.v7.widget.RecyclerView saved = tabs.findViewById(R.id.rcl_accounts);
        assertTrue(saved.isShown());
        // Each saved row reads as its nickname, then its account, each on its own line.
        assertEquals("家裡的證\nR003\n", texts(saved));
        saved.getChildAt(0).performClick();
        idleFor(500);
        assertEquals("R003", ((EditText) tabs.findViewById(R.id.edit_account)).getText().toString());
        // one login page in the tab
        int accountFields = 0;
        for (View field : find(tabs.findViewById(R.id.realtabcontent), EditText.class)) {
            if (field.getId() == R.id.edit_account) accountFields++;
        }
        assertEquals(1, accountFields);

        // Forgot-password opens the browser with a view intent for the URL in the
        // website_forget_pw resource.
        tabs.findViewById(R.id.text_forget_pwd).performClick();
        Intent browser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(tabs.getString(R.string.website_forget_pw), browser.getDataString());

        // the picked account logs in with its password
        ((EditText) tabs.findViewById(R.id.edit_pwd)).setText("pass3");
        // R003 has never agreed, so this login raises the use statement first.
        tabs.findViewById(R.id.btn_login).performClick();
        idleFor(1000);
        finishDialogPage();
        assertTrue(dialogText(), dialogText().contains(tabs.getString(R.string.common_agree)));
    }
}
