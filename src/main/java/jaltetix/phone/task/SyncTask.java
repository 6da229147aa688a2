/*
 * Runs the shared synchronization request with the session's credentials when present and parses
 * the reply with an items parser.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.xml.ItemsParser;

public final class SyncTask extends SynchronizeTask {

    public SyncTask(final Context context, final UserSession session, final String url) {
        super(context, session, url);
    }


    @Override public final void createHandler() {
        handler = new ItemsParser();
    }
}
