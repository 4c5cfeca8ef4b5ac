/*
 * Shows each PartyReward's Description in a single-text row, reusing rows through a ViewHolder
 * kept in the view's tag. The list is typed as Object, but getItemId and getView cast every
 * element to PartyReward, so reloadItems must receive only PartyReward objects.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.PartyReward;
import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.List;

public class PartyRewardsAdapter extends BaseAdapter {

	private List<Object> rewards = new ArrayList<Object>();
	private Context ctx;
	private final LayoutInflater inflater;


	static class ViewHolder {
		TextView labReward;
	}

	/**
	 * The given rewards are copied into the adapter's own list, so later changes to the caller's
	 * list show only after reloadItems.
	 */
	public PartyRewardsAdapter(Context ctx, List<PartyReward> rewards) {
		this.ctx = ctx;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rewards.addAll(rewards);
	}

	public void reloadItems(List<Object> items) {
		this.rewards.clear();
		this.rewards.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rewards.size();
	}

	@Override
	public Object getItem(int position) {
		return rewards.get(position);
	}

	@Override
	public long getItemId(int position) {
		// RewardId is parsed as a long, so a non-numeric id throws NumberFormatException.
		return Long.parseLong(((PartyReward) rewards.get(position)).RewardId);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// The row is inflated once and its label cached; recycled rows only get new text.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.partyplanning_rewards_item, parent, false);

			holder = new ViewHolder();

			holder.labReward = (TextView) convertView.findViewById(R.id.lab_reward);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PartyReward reward = (PartyReward)getItem(position);

		holder.labReward.setText(reward.Description);

		return convertView;
	}
}
