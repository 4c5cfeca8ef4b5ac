/*
 * Shows a read-only enrollment summary that mixes section headers with product rows. The list
 * holds plain Objects. Product and OrderItem entries become content rows on the same row layout
 * ProductsAdapter uses, with the subtract button hidden, and every other entry is a header read as
 * a String. getItemViewType decides both the recycling type and the branch getView takes, so
 * header and content views are recycled separately. The constructor and reloadItems copy the given
 * entries into the adapter's own list, and reloadItems also asks the list to redraw.
 */
package com.nordenia.networkbuilder.ui.enroll.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SummaryProductsAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private Context ctx;

	static class ViewHolder {
		PriceView mPriceView;
		TextView nameTextView;
		TextView skuTextView;
		TextView pvTextView;
		TextView qtyTextView;
		ImageView subButton;
		ImageView image;
	}

	/**
	 * Headers and Product or OrderItem rows in display order.
	 */
	private List<Object> products = new ArrayList<Object>();

	/**
	 * Values returned by getItemViewType; they must stay below the count of 2 from
	 * getViewTypeCount because the list view uses them as indexes for its recycled views.
	 */
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_CONTENT = 1;

	/**
	 * Creates a new SummaryProductsAdapter
	 * 
	 * @param context
	 *            The context to create the adapter into
	 * @param products
	 *            The items to fill the adapter with.
	 */
	public SummaryProductsAdapter(Context context, List<Object> products) {
		ctx = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Adds the entries to the adapter's own list, so later adds or removals on the caller's
		// list do not change what is shown until reloadItems.
		this.products.addAll(products);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// We have 2 types: header and content
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {

		Object object = getItem(position);

		// Any other entry, including null, counts as a header.
		if (object instanceof Product || object instanceof OrderItem) {
			return TYPE_CONTENT;
		} else {
			return TYPE_HEADER;
		}
	}

	/**
	 * Replaces the whole content and triggers a redraw.
	 */
	public void reloadItems(List<Object> products) {
		this.products.clear();
		this.products.addAll(products);
		this.notifyDataSetChanged();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return products.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {

		Object item = getItem(position);

		// A Product with a numeric Sku gets that number as its id, so "1042" gives 1042;
		// non-numeric SKUs, OrderItems and headers all get 0.
		if (item instanceof Product) {
			try {
				long itemId = Long
						.parseLong(((Product) products.get(position)).Sku);
				return itemId;
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		int type = getItemViewType(position);

		if (type == TYPE_CONTENT) {

			ViewHolder holder;

			// The list view hands back only views of the same type, so a non-null convertView here
			// carries a ViewHolder tag.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_product_enroll, parent,
						false);

				holder = new ViewHolder();
				holder.mPriceView = (PriceView) view
						.findViewById(R.id.limu__product_price);
				holder.nameTextView = (TextView) view
						.findViewById(R.id.limu__product_title);
				holder.skuTextView = (TextView) view
						.findViewById(R.id.limu__product_sku);
				holder.pvTextView = (TextView) view
						.findViewById(R.id.limu__product_pv);
				holder.qtyTextView = (TextView) view
						.findViewById(R.id.limu__product_quantity);
				holder.subButton = (ImageView) view
						.findViewById(R.id.limu__product_substract_button);
				holder.image = (ImageView) view
						.findViewById(R.id.limu__product_image);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Object item = getItem(position);

			if (item instanceof Product) {
				Product product = (Product) item;

				holder.mPriceView.setPrice(product.Price);
				holder.nameTextView.setText(product.name);
				// Same prefix rule as the cursor-backed adapter: "SKU: " is added unless the value
				// already starts with "sku" in any case.
				holder.skuTextView.setText(product.Sku.toLowerCase(
						Locale.getDefault()).startsWith("sku") ? product.Sku
						: "SKU: " + product.Sku);
				holder.pvTextView.setText("PV: " + product.PV);
				NumberFormat formatter = NumberFormat.getNumberInstance();
				// At least two integer digits, so a quantity of 7 shows as "07".
				formatter.setMinimumIntegerDigits(2);

				holder.qtyTextView.setText(formatter.format(product.Qty));

				if (product.path != null && !product.path.isEmpty()) {
					ImageLoader.loadBitmap(this.ctx.getResources(),
							product.path, holder.image);
				}

				// The subtract control is hidden on every bind because the summary is read-only.
				holder.subButton.setVisibility(View.GONE);

			} else if (item instanceof OrderItem) {
				OrderItem orderItem = (OrderItem) item;

				holder.mPriceView.setPrice(orderItem.Price);
				holder.nameTextView.setText(orderItem.Description);
				holder.skuTextView.setText(orderItem.Sku
						.toLowerCase(Locale.getDefault()).startsWith("sku") ? orderItem.Sku
						: "SKU: " + orderItem.Sku);
				holder.pvTextView.setText("PV: " + orderItem.PV);
				NumberFormat formatter = NumberFormat.getNumberInstance();
				formatter.setMinimumIntegerDigits(2);

				holder.qtyTextView.setText(formatter.format(orderItem.Qty));

				if (orderItem.Path != null && !orderItem.Path.isEmpty()) {
					ImageLoader.loadBitmap(this.ctx.getResources(),
							orderItem.Path, holder.image);
				}

				// The OrderItem branch mirrors the Product branch but reads Description and Path.
				holder.subButton.setVisibility(View.GONE);

			}

		} else {
			// A recycled header view is reused; only its text is set again.
			if (convertView == null) {
				view = inflater.inflate(
						R.layout.stencil__enroll_summary_item_header, parent,
						false);
			}
			TextView textView = (TextView) view.findViewById(R.id.text);
			// Header entries must be Strings; any other type throws ClassCastException here.
			String item = (String) getItem(position);
			textView.setText(item);
		}

		return view;
	}
}
