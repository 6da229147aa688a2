package jaltetix.phone.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/** Opens the reader's screens from the launcher, as a user reaches them, and reads what they show. */
public abstract class AccountTestBase extends AppTestBase {

    /** The "info" tab's "我的帳號" segment -> its menu list (the account Node of menu.xml). */
    MainTabActivity openAccountMenu() {
        MainTabActivity tabs = openTab("info");
        accountMenu(tabs);
        return tabs;
    }

    static void accountMenu(MainTabActivity tabs) {
        ((android.widget.TabHost) tabs.findViewById(R.id.TabHost01)).setCurrentTabByTag("info_account");
        idleFor(500);
        tapRow(tabs, 0);
    }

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
}
