package jaltetix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.Element;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gcm.GCMIntentService;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.IndexCheck;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import stubserver.StubServer;

/**
 * What the tests share: the stub server on the port the app's service_root setting names, shared
 * storage mounted, the
 * permissions granted as a user grants them, background tasks run at once, helpers to start
 * the app from its launcher and follow the activities it starts, and helpers that find, read
 * and tap what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * The session and the list position to restore live for the process, as on a device; each test
     * starts as a new process does: logged out, at the top of the lists.
     */
    @Before
    public void newProcess() {
        UserSession.getInstance().logout();
        AppConfig.listScrollPosition = 0;
    }

    /**
     * Each test starts with a fresh stub server, so what one test changes (loans, holds, devices)
     * doesn't reach the next. The running server's stop is kept where every sandbox sees it.
     */
    @Before
    public void startServer() throws Exception {
        // shared storage is there and mounted, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        stopServer();
        int port = Uri.parse(app().getString(R.string.service_root)).getPort();
        StubServer server = StubServer.start(port, new File("stubs/data"));
        System.getProperties().put("stubserver.stop", (Runnable) server::stop);
    }

    /** Stops the running stub server, as when the servers can't be reached. */
    protected static void stopServer() {
        Runnable stopRunning = (Runnable) System.getProperties().get("stubserver.stop");
        if (stopRunning != null) {
            stopRunning.run();
        }
    }

    /** Ends the activities a test started, as the system does, so their timers stop with them. */
    @After
    public void endActivities() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the test itself
            }
        }
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs AsyncTasks on the calling thread, so a task's result is there when execute returns. */
    protected static void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
    }

    protected void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    /** The screen's view is made anew while the screen stays, as switching tabs away and back does. */
    protected static void showAgain(MainTabActivity tabs) {
        Fragment shown = current(tabs);
        tabs.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
        tabs.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
        idleFor(1000);
    }

    /**
     * Taps the cell; while its screen loads, the user leaves the app and comes back. The loads
     * that were under way then finish.
     */
    protected static void tapCellAndLeaveWhileItLoads(MainTabActivity tabs, String text) {
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        tapCell(tabs, text);
        android.app.Instrumentation system = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(tabs);
        system.callActivityOnStop(tabs);
        system.callActivityOnRestart(tabs);
        system.callActivityOnStart(tabs);
        system.callActivityOnResume(tabs);
        runTasksAtOnce();
        loads.forEach(Runnable::run);
        idleFor(1000);
    }

    /** Lets the main looper run all that is due within the given time. */
    protected static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as the launcher does and returns the activity IndexCheck hands on to. */
    protected Intent launch() {
        return launch(new Intent());
    }

    /** Starts IndexCheck with the given intent (the launcher's, or a tapped notification's). */
    protected Intent launch(Intent intent) {
        grantPermissions();
        runTasksAtOnce();
        ActivityController<IndexCheck> controller = Robolectric.buildActivity(IndexCheck.class, intent).setup();
        started.add(controller);
        IndexCheck check = controller.get();
        // the asset copy runs on IndexCheck's own thread: let it finish, as it does on a device
        for (int i = 0; i < 300 && !copyDone(); i++) {
            idleFor(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        idleFor(1500);
        return shadowOf(check).getNextStartedActivity();
    }

    /** The grid home's cells: the Menu items of menu.xml, in order. */
    protected static final List<String> TABS = Arrays.asList("library", "info", "services", "links",
            "calendar", "notices", "login", "accounts", "eresources");

    /** Starts the app from the launcher and taps the grid home's cell of the given tab. */
    protected MainTabActivity openTab(String id) {
        IndexPage home = start(IndexPage.class, launch());
        GridView grid = home.findViewById(R.id.inde_grid_view);
        grid.performItemClick(null, TABS.indexOf(id), TABS.indexOf(id));
        return start(MainTabActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** The "info" tab's "我的帳號" segment, then its row: the account menu list (the account Node of menu.xml). */
    protected MainTabActivity openAccountMenu() {
        MainTabActivity tabs = openTab("info");
        accountMenu(tabs);
        return tabs;
    }

    protected static void accountMenu(MainTabActivity tabs) {
        ((TabHost) tabs.findViewById(R.id.TabHost01)).setCurrentTabByTag("info_account");
        idleFor(500);
        tapRow(tabs, 0);
    }

    /** IndexCheck's mark that the config folder is copied to shared storage. */
    protected boolean copyDone() {
        return !app().getSharedPreferences("USER_SETTING", 0).getBoolean("COPY_FILE_STATE", true);
    }

    /** The rows the user sees: the laid-out list's child views that are shown, with a part on screen. */
    protected static List<View> shownRows(AdapterView<?> list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (onScreen(list.getChildAt(i))) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Whether the view is shown with a height and some part of it on screen, not clipped away. */
    protected static boolean onScreen(View v) {
        return v.isShown() && v.getHeight() > 0 && v.getGlobalVisibleRect(new Rect());
    }

    /** The laid-out row at the given position, scrolled to first as the user scrolls. */
    protected static View shownRow(AbsListView list, int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idleFor(100);
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row != null && !onScreen(row)) {
            // a list on a page that scrolls: the user scrolls the page to the row
            row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
            idleFor(100);
        }
        assertTrue("row " + position + " is not shown", row != null && onScreen(row));
        return row;
    }

    /** The text of every row, each read where the user sees it: the list is scrolled to it first. */
    protected static List<String> scrollThrough(AbsListView list, Function<View, String> text) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(text.apply(shownRow(list, i)));
        return rows;
    }

    /** Taps the row the user sees at the given position. */
    protected static void tapRow(AbsListView list, int position) {
        list.performItemClick(shownRow(list, position), position, list.getItemIdAtPosition(position));
        idleFor(1000);
    }

    /** Taps the row at the given position of the tab content's last list. */
    protected static void tapRow(MainTabActivity tabs, int position) {
        tapRow(list(tabs), position);
    }

    /** The fragment shown in the tab content. */
    protected static Fragment current(MainTabActivity tabs) {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The views of the given type shown under v (list rows left out). */
    protected static List<View> find(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        find(v, type, out);
        return out;
    }

    private static void find(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v) && v.isShown()) out.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** The last list shown under the view: the innermost on screen. */
    @SuppressWarnings("unchecked")
    protected static <T extends AbsListView> T list(View root) {
        List<View> lists = find(root, AbsListView.class);
        return (T) lists.get(lists.size() - 1);
    }

    protected static <T extends AbsListView> T list(MainTabActivity tabs) {
        return list(tabs.findViewById(R.id.realtabcontent));
    }

    /** The texts of the visible TextViews under the view, in order (of lists, the rows the user sees). */
    protected static List<String> shownTexts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof AdapterView) {
            for (View row : shownRows((AdapterView<?>) v)) collect(row, out);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** All text shown under the view, one line per visible TextView. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        for (String text : shownTexts(v)) sb.append(text).append('\n');
        return sb.toString();
    }

    /** The non-empty texts shown under the view. */
    protected static List<String> textList(View v) {
        List<String> out = shownTexts(v);
        out.removeIf(String::isEmpty);
        return out;
    }

    /** Each row's non-empty texts joined with "|", every row read where the user sees it. */
    protected static List<String> rows(AbsListView list) {
        return scrollThrough(list, row -> String.join("|", textList(row)));
    }

    /** The grid cell (an image button tagged with its menu item) whose attribute has the value. */
    protected static View cell(MainTabActivity tabs, String attribute, String value) {
        for (View b : find(tabs.findViewById(R.id.realtabcontent), ImageButton.class)) {
            if (b.getTag() instanceof Element && value.equals(((Element) b.getTag()).getAttribute(attribute))) return b;
        }
        throw new AssertionError("no cell " + value);
    }

    protected static View cell(MainTabActivity tabs, String text) {
        return cell(tabs, "text", text);
    }

    protected static void tapCell(MainTabActivity tabs, String text) {
        cell(tabs, text).performClick();
        idleFor(1000);
    }

    /** Types into the field, which has the focus as the user's tap gives it. */
    protected static EditText type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        edit.requestFocus();
        shadowOf(activity).setCurrentFocus(edit);
        edit.setText(text);
        return edit;
    }

    /** The dialog on top: the last one shown that is still showing, or null. */
    protected static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The text of the dialog on top, or "". */
    protected static String dialogText() {
        Dialog top = topDialog();
        return top == null ? "" : texts(top.getWindow().getDecorView());
    }

    /** Taps the button of the top dialog that has it (a progress dialog may sit above that one). */
    protected static void tapDialog(int which) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            View button = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                    : d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : null;
            if (d.isShowing() && button != null && button.getVisibility() == View.VISIBLE) {
                button.performClick();
                idleFor(1000);
                return;
            }
        }
        throw new AssertionError("no dialog button " + which);
    }

    /** The toolbar's menu item with the given title (the fragment's actions). */
    protected static MenuItem menuItem(MainTabActivity tabs, String title) {
        Menu menu = ((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle() != null && title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
            titles.append(menu.getItem(i).getTitle()).append(',');
        }
        throw new AssertionError("no menu item " + title + " in " + titles);
    }

    /** Taps the toolbar action with the given title, as a user taps it. */
    protected static void tapMenu(MainTabActivity tabs, String title) {
        ((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuItem(tabs, title).getItemId(), 0);
        idleFor(1000);
    }

    /** The system runs the GCM intent service that the app's receiver started. */
    protected void gcmServiceRuns() {
        idleFor(100);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
    }

    /** Idles every looper (the main one and the app's own threads) until the condition holds. */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                try {
                    if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
                } catch (IllegalStateException quitMeanwhile) {
                    // a worker looper that ended between the check and the idle
                }
            }
            Thread.sleep(10);
            idleFor(100);
        }
        assertTrue(done.getAsBoolean());
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        T activity = controller.get();
        idleFor(500);
        return activity;
    }
}
