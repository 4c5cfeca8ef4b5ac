/*
 * List-backed adapter that shows an order summary's products in read-only rows. Each mutator
 * changes the list under a lock, then calls notifyDataSetChanged unless notification has been
 * turned off. getView reuses a row whose ViewHolder is stored as its tag, fills it from the
 * product at that position and passes the image path to ImageLoader.
 */
package com.nordenia.networkbuilder.ui.myorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SummaryAdapter extends BaseAdapter {

	private Context mContext;
	private List<Product> mObjects;
	/**
	 * Guards the list mutators only; the reading methods don't take it.
	 */
	private final Object mLock = new Object();
	/**
	 * Cleared by setNotifyOnChange(false) and set again by notifyDataSetChanged.
	 */
	private boolean mNotifyOnChange = true;
	private LayoutInflater mInflater;

	public SummaryAdapter(Context context) {
		init(context, new ArrayList<Product>());
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void add(Product object) {
		synchronized (mLock) {
			mObjects.add(object);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	public void addAll(Collection<? extends Product> collection) {
		synchronized (mLock) {
			mObjects.addAll(collection);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	public void addAll(Product... items) {
		synchronized (mLock) {
			Collections.addAll(mObjects, items);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	public void insert(Product object, int index) {
		synchronized (mLock) {
			// List.add throws IndexOutOfBoundsException when index is negative or above the
			// current size.
			mObjects.add(index, object);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	public void remove(Product object) {
		synchronized (mLock) {
			// Removes only the first element equal to object, and changes nothing if there is
			// none.
			mObjects.remove(object);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	public void clear() {
		synchronized (mLock) {
			mObjects.clear();
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	public void sort(Comparator<? super Product> comparator) {
		synchronized (mLock) {
			// Collections.sort is stable, so products the comparator ranks equal keep their
			// relative order.
			Collections.sort(mObjects, comparator);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Resetting the flag here means setNotifyOnChange(false) silences the mutators only until the
	 * next explicit notify. A batch of changes therefore ends with one notifyDataSetChanged call.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		mNotifyOnChange = true;
	}

	public void setNotifyOnChange(boolean notifyOnChange) {
		mNotifyOnChange = notifyOnChange;
	}

	private void init(Context context, List<Product> objects) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mObjects = objects;
	}

	/**
	 * Returns the context associated with this adapter.
	 * 
	 * @return The Context associated with this adapter.
	 */
	public Context getContext() {
		return mContext;
	}

	public int getCount() {
		return mObjects.size();
	}

	public Product getItem(int position) {
		return mObjects.get(position);
	}

	/**
	 * Matches with equals and returns -1 when the product is absent.
	 */
	public int getPosition(Product item) {
		return mObjects.indexOf(item);
	}

	/**
	 * The position serves as the id, so ids shift whenever items are inserted, removed or sorted.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final ViewHolder holder;
		if (convertView == null) {
			// Only a row built by newView carries the ViewHolder tag read below.
			convertView = newView(viewGroup);
		}

		holder = (ViewHolder) convertView.getTag();

		final Product item = getItem(position);

		holder.mPriceView.setPrice(item.Price);
		holder.nameTextView.setText(item.name);
		// "A100" is shown as "SKU: A100"; a SKU that already starts with "sku" in any case is left
		// as is.
		holder.skuTextView.setText(item.Sku.toLowerCase(Locale.getDefault())
				.startsWith("sku") ? item.Sku : "SKU: "
				+ item.Sku);
		// A PV of 12.0 renders as "PV: 12".
		holder.pvTextView.setText("PV: "
				+ String.valueOf(item.PV).replace(".0", "").trim());

		NumberFormat formatter = NumberFormat.getNumberInstance();
		// A quantity of 7 shows as "07".
		formatter.setMinimumIntegerDigits(2);
		holder.qtyTextView.setText(formatter.format(item.Qty));

		// ImageLoader receives the file path and the target view; no bitmap is decoded in this
		// method.
		ImageLoader.loadBitmap(getContext().getResources(), item.path,
				holder.image);

		return convertView;
	}

	private View newView(ViewGroup parent) {

		View view = mInflater.inflate(R.layout.item_product_summary_my_order,
				parent, false);
		final ViewHolder holder = new ViewHolder();

		holder.mPriceView = (PriceView) view
				.findViewById(R.id.nb_myorder__product_price);
		holder.nameTextView = (TextView) view
				.findViewById(R.id.nb_myorder__product_title);
		holder.skuTextView = (TextView) view
				.findViewById(R.id.nb_myorder__product_sku);
		holder.pvTextView = (TextView) view
				.findViewById(R.id.nb_myorder__product_pv);
		holder.qtyTextView = (TextView) view
				.findViewById(R.id.nb_myorder__product_quantity);
		holder.image = (ImageView) view
				.findViewById(R.id.nb_myorder__product_image);
		view.setTag(holder);
		return view;
	}

	/**
	 * Returns the live backing list, so changes made through it bypass both the lock and the
	 * change notification.
	 */
	public List<Product> getItems() {
		return mObjects;
	}

	static class ViewHolder {
		PriceView mPriceView;
		TextView nameTextView;
		TextView skuTextView;
		TextView pvTextView;
		TextView qtyTextView;
		ImageView image;
	}
}
