package jaltetix.phone.push;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;

import com.google.android.gcm.GCMRegistrar;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/** Reaches the push screens as a user does, and plays the push services' part. */
public abstract class PushTestBase extends AppTestBase {

    @Before
    public void gcmMaySend() {
        // plays the push service's part: GCM sends its broadcasts with this permission
        shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    /** Plays GCM's part: the broadcast goes to the app's receiver, which hands it to its service. */
    void fromGcm(Intent intent) {
        app().sendBroadcast(intent, "com.google.android.c2dm.permission.SEND");
        gcmServiceRuns();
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
        cell(tabs, "targetFunction", "receivedMessages").performClick();
        idleFor(1000);
        return rows((ListView) current(tabs).getView().findViewById(R.id.absence_class_listview));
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
}
