/*
 * Shows one catalog record fetched from a server action, and turns the record's server-supplied
 * item actions into buttons; in borrow mode it also sends a borrow request for a given barcode.
 * onCreate reads the action string and mode flags from the arguments. onCreateView builds the
 * layout and calls loadPage, which runs an AccountInfoTask. On success loadPage hands the parsed
 * AccountXmlHandler to showDetail and then wires the buttons from the first item group. Each
 * action entry is a map holding an "itemAction" map (name, module, method, needLogin, disabled)
 * and a "param" list of name/value maps. The fields itemGroups, account and queryTask are shared
 * by the menu, the click handlers and the lifecycle callbacks, and each request replaces
 * queryTask, so the lifecycle callbacks cancel only the latest one.
 */
package jaltetix.phone.targettype.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.branch.LbsMapFragment;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.task.AccountInfoTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.CryptoUtil;
import jaltetix.phone.xml.AccountXmlHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fields rootView, pageNumber and pageSize used below come from PagedListFragment; loadPage
 * overrides the paging hook of that class.
 */
public class BookDetailFragment extends PagedListFragment {

	static final  String TAG = BookDetailFragment.class.getSimpleName();

	private String nodeId ;
	/**
	 * title labels the action bar and the dialogs; method decides whether the LBS menu item
	 * appears and whether loadPage skips the action buttons.
	 */
	protected String  title, method;
	private String module;
	private String needLoginArgument;
	/**
	 * Server action string of the form "module:method" plus optional "&parameter=name:value"
	 * pairs; onCreate builds it from module and method when the argument is absent.
	 */
	private String action;
	/**
	 * Holds the most recent request only; loadPage, addToCollection and the borrow button each
	 * overwrite it before executing.
	 */
	protected AccountInfoTask queryTask;
	protected UserSession account;
	Context context;
	/**
	 * records holds the rows of the last result, but only row 0 is ever displayed.
	 */
	protected List<Map<String, Object>>  records, extraRows;
	/**
	 * Parallel lists: showDetail reads labels, fieldNames and fieldTypes at the same index i, so
	 * they must have matching lengths.
	 */
	protected List<String> labels,fieldNames, fieldTypes;
	/**
	 * A list of lists of action entries; every reader here uses only element 0.
	 */
	protected ArrayList<Object> itemGroups;
	/**
	 * Handler of the last successful detail or borrow request.
	 */
	AccountXmlHandler detailData;
	private int pendingCount =0 ;
	private TextView barcodeText;
	/**
	 * Set from the "forBorrowDIY" argument; it switches the screen between showing a detail and
	 * confirming a borrow.
	 */
	private boolean borrowMode;
	/**
	 * Read from the arguments only in borrow mode, so it stays null otherwise.
	 */
	String barcode;
	LinearLayout borrowConfirmPanel;
	LinearLayout borrowResultPanel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug(" onCreate");
		context = getActivity();
		// The arguments are dereferenced without a check, so the fragment must be created with an
		// arguments Bundle.
		Bundle bundle=getArguments();
		nodeId = bundle.getString(AppConfig.idKey);
		title = bundle.getString(AppConfig.textKey);
		module = bundle.getString(AppConfig.moduleKey);
		method = bundle.getString(AppConfig.methodKey);
		needLoginArgument = bundle.getString(AppConfig.needLoginKey);
		action = bundle.getString(AppConfig.actionKey);
		borrowMode = bundle.getBoolean("forBorrowDIY", false);
        // The barcode is only needed in borrow mode, where it is shown and sent with the borrow
        // request.
        if (borrowMode) {
            barcode = bundle.getString("barcode");
        }

		// When no explicit action is given, it is composed from module and method; for example,
		// module "M" and method "GetBookDetail" give "M:GetBookDetail", and a null module would
		// produce the text "null:...".
		if(action == null || action.length() == 0)
			action = module + ":" + method;

