package jaltetix.phone.content;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import jaltetix.phone.AppTestBase;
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
}
