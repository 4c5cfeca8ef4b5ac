/*
 * Lists products from a cursor on an enrollment screen and lets the user change how many of each
 * SKU they want. Product objects are cached in a table keyed by the SKU in cursor column 5, so
 * each bind of a SKU reuses the same object and its quantity. Tapping a row calls
 * increaseQuantity, and the subtract layout or button calls decreaseQuantity. Each call updates
 * the Product, adjusts the running totalItems count and calls notifyDataSetChanged so bindView
 * redraws. swapCursor(Cursor, Hashtable) can replace the cache and recompute the total as the sum
 * of quantities.
 */
package com.nordenia.networkbuilder.ui.enroll.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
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
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class ProductsAdapter extends CursorAdapter {

	/**
	 * Holds the row's child views, looked up once in newView and stored as the view tag so
	 * bindView skips findViewById.
	 */
	static class ViewHolder {
		PriceView mPriceView;
		TextView nameTextView;
		ImageView image;
		TextView skuTextView;
		TextView pvTextView;
		TextView qtyTextView;
		LinearLayout subButton;
		ImageButton decreaseButton;

	}

	private LayoutInflater mInflater;
	private int totalItems;
	/**
	 * Product cache keyed by SKU; because the same instance comes back for a SKU on every bind,
	 * quantity changes persist across rebinds and cursor re-reads.
	 */
	private Hashtable<String, Product> items = new Hashtable<String, Product>();
	/**
	 * Upper bound for totalItems; it starts at Integer.MAX_VALUE, so no group limit applies until
	 * setMaxItems is called.
	 */
	private int maxItems = Integer.MAX_VALUE;
	private Context ctx;

	/**
	 * Creates a new product adapter
	 * 
	 * @param context
	 *            The context to create the adapter into
	 * @param c
	 *            The cursor where to get the data
	 * @param flags
	 *            Flags used to determine the behavior of the adapter
	 */
	public ProductsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		ctx = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View convertView, Context context, final Cursor cursor) {

		// The tag was set in newView, which built this view.
		ViewHolder holder = (ViewHolder) convertView.getTag();

		final String sku = cursor.getString(5);
		final Product item = createItem(sku, cursor);

		holder.mPriceView.setPrice(item.Price);
		holder.nameTextView.setText(item.name);
		// Adds the "SKU: " prefix only when the value does not already start with "sku" in any
		// letter case, so "1234" shows as "SKU: 1234" while "SKU-9" is kept as is.
		holder.skuTextView.setText(item.Sku.toLowerCase(Locale.getDefault())
				.startsWith("sku") ? item.Sku : "SKU: " + item.Sku);
		holder.pvTextView.setText("PV: " + item.PV);

		NumberFormat formatter = NumberFormat.getNumberInstance();
		// Pads the quantity to at least two integer digits, so 3 shows as "03".
		formatter.setMinimumIntegerDigits(2);

		holder.qtyTextView.setText(formatter.format(item.Qty));

		// With a null or empty path the ImageView is left as it is.
		if (item.path != null && !item.path.isEmpty()) {
			ImageLoader.loadBitmap(context.getResources(), item.path,
					holder.image);
		}

		// Listeners are reset on every bind and capture this row's sku, replacing any set when the
		// recycled view showed another row.
		holder.subButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decreaseQuantity(sku);
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				increaseQuantity(sku);
			}
		});

		holder.decreaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decreaseQuantity(sku);
			}
		});
	}

	/**
	 * Returns the cached Product for sku, or builds one from the cursor's current row and caches
	 * it. Afterwards totalItems is raised to this item's Qty if it was smaller.
	 */
	private Product createItem(String sku, Cursor cursor) {
		Product item;

		if (items.containsKey(sku)) {
			item = items.get(sku);
		}

		else {
			item = new Product(ctx, cursor, false);
			items.put(sku, item);
		}

		if (totalItems < item.Qty) {
			totalItems = item.Qty;
		}

		return item;
	}

	public void decreaseQuantity(String sku) {
		Product item = items.get(sku);
		// The total is lowered and the list redrawn only when Product.decrease reports a change,
		// and the total never drops below zero here.
		if (item.decrease()) {
			if (totalItems > 0)
				totalItems--;
			notifyDataSetChanged();
		}
	}

	public int getTotalItems() {
		return totalItems;
	}

	/**
	 * Two checks, each ending in a warning dialog on failure: the group limit first, then the
	 * per-SKU limit through Product.increase returning false. For example, with maxItems 5 and
	 * totalItems 5 the max-group dialog shows and the item is not touched.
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
	 * With non-null items, replaces the cache and sets totalItems to the sum of quantities, so
	 * quantities 2 and 3 give 5. With null, the cache and total are kept. The cursor is swapped in
	 * both cases.
	 */
	public void swapCursor(Cursor cursor, Hashtable<String, Product> items) {
		if (items != null) {
			this.items = items;
			totalItems = 0;

			List<Product> listItems = Collections.list(items.elements());
			for (Product listItem : listItems) {
				totalItems += listItem.Qty;
			}
		}
		swapCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Inflated without attaching to parent, since the list view attaches it.
		View view = mInflater.inflate(R.layout.item_product_enroll, parent,
				false);

		ViewHolder holder = new ViewHolder();
		holder.mPriceView = (PriceView) view
				.findViewById(R.id.limu__product_price);
		holder.nameTextView = (TextView) view
				.findViewById(R.id.limu__product_title);
		holder.skuTextView = (TextView) view
				.findViewById(R.id.limu__product_sku);
		holder.pvTextView = (TextView) view.findViewById(R.id.limu__product_pv);
		holder.qtyTextView = (TextView) view
				.findViewById(R.id.limu__product_quantity);
		holder.subButton = (LinearLayout) view
				.findViewById(R.id.limu__product_substract_layout);
		holder.decreaseButton = (ImageButton) view
				.findViewById(R.id.limu__product_substract_button);
		holder.image = (ImageView) view.findViewById(R.id.limu__product_image);

		view.setTag(holder);

		return view;
	}

	/**
	 * Builds a new list from the cache in Hashtable enumeration order, which need not match cursor
	 * order.
	 */
	public List<Product> getItems() {
		return Collections.list(items.elements());
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}
}
