/*
 * Shows the items of a cart, one row per CartItem. A row shows the description, a picture decoded
 * from the item's file path, the SKU, the quantity padded to two digits and the base price split
 * into whole and cents parts. A boolean resource can hide the price fields. For an editable cart,
 * tapping the remove icon or the row reports the item and its position to the registered
 * OnItemSelectedListener, then refreshes the list.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.List;

public class CartItemAdapter extends ArrayAdapter<CartItem> {
    private LayoutInflater mLayoutInflater;
    /**
     * Receives the remove and tap events. It must be set before an editable cart is shown, because
     * the click handlers call it directly.
     */
    private OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Fixed at construction; it decides whether getView attaches any click handlers.
     */
    private boolean isEditableCart;

    public OnItemSelectedListener getmOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

    public void setmOnItemSelectedListener(OnItemSelectedListener mOnItemSelectedListener) {
        this.mOnItemSelectedListener = mOnItemSelectedListener;
    }

    public CartItemAdapter(Context context, List<CartItem> objects, boolean isEditableCart) {
        super(context, R.layout.stencil__partyplanning_view_cart_item, objects);
        mLayoutInflater = LayoutInflater.from(context);
        this.isEditableCart = isEditableCart;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            // Inflating with the parent and false takes the parent's layout params without
            // attaching the row; ListView attaches it itself.
            convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_view_cart_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final CartItem item = getItem(position);

        viewHolder.labTitle.setText(item.description);
        // The bitmap is decoded from the file on every bind. The else branch clears the image so a
        // recycled row does not keep the previous item's picture.
        if (item.drawablePath != null && !item.drawablePath.isEmpty()) {
            viewHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
        } else {
            viewHolder.imgPicture.setImageDrawable(null);
        }
        viewHolder.labSku.setText(item.sku);
        // Pads to at least two digits, e.g. quantity 3 shows as "03" and 12 as "12".
        viewHolder.labQuantity.setText(String.format("%02d", item.quantity));

        String[] numberParts = NumberUtils.getDecimalNumberParts(item.basePrice);

        String priceValue = numberParts[0];
        String centsValue = numberParts[1];

        // Both branches set visibility explicitly, because a recycled row may carry either state
        // from its last use.
        if (Boolean.valueOf(getContext().getResources().getBoolean(R.bool.HIDE_PRICE))) {
            viewHolder.labPriceTitle.setVisibility(View.INVISIBLE);
            viewHolder.labPrice.setVisibility(View.INVISIBLE);
            viewHolder.labCents.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.labPriceTitle.setVisibility(View.VISIBLE);
            viewHolder.labPrice.setVisibility(View.VISIBLE);
            viewHolder.labCents.setVisibility(View.VISIBLE);
            viewHolder.labPrice.setText(priceValue);
            viewHolder.labCents.setText(centsValue);
        }

        if (isEditableCart) {

            // New handlers are created on each bind, so they capture this row's current item and
            // position rather than those of the row's earlier use.
            viewHolder.imgRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemSelectedListener.OnItemRemoved(item, position);
                    // The list is redrawn after the callback so that any change the listener makes
                    // to the data shows up.
                    notifyDataSetChanged();
                }
            });

            viewHolder.linearParentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemSelectedListener.OnItemAdded(item, position);
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }

    /**
     * Callbacks for an editable cart: OnItemRemoved fires from the remove icon and OnItemAdded
     * from a tap on the row.
     */
    public interface OnItemSelectedListener {
        public void OnItemRemoved(CartItem cartProduct, int position);

        public void OnItemAdded(CartItem cartProduct, int position);
    }

    private class ViewHolder {
        ImageView imgPicture;
        ImageView imgRemove;
        TextView labTitle;
        TextView labPriceTitle;
        TextView labPrice;
        TextView labCents;
        TextView labSku;
        TextView labQuantity;
        LinearLayout linearParentLayout;

        /**
         * Looks up the row's views once per inflated row; getView then reuses them from the tag.
         */
        public ViewHolder(View v) {
            imgPicture = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_detail_image);
            imgRemove = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_delete);
            labTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_title);
            labPriceTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
            labPrice = (TextView) v.findViewById(R.id.textViewPriceViewPrice);
            labCents = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_cents);
            labSku = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_sku);
            labQuantity = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_quantity);
            linearParentLayout = (LinearLayout) v.findViewById(R.id.stencil__layout_parent);
        }

    }


}
