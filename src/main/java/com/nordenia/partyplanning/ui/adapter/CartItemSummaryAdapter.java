/*
 * Renders a mixed list of section titles, order items, rewards and specials as rows in an Android
 * list view. The constructor and reloadItems fill one shared items list. getItemViewType picks a
 * row kind from each element's runtime class, and getView uses that kind to inflate either a
 * header layout or a shared summary-row layout. Item rows reuse recycled views through a
 * ViewHolder kept as the view's tag. Prices are split into whole and cents parts, and a boolean
 * resource decides whether they are shown.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.Special;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class CartItemSummaryAdapter extends BaseAdapter {

    /**
     * The layout inflater for this adapter.
     */
    private LayoutInflater mLayoutInflater;

    /**
     * Row kinds returned by getItemViewType. The values 0 to 3 must stay below the 4 from
     * getViewTypeCount, because the list view keys its pools of recycled views by these numbers.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CART_ITEM = 1;
    public static final int TYPE_REWARD = 2;
    public static final int TYPE_SPECIAL = 3;

    /**
     * Holds elements of any type. Anything that is not an OrderItem, Reward or Special is treated
     * as a header, so it must be a String or the cast in getView fails.
     */
    private List<Object> items = new ArrayList<Object>();
    
    /**
     * Kept so that each bind can read the HIDE_PRICE boolean resource.
     */
    private Context ctx;


    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct TYPE_ values, so that a recycled view is only passed
        // back for a row of the same kind.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // The instanceof tests run in the order OrderItem, Reward, Special, and anything else
        // falls through to TYPE_HEADER. For example, the String "Specials" gives 0 and a Reward
        // gives 2.
        return (item instanceof OrderItem  ? TYPE_CART_ITEM : 
        	   (item instanceof Reward     ? TYPE_REWARD : 
        	   (item instanceof Special    ? TYPE_SPECIAL : TYPE_HEADER)));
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
        // The position doubles as the id, so ids do not stay tied to an element across
        // reloadItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The three item kinds share one row layout and ViewHolder, while the header kind further
        // down uses a separate layout.
        if (getItemViewType(position) == TYPE_CART_ITEM) {
            ViewHolder holder;

            // The list view only passes back a convertView of this same view type, so its tag is a
            // ViewHolder made in this branch.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_view_cart_item_summary, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OrderItem cartItem = (OrderItem) getItem(position);

            holder.labTitle.setText(cartItem.Description);
     
            // Rows are recycled, so clearing the image when there is no path stops the previous
            // row's bitmap from showing.
            if (cartItem.Path != null && !cartItem.Path.isEmpty()) {
    	        Bitmap bmp = BitmapFactory.decodeFile(cartItem.Path);
    	        holder.imgPicture.setImageBitmap(bmp);
    	    } else {
    	        holder.imgPicture.setImageDrawable(null);
    	    }
           
            holder.labSku.setText(cartItem.Sku);
            // %02d pads to at least two digits, so a Qty of 3 shows "03" and 120 shows "120".
            holder.labQuantity.setText(String.format("%02d", cartItem.Qty));
            // The price is turned into a string and split by NumberUtils. Element 0 fills the
            // whole-part label and element 1 fills the cents label.
            String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(cartItem.Price));
            String price = numberParts[0];
            String cents = numberParts[1];
            
            
            // Visibility is set in both branches because a recycled row keeps whatever state it
            // was last given. INVISIBLE hides the labels but keeps their space in the row layout.
            if(Boolean.valueOf(ctx.getResources().getBoolean(R.bool.HIDE_PRICE))){
            	
            	holder.labPriceTitle.setVisibility(View.INVISIBLE);
            	holder.labPrice.setVisibility(View.INVISIBLE);
            	holder.labCents.setVisibility(View.INVISIBLE);
            	
            }else{
            	
            	holder.labPriceTitle.setVisibility(View.VISIBLE);
            	holder.labPrice.setVisibility(View.VISIBLE);
            	holder.labCents.setVisibility(View.VISIBLE);
            	holder.labPrice.setText(price);
            	holder.labCents.setText(cents);
            	
            }            
            
            
            
            

        } else if (getItemViewType(position) == TYPE_REWARD) {
        	
        	ViewHolder holder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_view_cart_item_summary, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Same binding as the order item branch, but the price comes from RewardPrice.
            Reward cartItem = (Reward) getItem(position);

            holder.labTitle.setText(cartItem.Description);
     
            if (cartItem.Path != null && !cartItem.Path.isEmpty()) {
    	        Bitmap bmp = BitmapFactory.decodeFile(cartItem.Path);
    	        holder.imgPicture.setImageBitmap(bmp);
    	    } else {
    	        holder.imgPicture.setImageDrawable(null);
    	    }
            
          
           
            holder.labSku.setText(cartItem.Sku);
            holder.labQuantity.setText(String.format("%02d", cartItem.Qty));
            String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(cartItem.RewardPrice));
            String price = numberParts[0];
            String cents = numberParts[1];
            
            if(Boolean.valueOf(ctx.getResources().getBoolean(R.bool.HIDE_PRICE))){
            	
            	holder.labPriceTitle.setVisibility(View.INVISIBLE);
            	holder.labPrice.setVisibility(View.INVISIBLE);
            	holder.labCents.setVisibility(View.INVISIBLE);
            	
            }else{
            	
            	holder.labPriceTitle.setVisibility(View.VISIBLE);
            	holder.labPrice.setVisibility(View.VISIBLE);
            	holder.labCents.setVisibility(View.VISIBLE);
            	holder.labPrice.setText(price);
            	holder.labCents.setText(cents);
            	
            }            
            
            
            
            

        } else if (getItemViewType(position) == TYPE_SPECIAL) {
        	
        	ViewHolder holder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_view_cart_item_summary, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Specials take their price from PromoPrice, and this branch sets no image on
            // imgPicture.
            Special cartItem = (Special) getItem(position);

            holder.labTitle.setText(cartItem.Description);
           
            holder.labSku.setText(cartItem.Sku);
            holder.labQuantity.setText(String.format("%02d", cartItem.Qty));
            String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(cartItem.PromoPrice));
            String price = numberParts[0];
            String cents = numberParts[1];
            
            if(Boolean.valueOf(ctx.getResources().getBoolean(R.bool.HIDE_PRICE))){
            	
            	holder.labPriceTitle.setVisibility(View.INVISIBLE);
            	holder.labPrice.setVisibility(View.INVISIBLE);
            	holder.labCents.setVisibility(View.INVISIBLE);
            	
            }else{
            	
            	holder.labPriceTitle.setVisibility(View.VISIBLE);
            	holder.labPrice.setVisibility(View.VISIBLE);
            	holder.labCents.setVisibility(View.VISIBLE);
            	holder.labPrice.setText(price);
            	holder.labCents.setText(cents);
            	
            }            
            

        } else {

            // Header rows use no ViewHolder, so R.id.text is looked up on every bind.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_summary_item_header, parent, false);
            }

            TextView headerText = (TextView) convertView.findViewById(R.id.text);
            // The cast assumes that every element which is not an item is a String.
            String headerTitle = (String) getItem(position);

            headerText.setText(headerTitle);
        }

        return convertView;
    }


    /**
     * Looks up a summary row's child views once per inflated row, so later binds reuse the same
     * references.
     */
    private class ViewHolder {

        ImageView imgPicture;
        ImageView imgRemove;
        TextView labTitle;
        TextView labPriceTitle;
        TextView labPrice;
        TextView labCents;
        TextView labSku;
        TextView labQuantity;
        LinearLayout linearParentLayout;

        public ViewHolder(View v) {
            imgPicture = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_detail_image);
            imgRemove = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_delete);
            labTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_title);
            labPriceTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
            labPrice = (TextView) v.findViewById(R.id.textViewPriceViewPrice);
            labCents = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_cents);
            labSku = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_sku);
            labQuantity = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_quantity);
            linearParentLayout = (LinearLayout) v.findViewById(R.id.stencil__layout_parent);
        }
    }

  
    /**
     * Empties and refills the adapter's own list, so the caller's list object is not kept.
     * notifyDataSetChanged then makes the list view fetch the rows again.
     */
    public void reloadItems(List<Object> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Copies the elements of data into the adapter's own list. The inflater and context are set
     * here because getView relies on both.
     */
    public CartItemSummaryAdapter(Context context, List<Object> data) {
        ctx = context;
    	mLayoutInflater = LayoutInflater.from(context);
    	items.addAll(data);
    }
}
