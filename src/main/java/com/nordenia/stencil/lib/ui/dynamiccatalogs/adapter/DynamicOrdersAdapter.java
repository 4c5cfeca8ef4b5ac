/*
 * Shows rows of a carts cursor as DynamicOrderItem views. newView creates a bare widget. bindView
 * turns the cursor's current row into a CartItem and hands it, together with the shared cart click
 * listener, to that widget.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.DynamicOrderItem;

public class DynamicOrdersAdapter extends CursorAdapter {
    private DynamicOrderItem.OnItemCartClickListener onItemCartClickListener;

    public DynamicOrdersAdapter(Context context, Cursor c, int flags,DynamicOrderItem.OnItemCartClickListener onItemCartClickListener) {
        super(context, c, flags);
        this.onItemCartClickListener = onItemCartClickListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new DynamicOrderItem(context);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The listener is set again on every bind because CursorAdapter recycles views across
        // rows, so each reused widget gets the same listener.
        DynamicOrderItem dynamicOrderItem = DynamicOrderItem.getFromView(view);
        CartItem cartItem = CartItem.initWithCursor(cursor);
        dynamicOrderItem.setOnItemCartClickListener(onItemCartClickListener);
        dynamicOrderItem.initView(cartItem);
    }

}
