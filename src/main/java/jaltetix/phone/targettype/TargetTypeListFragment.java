/*
 * Shows one screen of a list that comes from an XML feed, either the feed's categories or its
 * article items. onCreate copies the launch arguments into fields, and onCreateView inflates the
 * layout and starts a ContentLoadTask. In "updatable" mode the task downloads one page of XML into
 * a cache file on external storage. On the main thread, onPostExecute parses that file, or a
 * bundled asset, picks the template and backgrounds, and calls populateList. Item clicks open
 * further screens, search reloads with a keyword, and the touch listener loads pages by changing
 * pageNumber and calling loadData again.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import jaltetix.phone.adapter.CellListAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.TitleUpdater;
import jaltetix.phone.search.SearchBar;
import jaltetix.phone.search.SearchCallback;
import jaltetix.phone.task.TaskListener;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Represents a list with each item corresponding to one article.
 */
public class TargetTypeListFragment extends Fragment {
    /**
     * The inflated list layout, set in onCreateView. The load task and populateList look up their
     * views through it, so they rely on onCreateView having run first.
     */
    public View rootView;

    protected SearchBar searchBar; // search bar

    /**
     * The same Bundle returned by getArguments. A click on a category row writes extra keys into
     * it and passes it on to the next screen.
     */
    protected Bundle arguments;

    private String sourceId;

    /**
     * Starts as an empty string but is replaced in onCreate by the argument value, which may be
     * null.
     */
    private String menuType = "";

    private String targetType;

    protected String contentId;

    protected String title;

    private String countOption;

    private String defaultOption;

    private String androidPhoneOption;

    private String androidPadOption;

    private String defaultTemplate;

    private String template;

    private String argTemplate; // template specified as argument

    private String padTemplate;

    /**
     * Only the value "updatable" makes the task download the feed. The value is also copied into
     * every list item.
     */
    protected String updateMode;

    /**
     * When non-empty, it is sent as the xCat URL parameter.
     */
    private String subCategoryCode;

    /**
     * When this equals "true", the request URL gets showXCat=Y.
     */
    private String showSubCategories;

    /**
     * When non-null, it is drawn full screen behind the list, and populateList makes the list
     * itself transparent so it shows through.
     */
    private String themeBackground;

    /**
     * Holds the theme background only when one is non-empty, and is handed to every adapter that
     * AppConfig.createTabView builds.
     */
    private Bundle themeArguments = new Bundle();

    /**
     * Limits the shown items to those whose CatCode equals it. Null shows all items, and items
     * without a CatCode are always shown.
     */
    protected String categoryCode;

    /**
     * Filled from the feed's background attributes in onPostExecute. populateList applies the
     * image in preference to the color.
     */
    private String backgroundImage;

    private String cellBackgroundImage;

    private String backgroundColor;

    private String cellBackgroundColor;

    private String filter;

    private String filterPanel;

    /**
     * Item maps from the parsed feed. The attributes for the item at index i are read from
     * xmlHandler.getItemAttributes() at that same index.
     */
    private ArrayList<Map<String, Object>> listItems;

    /**
     * The feed's categories, assigned before populateList runs. A category click indexes it by row
     * position.
     */
    private List<Map<String, Object>> categoryList;

    /**
     * The most recently started load; onStop cancels it if it has not finished.
     */
    AsyncTask<Void, Integer, Void> loadTask;

    protected ProgressBar progressBar;

    /**
     * Set by the search callback and sent as curKeyword on this and every later load.
     */
    String keyword;

    Map<Integer, Object> viewCache = new HashMap<Integer, Object>();

    /**
     * Reset by onPreExecute for each load, written on the background thread, and read in
     * onPostExecute to choose an error toast.
     */
    private boolean storageWritable = true;

    private boolean networkFailed = false;

    /**
     * Replaced with a fresh handler on every parse in onPostExecute, so its getters reflect the
     * most recently parsed document.
     */
    public GuestResponseHandler xmlHandler = new GuestResponseHandler();

    /**
     * Taken from the feed's allItemCount attribute. The touch listener compares it with the number
     * of items loaded so far to decide whether a next page exists.
     */
    protected int totalItemCount;

    /**
     * Together with pageNumber, this gives a 1-based fromItemIndex. Page 3 with 20 per page starts
     * at item (3-1)*20+1 = 41.
     */
    protected int pageSize = 20;

    protected int pageNumber = 1;

