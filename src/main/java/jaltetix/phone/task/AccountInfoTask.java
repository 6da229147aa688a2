/*
 * Runs the shared synchronization request with an account XML handler and exposes the parsed
 * account text once the task has finished.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.xml.AccountXmlHandler;

public final class AccountInfoTask extends SynchronizeTask {

    public AccountInfoTask(final Context context, final UserSession session, final String url) {
        super(context, session, url);
    }


    @Override public final void createHandler() {
        handler = new AccountXmlHandler();
    }

    public final String getAccountInfo() {
        // The cast holds because createHandler installs this handler type.
        return ((AccountXmlHandler) handler).accountInfo;
    }
}
