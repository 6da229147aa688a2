/*
 * Tests the reader forms: the online card application reached from the login page, the login on
 * that page, the new-book query with its branch picker, and a questionnaire with required, ranged
 * and length-checked fields. Each test opens a tab or the account menu through the base class,
 * acts through clicks, menu items and dialogs, and waits with idleFor so dialogs and fragment
 * changes exist before they are read. Validation messages are read from the top dialog through
 * dialogText and closed with tapDialog before the next step, and pickDate sets a date field
 * through its own picker dialog.
 */
package jaltetix.phone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.fragments.FormFragment;
import jaltetix.phone.targettype.fragments.LoginFragment2;
import jaltetix.phone.targettype.fragments.MultiSelectSpinner;
import jaltetix.phone.targettype.fragments.TabListFragment;

/**
 * L6 login with the online card application (LoginFragment2), L12 the new-book query (TabListFragment)
 * and L13 forms (FormFragment).
 */
public class FormTest extends AccountTestBase {

    /**
     * Row 1 of the account menu leads to the login page with the card application.
     */
    MainTabActivity openCardApplication() {
        MainTabActivity tabs = openAccountMenu();
        tapRow(tabs, 1);
        assertTrue(current(tabs) instanceof LoginFragment2);
        return tabs;
    }

    @Test
    public void cardApplicationFormChecksRequiredFieldsAndIsSubmitted() {
        MainTabActivity tabs = openCardApplication();
        tabs.findViewById(R.id.applyBtn).performClick();
        // The agree button follows the apply button; the form only opens after both.
        tabs.findViewById(R.id.applyAgreeBtn).performClick();
        idleFor(1000);
        assertTrue(current(tabs) instanceof FormFragment);
        View form = tabs.findViewById(R.id.add_layout);
        // Three empty fields, each shown as its label and an empty line.
        assertEquals("姓名\n\n電子郵件\n\n密碼\n\n", texts(form));

        tapMenu(tabs, "確定");
        // An empty form lists each required field in one dialog, in form order.
        assertTrue(dialogText(), dialogText().contains("必填欄位:姓名\n必填欄位:電子郵件\n必填欄位:密碼"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // The EditTexts are found in form order: name, email, password.
        List<View> fields = find(form, EditText.class);
        ((EditText) fields.get(0)).setText("張小華");
        ((EditText) fields.get(1)).setText("hua@example.org");
        ((EditText) fields.get(2)).setText("pw9");
        tapMenu(tabs, "確定");
        assertTrue(dialogText(), dialogText().contains("申辦成功，您的讀者證號為 R"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // A successful application returns to the login page.
        assertTrue(current(tabs) instanceof LoginFragment2);
    }

    @Test
    public void cardApplicationPageLogsInAndShowsTheReaderFunctions() {
        MainTabActivity tabs = openCardApplication();
        tabs.findViewById(R.id.forgetPW).performClick();
        // The forgotten-password link starts a VIEW intent for the website address kept in
        // resources.
        Intent browser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(tabs.getString(R.string.website_forget_pw), browser.getDataString());

        tabs.findViewById(R.id.loginBtn).performClick();
        // Login with both fields empty is refused before any request.
        assertTrue(dialogText(), dialogText().contains(tabs.getString(R.string.hylib_login_error_msg_account_pw_cant_be_empty)));
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        ((EditText) tabs.findViewById(R.id.account)).setText("R003");
        ((EditText) tabs.findViewById(R.id.pw)).setText("pass3");
        tabs.findViewById(R.id.loginBtn).performClick();
        idleFor(1000);
        assertTrue(dialogText(), dialogText().startsWith("Hello ~ 林大華"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("R003", UserSession.getInstance().account);
        // After login the user-info block is hidden and the reader functions are listed instead.
        assertFalse(tabs.findViewById(R.id.user_info_layout).isShown());
        String shown = texts(tabs.findViewById(R.id.lp_hylib_layout));
        assertTrue(shown, shown.contains("我的借閱") && shown.contains("我的預約"));
    }

    @Test
    public void newBookQueryListsTheNewBooksOfThePickedBranches() {
        MainTabActivity tabs = openTab("library");
        tapCellAndLeaveWhileItLoads(tabs, "新書通報");
        assertTrue(current(tabs) instanceof TabListFragment);
        View form = tabs.findViewById(R.id.add_layout);
        assertTrue(texts(form), texts(form).startsWith("館別\n全部館別\n"));

        // pick two branches instead of all of them
        MultiSelectSpinner branches = (MultiSelectSpinner) find(form, MultiSelectSpinner.class).get(0);
        branches.performClick();
        idleFor(500);
        ListView choices = ((android.support.v7.app.AlertDialog) topDialog()).getListView();
        // Items are tapped by position with their row view, position and id; the spinner then
        // names two branches, so positions 0, 1 and 3 must stay in this order to give that
        // summary.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        choices.performItemClick(choices.getChildAt(3), 3, 3);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("總館, 左營分館", texts(branches).trim());

        tapMenu(tabs, "確定");
        String rows = texts(list(tabs));
        assertTrue(rows, rows.contains("Java程式設計入門") && rows.contains("兒童科學實驗室"));
        // A book from a branch not picked must not be listed.
        assertFalse(rows, rows.contains("咖啡的科學"));
    }

    /** Picks a date in the date field's picker, as a user does. */
    static void pickDate(android.widget.TextView field, int year, int month, int day) {
        field.performClick();
        idleFor(500);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) topDialog();
        // The picker's month is zero-based, so (2027, 0, 5) is 2027-01-05 and (2026, 11, 20) is
        // 2026-12-20.
        picker.updateDate(year, month, day);
        // The picker's own positive button is clicked so the field receives the date as it would
        // from a user.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(500);
    }

    @Test
    public void questionnaireChecksRequiredAndRangedFieldsAndIsSentOnlyOnce() {
        MainTabActivity tabs = openTab("library");
        tapCell(tabs, "讀者問卷");
        tapRow(tabs, 0);
        assertTrue(current(tabs) instanceof FormFragment);
        View form = tabs.findViewById(R.id.add_layout);
        assertTrue(texts(form), texts(form).startsWith("整體滿意度\n請選擇\n到館日期\n2026-12-15\n建議\n"));
        // The third TextView in the form; the next assertion confirms it is the date field with
        // its default value.
        android.widget.TextView date = (android.widget.TextView) find(form, android.widget.TextView.class).get(2);
        assertEquals("2026-12-15", date.getText().toString());
        // A date past the range, so the first submission is refused for it as well as for the
        // empty rating.
        pickDate(date, 2027, 0, 5);

        tapMenu(tabs, "送出");
        assertTrue(dialogText(), dialogText().contains("必填欄位:整體滿意度\n到館日期不能大於2026-12-31"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        ((android.widget.Spinner) find(form, android.widget.Spinner.class).get(0)).setSelection(1);
        pickDate(date, 2026, 11, 20);
        List<View> edits = find(form, EditText.class);
        EditText comment = (EditText) edits.get(edits.size() - 1);
        // Sixty copies of one character, more than the 50 named in the expected message.
        comment.setText(new String(new char[60]).replace('\0', '好'));
        tapMenu(tabs, "送出");
        // the server refuses it: nothing was sent, so it can be sent again
        assertTrue(dialogText(), dialogText().contains("建議請在50字以內"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        comment.setText("很好");
        tapMenu(tabs, "送出");
        // The third submission passes and a thank-you dialog is shown.
        assertTrue(dialogText(), dialogText().contains("感謝填寫"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(tabs) instanceof jaltetix.phone.targettype.TargetTypeFragment);

        // back on the list, the questionnaire is not offered again
        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(500);
        tapRow(tabs, 0);
        // A second attempt is refused with a message instead of opening the form.
        assertTrue(dialogText(), dialogText().contains("您已填寫過，謝謝您！"));
    }
}
