/*
 * Exercises the lists the server fills, in four tests. A catalogue search is run again through the
 * sort dialog. A search's second load finishes after the user has left. A ten-row list is paged by
 * swiping at either end. A logged-in reader's loan and hold rows go through their action dialogs,
 * confirms and forms, ending in logout. Where order matters, loads are held back by replacing the
 * AsyncTask executor with a list the test runs by hand.
 */
package jaltetix.phone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.fragments.FormFragment;

/** L2 the server lists: sort of the results, a row action with its confirm, logout. */
public class ResultListTest extends LibraryTestBase {

    @Test
    public void theSortOptionsSearchAgainInTheChosenOrder() {
        MainTabActivity tabs = openLibraryCell("館藏查詢");
        type(tabs, R.id.search_edit, "java");
        tabs.findViewById(R.id.search_btn).performClick();
        idleFor(1000);
        String rows = screen(tabs);
        // With no sort chosen, Java程式設計入門 comes before Java Concurrency.
        assertTrue(rows, rows.indexOf("Java程式設計入門") < rows.indexOf("Java Concurrency"));

        // The sort dialog's confirm searches again, so the field must hold the query for that
        // search.
        type(tabs, R.id.search_edit, "java");
        tapMenu(tabs, "排序選項");
        // The dialog's add_layout holds the sort-field spinner first and the direction spinner
        // second.
        ViewGroup spinners = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.add_layout);
        ((Spinner) spinners.getChildAt(0)).setSelection(2); // 出版年
        ((Spinner) spinners.getChildAt(1)).setSelection(0); // 升
        // Idles so the selections are delivered before the dialog is confirmed.
        idleFor(100);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        rows = screen(tabs);
        // In the chosen order, Java Concurrency now comes first.
        assertTrue(rows, rows.contains("Java程式設計入門") && rows.indexOf("Java Concurrency") < rows.indexOf("Java程式設計入門"));
    }

    @Test
    public void goingBackBeforeTheSearchFieldsArriveStopsTheirLoad() {
        MainTabActivity tabs = openLibraryCell("館藏查詢");
        java.util.List<Runnable> loads = new java.util.ArrayList<>();
        // Each AsyncTask is queued in loads instead of running, so the test picks when each load
        // finishes.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(loads::add);
        type(tabs, R.id.search_edit, "java");
        tabs.findViewById(R.id.search_btn).performClick();
        idleFor(1000);
        // the results arrive; the search fields are still on their way when the user goes back
        loads.remove(0).run();
        idleFor(1000);
        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(1000);
        // The held loads run after the page has left the back stack. The user must still be on the
        // query page, not moved on by a late result.
        runTasksAtOnce();
        loads.forEach(Runnable::run);
        idleFor(1000);
        assertTrue(current(tabs) instanceof jaltetix.phone.targettype.fragments.LibraryBookQueryFragment);
    }

    @Test
    public void swipingAtTheEndOfTheListLoadsTheNextPageAndAtTheTopThePreviousOne() {
        MainTabActivity tabs = openLibraryCell("館藏查詢");
        type(tabs, R.id.search_edit, "圖書館學叢書");
        tabs.findViewById(R.id.search_btn).performClick();
        idleFor(1000);
        ListView rows = list(tabs);
        // The first page holds ten rows. Selecting row 9 puts the list at its end, where an upward
        // swipe asks for the next page.
        assertEquals(10, rows.getAdapter().getCount());
        rows.setSelection(9);
        idleFor(500);
        swipe(rows, 600, 100);
        String page2 = screen(tabs);
        // screen ends each TextView's text with a newline, so 第1輯\n matches a row ending in that
        // volume, which page two must not show.
        assertTrue(page2, page2.contains("第11輯") && !page2.contains("第1輯\n"));

        rows = list(tabs);
        // A downward swipe at the top of page two brings back page one.
        swipe(rows, 100, 600);
        assertTrue(screen(tabs).contains("第1輯\n"));
    }

    static void swipe(ListView rows, float fromY, float toY) {
        // Sends a down and an up event 10 ms apart with no move between them. A fromY below toY on
        // screen drags upward; the reverse drags downward.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, toY, 0));
        idleFor(1000);
    }

    @Test
    public void aLoanRowRenewsAfterConfirmAndLogoutEndsTheSession() {
        MainTabActivity tabs = openAccountRow(ACCOUNT_LOGIN);
        // Logging in from the account menu also fills the login tab with the reader's functions,
        // checked below.
        login(tabs, "R001", "pass1");
        // the reader's functions (login tab)
        MainTabActivity.tabHost.setCurrentTabByTag("login");
        idleFor(1000);
        String functions = screen(tabs);
        assertTrue(functions, functions.contains("我的借閱") && functions.contains("Hi~小明"));

        // Row 0 of the functions opens the loan list, which holds R001's copy C0003.
        tapRow(tabs, 0);
        assertTrue(screen(tabs), screen(tabs).contains("C0003"));
        // the list's setting: a reminder before the due date
        ((ViewGroup) tabs.findViewById(R.id.settingLL)).getChildAt(0).performClick();
        idleFor(500);
        android.app.Dialog options = topDialog();
        ListView choices = (ListView) find(options.getWindow().getDecorView(), ListView.class).get(0);
        choices.performItemClick(null, 1, 1);
        find(options.getWindow().getDecorView(), android.widget.Button.class).get(1).performClick();
        idleFor(1000);
        assertTrue(dialogMessage(), dialogMessage().contains("已設定提醒：到期前3天"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Tapping a loan row shows its actions as an alert list. Item 0 asks to renew, and the
        // renewal goes out only after the confirm.
        tapRow(tabs, 0);
        // the row's actions, then the confirm
        android.app.AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(actions).clickOnItem(0);
        idleFor(500);
        assertTrue(dialogMessage(), dialogMessage().contains("續借"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogMessage(), dialogMessage().contains("C0003 續借成功"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // a hold's action with a form: the new pickup branch, then the confirm
        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(1000);
        // Row 1 of the functions is the hold list; its item 1 action opens a form instead of
        // sending at once.
        tapRow(tabs, 1);
        assertTrue(screen(tabs), screen(tabs).contains("海洋生態導覽"));
        tapRow(tabs, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleFor(1000);
        assertTrue(current(tabs) instanceof FormFragment);
        assertTrue(screen(tabs), screen(tabs).contains("取書館"));
        tapMenu(tabs, "確定");
        assertEquals("確定變更取書館？", dialogMessage());
        // cancelled, the form can still be sent
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(menuItem(tabs, "確定").isEnabled());
        tapMenu(tabs, "確定");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogMessage(), dialogMessage().startsWith("已將《海洋生態導覽》的取書館改為"));
        shadowOf(tabs).setCurrentFocus(current(tabs).getView()); // the form the user was filling in
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // Two pops return to the functions page, where the logout button is.
        tabs.getSupportFragmentManager().popBackStackImmediate();
        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(1000);
        tabs.findViewById(R.id.logoutBtn).performClick();
        idleFor(1500);
        assertTrue(UserSession.getInstance().getLoginInfo() == null);
        // Logout must clear the session's login info and switch the tab host back to the first
        // tab.
        assertTrue(MainTabActivity.tabHost.getCurrentTab() == 0);
    }
}
