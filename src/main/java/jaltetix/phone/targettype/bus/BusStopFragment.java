/*
 * Lists the bus stops nearest the device, sorted by distance, and opens a route detail screen when
 * a stop is tapped. onCreate takes the last known GPS fix, or the network fix, and sets the search
 * range. onCreateView then either reloads stops for a newer fix delivered by the listener or
 * starts StopLoadTask. That task reads nearby stops from StopRepository; when none are stored it
 * downloads stop XML and route JSON, saves both and reads the stops back. onPostExecute then binds
 * the list with a text filter, and the worker thread and the UI thread share lastLocation,
 * nearbyStops and the range strings.
 */
package jaltetix.phone.targettype.bus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.codehaus.jackson.JsonParseException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import jaltetix.phone.branch.DistanceCalculator;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.xml.BusDynInfoParser;
import jaltetix.phone.xml.BusStopParser;

public class BusStopFragment extends Fragment implements SearchView.OnQueryTextListener {

	Map<String, String> extraParams = new HashMap<String, String>();
	protected BusStopParser xmlHandler = new BusStopParser(this.context, this.lastLocation);
	protected BusStopParser fallbackHandler = new BusStopParser(this.context, this.lastLocation);
	protected BusDynInfoParser dynInfoParser = new BusDynInfoParser(this.dataKey);
	@SuppressLint("UseSparseArrays")
	Map<Integer, Object> cacheById = new HashMap<Integer, Object>();
	String stopsUrl = AppConfig.kaohsiungBusStopLp;
	String routeUrl = AppConfig.kaohsiungBusLp;
	String busUrl = AppConfig.kaohsiungBusEstimateTimeLp;
	String timeUrl = AppConfig.kaohsiungBusStopStaticLp;
	private ListView busStopListView;
	String emptyText = "";
	private Bundle arguments;
	AsyncTask<Void, Integer, Void> loadTask;
	private ProgressDialog progressDialog;
	/**
	 * Two separate repository instances: stopRepository serves the nearby-stop queries and the ID
	 * lookup on click, routeRepository holds the downloaded route rows.
	 */
	StopRepository stopRepository, routeRepository;
	private List<Map<String, Object>> allStops = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> remoteStops = new ArrayList<Map<String, Object>>();
	/**
	 * The list the screen shows; loadStops, doInBackground and onCreateView replace it with a
	 * distance-sorted list before bindStopList is called.
	 */
	private List<Map<String, Object>> nearbyStops = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> remoteRoutes = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> adapterData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> localStops = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> routeResults = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> stopSnapshot = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> routeSnapshot = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> lastResults = new ArrayList<Map<String, Object>>();
	Boolean isReady = true;
	private Boolean hasLocation = false;
	EditText searchInput;
	protected View rootView;
	private Context context;
	/**
	 * lastLocation is the fix the list was built for; currentLocation is the newest fix from
	 * locationListener, compared against it in onCreateView.
	 */
	protected Location lastLocation;
	protected Location currentLocation;
	private String routeArg;
	private String dataKey;
	/**
	 * Search range strings handed to loadNearestStops; they start at 0.01 and become 1.0 once a
	 * latitude difference of at least 1 is seen.
	 */
	String rangeLat = "0.01";
	String rangeLng = "0.01";
	private LocationManager locationManager;

	private DistanceCalculator distanceHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");

		// 取得local stops內容
		stopRepository = new StopRepository(getActivity());
		// 儲存routes資訊
		routeRepository = new StopRepository(getActivity());

