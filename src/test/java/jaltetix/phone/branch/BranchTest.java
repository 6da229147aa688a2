/*
 * Tests the branch data held in the local KeepSiteInfo table and the screens built on it: the sync
 * at launch, the grouped and filterable branch list, a branch's detail page, and the map page,
 * whose WebView is driven with javascript: URLs. Helpers insert rows straight into the table with
 * store, give the device a fix through the location manager's shadow, and report the map page as
 * loaded, since the map calls checked here come after that report. Toolbar actions are reached by
 * item id: 300 opens the map from a book's detail, and 100 switches the branch list's grouping or
 * turns the map into a list.
 */
package jaltetix.phone.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.fragments.BookDetailFragment;

/**
 * B1 to B4: the branch list synced at start, the branch search (分館查詢 cell of the library tab),
 * a branch's detail and news, and the branch map from a branch or from a book's detail (its LBS
 * menu item), against the stub server's branches A01 總館, A02 新興分館, A03 左營分館,
 * A04 鳳山曹公分館. The device stands at 22.62, 120.30 (1.1 km from 總館, 1.3 km from 新興分館), or
 * at 鳳山曹公分館.
 */
public class BranchTest extends AppTestBase {

    @Test
    public void startSyncReplacesTheStoredBranchesWithTheServersList() {
        // A stale branch stored before launch checks that the sync replaces the table rather than
        // adding to it.
        store("Z99", "舊分館", "前鎮區", 3);
        launch();
        // Names come back in stroke order: 左營分館 5, 新興分館 13, 鳳山曹公分館 14, 總館 17.
        assertEquals(Arrays.asList("左營分館", "新興分館", "鳳山曹公分館", "總館"), storedNames());
        // Every column the sync writes for 總館 is read back, coordinates and stroke count as text.
        BranchInfo main = new KeepSiteInfoDao(app()).findByKeepSiteId("A01");
        assertEquals("高雄市前鎮區新光路61號|07-5360238|週二至週日 10:00-22:00|22.6105|120.3014|17",
                String.join("|", main.address, main.tel, main.period, main.latitude, main.longitude, main.strokeCount));
    }

    @Test
    public void aFailedSyncKeepsTheStoredBranches() {
        // The same stale branch, but with the server stopped: the table is not emptied when the
        // fetch fails.
        store("Z99", "舊分館", "前鎮區", 3);
        // the branch service can't be reached
        stopServer();
        launch();
        assertEquals(Arrays.asList("舊分館"), storedNames());
    }

