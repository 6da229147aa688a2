/*
 * Shows the child items of one group from the app's XML configuration as a list and routes taps to
 * their targets. onCreate reads the group id and other settings from the arguments and collects
 * every Node element. onCreateView then calls buildItems, which turns each element child of the
 * matching Node into a display map in items and a Bundle in itemBundles under the same position,
 * and finally calls setupListView to bind an adapter. Subclasses override setupListView to use
 * another adapter while reusing these fields. Tapping an AccountManager item logs out through
 * LogoutTask or opens LoginFragment; every other item opens its target through
 * AppConfig.openTargetFragment.
 */
package jaltetix.phone.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.ConfigLoader;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.targettype.fragments.LoginFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuListFragment extends BaseFragment {
	/**
	 * Set by onCreateView before setupListView runs, since setupListView looks up its views in it;
	 * the subclasses assign it the same way.
	 */
	protected View rootView;

	private Context context;
    private String groupId;
    private ProgressDialog loadingDialog;

    /**
     * Package-private so that the load callbacks in this package can cast and refresh it; it is
     * assigned by setupListView of this class or a subclass.
     */
    BaseAdapter adapter;
    private String targetType;
    private String pageTitle;
    private String themeBackground;
	/**
	 * Rows built by buildItems, one map per element child of the matching group, in document
	 * order.
	 */
	public List<Map<String, Object>> items;

	/**
	 * Static, so every instance shares it; each onCreate reassigns it from ConfigLoader.
	 */
	private static Element xmlRoot;
	private ConfigLoader xmlLoader;
	/**
	 * Every Node element in the configuration; buildItems searches these for the one whose id
	 * matches groupId.
	 */
	private NodeList nodes;
	UserSession session;

	private String targetId;
	private String menuType;

	private Bundle extras = new Bundle();

	/**
	 * 判斷 item 的 Bundle
	 */
	public Map<Integer, Object> itemBundles = new HashMap<Integer, Object>();

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// getArguments() must be non-null here; a fragment created without arguments fails on the
    	// first getString.
    	Bundle b = getArguments();
    	context = getActivity();

    	groupId = b.getString(AppConfig.idKey);
    	menuType = b.getString(AppConfig.menuTypeKey);
    	targetType = b.getString(AppConfig.targetTypeKey);
		targetId = b.getString(AppConfig.targetIdKey);
		pageTitle = b.getString(AppConfig.textKey);
		themeBackground = b.getString(AppConfig.themeBackgroundKey);

		xmlLoader = ConfigLoader.getInstance();
		xmlRoot = xmlLoader.getRootElement(getActivity());
		nodes = xmlRoot.getElementsByTagName("Node");
    	AppConfig.logDebug("onCreate");

    	session = UserSession.getInstance();
    }

	/**
	 * Cleared by LogoutTask.onCancelled and never set back, so after one cancelled logout, later
	 * LogoutTask runs from this fragment skip the session logout.
	 */
	private boolean keepLoading = true;
	// 登出
	public final class LogoutTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Starts empty; every listener in it runs in onPostExecute after the dialog closes.
		 */
		private List<TaskListener> callbacks;
		public LogoutTask() {
			callbacks =  new ArrayList<TaskListener>();
		}
        @Override
        protected void onPreExecute() {
        	// The dialog is kept in the fragment field so that onPostExecute can dismiss it.
        	loadingDialog= ProgressDialog.show(getActivity(), "登出中", "請稍後...");
        	// Runs only when FCM is on and the session still has a non-empty account. The
        	// channel is the specified_channel string followed by the account.
        	if(AppConfig.openFcm && UserSession.getInstance()!=null && !TextUtils.isEmpty(UserSession.getInstance().account)) {
				String channel = getString(R.string.specified_channel) + UserSession.getInstance().account;
				// 小寫
				channel = channel.toLowerCase();
				// This runs before session.logout() in doInBackground, so account is still
				// available. Because of the lowercasing, accounts "AB12" and "ab12" give the
				// same channel.
				com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic(channel);
			}
        	adapter.notifyDataSetChanged();
            super.onPreExecute();
        }

        @Override
		protected void onProgressUpdate(Integer... progress) {
        	// After cancellation, progress updates are dropped.
        	if(isCancelled()) return;

        	super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
        	// Runs on the UI thread after runLogout. It closes the dialog, runs the listeners,
        	// refreshes the list and the tab badge from the session, and then pops the top
        	// back-stack entry when one exists.
        	loadingDialog.dismiss();
            for(TaskListener callback : callbacks) {
            	callback.onComplete();
            }
			adapter.notifyDataSetChanged();
			// UserSession.getInstance() must be non-null here, since userCount is read from it
			// directly.
			MainTabActivity.updateTabBadge(UserSession.getInstance().userCount,false);

			if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getActivity().getSupportFragmentManager().popBackStack();
			}

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
        	keepLoading = false;
        	AppConfig.logDebug("onCancelled");
        	super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runLogout();
        }

        // 執行登出
        private Void runLogout() {
        	// When the task was cancelled earlier, the logout is skipped. The 300 ms pause keeps
        	// the progress dialog up at least that long after logout returns; an interrupt only
        	// logs and ends the pause early, and null is returned either way.
        	if (keepLoading) {
        		if(session!=null)
        			session.logout();
        		try {
					// 暫停 300 ms
					Thread.sleep(300);
				} catch (InterruptedException e) {
					AppConfig.logDebug(e.getMessage());
				}
        	}
			return null;
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The titles come from the arguments read in onCreate.
        MainTabActivity.setTitleText(pageTitle);
		AppConfig.resetActionBarTitle(getActivity(), pageTitle);

		// container may be null, so it is checked before its views are removed.
		if(container!=null){
			container.removeAllViews();
		}
		rootView = inflater.inflate(R.layout.list, container, false);

		// With a theme background set, the background ImageView is sized to the full screen in
		// pixels. The casts below require the loaded drawable to be a BitmapDrawable.
		if(themeBackground!=null && themeBackground.length() > 0){
			RelativeLayout wrapperLayout = (RelativeLayout) rootView.findViewById(R.id.wrapperLayout);


			Drawable drawable= AppConfig.loadDrawable(context,themeBackground);
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenH = metrics.heightPixels;
			int screenW = metrics.widthPixels;
			((BitmapDrawable)drawable).getBitmap().getWidth();
			((BitmapDrawable)drawable).getBitmap().getHeight();

			// 背景圖撐滿整個螢幕
			ImageView backgroundImageView = (ImageView) wrapperLayout.findViewById(R.id.iv_background);
			backgroundImageView.setLayoutParams(new LinearLayout.LayoutParams(screenW,screenH));
		}

		// buildItems also assigns items itself; it must run before setupListView, which reads
		// items and itemBundles.
		items = buildItems();

		setupListView();

		return rootView;
	}

	/**
	 * 製造資料夾內的各個項目。
	 * @return List<Map<String,Object>>
	 */
	private List<Map<String, Object>> buildItems() {
		// Creates a fresh list on each call; itemBundles is not cleared, but its keys are
		// overwritten from 0 upward.
		items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < nodes.getLength(); i++) {// 抓取 Node Tag
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element groupElement = (Element) nodes.item(i);
				// getAttribute gives an empty string for a missing id, and a null groupId never
				// equals anything, so in both cases no group matches and the list stays empty.
				if (groupElement.getAttribute(AppConfig.idKey).equals(groupId)) {// 找到目前所控制的ID
					NodeList list = groupElement.getChildNodes();
					// Counts only element children, so the key matches the row position. For
					// children [text, Item A, text, Item B], A gets key 0 and B gets key 1, the
					// same as their indexes in items.
					int bundleIndex = 0;
					for (int j = 0; j < list.getLength(); j++) {
						Node itemNode = list.item(j);
						if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							Bundle b = new Bundle();
							Element e = (Element) itemNode;
							map.put("title", e.getAttribute(AppConfig.textKey));
							map.put(AppConfig.targetTypeKey, e.getAttribute(AppConfig.targetTypeKey));
							map.put(AppConfig.menuTypeKey, e.getAttribute(AppConfig.menuTypeKey));
							map.put(AppConfig.moduleKey, e.getAttribute(AppConfig.moduleKey));
							map.put("image", e.getAttribute(AppConfig.iconKey));
							map.put(AppConfig.backgroundImageKey, e.getAttribute(AppConfig.backgroundImageKey));
							if (e.getAttribute(AppConfig.controllerKey) != null)
								map.put(AppConfig.controllerKey, e.getAttribute(AppConfig.controllerKey));
							if (e.getAttribute(AppConfig.cellImageTag) != null)
								map.put(AppConfig.cellImageTag, e.getAttribute(AppConfig.cellImageTag));
							// The Bundle returned here is the one stored for the row and extended
							// below.
							Bundle subBundle = AppConfig.readElementAttributes(b, e);


							// A theme background from this fragment's arguments is passed down to
							// every row map and row bundle.
							if(themeBackground!=null && themeBackground.length() > 0){
								map.put(AppConfig.themeBackgroundKey,themeBackground);
								subBundle.putString(AppConfig.themeBackgroundKey, themeBackground);
							}
							// The icon attribute is also stored in the row bundle under imageKey.
							subBundle.putString(AppConfig.imageKey, e.getAttribute(AppConfig.iconKey));

							// Element grandchildren add keys by tag name: the title tag adds its
							// text, the promotion tag adds its count and per-device attributes,
							// and the template tag adds its template attributes. Other tags are
							// ignored.
							NodeList children = list.item(j).getChildNodes();
							for (int k = 0; k < children.getLength(); k++) {
								if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
									Element child = (Element) children.item(k);
									if (child.getNodeName().equals(AppConfig.titleTag)) {
										subBundle.putString(AppConfig.titleTag, child.getTextContent());
									} else if (child.getNodeName().equals(AppConfig.promotionTag)) {
										subBundle.putString(AppConfig.countTag,
												child.getAttribute(AppConfig.countTag));
										subBundle.putString(AppConfig.defaultKey,
												child.getAttribute(AppConfig.defaultKey));
										subBundle.putString(AppConfig.androidPhoneKey,
												child.getAttribute(AppConfig.androidPhoneKey));
										subBundle.putString(AppConfig.androidPadKey,
												child.getAttribute(AppConfig.androidPadKey));
									} else if (child.getNodeName().equals(AppConfig.templateTag)) {
										subBundle.putString(AppConfig.templateDefaultKey,
												child.getAttribute(AppConfig.templateDefaultKey));
										subBundle.putString(AppConfig.templateAndroidPhoneKey,
												child.getAttribute(AppConfig.templateAndroidPhoneKey));
										subBundle.putString(AppConfig.templateAndroidPadKey,
												child.getAttribute(AppConfig.templateAndroidPadKey));
										// The template tag also writes androidPadKey, so when both
										// a promotion tag and a template tag are present, the one
										// later in the document wins.
										subBundle.putString(AppConfig.androidPadKey,
												child.getAttribute(AppConfig.androidPadKey));
									}
								}
							}


							// The key and the row are added together, which keeps itemBundles keys
							// aligned with positions in items.
							itemBundles.put(bundleIndex, subBundle);
							bundleIndex++;
							items.add(map);
						}
					}
				}
			}
		}
		return items;
	}

	/**
	 * 设定資料夾中的項目列表
	 */
	protected void setupListView() {
      	// Needs rootView from onCreateView; subclasses replace this whole method rather than
      	// calling it.
      	ListView listView = (ListView) rootView.findViewById(R.id.listView);
      	AppConfig.logDebug("setListView listItemsData=" + items.toString());

      	Bundle listAdapterBundle = new Bundle();
      	listAdapterBundle.putSerializable("bundleItem", (Serializable)itemBundles);
      	// The adapter comes from AppConfig.createTabView with the "t1" argument and receives the
      	// row bundles under "bundleItem".
      	adapter = AppConfig.createTabView(getActivity(), "t1", items, listAdapterBundle);

      	listView.setAdapter(adapter);

      	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				// 1.特別處理 帳號管理
				// 2.傳遞 Bundle

				Bundle bundle = (Bundle) itemBundles.get(position);

				//這邊在bundle 補上這個item text 的資料
				String text = bundle.getString(AppConfig.textKey);

				// The bundle is the same object that buildItems stored, so changes made here
				// persist for later taps.
				bundle.putString(AppConfig.textKey, text);

				// 帳號管理：已登入則登出，未登入則開啟登入頁
				String module = bundle.getString("module");
				// "Logged in" means a session with a non-null account and non-null login info.
				if(module != null && module.equals("AccountManager")){
					// 先檢查是否有登入
					session = UserSession.getInstance();
					if(session != null && session.account != null && session.getLoginInfo() != null)
					{
						// Each tap creates a new task, because an AsyncTask can be executed only
						// once.
						new LogoutTask().execute();
					}
					else //沒登入的話
					{
						// Hides the tab bar before the login screen replaces the tab content.
						MainTabActivity.setTabBarVisible(false);

						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						LoginFragment loginFragment = new LoginFragment();
						loginFragment.loginSuccessListener = new LoginFragment.OnLoginSuccessListener(){
							@Override
							public void onLoginSuccess() {
								adapter.notifyDataSetChanged();
							}
						};
						fragmentTransaction.replace(R.id.realtabcontent, loginFragment);
						// Adding to the back stack lets Back return to this list; onLoginSuccess
						// only refreshes the adapter so that the rows are redrawn.
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}

				}
				else{
					// Every other item opens its target using the row's bundle.
					AppConfig.openTargetFragment(getActivity(), bundle);
				}

			}
      	});
	}
}