    /**
     * Records whether the last page change went backwards; it is set by the touch listener.
     */
    protected boolean loadingPrevious = false;

    /**
     * True only when the last parsed feed carried allItemCount. Swipe paging is enabled only then.
     */
    protected boolean hasAllItemCount = false;

    /**
     * Chooses between the category list and the item list. onCreate, onCreateView and
     * onPostExecute each recompute it from the filters and the feed.
     */
    protected boolean showCategoryList = true;

    /**
     * Set when this screen was opened from a category row, so it shows that category's items
     * rather than the categories again.
     */
    private boolean comeFromCategory = false;

    /**
     * Cleared once onCreateView has started the first load.
     */
    private boolean initialState = true;

    /**
     * Shows the search area and wires the callback. rootView must already be inflated; a null hint
     * keeps the bar's own hint.
     */
    protected final void setupSearch(String hint, SearchCallback callback) {
        final LinearLayout srchLayout = (LinearLayout) rootView.findViewById(R.id.searchLayout);
        srchLayout.setVisibility(View.VISIBLE);
        searchBar = (SearchBar) rootView.findViewById(R.id.cabinetSearchBar);
        searchBar.initViews();
        if (hint != null) {
            searchBar.setHint(hint);
        }
        searchBar.setSearchStrategy(callback);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("onCreate");
        // The fragment must be created with an arguments Bundle, since every read below
        // dereferences it.
        arguments = getArguments();
        sourceId = arguments.getString(AppConfig.idKey);
        menuType = arguments.getString(AppConfig.menuTypeKey);

        targetType = arguments.getString(AppConfig.targetTypeKey);
        contentId = arguments.getString(AppConfig.targetIdKey);
        title = arguments.getString(AppConfig.textKey);

        filter = arguments.getString("filter");
        filterPanel = arguments.getString("filterPanel");

        countOption = arguments.getString(AppConfig.countTag);
        defaultOption = arguments.getString(AppConfig.defaultKey);
        androidPhoneOption = arguments.getString(AppConfig.androidPhoneKey);
        androidPadOption = arguments.getString(AppConfig.androidPadKey);

        defaultTemplate = arguments.getString(AppConfig.templateDefaultKey);
        argTemplate = arguments.getString(AppConfig.templateAndroidPhoneKey);
        padTemplate = arguments.getString(AppConfig.templateAndroidPadKey);
        updateMode = arguments.getString(AppConfig.updateModeKey);
        showSubCategories = arguments.getString(AppConfig.lpCategoryKey);
        subCategoryCode = arguments.getString(AppConfig.targetCategoryKey);

        themeBackground = arguments.getString(AppConfig.themeBackgroundKey);
        // Only a non-empty theme background is forwarded to the adapters.
        if (themeBackground != null && themeBackground.length() > 0) {
            themeArguments.putString(AppConfig.themeBackgroundKey, themeBackground);
        }

        // Any handler built here is replaced when the task parses, so it serves only reads made
        // before parsing finishes.
        createXmlHandler();

        // CAT_CODE is present when this screen was opened from a category row (see the category
        // click in populateList). Its title then comes from the "Title" key instead of textKey.
        if (arguments.containsKey("CAT_CODE")) {
            categoryCode = arguments.getString("CAT_CODE");
            title = arguments.getString("Title");
        }

        // onPreExecute replaces this with an empty list and onPostExecute with the parsed items,
        // so the value read here matters only before a load starts.
        listItems = (ArrayList<Map<String, Object>>) arguments.getSerializable("DocumentElement");

        // The flag keeps onPostExecute from showing categories again on a screen opened from a
        // category.
        if (arguments.containsKey("COME_FROM_CAT")) {
            comeFromCategory = arguments.getBoolean("COME_FROM_CAT");
        }

        // These keys are written by the category click. The template set here is used only if
        // neither the arguments' template keys nor the feed supply one.
        template = arguments.getString("TEMPLATE");
        cellBackgroundColor = arguments.getString("BACKGROUND_CELL_COLOR");
        cellBackgroundImage = arguments.getString("BACKGROUND_CELL_IMAGE");
        ArticleStore itemStore = new ArticleStore(getActivity());
        itemStore.isNew(contentId);

        // The zipcode filter panel turns on the options menu and suppresses the category list.
        if (filterPanel != null && filterPanel.equalsIgnoreCase("zipcode")) {
            setHasOptionsMenu(true);
            showCategoryList = false;
        }

        TitleUpdater.trackScreen(title);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container holds before this layout is added. The container must be
        // non-null here.
        container.removeAllViews();
        AppConfig.logDebug("onCreateView");

        // setup list layout
        rootView = inflater.inflate(R.layout.list, container, false);

        // The nearest filter drops any category restriction and never shows categories.
        if (filter != null && filter.equalsIgnoreCase("nearest")) {
            categoryCode = null;
            showCategoryList = false;
        }

        // setup views
        loadData(); // load data and populate ui

        // set title
        if (title != null && title.length() > 0) {
            // loadData has already been called above, but onPostExecute is posted to the main
            // thread and runs only after this method returns. The title and background set here
            // therefore come before the list is filled, and onPostExecute may set the title again
            // from the feed.
            MainTabActivity.setTitleText(title);
            AppConfig.setActionBarTitle(getActivity(), title);
        }

        initialState = false;
        // set background
        if (themeBackground != null) {
            // The image is sized to the full display in pixels so it fills the screen behind the
            // list.
            RelativeLayout wrapperLayout = (RelativeLayout) rootView.findViewById(R.id.wrapperLayout);
            Drawable themeImage = AppConfig.loadDrawable(getActivity(), themeBackground);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int iHeight = metrics.heightPixels;
            int iWidth = metrics.widthPixels;

            ImageView backgroundView = (ImageView) wrapperLayout.findViewById(R.id.iv_background);

            // setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                backgroundView.setBackgroundDrawable(themeImage);
            } else {
                backgroundView.setBackground(themeImage);
            }

            LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(iWidth, iHeight);
            backgroundView.setLayoutParams(lLayoutParams);
        }

