/*
 * Renders one product hit from a search, filled from an ItemCatalog entity. set shows the name and
 * SKU and splits the price into whole and cents parts for the price container. It loads the image
 * only for a non-empty path, and labels the catalog name and page with short prefixes formatted in
 * the default locale.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.ui.SquareImageView;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;

import java.util.Locale;

public class ProductSearchItemView extends LinearLayout {
	
/**
 * UI variable
 */
	private SquareImageView imgProduct;
	/**
	 * The price and cents labels sit inside contentPriceTotal, so hiding that one container hides
	 * the whole price block.
	 */
	private TextView labProductName, labProductSku, labProductPrice, labProductCents, labProductCatalogName, labProductCatalogPage;
    private LinearLayout contentPriceTotal;

	
	public ProductSearchItemView(Context context) {
		super(context);
		inflate(context, R.layout.stencil__view_product_search_item, this);
        this.imgProduct = (SquareImageView) this.findViewById(R.id.stencil__image_product_search);
        this.labProductName = (TextView) this.findViewById(R.id.stencil__lab_product_search_name);
        this.labProductSku = (TextView) this.findViewById(R.id.stencil__lab_product_search_sku);
        this.contentPriceTotal  = (LinearLayout) this.findViewById(R.id.stencil__content_product_search_price_total);
        this.labProductPrice = (TextView) this.findViewById(R.id.stencil__lab_product_search_type_cash_price);
        this.labProductCents = (TextView) this.findViewById(R.id.stencil__lab_product_search_type_cash_cents);
        this.labProductCatalogName = (TextView) this.findViewById(R.id.stencil__lab_product_search_name_catalog);
        this.labProductCatalogPage = (TextView) this.findViewById(R.id.stencil__lab_product_search_page_catalog);
	}
	
	public void set(ItemCatalog itemCatalog, boolean hidePriceCatalog) {
		String[] valueDecomposed = NumberUtils.getDecimalNumberParts(itemCatalog.getPriceItem());
		// Element 0 is shown as the whole part and element 1 as the cents. The split runs before
		// the hide check, so it happens even when the price is not shown.
		String priceInt = valueDecomposed[0],
    			cents = valueDecomposed[1];
		this.labProductName.setText(itemCatalog.getNameItem());
		this.labProductSku.setText(itemCatalog.getSkuItem());
		if (hidePriceCatalog) {
			this.contentPriceTotal.setVisibility(View.GONE);
    	} else {
    		this.contentPriceTotal.setVisibility(View.VISIBLE);
             this.labProductPrice.setText(priceInt);
             this.labProductCents.setText(cents);
    	}
		// A null path and an empty path both skip loading, and the image view keeps its current
		// content.
		if(itemCatalog.getPathImageItem()!=null && !itemCatalog.getPathImageItem().isEmpty()) 
		ImageLoader.loadBitmap(getResources(), itemCatalog.getPathImageItem(), this.imgProduct);
		// With asset name X and page 12, the labels read cat. X and p.12.
		String catalogName=String.format(Locale.getDefault(), "cat. %s",
				itemCatalog.getAssetName());
		String catalogPage=String.format(Locale.getDefault(), "p.%s",
				itemCatalog.getCatalogPage());
		this.labProductCatalogName.setText(catalogName);
		this.labProductCatalogPage.setText(catalogPage);
	}
}
