/*
 * Builds list rows for menu or RSS items, each a Map with keys such as title, image, is_read,
 * right_footer and the target and menu types. Row background color and cell image come from the
 * constructor's arguments Bundle. getView inflates a fresh row on each call and sets the
 * background image, title or account button, read coloring, footer, image and more-arrow from that
 * item's map. onAction records the selected index and color, copies the new is_read flag into that
 * item, redraws the list and then passes the call on to ActionAdapter.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

public final class ItemAdapter extends ActionAdapter {

	private Context context;
	private Bundle arguments = null;
	private String backgroundColor = null;
	private String backgroundImage = null;
	private String selectedColor = "#000000";
	private String dimColor = "#999999";
	/**
	 * Set by onAction; until then position 0 counts as selected.
	 */
	private int selectedIndex = 0;
	private Bundle itemBundle = null;

	public final class ItemViewHolder {
		LinearLayout layout;
		ImageView image;
		TextView titleText;
		ImageView moreIcon;
		TextView footerText;

		public ItemViewHolder(LinearLayout layout, ImageView image, TextView titleText, ImageView moreIcon, TextView footerText) {
			this.layout = layout;
			this.image = image;
			this.titleText = titleText;
			this.moreIcon = moreIcon;
			this.footerText = footerText;
		}
	}

	@Override
	public final void onAction(String selectedColor, int selectedIndex, Bundle data) {
		this.selectedColor = selectedColor;
		this.selectedIndex = selectedIndex;
		String is_read = data.getString("is_read");

		items.get(selectedIndex).put("is_read", is_read);
		this.notifyDataSetChanged();

		super.onAction(selectedColor, selectedIndex, data);
	}

	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	/**
	 * Per-position Bundles from the bundleItem argument; when present, getView expects a Bundle
	 * for every position and reads its module key.
	 */
	private Map<Integer, Object> itemBundles;
	private UserSession accountManager;

	public ItemAdapter(Context context, List<Map<String, Object>> items, Bundle arguments) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.arguments = arguments;

		// Without arguments, no cell color, cell image or per-item bundles are used.
		if (arguments != null) {
			this.backgroundColor = arguments.getString(AppConfig.cellColorTag);
			this.backgroundImage = arguments.getString(AppConfig.backgroundCellImageTag);
			this.itemBundles = (Map<Integer, Object>) arguments.getSerializable("bundleItem");
		}
	}

	@Override
	public final int getCount() {
		return this.items.size();
	}

	@Override
	public final Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		String module = null;

		if (null != itemBundles) {
			// Kept in a field, so it holds the bundle of whichever row was drawn last.
			itemBundle = (Bundle) itemBundles.get(position);
			module = itemBundle.getString("module");
		}

		ItemViewHolder viewHolder = null;

		// convertView is not reused: each call inflates a new row, so state such as the added
		// account button never carries over to another position.
		View view = this.inflater.inflate(R.layout.lp_template1, null);
		viewHolder = new ItemViewHolder((LinearLayout) view.findViewById(R.id.listItem),
				(ImageView) view.findViewById(R.id.image), 
				(TextView) view.findViewById(R.id.title),
				(ImageView) view.findViewById(R.id.more_icon), 
				(TextView) view.findViewById(R.id.right_footer));

		view.setTag(viewHolder);

		final TextView titleText = (TextView) view.findViewById(R.id.title);
		
		titleText.setTextColor(context.getResources().getColor(R.color.mp_text_color));
		titleText.setShadowLayer(5, 3, 3, context.getResources().getColor(R.color.mp_text_shadow_color));

		if (this.backgroundColor != null) {
			// The cell color becomes a selector drawable for the row background.
			StateListDrawable drawable = AppConfig.createSelectorFromPath(context, null, this.backgroundColor);
			viewHolder.layout.setBackgroundDrawable(drawable);
		}

		final ImageView itemBGImg = (ImageView) view.findViewById(R.id.itemBGImg);
		boolean setBg = false;
		// A non-empty cell image stands in for the title: once it loads, setBg makes the title
		// empty further down. loadDrawable's result is cast to BitmapDrawable here.
		if (this.items.get(position).get(AppConfig.cellImageTag) != null) {
			AppConfig.logDebug("item bg = " + this.items.get(position).get(AppConfig.cellImageTag).toString());
			String bgImage = this.items.get(position).get(AppConfig.cellImageTag).toString();
			if (bgImage != null && bgImage.length() > 0) {
				BitmapDrawable drawable = (BitmapDrawable) AppConfig.loadDrawable(context, bgImage);
				Bitmap bitmap = drawable.getBitmap();
				new StringBuilder("bitmap width = ").append(bitmap.getWidth());
				itemBGImg.setImageBitmap(bitmap);
				itemBGImg.setVisibility(View.VISIBLE);
				setBg = true;
			}
		}

		// Rows without a cell image hide the background image view.
		if (!setBg) {
			itemBGImg.setVisibility(View.GONE);
		}

		// The AccountManager row shows the signed-in display name, falling back to the account
		// string, together with a logout button. Signed out, it shows a generic account title and
		// a login button. The button neither takes focus nor clicks, so taps still reach the list
		// row.
		if (null != module && module.equals("AccountManager")) {
			accountManager = UserSession.getInstance();
			Button accountButton = new Button(context);
			accountButton.setFocusable(false);
			accountButton.setClickable(false);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			accountButton.setLayoutParams(params);

			if (accountManager.account != null) {
				String displayName = "";

				if (!TextUtils.isEmpty(UserSession.getInstance().displayName)) {
					displayName = UserSession.getInstance().displayName;
				} else {
					displayName = UserSession.getInstance().account;
				}
				
				viewHolder.titleText.setText(displayName);
				accountButton.setText("登出");
				viewHolder.moreIcon.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.titleText.setText("使用者帳號");
				accountButton.setText("登入");
				viewHolder.moreIcon.setVisibility(View.INVISIBLE);
			}

			viewHolder.layout.addView(accountButton);
		} else {
			if (!setBg) {
				// title must be present for rows without a cell image, since toString is called on
				// it.
				viewHolder.titleText.setText(items.get(position).get("title").toString());
			} else {
				viewHolder.titleText.setText("");
			}
		}

		Object is_read_obj = items.get(position).get("is_read");
		// Read state picks the title color: the string "true" gives the read color, and any other
		// value gives the unread color.
		if (is_read_obj != null) {
			if (this.selectedIndex == position) {
				viewHolder.titleText.setTextColor(Color.parseColor(this.selectedColor));
			}

			String is_read = is_read_obj.toString();
			if (is_read.equals("true"))
				viewHolder.titleText.setTextColor(context.getResources().getColor(
						R.color.rss_read_title_color ));
			else {
				viewHolder.titleText.setTextColor(context.getResources().getColor(
						R.color.rss_title_color ));
			}
		}
		
		// right_footer is cast, so it must be a String when present; without it the footer is
		// hidden.
		if (items.get(position).get("right_footer") != null) {
			String right_footer = (String) items.get(position).get("right_footer");
			viewHolder.footerText.setVisibility(View.VISIBLE);
			viewHolder.footerText.setTextColor(context.getResources().getColor(
					R.color.rss_date_color ));
			viewHolder.footerText.setText(right_footer);
		} else {
			viewHolder.footerText.setVisibility(View.GONE);
		}

		// The more-arrow shows unless display_next_page_indicator is "false" in any letter case.
		// This runs after the account row set the arrow invisible, so it overrides that setting.
		boolean displayAccessory = true;
		Object displayNextPageObj = null;
		if ((displayNextPageObj = items.get(position).get("display_next_page_indicator")) != null) {
			if (((String) displayNextPageObj).equalsIgnoreCase("false")) {
				displayAccessory = false;
			}
		}

		if (displayAccessory) {
			viewHolder.moreIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.moreIcon.setVisibility(View.GONE);
		}

		// An empty "image" value hides the image view. A missing key, or a load
		// that throws NullPointerException, hides it as well.
		try {
			// A missing image key makes toString throw, which the outer catch turns into a hidden
			// image.
			if (this.items.get(position).get("image").toString().equals("")) {
				viewHolder.image.setVisibility(View.GONE);
				AppConfig.logDebug("1");
			} else {
				try {
					Drawable drawable = AppConfig.loadDrawable(this.context, this.items.get(position).get("image").toString());
					viewHolder.image.setImageDrawable(drawable);
					AppConfig.logDebug("2");
				} catch (NullPointerException e) {
					viewHolder.image.setVisibility(View.GONE);
					AppConfig.logDebug("3");
				}
			}
		} catch (NullPointerException e) {
			AppConfig.logDebug("4");
			viewHolder.image.setVisibility(View.GONE);
		}
		try {
			// The arrow is also hidden when both targetType and menuType are empty or "none". If
			// either key is missing, toString throws, and the outer catch leaves the arrow as set
			// above.
			String targetType = this.items.get(position).get(AppConfig.targetTypeKey).toString();
			String menuType = this.items.get(position).get(AppConfig.menuTypeKey).toString();
			try {
				if ((targetType.equals("")) || (targetType.equals("none"))) {
					if ((menuType.equals("")) || (menuType.equals("none"))) {
						viewHolder.moreIcon.setVisibility(View.GONE);
					}
				}
			} catch (NullPointerException e) {
				AppConfig.logDebug("listItemsData無targetType資訊");
			}
		} catch (NullPointerException e) {
			AppConfig.logDebug("targettype is null");
		}

		return view;
	}
}
