/*
 * Shows a three-column image grid of items parsed by a GuestResponseHandler, either as a category
 * list or as a filtered list of items. onCreate reads the filter field, filter value, substring
 * flag and search settings from the fragment arguments, and populateList picks the branch from the
 * inherited showCategoryList flag. Tapping a category or submitting a search writes new filter
 * keys into the shared arguments bundle and opens another target fragment with it. That next
 * fragment then lists only items whose CatCode equals the category code, or whose title contains
 * the typed text; tapping one of its items opens the item's target URL.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltetix.phone.adapter.ImageGridAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.model.CategoryItem;
import jaltetix.phone.search.SearchCallback;
import jaltetix.phone.utils.ListItemData;
import jaltetix.phone.xml.GuestResponseHandler;

/** 子清單內容 */
public final class TargetTypeListFragment2 extends TargetTypeListFragment {
    
    /** 篩選欄位 */
    private String filterAttr;
    
    /** 篩選值 */
    private String filterValue;
    
    /** 是否啟用搜尋 */
    private String isSearch;
    
    /** 搜尋提示 */
    private String searchHint;
    
    /** 參數鍵：是否以子字串比對 */
    private final String filterIsLikeKey = "FILTER_IS_LIKE";
    
    /** 參數鍵：篩選欄位 */
    private final String filterAttrKey = "FILTER_ATTR";
    
    /** 參數鍵：篩選值 */
    private final String filterValueKey = "FILTER_VALUE";
    
    /** 是否以子字串比對 */
    private boolean filterIsLike = false;
    
    /** List view */
    private ListView listView;
    
    /** List view adapter */
    private ImageGridAdapter adapter;
    
    /** Column count */
    private int columnCount;
    
