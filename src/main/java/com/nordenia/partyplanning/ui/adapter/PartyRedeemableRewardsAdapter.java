/*
 * Drives a list in which each row is one PartyReward from the order, copied from data.PartyRewards
 * at construction or replaced through reloadItems. Each row shows a hint and a remaining-allowance
 * text chosen by the reward's Type, and an autocomplete search field. The field draws its
 * candidates either from the reward's own Products or from CommonsService by the reward's
 * categories. Below it is a strip of already chosen items, rebuilt on every bind from
 * data.order.Rewards entries with the same RewardId. Picking a candidate, tapping a chosen item or
 * tapping its delete icon changes the shared PartyReward counters (Qty, Amount) and the chosen
 * entry's Qty in place, then calls the listener, so in editable mode setOnRewardSelectedListener
 * must be called before the user can interact.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.PartyOrderPojo;
import com.nordenia.partyplanning.core.entity.PartyReward;
import com.nordenia.partyplanning.core.entity.RewardProduct;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Reward;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.AutoCompleteTextViewRewards;

import java.util.ArrayList;
import java.util.List;

public class PartyRedeemableRewardsAdapter extends BaseAdapter {

	/**
	 * Typed as Object, but getItemId and getView cast every element to PartyReward, so only
	 * PartyReward objects may be put here, including through reloadItems.
	 */
	private List<Object> rewards = new ArrayList<Object>();
	private Context ctx;
	private final LayoutInflater inflater;
	/**
	 * Its order.Rewards list is read on every bind to build each row's chosen-items strip. New
	 * picks are handed to OnRewardSelected rather than added to it here, so they appear in a row
	 * only after other code adds them to that list and the row is redrawn.
	 */
	private PartyOrderPojo data;
	private CommonsService commonModuleManager;
	private OnRewardSelectedListener onRewardSelectedListener;
	/**
	 * Chooses the candidate source: true uses the reward's own Products, false asks
	 * commonModuleManager by category.
	 */
	private boolean usesIEPRewardsProducts;
	/**
	 * When false, the search field is disabled and no click handlers are attached to the field,
	 * the chosen items or their delete icons.
	 */
	private boolean isEditableRewards;

	/**
	 * Callbacks fired after the adapter has already updated the reward counters;
	 * OnRewardOutOfLimit receives the reward's Type string when a pick would exceed its limit.
	 */
	public interface OnRewardSelectedListener {
		void OnRewardSelected(com.nordenia.partyplanning.core.entity.Reward reward, int position);
		void OnRewardAdded(com.nordenia.partyplanning.core.entity.Reward reward, int position);
		void OnRewardDeleted(com.nordenia.partyplanning.core.entity.Reward reward, int position);
		void OnRewardOutOfLimit(String type);
	}

	static class ViewHolder {
		AutoCompleteTextViewRewards txtSearchItem;
		TextView labRewardMaxDescription;
		LinearLayout linearSelectedItems;
	}

	/**
	 * The rewards list is a separate list filled with the elements of data.PartyRewards at this
	 * point, so later additions to data.PartyRewards show only after reloadItems.
	 */
	public PartyRedeemableRewardsAdapter(Context ctx,PartyOrderPojo data , CommonsService commonModuleManager, boolean usesIEPRewardsProducts, boolean editableOrder) {
		this.ctx = ctx;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
		this.commonModuleManager = commonModuleManager;
		this.usesIEPRewardsProducts = usesIEPRewardsProducts;
		this.rewards.addAll(data.PartyRewards);

		this.isEditableRewards = editableOrder;
	}

	/**
	 * Returns the same listener that setOnRewardSelectedListener stored.
	 */
	public OnRewardSelectedListener getOnItemRemovedListener() {
		return onRewardSelectedListener;
	}

	public void setOnRewardSelectedListener(OnRewardSelectedListener onRewardSelectedListener) {
		this.onRewardSelectedListener = onRewardSelectedListener;
	}

	/**
	 * Replaces the whole contents and redraws every visible row.
	 */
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

		// A new row is inflated and configured once and its holder is stored in the tag; recycled
		// rows reuse that holder. A threshold of 1 shows suggestions after one typed character.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.partyplanning_redeemable_rewards_item, parent, false);

			holder = new ViewHolder();
			holder.txtSearchItem = (AutoCompleteTextViewRewards) convertView.findViewById(R.id.partyplanning_rewards_search_item);
			holder.txtSearchItem.setThreshold(1);
			holder.txtSearchItem.setDropDownVerticalOffset(3);
			holder.txtSearchItem.setDropDownBackgroundResource(R.drawable.pinview_edit_text_focused);
			holder.labRewardMaxDescription = (TextView) convertView.findViewById(R.id.partyplanning_rewards_quantity_description);
			holder.linearSelectedItems	=(LinearLayout) convertView.findViewById(R.id.partyplanning_rewards_items_selected);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final PartyReward reward = (PartyReward)getItem(position);
		String listCategories;

		// A recycled row may have been hidden by an earlier CreditOnOrder binding, so visibility
		// is restored before the switch.
		holder.txtSearchItem.setVisibility(View.VISIBLE);
		holder.txtSearchItem.setDropDownBackgroundResource(R.drawable.pinview_edit_text_focused);
		holder.labRewardMaxDescription.setVisibility(View.VISIBLE);
		// Discount and Product share the same strings. Items left are MaxItems - Qty (MaxItems 3,
		// Qty 1 gives 2), while Credit shows MaxAmount - Amount. A Type not listed here keeps
		// whatever text a recycled row last held.
		switch (reward.Type) {

			case "Discount":

				holder.txtSearchItem.setHint(this.ctx.getString(R.string.party_planning__closing_rewards_discount_hint, reward.Discount + "%"));
				holder.labRewardMaxDescription.setText(this.ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, reward.Discount + "%"));

				break;

			case "Free":

				holder.txtSearchItem.setHint(this.ctx.getString(R.string.party_planning__closing_rewards_free_hint));
				holder.labRewardMaxDescription.setText(this.ctx.getString(R.string.party_planning__closing_rewards_free_availability, reward.MaxItems - reward.Qty));

				break;

			case "Product":

				holder.txtSearchItem.setHint(this.ctx.getString(R.string.party_planning__closing_rewards_discount_hint, reward.Discount + "%"));
				holder.labRewardMaxDescription.setText(this.ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, reward.Discount + "%"));

				break;

			case "Credit":

				holder.txtSearchItem.setHint(this.ctx.getString(R.string.party_planning__closing_rewards_credit_hint));
				holder.labRewardMaxDescription.setText(this.ctx.getString(R.string.party_planning__closing_rewards_credit_availability, reward.MaxAmount - reward.Amount));

				break;

			case "CreditOnOrder":

				holder.txtSearchItem.setVisibility(View.GONE);
				holder.labRewardMaxDescription.setVisibility(View.GONE);

				break;

		}

		// For categories Bags and Tops this gives "[Bags, Tops]", which becomes "Bags, Tops" after
		// the strip below.
		listCategories = reward.Categories.toString();

		// Strip the surrounding brackets of the list's string form
		listCategories =  listCategories.substring(1, listCategories.length() - 1);

		if (isEditableRewards) {

			if (usesIEPRewardsProducts) {

				List<RewardProduct> listAvailableRewards = reward.Products;

				// Candidates come straight from the reward's Products list, with no category
				// lookup.
				AvailableProductsRewardsAdapter adapter = new AvailableProductsRewardsAdapter(this.ctx, listAvailableRewards);

				holder.txtSearchItem.setAdapter(adapter);

			} else {

				List<Reward> listAvailableRewards;

				// The comma-separated category string built above is the lookup key.
				listAvailableRewards = this.commonModuleManager.getRewards(listCategories);

				AvailableRewardsAdapter adapter = new AvailableRewardsAdapter(ctx, listAvailableRewards, reward.Discount, reward.Type);

				holder.txtSearchItem.setAdapter(adapter);
			}



			// The listener is replaced on every bind, so it always refers to this row's current
			// reward and holder, even on a recycled view.
			holder.txtSearchItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {


					Utils.hideKeyboard(holder.txtSearchItem);
					// Clears the typed query so the field is empty after each pick.
					holder.txtSearchItem.setText("");

					// The picked item is cast to the library Reward type in both candidate
					// branches.
					Reward rewardSelected = (Reward) parent.getItemAtPosition(position);

					com.nordenia.partyplanning.core.entity.Reward rewardToIncrease = null;
					// Looks for an already chosen entry with the same RewardId and sku; if several
					// match, the last one found is used.
					for ( com.nordenia.partyplanning.core.entity.Reward alreadySelectedReward : data.order.Rewards) {

						if (alreadySelectedReward.RewardId.equals(reward.RewardId) && rewardSelected.sku.equals(alreadySelectedReward.Sku)) {
							rewardToIncrease = alreadySelectedReward;
						}

					}

					// An existing match only has its quantity raised, so the same sku never gets a
					// second entry from this handler.
					if (rewardToIncrease != null) {

						boolean isCredit = reward.Type.equals("Credit");
						// Credit requires that one more unit stays strictly below MaxAmount:
						// MaxAmount 50, Amount 30, Price 20 gives 0, which is refused. Other types
						// need at least one item left.
						if (isCredit ? (reward.MaxAmount - (reward.Amount + rewardToIncrease.Price)) > 0 : (reward.MaxItems - reward.Qty) > 0) {
							reward.Qty = reward.Qty + 1;
							if (isCredit) {
								reward.Amount = reward.Amount + rewardToIncrease.Price;
							}
							rewardToIncrease.Qty = rewardToIncrease.Qty +1;
							onRewardSelectedListener.OnRewardAdded(rewardToIncrease, position);
							// The redraw rebuilds the chosen-items strip, so the raised Qty shows
							// up in the row.
							notifyDataSetChanged();
						} else{

							onRewardSelectedListener.OnRewardOutOfLimit(reward.Type);

						}

					} else {

						// No existing entry: a new one is built according to the reward type.
						switch ( reward.Type ) {

							case "Discount":

								if ((reward.MaxItems - reward.Qty) > 0) {
									reward.Qty = reward.Qty + 1;

									com.nordenia.partyplanning.core.entity.Reward addedReward = new com.nordenia.partyplanning.core.entity.Reward();
									addedReward.RewardId = reward.RewardId;
									addedReward.Description = rewardSelected.name;
									addedReward.Sku =  rewardSelected.sku;
									addedReward.Qty = 1;
									// The candidate price is a string, so a non-numeric value
									// throws NumberFormatException.
									addedReward.Price = Double.parseDouble(rewardSelected.price);
									// Discount 25 gives 0.75, so a Price of 40.0 yields a
									// RewardPrice of 30.0.
									double percentage = (100.0 - reward.Discount) / 100.0;
									addedReward.RewardPrice = addedReward.Price * percentage;

									// The new entry is passed only to the listener; it is not
									// added to data.order.Rewards here.
									onRewardSelectedListener.OnRewardSelected(addedReward, position);

									// Updates the text at once with the new remaining count,
									// before the redraw.
									holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, reward.Discount + "%"));
									notifyDataSetChanged();
								} else{

									onRewardSelectedListener.OnRewardOutOfLimit(reward.Type);

								}

								break;

							case "Free":

								if ((reward.MaxItems - reward.Qty) > 0) {
									reward.Qty = reward.Qty + 1;

									com.nordenia.partyplanning.core.entity.Reward addedReward = new com.nordenia.partyplanning.core.entity.Reward();
									addedReward.RewardId = reward.RewardId;
									addedReward.Description = rewardSelected.name;
									addedReward.Sku =  rewardSelected.sku;
									addedReward.Qty = 1;
									addedReward.Price = Double.parseDouble(rewardSelected.price);
									// Free items keep their list Price but carry a RewardPrice of
									// zero.
									addedReward.RewardPrice = addedReward.Price * 0;

									onRewardSelectedListener.OnRewardSelected(addedReward, position);

									holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_free_availability,
											reward.MaxItems - reward.Qty));
									notifyDataSetChanged();
								} else{

									onRewardSelectedListener.OnRewardOutOfLimit(reward.Type);

								}

								break;

							// Product and CreditOnOrder picks without an existing entry change
							// nothing and call no listener.
							case "Product":


								break;
							case "Credit":

								// Same strict credit check as above, using the candidate's price:
								// Amount plus price must stay below MaxAmount.
								if ((reward.MaxAmount - (reward.Amount + Double.parseDouble(rewardSelected.price))) > 0) {

									reward.Qty = reward.Qty + 1;

									reward.Amount = reward.Amount + Double.parseDouble(rewardSelected.price);

									com.nordenia.partyplanning.core.entity.Reward addedReward = new com.nordenia.partyplanning.core.entity.Reward();
									addedReward.RewardId = reward.RewardId;
									addedReward.Description = rewardSelected.name;
									addedReward.Sku =  rewardSelected.sku;
									addedReward.Qty = 1;
									addedReward.Price = Double.parseDouble(rewardSelected.price);
									// Credit items are charged at full price against the credit.
									addedReward.RewardPrice = addedReward.Price;

									onRewardSelectedListener.OnRewardSelected(addedReward, position);

									holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_credit_availability,
											reward.MaxAmount - reward.Amount));

									notifyDataSetChanged();
								} else{

									onRewardSelectedListener.OnRewardOutOfLimit(reward.Type);

								}

								break;

							case "CreditOnOrder":

								break;
						}
					}
				}
			});

		} else {

			// Read-only rows show the field but accept no input.
			holder.txtSearchItem.setEnabled(false);
		}

		// Clears views from a previous binding, because the strip is rebuilt from the order on
		// every getView.
		holder.linearSelectedItems.removeAllViews();
		for (final com.nordenia.partyplanning.core.entity.Reward selectedReward : this.data.order.Rewards) {

			if (selectedReward.RewardId.equals(reward.RewardId)) {
				// Each chosen entry for this reward gets its own item view; entries are not
				// filtered by Qty, so one with Qty 0 is still drawn on the next bind.
				final LinearLayout rewardView = (LinearLayout) inflater.inflate(R.layout.stencil__partyplanning_view_reward_item_added, null);

				final TextView labName = (TextView) rewardView.findViewById(R.id.stencil__party_reward_detail_title);
				final TextView labSku = (TextView) rewardView.findViewById(R.id.stencil__party_reward_detail_sku);
				final TextView labQty = (TextView) rewardView.findViewById(R.id.stencil__party_reward_detail_qty);
				final TextView labPrice = (TextView) rewardView.findViewById(R.id.stencil__party_reward_price);
				final TextView labCents = (TextView) rewardView.findViewById(R.id.stencil__party_reward_cents);
				final TextView labDiscountPrice = (TextView) rewardView.findViewById(R.id.stencil__party_reward_discount_price);
				final TextView labDiscountCents = (TextView) rewardView.findViewById(R.id.stencil__party_reward_discount_cents);
				final ImageView imgDelete = (ImageView) rewardView.findViewById(R.id.stencil__party_reward_delete);

				if (isEditableRewards) {
					// Tapping a chosen item adds one more of it, under the same limits as the
					// suggestion handler.
					rewardView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean isCredit = reward.Type.equals("Credit");
							if (isCredit ? (reward.MaxAmount - (reward.Amount + selectedReward.Price)) > 0 : (reward.MaxItems - reward.Qty) > 0) {

								reward.Qty = reward.Qty + 1;

								if (isCredit) {
									reward.Amount = reward.Amount + selectedReward.Price;
								}

								selectedReward.Qty =  selectedReward.Qty + 1;

								onRewardSelectedListener.OnRewardAdded(selectedReward, position);

								labQty.setText(String.valueOf(selectedReward.Qty));

								// There is no notifyDataSetChanged here, so the header texts are
								// refreshed directly from the new counters.
								switch ( reward.Type ) {

									case "Discount":

										holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_discount_hint, reward.Discount + "%"));
										holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, reward.Discount + "%"));

										break;

									case "Free":

										holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_free_hint));
										holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_free_availability, reward.MaxItems - reward.Qty));

										break;

									case "Product":

										holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_discount_hint, reward.Discount + "%"));
										holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, reward.Discount + "%"));

										break;

									case "Credit":

										holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_credit_hint));
										holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_credit_availability, reward.MaxAmount - reward.Amount));

										break;

									case "CreditOnOrder":

										holder.txtSearchItem.setVisibility(View.GONE);
										holder.labRewardMaxDescription.setVisibility(View.GONE);

										break;

								}


							} else{

								onRewardSelectedListener.OnRewardOutOfLimit(reward.Type);

							}
						}
					});

					imgDelete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only acts while the reward has a counted quantity; otherwise the tap
							// does nothing.
							if (reward.Qty > 0) {

								reward.Qty = reward.Qty - 1;

								selectedReward.Qty = selectedReward.Qty - 1;

								// Discount lowers Amount by the discounted RewardPrice and the
								// other types by the full Price: a Discount item with Price 40 and
								// RewardPrice 30 lowers Amount by 30.
								if (reward.Type.equals("Discount")) {

									reward.Amount = reward.Amount - selectedReward.RewardPrice;

								} else {
									reward.Amount = reward.Amount - selectedReward.Price;
								}

								onRewardSelectedListener.OnRewardDeleted(selectedReward, position);

								labQty.setText(String.valueOf(selectedReward.Qty));

								switch ( reward.Type ) {

									case "Discount":

										holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_discount_hint, reward.Discount + "%"));
										holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, reward.Discount + "%"));

										break;

									case "Free":

										holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_free_hint));
										holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_free_availability, reward.MaxItems - reward.Qty));

										break;

									case "Product":

										holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_discount_hint, reward.Discount + "%"));
										holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_discount_availability, reward.MaxItems - reward.Qty, reward.Discount + "%"));

										break;

									case "Credit":

										holder.txtSearchItem.setHint(ctx.getString(R.string.party_planning__closing_rewards_credit_hint));
										holder.labRewardMaxDescription.setText(ctx.getString(R.string.party_planning__closing_rewards_credit_availability, reward.MaxAmount - reward.Amount));

										break;

									case "CreditOnOrder":

										holder.txtSearchItem.setVisibility(View.GONE);
										holder.labRewardMaxDescription.setVisibility(View.GONE);

										break;

								}

								// The view is removed at zero, but the entry stays in
								// data.order.Rewards unless the listener removes it, so a later
								// redraw shows it again with quantity 0.
								if (selectedReward.Qty == 0) {
									holder.linearSelectedItems.removeView(rewardView);
								}

							}

						}
					});
				}

				labName.setText(selectedReward.Description);
				labSku.setText(selectedReward.Sku );
				labQty.setText(String.valueOf(selectedReward.Qty));

				String[] numberParts;
				String priceValue;
				String centsValue;
				// The price text is split, and its first two parts fill the whole-number and cents
				// labels.
				numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(selectedReward.Price));
				priceValue = numberParts[0];
				centsValue = numberParts[1];
				labPrice.setText(priceValue);
				labCents.setText(centsValue);

				// The same split is applied to the price after the reward is applied.
				numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(selectedReward.RewardPrice));
				priceValue = numberParts[0];
				centsValue = numberParts[1];
				labDiscountPrice.setText(priceValue);
				labDiscountCents.setText(centsValue);

				holder.linearSelectedItems.addView(rewardView);
			}

		}

		return convertView;
	}
}
