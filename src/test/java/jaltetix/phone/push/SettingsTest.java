/*
 * Starts TargetTypeSetting the way the system opens an app's settings, by resolving an
 * ACTION_APPLICATION_PREFERENCES intent against the manifest. Its list is read as "label|value"
 * rows. Choices are made in each group's dialog. The language row switches
 * AppConfig.currentLanguage and the texts, and the push-category row changes which messages the
 * push server sends for the device's token. A cancel leaves the row as it was. Reopening the
 * screen shows the choices were saved, and the language is reset after each test.
 */
package jaltetix.phone.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeFragment;
import jaltetix.phone.targettype.TargetTypeSetting;

/** S5: the settings screen, started as the system starts an app's settings. */
public class SettingsTest extends PushTestBase {

    /** The language lives in AppConfig for the process; later tests start from the default. */
    @org.junit.After
    public void defaultLanguage() {
        // Without this reset, a test that switched to "gb" would leave later tests in simplified
        // Chinese.
        AppConfig.currentLanguage = "zh";
    }

    TargetTypeSetting openSettings() {
        runTasksAtOnce();
        Intent prefs = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app().getPackageName());
        // Resolving first checks that the manifest routes the settings intent to
        // TargetTypeSetting; the activity is then built with that intent.
        ActivityInfo found = app().getPackageManager().resolveActivity(prefs, 0).activityInfo;
        assertEquals(TargetTypeSetting.class.getName(), found.name);
        TargetTypeSetting settings = Robolectric.buildActivity(TargetTypeSetting.class,
                prefs.setClassName(found.packageName, found.name)).setup().get();
        idleFor(100);
        return settings;
    }

    static List<String> rows(TargetTypeSetting settings) {
        return rows((ListView) settings.findViewById(R.id.listView));
    }

    /** Opens a group's dialog, taps the given choices and confirms. */
    static void choose(TargetTypeSetting settings, int row, int... items) {
        tapRow(settings.findViewById(R.id.listView), row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem toggles each listed item in turn, so one call can switch some items off and
        // others on.
        for (int item : items) shadowOf(dialog).clickOnItem(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }

    @Test
    public void choicesAreSavedShownAgainAndTheNodesSentToThePushServer() throws Exception {
        TargetTypeSetting settings = openSettings();
        // By default the language row shows 繁體中文 and the category row shows two categories,
        // followed by the additional rows Library news and About the library.
        assertEquals("[語言|繁體中文, 推播類別|最新消息, 活動訊息, Library news, About the library]", rows(settings).toString());

        String token = registerGcm();
        // Item 0 goes off and item 2 on, so the row now lists 活動訊息 and 借閱通知.
        choose(settings, 1, 0, 2); // off 最新消息, on 借閱通知
        assertEquals("推播類別|活動訊息, 借閱通知", rows(settings).get(1));
        waitUntil(() -> serverMessages(token).contains("寒假閱讀集點開跑"));
        String shown = String.join("\n", receivedMessages());
        // A message under the newly chosen category reaches the screen, and one under the dropped
        // category does not.
        assertTrue(shown, shown.contains("寒假閱讀集點開跑") && !shown.contains("新興分館閱覽室整修公告"));

        choose(settings, 0, 1);
        // Item 1 of the language dialog sets gb.
        assertEquals("gb", AppConfig.currentLanguage);
        // saved: the screen opened again shows the choices
        assertEquals("[语言|简体中文, 推播类别|活动讯息, 借阅通知, Library news, About the library]",
                rows(openSettings()).toString());
    }

    @Test
    public void cancelKeepsTheChoiceAndAnAdditionalNodeOpensItsPage() {
        launch(); // the app has run before: its files are on the device
        TargetTypeSetting settings = openSettings();
        tapRow(settings.findViewById(R.id.listView), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        // Cancelling after tapping another language keeps 繁體中文.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertEquals("語言|繁體中文", rows(settings).get(0));

        // Row 3, About the library, opens its page in the settings' fragment container instead of
        // a dialog.
        tapRow(settings.findViewById(R.id.listView), 3);
        TargetTypeFragment page = (TargetTypeFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        String html = shadowOf((WebView) page.getView().findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("民國43年成立"));
    }
}
