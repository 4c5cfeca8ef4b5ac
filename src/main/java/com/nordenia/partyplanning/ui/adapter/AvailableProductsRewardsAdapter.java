/*
 * Supplies autocomplete suggestions from a fixed list of RewardProduct entries. The Filter keeps
 * the entries whose Description contains the typed text, ignoring case, and publishes them into
 * mRewards. getCount, getItem and getView read only mRewards, so nothing shows until a filter
 * result has been published. Each row shows the description, the SKU and RewardPrice split into
 * whole and cents parts; convertResultToString puts the chosen entry's Description into the text
 * field.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.RewardProduct;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class AvailableProductsRewardsAdapter  extends BaseAdapter implements Filterable {

    private LayoutInflater layoutInflater;
    /**
     * Filtered subset that is currently shown; publishResults replaces it as a whole on each
     * filter pass.
     */
    ArrayList<RewardProduct> mRewards = new ArrayList<>();

    /**
     * Full source list, taken by reference from the caller, so later changes to that list are seen
     * by the next filter pass.
     */
    ArrayList<RewardProduct> mAvailableRewards;

    public AvailableProductsRewardsAdapter(Context c, List<RewardProduct> rewards) {
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        mAvailableRewards = (ArrayList<RewardProduct>)rewards;
        layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Case-insensitive substring match, e.g. "cup" matches both "Coffee Cup" and "Cupcake Stand";
     * an empty input matches every entry because contains("") is true.
     */
    private List<RewardProduct> autocomplete(String input) {
        ArrayList<RewardProduct> queryResults = new ArrayList<RewardProduct>();
        for (RewardProduct temp: mAvailableRewards)
        {
            if (temp.Description.toLowerCase().contains(input.toLowerCase()))
                queryResults.add(temp);
        }

        return queryResults;
    }

    @Override
    public int getCount() {
        return this.mRewards.size();
    }

    @Override
    public RewardProduct getItem(int i) {
        return this.mRewards.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift whenever the filtered list changes.
        return i;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {

        final int position = pos;
        ViewHolder holder;

        // Each row is inflated once and its views are cached in a ViewHolder tag; recycled rows
        // reuse the cached views.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.stencil__partyplanning_view_reward_item, null);

            holder = new ViewHolder();
            holder.labName = (TextView) view.findViewById(R.id.stencil__party_reward_detail_title);
            holder.labSku = (TextView) view.findViewById(R.id.stencil__party_reward_detail_sku);
            holder.labPrice = (TextView) view.findViewById(R.id.stencil__party_reward_price);
            holder.labCents = (TextView) view.findViewById(R.id.stencil__party_reward_cents);
            holder.btnAdd = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_add);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        RewardProduct reward = getItem(position);

        holder.labName.setText(reward.Description);
        holder.labSku.setText(reward.Sku);

        // The price goes through its Java string form first, e.g. 12.5 becomes "12.5". Element 0
        // of the split is shown as the whole part and element 1 as the cents.
        String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(reward.RewardPrice));

        String priceValue = numberParts[0];
        String centsValue = numberParts[1];

        holder.labPrice.setText(priceValue);
        holder.labCents.setText(centsValue);

        return view;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private Filter mFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return ((RewardProduct) resultValue).Description;
        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            ArrayList<RewardProduct> queryResults;
            // performFiltering runs on a worker thread. A null constraint yields an empty list
            // instead of the full one.
            if (constraint != null) {
                queryResults = (ArrayList<RewardProduct>) autocomplete((String) constraint);
            } else {
                queryResults = new ArrayList<RewardProduct>();
            }

            results.values = queryResults;
            results.count = queryResults.size();
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread and swaps the list before notifying, so
            // getCount already sees the new size when the list redraws.
            mRewards = (ArrayList<RewardProduct>)results.values;
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            }else if (constraint == null) {
                // if no filter is given then invalidate all data
                notifyDataSetInvalidated();
            }
        }
    };

    static class ViewHolder {
        TextView labName;
        TextView labSku;
        TextView labPrice;
        TextView labCents;

        TextView btnAdd;
    }
}
