package com.nordenia.networkbuilder.ui.cashcarry.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.ui.cashcarry.CardInfoFragment;
import com.nordenia.networkbuilder.ui.cashcarry.order.CardOrderInfoFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

/**
 * Cards of a cash &amp; carry payment: CardInfoFragment pages in the enrollment, CardOrderInfoFragment
 * pages in an order.
 */
public class CardInfoAdapter extends CardFragmentsAdapter<Card, CardOrderInfoFragment.OnCreditCardAmountListener> {

	public CardInfoAdapter(FragmentManager fm, ViewPager viewPager, int flow) {
		super(fm, viewPager, flow);
	}

	@Override
	protected Card newCard() {
		return Card.createEmpty();
	}

	@Override
	protected double getAmount(Card card) {
		return card.Amount;
	}

	@Override
	protected BaseFragment newPage(Card card) {
		if (mFlow == FLOW_ENROLL) {
			CardInfoFragment page = CardInfoFragment.newInstance(this, card);
			page.setListener(new CardInfoFragment.OnCreditCardAmountListener() {
				@Override
				public void onCreditAmountCard(String amount) {
					if (listener != null) {
						listener.onCreditAmountCard(amount);
					}
				}
			});
			page.setCurrentTotal(getTotalAmount());
			return page;
		}
		CardOrderInfoFragment page = CardOrderInfoFragment.newInstance(this, card);
		page.setListener(listener);
		return page;
	}

	@Override
	protected void notifyCreditAmount(CardOrderInfoFragment.OnCreditCardAmountListener listener, String amount) {
		listener.onCreditAmountCard(amount);
	}

	/** These payments take their cash apart: the cards pay what is left */
	public double getCashAmount() {
		return 0;
	}

	/** These payments give no credit */
	public double getCreditAmount() {
		return 0;
	}
}
