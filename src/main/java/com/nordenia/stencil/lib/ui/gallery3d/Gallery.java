package com.nordenia.stencil.lib.ui.gallery3d;

import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.ui.catalogs.CatalogActivity;

/**
 * The activity that opens a downloaded catalog and turns its pages: the catalog screen
 * (CatalogActivity hosting CatalogFragment) started with the catalog's extras.
 */
public class Gallery extends CatalogActivity {

	/**
	 * Moves the open catalog to a page.
	 */
	public interface LoadCatalogPageListener {
		void loadPageCatalog(int position);
	}

	/**
	 * Back to the catalog's first fragment (after an order placed from it).
	 */
	public void initialFragment() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
}
