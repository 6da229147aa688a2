/*
 * Drives the two-level list screen from its row in the links tab and checks its layout: each
 * section adds a header and then a sliding pager. It also checks that one tick sent to the
 * fragment's slide handler moves every pager one page on, wrapping to the start. It checks that
 * section links and page buttons navigate. The last two tests cover the list-style screen of the
 * library tab: category buttons, filtering by search word, and a word typed while the list is
 * still loading. After each tap the tests call idleFor so that posted work and loads finish before
 * anything is asserted.
 */
package jaltetix.phone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeFragment;

/** C12: the two-level list (lp + displayTwoLevels): one header and one sliding pager per section. */
public class TwoLevelListTest extends LinksTabTestBase {

    @Test
    public void sectionsShowTheirArticlesInPagers() throws Exception {
        MainTabActivity tabs = openRow(ROW_TWO_LEVEL);
        // Four children means two sections. Each section adds its header at an even index and its
        // ViewPager at the next odd index, so children 0 and 1 belong to the first section and
        // children 2 and 3 to the second.
        ViewGroup sections = current(tabs).getView().findViewById(R.id.section_style_views_container);
        assertEquals(4, sections.getChildCount());
        ViewGroup header = (ViewGroup) sections.getChildAt(0);
        assertEquals("新書推薦", ((TextView) header.getChildAt(0)).getText().toString());
        assertEquals("在地書選", ((TextView) ((ViewGroup) sections.getChildAt(2)).getChildAt(0)).getText().toString());
        ViewPager first = (ViewPager) sections.getChildAt(1);
        // The page counts 3 and 2 are the article counts of the two sections, and they are the
        // moduli for the wrap-around checks below.
        assertEquals(3, first.getAdapter().getCount());
        assertEquals(2, ((ViewPager) sections.getChildAt(3)).getAdapter().getCount());
        assertTrue(texts(first).contains("Java程式設計入門"));

        // the slide timer's tick moves every pager one page on, the last page back to the first
        ViewPager second = (ViewPager) sections.getChildAt(3);
        // The real-time timer is cancelled first, so that its own ticks cannot move a pager
        // between reading a and b and checking them.
        slideHandler(current(tabs), true);
        int a = first.getCurrentItem(), b = second.getCurrentItem();
        // Sends one message with what equal to 1, as the timer does on each tick; this call only
        // fetches the handler and does not cancel anything again.
        slideHandler(current(tabs), false).sendEmptyMessage(1);
        idleFor(500);
        // Wrap-around example: if the first pager was on page 2 of 3, (2 + 1) % 3 gives 0, which
        // is back on the first page.
        assertEquals((a + 1) % 3, first.getCurrentItem());
        assertEquals((b + 1) % 2, second.getCurrentItem());

        // the section's web link goes to the browser
        header.getChildAt(1).performClick();
        Intent web = shadowOf(tabs).getNextStartedActivity();
        assertTrue(web.getDataString(), web.getDataString().endsWith("/lt?id=L1"));
        // Opens the link's URL and reads the page it returns, so the assertion checks the served
        // HTML and not only the URL.
        String page = new String(new java.net.URL(web.getDataString()).openStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.startsWith("<html>") && page.contains("最新消息") && page.contains("/ct?id=P001\">總館耶誕說故事活動"));

        // a page's button opens its article
        first.setCurrentItem(0, false);
        idleFor(100);
        first.findViewById(R.id.btn_goto_target).performClick();
        idleFor(1000);
        assertTrue(current(tabs) instanceof TargetTypeFragment);
        assertTrue(webPage(current(tabs).getView()).contains("總館耶誕說故事活動"));

        // back from the article, the sections are shown again
        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(1000);
        // The container is looked up again after the back-stack pop, because the fragment's views
        // may have been rebuilt and the old reference would then point at a detached container.
        sections = current(tabs).getView().findViewById(R.id.section_style_views_container);
        assertEquals(4, sections.getChildCount());
    }

