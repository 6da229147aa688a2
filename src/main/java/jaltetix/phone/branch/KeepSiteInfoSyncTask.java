/*
 * Downloads the full branch list and its root status in the background and leaves the parsed
 * results in public fields for listeners to read. The constructor fixes the request URL, and
 * doInBackground opens the stream, records the HTTP status and parses with BranchListParser. On
 * the UI thread, listeners run only when parsing succeeded and the status was 200. Otherwise they
 * are cleared, and no message is shown.
 */
package jaltetix.phone.branch;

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
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.SecureHttpClient;

/**
 * 同步BranchKeepsiteInfo
 *
 */
public final class KeepSiteInfoSyncTask extends AsyncTask<Void, Void, Boolean> {
    public ArrayList<TaskListener> callbacks;
    /**
     * Null until a load succeeds, since the constructor does not create it. After that it is the
     * parser's own list.
     */
    public List<BranchInfo> branches;
    /**
     * The status read from the response root, set only on success.
     */
    public String status;
    private WeakReference<Context> contextRef;
    private String requestUrl;
    private int statusCode;

    public KeepSiteInfoSyncTask(Context context) {
        this.contextRef = new WeakReference(context);
        this.callbacks = new ArrayList();
        this.requestUrl = (AppConfig.dataSource + "LBSInfolModel:KeepsiteInfo");
        AppConfig.logDebug("request=" + this.requestUrl);
        
    }

    protected final Boolean doInBackground(Void[] params) {
        return loadBranches();
    }

    protected final void onPostExecute(Boolean result) {
        if (!isCancelled()) {
            if (result) {
            	// A successful parse of a non-200 reply still counts as a failure here.
            	if (this.statusCode==200){
                    for (TaskListener task : this.callbacks)
                        task.onComplete();
            	}else{
                    this.callbacks.clear();
            	}
            } else {
                this.callbacks.clear();
            }
        }
    }

    private Boolean loadBranches() {
        try {
			SecureHttpClient client = new SecureHttpClient(); 
			InputStream in =client.openStream(contextRef.get(),this.requestUrl,"");
            // Taken before parsing, so it reflects the reply even if parsing later throws. It
            // stays 0 when openStream itself throws.
            statusCode = client.responseCode;
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            BranchListParser handler = new BranchListParser();
            InputSource is = new InputSource(in);
            is.setEncoding("UTF-8");
            sp.parse(is, handler);
            in.close();
            this.branches = handler.branches;
            this.status = handler.rootStatus;
            return true;
        } catch (Exception ex) {
            AppConfig.logDebug("KeepSiteInfoSynchronizeTask exception..." + ex
                    .toString());
        }
        return false;
    }

}
