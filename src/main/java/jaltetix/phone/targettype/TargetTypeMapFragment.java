/*
 * Shows one place on a WebView map loaded from a bundled HTML page and moves a user marker as
 * location fixes arrive. onCreate builds the place from the fragment arguments. onCreateView loads
 * the page and, once it has finished, calls its setLocation script with the place and sets the
 * ready flag. After that, each onLocationChanged call stores the better of the last GPS and
 * network fixes in the shared AppConfig.location and passes it to updateUserLocation. Updates
 * requested in onCreateView are removed in onDestroyView.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jaltetix.phone.content.BaseFragment;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;

/** 以 WebView 地圖顯示地點與使用者位置 */
public final class TargetTypeMapFragment extends BaseFragment implements LocationListener {
    /** Context */
    private Context context;
    
    /** Location manager */
    private LocationManager locationManager;
    
    /** Location */
    Location location;
    
    /** Location ready */
    boolean isLocationReady = false;
    
    private WebView webView;
    
    /**
     * Place title, taken from the first argument key present; it also becomes the screen title and
     * the Location provider name.
     */
    private String locationTitle;
    
    /** Root view */
    private View rootView;
    
    /** {@inheritDoc} */
    @Override
    public void onLocationChanged(final Location location) {
        // The passed fix is ignored; the last known fix of both providers is re-read and the one
        // with the smaller accuracy radius wins, e.g. GPS at 8 m beats network at 40 m; with one
        // fix that one is used, with none AppConfig.location keeps its earlier value.
        Location loc_network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location loc_gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        
        if (loc_gps != null) {
            if (loc_network != null) {
                if (loc_gps.getAccuracy() < loc_network.getAccuracy()) {
                    AppConfig.location = loc_gps;
                } else {
                    AppConfig.location = loc_network;
                }
            } else {
                AppConfig.location = loc_gps;
            }
        } else {
            if (loc_network != null) {
                AppConfig.location = loc_network;
            }
        }
        
        // Until onPageFinished has set the flag the page's script may not be ready, so user
        // positions are skipped before then.
        if (isLocationReady) {
            // Arguments go longitude first, then latitude, the same order as setLocation.
            webView.loadUrl("javascript:updateUserLocation(" + AppConfig.location.getLongitude() + ", "
                    + AppConfig.location.getLatitude() + ")");
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onProviderDisabled(final String provider) {
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void onProviderEnabled(final String provider) {
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        
    }
    
    /** {@inheritDoc} 
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        Bundle b = getArguments();
        
        // The title is looked up in this order: titleTag, then textKey, then "title", then TARGET_NAME.
        locationTitle = b.getString(AppConfig.titleTag);
        // if titleTag is not exists use textKey or "title"
        if (locationTitle == null) {
            locationTitle = b.getString(AppConfig.textKey);
            if (locationTitle == null) {
                locationTitle = b.getString("title");
            }
            if (locationTitle == null) {
                locationTitle = b.getString("TARGET_NAME");
            }
        }
        
        // Absent keys read as 0.0. The lp list passes the coordinates as LATITUDE and LONGITUDE.
        double longitude = b.getDouble("longitude");
        double latitude = b.getDouble("latitude");
        // Only the exact pair (0, 0) falls back to the uppercase keys, so a place with just one
        // zero coordinate keeps the lowercase values.
        if (longitude == 0 && latitude == 0) {
            longitude = b.getDouble("LONGITUDE");
            latitude = b.getDouble("LATITUDE");
        }
        // The Location constructor takes a provider name; the title fills it, or an empty string
        // when no title key was found.
        location = new Location(locationTitle != null ? locationTitle : "");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
    }
    
    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {     
        String title = locationTitle;
        MainTabActivity.setTitleText(title);
        AppConfig.resetActionBarTitle(getActivity(), title);
        
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.targettype_map, container, false);
        
        webView = (WebView) rootView.findViewById(R.id.webViewMap);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Runs after every finished page load: the place is sent first, then
                // isLocationReady lets onLocationChanged start sending user positions.
                view.loadUrl("javascript:setLocation(" + location.getLongitude() + ", " + location.getLatitude() + ")");
                isLocationReady = true;
            }
        });
        // JavaScript has to be on for the javascript: calls above and for the page's own map
        // script.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/map.html");
        
        CharSequence text;
        int duration = Toast.LENGTH_LONG;
        
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        
        // With both GPS and network off no updates are requested and only a notice is shown, so
        // the map shows just the place.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            text = "無法取得使用者位置";
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            
        } else {
            // Updates come at most every 2000 ms and after 30 m of movement for GPS or 50 m for
            // network, and both go to this fragment's onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 30, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 50, this);
            
            text = "正在取得目前位置";
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        return rootView;
    }

    /** The updates asked for in onCreateView end with its view. */
    @Override
    public void onDestroyView() {
        // One call removes both providers' updates, since both were registered with this same
        // listener.
        locationManager.removeUpdates(this);
        super.onDestroyView();
    }
}
