/*
 * Binds food items, each a map with title, subtitle and distance entries, to rows of the
 * lp_template_food layout, reusing recycled views and rewriting every field for each row.
 */
package jaltetix.phone.targettype.bus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.adapter.ActionAdapter;
import jaltetix.phone.gip.R;

/**
 * 美食列表 (template "food")：每列顯示店名 (title)、說明 (subtitle) 與距離 (distance，公里，由
 * TargetListFragment 依目前位置算出並排序)。
 */
public final class FoodsAdapter extends ActionAdapter {

	private List<Map<String, Object>> items;
	private LayoutInflater inflater;

	public FoodsAdapter(Context context, List<Map<String, Object>> items, Bundle arguments) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lp_template_food, parent, false);
		}
		Map<String, Object> item = items.get(position);
		((TextView) convertView.findViewById(R.id.food_title)).setText(text(item.get("title")));
		((TextView) convertView.findViewById(R.id.food_subtitle)).setText(text(item.get("subtitle")));
		String distance = text(item.get("distance"));
		((TextView) convertView.findViewById(R.id.food_distance)).setText(distance.length() > 0 ? distance + " 公里" : "");
		return convertView;
	}

	/**
	 * Turns null into "", so absent keys show as blank and the distance check sees a length of 0.
	 */
	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}
}
