/*
 * Toolbar click listener that moves the fragment's WebView one page forward. It does nothing when
 * there is no forward history.
 */
package jaltetix.phone.targettype;

import android.view.View;

final class GoForwardListener implements View.OnClickListener {
    final WebFragment fragment;

    GoForwardListener(WebFragment webFragment) {
        fragment = webFragment;
    }

    @Override
    public final void onClick(View view) {
        if (this.fragment.webView.canGoForward()) {
            this.fragment.webView.goForward();
        }
    }
}
