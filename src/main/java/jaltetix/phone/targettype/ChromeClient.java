/*
 * WebChromeClient for WebFragment that handles script-driven window closing by moving the
 * fragment's WebView back in its history. onCloseWindow goes back when it can. When the close is
 * refused and logged to the console, onConsoleMessage goes back, or reloads the fragment's target
 * URL when there is no history.
 */
package jaltetix.phone.targettype;

import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ChromeClient extends WebChromeClient {
    final WebFragment fragment;

    ChromeClient(WebFragment webFragment) {
        fragment = webFragment;
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean userGesture, Message resultMsg) {
        return super.onCreateWindow(webView, isDialog, userGesture, resultMsg);
    }

    @Override
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        return super.onJsAlert(webView, url, message, result);
    }

    @Override
    public final void onCloseWindow(WebView webView) {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Matches only the exact console text logged when a script closes a window it did not
        // open; other messages are ignored.
        if ("Scripts may close only the windows that were opened by it."
                .equals(consoleMessage.message())) {
            if (fragment.webView.canGoBack()) {
                fragment.webView.goBack();
            } else {
                fragment.webView.loadUrl(fragment.targetUrl);
            }
        }
        // Returns true for every console message, marking each as handled by the client.
        return true;
    }
}
