/*
 * Exercises the library's book search screen and where it leads. It covers keyword search in a
 * chosen field, refusal of an empty word and the no-hit dialog, and scanner results returned as an
 * ISBN or as a QR URL. It also covers the teacher zone's course reserves, the new-book covers and
 * the link list. openSearch and search wrap the common steps. Tests assert on the current fragment
 * or on screen text and idle after each tap so loads finish. The scanner is simulated: a handler
 * is registered for its intent action, and a result is fed back through the activity shadow.
 */
package jaltetix.phone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.fragments.BookDetailFragment;
import jaltetix.phone.targettype.fragments.CourseCategoryFragment;
import jaltetix.phone.targettype.fragments.LibraryBookQueryFragment;
import jaltetix.phone.targettype.fragments.TargetTypeListFragment;

/** L1 book search (BookQueryModule cell of the library tab) and the result list it opens. */
public class BookSearchTest extends LibraryTestBase {
    /**
     * The intent action the search screen starts for a barcode scan. Until install registers a
     * handler for it, the screen offers the store page instead.
     */
    static final String SCAN = "com.google.zxing.client.android.SCAN";

    MainTabActivity openSearch() {
        MainTabActivity tabs = openLibraryCell("館藏查詢");
        assertTrue(current(tabs) instanceof LibraryBookQueryFragment);
        return tabs;
    }

    void search(MainTabActivity tabs, String keyword) {
        type(tabs, R.id.search_edit, keyword);
        tabs.findViewById(R.id.search_btn).performClick();
        // The search loads asynchronously, so callers see the result list only after this idle.
        idleFor(1000);
    }

    @Test
    public void keywordInTheChosenFieldListsTheBooksAndARowOpensItsDetail() {
        MainTabActivity tabs = openTab("library");
        tapCellAndLeaveWhileItLoads(tabs, "館藏查詢");
        assertTrue(current(tabs) instanceof LibraryBookQueryFragment);
        LinearLayout spinners = tabs.findViewById(R.id.spinnerLayout);
        Spinner field = (Spinner) spinners.getChildAt(0);
        // Position 1 of the field spinner is the title field, and it is selected before the
        // search.
        assertEquals("題名", field.getItemAtPosition(1));
        field.setSelection(1);
        search(tabs, "java");

        assertTrue(current(tabs) instanceof TargetTypeListFragment);
        String rows = screen(tabs);
        assertTrue(rows, rows.contains("Java程式設計入門") && rows.contains("Java Concurrency in Practice"));
        // The availability text gives copies on the shelf over total copies.
        assertTrue(rows, rows.contains("在架 2 / 共 2"));

        tapRow(tabs, 0);
        assertTrue(current(tabs) instanceof BookDetailFragment);
        String detail = screen(tabs);
        assertTrue(detail, detail.contains("書名:Java程式設計入門") && detail.contains("作者:張志成") && detail.contains("ISBN:9789865021234"));
    }

    @Test
    public void anEmptyKeywordIsRefusedAndNoHitSaysSo() {
        MainTabActivity tabs = openSearch();
        EditText edit = type(tabs, R.id.search_edit, "");
        // the go key of the keyboard
        edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        assertEquals("請輸入搜尋文字", ShadowToast.getTextOfLatestToast());
        assertTrue(current(tabs) instanceof LibraryBookQueryFragment);

        search(tabs, "無此書名zzz");
        // No hits show a dialog with the app's no-data string, and dismissing it stays on the
        // search form.
        assertEquals(tabs.getString(R.string.hylib_lp_no_book_data), dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(tabs) instanceof LibraryBookQueryFragment);
    }

