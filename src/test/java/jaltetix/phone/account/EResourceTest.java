/*
 * Tests the e-resource node lists: opening a child list and then a resource page, a node with no
 * children, and reaching the same lists from the library catalogue's type and group cells. Each
 * test starts from a tab opened through the base class, reads the rows through texts(list(...))
 * and waits with idleFor after every action so loads and fragment changes finish before the next
 * check. The touch helper sends a finger's down and up at a view's centre through the window, for
 * views the catalogue reacts to by touch.
 */
package jaltetix.phone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.WebFragment;
import jaltetix.phone.targettype.fragments.NodeListFragment;
import jaltetix.phone.targettype.fragments.ResourceTypeFragment;

/** L11 e-resources: the node list tab (hylibLP), its child lists (syncableLp) and the EResource catalogue. */
public class EResourceTest extends AccountTestBase {

    @Test
    public void nodeListTabOpensChildNodesAndThenTheResource() {
        MainTabActivity tabs = openTab("eresources");
        assertTrue(current(tabs) instanceof NodeListFragment);
        assertEquals("電子書\n2026-12-01\n電子資料庫\n2026-12-01\n線上學習\n2026-11-01\n電子期刊\n2026-10-15\n",
                texts(list(tabs)));
        // Row 1 is the second node, whose child list holds the two entries checked next.
        tapRow(tabs, 1);
        assertEquals("華藝線上圖書館\n2026-12-05\n天下雜誌群知識庫\n2026-11-15\n", texts(list(tabs)));
        tapRow(tabs, 0);
        // Tapping a leaf entry replaces the list with a web page for that resource.
        assertTrue(current(tabs) instanceof WebFragment);
        WebView web = tabs.findViewById(R.id.web);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/ct?id=P003"));
    }

    @Test
    public void anEmptyNodeSaysSoAndGoesBack() {
        MainTabActivity tabs = openTab("eresources");
        // Row 3 is the fourth node, which has no children, so a no-data dialog appears instead of
        // a list.
        tapRow(tabs, 3);
        assertTrue(dialogText(), dialogText().contains(tabs.getString(R.string.hylib_lp_no_data)));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // After the dialog, the top-level list is still shown with its four nodes.
        assertEquals(4, list(tabs).getAdapter().getCount());
    }

    @Test
    public void catalogueOpensTheNodesOfTheChosenTypeAndGroup() {
        MainTabActivity tabs = openTab("library");
        tapCell(tabs, "電子資源");
        assertTrue(current(tabs) instanceof ResourceTypeFragment);
        tabs.findViewById(R.id.volumnTextView).performClick();
        idleFor(1000);
        // The first group's type opens the same child list as the node-list tab.
        assertEquals("華藝線上圖書館\n2026-12-05\n天下雜誌群知識庫\n2026-11-15\n", texts(list(tabs)));

        // popBackStack only queues the change, so the wait lets the catalogue return before its
        // views are touched.
        tabs.getSupportFragmentManager().popBackStack();
        idleFor(500);
        // the second group asks for the next node of each type
        touch(tabs, tabs.findViewById(R.id.typeLayout2));
        touch(tabs, tabs.findViewById(R.id.ebookTextView));
        assertEquals("讀者服務\n2026-09-01\n", texts(list(tabs)));
    }

    /** Touches the middle of the view as a finger does: the window finds what is under it. */
    private static void touch(MainTabActivity tabs, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre of the view in window coordinates; for a view at (40, 300) sized 100 by 60
        // the point is (90, 330).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = tabs.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so the pair is one tap on whatever
        // lies under it.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(1000);
    }
}