        return rootView;
    }

    protected void createXmlHandler() {
        // A protected hook that can be overridden to supply a different handler before the first
        // parse.
        xmlHandler = new GuestResponseHandler();
    }

    /**
     * Loads data by running a {@link ContentLoadTask}.
     */
    protected final void loadData() {
        // Each call builds a new task. A newly built task is PENDING, so execute runs and calls
        // onPreExecute on the calling thread before the background work starts.
        loadTask = new ContentLoadTask();
        if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.execute();
        }
    }

    /**
     * Reads the whole response into memory through SecureHttpClient, with timeoutMillis set to
     * 5000. Any failure to open or read is thrown to the caller, and fetchContent turns it into
     * networkFailed.
     */
    public byte[] downloadBytes(String urlStr) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int iBytesRead = 0;
        byte[] aBuffer;
        InputStream in = null;
        int BUFFER_SIZE = 1024;
        SecureHttpClient sHttpClient = new SecureHttpClient();
        sHttpClient.timeoutMillis = 5000;
        in = sHttpClient.openStream(getActivity(), urlStr);

        aBuffer = new byte[BUFFER_SIZE];

        // The loop copies up to 1024 bytes per read until read returns -1. A 2500-byte body
        // arrives as 1024, 1024 and 452 bytes.
        while ((iBytesRead = in.read(aBuffer)) != -1) {
            buffer.write(aBuffer, 0, iBytesRead);
        }
        return buffer.toByteArray();
    }

    /**
     * Fills in the content list with the loaded data.
     */
    public void populateList() {

        // Runs from onPostExecute after the fields have been filled from the feed and the
        // arguments.
        final ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // With a theme background, any feed background is ignored and the list becomes fully
        // transparent (#00000000).
        if (themeBackground != null) {
            backgroundImage = null;
            backgroundColor = "#00000000";
        }

        if (backgroundImage != null && !backgroundImage.equals("")) {
            try {
                AppConfig.logDebug(backgroundImage);
                // Convert string to bitmap drawable
                BitmapDrawable myBitmapDrawable = (BitmapDrawable) AppConfig.loadDrawable(getActivity(), backgroundImage);
                // Tiles the image on both axes. The setTileModeXY call sets both modes, overriding
                // the X mode set just before.
                myBitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
                myBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                myBitmapDrawable.setDither(true);
                listView.setBackgroundDrawable(myBitmapDrawable);
            } catch (NullPointerException e) {
                AppConfig.logDebug("NullPointerException");
            }
        }
        // Set Background
        else if (backgroundColor != null && !backgroundColor.equals("")) {
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws on a value it
            // cannot parse.
            listView.setBackgroundColor(Color.parseColor(backgroundColor));
        }

        if (showCategoryList == true) {
            // The category list uses the feed's "default" template directly, or the template field
            // when the feed has none. Its rows come from xmlHandler.getCategories().
            BaseAdapter baseAdapter = AppConfig.createTabView(getActivity(), xmlHandler.getTemplateAttributes().get("default") != null
                    ? xmlHandler.getTemplateAttributes().get("default") : template, xmlHandler.getCategories(), themeArguments);
            listView.setAdapter(baseAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Writes into the shared arguments Bundle and reopens a screen with it.
                    // CAT_CODE there filters the items, and COME_FROM_CAT stops that screen from
                    // showing categories again. The position must match categoryList, which holds
                    // the same categories the adapter was built from.
                    arguments.putSerializable("ARTICLES", listItems);
                    arguments.putSerializable("Title", (String) categoryList.get(position).get("title"));
                    arguments.putSerializable("TEMPLATE", template);
                    arguments.putSerializable("BACKGROUND_CELL_COLOR", cellBackgroundColor);
                    arguments.putSerializable("BACKGROUND_CELL_IMAGE", cellBackgroundImage);
                    arguments.putBoolean("COME_FROM_CAT", true);
                    arguments.putString("CAT_CODE", (String) categoryList.get(position).get("CatCode"));
                    AppConfig.openTargetFragment(getActivity(), arguments);
                }
            });

        } else if (listItems == null) {
            // A null item list shows only a no-data toast; no adapter is set.
            Toast.makeText(getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT).show();
        } else {
            final List<ListItemData> itemList = new ArrayList<ListItemData>();
            int max = listItems.size();
            for (int i = 0; i < max; i++) {
                // Index i addresses both listItems and xmlHandler.getItemAttributes(). The two
                // lists must stay parallel even when the category filter skips items.
                Map<String, Object> listItem = listItems.get(i);

                // 只要該分類項目底下的內容
                if ((categoryCode == null || listItem.get("CatCode") == null || listItem.get("CatCode").equals(categoryCode))) {
                    // get title and subtitle
                    Map<String, String> attributes = xmlHandler.getItemAttributes().get(i);

                    String latitude = attributes.get("latitude");

                    String longitude = attributes.get("longitude");
                    double dLatitude = 0.0;
                    double dLongitude = 0.0;
                    String targetType = attributes.get("targetType");
                    // Coordinates are parsed only for map items; all other items keep 0.0. An
                    // empty string also gives 0.0. A null latitude throws before either value is
                    // set, so both stay 0.0. With latitude "25.0" and longitude "x", latitude
                    // keeps 25.0 and longitude stays 0.0.
                    if (targetType != null && targetType.equalsIgnoreCase("map")) {
                        // 判斷格式
                        try {
                            if (latitude.equalsIgnoreCase("")) {
                                dLatitude = 0.0;
                            } else {
                                dLatitude = Double.parseDouble(latitude);
                            }

                            if (longitude.equalsIgnoreCase("")) {
                                dLongitude = 0.0;
                            } else {
                                dLongitude = Double.parseDouble(longitude);
                            }

                        } catch (Exception eNumber) {
                        }
                    }

                    String targetId = attributes.get("targetId");
                    String targetUrl = attributes.get("targetUrl");
                    String targetPath = attributes.get("targetPath");
                    String targetFeed = attributes.get("targetFeed");
                    String getCategory = attributes.get("getLPCategory");
                    String openWithBrowser = attributes.get("openWithBrowser");

                    ListItemData itemData = new ListItemData(contentId,
                            (String) listItem.get("CatCode"),
                            (String) listItem.get("title"), (String) listItem.get("subtitle"), targetType, dLatitude, dLongitude, targetId, updateMode,
                            targetUrl, targetPath, targetFeed, getCategory);
                    // Only a value equal to "true", ignoring case, makes the item open in a
                    // browser.
                    if (openWithBrowser != null && openWithBrowser.equalsIgnoreCase("true")) {
                        itemData.openWithBrowser = true;
                    }

                    if (listItem.get("image") != null) {
                        itemData.image = listItem.get("image").toString();
                    }

                    itemList.add(itemData);
                }
            }

            // Builds one map per kept item, in the same order as itemList. The click handler
            // relies on this, because it looks up itemList by row position.
            final List<Map<String, Object>> listItemsData = new ArrayList<Map<String, Object>>();
            int max2 = itemList.size();
            Map<String, Object> item;
            for (int i = 0; i < max2; i++) {
                ListItemData listItem = itemList.get(i);
                item = new HashMap<String, Object>();
                item.put("title", listItem.title);
                item.put("subtitle", listItem.subtitle);
                item.put("image", listItem.image);
                item.put("catCode", listItem.catCode);
                item.put("targetType", listItem.targetType);
                item.put("updateMode", listItem.updateMode);
                item.put("targetId", listItem.targetId);
                item.put("longitude", listItem.longitude);
                item.put("latitude", listItem.latitude);
                item.put("targetPath", listItem.targetPath);
                item.put("targetUrl", listItem.targetUrl);
                item.put("targetFeed", listItem.targetFeed);
                item.put("getCategory", listItem.getCategory);

                listItemsData.add(item);
            }

            // The template here is the one chosen in onPostExecute: arguments first, then the
            // feed, then "t1".
            BaseAdapter baseAdapter = AppConfig.createTabView(getActivity(), template, listItemsData, themeArguments);

            // If the category filter left nothing, only a toast is shown, and no adapter or click
            // listener is set.
            if (baseAdapter.getCount() == 0) {
                Toast.makeText(getActivity(), "本頁目前無資料", Toast.LENGTH_SHORT).show();
            } else {
                // Only a CellListAdapter receives the feed's text styles.
                if (baseAdapter instanceof CellListAdapter) {
                    ((CellListAdapter) baseAdapter).textStyles = xmlHandler.getTextStyles();
                }

                listView.setAdapter(baseAdapter);

                // Swipe paging applies only to an unfiltered list whose feed reported a total item
                // count.
                if (hasAllItemCount == true && categoryCode == null) {
                    listView.setOnTouchListener(scrollListener);
                }

                // Before opening, it saves the first visible row in the static
                // AppConfig.listScrollPosition. Once the adapter is set, the list is restored to
                // that row, so every list screen shares this one saved position.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // 記錄下來目前位置最上面的 item 位置
                        AppConfig.listScrollPosition = listView.getFirstVisiblePosition();

                        ListItemData itemData = itemList.get(position);
                        // An item with no targetType does nothing when clicked.
                        if (itemData.targetType != null) {
                            // A map item passes only its coordinates and its name to the MAP
                            // target.
                            if (itemData.targetType.equalsIgnoreCase("map")) {
                                Bundle bundle = new Bundle();
                                bundle.putDouble("LATITUDE", itemData.latitude);
                                bundle.putDouble("LONGITUDE", itemData.longitude);
                                bundle.putString("TARGET_NAME", itemData.title);

                                bundle.putString(AppConfig.targetTypeKey, "MAP");
                                AppConfig.openTargetFragment(getActivity(), bundle);
                            } else if (itemData.targetType.equalsIgnoreCase("url") && itemData.openWithBrowser == true
                                    && itemData.targetUrl != null) {
                                // Opens the item's URL through the system ACTION_VIEW intent
                                // instead of a fragment.
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(itemData.targetUrl));
                                startActivity(myIntent);
                            } else {
                                // Every other item is passed on with its fields. The title uses
                                // the key "Title" while the other keys are lower-case, matching
                                // what the receiving screen reads.
                                Bundle bundle = new Bundle();
                                bundle.putString("Title", itemData.title);
                                bundle.putString("subtitle", itemData.subtitle);
                                bundle.putString("image", itemData.image);
                                bundle.putString("catCode", itemData.catCode);
                                bundle.putString("targetType", itemData.targetType);
                                bundle.putString("updateMode", itemData.updateMode);
                                bundle.putString("targetId", itemData.targetId);
                                bundle.putDouble("longitude", itemData.longitude);
                                bundle.putDouble("latitude", itemData.latitude);
                                bundle.putString("targetPath", itemData.targetPath);
                                bundle.putString("targetUrl", itemData.targetUrl);
                                bundle.putString("targetFeed", itemData.targetFeed);
                                bundle.putString("getCategory", itemData.getCategory);

                                // Passes the theme background on so the next screen draws the same
                                // image.
                                if (themeBackground != null && themeBackground.length() > 0) {
                                    bundle.putString(AppConfig.themeBackgroundKey, themeBackground);
                                }
                                AppConfig.openTargetFragment(getActivity(), bundle);
                            }
                        }
                    }
                });

                // 復位目前位置
                listView.setSelection(AppConfig.listScrollPosition);
            }
        }
    }

    /**
     * Downloads on a background thread, then parses and fills the UI on the main thread. It reads
     * and writes the fragment's fields directly, and calls each registered TaskListener after a
     * successful load.
     */
    public final class ContentLoadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Starts empty. Listeners are called only on the success path of onPostExecute, not after
         * a network or storage failure.
         */
        public ArrayList<TaskListener> listeners = new ArrayList<TaskListener>();

        @Override
        protected final Void doInBackground(Void[] params) {
            // Only network and file work happens off the main thread; parsing waits for
            // onPostExecute.
            return fetchContent();
        }

        @Override
        protected final void onPreExecute() {
            AppConfig.logDebug("onPreExecute");
            // Runs on the main thread at execute. It resets the per-load flags and the item list
            // so a reload cannot reuse the previous results.
            listItems = new ArrayList<Map<String, Object>>();
            networkFailed = false;
            storageWritable = true;
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Downloads only in "updatable" mode with a network connection and mounted external
         * storage. Otherwise it writes nothing, and onPostExecute reads whatever cache file or
         * bundled asset already exists.
         */
        private Void fetchContent() {
            AppConfig.logDebug("doInBackground");

            if (!isCancelled()) {
                if (updateMode != null && updateMode.equals("updatable")) {

                    if (AppConfig.isNetworkAvailable(getActivity()) && AppConfig.isExternalStorageMounted()) {
                        // -----------------------------------------------------------------------------
                        // 呼叫URL取得XML
                        // -----------------------------------------------------------------------------
                        AppConfig.logDebug(updateMode);
                        byte[] readbytes = new byte[1024];
                        String urlPath;

                        // With contentId 42, showSubCategories "true", subCategoryCode 7 and page
                        // 3 of 20, the URL is websiteLp +
                        // "42&showXCat=Y&xCat=7&fromItemIndex=41&pageSize=20".
                        if (showSubCategories != null && showSubCategories.equals("true")) {
                            urlPath = AppConfig.websiteLp + contentId + "&showXCat=Y";
                        } else {
                            urlPath = AppConfig.websiteLp + contentId;
                        }

                        // add sub category code
                        if (subCategoryCode != null && subCategoryCode.length() > 0) {
                            urlPath += ("&xCat=" + subCategoryCode);
                        }

                        // add keyword
                        if (keyword != null && keyword.length() > 0) {
                            urlPath += ("&curKeyword=" + URLEncoder.encode(keyword));
                        }

                        // add paging mechanism
                        int min_item_index = (pageNumber - 1) * pageSize + 1;
                        String paging = "&fromItemIndex=" + min_item_index + "&pageSize=" + pageSize;
                        urlPath += paging;

                        AppConfig.logDebug("url_path=" + urlPath);
                        // append language code to URL
                        if (AppConfig.currentLanguage != null) {
                            // The language is appended after the URL has been logged, so the debug
                            // log omits it.
                            urlPath += ("&xlan=" + AppConfig.currentLanguage);
                        }

                        // Any exception marks the whole load as a network failure; the cache is
                        // not written and there is no retry.
                        try {
                            readbytes = downloadBytes(urlPath);
                        } catch (Exception e) {
                            networkFailed = true;
                        }

                        if (networkFailed == false) {
                            // save readbytes to memory card
                            // 存到本機
                            try {
                                // The name is targetType + contentId + ".xml", the same name
                                // onPostExecute reads. Each page fetched overwrites it, so the
                                // file holds only the most recently fetched page.
                                String cachePath = Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.assetsFolder + "/"
                                        + targetType + contentId + ".xml";
                                AppConfig.logDebug(cachePath);
                                File cacheFile = new File(cachePath);
                                if (cacheFile.exists()) {
                                    cacheFile.delete();
                                }
                                cacheFile = new File(cachePath);

                                FileOutputStream out = new FileOutputStream(cacheFile);
                                out.write(readbytes);
                                out.close();

                            } catch (FileNotFoundException e) {
                            } catch (IOException e) {
                                // FileNotFoundException is caught first and ignored. Any other
                                // IOException is reported in onPostExecute as a lack of storage
                                // space.
                                storageWritable = false;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                try {
                    // Waits 100 ms before returning. An interrupt, such as cancel(true) from
                    // onStop, is only logged.
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    AppConfig.logDebug(ie.getMessage());
                }
            }

            return null;
        }

        @Override
        protected final void onProgressUpdate(Integer[] values) {
            if (!isCancelled()) {
                super.onProgressUpdate(values);
            }
        }

        @Override
        protected final void onCancelled() {
            AppConfig.logDebug("onCancelled");
            super.onCancelled();
        }

        /**
         * Checks in order: network failure, then unwritable storage, then parsing. Each failure
         * shows its toast and skips the rest.
         */
        protected final void onPostExecute(Void ret) {
            // Detect possible cancel
            if (!isCancelled()) {
                AppConfig.logDebug(targetType + contentId + ".xml");
                progressBar.setVisibility(View.GONE);
                if (networkFailed == true) {
                    AppConfig.showToast(getActivity(), getString(R.string.without_network));
                } else {
                    // Detect sufficiency of storage space
                    if (storageWritable == false) {
                        AppConfig.showToast(getActivity(), getString(R.string.sdcard_no_space));
                    } else {
                        try {
                            String XMLfileName = targetType + contentId + ".xml";
                            String fileName = Environment.getExternalStorageDirectory() + "/" + AppConfig.assetsFolder + "/" + XMLfileName;
                            AppConfig.logDebug(fileName);
                            File file = new File(fileName);
                            InputStream in;
                            // Falls back to the bundled asset of the same name when there is no
                            // cache file or it is empty, for example on first use offline.
                            if (!file.isFile() || file.length() <= 0) {
                                in = getActivity().getAssets().open(AppConfig.assetsFolder + "/" + XMLfileName);

                            } else {
                                in = new FileInputStream(fileName);
                            }

                            // parse xml
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            // The parser is namespace-aware and is told to read the bytes as
                            // UTF-8.
                            spf.setNamespaceAware(true);
                            SAXParser sp = spf.newSAXParser();
                            InputSource is = new InputSource(in);
                            is.setEncoding("UTF-8");
                            // A new handler per parse. If opening or parsing throws, the catch
                            // below leaves the fields from the arguments in place and later reads
                            // use the older handler.
                            xmlHandler = new GuestResponseHandler();
                            sp.parse(is, xmlHandler);

                            // load title
                            if (xmlHandler.getTitle() != null && xmlHandler.getTitle().length() > 0) {
                                // The feed's title is used only when the arguments gave none.
                                if (title == null || title.length() == 0) {
                                    title = xmlHandler.getTitle();
                                }
                            }

                            // This feed template is overridden by the arguments' phone template,
                            // then by the default template. For example, if the feed says t3 and
                            // templateDefaultKey is t2, the result is t2; if all are null or
                            // empty, it becomes t1.
                            if (xmlHandler.getTemplateAttributes().get("default") != null) {
                                template = xmlHandler.getTemplateAttributes().get("default");
                            }

                            // Load background
                            if (xmlHandler.getBackgroundAttributes().get("color") != null) {
                                // Each background value changes only when the feed supplies it, so
                                // values from the arguments stay otherwise.
                                backgroundColor = xmlHandler.getBackgroundAttributes().get("color");
                            }

                            if (xmlHandler.getBackgroundAttributes().get("image") != null) {
                                backgroundImage = xmlHandler.getBackgroundAttributes().get("image");
                            }

                            if (xmlHandler.getBackgroundAttributes().get("cellColor") != null) {
                                cellBackgroundColor = xmlHandler.getBackgroundAttributes().get("cellColor");
                            }
                            if (xmlHandler.getBackgroundAttributes().get("cellImage") != null) {
                                cellBackgroundImage = xmlHandler.getBackgroundAttributes().get("cellImage");
                            }
                        } catch (Exception e) {
                        }

                        // Use template from arguments
                        if (argTemplate != null) {
                            template = argTemplate;
                        }
                        // or use default template
                        else if (defaultTemplate != null) {
                            template = defaultTemplate;
                        }
                        // or use default template t1
                        if ("".equals(template) || template == null) {
                            template = "t1";
                        }

                        // -----------------------------------------------------------------------------
                        // Get list of items
                        // -----------------------------------------------------------------------------
                        listItems = xmlHandler.getItems();

                        if (xmlHandler.getCountAttributes().get("allItemCount") != null) {
                            hasAllItemCount = true;
                            // save total item count
                            totalItemCount = Integer.parseInt(xmlHandler.getCountAttributes().get("allItemCount"));

                        } else {
                            hasAllItemCount = false;
                        }

                        AppConfig.logDebug("onPostExecute");
                        // populate views
                        if (listItems.size() >= 0) {
                            // Categories are shown only when the feed has some and the screen was
                            // not opened from a category, nor uses the nearest filter or the
                            // zipcode panel.
                            categoryList = xmlHandler.getCategories();
                            if (categoryList != null) {
                                showCategoryList = true;
                                if (comeFromCategory) {
                                    showCategoryList = false;
                                }
                                if (filter != null && filter.equalsIgnoreCase("nearest")) {
                                    showCategoryList = false;
                                }
                                if (filterPanel != null && filterPanel.equalsIgnoreCase("zipcode")) {
                                    showCategoryList = false;
                                }
                            } else {
                                showCategoryList = false;
                            }

                            // With the nearest filter, showCategoryList has already been cleared
                            // above, so populateList is not called here.
                            if (filter == null || !filter.equalsIgnoreCase("nearest")) {
                                populateList();
                            } else if (showCategoryList == true) {
                                populateList();
                            }

                        } else {
                            if (updateMode != null && updateMode.equals("updatable") && AppConfig.isNetworkAvailable(getActivity()) == false) {
                                AppConfig.showToast(getActivity(), getString(R.string.common_networkDisconnectkMsg));
                            }
                        }

                        // initial search bar
                        if (xmlHandler.getSearchAttributes().get("enabled") != null
                                && xmlHandler.getSearchAttributes().get("enabled").equals("true")) {
                            // When the feed enables search, the callback stores the keyword and
                            // calls loadData. The keyword is then sent on this and every later
                            // request.
                            final LinearLayout srchLayout = (LinearLayout) rootView.findViewById(R.id.searchLayout);
                            srchLayout.setVisibility(View.VISIBLE);
                            SearchBar searchBar = (SearchBar) rootView.findViewById(R.id.cabinetSearchBar);
                            searchBar.initViews();
                            searchBar.setHint(xmlHandler.getSearchAttributes().get("hint"));
                            searchBar.setSearchStrategy(new SearchCallback() {
                                @Override
                                public void onSearch(String keyword) {
                                    TargetTypeListFragment.this.keyword = keyword;
                                    loadData();
                                }
                            });
                        }

                        // The feed title, if one was taken above, replaces the title shown on the
                        // action bar.
                        progressBar.setVisibility(View.GONE);
                        MainTabActivity.setTitleText(title);
                        AppConfig.resetActionBarTitle(getActivity(), title);
                        // Notify completion
                        Iterator<TaskListener> it = listeners.iterator();
                        while (it.hasNext()) {
                            it.next().onComplete();
                        }
                    }
                }
                // Runs for every load that was not cancelled, including failures, so the title
                // shown always matches the title field.
                MainTabActivity.setTitleText(title);
                super.onPostExecute(ret);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only logs; the load task is cancelled in onStop instead.
        AppConfig.logDebug("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // cancel(true) interrupts the background thread; the returned result is written to the
        // log.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            AppConfig.logDebug("onPause:" + loadTask.cancel(true));
        }
        AppConfig.logDebug("onPause");
        super.onStop();
    }

    /**
     * Implements swipe paging. ACTION_DOWN records the start Y. On ACTION_UP, a drag of more than
     * 200 pixels down while the first row is at the top loads the previous page. A drag of more
     * than 200 pixels up while the last row is visible loads the next page. Each load replaces the
     * list with that page.
     */
    protected View.OnTouchListener scrollListener = new View.OnTouchListener() {
        private float touchStartY = 0;

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            ListView listView = (ListView) v;
            // Detect down moving
            if (event.getAction() == MotionEvent.ACTION_UP && event.getY() - 200 > touchStartY) {
                AppConfig.logDebug("listView.getFirstVisiblePosition()=" + listView.getFirstVisiblePosition());
                if (listView.getFirstVisiblePosition() == 0 && pageNumber > 1) {
                    AppConfig.logDebug("need to load pre partial data");
                    pageNumber--;
                    loadingPrevious = true;
                    loadData();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < touchStartY - 200) {
                if (listView.getAdapter().getCount() == listView.getLastVisiblePosition() + 1) {
                    // Counts the items up to the end of this page. For page 2 of 20 with 20 rows,
                    // that is 40; with totalItemCount 55, page 3 is loaded.
                    int allLoadedCount = (pageNumber - 1) * pageSize + listView.getAdapter().getCount();
                    if (totalItemCount > allLoadedCount) {
                        AppConfig.logDebug("load next partial data");
                        pageNumber++;
                        loadingPrevious = false;

                        loadData();
                    } else if (totalItemCount == allLoadedCount) {
                        AppConfig.logDebug("no next partial data");
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchStartY = event.getY();
            }

            // Returns false so the ListView still handles its own scrolling and clicks.
            return false;
        }
    };
}
