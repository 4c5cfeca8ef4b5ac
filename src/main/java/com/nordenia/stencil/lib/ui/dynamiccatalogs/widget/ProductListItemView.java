/*
 * Lays out one catalog product row that has no cart icon. The constructor inflates the layout and
 * looks up its child views once, and set fills them for each product. set splits the price into
 * whole and cents parts, shows or hides the price group, always refills the buyer-type strip
 * through CustomerTypes, and loads the picture through ImageLoader when a path is given.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.ui.SquareImageView;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;

public class  ProductListItemView   extends LinearLayout {

    private SquareImageView picture;
    private TextView tvPrice;
    private TextView tvCents;
    private TextView tvTotalCents;

    private TextView tvSku;
    private TextView tvTitle;
    private LinearLayout buyerTypeLinearlayout;

    
    public ProductListItemView(Context context) {
        super(context);
        // Inflating first is required, because the findViewById lookups below only find the views
        // once the layout is attached.
        inflate(context, R.layout.stencil__view_dynamiccataloglist_item, this);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.picture = 
        		(SquareImageView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitem_image);
        
        this.tvTitle = 
        		(TextView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitem_title);
        
        this.tvSku = 
        		(TextView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitem_sku);
        
        this.tvTotalCents =
        		(TextView)this.findViewById(R.id.tencil__view_dynamicacatlog_listitem_total_cents);
        
        this.tvPrice = 
        		(TextView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitem_price);
        
        this.tvCents = 
        		(TextView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitem_cents);
        this.buyerTypeLinearlayout =(LinearLayout) this.findViewById(R.id.stencil__dynamic_catalog_buyer_type);
    }
    
    public void set( String sku, String title, String price, String picturePath,boolean hidePriceCatalog,String buyerTypeLinearlayout){
    	String[] stringPriceParts = NumberUtils.getDecimalNumberParts(price);
    	// Index 0 is shown as the whole part and index 1 as the cents. The split happens even when
    	// the price is hidden.
    	String priceInt = stringPriceParts[0], cents = stringPriceParts[1];
		this.tvSku.setText(sku);
		this.tvTitle.setText(title);
		if (hidePriceCatalog) {
    		// Both branches set visibility explicitly, so a row reused for another product never
    		// keeps the previous hidden or shown state.
    		this.tvTotalCents.setVisibility(View.GONE);
    		this.tvPrice.setVisibility(View.GONE);
    		this.tvCents.setVisibility(View.GONE);
		} else {
			this.tvTotalCents.setVisibility(View.VISIBLE);
    		this.tvPrice.setVisibility(View.VISIBLE);
    		this.tvCents.setVisibility(View.VISIBLE);
    		this.tvPrice.setText(priceInt);
    		this.tvCents.setText(cents);
		}
		// this. selects the LinearLayout field as the target, and the String parameter of the same
		// name is the data passed in. No flag skips this step.
		CustomerTypes.fillBuyerTypeLinearlayout(this.buyerTypeLinearlayout, buyerTypeLinearlayout);
    	if(picturePath !=null)ImageLoader.loadBitmap(getResources(), picturePath, this.picture);
    	
	}
}
