/*
 * Renders cart items as rows of an order list, showing buyer type, description, picture, SKU,
 * quantity and price, and forwards taps to a single listener. A row is inflated once, and its
 * child views are cached in a holder stored as the view tag, so recycled rows skip the lookups.
 * Each getView call rebinds the displayed fields and both click handlers, because a recycled row
 * still carries the previous item's values. Taps on the delete icon and on the row body reach the
 * same listener and are told apart by a boolean flag.
 */
package com.nordenia.stencil.lib.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.List;

/**
 * 
 *ArrayAdapter: To render CartItem object from the datasource List<CartItem> to Order Item List
 *
 */
public class OrderItemAdapter extends ArrayAdapter<CartItem> {

	private LayoutInflater mLayoutInflater;

	/**
	 * Holds the child views of one row so that findViewById runs only when the row is first
	 * inflated.
	 */
	private class ViewHolder{
		ImageView imgPicture;
		ImageView imgRemove;
		TextView labTitle;
		TextView labPriceTitle;
		TextView labPrice;
		TextView labCents;
		TextView labSku;
		TextView labQuantity;
		LinearLayout linearBuyerType;
		LinearLayout linearParentLayout;
		
		public ViewHolder(View v){
			imgPicture = (ImageView)v.findViewById(R.id.stencil__view_listorder_item_listitem_image);
			imgRemove = (ImageView)v.findViewById(R.id.stencil__view_listorder_item_listitem_delete);
			labTitle = (TextView)v.findViewById(R.id.stencil__view_listorder_item_listitem_title);
			labPriceTitle = (TextView)v.findViewById(R.id.stencil__view_listorder_item_listitem_price_title);
			labPrice = (TextView)v.findViewById(R.id.stencil__view_listorder_item_listitem_price);
			labCents = (TextView)v.findViewById(R.id.stencil__view_listorder_item_listitem_cents);
			labSku = (TextView)v.findViewById(R.id.stencil__view_listorder_item_listitem_sku);
			labQuantity = (TextView)v.findViewById(R.id.stencil__view_listorder_item_listitem_quantity) ;
			linearBuyerType =  (LinearLayout)v.findViewById(R.id.stencil__dynamic_catalog_buyer_type);
			linearParentLayout =  (LinearLayout)v.findViewById(R.id.stencil__layout_parent);
		}
	}

	// interface to notify remove event
	public interface OnItemRemovedListener{	
		/**
		 * hasAdded is false when the delete icon was tapped and true when the row body was tapped;
		 * position is the adapter position at the time the row was bound.
		 */
		public void OnItemRemoved(CartItem item, int position, boolean hasAdded);
	}
	private OnItemRemovedListener onItemRemovedListener;
	public OnItemRemovedListener getOnItemRemovedListener() {
		return onItemRemovedListener;
	}

	public void setOnItemRemovedListener(
			OnItemRemovedListener onItemRemovedListener) {
		this.onItemRemovedListener = onItemRemovedListener;
	}

	/** OrderItemAdapter Constructor 
	 * @param context  the current activity
	 * @param objects List of CartItem objects
	 */
	public OrderItemAdapter(Context context, List<CartItem> objects) {
		super(context, R.layout.stencil__view_listorder_itemlist_item, objects);
		mLayoutInflater = LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder viewHolder = null;

		if (convertView == null ) {
			// attachToRoot is false so that the list view, not the inflater, adds the row to the
			// parent.
			convertView = mLayoutInflater.inflate(R.layout.stencil__view_listorder_itemlist_item, parent, false);
			viewHolder = new ViewHolder(convertView);
			// Stored on the view so that the recycled branch below can recover the same holder.
			convertView.setTag(viewHolder);
		}
		else
			viewHolder=(ViewHolder)convertView.getTag();

		CartItem item = getItem(position);

		CustomerTypes.fillBuyerTypeLinearlayout(viewHolder.linearBuyerType, item.discriminator);

		viewHolder.labTitle.setText(item.description);
		if(item.drawablePath!=null && !item.drawablePath.isEmpty()){


			
			viewHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
		}else{
			// Clearing the image keeps a recycled row from showing the previous item's picture.
			viewHolder.imgPicture.setImageDrawable(null);
		}

		viewHolder.labSku.setText(item.sku);
		// Pads the quantity to at least two digits, so 5 becomes "05" and 123 stays "123".
		viewHolder.labQuantity.setText(String.format("%02d",item.quantity));

		// Price number split into integer part and cents
		String[] splits = NumberUtils.getDecimalNumberParts(item.basePrice); 
		// Index 0 fills the main price label and index 1 fills the cents label.
		String number = splits[0];
		String cents = splits[1]; 
		// Hides the three price views when the resource text reads "true", ignoring case; any
		// other value shows them and sets both parts.
		if(Boolean.valueOf(getContext().getString(R.bool.HIDE_PRICE))) {
			// INVISIBLE rather than GONE keeps the row's layout the same size when prices are
			// hidden.
			viewHolder.labPriceTitle.setVisibility(View.INVISIBLE);
			viewHolder.labPrice.setVisibility(View.INVISIBLE);
			viewHolder.labCents.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.labPriceTitle.setVisibility(View.VISIBLE);
			viewHolder.labPrice.setVisibility(View.VISIBLE);
			viewHolder.labCents.setVisibility(View.VISIBLE);
			viewHolder.labPrice.setText(number);
			viewHolder.labCents.setText(cents);
		}

		// New listeners are attached on every bind so that a recycled row reports the current item
		// and position, not the ones it was first built for.
		viewHolder.imgRemove.setOnClickListener(new OnItemClick(viewHolder,item,false,position));
		viewHolder.linearParentLayout.setOnClickListener(new OnItemClick(viewHolder,item,true,position));

		return convertView;
	}


	// OnClick of delete and select item of Order Item List
	public class OnItemClick implements View.OnClickListener{

		private ViewHolder holder;
		private CartItem item ;
		private boolean hasAdded= false;
		private int position;

		public OnItemClick(ViewHolder holder,CartItem item, boolean hasAdded,int position){  
			this.holder = holder;
			this.item = item;
			this.hasAdded = hasAdded;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Does nothing when no listener is set; the field is read at click time, so a listener
			// set after binding still receives events.
			if (onItemRemovedListener != null){
				// notify OnItemRemoved
				onItemRemovedListener.OnItemRemoved(item, position,hasAdded);
			}	
		}
	}

}
