/*
 * Shows one keep site: onCreate looks the site up once by the keepSiteId argument, and
 * onCreateView fills the text views from that BranchInfo, wires the dial and map actions and
 * starts KeepSiteNewsTask. The task's completion listener swaps newsItems for the task's list and
 * builds the news rows from that same list, so a tapped row's position indexes the NewsItem it
 * shows. Until the task completes the news list has no adapter and shows nothing. getArguments is
 * read without a null check, so the fragment needs an arguments bundle.
 */
package jaltetix.phone.branch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.task.TaskListener;

/**
 * One keep site's details, read from the KeepSiteInfo table by the keepSiteId argument: name,
 * district, address, phone (a tap dials it), opening period, and the site's news from
 * KeepSiteNewsTask (a tap opens the news link). isFromLbs "1" means it was opened from the map,
 * so the map button is hidden; otherwise the button opens LbsMapFragment on this site.
 */
public class LibraryDetailFragment extends Fragment {
    private String keepSiteId;
    private String isFromLbs;
    private BranchInfo branch;
    /**
     * Starts empty and is replaced, not filled, when the news task completes; the item click
     * listener reads it at tap time and so sees the current list.
     */
    private List<NewsItem> newsItems = new ArrayList<NewsItem>();
    private ListView newsListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        keepSiteId = bundle.getString("keepSiteId");
        isFromLbs = bundle.getString("isFromLbs");
        // The lookup is done once per fragment; a null result leaves the detail fields unfilled
        // and the phone line without a tap action.
        branch = new KeepSiteInfoDao(getActivity()).findByKeepSiteId(keepSiteId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hylib_lbs_library_detail, container, false);
        TextView nameText = (TextView) rootView.findViewById(R.id.lib_detail_name);
        TextView districtText = (TextView) rootView.findViewById(R.id.lib_detail_district);
        TextView addressText = (TextView) rootView.findViewById(R.id.lib_detail_address);
        TextView telText = (TextView) rootView.findViewById(R.id.lib_detail_tel);
        TextView periodText = (TextView) rootView.findViewById(R.id.lib_detail_period);
        Button mapButton = (Button) rootView.findViewById(R.id.lib_detail_map);
        newsListView = (ListView) rootView.findViewById(R.id.lib_detail_news);

        // Without a stored site the layout's own texts stay, the action bar title is not set and
        // no dial listener is attached.
        if (branch != null) {
            AppConfig.setActionBarTitle(getActivity(), branch.name);
            nameText.setText(branch.name);
            // Each line is built as a fixed label followed by the stored value, so a null field
            // shows as the label followed by "null".
            districtText.setText("行政區：" + branch.district);
            addressText.setText("地址：" + branch.address);
            telText.setText("電話：" + branch.tel);
            periodText.setText("開放時間：" + branch.period);
            telText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + branch.tel));
                    startActivity(intent);
                }
            });
        }

        // The null-safe comparison means a missing isFromLbs argument counts like any value other
        // than "1" and shows the map button.
        if ("1".equals(isFromLbs)) {
            mapButton.setVisibility(View.GONE);
        } else {
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map replaces the tab's content and is put on the back stack, so Back
                    // returns to this detail page; only keepSiteId is passed to LbsMapFragment.
                    FragmentTransaction fragTrans = getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("keepSiteId", keepSiteId);
                    Fragment lbsMapFragment = new LbsMapFragment();
                    lbsMapFragment.setArguments(bundle);
                    fragTrans.replace(R.id.realtabcontent, lbsMapFragment);
                    fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
                    fragTrans.addToBackStack(null);
                    fragTrans.commit();
                }
            });
        }

        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                String url = newsItems.get(pos).targetUrl;
                // A news row without a link does nothing when tapped instead of starting an intent
                // with an empty URI.
                if (url != null && url.length() > 0) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });

        // Declared final so the listener can read the task's newsItems when it completes.
        final KeepSiteNewsTask task = new KeepSiteNewsTask(getActivity(), keepSiteId);
        task.callbacks.add(new TaskListener() {
            @Override
            public void onComplete() {
                // Rows and newsItems come from the same list in the same order, keeping tap
                // positions aligned with what is shown.
                newsItems = task.newsItems;
                List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                for (NewsItem item : newsItems) {
                    Map<String, String> row = new HashMap<String, String>();
                    row.put("title", item.title);
                    row.put("postDate", item.postDate);
                    rows.add(row);
                }
                // simple_list_item_2 gives each news row two lines: the title in text1 and the
                // post date in text2.
                newsListView.setAdapter(new SimpleAdapter(getActivity(), rows,
                        android.R.layout.simple_list_item_2, new String[] { "title", "postDate" },
                        new int[] { android.R.id.text1, android.R.id.text2 }));
            }
        });
        // The listener is registered before the task starts.
        task.execute();
        return rootView;
    }
}
