/*
 * Adapts a list of estimate-time rows, each a map keyed by StopRepository column names, into list
 * items that show the stop name, the arrival text and the car number. getView reuses a recycled
 * row view when one is given and sets every text field again, so no value from an earlier row is
 * left behind.
 */
package jaltetix.phone.targettype.bus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.gip.R;

/**
 * 進站時間列表：每列一個站牌 (BusDynInfoParser 的 EstimateTime)。
 * Value 為預估到站分鐘數，0 以上顯示「N 分」；負值表示尚未發車，改顯示 comeTime (預定發車時間)。
 * carId 有值時 (Value 為 0 或 1) 顯示車號。
 */
public final class BusRouteAdapter extends BaseAdapter {

	private List<Map<String, Object>> rows;
	private LayoutInflater inflater;

	public BusRouteAdapter(Context context, List<Map<String, Object>> rows, Bundle arguments) {
		this.rows = rows;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.kaohsiungbus_estimate_item, parent, false);
		}
		// Rows are read by position from the list passed to the constructor, with no copy in
		// between.
		Map<String, Object> row = rows.get(position);
		((TextView) convertView.findViewById(R.id.ksbus_stop_name)).setText(text(row.get(StopRepository.STOP_NAME)));

		String value = text(row.get(StopRepository.VALUE));
		String arrival;
		// A missing or empty Value also falls through to comeTime. For example, Value "3" shows "3
		// 分", while "-1" or "" shows the comeTime text.
		if (value.length() > 0 && !value.startsWith("-")) {
			arrival = value + " 分";
		} else {
			arrival = text(row.get(StopRepository.COME_TIME));
		}
		((TextView) convertView.findViewById(R.id.ksbus_come_time)).setText(arrival);
		((TextView) convertView.findViewById(R.id.ksbus_car_id)).setText(text(row.get(StopRepository.CAR_ID)));
		return convertView;
	}

	/**
	 * Turns null into "" so that absent map keys show as blank fields.
	 */
	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}
}
