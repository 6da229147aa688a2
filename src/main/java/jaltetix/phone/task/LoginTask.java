/*
 * Logs a user in on a background thread and records the result in the shared UserSession. The
 * constructor URL-encodes the credentials into the request URL, and onPreExecute shows a progress
 * dialog the user cannot cancel. login sends the request and parses the XML reply; onPostExecute
 * then dismisses the dialog and either notifies listeners or shows an error toast. login reports
 * the no-network and rejected-login cases through publishProgress, which onProgressUpdate turns
 * into alert dialogs. If the user asked to be remembered, the credentials are encrypted and
 * written to a private file; if not, that file is deleted.
 */
package jaltetix.phone.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.utils.FileCrypto;
import jaltetix.phone.utils.SecureHttpClient;
import jaltetix.phone.xml.LoginXmlHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

@SuppressWarnings("rawtypes")
public final class LoginTask extends AsyncTask {

    private String requestUrl;

    private List<TaskListener> listeners;

    private ProgressDialog progressDialog;

    private String encodedAccount, encodedPassword;

    /**
     * Set only after the server answers success.
     */
    public boolean loginSuccess = false;

    /**
     * Stays 0 when no request is made, and onPostExecute treats that as an error.
     */
    private int statusCode;

    private boolean keepChecked = false;

    /**
     * Whether confirming the login-failure dialog navigates back.
     */
    boolean showRetry;

    WeakReference<Context> contextRef;

    @Override protected final Object doInBackground(final Object[] params) {
        return login();
    }

