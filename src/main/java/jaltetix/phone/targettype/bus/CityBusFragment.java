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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/*公車路線列表 (KaohsiungBus)：點選路線開啟 RouteDetailFragment 顯示進站時間*/
public final class CityBusFragment extends Fragment {

	protected View rootView;
	private StopRepository repository;
	private List<Map<String, Object>> routes = new ArrayList<Map<String, Object>>();
	private String tabTitle;
	AsyncTask<Void, Integer, Void> loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");
		repository = new StopRepository(getActivity());
		tabTitle = getArguments().getString(AppConfig.textKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");
		rootView = inflater.inflate(R.layout.kaohsiungbus_routes, container, false);
		MainTabActivity.setTitleText(tabTitle);
		loadTask = new RouteLoadTask();
		loadTask.execute();
		return rootView;
	}

	// 路線: 先取資料庫，無資料時從網路下載 (JSON 陣列，整段先 URL decode) 並存入資料庫
	protected final void loadRoutes() {
		routes = repository.loadStops();
		if (routes.isEmpty()) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.kaohsiungBusLp).openConnection();
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(5000);
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int length;
				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
				in.close();
				JSONArray array = new JSONArray(URLDecoder.decode(out.toString("UTF-8"), "UTF-8"));
				List<Map<String, Object>> downloaded = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					Map<String, Object> route = new HashMap<String, Object>();
					route.put(StopRepository.ID, item.getString(StopRepository.ID));
					route.put(StopRepository.PROVIDER_ID, item.getString(StopRepository.PROVIDER_ID));
					route.put(StopRepository.NAME_ZH, item.getString(StopRepository.NAME_ZH));
					route.put(StopRepository.GXCODE, item.getString(StopRepository.GXCODE));
					route.put(StopRepository.DDESC, item.getString(StopRepository.DDESC));
					route.put(StopRepository.DEPARTURE_ZH, item.getString(StopRepository.DEPARTURE_ZH));
					route.put(StopRepository.DESTINATION_ZH, item.getString(StopRepository.DESTINATION_ZH));
					downloaded.add(route);
				}
				repository.saveStops(downloaded);
				routes = downloaded;
			} catch (Exception e) {
				AppConfig.logDebug("load routes failed: " + e);
			}
		}
	}

	protected final void showRoutes() {
		ListView listView = (ListView) rootView.findViewById(R.id.kaohsiungbus_routes_list);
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

	@Override
	public void onStop() {
		super.onStop();
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
	}
}