    @Test
    public void branchListGroupsByStrokesOrDistrictAndTheFilterMatchesNameOrAddress() {
        // The row is stored after the tab opens but before the search page opens, so the list
        // built there includes it.
        MainTabActivity tabs = openTab("library");
        // a fifth branch, as a sync would have stored it: 13 strokes like 新興分館, in 前鎮區 like 總館
        store("A05", "草衙分館", "前鎮區", 13);
        tapCell(tabs, "分館查詢");
        // Only the first row of each group carries a heading prefix: 草衙分館 shares 13 strokes with
        // 新興分館, so it follows under the same heading with its bare name.
        assertEquals(Arrays.asList(" 5劃|左營分館", " 13劃|新興分館", "草衙分館", " 14劃|鳳山曹公分館", " 17劃|總館"),
                rows(branchList(tabs)));

        // Item 100's title names the grouping it switches to: 依行政區 while grouped by strokes, 依筆順
        // once grouped by district.
        Menu menu = toolbarMenu(tabs);
        assertEquals("依行政區", menu.findItem(100).getTitle().toString());
        select(tabs, 100);
        assertEquals("依筆順", menu.findItem(100).getTitle().toString());
        // By district, 前鎮區 holds two rows, 草衙分館 and then 總館, and only the first carries the
        // heading.
        assertEquals(Arrays.asList(" 前鎮區|草衙分館", "總館", " 左營區|左營分館", " 新興區|新興分館", " 鳳山區|鳳山曹公分館"),
                rows(branchList(tabs)));

        // The filter matches addresses as well as names: 總館 matches 前鎮區 through its address, 草衙分館
        // through its stored address too.
        filter(tabs, "前鎮區");
        assertEquals(Arrays.asList(" 前鎮區|草衙分館", "總館"), rows(branchList(tabs)));
        filter(tabs, "曹公");
        assertEquals(Arrays.asList(" 鳳山區|鳳山曹公分館"), rows(branchList(tabs)));
        // Switching the grouping keeps the current filter, so 曹公 still leaves one branch, now
        // under its stroke heading.
        select(tabs, 100);
        assertEquals(Arrays.asList(" 14劃|鳳山曹公分館"), rows(branchList(tabs)));
        filter(tabs, "台北");
        // A keyword matching nothing leaves an adapter with no rows.
        assertEquals(0, branchList(tabs).getAdapter().getCount());

        // a branch stored with no district lists first, under no heading
        store("A06", "大寮分館", null, 3);
        // Filtering on 分館 drops 總館, whose name lacks it, and the district grouping puts the
        // no-district branch first with no heading.
        filter(tabs, "分館");
        select(tabs, 100);
        assertEquals(Arrays.asList("大寮分館", " 前鎮區|草衙分館", " 左營區|左營分館", " 新興區|新興分館", " 鳳山區|鳳山曹公分館"),
                rows(branchList(tabs)));
    }

    @Test
    public void branchDetailShowsTheBranchDialsItsPhoneAndListsItsNews() {
        // Row 3 in stroke order is 總館, the branch whose detail is checked below.
        MainTabActivity tabs = openBranchSearch();
        assertTrue(current(tabs) instanceof BranchSearchFragment);
        tapRow(branchList(tabs), 3);
        assertTrue(current(tabs) instanceof LibraryDetailFragment);
        // The first six texts of the detail layout are the name, four labelled fields and the map
        // button, in this order.
        assertEquals(Arrays.asList("總館", "行政區：前鎮區", "地址：高雄市前鎮區新光路61號", "電話：07-5360238",
                "開放時間：週二至週日 10:00-22:00", "地圖"), textList((View) tabs.findViewById(R.id.lib_detail_name).getParent()).subList(0, 6));
        // a tap on the phone number hands it to the dialer
        tabs.findViewById(R.id.lib_detail_tel).performClick();
        // The phone tap starts a dial intent with a tel: URI and does not call directly.
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:07-5360238", dial.getDataString());

        ListView news = tabs.findViewById(R.id.lib_detail_news);
        // Each news row reads as title and date.
        assertEquals(Arrays.asList("總館耶誕說故事活動|2026/12/14", "寒假閱讀集點開跑|2026/12/08"), rows(news));
        // Tapping a news item opens its page in a browser with a view intent.
        tapRow(news, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().endsWith("/ct?id=P001"));
    }

