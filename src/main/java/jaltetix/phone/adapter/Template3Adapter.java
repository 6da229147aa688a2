/*
 * Binds one list row per map of items into the layout its constructor was given: getView inflates
 * that layout only when no recycled view is passed and then sets every field of the row again,
 * because a reused view still carries the previous row's text, visibility and image. The
 * subclasses differ only in the layout id they pass through the package-private constructor, so
 * each of their layouts must hold the ids listItem, title, subtitle, image and more_icon. The
 * bundle is read once, so every row gets the same background.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

/**
 * List template "t3": the row's image at the left, its title over its subtitle beside it. The row
 * maps carry "title", "subtitle", "image" (a URL, an asset path or "") and "targetType"; the
 * bundle may give the cell colour and cell image. Templates t4 to t6 bind the same values into
 * their own layouts.
 */
public class Template3Adapter extends ActionAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<Map<String, Object>> items;
    private final int layoutId;
    private String backgroundColor;
    private String backgroundImage;

    /**
     * Public entry point for template t3 itself; the subclasses use the four-argument constructor
     * instead.
     */
    public Template3Adapter(Context context, List<Map<String, Object>> items, Bundle bundle) {
        this(context, items, bundle, R.layout.lp_template3);
    }

    /**
     * A null bundle leaves backgroundColor and backgroundImage null, and that null pair is what
     * each row's background is then built from.
     */
    Template3Adapter(Context context, List<Map<String, Object>> items, Bundle bundle, int layoutId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.layoutId = layoutId;
        if (bundle != null) {
            backgroundColor = bundle.getString(AppConfig.cellColorTag);
            backgroundImage = bundle.getString(AppConfig.backgroundCellImageTag);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no ids of their own, so the position stands in as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating only on a null convertView reuses the views the list recycles, which is why
        // nothing below may be set for one case only.
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
        }
        Map<String, Object> item = items.get(position);

        // Set on every row, because a recycled view would otherwise keep whatever background it
        // last had.
        convertView.findViewById(R.id.listItem).setBackgroundDrawable(
                AppConfig.createSelectorFromPath(context, backgroundImage, backgroundColor));

        ((TextView) convertView.findViewById(R.id.title)).setText(textOf(item, "title"));

        TextView subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
        String subtitle = textOf(item, "subtitle");
        subtitleView.setText(subtitle);
        // An empty subtitle is removed from the layout rather than left as a blank line; a reused
        // row with text gets VISIBLE back.
        subtitleView.setVisibility(subtitle.length() > 0 ? View.VISIBLE : View.GONE);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
        String image = textOf(item, "image");
        if (image.length() == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // The "http" prefix also matches "https" URLs, which Glide loads; any other non-empty
            // value goes to AppConfig.loadDrawable as a local path.
            if (image.startsWith("http")) {
                Glide.with(context).load(image).into(imageView);
            } else {
                imageView.setImageDrawable(AppConfig.loadDrawable(context, image));
            }
        }

        // Rows that open nothing show no arrow.
        String targetType = textOf(item, AppConfig.targetTypeKey);
        // For example "" and "none" hide the arrow, while any other value, such as "web", shows
        // it.
        boolean opensTarget = targetType.length() > 0 && !targetType.equals("none");
        convertView.findViewById(R.id.more_icon).setVisibility(opensTarget ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Returns "" for a missing key or a null value and otherwise the value's toString, so
     * non-string values such as numbers are shown as text.
     */
    private static String textOf(Map<String, Object> item, String key) {
        Object value = item.get(key);
        return value == null ? "" : value.toString();
    }
}
