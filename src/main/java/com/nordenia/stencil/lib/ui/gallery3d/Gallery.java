package com.nordenia.stencil.lib.ui.gallery3d;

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
}
