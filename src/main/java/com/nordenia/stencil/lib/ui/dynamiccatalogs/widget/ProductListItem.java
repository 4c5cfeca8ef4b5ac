/*
 * A horizontal catalog list row that inflates its own layout, looks up its child views once in the
 * constructor and is filled for each product through set. set splits the price into whole and
 * cents parts and shows or hides the price views as a group. It can also fill the buyer-type strip
 * through CustomerTypes, loads the picture through ImageLoader and tags the cart icon with the row
 * position.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.ui.SquareImageView;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;

public class  ProductListItem  extends LinearLayout {

    private SquareImageView picture;
    private TextView tvPrice;
    private TextView tvCents;
    private TextView tvTotalCents;
    private TextView tvSku;
    private TextView tvTitle;
    private LinearLayout buyerTypeLinearlayout;
    public ImageView imgAddItemCart;
    public Cursor cursor;

    
    public ProductListItem(Context context) {
        super(context);
        // Inflation has to come first, because the child views below exist only once the layout is
        // attached to this.
        inflate(context, R.layout.stencil__view_item_product_list, this);
        this.setOrientation(LinearLayout.HORIZONTAL);
        picture = 
        		(SquareImageView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitem_image);
        tvTitle = 
        		(TextView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitem_title);
        tvSku = 
        		(TextView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitem_sku);
        tvTotalCents =
        		(TextView)this.findViewById(R.id.tencil__view_dynamicacatlog_listitem_total_cents);
        tvPrice = 
        		(TextView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitem_price);
        tvCents = 
        		(TextView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitem_cents);
        buyerTypeLinearlayout =(LinearLayout) this.findViewById(R.id.stencil__dynamic_catalog_buyer_type);
        imgAddItemCart =(ImageView) this.findViewById(R.id.stencil__img_add_item_cart);
    }
    
    public void set( String sku, String title, String price, String picturePath,boolean hidePriceCatalog, boolean hideDisc,String buyerTypeLinearlayout,int position){
    	//SET data to view item
    	String[] valueDecomposed = NumberUtils.getDecimalNumberParts(price);
    	// Element 0 of the split is shown as the whole part and element 1 as the cents. The split
    	// runs even when the price is hidden.
    	String priceInt=valueDecomposed[0],
    			cents = valueDecomposed[1];
    	this.tvSku.setText(sku);
    	this.tvTitle.setText(title);
    	//depending show price catalog
    	if (hidePriceCatalog) {
    		// All three price views go GONE so they take no space. The other branch sets them back
    		// to VISIBLE, so a reused row never keeps the previous state.
    		tvTotalCents.setVisibility(View.GONE);
    		tvPrice.setVisibility(View.GONE);
    		tvCents.setVisibility(View.GONE);
		} else {
			tvTotalCents.setVisibility(View.VISIBLE);
    		tvPrice.setVisibility(View.VISIBLE);
    		tvCents.setVisibility(View.VISIBLE);
    		//set price, cents
    		tvPrice.setText(priceInt);
    		tvCents.setText(cents);
		}
    	if (!hideDisc) {
    		// this. selects the LinearLayout field, while the bare name is the String parameter
    		// that shadows it. When hideDisc is true the strip is not refilled and keeps what it
    		// held.
    		CustomerTypes.fillBuyerTypeLinearlayout(this.buyerTypeLinearlayout, buyerTypeLinearlayout);
		}
    	if(picturePath !=null) ImageLoader.loadBitmap(getResources(), picturePath, picture);
    	// With the position in the tag, a click listener on the cart icon can read back which row
    	// was tapped with getTag.
    	this.imgAddItemCart.setTag(position);
    }
}
