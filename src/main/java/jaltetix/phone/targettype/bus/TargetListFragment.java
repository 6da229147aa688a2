/*
 * Shows a paged, distance-sorted list of items for one target, or a category menu for it, built
 * from an XML page. onCreate reads the target settings from the fragment arguments and the last
 * known location, then onCreateView starts a LoadTask. The task downloads the page into a file on
 * external storage and then, on the UI thread, parses that file (or a bundled asset) and calls
 * setupListView. Fields such as pageNumber, keyword, template, articles and parser are shared by
 * the task, the list builder, the search callback and the touch listener, so each reload
 * overwrites them. Dragging past the end or start of the list changes pageNumber and reloads.
 */
package jaltetix.phone.targettype.bus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import jaltetix.phone.adapter.CellListAdapter;
import jaltetix.phone.branch.DistanceCalculator;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.search.SearchBar;
import jaltetix.phone.search.SearchCallback;
import jaltetix.phone.targettype.TargetTypeMapFragment;
import jaltetix.phone.utils.ArticleStore;
import jaltetix.phone.utils.ListItemData;
import jaltetix.phone.utils.SecureHttpClient;
import jaltetix.phone.xml.GuestResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class TargetListFragment extends Fragment {

	/**
	 * Empty Bundle passed to every createTabView call; nothing in this class puts values into it.
	 */
	private Bundle extras = new Bundle();
	private List<Map<String, Object>> categories;
	Map<Integer, Object> itemCache = new HashMap<Integer, Object>();

	/**
	 * Reset to true in onPreExecute and set false only when writing the downloaded page throws an
	 * IOException other than FileNotFoundException, which is caught first. When false,
	 * onPostExecute skips parsing and shows the no-space toast.
	 */
	private boolean sdcardOk = true;
	protected ProgressBar progressBar;
	AsyncTask<Void, Integer, Void> loadTask;

	/**
	 * Kept so a category click can add to this same Bundle and open the next fragment with it.
	 */
	private Bundle arguments;
	private String sectionId;
	private String sectionName = "";
	private String targetType;
	private String targetId;
	private String promotionCount;
	private String promotionDefault;
	private String promotionAndroidPhone;
	private String promotionAndroidPad;
	private String templateDefault;
	private String phoneTemplate;
	private String padTemplate;
	protected String title;
	/**
	 * Set by the search callback and sent as the URL-encoded curKeyword parameter when it is
	 * non-empty.
	 */
	String keyword;
	private String backgroundColor;
	private String backgroundImage;
	private String cellBackgroundColor;
	private String cellBackgroundImage;
	private String template;
	private String filter;
	private String filterPanel;
	private String catCode;
	protected Location location;
	private DistanceCalculator locationHelper;
	private String updateMode;
	private String showXCat;
	private String xCat;

	/**
	 * Replaced by a new handler on each parse; setupListView and the click handlers read whichever
	 * handler was assigned last.
	 */
	protected GuestResponseHandler parser = new GuestResponseHandler();
	private ArrayList<Map<String, Object>> articles;
	/**
	 * Rows per request; the first row requested is (pageNumber - 1) * pageSize + 1, so page 3 asks
	 * for rows 41 to 60.
	 */
	protected int pageSize = 20;
	protected int pageNumber = 1;
	/**
	 * Set by the touch listener to record whether the last paging request went backwards.
	 */
	protected boolean loadPrevious = false;
	/**
	 * Both come from the allItemCount attribute of the parsed page, and the touch listener uses
	 * them to decide whether a further page exists.
	 */
	protected boolean hasTotalCount = false;
	protected int totalCount;
	/**
	 * Set in onCreate and onCreateView, then recomputed in onPostExecute after each parse.
	 */
	private boolean showCategories = true;
	/**
	 * True when this fragment was opened from a category row, which hides the menu so the
	 * category's items are listed instead.
	 */
	private boolean comeFromCat = false;
	private boolean firstLaunch = true;
	private boolean pendingReload = false;

	protected View rootView;

	/**
	 * targetId is appended directly to this value and further parameters start with "&", so it
	 * must already hold the query string up to the id.
	 */
	private static String baseUrl = AppConfig.kaohsiungFoodsLp;

	public TargetListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getArguments must return a Bundle here; a fragment created without arguments throws at
		// the first getString.
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");

		// 取得參數
		Bundle args = getArguments();
		arguments = args;
		sectionId = args.getString(AppConfig.idKey);
		sectionName = args.getString(AppConfig.menuTypeKey);
		targetType = args.getString(AppConfig.targetTypeKey);
		targetId = args.getString(AppConfig.targetIdKey);
		title = args.getString(AppConfig.textKey) != null ? args.getString(AppConfig.textKey) : args.getString(AppConfig.textKey);
		filter = args.getString("filter");
		filterPanel = args.getString("filterPanel");

		promotionCount = args.getString(AppConfig.countTag);
		promotionDefault = args.getString(AppConfig.defaultKey);
		promotionAndroidPhone = args.getString(AppConfig.androidPhoneKey);
		promotionAndroidPad = args.getString(AppConfig.androidPadKey);
		templateDefault = args.getString(AppConfig.templateDefaultKey);
		phoneTemplate = args.getString(AppConfig.templateAndroidPhoneKey);
		padTemplate = args.getString(AppConfig.templateAndroidPadKey);
		updateMode = args.getString(AppConfig.updateModeKey);
		showXCat = args.getString(AppConfig.lpCategoryKey);
		xCat = args.getString(AppConfig.targetCategoryKey);

		
		// GPS調用
		locationHelper = new DistanceCalculator(getActivity());
		// Tries the last GPS fix first and then the last network fix; if neither exists, a toast
		// asks the user to turn on location, and locationHelper is left without a location for the
		// distance sort.
		LocationManager manager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);

		location = manager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {
			locationHelper.setLocation(location);
		} else {
			location = manager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				locationHelper.setLocation(location);
			} else {
				Toast.makeText(
						getActivity(),
						"請開啟定位服務",
						Toast.LENGTH_LONG).show();
			}
		}


		// CAT_CODE and COME_FROM_CAT are present when a category row opened this fragment, since
		// the category click listener puts both into the arguments.
		if (args.containsKey("CAT_CODE")) {
			catCode = args.getString("CAT_CODE");
		}
		// onPreExecute replaces this list with an empty one before every load, so rows always come
		// from the parsed page.
		articles = (ArrayList<Map<String, Object>>) args.getSerializable("DocumentElement");
		if (args.containsKey("COME_FROM_CAT")) {
			comeFromCat = args.getBoolean("COME_FROM_CAT");
		}
		template = args.getString("TEMPLATE");
		cellBackgroundColor = args.getString("BACKGROUND_CELL_COLOR");
		cellBackgroundImage = args.getString("BACKGROUND_CELL_IMAGE");

		ArticleStore as = new ArticleStore(getActivity());
		as.isNew(targetId);
		
		// A zipcode filter panel turns on the options menu and hides the category menu.
		if(filterPanel!=null && filterPanel.equalsIgnoreCase("zipcode")){
			this.setHasOptionsMenu(true);
			showCategories = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Assumes a non-null container and clears any views it still holds before this layout is
		// inflated.
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");
		rootView = inflater.inflate(R.layout.list, container, false);
		//渲染資料到ScrollListView
		//進行資料的動態區間載入
		if(filter!=null && filter.equalsIgnoreCase("nearest")){
			catCode=null;
			showCategories = false;
		}
		loadData();
		//設定Actionbar Title
		if (title != null && title.length() > 0) {
			MainTabActivity.setTitleText(title);
		}
		firstLaunch = false;
		return rootView;
	}

	/**
	 * An AsyncTask instance can execute only once, so each page change or search creates a new
	 * LoadTask. Only the latest task is kept in loadTask, which is the one onStop cancels.
	 */
	protected final void loadData() {
		loadTask = new LoadTask();
		if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.execute();
		}
	}

	/**
	 * Downloads one page in the background and then parses it and fills the list on the UI thread.
	 * Registered TaskListeners are notified after a successful parse.
	 */
	public final class LoadTask extends AsyncTask<Void, Integer, Void> {

		private ArrayList<TaskListener> callbacks;
		
		LoadTask() {
			super();
			callbacks = new ArrayList<TaskListener>();
		}

		@Override
		protected void onPreExecute() {
			AppConfig.logDebug("onPreExecute");
			// Runs on the UI thread before the download, clearing the rows and showing the
			// progress bar.
			articles = new ArrayList<Map<String, Object>>();
			sdcardOk = true;
			progressBar = (ProgressBar) rootView
					.findViewById(R.id.progress_bar);
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... s) {
			AppConfig.logDebug("doInBackground");

			if (!this.isCancelled()) {
				// Without a network or mounted storage, nothing is downloaded, and onPostExecute
				// parses the file from an earlier load or the bundled asset.
				if (AppConfig.isNetworkAvailable(getActivity())
						&& AppConfig.isExternalStorageMounted()) {
					AppConfig.logDebug(updateMode);
					String urlPath = baseUrl + targetId;
					if (showXCat != null && showXCat.equals("true")) {
						urlPath = urlPath + "&showXCat=Y";
					} else {
						urlPath = baseUrl + targetId;
					}
					if (xCat != null && xCat.length() > 0) {
						urlPath = urlPath + "&xCat=" + xCat;
					}
					// 查詢
					if (keyword != null) {
						if (keyword.length() > 0) {
							urlPath = urlPath + "&curKeyword="
									+ URLEncoder.encode(keyword);
						}
					}
					// For page 2 with pageSize 20 this gives 21, so the URL ends with
					// "&fromItemIndex=21&pageSize=20" after any showXCat, xCat and curKeyword
					// parameters.
					int itemIndex = (pageNumber - 1) * pageSize + 1; 
					urlPath = urlPath + "&fromItemIndex="
							+ (itemIndex) + "&pageSize=" + pageSize;
					AppConfig.logDebug("url_path=" + urlPath);
					try {
						// The download happens before the old file is deleted, so a failed
						// download keeps the previous file in place for onPostExecute to parse.
						byte[] bytes = downloadBytes(urlPath);
						// 在SD卡上產生檔案
						String xmlPath = Environment
								.getExternalStorageDirectory().toString()
								+ "/"
								+ AppConfig.assetsFolder
								+ "/"
								+ targetType + targetId + ".xml";
						AppConfig.logDebug(xmlPath);

						// 先刪之前存在的檔案
						File oldFile = new File(xmlPath);
						// Each page and each search for the same targetType and targetId reuses
						// one file name, so a new download replaces the earlier page.
						// onPostExecute reads the same path.
						if (oldFile.exists()) {
							oldFile.delete();
						}

						File file = new File(xmlPath);
						FileOutputStream fop = new FileOutputStream(file);
						fop.write(bytes);
						fop.close();
					} catch (FileNotFoundException e) {

					} catch (IOException e) {
						sdcardOk = false;
					} catch (Exception e) {

					}
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					AppConfig.logDebug(e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (!this.isCancelled()) {
				super.onProgressUpdate(values);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread and does nothing once the task is cancelled.
			if (!this.isCancelled()) {
				AppConfig.logDebug(targetType + targetId + ".xml");
				if (sdcardOk) {
					try {
						String xmlFile = targetType + targetId + ".xml";
						InputStream sm = null;
						String xmlPath = Environment
								.getExternalStorageDirectory()
								+ "/"
								+ AppConfig.assetsFolder + "/" + xmlFile;
						File file = new File(xmlPath);
						AppConfig.logDebug(xmlPath);
						// Uses the downloaded file only when it exists and is non-empty; otherwise
						// it opens the asset with the same name under the assets folder.
						if (file.isFile() && file.length() > 0) {
							sm = new FileInputStream(xmlPath);
						} else {
							sm = getActivity().getAssets().open(
									AppConfig.assetsFolder + "/" + xmlFile);
						}
						// Parser 解析XML
			            SAXParserFactory spf = SAXParserFactory.newInstance();
			            spf.setNamespaceAware(true);
			            SAXParser sp = spf.newSAXParser();
			            InputSource inputSource = new InputSource(sm);
			            // Forces UTF-8 decoding whatever encoding the XML declares.
			            inputSource.setEncoding("UTF-8");
			            parser = new GuestResponseHandler();
			            sp.parse(inputSource, parser);
						// Values found in the page override the title, template and background
						// values taken from the arguments; attributes that are absent leave the
						// earlier values unchanged.
						if (parser.getTitle() != null
								&& parser.getTitle().length() > 0) {
							title = parser.getTitle();
						}
						if (parser.getTemplateAttributes().get("default") != null) {
							template = parser.getTemplateAttributes().get("default").toString();
						}
						if (parser.getBackgroundAttributes().get("color") != null) {
							backgroundColor = parser.getBackgroundAttributes().get("color").toString();
						}
						if (parser.getBackgroundAttributes().get("image") != null) {
							backgroundImage = parser.getBackgroundAttributes().get("image").toString();
						}
						if (parser.getBackgroundAttributes().get("cellColor") != null) {
							cellBackgroundColor = parser.getBackgroundAttributes().get("cellColor").toString();
						}
						if (parser.getBackgroundAttributes().get("cellImage") != null) {
							cellBackgroundImage = parser.getBackgroundAttributes().get("cellImage").toString();
						}
					} catch (Exception e) {
					}
					// Template precedence is the phone template argument, then the default
					// template argument, then the page's default, then "t1". For example, a page
					// default of "t3" is used only when neither argument is set.
					if (phoneTemplate != null) {
						template = phoneTemplate;
					} else {
						if (templateDefault != null) {
							template = templateDefault;
						}
					}
					if (template == "" || template == null) {
						template = "t1";
					}
					
					articles = parser
							.getItems();
					// Paging by drag is enabled later only when this count is present.
					if (parser.getCountAttributes().get("allItemCount") != null) {
						hasTotalCount = true;
						totalCount = Integer
								.parseInt(parser.getCountAttributes().get(
										"allItemCount"));
					} else {
						hasTotalCount = false;
					}
					AppConfig.logDebug("onPostExecute");
					if (articles.size() >= 0) {
						// The menu is shown only when the page has categories, this fragment was
						// not opened from a category, and neither the nearest filter nor the
						// zipcode panel is active.
						categories = parser.getCategories();
						if (categories != null) {
							showCategories = true;
							if (comeFromCat) {
								showCategories = false;
							}
							if (filter != null
									&& filter.equalsIgnoreCase("nearest")) {
								showCategories = false;
							}
							if(filterPanel!=null && filterPanel.equalsIgnoreCase("zipcode")){
								showCategories = false;
							}
						} else {
							showCategories = false;
						}
						
						// The list is built unless the filter is nearest without a menu. The
						// nearest filter always clears showCategories just above, so that filter
						// never reaches setupListView from here.
						if (filter == null
								|| !filter.equalsIgnoreCase("nearest")
								|| showCategories) {
							setupListView();
						}
					} else {
						if (updateMode != null && updateMode.equals("updatable")) {
							if (!AppConfig.isNetworkAvailable(getActivity())) {
								AppConfig
										.showToast(
												getActivity(),
												getString(R.string.common_networkDisconnectkMsg));
							}
						}
					}
					// A search attribute of enabled="true" shows the search bar. A query restarts
					// paging at page 1 and reloads with that keyword.
					if (parser.getSearchAttributes().get("enabled") != null) {
						if (parser.getSearchAttributes().get("enabled")
								.equals("true")) {
							// 若option有search屬性，顯示查詢模組
							LinearLayout searchLayout = (LinearLayout) rootView
									.findViewById(R.id.searchLayout);
							searchLayout.setVisibility(View.VISIBLE);
							SearchBar cabinetSearchBar = (SearchBar) rootView
									.findViewById(R.id.cabinetSearchBar);
							cabinetSearchBar.initViews();
							cabinetSearchBar.setHint(parser.getSearchAttributes()
									.get("hint"));
							cabinetSearchBar.setSearchStrategy(new SearchCallback() {
								@Override
								public void onSearch(String query) {
									// 以關鍵字從第一頁重新載入
									keyword = query;
									pageNumber = 1;
									loadData();
								}
							});
						}
					}
					progressBar.setVisibility(View.GONE);
					MainTabActivity.setTitleText(title);

					// Listeners run only after a load whose file was written or found, not after
					// the storage failure branch.
					Iterator iterator = callbacks.iterator();
					while (iterator.hasNext()) {
						TaskListener listener = (TaskListener) iterator.next();
						listener.onComplete();
					}

				} else {
					AppConfig
							.showToast(getActivity(),
									getString(R.string.sdcard_no_space));
				}
				MainTabActivity.setTitleText(title);
				super.onPostExecute(result);
			}

		}

		@Override
		protected void onCancelled() {
			AppConfig.logDebug("onCancelled");
			super.onCancelled();
		}

	}

	/**
	 * Reads the whole response into memory in 1 KB chunks. Any failure to open or read the stream
	 * propagates to the caller.
	 */
	protected final byte[] downloadBytes(String url) throws Exception {

		ByteArrayOutputStream rltStream = new ByteArrayOutputStream();
		SecureHttpClient client = new SecureHttpClient();
		InputStream in = client.openStream(getActivity(), url);
		byte buf[] = new byte[1024];
		int sz = -1;
		while ((sz = in.read(buf)) != -1) {
			rltStream.write(buf, 0, sz);
		}
		return rltStream.toByteArray();
	}

	/**
	 * Binds either the category menu or the article rows to the list, after applying the page
	 * background.
	 */
	protected final void setupListView() {
		
		ListView listView = (ListView) rootView.findViewById(R.id.listView);

		if (cellBackgroundImage != null && cellBackgroundImage.length() > 0) {
		}

		// 看target背景設定
		if (backgroundImage != null && backgroundImage != "") {
			try {
				AppConfig.logDebug(backgroundImage);
				BitmapDrawable thumb_d = (BitmapDrawable) AppConfig.loadDrawable(getActivity(),
						backgroundImage);
				thumb_d.setTileModeX(Shader.TileMode.REPEAT);
				thumb_d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				thumb_d.setDither(true);
				listView.setBackgroundDrawable(thumb_d);
			} catch (NullPointerException e) {
				AppConfig.logDebug("NullPointerException");
			}
		} else {
			if (backgroundColor != null && !backgroundColor.equals("")) {
				listView.setBackgroundColor(Color.parseColor(backgroundColor));
			}
		}
		
		// The menu adapter uses the page's default template attribute and the parsed categories
		// directly.
		if (showCategories) {
			//有類別選單，則建立類別選單
			listView.setAdapter(AppConfig.createTabView(getActivity(),
					parser.getTemplateAttributes().get("default")
							.toString(),
							parser.getCategories(),
					extras));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						final int position, long id) {
					// 點選單將文章資料拋至下一頁中
					arguments.putSerializable("ARTICLES", articles);
					arguments.putSerializable("Title",
							(String) categories.get(position).get("title"));
					arguments.putSerializable("TEMPLATE", template);
					arguments.putSerializable("BACKGROUND_CELL_COLOR",
							cellBackgroundColor);
					arguments.putSerializable("BACKGROUND_CELL_IMAGE",
							cellBackgroundImage);
					arguments.putBoolean("COME_FROM_CAT", true);
					arguments.putString("CAT_CODE",
							(String) categories.get(position).get("CatCode"));
					AppConfig.openTargetFragment(getActivity(), arguments);
				}
			});
		} else {
			// articles comes from parser.getItems after a load; when it is null, only a "no data
			// for now" toast is shown.
			if(articles==null){
				Toast.makeText(getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT).show();
			}else{
				List<ListItemData> items = new ArrayList<ListItemData>();
				//將文章內容放入到ListItemData中以方便取用
				//一筆一筆的將資料塞入在ListItemData中以方便後續的使用
				int index = 0;
				// index advances for every article, including those the category filter skips, so
				// getItemAttributes().get(index) stays matched to the article at the same
				// position. The attribute list must be at least as long as the item list.
				for (Map<String, Object> article : articles) {
					if (catCode != null) {
						// An article is kept when it has no CatCode or its CatCode equals the
						// selected one.
						if (article.get("CatCode") == null || article.get("CatCode").equals(catCode)) {
							Map<String, String> item = parser.getItemAttributes().get(index);
							String latitude = item.get("latitude");
							String longitude = item.get("longitude");
							String targetType = item.get("targetType");
							
							double lat = 0.0;
							double lon = 0.0;
							
							// Coordinates are read only for map targets; other rows keep 0.0, 0.0.
							// An empty string gives 0.0, and a parse failure keeps 0.0 for
							// whichever value had not yet been parsed.
							if (targetType != null && targetType.equalsIgnoreCase("map")) {
								try {
									lat =  latitude.equalsIgnoreCase("") ? 0.0 : Double.parseDouble(latitude);
									lon =  longitude.equalsIgnoreCase("") ? 0.0 : Double.parseDouble(longitude);
								} catch (Exception e) {
								}
							}
							String targetId = item.get("targetId");
							String targetUrl = item.get("targetUrl");
							String targetPath = item.get("targetPath");
							String targetFeed = item.get("targetFeed");
							String getCategory = item.get("getLPCategory");

							// The first argument is this page's own targetId, while the item's own
							// targetId is passed later, after the coordinates.
							ListItemData data = new ListItemData(
									this.targetId,
									(String) article.get("CatCode"),
									(String) article.get("title"),
									(String) article.get("subtitle"),
									targetType, lat, lon, targetId,
									updateMode, targetUrl, targetPath,
									targetFeed, getCategory);
							items.add(data);
						}
					} else {
						// This branch handles the case with no category filter, and every article
						// becomes a row.
						Map<String, String> item = parser.getItemAttributes().get(index);
						String latitude = item.get("latitude");
						String longitude = item.get("longitude");
						String targetType = item.get("targetType");
						
						double lat = 0.0;
						double lon = 0.0;
						
						if (targetType != null && targetType.equalsIgnoreCase("map")) {
							try {
								lat =  latitude.equalsIgnoreCase("") ? 0.0 : Double.parseDouble(latitude);
								lon =  longitude.equalsIgnoreCase("") ? 0.0 : Double.parseDouble(longitude);
							} catch (Exception e) {
							}
						}
						String targetId = item.get("targetId");
						String targetUrl = item.get("targetUrl");
						String targetPath = item.get("targetPath");
						String targetFeed = item.get("targetFeed");
						String getCategory = item.get("getLPCategory");

						ListItemData data = new ListItemData(this.targetId,
								(String) article.get("CatCode"),
								(String) article.get("title"),
								(String) article.get("subtitle"), targetType,
								lat, lon, targetId, updateMode, targetUrl,
								targetPath, targetFeed, getCategory);
						items.add(data);
					}
					index++;
				}

				// Row maps hold latitude and longitude as Double objects, which sortByDistance
				// turns back into numbers through toString and parseDouble.
				List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
				for (ListItemData item : items){
					Map<String, Object> v = new HashMap<String, Object>();
					v.put("title", item.title);
					v.put("subtitle", item.subtitle);
					v.put("catCode", item.catCode);
					v.put("targetType", item.targetType);
					v.put("updateMode", item.updateMode);
					v.put("targetId", item.targetId);
					v.put("longitude", item.longitude);
					v.put("latitude", item.latitude);
					v.put("targetPath", item.targetPath);
					v.put("targetUrl", item.targetUrl);
					v.put("targetFeed", item.targetFeed);
					v.put("getCategory", item.getCategory);
					values.add(v);
				}

				// This adapter only checks whether any rows exist and receives the text styles.
				// The adapter actually bound is rebuilt with the template forced to "food" over
				// the distance-sorted rows, and the template field keeps that value.
				BaseAdapter listAdapter = AppConfig.createTabView(getActivity(),
						template, values, extras);
				if (listAdapter.getCount() == 0) {
					Toast.makeText(getActivity(), "本頁目前無資料",
							Toast.LENGTH_SHORT).show();
				} else {
					if (listAdapter instanceof CellListAdapter) {
						CellListAdapter adapter = (CellListAdapter) listAdapter;
						adapter.textStyles = parser.getTextStyles();
					}
					template = "food";
					List<Map<String, Object>> sorted = sortByDistance(values);
					listAdapter = AppConfig.createTabView(getActivity(),
							template, sorted, extras);
					listView.setAdapter(listAdapter);
					
					// Drag paging is attached only when the page reports a total count and no
					// category filter is active.
					if (hasTotalCount) {
						if (catCode == null) {
							listView.setOnTouchListener(scrollListener);
						}
					}
					
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							
							// The first visible row is saved in the shared
							// AppConfig.listScrollPosition and restored by setSelection after
							// binding, so returning to a rebuilt list keeps its place.
							AppConfig.listScrollPosition = listView
									.getFirstVisiblePosition();
							// sorted holds the same map objects as values, because sortByDistance
							// reuses them, so indexOf finds the row's original index into items.
							// Two rows with equal contents would both resolve to the first one.
							Map<String, Object> item = sorted.get(position);
							ListItemData data = items.get(values.indexOf(item));
							if (item.get("targetType") != null) {
								if (item.get("targetType").toString()
										.equalsIgnoreCase("map")) {
									// Map rows open TargetTypeMapFragment in the tab content area
									// and add a back stack entry. Other rows pass their fields to
									// openTargetFragment.
									Bundle bundle = new Bundle();
									bundle.putDouble("latitude", Double
											.parseDouble(item.get("latitude")
													.toString()));
									bundle.putDouble("longitude", Double
											.parseDouble(item.get("longitude")
													.toString()));
									bundle.putString("TARGET_NAME",
											item.get("title").toString());
									bundle.putString(AppConfig.targetTypeKey, "MAP");

									FragmentManager fragmentManager = getActivity()
											.getSupportFragmentManager();
									FragmentTransaction transaction = fragmentManager
											.beginTransaction();
									Fragment newFragment = new TargetTypeMapFragment();
									newFragment.setArguments(bundle);
									transaction.replace(
											R.id.realtabcontent,
											newFragment);
									transaction
											.setTransition(FragmentTransaction.TRANSIT_NONE);
									transaction.addToBackStack(null);
									// Commit the transaction
									transaction.commit();
								} else {
									Bundle bundle = new Bundle();
									bundle.putString("Title", data.title);
									bundle.putString("subtitle",
											data.subtitle);
									bundle.putString("catCode", data.catCode);
									bundle.putString("targetType",
											data.targetType);
									bundle.putString("updateMode",
											data.updateMode);
									bundle.putString("targetId",
											data.targetId);
									bundle.putDouble("longitude",
											data.longitude);
									bundle.putDouble("latitude",
											data.latitude);
									bundle.putString("targetPath",
											data.targetPath);
									bundle.putString("targetUrl",
											data.targetUrl);
									bundle.putString("targetFeed",
											data.targetFeed);
									bundle.putString("getCategory",
											data.getCategory);
									AppConfig.openTargetFragment(getActivity(),
											bundle);
								}
							}
						}
					});
					listView.setSelection(AppConfig.listScrollPosition);
				}
			}
		}
	}

	/**
	 * Each row needs latitude and longitude values. The distance is stored as a string under
	 * "distance" in the caller's own maps, so values gains it too. Rows are then sorted from
	 * nearest to farthest; for example, rows at 1200.0 and 350.0 come back as 350.0 first.
	 * Collections.sort is stable, so equal distances keep their order.
	 */
	private List<Map<String, Object>> sortByDistance(
			List<Map<String, Object>> data) {
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>();

		List<Double> distances = new ArrayList<Double>();
		for (int i = 0; i < data.size(); i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			String latitude = data.get(i).get("latitude").toString();
			String longitude = data.get(i).get("longitude").toString();
			double distanceTo = locationHelper.distanceTo(
					Double.parseDouble(latitude), Double.parseDouble(longitude));
			item = data.get(i);
			item.put("distance", Double.toString(distanceTo));
			sorted.add(item);
		}

		// 依距離由近到遠排序
		Collections.sort(sorted, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				return Double.compare(
						Double.parseDouble(lhs.get("distance").toString()),
						Double.parseDouble(rhs.get("distance").toString()));
			}
		});
		return sorted;
	}

	@Override
	public void onDestroy() {
		AppConfig.logDebug("onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStop() {

		// Cancels an unfinished load with interruption, so its onPostExecute body never runs
		// against a stopped fragment.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			AppConfig.logDebug("onPause:" + loadTask.cancel(true));
		}
		AppConfig.logDebug("onPause");
		super.onStop();
	}

	/**
	 * Pages by drag gesture. ACTION_DOWN records the start Y in yi, and ACTION_UP compares the end
	 * Y against it using a 200 pixel threshold. It returns false so the list still scrolls
	 * normally.
	 */
	protected View.OnTouchListener scrollListener = new View.OnTouchListener() {
		private float yi = 0;

		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			final ListView listView = (ListView) v;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Dragging up more than 200 pixels with the last row visible asks for the next
				// page. On page 2 with 20 rows shown, listDataCount is 20 + 20 = 40, so a
				// totalCount of 45 loads page 3.
				if (event.getY() < (yi - 200)) {
					if (listView.getAdapter().getCount() == (listView
							.getLastVisiblePosition() + 1)) {
						int listDataCount = (pageNumber - 1) * pageSize
								+ listView.getAdapter().getCount();
						if (totalCount > listDataCount) {
							// 還有資料可讀取
							AppConfig.logDebug("load next partial data");
							pageNumber++;
							loadPrevious = false;
							loadData();
						} else if (totalCount == listDataCount) {
							AppConfig.logDebug("no next partial data");
						}
					}
				} else if (event.getY() > yi + 200) {
					AppConfig.logDebug("listView.getFirstVisiblePosition()="
							+ listView.getFirstVisiblePosition());
					if (listView.getFirstVisiblePosition() == 0
							&& pageNumber > 1) {
						AppConfig.logDebug("need to load pre partial data");
						pageNumber--;
						loadPrevious = true;
						loadData();
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				yi = event.getY();
			}
			return false;
		}
	};

}
