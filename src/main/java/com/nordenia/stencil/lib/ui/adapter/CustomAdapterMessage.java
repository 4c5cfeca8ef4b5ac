/*
 * Binds Messages to list rows: title, author with relative date, HTML body, an optional image and
 * an avatar. getView reuses rows through a ViewHolder tag and starts a BitmapOperation for the
 * image. It decodes the avatar at once after resolving its asset id through the content provider,
 * and installs a touch listener that highlights the row and reports ACTION_UP to the
 * OnMessageClickListener. Each message's reading and read flags drive colours, the border and how
 * many body lines show. setClick keeps reading on one message at a time, and swap replaces the
 * list without notifying observers.
 */
package com.nordenia.stencil.lib.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.gallery3d.SingleImageActivity;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * CustomAdapterMessage
 *
 * Description: Adapter class responsible to create the layout of the list's row item,
 * formatting and filling the fields of the view based on the item object data.
 * 
 */
public class CustomAdapterMessage extends BaseAdapter {
	/**
	 * Index of the message last passed to setClick, starting at 0; setClick uses it to switch off
	 * reading on the previous message.
	 */
	private int currentItemExpandable=0;
	private List<Messages> messages = new ArrayList<Messages>();

	private Context ctx;
	private final LayoutInflater inflater;
	private OnMessageClickListener onMessageClickListener;
    /**
     * Receives an insight log each time an image is opened from a row.
     */
    private TTAHelper ttaService;

	/**
	 * Decodes a message's image on a background thread at a reduced size and shows it only if the
	 * ImageView still belongs to the same message.
	 */
	private class BitmapOperation extends AsyncTask<Boolean, Void, Bitmap> {
		ImageView image;
		Messages item;

		public BitmapOperation(ImageView image, Messages item) {
			this.image = image;
			this.item = item;
		}