    @Test
    public void bookMapShowsTheBranchesHoldingItTheNearestAndTheirDistances() {
        // Row 0 of the java search is book B001.
        MainTabActivity tabs = openBookDetail("java", 0);
        standAt(tabs, 22.62, 120.30);
        select(tabs, 300);
        assertTrue(current(tabs) instanceof LbsMapFragment);
        // Opened from a book, the second header button reads 最近的圖書館 rather than 所有圖書館.
        assertEquals(Arrays.asList("我的位置", "最近的圖書館"), textList((View) tabs.findViewById(R.id.lbs_my_location).getParent()));
        // markParking gets the holding branches as lat,lon pairs, each followed by an escaped
        // separator, then the first branch's coordinates to centre on.
        WebView map = pageLoaded(tabs);
        // B001 has copies on the shelves of 總館 and 新興分館
        assertEquals("javascript:markParking('22.6105,120.3014\\u003b22.6305,120.3050\\u003b','22.6105','120.3014');",
                shadowOf(map).getLastLoadedUrl());

        // The current-library button opens the info window of branch 0, 總館, in the page.
        tabs.findViewById(R.id.lbs_current_lib).performClick();
        idleFor(100);
        assertEquals("javascript:showInfoWindow('0','總館','1');", shadowOf(map).getLastLoadedUrl());
        // locateAt gets the device coordinates as Java prints them, so 120.30 goes out as 120.3.
        tabs.findViewById(R.id.lbs_my_location).performClick();
        assertEquals("javascript:locateAt('22.62','120.3');", shadowOf(map).getLastLoadedUrl());

        // Item 100 turns the map into a list of the holding branches with name, address and
        // distance.
        select(tabs, 100);
        assertEquals(Arrays.asList("總館|高雄市前鎮區新光路61號|距1.1公里", "新興分館|高雄市新興區中正三路2號|距1.3公里"),
                rows(tabs.findViewById(R.id.lbs_list)));
    }

    @Test
    public void branchMapCentersOnThatBranchAndAllLibrariesListsEveryBranch() {
        // The device stands at 鳳山曹公分館, and row 0 in stroke order is 左營分館.
        MainTabActivity tabs = openBranchSearch();
        // standing at 鳳山曹公分館
        standAt(tabs, 22.627, 120.357);
        tapRow(branchList(tabs), 0);
        // The detail's map button opens the map for that branch; a second of idling lets the page
        // load start.
        tabs.findViewById(R.id.lib_detail_map).performClick();
        idleFor(1000);
        assertEquals(Arrays.asList("我的位置", "所有圖書館"), textList((View) tabs.findViewById(R.id.lbs_my_location).getParent()));
        WebView map = pageLoaded(tabs);
        // Opened from a branch, the map shows that branch's info window instead of marking
        // holdings.
        assertEquals("javascript:showInfoWindow('0','左營分館','0');", shadowOf(map).getLastLoadedUrl());
        // my location asks for the location provider when it is off
        LocationManager lm = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
        // The provider the test fixed is turned off, so my-location only asks for GPS through a
        // toast.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        tabs.findViewById(R.id.lbs_my_location).performClick();
        assertEquals("請開啟GPS", ShadowToast.getTextOfLatestToast());

        // All-libraries reloads the page, so it is reported loaded again before the list is read.
        tabs.findViewById(R.id.lbs_all_lib).performClick();
        pageLoaded(tabs);
        select(tabs, 100);
        // Distances are measured from 鳳山曹公分館, so it comes first at 0 metres and the rest follow
        // nearest first.
        assertEquals(Arrays.asList("鳳山曹公分館|距0公尺", "新興分館|距5.3公里", "總館|距6.0公里", "左營分館|距8.8公里"),
                namesAndDistances(tabs.findViewById(R.id.lbs_list)));

        // the page's info window button (page script calls the bridge) opens a branch's detail, without a map button
        ((LbsMapFragment.JsBridge) shadowOf(map).getJavascriptInterface("tts")).showBranchLibDetial(3);
        // Index 3 picks 總館, the fourth branch in stroke order, not the fourth row of the distance
        // list, which is 左營分館.
        idleFor(1000);
        assertEquals("總館", ((TextView) tabs.findViewById(R.id.lib_detail_name)).getText().toString());
        // A detail opened from the map hides its own map button.
        assertFalse(tabs.findViewById(R.id.lib_detail_map).isShown());
    }

    @Test
    public void aBookWithNoCopyOnTheShelfSaysSoAndGoesBackToTheBook() {
        // B002's only copy is on loan
        MainTabActivity tabs = openBookDetail("java", 1);
        // B002 has no copy on the shelf, so item 300 raises an alert instead of opening the map.
        select(tabs, 300);
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本書現無任何分館有在館書籍可供借閱", shadowOf(none).getMessage().toString());
        // Confirming the alert pops back to the book's detail rather than staying on an empty map.
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(1000);
        assertTrue(current(tabs) instanceof BookDetailFragment);
    }