		// getArguments must not be null here, since the update-mode key is read from it straight
		// away and the same bundle is later passed on to RouteDetailFragment.
		arguments = getArguments();
		routeArg = arguments.getString(AppConfig.updateModeKey);
		context = getActivity();
		distanceHelper = new DistanceCalculator(getActivity());
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// 取得目前的位置
		lastLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// The fix is stored in AppConfig.location only when no shared location exists yet, so an
		// earlier stored fix takes precedence for the range check below.
		if (lastLocation != null) {
			// 自動上次位置
			distanceHelper.setLocation(lastLocation);
			hasLocation = true;
			// 未發現任何位置時，則暫存
			if (AppConfig.location == null) {
				AppConfig.location = lastLocation;
			}

			// Only a northward difference widens the range: a latitude of 23.7 gives 1.05, so both
			// ranges become "1.0"; 22.0 gives -0.65 and keeps "0.01".
			double change = AppConfig.location.getLatitude() - 22.650d;
			if (change >= 1) {
				rangeLat = "1.0";
				rangeLng = "1.0";
			}
		} else {
			// 沒開啟GPS，自動取Network位置
			lastLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Same steps as the GPS branch; when neither provider has a fix, lastLocation stays
			// null and onCreateView shows the enable-GPS toast unless a listener fix has arrived.
			if (lastLocation != null) {
				distanceHelper.setLocation(lastLocation);
				hasLocation = true;

				// 未發現任何位置時，則暫存
				if (AppConfig.location == null) {
					AppConfig.location = lastLocation;
				}

				double change = AppConfig.location.getLatitude() - 22.650d;
				if (change >= 1) {
					rangeLat = "1.0";
					rangeLng = "1.0";
				}
			}
		}
	}

	@Override
	public void onResume() {
		// Updates are requested at most every 600000 ms (ten minutes) or after 1 metre of
		// movement; they are only stored, and take effect the next time onCreateView runs.
		super.onResume();
		// 註冊GPS通知
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 600000, 1, locationListener);
		// 註冊NETWORK通知
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 600000, 1, locationListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops location callbacks and cancels any running load so the task does not bind views
		// after the fragment is gone.
		locationManager.removeUpdates(locationListener);
		cancelLoadTask();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The container's existing views are removed before this layout is inflated into it.
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");
		// Inflate the layout for this fragment
		rootView = inflater.inflate(
				R.layout.kaohsiungbusstop, container,
				false);

		// A fix the listener delivered when onCreate had none is taken as the previous fix.
		if (lastLocation == null && currentLocation != null) {
			lastLocation = currentLocation;
			distanceHelper.setLocation(lastLocation);
		}
		if (lastLocation != null && currentLocation == null) {
			startLoadTask();
		} else if (lastLocation != null && currentLocation != null) {
			// Both latitude and longitude must differ for an in-place refresh; a fix that changes
			// only one of them falls to the else branch and runs the full load task instead.
			if (Double.compare(lastLocation.getLatitude(),
					currentLocation.getLatitude()) != 0
					&& Double.compare(lastLocation.getLongitude(),
							currentLocation.getLongitude()) != 0) {
				// The difference is measured from the previous fix: moving from 22.6 to 23.7 gives
				// 1.1 and widens both ranges to "1.0".
				double change = currentLocation.getLatitude()
						- lastLocation.getLatitude();
				if (change >= 1) {
					rangeLat = "1.0";
					rangeLng = "1.0";
				}
				nearbyStops.clear();
				lastLocation = currentLocation;
				distanceHelper.setLocation(lastLocation);
				List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
				// This refresh reads only the local store on the UI thread, with no download, and
				// then records the new fix as the shared location.
				temp = stopRepository.loadNearestStops(lastLocation, rangeLat,
						rangeLng);
				nearbyStops = sortByDistance(temp);
				bindStopList();
				AppConfig.location = lastLocation;
			} else {
				startLoadTask();
			}
		} else {
			Toast.makeText(context, "請開啟GPS定位功能", Toast.LENGTH_LONG).show();
		}

		return rootView;

	}

	private void startLoadTask() {
		// An AsyncTask can run only once, so each call builds a fresh task; keeping it in loadTask
		// lets cancelLoadTask reach it.
		loadTask = new StopLoadTask();
		if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.execute();
		}
	}

	private void bindStopList() {
		// 搜尋功能IO
		searchInput = (EditText) rootView
				.findViewById(R.id.inputSearch);
		searchInput.setText("");

		// adapterData is the same list object as nearbyStops, so the click handler can index it by
		// position while no filter is applied.
		adapterData = nearbyStops;

		// Reference to the ListView
		busStopListView = (ListView) rootView
				.findViewById(R.id.listView_KaohsiungBusStop);
		// 綁定ListView與SimpleAdapter
		final SimpleAdapter adapter = new SimpleAdapter(
				getActivity(), adapterData,
				R.layout.kaohsiungbusstop_adapter,
				new String[] { "nameZh", "routeId", "distance" }, new int[] {
						R.id.ksbusstop_namezh,
						R.id.ksbusstop_routeid,
						R.id.ksbusstop_distance });
		busStopListView.setAdapter(adapter);
		// Set a listener to handle the event
		busStopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// With an empty search box the position matches the full list; with text entered
				// the adapter's filtered rows differ, so the row is taken from adapter.getItem
				// instead.
				if (searchInput.getText().toString().length() == 0) {
					String Id = adapterData.get(position).get("routeId")
							.toString();
					// 取出route ID，用此ID查出相對應的API_ID
					String API_ID = stopRepository.findRelatedId(Id);
					// The ID is written into this fragment's own arguments bundle, which is then
					// given to RouteDetailFragment.
					arguments.putString("ID", API_ID);
					FragmentTransaction ftA = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Fragment busstop = new RouteDetailFragment();
					busstop.setArguments(arguments);
					ftA.replace(R.id.realtabcontent, busstop);
					ftA.setTransition(FragmentTransaction.TRANSIT_NONE);
					// Adding to the back stack lets the Back key return from the route detail to
					// this list.
					ftA.addToBackStack(null);
					ftA.commit();
				} else {
					Map<String, Object> row = (Map<String, Object>) adapter.getItem(position);
					String Id = row.get("routeId").toString();
					// 取出route ID，用此ID查出相對應的API_ID
					String API_ID = stopRepository.findRelatedId(Id);
					arguments.putString("ID", API_ID);
					FragmentTransaction ftA = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Fragment busstop = new RouteDetailFragment();
					busstop.setArguments(arguments);
					ftA.replace(R.id.realtabcontent, busstop);
					ftA.setTransition(FragmentTransaction.TRANSIT_NONE);
					ftA.addToBackStack(null);
					ftA.commit();
				}
			}
		});

		// Typing in searchInput drives adapter.getFilter() through the TextWatcher below,
		// narrowing the rows shown by the SimpleAdapter.
		busStopListView.setTextFilterEnabled(true);
		// 先清空allStops
		allStops.clear();

		// Set EditText object for listening event whenever text is changed
		searchInput.addTextChangedListener(new TextWatcher() {
			// This method is called to notify you that, within s, the count
			// characters
			// beginning at start have just replaced old text that had length
			// before
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// When user changed the Text
				adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// This method is called to notify you that,
				// within s, the count characters
				// beginning at start are about to be replaced by new text with
				// length after. It is an error to attempt to make changes to s
				// from this callback.
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This method is called to notify you that,
				// somewhere within s, the text has been changed.
				// It is legitimate to make further changes to s from this
				// callback, but be careful not to get yourself into an infinite
				// loop, because any changes you make will cause this method to
				// be called again recursively.
			}
		});
	}

	// 載入站牌資訊
	@SuppressWarnings({ "ConstantConditions" })
	protected final void loadStops() {
		// 取得local stops內容
		List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
		// Local data is preferred: the network is only used when the repository holds no stop
		// within the current range of lastLocation.
		temp = stopRepository.loadNearestStops(lastLocation, rangeLat, rangeLng);
		// 若local stops無資料，則從網路載入
		if (temp.size() != 0) {
			remoteStops = temp;
			nearbyStops = sortByDistance(remoteStops);
		} else {
			try {
				URL url = new URL(stopsUrl);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();
				xmlHandler = new BusStopParser(context,
						lastLocation);
				xr.setContentHandler(xmlHandler);

				// The stop XML is read straight from the network stream; BusStopParser receives
				// lastLocation when it is built here.
				xr.parse(new InputSource(url.openStream()));

				// 取出stops內容
				remoteStops = xmlHandler.nearbyStops;
				// 取出routes內容
				remoteRoutes = xmlHandler.goBackTwoStops;
				// 儲存stops資訊
				stopRepository.saveNearestStops(remoteStops);
				// 取出stops內容
				List<Map<String, Object>> downLoaded = stopRepository
						.loadNearestStops(lastLocation, rangeLat, rangeLng);
				nearbyStops = sortByDistance(downLoaded);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
		}
	}

	// 距離排序
	private List<Map<String, Object>> sortByDistance(
			List<Map<String, Object>> spots) {
		List<Map<String, Object>> sortedSpots = new ArrayList<Map<String, Object>>();
		Map<String, Object> spot;
		// Each map must carry latitude and longitude values whose strings parse as doubles; the
		// input maps themselves are changed by adding the distance and comeTime keys.
		for (int i = 0; i < spots.size(); i++) {
			spot = spots.get(i);
			String tempLat = spots.get(i).get("latitude").toString();
			String tempLon = spots.get(i).get("longitude").toString();
			double distance = distanceHelper.distanceTo(
					Double.parseDouble(tempLat), Double.parseDouble(tempLon));
			// The distance is stored as a string because the SimpleAdapter shows it in a text
			// view; the comparator parses it back.
			spot.put("distance", Double.toString(distance));
			spot.put("comeTime", "");
			sortedSpots.add(spot);
		}
		// Sorting numerically rather than by string matters: "350.2" and "80.0" order as 80.0 then
		// 350.2, while string order would put 350.2 first.
		Collections.sort(sortedSpots, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				return Double.compare(
						Double.parseDouble(lhs.get("distance").toString()),
						Double.parseDouble(rhs.get("distance").toString()));
			}
		});

		return sortedSpots;
	}

	// 載入路線資訊
	@SuppressWarnings("ConstantConditions")
	protected final void loadRoutes() {
		List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
		temp = routeRepository.loadStops();
		// Without a network connection nothing is loaded and routeResults keeps its current rows,
		// even when the local store has routes.
		if (AppConfig.isNetworkAvailable(getActivity())) {
			// 若local routes無資料，則從網路載入
			if (!temp.isEmpty()) {
				routeResults = temp;
			} else {
				try {
					String jsonBUS = fetchRemoteJson();
					// The whole body is URL-decoded before JSON parsing. Each element needs all
					// seven keys, or getString throws, the loop stops and saveStops is skipped.
					// Rows added before that stay in routeResults.
					jsonBUS = URLDecoder.decode(jsonBUS, "UTF-8");

					JSONArray exJSON = new JSONArray(jsonBUS);
					JSONObject item;
					Map<String, Object> spot;
					for (int i = 0; i < exJSON.length(); i++) {
						spot = new HashMap<String, Object>();
						item = exJSON.getJSONObject(i);

						String ID = item.getString("ID");
						String provider_ID = item.getString("ProviderId");
						String name_ZH = item.getString("nameZh");
						String gb_code = item.getString("gxcode");
						String ddesc = item.getString("ddesc");
						String departure_ZH = item.getString("departureZh");
						String destination_ZH = item.getString("destinationZh");
						// For routes with ID 6 or 96 the description is rebuilt from the
						// endpoints, so departure "A" and destination "B" give "A-B".
						if (ID.equals("6") || ID.equals("96")) {
							ddesc = departure_ZH + "-" + destination_ZH;
						}
						if (!ID.isEmpty() || ID != null) {
							spot.put("ID", ID);
							spot.put("ProviderId", provider_ID);
							spot.put("nameZh", name_ZH);
							spot.put("gxcode", gb_code);
							spot.put("ddesc", ddesc);
							spot.put("departureZh", departure_ZH);
							spot.put("destinationZh", destination_ZH);
						}

						// Every parsed element adds one map to routeResults, which already holds
						// any rows from earlier calls.
						routeResults.add(spot);

					}
					// 儲存routes資訊
					routeRepository.saveStops(routeResults);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}
		}
	}

	private String fetchRemoteJson() {
		String result = "";
		try {
			URL targetUrl = new URL(routeUrl);
			// Connect and read each time out after 5000 ms; the Referer header is sent with the
			// GET request.
			HttpURLConnection urlConn = (HttpURLConnection) targetUrl
					.openConnection();
			urlConn.setReadTimeout(5000);
			urlConn.setConnectTimeout(5000);
			urlConn.setRequestMethod("GET");
			urlConn.setDoInput(true);
			urlConn.addRequestProperty("Referer",
					"http://data.kaohsiung.gov.tw/");
			urlConn.connect();
			InputStream srcInputStream = urlConn.getInputStream();
			byte[] buffer = new byte[4096];
			int length = 0;

			File targetDir = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/"
					+ AppConfig.assetsFolder
					+ "/KaohsiungBus.json");
			// Any earlier copy of KaohsiungBus.json is deleted before the new body is written to
			// the same path.
			if (targetDir.exists()) {
				targetDir.delete();
			}
			result = "";
			// The body is read in 4096-byte chunks and joined into one string, which is both
			// written to the file and returned.
			while ((length = srcInputStream.read(buffer)) != -1) {
				result = result + new String(buffer, 0, length);
			}

			File saveFile = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/"
					+ AppConfig.assetsFolder
					+ "/KaohsiungBus.json");

			FileOutputStream fos = new FileOutputStream(saveFile);
			fos.write(result.getBytes());
			fos.close();
			srcInputStream.close();

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// On an exception the text read so far is returned, which then fails to parse in
			// loadRoutes and ends up in its general catch.
			e.printStackTrace();
		} catch (Exception e) {
		}
		return result;
	}

	// 監聽gps或手機移動
	public LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// The fix is only stored here; nothing reloads until onCreateView compares it with
			// lastLocation.
			currentLocation = location;

		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {

		}

		@Override
		public void onProviderEnabled(String s) {

		}

		@Override
		public void onProviderDisabled(String s) {

		}
	};

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves SearchView to its default handling; filtering here goes through
		// searchInput instead.
		return false;
	}

	public final class StopLoadTask extends AsyncTask<Void, Integer, Void> {
		private ArrayList<TaskListener> callbacks = new ArrayList<TaskListener>();

		@SuppressWarnings("SimplifiableIfStatement")
		@Override
		protected Void doInBackground(Void... params) {
			List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
			temp = stopRepository.loadNearestStops(lastLocation, rangeLat,
					rangeLng);
			if (temp.size() == 0) {
				loadStops();
				loadRoutes();
				StopRepository dataSource = stopRepository;
				SQLiteDatabase db = dataSource.dbHelper.getWritableDatabase();
				dataSource.dbHelper.onUpgrade(db, 1, 2);
			} else {
				nearbyStops = sortByDistance(temp);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the background work, so the dialog is closed and the
			// list bound only once nearbyStops is ready.
			super.onPostExecute(result);

			if (progressDialog.isShowing())
				progressDialog.dismiss();
			bindStopList();

		}

		@Override
		protected void onCancelled() {
			AppConfig.logDebug("onCancelled");
			// A cancelled task skips onPostExecute, so the dialog has to be closed here as well.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is not cancelable with Back, so it stays until the task finishes or is
			// cancelled.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please wait...");// 設定ProgressDialog
														// 要顯示文字
			progressDialog.setCancelable(false);// 設定ProgressDialog 是否可以按退回按鍵取消
			progressDialog.show();// 顯示ProgressDialog
		}
	}

	private void cancelLoadTask() {
		// cancel(true) may interrupt the worker thread; a finished or never-started task is left
		// alone.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling on stop as well as on destroy keeps a load from finishing while the fragment
		// is not visible.
		cancelLoadTask();
	}
}
