package jaltetix.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jaltetix.phone.gip.IndexCheck;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import stubserver.StubServer;

/**
 * What the tests share: the stub server on the port the app's service_root setting names, shared
 * storage mounted, the
 * permissions granted as a user grants them, background tasks run at once, and helpers to start
 * the app from its launcher and follow the activities it starts.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Each test starts with a fresh stub server, so what one test changes (loans, holds, devices)
     * doesn't reach the next. The running server's stop is kept where every sandbox sees it.
     */
    @Before
    public void startServer() throws Exception {
        // shared storage is there and mounted, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        Runnable stopRunning = (Runnable) System.getProperties().get("stubserver.stop");
        if (stopRunning != null) {
            stopRunning.run();
        }
        int port = Uri.parse(app().getString(R.string.service_root)).getPort();
        StubServer server = StubServer.start(port, new File("stubs/data"));
        System.getProperties().put("stubserver.stop", (Runnable) server::stop);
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

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        T activity = controller.get();
        idleFor(500);
        return activity;
    }
}
