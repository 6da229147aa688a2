/*
 * Shows article items as rows of stacked text views, one per column definition, each filled with
 * the item's value for that column's key. The text views are created in code on first inflation
 * and kept in the ViewHolder in column order, so recycled rows are refilled by index. This needs
 * columnDefs to keep its size and order for as long as the adapter is in use.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.bus.ArticleContent.ArticleItem;
import jaltetix.phone.targettype.bus.ArticleContent.ColumnDefinition;

import java.util.ArrayList;
import java.util.List;

public final class TwoLevelTabAdapter extends BaseAdapter
{
	private List<ArticleItem> nodes;
	private List<ColumnDefinition> columnDefs;
	private Context context;
	private LayoutInflater inflater;
	
	public TwoLevelTabAdapter(Context context, List<ColumnDefinition> columnDefs, List<ArticleItem> nodes)
	{
		this.context = context;
		this.columnDefs = columnDefs;
		this.nodes = nodes;
		
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Clears the previous list in place before replacing it, so any other holder of that list sees
	 * it emptied; it does not call notifyDataSetChanged.
	 */
	public void setNodes(List<ArticleItem> nodes) {
		
		if (this.nodes != null)
			this.nodes.clear();
			
		this.nodes = nodes;
	}

	@Override
	public int getCount()
	{
		return nodes.size();
	}

	@Override
	public Object getItem(int position)
	{
		return nodes.get(position);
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
		ArticleItem item = nodes.get(position);
		
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.two_level_lp_tab_style_item, null);
			
			// 保持每個檢視項值欄位
			holder.container = (LinearLayout)convertView.findViewById(R.id.text_views_conainer);
			holder.textViews = new ArrayList<TextView>();
			for(int i=0; i<columnDefs.size(); i++) {
				
				ColumnDefinition columnDef = columnDefs.get(i);
				TextView textView = new TextView(context);
				
				// A "title" key, matched ignoring case, gets 18 sp bold text and every other
				// column gets 15 sp; the one-argument setTextSize uses sp units.
				if (columnDef.key.equalsIgnoreCase("title")){
					
					textView.setTextSize(18);
					textView.setTypeface(null, Typeface.BOLD);
				} else {
					
					textView.setTextSize(15);
				}
				
				// columnDef.color must be a string that Color.parseColor accepts; otherwise it
				// throws IllegalArgumentException while the row is being built.
				textView.setTextColor(Color.parseColor(columnDef.color));
				textView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				
				holder.textViews.add(textView);
				holder.container.addView(textView);
			}
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Indexes holder.textViews by column index, in the order they were added above; a key
		// missing from item.values gives null, which the TextView shows as empty text.
		for(int i=0; i<columnDefs.size(); i++){
		
			ColumnDefinition columnDef = columnDefs.get(i);
			TextView textView = holder.textViews.get(i);
			
			if (columnDef.key.equalsIgnoreCase("title")) {
				
				textView.setText(item.values.get(columnDef.key));
			}
			
			else {
				textView.setText(item.values.get(columnDef.key));
			}
		}
		
		return convertView;
	}
	
	public final class ViewHolder {
		
		public LinearLayout container;
		public List<TextView> textViews;
	}
}
