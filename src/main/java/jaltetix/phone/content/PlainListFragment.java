/*
 * Lists a group's configured items with an ItemListAdapter, reusing MenuListFragment's onCreate
 * and onCreateView, which build items and itemBundles before calling this setupListView. Tapping a
 * row opens that row's target directly, with no AccountManager handling.
 */
package jaltetix.phone.content;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapter.ItemListAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

import java.io.Serializable;

public class PlainListFragment extends MenuListFragment {
	// 單純顯示資料夾內項目列表

	@Override
  	protected final void setupListView(){
  		Bundle listAdapterBundle = new Bundle();
  		listAdapterBundle.putSerializable("bundleItem", (Serializable)itemBundles);

  	    ListView listView = (ListView) rootView.findViewById(R.id.listView);
  	    adapter = new ItemListAdapter(getActivity(),items,listAdapterBundle);
  	    listView.setAdapter(adapter);

  	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  	    	@Override
  			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  				// The position equals the itemBundles key because buildItems fills both in the
  				// same order.
  				Bundle b = (Bundle) itemBundles.get(position);
  				AppConfig.openTargetFragment(getActivity(),b);
  			}
		});
	}
}
