/*
 * Builds the home grid from the menu config: every Menu element's children are passed to
 * IndexPage.addMenuItems, which adds cell maps to the one shared items list, so cells follow
 * document order across all Menu elements. MenuAdapter draws the cells, and a tap uses the cell's
 * "id" value as the tag of the tab to select. The config is read on the main thread inside
 * onCreateView, so the view is complete when it returns.
 */
package jaltetix.phone.gip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The home tab: the first-level menu as a grid, one cell per element child of each Menu (the
 * same items, in the same order, as the tabs). A tap selects that item's tab.
 */
public class IndexFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.index_page, container, false);
        // The grid is filled before onCreateView returns, so there is no loading state and the bar
        // is hidden at once.
        rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);

        String title = getString(R.string.index);
        MainTabActivity.setTitleText(title);
        AppConfig.resetActionBarTitle(getActivity(), title);

        final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        Element root = ConfigLoader.getInstance().getRootElement(getActivity());
        NodeList menuNodes = root.getElementsByTagName("Menu");
        for (int i = 0; i < menuNodes.getLength(); i++) {
            Element menuElement = (Element) menuNodes.item(i);
            String bgImage = menuElement.getAttribute(AppConfig.backgroundImageAttrKey);
            // Only Menu elements with a background image attribute set the page background; when
            // several do, the last one read wins.
            if (bgImage.length() > 0) {
                ((ImageView) rootView.findViewById(R.id.bg)).setImageDrawable(AppConfig.loadDrawable(getActivity(), bgImage));
            }
            IndexPage.addMenuItems(getActivity(), menuElement.getChildNodes(), items);
        }

        GridView gridView = (GridView) rootView.findViewById(R.id.inde_grid_view);
        gridView.setAdapter(new MenuAdapter(getActivity(), items));
        int columns = MenuConfig.getInstance().columnsPerRow;
        // columnsPerRow is 0 until the config sets it, so an unset or non-positive value falls
        // back to three columns.
        gridView.setNumColumns(columns > 0 ? columns : 3);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The "id" value must equal a tab's tag for the tap to select that tab.
                MainTabActivity.tabHost.setCurrentTabByTag((String) items.get(position).get("id"));
            }
        });
        return rootView;
    }
}
