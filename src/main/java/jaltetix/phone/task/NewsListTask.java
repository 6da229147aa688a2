/*
 * Downloads the news list on a background thread and parses its XML rows into NewsItem objects.
 * The constructor builds a fixed request URL from AppConfig.dataSource and prepares a progress
 * dialog, which onPreExecute shows. fetchNews fetches and parses the list. onPostExecute dismisses
 * the dialog and notifies listeners only when parsing finished and the status was 200; otherwise
 * it clears them and shows an error toast. Listeners read the public items list when notified.
 */
package jaltetix.phone.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import jaltetix.phone.branch.LibraryRowParser;
import jaltetix.phone.branch.NewsItem;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.utils.SecureHttpClient;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

@SuppressWarnings("rawtypes")
public final class NewsListTask extends AsyncTask {

    private WeakReference<Context> contextRef;

    private String requestUrl;

    private int statusCode;

    public List<TaskListener> listeners;

    private ProgressDialog progressDialog;

    /**
     * Starts empty and is replaced by the parser's rows only after a full parse, so a failed fetch
     * leaves it empty.
     */
    public List<NewsItem> items;

    @Override protected final Object doInBackground(final Object[] params) {
        return fetchNews();
    }

    @Override protected final void onPostExecute(final Object result) {
        final Boolean success = (Boolean) result;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // If openStream fails before a status is read, statusCode stays 0, and the toast shows 0.
        if (success) {
            if (statusCode == 200) {
                for (TaskListener listener : listeners) {
                    listener.onComplete();
                }
            } else {
                listeners.clear();
                AppConfig.showErrorToast(statusCode);
            }
        } else {
            listeners.clear();
            AppConfig.showErrorToast(statusCode);
        }
    }

    public NewsListTask(final Context context) {
        this.contextRef = new WeakReference<Context>(context);
        requestUrl = AppConfig.dataSource
                + "ReaderInfoModel:GIPNewsLP&id=NEWS_ACCOUNT_ID&pw=NEWS_ACCOUNT_PASSWORD";
        listeners = new ArrayList<TaskListener>();
        items = new ArrayList<NewsItem>();
        progressDialog = new ProgressDialog(contextRef.get());
    }

    @Override protected final void onPreExecute() {
        progressDialog.setTitle(R.string.common_wait);
        progressDialog.setMessage(contextRef.get().getString(R.string.common_processing));

        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    private Boolean fetchNews() {
        try {
            InputStream is;
            
            SecureHttpClient client = new SecureHttpClient();

            is = client.openStream(contextRef.get(), requestUrl, "");
            statusCode = client.responseCode;

            // =================================================
            // for Parser
            // ==========
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();

            final LibraryRowParser xh = new LibraryRowParser();
            InputSource source = new InputSource(is);
            // Decodes the reply as UTF-8.
            source.setEncoding("UTF-8");
            parser.parse(source, xh);
            is.close();
            items = xh.rows;

            return true;

        } catch (Exception e) {
            // Any network or parse exception is logged here and turned into a false result.
            AppConfig.logDebug("GetNQULibraryNewsListTask exception..." + e.toString());
        }

        return false;
    }

}
