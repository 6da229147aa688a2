/*
 * Lays out an image grid as list rows, each row holding `columns` image cells with captions. One
 * source is CategoryItem objects, one row each, using the category's own image paths and name. The
 * other is a flat ListItemData list cut into rows of `columns` entries. When both public lists are
 * set, items wins in every lookup. Each image is decoded from a copy in the external-storage
 * assets folder if that file exists; otherwise ImageLoadTask fetches it and is given that file.
 * Cell clicks go to the listener supplied by the caller, with the image URL stored as the cell
 * view's tag.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.model.CategoryItem;
import jaltetix.phone.task.ImageLoadTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.ListItemData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ImageGridAdapter extends ActionAdapter {
    private LayoutInflater inflater;
    public Context context;
    public List<CategoryItem> items;
    public List<ListItemData> entries;
    /**
     * Overwritten by the constructor argument; it sets the cell count per row and the entry chunk
     * size.
     */
    private int columns = 3;
    public int padding;
    public int itemWidth;
    public int itemHeight;
    private View.OnClickListener clickListener;

    public ImageGridAdapter(Context context, int cols, View.OnClickListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        columns = cols;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // padding is 6% of the screen width, itemWidth a third of the width minus padding, and
        // itemHeight four thirds of itemWidth. At a width of 1080 this gives padding 64, itemWidth
        // 296 and itemHeight 394.
        padding = (int) (width * 1.0 / 100 * 6);
        itemWidth = (int) (width * 1.0 / 3) - padding;
        itemHeight = (int) (itemWidth * 1.0 / 3 * 4);
        clickListener = listener;
    }

    @Override
    public int getCount() {
        // Gives the number of rows, zero when neither list is set. With entries the count rounds
        // up, so 7 entries in 3 columns make 3 rows and the last row holds one entry.
        int count = 0;
        if (items != null) {
            count = items.size();
        } else if (entries != null) {
            count = (int) Math.ceil(entries.size() * 1.0 / columns);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // With entries, position indexes the flat entry list, not a row. getImagePaths relies on
        // this to read individual entries. Returns null when neither list is set.
        Object item = null;
        if (items != null) {
            item = items.get(position);
        } else if (entries != null) {
            item = entries.get(position);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GridHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lp_template_book_reader, null);
            holder = new GridHolder((LinearLayout) convertView.findViewById(R.id.imageLayout), (TextView) convertView.findViewById(R.id.title), (ImageView) convertView
                    .findViewById(R.id.more_icon));
            convertView.setTag(holder);
        } else {
            holder = (GridHolder) convertView.getTag();
        }
        // getTitle returns "" for every entry-based row, so those rows never show the title or the
        // arrow.
        if (getTitle(position).isEmpty()) {
            holder.titleView.setVisibility(View.GONE);
            holder.moreIcon.setVisibility(View.GONE);
        } else {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.moreIcon.setVisibility(View.VISIBLE);
        }
        holder.titleView.setText(getTitle(position));
        // The row is rebuilt from scratch on each call, because a recycled view still holds the
        // previous row's cells.
        holder.imageLayout.removeAllViews();
        int pathCount = getImagePaths(position).size();
        // Always adds `columns` cells. Cells past the available paths get an empty URL and stay
        // blank, which keeps the row width even.
        for (int i = 0; i < columns; i++) {
            final ImageView img = new ImageView(context);
            img.setPadding(padding / 2, 0, padding / 2, 0);
            android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(itemWidth, itemHeight);
            img.setLayoutParams(lp);
            String imageURL = "";
            if (i < pathCount) {
                imageURL = getImagePaths(position).get(i);
            }
            // Only URLs containing "/" are loaded. The cache file is named by the part from the
            // last "/" on, under the external-storage assets folder; for ".../covers/a.jpg" that
            // is the folder plus "/a.jpg".
            if (imageURL.length() > 0 && imageURL.indexOf("/") >= 0) {
                final String localPath = Environment.getExternalStorageDirectory() + "/" + AppConfig.assetsFolder + imageURL.substring(imageURL.lastIndexOf("/"));
                final File file = new File(localPath);
                if (file.exists()) {
                    // Decoding runs on a new thread to keep it off the main thread. The bitmap is
                    // posted back through a Handler on the main looper, because views may only be
                    // touched there.
                    new Thread() {
                        @Override
                        public void run() {
                            // stagger decoding by row position
                            long sleepTime = position % 10 * 50;
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The file is checked again because it may have gone during the sleep.
                            if (file.exists()) {
                                final Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                                if (bitmap != null) {
                                    new Handler(context.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            img.setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            }
                        }
                    }.start();

                } else {
                    // When there is no cached copy, the task is given the target file. On
                    // completion the listener sets task.bitmap if it is non-null.
                    ImageLoadTask task = new ImageLoadTask(context, imageURL);
                    task.file = file;
                    TaskListener listener = new TaskListener() {
                        @Override
                        public void onComplete() {
                            Bitmap bmp = task.bitmap;
                            if (bmp != null) {
                                img.setImageBitmap(bmp);
                            }
                        }
                    };
                    task.listeners.add(listener);
                    // Before API 11, execute() is used. Later levels use the thread pool executor
                    // so that several cell downloads run in parallel.
                    if (Build.VERSION.SDK_INT < 11) {
                        task.execute();
                    } else {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
            TextView tv = new TextView(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(layoutParams);
            // findTitle returns null for category rows or unmatched URLs, so the caption is then
            // empty.
            tv.setText(findTitle(imageURL));
            LinearLayout group = new LinearLayout(context);
            group.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            group.setOrientation(LinearLayout.VERTICAL);
            group.addView(img, 0);
            group.addView(tv, 1);
            // The URL tag is set only together with the listener, so the click handler can read
            // which image was tapped. Blank cells carry "".
            if (clickListener != null) {
                group.setOnClickListener(clickListener);
                group.setTag(imageURL);
            }
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each cell has weight 1, so cells share the row width equally.
            param.weight = 1;
            param.gravity = Gravity.TOP;
            holder.imageLayout.addView(group, i, param);
        }

        return convertView;
    }

    /**
     * Linear scan over entries. If several entries have the same image, the first one's title is
     * used.
     */
    private String findTitle(String imageUrl) {
        if (entries != null) {
            for (ListItemData data : entries) {
                if (data.image != null && data.image.equals(imageUrl)) {
                    return data.title;
                }
            }
        }
        return null;
    }

    /**
     * For a category, returns that category's own list. For entries, collects the images of
     * entries columns*position through (position+1)*columns-1, skipping indexes past the end and
     * null or empty images. With 3 columns and position 2 that is entries 6 to 8. A skipped entry
     * moves later images one cell left.
     */
    private List<String> getImagePaths(int position) {
        List<String> paths = new ArrayList<String>();
        Object item = getItem(position);
        if (item instanceof CategoryItem) {
            paths = ((CategoryItem) item).imagePaths;
        } else if (item instanceof ListItemData) {
            for (int i = columns * position; i < (position + 1) * columns; i++) {
                if (i < entries.size()) {
                    item = getItem(i);
                    if (((ListItemData) item).image != null && ((ListItemData) item).image.isEmpty() == false) {
                        paths.add(((ListItemData) item).image);
                    }
                }
            }
        }
        return paths;
    }

    /**
     * Only category rows have a title. Entry-based rows and unset lists give "".
     */
    private String getTitle(int position) {
        String title = "";
        Object item = getItem(position);
        if (item instanceof CategoryItem) {
            title = ((CategoryItem) item).name;
        }
        return title;
    }

    /**
     * Caches the row's container, title and arrow views in the row's tag.
     */
    public final class GridHolder {
        LinearLayout imageLayout;
        TextView titleView;
        ImageView moreIcon;

        public GridHolder(LinearLayout imageLayout, TextView titleView, ImageView moreIcon) {
            this.imageLayout = imageLayout;
            this.titleView = titleView;
            this.moreIcon = moreIcon;
        }
    }
}
