/*
 * Fetches which branches hold a given book and turns each branch id in the reply into a locally
 * stored branch record. The constructor builds the request URL and adds account parameters from
 * the current session when an account is present. The background step opens the stream, parses it
 * for branch ids and looks each id up in the KeepSiteInfo table. Ids with no local row are
 * dropped, so the result depends on that table already being filled. On the UI thread, listeners
 * run only after a successful parse with HTTP 200; any other outcome clears them and shows an
 * error toast for the status code.
 */
package jaltetix.phone.branch;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.SecureHttpClient;

/**
 * 同步各分館持有狀況
 *
 */
public final class BranchHoldingSyncTask extends
        AsyncTask<Void, Void, Boolean> {
    /**
     * Listeners notified on success. Callers add to this list before the task runs, and it is
     * emptied on failure.
     */
    ArrayList<TaskListener> callbacks;
    /**
     * Filled in the background with one entry for each id that has a local row, in the order the
     * reply lists them.
     */
    List<BranchInfo> branches;
    private WeakReference<Context> contextRef;
    private String requestUrl;
    private int statusCode;
    public BranchHoldingSyncTask(Context context, String bookId) {
        contextRef = new WeakReference<Context>(context);
        callbacks = new ArrayList<TaskListener>();
        branches = new ArrayList<BranchInfo>();
        // 加入bookid參數
        UserSession userSession = UserSession.getInstance();
        // Without a session account, the request carries only the book id parameter.
        if ( userSession!=null && userSession.account != null){
            requestUrl =AppConfig.dataSource
                    + "BookSearchModel:GetAtLibHoldByBid&id="+URLEncoder.encode(userSession.account)+"&pw="+userSession.getPasswordParam()
                    + "&parameter=id:"
                    + bookId ;
        }else{
            requestUrl =AppConfig.dataSource
                    + "BookSearchModel:GetAtLibHoldByBid"
                    + "&parameter=id:"
                    + bookId ;
        }
    }

    @Override
    protected final Boolean doInBackground(Void[] params) {
        return loadBranches();
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // A cancelled task skips this whole block, so its listeners are neither run nor cleared.
        if (!isCancelled()) {
            if (result) {
            	// Parsing can succeed on a non-200 reply, so the status code is checked on its
            	// own.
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
            	AppConfig.showErrorToast(statusCode);
            }
        }
    }

    private Boolean loadBranches() {
        try {
        	SecureHttpClient client = new SecureHttpClient(); 
			InputStream in =client.openStream(contextRef.get(),requestUrl,"");
            // Read before parsing, so the code is kept even if the body then fails to parse. If
            // openStream throws, it stays 0 and the toast receives 0.
            statusCode = client.responseCode;
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            BranchHoldingParser handler = new BranchHoldingParser();
            InputSource is = new InputSource(in);
            is.setEncoding("UTF-8");
            sp.parse(is, handler);
            in.close();
            List<String> ids = handler.ids;
            if (ids != null) {
                for (int i = 0; i < ids.size(); i++) {
                    // A fresh DAO is needed for each id, because findByKeepSiteId closes the
                    // database it opened.
                    KeepSiteInfoDao dao = new KeepSiteInfoDao(
                            contextRef.get());
                    BranchInfo branch = dao.findByKeepSiteId(ids.get(i));
                    if (branch != null) {
                        branches.add(branch);
                    }
                }
            }
            // Returns true even when no id matched a local row, which leaves branches empty.
            return true;
        } catch (Exception ex) {
            AppConfig.logDebug("GetAtLibHoldByBidSyncTask exception..."
                    + ex.toString());
            return false;
        }
    }
}
