/*
 * A horizontal search-result row that inflates its layout, looks up three text views in the
 * constructor and shows a product's SKU, name and page through set.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

public class ProductListItemSearchView  extends LinearLayout {

	private TextView tvSku;
	private TextView tvName;
	private TextView tvPage;
	
    public ProductListItemSearchView(Context context) {
        super(context);
        inflate(context, R.layout.stencil__view_dynamiccataloglist_item_search, this);
        this.setOrientation(LinearLayout.HORIZONTAL);
        tvSku= (TextView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitemsearch_sku);
        tvName=(TextView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitemsearch_name);
        tvPage=(TextView)this.findViewById(R.id.stencil__view_dynamicacatlog_listitemsearch_page);
    }

    
    
    public void set(String sku,String name,String page) {
    	this.tvSku.setText(sku);
    	this.tvName.setText(name);
    	// The page gets a short prefix, so page 12 is shown as p.12.
    	this.tvPage.setText("p."+page);
    	
    }
    
    
}
