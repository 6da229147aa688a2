/*
 * Binds rows of one template from string-keyed item maps: text keys fill labels, image keys load
 * drawables, and a "backgroundimage" entry replaces the row's normal background. The normal
 * background is a selector built from the bundle's cell image and color, rebuilt on every bind.
 * getView caches the template's views in a ViewHolder tag and rebinds every field on each call.
 * bindText and bindImage first hide their view, so a field missing from an item never shows a
 * recycled row's old value.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

public final class ItemListAdapter extends BaseAdapter
{
	private List<Map<String, Object>> items;
	private Map<Integer, Object> bundleItem;
	private Bundle	bundle;

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Optional per-key styles read by bindText: "textcolor" is a Color.parseColor string and
	 * "prefix" is text placed before the value; when the map is null, text is shown without
	 * styling.
	 */
	private Map<String, Map<String, String>> columnStyles;
	
	private String backgroundColor = "";
	private String backgroundImage = "";
	
	@Override
	public Object getItem(int position)
	{
		return getItemMap(position);
	}
	
	public ItemListAdapter(Context context, List<Map<String, Object>> items, Bundle bundle)
	{
		this.context = context;
		this.items = items;
		this.bundle = bundle;
		
		inflater = LayoutInflater.from(context);
		
		// Either string may be null when the bundle lacks the key; both are passed as they are to
		// createSelectorFromPath.
		backgroundColor = bundle.getString(AppConfig.cellColorTag);
		backgroundImage = bundle.getString(AppConfig.backgroundCellImageTag);
		bundleItem = (Map<Integer, Object>) bundle.getSerializable("bundleItem");
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	private Map<String, Object> getItemMap(int position)
	{
		return items.get(position);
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
			convertView = inflater.inflate(R.layout.lp_template_for_tmpl, null);
			
			holder = new ViewHolder(
					(LinearLayout) convertView.findViewById(R.id.itemLayout),
					(RelativeLayout) convertView.findViewById(R.id.listItem),
					(ImageView) convertView.findViewById(R.id.frontItemColorImg),
					(TextView) convertView.findViewById(R.id.numberTextView),
					(ImageView) convertView.findViewById(R.id.frontTitleImg),
					(TextView) convertView.findViewById(R.id.title), 
					(TextView) convertView.findViewById(R.id.subtitle), 
					(TextView) convertView.findViewById(R.id.leftFooterTextView),
					(TextView) convertView.findViewById(R.id.rightFooterTextView),
					(TextView) convertView.findViewById(R.id.bubble), 
					(ImageView) convertView.findViewById(R.id.more_icon));
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A new selector is built on every bind, and the same instance is set on both the outer
		// layout and the inner item.
		StateListDrawable states = AppConfig.createSelectorFromPath(context, backgroundImage, backgroundColor);
		holder.itemLayout.setBackgroundDrawable(states);
		holder.listItem.setBackgroundDrawable(states);
		
		final Map<String, Object> itemMap = this.getItemMap(position);
		
		// Any NullPointerException in these steps, such as a view id missing from the template,
		// stops the remaining steps for this row and is only logged; the row is still returned,
		// partly bound.
		try{
			bindText(holder.numberView, itemIdKey, itemMap);
			bindText(holder.titleView, titleKey, itemMap);
			bindText(holder.subtitleView, subtitleKey, itemMap);
			bindText(holder.leftFooterView, leftFooterKey, itemMap);
			bindText(holder.rightFooterView, rightFooterKey, itemMap);
			bindText(holder.bubbleView, countKey, itemMap);
			
			int leftColor1 = context.getResources().getColor(R.color.lp_left_color1);
			int leftColor2 = context.getResources().getColor(R.color.lp_left_color2);
			
			// When the lp_left_color1 resource is white, the strip is hidden. Otherwise it
			// alternates: even positions such as 0 and 2 take lp_left_color2, and odd positions
			// such as 1 take lp_left_color1.
			if(leftColor1 == Color.WHITE){
				holder.colorImg.setVisibility(View.INVISIBLE);
			}else{
				holder.colorImg.setVisibility(View.VISIBLE);
				if (position % 2 == 0)
					holder.colorImg.setBackgroundColor(leftColor2);
				else
					holder.colorImg.setBackgroundColor(leftColor1);
			}
			
			bindImage(holder.titleImg, imageKey, itemMap);
			// The "targetType" value is loaded as the more-icon drawable; with no value the icon
			// stays hidden.
			bindImage(holder.moreIcon, targetTypeKey, itemMap);
			
			// Runs after bindImage so hiding moreIcon here is not undone. The item's own image
			// replaces the selector on itemLayout and removes listItem's background; if
			// loadDrawable returns null, the selector set above stays on itemLayout.
			String bgImage = (String) itemMap.get(backgroundImageKey);
			if(bgImage != null && bgImage.length() > 0)
			{
				holder.listItem.setBackgroundDrawable(null);
				holder.moreIcon.setVisibility(View.INVISIBLE);
				holder.colorImg.setVisibility(View.INVISIBLE);
				
				Drawable backgroundDrawable = AppConfig.loadDrawable(context, bgImage);
				if(backgroundDrawable != null)
				{
					holder.itemLayout.setBackgroundDrawable(backgroundDrawable);
				}
			}
		}catch(NullPointerException npe)
		{
			AppConfig.logDebug("listItems少了某些資訊");
		}

		return convertView;
	}
	
	/**
	 * Shows imgView only for a non-empty value and loads it with AppConfig.loadDrawable. Any
	 * exception from the load is swallowed, and the view stays visible.
	 */
	private void bindImage(ImageView imgView, String key, Map<String, Object> itemMap)
	{
		Object val = itemMap.get(key);
		imgView.setVisibility(View.GONE);
		
		if(val != null && !val.toString().equals(""))
		{
			imgView.setVisibility(View.VISIBLE);
			try{
				Drawable drawable = AppConfig.loadDrawable(context, val.toString());
				if(drawable != null)
					imgView.setImageDrawable(drawable);
			}catch(Exception e)
			{
				//錯誤
			}
		}
	}
	
	/**
	 * Clears and hides the view first, then for a non-empty value writes the optional style prefix
	 * followed by the value, so prefix "No." and value 5 give "No.5".
	 */
	private void bindText(TextView textView, String key, Map<String, Object> itemMap)
	{
		Object val;
		String valStr;
		
		val = itemMap.get(key);
		
		textView.setText("");
		textView.setVisibility(View.GONE);
		
		if (val != null)
		{
			valStr = val.toString();
			
			if (!valStr.equals(""))
			{
				if (columnStyles != null && columnStyles.get(key) != null)
				{
					Map<String, String> style = columnStyles.get(key);
					String textColor = style.get("textcolor");
					String prefix = style.get("prefix");
					
					if (textColor != null && textColor.length() > 0)
						textView.setTextColor(Color.parseColor(textColor));
					
					if (prefix != null && prefix.length() > 0)
						textView.setText(prefix);
				}
				
				// getText() holds either the prefix or the empty text from the reset above, so the
				// value is appended to it.
				textView.setText(textView.getText() + valStr);				
				textView.setVisibility(View.VISIBLE);
				
				// 以下判斷用來改變[借閱]、[借閱數量]的顯示效果
				if(countKey.equals(key))
				{					
					// The count is drawn as a centered badge, white on a gray rounded background,
					// switching to black on yellow when the count is above zero; any text color
					// from columnStyles is overwritten here.
					textView.setGravity(Gravity.CENTER);
					textView.setVisibility(View.VISIBLE);
					textView.setTextColor(Color.WHITE);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_count));
					
					GradientDrawable bkg = new GradientDrawable();					
					bkg.setCornerRadius(10);
					bkg.setColor(Color.GRAY);
					
					// valStr must parse as an int; other text throws NumberFormatException, which
					// the NullPointerException catch in getView does not handle.
					if(Integer.parseInt(valStr) > 0)
					{
						bkg.setColor(0xFFFFFF00);
						textView.setTextColor(Color.BLACK);
					}
					
					textView.setBackgroundDrawable(bkg);		    
				}				
			}
		}
	}

	public final class ViewHolder
	{
		LinearLayout itemLayout;
		RelativeLayout listItem;
		ImageView colorImg;
		TextView numberView;
		ImageView titleImg;
		TextView titleView;
		TextView subtitleView;
		TextView leftFooterView;
		TextView rightFooterView;
		TextView bubbleView;
		ImageView moreIcon;
		
		public ViewHolder(LinearLayout itemLayout, RelativeLayout listItem, ImageView colorImg, TextView numberView, ImageView titleImg,
				TextView titleView, TextView subtitleView,
				TextView leftFooterView, TextView rightFooterView,
				TextView bubbleView,ImageView moreIcon)
		{
			this.itemLayout = itemLayout;
			this.listItem = listItem;
			this.colorImg = colorImg;
			this.numberView = numberView;
			this.titleImg = titleImg;
			this.titleView = titleView;
			this.subtitleView = subtitleView;
			this.leftFooterView = leftFooterView;
			this.rightFooterView = rightFooterView;
			this.bubbleView = bubbleView;
			this.moreIcon = moreIcon;
		}
	}

	/**
	 * Item map keys read by getView; an item may supply any subset, and an absent or empty value
	 * leaves the matching view hidden.
	 */
	private final String itemIdKey = "itemId"; 
	private final String titleKey = "title";
	private final String subtitleKey = "subtitle";
	private final String rightFooterKey = "rightFooter";
	private final String leftFooterKey = "leftFooter";
	private final String countKey = "count";
	private final String imageKey = "image";

	private final String targetTypeKey = "targetType";
	private final String backgroundImageKey = "backgroundimage";
}
