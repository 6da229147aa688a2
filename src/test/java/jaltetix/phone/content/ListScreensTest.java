/*
 * Checks list screens from menu.xml: the plain links list, the library news filtered by date, the
 * news links list, and a customized row that opens the fragment its controller names. Each test
 * opens a tab through AppTestBase, reads row texts with rows, taps a row, and checks the fragment
 * or the intent that results. newsFrom drives the date chooser dialog and needs the news list to
 * be on screen.
 */
package jaltetix.phone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.IndexFragment;
import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeFragment;

/** C2 plain list, C3 library news by date, C4 news links, C16 customized controller. */
public class ListScreensTest extends AppTestBase {

    @Test
    public void plainListShowsItsNodeAndOpensTheTappedRowsTarget() {
        MainTabActivity tabs = openTab("links");
        // The eight rows appear in menu.xml's order, and the row constants in LinksTabTestBase are
        // positions in this list.
        assertEquals(Arrays.asList("館訊文章", "活動網頁", "最新消息", "分類消息", "活動花絮", "圖書館新聞", "首頁選單", "主題清單"),
                rows(list(tabs)));
        tapRow(list(tabs), 0);
        assertTrue(current(tabs) instanceof TargetTypeFragment);
        // The first row targets the content page P001, and its id reaches the fragment through its
        // arguments.
        assertEquals("P001", current(tabs).getArguments().getString(AppConfig.targetIdKey));
    }

    @Test
    public void customizedRowOpensTheFragmentItsControllerNames() {
        MainTabActivity tabs = openTab("links");
        // Row 6 is the customized row.
        tapRow(list(tabs), 6);
        assertTrue(current(tabs) instanceof IndexFragment);
        // The index fragment's first row shows that it loaded its own list.
        assertEquals("圖書館", rows(list(tabs)).get(0));
    }

    /** Picks a date in the news list's date chooser and returns the rows then shown. */
    private static List<String> newsFrom(MainTabActivity tabs, int year, int month, int day) {
        // A click on the chooser opens a DatePickerDialog. Its months count from 0, so newsFrom
        // takes a calendar month and passes month - 1, for example 12 becomes 11 for December.
        tabs.findViewById(R.id.dateChooser).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month - 1, day);
        // The positive button applies the date, and the rows are read once the dialog has closed.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        return rows(list(tabs));
    }

    @Test
    public void libraryNewsListsTheNewsFromTheChosenDateOn() {
        MainTabActivity tabs = openTab("calendar");
        // From 5 December 2026 on there are three items, listed from the latest down: the 14th,
        // the 12th, then the 8th.
        assertEquals(Arrays.asList("推廣課|12月|14|週\n一|總館耶誕說故事活動|活動", "新興分館|12月|12|週\n六|新興分館閱覽室整修公告|公告",
                "推廣課|12月|08|週\n二|寒假閱讀集點開跑|活動"), newsFrom(tabs, 2026, 12, 5));
        // The chooser's text shows the picked date as year/month/day with zero padding.
        assertEquals("2026/12/05", ((TextView) tabs.findViewById(R.id.dateChooser)).getText().toString());
        tapRow(list(tabs), 1);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // A news row opens its page in another app with ACTION_VIEW, not inside this app.
        assertTrue(open.getDataString().endsWith("/ct?id=P002"));

        // There is no news on or after 1 January 2027, so the list is empty.
        assertEquals(0, newsFrom(tabs, 2027, 1, 1).size());
    }

    @Test
    public void newsLinksListTheServersNewsAndOpenTheTappedLink() {
        MainTabActivity tabs = openTab("notices");
        AbsListView news = list(tabs);
        // The adapter holds the five items that the server returns.
        assertEquals(5, news.getAdapter().getCount());
        assertTrue(rows(news).get(0).contains("總館耶誕說故事活動"));
        tapRow(news, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().endsWith("/ct?id=P001"));
    }
}
