/*
 * Handles taps on the navigation drawer list. Each tap closes the drawer. A tap on a menu row
 * other than the current one, while navigation is allowed, moves the checked mark and runs that
 * MenuItem's click. lastClickedPosition is an index into items, set by init, selectItem or
 * setLastItemSelected. isNavigationAllowed lets other code block navigation, and each selectItem
 * clears that block again.
 */
package com.nordenia.stencil.app;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.List;

public class DrawerItemClickListenerImpl implements DrawerItemClickListener {
	private DrawerLayout mDrawerLayout;
	private Context mContext;
	private ListView mLeftDrawerList;
	/**
	 * -1 means nothing is selected, and getCurrentMenuItem then returns null.
	 */
	private int lastClickedPosition = -1;
	private List<MenuItem> items;
	private boolean isNavigationAllowed = true;

	public void init(Context contex, DrawerLayout drawerLayout, List<MenuItem> items, ListView leftDrawerList, int position) {
		mLeftDrawerList = leftDrawerList;
		this.items = items;
		mDrawerLayout = drawerLayout;
		mContext = contex;
		lastClickedPosition = position;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The first list row is the header, so menu items start at position 1.
		int newPosition = position - 1;

		closeDrawer();
		// Row 0 only closes the drawer. Tapping row 3 selects items index 2, unless index 2 is
		// already current.
		if (position > 0) {
			if (lastClickedPosition != newPosition && isNavigationAllowed)
				selectItem(newPosition);
		}
	}

	public void selectItem(int position) {

		// The previous item is unchecked before the new one is checked, so only one item shows as
		// selected.
		items.get(lastClickedPosition).setChecked(false);
		items.get(position).setChecked(true);

		// The item's click replaces the screen.
		items.get(position).click(mContext);

		lastClickedPosition = position;
		isNavigationAllowed = true;
	}

	protected void closeDrawer() {
		if (mDrawerLayout != null)
			mDrawerLayout.closeDrawers();
	}

	public MenuItem getCurrentMenuItem() {
		MenuItem item = null;
		// Guards the lookup when no item has been selected yet.
		if (lastClickedPosition >= 0)
			item = items.get(lastClickedPosition);
		return item;
	}

	public boolean isNavigationAllowed() {
		return isNavigationAllowed;
	}

	public void setNavigationAllowed(boolean isNavigationAllowed) {
		this.isNavigationAllowed = isNavigationAllowed;
	}

	public void setLastItemSelected(int position) {
		lastClickedPosition = position;
	}
}
