package jaltetix.phone.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import com.google.android.gcm.GCMRegistrar;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gcm.GCMIntentService;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/** Reaches the push screens as a user does, and plays the push services' part. */
public abstract class PushTestBase extends AppTestBase {

    @Before
    public void loggedOutWithStorage() {
        UserSession.getInstance().logout();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // plays the push service's part: GCM sends its broadcasts with this permission
        shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
    }


    /** Plays GCM's part: the broadcast goes to the app's receiver, which hands it to its service. */
    void fromGcm(Intent intent) {
        app().sendBroadcast(intent, "com.google.android.c2dm.permission.SEND");
        gcmServiceRuns();
    }

    /** The system runs the GCM intent service that the app's receiver started. */
    void gcmServiceRuns() {
        idleFor(100);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
    }

    /** Starts the app from the launcher, which asks GCM for a registration; returns the id GCM gave. */
    String registerGcm() {
        launch();
        gcmServiceRuns();
        return GCMRegistrar.getRegistrationId(app());
    }

    /** The rows of the received-messages screen (services tab, 推播訊息 cell). */
    List<String> receivedMessages() {
        MainTabActivity tabs = openTab("services");
        for (View b : find(tabs.findViewById(R.id.realtabcontent), ImageButton.class)) {
            if ("receivedMessages".equals(((Element) b.getTag()).getAttribute("targetFunction"))) b.performClick();
        }
        idleFor(1000);
        ListView list = current(tabs).getView().findViewById(R.id.absence_class_listview);
        List<String> rows = new ArrayList<>();
        for (View row : shownRows(list)) rows.add(texts(row));
        return rows;
    }

    /** Waits for work the app runs on its own threads (posts to the push server). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleFor(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the push server answers the received-messages request for a token (for waiting only). */
    String serverMessages(String token) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    app().getString(R.string.gcm_server_receive_message)).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("token=" + token).getBytes("UTF-8"));
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static Fragment current(MainTabActivity tabs) {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    static ListView list(View root) {
        List<View> lists = find(root, ListView.class);
        return (ListView) lists.get(lists.size() - 1);
    }

    static List<View> find(View v, Class<?> type) {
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

    /** The visible texts under a view, joined with "|". */
    static String texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return String.join("|", out);
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Taps a button of the top dialog (DialogInterface.BUTTON_POSITIVE / NEGATIVE). */
    static void tapDialog(int which) {
        Dialog d = topDialog();
        View button = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
        idleFor(1000);
    }
}
