/*
 * Dialog button listener that answers a WebView certificate error by calling proceed on the held
 * SslErrorHandler, so the page keeps loading. It then closes the dialog.
 */
package jaltetix.phone.targettype;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class SslProceedListener implements DialogInterface.OnClickListener {
    final SslErrorHandler handler;
    final WebClient client;

    SslProceedListener(WebClient client, final SslErrorHandler sslErrorHandler) {
        this.client = client;
        handler = sslErrorHandler;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.handler.proceed();
        dialogInterface.dismiss();
    }
}
