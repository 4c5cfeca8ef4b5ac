package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.List;

/**
 * The adapter that glues the {@link Donation} entities to items in the {@link android.widget.ListView}.
 */
public class DonationsAdapter extends ArrayAdapter<Donation> {

    /**
     * The layout inflater for this adapter.
     */
    private LayoutInflater layoutInflater;
    
 // The adapter's interface for reporting item clicks.
    public interface OnDonationSelectedListener {
        /**
         * Called from the remove icon of a row.
         */
        void OnItemRemoved(Donation item, int position);
        /**
         * Called when the row body is tapped.
         */
        void OnItemAdded(Donation item, int position);
    }
    
    private OnDonationSelectedListener mOnDonationSelectedListener;

    public OnDonationSelectedListener getOnDonationSelectedListener() {
		return mOnDonationSelectedListener;
	}

	public void setOnDonationSelectedListener(OnDonationSelectedListener mOnDonationSelectedListener) {
		this.mOnDonationSelectedListener = mOnDonationSelectedListener;
	}
    
    

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Avoid re-creating views by reusing views that have been allocated but are no longer visible.
        if (convertView == null) {
            // Items are inflated here, so the layout passed to super is not used for drawing rows.
            convertView = layoutInflater.inflate(R.layout.stencil__partyplanning_view_donation_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind data from the 'donation'
        final Donation donation = getItem(position);
       
        holder.labTitle.setText(donation.Description);
        // Pads to at least two digits: 3 shows as "03".
        holder.labQuantity.setText(String.format("%02d", donation.Qty));
        String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(donation.Price));
        String price = numberParts[0];
        String cents = numberParts[1];
        
        // INVISIBLE rather than GONE keeps the price area's space, so rows keep the same layout.
        if(getContext().getResources().getBoolean(R.bool.HIDE_PRICE)){
        	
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
  
        // Listeners are reassigned on every bind, so a recycled row reports the donation and
        // position it currently shows, not those of an earlier row.
        holder.imgRemove.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				
 				mOnDonationSelectedListener.OnItemRemoved(donation, position);
 				// Redraws after the callback, so any change the listener made to the data shows at
 				// once.
 				DonationsAdapter.this.notifyDataSetChanged();
 				
 			}
 		});
        
        holder.linearParentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mOnDonationSelectedListener.OnItemAdded(donation, position);
				DonationsAdapter.this.notifyDataSetChanged();
				
			}
		});
      
        return convertView;
    }

    /**
     * The View Holder, used to reduce the number of findViewById calls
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

        /**
         * Initializes the internal fields for this view holder based on passed in View.
         *
         * @param v The view of the item in the list this class represents
         */
        public ViewHolder(View v) {
        	
            imgPicture = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_detail_image);
            imgRemove = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_delete);
            labTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_title);
            labPriceTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
            labPrice = (TextView) v.findViewById(R.id.textViewPriceViewPrice);
            labCents = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_cents);
            labQuantity = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_quantity);
            linearParentLayout = (LinearLayout) v.findViewById(R.id.stencil__layout_parent);
        }
    }

    /**
     * Constructor. Creates the {@link DonationsAdapter#layoutInflater} from the context.
     *
     * @param context The context used for inflating the item views.
     * @param donations The collection of {@link Donation}s which will be displayed in the {@link android.widget.ListView}.
     */
    public DonationsAdapter(Context context, List<Donation> donations) {
        // ArrayAdapter holds donations and supplies getItem and getCount for this adapter.
        super(context, R.layout.stencil__partyplanning_view_donation_item, donations);
        layoutInflater = LayoutInflater.from(context);
    }
}