    @Test
    public void listStyleSwitchesCategoriesAndOpensArticles() {
        MainTabActivity tabs = openTab("library");
        tapCell(tabs, "讀者問卷");
        ViewGroup buttons = current(tabs).getView().findViewById(R.id.category_container);
        // Category buttons are read in order, one label per line. The list first holds the rows of
        // the first category.
        assertEquals("問卷\n親子共讀\n", texts(buttons));
        android.widget.ListView list = current(tabs).getView().findViewById(R.id.main_list_view);
        assertTrue(texts(list), texts(list).startsWith("讀者滿意度調查\n"));

        // Tapping the second category replaces the rows and does not add to them, hence the check
        // that the first category's row is gone.
        buttons.getChildAt(1).performClick();
        idleFor(100);
        String rows = texts(list);
        assertTrue(rows, rows.startsWith("好餓的毛毛蟲\n") && rows.contains("猜猜我有多愛你") && !rows.contains("讀者滿意度調查"));
        // the search field keeps the rows that hold the word
        android.widget.EditText search = current(tabs).getView().findViewById(R.id.txtSearchText);
        search.setText("猜猜");
        idleFor(100);
        // The expected text is the two lines of a single row, so exactly one row holds the word.
        assertEquals("猜猜我有多愛你\n山姆・麥克布雷尼\n", texts(list));
        // Clearing the word restores the unfiltered rows, so row 1 below is counted in the full
        // list.
        search.setText("");
        idleFor(100);
        tapRow(list, 1);
        assertTrue(webPage(current(tabs).getView()).contains("寒假閱讀集點開跑"));
    }

    @Test
    public void wordTypedBeforeTheListLoadsFiltersItOnceLoaded() {
        MainTabActivity tabs = openTab("library");
        java.util.List<Runnable> waiting = new java.util.ArrayList<>();
        // AsyncTask bodies are queued here instead of run, so the search word below is typed while
        // the list's load is still pending.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);  // the list's load waits
        tapCell(tabs, "讀者問卷");
        android.widget.EditText search = current(tabs).getView().findViewById(R.id.txtSearchText);
        search.setText("猜猜");
        runTasksAtOnce();
        // The queued load runs only now, after the word is already in the field.
        waiting.forEach(Runnable::run);
        idleFor(1000);
        ((ViewGroup) current(tabs).getView().findViewById(R.id.category_container)).getChildAt(1).performClick();
        idleFor(100);
        // After the late load, switching category must still apply the earlier word, giving the
        // same single row as the direct search test.
        assertEquals("猜猜我有多愛你\n山姆・麥克布雷尼\n", texts(current(tabs).getView().findViewById(R.id.main_list_view)));
    }

    /** The handler the fragment's slide timer sends a tick to every 4 seconds; stopTimer stops that
     * (real-time) timer first, so that only the test's tick moves the pagers. */
    private static android.os.Handler slideHandler(android.support.v4.app.Fragment twoLevels, boolean stopTimer) {
        try {
            if (stopTimer) {
                // getDeclaredField looks only at fields declared on the runtime class itself, not
                // inherited ones, so the fragment's own class must declare pageTimer and
                // slideHandler.
                java.lang.reflect.Field timer = twoLevels.getClass().getDeclaredField("pageTimer");
                timer.setAccessible(true);
                ((java.util.Timer) timer.get(twoLevels)).cancel();
                // Lets a tick the timer already posted run out before the test reads the current
                // pages.
                idleFor(100);
            }
            java.lang.reflect.Field f = twoLevels.getClass().getDeclaredField("slideHandler");
            f.setAccessible(true);
            return (android.os.Handler) f.get(twoLevels);
        } catch (ReflectiveOperationException e) {
            // A missing field is reported as a test failure rather than as a checked exception.
            throw new AssertionError(e);
        }
    }
}
