/*
 * Fills a list with summary rows from a mixed list, where Product and OrderItem entries become
 * content rows and every other entry is shown as a header string. Content rows show price,
 * description, SKU, ordered quantity and two counters, backorder and delivered. Tapping the
 * delivered or backorder area moves one unit between them, updating both the text and the bound
 * OrderItem. Views are recycled per row type, with a ViewHolder caching the content row's child
 * views.
 */
package com.nordenia.networkbuilder.ui.cashcarry.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class SummaryProductsAdapter extends BaseAdapter {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CONTENT = 1;

    private Context ctx;
    private final LayoutInflater inflater;
    /**
     * Own copy of the items; later changes to the caller's list appear only after reloadItems.
     */
    private List<Object> products = new ArrayList<>();

    public SummaryProductsAdapter(Context context, List<Object> products) {
        this.ctx =context;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.products.addAll(products);
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list recycle header and content rows separately, so getView can reuse
        // a convertView of the matching layout without checking it.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = this.getItem(position);
        // Anything that is neither Product nor OrderItem is a header, and getView casts it to
        // String.
        return (item instanceof Product || item instanceof OrderItem) ? TYPE_CONTENT : TYPE_HEADER;
    }

    public void reloadItems(List<Object> items) {
        this.products.clear();
        this.products.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.products.size();
    }

    @Override
    public Object getItem(int position) {
        return this.products.get(position);
    }

    @Override
    public long getItemId(int i) {
        Object item = this.getItem(i);
        // Product SKUs must parse as a long or this throws NumberFormatException; all other items
        // get id 0.
        return (item instanceof Product) ? Long.parseLong(((Product) this.products.get(i)).Sku): 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_CONTENT) {
            final NumberFormat formatter = NumberFormat.getNumberInstance();
            // Quantities are padded to two digits, e.g. 5 shows as 05; the click handlers parse
            // this text back with Integer.parseInt.
            formatter.setMinimumIntegerDigits(2);
            final ViewHolder holderRef;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cashcarry__private_summary_item, parent, false);

                holderRef = new ViewHolder();
                holderRef.mPriceView = (PriceView) convertView.findViewById(R.id.cc__product_price);
                holderRef.nameTextView = (TextView) convertView.findViewById(R.id.cc__product_title);
                holderRef.skuTextView = (TextView) convertView.findViewById(R.id.cc__product_sku);
                holderRef.qtyTextView = (TextView) convertView.findViewById(R.id.cc__product_quantity);
                holderRef.qtyBackorderTextView = (TextView) convertView.findViewById(R.id.cc__product_backorder_quantity);
                holderRef.qtyDeliveredTextView = (TextView) convertView.findViewById(R.id.cc__product_delivered_quantity);
                holderRef.image = (ImageView) convertView.findViewById(R.id.cc__product_image);
                holderRef.deliveredLinearLayout=(LinearLayout)convertView.findViewById(R.id.cc__product_delivered_substract_layout);
                holderRef.backorderLinearLayout=(LinearLayout)convertView.findViewById(R.id.cc__product_backorder_layout);

                // The holder rides on the view's tag so recycled rows skip the findViewById
                // lookups.
                convertView.setTag(holderRef);
            }
            else {
                holderRef = (ViewHolder) convertView.getTag();
            }

            final Object item = getItem(position);
            // Only OrderItem fields are bound here; a Product row gets the content layout but none
            // of these setters.
            if (item instanceof OrderItem) {
                OrderItem orderItem = (OrderItem)item;
                holderRef.mPriceView.setPrice(orderItem.Price);
                
                holderRef.nameTextView.setText(orderItem.Description);
                holderRef.skuTextView.setText(orderItem.Sku);
                holderRef.qtyTextView.setText( formatter.format(orderItem.Qty));
                // An item with nothing on backorder or delivered yet shows its whole quantity as
                // backorder, e.g. Qty 3 displays backorder 03 and delivered 00; the OrderItem
                // itself is not changed until a tap.
                if ((orderItem.BkOdrQty==0)&& (orderItem.Delivered==0)) {
                    holderRef.qtyBackorderTextView.setText(formatter.format(orderItem.Qty));
                    holderRef.qtyDeliveredTextView.setText(formatter.format(orderItem.Delivered));
                }
                else {
                    holderRef.qtyBackorderTextView.setText(formatter.format(orderItem.BkOdrQty));
                    holderRef.qtyDeliveredTextView.setText(formatter.format(orderItem.Delivered));
                }
                // With no Path the image view is left as it is.
                if( orderItem.Path != null && !orderItem.Path.isEmpty()) {
                    ImageLoader.loadBitmap(ctx.getResources(), orderItem.Path, holderRef.image);

                }
            }
            // Listeners are set on every bind, not only on inflation, so a recycled row's handlers
            // act on the current item and holder.
            holderRef.deliveredLinearLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    String originalBackorderQtyStr=holderRef.qtyBackorderTextView.getText().toString();
                    // Empty text counts as zero.
                    if(originalBackorderQtyStr==null || originalBackorderQtyStr.equals(""))originalBackorderQtyStr="0";
                    int originalBackorderQty=Integer.parseInt(originalBackorderQtyStr);
                    // Nothing happens once backorder is zero; otherwise one unit moves to
                    // delivered, e.g. backorder 03 and delivered 00 become 02 and 01, and the
                    // OrderItem gets BkOdrQty 2 and Delivered 1.
                    if(originalBackorderQty>0) {
                        originalBackorderQty-=1;
                        holderRef.qtyBackorderTextView.setText(formatter.format(originalBackorderQty));
                        String originalDeliverableQtyStr=holderRef.qtyDeliveredTextView.getText().toString();
                        if(originalDeliverableQtyStr==null || originalDeliverableQtyStr.equals(""))originalDeliverableQtyStr="0";
                        int deliveredQty=  Integer.parseInt(originalDeliverableQtyStr) + 1;
                        holderRef.qtyDeliveredTextView.setText(formatter.format(deliveredQty));
                        // Both counters are written back together so the item matches what the row
                        // shows.
                        if (item instanceof OrderItem) {
                            ((OrderItem) item).BkOdrQty = originalBackorderQty;
                            ((OrderItem) item).Delivered = deliveredQty;
                        }
                    }
                }
            });

            holderRef.backorderLinearLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    String originalDeliverableQtyStr=holderRef.qtyDeliveredTextView.getText().toString();
                    if(originalDeliverableQtyStr==null ||originalDeliverableQtyStr.equals(""))originalDeliverableQtyStr="0";
                    int originalDelivered=Integer.parseInt(originalDeliverableQtyStr);
                   // The reverse move: one delivered unit goes back to backorder, and nothing
                   // happens when delivered is already zero.
                   if(originalDelivered>0) {
                        originalDelivered-=1;
                        holderRef.qtyDeliveredTextView.setText(formatter.format(originalDelivered));
                        String backorderQtyStr=holderRef.qtyBackorderTextView.getText().toString();
                        if(backorderQtyStr==null ||backorderQtyStr.equals(""))backorderQtyStr="0";
                        int backorder=  Integer.parseInt(backorderQtyStr) + 1;
                        holderRef.qtyBackorderTextView.setText(formatter.format(backorder));
                        if (item instanceof OrderItem) {
                            ((OrderItem) item).Delivered = originalDelivered;
                            ((OrderItem) item).BkOdrQty = backorder;
                        }
                    }
                }
            });
        }
        else {
            if (convertView == null) {
                // Header rows reuse a recycled header view; the view type keeps content views from
                // arriving here.
                convertView = inflater.inflate(R.layout.stencil__enroll_summary_item_header, parent, false);
            }

            final TextView title = (TextView)convertView.findViewById(R.id.text);
            // Header entries must be Strings; any other non-content type fails this cast.
            String item = (String)getItem(position);
            title.setText(item);
        }

        return convertView;
    }

    /**
     * Child views of a content row, looked up once at inflation.
     */
    static class ViewHolder {
        ImageView image;
        PriceView mPriceView;

        TextView nameTextView;
        TextView skuTextView;
        TextView qtyTextView;
        TextView qtyBackorderTextView;
        TextView qtyDeliveredTextView;
        LinearLayout deliveredLinearLayout;
        LinearLayout backorderLinearLayout;


    }
}
