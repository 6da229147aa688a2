/*
 * Turns a list of string-keyed maps into list rows built from one layout. Each row shows up to
 * five text fields, an optional leading or remote image, and a trailing arrow. The constructor
 * reads the row background settings from an optional Bundle. getView then reuses the CellHolder
 * cached in a recycled view's tag, rebuilds the background selector, and fills text through
 * bindField. It sets images from the "image" or "imageId" entries and shows or hides the arrow
 * from the target type. Callers may set the public textStyles map to give each key a text colour
 * and prefix, and bindField reads it again on every call.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

public final class CellListAdapter extends ActionAdapter {
    /**
     * Keys looked up in each item map. The same names index textStyles.
     */
    private final String itemIdKey = "itemId";
    private final String titleKey = "title";
    private final String subtitleKey = "subtitle";
    private final String rightFooterKey = "rightFooter";
    private final String leftFooterKey = "leftFooter";
    private LayoutInflater inflater;
    private Context context;
    private List<Map<String, Object>> items;
    /**
     * Per-field styles keyed like the item keys; each inner map is read for "textcolor" and
     * "prefix". Null means no styling.
     */
    public Map<String, Map<String, String>> textStyles;
    private String backgroundColor;
    private String backgroundImage;

    /**
     * bound may be null; both background values then stay null and are passed to
     * createSelectorFromPath as null. The items list is held by reference, so later changes to it
     * show up in getCount and getView.
     */
    public CellListAdapter(Context context, List<Map<String, Object>> items, Bundle bound) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        if (bound != null) {
            backgroundColor = bound.getString(AppConfig.cellColorTag);
            backgroundImage = bound.getString(AppConfig.backgroundCellImageTag);
            // Any non-null theme background replaces the cell colour with fully transparent ARGB
            // so the theme shows through. backgroundImage is left as read.
            if(bound.getString(AppConfig.themeBackgroundKey) != null){
                backgroundColor="#00000000";
            }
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
        // The row position doubles as its id, so ids are only stable while the list order is.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CellHolder holder;
        TextView title, subtitle;
        // Views are inflated and looked up only for a new row. A recycled row brings its holder in
        // the tag and may still show an earlier item, so every field below is reset on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lp_template8, null);
            holder = new CellHolder((RelativeLayout)convertView.findViewById(R.id.listItem),(TextView) convertView.findViewById(R.id.numberTextView), (ImageView) convertView.findViewById(R.id.frontTitleImg), (TextView) convertView.findViewById(R.id.title), (TextView) convertView.findViewById(R.id.subtitle), (TextView) convertView.findViewById(R.id.leftFooterTextView), (TextView) convertView.findViewById(R.id.rightFooterTextView), (ImageView) convertView.findViewById(R.id.more_icon));
            convertView.setTag(holder);
        } else {
            holder = (CellHolder) convertView.getTag();
        }
        /* 列表項目的底色 */
        StateListDrawable stateListDrawable = AppConfig.createSelectorFromPath(context, backgroundImage, backgroundColor);
        // A new selector is built for every row, from the same two strings each time.
        holder.listItem.setBackgroundDrawable(stateListDrawable);

        Map<String, Object> itemDataMap = items.get(position);
        // Each bindField call clears and hides its view before filling it. A NullPointerException
        // in any step is logged, and the remaining steps in this block are skipped.
        try {
            bindField(holder.numberText, itemIdKey, itemDataMap);
            bindField(holder.titleView, titleKey, itemDataMap);
            bindField(holder.subtitleView, subtitleKey, itemDataMap);
            bindField(holder.leftFooterView, leftFooterKey, itemDataMap);
            bindField(holder.rightFooterView, rightFooterKey, itemDataMap);
            // These colours and shadows are set after bindField, so they override any textcolor
            // style given for the title and subtitle keys. The number and footer views keep their
            // style colour. The shadow has radius 5 and offset 3,3.
            title = (TextView) convertView.findViewById(R.id.title);
            subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            title.setTextColor(context.getResources().getColor(R.color.lp_title_text_color));
            title.setShadowLayer(5, 3, 3, context.getResources().getColor(R.color.lp_text_shadow_color));
            subtitle.setTextColor(context.getResources().getColor(R.color.lp_subtitle_text_color));
            subtitle.setShadowLayer(5, 3, 3, context.getResources().getColor(R.color.lp_text_shadow_color));
        } catch (NullPointerException ex) {
            AppConfig.logDebug("listItems少了某些資訊");
        }

        try {
            // A null or empty "image" hides the front image. The imageId check below can still
            // show it again.
            if (itemDataMap.get("image") == null || (itemDataMap.get("image") != null && itemDataMap.get("image").toString().equals(""))) {
                holder.frontImage.setVisibility(View.GONE);
            } else {
                // Values starting with "http" load into the separate R.id.image view through
                // Glide. Any other value is passed to AppConfig.loadDrawable and shown in
                // frontImage.
                if (itemDataMap.get("image").toString().startsWith("http")) {
                    final String imageUrl = itemDataMap.get("image").toString();
                    if (convertView.findViewById(R.id.image) != null) {
                        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
                        if (!imageUrl.contains("http")) {
                            Drawable drawable = AppConfig.loadDrawable(context, imageUrl);
                            imageView.setImageDrawable(drawable);
                            imageView.setVisibility(View.VISIBLE);
                        } else {
                            int width = context.getResources().getInteger(R.integer.lib_list_image_width);
                            float scale = context.getResources().getDisplayMetrics().density;
                            int height = context.getResources().getInteger(R.integer.lib_list_image_height);
                            // The progress bar stays visible until either Glide callback hides it.
                            final ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                            bar.setVisibility(View.VISIBLE);

                            if (context != null) {
                                final ImageView img = imageView;

                                // Glide loads with a cross-fade and fit-center scaling. On success
                                // the network image is shown and the front image is hidden.
                                // Returning false lets Glide put the drawable into img itself.
                                com.bumptech.glide.Glide.with(context).load(imageUrl).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform())
                                        .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                            @Override
                                            public final boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                                bar.setVisibility(View.GONE);
                                                img.setVisibility(View.VISIBLE);
                                                holder.frontImage.setVisibility(View.GONE);
                                                return false;
                                            }

                                            @Override
                                            public final boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                                bar.setVisibility(View.GONE);
                                                new StringBuilder("Exception:").append(e.toString());
                                                return false;
                                                }
                                            }).into(img);
                            }
                        }
                    }
                } else {
                    try {
                        // If loading the local drawable throws a NullPointerException, the front
                        // image is hidden instead.
                        Drawable drawable = AppConfig.loadDrawable(context, itemDataMap.get("image").toString());
                        holder.frontImage.setImageDrawable(drawable);
                        holder.frontImage.setVisibility(View.VISIBLE);
                    } catch (NullPointerException ex) {
                        holder.frontImage.setVisibility(View.GONE);
                    }
                }
            }
            // This check runs after the "image" branch, so a non-null imageId replaces whatever
            // frontImage got above and makes it visible. The value has to be an Integer for the
            // cast.
            if (itemDataMap.get("imageId") != null) {
                try {
                    Drawable drawable = AppConfig.getDrawable(context, (Integer) itemDataMap.get("imageId"));
                    holder.frontImage.setImageDrawable(drawable);
                    holder.frontImage.setVisibility(View.VISIBLE);
                } catch (NullPointerException ex) {
                }
            }
        } catch (NullPointerException ex) {
            // A NullPointerException anywhere in the image handling leaves the front image hidden.
            holder.frontImage.setVisibility(View.GONE);

        }

        // A missing targetType makes toString() throw, and the outer catch hides the arrow. "" or
        // "none" also hide it; any other value shows it.
        try {
            String targetType = itemDataMap.get(AppConfig.targetTypeKey).toString();
            try {
                if (targetType.equals("") || targetType.equals("none")) {
                    holder.moreIcon.setVisibility(View.GONE);
                } else {
                    holder.moreIcon.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException ex) {
                AppConfig.logDebug("listItemsData無targetType資訊");
            }
        } catch (NullPointerException ex) {
            holder.moreIcon.setVisibility(View.GONE);
            AppConfig.logDebug("targettype is null");
        }

        return convertView;
    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById. The constructor takes
     * listItem first and the left footer before the right footer, which is not the field order.
     */
    public final class CellHolder {
        TextView numberText;
        ImageView frontImage;
        TextView titleView;
        TextView subtitleView;
        TextView rightFooterView;
        TextView leftFooterView;
        ImageView moreIcon;
        RelativeLayout listItem;

        public CellHolder(RelativeLayout listItem, TextView numberText, ImageView frontIcon, TextView titleView, TextView subtitleView, TextView leftFooterView,
                          TextView rightFooterView,
                          ImageView moreIcon) {
            this.listItem = listItem;
            this.numberText = numberText;
            this.frontImage = frontIcon;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.leftFooterView = leftFooterView;
            this.rightFooterView = rightFooterView;
            this.moreIcon = moreIcon;
        }
    }

    /**
     * Always resets tv to empty text and GONE. It shows tv again only for a non-null value whose
     * toString is not empty. A style prefix is written first and the value appended, so prefix
     * "No. " with value 12 gives "No. 12". textcolor goes through Color.parseColor, which throws
     * IllegalArgumentException on an unparsable string.
     */
    private void bindField(TextView tv, String key, Map<String, Object> listItem) {
        Object itemObj = listItem.get(key);
        tv.setText("");
        tv.setVisibility(View.GONE);
        if (itemObj != null) {
            String itemVal = itemObj.toString();
            if (itemVal.equals("") == false) {
                if (textStyles != null && textStyles.get(key) != null) {
                    Map<String, String> style = textStyles.get(key);
                    String textColor = style.get("textcolor");
                    String prefix = style.get("prefix");
                    if (textColor != null && textColor.length() > 0) {
                        tv.setTextColor(Color.parseColor(textColor));
                    }
                    if (prefix != null && prefix.length() > 0) {
                        tv.setText(prefix);
                    }
                }
                tv.setText(tv.getText() + itemVal);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }
}
