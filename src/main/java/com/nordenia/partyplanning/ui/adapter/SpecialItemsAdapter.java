/*
 * Shows a mixed list in which Special entries become editable price rows and every other entry is
 * shown as a section header. Each position's view type comes from the runtime class of its
 * element, so the list may hold only Special objects and Strings. In editable mode, tapping a row
 * or its remove icon calls the registered listener and then refreshes the list. reloadItems
 * replaces the whole contents.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.Special;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class SpecialItemsAdapter extends BaseAdapter {
    /**
     * The two view-type constants must stay within 0 to getViewTypeCount() - 1, as BaseAdapter
     * requires.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_SPECIAL_ITEM = 1;
    public interface OnSpecialSelectedListener {
        void OnSpecialRemoved(Special p);
        void OnSpecialAdded(Special p, int idx);
    }
    /**
     * The adapter keeps its own list, so later changes to the caller's list have no effect until
     * reloadItems is called.
     */
    private List<Object> items = new ArrayList<Object>();
    private LayoutInflater mLayoutInflater;
    private OnSpecialSelectedListener mOnSpecialSelectedListener;
    private Context ctx;
    /**
     * When false, no click listeners are attached and rows are display-only.
     */
    private boolean isEditableSpecials;
    public SpecialItemsAdapter(Context ctx, List<Object> items, boolean ie) {
        this.ctx = ctx;
        mLayoutInflater = LayoutInflater.from(ctx);
        this.items.addAll(items);
        isEditableSpecials = ie;
    }

    public void setOnSpecialSelectedListener(OnSpecialSelectedListener listener) {
        this.mOnSpecialSelectedListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Special is treated as a header, and getView then casts it to
        // String.
        Object item = getItem(position);
        if (item instanceof Special) {
            return TYPE_SPECIAL_ITEM;
        }
        return TYPE_HEADER;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items are reloaded.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int tye = getItemViewType(position);
        if (tye == TYPE_SPECIAL_ITEM) {
            // ViewHolder caches the child lookups so a recycled Special row skips findViewById.
            ViewHolder holder = null;
            if(convertView == null) {
                convertView=mLayoutInflater.inflate(R.layout.stencil__partyplanning_view_cart_item_special, parent, false);
                holder=new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder=(ViewHolder)convertView.getTag();
            }
            final Special p=(Special)getItem(position);
            holder.labTitle.setText(p.Description);
            holder.labSku.setText(p.Sku);
            // Quantity is padded to at least two digits: 5 becomes "05", while 123 stays "123".
            holder.labQuantity.setText(String.format("%02d",p.QtySelected));
            // Element 0 of the split price fills the integer view and element 1 fills the cents
            // view.
            String[] tokens = NumberUtils.getDecimalNumberParts(String.valueOf(p.Price));
            String intVal = tokens[0];
            String centsVal = tokens[1];
            // Both branches set visibility because a recycled row may still carry the state from
            // its last use. INVISIBLE keeps the row's layout space.
            if(ctx.getResources().getBoolean(R.bool.HIDE_PRICE)){
                holder.labPriceTitle.setVisibility(View.INVISIBLE);
                holder.labPrice.setVisibility(View.INVISIBLE);
                holder.labCents.setVisibility(View.INVISIBLE);
            }else{
                holder.labPriceTitle.setVisibility(View.VISIBLE);
                holder.labPrice.setVisibility(View.VISIBLE);
                holder.labCents.setVisibility(View.VISIBLE);
                holder.labPrice.setText(intVal);
                holder.labCents.setText(centsVal);
            }
            // The promo price is shown even when HIDE_PRICE is true.
            tokens = NumberUtils.getDecimalNumberParts(String.valueOf(p.PromoPrice));
            intVal = tokens[0];
            centsVal = tokens[1];
            holder.labSpecialPrice.setText(intVal);
            holder.labSpecialCents.setText(centsVal);

            if(isEditableSpecials) {
                holder.linearParentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener must be set before this row is tapped, because it is called
                        // without a null check. The index passed is the row's position in the
                        // mixed list, headers included.
                        mOnSpecialSelectedListener.OnSpecialAdded(p, position);
                        notifyDataSetChanged();

                    }
                });

                holder.imgRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnSpecialSelectedListener.OnSpecialRemoved(p);
                        notifyDataSetChanged();

                    }
                });
            }
        } else {
            // Header rows are simple enough to skip a holder and look up the text view on each
            // bind.
            if(convertView == null) {
                convertView=mLayoutInflater.inflate(R.layout.stencil__partyplanning_summary_item_header, parent, false);
            }
            TextView rowText = (TextView) convertView.findViewById(R.id.text);
            String s=(String)getItem(position);
            rowText.setText(s);
        }

        return convertView;
    }

    /**
     * Clears and refills the internal list, then notifies the attached view so it rebinds.
     */
    public void reloadItems(List<Object> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView imgRemove;
        TextView labTitle;
        TextView labPriceTitle;
        TextView labPrice;
        TextView labCents;
        TextView labSpecialPrice;
        TextView labSpecialCents;
        TextView labSku;
        TextView labQuantity;
        LinearLayout linearParentLayout;
        public ViewHolder(View v) {
            imgRemove = (ImageView) v.findViewById(R.id.stencil__party_special_delete);
            labTitle=(TextView)v.findViewById(R.id.stencil__party_special_detail_title);
            labPriceTitle=(TextView)v.findViewById(R.id.stencil__party_special_detail_price_title);
            labPrice=(TextView)v.findViewById(R.id.textViewPriceViewPrice);
            labCents=(TextView)v.findViewById(R.id.stencil__party_special_cents);
            labSpecialPrice=(TextView)v.findViewById(R.id.stencil__party_special_discount_price);
            labSpecialCents=(TextView)v.findViewById(R.id.stencil__party_special_discount_cents);
            labSku=(TextView)v.findViewById(R.id.stencil__party_special_detail_sku);
            labQuantity=(TextView)v.findViewById(R.id.stencil__party_special_quantity);
            linearParentLayout = (LinearLayout) v.findViewById(R.id.stencil__layout_parent);
        }
    }

}
