/*
 * Drives the article list screens from the links tab of LinksTabTestBase and checks what the user
 * sees after each tap, search or drag. Each test opens a row, lets the app's queued work run with
 * idleFor, and then reads the row texts. The private tap, search and titles helpers act on
 * whichever fragment is current, so each one must follow the previous navigation only after it has
 * settled. The tests cover categories with the map row, a reload after a network failure, a
 * category list that names no template, keyword search, paging by dragging, and one list per
 * template.
 */
package jaltetix.phone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeListFragment;
import jaltetix.phone.targettype.TargetTypeMapFragment;

/** C11: the article list (lp) with categories, search and paging; C15: its map row. */
public class ArticleListTest extends LinksTabTestBase {

    private static void tap(MainTabActivity tabs, int row) {
        // The index is a position in the current fragment's list, so it refers to whatever list
        // the last navigation left on screen.
        tapRow(list(tabs), row);
    }

    private static void search(MainTabActivity tabs, String keyword) {
        View root = current(tabs).getView();
        EditText field = root.findViewById(R.id.searchEditText);
        // Fails early if the search box was never laid out, because a zero width means the field
        // is not on screen where a user could type.
        assertTrue("the search field has no width", field.getWidth() > 0);
        field.setText(keyword);
        // The text is set before the icon is clicked so that the search sees the keyword.
        root.findViewById(R.id.searchIconBtn).performClick();
        // Lets a second of queued work run so that the results are in the list before callers read
        // it.
        idleFor(1000);
    }

    @Test
    public void categoriesOpenTheirArticlesAndTheMapRow() {
        MainTabActivity tabs = openRow(ROW_LP);
        assertEquals("公告\n活動\n", texts(list(tabs)));
        tap(tabs, 0);
        String rows = texts(list(tabs));
        // The first category narrows the list to its articles, and the map row sits among them, so
        // the check uses startsWith for the first article and contains for the map row.
        assertTrue(rows, rows.startsWith("新興分館閱覽室整修公告\n") && rows.contains("總館位置"));
        // An article of the other category must be absent, which shows that the list is filtered
        // rather than listing everything.
        assertFalse(rows, rows.contains("總館耶誕說故事活動"));

        // C15: the map row opens the map page at its place
        tap(tabs, 1);
        // Row 1 of the filtered list is the map row, so the cast fails the test if any other
        // fragment is current.
        TargetTypeMapFragment map = (TargetTypeMapFragment) current(tabs);
        WebView web = map.getView().findViewById(R.id.webViewMap);
        assertEquals("file:///android_asset/map.html", shadowOf(web).getLastLoadedUrl());
        // The shadow WebView loads nothing and fires no page events, so the test calls
        // onPageFinished by hand. Only after that does the fragment load the javascript URL that
        // passes the row's coordinates to setLocation.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/map.html");
        assertEquals("javascript:setLocation(120.3014, 22.6105)", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void listThatFoundNoNetworkLoadsWhenShownAgain() throws Exception {
        MainTabActivity tabs = openLinksTab();
        // The server is stopped after the tab opens but before the row is tapped, so only the
        // list's first load fails.
        stopServer();
        tapRow(list(tabs), ROW_LP);
        assertEquals(app().getString(R.string.without_network), ShadowToast.getTextOfLatestToast());
        // After the failed load the progress bar must be hidden, not left spinning.
        assertEquals(View.GONE, current(tabs).getView().findViewById(R.id.progress_bar).getVisibility());

        // the network is back; switched away and back, the list loads
        startServer();
        showAgain(tabs);
        assertEquals("公告\n活動\n", texts(list(tabs)));
    }

    @Test
    public void categoriesShowWhenTheListNamesNoTemplate() {
        MainTabActivity tabs = openLinksTab();
        // Builds the row's arguments by hand, as a menu row carries them, but with no template
        // key, so the fragment has to show the category level.
        android.os.Bundle row = new android.os.Bundle();
        row.putString(AppConfig.targetTypeKey, "lp");
        row.putString(AppConfig.targetIdKey, "L9");
        // The category flag is passed as the string "true", not as a boolean extra.
        row.putString(AppConfig.lpCategoryKey, "true");
        row.putString(AppConfig.updateModeKey, "updatable");
        // Opens the target straight from these arguments, without going through the links list.
        AppConfig.openTargetFragment(tabs, row);
        idleFor(1000);
        assertEquals("文學\n科普\n", texts(list(tabs)));
    }

    @Test
    public void searchFindsArticlesOrSaysThereAreNone() {
        MainTabActivity tabs = openRow(ROW_LP);
        // Opens the second category, so the search runs inside it.
        tap(tabs, 1);
        search(tabs, "說故事");
        assertEquals("總館耶誕說故事活動\n秋季說故事\n", titles(tabs));
        search(tabs, "沒有這個字");
        // A keyword with no match is checked only through the toast it raises.
        assertEquals("本頁目前無資料", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingPastTheLastRowLoadsTheNextPage() {
        MainTabActivity tabs = openRow(ROW_CP);
        // This list is reached through a mobilegip link inside the content page rather than from
        // the links tab, which also checks that the link opens a list fragment.
        tapLink(current(tabs).getView(), "mobilegip://lp?nodeId=L1");
        assertTrue(current(tabs) instanceof TargetTypeListFragment);
        ListView list = list(tabs);
        // The first page holds 20 rows.
        assertEquals(20, list.getAdapter().getCount());
        // Selecting row 19, the last row of the first page, brings the end of the list on screen
        // so that the drag goes past the last row.
        list.setSelection(19);
        idleFor(100);
        long t = SystemClock.uptimeMillis();
        // A down at y 400 followed 100 ms later by an up at y 100 is an upward drag of 300 pixels,
        // the gesture that asks for the next page.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        idleFor(1000);
        // Only the rows on screen are compared, and these two lectures can only be there once the
        // next page has loaded.
        assertEquals("館藏導覽第8講\n館藏導覽第9講\n", titles(tabs));
    }

    @Test
    public void listsOfEveryTemplateShowTheirRows() {
        MainTabActivity tabs = openRow(ROW_TEMPLATES);
        assertEquals("新書推薦\n影音推薦\n館藏特展\n", titles(tabs));
        // Five rows are tapped even though titles above gives three, because titles reads only the
        // rows on screen while the loop taps later rows by position.
        String[] firstRows = {"海洋生態導覽", "港都的記憶", "港都記憶特展", "咖啡的科學", "Java程式設計入門"};
        for (int row = 0; row < firstRows.length; row++) {
            tap(tabs, row);
            assertEquals(firstRows[row] + "\n", titles(tabs));
            // Pops back to the template list after each check so the next index refers to it
            // again, and the idle lets that list be rebuilt before the next tap.
            tabs.getSupportFragmentManager().popBackStackImmediate();
            idleFor(1000);
        }
    }

    /** The first line (the title) of each row the user sees. */
    private static String titles(MainTabActivity tabs) {
        StringBuilder sb = new StringBuilder();
        // Keeps only the text before the first newline of each shown row, so the other lines of a
        // row do not affect the comparison.
        for (View row : shownRows(list(tabs))) sb.append(texts(row).split("\n")[0]).append('\n');
        return sb.toString();
    }
}