    @Test
    public void theScannerAppHandsBackAnIsbnOrAQrCode() {
        MainTabActivity tabs = openSearch();
        // no scanner app: the app offers to get one from the store
        tabs.findViewById(R.id.isbn_search).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.google.zxing.client.android", shadowOf(tabs).getNextStartedActivity().getDataString());

        install(SCAN, "com.google.zxing.client.android");
        tabs.findViewById(R.id.isbn_search).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(SCAN, scan.intent.getAction());
        // An EAN_13 result is searched as an ISBN and lists only the matching book.
        shadowOf(tabs).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "9789863941234").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        idleFor(1000);
        assertTrue(current(tabs) instanceof TargetTypeListFragment);
        String rows = screen(tabs);
        assertTrue(rows, rows.contains("高雄老街散步"));
        assertFalse(rows, rows.contains("Java"));

        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(1000);
        tabs.findViewById(R.id.isbn_search).performClick();
        scan = shadowOf(tabs).getNextStartedActivityForResult();
        // A QR_CODE result holding a book URL opens that book's detail directly instead of a
        // result list.
        shadowOf(tabs).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://127.0.0.1/book?id=B004X").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idleFor(1000);
        assertTrue(current(tabs) instanceof BookDetailFragment);
        assertTrue(screen(tabs).contains("書名:海洋生態導覽"));
    }

    @Test
    public void theTeacherZoneListsCourseReservesByTeacher() {
        MainTabActivity tabs = openSearch();
        ListView zone = tabs.findViewById(R.id.listView);
        String functions = texts(zone);
        // The zone row shows its function label together with a count.
        assertTrue(functions, functions.contains("依開課教師") && functions.contains("3"));
        tapRow(zone, 0);
        assertTrue(current(tabs) instanceof CourseCategoryFragment);
        String teachers = screen(tabs);
        assertTrue(teachers, teachers.contains("張志成") && teachers.contains("周海音") && teachers.contains("吳美惠"));

        // rows in teacher order: 吳美惠 first
        tapRow(tabs, 0);
        String courses = screen(tabs);
        assertTrue(courses, courses.contains("高雄地方史") && courses.contains("歷史系"));
        assertFalse(courses, courses.contains("程式設計"));

        // a course opens its books in the result list
        tapRow(tabs, 0);
        assertTrue(current(tabs) instanceof TargetTypeListFragment);
        String books = screen(tabs);
        assertTrue(books, books.contains("高雄老街散步") && books.contains("港都的記憶"));
        assertFalse(books, books.contains("Java"));
    }

    @Test
    public void newBookCoversOpenTheBookAndTheLinksOpenOtherPrograms() {
        MainTabActivity tabs = openSearch();
        LinearLayout covers = tabs.findViewById(R.id.new_books_container);
        // the new book without a cover image gets no button; each other cover opens its own book
        assertEquals(3, covers.getChildCount());
        // Tapping a cover opens that book's detail page.
        covers.getChildAt(0).performClick();
        idleFor(1000);
        assertTrue(current(tabs) instanceof BookDetailFragment);
        assertTrue(screen(tabs).contains("書名:海洋生態導覽"));

        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(1000);
        tabs.findViewById(R.id.btn_new_book_list).performClick();
        idleFor(1000);
        // The list is scrolled through and every row's text is joined, because a ListView binds
        // only the rows that are on screen.
        String list = String.join("", scrollThrough(list(tabs), LibraryTestBase::texts));
        assertTrue(list, list.contains("咖啡的科學") && !list.contains("Java Concurrency"));

        tabs.getSupportFragmentManager().popBackStackImmediate();
        idleFor(1000);
        ListView links = tabs.findViewById(R.id.list_hyperlink);
        // Row 1 is a plain web link, opened with an ACTION_VIEW intent to an http address.
        tapRow(links, 1);
        Intent browser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http"));

        // the e-book app, once installed, is opened at its library page
        shadowOf(app().getPackageManager()).installPackage(packageInfo("com.hyread.reader.v3"));
        tapRow(links, 0);
        Intent ebook = shadowOf(tabs).getNextStartedActivity();
        assertNotNull(ebook);
        assertEquals("hyreader", ebook.getData().getScheme());
    }

    /**
     * A minimal PackageInfo for the shadow package manager: the package name is set on both the
     * info and its ApplicationInfo.
     */
    static android.content.pm.PackageInfo packageInfo(String pkg) {
        android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new android.content.pm.ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        return p;
    }
}
