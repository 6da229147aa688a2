/*
 * Requests configuration with no credentials: the null session makes the base class send the URL
 * without id or pw parameters, and a no-account handler parses the reply.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.xml.NoAccountXmlHandler;

public final class ConfigNoAccountTask extends SynchronizeTask {

    public ConfigNoAccountTask(final Context context, final String url) {
        super(context, null, url);
    }


    @Override public final void createHandler() {
        handler = new NoAccountXmlHandler();
    }

}
