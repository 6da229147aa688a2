/*
 * Toolbar click listener that moves the fragment's WebView one page back. It does nothing when
 * there is no history.
 */
package jaltetix.phone.targettype;

import android.view.View;

final class GoBackListener implements View.OnClickListener {
    final WebFragment fragment;

    GoBackListener(WebFragment webFragment) {
        fragment = webFragment;
    }

    @Override
    public final void onClick(View view) {
        if (this.fragment.webView.canGoBack()) {
            this.fragment.webView.goBack();
        }
    }
}