    // ------------------------------------------------------------------ helpers

    private void store(String id, String name, String district, int strokes) {
        // The row goes straight into the table, with no sync; each stored branch shares one
        // position, and its address is built from the district, so a null district gives an
        // address with null in it.
        ContentValues row = new ContentValues();
        row.put("keepsiteId", id);
        row.put("name", name);
        row.put("district", district);
        row.put("strokeCount", strokes);
        row.put("address", "高雄市" + district + "一路1號");
        row.put("latitude", "22.60");
        row.put("longitude", "120.32");
        new KeepSiteInfoDao(app()).database.insert("KeepSiteInfo", null, row);
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        // searchByStroke with an empty keyword returns every stored branch, in stroke order as the
        // tests expect.
        for (BranchInfo b : new KeepSiteInfoDao(app()).searchByStroke("")) names.add(b.name);
        return names;
    }

    private MainTabActivity openBranchSearch() {
        MainTabActivity tabs = openTab("library");
        tapCell(tabs, "分館查詢");
        return tabs;
    }

    /** The library tab's 館藏查詢 cell, a keyword search, then the result row's detail. */
    private MainTabActivity openBookDetail(String keyword, int row) {
        // Search for the keyword through the 館藏查詢 cell, then open the given result row.
        MainTabActivity tabs = openTab("library");
        tapCell(tabs, "館藏查詢");
        type(tabs, R.id.search_edit, keyword);
        tabs.findViewById(R.id.search_btn).performClick();
        idleFor(1000);
        tapRow(tabs, row);
        assertTrue(current(tabs) instanceof BookDetailFragment);
        return tabs;
    }

    private static void filter(MainTabActivity tabs, String keyword) {
        // Typing alone is not relied on; the search icon tap applies the keyword.
        type(tabs, R.id.lbs_search_edit, keyword);
        tabs.findViewById(R.id.lbs_search_icon).performClick();
        idleFor(100);
    }

    /** The device's network location provider on, with a fix at the given place. */
    private static void standAt(MainTabActivity tabs, double lat, double lon) {
        LocationManager lm = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is switched on before the fix is given, so the app sees both an
        // enabled provider and a position.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    /** The map page has been given traffic.html; the WebView reports it loaded, as a device's does. */
    private static WebView pageLoaded(MainTabActivity tabs) {
        WebView map = tabs.findViewById(R.id.lbs_webview);
        // The WebView under Robolectric does not run the page, so the test checks the page data
        // holds markParking and then calls onPageFinished itself.
        assertTrue(shadowOf(map).getLastLoadDataWithBaseURL().data.contains("function markParking"));
        shadowOf(map).getWebViewClient().onPageFinished(map, "file://");
        idleFor(100);
        // By the time the page reports finished, the latest dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return map;
    }

    private static Menu toolbarMenu(MainTabActivity tabs) {
        return ((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the toolbar's item with the given id (the item must be on the toolbar). */
    private static void select(MainTabActivity tabs, int id) {
        Menu menu = toolbarMenu(tabs);
        // The item is checked first because performIdentifierAction just returns false for an id
        // the menu lacks, and the test would go on silently.
        assertTrue("no menu item " + id, menu.findItem(id) != null);
        menu.performIdentifierAction(id, 0);
        idleFor(1000);
    }

    private static ListView branchList(MainTabActivity tabs) {
        return tabs.findViewById(R.id.lbs_branch_list);
    }

    private static List<String> namesAndDistances(ListView list) {
        List<String> rows = new ArrayList<>();
        // The pattern removes the address field, so 總館|高雄市前鎮區新光路61號|距1.1公里 becomes 總館|距1.1公里.
        for (String row : rows(list)) rows.add(row.replaceAll("\\|高雄市[^|]*", ""));
        return rows;
    }

}
