/*
 * Fills list rows with video resources. Each row shows a name, a thumbnail and a share button. The
 * name is read from the content's custom1 field with a leading "Name:" removed, and the thumbnail
 * is loaded through the shared ImageResizer. The backing list belongs to the adapter and is
 * replaced as a whole through swap, which VideosFragment's loader callbacks call. getView reuses
 * rows through a ViewHolder kept as the view tag. Sharing sends the name and description, and
 * attaches the thumbnail as an image only when it is already in the cache.
 */
package com.nordenia.shopfactor.vvideos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageResizer;

import java.util.ArrayList;
import java.util.List;

public class VideosAdapter extends BaseAdapter {
    private final List<Resource> resources = new ArrayList<Resource>();
    private final LayoutInflater inflater;
    private final ImageResizer imageFetcher;
    private final Context mContext;

    public VideosAdapter(Context context, ImageResizer imageFetcher) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageFetcher = imageFetcher;
        mContext = context;
    }

    /**
     * Clears first and then copies, so later changes to the caller's list never show here. A null
     * list leaves the adapter empty, which is how onLoaderReset clears it. Every call notifies the
     * list.
     */
    public void swap(List<Resource> newResources) {
        resources.clear();
        if (newResources != null) {
            resources.addAll(newResources);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return resources.size();
    }

    @Override
    public Object getItem(int position) {
        return resources.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when swap replaces the data.
        return position;
    }

    /**
     * Caches the three child lookups so a recycled row needs no findViewById calls.
     */
    private static class ViewHolder {
        ImageView image;
        TextView text;
        ImageView share;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        View view = convertView;

        // A null convertView means a new row must be inflated. Otherwise the recycled row already
        // carries its holder in the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.limu__item_video, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.stencil__resource_item_image);
            holder.text = (TextView) view.findViewById(R.id.stencil__resource_item_text);
            holder.share = (ImageView) view.findViewById(R.id.stencil__resource_item_share);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Resource item = (Resource) getItem(position);

        // replaceFirst takes a regex, but "Name:" has no special characters, so only the first
        // literal match goes: "Name: Intro" becomes " Intro", keeping the space.
        final String name = item.getContent().custom1.replaceFirst("Name:", "");

        holder.text.setText(name);
        imageFetcher.loadImage(new ThumbnailItem(item), holder.image);

        // A new listener is set on every bind, so a recycled row's button shares the item now
        // shown, not the one shown before.
        holder.share.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String url = null;
                // The thumbnail is written to MediaStore only if it is already cached. insertImage
                // returns a content URI string, or null, and a null url makes the share plain
                // text.
                if (imageFetcher.getImageFromCache(new ThumbnailItem(item)) != null) {
                    Bitmap image = imageFetcher.getImageFromCache(new ThumbnailItem(item)).getBitmap();
                    url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), image, "title", null);
                }
                String name = item.getContent().custom1.replaceFirst("Name:", "");
                String description = item.getContent().custom4.replaceFirst("Field1:", "");

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // Example: with a cached thumbnail the type is image/jpg and EXTRA_STREAM is
                // added; without one it is text/plain.
                sharingIntent.setType(url == null ? "text/plain" : "image/jpg");
                sharingIntent.putExtra(Intent.EXTRA_TITLE, name);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, name + "\n" + description);
                if (url != null) {
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
                }
                mContext.startActivity(Intent.createChooser(sharingIntent, "Share"));
            }
        });


        return view;
    }
}