		AppConfig.logDebug("node2Id=" + nodeId);
		AppConfig.logDebug("action=" + action);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		AppConfig.logDebug("onCreateView");
		MainTabActivity.setTitleText(title);
		AppConfig.resetActionBarTitle(getActivity(), title);
		// Clears whatever views the container still holds before inflating, so the new layout is
		// the only content shown.
		container.removeAllViews();
		rootView = inflater.inflate(R.layout.hylib_get_book_detail, container, false);
		borrowConfirmPanel = rootView.findViewById(R.id.panel_borrow_conform);
		borrowResultPanel = rootView.findViewById(R.id.panel_borrow_result);
		barcodeText = rootView.findViewById(R.id.txt_barcode);
		account = UserSession.getInstance();
		// Borrow mode hides the normal action zone and keeps the confirm panel with the barcode;
		// otherwise both borrow panels are hidden below.
		if (borrowMode) {
            LinearLayout linearLayout = rootView.findViewById(R.id.linear_book_search_action_zone);
            linearLayout.setVisibility(View.GONE);
            Button btnBorrow = rootView.findViewById(R.id.btn_send_borrow_query);
            btnBorrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Re-reads the session at click time, so a login completed after the view was
                    // built is picked up.
                    account = UserSession.getInstance();
                    // itemGroups is filled only after loadPage succeeds, so a tap before the
                    // detail has loaded does nothing.
                    if (itemGroups != null && itemGroups.size() > 0) {
                        AppConfig.logDebug(itemGroups.get(0).toString());
                        // Uses the first entry of the first group as the borrow action; for
                        // example, module "A", method "B" and barcode "123" give the action
                        // "A:B&parameter=barcode:123".
                        ArrayList<Map<String, Object>> tempArrayList = (ArrayList<Map<String, Object>>) itemGroups.get(0);
                        if (tempArrayList.size() > 0) {
                            Map<String, Object> tempAction = tempArrayList.get(0);
                            AppConfig.logDebug(tempAction.get("itemAction").toString());
                            Map<String, Object> tempMap = (Map<String, Object>) tempAction.get("itemAction");
                            String module = tempMap.get("module").toString();
                            String method = tempMap.get("method").toString();
                            String action = module + ":" + method + "&parameter=barcode:" + barcode;
                            queryTask = new AccountInfoTask(getActivity(), account, action);
                            queryTask.addListener(new TaskListener() {
                                @Override
                                public void onComplete() {
                                    // A failed or unparsed response is ignored without feedback,
                                    // and the confirm panel stays visible.
                                    if (queryTask.getHandler() != null && queryTask.success) {
                                        AppConfig.logDebug("got rows => " + ((AccountXmlHandler) queryTask.getHandler()).rows.size());
                                        detailData = (AccountXmlHandler) queryTask.getHandler();
                                        String holdID = detailData.holdId;
                                        String msg = detailData.message;
                                        AppConfig.logDebug("holdId = " + holdID);
                                        // A null holdId or the value "-1" counts as a failed
                                        // borrow; anything else is treated as success.
                                        if (holdID != null && !holdID.equals("-1")) {
                                            String bcode = detailData.barcode;
                                            String returnDate = detailData.returnDate;
                                            AppConfig.logDebug("barcode = " + bcode);
                                            AppConfig.logDebug("returnDate = " + returnDate);
                                            // Success swaps the confirm panel for the result panel
                                            // and shows the barcode, a success notice and the due
                                            // date from the response.
                                            borrowConfirmPanel.setVisibility(View.GONE);
                                            borrowResultPanel.setVisibility(View.VISIBLE);
                                            TextView tv = rootView.findViewById(R.id.txt_borrow_result);
                                            tv.setText("館藏條碼：" + barcode + "\n借閱結果：借閱成功\n應還日期：" + returnDate +
                                                    "\n系統訊息：如需要確認借閱紀錄，請到讀者專區進行查詢");
                                            Button btnFinished = rootView.findViewById(R.id.btn_borrow_finished);
                                            btnFinished.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // The finish button leaves this screen by popping
                                                    // the back stack.
                                                    getActivity().getSupportFragmentManager().popBackStack();
                                                }
                                            });
                                        } else {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                                                    .setTitle("借閱失敗")
                                                    .setMessage(msg)
                                                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            getActivity().getSupportFragmentManager().popBackStack();
                                                        }
                                                    });
                                            // The failure dialog cannot be dismissed by tapping
                                            // outside, so its confirm button, which pops the back
                                            // stack, is the only way out.
                                            alert.setCancelable(false);
                                            alert.create().show();
                                        }
                                    }
                                }
                            });
                            queryTask.execute();
                        }
                    }
                }
            });
            barcodeText.setText(barcode);
            borrowResultPanel.setVisibility(View.GONE);
        } else {
            borrowConfirmPanel.setVisibility(View.GONE);
            borrowResultPanel.setVisibility(View.GONE);
        }
		// Starts the detail request each time the view is created; showDetail and the button setup
		// run when it completes.
		loadPage();
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AppConfig.logDebug("onCreateOptionsMenu");
		AppConfig.logDebug(itemGroups + "");
		// The LBS item (id 300) is added only outside borrow mode, when the isOpenLBS string
		// resource is "true" and the method is GetBookDetail.
		if (!borrowMode) {
            String isOpenLBS = this.getString(R.string.isOpenLBS);
            if (isOpenLBS.equals("true")) {
                if (method != null && method.equals("GetBookDetail")) {
                    menu.add(0, 300, 0, "LBS")
                            .setIcon(R.drawable.ic_menu_lbs)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppConfig.logDebug("onOptionsItemSelected" + " item.getItemId():" + item.getItemId());

		ArrayList<Map<String, Object>> tempArrayList = null;
		// Assumes itemGroups, when non-null, has at least one element, as showDetail also assumes.
		if(itemGroups != null){
			tempArrayList = (ArrayList<Map<String, Object>>) itemGroups.get(0);
			AppConfig.logDebug(String.valueOf(tempArrayList));
		}
		// 300 is the id given to the LBS item in onCreateOptionsMenu; it opens LbsMapFragment with
		// the marcId from findMarcId, which may be null.
		if (300 == item.getItemId()){
			if(tempArrayList != null){
				Fragment fragment = null;
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				String marcId = findMarcId();
				Bundle bundle = new Bundle();
				bundle.putString("marcId", marcId);
				fragment = new LbsMapFragment();
				fragment.setArguments(bundle);
				ft.replace(R.id.realtabcontent, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.addToBackStack(null);
				ft.commit();
			}
		}


		// Always defers to the superclass result, so the LBS item is not reported as consumed
		// here.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the whole entry (itemAction plus param) of the first item in group 0 whose
	 * itemAction method matches ignoring case, for example "share" matches "Share"; returns null
	 * when itemGroups or method is null or nothing matches.
	 */
	private Map<String, Object> findItemAction(String method){
		if(itemGroups != null && method != null){
			ArrayList<Map<String, Object>> tempArrayList = (ArrayList<Map<String, Object>>) itemGroups.get(0);
			for(int i = 0; i < tempArrayList.size(); i++){
				Map<String, Object> tempMap = tempArrayList.get(i);
				Map<String, Object> tempMap2 = (Map<String, Object>) tempMap.get("itemAction");
				String tempString = tempMap2.get("method").toString();
				if(tempString.toLowerCase().equals(method.toLowerCase())){
					return tempMap;
				}
			}
		}
		return null;
	}
	/**
	 * Joins the entry's params onto "module:method"; for example, params id=9 and type=b with
	 * module "M" and method "X" give "M:X&parameter=id:9&parameter=type:b". Values are appended as
	 * they are, and an empty param list yields just "M:X". Note that the argument order is method
	 * then module.
	 */
	private static String buildActionUrl(Map<String, Object> map, String method, String module){
		List<Map<String, Object>> tempList2 = (ArrayList<Map<String, Object>>) map.get("param");
		String tempActionParam = "";
		for(int i = 0; i < tempList2.size(); i++){
			tempActionParam += "&parameter="+(String)tempList2.get(i).get("name")+":"+(String)tempList2.get(i).get("value");
		}
		String actionUrl = module + ":" + method + tempActionParam;
		AppConfig.logDebug("actionUrl=" + actionUrl);
		return actionUrl;
	}

	/**
	 * Scans the params of every entry in group 0 in order and returns the value of the first param
	 * named "id" or "marcId", or null when there is none.
	 */
	private String findMarcId() {
		if(itemGroups != null){
			ArrayList<Map<String, Object>> tempArrayList = (ArrayList<Map<String, Object>>) itemGroups.get(0);
			for(int i = 0; i < tempArrayList.size(); i++){
				Map<String, Object> tempMap = tempArrayList.get(i);
				ArrayList<Map<String, Object>> tempList = (ArrayList<Map<String, Object>>) tempMap.get("param");
				for(int j = 0; j < tempList.size(); j++){
					if(tempList.get(j).get("name").equals("id") || tempList.get(j).get("name").equals("marcId")){
						return (String) tempList.get(j).get("value");
					}
				}
			}

		}

		return null;
	}

	/**
	 * Requests the collection form definition, then opens FormFragment to fill it in; nothing
	 * happens on failure.
	 */
	protected final void addToCollection(final String title, final String actionUrl) {
		AppConfig.logDebug("excuteAddMyCollection actionUrl=" + actionUrl);

        queryTask = new AccountInfoTask(getActivity(), account, actionUrl);
        queryTask.addListener(new TaskListener() {
            public void onComplete() {
                if (queryTask.getHandler() != null && queryTask.success) {
                    AppConfig.logDebug("got rows => " + ((AccountXmlHandler) queryTask.getHandler()).rows.size());
                    AppConfig.logDebug("" + ((AccountXmlHandler) queryTask.getHandler()).formItems);
                    ArrayList<ArrayList<Map<String, Object>>> items = ((AccountXmlHandler) queryTask.getHandler()).formItems;
                    // Only the first form info and the first item list are used, so the response
                    // must contain at least one of each.
                    Map<String, Object> formInfo = ((AccountXmlHandler) queryTask.getHandler()).formInfos.get(0);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    Fragment fragment = null;
                    Bundle bundle = new Bundle();
                    bundle.putString("title", title);
                    // The form submits to "submitModule:submitMethod" taken from the form info.
                    bundle.putString("action", ((String) formInfo.get("submitModule")).toString() + ":" + ((String) formInfo.get("submitMethod")).toString());
                    bundle.putString("name", ((String) formInfo.get("name")).toString());
                    bundle.putSerializable("data", items.get(0));
                    // The bundle was just created, so submitType is always set to "insert" here.
                    if (bundle.getString("submitType") == null)
                        bundle.putString("submitType", "insert");

                    fragment = new FormFragment();
                    fragment.setArguments(bundle);
                    ft.replace(R.id.realtabcontent, fragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
        queryTask.execute();
    }




	protected void showDetail(AccountXmlHandler result){

		AppConfig.logDebug("setCustomView");
		records = result.rows;
		// With no rows, the alert shown is the one whose confirm pops this screen, and nothing is
		// drawn. itemGroups also keeps its previous value.
		if(records == null || records.size() <= 0){
			showAlert("查無資料");
			return;
		}
		AppConfig.logDebug(records + "");
		extraRows = result.extraRows;
		labels = result.keyNames;
		fieldNames = result.keyAttributes;
		fieldTypes = result.keyTypes;
		itemGroups = result.itemGroups;

		AppConfig.logDebug(itemGroups + "");

		// Checks only the first action for a disabled flag. Its message is shown with showAlert,
		// whose confirm closes this screen, but rendering still continues behind the dialog.
		if(itemGroups != null){
			ArrayList<Map<String, Object>> rows = (ArrayList<Map<String, Object>>) itemGroups.get(0);
			Map<String, Object> row = rows.get(0);
			Map<String, Object> action = (Map<String, Object>) row.get("itemAction");
			if(action.get("disabled") != null && "true".equals(action.get("disabled").toString())){
				showAlert(action.get("disabledMessage").toString());
			}
		}

		try{
			// Rebuilds the options menu now that itemGroups is known; the NullPointerException is
			// caught for the case where getActivity returns null.
			getActivity().invalidateOptionsMenu();
		}catch(NullPointerException e){
			// activity may already be detached
		}

		LinearLayout layout = rootView.findViewById(R.id.text);
		// Removes the views from an earlier render so a reload does not duplicate lines.
		layout.removeAllViews();
		String label = "";
		for(int i=0; i < fieldNames.size(); i++){
			AppConfig.logDebug(fieldNames.get(i).toString());
			String fieldName =  fieldNames.get(i).toString();

			AppConfig.logDebug(labels.get(i));

			// A non-empty label is joined with a colon; for example, label "Author" and value "X"
			// give "Author:X", while an empty label shows "X" alone.
			if(labels.get(i).length() > 0)
				label = labels.get(i) + ":";
			else
				label = "";
			String value;
			try{
				// A field that is missing from row 0 or has a null value throws here and is
				// skipped, so records only show the fields they carry.
				value = records.get(0).get(fieldName).toString();
			}catch(java.lang.NullPointerException e){
				continue;
			}

            // A null type renders like "normal". "title" unescapes XML and uses the title size,
            // while "notice" and "warning" get their own colors and sizes. Any other type is
            // silently ignored.
            if (fieldTypes.get(i) == null) {
                TextView text = new TextView(context);
                text.setText(label + value);
                text.setTextColor(Color.parseColor("#000000"));
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_normal));
                layout.addView(text);
            } else if (fieldTypes.get(i).equals("title")) {
                String bookTitle = label + AppConfig.unescapeXml(value);
                TextView text = new TextView(context);
                text.setText(bookTitle);
                text.setTextColor(Color.parseColor("#000000"));
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_title));
                layout.addView(text);
            } else if (fieldTypes.get(i).equals("normal")) {
                TextView text = new TextView(context);
                text.setText(label + value);
                text.setTextColor(Color.parseColor("#000000"));
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_normal));
                layout.addView(text);
            } else if (fieldTypes.get(i).equals("notice")) {
                TextView text = new TextView(context);
                text.setText(label + value);
                text.setTextColor(Color.parseColor("#228b22"));
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_notice));
                layout.addView(text);
            } else if (fieldTypes.get(i).equals("warning")) {
                TextView text = new TextView(context);
                text.setText(label + value);
                text.setTextColor(Color.parseColor("#dc143c"));
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_warning));
                layout.addView(text);
            } else if (fieldTypes.get(i).equals("image")) {
                AppConfig.logDebug(value);
                ImageView img = rootView.findViewById(R.id.image);
                img.setVisibility(View.VISIBLE);
                // A value without "http" is treated as a local drawable name; otherwise it is
                // loaded asynchronously while the progress bar is shown.
                if (!value.contains("http")) {
                    img.setImageDrawable(AppConfig.loadDrawable(context, value));
                } else {
                    ProgressBar bar = rootView.findViewById(R.id.progress_bar);
                    bar.setVisibility(View.VISIBLE);
                    AppConfig.loadImage(getActivity(), value, img, bar);
                }
            }
		}
		LinearLayout mainLayout = rootView.findViewById(R.id.main);
		// The main area becomes visible only after all fields have been added.
		mainLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * The dialog cannot be cancelled, and its confirm pops the back stack, so every call to
	 * showAlert ends by leaving this screen.
	 */
	private void showAlert(String msg){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
		.setCancelable(false)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		alert.show();
	}

	@Override
	protected final void loadPage(){
		account = UserSession.getInstance();
		AppConfig.logDebug("toLoadData");
		// Appends the paging parameters from the superclass; for example, page 1 with size 10 adds
		// "&parameter=nowpage:1&parameter=pagesize:10".
		String params = "&parameter=nowpage:" + pageNumber + "&parameter=pagesize:" + pageSize;
		queryTask = new AccountInfoTask(getActivity(), account, this.action + params);
		queryTask.addListener(new TaskListener(){
			public void onComplete(){
				if(queryTask.getHandler() != null && queryTask.success){
					AppConfig.logDebug("got rows => " + ((AccountXmlHandler)queryTask.getHandler()).rows.size());
					detailData = (AccountXmlHandler) queryTask.getHandler();
					// showDetail must run first because it sets the itemGroups that findItemAction
					// and the launch scan below read.
					showDetail(detailData);


					// detail actions are not set up for tpml book details
					if (method.equals("GetBookDetail") && AppConfig.assetsFolder.equals("tpml")) {
						return;
					}

					TextView favoriteView = rootView.findViewById(R.id.text_detail_favorite);
					TextView branchBorrowView = rootView.findViewById(R.id.text_detail_branch_borrow);
					TextView reserveView = rootView.findViewById(R.id.text_detail_reserve);
					TextView shareView = rootView.findViewById(R.id.text_detail_share);
					TextView collectionsTitleView = rootView.findViewById(R.id.text_detail_collections_title);
					TextView collectionsDynamicView = rootView.findViewById(R.id.text_detail_collections_dynamic);

					//My collection
					Map<String, Object> favoriteMap = findItemAction("MyCollectionQueryItems");
					if (favoriteMap != null) {
						Map<String, Object> tempMap2 = (Map<String, Object>)favoriteMap.get("itemAction");
						final String favoriteName = tempMap2.get("name").toString();
						final String method = tempMap2.get("method").toString();
						final String module = tempMap2.get("module").toString();
						// The action URL is built once, when the button is set up, from the params
						// present at that time.
						final String actionUrl = buildActionUrl(favoriteMap, method, module);
						favoriteView.setText(favoriteName);
						favoriteView.setVisibility(View.VISIBLE);
						favoriteView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Looks the entry up again at click time, so needLogin is read
								// from the current itemGroups.
								Map<String, Object> tempMap = (Map<String, Object>) findItemAction("MyCollectionQueryItems").get("itemAction");
								String needLogin = (tempMap.get("needLogin") != null ? tempMap.get("needLogin").toString() : "false");
								if ("true".equals(needLogin)) {
									boolean loginOk = false;
									// A session counts as logged in only when it exists and has
									// both an account and a password. Otherwise the screen is
									// replaced by LoginFragment, which receives this fragment's
									// arguments, and the tab bar is hidden.
									if (account == null || account.account == null || account.password == null) {
										FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
										FragmentTransaction ft = fragmentManager.beginTransaction();
										Fragment fragment = null;
										Bundle bundle = getArguments();
										fragment = new LoginFragment();
										fragment.setArguments(bundle);
										ft.replace(R.id.realtabcontent, fragment);
										ft.addToBackStack(null);
										ft.commit();
										MainTabActivity.setTabBarVisible(false);
									} else {
										loginOk = true;
									}
									if (!loginOk)
										return;
								}
								addToCollection(favoriteName, actionUrl);
							}
						});
					}



					//Launch another APP
					Map<String, Object> launchMap = null;
					// Picks the first entry of group 0 whose module equals "LaunchAnotherApp"
					// ignoring case.
					if(itemGroups != null){
                        ArrayList<Map<String, Object>> tempArrayList = (ArrayList<Map<String, Object>>) itemGroups.get(0);
                        for (int i = 0; i < tempArrayList.size(); i++) {
                            Map<String, Object> tempMap = tempArrayList.get(i);
                            Map<String, Object> tempMap2 = (Map<String, Object>) tempMap.get("itemAction");
                            String tempString = tempMap2.get("module").toString();
                            if (tempString.toLowerCase().equals("LaunchAnotherApp".toLowerCase())) {
                                launchMap = tempMap;
                                break;
                            }
                        }
                    }
					// When a launch action exists it takes over branchBorrowView, so the borrow
					// action in the else branch is not set up at all.
					if (launchMap != null) {
						final Map<String, Object> tempMap = launchMap;
						Map<String, Object> tempMap2 = (Map<String, Object>)launchMap.get("itemAction");
						final String name = tempMap2.get("name").toString();
						final String method = tempMap2.get("method").toString();
						final String module = tempMap2.get("module").toString();

						branchBorrowView.setText(name);
						branchBorrowView.setVisibility(View.VISIBLE);
						branchBorrowView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								AppConfig.logDebug("launchAnotherApp");

								String schemeUrl = "";
								String androidPackageName = "";
								String playStoreUrl = "";
								String appName = method;

								// Reads the "scheme" and "androidPackageName" params; the store
								// page URL is derived from the package name.
								List<Map<String, Object>> tempList2 = (ArrayList<Map<String, Object>>)tempMap.get("param");
								for(int i = 0; i < tempList2.size(); i++){
									String name = (String)tempList2.get(i).get("name");
									if(name.equals("scheme"))
										schemeUrl = (String)tempList2.get(i).get("value");
									else if(name.equals("androidPackageName")){
										androidPackageName = (String)tempList2.get(i).get("value");
										playStoreUrl = "https://play.google.com/store/apps/details?id=" + androidPackageName + "&hl=zh_TW";
									}
								}

								// Without a package name the tap does nothing.
								if (androidPackageName.length() > 0) {
									if (AppConfig.isPackageInstalled(getActivity(), androidPackageName)) {
										// Auto-login applies only when the enableBringLoginHR3
										// flag is set and the session has credentials; otherwise
										// the plain scheme URL is opened.
										if (getActivity().getResources().getBoolean(R.bool.enableBringLoginHR3) &&
												(account != null && account.account != null && account.password != null)) {
											// The first path segment of the scheme URL, hashed
											// with digestHex, is the key for encrypting the
											// credentials, so the scheme URL must have at least
											// one path segment or get(0) throws.
											final String url = Uri.parse(schemeUrl).getPathSegments().get(0);
											final String userAccount = BookDetailFragment.this.account.account;
											final String password = BookDetailFragment.this.account.password;
											// The encrypted "account=...&password=..." text is
											// URL-encoded and appended as a tag parameter; the
											// intent is then restricted to the target package.
											final String launchUrl = schemeUrl + "&tag=frmlg:" + URLEncoder.encode( CryptoUtil.encryptAes("account=" + userAccount.trim() + "&password=" + password.trim(),
													CryptoUtil.digestHex(url.trim().getBytes())));
											final String targetPackage = androidPackageName;

											AlertDialog.Builder alert = new AlertDialog.Builder(context)
													.setMessage("是否開啟「" + appName + "」並自動登入您的圖書館帳號以查看電子書資訊")
													.setCancelable(false)
													.setPositiveButton("是", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															Uri uri = Uri.parse(launchUrl);
															Intent intent = new Intent(Intent.ACTION_VIEW, uri);
															intent.setPackage(targetPackage);
															BookDetailFragment.this.startActivity(intent);
														}
													})
													.setNegativeButton("否", null);
											alert.show();
										} else {
											// Without credentials, the scheme URL is opened as it
											// stands with no package restriction, so any app that
											// handles it may respond.
											final String launchUrl = schemeUrl;
											AlertDialog.Builder alert = new AlertDialog.Builder(context)
													.setMessage("是否開啟「" + appName + "」查看電子書資訊")
													.setCancelable(false)
													.setPositiveButton("是", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															Uri uri = Uri.parse(launchUrl);
															Intent intent = new Intent(Intent.ACTION_VIEW, uri);
															BookDetailFragment.this.startActivity(intent);
														}
													})
													.setNegativeButton("否", null);
											alert.show();
										}
									} else {
										final String storeUrl = playStoreUrl;
										// The shared listener reacts only to the positive button,
										// which opens the store page; the negative button just
										// closes the dialog.
										DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												switch (which){
													case DialogInterface.BUTTON_POSITIVE:
														Uri uri = Uri.parse(storeUrl);
														Intent intent = new Intent(Intent.ACTION_VIEW, uri);
														BookDetailFragment.this.startActivity(intent);
														break;
												}
											}
										};

										AlertDialog.Builder alert = new AlertDialog.Builder(context)
												.setMessage("您需安裝「" + appName + "」來使用此功能。是否要至Google Play下載？")
												.setPositiveButton("是", listener)
												.setNegativeButton("否", listener);
										alert.show();
									}
								}
							}
						});
					}
					else {
						//Request borrow
						Map<String, Object> borrowMap = findItemAction("GetIllHoldByMarcId");
						if (borrowMap != null) {
							Map<String, Object> tempMap2 = (Map<String, Object>)borrowMap.get("itemAction");
							final String name = tempMap2.get("name").toString();
							final String method = tempMap2.get("method").toString();
							final String module = tempMap2.get("module").toString();

							final String actionUrl = buildActionUrl(borrowMap, method, module);
							//Button title setting
							branchBorrowView.setText(name);
							branchBorrowView.setVisibility(View.VISIBLE);
							branchBorrowView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Map<String, Object> tempMap = (Map<String, Object>) findItemAction("GetIllHoldByMarcId").get("itemAction");
									String needLogin = (tempMap.get("needLogin") != null ? tempMap.get("needLogin").toString() : "false");
									if("true".equals(needLogin)){
										boolean loginOk = false;
										if (account == null || account.account == null || account.password == null) {
											FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
											FragmentTransaction ft = fragmentManager.beginTransaction();
											Fragment fragment = null;
											Bundle bundle = getArguments();
											fragment = new LoginFragment();
											fragment.setArguments(bundle);
											ft.replace(R.id.realtabcontent, fragment);
											ft.addToBackStack(null);
											ft.commit();
											MainTabActivity.setTabBarVisible(false);
										} else {
											loginOk = true;
										}
										if(!loginOk)
											return;
									}

									FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
									FragmentTransaction ft = fragmentManager.beginTransaction();
									Fragment fragment = null;
									Bundle bundle = new Bundle();
									bundle.putString("text", name);
									bundle.putString("action", actionUrl);
									bundle.putString("method", method);
									bundle.putString("module", module);
									bundle.putBoolean("zero", true);

									fragment = new TargetTypeListFragment();
									fragment.setArguments(bundle);
									ft.replace(R.id.realtabcontent, fragment);
									ft.setTransition(FragmentTransaction.TRANSIT_NONE);
									ft.addToBackStack(null);
									ft.commit();
								}
							});
						}
					}
					//Request Reserve
					Map<String, Object> reserveMap = findItemAction("GetReserveHoldByMarcId");
					if (reserveMap != null) {
						Map<String, Object> tempMap2 = (Map<String, Object>)reserveMap.get("itemAction");
						final String name = tempMap2.get("name").toString();
						final String method = tempMap2.get("method").toString();
						final String module = tempMap2.get("module").toString();

						final String actionUrl = buildActionUrl(reserveMap, method, module);

						//Button title setting
						reserveView.setText(name);
						reserveView.setVisibility(View.VISIBLE);
						reserveView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Map<String, Object> tempMap = (Map<String, Object>) findItemAction("GetReserveHoldByMarcId").get("itemAction");
								String needLogin = (tempMap.get("needLogin") != null ? tempMap.get("needLogin").toString() : "false");
								if("true".equals(needLogin)){
									boolean loginOk = false;
									if (account == null || account.account == null || account.password == null) {
										FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
										FragmentTransaction ft = fragmentManager.beginTransaction();
										Fragment fragment = null;
										Bundle bundle = getArguments();
										fragment = new LoginFragment();
										fragment.setArguments(bundle);
										ft.replace(R.id.realtabcontent, fragment);
										ft.addToBackStack(null);
										ft.commit();
										MainTabActivity.setTabBarVisible(false);
									} else {
										loginOk = true;
									}
									if(!loginOk)
										return;
								}

								Map<String, Object> tempMap2 = (Map<String, Object>) findItemAction("GetReserveHoldByMarcId").get("itemAction");
								String msg = "";
								// A disabled action with no disabledMessage gives an empty msg, so
								// navigation still proceeds.
								if(tempMap2.get("disabled") != null && tempMap2.get("disabled").toString().equals("true")){
									msg = (tempMap2.get("disabledMessage") == null ? "" : tempMap2.get("disabledMessage").toString());
								}
								// A non-empty message is shown with a confirm that does nothing,
								// and the user stays on this screen.
								if(!msg.equals("")){
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(title)
									.setMessage(msg)
									.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

										}
									}).show();
								}else{
									FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
									FragmentTransaction ft = fragmentManager.beginTransaction();
									Fragment fragment = null;
									// Unlike the borrow and holdings actions, the reserve bundle
									// carries no method or module.
									Bundle bundle = new Bundle();
									bundle.putString("text", name);
									bundle.putString("action", actionUrl);
									bundle.putBoolean("zero", true);

									fragment = new TargetTypeListFragment();
									fragment.setArguments(bundle);
									ft.replace(R.id.realtabcontent, fragment);
									ft.setTransition(FragmentTransaction.TRANSIT_NONE);
									ft.addToBackStack(null);
									ft.commit();
								}
							}
						});
					}



					//Share

					Map<String, Object> shareMap = findItemAction("share");
					if (shareMap != null) {
						Map<String, Object> tempMap2 = (Map<String, Object>)shareMap.get("itemAction");
						String name = tempMap2.get("name").toString();
						String method = tempMap2.get("method").toString();
						String module = tempMap2.get("module").toString();
						final List<Map<String, Object>> shareParams = (ArrayList<Map<String, Object>>)shareMap.get("param");
						final String actionUrl = buildActionUrl(shareMap, method, module);
						//Button title setting
						shareView.setText(name);
						shareView.setVisibility(View.VISIBLE);
						shareView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Uses only the first share param: its name becomes the target
								// type and its value the target URL, so the entry must carry at
								// least one param.
								Map<String, Object> tempMap = shareParams.get(0);
								String targetType = ((String)tempMap.get("name")).toString();
								String targetUrl = ((String)tempMap.get("value")).toString();
								Bundle bundle = new Bundle();
								bundle.putString("targetType", targetType);
								bundle.putString("targetUrl", targetUrl);
								AppConfig.openTargetFragment(getActivity(), bundle);
							}
						});
					}



					//Collections
					Map<String, Object> collectionsMap = findItemAction("GetHoldByBid");
					if (collectionsMap != null) {
						Map<String, Object> tempMap2 = (Map<String, Object>)collectionsMap.get("itemAction");
						final String name = tempMap2.get("name").toString();
						final String method = tempMap2.get("method").toString();
						final String module = tempMap2.get("module").toString();

						final String actionUrl = buildActionUrl(collectionsMap, method, module);

						//Button title setting
						RelativeLayout relativeLayout = rootView.findViewById(R.id.rlt_detail_collections);
						relativeLayout.setVisibility(View.VISIBLE);

						// Splits a name such as "Holdings(3)" into the title "Holdings" and the
						// dynamic text "3". A name without "(" is used whole as the title, and the
						// dynamic view keeps its layout text.
						int openIndex = name.indexOf("(");
						collectionsTitleView.setText(openIndex >= 0 ? name.subSequence(0, openIndex) : name);
						collectionsTitleView.setVisibility(View.VISIBLE);
						// Requires "(" after position 0; for "(3)" the title becomes empty and the
						// dynamic text is left unchanged.
						if (name.indexOf("(") > 0 && name.indexOf(")") > 0)
							collectionsDynamicView.setText(name.subSequence(name.indexOf("(") + 1, name.indexOf(")")));
						collectionsDynamicView.setVisibility(View.VISIBLE);

						// The whole row is clickable, not just the title text.
						relativeLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Map<String, Object> tempMap = (Map<String, Object>) findItemAction("GetHoldByBid").get("itemAction");
								String needLogin = (tempMap.get("needLogin") != null ? tempMap.get("needLogin").toString() : "false");
								if("true".equals(needLogin)){
									boolean loginOk = false;
									if (account == null || account.account == null || account.password == null) {
										FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
										FragmentTransaction ft = fragmentManager.beginTransaction();
										Fragment fragment = null;
										Bundle bundle = getArguments();
										fragment = new LoginFragment();
										fragment.setArguments(bundle);
										ft.replace(R.id.realtabcontent, fragment);
										ft.addToBackStack(null);
										ft.commit();
										MainTabActivity.setTabBarVisible(false);
									} else {
										loginOk = true;
									}
									if(!loginOk)
										return;
								}
								FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
								FragmentTransaction ft = fragmentManager.beginTransaction();
								Fragment fragment = null;
								Bundle bundle = new Bundle();
								bundle.putString("text", name);
								bundle.putString("action", actionUrl);
								bundle.putString("method", method);
								bundle.putString("module", module);
								bundle.putBoolean("zero", true);

								fragment = new TargetTypeListFragment();
								fragment.setArguments(bundle);
								ft.replace(R.id.realtabcontent, fragment);
								ft.setTransition(FragmentTransaction.TRANSIT_NONE);
								ft.addToBackStack(null);
								ft.commit();
							}
						});
					}
				}
			}
		});
		queryTask.execute();
	}

	@Override
	public void onDetach(){
		super.onDetach();
		// Cancels the latest request if it is still pending, using cancel(true) so a running
		// request may be interrupted; onStop and onDestroy repeat the same check.
		if(queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED){
			queryTask.cancel(true);
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		// Stopping the fragment aborts an in-flight request, so a detail or borrow response that
		// arrives after leaving the screen is dropped.
		if(queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED){
			queryTask.cancel(true);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if(queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED){
			queryTask.cancel(true);
		}
	}
}
