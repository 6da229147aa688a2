/*
 * Runs the shared synchronization request and parses the reply with a status parser.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.xml.StatusParser;

public final class KeyedSyncTask extends SynchronizeTask {

    public KeyedSyncTask(final Context context, final UserSession session, final String url,
            final String processTitle) {
        super(context, session, url);
        // Assigned after super returns, so createHandler in the base constructor runs before this
        // is set.
        actionName = processTitle;
    }

    
    @Override public final void createHandler() {
        handler = new StatusParser();
    }

}
