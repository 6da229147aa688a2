/*
 * Shows a CalendarNewsAdapter list inside the list_tpml2 layout, which also holds a DateChooser,
 * reusing the fields and onCreate of MenuListFragment. onCreateView inflates the layout, builds
 * the list through setupListView, sets the titles, then passes this fragment to the DateChooser.
 * Tapping a row opens that row's target URL with an ACTION_VIEW intent.
 */
package jaltetix.phone.content;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapter.CalendarNewsAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.utils.DateChooser;

import java.io.Serializable;

public class DateListFragment extends MenuListFragment {
	private String title;
	private DateChooser dateChooser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Replaces the parent's onCreateView without calling it, so buildItems does not run here
		// and the adapter receives the inherited items field as it stands.
		container.removeAllViews();
		rootView = inflater.inflate(R.layout.list_tpml2, container, false);

		Bundle b = getArguments();
		// getArguments() must be non-null; the inherited onCreate has already read the same
		// bundle.
		title = b.getString(AppConfig.textKey);

		setupListView();

		//Set TitleName
        MainTabActivity.setTitleText(title);

		AppConfig.setActionBarTitle(getActivity(), title);

		// Runs after setupListView, so the adapter field is already set when the chooser receives
		// this fragment.
		dateChooser = ((DateChooser)rootView.findViewById(R.id.dateChooser));
		dateChooser.setMenuTypeListForTPML2(this);

		return rootView;
	}


  	@Override
  	protected final void setupListView(){
  		Bundle listAdapterBundle = new Bundle();
  		listAdapterBundle.putSerializable("bundleItem", (Serializable)itemBundles);

  	    ListView listView = (ListView) rootView.findViewById(R.id.listView);

  	    adapter = new CalendarNewsAdapter(getActivity(),items,listAdapterBundle);
  	    listView.setAdapter(adapter);

  	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  	    	@Override
  			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  				// The position indexes the adapter's newsItems list, which DateLoadCallback
  				// replaces when a load finishes; a URL that no app can view makes startActivity
  				// throw ActivityNotFoundException.
  				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((CalendarNewsAdapter)adapter).newsItems.get(position).targetUrl));
  				 startActivity(intent);
  			}
  		});
  	}
}
