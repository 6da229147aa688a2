/*
 * Lets SimpleAdapter bind each row, then paints the row's background from a fixed cycle of colors
 * chosen by position.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 
 * 需要一個 SimpleAdapter，
 * 又想讓每個項目間有不同的顏色，就可以使用這個類別。<br>
 * 這個類別可以決定每個項目是使用那一種顏色背景，
 * 如果有需要這種「每個項目不同顏色」的效果，可以使用這類別來建立 Adapter。
 * 
 */
public final class AlternatingRowAdapter extends SimpleAdapter
{
	private int[] rowColors = new int[] { 0x30ff0000, 0x300000ff };
	
	public AlternatingRowAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from, int[] to)
	{
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		// The modulo picks colors cyclically: with two colors, positions 0, 2 and 4 take the first
		// and 1, 3 and 5 the second. The background is set on every call, so a recycled row never
		// keeps its old position's color.
		int colorPos = position % rowColors.length;
		view.setBackgroundColor(rowColors[colorPos]);
		return view;
	}
}
