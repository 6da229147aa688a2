/*
 * Lists settings as one flat list: first one row per account group in Settings2.groups, then one
 * row per extra node from two string-array resources. Group rows show the group's localized name
 * and a summary of its chosen options; extra-node rows show only their text. Each method reads the
 * live size of Settings2.groups to decide which part a position falls in.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jaltetix.phone.account.AccountGroup;
import jaltetix.phone.gip.R;
import jaltetix.phone.utils.Settings2;

import java.util.HashMap;
import java.util.Map;

public final class SettingsAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private String[] nodeIds;
	private String[] nodeTexts;
	
	@Override
	public int getCount()
	{
		// Settings2.groups is read on every call, so the count follows its current size.
		return Settings2.groups.size() + nodeIds.length;
	}

	@Override
	public Object getItem(int position)
	{
		// Example: with 3 groups and 2 nodes, positions 0 to 2 return their AccountGroup, and
		// position 4 returns a new map built from nodeIds[1] and nodeTexts[1]. nodeTexts must be
		// at least as long as nodeIds.
		if (position < Settings2.groups.size()) {
				
			return Settings2.groups.get(position);
		}
		else {
			
			Map<String, String> addition = new HashMap<String, String>();
			String nodeId = nodeIds[position - Settings2.groups.size()];
			String nodeText = nodeTexts[position - Settings2.groups.size()];
			addition.put("nodeId", nodeId);
			addition.put("text", nodeText);
			
			return addition;
		}
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.setting_list_item, null);
			holder = new ViewHolder(
					(TextView) convertView.findViewById(R.id.txt_item_name),
					(TextView) convertView.findViewById(R.id.txt_item_value));
			
			convertView.setTag(holder);
		}
		else {		
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (position < Settings2.groups.size()) {
			
			AccountGroup group = (AccountGroup) getItem(position);
			holder.nameView.setText(group.getLocalizedName());
			String valueText;
			// A collapsed group shows the option whose value matches groupId, ignoring case.
			// No match gives an empty text.
			if (!group.expanded) {
				// single choice: show the text of the selected option
				valueText = "";
				for (int i = 0; i < group.items.size(); i++) {
					AccountGroup.Item option = group.items.get(i);
					if (option.key.equalsIgnoreCase(group.groupId)) {
						valueText = option.getLocalizedName();
						break;
					}
				}
			}
			else {
				// multiple choice: join the texts of all checked options
				valueText = "";
				for (int i = 0; i < group.items.size(); i++) {
					AccountGroup.Item option = group.items.get(i);
					if (option.enabled) {
						// Example: enabled options A and C give "A, C"; the separator is added
						// only once the text is non-empty.
						valueText = valueText + (valueText.length() == 0 ? "" : ", ") + option.getLocalizedName();
					}
				}
			}
			holder.valueView.setText(valueText);
			holder.valueView.setVisibility(View.VISIBLE);
		}
		else if (position < Settings2.groups.size() + nodeIds.length) {
			
			// The cast relies on getItem building a HashMap for node positions.
			HashMap<String, String> addition = (HashMap<String, String>)getItem(position);
			holder.nameView.setText(addition.get("text"));
			// Hides the value view that a recycled group row may have left visible; the group
			// branch makes it visible again.
			holder.valueView.setVisibility(View.GONE);
		}		
		
		return convertView;
	}
	
	public final class ViewHolder
	{
		public TextView nameView;
		public TextView valueView;
		
		public ViewHolder(TextView nameView, TextView valueView)
		{
			this.nameView = nameView;
			this.valueView = valueView;
		}
	}
	
	/**
	 * The node arrays are read once here, while the group count is read on every call.
	 */
	public SettingsAdapter(Context context)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		nodeIds = context.getResources().getStringArray(R.array.setting_additional_node_id);
		nodeTexts = context.getResources().getStringArray(R.array.setting_additional_node_text);
	}
}
