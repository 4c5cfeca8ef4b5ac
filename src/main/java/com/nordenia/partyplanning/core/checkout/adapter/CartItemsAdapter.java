/*
 * ArrayAdapter over catalog product items; the constructor hands the list and row resource to
 * ArrayAdapter and keeps a LayoutInflater built from the same context.
 */
package com.nordenia.partyplanning.core.checkout.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;

import java.util.List;

public class CartItemsAdapter extends ArrayAdapter<ProductItem> {

    private LayoutInflater mLayoutInflater;

    public CartItemsAdapter(Context context, int textViewResourceId, List<ProductItem> objects) {
        super(context, textViewResourceId, objects);
        mLayoutInflater = LayoutInflater.from(context);
    }
}
