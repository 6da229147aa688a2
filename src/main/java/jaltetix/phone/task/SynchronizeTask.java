/*
 * Base for tasks that fetch an XML document and parse it off the main thread with a SAX handler
 * supplied by the subclass. The constructor builds the request URL, appending encoded credentials
 * when the session has an account. It then calls createHandler, so the handler exists before
 * execute. sync sends the request with a browser-style User-Agent and parses the reply into that
 * handler. onPostExecute then notifies listeners on HTTP 200, or clears them and toasts the code.
 * When the context is MainTabActivity, its progress indicator is shown while the task runs and
 * hidden by onPostExecute or the no-network notice.
 */
package jaltetix.phone.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebSettings;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.utils.SecureHttpClient;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("rawtypes")
public abstract class SynchronizeTask extends AsyncTask {

    protected String actionName;

    private boolean showErrors = true;

    private WeakReference<Context> contextRef;

    private String requestUrl;

    private ArrayList<TaskListener> listeners;

    /**
     * Set by createHandler; subclasses read their parsed results from it after completion.
     */
    protected DefaultHandler handler;

    /**
     * Stays 0 when no request is sent, for example when there is no network, and that is treated
     * as an error.
     */
    private int responseCode;

    /**
     * True only when the whole reply was parsed. The local variable of the same name in
     * onPostExecute shadows this field.
     */
    public boolean success = false;

    @Override protected Object doInBackground(final Object[] params) {
        return sync();
    }

    @Override
    protected void onPostExecute(final Object result) {
        final Boolean success = (Boolean) result;

        if (!isCancelled()) {
            if (success) {
                if (responseCode == 200) {
                    for (final TaskListener listener : listeners) {
                        listener.onComplete();
                    }
                } else {
                    // A no-network run returns true with responseCode 0, so it ends up here: the
                    // listeners are cleared and never notified.
                    listeners.clear();

                    if (showErrors) {
                        AppConfig.showErrorToast(responseCode);
                    }
                }
            } else {
                listeners.clear();

                if (showErrors) {
                    AppConfig.showErrorToast(responseCode);
                }
            }
            if (contextRef.get() instanceof MainTabActivity) {
                MainTabActivity.setProgressVisible(false);
            }
        }
    }

    @Override
    protected void onProgressUpdate(final Object[] values) {
        final Integer[] index = (Integer[]) values;

        // Code 0 is the only value sync publishes, and it means there is no network.
        if (index[0] == 0) {
            AppConfig.showGlobalToast(contextRef.get().getResources()
                .getText(R.string.common_networkDisconnectkMsg).toString());

            if (contextRef.get() instanceof MainTabActivity) {
                MainTabActivity.setProgressVisible(false);
            }
        }
    }

    public SynchronizeTask(final Context context, final UserSession session,
            final String url) {
        this.contextRef = new WeakReference<Context>(context);
        this.listeners = new ArrayList<TaskListener>();

        // Credentials are added only when an account is known. For example, account a b gives
        // &id=a+b, followed by &pw= and the value of getPasswordParam as returned.
        if (session == null || session.account == null) {
            // for no account
            this.requestUrl = AppConfig.dataSource + url;
        } else {
            // for account
            this.requestUrl = AppConfig.dataSource + url + "&id=" + URLEncoder.encode(session.account)
                    + "&pw=" + session.getPasswordParam();
        }

        // Called from the constructor, so an override runs before the subclass constructor body
        // and sees the subclass's own fields still unset.
        createHandler();

        AppConfig.logDebug("action=" + url);
        // credentials are left out of the log
        AppConfig.logDebug("request=" + AppConfig.dataSource + url);

        if (contextRef.get() instanceof MainTabActivity) {
            MainTabActivity.setProgressVisible(true);
        }
    }

    public abstract void createHandler();

    public final void addListener(final TaskListener listener) {
        listeners.add(listener);
    }

    @Override protected void onPreExecute() {
        if (contextRef.get() instanceof MainTabActivity) {
            MainTabActivity.setProgressVisible(true);
        }
    }

    private Boolean sync() {
        // Fails before any network access if a subclass left the handler unset. This throw is
        // outside the try, so it is not turned into false.
        if (handler == null) {
            throw new NullPointerException("handler is null in HylibSynchronizeTask");
        }

        InputStream is;

        if (AppConfig.isNetworkAvailable(contextRef.get()))  {
            try {
                SecureHttpClient client = new SecureHttpClient();
                
                // Sets a 30-second timeout for this request.
                client.timeoutMillis = 30000;
                client.addHeader("User-Agent", userAgent());

                is = client.openStream(contextRef.get(), this.requestUrl);
                responseCode = client.responseCode;

                // =================================================
                // for Parser
                // ==========
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();

                InputSource source = new InputSource(is);
                source.setEncoding("UTF-8");

                parser.parse(source, handler);

                // Set before close, so a failure while closing leaves success true even though
                // sync returns false.
                success = true;
                is.close();

            } catch (Exception e) {
                AppConfig.logDebug("HylibSynchronizeTask exception..." + e.getMessage());
                return false;
            }
        } else {
            this.publishProgress(new Integer[] { 0 });
        }

        return true;
    }

    public final DefaultHandler getHandler() {
        return handler;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * @return user-agent String
     */
    private String userAgent() {
        String userAgent;

        // getDefaultUserAgent exists from API 17. Older devices, and any failure of that call,
        // fall back to the http.agent system property.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(contextRef.get());
            } catch (final Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }

        final StringBuffer sb = new StringBuffer();

        for (int i = 0, length = userAgent.length(); i < length; i++) {
            final char c = userAgent.charAt(i);

            if ((c > 0x1f) && (c < 0x7f)) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }

        return sb.toString();
    }

}
