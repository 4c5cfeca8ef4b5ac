/*
 * Shows rows of a parties cursor, using a CatalogOrderItem on large screens and a DynamicOrderItem
 * on others. newView and bindView both ask isTablet, so bindView expects the same widget type that
 * newView built for that row. Each bind turns the current row into a PartyItem before handing it
 * to the widget.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.CatalogOrderItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.DynamicOrderItem;

public class DynamicPartiesAdapter extends CursorAdapter {

    private DynamicOrderItem.OnItemPartyClickListener onItemPartyClickListener;
    private Context context;

    public DynamicPartiesAdapter(Context context, Cursor c, DynamicOrderItem.OnItemPartyClickListener onItemPartyClickListener) {
        // Flag 0 turns off CursorAdapter's automatic requery and its content observer.
        super(context, c, 0);
        this.onItemPartyClickListener = onItemPartyClickListener;
        this.context=context;
    }


    /**
     * This constructor sets no listener, so phone rows are given a null party click listener.
     */
    public DynamicPartiesAdapter(Context context, Cursor c) {
        super(context, c, 0);
        this.context=context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return isTablet() ? new CatalogOrderItem(context) : new DynamicOrderItem(context);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        PartyItem partyItem = PartyItem.initWithCursor(cursor);
        if (!isTablet()) {
            DynamicOrderItem dynamicOrderItem = DynamicOrderItem.getFromView(view);
            dynamicOrderItem.setOnItemPartyClickListener(onItemPartyClickListener);
            dynamicOrderItem.initView(partyItem);
        }else{
            CatalogOrderItem catalogOrderItem = CatalogOrderItem.getFromView(view);
            catalogOrderItem.initView(partyItem);
        }
    }

    /**
     * Masking screenLayout keeps only its size bits, which are then compared with
     * SCREENLAYOUT_SIZE_LARGE, so large and xlarge screens both count.
     */
    private boolean isTablet(){
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
