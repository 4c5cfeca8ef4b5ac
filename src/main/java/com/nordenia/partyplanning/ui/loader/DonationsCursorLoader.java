/*
 * Loads, on a background thread, the products in the donations catalog that have prices in the
 * "Base" price list. It reads the catalog id from the service and queries the product-price
 * content URI with ProductsQuery's projection.
 */
package com.nordenia.partyplanning.ui.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;

public class DonationsCursorLoader extends CursorLoader {
    private CatalogsService service;
    public DonationsCursorLoader(Context context, CatalogsService service) {
        super(context);
        this.service = service;
    }

    @Override
    public Cursor loadInBackground() {
        String catId = service.getDonationsCatalogId();
        StencilContentUri uri = new StencilContentUri(getContext());
        String where = "products.catalogId=? AND prices_lists.priceList=?";
        // When the service has no donations catalog id, no query runs and the loader delivers null
        // instead of a Cursor. A null sort order leaves row order to the provider.
        return (catId != null) ? getContext().getContentResolver().query(uri.getProductPriceUri(),
                ProductsQuery.PROJECTION,
                where,
                new String[]{catId, "Base"},
                null): null;
    }
}
