package jaltetix.phone.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;

import jaltetix.phone.AppTestBase;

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
}
