/*
 * Shows branches in a list with section headers, grouped either by stroke count or by district.
 * setItems stores the list and writes a header title into the first branch of each group. getView
 * then inflates a new row for each call, shows or hides the header from that title, adds a bold
 * name label and tags the row with the branch's keepsite id.
 */
package jaltetix.phone.branch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jaltetix.phone.gip.R;

public final class BranchListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<BranchInfo> items;
	/**
	 * Read only by setItems, so it must be set before the list is passed in. Any nonzero value
	 * selects district grouping.
	 */
	int sectionMode = 0; // 0=strokeMode 1=districtMode
	private int lastSectionCount = 0;
	private String lastDistrict = "";

	public BranchListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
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
		View view;
		view = inflater.inflate(
				R.layout.lp_hylib_lbs_list_all_branch_item,
				null);

		// With no items getCount is 0, but if getView is called anyway it returns the bare
		// inflated row.
		if (items != null ) {
			BranchInfo branch = items.get(position);
			// 修正 Section
			TextView sectionText = (TextView) view
					.findViewById(R.id.sectionTite);
			// Reset to visible before the null check, since only a null title hides the header.
			sectionText.setVisibility(View.VISIBLE);
			if (branch.sectionTitle != null) {
				sectionText.setText(branch.sectionTitle);
			} else {
				sectionText.setVisibility(View.GONE);
			}
			LinearLayout description = (LinearLayout) view
					.findViewById(R.id.descript);
			TextView title = new TextView(context);
			title.setText(branch.name);
			title.setTextColor(Color.parseColor("#000000"));
			title.setTextSize(
					TypedValue.COMPLEX_UNIT_SP,
					context.getResources().getInteger(
							R.integer.lib_list_title));
			title.setTypeface(null, Typeface.BOLD);
			title.getPaint().setFakeBoldText(true);
			description.addView(title);
			// The row view carries the branch's keepsite id as its tag.
			view.setTag(branch.keepsiteId);
		}

		return view;
	}

	public final void setItems(List<BranchInfo> newItems) {
		items = newItems;
		// Group tracking restarts on each call, so the first branch always opens a group unless
		// its stroke count is 0.
		lastSectionCount = 0;
		lastDistrict = "";
		for (int i = 0; i < newItems.size(); i++) {
			BranchInfo branch = newItems.get(i);
			if (sectionMode == 0) {
				// In stroke mode, counts 3, 3, 5 give the title " 3劃" to the first branch and "
				// 5劃" to the third; the middle one gets no title here. Integer.valueOf throws on a
				// non-numeric count.
				if (lastSectionCount != Integer.valueOf(branch.strokeCount)
						.intValue()) {
					lastSectionCount = Integer.valueOf(branch.strokeCount)
							.intValue();
					branch.sectionTitle = (" " + lastSectionCount + "劃");
				}
			} else {
				// Branches with a null district are skipped and do not end the current group.
				if (branch.district != null && !lastDistrict.equals(branch.district)) {
					lastDistrict = branch.district;
					branch.sectionTitle = (" " + lastDistrict);
				}
			}
		}
	}
}