    /** OnClickListener */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        
        // The clicked view's tag is compared with each entry's image value, and the first entry
        // that matches has its targetUrl opened with ACTION_VIEW, so two entries sharing an image
        // always open the first one's link.
        @Override
        public final void onClick(final View v) {
            // 僅在非目錄清單時開啟連結
            if (!showCategoryList) {
                final String code = (String) v.getTag();
                // entries is assigned only in the item branch of populateList; while it is null a
                // click does nothing.
                if (adapter.entries != null) {
                    for (ListItemData data : adapter.entries) {
                        if (data.image != null && data.image.equals(code)) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.targetUrl));
                            getActivity().startActivity(i);
                            break;
                            
                        }
                    }
                }
            }
        }
    };
    
    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The search flag is kept as a string and later compared with "true"; a missing key gives
        // null, which leaves search off.
        isSearch = getArguments().getString(AppConfig.enableLocalSearchKey);
        searchHint = getArguments().getString(AppConfig.searchHintKey);
        filterAttr = getArguments().getString(filterAttrKey);
        filterValue = getArguments().getString(filterValueKey);
        // getBoolean yields false for a missing key, so exact matching is the default.
        filterIsLike = getArguments().getBoolean(filterIsLikeKey);
    }
    
    /** 建立 xml Handler */
    @Override
    protected void createXmlHandler() {
        xmlHandler = new GuestResponseHandler();
    }
    
    /** 動態填入清單 */
    @Override
    public void populateList() {
        listView = (ListView) rootView.findViewById(R.id.listView);
        // The cell sizing at the end of the item branch divides the width by the same three
        // columns.
        columnCount = 3;
        
        // 目錄清單
        if (showCategoryList) {
            adapter = new ImageGridAdapter(getActivity(), columnCount, null);
            adapter.items = xmlHandler.getCategoryItems();
            listView.setAdapter(adapter);
            
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // The click position indexes getCategoryItems() directly, which lines up
                    // because the adapter's items are that same list.
                    CategoryItem item = xmlHandler.getCategoryItems().get(position);
                    // text
                    arguments.putSerializable(AppConfig.textKey, item.name);
                    // 清單參數
                    arguments.putBoolean("COME_FROM_CAT", true);
                    
                    // Overwrites the filter keys in the shared arguments so the child lists only
                    // items whose CatCode equals this category's code exactly, with search turned
                    // off there.
                    arguments.putString(filterValueKey, item.code);
                    arguments.putString(filterAttrKey, "CatCode");
                    arguments.putBoolean(filterIsLikeKey, false);
                    
                    // isSearch = false
                    arguments.putString(AppConfig.enableLocalSearchKey, "false");
                    
                    // 可更新狀態時清除更新模式
                    if (updateMode != null && updateMode.equals("updatable")) {
                        // Only an "updatable" update mode is cleared before opening; any other
                        // mode is passed on unchanged.
                        arguments.putString(AppConfig.updateModeKey, null);
                    }
                    
                    AppConfig.openTargetFragment(getActivity(), arguments);
                    
                }
                
            });
        } else {
            adapter = new ImageGridAdapter(getActivity(), columnCount, itemClickListener);
            
            // 依篩選條件挑出項目
            List<ListItemData> entries = new ArrayList<>();
            // Unless both a field and a value are given, the list stays empty instead of showing
            // every item.
            if (filterAttr != null && filterValue != null) {
                for (int i = 0; i < xmlHandler.getItems().size(); i++) {
                    Map<String, Object> fields = xmlHandler.getItems().get(i);
                    // && binds tighter than ||, so this is exact equality when filterIsLike is
                    // false and containment when it is true; e.g. the value "park" matches a title
                    // "City park" only in the substring mode.
                    if (!filterIsLike && fields.get(filterAttr).equals(filterValue)
                            || filterIsLike && fields.get(filterAttr).toString().indexOf(filterValue) >= 0) {
                        // getItemAttributes is read with the same index i as getItems, so the two
                        // lists are treated as parallel, one entry per item.
                        Map<String, String> targets = xmlHandler.getItemAttributes().get(i);
                        ListItemData data = new ListItemData();
                        data.source = contentId;
                        data.targetType = targets.get("targetType").toString();
                        data.targetUrl = targets.get("targetUrl").toString();
                        data.title = fields.get("title").toString();
                        data.image = fields.get("image").toString();
                        entries.add(data);
                    }
                }
            }
            adapter.entries = entries;
            
            // 依螢幕寬度計算三欄格狀尺寸
            int widthPixels = adapter.context.getResources().getDisplayMetrics().widthPixels;
            // Padding is 2% of the screen width, each cell a third of the width less that padding,
            // and its height 4/3 of its width; on 1080 px this gives padding 21 (21.6 truncated),
            // width 360 - 21 = 339 and height 452.
            adapter.padding = (int) (widthPixels * 1.0 / 100.0 * 2.0);
            adapter.itemWidth = (int) (widthPixels * 1.0 / 3.0) - adapter.padding;
            adapter.itemHeight = (int) (adapter.itemWidth * 1.0 / 3.0 * 4.0);
            listView.setAdapter(adapter);
        }
        
        if (searchBar != null) {
            // The current filter value is put back as the search word, so a list opened by a
            // search keeps the typed text in the bar.
            searchBar.setSearchWord(filterValue);
            searchBar.restoreSearchWord();
            searchBar.invalidate();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Search is set up only when the argument is exactly the string "true".
        if (isSearch != null && isSearch.equals("true")) {
            setupSearch(searchHint, new SearchCallback() {
                
                @Override
                public void onSearch(final String text) {
                    // 清單下一層
                    arguments.putSerializable(AppConfig.textKey, title);
                    // 為搜尋清單用參數
                    arguments.putString(AppConfig.enableLocalSearchKey, "true");
                    // 清單參數
                    arguments.putBoolean("COME_FROM_CAT", true);
                    
                    // 搜尋時用子字串比對
                    arguments.putBoolean(filterIsLikeKey, true);
                    // Each search opens a new fragment that filters titles by substring on the
                    // typed text and keeps search on, so the results can be searched again.
                    arguments.putString(filterValueKey, text);
                    arguments.putString(filterAttrKey, "title");
                    
                    // 可更新狀態時清除更新模式
                    if (updateMode != null && updateMode.equals("updatable")) {
                        arguments.putString(AppConfig.updateModeKey, null);
                    }
                    AppConfig.openTargetFragment(getActivity(), arguments);
                }
            });
        }
        return rootView;
    }
}
