/*
 * Hands each WebView download to another app: it builds a VIEW intent for the download URL and
 * starts it from the fragment.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

final class DownloadHandler implements DownloadListener {
    final WebFragment fragment;

    DownloadHandler(WebFragment webFragment) {
        fragment = webFragment;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        // A URL containing a hyphen is sent only to one named browser package; any other URL may
        // open in any app that accepts VIEW.
        if(url.contains("-")) {
            intent.setPackage("com.android.chrome");
        }
        fragment.startActivity(intent);
    }
}
