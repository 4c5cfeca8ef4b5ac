/*
 * Handles clicks on the drawer menu. init hands it the drawer, its menu items, the list view and
 * the starting position. After that it selects items, reports the current one and can be told to
 * block navigation.
 */
package com.nordenia.stencil.lib.ui.menu;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

/**
 * Handles the clicks on the drawer menu and keeps the selected item.
 */
public interface DrawerItemClickListener extends AdapterView.OnItemClickListener {

	void init(Context context, DrawerLayout drawerLayout, List<MenuItem> items, ListView leftDrawerList, int position);

	void selectItem(int position);

	MenuItem getCurrentMenuItem();

	boolean isNavigationAllowed();

	void setNavigationAllowed(boolean isNavigationAllowed);

	void setLastItemSelected(int position);
}
