/*
 * Runs the shared synchronization request with no session, so no credentials are appended, and
 * parses the reply with a guest response handler.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.xml.GuestResponseHandler;

public final class NoAccountSyncTask extends SynchronizeTask {

    public NoAccountSyncTask(final Context context, final String url) {
        super(context, null, url);
    }

    @Override public final void createHandler() {
        handler = new GuestResponseHandler();
    }
}
