/*
 * Backs the right drawer's option list with one array of entries, some of which are marked as
 * section headers by their position when added. Headers are drawn bold in blue and can't be
 * clicked; other entries are bold white when selected and normal grey otherwise, and any selected
 * entry gets the selected background. Rows are plain text views built in code and reused through a
 * view holder.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;

/**
 * The options list of the right drawer (filters, languages): section headers and selectable items.
 * An item's id is its position in the list.
 */
public class ListAdapterMenuRight extends BaseAdapter {

	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SECTION_HEADER = 1;

	/** An entry of the list. */
	public static class ItemMenuRight {
		private final int id;
		private final String name;
		private boolean selected;

		public ItemMenuRight(int id, String name, boolean selected) {
			this.id = id;
			this.name = name;
			this.selected = selected;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	public static class ViewHolder {
		public TextView textView;
	}

	private final Context context;
	private ArrayList<ItemMenuRight> mData = new ArrayList<ItemMenuRight>();
	/**
	 * Positions in mData that are headers, recorded when each header is added.
	 */
	private final ArrayList<Integer> sectionHeaders = new ArrayList<Integer>();

	public ListAdapterMenuRight(Context context) {
		this.context = context;
	}

	public void addItem(ItemMenuRight item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(ItemMenuRight item) {
		// The header's position is the list size before adding it: with three entries already
		// present, the header lands at 3.
		sectionHeaders.add(mData.size());
		addItem(item);
	}

	public ArrayList<ItemMenuRight> getmData() {
		return mData;
	}

	/**
	 * Swaps the list without notifying the view or changing sectionHeaders, so recorded header
	 * positions apply by index to the new list.
	 */
	public void setmData(ArrayList<ItemMenuRight> mData) {
		this.mData = mData;
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeaders.contains(position) ? TYPE_SECTION_HEADER : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only plain items react to clicks; headers are disabled.
		return getItemViewType(position) == TYPE_ITEM;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ItemMenuRight getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LinearLayout row = new LinearLayout(context);
			holder = new ViewHolder();
			holder.textView = new TextView(context);
			// 12 dp of padding in pixels: density 2.0 gives 24.
			int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
			holder.textView.setPadding(padding, padding, padding, padding);
			row.addView(holder.textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ItemMenuRight item = getItem(position);
		holder.textView.setText(item.getName());
		// Both branches set typeface and color because a reused row keeps the last styling it had.
		if (getItemViewType(position) == TYPE_SECTION_HEADER) {
			holder.textView.setTypeface(null, Typeface.BOLD);
			holder.textView.setTextColor(context.getResources().getColor(R.color.stencil__blue));
		} else {
			holder.textView.setTypeface(null, item.isSelected() ? Typeface.BOLD : Typeface.NORMAL);
			holder.textView.setTextColor(context.getResources().getColor(
					item.isSelected() ? R.color.stencil__white : R.color.stencil__greytitle));
		}
		// Set on every call, with 0 clearing it, so a reused row loses a previous selection's
		// background.
		convertView.setBackgroundResource(item.isSelected() ? R.drawable.ic_menu_selected : 0);
		return convertView;
	}
}
