/*
 * Opens each city module from the menu grid of the library or services tab and checks what its
 * screen lists, with device location, server, background tasks and dialogs driven through
 * Robolectric shadows. A step before each test clears AppConfig.location so that no position
 * carries over; deviceAt then gives a GPS fix where a test needs one. Modules that need a reader
 * ask for one in a dialog, answered by logIn, and showAgain rebuilds a screen to check that it
 * reloads. The bus store is also tested on its own through StopRepository and BusDatabaseHelper,
 * without a screen.
 */
package jaltetix.phone.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeFragment;
import jaltetix.phone.targettype.TargetTypeMapFragment;
import jaltetix.phone.targettype.WebFragment;
import jaltetix.phone.targettype.bus.BusDatabaseHelper;
import jaltetix.phone.targettype.bus.RouteDetailFragment;
import jaltetix.phone.targettype.bus.StopRepository;

/** The city modules (menu.xml's page_city cells and the services group), opened as a user does. */
public class CityModulesTest extends AppTestBase {

    @Before
    public void nowhere() {
        // location is a static field, so without this reset a fix from an earlier test in the same
        // run would still be set.
        AppConfig.location = null;
    }

    // ---- navigation ----

    /** Taps the grid cell whose menu.xml element has attr = value. */
    MainTabActivity openCell(String tab, String attr, String value) {
        MainTabActivity tabs = openTab(tab);
        // cell finds the grid cell by a menu.xml attribute and its value; the second of idling
        // lets the module's first loads finish.
        cell(tabs, attr, value).performClick();
        idleFor(1000);
        return tabs;
    }

    void deviceAt(double lat, double lon) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // This helper uses the GPS provider and the application's location manager, so it works
        // before any tab is opened.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    /** Fills in and confirms the login dialog the screen asked for. */
    static void logIn(String account, String pw) {
        // The latest alert dialog must be the login dialog the module raised; its positive button
        // sends the account and password.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("login dialog", dialog);
        ((EditText) dialog.findViewById(R.id.account)).setText(account);
        ((EditText) dialog.findViewById(R.id.pw)).setText(pw);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(1000);
    }

    // ---- M1, M2 ----

    @Test
    public void busRoutesListTheRoutesAndARouteShowsItsStopsBothWays() {
        MainTabActivity tabs = openCell("library", "targetModule", "KaohsiungBus");
        ListView routes = current(tabs).getView().findViewById(R.id.kaohsiungbus_routes_list);
        // Route rows read as route name and the two ends.
        assertEquals(Arrays.asList("紅1|小港-高雄車站", "0北|金獅湖-高雄車站", "6|前鎮-左營"), rows(routes));

        // A tapped route opens its stops in RouteDetailFragment, one direction at a time.
        tapRow(routes, 0);
        assertTrue(current(tabs) instanceof RouteDetailFragment);
        View detail = current(tabs).getView();
        ListView stops = detail.findViewById(R.id.kaohsiungbus_listitem);
        assertEquals(Arrays.asList("小港站", "草衙站", "三多商圈站", "高雄車站"), stopNames(stops));
        ToggleButton direction = detail.findViewById(R.id.togglebutton);
        // The toggle switches to the return trip, which has its own three-stop list without 草衙站,
        // not just the outbound list reversed.
        direction.performClick();
        assertEquals(Arrays.asList("高雄車站", "三多商圈站", "小港站"), stopNames(stops));
    }

    static List<String> stopNames(ListView list) {
        List<String> out = new ArrayList<>();
        // split takes a regular expression, so the pipe is escaped; the stop name is the first
        // field.
        for (String row : rows(list)) out.add(row.split("\\|")[0]);
        return out;
    }

    @Test
    public void nearestStopsAreSortedFilteredAndOpenTheirRoute() throws Exception {
        // At this fix three stops are near enough to list, the nearest being 新興分館 on route 0北 at
        // 0.08.
        deviceAt(22.6300, 120.3050);
        MainTabActivity tabs = openCell("library", "targetModule", "KaohsiungBusNearestStop");
        View page = current(tabs).getView();
        ListView stops = page.findViewById(R.id.listView_KaohsiungBusStop);
        List<String> shown = rows(stops);
        assertEquals(3, shown.size());
        assertEquals("新興分館|0北|0.08", shown.get(0));
        assertTrue(shown.get(1).startsWith("高雄車站|") && shown.get(2).startsWith("高雄車站|"));

        ((EditText) page.findViewById(R.id.inputSearch)).setText("新興");
        // The search text does not filter at once, so the test polls until only the 新興 stop is
        // left.
        waitUntil(() -> stops.getAdapter().getCount() == 1);
        tapRow(stops, 0);
        // the stop's route 0北 is route ID 2 at the arrival-time API
        assertTrue(current(tabs) instanceof RouteDetailFragment);
        ListView times = current(tabs).getView().findViewById(R.id.kaohsiungbus_listitem);
        // The times list for route 0北 shows its stops in route order, the tapped stop among them.
        assertEquals(Arrays.asList("金獅湖站", "新興分館", "高雄車站"), stopNames(times));
    }

