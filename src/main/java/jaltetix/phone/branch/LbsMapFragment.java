/*
 * Shows library branches as markers on a map page loaded into a WebView, with an optional list
 * sorted by distance. Without a marcId argument it shows the single library named by keepSiteId;
 * with one, loadPage starts BranchHoldingSyncTask and maps the branches the task returns. loadPage
 * calls loadMap directly or after the task completes; loadMap hands branches to JsBridge and loads
 * traffic.html, and MapWebViewClient.onPageFinished then places markers by calling page functions.
 * The page calls back through JsBridge to open details or plan a route.
 */
package jaltetix.phone.branch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.targettype.fragments.PagedListFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LbsMapFragment extends PagedListFragment
{
  private final String logTag = LbsMapFragment.class.getSimpleName();
  private final String trafficPage = "traffic.html";
  private Button myLocationButton;
  private Button currentLibButton;
  private Button allLibButton;
  private WebView webView;
  private JsBridge jsBridge;
  private BranchInfo keepSiteInfo;
  private List<BranchInfo> branches;
  /**
   * Set from the network provider's last known position by the my-location button or
   * locateMeFirst; stays null until one of them finds a position.
   */
  protected Location currentLocation;
  /**
   * Null selects single-library mode; any value selects holdings mode, which loads branches
   * through BranchHoldingSyncTask.
   */
  private String marcId;
  private ListView listView;
  private NearbyBranchAdapter listAdapter;
  private DistanceCalculator distanceCalculator;
  private ProgressDialog progressDialog;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppConfig.logDebug("onCreate");
    Bundle bundle = getArguments();
    marcId = bundle.getString("marcId");
    // In single-library mode branches starts as a one-item list holding the looked-up library, so
    // the map and the currentLib logic work on the same list as in holdings mode.
    if (marcId == null)
    {
      String keepSiteId = bundle.getString("keepSiteId");
      keepSiteInfo = new KeepSiteInfoDao(getActivity()).findByKeepSiteId(keepSiteId);
      
      branches = new ArrayList();
      branches.add(keepSiteInfo);
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.hylib_lbs_map, container, false);
    
    listView = ((ListView)rootView.findViewById(R.id.lbs_list));
    listAdapter = new NearbyBranchAdapter(getActivity());
    listView.setAdapter(listAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public final void onItemClick(AdapterView<?> av, View v, int pos, long id) {}
    });
    
    webView = ((WebView)rootView.findViewById(R.id.lbs_webview));
    WebSettings ws = webView.getSettings();
    ws.setLoadsImagesAutomatically(true);
    ws.setSupportZoom(true);
    ws.setBuiltInZoomControls(true);
    ws.setJavaScriptEnabled(true);
    

    webView.invokeZoomPicker();
    
    webView.setWebViewClient(new MapWebViewClient());
    
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(view.getContext())
        
          .setTitle("提示")
          .setMessage(message)
          .setPositiveButton("確定", new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {}
        })
          .create()
          .show();
        result.confirm();
        return true;
      }
    });
    


    jsBridge = new JsBridge();
    // Page scripts reach the bridge as tts.<method>, and only methods marked @JavascriptInterface
    // are exposed.
    webView.addJavascriptInterface(jsBridge, "tts");
    webView.removeJavascriptInterface("accessibility");
    webView.removeJavascriptInterface("accessibilityTraversal");
    
    distanceCalculator = new DistanceCalculator(getActivity());
    // Until my location is tapped, the nearest library is measured from the last known place.
    if (listAdapter.lastLocation != null) distanceCalculator.setLocation(listAdapter.lastLocation);
    
    myLocationButton = ((Button)rootView.findViewById(R.id.lbs_my_location));
    myLocationButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View v) {
        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is checked and read; if it is enabled but has no last known
        // position, nothing happens and no message appears.
        if (lm.isProviderEnabled("network"))
        {
          currentLocation = lm.getLastKnownLocation("network");
          

          if (currentLocation != null)
          {
            distanceCalculator.setLocation(currentLocation);
            
            String javascript = "javascript:locateAt('" + currentLocation.getLatitude() + "','" + currentLocation.getLongitude() + "');";
            webView.loadUrl(javascript);
          }
        }
        else
        {
          Toast.makeText(getActivity(), "請開啟GPS", Toast.LENGTH_SHORT).show();
        }
      }
    });
    currentLibButton = ((Button)rootView.findViewById(R.id.lbs_current_lib));
    currentLibButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        int i = 0;
        double distance = 0.0D;double min = 0.0D;
        int targetIdx = 0;
        // Without a marcId the viewed library is picked, otherwise the nearest branch
        while (i < branches.size()) {
          String centerLat = branches.get(i).latitude;
          String centerLong = branches.get(i).longitude;
          try
          {
            distance = distanceCalculator.distanceTo(Double.parseDouble(centerLat), Double.parseDouble(centerLong));
            
            // min of 0 means no distance has been taken yet, so the first parsable branch sets it;
            // for example distances 3.2, 1.5, 2.0 give min 3.2 at index 0, then 1.5 at index 1,
            // and 2.0 is not smaller, so targetIdx ends at 1. If no branch parses, targetIdx stays
            // 0.
            if ((marcId == null) && (keepSiteInfo.keepsiteId.equals(branches.get(i).keepsiteId))) {
              targetIdx = i;
            } else if ((marcId != null) && (
              (min == 0.0D) || (distance < min))) {
              min = distance;
              targetIdx = i;
            }
          }
          catch (Exception e)
          {
            // A branch whose coordinates do not parse is skipped.
          }
          
          i++; }
        


        String javascript = "javascript:centerAt('" + jsEscape(branches.get(targetIdx).latitude) + "','" + jsEscape(branches.get(targetIdx).longitude) + "');";
        webView.loadUrl(javascript);
        jsBridge.showParkingDetial(targetIdx);
      }
    });
    allLibButton = ((Button)rootView.findViewById(R.id.lbs_all_lib));
    allLibButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        KeepSiteInfoDao dao = new KeepSiteInfoDao(getActivity());
        // An empty keyword returns every branch, ordered by stroke count, replacing the
        // single-library list; loadMap then reloads the page, and keepSiteInfo still gets the
        // special marker.
        branches = dao.searchByStroke("");
        loadMap();
      }
    });
    // Only one of the two buttons shows in each mode.
    if (marcId == null) {
      currentLibButton.setVisibility(View.GONE);
    } else {
      allLibButton.setVisibility(View.GONE);
    }
    if (keepSiteInfo != null) {
      AppConfig.setActionBarTitle(getActivity(), keepSiteInfo.name);
    } else {
      AppConfig.setActionBarTitle(getActivity(), "書在館的分館");
    }
    return rootView;
  }
  
  @Override
  public void onStart()
  {
    AppConfig.logDebug("onStart");
    super.onStart();
  }
  
  @Override
  public void onStop()
  {
    AppConfig.logDebug("onStop");
    super.onStop();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    AppConfig.logDebug("onResume");
    // Runs on every resume, so returning from the detail screen reloads the page and, in holdings
    // mode, starts a new sync task.
    loadPage();
  }
  
  @Override
  protected final void loadPage()
  {
    progressDialog = ProgressDialog.show(getActivity(), "請稍候", "資料載入中", true);
    progressDialog.setCancelable(true);
    try {
      AppConfig.logDebug("toLoadData");
      
      if (marcId == null) {
        loadMap();
      }
      else
      {
        final BranchHoldingSyncTask task = new BranchHoldingSyncTask(getActivity(), marcId);
        TaskListener listener = new TaskListener()
        {
          @Override
          public final void onComplete()
          {
            // onComplete is where holdings mode fills branches; loadMap shows the empty-list
            // dialog if the task returned none.
            branches = task.branches;
            loadMap();
          }
          
        };
        
        task.callbacks.add(listener);
        task.execute(new Void[0]);
      }
    } catch (Exception e) {
    }
  }
  
  private static String jsEscape(String value)
  {
    // String.valueOf turns a null field into the text null instead of throwing.
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == ',' || c == '-' || c == '_') {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int)c));
      }
    }
    return sb.toString();
  }
  
  private void loadMap()
  {
    // Null and empty lists both end here; the dialog's OK dismisses the progress dialog and pops
    // this fragment off the back stack.
    if ((branches == null) || ((branches != null) && (branches.size() == 0))) {
      new AlertDialog.Builder(getActivity())
      
        .setMessage("本書現無任何分館有在館書籍可供借閱")
        .setPositiveButton("確定", new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          progressDialog.dismiss();
          getActivity().getSupportFragmentManager().popBackStack();
        }
        
      })
        .show();
    }
    else
    {
      // The bridge gets the same list object, so indexes the page passes back to JsBridge are
      // positions in branches.
      jsBridge.setBranchList(branches);
      try {
        InputStream input = getResources().getAssets().open("traffic.html");
        byte[] buffer = null;
        String pageHtml = "";
        // The asset is read in chunks of up to 10000 bytes while available() reports more; each
        // chunk is decoded with the platform default charset and appended.
        while (input.available() > 0) {
          buffer = new byte[10000];
          int readLen = input.read(buffer);
          if (readLen == -1) { break;
          }
          pageHtml = pageHtml + new String(buffer, 0, readLen);
        }
        input.close();
        webView.loadDataWithBaseURL("file://", pageHtml, "text/html", "utf-8", "ERROR:404");
      }
      catch (Exception e) {
      }
    }
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Item 100 toggles between list and map.
    menu.add(0, 100, 0, "清單模式")
    
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == 100) {
      // The title names the view a tap switches to: the list label while the map is shown, the map
      // label while the list is shown.
      if (listView.getVisibility() == View.VISIBLE) {
        listView.setVisibility(View.GONE);
        item.setTitle("清單模式");
      }
      else {
        item.setTitle("地圖模式");
        NearbyBranchAdapter adapter = listAdapter;
        List<BranchInfo> items = branches;
        if (items != null) {
          // The adapter's items are rebuilt from branches each time the list opens, measured with
          // the adapter's own calculator; without an adapter location every distance is 0 and the
          // order of branches is kept.
          adapter.items = new ArrayList<>();
          for (int i = 0; i < items.size(); i++) {
            BranchInfo branch = items.get(i);
            String centerLat = branch.latitude;
            String centerLong = branch.longitude;
            double distance = 0.0D;
            if (adapter.lastLocation != null) {
              distance = adapter.distanceCalculator.distanceTo(Double.parseDouble(centerLat), Double.parseDouble(centerLong));
            }
            // The calculator's result is scaled by 1000 before sorting.
            branch.distance = distance * 1000.0D;
            // Insert so the list stays sorted by ascending distance
            int pos;
            // The scan stops at the first item with a strictly greater distance, so ties keep
            // input order; e.g. distances 500, 200, 500 build [500], then [200, 500], then [200,
            // 500, 500] with the later 500 last.
            for (pos = 0; pos < adapter.items.size() && !(adapter.items.get(pos).distance > branch.distance); pos++) {}
            adapter.items.add(pos, branch);
          }
        }
        listAdapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
      }
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Methods here run when page JavaScript calls tts.<name>; WebView invokes them on a background
   * thread, which is why page updates are posted to webView instead of calling loadUrl directly.
   */
  final class JsBridge {
    private List<BranchInfo> branchList;
    
    JsBridge() {}
    
    @JavascriptInterface
    public final void setBranchList(List<BranchInfo> branchList) {
      this.branchList = branchList;
    }
    
    @JavascriptInterface
    public final void showParkingDetial(int idx) {
      if ((branchList != null) && (idx < branchList.size())) {
        final BranchInfo branch = branchList.get(idx);
        if (branch != null) {
          // The third argument is 1 in holdings mode and 0 in single-library mode.
          String javascript = "javascript:showInfoWindow('" + idx + "','" + jsEscape(branch.name) + "','1');";
          if (marcId == null) {
            javascript = "javascript:showInfoWindow('" + idx + "','" + jsEscape(branch.name) + "','0');";
          }
          final String script = javascript;
          webView.post(new Runnable() {
            @Override
            public final void run() { webView.loadUrl(script); }
            

          });
        }
      }
    }
    
    @JavascriptInterface
    public final void showBranchLibDetial(int idx) {
      if ((branchList != null) && (idx < branchList.size())) {
        BranchInfo branch = branchList.get(idx);
        if (branch != null) {
          FragmentTransaction fragTrans = getActivity().getSupportFragmentManager().beginTransaction();
          Bundle bundle = new Bundle();
          bundle.putString("keepSiteId", branch.keepsiteId);
          // isFromLbs 1 marks the map as origin, against 0 from the branch search list; this fresh
          // Bundle carries only these two entries.
          bundle.putString("isFromLbs", "1");
          Fragment libraryDetailFragment = new LibraryDetailFragment();
          libraryDetailFragment.setArguments(bundle);
          fragTrans.replace(R.id.realtabcontent, libraryDetailFragment);
          fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
          fragTrans.addToBackStack(null);
          fragTrans.commit();
        }
      }
    }
    
    @JavascriptInterface
    public final void locateMeFirst(int idx) {
      LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
      if (lm.isProviderEnabled("network"))
      {
        currentLocation = lm.getLastKnownLocation("network");
        if (currentLocation != null)
        {
          distanceCalculator.setLocation(currentLocation);
          

          final String script = "javascript:locateAt('" + currentLocation.getLatitude() + "','" + currentLocation.getLongitude() + "');";
          webView.post(new Runnable() {
            @Override
            public final void run() { webView.loadUrl(script); }
            

          });
        }
      }
      // Posted after any locateAt script, and posts run in order, so the page has the new position
      // before routing; the route call is made even when no position was found.
      final String script1 = "javascript:doRouteBranchLib('" + idx + "');";
      webView.post(new Runnable() {
        @Override
        public final void run() { webView.loadUrl(script1); }
        

      });
    }
    
    @JavascriptInterface
    public final void debugReport(String message) {}
  }
  
  final class MapWebViewClient extends WebViewClient {
    MapWebViewClient() {}
    
    @Override
    public final void onPageFinished(WebView view, String url) {
      // Fallback map center, kept when branches is empty because the loop then never overwrites
      // it.
      String firstLat = "25.033817";
      String firstLong = "121.562816";
      


      if (keepSiteInfo != null) {
        String point = keepSiteInfo.latitude + "," + keepSiteInfo.longitude;
        String javascript1 = "javascript:setSpecialColorMarker('" + jsEscape(point) + "');";
        webView.loadUrl(javascript1);
      }
      if (branches != null)
      {
        try {
          String points = "";
          for (int i = 0; i < branches.size(); i++) {
            String centerLat = branches.get(i).latitude;
            String centerLong = branches.get(i).longitude;
            
            String point = centerLat + "," + centerLong;
            // Each point ends with a semicolon, e.g. two branches give 25.1,121.5;25.2,121.6; and
            // the first branch's coordinates become the map center.
            points = points + point + ";";
            if (i == 0) {
              firstLat = centerLat;
              firstLong = centerLong;
            }
          }
          String javascript2 = "javascript:markParking('" + jsEscape(points) + "','" + jsEscape(firstLat) + "','" + jsEscape(firstLong) + "');";
          webView.loadUrl(javascript2);
        } catch (Exception e) {
        }
        if (marcId == null) {
          // In single-library mode the button is hidden, yet performClick still runs its listener,
          // centering on the library and opening its info window once markers exist.
          currentLibButton.performClick();
        }
      }
      progressDialog.dismiss();
    }
  }
}
