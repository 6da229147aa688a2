/*
 * Lists text entries with check boxes; each entry is a string map holding "text", "value" and
 * "checked", where "1" means checked. Callers set entries, separator and optionally clickListener
 * before the list is shown. Each click writes the box state back to its entry, then recomputes
 * selectedValues and checkedCount over all entries before notifying clickListener.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;


import jaltetix.phone.gip.R;
import java.util.List;
import java.util.Map;

public final class CheckableListAdapter extends BaseAdapter
{
	public List<Map<String, String>> entries;
	public String selectedValues = "";
	public int checkedCount = 0;
	public String separator;
	public OnClickListener clickListener;
	private LayoutInflater inflater;

	public CheckableListAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return entries.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getEntry(position);
	}

	private Map<String, String> getEntry(int position)
	{
		return entries.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Map<String, String> entry;
		
		entry = getEntry(position);
		
		if(convertView==null){
			convertView=inflater.inflate(R.layout.lp_template_multi_choice, null);
		}
		
		((TextView) convertView.findViewById(R.id.textView)).setText(entry.get("text"));
		
		boolean checked = (entry.get("checked") != null && entry.get("checked").equals("1"));
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
		checkBox.setChecked(checked);
		// A new listener is attached on every bind, so a recycled check box updates the entry of
		// its current position, captured as the final entry.
		checkBox.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (checkBox.isChecked())
					entry.put("checked", "1");
				else
					entry.put("checked", "0");
				
				selectedValues = "";
				checkedCount = 0;
				
				for (Map<String, String> item : entries) {
					
					if (item.get("checked") != null && item.get("checked").equals("1"))
					{
						selectedValues += item.get("value") + separator;
						checkedCount++;
					}
				}
				
				// Drops the trailing separator: with separator ",", checked values a and c build
				// "a,c," and become "a,c", with checkedCount 2; when nothing is checked the string
				// stays empty.
				if (selectedValues.indexOf(separator) >= 0)
					selectedValues = selectedValues.substring(0, selectedValues.length() - separator.length());
				
				// Called last, so the listener reads the updated totals.
				if (clickListener != null)
					clickListener.onClick(v);
			}
		});
		
		return convertView;
	}
}
