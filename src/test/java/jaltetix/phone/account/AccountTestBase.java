package jaltetix.phone.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.MainTabActivity;

/** The reader's screens, reached from the launcher as a user reaches them (AppTestBase), and their dialogs' pages. */
public abstract class AccountTestBase extends AppTestBase {

    /** Lets the WebView in a shown dialog finish loading its page, as the device's WebView reports it. */
    static void finishDialogPage() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            for (View v : find(d.getWindow().getDecorView(), android.webkit.WebView.class)) {
                android.webkit.WebView web = (android.webkit.WebView) v;
                shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            }
        }
        idleFor(100);
    }

    /**
     * Taps the cell; while its screen loads, the user leaves the app and comes back. The loads
     * that were under way then finish.
     */
    static void tapCellAndLeaveWhileItLoads(MainTabActivity tabs, String text) {
        java.util.List<Runnable> loads = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(loads::add);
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
}
