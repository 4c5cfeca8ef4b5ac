/*
 * Shows one product as a flippable card in the enrollment order pager and lets the user raise or
 * lower its quantity. newInstance puts the product and member type in the arguments bundle and
 * hands over the shared adapter. onViewCreated fills the title, description, price line and image,
 * and wires the buttons. The quantity buttons pass the product to the adapter, then setQuantity
 * shows that product's Qty field. The details button and the card back both flip the card.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.ui.anim.FlipAnimation;
import com.nordenia.networkbuilder.ui.enroll.adapters.ItemsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.bitmaps.ui.SquareImageView;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;

import java.text.NumberFormat;
import java.util.Locale;

public class OrderItemFragment extends BaseFragment implements View.OnClickListener{



	private View rootLayout;
	private View cardFace;
	private View cardBack;
	
	private Button moreDetailsButton; 
	private ItemsAdapter mItemsAdapter;


	/**
	 * The adapter is not kept in the bundle, so a card the system recreates starts without it;
	 * onCreateView covers that case.
	 */
	public static OrderItemFragment newInstance(ItemsAdapter itemsAdapter, Product product, String memberT) {
		OrderItemFragment f = new OrderItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("Product", product);
        args.putString("MemberType", memberT);
        f.setArguments(args);
        
        f.setItemsAdapter(itemsAdapter);
 
        return f;
    }


	/**
	 * The fragment listens only on the details button and the card back, so a click on either one
	 * flips the card.
	 */
	public void onClick(View view) {
			flipCard();
	}
	
	public void setItemsAdapter(ItemsAdapter itemsAdapter) {
		mItemsAdapter = itemsAdapter;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState)
	{
	    if (mItemsAdapter == null && container instanceof ViewPager) {
	    	// a card the system made again (the device turned): its pager's adapter
	    	mItemsAdapter = (ItemsAdapter) ((ViewPager) container).getAdapter();
	    }
	    return inflater.inflate(R.layout.stencil__enroll_fragment_order_item, container, false);
	}
	 
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
	    super.onViewCreated(view, savedInstanceState);
	    
	    // The product comes back from the arguments, so the fragment must be built through
	    // newInstance or getArguments is null.
	    final Product product = (Product)getArguments().getSerializable("Product");
	    
        rootLayout = view.findViewById(R.id.main_activity_root);
        cardFace = view.findViewById(R.id.limu__card_face);
        cardBack = view.findViewById(R.id.limu__card_back);
         
        moreDetailsButton = (Button) view.findViewById(R.id.limu__order_item_more_detail);
        moreDetailsButton.setOnClickListener(this);
        cardBack.setOnClickListener(this);
        
        TextView title = (TextView) view.findViewById(R.id.limu__order_item_title);
        title.setText(product.name);
        
        TextView description = (TextView) view.findViewById(R.id.limu__order_item_more_detail_text);
        description.setText(product.Description);
        
        // Locale.US fixes the separators: a price of 1234.5 becomes "1,234.50" after the currency
        // symbol.
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumIntegerDigits(1);
        String output = getString(R.string.stencil__currency_symbol)+" " + formatter.format(product.Price);
        // The points line shows unless the HIDE_PV resource is true. Promoter members see only PV;
        // every other member type sees PV and UV.
        if(!getResources().getBoolean(R.bool.HIDE_PV)) {
        	if("Promoter".equals(getArguments().getString("MemberType"))){
        		output += "\nPV: " + product.PV;
        	}else{
        		output += "\nPV: " + product.PV + " UV: " + product.UV;
        	}
        	
        } 
        
        TextView title2 = (TextView) view.findViewById(R.id.limu__order_item_title2);
        title2.setText(output);
        
        
        SquareImageView image = (SquareImageView) view.findViewById(R.id.limu__order_item_detail_image);
		
		try
		{
			// Loading is skipped for a null or empty path. Any exception from the loader is
			// ignored, so the image view keeps its layout content.
			if(product.path != null && !product.path.isEmpty()) {
	            ImageLoader.loadBitmap(getResources(), product.path, image);
	        }
		}
		catch (Exception ex)
		{
		}

        ImageButton subButton = (ImageButton) view.findViewById(R.id.limu__substract_button);
        subButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// After the adapter call, the count on screen is read again.
				mItemsAdapter.decreaseQuantity(product);
				setQuantity();
			}
		});
        
        ImageButton addButton = (ImageButton) view.findViewById(R.id.limu__add_button);
        // The add button, the image and the price text share this listener, so tapping any of them
        // increases the quantity.
        View.OnClickListener addOnClickListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				mItemsAdapter.increaseQuantity(product);
				setQuantity();
			}
		};
		addButton.setOnClickListener(addOnClickListener);
		image.setOnClickListener(addOnClickListener);
		title2.setOnClickListener(addOnClickListener);
        
        qtyTextView = (TextView)view.findViewById(R.id.limu__order_item_quantity);
        setQuantity();
	}
	
	private TextView qtyTextView;
	 
	private void setQuantity(){
		// The product is read again from the arguments on each call. The count shows at least two
		// integer digits in the default locale: 3 becomes "03" and 12 stays "12".
		final Product product = (Product)getArguments().getSerializable("Product");

		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMinimumIntegerDigits(2);
 
		qtyTextView.setText(format.format(product.Qty));
	}

	 

	/**
	 * A new animation is made for each flip. If the face is GONE the back is showing, so the
	 * animation is reversed to turn back to the face.
	 */
	private void flipCard() {
	     FlipAnimation flipAnimation = new FlipAnimation(cardFace, cardBack);
	 
	     if (cardFace.getVisibility() == View.GONE)
	     {
	         flipAnimation.reverse();
	     }
	     rootLayout.startAnimation(flipAnimation);
	}


	 
	 
}
