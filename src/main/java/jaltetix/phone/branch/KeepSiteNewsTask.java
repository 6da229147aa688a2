/*
 * Loads the news list for one branch and shows a progress dialog while it runs. The constructor
 * builds the request URL from the branch id and creates the dialog, which onPreExecute labels and
 * shows. The background step fetches the rows and parses them with LibraryRowParser into
 * newsItems. onPostExecute dismisses the dialog, then notifies listeners on a 200 reply, or clears
 * them and shows an error toast otherwise.
 */
package jaltetix.phone.branch;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.SecureHttpClient;

public final class KeepSiteNewsTask extends AsyncTask<Void, Void, Boolean> {
	List<TaskListener> callbacks;
	/**
	 * Starts empty and is replaced by the parser's list on success, so its contents are final only
	 * once onComplete runs.
	 */
	List<NewsItem> newsItems;
	private ProgressDialog progressDialog;
	private WeakReference<Context> contextRef;
	private String requestUrl;
	private int statusCode;

	public KeepSiteNewsTask(Context context,String keepsiteId) {
		contextRef = new WeakReference<Context>(context);
		callbacks = new ArrayList<TaskListener>();
		newsItems = new ArrayList<NewsItem>();
		// The ksFlag:Y parameter is sent together with the branch id on every request.
		requestUrl = AppConfig.dataSource + "LBSInfolModel:TPLibraryNewsList&parameter=ksFlag:Y"+"&parameter=keepsiteId:"+keepsiteId;
        progressDialog = new ProgressDialog(contextRef.get());
	}

	@Override
	protected final void onPreExecute() {
		// 使用ProgressDialog
		progressDialog.setTitle(R.string.common_wait);
		// Needs the context to be alive when the task starts; the weak reference yields null once
		// it has been collected.
		progressDialog.setMessage(contextRef.get().getString(
                R.string.common_processing));
		if (progressDialog != null)
			progressDialog.show();
	}

	@Override
	protected final Boolean doInBackground(Void[] params) {
		return loadNews();
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (result) {
        	if (statusCode==200){
                for (final TaskListener task : callbacks) {
                    task.onComplete();
                }
        	}else{
                callbacks.clear();
                AppConfig.showErrorToast(statusCode);
        	}
        } else {
            callbacks.clear();
        	// When openStream throws before the status is read, statusCode is still 0, and that is
        	// what the toast receives.
        	AppConfig.showErrorToast(statusCode);
        }
	}

	private Boolean loadNews() {
		try {
        	SecureHttpClient client = new SecureHttpClient(); 
			InputStream in =client.openStream(contextRef.get(),requestUrl,"");
            // Recorded right after the stream opens, so a later parse failure still reports the
            // real HTTP code.
            statusCode = client.responseCode;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			LibraryRowParser handler = new LibraryRowParser();
			InputSource is = new InputSource(in);
			is.setEncoding("UTF-8");
			sp.parse(is, handler);
			in.close();
			// Replaces the initial empty list with the parser's list.
			this.newsItems = handler.rows;
			return true;
		} catch (Exception ex) {
			AppConfig.logDebug("KeepSiteInfoSynchronizeTask exception..."
					+ ex.toString());
			return false;
		}
	}
}
