/*
 * Lists nearby branches with a name, an address and a distance label. The constructor takes the
 * last location from the network provider, if there is one, and hands it to a DistanceCalculator.
 * items has no setter here; it is package-visible and must be assigned before anything is shown.
 * getView inflates a fresh row for each position, adds a bold name label and a grey address label,
 * and formats the branch's stored distance value. It computes no distances itself.
 */
package jaltetix.phone.branch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import jaltetix.phone.gip.R;

public final class NearbyBranchAdapter extends BaseAdapter {
	List<BranchInfo> items;
	/**
	 * Holds a reference point only if a last known location existed at construction. Otherwise
	 * distanceTo measures from latitude 0, longitude 0.
	 */
	DistanceCalculator distanceCalculator;
	private LayoutInflater inflater;
	/**
	 * Null when the network provider had no last known location.
	 */
	Location lastLocation;
	private Context context;	
	public NearbyBranchAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		
		distanceCalculator = new DistanceCalculator(context);
		LocationManager mgr = (LocationManager) context.getSystemService(
				Context.LOCATION_SERVICE);
		// Returns null when no fix is cached. Without location permission, it throws
		// SecurityException instead.
		Location location = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(location!=null){
			lastLocation = location;
			distanceCalculator.setLocation(location);
		}
		
	}

	public final int getCount() {
		return (items != null) ? items.size() : 0;
	}

	public final Object getItem(int position) {
		return null;
	}

	public final long getItemId(int position) {
		return 0;
	}
	
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view ;
		view= inflater.inflate(R.layout.lp_hylib_lbs_list_item, null);

        if(items != null) {
			BranchInfo branch = items.get(position);
			LinearLayout description = (LinearLayout)view.findViewById(R.id.descript);
			TextView title = new TextView(context);
			title.setText(branch.name);
			title.setTextColor(Color.parseColor("#000000"));
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					context.getResources().getInteger(
                            R.integer.lib_list_title));
			title.setTypeface(null, Typeface.BOLD);
			title.getPaint().setFakeBoldText(true);
			description.addView(title);
			TextView addressText = new TextView(context);
			addressText.setText(branch.address);
			addressText.setTextColor(Color.GRAY);
			addressText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					context.getResources().getInteger(
                            R.integer.lib_list_normal));
			description.addView(addressText);
			TextView distanceTv = (TextView)view.findViewById(R.id.lbs_dis_tv);
 			// The value is treated as metres: above 10000 it shows whole kilometres, from 1000 up
 			// it shows one decimal, and below that whole metres. For example, 12345 gives "距12公里",
 			// 1500 gives "距1.5公里" and 850 gives "距850公尺". Exactly 10000 takes the middle branch
 			// and shows "距10.0公里".
 			if (branch.distance > 10000.0D) {
 				DecimalFormat df = new DecimalFormat("#");
				String disStr =  df.format(branch.distance/1000);
 				distanceTv.setText("距" + disStr +"公里");
			} else if (branch.distance >= 1000.0D) {
				DecimalFormat df = new DecimalFormat("#.0");
				String disStr =  df.format(branch.distance/1000);
				distanceTv.setText("距" + disStr +"公里");
			} else {
				DecimalFormat df = new DecimalFormat("#");
				String disStr =  df.format(branch.distance);
				distanceTv.setText("距" + disStr +"公尺");
			}
 			distanceTv.setGravity(Gravity.CENTER);			
			distanceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					context.getResources().getInteger(
                            R.integer.lib_list_count));    
		}
		
        return view;      
    }

}
