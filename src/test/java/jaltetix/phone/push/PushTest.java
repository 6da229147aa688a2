/*
 * Plays Firebase and GCM delivering messages to the app, then follows what a user does with the
 * resulting notification. Its content intent starts IndexCheck, which hands on to the guide, the
 * home page or the tabs. Firebase messages are started straight into the messaging service once
 * the manifest's routing is checked; GCM ones go out as broadcasts under the send permission.
 * Other tests check the GCM onServer flag in the "com.google.android.gcm" preferences, the
 * received-messages screen the push server fills, the Firebase topics held across login and
 * logout, and the tab badge a login sets.
 */
package jaltetix.phone.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.fcm.MyFirebaseMessagingService;
import jaltetix.phone.gip.Guide;
import jaltetix.phone.gip.IndexCheck;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeFragment;

/** P1 Firebase messages, P2 GCM, P3 what the push server and topics learn of the reader, S3's tab badge. */
public class PushTest extends PushTestBase {
    /**
     * Message texts expected from the push server: one for all devices, one for reader R001's
     * loan.
     */
    static final String ALL_MESSAGE = "總館耶誕說故事活動12月24日登場";
    static final String R001_MESSAGE = "您借閱的《Java Concurrency in Practice》將於12月29日到期";

    /** Plays Firebase's part: a message intent reaches the app's messaging service. */
    Notification fromFirebase(Intent message) {
        // The action and package make the lookup resolve to the app's own service, so the
        // assertion checks the manifest's routing.
        message.setAction("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        String service = app().getPackageManager().resolveService(message, 0).serviceInfo.name;
        assertEquals(MyFirebaseMessagingService.class.getName(), service);
        // Runs the service as the system would, create then startCommand with flags 0 and start id
        // 1. The notification returned is the first one the manager holds.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        return notifications().getNotification(0);
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The user taps the notification: the activity its intent names starts with it. */
    Intent tap(Notification n) {
        // The intent saved in the notification's PendingIntent is what tapping it would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** IndexCheck started by a tapped notification; returns the intent it hands on. */
    Intent indexCheckFrom(Intent tapped) {
        assertEquals(IndexCheck.class.getName(), tapped.getComponent().getClassName());
        // launch starts IndexCheck with the tapped intent and returns the intent IndexCheck starts
        // next.
        return launch(tapped);
    }

    /** After the app's first run IndexCheck opens the guide on its way to the tabs: skip it. */
    Intent skipGuide(Intent next) {
        assertEquals(Guide.class.getName(), next.getComponent().getClassName());
        // Skipping the guide moves on to the next activity, whose intent is returned for the tabs
        // to start.
        Guide guide = start(Guide.class, next);
        guide.findViewById(R.id.btn_skip).performClick();
        return shadowOf(guide).getNextStartedActivity();
    }

    @Test
    public void firebaseMessageNotifiesWithABadgeAndATapOpensItsPage() {
        // With the app launched once, IndexCheck routes through the guide, as skipGuide expects.
        launch(); // the app has run before
        Notification n = fromFirebase(new Intent().putExtra("gcm.notification.title", "館訊")
                .putExtra("gcm.notification.body", "耶誕說故事").putExtra("targetType", "cp").putExtra("targetId", "P001"));
        assertEquals("館訊", shadowOf(n).getContentTitle());
        assertEquals("耶誕說故事", shadowOf(n).getContentText());
        // The notification channel "channel1" must allow badges.
        assertTrue(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("channel1").canShowBadge());

        Intent next = skipGuide(indexCheckFrom(tap(n)));
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        // the page arrives from the content server once the tabs are on screen
        List<Runnable> network = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(network::add);
        MainTabActivity tabs = start(MainTabActivity.class, next);
        runTasksAtOnce();
        network.forEach(Runnable::run);
        idleFor(500);
        TargetTypeFragment page = (TargetTypeFragment) current(tabs);
        // The page's HTML is read from the last loadDataWithBaseURL call on its WebView.
        String html = shadowOf((WebView) page.getView().findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("12月24日下午兩點"));
    }

    @Test
    public void messageWithoutATargetReplacesTheLastOneAndOpensTheHome() {
        fromFirebase(new Intent().putExtra("gcm.notification.title", "一").putExtra("gcm.notification.body", "一")
                .putExtra("targetType", "cp").putExtra("targetId", "P001"));
        // a message with another target, before the first was tapped: its tap opens its own target
        Notification n = fromFirebase(new Intent().putExtra("gcm.notification.title", "新").putExtra("gcm.notification.body", "新")
                .putExtra("targetType", "cp").putExtra("targetId", "P004"));
        // Each message's tap carries its own target: P004 here, not the P001 of the notification
        // it replaced.
        assertEquals("P004", tap(n).getStringExtra("TARGET_ID"));
        n = fromFirebase(new Intent().putExtra("gcm.notification.title", "二")
                .putExtra("gcm.notification.body", "二").putExtra("targetType", "cp"));
        // After three messages, the manager holds one notification: the last.
        assertEquals(1, notifications().size());
        assertEquals("二", shadowOf(n).getContentTitle());
        assertNull(tap(n).getStringExtra("TARGET_ID"));
        // With no target, and no launch() earlier in this test, IndexCheck hands on to IndexPage
        // instead of the guide.
        assertEquals(IndexPage.class.getName(), indexCheckFrom(tap(n)).getComponent().getClassName());
    }

    @Test
    public void gcmRegistrationIsKeptByThePushServerUntilUnregistered() {
        registerGcm();
        // A registration the push server accepts sets onServer in GCM's preferences, and the
        // server's message for all devices reaches the received-messages screen.
        assertTrue(app().getSharedPreferences("com.google.android.gcm", 0).getBoolean("onServer", false));
        assertTrue(receivedMessages().toString(), String.join("\n", receivedMessages()).contains(ALL_MESSAGE));

        fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "jaltetix.phone.gip"));
        // Reading with a default of true proves the flag was written false, not just left absent.
        assertFalse(app().getSharedPreferences("com.google.android.gcm", 0).getBoolean("onServer", true));
        List<String> rows = receivedMessages();
        assertEquals(1, rows.size());
        // Once unregistered, the screen shows a single row, ending in the app's notice that
        // messages could not be received.
        assertTrue(rows.get(0), rows.get(0).endsWith("推播訊息接收失敗，請檢查相關推播服務"));
    }

    @Test
    public void afterAGcmErrorUnregisteringLeavesTheServerAlone() {
        registerGcm();
        fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // An error from GCM clears onServer too.
        assertFalse(app().getSharedPreferences("com.google.android.gcm", 0).getBoolean("onServer", true));
        fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "jaltetix.phone.gip"));
        // not flagged as on the server, so the server was not asked: it still answers this device
        assertTrue(String.join("\n", receivedMessages()).contains(ALL_MESSAGE));
    }

    @Test
    public void gcmMessageNotifiesAndItsTapCarriesTheTarget() {
        registerGcm();
        // A GCM message carries its text in "message" and its target as JSON in "additionalData";
        // the text becomes the notification's title.
        fromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "新書到館")
                .putExtra("additionalData", "{\"targetId\":\"P004\",\"targetType\":\"cp\"}"));
        Notification n = notifications().getNotification(0);
        assertEquals("新書到館", shadowOf(n).getContentTitle());
        Intent tapped = tap(n);
        // The tap intent's action is "notification" and its TARGET_ID comes from the JSON, which
        // takes the tabs straight to the target's page.
        assertEquals("notification", tapped.getAction());
        assertEquals("P004", tapped.getStringExtra("TARGET_ID"));
        MainTabActivity tabs = start(MainTabActivity.class, skipGuide(indexCheckFrom(tapped)));
        assertTrue(current(tabs) instanceof TargetTypeFragment);
    }

    @Test
    public void gcmRegistrationIsSentAgainWhenThePushServerWasDown() throws Exception {
        launch();
        // the push server is down when GCM's id arrives, and back a second later
        stopServer();
        Thread serverBack = new Thread(() -> {
            try {
                Thread.sleep(1000);
                startServer();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        serverBack.start();
        gcmServiceRuns();
        // Joining makes sure the server was restarted before the flag is read. onServer set means
        // the app sent its registration again and the server took it.
        serverBack.join();
        assertTrue(app().getSharedPreferences("com.google.android.gcm", 0).getBoolean("onServer", false));
    }

    /** Logs in through the login dialog of the links tab's page that needs a login. */
    MainTabActivity logIn(String account, String password) {
        MainTabActivity tabs = openTab("links");
        // Row 1 of the links tab's list is a page that needs a login, so its login dialog appears.
        tapRow(list(tabs.findViewById(R.id.realtabcontent)), 1);
        View form = topDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.account)).setText(account);
        ((EditText) form.findViewById(R.id.pw)).setText(password);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Once the dialog is confirmed, the session must hold the account.
        assertEquals(account, UserSession.getInstance().account);
        return tabs;
    }

    /** The info tab's 我的帳號 list: its first row logs out a reader who is logged in. */
    void logOut() {
        MainTabActivity tabs = openTab("info");
        ((TabHost) tabs.findViewById(R.id.TabHost01)).setCurrentTabByTag("info_account");
        idleFor(500);
        tapRow(list(tabs.findViewById(R.id.realtabcontent)), 0);
        // The first row is tapped twice before the session is checked.
        tapRow(list(tabs.findViewById(R.id.realtabcontent)), 0);
        assertNull(UserSession.getInstance().account);
    }

    @Test
    public void topicsFollowStartLoginAndLogoutAndTheServerLearnsTheReader() throws Exception {
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        // Unsubscribing first means the wait below passes only if registration subscribes the
        // device again.
        fcm.unsubscribeFromTopic("all_devices");
        String token = registerGcm();
        // The subscription may complete later, so the test waits for it instead of asserting at
        // once.
        waitUntil(() -> fcm.getSubscribedTopics().contains("all_devices"));

        logIn("R001", "pass1");
        Set<String> topics = fcm.getSubscribedTopics();
        // A login adds all_registered and a per-reader topic; for R001 that is user_r001.
        assertTrue(topics.toString(), topics.contains("all_registered") && topics.contains("user_r001"));
        logOut();
        assertFalse(fcm.getSubscribedTopics().contains("user_r001"));
        // logged out, the app sends no account: the reader's message comes from the id the server kept
        waitUntil(() -> serverMessages(token).contains(R001_MESSAGE));
        assertTrue(String.join("\n", receivedMessages()).contains(R001_MESSAGE));
    }

    @Test
    public void loginShowsTheReadersCountOnTheTabBadgeUntilThatTabIsOpened() {
        MainTabActivity tabs = logIn("R002", "pass2");
        assertTrue(String.valueOf(topDialog()), topDialog() != null);
        // The tab's index is stored as a string resource and parsed here.
        int at = Integer.parseInt(tabs.getString(R.string.tab_notify_location));
        View tab = MainTabActivity.tabHost.getTabWidget().getChildTabViewAt(at);
        android.widget.TextView badge = tab.findViewById(R.id.count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // R002's login leaves a count of one on the badge; opening that tab hides it.
        assertEquals("1", badge.getText().toString());
        tab.performClick();
        idleFor(500);
        assertEquals(View.GONE, badge.getVisibility());
    }
}
