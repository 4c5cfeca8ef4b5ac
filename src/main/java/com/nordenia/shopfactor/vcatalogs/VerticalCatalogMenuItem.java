/*
 * Drawer menu entry that opens the vertical catalogs screen and shows a count badge and an unread
 * flag. It registers with the CatalogsService between subscribe() and unsubscribe(), and the
 * service's notifications arrive in update().
 */
package com.nordenia.shopfactor.vcatalogs;

import android.content.Context;

import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.ui.adapter.MenuAdapter;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.Observable;

public class VerticalCatalogMenuItem extends MenuItem {
	
	private final CatalogsService catalogsService;
	private VerticalCatalogsFragment catalogFragment;
	private final String ttaTitle = "Catalogs";

	public VerticalCatalogMenuItem(CatalogsService catalogsService, Context ctx) {
		super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread,
				R.drawable.ic_badge, R.drawable.ic_menu_selected, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
		setIcons(R.drawable.ic_home, R.drawable.ic_home_on);
		setTitle(R.string.stencil__item_home);
		setTtaTitle(ttaTitle);
		this.catalogsService = catalogsService;
	}

	@Override
	public void click(Context context) {
		// The context must be a WSHMainActivity, or the cast throws ClassCastException.
		WSHMainActivity act = (WSHMainActivity) context;
		// The fragment is created on the first click and reused afterwards, so the tablet flag
		// captured on that first click sticks.
		if(catalogFragment == null) {
			catalogFragment = VerticalCatalogsFragment.createNewInstance(act.isTablet());
		} 
		act.replaceFragment(catalogFragment);
		MenuAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void subscribe() {
		catalogsService.registerObserver(this);
	}

	@Override
	public void unsubscribe() {
		catalogsService.unregisterObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// The data object is assumed to be a CatalogsService.Notification; it supplies both the
		// badge count and the unread state.
		CatalogsService.Notification notification = (CatalogsService.Notification)data;
		setQuantity(notification.getCount());
		setUnreaded(notification.hasUnread());
	}
	
}
