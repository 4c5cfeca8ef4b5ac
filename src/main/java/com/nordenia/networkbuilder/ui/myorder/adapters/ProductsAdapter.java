/*
 * Binds product rows from a cursor into list rows with a quantity stepper, keeping one Product per
 * SKU in a table so edited quantities survive view recycling. newView inflates a row and tags it
 * with a ViewHolder. bindView looks up or builds the row's Product, fills the views and wires the
 * add and subtract clicks. Those clicks change the cached Product, adjust a running total checked
 * against maxItems, and call notifyDataSetChanged so the new quantity is redrawn. swapCursor can
 * replace the table with prebuilt Products before the new cursor is bound.
 */
package com.nordenia.networkbuilder.ui.myorder.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class ProductsAdapter extends CursorAdapter {

	private Context ctx;
	private LayoutInflater mInflater;
	/**
	 * Ceiling on totalItems; at the default the group limit never triggers.
	 */
	private int maxItems = Integer.MAX_VALUE;
	/**
	 * Counts increases minus decreases made through this adapter. It starts at zero, even when
	 * swapCursor supplies products that already carry quantities.
	 */
	private int totalItems;
	/**
	 * Cache keyed by SKU. getItems and the quantity methods read quantities from here, not from
	 * the cursor.
	 */
	private Hashtable<String, Product> items = new Hashtable<String, Product>();

	public ProductsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		ctx = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	static class ViewHolder {
		PriceView mPriceView;
		TextView nameTextView;
		TextView skuTextView;
		TextView pvTextView;
		TextView qtyTextView;
		ImageButton subButton;
		ImageView image;
		LinearLayout linearLayoutAddItem;

	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		// Column 5 is read as the SKU. It keys the cache and is captured by the click listeners,
		// so each row changes only its own product.
		final String sku = cursor.getString(5);
		final Product item = createItem(sku, cursor);

		holder.mPriceView.setPrice(item.Price);
		holder.nameTextView.setText(item.name);
		// A SKU already starting with "sku" in any case is shown as is; "A100" becomes "SKU:
		// A100".
		holder.skuTextView.setText(item.Sku.toLowerCase(Locale.getDefault())
				.startsWith("sku") ? item.Sku : "SKU: "
				+ item.Sku);
		// Drops ".0" so a PV of 12.0 reads "PV: 12".
		holder.pvTextView.setText("PV: "
				+ String.valueOf(item.PV).replace(".0", "").trim());

		NumberFormat formatter = NumberFormat.getNumberInstance();
		// Pads to two digits: a quantity of 3 shows as "03".
		formatter.setMinimumIntegerDigits(2);
		holder.qtyTextView.setText(formatter.format(item.Qty));

		holder.subButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				decreaseQuantity(sku);
			}
		});
		holder.linearLayoutAddItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				increaseQuantity(sku);
			}
		});
		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				increaseQuantity(sku);

			}
		});

		if (item.path != null && item.path.length() > 0) {
			holder.image.setImageBitmap(BitmapFactory.decodeFile(item.path));

		} else {
			// Clears the image so a recycled row doesn't keep the previous product's bitmap.
			holder.image.setImageDrawable(null);
		}

	}

	/**
	 * Builds a Product from the current cursor row only the first time a SKU is seen. Later binds
	 * return the cached object, so its quantity outlives the row's view.
	 */
	private Product createItem(final String sku, Cursor cursor) {
		Product item;
		if (items.containsKey(sku)) {
			item = items.get(sku);
		} else {
			item = new Product(ctx, cursor, false);
			items.put(sku, item);
		}
		return item;
	}

	/**
	 * Shows no dialog. The total drops only when the product accepts the decrease, and never below
	 * zero.
	 */
	public void decreaseQuantity(String sku) {
		Product item = items.get(sku);
		if (item.decrease()) {
			if (totalItems > 0)
				totalItems--;
			notifyDataSetChanged();
		}
	}

	/**
	 * Two limits apply. The group limit is checked first, against totalItems; the per-product
	 * limit is decided inside Product.increase. Each refusal shows its own warning dialog and
	 * leaves the total unchanged.
	 */
	public void increaseQuantity(String sku) {
		if (totalItems >= maxItems) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.networkbuilder__enroll_warning);
			builder.setMessage(R.string.networkbuilder__enroll_max_group);
			builder.setPositiveButton(android.R.string.ok, null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();

		} else {
			Product item = items.get(sku);
			if (item.increase()) {
				notifyDataSetChanged();
				totalItems++;
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.networkbuilder__enroll_warning);
				builder.setMessage(R.string.networkbuilder__enroll_max_sku);
				builder.setPositiveButton(android.R.string.ok, null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();

			}
		}

	}

	/**
	 * Returns a new list of the cached products in Hashtable enumeration order, which is not the
	 * cursor order.
	 */
	public List<Product> getItems() {
		return Collections.list(items.elements());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.item_product_enroll, parent,
				false);
		final ViewHolder holder = new ViewHolder();
		holder.mPriceView = (PriceView) view
				.findViewById(R.id.limu__product_price);
		holder.nameTextView = (TextView) view
				.findViewById(R.id.limu__product_title);
		holder.skuTextView = (TextView) view
				.findViewById(R.id.limu__product_sku);
		holder.pvTextView = (TextView) view.findViewById(R.id.limu__product_pv);
		holder.qtyTextView = (TextView) view
				.findViewById(R.id.limu__product_quantity);
		holder.subButton = (ImageButton) view
				.findViewById(R.id.limu__product_substract_button);
		holder.image = (ImageView) view.findViewById(R.id.limu__product_image);
		holder.linearLayoutAddItem = (LinearLayout) view
				.findViewById(R.id.linearLayoutAddItem);
		// bindView casts this tag, so every row it binds must come from this method.
		view.setTag(holder);
		return view;
	}

	/**
	 * A non-null table replaces the cache as the same instance before the cursor swap causes
	 * rebinding. With null, the current cache is kept.
	 */
	public void swapCursor(Cursor cursor,
			Hashtable<String, Product> defaultItems) {
		if (defaultItems != null) {
			items = defaultItems;
		}
		swapCursor(cursor);
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}
}
