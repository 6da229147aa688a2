/*
 * Covers the book detail screen reached from a keyword search: its holdings list and branch
 * filter, the share and map actions, the shelf form behind a login, and reserving. openDetail is
 * the shared entry point: it searches, opens the first hit and checks that the detail fragment is
 * current. Each later step taps a view or menu item, idles so loads finish, and asserts on the
 * current fragment or on the screen text. Dialogs are read with dialogMessage and answered with
 * tapDialog.
 */
package jaltetix.phone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.WebFragment;
import jaltetix.phone.targettype.fragments.BookDetailFragment;
import jaltetix.phone.targettype.fragments.BookReserveFragment;
import jaltetix.phone.targettype.fragments.FormFragment;
import jaltetix.phone.targettype.fragments.LoginFragment;
import jaltetix.phone.targettype.fragments.TargetTypeListFragment;

/** L3 book detail and its buttons, L4 reserving, and the lists they open (L2 filter and sort). */
public class BookDetailTest extends LibraryTestBase {

    /**
     * Row 0 is tapped whatever it holds, so the keyword must make the expected book the first hit.
     */
    MainTabActivity openDetail(String keyword) {
        MainTabActivity tabs = openLibraryCell("館藏查詢");
        type(tabs, R.id.search_edit, keyword);
        tabs.findViewById(R.id.search_btn).performClick();
        idleFor(1000);
        tapRow(tabs, 0);
        assertTrue(current(tabs) instanceof BookDetailFragment);
        return tabs;
    }

    @Test
    public void theDetailShowsTheBookAndItsHoldingsListFiltersByBranch() {
        MainTabActivity tabs = openDetail("高雄老街");
        String detail = screen(tabs);
        assertTrue(detail, detail.contains("書名:高雄老街散步") && detail.contains("索書號:733.9/131.6 4044"));
        assertTrue(detail, detail.contains("館藏") && detail.contains("2/2") && detail.contains("預約") && detail.contains("分享"));

        tabs.findViewById(R.id.rlt_detail_collections).performClick();
        idleFor(1000);
        assertTrue(current(tabs) instanceof TargetTypeListFragment);
        String holdings = screen(tabs);
        assertTrue(holdings, holdings.contains("C0004") && holdings.contains("C0005"));

        // the library filter keeps the copies of one branch
        tapMenu(tabs, "館藏地篩選");
        // The filter's Spinner is the first child of the add_layout container inside the latest
        // alert dialog's view.
        Spinner branches = (Spinner) ((android.view.ViewGroup) shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.add_layout)).getChildAt(0);
        assertEquals("全部館別", branches.getItemAtPosition(0));
        // Position 0 is the all-branches entry, so index 3 is the third branch in the list.
        branches.setSelection(3); // A03
        idleFor(100);
        // Confirming the dialog filters the list, leaving only the copies held at that branch.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        holdings = screen(tabs);
        assertTrue(holdings, holdings.contains("C0005") && !holdings.contains("C0004"));
    }

    @Test
    public void shareOpensTheBookPageAndTheMapButtonTheBranchMap() {
        MainTabActivity tabs = openDetail("海洋生態");
        tabs.findViewById(R.id.text_detail_share).performClick();
        idleFor(1000);
        assertTrue(current(tabs) instanceof WebFragment);
        // Share loads the book's own web page in the app's WebFragment.
        assertTrue(shadowOf((android.webkit.WebView) tabs.findViewById(R.id.web)).getLastLoadedUrl().endsWith("/book?id=B004"));

        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(1000);
        // Back on the detail, this menu item opens the map fragment, which is matched by its
        // simple class name.
        tapMenu(tabs, "LBS");
        assertEquals("LbsMapFragment", current(tabs).getClass().getSimpleName());
    }

    @Test
    public void theCollectionsFormAsksForLoginFirst() {
        MainTabActivity tabs = openDetail("咖啡");
        // With no user logged in, the first tap opens the login form. Logging in returns to the
        // detail, so the button is tapped again to reach the form.
        tabs.findViewById(R.id.text_detail_favorite).performClick();
        idleFor(1000);
        assertTrue(current(tabs) instanceof LoginFragment);
        login(tabs, "R003", "pass3");
        assertTrue(current(tabs) instanceof BookDetailFragment);
        tabs.findViewById(R.id.text_detail_favorite).performClick();
        idleFor(1000);
        assertTrue(current(tabs) instanceof FormFragment);
        assertTrue(screen(tabs), screen(tabs).contains("備註"));
        // the shelf category starts at the form's default; then the book goes on the shelf
        android.widget.Spinner category = (android.widget.Spinner) find(tabs.findViewById(R.id.add_layout), android.widget.Spinner.class).get(0);
        assertEquals("閱讀清單", category.getSelectedItem());
        tapMenu(tabs, "確定");
        assertTrue(dialogMessage(), dialogMessage().contains("已將《咖啡的科學》加入我的書房"));
    }

    @Test
    public void reservingPicksAPickupBranchAndVolumes() {
        MainTabActivity tabs = openDetail("港都的記憶");
        tabs.findViewById(R.id.text_detail_reserve).performClick();
        idleFor(1000);
        login(tabs, "R002", "pass2");
        tabs.findViewById(R.id.text_detail_reserve).performClick();
        idleFor(1000);
        assertTrue(screen(tabs), screen(tabs).contains("C0008"));
        tapMenu(tabs, "預約");
        assertTrue(current(tabs) instanceof BookReserveFragment);
        assertTrue(screen(tabs), screen(tabs).contains("港都的記憶") && screen(tabs).contains("吳美惠"));

        // no volume ticked yet
        tapMenu(tabs, "0預約");
        assertEquals("請選擇需要的卷期", dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        ListView volumes = tabs.findViewById(R.id.chooseVolumnListView);
        ((CheckBox) shownRow(volumes, 0).findViewById(R.id.checkBox)).performClick();
        // another pickup branch than the default: asked whether it becomes the default, yes
        ((Spinner) tabs.findViewById(R.id.reserv_book_choose_spinner)).setSelection(2);
        idleFor(100);
        tapMenu(tabs, "1預約");
        assertEquals("您選擇的取書館與預設取書館不相同，是否設定為預設取書館？", dialogMessage());
        // Answering yes sends the reservation, and the result dialog names the chosen pickup
        // branch.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        String msg = dialogMessage();
        assertTrue(msg, msg.contains("預約成功") && msg.contains("港都的記憶") && msg.contains("取書館 左營分館"));

        // back on the copies list, the form picks the new default; the same book again is refused
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(tabs) instanceof TargetTypeListFragment);
        tapMenu(tabs, "預約");
        assertEquals(2, ((Spinner) tabs.findViewById(R.id.reserv_book_choose_spinner)).getSelectedItemPosition());
        assertEquals("左營分館", ((android.widget.TextView) tabs.findViewById(R.id.reserv_book_getsite)).getText().toString());
        volumes = tabs.findViewById(R.id.chooseVolumnListView);
        ((CheckBox) shownRow(volumes, 0).findViewById(R.id.checkBox)).performClick();
        tapMenu(tabs, "1預約");
        // The second reservation of the same book ends with a refusal message instead of another
        // success.
        assertTrue(dialogMessage(), dialogMessage().contains("您已預約此書"));
    }
}