    @Override protected final void onPostExecute(final Object result) {
        final Boolean success = (Boolean) result;

        if (!isCancelled()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Listeners are called only when the request completed and the status was 200. A
            // no-network run returns true with status 0 and lands in the toast branch, which
            // clears the listeners so they are never called.
            if (success) {
                if (statusCode == 200) {
                    for (final TaskListener listener : listeners) {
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
    }

    @Override protected final void onProgressUpdate(final Object[] values) {
        // Progress values are codes, not percentages: 0 means no network, and 1 means the server
        // rejected the login.
        final Integer[] index = (Integer[]) values;
        if (index[0] == 0) {
            // 無網路
            new AlertDialog.Builder(contextRef.get())
                    .setTitle(contextRef.get().getResources()
                            .getText(R.string.common_networkDisconnectTitle)
                            .toString())
                    .setMessage(
                            contextRef.get().getResources()
                                    .getText(R.string.common_networkDisconnectkMsg)
                                    .toString())
                    .setPositiveButton(R.string.common_confirm, null)
                    .show();
        } else if (index[0] == 1) {
            // 登入失敗

            // 判斷回傳失敗訊息
            String faildMsg;

            // login stores loginMessage before it publishes code 1, so the server's own text takes
            // precedence over the default string.
            if (!TextUtils.isEmpty(UserSession.getInstance().loginMessage)) {
                faildMsg = UserSession.getInstance().loginMessage;
            } else {
                faildMsg = contextRef.get().getResources()
                        .getText(R.string.login_failed).toString();
            }

            // 顯示Dialog
            new AlertDialog.Builder(contextRef.get())
                    .setTitle(
                            contextRef.get().getResources()
                                    .getText(R.string.common_sorry).toString())
                    .setMessage(faildMsg)
                    .setPositiveButton(R.string.common_confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog,
                                        final int which) {
                                    // On retry, the previous fragment is restored if the back
                                    // stack has one; otherwise the first tab is selected. The cast
                                    // requires the context to be a FragmentActivity.
                                    if (showRetry) {
                                        if (((FragmentActivity) contextRef.get())
                                            .getSupportFragmentManager()
                                            .getBackStackEntryCount() > 0) {
                                            AppConfig.logDebug("FragmentActivity");
                                            ((FragmentActivity) contextRef.get())
                                                .getSupportFragmentManager()
                                                .popBackStack();
                                        } else {
                                            AppConfig.logDebug("cancel");
                                            MainTabActivity.tabHost.setCurrentTab(0);
                                        }
                                    }
                                }
                            })
                    .show();
        }
    }

    public LoginTask(final Context context, final String account,
            final String password, final String url, final boolean showRetry,
            final boolean isChecked) {

        this.contextRef = new WeakReference<Context>(context);
        this.progressDialog = new ProgressDialog(context);
        this.listeners = new ArrayList<TaskListener>();

        AppConfig.logDebug(url);

        // Encoded for the query string so that an & cannot start a new parameter. For example,
        // account a b becomes a+b and password p&w becomes p%26w.
        encodedAccount = URLEncoder.encode(account);
        encodedPassword = URLEncoder.encode(password);

        requestUrl = url + "&id=" + encodedAccount + "&pw=" + encodedPassword;

        this.showRetry = showRetry;

        this.keepChecked = isChecked;
    }

    public final void addListener(final TaskListener listener) {
        listeners.add(listener);
    }

    @Override protected final void onPreExecute() {
        // Not cancelable, so it stays on screen until onPostExecute or onCancelled dismisses it.
        progressDialog.setTitle(R.string.common_wait);
        progressDialog.setMessage(contextRef.get().getString(R.string.logining));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private Boolean login() {
        InputStream is;

        // No request is made: the dialog is raised through publishProgress and true is returned,
        // leaving statusCode at 0.
        if (!AppConfig.isNetworkAvailable(contextRef.get())) {
            this.publishProgress(new Integer[] { 0 });
        } else {
            try {

                // =================================================
                // set URL
                // ==========
                SecureHttpClient client = new SecureHttpClient();

                is = client.openStream(contextRef.get(), requestUrl);
                statusCode = client.responseCode;

                // =================================================
                // for Parser
                // ==========
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();

                LoginXmlHandler xh = new LoginXmlHandler();
                InputSource source = new InputSource(is);
                // Decodes the reply as UTF-8.
                source.setEncoding("UTF-8");
                parser.parse(source, xh);
                is.close();

                // =================================================
                // parse status
                // ==========
                AppConfig.logDebug("login status" + xh.status);
                // Stored before the status check so that onProgressUpdate can show the server's
                // message for a rejected login.
                UserSession.getInstance().loginMessage = xh.message;

                // Case-insensitive match. A null status throws into the catch below, and the task
                // then returns false.
                if (xh.status.toLowerCase().equals("success")) {
                    loginSuccess = true;
                    AppConfig.logDebug("login status success 1");

                    // =================================================
                    // set login success
                    // ==========
                    final UserSession session = UserSession.getInstance();
                    // Reverses the constructor's URL encoding, so the session and the saved file
                    // hold the raw values despite the field names.
                    encodedAccount = URLDecoder.decode(encodedAccount);
                    session.account = encodedAccount;
                    encodedPassword = URLDecoder.decode(encodedPassword);
                    session.password = encodedPassword;
                    xh.fill(session);
                    session.cookie = client.cookie;

                    AppConfig.logDebug("login status success 2");

                    AppConfig.logDebug("login status success 4");

                    // pwd file path
                    final String pwdpath = contextRef.get().getFilesDir()
                            .getAbsolutePath() + "/tmp.data";
                    // If we needs to save pwd ...
                    AppConfig.logDebug("isKeepChecked = " + keepChecked);

                    if (keepChecked) {
                        try {
                            String content;

                            if (contextRef
                                    .get()
                                    .getString(R.string.isPwUrlEncode)
                                    .equals("true")) {
                                // Joins account and password with a comma, encrypts the bytes with
                                // FileCrypto, and Base64-encodes them with NO_WRAP so the stored
                                // text has no line breaks.
                                content = new String(
                                        Base64.encode(FileCrypto
                                                .encrypt((encodedAccount
                                                        + ","
                                                        + encodedPassword)
                                                        .getBytes()), Base64.NO_WRAP));
                            } else {
                                content = new String(
                                        Base64.encode(FileCrypto
                                                .encrypt((encodedAccount
                                                        + ","
                                                        + encodedPassword)
                                                        .getBytes()), Base64.NO_WRAP));
                            }

                            // Any earlier file is removed before the new content is written.
                            final File tmpFile = new File(pwdpath);

                            // delete file
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                                AppConfig.logDebug("tmpFile delete in "
                                        + "LoginSynchronizeTask");
                            }

                            final FileOutputStream fos = contextRef.get().openFileOutput("tmp.data",
                                    Context.MODE_PRIVATE);
                            fos.write(content.getBytes());
                            fos.close();
                            AppConfig.logDebug("pwd file written");

                            AppConfig.logDebug("tmpFile replace in " + "LoginSynchronizeTask");
                        } catch (final Exception e) {
                            // A write failure is only logged; the login still counts as
                            // successful.
                            AppConfig.logDebug(e.toString());
                            AppConfig.logDebug("error @ writing pwd file:"
                                    + e.getLocalizedMessage());
                        }
                    } else {
                        // 沒有勾選記住我 ＝＞ 刪除檔案
                        final File tmpFile = new File(pwdpath);
                        // delete file
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                            AppConfig.logDebug("tmpFile delete in " + "LoginSynchronizeTask");
                        }
                    }
                } else {
                    // A rejected login still returns true, so with HTTP 200 the listeners run and
                    // must read loginSuccess to tell the outcome.
                    this.publishProgress(new Integer[] { 1 });
                }
            } catch (final Exception e) {
                // Any I/O, parse or null failure ends here. Returning false makes onPostExecute
                // clear the listeners and toast statusCode.
                AppConfig.logDebug("Login Synchronize Task exception..." + e.getMessage());
                return false;
            }
        }

        return true;
    }

    @Override protected final void onCancelled() {
        // onPostExecute does not run for a cancelled task, so the progress dialog is dismissed
        // here instead.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onCancelled();
    }
}
