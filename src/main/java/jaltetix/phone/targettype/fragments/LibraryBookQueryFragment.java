/*
 * Drives a library search screen. onCreateView calls loadPage, whose first network task fetches
 * the search options. When that task succeeds, buildSearchSpinners turns each returned section
 * into a spinner, and only then are the course-info and new-book tasks started. Course records are
 * written to a local SQLite table, and showFunctionList counts distinct teachers, departments and
 * courses from it to build a list that opens CourseCategoryFragment; new books become image
 * buttons that open their own target. A typed search or a scanned barcode builds an action string
 * and replaces the tab content with a result fragment, and unfinished tasks are cancelled in
 * onDestroy.
 */
package jaltetix.phone.targettype.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import jaltetix.phone.adapter.HyperlinkAdapter;
import jaltetix.phone.listpage.TextListAdapter;
import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.task.AccountInfoTask;
import jaltetix.phone.task.ConfigTask;
import jaltetix.phone.task.SyncTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.xml.AccountXmlHandler;
import jaltetix.phone.xml.ConfigXmlHandler;
import jaltetix.phone.xml.ItemsParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryBookQueryFragment extends PagedListFragment {

	/**
	 * Value of the multi-select section, sent as the keepsite parameter. It holds the first item's
	 * value when the first entry is ticked, otherwise the ticked values joined by commas, and
	 * stays null until the selection first changes.
	 */
	protected String siteFilter;
	/**
	 * Sections parsed from the search-options reply, each with an "id", an optional "multiSection"
	 * flag and an "item" list of text/value maps; section i is shown by child i of spinnerLayout.
	 */
	protected List<Map<String, Object>> searchFields;
	private String displayTitle;
	private String moduleName;
	private String moduleAction;
	private String nodeId;
	/**
	 * Value last chosen in the spinner tagged "field", passed on to the result list as
	 * search_field.
	 */
	private String searchField;
	private SyncTask queryTask;
	private ConfigTask teacherTask;
	private AccountInfoTask newBooksTask;
	private UserSession appSession;
	/**
	 * Flat option list from the same reply; its texts and values are copied into searchTexts and
	 * searchValues.
	 */
	private List<Map<String, String>> searchOptions;
	ArrayList<String> searchTexts;
	ArrayList<String> searchValues;
	BaseAdapter functionAdapter;
	/**
	 * Action mode of the function list, taken from its adapter in onStop so that it can be
	 * finished there.
	 */
	android.support.v7.view.ActionMode actionMode;
	/**
	 * The new-book lists below are parallel: index n in newBooks, newBookInfos and newBookParams
	 * describes the same book, and newBookKeys entry i pairs with newBookKeyTypes entry i.
	 */
	private List<Map<String, Object>> newBooks;
	private List<Map<String, Object>> newBookInfos;
	private ArrayList<ArrayList<Map<String, String>>> newBookParams;
	private List<String> newBookKeys;
	private List<String> newBookKeyTypes;
	private String needLogin;
	/**
	 * Holds one spinner per entry of searchFields, added in the same order.
	 */
	private LinearLayout spinnerLayout;
	private LinearLayout searchZone;
	private LinearLayout hyperlinkZone;
	private ListView hyperlinkList;
	private final String logTag = "HyLibSpecialClassInfo";

	// db
	private LibraryCacheHelper cacheHelper;
	/**
	 * Shared by queryCount and the course-info callback; each opens its own database through a new
	 * LibraryCacheHelper and closes it when it finishes normally.
	 */
	private SQLiteDatabase database;
	private Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("TargetTypeHyLibSpecialClassInfo onCreate");
		Bundle arguments = getArguments();
		nodeId = arguments.getString(AppConfig.idKey);
		displayTitle = arguments.getString(AppConfig.textKey);
		moduleName = arguments.getString(AppConfig.moduleKey);
		String functionName = arguments.getString(AppConfig.methodKey);
		needLogin = arguments.getString(AppConfig.needLoginKey);
		moduleAction = arguments.getString(AppConfig.actionKey);

		AppConfig.logDebug(moduleAction+"123");
		
		// Falls back to module and method joined by a colon, so module "BookSearchModel" with
		// method "BookQuery" gives "BookSearchModel:BookQuery"; handleBarcode sends this action
		// for QR codes.
		if(moduleAction == null || moduleAction.length() == 0)
			moduleAction = moduleName + ":" + functionName;

		AppConfig.logDebug("node2Id=" + nodeId);
		AppConfig.logDebug("action=" + moduleAction);
	}
	
	/**
	 * Starts loading before the layout is inflated. rootView is assigned only after loadPage
	 * returns, so the task callbacks that use it rely on finishing later. Each optional zone is
	 * shown only when its resource flag is set.
	 */
	@SuppressLint("RestrictedApi") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppConfig.resetActionBarTitle(getActivity(), displayTitle);

		MainTabActivity.setTitleText(displayTitle);

		// Clears whatever the container is showing before this screen's view goes into it.
		container.removeAllViews();

		searchTexts = new ArrayList<String>();
		searchValues = new ArrayList<String>();
		appSession = UserSession.getInstance();
		loadPage();
		rootView = inflater.inflate(R.layout.lp_hylib_book_query_module, container, false);

		searchZone = (LinearLayout) rootView.findViewById(R.id.searchZone);
		searchZone.setVisibility(LinearLayout.VISIBLE);
		LinearLayout teacherZone = (LinearLayout) rootView.findViewById(R.id.teach_zone);
		// The flag is a string resource compared with "true", so any other value leaves the zone
		// as the layout defines it.
		if (getString(R.string.show_teacher_zone).equals("true")) {
			teacherZone.setVisibility(LinearLayout.VISIBLE);
			// Offline, the course-info task cannot refresh the cache, so the list is built
			// straight from rows stored earlier; online, the task's callback builds it after
			// inserting.
			if (!AppConfig.isNetworkAvailable(getActivity())) {
				showFunctionList();
			}
		}

		LinearLayout newBooksZone = (LinearLayout) rootView.findViewById(R.id.new_books_zone);
		LinearLayout newBooksListContainer = (LinearLayout) rootView.findViewById(R.id.new_books_list_btn_container);
		if (getString(R.string.show_new_books_zone).equals("true")) {
			newBooksZone.setVisibility(LinearLayout.VISIBLE);
			newBooksListContainer.setVisibility(LinearLayout.VISIBLE);
			
			Button btnNewBookList = (Button) rootView.findViewById(R.id.btn_new_book_list);
			// Opens the new-book list as a separate target through AppConfig.openTargetFragment
			// rather than through a fragment transaction here.
			btnNewBookList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle arguments = new Bundle();
		            arguments.putString("targetType", "hylib");
		            arguments.putString("module", "BookSearchModel");
		            arguments.putString("method", "NewBookList");
		            arguments.putString("title", "新書介紹");
		            arguments.putString("text", "新書介紹");
		            AppConfig.openTargetFragment(getActivity(), arguments);

				}
			});
		}
		
		((MainTabActivity) getActivity()).getDelegate().getSupportActionBar().show();

		// The three titles must keep this order, because LibraryLinkClickListener picks the link
		// by row position 0, 1 or 2.
		if (getActivity() != null && getActivity().getResources().getBoolean(R.bool.showBooksHyperlinkZone)) {
			List<String> titles = new ArrayList<String>();
			titles.add("文化局電子書專區");
			titles.add("整合性圖書館自動化系統");
			titles.add("文化局入口網");

			hyperlinkZone = (LinearLayout) rootView.findViewById(R.id.linear_hyperlink_container);
			hyperlinkZone.setVisibility(LinearLayout.VISIBLE);
			hyperlinkList = (ListView) rootView.findViewById(R.id.list_hyperlink);
			HyperlinkAdapter hyperlinkAdapter = new HyperlinkAdapter(getActivity(), titles);
			hyperlinkList.setAdapter(hyperlinkAdapter);
			// Fixes the list height to the sum of its rows so every link shows without scrolling
			// inside the list.
			setListViewHeight(hyperlinkList);
			hyperlinkList.setOnItemClickListener(new LibraryLinkClickListener(this));
		}

		return rootView;
	}

	/**
	 * Builds the query action and opens the result list. Example: input "java" with a spinner
	 * tagged "field" set to value "TITLE" gives
	 * "BookSearchModel:BookQuery&parameter=input:java&parameter=field:TITLE". Only the typed text
	 * is URL-encoded; spinner values are appended as they are. Empty input only shows a toast.
	 */
	protected final void submitSearch(EditText searchEdit) {
		if (searchEdit.getText().length() > 0) {// 有資料才搜尋
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			Bundle arguments = new Bundle();
			arguments.putString("text", displayTitle);
			arguments.putString("module", "BookSearchModel");
			arguments.putString("method", "BookQuery");

			String action = "BookSearchModel:BookQuery&parameter=input:" + URLEncoder.encode(searchEdit.getText().toString());

			// Children and searchFields entries share indexes, so pos picks from the matching
			// section's item list. Only tagged spinners add a parameter; the multi-select one is
			// never tagged and reaches the query through siteFilter instead.
			for (int i = 0; i < spinnerLayout.getChildCount(); i++) {
				Spinner s = (Spinner) spinnerLayout.getChildAt(i);
				if (s.getTag() != null) {
					int pos = s.getSelectedItemPosition();
					Map<String, String> map = (Map<String, String>) ((List) searchFields.get(i).get("item")).get(pos);
					action += "&parameter=" + s.getTag() + ":" + map.get("value").toString();

					// The "field" spinner's value is also passed to the result list as
					// search_field.
					if ("field".equals(s.getTag().toString()))
						searchField = map.get("value").toString();
				}
			}

			arguments.putString("action", action);
			arguments.putBoolean("zero", true);
			arguments.putString("keyword", searchEdit.getText().toString());

			AppConfig.logDebug(action);

			arguments.putString("search_field", searchField);

			// For example, siteFilter "A,B" gives tmpParams "&parameter=keepsite:A,B".
			if (this.siteFilter != null) {
				arguments.putString("tmpParams", "&parameter=keepsite:" + this.siteFilter);
			}

			Fragment newFragment = new TargetTypeListFragment();
			newFragment.setArguments(arguments);

			// Added to the back stack so that Back returns to this search screen.
			transaction.replace(R.id.realtabcontent, newFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.addToBackStack(null);

			// Commit the transaction
			transaction.commit();
		} else {
			Toast.makeText(getActivity(), "請輸入搜尋文字", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs from the search-options callback, once searchFields is set. Besides the spinners, it
	 * wires the text box, the delete and Go buttons and the scanner icon.
	 */
	private void buildSearchSpinners() {
		ImageView btnScan = (ImageView) rootView.findViewById(R.id.isbn_search);
		Drawable icon = AppConfig.createSelectorFromResource(getActivity(), R.drawable.scran);
		btnScan.setImageDrawable(icon);
		final EditText searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
		ImageView btnSelector = (ImageView) rootView.findViewById(R.id.search_icon);
		final ImageView btnDelete = (ImageView) rootView.findViewById(R.id.search_delete);
		final ImageView btnGo = (ImageView) rootView.findViewById(R.id.search_btn);

		this.spinnerLayout = (LinearLayout) rootView.findViewById(R.id.spinnerLayout);

		for (int i = 0; i < searchFields.size(); i++) {
			Map<String, Object> section = this.searchFields.get(i);
			String tag = (String) section.get("id");
			String multiSection = (String) section.get("multiSection");
			final List<Map<String, String>> items = (List<Map<String, String>>) section.get("item");
			List<String> searchItem = new ArrayList<String>();
			for (Map<String, String> item : items) {
				searchItem.add(item.get("text").toString());
			}

			// A section with "multiSection" set to "true" gets a MultiSelectSpinner. Other
			// sections get a plain Spinner tagged with the section id, which submitSearch uses as
			// the parameter name.
			if (multiSection != null && multiSection.equals("true")) {
				final MultiSelectSpinner m = new MultiSelectSpinner(getActivity());
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, searchItem.toArray(new String[0]));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				m.setAdapter(adapter);
				m.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1f));
				m.setItems(searchItem, "全部", new MultiSelectSpinner.OnSelectionChangedListener() {
					@Override
					public void onSelectionChanged(boolean[] selected) {
						siteFilter = "";
						if (selected[0] == true) {
							Map<String, String> map = items.get(0);
							siteFilter = map.get("value").toString();
						} else {
							for (int i = 0; i < selected.length; i++) {
								if (selected[i] == true) {
									Map<String, String> map = items.get(i);
									siteFilter += map.get("value").toString() + ",";
								}
							}
						}

						// Trims only when a comma is present, so the single value from the
						// first-entry case stays whole.
						if (siteFilter.indexOf(",") >= 0) {
							siteFilter = siteFilter.substring(0, siteFilter.length() - ",".length());
						}
					}
				});
				spinnerLayout.addView(m);
			} else {
				Spinner s = new Spinner(getActivity());
				s.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1f));
				s.setTag(tag);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, searchItem.toArray(new String[0]));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				s.setAdapter(adapter);
				spinnerLayout.addView(s);
			}
		}

		// When the resource flag is "false", the selector icon gets a click listener that does
		// nothing.
		if (getString(R.string.isUseSelectorAtSearch).equals("false")) {

			btnSelector.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}

		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});

		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// submitSearch must read the text before it is cleared; clearing it first would
				// only show the empty-input toast.
				submitSearch(searchEdit);
				searchEdit.setText("");
				// Hides the keyboard using the window token of the currently focused view.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The delete and Go buttons appear only while the box has text.
				if (s.length() > 0) {
					btnDelete.setVisibility(View.VISIBLE);
					btnGo.setVisibility(View.VISIBLE);
				} else {
					btnDelete.setVisibility(View.GONE);
					btnGo.setVisibility(View.GONE);
				}
			}
		});

		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				//If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					// Enter and D-pad centre act like Go. Returning true consumes the key, while
					// other keys return false and reach the text box as usual.
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							submitSearch(searchEdit);
							searchEdit.setText("");
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							return true;
					}
				}
				return false;
			}
		});

		btnScan.setOnClickListener(new View.OnClickListener() {
			// The scanner is started only when some app answers the scan intent, and its result
			// comes back in onActivityResult under AppConfig.defaultRequestCode. Otherwise, the
			// dialog's OK button leads to the scanner's store page.
			public void onClick(View view) {
				//尚未安裝掃描器程式
				if (getActivity().getPackageManager().queryIntentActivities(new Intent("com.google.zxing.client.android.SCAN"), PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					startActivityForResult(intent, AppConfig.defaultRequestCode);
				} else {
					showInstallDialog("發生錯誤!", "請上Google Play下載條碼掃描器程式", true);
				}
			}
		});
		AppConfig.logDebug("onCreateView");
		AppConfig.logDebug("needLogin:" + needLogin);
	}

	/**
	 * Built from the local cache alone, so it can run offline. Each row's count is the number of
	 * distinct values in one column of SpecifiedBook, and its "type" names that column for
	 * CourseCategoryFragment.
	 */
	protected final void showFunctionList() {
		AppConfig.logDebug("setListView");

		final List<Map<String, Object>> functions = new ArrayList<Map<String, Object>>();

		this.getActivity().invalidateOptionsMenu();

		// 依開課教師
		Map<String, Object> rowItem = new HashMap<String, Object>();
		rowItem.put("functionName", "依開課教師");
		rowItem.put("count", queryCount("SELECT COUNT(DISTINCT  teacherName ) FROM SpecifiedBook"));
		rowItem.put("type", "teacherName");
		rowItem.put("image", "images/teacher.gif");
		functions.add(rowItem);

		// 依開課系所
		rowItem = new HashMap<String, Object>();
		rowItem.put("functionName", "依開課系所");
		rowItem.put("count", queryCount("SELECT COUNT(DISTINCT  department) FROM SpecifiedBook"));
		rowItem.put("type", "department");
		rowItem.put("image", "images/department.gif");
		functions.add(rowItem);

		// 依課程名稱

		rowItem = new HashMap<String, Object>();
		rowItem.put("functionName", "依課程名稱");
		rowItem.put("count", queryCount("SELECT COUNT(DISTINCT  courseName ) FROM SpecifiedBook"));
		rowItem.put("type", "courseName");
		rowItem.put("image", "images/class.gif");
		functions.add(rowItem);

		// set list content
		List<String> keys = new ArrayList<String>();
		keys.add("functionName");
		keys.add("count");
		keys.add("image");
		List<String> fields = new ArrayList<String>();
		fields.add("title");
		fields.add("bubble");
		fields.add("image");
		List<String> imgfields = new ArrayList<String>();
		imgfields.add("");
		imgfields.add("");
		imgfields.add("");
		imgfields.add("");

		ListView listView = (ListView) rootView.findViewById(R.id.listView);
		functionAdapter = new TextListAdapter(getActivity(), functions, imgfields, keys, fields, actionMode, null, listView);
		((TextListAdapter) functionAdapter).actionRequester = this;
		listView.setAdapter(functionAdapter);
		listView.setOnTouchListener(this.scrollListener);
		setListViewHeight(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The tapped position indexes functions directly, and that row's name and type
				// become the next screen's text and type.
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

				Bundle arguments = new Bundle();
				arguments.putString("text", (String) functions.get(index).get("functionName"));
				arguments.putString("type", (String) functions.get(index).get("type"));

				Fragment newFragment = new CourseCategoryFragment();
				newFragment.setArguments(arguments);

				transaction.replace(R.id.realtabcontent, newFragment);
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				transaction.addToBackStack(null);

				// Commit the transaction
				transaction.commit();
			}
		});
	}

	/**
	 * Opens the cache database anew on each call and returns the first column of the last row as
	 * text; a COUNT query gives one row, e.g. "12". Any exception gives "0".
	 */
	private String queryCount(String sql) {
		String count = "0";
		cacheHelper = new LibraryCacheHelper(getActivity());
		database = cacheHelper.getWritableDatabase();

		try {

			cursor = database.rawQuery(sql, null);

			// An empty result leaves the cursor past the last row at once, so count stays "0".
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				AppConfig.logDebug("" + cursor.getString(0));
				count = cursor.getString(0);

				cursor.moveToNext();
			}

			cursor.close();
			database.close();

		} catch (Exception e) {
			count = "0";
		}

		return count;
	}

	@Override
	public void onStart() {
		AppConfig.logDebug("onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		AppConfig.logDebug("onStop");
		// Finishes any contextual action mode that the function list started so that it does not
		// outlive the screen, then drops the reference.
		if(functionAdapter!=null) {
			actionMode = ((TextListAdapter) functionAdapter).actionMode;
			if (actionMode != null) {
				actionMode.finish();
				AppConfig.logDebug("finish");
			}
			actionMode = null;

		}
		// The network tasks are started once, from onCreateView, so they run on while stopped and
		// are cancelled at destroy.
		super.onStop();
	}

	/**
	 * Creates the three tasks but executes only the search-options one; the course-info and
	 * new-book tasks run from its success callback. They are assigned after queryTask.execute(),
	 * so that callback finds them set only if it runs after loadPage returns.
	 */
	@Override
	protected final void loadPage() {
		appSession = UserSession.getInstance();
		queryTask = new SyncTask(getActivity(), appSession, "BookSearchModel:BookQueryItems");
		queryTask.addListener(new TaskListener() {
			@Override
			public void onComplete() {
				// A failed reply, or one without an option list, builds no spinners and starts
				// neither follow-up task.
				if (queryTask.getHandler() != null && queryTask.success) {
					searchOptions = ((ItemsParser) (queryTask.getHandler())).currentItems;
					searchFields = ((ItemsParser) (queryTask.getHandler())).sections;
					if (searchOptions != null) {
						for (int i = 0; i < searchOptions.size(); i++) {
							searchTexts.add(searchOptions.get(i).get("text").toString());
							searchValues.add(searchOptions.get(i).get("value").toString());
						}
						buildSearchSpinners();

						if (getString(R.string.show_teacher_zone).equals("true")) {
							if(teacherTask!=null)
							{
								teacherTask.execute();
							}
							
						}
						if (getString(R.string.show_new_books_zone).equals("true")) {
							if(newBooksTask!=null)
							newBooksTask.execute();
						}
					}
				}
			}
		});

		queryTask.execute();
		if (getString(R.string.show_teacher_zone).equals("true")) {
			teacherTask = new ConfigTask(getActivity(), appSession, "BookSearchModel:SpecialClassInfo");
			teacherTask.addListener(new TaskListener() {
				@Override
				public void onComplete() {
	
					if (teacherTask.getHandler() != null && teacherTask.success) {
						List<Map<String, String>> teacherClass;
	
						try {
							// xml parse
							teacherClass = ((ConfigXmlHandler) teacherTask.getHandler()).records;
							
							cacheHelper = new LibraryCacheHelper(getActivity());
							database = cacheHelper.getWritableDatabase();
							ContentValues cv;
							// insert database
							for (int i = 0; i < teacherClass.size(); i++) {
	
								cv = new ContentValues();
								cv.put("scId", teacherClass.get(i).get("scId"));
								cv.put("courseName", teacherClass.get(i).get("className"));
								cv.put("department", teacherClass.get(i).get("orgName"));
								cv.put("teacherName", teacherClass.get(i).get("teacherName"));
								cv.put("numOfBooks", teacherClass.get(i).get("count"));
								
								AppConfig.logDebug(String.valueOf(cv));
								try{
									
									// A row that breaks a table constraint throws
									// SQLiteConstraintException and is skipped, and the loop goes
									// on with the next record.
									long specifiedBookId = database.insertOrThrow("SpecifiedBook", null, cv);
									AppConfig.logDebug(String.valueOf(specifiedBookId));
								}catch(SQLiteConstraintException e){
	
								}
							}
	
							// Closed before showFunctionList, whose count queries open the
							// database again.
							database.close();
							showFunctionList();
						} catch (NullPointerException e) {
							database.close();
						}
					}
	
				}
			});
		}
		if (getString(R.string.show_new_books_zone).equals("true")) {
			newBooksTask = new AccountInfoTask(getActivity(), appSession, "BookSearchModel:NewBookList");
			newBooksTask.addListener(new TaskListener() {

				@Override
				public void onComplete() {
					if (newBooksTask.getHandler() != null && newBooksTask.success) {

						searchTexts = new ArrayList<String>();
						searchValues = new ArrayList<String>();
						AccountXmlHandler accountXmlHandler = (AccountXmlHandler) newBooksTask.getHandler();
						newBooks = accountXmlHandler.rows;
						newBookInfos = accountXmlHandler.rowAttributes;
						newBookParams = accountXmlHandler.itemParams;
						newBookKeys = accountXmlHandler.keyAttributes;
						newBookKeyTypes = accountXmlHandler.keyTypes;
						// Sizes come from integer resources in dp and are scaled to pixels, so 80
						// at density 2.0 gives 160 px.
						float density = getActivity().getResources().getDisplayMetrics().density;
						int iWidth = (int) (getActivity().getResources().getInteger(R.integer.lib_book_query_new_books_image_width) * density);
						int iHeight = (int) (getActivity().getResources().getInteger(R.integer.lib_book_query_new_books_image_height) * density);

						LinearLayout llNewBooks = (LinearLayout) rootView.findViewById(R.id.new_books_container);
						int imgCount = 0;
						// Books without an imgUrl get no button, and at most 30 buttons are added.
						for (Map<String, Object> book : newBooks) {
							String imgUrl = book.get("imgUrl") != null ? book.get("imgUrl").toString() : null;
							if (imgUrl != null) {
								final ImageButton imageButton = new ImageButton(getActivity());
								imageButton.setLayoutParams(new ViewGroup.LayoutParams(iWidth, iHeight));
								ViewGroup.MarginLayoutParams lmp = new ViewGroup.MarginLayoutParams(imageButton.getLayoutParams());
								// Margins are raw pixels and are not scaled by density.
								lmp.setMargins(8, 5, 8, 5);
								imageButton.setLayoutParams(new LinearLayout.LayoutParams(lmp));
								// The tag under new_book_index (Glide keeps its request in the
								// plain tag) is the book's position in newBooks, newBookInfos and
								// newBookParams. Books without an image get no button, so it is
								// looked up rather than counted.
								imageButton.setTag(R.id.new_book_index, newBooks.indexOf(book));
								imageButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ImageButton ib = (ImageButton) v;
										Map<String, Object> book = newBooks.get(Integer.valueOf(ib.getTag(R.id.new_book_index).toString()));
										int target = Integer.valueOf(ib.getTag(R.id.new_book_index).toString());
										// Only books whose attributes carry a targetType open
										// anything. The first key typed "title" gives the new
										// screen its text and title.
										if (newBookInfos.get(target).get("targetType") != null) {
											Bundle arguments = new Bundle();
											for (int i = 0; i < newBookKeys.size(); i++) {
												AppConfig.logDebug(newBookKeys.get(i));
												if (newBookKeyTypes.get(i) != null && newBookKeyTypes.get(i).equals("title")) {
													AppConfig.logDebug(((String) newBooks.get(target).get(newBookKeys.get(i))));
													arguments.putString("text", ((String) newBooks.get(target).get(newBookKeys.get(i))));
													arguments.putString("title", ((String) newBooks.get(target).get(newBookKeys.get(i))));
													break;
												}
											}
											String module = (String) newBookInfos.get(target).get("module");
											String function = (String) newBookInfos.get(target).get("method");
											arguments.putString("targetType", (String) newBookInfos.get(target).get("targetType"));
											arguments.putString("targetUrl", (String) newBookInfos.get(target).get("targetUrl"));
											arguments.putString("targetId", (String) newBookInfos.get(target).get("targetId"));
											arguments.putString("updateMode", (String) newBookInfos.get(target).get("updateMode"));
											arguments.putString("module", (String) newBookInfos.get(target).get("module"));
											arguments.putString("method", function);
											arguments.putString("needLogin", (String) newBookInfos.get(target).get("needLogin"));
											// "actioni" holds module and method joined by a colon.
											// The full "action" with parameters is set below only
											// when newBookParams has entries.
											arguments.putString("actioni", module + ":" + function);

											AppConfig.logDebug(newBookParams.size() + ",method:" + function + ",module:" + (String) newBookInfos.get(target).get("module"));
											// Parameters are appended in order. E.g. name "id"
											// with value "5" gives "module:method&parameter=id:5".
											// newBookParams must have an entry at every target
											// index when it is non-empty.
											if (newBookParams.size() > 0) {

												ArrayList<Map<String, String>> params = newBookParams.get(target);
												String action = "";
												for (int i = 0; i < params.size(); i++) {
													Map<String, String> parameter = params.get(i);
													action += "&parameter=" + parameter.get("name") + ":" + parameter.get("value");

												}
												arguments.putString("action", newBookInfos.get(target).get("module").toString() + ":" + newBookInfos.get(target).get("method").toString() + action);
											}
											AppConfig.openTargetFragment(getActivity(), arguments);
										}
									}
								});
								imageButton.setBackgroundColor(805306368);
								llNewBooks.addView(imageButton);

								// Glide loads the image into the button with a cross-fade and
								// fit-center scaling. Both listener paths make the button visible,
								// and returning false leaves Glide to set the image or its error
								// state itself.
								if (getActivity() != null)
									com.bumptech.glide.Glide.with(getActivity()).load(imgUrl).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
											.apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform()).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
										@Override
										public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
											imageButton.setVisibility(LinearLayout.VISIBLE);
											return false;
										}

										@Override
										public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
											imageButton.setVisibility(LinearLayout.VISIBLE);
											return false;
										}
									}).into(imageButton);
								imgCount++;

								if (imgCount >= 30)
									break;
							}
						}
					}
				}
			});
		}


	}

	@Override
	public void onDestroy() {
		// Cancels unfinished tasks, then closes the cursor from the last count query, if there is
		// one.
		cancelTasks();

		if (cursor != null)
			cursor.close();
		super.onDestroy();
	}

	/**
	 * Reads the scanner's SCAN_RESULT text and SCAN_RESULT_FORMAT. QR codes go to handleBarcode as
	 * QR. EAN-13 codes go on only when they start with 977 or 978, and other prefixes do nothing.
	 * Other formats, and a cancelled scan, get a dialog with isDownload false, so OK only closes
	 * it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		AppConfig.logDebug("requestCode=" + requestCode);
		AppConfig.logDebug("resultCode=" + resultCode);
		if (requestCode == AppConfig.defaultRequestCode) {
			if (resultCode == Activity.RESULT_OK) {

				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				AppConfig.logDebug("contents = " + contents.toString());
				AppConfig.logDebug("format = " + format);
				if ("QR_CODE".equals(format)) {
					handleBarcode(contents.toString(), true); // true -> isQRCode
				} else if ("EAN_13".equals(format)) {
					// Needs at least three characters; EAN-13 contents have thirteen.
					String head = contents.subSequence(0, 3).toString();
					if ("977".equals(head)) {
						handleBarcode(contents.toString(), false);
					} else if ("978".equals(head)) {
						AppConfig.logDebug("content starts with 978");
						handleBarcode(contents.toString(), false);
					}
				} else {
					showInstallDialog("讀取條碼號成功", "但格式" + format + "不支援", false);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Handle cancel
				showInstallDialog("讀取條碼號失敗", "使用者取消", false);
			}
		}
	}

	/**
	 * A QR code first runs moduleAction as a task. Once the task has a reply handler, whether or
	 * not it succeeded, the id after the last "=" opens BookDetailFragment. Other codes go
	 * straight to submitQuery2.
	 */
	private void handleBarcode(final String content, final boolean isQrCode) {
		AppConfig.logDebug("setBarCodeId(" + content + ", " + isQrCode + ")@2, action = " + moduleAction);
		if (isQrCode) {
			queryTask = new SyncTask(getActivity(), appSession, moduleAction);
			queryTask.addListener(new TaskListener() {
				@Override
				public void onComplete() {
					AppConfig.logDebug("isGetResult = " + queryTask.success);
					if (queryTask.getHandler() != null) {
						if (isQrCode) {
							int index = content.lastIndexOf("=");
							// Takes the text after the last "=" and drops its final character, so
							// "x?id=12345Z" gives "12345". Without an "=", the index is -1 and the
							// slice starts at 0.
							String cHeadId = (String) content.subSequence(index + 1, content.length() - 1);
							FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

							Bundle arguments = new Bundle();
							arguments.putString("text", "條碼查詢");
							arguments.putString("module", "BookSearchModel");
							arguments.putString("method", "GetBookDetail");

							String action = "BookSearchModel:GetBookDetail&parameter=id:" + cHeadId;
							arguments.putString("action", action);

							Fragment newFragment = new BookDetailFragment();
							newFragment.setArguments(arguments);

							transaction.replace(R.id.realtabcontent, newFragment);
							transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
							transaction.addToBackStack(null);

							// The lookup may end while the app is in the background, after the
							// activity saved its state.
							transaction.commitAllowingStateLoss();
						} else {
							AppConfig.logDebug("submitQuery(" + content + ")");
							submitQuery2(content);
						}
					}
				}
			});
			queryTask.execute();
		} else { // EAN_13 barcode queries books
			submitQuery2(content);

		}
	}

	/**
	 * The first three digits choose the field: 977 sends ISSN and 978 sends ISBN, so
	 * "9789571234567" gives
	 * "BookSearchModel:BookQuery&parameter=input:9789571234567&parameter=field:ISBN". Any other
	 * prefix leaves action null, and unlike submitSearch the input is not URL-encoded.
	 */
	private void submitQuery2(final String content) {
		AppConfig.logDebug("submitQuery(" + content + ")");
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		Bundle arguments = new Bundle();
		arguments.putString("text", displayTitle);
		arguments.putString("module", "BookSearchModel");
		arguments.putString("method", "BookQuery");

		String action = null;
		String head = content.subSequence(0, 3).toString();
		if ("977".equals(head)) {
			action = "BookSearchModel:BookQuery&parameter=input:" + content + "&parameter=field:ISSN";
			arguments.putString("search_field", "ISSN");
		} else if ("978".equals(head)) {
			action = "BookSearchModel:BookQuery&parameter=input:" + content + "&parameter=field:ISBN";
			arguments.putString("search_field", "ISBN");
		}
		arguments.putString("action", action);
		arguments.putBoolean("zero", true);
		arguments.putString("keyword", content);
		AppConfig.logDebug(action);

		Fragment newFragment = new TargetTypeListFragment();
		newFragment.setArguments(arguments);

		transaction.replace(R.id.realtabcontent, newFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Shows a dialog with a single OK button. With isDownload true, OK opens the scanner's store
	 * page through the market scheme, falling back to the web store page when no app handles that
	 * scheme.
	 */
	private void showInstallDialog(String title, String message, final boolean isDownload) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		// 確定
		alertDialog.setPositiveButton("確認", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isDownload) {
					Intent intent = new Intent();
					try {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.zxing.client.android"));
						startActivity(intent);
					} catch (ActivityNotFoundException anfe) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.google.zxing.client.android"));
						startActivity(intent);
					}
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * 動態設定ListView的高度
	 */
	private static void setListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		View lastView = null;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < listAdapter.getCount(); i++) {
			lastView = listAdapter.getView(i, lastView, listView);
			if (i == 0)
				lastView.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

			lastView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += +lastView.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Cancels every task not yet finished, passing true so running work may be interrupted. Called
	 * from onDestroy.
	 */
	private void cancelTasks() {
		// A task that never started is not FINISHED either, so it is cancelled too.
		if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
			queryTask.cancel(true);
		}
		if (teacherTask != null && teacherTask.getStatus() != AsyncTask.Status.FINISHED) {
			teacherTask.cancel(true);
		}
		if (newBooksTask != null && newBooksTask.getStatus() != AsyncTask.Status.FINISHED) {
			newBooksTask.cancel(true);
		}
	}
}
