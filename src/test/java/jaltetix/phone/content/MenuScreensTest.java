/*
 * Checks menus built from menu.xml: a menu list with an account row, segment tabs, a paged icon
 * grid and a group of cells. Tests open a tab through AppTestBase, switch a TabHost or ViewPager
 * where needed, and tap rows or cells. They then check the current fragment, the rows shown,
 * dialogs, toasts, the started intent or UserSession. One test rewrites the menu.xml copy on
 * external storage before opening the tab from the home grid.
 */
package jaltetix.phone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TabHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeHtmlFragment;
import jaltetix.phone.targettype.fragments.LoginFragment;
import jaltetix.phone.targettype.fragments.LoginFragment2;

/** C1 menu list, C5 paged icon grid, C6 segment tabs, C7 group: menu.xml's own menus. */
public class MenuScreensTest extends AppTestBase {

    @Test
    public void menuListOpensRowTargetsAndItsAccountRowLogsInThenOut() {
        MainTabActivity tabs = openTab("info");
        ((TabHost) tabs.findViewById(R.id.TabHost01)).setCurrentTabByTag("info_account");
        // The wait lets the account segment build its list before row 0 is tapped.
        idleFor(500);
        tapRow(list(tabs), 0);
        // Row 0 of the account segment opens a nested menu list.
        assertTrue(current(tabs) instanceof MenuListFragment);
        AbsListView menu = list(tabs);
        // The first row shows the login state, here not logged in.
        assertEquals(Arrays.asList("使用者帳號|登入", "線上辦證", "借閱證", "行動借閱證", "自助借書", "電子書借閱紀錄"), rows(menu));

        tapRow(menu, 1);
        // Row 1 opens a different login screen class from the one the account row opens.
        assertTrue(current(tabs) instanceof LoginFragment2);
        // Goes back through the fragment manager directly, so the menu list is current again
        // before row 0 is tapped.
        tabs.getSupportFragmentManager().popBackStackImmediate();

        tapRow(list(tabs), 0);
        LoginFragment login = (LoginFragment) current(tabs);
        login.getView().findViewById(R.id.btn_login).performClick();
        // An empty form is answered with this toast.
        assertEquals("帳號或密碼未填", ShadowToast.getTextOfLatestToast());
        ((EditText) login.getView().findViewById(R.id.edit_account)).setText("R001");
        ((EditText) login.getView().findViewById(R.id.edit_pwd)).setText("pass1");
        login.getView().findViewById(R.id.btn_login).performClick();
        idleFor(1000);
        assertEquals("R001", UserSession.getInstance().account);
        // A dialog confirms the login, and its positive button returns to the menu list.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(tabs) instanceof MenuListFragment);
        // The account row now shows the user's name and the logout action.
        assertEquals("小明|登出", rows(list(tabs)).get(0));

        // Tapping the account row while logged in logs out, which sets account back to null.
        tapRow(list(tabs), 0);
        idleFor(1000);
        assertNull(UserSession.getInstance().account);
    }

    @Test
    public void segmentTabsListTheRowsOfTheirNodes() {
        MainTabActivity tabs = openTab("info");
        TabHost segments = tabs.findViewById(R.id.TabHost01);
        // The tab widget's labels are the two segment names, in order.
        assertEquals(Arrays.asList("關於本館", "我的帳號"), textList(segments.getTabWidget()));
        assertEquals(Arrays.asList("關於本館"), rows(list(tabs)));
        // Keeps the first segment's fragment by its tag so that its state can be checked after the
        // switch.
        Fragment about = tabs.getSupportFragmentManager().findFragmentByTag("info_about");
        segments.setCurrentTabByTag("info_account");
        idleFor(500);
        assertEquals(Arrays.asList("我的帳號"), rows(list(tabs)));
        // the tab left is let go: each switch makes its tab's list anew
        assertNull(about.getFragmentManager());
        segments.setCurrentTabByTag("info_about");
        idleFor(500);
        tapRow(list(tabs), 0);
        // The about row opens an HTML page fragment.
        assertTrue(current(tabs) instanceof TargetTypeHtmlFragment);
    }

    @Test
    public void pagedGridShowsEachPageAndItsTelCellDialsOnlyWhenConfirmed() {
        MainTabActivity tabs = openTab("library");
        ViewPager pager = tabs.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        View tel = cell(tabs, "服務專線");
        tel.performClick();
        // The tel cell asks before dialing and shows the number as it is written.
        assertTrue(dialogText().contains("確定要撥打電話到07-5360238嗎？"));
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        // Cancel starts nothing, so the queue of started activities is empty.
        assertNull(shadowOf(tabs).getNextStartedActivity());

        tel.performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The dialed URI has the dash removed, so 07-5360238 becomes tel:075360238.
        assertEquals("tel:075360238", dial.getDataString());

        pager.setCurrentItem(1);
        idleFor(500);
        cell(tabs, "語言設定").performClick();
        idleFor(1000);
        // The fragment is compared by class name.
        assertEquals("jaltetix.phone.utils.LanguageSetupFragment", current(tabs).getClass().getName());
    }

    @Test
    public void pagedGridOfAConfigWithoutPagesShowsNoPage() throws Exception {
        IndexPage home = start(IndexPage.class, launch());
        File copy = new File(Environment.getExternalStorageDirectory(), "gip/menu.xml");
        // The copy is read after the home page has started, so it must exist by then.
        String config = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
        // The lazy (?s) pattern also matches across line breaks and removes each <Page
        // ...>...</Page> element on its own, leaving the rest of the file.
        Files.write(copy.toPath(), config.replaceAll("(?s)<Page .*?</Page>", "").getBytes(StandardCharsets.UTF_8));
        ((GridView) home.findViewById(R.id.inde_grid_view)).performItemClick(null, 0, 0);
        // Grid cell 0 asks for the tab activity, and the test starts that intent by hand from the
        // home page's queue.
        MainTabActivity tabs = start(MainTabActivity.class, shadowOf(home).getNextStartedActivity());
        // With every Page element gone, the pager's adapter has zero pages.
        assertEquals(0, ((ViewPager) tabs.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void groupShowsTheCellsOfItsNodeAndOpensTheTapped() {
        MainTabActivity tabs = openTab("services");
        assertEquals(Arrays.asList("謄本查詢", "依驗證號查詢", "未申請查詢", "台灣謄本查詢", "推播訊息"),
                textList(tabs.findViewById(R.id.realtabcontent)));
        cell(tabs, "台灣謄本查詢").performClick();
        idleFor(1000);
        assertEquals("jaltetix.phone.targettype.bus.SearchTwFragment", current(tabs).getClass().getName());
        // The search screen shows some text, which shows its view was built.
        assertFalse(textList(current(tabs).getView()).isEmpty());

        // Back shows the group's cells again
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(1000);
        // isShown is true only when the cell and all its parents are visible.
        assertTrue(cell(tabs, "推播訊息").isShown());
    }
}
