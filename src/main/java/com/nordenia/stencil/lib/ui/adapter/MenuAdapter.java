/*
 * Feeds a list of menu items to an Android list view and lets each item build and fill its own row
 * view. The constructor copies the list and numbers each distinct item class in the order it first
 * appears. Those numbers are the view types, so the list only hands a recycled row to an item of
 * the same class, which then fills it.
 */
package com.nordenia.stencil.lib.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuAdapter extends BaseAdapter {

	//LayoutInflater for create view from xml
	private LayoutInflater inflater;
	//list of items to be showed
	private List<MenuItem> items = null;

	/**
	 * Maps each concrete item class to a view type number counted up from 0, so its size is the
	 * type count.
	 */
	private Map<Class<?>, Integer> itemType = new HashMap<Class<?>, Integer>();

	public MenuAdapter(Context ctx, List<MenuItem> items) {
		this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = new ArrayList<MenuItem>(items);
		int cnt = 0;
		for(int i = 0; i < items.size(); i++) {
			Class<?> cls = items.get(i).getClass();
			if(!itemType.containsKey(cls)) {
				// For example, items of classes A, B, A get types 0 and 1, and the second A reuses
				// 0.
				itemType.put(cls, cnt++);
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();    	
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns the number the constructor assigned to this item's class.
		return itemType.get(getItem(position).getClass());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = (MenuItem) getItem(position);
		if (convertView == null) {
			convertView = item.createView(inflater);
		} //else use convertView (pay attention to set all fields in the views)
		item.fillView(convertView, item.isChecked());
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return itemType.size();
	}

}
