/*
 * Feeds the pager one OrderItemFragment per product and keeps a running total of the units
 * ordered. increaseQuantity and decreaseQuantity are the only paths that change quantities after
 * setProducts, so the total stays in step with the products' Qty. They check the total against
 * maxItems and show a warning dialog when a limit stops the change. On tablets each page takes a
 * third of the pager's width.
 */
package com.nordenia.networkbuilder.ui.enroll.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.ui.enroll.OrderItemFragment;
import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of the featured products, one flip card (OrderItemFragment) each, with the quantities ordered
 * and the maximum of items the order may hold.
 */
public class ItemsAdapter extends FragmentStatePagerAdapter {

	/* Share of the pager's width a card takes: tablets show three at a time */
	private static final float PAGE_WIDTH_PHONE = 1f;
	/**
	 * A third of the width, so three cards fit side by side.
	 */
	private static final float PAGE_WIDTH_TABLET = 1f / 3;

	private final Context ctx;
	private final boolean isTablet;
	private final String memberType;

	private List<Product> products = new ArrayList<Product>();
	private int totalItems;
	/**
	 * No limit until setMaxItems is called.
	 */
	private int maxItems = Integer.MAX_VALUE;

	public ItemsAdapter(FragmentManager fm, Context context, boolean isTablet, String memberType) {
		super(fm);
		this.ctx = context;
		this.isTablet = isTablet;
		this.memberType = memberType;
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is built for each position the state pager asks for.
		return OrderItemFragment.newInstance(this, products.get(position), memberType);
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// A card of a product no longer in the list (the products were loaded again) is dropped
		Product product = (Product) ((Fragment) object).getArguments().getSerializable("Product");
		for (int i = 0; i < products.size(); i++) {
			if (products.get(i) == product) {
				return i;
			}
		}
		return POSITION_NONE;
	}

	@Override
	public float getPageWidth(int position) {
		return isTablet ? PAGE_WIDTH_TABLET : PAGE_WIDTH_PHONE;
	}

	/**
	 * The total is recounted from the new products, for example quantities 2, 0 and 3 give 5.
	 */
	public void setProducts(List<Product> products) {
		this.products = products;
		totalItems = 0;
		for (Product product : products) {
			totalItems += product.Qty;
		}
		notifyDataSetChanged();
	}

	public List<Product> getItems() {
		return products;
	}

	public int getTotalItems() {
		return totalItems;
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}

	public void increaseQuantity(Product product) {
		// The group limit is checked first, so product.increase is not even tried once the order
		// is full.
		if (totalItems >= maxItems) {
			showWarning(R.string.networkbuilder__enroll_max_group);
		} else if (product.increase()) {
			totalItems++;
			notifyDataSetChanged();
		} else {
			// increase returned false, meaning this product itself cannot go higher.
			showWarning(R.string.networkbuilder__enroll_max_sku);
		}
	}

	public void decreaseQuantity(Product product) {
		if (product.decrease()) {
			// The guard keeps the total from going below zero.
			if (totalItems > 0)
				totalItems--;
			notifyDataSetChanged();
		}
	}

	private void showWarning(int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.networkbuilder__enroll_warning);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}
}
