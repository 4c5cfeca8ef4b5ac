/*
 * Supplies autocomplete suggestions from a fixed list of Reward entries, matched by name without
 * regard to case. The Filter publishes matches into mRewards, the only list that getCount, getItem
 * and getView read. The price shown in each row depends on the reward type given to the
 * constructor: a "Discount" reward is reduced by the discount percentage, a "Free" reward shows
 * zero, and every other type shows the stored price. That value is split into whole and cents
 * parts for the row.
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

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.entity.Reward;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that displays items of type <code>Reward</code>, filterable by name.
 */
public class AvailableRewardsAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater layoutInflater;
    ArrayList<Reward> mRewards = new ArrayList<>();
    /**
     * Percentage off, used only when type is "Discount"; 0 leaves the price unchanged.
     */
    private int discount = 0;
    /**
     * Selects the pricing rule in getView. It must not be null, because a switch on a null String
     * throws NullPointerException.
     */
    private String type;

    ArrayList<Reward> mAvailableRewards;

    public AvailableRewardsAdapter(Context c, List<Reward> rewards, int discount, String type) {
        // The caller's list is kept by reference and must be an ArrayList, or the cast throws
        // ClassCastException.
        mAvailableRewards = (ArrayList<Reward>)rewards;
        layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.discount = discount;
        this.type = type;
    }

    /**
     * Keeps the rewards whose name contains the input, ignoring case; an empty input keeps all of
     * them.
     */
    private List<Reward> autocomplete(String input) {
        ArrayList<Reward> queryResults = new ArrayList<Reward>();
        for (Reward temp: mAvailableRewards)
        {
            if (temp.name.toLowerCase().contains(input.toLowerCase()))
                queryResults.add(temp);
        }

        return queryResults;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {

        final int position = pos;
        ViewHolder holder;

        // Each row is inflated once and its views are cached in the tag, so recycled rows skip the
        // findViewById lookups.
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

        Reward reward = getItem(position);

        holder.labName.setText(reward.name);
        holder.labSku.setText(reward.sku);

        double value;
        // Each case parses reward.price with Double.parseDouble, so a price that is not numeric
        // throws NumberFormatException while the row is drawn.
        switch (type){
            case "Product":
                // product price
                value = Double.parseDouble(reward.price);
                break;
            case "Discount":
                // % discount
                double amount = ((double)(100 - discount)) / 100;
                value = Double.parseDouble(reward.price) * amount;
                break;
            case "Free":
                // free product
                amount = 0;
                value = Double.parseDouble(reward.price) * amount;
                break;
            // Credit rewards show the stored price as is, the same as any type not listed.
            case "Credit":
                value = Double.parseDouble(reward.price);
                break;
            default:
                value = Double.parseDouble(reward.price);
                break;
        }

        // String.valueOf turns the double into its Java string form, e.g. 15.0 becomes "15.0",
        // before it is split into whole part and cents.
        String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(value));

        String priceValue = numberParts[0];
        String centsValue = numberParts[1];

        holder.labPrice.setText(priceValue);
        holder.labCents.setText(centsValue);

        return view;
    }

    @Override
    public int getCount() {
        return this.mRewards.size();
    }

    @Override
    public Reward getItem(int i) {
        return this.mRewards.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift whenever the filter result changes.
        return i;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private Filter mFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return ((Reward) resultValue).name;
        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            ArrayList<Reward> queryResults;
            if (constraint != null) {
                // Runs on the filter's worker thread; a null constraint gives an empty result
                // rather than the full list.
                queryResults = (ArrayList<Reward>) autocomplete((String) constraint);
            } else {
                queryResults = new ArrayList<Reward>();
            }

            results.values = queryResults;
            results.count = queryResults.size();
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is swapped on the UI thread before notification, so the redraw reads the
            // new contents.
            mRewards = (ArrayList<Reward>)results.values;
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
