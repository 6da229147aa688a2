/*
 * Shows a TitleListAdapter list in the plain list layout and fills it from a NewsListTask that is
 * started while the list is set up. When the task completes, LinkLoadCallback swaps the adapter's
 * entries and refreshes the view. Tapping a row opens that entry's target URL with an ACTION_VIEW
 * intent.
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

import jaltetix.phone.adapter.TitleListAdapter;
import jaltetix.phone.task.NewsListTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;

import java.io.Serializable;

public class LinkListFragment extends MenuListFragment {
	private String title;

  	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Replaces the parent's onCreateView without calling it, so buildItems is not run and
		// items keeps whatever value it already has.
		container.removeAllViews();
		rootView = inflater.inflate(R.layout.list, container, false);

		Bundle b = getArguments();
		title = b.getString(AppConfig.textKey);

		setupListView();

		//Set TitleName
        MainTabActivity.setTitleText(title);

		AppConfig.setActionBarTitle(getActivity(), title);

		return rootView;
	}

  	@Override
  	protected final void setupListView(){
  		Bundle listAdapterBundle = new Bundle();
  		listAdapterBundle.putSerializable("bundleItem", (Serializable)itemBundles);

  	    ListView listView = (ListView) rootView.findViewById(R.id.listView);
  	    // The adapter must exist before the task starts below, because LinkLoadCallback casts it
  	    // and updates it on completion.
  	    adapter = new TitleListAdapter(getActivity(),items,listAdapterBundle);
  	    listView.setAdapter(adapter);

  	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  	    	@Override
  			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  				// The position indexes entries, which holds the list the callback last installed.
  				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((TitleListAdapter)adapter).entries.get(position).targetUrl));
  				 startActivity(intent);
  			}
  		});


  	    NewsListTask task = new NewsListTask(getActivity());
		// The callback fills the adapter data and notifies change
  		TaskListener listener = new LinkLoadCallback(this, task);
		 // The listener is added before execute() so it is registered before the task can finish.
		 task.listeners.add(listener);
		 task.execute();
  	}

}
