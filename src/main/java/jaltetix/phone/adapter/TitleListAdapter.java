/*
 * Shows NewsItem titles as fixed-height rows, one per item in the public entries list. The
 * constructor creates that list empty, and it is filled later from outside. getView reuses the
 * TitleHolder kept in a recycled view's tag and sets the title. It hides the image and subtitle
 * and sizes the row to a seventh of the screen height. The constructor also reads cell colour and
 * image settings and a serialized map from the Bundle.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import jaltetix.phone.branch.NewsItem;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TitleListAdapter extends ActionAdapter {
    private Context context;
    private List<Map<String, Object>> items;
    public List<NewsItem> entries;
    private LayoutInflater inflater;
    private String backgroundColor;
    private String backgroundImage;
    private int itemHeight;
    private Map<Integer, Object> bundleItem;
    private Bundle args;

    /**
     * bound must be non-null, because it is dereferenced without a check.
     */
    public TitleListAdapter(Context context, List<Map<String, Object>> items, Bundle bound) {
        this.context = context;
        this.items = items;
        args = bound;
        inflater = LayoutInflater.from(context);
        backgroundColor = bound.getString(AppConfig.cellColorTag);
        backgroundImage = bound.getString(AppConfig.backgroundCellImageTag);
        // Unchecked cast of the serialized value; it is null when the Bundle has no "bundleItem"
        // key.
        bundleItem = (Map<Integer, Object>) bound.getSerializable("bundleItem");
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // One seventh of the screen height, so a 1920-pixel screen gives rows 274 pixels tall.
        itemHeight = (int) (height * 1.0 / 7);
        entries = new ArrayList<NewsItem>();
    }

    @Override
    public int getCount() {
        // The row count comes from entries, not from the maps passed to the constructor.
        return entries.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TitleHolder holder;
        if (convertView == null) {
            // The row views are looked up only when a new row is inflated. A recycled row reuses
            // the holder from its tag.
            convertView = inflater.inflate(R.layout.lp_template2, null);
            holder = new TitleHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
            convertView.setTag(holder);
        } else {
            holder = (TitleHolder) convertView.getTag();
        }
        NewsItem item = entries.get(position);
        holder.titleView.setText(item.title);
        // Hidden on every call, so a recycled row never shows leftover image or subtitle state.
        holder.image.setVisibility(View.GONE);
        holder.subtitleView.setVisibility(View.GONE);
        // Row layout params are set on every call, so each row, recycled or new, keeps the fixed
        // height inside the list.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        convertView.setLayoutParams(lp);
        return convertView;
    }

    /**
     * Holds the three looked-up child views of one row.
     */
    private final class TitleHolder {
        ImageView image;
        TextView titleView;
        TextView subtitleView;
    }
}
