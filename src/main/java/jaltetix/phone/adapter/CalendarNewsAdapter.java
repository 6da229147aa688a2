/*
 * Shows news entries as calendar-style rows: each row's month, day and weekday come from the
 * entry's slash-separated post date, its icon from the entry's tab name, and its height is a
 * seventh of the screen. Rows come from the public newsItems list, which callers fill after
 * construction, and getCount follows its size. getView inflates a row once, caches its child views
 * in a ViewHolder stored as the view's tag, and rebinds every field on each call so recycled rows
 * show no stale values.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jaltetix.phone.branch.NewsItem;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public final class CalendarNewsAdapter extends BaseAdapter
{
	private List<Map<String, Object>> items;
	private Bundle	bundle;

	private Context context;
	private LayoutInflater inflater;
	public List<NewsItem> newsItems;
	
	private int rowHeight;
	
	private String backgroundColor = "";
	private String backgroundImage = "";
	private Map<Integer, Object> bundleItem;
	
	/**
	 * Icon resources indexed by the tab-name match in getView; index 0 is the fallback for any
	 * unmatched name.
	 */
	private int[] tabIcons = new int[4];
	/**
	 * One Calendar is shared by every getView call and used only to derive the weekday; reusing it
	 * works because set() overwrites the year, month and day each time.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, so index 0 matches Sunday (DAY_OF_WEEK 1) and index
	 * 6 matches Saturday (7).
	 */
	private String[] weekdayNames = {"日", "一", "二", "三", "四", "五", "六"};
	
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}
	
	public CalendarNewsAdapter(Context context, List<Map<String, Object>> items, Bundle bundle)
	{
		this.context = context;
		this.items = items;
		this.bundle = bundle;
		
		inflater = LayoutInflater.from(context);
		
		backgroundColor = bundle.getString(AppConfig.cellColorTag);
		backgroundImage = bundle.getString(AppConfig.backgroundCellImageTag);
		bundleItem = (Map<Integer, Object>) bundle.getSerializable("bundleItem");
		
		// Integer division of the display height, e.g. 1280 px / 7 = 182 px per row; it is
		// computed once, so a later change in screen height does not change it.
		rowHeight = context.getResources().getDisplayMetrics().heightPixels / 7;
		
		newsItems = new ArrayList<NewsItem>();
		tabIcons[0] = R.drawable.tpml_list_tab_activity_icon;
		tabIcons[1] = R.drawable.tpml_list_tab_course_icon;
		tabIcons[2] = R.drawable.tpml_list_tab_learning_icon;
		tabIcons[3] = R.drawable.tpml_list_tab_service_msg_icon;
	}

	@Override
	public int getCount()
	{
		return newsItems.size();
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
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.lp_template_for_tpml2, null);
			
			holder = new ViewHolder();
			
			holder.tabName = ((TextView) convertView.findViewById(R.id.tabNameTV));
			holder.title = ((TextView) convertView.findViewById(R.id.titleTV));
			holder.division = ((TextView) convertView.findViewById(R.id.devisionNameTV));
			holder.month = ((TextView) convertView.findViewById(R.id.month));
			holder.day = ((TextView) convertView.findViewById(R.id.day));
			holder.week = ((TextView) convertView.findViewById(R.id.week));
			holder.tabIcon = ((ImageView) convertView.findViewById(R.id.tabIcon));
			holder.moreIcon = ((ImageView) convertView.findViewById(R.id.moreIcon));
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		NewsItem libraryNews = this.newsItems.get(position);
		AppConfig.logDebug("libraryNews.getPostDate() = " + libraryNews.postDate);
		// postDate must hold at least three '/'-separated numeric parts in year/month/day order;
		// fewer parts throw ArrayIndexOutOfBoundsException, and non-numbers throw
		// NumberFormatException in parseInt below.
		String[] arrayPostDate = libraryNews.postDate.split("/");
		
		holder.tabName.setText(libraryNews.tabName);
		// Exact match on tabName, which must not be null: "服務訊息" picks tabIcons[3], "研習課程"
		// tabIcons[2], "講座" tabIcons[1], and any other name tabIcons[0].
		holder.tabIcon.setImageResource(libraryNews.tabName.equals("服務訊息") ? tabIcons[3] :
			libraryNews.tabName.equals("研習課程") ? tabIcons[2] :
			libraryNews.tabName.equals("講座") ? tabIcons[1] : tabIcons[0]);
		holder.title.setText(libraryNews.title);
		
		// month
		holder.month.setText(arrayPostDate[1] + "月");
		
		// day
		holder.day.setText(arrayPostDate[2]);
		
		// day of week
		calendar.set(Integer.parseInt(arrayPostDate[0]), Integer.parseInt(arrayPostDate[1]) - 1, Integer.parseInt(arrayPostDate[2]));
		// The month text is 1-based, so 1 is subtracted for Calendar's 0-based months before
		// set(); the resulting DAY_OF_WEEK then indexes weekdayNames.
		holder.week.setText("週\n" + weekdayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
		
		// A null or empty division hides its whole container rather than leaving a blank label;
		// the else branch shows it again because a recycled row may have been hidden.
		if(libraryNews.divisionName == null || libraryNews.divisionName.length() == 0)
		{
			View divisionLayout = convertView.findViewById(R.id.devisionNameLL);
			divisionLayout.setVisibility(View.GONE);
		}
		else
		{
			View divisionLayout = convertView.findViewById(R.id.devisionNameLL);
			divisionLayout.setVisibility(View.VISIBLE);
			holder.division.setText(libraryNews.divisionName);
		}
		
		holder.moreIcon.setVisibility(View.GONE);
		
		// Inflating with a null parent leaves the row without layout params, so AbsListView params
		// with full width and the fixed rowHeight are set on every bind.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, rowHeight);
		convertView.setLayoutParams(layoutParams);
		
		return convertView;
	}
	
	private final class ViewHolder
	{
		TextView tabName;
		TextView title;
		TextView division;
		TextView month;
		TextView day;
		TextView week;
		ImageView tabIcon;
		ImageView moreIcon;
	}
}