            @Override
            protected Bitmap doInBackground(Boolean... param) {

				// param[0] is the tablet flag passed by getView: tablets target 512x512, other
				// devices 256x256.
				int width=256,height=256;
				String filePath = item.getImagePath();

				if(param[0]) {
					width=512;
					height=512;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the image size, without allocating pixels, so
				// calculateInSampleSize can pick a factor before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);

				// Calculate inSampleSize
				options.inSampleSize = calculateInSampleSize(options, width,height);

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				return BitmapFactory.decodeFile(filePath, options);

            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // Rows are recycled, so by now the ImageView may show another message; getView
                // tags it with its current item, and a result for a different item is dropped.
                if (image.getTag() != item) {
                    return;
                }
                if (result != null) {
						image.setImageBitmap(result);
						image.setVisibility(View.VISIBLE);
						// Opening the image logs the use and starts SingleImageActivity with the
						// file path as "image_path".
						image.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
                                //insight logs
                                ttaService.sendLog("UseFeature", "Messaging", item.getTitle(), "action=viewImage;"
                                        , "", "");
                                Intent imageIntent =new Intent(ctx, SingleImageActivity.class);
                                imageIntent.putExtra("image_path", item.getImagePath());
                                ctx.startActivity(imageIntent);
							}
						});

                } else {
					// When decoding fails, the view is still made visible, without a new bitmap.
					image.setVisibility(View.VISIBLE);
                }
            }
        }

	/**
	 * Returns the downscale factor for a decode: 1 when the image fits the request on both sides,
	 * otherwise the smaller of the rounded height and width ratios. A 2048x1536 image against
	 * 512x512 gives a width ratio of 4 and a height ratio of 3, so 3. A 200x100 image against
	 * 256x256 gives 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
											 int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Same two-pass decode as BitmapOperation but synchronous on the caller's thread. getView uses
	 * it for avatars at 100x100, and it yields null when the file cannot be decoded.
	 */
	public static Bitmap decodeBitmapFromResource(String filePath,
												  int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Creates the adapter for the given messages.
	 * 
	 * @param context
	 * @param upcoming
	 * @param ttaService
	 */
	public CustomAdapterMessage(Context context, List<Messages> upcoming, TTAHelper ttaService) {
		ctx = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.ttaService = ttaService;

		messages.addAll(upcoming);

	}

	/**
	 * Method to add a message click listener.
	 * 
	 * @param onMessageClickListener
	 */
	public void setOnMessageClickListener(OnMessageClickListener onMessageClickListener) {
		this.onMessageClickListener = onMessageClickListener;
	}

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		ViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(R.layout.stencil__item_message, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) view.findViewById(R.id.stencil__message_item_title);
			viewHolder.content = (TextView) view.findViewById(R.id.stencil__message_item_text);
			viewHolder.avatar = (ImageView) view.findViewById(R.id.stencil__message_avatar);
			viewHolder.image = (ImageView) view.findViewById(R.id.stencil__message_item_image);
			viewHolder.date = (TextView) view.findViewById(R.id.stencil__message_item_date);
			viewHolder.author = (TextView) view.findViewById(R.id.stencil__message_item_author);
			viewHolder.layoutParent=(LinearLayout) view.findViewById(R.id.stencil__layout_parent);
			viewHolder.border=(ImageView) view.findViewById(R.id.stencil__message_border);
			// Set once per inflated row so links in the HTML body respond to taps.
			viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
			view.setTag(viewHolder);
		}
		else viewHolder = (ViewHolder) view.getTag();

		final Messages item = (Messages) getItem(position);
		viewHolder.title.setText(item.getTitle());
		// Only layouts that contain an author view also get the date, shown relative to now
		// through NumberUtils.timeAgo.
		if (viewHolder.author != null ) {
			viewHolder.author.setText(ctx.getString(R.string.stencil__message_author, item.getAuthor()));
			Date dateMsg=item.getCreationDate();
			String dateSet= NumberUtils.timeAgo(ctx.getResources(),dateMsg.getTime(), (new Date()).getTime());
			viewHolder.date.setText(dateSet);
		}
		// Body text is grey once read and white while unread.
		if (item.isReaded()) {
			viewHolder.content.setTextColor(ctx.getResources().getColor(R.color.stencil__greytitle));
		}else{
			viewHolder.content.setTextColor(ctx.getResources().getColor(R.color.stencil__white));
		}

		// An open message has a blue title and a visible border; a closed one has a grey title if
		// read, a blue one if unread, and no border.
		if (item.isReading()) {
			viewHolder.title.setTextColor(ctx.getResources().getColor(R.color.stencil__blue));
			viewHolder.border.setVisibility(View.VISIBLE);
		}else {
			if (item.isReaded()) {
				viewHolder.title.setTextColor(ctx.getResources().getColor(R.color.stencil__greytitle));
			}else{
				viewHolder.title.setTextColor(ctx.getResources().getColor(R.color.stencil__blue));
			}
			viewHolder.border.setVisibility(View.INVISIBLE);
		}
	    viewHolder.content.setText(Html.fromHtml(item.getBody()));

		// The tag ties the ImageView to this message so BitmapOperation can tell whether the row
		// was reused before it finished.
		viewHolder.image.setTag(item);
		if (item.isHiddenImage()) {
			viewHolder.image.setVisibility(View.GONE);
		}else{
			BitmapOperation imageOperation = new BitmapOperation(viewHolder.image, item);
			// A new task starts on every bind, including rebinds of the same row.
			imageOperation.execute(ctx.getResources().getBoolean(R.bool.isTablet));
		}

		// getAvatarPath holds an asset id, resolved to a file path by getAvatarImagePath. An empty
		// id, an unknown asset or an undecodable file all fall back to ic_messages.
		if (item.getAvatarPath().length()>0) {
			Bitmap bitmapAvatar=  decodeBitmapFromResource(getAvatarImagePath(item.getAvatarPath()),100,100);
					if (bitmapAvatar!=null) {
						viewHolder.avatar.setImageBitmap(bitmapAvatar);
					}else {
						viewHolder.avatar.setImageResource( R.drawable.ic_messages);
					}
		}else {
			viewHolder.avatar.setImageResource( R.drawable.ic_messages);
		}

		// Closed messages show 7 body lines on tablets and 2 elsewhere, ellipsized at the end when
		// the text spans more than one line; an open message shows every line.
		if (!item.isReading())
		{
			if (ctx.getResources().getBoolean(R.bool.isTablet))
			{
				viewHolder.content.setMaxLines(7);
			} else {
				viewHolder.content.setMaxLines(2);
			}
			
			if (viewHolder.content.getLineCount() > 1) {
				viewHolder.content.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				viewHolder.content.setEllipsize(null);
			}
		} else {
			viewHolder.content.setMaxLines(Integer.MAX_VALUE);
			viewHolder.content.setEllipsize(null);
		}

        final ViewHolder finalHolder = viewHolder;
        // The listener is replaced on each bind, so it always refers to this row's current
        // position and item.
        viewHolder.layoutParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

            	// Down highlights the row, and up clears the highlight and reports the tap. Cancel
            	// and other actions restore the colours given by the read flag, unless the message
            	// is open.
            	switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					finalHolder.title.setTextColor(ctx.getResources().getColor(R.color.stencil__blue));
                    finalHolder.border.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:

					finalHolder.title.setTextColor(ctx.getResources().getColor(R.color.stencil__greytitle));
                    finalHolder.border.setVisibility(View.INVISIBLE);

					if(onMessageClickListener != null) {
						onMessageClickListener.OnMessageClick(position, item);
					}

					break;
				case MotionEvent.ACTION_CANCEL:
					 if (!item.isReading())
					 {
						 if (item.isReaded()) {
							 finalHolder.title.setTextColor(ctx.getResources().getColor(R.color.stencil__greytitle));
						 }else{
							 finalHolder.title.setTextColor(ctx.getResources().getColor(R.color.stencil__blue));
						 }
						 finalHolder.border.setVisibility(View.INVISIBLE);

					 }
					break;

				default:
					if (!item.isReading())  {
						if (item.isReaded()) {
							finalHolder.title.setTextColor(ctx.getResources().getColor(R.color.stencil__greytitle));
						}else{
							finalHolder.title.setTextColor(ctx.getResources().getColor(R.color.stencil__blue));
						}
						finalHolder.border.setVisibility(View.INVISIBLE);
					}
					break;
				}
                	// Returning true, including for ACTION_DOWN, keeps the following MOVE, UP and
                	// CANCEL events coming to this listener.
                	return true;

            }
        });

		return view;
	}
	
	/**
	 * set the current item click on tags
	 * @param position
	 */
	public void setClick(int position){
		// When another message is chosen, the previous one is closed first; the size check skips
		// that when the list has shrunk, e.g. after swap. With message 0 open, setClick(3) closes
		// 0, records 3 and opens 3; calling setClick(3) again closes it.
		if (currentItemExpandable!=position) {
			if (currentItemExpandable < messages.size()) {
				Messages item=(Messages)getItem(currentItemExpandable);
				item.setReading(false);
			}
			currentItemExpandable=position;
		} 
		
		Messages item = (Messages) getItem(position);
		// Marks the message read on every click, even when the click closes it.
		item.setWasRead(true);
		if (item.isReading()) {
			item.setReading(false);
		} else {
			item.setReading(true);
		}
    }

    /**
	 * Method interface to be be override when the developer need to get a
	 * feedback from click on the message row on the list.
	 * 
	 * 
	 */
	public interface OnMessageClickListener {
		/**
		 * Receives the row position and its message when a touch on the row ends with ACTION_UP.
		 */
		void OnMessageClick(int index, Messages messages);
	}

	/**
	 * Method to change the messages on the adapter.
	 * 
	 * @param newList
	 *            : List of messages to refresh the adapter
	 */
	public void swap(List<Messages> newList) {
		// A null list leaves the adapter empty; observers are not notified here.
		messages.clear();
		if (newList != null) {
			messages.addAll(newList);
		}
	}

	/**
	 * ViewHolder used in the adapter, created to show the information on the
	 * adapter
	 */
	static class ViewHolder {
		TextView title;
		TextView author;
		TextView content;
		ImageView avatar;
        ImageView border;
		ImageView image;
		TextView date;
		LinearLayout layoutParent;
        
	}

    /**
     * Looks up the asset rows whose assetid equals the given id and returns column 1 of the last
     * match. No match, a null cursor or any exception gives "", and the cursor is closed whenever
     * one was returned.
     */
    private String getAvatarImagePath(String assetId) {
        Cursor cursor = null;
        String avatarImagePath = "";
		StencilContentUri stencilContentUri = new StencilContentUri(ctx);
        String selection = "assetid=?";
	    
	    try {
            cursor = ctx.getContentResolver().query(
                    stencilContentUri.getAssetUri(), AssetQuery.PROJECTION, selection, new String[] {assetId}, null);
            
            if (cursor != null) {
                while (cursor.moveToNext()) {
                	// Don't change column index
                    avatarImagePath = cursor.getString(1);
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor!=null)
				cursor.close();
		}
		return avatarImagePath;
	}
}
