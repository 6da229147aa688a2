/*
 * Dialog button listener that answers a WebView certificate error by calling cancel on the held
 * SslErrorHandler, which stops the load. It then closes the dialog.
 */
package jaltetix.phone.targettype;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class SslCancelListener implements DialogInterface.OnClickListener {
    final SslErrorHandler handler;
    final WebClient client;

    SslCancelListener(WebClient client, final SslErrorHandler sslErrorHandler) {
        this.client = client;
        handler = sslErrorHandler;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.handler.cancel();
        dialogInterface.dismiss();
    }
}
