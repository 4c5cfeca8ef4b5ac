/*
 * Feeds a grid with one cell per resource, taken from a private list that swap replaces all at
 * once. getView inflates a new cell or reuses a recycled one and keeps its child views in a
 * holder. It then fills in the name, the play overlay, the unread badge and the text color.
 * Finally it passes a thumbnail descriptor built from the resource to the shared image fetcher,
 * which fills the image view. The list changes only through swap, which also tells the grid to
 * redraw.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class to map each Resource entity into the GridView.
 */
public class ResourceItemAdapter extends BaseAdapter {
    /**
     * The adapter's own copy of the displayed items. Callers' lists are copied in, so later
     * changes to them reach the grid only at the next swap.
     */
    private final List<Resource> resources = new ArrayList<>();
    private final LayoutInflater inflater;
    private final ImageFetcherUsingThumbnailGenerator imageFetcher;
    /**
     * When true, getView turns each cell's text black. When false, the text keeps whatever color
     * the cell already has.
     */
    public boolean isWhiteBG = false;

    public ResourceItemAdapter(Context context, ImageFetcherUsingThumbnailGenerator imageFetcher) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageFetcher = imageFetcher;
    }

    /**
     * Remove old data and start the data update
     *
     * @param resources
     */
    public void swap(List<Resource> resources) {
        // A null list just leaves the grid empty, which is how a loader reset clears it.
        this.resources.clear();
        if (resources != null) this.resources.addAll(resources);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.resources.size();
    }

    @Override
    public Object getItem(int position) {
        return this.resources.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay the same across swaps.
        return position;
    }

    /**
     * Create the view for this element.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.stencil__catalog_item_resource, parent, false);
            // Cache views for faster access
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.stencil__resource_item_image);
            holder.unreadIndicator = (ImageView) convertView.findViewById(R.id.stencil__item_new_icon);
            holder.imagePlay = (ImageView) convertView.findViewById(R.id.stencil__item_video_play);
            holder.text = (TextView) convertView.findViewById(R.id.stencil__resource_item_text);
            // And store the holder for later access
            convertView.setTag(holder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            holder = (ViewHolder) convertView.getTag();
        }

        Resource item = (Resource) getItem(position);
        // Only the first "Name:" in the custom field is removed, e.g. "Name:Intro" becomes
        // "Intro". Text without it is shown unchanged.
        String name = item.getContent().custom1.replaceFirst("Name:", "");
        holder.text.setText(name);
        // Show the play image
        if (item.getType() == Type.VIDEO) {
            // Both branches set the scale type and the overlay visibility, so a recycled cell
            // never keeps the settings of the resource it showed before.
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imagePlay.setVisibility(View.VISIBLE);
        } else {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.imagePlay.setVisibility(View.GONE);
        }

        // Manage the unread indicator
        if (item.isReaded()) {
            holder.unreadIndicator.setVisibility(View.GONE);
        } else {
            holder.unreadIndicator.setVisibility(View.VISIBLE);
        }

        // Check background
        if (isWhiteBG) holder.text.setTextColor(Color.BLACK);

        // A new descriptor is built on every bind from the resource's read flag, date, preview
        // path and type.
        imageFetcher.loadImage(new ThumbnailItem(item), holder.image);
        return convertView;
    }

    /**
     * ViewHolder pattern
     */
    private static class ViewHolder {
        ImageView image;
        ImageView unreadIndicator;
        ImageView imagePlay;
        TextView text;
    }
}
