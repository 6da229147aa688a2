/*
 * Opens content pages from the links tab and checks both what the WebView was given and what the
 * page's menu items and links start. Page content comes from webPage, which prefers HTML loaded as
 * data over a loaded URL, and links are followed with tapLink, which hands the URL to the WebView
 * client as a tap would. Started activities are taken in turn from Robolectric's queue, so each
 * check reads the intent of the action just performed, in order. The tests cover a plain article,
 * a tabbed page with sharing and a favourite, a page left while loading, and a page the server
 * lacks.
 */
package jaltetix.phone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeFragment;
import jaltetix.phone.targettype.TargetTypeListFragment;

/** C8: the content page (cp) from the content server. */
public class ContentPageTest extends LinksTabTestBase {

    @Test
    public void articleShowsWithItsActionsAndLinks() throws Exception {
        MainTabActivity tabs = openRow(ROW_CP);
        TargetTypeFragment page = (TargetTypeFragment) current(tabs);
        // The article arrives as HTML data, so its text is searched in the markup.
        String html = webPage(page.getView());
        assertTrue(html, html.contains("總館耶誕說故事活動"));
        assertTrue(html, html.contains("12月24日下午兩點，總館兒童室邀請小朋友一起聽耶誕故事。"));

        // add to calendar: the calendar app gets the event
        page.onOptionsItemSelected(menuItem(tabs, "加入行事曆"));
        Intent calendar = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("總館耶誕說故事活動", calendar.getStringExtra("title"));
        // Only the order of beginTime and endTime is checked. A missing endTime reads as the
        // default 0 and fails the check.
        assertTrue(calendar.getLongExtra("beginTime", 0) < calendar.getLongExtra("endTime", 0));
        // open url: the browser gets the page's link
        page.onOptionsItemSelected(menuItem(tabs, "開啟網頁"));
        // The browser intent's data ends with the page's ct address, with the same id P001 that
        // the page was opened with.
        assertTrue(shadowOf(tabs).getNextStartedActivity().getDataString().endsWith("/ct?id=P001"));

        // links in the article: phone, download, another list of the app
        assertTrue(html, html.contains("href=\"tel:07-5360238\"") && html.contains("href=\"files/story.pdf?filename=story.pdf\""));
        tapLink(page.getView(), "tel:07-5360238");
        Intent call = shadowOf(tabs).getNextStartedActivity();
        // ACTION_CALL places the call directly instead of opening the dialer with the number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:07-5360238", call.getDataString());
        // the page's script puts the service root before a relative link
        tapLink(page.getView(), jaltetix.phone.gip.AppConfig.serviceRoot + "files/story.pdf?filename=story.pdf");
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download goes to DownloadManager, and exactly one request is queued.
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The file name comes from the link's filename parameter and is placed under Download.
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath().endsWith("/Download/story.pdf"));
        // Fetches the request's URI from the running server, which proves that it points at real
        // content and not just at a well-formed address.
        byte[] file = new java.net.URL(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString()).openStream().readAllBytes();
        // A PDF file begins with %PDF-, so this checks that the served bytes are a PDF.
        assertTrue(new String(file, "UTF-8").startsWith("%PDF-"));
        tapLink(page.getView(), "mobilegip://lp?nodeId=L1");
        // A mobilegip lp link stays inside the app and opens the list fragment.
        assertTrue(current(tabs) instanceof TargetTypeListFragment);
    }

    @Test
    public void tabbedPageSwitchesTabsAndKeepsFavourite() throws Exception {
        MainTabActivity tabs = openRow(ROW_CP);
        // P004 is a page with tabs, opened by a link from the first article.
        tapLink(current(tabs).getView(), "mobilegip://cp?icuitem=P004");
        View root = current(tabs).getView();
        ViewGroup buttons = root.findViewById(R.id.category_container);
        // The first button in the category container is the first tab, and its content is shown on
        // open.
        assertEquals("沿革", ((android.widget.Button) buttons.getChildAt(0)).getText().toString());
        assertTrue(webPage(root).contains("民國43年成立"));
        // share: the sharing site gets the page's web address
        current(tabs).onOptionsItemSelected(menuItem(tabs, "分享至Facebook"));
        String share = shadowOf(tabs).getNextStartedActivity().getDataString();
        assertTrue(share, share.startsWith("https://www.facebook.com/sharer/sharer.php?u=http") && share.endsWith("/ct?id=P004"));
        // Everything after "u=" is taken as the page address and fetched, so the test needs u to
        // be the last parameter and to be left unencoded.
        String page = new String(new java.net.URL(share.substring(share.indexOf("u=") + 2)).openStream().readAllBytes(), "UTF-8");
        // The shared address serves the whole page, including the text of the first tab.
        assertTrue(page, page.startsWith("<html>") && page.contains("圖書館簡介") && page.contains("民國43年成立"));
        // Button 2 is the third tab.
        buttons.getChildAt(2).performClick();
        assertTrue(webPage(root).contains("捷運三多商圈站"));

        // the last button adds the page to the favourites, a second tap removes it
        View favourite = buttons.getChildAt(3);
        favourite.performClick();
        // Favourites are kept in the MyFavorites preferences under the key intro, as one string
        // that contains the saved page ids.
        String saved = app().getSharedPreferences("MyFavorites", Context.MODE_PRIVATE).getString("intro", "");
        assertTrue(saved, saved.contains("P004"));
        favourite.performClick();
        saved = app().getSharedPreferences("MyFavorites", Context.MODE_PRIVATE).getString("intro", "");
        assertFalse(saved, saved.contains("P004"));

        // back from a list the page opened, its tab buttons and favourite button are there again
        tapLink(root, "mobilegip://lp?nodeId=L1");
        // After going back, the page's view is rebuilt, so root and buttons are looked up again
        // below instead of being reused.
        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(1000);
        root = current(tabs).getView();
        buttons = root.findViewById(R.id.category_container);
        // The three tab buttons and the favourite must be back, with none duplicated and none
        // missing.
        assertEquals(4, buttons.getChildCount());
        buttons.getChildAt(1).performClick();
        // The restored buttons still work: the second tab shows its own text.
        assertTrue(webPage(root).contains("提供借閱、預約"));
    }

    @Test
    public void pageLeftWhileLoadingLoadsWhenShownAgain() {
        MainTabActivity tabs = openLinksTab();
        // From here on every AsyncTask is handed to an executor that drops it.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });  // the page's load doesn't get to run
        tapRow((android.widget.ListView) current(tabs).getView().findViewById(R.id.listView), ROW_CP);
        runTasksAtOnce();
        // switched away (the load is cancelled) and straight back
        android.support.v4.app.Fragment page = current(tabs);
        showAgain(tabs);
        assertTrue(webPage(page.getView()).contains("總館耶誕說故事活動"));
    }

    @Test
    public void pageTheServerDoesNotHaveShowsNotFound() {
        MainTabActivity tabs = openRow(ROW_CP);
        // P999 is an id the server has no page for.
        tapLink(current(tabs).getView(), "mobilegip://cp?icuitem=P999");
        assertTrue(current(tabs) instanceof TargetTypeFragment);
        // The missing page is reported with the not-found toast, while the fragment stays a
        // content page.
        assertEquals(app().getString(R.string.sdcard_file_notfound), ShadowToast.getTextOfLatestToast());
        // Nothing reached the WebView, neither as data nor as a URL.
        assertNull(webPage(current(tabs).getView()));
    }
}
