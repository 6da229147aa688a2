/*
 * Feeds a list view with one underlined text row per string in links. Recycled row views are
 * reused through a ViewHolder stored as the view's tag. getCount follows the list size, while
 * getItem and getItemId return only the position.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jaltetix.phone.gip.R;

import java.util.List;

public final class HyperlinkAdapter extends BaseAdapter {

	public HyperlinkAdapter(Context context, List<String> links) {
		this.context = context;
		this.links = links;
		inflater = LayoutInflater.from(context);
	}

	public final int getCount() {
		return links.size();
	}

	public final Object getItem(int i) {
		return Integer.valueOf(i);
	}

	public final long getItemId(int i) {
		return i;
	}

	public final View getView(int i, View view, ViewGroup viewgroup) {
		ViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.adapter_books_hyperlink , null);
			viewholder = new ViewHolder();
			view.setTag(viewholder);
		} else {
			viewholder = (ViewHolder)view.getTag();
		}
		// The text view is looked up again on every call, so the holder's field is refreshed even
		// for recycled rows.
		viewholder.nameText = (TextView)view.findViewById(R.id.hyperlinkName);
		viewholder.nameText.setText(links.get(i));
		// setFlags replaces all paint flags with the underline flag alone, which is why
		// anti-aliasing is switched back on right after.
		viewholder.nameText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		viewholder.nameText.getPaint().setAntiAlias(true);
		return view;
	}

	private List<String> links;
	private Context context;
	private LayoutInflater inflater;

	public final class ViewHolder {

		TextView nameText;

		public ViewHolder() {
		}
	}
}
