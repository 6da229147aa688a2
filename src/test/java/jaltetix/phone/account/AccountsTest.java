/*
 * Drives the saved-accounts tab as a user would: adds two accounts through the add form, checks
 * that the list shows them masked and in the order they were added, deletes the first through its
 * confirmation dialog, then switches to the login tab and checks that its account picker offers
 * only the remaining one, unmasked. The addAccount helper and the test share one tab activity, and
 * each click is followed by idleFor so that queued work runs before the next view lookup.
 */
package jaltetix.phone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;

import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.fragments.AccountManagerFragment;

/** L8 saved accounts (hylib AccountsModule tab: AccountManagerFragment). */
public class AccountsTest extends AccountTestBase {

    /**
     * Fills and saves one account on the open accounts tab; the wait after opening the form lets
     * its fields exist before they are found, and the wait after saving lets the list refresh.
     */
    static void addAccount(MainTabActivity tabs, String account, String nickname) {
        tabs.findViewById(R.id.btn_add_account).performClick();
        idleFor(500);
        ((EditText) tabs.findViewById(R.id.edit_account)).setText(account);
        ((EditText) tabs.findViewById(R.id.edit_nickname)).setText(nickname);
        tabs.findViewById(R.id.btn_save_account).performClick();
        idleFor(500);
    }

    @Test
    public void savedAccountsAreListedMaskedAndADeletedOneIsGoneFromTheLoginPageToo() {
        MainTabActivity tabs = openTab("accounts");
        assertTrue(current(tabs) instanceof AccountManagerFragment);
        RecyclerView accounts = tabs.findViewById(R.id.rcl_accounts);
        // The list must start empty, so the two adds below are the only rows.
        assertEquals(0, accounts.getAdapter().getItemCount());

        addAccount(tabs, "A123456789", "學校");
        addAccount(tabs, "R002", "家裡");
        // The list is looked up again after the adds so the assertion reads the view now in the
        // layout.
        accounts = tabs.findViewById(R.id.rcl_accounts);
        // in the order they were added; characters 4 to 9 hidden
        assertEquals("學校\nA12******9\n家裡\nR00*\n", texts(accounts));

        // Row 0 is the first account added, so only the second one should remain.
        accounts.getChildAt(0).findViewById(R.id.deleteIV).performClick();
        idleFor(500);
        assertTrue(dialogText(), dialogText().contains(tabs.getString(R.string.hylib_login_sure_delete)));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("家裡\nR00*\n", texts(accounts));

        // the login page picks from the same saved accounts
        MainTabActivity.tabHost.setCurrentTabByTag("login");
        idleFor(500);
        tabs.findViewById(R.id.btn_select_account).performClick();
        idleFor(500);
        // Here the account number is shown in full.
        assertEquals("家裡\nR002\n", texts(tabs.findViewById(R.id.rcl_accounts)));
    }
}
