/*
 * Checks the RSS list and article screens from the links tab: the titles, the article text, its
 * read-more link, and the title colour that marks an item as read. titleColour reads the current
 * text colour of a shown row's title so it can be compared with the two colour resources. The last
 * part opens the row again in a new activity and expects the read state to carry over, so that
 * state must outlast the first activity.
 */
package jaltetix.phone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/** C14: the RSS feed list and article; the read state stays after the app starts again. */
public class RssTest extends LinksTabTestBase {

    private static int titleColour(ListView list, int row) {
        // Only a shown row can be read, so the row must be on screen.
        return ((TextView) shownRow(list, row).findViewById(R.id.title)).getCurrentTextColor();
    }

    @Test
    public void feedOpensArticleAndKeepsItRead() throws Exception {
        MainTabActivity tabs = openRow(ROW_RSS);
        ListView list = current(tabs).getView().findViewById(R.id.listView);
        String rows = texts(list);
        assertTrue(rows, rows.startsWith("耶誕說故事活動\n") && rows.contains("寒假閱讀集點開跑"));
        // These are the two colours a title can take, unread and read.
        int unread = app().getResources().getColor(R.color.rss_title_color);
        int read = app().getResources().getColor(R.color.rss_read_title_color);
        // Row 1 starts out unread.
        assertEquals(unread, titleColour(list, 1));

        // Opening row 1 marks it as read.
        tapRow(list, 1);
        String article = texts(current(tabs).getView());
        assertTrue(article, article.contains("新興分館閱覽室整修") && article.contains("12月20日至31日暫停開放。"));
        // "read more" opens the item's link in the web page
        current(tabs).getView().findViewById(R.id.linkText).performClick();
        idleFor(500);
        assertTrue(current(tabs) instanceof jaltetix.phone.targettype.WebFragment);
        String link = webPage(current(tabs).getView());
        assertTrue(link, link.endsWith("/ct?id=P002"));
        // The link fetched from the server is the page's full HTML.
        String page = new String(new java.net.URL(link).openStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.startsWith("<html>") && page.contains("新興分館閱覽室整修公告"));

        // the app starts again: the read article stays read, the others unread
        tabs = openRow(ROW_RSS);
        list = current(tabs).getView().findViewById(R.id.listView);
        assertEquals(read, titleColour(list, 1));
        // Row 0 was never opened and stays unread.
        assertEquals(unread, titleColour(list, 0));
    }
}
