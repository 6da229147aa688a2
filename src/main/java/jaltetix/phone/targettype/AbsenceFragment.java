/*
 * Shows a list of push messages fetched from a server, optionally behind a login. onCreate reads
 * the arguments, session and request URL. onCreateView empties the row list and, once login is
 * settled, calls requestMessages, which posts the device token and account with this fragment as
 * the DataLoader callback. onResponse turns the reply into row maps, or into a status row through
 * addStatusMessage, and binds every row in the shared messages list to the ListView through an
 * AlternatingRowAdapter.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.adapter.AlternatingRowAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.utils.DataLoader;
import jaltetix.phone.utils.ResponseCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AbsenceFragment extends Fragment implements ResponseCallback {
    /**
     * Argument flag: only the exact string "true" makes onCreateView require a login before
     * requesting messages.
     */
    protected String loginRequired;
    /**
     * Set in onCreateView; onResponse finds the list inside it, so a response needs an existing
     * view.
     */
    protected View rootView;
    private String serverUrl;
    private String tabTitle;
    private Context context;
    private Bundle arguments;
    private UserSession userSession;
    private ListView listView;
    private List<Map<String, Object>> messageItems;
    private List<Map<String, Object>> messages;
    private boolean loaded;
    private String absenceType;
    private String messagesUrl;

    public AbsenceFragment() {
        serverUrl = AppConfig.absenceClassLp;
        messageItems = new ArrayList<>();
        loaded = true;
        absenceType = "Abscence";
        messagesUrl = "";
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppConfig.logDebug("onCreate");
        // getArguments must return a bundle here, because the getString calls below read it
        // without a null check.
        arguments = getArguments();
        loginRequired = arguments.getString(AppConfig.needLoginKey);
        tabTitle = arguments.getString(AppConfig.textKey);
        userSession = UserSession.getInstance();
        context = getActivity();
        // The request endpoint comes from a string resource; getString needs the fragment
        // attached, which holds during onCreate.
        messagesUrl = getString(R.string.gcm_server_receive_message);
        // Created once per onCreate and emptied for each new view, so a response adds only to the
        // rows of the view it fills.
        messages = new ArrayList<>();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Empties the container before inflating, so this fragment's view replaces whatever the
        // container showed.
        viewGroup.removeAllViews();
        AppConfig.logDebug("onCreateView");
        rootView = layoutInflater.inflate(R.layout.absence_class, viewGroup, false);
        messages.clear();
        MainTabActivity.setTitleText(tabTitle);
        // Three paths lead to requestMessages: a session with account and login info, a successful
        // login dialog, or no login needed. On the dialog path the request starts on a new thread
        // from onSuccess. If login never succeeds, no request is made and the list stays empty.
        if (loginRequired != null && loginRequired.equals("true")) {
            if (userSession != null && userSession.account != null && userSession.getLoginInfo() != null) {
                AppConfig.logDebug("user login OK");
                requestMessages();
            } else {
                AppConfig.logDebug("needs to log in");
                AppConfig.showLoginDialog(getActivity(), new AppConfig.LoginCallback() {
                    @Override
                    public final void onSuccess() {
                        new Thread() {
                            @Override
                            public final void run() {
                                AbsenceFragment.this.requestMessages();
                            }
                        }.start();
                    }
                }, false);
            }
        } else {
            AppConfig.logDebug("does't need to log in");
            requestMessages();
        }
        return rootView;
    }

    private void requestMessages() {
        DataLoader dataLoader = new DataLoader();
        dataLoader.callback = this;
        JSONObject object = new JSONObject();
        // Token stored under "gcmTokenId"; when the key is absent the token is an empty string,
        // and it is still sent.
        String gcmTokenId = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("gcmTokenId", "");
        try {
            object.put("token", gcmTokenId);
            object.put("OS", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // account is added only when set, so the body is {"token": t, "OS": "Android", "account":
        // a} or the same without the account key.
        String userId = userSession.account;
        // login ok
        if(userId != null) {
            try {
                object.put("account", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The reply arrives in onResponse because callback was set to this above.
        dataLoader.request(messagesUrl, "POST", object);
    }

    @Override
    public final void onResponse(Object response) {
        try {
            // A reply that is not a JSONObject throws ClassCastException here; the outer catch
            // takes it and no adapter is set.
            JSONObject object = (JSONObject) response;
            if (object != null) {
                JSONObject json = object;
                try {
                    String result = json.getString("success");
                    // The comparison ignores case, so "yes" and "YES" both take the message path.
                    // Any other value, such as "NO" or "false", becomes a status row.
                    if (!result.isEmpty() && result.equalsIgnoreCase("YES")) {
                        result = json.getString("messages");
                        // The "messages" value is read as a string and parsed as a JSON array; an
                        // empty array adds no rows.
                        JSONArray jsonArray = new JSONArray(result);
                        if (jsonArray.length() != 0) {
                            int i = 0;
                            while (i < jsonArray.length()) {
                                json = (JSONObject) jsonArray.get(i);
                                Map<String, Object> map = new HashMap<>();
                                map.put("message", json.getString("message"));
                                // Server rows always get an empty taskId, while status rows use
                                // "0" or "1".
                                result = "";
                                map.put("taskId", result);
                                result = json.getString("time");
                                map.put("time", result);
                                messages.add(map);
                                i++;
                            }
                        }
                    } else {
                        addStatusMessage(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            } else {
                // A null reply is recorded as the empty-message status row.
                addStatusMessage("");
            }
            listView = (ListView) rootView.findViewById(R.id.absence_class_listview);

            // Keys bind in order to views: taskId to semaster, time to classsName, message to
            // date_and_section. Each response sets a new adapter over the same shared messages
            // list.
            AlternatingRowAdapter adapter = new AlternatingRowAdapter(this.context, messages, R.layout.absenceclass_simpleadapter,
                    new String[]{"taskId", "time", "message"},
                    new int[]{R.id.semaster, R.id.classsName, R.id.date_and_section});
            listView.setAdapter(adapter);
        }
        catch (Exception e) {
        }
    }

    /**
     * Appends one status row stamped with the current time. "NO" or "false", in any case, gives a
     * failure notice with taskId "0". An empty string gives an empty-messages notice with taskId
     * "1". Any other string gives a row holding only the time.
     */
    private void addStatusMessage(String successString) {
        Map<String, Object> msg = new HashMap<>();
        if (successString.equalsIgnoreCase("NO") || successString.equalsIgnoreCase("false")) {
            msg.put("message", "推播訊息接收失敗，請檢查相關推播服務");
            msg.put("taskId", "0");
        } else if (successString.isEmpty()) {
            msg.put("message", "推播訊息為空白，請檢查相關推播服務");
            msg.put("taskId", "1");
        }
        // The pattern gives year, month and day, each followed by a literal 年, 月 or 日 marker, then
        // two spaces and the time on a 24-hour clock.
        msg.put("time", new SimpleDateFormat("yyyy年-MM月-dd日  HH:mm:ss").format(new Date()));
        messages.add(msg);
    }
}
