/*
 * Toolbar click listener that reloads the page currently shown in the fragment's WebView.
 */
package jaltetix.phone.targettype;

import android.view.View;

final class RefreshListener implements View.OnClickListener {
    final WebFragment fragment;

    RefreshListener(WebFragment webFragment) {
        fragment = webFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.webView.reload();
    }
}
