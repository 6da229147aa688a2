/*
 * Lists bus routes and opens the arrival-time page for a tapped route. onCreateView starts a
 * RouteLoadTask; its background step calls the inherited loadRoutes, and its completion step, on
 * the UI thread, calls showRoutes to bind routeResults to the list. A tap copies the chosen route
 * map into a Bundle of strings and replaces the tab content with RouteDetailFragment, pushing the
 * change on the back stack.
 */
package jaltetix.phone.targettype.bus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/*公車路線列表 (KaohsiungBus)：點選路線開啟 RouteDetailFragment 顯示進站時間。路線由 BusStopFragment.loadRoutes 載入*/
public final class CityBusFragment extends BusStopFragment {

	private String tabTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabTitle = getArguments().getString(AppConfig.textKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");
		rootView = inflater.inflate(R.layout.kaohsiungbus_routes, container, false);
		MainTabActivity.setTitleText(tabTitle);
		// The list is filled only when this task finishes, so until then the inflated layout shows
		// no rows.
		loadTask = new RouteLoadTask();
		loadTask.execute();
		return rootView;
	}

	protected final void showRoutes() {
		// Captured once so that click positions index the same list the adapter was built from,
		// even if routeResults is later assigned another list.
		final List<Map<String, Object>> routes = routeResults;
		ListView listView = (ListView) rootView.findViewById(R.id.kaohsiungbus_routes_list);
		// Each row shows the route's nameZh and ddesc entries.
		listView.setAdapter(new SimpleAdapter(getActivity(), routes, R.layout.kaohsiungbus_route_item,
				new String[] { StopRepository.NAME_ZH, StopRepository.DDESC },
				new int[] { R.id.ksbus_route_name, R.id.ksbus_route_ddesc }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 路線的七個欄位交給進站時間頁
				Map<String, Object> route = routes.get(position);
				Bundle bundle = new Bundle();
				for (Map.Entry<String, Object> entry : route.entrySet()) {
					// Every value is stored in string form, so RouteDetailFragment has to read
					// each field with getString.
					bundle.putString(entry.getKey(), entry.getValue().toString());
				}
				Fragment fragment = new RouteDetailFragment();
				fragment.setArguments(bundle);
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.realtabcontent, fragment);
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		// The adapter and the click handler are set even when the list is empty; the toast only
		// tells the user there is nothing to show.
		if (routes.isEmpty()) {
			Toast.makeText(getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT).show();
		}
	}

	public final class RouteLoadTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			loadRoutes();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			showRoutes();
		}
	}
}
