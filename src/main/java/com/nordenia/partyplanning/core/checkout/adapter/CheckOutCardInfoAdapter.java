/*
 * Plugs Card into the generic CardFragmentsAdapter: it supplies empty cards, reads each card's
 * Amount, builds a CheckOutCardOrderInfoFragment per card with the checkout JSON and the base's
 * listener, and passes amount changes to that listener.
 */
package com.nordenia.partyplanning.core.checkout.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardFragmentsAdapter;
import com.nordenia.partyplanning.core.checkout.CheckOutCardOrderInfoFragment;
import com.nordenia.partyplanning.core.entity.Card;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

/**
 * Cards paying a checkout, one CheckOutCardOrderInfoFragment page each, given the checkout's data.
 */
public class CheckOutCardInfoAdapter extends CardFragmentsAdapter<Card, CheckOutCardOrderInfoFragment.OnCreditCardAmountListener> {

	/**
	 * Passed unchanged to every page the adapter builds.
	 */
	private final String jsonData;

	public CheckOutCardInfoAdapter(FragmentManager fm, ViewPager viewPager, int flow, String jsonData) {
		super(fm, viewPager, flow);
		this.jsonData = jsonData;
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
		CheckOutCardOrderInfoFragment page = CheckOutCardOrderInfoFragment.newInstance(this, card, jsonData);
		// listener is the base adapter's field, so each page reports to the same listener.
		page.setListener(listener);
		return page;
	}

	@Override
	protected void notifyCreditAmount(CheckOutCardOrderInfoFragment.OnCreditCardAmountListener listener, String amount) {
		listener.onCreditAmountCard(amount);
	}
}