    @Test
    public void nearestStopsWithoutAFixAskForGpsAndFarAwayFindNone() {
        // No deviceAt and a cleared location: the screen asks for GPS and builds no adapter.
        MainTabActivity tabs = openCell("library", "targetModule", "KaohsiungBusNearestStop");
        assertEquals("請開啟GPS定位功能", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) current(tabs).getView().findViewById(R.id.listView_KaohsiungBusStop)).getAdapter());
        // a fix comes while the screen is open: shown again, the screen lists the stops near it
        deviceAt(22.6300, 120.3050);
        // The fix arrives while the screen is open; showAgain rebuilds the screen, which then
        // lists the three nearby stops.
        idleFor(100);
        showAgain(tabs);
        assertEquals(3, ((ListView) current(tabs).getView().findViewById(R.id.listView_KaohsiungBusStop))
                .getAdapter().getCount());

        // A fix far from every stop gives an adapter with no rows rather than no adapter.
        deviceAt(25.0330, 121.5654);
        tabs = openCell("library", "targetModule", "KaohsiungBusNearestStop");
        assertEquals(0, ((ListView) current(tabs).getView().findViewById(R.id.listView_KaohsiungBusStop))
                .getAdapter().getCount());
    }

    @Test
    public void leavingWhileTheStopsOrTimesLoadClosesTheProgressDialog() {
        deviceAt(22.6300, 120.3050);
        MainTabActivity tabs = openCell("library", "targetModule", "KaohsiungBus");
        ListView routes = current(tabs).getView().findViewById(R.id.kaohsiungbus_routes_list);
        // The executor swallows each task, so the loads never finish and their progress dialog
        // stays up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });  // the loads started now don't get to run
        tapRow(routes, 0);
        assertTrue(topDialog() instanceof ProgressDialog);
        // Leaving the screen while the load is pending must dismiss the progress dialog.
        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(100);
        assertNull(topDialog());

        tabs = openTab("library");
        // The override is set again before the nearest-stops cell, whose load must likewise stay
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        tapCell(tabs, "附近站牌");
        assertTrue(topDialog() instanceof ProgressDialog);
        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(100);
        assertNull(topDialog());
    }

    /**
     * Builds a stop record in the form the store saves, every other field set to 1; coordinates
     * are stored as text, so 120.30 becomes 120.3.
     */
    static Map<String, Object> stop(String id, String route, String name, double lat, double lon) {
        Map<String, Object> m = new HashMap<>();
        for (String k : new String[] {"seqNo", "pgp", "terminal", "districtId", "GoBack", "EXTVoiceNO"}) m.put(k, "1");
        m.put("Id", id);
        m.put("routeId", route);
        m.put("nameZh", name);
        m.put("latitude", Double.toString(lat));
        m.put("longitude", Double.toString(lon));
        return m;
    }

    @Test
    public void busStoreGivesBackWhatWasSavedBoxedByDistanceAndRelatesStopsToRoutes() {
        StopRepository store = new StopRepository(app());
        Map<String, Object> route = new HashMap<>();
        String[] keys = {"ID", "ProviderId", "nameZh", "gxcode", "ddesc", "departureZh", "destinationZh"};
        // Each route field gets its own value, so the round trip below shows every key and value
        // survived.
        for (String k : keys) route.put(k, k + "-v");
        route.put("ID", "9");
        route.put("nameZh", "紅9");
        store.saveStops(Arrays.asList(route));
        assertEquals(Arrays.asList(route), store.loadStops());

        // Around 22.63, 120.30 with a 0.01 box, A at +0.009 latitude is inside, B at +0.011
        // latitude and C at +0.011 longitude are outside.
        store.saveNearestStops(Arrays.asList(stop("A", "紅9", "甲站", 22.639, 120.30),
                stop("B", "紅9", "乙站", 22.641, 120.30), stop("C", "紅9", "丙站", 22.63, 120.311)));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.63);
        here.setLongitude(120.30);
        List<Map<String, Object>> near = store.loadNearestStops(here, "0.01", "0.01");
        assertEquals(1, near.size());
        // The loaded stop equals the built one field for field, coordinates still as text.
        assertEquals(stop("A", "紅9", "甲站", 22.639, 120.30), near.get(0));

        BusDatabaseHelper db = new BusDatabaseHelper(app());
        // The relation lookup is checked after running onUpgrade from version 1 to 2 on the
        // writable database.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        // The lookup maps a route name to its ID and gives an empty string for anything else, here
        // the ID itself.
        assertEquals("9", store.findRelatedId("紅9"));
        assertEquals("", store.findRelatedId("9"));
    }

    // ---- M3 ----

    @Test
    public void foodsAreSortedByDistanceAndOpenTheirMap() {
        // Rows sort by distance from this fix, nearest first.
        deviceAt(22.6250, 120.2860);
        MainTabActivity tabs = openCell("library", "targetModule", "KaohsiungFoods");
        ListView list = current(tabs).getView().findViewById(R.id.listView);
        List<String> shown = rows(list);
        List<String> names = new ArrayList<>();
        for (String r : shown) names.add(r.split("\\|")[0]);
        // the walk has no map place, so it comes last
        assertEquals(Arrays.asList("高雄婆婆冰", "鴨肉珍", "港園牛肉麵", "前金肉燥飯", "老江紅茶牛奶", "鹽埕老店巡禮"), names);
        // Each distance ends in the kilometre unit.
        assertTrue(shown.get(0), shown.get(0).endsWith(" 公里"));

        // Row 1 is 鴨肉珍, which opens the map page for its place.
        tapRow(list, 1);
        Fragment map = current(tabs);
        assertTrue(map instanceof TargetTypeMapFragment);
        // the map page puts the tapped shop's point on the map once the page has loaded
        WebView web = map.getView().findViewById(R.id.webViewMap);
        // The test reports the map page finished itself; only then is the shop's point set,
        // longitude first, then latitude.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:setLocation(120.284, 22.6245)", shadowOf(web).getLastLoadedUrl());
        // back to the list, the map no longer asks for the device's position
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // While shown, the map fragment listens for location updates; popping it must remove it as
        // a listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(map));
        tabs.getSupportFragmentManager().popBackStackImmediate();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(map));

        // a row that is no map opens its own page
        idleFor(1000);
        // Row 5 is the walk, which has no map place and opens a web page with its own HTML
        // content.
        tapRow((ListView) current(tabs).getView().findViewById(R.id.listView), 5);
        assertTrue(current(tabs) instanceof TargetTypeFragment);
        assertTrue(shadowOf((WebView) current(tabs).getView().findViewById(R.id.web)).getLastLoadDataWithBaseURL().data
                .contains("鹽埕區的老字號小吃"));
    }

    @Test
    public void foodsLoadAgainAfterADroppedConnection() throws Exception {
        deviceAt(22.6250, 120.2860);
        MainTabActivity tabs = openTab("library");
        // With the server down the module shows the sdcard_no_space toast instead of a list.
        stopServer();
        tapCell(tabs, "美食地圖");
        assertEquals(app().getString(R.string.sdcard_no_space), ShadowToast.getTextOfLatestToast());
        // After the server returns, showAgain rebuilds the screen and the six rows load.
        startServer();
        showAgain(tabs);
        assertEquals(6, ((ListView) current(tabs).getView().findViewById(R.id.listView)).getAdapter().getCount());
    }

    // ---- M4 ----

    @Test
    public void studentClassesAskForLoginThenListTheReadersClasses() {
        // The module asks for a login first; the list appears only after it succeeds.
        MainTabActivity tabs = openCell("library", "targetModule", "StudentClass");
        logIn("R001", "pass1");
        ListView list = current(tabs).getView().findViewById(R.id.absence_class_listview);
        // Class rows read as term, course and time.
        assertEquals(Arrays.asList("1151|資料結構|週一 3-4節", "1151|計算機概論|週三 1-2節", "1151|海洋生態|週五 5-6節"),
                rows(list));
    }

    @Test
    public void studentClassesFailedLoginShowsNothingAndNoClassesSaysSo() {
        MainTabActivity tabs = openCell("library", "targetModule", "StudentClass");
        // A wrong password leaves the list without an adapter.
        logIn("R001", "wrong");
        assertNull(((ListView) current(tabs).getView().findViewById(R.id.absence_class_listview)).getAdapter());

        tabs = openCell("library", "targetModule", "StudentClass");
        // R002 logs in but has no classes, so the list is empty and a no-data toast is shown.
        logIn("R002", "pass2");
        ListView list = current(tabs).getView().findViewById(R.id.absence_class_listview);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("此頁暫時無資料", ShadowToast.getTextOfLatestToast());
    }

    // ---- M5, M8 ----

    /** The app's start asked GCM for a registration: the system runs the service GCM's answer started. */
    @Test
    public void absenceMessagesAskForLoginThenListTheReadersMessages() throws Exception {
        MainTabActivity tabs = openCell("library", "targetModule", "AbsenceClass");
        // The registration service runs before the login so the reader's messages can be fetched.
        gcmServiceRuns();
        logIn("R001", "pass1");
        ListView list = current(tabs).getView().findViewById(R.id.absence_class_listview);
        // The message list loads after the login, so the test waits for its adapter.
        waitUntil(() -> list.getAdapter() != null);
        String all = String.join("\n", rows(list));
        assertTrue(all, all.contains("|您借閱的《Java Concurrency in Practice》將於12月29日到期"));
        // Only this reader's messages appear; the 海洋生態導覽 text must not be among them.
        assertTrue(all, !all.contains("海洋生態導覽"));
    }

    @Test
    public void receivedPushMessagesAreListedOnceTheDeviceIsRegistered() {
        MainTabActivity tabs = openCell("services", "targetFunction", "receivedMessages");
        ListView list = current(tabs).getView().findViewById(R.id.absence_class_listview);
        // Before any registration, the list holds one row with id 0 that reports the failure to
        // receive pushes.
        assertEquals(1, list.getAdapter().getCount());
        String failed = rows(list).get(0);
        assertTrue(failed, failed.startsWith("0|") && failed.endsWith("|推播訊息接收失敗，請檢查相關推播服務"));

        // Once registered, the received list shows push messages only, no failure row and no loan
        // message.
        gcmServiceRuns();
        tabs = openCell("services", "targetFunction", "receivedMessages");
        list = current(tabs).getView().findViewById(R.id.absence_class_listview);
        String all = String.join("\n", rows(list));
        assertTrue(all, all.contains("2026-12-14 09:00:00|總館耶誕說故事活動12月24日登場"));
        assertTrue(all, !all.contains("推播訊息接收失敗") && !all.contains("Java Concurrency"));
        // shown again, the messages are there once
        int count = list.getAdapter().getCount();
        // Showing the screen again must not add the same messages twice.
        showAgain(tabs);
        assertEquals(count, ((ListView) current(tabs).getView().findViewById(R.id.absence_class_listview)).getAdapter().getCount());
    }

    // ---- M6 ----

    @Test
    public void languageChoiceChangesTheAppLanguageAndIsKept() {
        MainTabActivity tabs = openCell("library", "targetModule", "LanguageSetup");
        ListView list = (ListView) current(tabs).getView();
        assertEquals(Arrays.asList("繁體中文", "簡體中文"), rows(list));
        // Traditional Chinese is checked by default; tapping row 1 sets the language code to gb.
        assertEquals(0, list.getCheckedItemPosition());
        tapRow(list, 1);
        assertEquals("gb", AppConfig.currentLanguage);

        // translate follows the current language, giving the simplified form for OK.
        assertEquals("确定", AppConfig.translate("OK"));

        // Clearing the language in memory and opening the module again shows gb is read back from
        // where the choice was kept.
        AppConfig.currentLanguage = null;
        tabs = openCell("library", "targetModule", "LanguageSetup");
        assertEquals("gb", AppConfig.currentLanguage);
        list = (ListView) current(tabs).getView();
        // The labels themselves now appear in simplified characters, with row 1 checked.
        assertEquals(Arrays.asList("繁体中文", "简体中文"), rows(list));
        assertEquals(1, list.getCheckedItemPosition());
    }

    // ---- M7 ----

    @Test
    public void copyQuerySamplesOpenTheirWebPage() throws Exception {
        // Each entry gives the module, which sample button it shows and the path its page must end
        // with.
        String[][] pages = {
                {"AllCodeChinaCopyQuery", "sample", "/copyquery/sample"},
                {"AllCodeChinaCopyQueryWithCert", "sample", "/copyquery/sample1"},
                {"AllCodeChinaCopyQueryWithoutApply", "sample", "/copyquery/sample2_1"},
                {"AllCodeTWCopyQuery", "sample3", "/copyquery/sample3_3"}};
        for (String[] p : pages) {
            MainTabActivity tabs = openCell("services", "targetModule", p[0]);
            // Only the AllCodeTWCopyQuery module uses the sample3 button; the other three use
            // sample.
            int button = p[1].equals("sample") ? R.id.sample : R.id.sample3;
            current(tabs).getView().findViewById(button).performClick();
            idleFor(1000);
            Fragment web = current(tabs);
            assertTrue(p[0], web instanceof WebFragment);
            String url = shadowOf((WebView) web.getView().findViewById(R.id.web)).getLastLoadedUrl();
            assertTrue(p[0] + " " + url, url.endsWith(p[2]));
            // The page is fetched from the URL the WebView got, to check the server serves an HTML
            // sample page there.
            String page = new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
            assertTrue(page, page.startsWith("<html>") && page.contains("範例"));
        }
    }
}
