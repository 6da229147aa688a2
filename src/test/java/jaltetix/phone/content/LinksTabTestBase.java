package jaltetix.phone.content;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/**
 * Opens the "links" tab (menu.xml's plain list of content items) from the launcher and the grid
 * home, as a user does, and taps its rows.
 */
@Config(shadows = {LinksTabTestBase.RealTabHost.class, LinksTabTestBase.RealTabSpec.class})
public abstract class LinksTabTestBase extends AppTestBase {
    /** Lets the real TabHost run (Robolectric's own shadow never puts the tab views in the TabWidget). */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /** Cell of the "links" tab on the grid home: fourth child of Menu. */
    static final int LINKS_CELL = 3;
    static final int ROW_CP = 0, ROW_URL = 1, ROW_LP = 2, ROW_TWO_LEVEL = 3, ROW_READER = 4, ROW_RSS = 5;

    protected MainTabActivity openLinksTab() {
        IndexPage home = start(IndexPage.class, launch());
        GridView grid = home.findViewById(R.id.inde_grid_view);
        grid.performItemClick(grid.getChildAt(LINKS_CELL), LINKS_CELL, LINKS_CELL);
        Intent next = shadowOf(home).getNextStartedActivity();
        return start(MainTabActivity.class, next);
    }

    /** Opens the links tab and taps the given row. */
    protected MainTabActivity openRow(int row) {
        MainTabActivity tabs = openLinksTab();
        ListView list = current(tabs).getView().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idleFor(1000);
        return tabs;
    }

    protected static Fragment current(MainTabActivity tabs) {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** All text shown under the view, one line per TextView that is visible. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ListView || v instanceof GridView) {
            android.widget.AdapterView<?> av = (android.widget.AdapterView<?>) v;
            for (int i = 0; av.getAdapter() != null && i < av.getAdapter().getCount(); i++) {
                collect(((android.widget.Adapter) av.getAdapter()).getView(i, null, (ViewGroup) v), sb);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
