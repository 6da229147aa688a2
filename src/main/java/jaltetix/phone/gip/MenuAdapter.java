/*
 * Turns each menu item map into a grid cell by inflating menu_grid_item, or reusing a recycled
 * cell, and setting its image and label again on every call. The adapter keeps the caller's list,
 * so changes to that list show after the grid is notified. Whether labels are shown is read from
 * AppConfig.showGridLabels each time a cell is bound, not fixed when the adapter is built.
 */
package jaltetix.phone.gip;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * One grid cell per menu item: the "image" drawable over the "text" label. The label is left out
 * when a Menu sets displayTextInGridView="false" (AppConfig.showGridLabels is then false).
 */
public final class MenuAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Map<String, Object>> items;

    public MenuAdapter(Context context, List<Map<String, Object>> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when the grid has no recycled cell to give, so every property below is
            // set on each call.
            convertView = inflater.inflate(R.layout.menu_grid_item, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        TextView text = (TextView) convertView.findViewById(R.id.text);
        Map<String, Object> item = items.get(position);

        // The "image" value is cast to Drawable, so the item maps must hold a Drawable or null
        // under that key.
        image.setImageDrawable((Drawable) item.get("image"));
        if (AppConfig.showGridLabels) {
            Object label = item.get("text");
            // A missing label becomes "" and any other value is shown through toString.
            text.setText(label == null ? "" : label.toString());
            text.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the cell takes no space for the hidden label.
            text.setVisibility(View.GONE);
        }
        return convertView;
    }
}
