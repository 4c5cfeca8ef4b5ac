/*
 * Feeds a list of category and resource rows to an Android list view, taking its contents from
 * swap and building each row in getView through a recycled ViewHolder. Each row shows an unread
 * marker, a name and a type icon, and a thumbnail that is read from a cache or else loaded on a
 * thread pool. Resource rows also get a share button. It sends a share-asset-link request through
 * the messaging service in the background, then opens a chooser with the returned file links and,
 * when possible, the thumbnail.
 */
package com.nordenia.stencil.lib.ui.videos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.core.sendresource.entity.Resource;
import com.nordenia.networkbuilder.core.sendresource.entity.ShareAssetLinkRequest;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.Future;
import com.nordenia.stencil.lib.ui.gallery3d.utils.FutureListener;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ImageResourceCacheRequest;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosAdapter extends BaseAdapter{

	/**
	 * Replaced as a whole by swap; positions from getView, getItem and getItemId all index into
	 * this list.
	 */
	private final List<ResourceTreeItem> resources = new ArrayList<ResourceTreeItem>();
	private final LayoutInflater inflater;
	private final Context mContext;

	/**
	 * Static, so one lock is shared by every adapter instance; it is held only while
	 * getItem(String) searches.
	 */
	private static final Object syncObj = new Object();
	private final ImageCacheService cacheService;
	private final String mEmailUser;
	private final ThreadPool mThreadPool = new ThreadPool();
	private final MessagingModuleManager messagingModuleManager;
	protected final Gson gson = new Gson();

	public VideosAdapter(Context context, ResourceType resourceType,
						 String emailUser, MessagingModuleManager messagingModuleManager){
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		// The default thumbnail id from the resource type becomes the placeholder returned by
		// getDefaultImage while a row's real thumbnail loads.
		this.cacheService =  new ImageCacheService(context,resourceType.rDrawableDefaultThumbnailOne);
		this.mEmailUser = emailUser;
		this.messagingModuleManager = messagingModuleManager;
	}
	/**
	 * Clears and then copies, so the list keeps no reference to the caller's list; a null argument
	 * leaves the adapter empty, and notifyDataSetChanged asks the view to redraw.
	 */
	public void swap(List<ResourceTreeItem> objects) {
		resources.clear();
		if (objects != null) {
			resources.addAll(objects);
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
		// The id is only the position, so ids are not stable across a swap.
		return position;
	}

	/**
	 * A linear scan that returns the first item whose category hierarchy equals id, or null;
	 * resource items with no category are skipped. A null id throws as soon as an item with a
	 * category is reached.
	 */
	public Object getItem(String id) {
		synchronized (syncObj) {
			for (ResourceTreeItem obj: resources) {
				if(obj.category != null){
					if (id.equals(obj.category.getHierarchy())) {    		              
						return obj;    		            
					} 
				}
			}    		
			return null;
		}	
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflates and looks up child views only for a new row; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stencil__layout_item_video, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.imgThumbnail = (ImageView)convertView.findViewById(R.id.img_resource_thumbnail);
			viewHolder.imgUnread = (ImageView)convertView.findViewById(R.id.img_resource_unread);
			viewHolder.imgType = (ImageView)convertView.findViewById(R.id.img_resource_type);
			viewHolder.name = (TextView)convertView.findViewById(R.id.lab_resource_name);
			viewHolder.share = (ImageView)convertView.findViewById(R.id.img_resource_share);
			viewHolder.imgSend = (ImageView)convertView.findViewById(R.id.img_resource_send);
			viewHolder.linearModules = (LinearLayout)convertView.findViewById(R.id.linear_modules);
			viewHolder.progressBarSend = (ProgressBar)convertView.findViewById(R.id.progressBar_send);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		final ResourceTreeItem item = (ResourceTreeItem) getItem(position);
		
		// getCache is read synchronously here; a null result means the thumbnail is not cached yet
		// and is loaded further down.
		final ImageResourceCacheRequest imageRequest = new ImageResourceCacheRequest(mContext, cacheService,item, false);
		final Bitmap bmp = imageRequest.getCache();

		// Category rows show a folder icon and hide the share/send module row.
		if(item.type == ItemType.ITEM_CATEGORY){
			if(item.category.isReaded()){
				viewHolder.imgUnread.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.imgUnread.setVisibility(View.VISIBLE);
			}
			
			String categoryName = item.category.getName();
			viewHolder.name.setText(categoryName);

			Drawable imgTypePdf = mContext.getResources().getDrawable(R.drawable.ic_folder);
			viewHolder.imgType.setImageDrawable(imgTypePdf);
			
			viewHolder.linearModules.setVisibility(View.GONE);
		}
		else if(item.type == ItemType.ITEM_RESOURCE){
			if(item.resource.isReaded()){
				viewHolder.imgUnread.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.imgUnread.setVisibility(View.VISIBLE);
			}
			

			// Strips the first "Name:" prefix from custom1, e.g. "Name:Intro.mp4" becomes
			// "Intro.mp4".
			String fileName = item.resource.getContent().custom1.replaceFirst("Name:", "");
			viewHolder.name.setText(fileName);

			Drawable imgTypePdf = mContext.getResources().getDrawable(R.drawable.ic_video);
			viewHolder.imgType.setImageDrawable(imgTypePdf);

			// The share listener is set again on every bind, so a recycled row always shares its
			// current item.
			viewHolder.linearModules.setVisibility(View.VISIBLE);

			// The anonymous task needs a final reference to the holder for the progress bar.
			final ViewHolder capturedHolder = viewHolder;
			viewHolder.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new AsyncTask<Void, Void, String>() {

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							// Runs on the UI thread before the background work starts.
							capturedHolder.progressBarSend.setVisibility(View.VISIBLE);
						}

						@Override
						protected String doInBackground(Void... params) {

							// keep the message id seed within 32 bits
							long id = System.currentTimeMillis() % 4294967296L;
							// The millisecond count reduced to 32 bits seeds the GUID, and its
							// string form becomes the message id.
							GUID guid = new GUID(id);
							String messageId = guid.toString();

							// This local list shadows the adapter's field and holds a single
							// Resource built from the row's item.
							List<Resource> resources = new ArrayList<Resource>();
							final Resource shareRes = new Resource(item);
							resources.add(shareRes);

							ShareAssetLinkRequest shareAssetLinkRequest = new ShareAssetLinkRequest();
							shareAssetLinkRequest.setFrom(mEmailUser);
							shareAssetLinkRequest.setFiles(resources);
							shareAssetLinkRequest.setSendPushNotification(false);
							shareAssetLinkRequest.setToMail("");

							// Serialized with Gson and re-parsed as a JSONObject; if parsing
							// fails, no message is sent and the response stays null.
							final String jsonRequest = gson.toJson(shareAssetLinkRequest);

							JSONObject jsonObjectRequest = null;
							try {
								jsonObjectRequest = new JSONObject(jsonRequest);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							String response = null;
							if (jsonObjectRequest != null) {
								// The message carries the id, a fixed message type, a ttl of 0,
								// json encoding, the request as content and the current time.
								SubscriberMessageVO messageVO = new SubscriberMessageVO();
								messageVO.setId(messageId);
								messageVO.setMessageType("JANGILMOREShareAssetLinkRequest");
								messageVO.setTtl(0);
								messageVO.setMessageEncoding("json");

								Log.i("ResourceResponse", "Content: " + jsonObjectRequest.toString());

								messageVO.setContent(jsonObjectRequest.toString());
								messageVO.setPostedAt(new Date());

								StagedMessageVO stagedMessageVO;
								try {
									// The staged message's text becomes the response; a
									// LeapException is printed and leaves the response null.
									MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
									stagedMessageVO = messagingService.sendMessage(messageVO);
									response = stagedMessageVO.getMessage();
									Log.i("ResourceResponse", response + " User: " + mEmailUser);
								} catch (LeapException ex) {
									ex.printStackTrace();
								}
							}

							return response;
						}

						@Override
						protected void onPostExecute(String response) {
							super.onPostExecute(response);

							// bmp is the cache hit read when the row was bound, so a thumbnail
							// loaded afterwards is not shared until the row is bound again.
							Uri bmpUri = null;
							if(bmp != null) {
								// Inserting the bitmap into the MediaStore images yields a content
								// URI to attach; a null return means nothing is attached.
								String pathofBmp = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bmp, "title", null);
								if (pathofBmp != null) {
									bmpUri = Uri.parse(pathofBmp);
								}
							}

							// With no response, no chooser opens and only the progress bar is
							// hidden.
							if(response != null){
								String filesName = "";
								try {
									// Each object in the response array becomes one line, e.g.
									// [{"filename":"a.mp4","url":"u"}] gives "a.mp4 - u" plus the
									// line separator. A parse error keeps the lines built so far.
									JSONArray respArray = new JSONArray(response);
									for(int i = 0; i < respArray.length(); i++) {
										JSONObject Jasonobj = (JSONObject) respArray.get(i);
										String filename = Jasonobj.getString("filename");
										String link = Jasonobj.getString("url");
										filesName = filesName + filename + " - " + link + System.getProperty("line.separator");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								Intent shareIntent = new Intent();
								shareIntent.setAction(Intent.ACTION_SEND);
								shareIntent.putExtra(Intent.EXTRA_TEXT,filesName);
								if(bmpUri != null){
									shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
									shareIntent.setType("*/*");
									shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}
								else{
									shareIntent.setType("text/plain");
								}
								mContext.startActivity(Intent.createChooser(shareIntent, "Share"));
							}
							// Hidden whether or not the share succeeded.
							capturedHolder.progressBarSend.setVisibility(View.GONE);
						}
					}.execute();
				}
			});
		}
		// Tagging the view with its item lets ImageCacheListener tell whether the view was rebound
		// before the load finished.
		viewHolder.imgThumbnail.setTag(item);
		// On a cache miss, shows the placeholder at once and loads the bitmap on the pool; the
		// listener swaps it in later.
		if (bmp == null) {
			viewHolder.imgThumbnail.setImageBitmap(cacheService.getDefaultImage());

			mThreadPool.submit(imageRequest, new ImageCacheListener(viewHolder.imgThumbnail));
		} else {
			viewHolder.imgThumbnail.setImageBitmap(bmp);
		}

		return convertView;
	}
	
	
	private static class ViewHolder {
		ImageView imgThumbnail;
		ImageView imgUnread;
		ImageView imgType;
		TextView name;
		ImageView imgSend;
		ProgressBar progressBarSend;
		ImageView share;
		LinearLayout linearModules;
	}
	/**
	 * Captures the image view's tag when created. When the future completes, it stores the future
	 * and posts itself to the UI thread. Posting requires mContext to be an Activity; any
	 * exception there is swallowed and the placeholder stays.
	 */
	class ImageCacheListener implements Runnable, FutureListener<Bitmap> {

        final ImageView image;

        private Future<Bitmap> mFuture;

        private final Object expectedTag;

        ImageCacheListener(ImageView image) {
            this.image = image;
            this.expectedTag = image.getTag();
        }

        @Override
        public void onFutureDone(Future<Bitmap> future) {
            mFuture = future;
            try {
                ((Activity) mContext).runOnUiThread(this);
            } catch (Exception ex) {
                //Do nothing
            }
        }

        @Override
        public void run() {
            // Compares by identity: if the recycled view now holds another item, the loaded bitmap
            // is dropped instead of showing on the wrong row.
            if (image.getTag() == expectedTag) {
                image.setImageBitmap(mFuture.get());
            }
        }
    }
}
