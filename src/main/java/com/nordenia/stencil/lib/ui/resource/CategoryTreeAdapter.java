package com.nordenia.stencil.lib.ui.resource;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.Future;
import com.nordenia.stencil.lib.ui.gallery3d.utils.FutureListener;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ImageResourceCacheRequest;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoryTreeAdapter extends BaseAdapter {

	private static class ViewHolder {
		ImageView image;
		TextView text;
		ImageView imgUnread;
	}

	private final LayoutInflater inflater;
	private final Context ctx;

	private final List<ResourceTreeItem> items = new ArrayList<ResourceTreeItem>();
	private static final Object syncObj = new Object();
	private final ThreadPool mThreadPool;
	private final ImageCacheService cacheService;

	public CategoryTreeAdapter(final Context context, ResourceType resourceType) {
		this.mThreadPool = new ThreadPool();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.ctx = context;
		this.cacheService = new ImageCacheService(context, resourceType.rDrawableDefaultThumbnailOne);

	}

	public void swap(List<ResourceTreeItem> newData) {
		synchronized (syncObj) {
			items.clear();
			if (newData != null) {
				items.addAll(newData);
			}
		}

		notifyDataSetChanged();
	}

	public int getCount() {
		synchronized (syncObj) {
			return items.size();
		}
	}

	public Object getItem(int position) {
		synchronized (syncObj) {
			return new ResourceTreeItem(items.get(position));
		}
	}

	public Object getItem(String id) {
		synchronized (syncObj) {
			ResourceTreeItem itemGot;
			for (Iterator<ResourceTreeItem> iterator = items.iterator(); iterator.hasNext();) {
				itemGot = iterator.next();

				if (itemGot.category != null && id.equals(itemGot.category.getHierarchy()))
					return itemGot;

			}

			return null;

		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ResourceTreeItem item = (ResourceTreeItem) getItem(position);

		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.stencil__item_resource, parent, false);

			holder = new ViewHolder();
			holder.image = (ImageView) vi.findViewById(R.id.stencil__resource_item_image);
			holder.text = (TextView) vi.findViewById(R.id.stencil__resource_item_text);
			holder.imgUnread = (ImageView) vi.findViewById(R.id.img_resource_unread);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		holder.image.setTag(item);

		if (item.type == ItemType.ITEM_CATEGORY) {

			if (item.category.isReaded()) {
				holder.imgUnread.setVisibility(View.INVISIBLE);
			} else {
				holder.imgUnread.setVisibility(View.VISIBLE);
			}

			holder.text.setText(item.category.getName());

			ImageResourceCacheRequest imageJobCategory = new ImageResourceCacheRequest(ctx, cacheService, item);
			Bitmap bmp = imageJobCategory.getCache();
			if (bmp == null) {
				holder.image.setImageBitmap(cacheService.getDefaultImage());
				mThreadPool.submit(imageJobCategory, new ImageCacheListener(holder.image));
			} else {
				holder.image.setImageBitmap(bmp);
			}
		} else if (item.type == ItemType.ITEM_RESOURCE) {

			if (item.resource.isReaded()) {
				holder.imgUnread.setVisibility(View.INVISIBLE);
			} else {
				holder.imgUnread.setVisibility(View.VISIBLE);
			}

			String name = item.resource.getContent().custom1;
			name = name.replaceFirst("Name:", "");
			holder.text.setText(name);

			ImageResourceCacheRequest imageJobCategory = new ImageResourceCacheRequest(ctx, cacheService, item);
			Bitmap bmp = imageJobCategory.getCache();
			if (bmp == null) {
				holder.image.setImageBitmap(cacheService.getDefaultImage());
				mThreadPool.submit(imageJobCategory, new ImageCacheListener(holder.image));
			} else {
				holder.image.setImageBitmap(bmp);
			}
		}

		return vi;
	}

	class ImageCacheListener implements Runnable, FutureListener<Bitmap> {

		final ImageView image;
		private Future<Bitmap> mFuture;
		final Object key;

		ImageCacheListener(ImageView image) {
			this.image = image;
			this.key = image.getTag();
		}

		public void onFutureDone(Future<Bitmap> future) {
			mFuture = future;

			try {
				((Activity) ctx).runOnUiThread(this);
			} catch (Exception e) {
			}

		}

		public void run() {
			if (image.getTag() == key)
				image.setImageBitmap(mFuture.get());
		}

	}

}
