/*
 * Fetches and lists the logged-in user's class schedule. onCreate reads the login requirement and
 * the tab title from the arguments. onCreateView either asks for login first, when the page
 * requires it and the session has no account or login info, or requests at once. requestClasses
 * posts the account to studentClassLp through DataLoader, with this fragment as the callback.
 * onResponse then rebuilds classes from the reply and binds them to the list through an
 * AlternatingRowAdapter.
 */
package jaltetix.phone.targettype.bus;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.adapter.AlternatingRowAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.utils.DataLoader;
import jaltetix.phone.utils.ResponseCallback;

/**
 * 學生課表 (StudentClass)：以登入帳號向 studentClassLp 查詢，列出學期、課名、日期與節次。
 * Request: POST JSON {"account": "...", "OS": "Android"}.
 * Response: {"success": "YES", "classes": [{"semester": "...", "className": "...", "dateAndSection": "..."}]}.
 */
public final class StudentClassFragment extends Fragment implements ResponseCallback {
	protected String loginRequired;
	protected View rootView;
	private String tabTitle;
	private Context context;
	private UserSession userSession;
	/**
	 * Refilled on every response and cleared first, so repeated replies never stack rows.
	 */
	private List<Map<String, Object>> classes = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		AppConfig.logDebug("onCreate");
		Bundle arguments = getArguments();
		loginRequired = arguments.getString(AppConfig.needLoginKey);
		tabTitle = arguments.getString(AppConfig.textKey);
		userSession = UserSession.getInstance();
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");
		rootView = inflater.inflate(R.layout.absence_class, container, false);
		MainTabActivity.setTitleText(tabTitle);
		// Only the exact string "true" turns the login check on. When the dialog is shown, classes
		// are requested only from its onSuccess.
		if (loginRequired != null && loginRequired.equals("true")
				&& (userSession.account == null || userSession.getLoginInfo() == null)) {
			AppConfig.showLoginDialog(getActivity(), new AppConfig.LoginCallback() {
				@Override
				public void onSuccess() {
					requestClasses();
				}
			}, false);
		} else {
			requestClasses();
		}
		return rootView;
	}

	private void requestClasses() {
		JSONObject object = new JSONObject();
		try {
			// Without a session account, the request body carries only OS.
			if (userSession.account != null) {
				object.put("account", userSession.account);
			}
			object.put("OS", "Android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DataLoader dataLoader = new DataLoader();
		dataLoader.callback = this;
		dataLoader.request(AppConfig.studentClassLp, "POST", object);
	}

	@Override
	public void onResponse(Object response) {
		// Cleared before parsing, so a null, failed or unsuccessful reply leaves an empty list and
		// shows the no-data toast.
		classes.clear();
		try {
			JSONObject object = (JSONObject) response;
			// success is compared without regard to case, so "yes" also counts. A missing success
			// key throws JSONException and ends up in the catch.
			if (object != null && object.getString("success").equalsIgnoreCase("YES")) {
				JSONArray array = object.getJSONArray("classes");
				for (int i = 0; i < array.length(); i++) {
					// A class missing any of the three keys throws here and stops the loop, but
					// the classes read before it are still shown.
					JSONObject item = array.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("semester", item.getString("semester"));
					map.put("className", item.getString("className"));
					map.put("dateAndSection", item.getString("dateAndSection"));
					classes.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ListView listView = (ListView) rootView.findViewById(R.id.absence_class_listview);
		// A new adapter is built on every response, so the list always shows the current contents
		// of classes.
		listView.setAdapter(new AlternatingRowAdapter(context, classes, R.layout.absenceclass_simpleadapter,
				new String[] { "semester", "className", "dateAndSection" },
				new int[] { R.id.semaster, R.id.classsName, R.id.date_and_section }));
		if (classes.isEmpty()) {
			Toast.makeText(context, "此頁暫時無資料", Toast.LENGTH_SHORT).show();
		}
	}
}
