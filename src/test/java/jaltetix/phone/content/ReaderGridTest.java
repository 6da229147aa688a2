/*
 * Checks the reader image grid from the links tab's reader row: its single category, the pictures
 * shown after that category is tapped, and the page a picture opens in another app.
 */
package jaltetix.phone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/** C13: the reader image grid (readerlp): categories, then the pictures of one, a tap opens its page. */
public class ReaderGridTest extends LinksTabTestBase {

    @Test
    public void categoryGridOpensPicturesThatOpenTheirPage() {
        MainTabActivity tabs = openRow(ROW_READER);
        ListView grid = current(tabs).getView().findViewById(R.id.listView);
        // trim drops the trailing newline, so the text matches only when one category is listed.
        assertEquals("館舍活動", texts(grid).trim());
        tapRow(grid, 0);

        // Looked up again because the tap replaced the fragment.
        grid = current(tabs).getView().findViewById(R.id.listView);
        String cells = texts(grid);
        assertTrue(cells, cells.contains("耶誕佈置完成") && cells.contains("閱讀集點頒獎"));
        View row = shownRow(grid, 0);
        String image = jaltetix.phone.gip.AppConfig.serviceRoot + "images/P021.png";
        // Each picture view is tagged with its full image URL, the service root plus the image
        // path, so the test finds the picture by that tag.
        row.findViewWithTag(image).performClick();
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The picture opens its article's page, not the image itself.
        assertTrue(open.getDataString(), open.getDataString().endsWith("/ct?id=P001"));
    }
}
