package jaltetix.phone.content;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/**
 * Opens the "links" tab (menu.xml's plain list of content items) from the launcher and the grid
 * home, as a user does, and taps its rows.
 */
public abstract class LinksTabTestBase extends AppTestBase {

    static final int ROW_CP = 0, ROW_URL = 1, ROW_LP = 2, ROW_TWO_LEVEL = 3, ROW_READER = 4, ROW_RSS = 5, ROW_TEMPLATES = 7;



    protected MainTabActivity openLinksTab() {
        return openTab("links");
    }

    /** Opens the links tab and taps the given row. */
    protected MainTabActivity openRow(int row) {
        MainTabActivity tabs = openLinksTab();
        tapRow((ListView) current(tabs).getView().findViewById(R.id.listView), row);
        return tabs;
    }

    /** The page a WebView was last given: the data it loaded, or else the URL. */
    protected static String webPage(View root) {
        android.webkit.WebView web = root.findViewById(R.id.web);
        org.robolectric.shadows.ShadowWebView sw = shadowOf(web);
        return sw.getLastLoadDataWithBaseURL() != null ? sw.getLastLoadDataWithBaseURL().data : sw.getLastLoadedUrl();
    }

    /** Taps a link in the page shown by the WebView, as the WebView hands it to its client. */
    protected static void tapLink(View root, String url) {
        android.webkit.WebView web = root.findViewById(R.id.web);
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        idleFor(1000);
    }

    /** The toolbar's menu item with the given title (the fragment's actions). */
    protected static android.view.MenuItem menuItem(MainTabActivity tabs, String title) {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) tabs.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    protected static Fragment current(MainTabActivity tabs) {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** All text shown under the view, one line per TextView that is visible (the list rows laid out). */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ListView || v instanceof GridView) {
            for (View row : shownRows((android.widget.AdapterView<?>) v)) collect(row, sb);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
