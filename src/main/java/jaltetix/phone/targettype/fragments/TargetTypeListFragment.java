/*
 * Shows one list page whose rows, actions and options come from a server response. onCreate reads
 * the page's action, search, sort and login settings from the fragment arguments, and onCreateView
 * either pushes a LoginFragment or calls loadPage. loadPage appends paging, filter and sort
 * parameters to the action and runs an AccountInfoTask. setListView turns the task's handler into
 * a TextListAdapter, row tap and long-press handlers, an optional setting row and an optional
 * logout panel. Sort, library and search choices are kept in fields and fed into the next request,
 * either by reloading this page or by replacing it with a new instance that carries them as
 * arguments.
 */
package jaltetix.phone.targettype.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.common.cache.CacheManager;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.listpage.TextListAdapter;
import jaltetix.phone.task.AccountInfoTask;
import jaltetix.phone.task.SyncTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.xml.AccountXmlHandler;
import jaltetix.phone.xml.ItemsParser;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class TargetTypeListFragment extends PagedListFragment
{
	private String pageId; 
	/**
	 * Position in searchFieldNames and searchFieldValues of the field a search runs against; it is
	 * restored from the search_field argument each time the field list arrives.
	 */
	private int searchFieldIndex = 0;
	/**
	 * sortIndex and sortOrderIndex are the applied column and direction, indexing sortParamNames
	 * and sortOrderValues. The pending copies hold spinner choices until a dialog is confirmed, so
	 * a cancelled dialog leaves the applied pair unchanged.
	 */
	int sortIndex = 0;
	int pendingSortIndex=0;
	int sortOrderIndex = 0;
	int pendingOrderIndex = 0;
	/**
	 * Labels and request values for the two sort directions are indexed in parallel, so index 1
	 * pairs the label 降 with the value 1.
	 */
	private String[] sortOrderNames = {"升", "降"};
	String[] sortOrderValues = {"0", "1"};
	private String disabledMessage;

	/**
	 * Set from the zero argument; an empty result opens a no-data dialog or leaves the page only
	 * when this is true.
	 */
	private boolean zeroResults = false;
	/**
	 * onStop sets this and nothing in this class clears it; loadPage reads it to pop an empty hold
	 * list without a dialog.
	 */
	private boolean stopped = false;
	/**
	 * Arguments from the previous search: searchBox absent or true shows the search zone for
	 * BookQuery, keywordText refills the box, and searchField, orderField and orderValue pick the
	 * starting field, column and direction indexes.
	 */
	private String searchBox, keywordText, searchField, orderField, orderValue;
	/**
	 * Each pair of name and value lists is parallel. The search field lists are rebuilt after
	 * every successful BookQuery load, while the sort and library lists are built only on first
	 * use.
	 */
	private ArrayList<String> searchFieldNames, searchFieldValues, sortNames, sortParamNames, libraryNames;
	private HashMap<String, String> libraryAttributes;
	/**
	 * Kept so cancelTasks can stop them; loadPage also reads the old dataTask's handler for the
	 * resid of later pages.
	 */
	private AccountInfoTask dataTask;
	private SyncTask itemsTask;
	private EditText searchEdit;
	ArrayList<Map<String, String>> sortOptions, regionOptions;
	private ArrayList<Map<String, String>> libraryOptions;
	Map<String, String> otherParamInfo;
	private LinearLayout searchZone;
	/**
	 * Menu item ids for the sort, library filter and search sort items. Menu actions use ids 1
	 * upward, so the two ranges stay apart while there are fewer than 100 menu actions.
	 */
	private int sortMenuId = 100, libraryMenuId = 101, sortOptionMenuId = 200;
	/**
	 * Nothing in this class sets it to true, so BookQuery and NewBookQuery pages show the search
	 * sort item.
	 */
	private boolean noSortOption = false;
	private View scrollCover;
	/**
	 * Chosen library option. It starts at the option matching libraryAttributes defaultValue and
	 * is written by the spinner directly.
	 */
	private int libraryIndex=0;
	/**
	 * Current option of the setting row. It starts from settingInfo defaultValue, changes on each
	 * confirmed SettingOptionDialog, and is sent as the value of the setting action.
	 */
	private int settingIndex;
	
	private static final String TAG = TargetTypeListFragment.class.getSimpleName();
	//for data
	List<Map<String, Object>> rowData;
	private List<Map<String, Object>> rowAttributes;
	private List<Map<String, String>> batchNotes;
	ArrayList<Object> itemActions;
	/**
	 * One list of form fields per menu action, parallel to menuActions; menu item i + 1 opens list
	 * i.
	 */
	private ArrayList<ArrayList<Map<String, Object>>> actionDataLists;
	private List<Map<String, String>> menuActions;
	private BaseAdapter listAdapter;
	/**
	 * Read back from the adapter in onStop so that an open action mode can be finished.
	 */
	private android.support.v7.view.ActionMode actionMode;
	private ProgressDialog progressDialog;
	private LogoutTask logoutTask;
	/**
	 * action is the request without paging; when the action argument is empty it becomes
	 * module:method. baseAction keeps the argument exactly as given, for NewBookQuery searches.
	 */
	protected String module, method, action, baseAction, tmpParams, extraParams, needLogin;
	/**
	 * Sort parameters that loadPage appends to every request. They come from the arguments and are
	 * rebuilt when the sort dialog is confirmed.
	 */
	protected String sortParameter;
	private String submitType;
	protected UserSession userSession;
	protected String title;
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");
		// Clears the shared position state that onItemClick sets, so a new page instance opens at
		// the top.
		AppConfig.restoreListPosition = false;
		AppConfig.pageLoading = false;
		AppConfig.savedListPosition = 0;

		Bundle bundle = getArguments();
		pageId = bundle.getString(AppConfig.idKey);
		title = bundle.getString(AppConfig.textKey);
		module = bundle.getString(AppConfig.moduleKey);
		method = bundle.getString(AppConfig.methodKey);
		needLogin = bundle.getString(AppConfig.needLoginKey);
		action = bundle.getString(AppConfig.actionKey);
		sortParameter = bundle.getString("sortParameter");
		baseAction = action;
		submitType=bundle.getString("submitType");
		searchBox = bundle.getString("searchBox");
		keywordText = bundle.getString("keyword");
		searchField = bundle.getString("search_field");
		orderField = bundle.getString("order_field");
		orderValue = bundle.getString("order");
		AppConfig.logDebug("-------");
		if(searchField!=null)
		{
			AppConfig.logDebug(searchField);
		}
		if(orderField!=null)
		{
			AppConfig.logDebug(orderField);
		}
		if(orderValue!=null)
		{
			AppConfig.logDebug(orderValue);
			// Maps the order argument to an index into sortOrderValues: order 1 gives index 1, and
			// a value in neither slot keeps 0.
			for ( int i = 0; i < sortOrderValues.length; i++ )
			{
				if(orderValue!=null)
				{
					if(orderValue.equals(sortOrderValues[i]))
					{
						sortOrderIndex = i;
						break;
					}
				}
			}
		}

		zeroResults = bundle.getBoolean("zero");
		tmpParams = bundle.getString("tmpParams");
		// tmpParams starts every request string in loadPage, so a missing value becomes the empty
		// string.
		if ( tmpParams == null )
		{
			tmpParams = "";
		}
		// Without an action argument the request is built from module and method; module M with
		// method L gives M:L, while baseAction keeps the empty or null argument.
		if ( action == null || action.length() == 0 )
		{
			action = module + ":" + method;
		}
		userSession = UserSession.getInstance();
		
	}

	/**
	 * Inflates the list layout and decides how the first load starts. A page that needs login,
	 * when the session has no token or login info, replaces itself with a LoginFragment that
	 * receives this page's arguments plus backHome. If LoginFragment.loginPending is already set,
	 * the flag is cleared instead, and nothing loads. In every other case loadPage starts the
	 * request, and the list is filled later by setListView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		MainTabActivity.setTitleText(title);
		AppConfig.resetActionBarTitle(getActivity(), title);
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");
		AppConfig.logDebug("needLogin:" + needLogin);
		rootView = inflater.inflate(R.layout.lp_hylib_list, container, false);
		
		searchZone = (LinearLayout) rootView.findViewById(R.id.searchZone);
		// The search zone appears only for BookQuery, and only when searchBox is absent or true.
		if ( method != null && method.equals("BookQuery") && ( searchBox == null || searchBox.equals("true") ) )
		{
			searchZone.setVisibility(View.VISIBLE);
		}

		userSession = UserSession.getInstance();
		if ( needLogin != null && needLogin.equals("true") )
		{
			if ( userSession == null || userSession.token == null || userSession.getLoginInfo() == null )	// not logged in
			{
				if ( LoginFragment.loginPending == false )
				{
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					// getArguments returns this fragment's own Bundle, so backHome is also written
					// into this page's arguments.
					Bundle loginBundle = getArguments();
					loginBundle.putBoolean("backHome", true);
					Fragment newFragment = new LoginFragment();
					newFragment.setArguments(loginBundle);
					ft.replace(R.id.realtabcontent, newFragment);
					ft.addToBackStack(null);
					ft.commit();
				}
				else
				{
					LoginFragment.loginPending = false;
				}
			}
			else	//if logged in
			{
				AppConfig.logDebug("user login OK");
				loadPage();
			}
		}
		else	//If no login, 
		{
				AppConfig.logDebug("no login");
				loadPage();
		}
				
		scrollCover = rootView.findViewById(R.id.view_scroll_cover);
		scrollCover.setVisibility(View.GONE);
		return rootView;
	}
	
	/**
	 * Builds the list from a finished AccountXmlHandler each time loadPage succeeds. It moves the
	 * first Logout row into a greeting panel, appends manual user info rows, resolves sort
	 * indexes, works out the batch check box flags and hands everything to a TextListAdapter.
	 * Afterwards it installs the tap and long-press handlers, the optional setting row and the
	 * scroll position. The handler's lists are assigned, not copied, so rows removed or added here
	 * change the handler's own data.
	 */
	protected final void setListView(final AccountXmlHandler xmlHandler)
	{
		AppConfig.logDebug("setListView");
		if ( scrollCover == null )
		{
			scrollCover = rootView.findViewById(R.id.view_scroll_cover);
		}
		// Check boxes show only when the handler has batch action attributes, and they are
		// disabled when its disabled attribute is true.
		boolean showCheckBox = false;
		boolean checkBoxEnabled = true;
		
		rowAttributes = xmlHandler.rowAttributes;
		List<String> keyNames = xmlHandler.keyNames;
		final List attributes = xmlHandler.keyAttributes;
		final List keyTypes =xmlHandler.keyTypes;
		batchNotes = xmlHandler.batchNotes;
		final ArrayList params = xmlHandler.itemParams;
    rowData = xmlHandler.rows;
		boolean logoutBtn = false;
		for (Map<String, Object> attribute : rowAttributes) 
		{
			if (attribute.get("method") != null && attribute.get("method").equals("Logout"))
			{
				logoutBtn = true;
				// Breaking right after the removal is what keeps the for-each loop from throwing
				// ConcurrentModificationException. Only the first Logout row is removed, from every
				// list that holds one entry per row.
				int row = rowAttributes.indexOf(attribute);
				rowAttributes.remove(row);
				params.remove(row);
				xmlHandler.itemActions.remove(row);
				if (batchNotes.size() > row)
					batchNotes.remove(row);
				break;
			}
		}
		// The display row for logout is found by its functionName text, not by the position
		// removed above.
		if (logoutBtn)
		{
			for (Map<String, Object> map : rowData) 
			{
				if (map.get("functionName") != null && map.get("functionName").equals("帳號登出"))
				{
					rowData.remove(map);
					break;
				}
			}	
		}
		// The logout row becomes a panel that greets the user by display name, or by account when
		// the display name is empty.
		if(logoutBtn)
		{
			final View userInfoLayout = rootView.findViewById(R.id.userInfoLayout);
			userInfoLayout.setVisibility(View.VISIBLE);
			final TextView userNameTextView = (TextView) rootView.findViewById(R.id.userName);
			String userName = "";
			if(!TextUtils.isEmpty(UserSession.getInstance().displayName)){

				userName=UserSession.getInstance().displayName;
			}else{

				userName=UserSession.getInstance().account;
			}
			userNameTextView.setText("Hi~"+userName);
			userNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,getActivity().getResources().getInteger(
					R.integer.lib_list_title));
			final Button logoutButton = (Button) rootView.findViewById(R.id.logoutBtn);
			logoutButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Each click runs a fresh LogoutTask; its listener switches the tab host to
					// the first tab once logout completes.
					LogoutTask task = new LogoutTask();
					TaskListener listener = new TaskListener()
					{
						public void onComplete()
						{
							getActivity().runOnUiThread(new Runnable(){
								public void run() {

									MainTabActivity.tabHost.setCurrentTab(0);
								}
							});

						}
					};
					task.callbacks.add(listener);
					task.execute();
				}
			});	
		}
		// Read after the Logout entry was removed from this same list, so its positions still
		// match rowAttributes.
		itemActions = xmlHandler.itemActions;
		final List<Map<String, String>> batchRows = xmlHandler.batchRows;
		actionDataLists = xmlHandler.actionDataLists;
		menuActions = xmlHandler.menuActions;
		Map<String, String> batchActionAttributes = xmlHandler.batchActionAttributes;
		ArrayList<Map<String, Object>> batchActionList = xmlHandler.batchActionList;
		sortOptions = xmlHandler.sortOptions;
		regionOptions = xmlHandler.regionOptions;
		libraryOptions = xmlHandler.libraryOptions;
		libraryAttributes = xmlHandler.libraryAttributes;
		otherParamInfo = xmlHandler.otherParamInfo;
		//依據需要將使用者資訊中額外新增的項目項目
		addUserInfoItems();
		// The sort names are built only from the first successful response; later reloads of this
		// fragment keep those lists.
		if ( sortNames == null )
		{
			sortNames = new ArrayList<String>();
			sortParamNames = new ArrayList<String>();
			if ( sortOptions != null && sortOptions.size() > 0 )
			{
				AppConfig.logDebug( "" + sortOptions );
				for ( int i = 0; i < sortOptions.size(); i++ )
				{
					sortNames.add( sortOptions.get( i ).get( "name" ).toString() );
					sortParamNames.add( sortOptions.get( i ).get( "paramName" ).toString() );
				}
			}
		}
		// Picks the column named by order_field; with no match, sortIndex keeps its current value.
		for ( int i = 0; i < sortParamNames.size(); i++ )
		{
			AppConfig.logDebug( orderField + "," + sortParamNames.get( i ) );
			if ( orderField != null && orderField.equals( sortParamNames.get( i ) ) )
			{
				sortIndex = i;
				break;
			}
		}
		
		
		if(batchActionAttributes!=null)
		{
		AppConfig.logDebug("batchActionsAttributes:"+batchActionAttributes.toString());
			showCheckBox = true;
			if(batchActionAttributes.get("disabled")!=null&&batchActionAttributes.get("disabled").equals("true"))
			{
				checkBoxEnabled = false;
			}
			AppConfig.logDebug("CheckBoxEnable:"+checkBoxEnabled );
			if(batchActionAttributes.get("disabledMessage")!=null)
			{
				disabledMessage = batchActionAttributes.get("disabledMessage");
			}
			// A disabledMessage once received stays in the field, so later reloads show it as
			// well.
			if(!TextUtils.isEmpty(disabledMessage))
			{
				final TextView show_info =(TextView) rootView.findViewById(R.id.show_info);
				show_info.setVisibility(View.VISIBLE);
				show_info.setText(disabledMessage);
				
			}
		}

		Bundle showData = new Bundle();
		showData.putBoolean("showCheckBox", showCheckBox);
		showData.putBoolean("CheckBoxEnable", checkBoxEnabled);
		showData.putString("title", this.title);
		showData.putString("method", this.method);
		showData.putString("module", this.module);
		showData.putSerializable("batchAction", batchActionList);
		showData.putSerializable("batchNote", (Serializable) batchNotes);
		showData.putSerializable("rowsAttributes", (Serializable) rowAttributes);
		showData.putSerializable("itemActions", itemActions);
		listView = (ListView) rootView.findViewById(R.id.listView);
		//使用TextListAdapter 建立ListView的每一項
		listAdapter = new TextListAdapter(getActivity(), rowData, keyNames,
		attributes, keyTypes, actionMode, showData, listView);
		((TextListAdapter) listAdapter).batchRows = batchRows;
		((TextListAdapter) listAdapter).actionRequester = this;
		listView.setAdapter(listAdapter);
		if ( scrollCover != null )
		{
			scrollCover.setVisibility(View.GONE);
		}
		listView.setOnTouchListener(scrollListener);
		{
			//item選項點選
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				// Long press offers a row's item actions only when no action mode is open and the
				// row has no action named 續借. It returns false in every case, so the press is not
				// consumed.
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int index, long id)
				{
					if ( ((TextListAdapter)listAdapter).actionMode == null )
					{
						if(!canRenew(index)){
							// An empty itemActions means the page has no row actions; otherwise it
							// is indexed by the pressed position.
							if(itemActions.size()>0)
                            {
							    AppConfig.logDebug(itemActions.get(index).toString());
							    ArrayList<Object> list = (ArrayList<Object>) itemActions.get(index);
							    if(list.size()>0)
                                {
									ArrayList<String> nameList = new ArrayList<String>();
									AppConfig.logDebug(""+list.size());
									for (int i = 0; i < list.size(); i++)
									{
										Map<String, Object> map = (Map<String, Object>) list.get(i);
										AppConfig.logDebug(map.get("itemAction").toString());
										Map<String, Object> itemAction = (Map<String, Object>) map.get("itemAction");
										AppConfig.logDebug(itemAction.get("name").toString());
										nameList.add(itemAction.get("name").toString());
									}
									String[] actionNames = new String[nameList.size()];
									nameList.toArray(actionNames);
									AlertDialog.Builder detailDialog = new AlertDialog.Builder(getActivity())
											.setItems(actionNames, new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													// which is a position in actionNames, and those
													// names were built in the same order as actionList.
													ArrayList<Object> actionList = (ArrayList<Object>) itemActions.get(index);
													Map<String, Object> action_map = (Map<String, Object>) actionList.get(which);
													String actionUrl, action, method, type, confirmText;
													AppConfig.logDebug(action_map.toString());
													Map<String, Object> itemAction = (Map<String, Object>) action_map.get("itemAction");
													AppConfig.logDebug(itemAction.toString());
													List<Map<String, String>> actionParams = (ArrayList<Map<String, String>>) action_map.get("param");
													final String name = itemAction.get("name").toString();
													action = itemAction.get("module").toString();
													method = itemAction.get("method").toString();
													type = itemAction.get("type").toString();
													String param = "";
													for (int i = 0; i < actionParams.size(); i++)
													{
														// Example: module "M", method "D" and params
														// [{name:"id", value:"7"}] give
														// "M:D&parameter=id:7".
														param += "&parameter=" + actionParams.get(i).get("name") + ":" + actionParams.get(i).get("value");
													}
													actionUrl = action + ":" + method + param;
													AppConfig.logDebug(action + "," + method + "," + param);
													AppConfig.logDebug("actionUrl=" + actionUrl);
													// Delete actions always ask with the action's own
													// confirmText, which must be present, before
													// doAction runs.
													if (type.equals("delete"))
													{
														confirmText = itemAction.get("confirmText").toString();
														new AlertDialog.Builder(getActivity()).setTitle(name).setMessage(confirmText)
																.setNegativeButton(R.string.common_cancel, null).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
																{
																	public void onClick(DialogInterface dialog, int which)
																	{
																		doAction(actionUrl, name);
																	}
																}).show();
													}
													else
													{
														AppConfig.logDebug("" + actionList.get(which));
														action_map = (Map<String, Object>) actionList.get(which);
														List<Map<String, String>> field = (List<Map<String, String>>) action_map.get("field");
														List<Map<String, String>> actionParam = (List<Map<String, String>>) action_map.get("param");
														AppConfig.logDebug(String.valueOf(field));
														AppConfig.logDebug(""+(field != null ? field.size() : 0));
														// An action with form fields opens a FormFragment.
														// An action without fields asks first and then calls
														// doAction, using confirmText when it is given and
														// otherwise a question built from the action name.
														if(field!=null&&field.size()>0)
														{
															if(itemAction.get("confirmText")!=null)
															{
																confirmText = itemAction.get("confirmText").toString();
															}
															else
															{
																confirmText = null;
															}
															ArrayList<Map<String, Object>> other_param_value = new ArrayList<Map<String, Object>>();
															AppConfig.logDebug(regionOptions.size()+"");
															// Builds the site choices for the form. With a
															// RegionId on the row, an option is kept unless both
															// its value and its region match the row; a row at
															// site A, region 1 drops A/1 but keeps A/2 and B/1.
															// Without a RegionId every option is kept, minus its
															// region.
															for(int i = 0;i<regionOptions.size();i++)
															{
																AppConfig.logDebug(rowData.get(index).get("KeepSiteId")+","+regionOptions.get(i).get("value"));
																AppConfig.logDebug(rowData.get(index).get("RegionId")+","+regionOptions.get(i).get("region"));
																if(rowData.get(index).get("RegionId")!=null)
																{
																	// only sites other than the item's current one
																	if(!rowData.get(index).get("KeepSiteId").equals(regionOptions.get(i).get("value"))||!rowData.get(index).get("RegionId").equals(regionOptions.get(i).get("region")))
																	{
																		Map<String, Object> region_info = new HashMap<String, Object>();
																		region_info.put("value", regionOptions.get(i).get("value"));
																		region_info.put("region", regionOptions.get(i).get("region"));
																		region_info.put("text", regionOptions.get(i).get("text"));
																		other_param_value.add(region_info);
																	}
																}
																else
																{
																	Map<String, Object> region_info = new HashMap<String, Object>();
																	region_info.put("value", regionOptions.get(i).get("value"));
																	region_info.put("text", (regionOptions.get(i).get("text")));
																	other_param_value.add(region_info);
																}
																
																
															}
															
															AppConfig.logDebug(String.valueOf(other_param_value));
															FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
															Bundle bundle = new Bundle();
															bundle.putString("title", actionNames[which]);
															bundle.putString("action", action+":"+method);
															bundle.putString("confirmText", confirmText);
															bundle.putString("name", name);
															bundle.putSerializable("data", (Serializable) field);
															bundle.putSerializable("param", (Serializable) actionParam);
															// other_param_id and other_param_value are passed
															// only when the handler supplied otherParamInfo,
															// although the site list is built either way.
															if(otherParamInfo!=null)
															{
																bundle.putSerializable("other_param_id", (Serializable) otherParamInfo.get("parameterName"));
																bundle.putSerializable("other_param_value", other_param_value);
															}
															Fragment newFragment = new FormFragment();
															newFragment.setArguments(bundle);
															ft.replace(R.id.realtabcontent, newFragment);
															ft.setTransition(FragmentTransaction.TRANSIT_NONE);
															ft.addToBackStack(null);
															ft.commit();
														}
														else
														{
															if(itemAction.get("confirmText")!=null)
															{
																confirmText = itemAction.get("confirmText").toString();
																new AlertDialog.Builder(getActivity()).setTitle(name).setMessage(confirmText)
																.setNegativeButton(R.string.common_cancel, null).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
																{
																	public void onClick(DialogInterface dialog, int which)
																	{
																		doAction(actionUrl, name);
																	}
																}).show();
															}
															else
															{
																new AlertDialog.Builder(getActivity()).setTitle("訊息").setMessage("您確定要" + name+ "嗎？")
																.setNegativeButton(R.string.common_cancel, null).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
																{
																	public void onClick(DialogInterface dialog, int which)
																	{
																	doAction(actionUrl, name);
																	}
																}).show();
															}
															
														}
														}

													}
													}
												);
									detailDialog.show();

								}

							}
						return false;	
						}
					}
					return false;
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				// A tap either opens the row's target or offers the row's item actions. With a
				// targetType it fills a Bundle for AppConfig.openTargetFragment; otherwise it
				// shows the same menu as a long press and passes null. Either way the tapped
				// position is saved for setListView.
				public void onItemClick(AdapterView<?> listView, View itemView, int index, long row)
				{
					AppConfig.logDebug(String.valueOf(index));
					TargetTypeListFragment.this.listView.requestFocus();
					 AppConfig.logDebug(rowAttributes.get(index).toString());
					AppConfig.logDebug("onItemClick in TargetTypeHyLibLp list");
					Map<String, Object> rowItem = rowData.get(index);
					Bundle targetInfo = null;
					if ( ((TextListAdapter)listAdapter).actionMode == null )
					{
						AppConfig.logDebug("targetType = " + rowAttributes.get(index).get("targetType"));
						if ( rowAttributes.get(index).get("targetType")!= null )
						{
							String targetModule, targetMethod;
							targetInfo = new Bundle();
							AppConfig.logDebug(method);
	
							 // The first column whose key type is title supplies the target's text
							 // and title, unescaped from XML.
							 for(int i=0 ; i < attributes.size() ;i++)
							 {
								 AppConfig.logDebug((String) attributes.get(i));
								 if(keyTypes.get(i)!=null&&keyTypes.get(i).equals("title"))
								 {
									 String title = AppConfig.unescapeXml((String) (rowItem.get(attributes.get(i))));
									 AppConfig.logDebug(title);
									 targetInfo.putString("text", title);
									 targetInfo.putString("title", title);
									 break;
								 }	 
							 }
                            targetModule = (String) rowAttributes.get(index).get("module");
                            targetMethod = (String) rowAttributes.get(index).get("method");
							targetInfo.putString("targetType", (String) rowAttributes.get(index).get("targetType"));
							targetInfo.putString("targetUrl", (String) rowAttributes.get(index).get("targetUrl"));
							targetInfo.putString("targetId", (String) rowAttributes.get(index).get("targetId"));
							targetInfo.putString("updateMode", (String) rowAttributes.get(index).get("updateMode"));
							targetInfo.putString("module", (String) rowAttributes.get(index).get("module"));
							targetInfo.putString("method", targetMethod);
							targetInfo.putString("needLogin", (String) rowAttributes.get(index).get("needLogin"));
							// action starts as module:method and is replaced below when the
							// handler has item parameters.
							targetInfo.putString("action", targetModule + ":" + targetMethod );
							AppConfig.logDebug(""+params.size());
							// Each of the row's parameters is appended as name:value; module M,
							// method D and params a:1 and b:2 give
							// M:D&parameter=a:1&parameter=b:2.
							if (params.size() > 0)
							{
								AppConfig.logDebug(params.toString());
								AppConfig.logDebug(index + "," + params.get(index).toString());
								ArrayList<Map<String, String>> itemList = (ArrayList<Map<String, String>>) params.get(index);
								String param = "";
								for (int i = 0; i < itemList.size(); i++)
								{
									Map<String, String> item = itemList.get(i);
									param += "&parameter=" + item.get("name") + ":" + item.get("value");
								}
								targetInfo.putString("action", rowAttributes.get(index).get("module").toString() + ":"+ rowAttributes.get(index).get("method").toString()+ param);
								
								AppConfig.logDebug(rowAttributes.get(index).get("module").toString() + ":"+ rowAttributes.get(index).get("method").toString()+ param);
							}
							
							
						}
						else if(rowAttributes.get(index).get("targetType")!= null&&rowAttributes.get(index).get("menuType")!= null)	
						{
							
						}
						else
						{
							if(itemActions.size()>0)
                            {
							    AppConfig.logDebug(itemActions.get(index).toString());
							    ArrayList<Object> list = (ArrayList<Object>) itemActions.get(index);
							    if(list.size()>0)
                                {
									ArrayList<String> nameList = new ArrayList<String>();
									AppConfig.logDebug(""+list.size());
									for (int i = 0; i < list.size(); i++)
									{
										Map<String, Object> map = (Map<String, Object>) list.get(i);
										AppConfig.logDebug(map.get("itemAction").toString());
										Map<String, Object> itemAction = (Map<String, Object>) map.get("itemAction");
										AppConfig.logDebug(itemAction.get("name").toString());
										nameList.add(itemAction.get("name").toString());
									}
									String[] actionNames = new String[nameList.size()];
									nameList.toArray(actionNames);
									AlertDialog.Builder detailDialog = new AlertDialog.Builder(getActivity())
											.setItems(actionNames, new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													ArrayList<Object> actionList = (ArrayList<Object>) itemActions.get(index);
													Map<String, Object> action_map = (Map<String, Object>) actionList.get(which);
													String actionUrl, action, method, type, confirmText;
													AppConfig.logDebug(action_map.toString());
													Map<String, Object> itemAction = (Map<String, Object>) action_map.get("itemAction");
													AppConfig.logDebug(itemAction.toString());
													List<Map<String, String>> actionParams = (ArrayList<Map<String, String>>) action_map.get("param");
													final String name = itemAction.get("name").toString();
													action = itemAction.get("module").toString();
													method = itemAction.get("method").toString();
													type = itemAction.get("type").toString();
													String param = "";
													for (int i = 0; i < actionParams.size(); i++)
													{
														// Example: module "M", method "D" and params
														// [{name:"id", value:"7"}] give
														// "M:D&parameter=id:7".
														param += "&parameter=" + actionParams.get(i).get("name") + ":" + actionParams.get(i).get("value");
													}
													actionUrl = action + ":" + method + param;
													AppConfig.logDebug(action + "," + method + "," + param);
													AppConfig.logDebug("actionUrl=" + actionUrl);
													if (type.equals("delete"))
													{
														confirmText = itemAction.get("confirmText").toString();
														new AlertDialog.Builder(getActivity()).setTitle(name).setMessage(confirmText)
																.setNegativeButton(R.string.common_cancel, null).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
																{
																	public void onClick(DialogInterface dialog, int which)
																	{
																		doAction(actionUrl, name);
																	}
																}).show();
													}
													else
													{
														AppConfig.logDebug("" + actionList.get(which));
														action_map = (Map<String, Object>) actionList.get(which);
														List<Map<String, String>> field = (List<Map<String, String>>) action_map.get("field");
														List<Map<String, String>> actionParam = (List<Map<String, String>>) action_map.get("param");
														AppConfig.logDebug(String.valueOf(field));
														AppConfig.logDebug(""+(field != null ? field.size() : 0));
														if(field!=null&&field.size()>0)
														{
															if(itemAction.get("confirmText")!=null)
															{
																confirmText = itemAction.get("confirmText").toString();
															}
															else
															{
																confirmText = null;
															}
															ArrayList<Map<String, Object>> other_param_value = new ArrayList<Map<String, Object>>();
															AppConfig.logDebug(regionOptions.size()+"");
															for(int i = 0;i<regionOptions.size();i++)
															{
																AppConfig.logDebug(rowData.get(index).get("KeepSiteId")+","+regionOptions.get(i).get("value"));
																AppConfig.logDebug(rowData.get(index).get("RegionId")+","+regionOptions.get(i).get("region"));
																if(rowData.get(index).get("RegionId")!=null)
																{
																	// only sites other than the item's current one
																	if(!rowData.get(index).get("KeepSiteId").equals(regionOptions.get(i).get("value"))||!rowData.get(index).get("RegionId").equals(regionOptions.get(i).get("region")))
																	{
																		Map<String, Object> region_info = new HashMap<String, Object>();
																		region_info.put("value", regionOptions.get(i).get("value"));
																		region_info.put("region", regionOptions.get(i).get("region"));
																		region_info.put("text", regionOptions.get(i).get("text"));
																		other_param_value.add(region_info);
																	}
																}
																else
																{
																	Map<String, Object> region_info = new HashMap<String, Object>();
																	region_info.put("value", regionOptions.get(i).get("value"));
																	region_info.put("text", (regionOptions.get(i).get("text")));
																	other_param_value.add(region_info);
																}
																
																
															}
															
															AppConfig.logDebug(String.valueOf(other_param_value));
															FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
															Bundle bundle = new Bundle();
															bundle.putString("title", actionNames[which]);
															bundle.putString("action", action+":"+method);
															bundle.putString("confirmText", confirmText);
															bundle.putString("name", name);
															bundle.putSerializable("data", (Serializable) field);
															bundle.putSerializable("param", (Serializable) actionParam);
															if(otherParamInfo!=null)
															{
																bundle.putSerializable("other_param_id", (Serializable) otherParamInfo.get("parameterName"));
																bundle.putSerializable("other_param_value", other_param_value);
															}
															Fragment newFragment = new FormFragment();
															newFragment.setArguments(bundle);
															ft.replace(R.id.realtabcontent, newFragment);
															ft.setTransition(FragmentTransaction.TRANSIT_NONE);
															ft.addToBackStack(null);
															ft.commit();
														}
														else
														{
															if(itemAction.get("confirmText")!=null)
															{
																confirmText = itemAction.get("confirmText").toString();
																new AlertDialog.Builder(getActivity()).setTitle(name).setMessage(confirmText)
																.setNegativeButton(R.string.common_cancel, null).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
																{
																	public void onClick(DialogInterface dialog, int which)
																	{
																		doAction(actionUrl, name);
																	}
																}).show();
															}
															else
															{
																new AlertDialog.Builder(getActivity()).setTitle("訊息").setMessage("您確定要" + name+ "嗎？")
																.setNegativeButton(R.string.common_cancel, null).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
																{
																	public void onClick(DialogInterface dialog, int which)
																	{
																	doAction(actionUrl, name);
																	}
																}).show();
															}
															
														}
														}

													}
													}
												);
									detailDialog.show();

								}

							}
							// Cleared so that a row without a target passes null below.
							targetInfo = null;
						}
					}
					AppConfig.openTargetFragment(getActivity(), targetInfo);

					// If this page's view is rebuilt, as on returning from the target, setListView
					// scrolls back to this row and clears the flag; a new instance resets both in
					// onCreate.
					AppConfig.restoreListPosition = true;
					AppConfig.savedListPosition = index;
				}
			});
		}

    	// A setting row appears only when settingInfo has a non-empty name. Each option's value is
    	// its position in the dialog, so {A:0, B:1} gives the names [A, B]; the values must cover
    	// 0 to size - 1, and defaultValue must be one of them.
    	Map<String, String> settingInfo = xmlHandler.settingInfo;
        if(settingInfo!=null)
        {
        	// Kept in a one-element array because the anonymous listener needs a final reference
        	// while the title is prefixed below.
        	final String[] title={settingInfo.get("name")};
        	if(title[0]!=null&&!title[0].equals(""))
        	{
				settingIndex = Integer.parseInt(settingInfo.get("defaultValue"));
        		HashMap<String, String> settingOptions = xmlHandler.settingOptions;
        		final String submitModule = settingInfo.get("submitModule");
        		final String submitMethod = settingInfo.get("submitMethod");
        		final String[] nameList = new String[settingOptions.keySet().size()];
        		Iterator iter = settingOptions.keySet().iterator();
        		while (iter.hasNext()) {
        		     String key = (String) iter.next();
        		     String value = settingOptions.get(key);
        		     nameList[Integer.parseInt(value)]=key;
        		}
        		title[0]="設定"+title[0];
        		// Old setting views are removed first, so a reload does not stack a second row.
        		LinearLayout ll=(LinearLayout) rootView.findViewById(R.id.settingLL);
        		if(ll!=null)
        		{
        			if(ll.getChildCount()!=0)
        			{
        				ll.removeAllViews();
        			}
        		}
        		final View view = View.inflate(getActivity(), R.layout.lp_hylib_template, null);
        		LinearLayout fillLayout = (LinearLayout) view.findViewById(R.id.listItem);
        		fillLayout.setBackgroundColor(Color.parseColor("#E3E3E3"));
        		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        		view.setLayoutParams(layoutParams);
        		TextView settingTitle = new TextView(getActivity());
        		settingTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(R.integer.lib_list_title));
        		settingTitle.setTextColor(Color.parseColor("#000000"));
        		settingTitle.setText(title[0]);
        		LinearLayout descriptLayout = (LinearLayout) view.findViewById(R.id.descript);
        		descriptLayout.addView(settingTitle);
        		TextView settingValue = (TextView) view.findViewById(R.id.bubble);
        		settingValue.setText("("+nameList[settingIndex]+")");
        		settingValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(R.integer.lib_list_count));
        		settingValue.setVisibility(View.VISIBLE);
        		view.setOnClickListener(new View.OnClickListener() {

        		    @Override
        		    public void onClick(View v) {
        		    	
        		    	// The dialog opens on the current option; settingIndex changes only when
        		    	// the dialog reports a confirmation.
        		    	final SettingOptionDialog dialog = new SettingOptionDialog(getActivity(),nameList, settingIndex);
        		    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		    	@Override
        		        public void onDismiss(DialogInterface dialogPlus) {
        		            if (dialog.confirmed){

        		            	settingIndex = dialog.selectedIndex;
        		            	// Example: submitModule "M", submitMethod "S" and index 2 give
        		            	// "M:S&parameter=value:2".
        		            	String action = submitModule+":"+submitMethod+"&parameter=value:"+settingIndex;
        		            	// The title was prefixed with the two characters "設定", so
        		            	// this yields the first four characters of the setting name, or
        		            	// the whole name when it is shorter.
        		            	doAction(action,title[0].substring(2,Math.min(6, title[0].length())));
        		            }
        		        }
        		    });


        		    	dialog.show();
        		    }
        		});
        		ll.addView(view);
        		ll.setVisibility(View.VISIBLE);	
        	}
        }

        // After an earlier page loads, the list jumps to its end; otherwise a row saved by
        // onItemClick is restored once.
        if(loadingPrevious){
			listView.setSelection(listView.getCount());
			loadingPrevious=false;

			}else if(AppConfig.restoreListPosition){

				listView.setSelection(AppConfig.savedListPosition);
				AppConfig.restoreListPosition = false;
        }
		// Rebuilds the menu so that items which depend on sortOptions, libraryOptions and
		// actionDataLists appear. A NullPointerException, as when getActivity returns null, is
		// ignored.
		try{
			getActivity().invalidateOptionsMenu();
		}catch(NullPointerException e){

		}
	}
	
	/**
	 * Wires the BookQuery search box and is called only after the field list has loaded, because
	 * the field picker reads searchFieldNames. The search and clear buttons show only while the
	 * box has text, and the icon opens a single-choice list that sets searchFieldIndex for the
	 * next search. The search button and Enter both call runSearch, empty the box and hide the
	 * keyboard.
	 */
	protected final void setSearchView()
	{
		AppConfig.logDebug("setSearchView");
		searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
		final ImageView deleteButton = (ImageView) rootView.findViewById(R.id.search_delete);
		final ImageView searchButton = (ImageView) rootView.findViewById(R.id.search_btn);
		final ImageView searchIcon = (ImageView) rootView.findViewById(R.id.search_icon);
		// A keyword carried over from the previous search is put back, with both buttons shown.
		if(keywordText!=null&&keywordText.length()>0)
		{
			AppConfig.logDebug(keywordText);
			searchEdit.setText(keywordText);
			deleteButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			
		}

		searchIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View V) 
			{
				String[] names = searchFieldNames.toArray(new String[searchFieldNames.size()]);
				final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle("搜尋欄位");
				dialog.setSingleChoiceItems(names, searchFieldIndex, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						searchFieldIndex = which;
						dialog.dismiss();
					}
				});
				dialog.setNegativeButton(R.string.common_cancel, null);
				Dialog showDia = dialog.create();
				showDia.show();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View V)
			{
				searchEdit.setText("");
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View V)
			{
				runSearch(searchEdit);
				// Cleared only after runSearch has read the text.
				searchEdit.setText("");
				((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			}
		});

		searchEdit.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void afterTextChanged(Editable editable)
			{
				if ( editable.length() > 0 )
				{
					deleteButton.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.VISIBLE);
				}
				else
				{
					deleteButton.setVisibility(View.GONE);
					searchButton.setVisibility(View.GONE);
				}
			}
		});

		searchEdit.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View V, int keyCode, KeyEvent event)
			{
				// Only a key-down Enter or D-pad center is consumed; other keys return false and
				// reach the box.
				if ( event.getAction() == KeyEvent.ACTION_DOWN )
				{
					switch (keyCode)
					{
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							runSearch(searchEdit);
							if ( searchEdit != null )
							{
								searchEdit.setText("");
							}
							((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity()
									.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Starts a search by replacing this fragment with a new TargetTypeListFragment. Its arguments
	 * carry the action, keyword, field and sort choices, and the new page's onCreate and
	 * setListView turn them back into indexes. NewBookQuery keeps its base action and hides the
	 * search box; other methods use the BookSearchModel action built below.
	 */
	protected final void runSearch(EditText search_edit)
	{
		// Empty input is refused only while the search zone is visible. Otherwise an empty keyword
		// is searched.
		if ( search_edit != null && search_edit.getText().length() <= 0 && searchZone.getVisibility() != View.GONE )
		{
			Toast.makeText(getActivity(), "請輸入搜尋文字", Toast.LENGTH_LONG).show();
				
		}else
		{
			String keyword = "", newParams = "";
			if ( search_edit == null )
			{
				keyword = "";
			}
			else
			{
				keyword = search_edit.getText().toString();
			}
			// Example: method "BookQuery", keyword "a b", field "title", sort param P and
			// ascending order give
			// "BookSearchModel:BookQuery&parameter=input:a+b&parameter=field:title&parameter=sortfield:P&parameter=sorttype:0".
			// The single-argument encode uses the platform default charset.
			String action = "BookSearchModel:" + method + "&parameter=input:" + URLEncoder.encode(keyword);
			// The field parameter is added only once the search field list has loaded.
			if ( searchFieldValues != null )
			{
				action += "&parameter=field:" + searchFieldValues.get(searchFieldIndex);	
			}
					// Needs an entry at sortIndex in sortParamNames, which exists only when the
					// response listed sort options.
					action += "&parameter=sortfield:"
					+ sortParamNames.get(sortIndex) + "&parameter=sorttype:"
					+ sortOrderValues[sortOrderIndex];

			AppConfig.logDebug("checkInput action:" + action);
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Bundle bundle = new Bundle();
			bundle.putString("text", title);
			bundle.putString("module", "BookSearchModel");
			bundle.putString("text", title);
			bundle.putString("submitType",submitType);
			if ( method != null && method.equals("NewBookQuery"))
			{
				bundle.putString("method", "NewBookQuery");				
				bundle.putString("searchBox", "false");
				bundle.putString("action", baseAction);
				// zero is set so the new page reports an empty result instead of showing a bare
				// list.
				bundle.putBoolean("zero", true);
				AppConfig.logDebug(action);
			}
			else
			{
				bundle.putString("method", method);
				bundle.putString("action", action);
				bundle.putBoolean("zero", true);
				if ( tmpParams != null ) bundle.putString("tmpParams", tmpParams);
				bundle.putString("keyword", keyword);
				if ( searchFieldValues != null )
				{
					bundle.putString("search_field", searchFieldValues.get(searchFieldIndex).toString());
				}
			}
			// The sort is also passed on as sortParameter, which the new page's loadPage appends,
			// and as order_field and order, which pick its starting indexes.
			newParams = "&parameter=" + sortParamNames.get(sortIndex) + "&parameter=sorttype:"+ sortOrderValues[sortOrderIndex];
			bundle.putString("sortParameter", newParams);
			bundle.putString("order_field", sortParamNames.get(sortIndex));
			bundle.putString("order", sortOrderValues[sortOrderIndex]);
			AppConfig.logDebug(sortParamNames.get(sortIndex));
			AppConfig.logDebug(sortOrderValues[sortOrderIndex]);
			Fragment newFragment = new TargetTypeListFragment();
			newFragment.setArguments(bundle);
			ft.replace(R.id.realtabcontent, newFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack(null);
			ft.commit();
		}

	}

	/**
	 * Requests one page of the list: action, then tmpParams, paging, the previous response's resid
	 * for later pages, the library filter and the sort. On success it updates totalCount and the
	 * subtitle, handles an empty result when zeroResults is set, and builds the list. BookQuery
	 * first fetches its search fields and builds the list and search box only when that second
	 * request succeeds. A failed request skips all of this and leaves AppConfig.pageLoading true.
	 */
	@Override
	protected void loadPage(){
		try{
		AppConfig.pageLoading = true;
		AppConfig.logDebug("toLoadData");
		// Example: with tmpParams "", page 2, size 20, resid R1 and no filter or sort, the request
		// is action + "&parameter=nowpage:2&parameter=pagesize:20&parameter=resid:R1".
		String params = tmpParams + "&parameter=nowpage:" + pageNumber + "&parameter=pagesize:" + pageSize;
		if ( pageNumber > 1 )
		{
			// dataTask still holds the previous request here, so the resid comes from the last
			// response.
			if ( ((AccountXmlHandler)dataTask.getHandler()).resId != null )
			{
				params += "&parameter=resid:" + ((AccountXmlHandler)dataTask.getHandler()).resId;
			}
		}
		if(extraParams!=null)
		{
			params += extraParams;
		}
    	if(sortParameter!=null)
    	{
    		params+=sortParameter;
    	}
    	
		dataTask = new AccountInfoTask(getActivity(), 
				userSession, 
				action + params);
		dataTask.addListener(new TaskListener(){
			@Override
			public void onComplete()
			{
				if(dataTask.getHandler()!=null&&dataTask.success){

					AppConfig.logDebug("got rows => " + ((AccountXmlHandler)dataTask.getHandler()).rows.size());
					final String targetUrl = ((AccountXmlHandler)dataTask.getHandler()).targetUrl;
					final int rowNum = ((AccountXmlHandler)dataTask.getHandler()).rows.size();
					totalCount=((AccountXmlHandler)dataTask.getHandler()).totalCount;
					// The subtitle is set only for a positive total, so an empty result keeps any
					// earlier subtitle.
					if(((AccountXmlHandler)dataTask.getHandler()).totalCount>0){

						AppConfig.setActionBarSubtitle(getActivity(),"共"+((AccountXmlHandler)dataTask.getHandler()).totalCount+"筆");
					}
					if (zeroResults)
					{

						AppConfig.logDebug(action + ".");
						// An empty reserve or ill hold list on a page that has been stopped is
						// popped at once, without a dialog.
						if(stopped && rowNum == 0 && action != null && (action.contains("GetReserveHoldByMarcId") || action.contains("GetIllHoldByMarcId")))
						{
							getActivity().getSupportFragmentManager().popBackStack(); //Cancel page
						}
						else if (rowNum == 0)
						{	
							// With an http targetUrl, the no-data dialog also offers to open that
							// URL as a url target; the cancel button pops this page.
							if(targetUrl!=null&&targetUrl.length()>0&&targetUrl.contains("http"))
							{
								new AlertDialog.Builder(getActivity())
								.setTitle(title)
								//前往圖書館推薦
								.setNegativeButton("圖書推薦系統", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
						        		 			Bundle targetInfo = new Bundle();
						        		 			targetInfo.putString("targetType", "url");
						        		 			
						        		 			targetInfo.putString("targetUrl", targetUrl);
													AppConfig.openTargetFragment(getActivity(), targetInfo);

									}	
								}).setMessage(R.string.hylib_lp_search_no_data_tmpl)
								//回上頁
								.setPositiveButton(R.string.common_cancel, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
											getActivity().getSupportFragmentManager().popBackStack();								
									}
								}).show();
							}
							else
							{
								String message = "";
								// For the two hold methods the message is the targetUrl field
								// itself.
								if ( method != null && method.equals("BookQuery") )
								{
									message = getActivity().getResources().getString(R.string.hylib_lp_no_book_data);
								}
								else if ( !TextUtils.isEmpty( method ) && method.equals("GetIllHoldByMarcId") || !TextUtils.isEmpty( method ) && method.equals("GetReserveHoldByMarcId"))
								{
									message = targetUrl;
								}	
								else
								{
									message = getActivity().getResources().getString(R.string.hylib_lp_search_no_reserve_data);
								}
								new AlertDialog.Builder(getActivity())
												.setTitle(title)
										.setMessage(message)
												.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
												 {
													public void onClick(DialogInterface dialog, int which)
													{
												    	getActivity().getSupportFragmentManager().popBackStack();
													}
												 }
									 ).show();	
							}
							
						}
					}
					// if search function ( BookQuery ) then query search
					// fields

					if ( method != null && method.equals("BookQuery") )
					{

						AppConfig.logDebug("toLoadData");
						// Stored in itemsTask so cancelTasks can stop it; the listener reads the
						// final local copy.
						final SyncTask queryItemsTask = itemsTask = new SyncTask(getActivity(), userSession, "BookSearchModel:BookQueryItems");
						queryItemsTask.addListener(new TaskListener(){
							@Override
							public void onComplete()
							{
								if(queryItemsTask.getHandler()!=null&&queryItemsTask.success)
								{

									searchFieldNames = new ArrayList<String>();
									searchFieldValues = new ArrayList<String>();
									// Search fields come from the item list of the first section,
									// each giving a text label and a value.
									List<Map<String, Object>> fields = (List<Map<String, Object>>) (List) ((ItemsParser)queryItemsTask.getHandler()).sections.get(0).get("item");
									// get field values and names
									for (Map<String, Object> field : fields)
									{
										searchFieldNames.add(field.get("text").toString());
										searchFieldValues.add(field.get("value").toString());
									}
									for ( int i = 0; i < searchFieldValues.size(); i++ )
									{
										if ( searchField != null && searchField.equals(searchFieldValues.get(i)) )
										{
											searchFieldIndex = i;
											break;
										}
									}
									setListView((AccountXmlHandler)dataTask.getHandler());
									setSearchView();
										
								}
							}
						});
						queryItemsTask.execute();
					}
					else
					{
						setListView((AccountXmlHandler)dataTask.getHandler());
					}
					// Cleared as soon as the list build has been started; for BookQuery the field
					// request may still be running.
					AppConfig.pageLoading = false;
				}
			}

		});
		dataTask.execute();
		}catch(NullPointerException e){
		}
	}

	/**
	 * Returns true when the row's item actions include one named 續借. It parses the string form of
	 * that row's action list as a JSON array; any JSONException prints a stack trace and yields
	 * false, which leaves the long-press menu available.
	 */
	private boolean canRenew(int index)
	{
		JSONArray itemInfo;
		boolean renewable = false;
		try {
			itemInfo = new JSONArray(itemActions.get(index).toString());

			for (int i = 0; i < itemInfo.length(); i++) {
				String name = ((JSONObject)itemInfo.get(i)).getJSONObject("itemAction").getString("name");
				if(name.equals("續借")){
					renewable = true;
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  renewable;

	}



	/**
	 * Builds the action bar menu from the last response. Each menu action gets id i + 1 and its
	 * name, which matches the index id - 1 used in onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if(method!=null) {
			AppConfig.logDebug("onCreateOptionsMenu method:" + method);
		}
		if(actionDataLists!=null) {
			for (int i = 0; i < actionDataLists.size(); i++) {
				MenuItem item = menu
						.add(Menu.NONE, i + 1, 0, menuActions.get(i).get("name").toString())
						.setIcon(R.drawable.content_new);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}else{
			menu.add(null);
		}

		// GetHoldByBid always qualifies; the four lending and reserve list methods qualify only
		// when the show_sort_option_in_list_page string is true.
		if ( method != null && method.equals("GetHoldByBid") ||
				method != null && method.equals("LendBookList") && getActivity().getString(R.string.show_sort_option_in_list_page).equals("true")||
				method != null && method.equals("UserReserveList") && getActivity().getString(R.string.show_sort_option_in_list_page).equals("true")||
				method != null && method.equals("LendfileHistoryList") && getActivity().getString(R.string.show_sort_option_in_list_page).equals("true")||
				method != null && method.equals("ReserveHistoryList") && getActivity().getString(R.string.show_sort_option_in_list_page).equals("true"))
		{
			AppConfig.logDebug(""+noSortOption);
				AppConfig.logDebug(""+sortOptions);
				if ( sortOptions != null && sortOptions.size() > 0 )
				{
					// Added only when the response listed sort options; its handler reloads this
					// page with a new sortParameter.
					MenuItem item = menu.add(Menu.NONE, sortMenuId, Menu.NONE, "排序").setIcon(R.drawable.collections_sort_by_size);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				}
			if ( libraryOptions != null && libraryOptions.size() > 0 )
			{
				MenuItem item = menu.add(Menu.NONE, libraryMenuId, Menu.NONE, "館藏地篩選").setIcon(R.drawable.location);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		else if ( method != null && ( method.equals("BookQuery") || method.equals("NewBookQuery")) )// if search function ( BookQuery ) then query search fields
		{
			{
				if(noSortOption==false){
					MenuItem item = menu
							.add(Menu.NONE, sortOptionMenuId, Menu.NONE, "排序選項")
							.setIcon(R.drawable.collections_sort_by_size);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				}

			}
		}

		AppConfig.logDebug("onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Dispatches menu choices by id. Ids 1 to menuActions.size() open that action's form, a
	 * BookReserveFragment for BookReserve and a FormFragment otherwise. The sort item reloads this
	 * page with the chosen column and direction, the library item opens the filter dialog and the
	 * search sort item reruns the search; all three need sortOptions to be set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int index;
		AppConfig.logDebug(""+item.getItemId());
		if (item.getItemId() != android.R.id.home) {
			AppConfig.logDebug("" + item.getItemId());
			// Menu actions were added with id i + 1, so id 1 maps to menuActions[0]; ids such as
			// 100 fall outside the range checked below unless that many actions exist.
			index = item.getItemId() - 1;
			if((menuActions != null)&&(menuActions.size() > 0)&&(index < menuActions.size() && index >=0 ))
			{
				AppConfig.logDebug(menuActions.toString());
				AppConfig.logDebug(String.valueOf(actionDataLists.get(index)));
				Map<String, String> actionAttr = menuActions.get(index);
				String submitMethod = actionAttr.get("submitMethod").toString();
				String submitModule = actionAttr.get("submitModule").toString();
				// An action whose field list is empty opens nothing.
				if (actionDataLists.get(index).size() > 0) {
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putString("title", menuActions.get(index).get("name").toString());
					bundle.putString("action", actionAttr.get("submitModule").toString() + ":" + actionAttr.get("submitMethod").toString());

					bundle.putSerializable("data", actionDataLists.get(index));

					// a reservation gets its own form (pickup branch, volumes)
					Fragment newFragment = submitMethod.equals("BookReserve") ? new BookReserveFragment() : new FormFragment();
					newFragment.setArguments(bundle);
					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		}

		if(sortOptions!=null)
		{
			if (item.getItemId() == libraryMenuId)
			{
				showLibraryDialog();
			}
			if (item.getItemId() == sortMenuId)
			{
				// Spinner choices only fill the pending indexes; confirming copies them into
				// sortIndex and sortOrderIndex.
				Spinner spinner = new Spinner(getActivity());
				//Spinner Option
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sortNames);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setSelection(sortIndex);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View v, int which, long id)
					{
						pendingSortIndex = which;
					}

					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});
				Spinner spinnerOrder = new Spinner(getActivity());
				ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sortOrderNames);
				adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerOrder.setAdapter(adapter2);
				spinnerOrder.setSelection(sortOrderIndex);
				spinnerOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View v, int which, long id)
					{
						pendingOrderIndex = which;
					}

					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});

				//Build
				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.cp_hylib_add_dialog, null);
				LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.add_layout);
				layout.addView(spinner);
				layout.addView(spinnerOrder); 	
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("排序");
				builder.setView(dialogView);
				builder.setCancelable(false);

				builder.setPositiveButton(R.string.common_confirm, new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						sortOrderIndex = pendingOrderIndex;
						sortIndex = pendingSortIndex;
						// Example: paramName P with descending order gives
						// &parameter=P&parameter=sorttype:1, which loadPage appends to each
						// request.
						sortParameter = "&parameter=" + sortOptions.get(sortIndex).get("paramName") + "&parameter=sorttype:"
								+ sortOrderValues[pendingOrderIndex];
						loadPage();
					}
				});

				builder.setNegativeButton(R.string.common_cancel, new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.create().show();

			}
			else if(item.getItemId()==sortOptionMenuId){

				showSortDialog();
			}

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 顯示排序選項
	 */
	private void showSortDialog(){
		// Used on search pages. The direction spinner starts from the order argument, and
		// sortOrderIndex is reset to it first. Confirming applies the pending column and direction
		// and calls runSearch with the current box text; when that text is empty and the search
		// zone is showing, only the prompt appears, although the indexes have already changed.
		if (sortOptions!= null) {

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.cp_hylib_add_dialog, null);
			//add_layout
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.add_layout);
			Spinner spinner = new Spinner(getActivity());
			//Spinner Option
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sortNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(sortIndex);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View v, int which, long id)
				{
					pendingSortIndex = which;
				}

				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

			layout.addView(spinner);

			for ( int i = 0; i < sortOrderValues.length; i++ )
			{
				if(orderValue!=null)
				{
					if(orderValue.equals(sortOrderValues[i]))
					{
						sortOrderIndex = i;
						break;
					}
				}
			}
			Spinner spinnerOrder = new Spinner(getActivity());			
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sortOrderNames);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerOrder.setAdapter(adapter2);
			spinnerOrder.setSelection(sortOrderIndex);
			spinnerOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View v, int which, long id)
				{
					pendingOrderIndex = which;
				}

				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
			layout.addView(spinnerOrder);
			//Build
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("排序選項");
			builder.setView(view);
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.common_confirm, new android.content.DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					sortOrderIndex = pendingOrderIndex;
					sortIndex = pendingSortIndex;

					runSearch(searchEdit);

					if ( searchEdit != null )
					{
						searchEdit.setText("");
					}
					((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});

			builder.setNegativeButton(R.string.common_cancel, new android.content.DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.create().show();

		}

			
	}
	
	/**
	 * 顯示館選項
	 */
	private void showLibraryDialog(){
		// Lets the user pick one library option. Confirming stores it as the ksCode filter in
		// extraParams and reloads this page, and the filter stays on for later pages. The names
		// are built once, and libraryIndex starts at the option whose value equals
		// libraryAttributes defaultValue, the last one if several match.
		if (libraryOptions != null)
		{
			if (libraryOptions == null || libraryOptions.size() != 0)
			{
				if (libraryNames == null)
				{
					libraryNames = new ArrayList<String>();
					if (libraryOptions != null && libraryOptions.size() > 0)
					{
						for (int i = 0; i < libraryOptions.size(); i++)
						{
							libraryNames.add(libraryOptions.get(i).get("text").toString());
							if ((libraryAttributes != null) && (libraryAttributes.get("defaultValue") != null)
									&& (libraryAttributes.get("defaultValue").equals(libraryOptions.get(i).get("value").toString())))
							{
								libraryIndex = i;
							}
						}
					}
				}
					//Add Dialog
					View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.cp_hylib_add_dialog, null);
					ArrayAdapter<String> adapter;
					adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, libraryNames);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					Spinner spinnerLibrary = new Spinner(getActivity());
					spinnerLibrary.setAdapter(adapter);
					spinnerLibrary.setSelection(libraryIndex);
					spinnerLibrary.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						public void onItemSelected(AdapterView<?> parent, View v, int which, long id)
						{
							// The spinner writes libraryIndex directly, so a cancelled choice is
							// still selected the next time the dialog opens.
							libraryIndex = which;
						}

						public void onNothingSelected(AdapterView<?> parent)
						{
						}
					});

					LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.add_layout);
					layout.addView(spinnerLibrary);

					//Build
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					if ((libraryAttributes != null) && (libraryAttributes.get("name") != null))
					{
						builder.setTitle(libraryAttributes.get("name").toString());

					}
					builder.setView(dialogView);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.common_confirm, new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Example: option value K gives &parameter=ksCode:K, which replaces
							// any earlier filter instead of adding to it.
							extraParams = "&parameter=ksCode:" + libraryOptions.get(libraryIndex).get("value").toString();
							loadPage();
						}
					});

					builder.setNegativeButton(R.string.common_cancel, new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();

			}
		}
	}

	/**
	 * Logs the session out on a background thread behind a progress dialog. onPreExecute opens the
	 * dialog, doInBackground calls userSession.logout and waits 300 ms, and onPostExecute closes
	 * the dialog, runs the listeners, refreshes the list and the tab badge, and pops one back
	 * stack entry if any exists.
	 */
	public final class LogoutTask extends AsyncTask<Void, Integer, Void>
	{
		private boolean running = true;
		/**
		 * Filled before execute; each listener's onComplete runs on the UI thread from
		 * onPostExecute.
		 */
		List<TaskListener> callbacks = new ArrayList<TaskListener>();

		private Void logout()
		{
			if ( running )
			{
				if ( userSession != null )
				{
					userSession.logout();

				}
				try
				{
					// Holds the background step for 300 ms after logout; an interrupt, as from
					// cancel(true), is logged and ends the wait.
					Thread.sleep(300);
				}
				catch ( InterruptedException e )
				{
					AppConfig.logDebug(e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return logout();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			progressDialog.dismiss();
			for (TaskListener cb : callbacks)
				cb.onComplete();
            
            listAdapter.notifyDataSetChanged();
           	
            MainTabActivity.updateTabBadge(UserSession.getInstance().userCount,false);
			// The listeners have already switched tabs by this point, because runOnUiThread runs
			// at once on the UI thread.
			if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0 ) 
			{
				getActivity().getSupportFragmentManager().popBackStack();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			if ( isCancelled() == false )
			{
				super.onProgressUpdate(progress);
			}
		}

		@Override
		protected void onCancelled()
		{
			running = false;
			AppConfig.logDebug("onCancelled");
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			// Stored in the fragment field that onPostExecute dismisses.
			progressDialog = ProgressDialog.show(getActivity(), "登出中",
					"請稍後...");
			super.onPreExecute();
		}

	}
	
	@Override
	public void onStart()
	{
		AppConfig.logDebug("onStart");
		super.onStart();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		AppConfig.logDebug("onDetach");
		// Tasks are cancelled on detach as well, since their listeners call getActivity.
		cancelTasks();
		
	}
	
	@Override
	public void onStop()
	{
	    // Read by loadPage's empty-result check for hold lists.
	    stopped = true;
		cancelTasks();
		if (listAdapter != null)
		{
			// The adapter owns the action mode, so it is read back here and finished before the
			// page stops.
			actionMode = ((TextListAdapter)listAdapter).actionMode;
			if ( actionMode != null )
			{
				actionMode.finish();
				AppConfig.logDebug("finish");
			}
			actionMode = null;
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		cancelTasks();
		if ( listView != null ) listView.setAdapter(null);
		// Calls release on the CacheManager instance for this activity once the list no longer has
		// an adapter.
		CacheManager //
				.getInstance(this.getActivity()) //
				.release();
	}
	
	private void cancelTasks()
	{
		// Each task that exists and has not finished is cancelled with interruption allowed. This
		// runs from onStop, onDetach and onDestroy.
		if ( dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED )
		{
			dataTask.cancel(true);
		}
		if( itemsTask != null && itemsTask.getStatus() != AsyncTask.Status.FINISHED )
	    {
	        itemsTask.cancel( true );
	    }
		if ( logoutTask != null && logoutTask.getStatus() != AsyncTask.Status.FINISHED )
		{
			logoutTask.cancel(true);
		}
	}

	/**
	 * 依據需要將使用者資訊中額外新增的項目項目
	 */
	private void addUserInfoItems(){
		// Appends rows from the userInfoManualList string resource to the userInfoFunctions page
		// when enableUserInfoAddManualList is on. Each entry adds one item to each of rowData,
		// rowAttributes, batchNotes and itemActions, keeping the four lists aligned by position. A
		// JSONException stops at the bad entry and keeps the rows added before it.
		if(getActivity()!=null) {
			if (getActivity().getResources().getBoolean(R.bool.enableUserInfoAddManualList)) {
				if("userInfoFunctions".equals(this.method)){

					try {
						//解析JSONArray
						JSONArray manualArray = new JSONArray(getString(R.string.userInfoManualList));
						//逐步解析JSONObject
						for (int i = 0; i < manualArray.length(); i++) {
							JSONObject manualObj = manualArray.getJSONObject(i);
							//取得需要用來新增款項的基本資料
							String functionName = manualObj.getString("functionName");
							String targetType = manualObj.getString("targetType");
							String module = manualObj.getString("module");
							String method = manualObj.getString("method");
							String needLogin = manualObj.getString("needLogin");
							//功能名稱
							Map<String, Object> functionNameMap = new HashMap<>();
							functionNameMap.put("functionName", functionName);
							rowData.add(functionNameMap);
							//點選後取得項目資料
							HashMap<String, Object> targetTypeMap = new HashMap<>();
							targetTypeMap.put("targetType", targetType);
							targetTypeMap.put("module", module);
							targetTypeMap.put("method", method);
							targetTypeMap.put("needLogin", needLogin);
							rowAttributes.add(targetTypeMap);
							//項目說明
							HashMap<String, String> noteMap = new HashMap<>();
							batchNotes.add(noteMap);
							//項目選單
							ArrayList<Object> itemActionList = new ArrayList<>();
							// An empty action list means a tap on this row follows its targetType
							// and a long press offers nothing.
							itemActions.add(itemActionList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	
}
